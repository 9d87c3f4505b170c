/*
 * Downloads one URL at a time to a file on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, then PROGRESS updates, then DOWNLOADED, ERROR or
 * CANCELLED. onHandleIntent reads the request extras and calls downloadFile, which resolves the
 * target path, holds a Wi-Fi lock and hands a ProgressListener to DownloadHelper. Cancel requests
 * are matched in onStartCommand, which runs on the main thread while a transfer may be running, so
 * the current URI, timestamp and cancel flags are volatile shared state. Each broadcast carries
 * the request's extras plus the URI.
 */
package com.mivorio.dev137436.app215996;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app215996.FileDownloader.action.CANCEL";

	private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app215996.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app215996.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app215996.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app215996.FileDownloader.broadcast.ERROR";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app215996.FileDownloader.broadcast.CANCELLED";

	private static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app215996.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app215996.extra.TO_PATH";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app215996.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app215996.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIMETYPES = "com.mivorio.dev137436.app215996.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app215996.extra.OVERWRITE";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app215996.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app215996.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app215996.extra.ERROR_MESSAGE";

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Written by the worker thread for the current request and read by onStartCommand to decide
	 * whether a cancel applies, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download; onStartCommand and onDestroy set its cancelled flag to stop the
	 * running transfer.
	 */
	volatile ProgressListener progressListener;

	/**
	 * Returns the target file, or the existing file when overwrite is false and it already exists,
	 * or null on a null argument or an IOException; an IllegalArgumentException from an
	 * unguessable filename is not caught here.
	 */
	private File downloadFile(String fromUri, String targetPath, String acceptHeader, Collection<String> unacceptableTypes
	, boolean overwrite, Intent intent) {
		if (fromUri == null || targetPath == null)
			return null;

		File file = new File(targetPath);

		// A directory target gets the file name URLUtil guesses from the URL, placed inside that
		// directory.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);

			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			file = new File(file, filename);
		}

		// An existing file counts as done with no network access and no DOWNLOADING broadcast;
		// onHandleIntent then reports it as DOWNLOADED.
		if (overwrite == false && file.exists()) {
			return file;
		}

		WifiManager.WifiLock lock = null;

		try {
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");

			if (lock != null) {
				// Not reference counted, so the single release in finally frees it however often
				// acquire ran; an acquire failure is only logged and the download goes on.
				lock.setReferenceCounted(false);

				try {
					lock.acquire();
				}
				catch(UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String path = file.getAbsolutePath();

			Intent i = new Intent();
			i.setAction(BROADCAST_DOWNLOADING);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			if (intent != null) {
				i.putExtras(intent.getExtras());
			}

			i.putExtra(EXTRA_FROM_URI, fromUri);
			i.putExtra(EXTRA_TO_PATH, path);
			broadcastManager.sendBroadcast(i);

			// Stored in the field before the transfer starts so a cancel arriving on the main
			// thread can flag it.
			progressListener = new ProgressListener(fromUri, new Intent(intent));

			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}

			HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);

			if (connection != null) {
				// A listed content type aborts as a FileNotFoundException, which the IOException
				// handler turns into an ERROR broadcast and a null result.
				if (unacceptableTypes != null && DownloadHelper.hasContentType(connection, unacceptableTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}

				DownloadHelper.saveToFile(connection, file, progressListener);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
			return null;
		}
		finally {
			// Runs on success, error and exception alike, so the lock is not held past the
			// download.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}

		return file;
	}

	/**
	 * Callback DownloadHelper receives in saveToFile: it broadcasts each progress report unless
	 * cancelled and hands back the cancel flag as its result.
	 */
	private final class ProgressListener implements DownloadHelper.DownloadCallback {

		ProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		private String fromUri;
		private long totalBytes;
		private Intent intent;
		volatile boolean cancelled;

		@Override
		public final boolean reportProgress(long loadedBytes) {
			if (cancelled == false) {
				broadcastProgress(fromUri, loadedBytes, totalBytes, intent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getBufferSize() {
			// Buffer is 5% of the total but at least 2 MiB: 100,000,000 bytes gives 5,000,000,
			// while 10,000,000 bytes gives 500,000 and so 2,097,152, as does an unknown total of
			// 0.
			int min = 1024 * 1024 * 2;
			int size = (int) (totalBytes * 0.05);
			return Math.max(size, min);
		}
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent i = new Intent();
		i.setAction(BROADCAST_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		if (intent != null) {
			i.putExtras(intent);
		}

		i.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PROGRESS);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		if (intent != null) {
			i.putExtras(intent.getExtras());
		}

		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String fromUri, String message, Intent intent) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		if (intent != null) {
			i.putExtras(intent);
		}

		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the service and any running transfer so an unfinished onHandleIntent sees
		// cancelled and broadcasts CANCELLED rather than DOWNLOADED.
		cancelled = true;

		if (progressListener != null) {
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel did its work in onStartCommand; the flag is cleared for the download that runs next.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIMETYPES);
		// Overwrite defaults to true, so an existing file is replaced unless the caller passes
		// false; a missing timestamp reads as 0, which lets any cancel for this URI apply.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// A missing URI or path ends the request with an ERROR broadcast and no DOWNLOADING one.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);

		// Checked before the result, so a cancelled transfer reports CANCELLED even when
		// downloadFile returned a file; a null result without a cancel means ERROR was already
		// sent.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		if (downloaded != null) {
			String path = downloaded.getAbsolutePath();
			Intent i = new Intent();
			i.setAction(BROADCAST_DOWNLOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			if (intent != null) {
				i.putExtras(intent.getExtras());
			}

			i.putExtra(EXTRA_FROM_URI, fromUri);
			i.putExtra(EXTRA_TO_PATH, path);
			broadcastManager.sendBroadcast(i);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (action != null && action.equals(ACTION_CANCEL)) {
				// A cancel with no URI extra stops whatever is running, an empty URI matches
				// nothing, and otherwise the URI must equal the current one; with a running
				// timestamp of 1000, a cancel stamped 900 is ignored, one stamped 1000 or 0
				// applies, and any cancel applies when the running request had timestamp 0.
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// a cancel request older than the running download is ignored
				boolean externalValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && externalValid)) {
					cancelled = true;

					if (progressListener != null) {
						progressListener.cancelled = true;
					}
				}
			}
		}

		// Cancel intents are still queued, so that IntentService stops only after the last intent,
		// and onHandleIntent passes over them; the stopped transfer sends the one CANCELLED broadcast.
		return super.onStartCommand(intent, flags, startId);
	}
}
