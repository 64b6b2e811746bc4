package com.mivorio.dev842139.app975206;

final class Audio534396ShowInfoRunnable implements Runnable {
	final Audio534396 activity;
	final AudioItem item;

	Audio534396ShowInfoRunnable(Audio534396 audio,
			AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Fallback that shows the info dialog with only the item's title and description, all
		// other fields blank.
		activity.removeDialog(Audio534396.DIALOG_LOADING_TRACK_INFO);
		activity.dismissInfoDialog();
		// This refresh runs before the fields are reset, so it shows the previous values.
		activity.updateInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Setup runs after the reset, so it gets the item's title and description and blank
		// metadata.
		activity.setupInfoDialogWithDynamicData();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio534396.DIALOG_TRACK_INFO);
	}
}
