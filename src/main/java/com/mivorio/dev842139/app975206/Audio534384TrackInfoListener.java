package com.mivorio.dev842139.app975206;

/**
 * Forwards track-info lookups for one item to the audio screen that started them.
 */
final class Audio534384TrackInfoListener implements ShoutcastInfoTask.Listener {
	Audio534384TrackInfoListener(Audio534384 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Every lookup result for this item, including an empty one, goes straight to the screen.
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onLoadError(String badHtml, int error) {
		// Only an error page or a page that is not a status page keeps the returned HTML.
		if (error == ShoutcastInfoTask.HTTP_ERROR || error == ShoutcastInfoTask.NOT_A_STATUS_PAGE) {
			// lastBadHtml keeps only the latest such page. Other error codes leave it as it was.
			audio.lastBadHtml = badHtml;
		}
	}
	
	final AudioItem item;
	
	final Audio534384 audio;
}
