package io.dorrolor.stickery.Utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * Overrides return GlideRequestBuilder so chains keep the subclass type; each cast relies on the
 * superclass returning this builder or a clone of it.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private so builders are created through GlideRequestManager.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> t0(RequestListener<TranscodeType> transitionOptions) {
        // Returns this rather than the superclass result, so the call always mutates and returns
        // the same builder.
        super.t0(transitionOptions);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> b(BaseRequestOptions<?> o) {
        return (GlideRequestBuilder<TranscodeType>)super.b(o);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>)super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> i(Class<?> resourceClass) {
        return (GlideRequestBuilder<TranscodeType>)super.i(resourceClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> j(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestBuilder<TranscodeType>)super.j(diskCacheStrategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> k(DownsampleStrategy downsampleStrategy) {
        return (GlideRequestBuilder<TranscodeType>)super.k(downsampleStrategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> G0(RequestListener<TranscodeType> requestBuilder) {
        return (GlideRequestBuilder<TranscodeType>)super.G0(requestBuilder);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> H0(File model) {
        // The model setters mutate this builder and return it, ignoring the superclass result.
        super.H0(model);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> I0(Object model) {
        super.I0(model);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> J0(String model) {
        super.J0(model);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> U() {
        return (GlideRequestBuilder<TranscodeType>)super.U();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> V() {
        return (GlideRequestBuilder<TranscodeType>)super.V();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> X() {
        return (GlideRequestBuilder<TranscodeType>)super.X();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a0(int overrideWidth, int overrideHeight) {
        return (GlideRequestBuilder<TranscodeType>)super.a0(overrideWidth, overrideHeight);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> b0(int overrideHeight) {
        return (GlideRequestBuilder<TranscodeType>)super.b0(overrideHeight);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> c0(Priority priority) {
        return (GlideRequestBuilder<TranscodeType>)super.c0(priority);
    }

    @Override
    public <Y> GlideRequestBuilder<TranscodeType> g0(Option<Y> option, Y value) {
        return (GlideRequestBuilder<TranscodeType>)super.g0(option, value);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> h0(Key key) {
        return (GlideRequestBuilder<TranscodeType>)super.h0(key);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> i0(float sizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>)super.i0(sizeMultiplier);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> k0(boolean isCacheable) {
        return (GlideRequestBuilder<TranscodeType>)super.k0(isCacheable);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> l0(Transformation<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>)super.l0(transformation);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> s0(boolean isTransformationRequired) {
        return (GlideRequestBuilder<TranscodeType>)super.s0(isTransformationRequired);
    }

}
