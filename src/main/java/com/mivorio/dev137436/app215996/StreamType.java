package com.mivorio.dev137436.app215996;

/**
 * How the user prefers to hear tracks: streamed as they play.
 */
public enum StreamType {
	STREAM
}
