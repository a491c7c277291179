package app.glide;

import android.graphics.Bitmap;

import c.a.a.n.b_2;
import c.a.a.n.n.j_2;
import c.a.a.n.p.d.l;
import c.a.a.r.a_2;

/**
 * Each override exists only to narrow the return type. A chain started on AppRequestOptions
 * therefore stays AppRequestOptions, and call sites need no casts.
 */
public final class AppRequestOptions extends c.a.a.r.f_2 implements Cloneable {
    @Override
    public AppRequestOptions E() {
        // This one returns this instead of casting the base result. The other overrides throw
        // ClassCastException unless the base hands back an AppRequestOptions.
        super.E();
        return this;
    }

    @Override
    public AppRequestOptions F() {
        return (AppRequestOptions) super.F();
    }

    @Override
    public AppRequestOptions G() {
        return (AppRequestOptions) super.G();
    }

    @Override
    public AppRequestOptions H() {
        return (AppRequestOptions) super.H();
    }

    @Override
    public AppRequestOptions b(boolean b) {
        return (AppRequestOptions) super.b(b);
    }

    @Override
    public AppRequestOptions c(int i) {
        return (AppRequestOptions) super.c(i);
    }

    @Override
    public AppRequestOptions clone() {
        // Object.clone keeps the runtime class, so this cast holds for the copy.
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions c() {
        return (AppRequestOptions) super.c();
    }

    @Override
    public AppRequestOptions a(float f) {
        return (AppRequestOptions) super.a(f);
    }

    @Override
    public AppRequestOptions a(j_2 downsampleStrategy) {
        return (AppRequestOptions) super.a(downsampleStrategy);
    }

    @Override
    public AppRequestOptions a(c.a.a.h_2 priority) {
        return (AppRequestOptions) super.a(priority);
    }

    @Override
    public AppRequestOptions a(int i) {
        return (AppRequestOptions) super.a(i);
    }

    @Override
    public AppRequestOptions a(boolean b) {
        return (AppRequestOptions) super.a(b);
    }

    @Override
    public AppRequestOptions a(int i, int i1) {
        return (AppRequestOptions) super.a(i, i1);
    }

    @Override
    public AppRequestOptions a(c.a.a.n.f_2 key) {
        return (AppRequestOptions) super.a(key);
    }

    @Override
    public <Y> AppRequestOptions a(c.a.a.n.g_2<Y> option, Y y) {
        return (AppRequestOptions) super.a(option, y);
    }

    @Override
    public AppRequestOptions a(Class<?> clazz) {
        return (AppRequestOptions) super.a(clazz);
    }

    @Override
    public AppRequestOptions a(b_2 format) {
        return (AppRequestOptions) super.a(format);
    }

    @Override
    public AppRequestOptions a(l strategy) {
        return (AppRequestOptions) super.a(strategy);
    }

    @Override
    public AppRequestOptions a(c.a.a.n.l<Bitmap> transformation) {
        return (AppRequestOptions) super.a(transformation);
    }

    @Override
    public AppRequestOptions a(a_2<?> o) {
        return (AppRequestOptions) super.a(o);
    }

    @Override
    public AppRequestOptions a() {
        return (AppRequestOptions) super.a();
    }
}
