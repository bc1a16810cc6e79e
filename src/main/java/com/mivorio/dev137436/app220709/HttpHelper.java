package com.mivorio.dev137436.app220709;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class HttpHelper {

	/**
	 * Told of each block written; onProgress returns true to stop the transfer.
	 */
	public interface ProgressListener {
		boolean onProgress(long progress);

		void addBytes(long numBytes);
	}

	/**
	 * Opens and connects; a reply other than 2xx is an IOException.
	 *
	 * @param userAgent sent as User-Agent unless null
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader,
			String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		int code = connection.getResponseCode();
		if (code < 200 || code > 299) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " from " + url);
		}
		return connection;
	}

	/** The reply's content type, without parameters, is one of types. */
	public static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> types) {
		String type = connection.getContentType();
		if (type == null) {
			return false;
		}
		int semicolon = type.indexOf(';');
		type = (semicolon < 0 ? type : type.substring(0, semicolon)).trim().toLowerCase();
		return types.contains(type);
	}

	/**
	 * Writes the reply's body to file; a transfer the listener stops leaves no file.
	 */
	public static void downloadToFile(HttpURLConnection connection, File file,
			ProgressListener listener) throws IOException {
		InputStream in = connection.getInputStream();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		boolean stopped = false;
		try {
			byte[] buffer = new byte[8192];
			long total = 0;
			for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				total += n;
				listener.addBytes(n);
				stopped = listener.onProgress(total);
			}
		} finally {
			out.close();
			in.close();
			connection.disconnect();
			if (stopped) {
				file.delete();
			}
		}
	}
}
