package com.quaririo.sdrGHG;

import android.app.Dialog;
import android.content.Context;

/**
 * The loading dialog shown while the game starts.
 */
public class LoadingView extends Dialog {

    public LoadingView(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R$layout.layout_loding);
    }
}
