package com.mivorio.dev842139.app975206;

/**
 * Forwards track-info lookups for one item to the audio screen that started them.
 */
final class Audio534384TrackInfoListener implements CacheLookupTask.DownloadListener2 {
	Audio534384TrackInfoListener(Audio534384 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onLoadError(String badHtml, int error) {
		// Only error codes -3 and -1 keep the returned HTML; every other error is ignored.
		if (error == -3 || error == -1) {
			audio.lastBadHtml = badHtml;
		}
	}
	
	final AudioItem item;
	
	final Audio534384 audio;
}
