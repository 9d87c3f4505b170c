/*
 * Opens HTTP connections with timeouts and optional Accept and User-Agent headers, checks a
 * response's content type, and copies a response body into a file. A caller opens with
 * openConnection, may check hasContentType, then calls saveToFile, which disconnects the
 * connection whatever the outcome.
 */
package com.mivorio.dev137436.app215996;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads into files.
 */
public final class DownloadHelper {
	/**
	 * setTotalBytes receives getContentLength, which is -1 when the server sends no length.
	 */
	public interface DownloadCallback {
		void setTotalBytes(long totalBytes);

		int getBufferSize();

		/** Returns true to stop the copy. */
		boolean reportProgress(long loadedBytes);
	}

	public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		URLConnection connection = new URL(uri).openConnection();
		// A scheme such as file: gives a non-HTTP connection, which is rejected here.
		if (!(connection instanceof HttpURLConnection)) {
			throw new MalformedURLException("Not an HTTP URL: " + uri);
		}
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return (HttpURLConnection) connection;
	}

	/** True when the response's content type is one of types (parameters such as charset aside). */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
		String type = connection.getContentType();
		if (type != null) {
			// "Audio/MPEG; charset=x" becomes "audio/mpeg", so the entries of types must be lower
			// case to match.
			type = type.split(";")[0].trim().toLowerCase(Locale.US);
			for (String t : types) {
				if (type.equals(t)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies the response body into file, reporting progress after each read. A failed or stopped
	 * copy leaves no file behind.
	 */
	public static void saveToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
		try {
			callback.setTotalBytes(connection.getContentLength());
			InputStream in = connection.getInputStream();
			boolean stopped = false;
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[callback.getBufferSize()];
				long loaded = 0;
				int n;
				while (!stopped && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					loaded += n;
					// The stop request is read after each write, so the bytes of the last read are
					// already written when the copy stops.
					stopped = callback.reportProgress(loaded);
				}
			}
			catch (IOException e) {
				// A read or write error deletes the partial file before rethrowing.
				file.delete();
				throw e;
			}
			finally {
				in.close();
			}
			if (stopped) {
				file.delete();
			}
		}
		finally {
			// Runs even when getInputStream throws, so the connection is released.
			connection.disconnect();
		}
	}
}
