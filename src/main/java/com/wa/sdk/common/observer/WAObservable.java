package com.wa.sdk.common.observer;

import java.util.ArrayList;

/**
 * A class for managing registration and unregistration of observers.
 *
 */
public abstract class WAObservable<T> {

    /**
     * Every access here locks this list. Subclasses that iterate it should hold the same lock.
     */
    protected final ArrayList<T> mObservers = new ArrayList<T>();

    /**
     * Returns true if the specified observer is currently registered with
     * the WAObservable instance.
     */
    public boolean containsObserver(T observer) {
        // A null observer reports false here, while register and unregister throw for null.
        if (observer == null) {
            return false;
        }
        synchronized(mObservers) {
            return (mObservers.indexOf(observer) != -1);
        }
    }

    /**
     * Returns true if no observers are registered.
     *
     * @return True if no observer is registered.
     */
    public boolean isEmpty() {
        synchronized(mObservers) {
            return mObservers.isEmpty();
        }
    }

    // 注册一个观察者，来监听相应的事件
    public void registerObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized(mObservers) {
            // Matching uses equals(), and a second registration of an equal observer throws
            // instead of being ignored.
            if (mObservers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer
                        + " is already registered.");
            }
            mObservers.add(observer);
        }
    }

    /**
     * Gets the number of registered observers.
     *
     * @return The number of registered observers.
     */
    public int size() {
        synchronized(mObservers) {
            return mObservers.size();
        }
    }

    // 反注册所有的观察者，这样便不用每个进行反注册
    public void unregisterAll() {
        synchronized(mObservers) {
            mObservers.clear();
        }
    }

    // 反注册一个观察者，这样就不会再监听相应的事件了
    public void unregisterObserver(T observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized(mObservers) {
            // Removes only the first entry equal to the observer. An unknown observer throws.
            int index = mObservers.indexOf(observer);
            if (index == -1) {
                throw new IllegalStateException("Observer " + observer
                        + " was not registered.");
            }
            mObservers.remove(index);
        }
    }
}
