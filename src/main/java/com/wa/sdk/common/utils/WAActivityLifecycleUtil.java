/*
 * Keeps a list of live activities in creation order, fed by application lifecycle callbacks. SDK
 * code uses it to find the top activity, the activity passed at initialization, or activities
 * outside the SDK's own packages. init must run first: it records the initial activity, adds it to
 * the list and registers this object for callbacks. After that, each created activity is appended
 * and each destroyed one is removed.
 */
package com.wa.sdk.common.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * 获取Activity的生命周期
 */
public class WAActivityLifecycleUtil implements Application.ActivityLifecycleCallbacks {
    /**
     * Volatile so that the double-checked lazy creation in getInstance hands a fully built
     * instance to other threads.
     */
    private static volatile WAActivityLifecycleUtil instance = null;
    private final ArrayList<Activity> mActivityList = new ArrayList<>();
    private String mInitActivityString = "";

    private WAActivityLifecycleUtil() {
    }

    public static WAActivityLifecycleUtil getInstance() {
        if(instance == null) {
            synchronized (WAActivityLifecycleUtil.class) {
                if(instance == null) {
                    instance = new WAActivityLifecycleUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 返回初始化接口中传递的Activity
     */
    public Activity getInitActivity(){
        // The initial activity is matched by the toString text saved in init. Before init that
        // text is empty and this returns null, as it also does once that activity has been
        // destroyed.
        for (int i = 0; i < mActivityList.size(); i++) {
            Activity activity = mActivityList.get(i);
            if(!TextUtils.isEmpty(mInitActivityString)){
                if(mInitActivityString.equals(activity.toString())){
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * 返回SDK以外的Activity
     */
    public ArrayList<Activity> getNotSdkActivities(){
        ArrayList<Activity> activities = new ArrayList<>();
        for (int i = mActivityList.size()-1; i >= 0; i--) {
            Activity activity = mActivityList.get(i);
            // An activity counts as outside the SDK when its string lacks "com.wa.sdk", with the
            // demo package let through as an exception. Results are ordered newest first.
            if(activity.toString().contains("com.wa.sdk.demo") || !activity.toString().contains("com.wa.sdk")){
                activities.add(activity);
            }
        }
        return activities;
    }

    /**
     * 获取当前顶层的Activity实例
     */
    public Activity getTopActivity() {
        Activity lastActivity = null;
        int size = mActivityList.size();
        if (size != 0) {
            // The last element is the most recently created activity still alive, and an empty
            // list gives null.
            lastActivity = mActivityList.get(size - 1);
        }
        return lastActivity;
    }

    /**
     * 获取SDK以外的顶层Activity实例
     */
    public Activity getTopNotSdkActivity() {
        for (int i = mActivityList.size()-1; i >= 0; i--) {
            Activity activity = mActivityList.get(i);
            if(activity.toString().contains("com.wa.sdk.demo") || !activity.toString().contains("com.wa.sdk")){
                return activity;
            }
        }
        return null;
    }

    public void init(Activity activity) {
        mInitActivityString = activity.toString();
        // Added by hand because the first Activity was created before the callbacks were
        // registered, so onActivityCreated never sees it. One already listed, by that callback or
        // an earlier init, is not added again.
        if (!mActivityList.contains(activity)) {
            mActivityList.add(activity);
        }
        Log.v("WA_INTERFACE_4.6.0", "Activity Init：" + activity + " , current size:" + mActivityList.size());
        // Unregistering first means repeated init calls leave exactly one registration, instead of
        // delivering every event twice.
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        mActivityList.add(activity);
        LogUtil.v("WA_INTERFACE_4.6.0", "Activity 创建：" + activity + " , current size:" + mActivityList.size());

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Removing the activity here keeps getTopActivity and the other lookups from returning a
        // destroyed activity.
        mActivityList.remove(activity);
        LogUtil.v("WA_INTERFACE_4.6.0", "Activity 销毁：" + activity + " , current size:" + mActivityList.size());
    }
}
