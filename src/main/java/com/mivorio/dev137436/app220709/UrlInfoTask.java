package com.mivorio.dev137436.app220709;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Asks a url what HTTP tells of it (content type and length, a stream's name) and hands that on
 * as a Bundle; an unreachable url gives an empty one.
 */
public class UrlInfoTask extends AsyncTask<String, Void, Bundle> implements PlayerCallbacks {

	private final PublishCallbacks callbacks;

	public UrlInfoTask(PublishCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	protected Bundle doInBackground(String... urls) {
		Bundle info = new Bundle();
		try {
			HttpURLConnection connection = HttpHelper.openConnection(urls[0], null, null, 10000, 10000);
			info.putString("contentType", connection.getContentType());
			info.putLong("contentLength", connection.getContentLength());
			info.putString("name", connection.getHeaderField("icy-name"));
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	@Override
	protected void onPostExecute(Bundle info) {
		callbacks.onPostExecute(info);
	}
}
