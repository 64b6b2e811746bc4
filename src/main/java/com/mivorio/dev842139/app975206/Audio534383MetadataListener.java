package com.mivorio.dev842139.app975206;

/**
 * Fills the track-info fields of the owner from metadata for one item, then shows the info dialog.
 */
final class Audio534383MetadataListener implements MetadataListener {

	private final Audio534383 owner;

	private final AudioItem item;

	Audio534383MetadataListener(Audio534383 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// The download dialog is closed before the info dialog opens.
		owner.removeDialog(Audio534383.TRACK_INFO_DOWNLOAD_DIALOG_ID);
		owner.dismissInfoDialog();

		owner.trackInfoTitle = item.title;

		// Null metadata leaves artist, album and year empty instead of keeping values from an
		// earlier track.
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The view is refreshed before the dialog is shown, so the dialog shows this item's
		// fields.
		owner.setupInfoDialogWithDynamicData();
		owner.showingTrackInfo = true;
		owner.updateInfoDialog();
		owner.showDialog(Audio534383.TRACK_INFO_DIALOG_ID);
	}
}
