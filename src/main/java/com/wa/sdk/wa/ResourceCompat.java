package com.wa.sdk.wa;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Resource lookups that behave the same on every supported API level.
 */
public final class ResourceCompat {

    private ResourceCompat() {
    }

    public static final class DrawableLoader {

        private DrawableLoader() {
        }

        /**
         * The drawable styled for the context's theme.
         */
        public static Drawable getDrawable(Context context, int resId) {
            return ContextCompat.getDrawable(context, resId);
        }
    }
}
