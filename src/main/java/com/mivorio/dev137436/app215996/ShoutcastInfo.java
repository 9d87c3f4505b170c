package com.mivorio.dev137436.app215996;

/**
 * What a SHOUTcast (v1) server tells about its stream on its statistics page, /7.html:
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE</body></html>}. A page that does not read that way gives {@link #empty()}.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	/** Non-zero while the server has a source on air (STREAMSTATUS). */
	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String title;

	ShoutcastInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String title) {
		this.online = online;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/** The shared instance that stands for "nothing known"; callers compare it by reference. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The title the server gives for what it plays now (SONGTITLE), or "". */
	public String getTitle() {
		return title;
	}

	/**
	 * Reads a /7.html page: the text between the tags is six whole numbers and the title, split on
	 * the first six commas (the title may hold commas of its own). Anything else is empty().
	 */
	static ShoutcastInfo parse(String page) {
		if (page == null) {
			return EMPTY;
		}
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return EMPTY;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		return new ShoutcastInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3],
				numbers[5], fields[6].trim());
	}
}
