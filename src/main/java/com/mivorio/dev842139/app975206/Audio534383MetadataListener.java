package com.mivorio.dev842139.app975206;

/**
 * Fills the track-info fields of the owner from metadata for one item, then shows dialog 2.
 */
final class Audio534383MetadataListener implements MetadataListener {

	private final Audio534383 owner;

	private final AudioItem item;

	Audio534383MetadataListener(Audio534383 owner2, AudioItem item2) {
		this.owner = owner2;
		this.item = item2;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// Dialog 3 is closed before the info dialog opens.
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}
}
