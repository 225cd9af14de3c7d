package com.wa.sdk.wa.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Base of the views used as tab headers (tab indicators). Subclasses inflate their own content
 * into it.
 */
public class BaseTabView extends FrameLayout {

    public BaseTabView(Context context) {
        super(context);
    }
}
