package com.mivorio.dev842139.app975206;

final class Audio534396TrackInfoListener implements CacheLookupTask.DownloadListener2 {
	final Audio534396 activity;
	final AudioItem item;

	Audio534396TrackInfoListener(Audio534396 audio, AudioItem audioitem) {
		super();
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onLoadError(String html, int reason) {
		// Only failures with reason -3 or -1 keep the returned HTML on the activity.
		if (reason == -3 || reason == -1) {
			activity.lastBadHtml = html;
		}
	}
}
