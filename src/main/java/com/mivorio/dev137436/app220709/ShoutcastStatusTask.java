/*
 * Works as an AsyncTask: doInBackground fetches and parses the status page on the worker thread,
 * and onPostExecute routes the outcome to the ProgressListener on the main thread, then calls
 * onFinish(false). A cancelled task gets only onFinish(true). badHtml carries an unparsable body
 * from the worker thread to onPostExecute.
 */
package com.mivorio.dev137436.app220709;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page 7.html of a live station's Shoutcast server. Its body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title". An unreachable server
 * gives a null result; a reply that does not parse goes to onBadHTML.
 */
public class ShoutcastStatusTask extends AsyncTask<String, StreamResult, StreamResult>
		implements PlayerCallbacks {

	private final PlayerCallbacks.ProgressListener listener;
	private String badHtml;

	public ShoutcastStatusTask(PlayerCallbacks.ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamResult doInBackground(String... urls) {
		String body;
		try {
			URL url = new URL(urls[0]);
			HttpURLConnection connection = HttpHelper.openConnection(
					new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString(),
					"text/html", "Mozilla/5.0", 10000, 10000);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[4096];
				// Cancellation stops the read early, and whatever was read is still parsed.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
				connection.disconnect();
			}
			body = bytes.toString("UTF-8");
		} catch (IOException e) {
			// badHtml stays null here, so the listener receives onPostExecute(null).
			return null;
		}
		StreamResult result = parse(body);
		if (result == null) {
			badHtml = body;
		}
		return result;
	}

	static StreamResult parse(String html) {
		// Strips tags and splits into at most seven fields, so commas in the song title stay in
		// the last field: "<body>12,1,40,100,30,128,A, B</body>" gives title "A, B". Fewer than
		// seven fields means no status.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length != 7) {
			return null;
		}
		try {
			StreamResult result = new StreamResult();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			// Unlike the numbers, the title is not trimmed.
			result.songTitle = fields[6];
			return result;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamResult result) {
		if (badHtml != null) {
			listener.onBadHTML(badHtml);
		} else {
			listener.onPostExecute(result);
		}
		listener.onFinish(false);
	}

	@Override
	protected void onCancelled() {
		listener.onFinish(true);
	}
}
