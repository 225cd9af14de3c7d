package com.wa.sdk.wa;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.wa.sdk.wa.widget.LoadingDialog;

/**
 * Base of the account pages: messages, the loading dialog that covers a running request, and
 * task cancelling. The nested types are the click, keyboard-action and countdown helpers the
 * pages wire their views with.
 */
public abstract class ViewListeners {

    private final Context mContext;
    private LoadingDialog mLoadingDialog;

    public ViewListeners(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Looks a view up in the page's dialog.
     */
    protected abstract View findViewById(int id);

    protected View findView(int id) {
        return findViewById(id);
    }

    // --------------------------------------------------------------------------------------------
    // messages
    // --------------------------------------------------------------------------------------------

    protected void showToast(int resId) {
        toast(getString(resId), Toast.LENGTH_SHORT);
    }

    protected void showToastRes(int resId) {
        toast(getString(resId), Toast.LENGTH_SHORT);
    }

    protected void showShortToastRes(int resId) {
        toast(getString(resId), Toast.LENGTH_SHORT);
    }

    protected void showMessage(int resId) {
        toast(getString(resId), Toast.LENGTH_LONG);
    }

    protected void showMessageRes(int resId) {
        toast(getString(resId), Toast.LENGTH_LONG);
    }

    protected void showMessage(String message) {
        toast(message, Toast.LENGTH_LONG);
    }

    protected void showErrorRes(int resId) {
        toast(getString(resId), Toast.LENGTH_LONG);
    }

    protected void showError(String message) {
        toast(message, Toast.LENGTH_LONG);
    }

    protected void showErrorMessage(String message) {
        toast(message, Toast.LENGTH_LONG);
    }

    private String getString(int resId) {
        return mContext == null ? "" : mContext.getString(resId);
    }

    private void toast(String text, int duration) {
        if (mContext != null) {
            Toast.makeText(mContext, text, duration).show();
        }
    }

    // --------------------------------------------------------------------------------------------
    // loading
    // --------------------------------------------------------------------------------------------

    /**
     * Shows the loading dialog over the page. Backing out of it calls the listener, which pages use
     * to cancel the running request. A loading dialog already showing is kept.
     */
    protected void showLoading(DialogInterface.OnCancelListener onCancelListener) {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            return;
        }
        mLoadingDialog = LoadingDialog.showLoadingDialog(mContext, null, true, false, onCancelListener);
    }

    /**
     * Shows the loading dialog for a request; the listener runs when the user dismisses it before
     * the request ends.
     */
    protected void setOnDismissListener(final DialogInterface.OnDismissListener onDismissListener) {
        showLoading(dialog -> {
            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialog);
            }
        });
    }

    protected void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        showLoading(onCancelListener);
    }

    protected void setCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        showLoading(onCancelListener);
    }

    /**
     * Closes the loading dialog without calling its cancel listener.
     */
    protected void dismissLoading() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            mLoadingDialog = null;
        }
    }

    protected void hideLoading() {
        dismissLoading();
    }

    protected void dismissDialog() {
        dismissLoading();
    }

    // --------------------------------------------------------------------------------------------
    // tasks
    // --------------------------------------------------------------------------------------------

    /**
     * Null or already cancelled tasks are ignored.
     */
    protected void cancelTask(AsyncTask task) {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    // --------------------------------------------------------------------------------------------
    // listeners
    // --------------------------------------------------------------------------------------------

    /**
     * Click listener that drops taps coming within 500 ms of the last handled one, so a double tap
     * does not send a request twice.
     */
    public abstract static class ClickListener implements View.OnClickListener {
        private static final long MIN_INTERVAL = 500;
        // Starts one interval back, so the first tap always goes through.
        private long mLastClickTime = -MIN_INTERVAL;

        @Override
        public final void onClick(View v) {
            long now = SystemClock.elapsedRealtime();
            if (now - mLastClickTime < MIN_INTERVAL) {
                return;
            }
            mLastClickTime = now;
            onViewClick(v);
        }

        public abstract void onViewClick(View v);
    }

    /**
     * Makes the keyboard's send, done or go action (or the enter key) tap the given button, as long
     * as that button is enabled.
     */
    public static class EditorActionListener implements TextView.OnEditorActionListener {
        private final View mTarget;

        public EditorActionListener(View target) {
            this.mTarget = target;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean action = actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO;
            boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP;
            if (!action && !enterKey) {
                return false;
            }
            if (mTarget != null && mTarget.isEnabled()) {
                mTarget.performClick();
            }
            return true;
        }
    }

    /**
     * 60-second countdown on a "send code" button. While it runs the button is disabled and shows
     * the seconds left; onFinish enables it again with its "Get code" text, and callers call
     * onFinish themselves after cancel() to restore the button at once.
     */
    public static class CodeCountdownTimer extends CountDownTimer {
        private static final long TOTAL = 60 * 1000;
        private static final long INTERVAL = 1000;
        private final TextView mButton;

        public CodeCountdownTimer(TextView button) {
            super(TOTAL, INTERVAL);
            this.mButton = button;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mButton.setEnabled(false);
            long seconds = (millisUntilFinished + 500) / 1000;
            mButton.setText(mButton.getContext().getString(R.string.wa_sdk_request_validate_code_need_time, String.valueOf(seconds)));
        }

        @Override
        public void onFinish() {
            mButton.setEnabled(true);
            mButton.setText(R.string.wa_sdk_request_vaild_code);
        }
    }
}
