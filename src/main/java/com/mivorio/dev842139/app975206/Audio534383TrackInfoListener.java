package com.mivorio.dev842139.app975206;

/**
 * Receives track-info results for one audio item and passes them to the owning activity.
 */
final class Audio534383TrackInfoListener implements CacheLookupTask.DownloadListener2 {
	private final Audio534383 owner;

	@Override
	public final void onLoadError(String html, int status) {
		// Only statuses -3 and -1 keep the returned HTML on the owner; other errors are dropped.
		if (status == -3 || status == -1) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.showTrackInfo(this.item, info);
	}

	private final AudioItem item;

	Audio534383TrackInfoListener(Audio534383 owner2, AudioItem item) {
		this.owner = owner2;
		this.item = item;
	}
}
