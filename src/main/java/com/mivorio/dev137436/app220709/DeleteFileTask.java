package com.mivorio.dev137436.app220709;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and tells the callback whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
