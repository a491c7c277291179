package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import c.a.a.j_2;
import c.a.a.o.m;

import java.io.File;

public class AppRequestManager extends j_2 {
    public AppRequestManager(c.a.a.c_2 glide, c.a.a.o.h_2 lifecycle, m requestBox, Context context) {
        super(glide, lifecycle, requestBox, context);
    }

    @SuppressWarnings("CheckResult")
    public AppRequestBuilder<File> asFile() {
        return (AppRequestBuilder<File>) super.d();
    }

    @SuppressWarnings({"CheckResult", "unchecked"})
    public AppRequestBuilder<c.a.a.n.p.h.c_2> asGif() {
        return (AppRequestBuilder<c.a.a.n.p.h.c_2>) super.e();
    }

    @Override
    @SuppressWarnings("CheckResult")
    public AppRequestBuilder<Bitmap> b() {
        return (AppRequestBuilder<Bitmap>) super.b();
    }

    @Override
    @SuppressWarnings("CheckResult")
    public AppRequestBuilder<Drawable> c() {
        return (AppRequestBuilder<Drawable>) super.c();
    }

    /**
     * Every builder made through this override is an AppRequestBuilder. The casts in asFile,
     * asGif, b, c and a(String) hold only if the base creates its builders here.
     */
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> a(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(b, this, resourceClass, c_4);
    }

    // Options that are not AppRequestOptions are wrapped before being applied.
    @Override
    public void b(c.a.a.r.f_2 otherOptions) {
        // A null argument fails instanceof and takes the wrapping branch.
        if (otherOptions instanceof AppRequestOptions) {
            super.b(otherOptions);
        } else {
            super.b(new AppRequestOptions().a(otherOptions));
        }
    }

    /**
     * Calls the base a(), not the wrapping b() above. It returns this so a load call can follow
     * directly.
     */
    public synchronized AppRequestManager applyOptions(c.a.a.r.f_2 options) {
        super.a(options);
        return this;
    }

    @Override
    public AppRequestBuilder<Drawable> a(String string) {
        return (AppRequestBuilder<Drawable>) super.a(string);
    }

}
