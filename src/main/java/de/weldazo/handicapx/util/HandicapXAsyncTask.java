/*
 * An AsyncTask that hands its background work and result handling to an AsyncTaskCompletedCallback
 * and can show a spinner for slow work. With a progress message, onPreExecute posts a check one
 * second later that shows a non-cancelable dialog only if the task is still running. Completion or
 * cancellation dismisses the dialog. The static onDetach and onAttach accept null and let a screen
 * drop the dialog while detached, then show a fresh one on the new activity.
 */
package de.weldazo.handicapx.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import de.weldazo.handicapx.MainActivity;

public class HandicapXAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private boolean isRunning;
	private ProgressDialog progress;
	private String progressMessage = null;
	private Handler handler;
	private Runnable runnable;
	private AsyncTaskCompletedCallback<Params, Result> callback;
	MainActivity activity;

	public static void onDetach(HandicapXAsyncTask<?, ?, ?> instance) {
		if (instance != null) {
			instance.onDetach();
		}
	}

	public static void onAttach(HandicapXAsyncTask<?, ?, ?> instance, Context context) {
		if (instance != null) {
			instance.onAttach(context);
		}
	}

	public HandicapXAsyncTask(MainActivity activity, AsyncTaskCompletedCallback<Params, Result> callback) {
		this.callback = callback;
		this.activity = activity;
		// A main-looper handler, so the delayed dialog check runs on the UI thread.
		handler = new Handler(Looper.getMainLooper());
	}

	public HandicapXAsyncTask(MainActivity activity, int progressMessageResource,
			AsyncTaskCompletedCallback<Params, Result> callback) {
		this(activity, callback);
		this.progressMessage = activity.getResources().getString(progressMessageResource);
	}

	@Override
	protected void onPreExecute() {
		isRunning = true;
		runnable = new Runnable() {
			@Override
			public void run() {
				// The posted runnable is never removed, so this check keeps a dialog from
				// appearing after a task that ended within the second.
				if (isRunning && progressMessage != null) {
					showProgressDialog();
				}
			}
		};
		handler.postDelayed(runnable, 1000);
		super.onPreExecute();
	}

	private void showProgressDialog() {
		progress = new ProgressDialog(activity);
		progress.setMessage(progressMessage);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		progress.show();
	}

	@SafeVarargs
    @Override
	protected final Result doInBackground(Params... params) {
		return callback.doInBackground(params);
	}

	@Override
	protected final void onPostExecute(Result result) {
		// The dialog is dismissed before the callback sees the result; isRunning stays true while
		// the callback runs.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		super.onPostExecute(result);
		callback.onPostExecute(result);
		isRunning = false;
	}

	@Override
	protected void onCancelled() {
		// Cancellation skips the callback; only the dialog and the running flag are reset.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		super.onCancelled();
		isRunning = false;
	}

	@Override
	protected void onCancelled(Result result) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		super.onCancelled(result);
		isRunning = false;
	}

	/**
	 * Dismisses the dialog while the activity is detached; onAttach shows a new one.
	 */
	private void onDetach() {
		// progress still points at the dismissed dialog; onAttach builds a new one instead of
		// reshowing it.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	/**
	 * Shows a new dialog on the reattached activity if the task is still running.
	 */
	private void onAttach(Context context) {
		// The context must be a MainActivity, or the cast throws ClassCastException; later dialogs
		// use it.
		activity = (MainActivity) context;
		if (progressMessage != null && isRunning) {
			showProgressDialog();
		}
	}

	@SuppressWarnings("SameParameterValue")
	public interface AsyncTaskCompletedCallback<Params, Result> {

		void onPostExecute(Result result);

		Result doInBackground(Params[] params);
	}

}
