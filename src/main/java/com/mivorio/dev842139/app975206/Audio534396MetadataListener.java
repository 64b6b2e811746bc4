/*
 * Receives metadata for one AudioItem and copies it, together with the item's title and
 * description, into the activity's track-info fields. It then refreshes the info dialog and shows
 * it.
 */
package com.mivorio.dev842139.app975206;

final class Audio534396MetadataListener implements MetadataListener {
	final Audio534396 activity;
	final AudioItem item;

	Audio534396MetadataListener(Audio534396 audio,
			AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata meta) {
		// The loading dialog is closed before the track info is filled in and the info dialog is shown.
		activity.removeDialog(Audio534396.DIALOG_LOADING_TRACK_INFO);
		activity.dismissInfoDialog();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank; the
		// Shoutcast field is blank whatever the result.
		if (meta != null) {
			activity.trackInfoArtist = meta.artist;
			activity.trackInfoAlbum = meta.album;
			activity.trackInfoYear = meta.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setupInfoDialogWithDynamicData();
		activity.showingTrackInfo = true;
		activity.updateInfoDialog();
		activity.showDialog(Audio534396.DIALOG_TRACK_INFO);
	}
}
