package io.dorrolor.stickery.Utils;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Narrows each inherited option method's return type so chained calls stay typed as
 * GlideRequestOptions.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public GlideRequestOptions j(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.j(diskCacheStrategy);
    }

    @Override
    public GlideRequestOptions k(DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions) super.k(downsampleStrategy);
    }

    @Override
    public GlideRequestOptions T() {
        // The superclass result is ignored and this instance returned, unlike the other overrides
        // that return the cast result.
        super.T();
        return this;
    }

    @Override
    public GlideRequestOptions U() {
        return (GlideRequestOptions)super.U();
    }

    @Override
    public GlideRequestOptions V() {
        return (GlideRequestOptions)super.V();
    }

    @Override
    public GlideRequestOptions X() {
        return (GlideRequestOptions)super.X();
    }

    @Override
    public GlideRequestOptions a0(int overrideWidth, int overrideHeight) {
        return (GlideRequestOptions)super.a0(overrideWidth, overrideHeight);
    }

    @Override
    public GlideRequestOptions b0(int overrideHeight) {
        return (GlideRequestOptions)super.b0(overrideHeight);
    }

    @Override
    public GlideRequestOptions c0(Priority priority) {
        return (GlideRequestOptions)super.c0(priority);
    }

    @Override
    public <Y> GlideRequestOptions g0(Option<Y> option, Y value) {
        return (GlideRequestOptions)super.g0(option, value);
    }

    @Override
    public GlideRequestOptions h0(Key key) {
        return (GlideRequestOptions)super.h0(key);
    }

    @Override
    public GlideRequestOptions i0(float sizeMultiplier) {
        return (GlideRequestOptions)super.i0(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions k0(boolean isCacheable) {
        return (GlideRequestOptions)super.k0(isCacheable);
    }

    @Override
    public GlideRequestOptions l0(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions)super.l0(transformation);
    }

    @Override
    public GlideRequestOptions s0(boolean isTransformationRequired) {
        return (GlideRequestOptions)super.s0(isTransformationRequired);
    }

    /**
     * The cast holds because the superclass returns the instance it was called on or a copy of the
     * same class.
     */
    @Override
    public GlideRequestOptions b(BaseRequestOptions<?> o) {
        return (GlideRequestOptions)super.b(o);
    }

    @Override
    public GlideRequestOptions c() {
        return (GlideRequestOptions)super.c();
    }

    /**
     * clone keeps the runtime class, so the cast to GlideRequestOptions does not fail.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions)super.clone();
    }

    @Override
    public GlideRequestOptions i(Class<?> resourceClass) {
        return (GlideRequestOptions)super.i(resourceClass);
    }
}
