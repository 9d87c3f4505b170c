package com.mivorio.dev137436.app215996;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result there.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onFileDeleted(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleter(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onFileDeleted(success);
	}
}
