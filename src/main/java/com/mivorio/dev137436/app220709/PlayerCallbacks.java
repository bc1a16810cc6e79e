package com.mivorio.dev137436.app220709;

/**
 * A track info worker that the screen may cancel (AsyncTask.cancel satisfies it), and the
 * listeners the workers report to.
 */
public interface PlayerCallbacks {

	boolean cancel(boolean mayInterruptIfRunning);

	interface Listener {
		void onStreamResult(StreamResult result);

		void onFailure(String resultString, int code);
	}

	interface ProgressListener {
		void onPublish(StreamResult status);

		void onPostExecute(StreamResult status);

		/** The server's reply was not a status line. */
		void onBadHTML(String html);

		void onFinish(boolean cancelled);
	}
}
