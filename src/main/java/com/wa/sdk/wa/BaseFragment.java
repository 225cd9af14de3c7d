/*
 * Base fragment that gives subclasses shared helpers: one loading dialog held in loadingDialog,
 * toasts, result setting, task cancellation, a byte-width input filter, and navigation calls
 * forwarded to a BaseActivity host. showLoadingDialog fills the field, cancelLoading and
 * dismissLoading clear it, and onDestroyView cancels it so a dialog does not outlive the
 * fragment's view. The toast helpers and setResultCode check that the fragment is still attached
 * before touching the activity.
 */
package com.wa.sdk.wa;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wa.sdk.wa.base.BaseActivity;
import com.wa.sdk.wa.widget.LoadingDialog;

/**
 * 只添加些工具函数
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    
    /**
     * The only dialog tracked; showLoadingDialog reuses it while it is showing, and both
     * cancelLoading and dismissLoading reset it to null.
     */
    protected LoadingDialog loadingDialog = null;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Uses cancel rather than dismiss, so the OnCancelListener given to showLoadingDialog runs;
     * the field is cleared even when no dialog is showing.
     */
    public void cancelLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        loadingDialog = null;
    }

    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        
        // Cancelling here fires the dialog's cancel listener, letting callers stop related work
        // when the view goes away.
        cancelLoading();
    }

    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

  
    /**
     * Does nothing unless the host activity is a BaseActivity; the same holds for popBack and
     * pushFragment.
     */
    protected void exitApp() {
        FragmentActivity act = getActivity();
        if (act instanceof BaseActivity) {
            ((BaseActivity) act).exit();
        }
    }

    protected void popBack() {
        FragmentActivity act = getActivity();
        if (act instanceof BaseActivity) {
            ((BaseActivity) act).popBack();
        }
    }

    
    protected void setResultCode(int resultCode) {
        Activity act = getActivity();
        if (act != null) {
            act.setResult(resultCode);
        }
    }

    
    /**
     * Only sets the result code and extras on the host; it does not finish the activity, and
     * getActivity is used without a null check, so the fragment must be attached.
     */
    protected void finishWithResult(int resultCode, Intent extra) {
        getActivity().setResult(resultCode, extra);
    }

    /**
     * Unlike cancelLoading, dismiss does not fire the cancel listener, so it suits work that ended
     * normally.
     */
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    protected void pushFragment(Fragment content) {
        FragmentActivity act = getActivity();
        if (act instanceof BaseActivity) {
            ((BaseActivity) act).addFragmentToStack(content);
        }
    }

    protected void showShortToast(CharSequence text) {
        FragmentActivity act = getActivity();
        if (act != null) {
            Toast.makeText(act, text, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showLongToast(CharSequence text) {
        FragmentActivity act = getActivity();
        if (act != null) {
            Toast.makeText(act, text, Toast.LENGTH_LONG).show();
        }
    }

    protected void showShortToastRes(int textResId) {
        FragmentActivity act = getActivity();
        if (act != null) {
            Toast.makeText(act, textResId, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showLongToastRes(int textResId) {
        FragmentActivity act = getActivity();
        if (act != null) {
            Toast.makeText(act, textResId, Toast.LENGTH_LONG).show();
        }
    }

    protected int getColorRes(int colorId) {
        return getResources().getColor(colorId);
    }

    /**
     * cancel(true) allows a running task's thread to be interrupted; null or already cancelled
     * tasks are skipped.
     */
    protected void cancelTask(AsyncTask task) {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    
    /**
     * A dialog that is already showing is returned as is, so the new message and listener are
     * ignored; a new one is created only when none exists or the previous one is no longer
     * showing.
     */
    public LoadingDialog showLoadingDialog(String message, boolean cancelAble, boolean canceledOnTouchOutside, DialogInterface.OnCancelListener onCancelListener) {
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = LoadingDialog.showLoadingDialog(getActivity(), message, cancelAble, canceledOnTouchOutside, onCancelListener);
        }
        return loadingDialog;
    }

    
    /**
     * Defaults to cancellable by back but not by touching outside.
     */
    public LoadingDialog showLoadingDialog(String message, DialogInterface.OnCancelListener onCancelListener) {
        return showLoadingDialog(message, true, false, onCancelListener);
    }

    /**
     * 禁止EditText输入多字节字符
     * 
     * @param view
     *            输入框
     */
    protected void disableMultiByteInput(EditText view) {
        // setFilters replaces any filters the view already had, such as a length limit.
        view.setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Compares char count with byte count under the platform default charset (UTF-8 on
                // Android): "ab" gives 2 and 2 and is kept by returning null, while "中" gives 1
                // and 3, so the whole inserted chunk is dropped by returning "". The check looks
                // at all of source, not only start to end.
                if (source.toString().length() != source.toString().getBytes().length) {
                    return "";
                }
                return null;
            }
        } });
    }

    
    /**
     * Empty hook for subclasses to reload their content.
     */
    public void refresh() {
    }


  
    @Override
    public void onClick(View v) {
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
