/*
 * Abstract sink for user-facing text, split into error and ordinary messages.
 */
package com.wa.sdk.wa;

public abstract class MessagePresenter {
    public abstract void showError(CharSequence msg);

    public abstract void showMessage(CharSequence msg);
}
