package app.glide;

import android.content.Context;
import android.graphics.Bitmap;

import c.a.a.i_2;
import c.a.a.j_2;
import c.a.a.n.p.d.l;
import c.a.a.r.a_2;

/**
 * Narrows the return type of the inherited chain methods. A typed builder keeps TranscodeType and
 * can still reach dontAnimate, cloneBuilder and listener mid-chain.
 */
public class AppRequestBuilder<TranscodeType> extends i_2<TranscodeType> implements Cloneable {
    public AppRequestBuilder(c.a.a.c_2 glide, j_2 requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Named wrapper over d(). Every cast in this class throws ClassCastException if the base
     * returns a builder of another class.
     */
    public AppRequestBuilder<TranscodeType> dontAnimate() {
        return (AppRequestBuilder<TranscodeType>) super.d();
    }

    @Override
    public AppRequestBuilder<TranscodeType> F() {
        return (AppRequestBuilder<TranscodeType>) super.F();
    }

    @Override
    public AppRequestBuilder<TranscodeType> G() {
        return (AppRequestBuilder<TranscodeType>) super.G();
    }

    @Override
    public AppRequestBuilder<TranscodeType> H() {
        return (AppRequestBuilder<TranscodeType>) super.H();
    }

    @Override
    public AppRequestBuilder<TranscodeType> b(boolean b) {
        return (AppRequestBuilder<TranscodeType>) super.b(b);
    }

    @Override
    public AppRequestBuilder<TranscodeType> c(int i) {
        return (AppRequestBuilder<TranscodeType>) super.c(i);
    }

    @SuppressWarnings("CheckResult")
    public AppRequestBuilder<TranscodeType> cloneBuilder() {
        return (AppRequestBuilder<TranscodeType>) super.b();
    }

    /**
     * Goes through b(listener), not the a(listener) override below, so the two reach different
     * base methods.
     */
    public AppRequestBuilder<TranscodeType> listener(c.a.a.r.e_2<TranscodeType> requestListener) {
        return (AppRequestBuilder<TranscodeType>) super.b(requestListener);
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(float f) {
        return (AppRequestBuilder<TranscodeType>) super.a(f);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(c.a.a.n.n.j_2 downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.a(downsampleStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(c.a.a.h_2 priority) {
        return (AppRequestBuilder<TranscodeType>) super.a(priority);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(int i) {
        return (AppRequestBuilder<TranscodeType>) super.a(i);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(boolean b) {
        return (AppRequestBuilder<TranscodeType>) super.a(b);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(int i, int i1) {
        return (AppRequestBuilder<TranscodeType>) super.a(i, i1);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(c.a.a.n.f_2 key) {
        return (AppRequestBuilder<TranscodeType>) super.a(key);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> a(c.a.a.n.g_2<Y> option, Y y) {
        return (AppRequestBuilder<TranscodeType>) super.a(option, y);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(Class<?> clazz) {
        return (AppRequestBuilder<TranscodeType>) super.a(clazz);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(l strategy) {
        return (AppRequestBuilder<TranscodeType>) super.a(strategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(c.a.a.n.l<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.a(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(a_2<?> o) {
        return (AppRequestBuilder<TranscodeType>) super.a(o);
    }

    /**
     * This override and the two after it ignore the base result and return this. The chain
     * continues on this builder whatever the base returned.
     */
    @Override
    public AppRequestBuilder<TranscodeType> a(c.a.a.r.e_2<TranscodeType> requestListener) {
        super.a(requestListener);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(Object o) {
        super.a(o);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(String uuid) {
        super.a(uuid);
        return this;
    }
}
