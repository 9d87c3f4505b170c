package com.mivorio.dev137436.app215996;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics page (/7.html) of the server of a live stream, given the stream's uri,
 * and hands what it says to the callback on the main thread: empty() when the page cannot be
 * fetched or read.
 */
public class ShoutcastTask extends MetadataTask<String, ShoutcastInfo> {
	/** Where the statistics go. */
	public interface MetadataCallback {
		void returnShoutcastInfo(ShoutcastInfo info);
	}

	// The page is one short line; more than this is not a statistics page (a server may answer
	// with the stream itself)
	private static final int MAX_PAGE_CHARS = 4096;
	private static final int TIMEOUT_MILLISECS = 10000;

	private final MetadataCallback callback;

	public ShoutcastTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uris[0]);
			URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) stats.openConnection();
			// SHOUTcast servers answer /7.html only to browsers; others get the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ShoutcastInfo.empty();
			}
			StringBuilder page = new StringBuilder();
			try (InputStream in = connection.getInputStream();
					Reader reader = new InputStreamReader(in, "ISO-8859-1")) {
				char[] buffer = new char[1024];
				int n;
				while (page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1) {
					page.append(buffer, 0, n);
				}
			}
			return ShoutcastInfo.parse(page.toString());
		} catch (IOException | RuntimeException e) {
			return ShoutcastInfo.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		callback.returnShoutcastInfo(info);
	}
}
