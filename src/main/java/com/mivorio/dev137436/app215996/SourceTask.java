package com.mivorio.dev137436.app215996;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file given its uri: a remote file's address or a local path. */
public class SourceTask extends MetadataTask.TagTask<String> {
	public SourceTask(MetadataTask.Callback callback) {
		super(callback);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String uri) {
		// The headers form takes network addresses as well as paths
		retriever.setDataSource(uri, new HashMap<String, String>());
	}
}
