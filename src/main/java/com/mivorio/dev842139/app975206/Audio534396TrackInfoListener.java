package com.mivorio.dev842139.app975206;

/**
 * Passes track-info results for one item to the Audio534396 screen.
 */
final class Audio534396TrackInfoListener implements ShoutcastInfoTask.Listener {
	final Audio534396 activity;
	final AudioItem item;

	Audio534396TrackInfoListener(Audio534396 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Any other reason leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onLoadError(String html, int reason) {
		// Only an error page or a page that is not a status page keeps the returned HTML.
		if (reason == ShoutcastInfoTask.HTTP_ERROR || reason == ShoutcastInfoTask.NOT_A_STATUS_PAGE) {
			activity.lastBadHtml = html;
		}
	}
}
