/*
 * Forwards log updates to each registered MessagePresenter, walking the observer list from last to
 * first.
 */
package com.wa.sdk.wa;

import com.wa.sdk.common.observer.WAObservable;

public class LogObservable extends WAObservable<MessagePresenter> {

    /**
     * Walking backwards keeps the loop on track if an observer removes itself from the list during
     * the call.
     */
    public void notifyLogAdded(CharSequence content) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).showMessage(content);
        }
    }

    public void notifyLogChanged(CharSequence content) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).showError(content);
            }
        }
    }

}
