/*
 * A small AsyncTask-style base class. execute runs onPreExecute on the calling thread, runs
 * doInBackground on a new single-thread executor, then posts the result to a main-looper Handler.
 * That handler calls onPostExecute, or onCancelled if cancel was called first. publishProgress
 * uses the same handler to reach onProgressUpdate. The params, the Future and the cancel flag are
 * shared between the caller, the worker thread and the main thread.
 */
package com.lanretix.market.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class MarketAsyncTask<Params, Progress, Result> {

    /**
     * This is set by execute; cancel dereferences it, so cancel must only be called after execute.
     */
    Future<?> mFuture;
    Params[] mParams;
    /**
     * Atomic, so a cancel made on one thread is seen by the worker's publishProgress and by finish
     * on the main thread.
     */
    private AtomicBoolean mCancelled = new AtomicBoolean();
    private final static int MESSAGE_POST_RESULT = 0x1;
    private final static int MESSAGE_POST_PROGRESS = 0x2;
    /**
     * Bound to the main looper, so finish and onProgressUpdate run on the main thread whichever
     * thread posted the message.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MarketAsyncTaskResult result = (MarketAsyncTaskResult) msg.obj;
            switch (msg.what) {
            case MESSAGE_POST_RESULT:
                // There is only one result
                result.mTask.finish(result.mValues[0]);
                break;
            case MESSAGE_POST_PROGRESS:
                result.mTask.onProgressUpdate(result.mValues);
                break;
            }
        }
    };

    /**
     * Carries the task and its values in Message.obj. A single result travels as a one-element
     * array, which is why the handler reads index 0.
     */
    private static class MarketAsyncTaskResult<Values> {
        final MarketAsyncTask mTask;
        final Values[] mValues;

        MarketAsyncTaskResult(MarketAsyncTask task, Values... values) {
            mTask = task;
            mValues = values;
        }
    }

    private class AsyncRunnable implements Runnable {

        @Override
        public void run() {
            // If the Future is cancelled before this job starts, run never executes, so neither
            // onPostExecute nor onCancelled is called.
            Result result = doInBackground(mParams);
            postResult(result);
        }
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    protected abstract Result doInBackground(Params... params);

    void execute() {
        onPreExecute();
        // Each call gets its own executor. Shutting it down right after submit lets the submitted
        // job finish and then the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        mFuture = executor.submit(new AsyncRunnable());
        executor.shutdown();
    }

    private Result postResult(Result result) {
        Handler handler = mHandler;
        Message message = handler.obtainMessage(MESSAGE_POST_RESULT, new MarketAsyncTaskResult<Result>(this, result));
        message.sendToTarget();
        return result;
    }

    public final MarketAsyncTask<Params, Progress, Result> execute(Params... params) {
        // Stored before the job is submitted, so doInBackground on the worker receives these
        // params.
        mParams = params;
        execute();
        return this;
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // not written on documentation but if you canceled it, it is called
        // onCancelled instead of onPostExecute.
        mCancelled.set(true);
        // The flag is set even when the Future has already completed and Future.cancel returns
        // false. A result still waiting in the handler queue is then routed to onCancelled.
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        // not written on documentation but if you canceled it, it is called
        // onCancelled instead of onPostExecute.
        return mCancelled.get();
    }

    protected final void publishProgress(Progress... values) {
        // not written on documentation but if you canceled it, it is called
        // onCancelled instead of onProgressUpdate.
        if (isCancelled()) {
            // Once cancelled, progress is dropped without posting.
            return;
        }
        Message message = mHandler.obtainMessage(MESSAGE_POST_PROGRESS,
                new MarketAsyncTaskResult<Progress>(this, values));
        message.sendToTarget();
    }

    private void finish(Result result) {
        // Decided when the result message is handled on the main thread, not when the work
        // finished.
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
    }
}
