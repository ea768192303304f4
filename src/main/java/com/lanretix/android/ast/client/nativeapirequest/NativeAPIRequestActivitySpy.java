package com.lanretix.android.ast.client.nativeapirequest;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the app's activities while the user is away in another app (the SMS app), and reports
 * each one that resumes until stop is called.
 */
public class NativeAPIRequestActivitySpy implements Application.ActivityLifecycleCallbacks {

    public interface NativeAPIRequestActivitySpyCallback {
        void onActivityResumed(Activity activity);
    }

    private final Activity mActivity;
    private NativeAPIRequestActivitySpyCallback mCallback;

    public NativeAPIRequestActivitySpy(Activity activity) {
        mActivity = activity;
    }

    /**
     * Starting again replaces the callback and keeps one registration.
     */
    public void start(NativeAPIRequestActivitySpyCallback callback) {
        stop();
        mCallback = callback;
        mActivity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void stop() {
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        mCallback = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (mCallback != null) {
            mCallback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override
    public void onActivityStarted(Activity activity) {}
    @Override
    public void onActivityPaused(Activity activity) {}
    @Override
    public void onActivityStopped(Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {}
}
