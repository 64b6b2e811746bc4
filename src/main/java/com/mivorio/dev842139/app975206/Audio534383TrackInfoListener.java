package com.mivorio.dev842139.app975206;

/**
 * Receives track-info results for one audio item and passes them to the owning activity.
 */
final class Audio534383TrackInfoListener implements ShoutcastInfoTask.Listener {
	private final Audio534383 owner;

	@Override
	public final void onLoadError(String html, int status) {
		// Only an error page or a page that is not a status page keeps the returned HTML.
		if (status == ShoutcastInfoTask.HTTP_ERROR || status == ShoutcastInfoTask.NOT_A_STATUS_PAGE) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.showTrackInfo(this.item, info);
	}

	private final AudioItem item;

	Audio534383TrackInfoListener(Audio534383 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
