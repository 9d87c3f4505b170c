package com.mivorio.dev137436.app215996;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info look-up that a screen holds while it runs, so that it can cancel it:
 * ShoutcastTask for a live stream, AudioTask and SourceTask for the tags of a file.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/**
	 * Receives the tags of a file on the main thread. A tag the file lacks is null, and every one
	 * is null when the file cannot be read. MediaMetadataRetriever reads no description, so that
	 * is null and the screens use the item's own.
	 */
	public interface Callback {
		void returnTrackInfo(String title, String artist, String album, String year,
				String description);
	}

	/** Reads the tags of one file through MediaMetadataRetriever; the subclass names the file. */
	abstract static class TagTask<Params> extends MetadataTask<Params, String[]> {
		private final Callback callback;

		TagTask(Callback callback) {
			this.callback = callback;
		}

		/** Points the retriever at the file. */
		abstract void setSource(MediaMetadataRetriever retriever, Params source);

		@SafeVarargs
		@Override
		protected final String[] doInBackground(Params... sources) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				setSource(retriever, sources[0]);
				return new String[] {
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
			} catch (RuntimeException e) {
				// Not a file the retriever can open
				return new String[4];
			} finally {
				try {
					retriever.release();
				} catch (IOException | RuntimeException ignored) {
				}
			}
		}

		@Override
		protected void onPostExecute(String[] tags) {
			callback.returnTrackInfo(tags[0], tags[1], tags[2], tags[3], null);
		}
	}
}
