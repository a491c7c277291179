package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;

public class AppRequestManager extends RequestManager {
    public AppRequestManager(com.bumptech.glide.Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @SuppressWarnings("CheckResult")
    public AppRequestBuilder<File> asFile() {
        return (AppRequestBuilder<File>) super.asFile();
    }

    @SuppressWarnings({"CheckResult", "unchecked"})
    public AppRequestBuilder<com.bumptech.glide.load.resource.gif.GifDrawable> asGif() {
        return (AppRequestBuilder<com.bumptech.glide.load.resource.gif.GifDrawable>) super.asGif();
    }

    @Override
    @SuppressWarnings("CheckResult")
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    @SuppressWarnings("CheckResult")
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    /**
     * Every builder made through this override is an AppRequestBuilder. The casts in asFile,
     * asGif, asBitmap, asDrawable and load(String) hold only if the base creates its builders here.
     */
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    // Options that are not AppRequestOptions are wrapped before being applied.
    @Override
    public void setRequestOptions(com.bumptech.glide.request.RequestOptions otherOptions) {
        // A null argument fails instanceof and takes the wrapping branch.
        if (otherOptions instanceof AppRequestOptions) {
            super.setRequestOptions(otherOptions);
        } else {
            super.setRequestOptions(new AppRequestOptions().apply(otherOptions));
        }
    }

    /**
     * Calls the base applyDefaultRequestOptions(), not the wrapping setRequestOptions() above. It returns this so a load call can follow
     * directly.
     */
    public synchronized AppRequestManager applyOptions(com.bumptech.glide.request.RequestOptions options) {
        super.applyDefaultRequestOptions(options);
        return this;
    }

    @Override
    public AppRequestBuilder<Drawable> load(String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }

}
