/*
 * Runs doInBackground on a new thread and posts progress and the result back through a Handler.
 * The Handler is created along with the task, so the thread that constructs the task must have a
 * Looper, and onProgressUpdate and onPostExecute run on that thread. A task runs once: execute
 * moves status from PENDING to RUNNING, and it becomes FINISH only after onPostExecute returns.
 */
package com.lanretix.market.util;

import android.os.Handler;

public abstract class KTask<Param, Progress, Result> {
	public enum Status {
		PENDING,
		RUNNING,
		FINISH,
	}

	private Param param = null;
	private Progress progress = null;
	private Result result = null;

	private Status status = Status.PENDING;
	private Thread thread;
	private Runnable backgroundMethod = new Runnable() {
		@Override
		public void run() {
			result = doInBackground(param);

			handler.post(finishMethod);
		}
	};

	private Runnable progressMethod = new Runnable() {
		@Override
		public void run() {
			onProgressUpdate(progress);
		}
	};

	private Runnable finishMethod = new Runnable() {
		@Override
		public void run() {
			onPostExecute(result);
			status = Status.FINISH;
		}
	};

	private Handler handler = new Handler();

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Param param);

	protected void onProgressUpdate(Progress progress) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCanceled() {
	}

	public final void execute() {
		execute(null);
	}

	public final void execute(Param param) {
		switch (status) {
		case RUNNING:
			throw new IllegalStateException("Cannot execute task: the task is already running.");
		case FINISH:
			throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
		}

		// 初期化
		status = Status.RUNNING;
		// Runs on the caller's thread before the worker starts, so any setup done here is complete
		// before doInBackground begins.
		onPreExecute();
		this.param = param;

		// スレッド開始
		thread = new Thread(backgroundMethod);
		thread.start();
	}

	protected final void publishProgress(Progress progress) {
		// Only the latest value is kept, so several updates posted before the Handler runs are all
		// delivered with the most recent progress.
		this.progress = progress;
		handler.post(progressMethod);
	}

	public void cancel() {
		// TODO: cancel指示を受けたらCancelするように実装する
	}
}
