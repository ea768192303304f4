/*
 * Debounces a task on a Handler. Each start() records the time, and the task runs once, only after
 * delayMs pass with no further start(). While mStarted is true a single checker stays posted and
 * reposts itself for the remaining time.
 */
package com.lanretix.market.util;

import android.os.Handler;

public class DelayExecuter {
    /**
     * new Handler() binds to the constructing thread's looper, so the object must be built on a
     * Looper thread, and the task runs there.
     */
    private Handler mHandler = new Handler();
    private long mDelayMs = 0;
    private long mLastStartTime = 0;
    private Runnable mRunnable = null;
    private boolean mStarted = false;
    public DelayExecuter(Runnable task, long delayMs) {
        mRunnable = task;
        setDelayMs(delayMs);
    }

    public void setDelayMs(long delayMs) {
        mDelayMs = delayMs;
    }

    public long getDelayMs() {
        return mDelayMs;
    }

    public void setRunnable(Runnable task) {
        mRunnable = task;
    }

    public void start() {
        mLastStartTime = System.currentTimeMillis();
        if (!mStarted) {
            mStarted = true;
            mHandler.postDelayed(mExecuteChecker, mDelayMs);
        }
    }
    /**
     * With a 500 ms delay, start at t=0 and again at t=300: at t=500 diff is 200, the checker
     * reposts for 300, and the task runs at t=800.
     */
    private Runnable mExecuteChecker = new Runnable() {
        @Override
        public void run() {
            long diff = System.currentTimeMillis() - mLastStartTime;
            if (diff >= mDelayMs) {
                if (mRunnable != null) {
                    mRunnable.run();
                }
                mStarted = false;
            } else {
                mHandler.postDelayed(mExecuteChecker, mDelayMs - diff);
            }
        }
    };
}
