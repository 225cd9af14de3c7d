/*
 * Wraps Glide to load a remote image into an ImageView, or into Glide's cache with no view.
 * Options include a placeholder, an error image, a fixed size, center crop, and a success or
 * failure callback. Every loader returns without starting a request when the URL is empty, and
 * then no callback runs. The listener variants pass Glide's outcome to ImageLoadCallback and
 * return false, so Glide still applies the result or the failure to the target itself. All members
 * are static, and the constructor is private.
 */
package com.wa.sdk.wa.common.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.wa.sdk.common.utils.LogUtil;
import com.wa.sdk.common.utils.StringUtil;
import com.wa.sdk.wa.LogTags;

public class ImageUtils {
    /**
     * Reports how one request ended: success once the resource is ready, or fail with Glide's
     * exception.
     */
    public interface ImageLoadCallback {
        void success();

        void fail(Exception e);
    }

    public static void loadImage(Context context, String url, ImageView view) {
        // Passes a null callback; each listener checks for null before calling it.
        loadImage(context, url, view, null);
    }

    public static void loadImage(Context context, String url, ImageView view,
                                 ImageLoadCallback callback) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        // Glide.with(context) ties the request to the lifecycle of that context.
        Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (callback != null) {
                    callback.fail(e);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (callback != null) {
                    callback.success();
                }
                return false;
            }
        }).into(view);
    }

    public static void loadImage(Context context, String url, int placeHolderResId, ImageView view,
                                 ImageLoadCallback callback) {
        if (StringUtil.isEmpty(url)) {
            return;
        }

        // Only this overload checks the context first. When WAUiUtils.getActivityByContext returns
        // null, it logs an error and skips the request without telling the callback.
        if (WAUiUtils.getActivityByContext(context) == null) {
            LogUtil.e(LogTags.TAG, "loadImage error: activity is null or destroyed. ");
            return;
        }

        Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (callback != null) {
                    callback.fail(e);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (callback != null) {
                    callback.success();
                }
                return false;
            }
        }).placeholder(placeHolderResId).into(view);
    }

    public static void loadImage(Context context, String url, ImageView view, int placeholder) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        Glide.with(context).load(url).placeholder(placeholder).into(view);
    }

    public static void loadImage(Context context, String url, ImageView view, int width, int height, int placeholder, int error) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        // override(width, height) makes Glide decode at that pixel size instead of the view's
        // measured size. The error drawable is shown if the load fails.
        RequestOptions options = new RequestOptions();
        options.override(width, height);
        Glide.with(context).load(url).placeholder(placeholder).error(error).apply(options).into(view);
    }

    public static void loadImage(Context context, String url, ImageView view, int width, int height, int placeholder) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        RequestOptions options = new RequestOptions();
        options.override(width, height);
        Glide.with(context).load(url).placeholder(placeholder).apply(options).into(view);
    }

    private ImageUtils() {
    }

    public static void loadImageCenterCrop(Context context, String url, ImageView view, int width, int height,
                                           ImageLoadCallback callback) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        RequestOptions options = new RequestOptions();
        options.override(width, height);
        // centerCrop scales the image to fill the override size and trims the overflow, keeping
        // the aspect ratio.
        options.centerCrop();
        Glide.with(context).load(url).apply(options).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (callback != null) {
                    callback.fail(e);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (callback != null) {
                    callback.success();
                }
                return false;
            }
        }).into(view);
    }

    public static void preloadImage(Context context, String url, ImageLoadCallback callback) {
        // Unlike the other loaders, this one also returns early on a null context. preload()
        // fetches into Glide's caches with no view, so a later load of the same URL can be served
        // from the cache.
        if (context == null || StringUtil.isEmpty(url)) {
            return;
        }
        Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                callback.fail(e);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                callback.success();
                return false;
            }
        }).preload();
    }

}
