package com.mivorio.dev137436.app215996;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a packaged asset, given its AssetFileDescriptor, which it then closes. */
public class AudioTask extends MetadataTask.TagTask<AssetFileDescriptor> {
	public AudioTask(MetadataTask.Callback callback) {
		super(callback);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			try {
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}
}
