/*
 * Fills the track info fields of an Audio534384 when metadata arrives and then shows dialog 2.
 * Dialog 3 is removed and the old info dialog dismissed first. Title and description come from the
 * AudioItem, while artist, album and year come from the metadata.
 */
package com.mivorio.dev842139.app975206;

final class Audio534384MetadataListener implements MetadataListener {
	Audio534384MetadataListener(Audio534384 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.dismissInfoDialog();
		audio.infoTitle = item.title;
		// A null metadata sets artist, album and year to empty strings, so values from an earlier
		// track are not shown; updateInfoDialog runs only after every field is set.
		if (metadata != null) {
			audio.infoArtist = metadata.artist;
			audio.infoAlbum = metadata.album;
			audio.infoYear = metadata.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.setupInfoDialogWithDynamicData();
		audio.showingTrackInfo = true;
		audio.updateInfoDialog();
		audio.showDialog(2);
	}
	
	final Audio534384 audio;
	final AudioItem item;
}
