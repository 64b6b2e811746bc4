/*
 * Closes the track-info download dialog, then fills the owner's track-info fields with the item's
 * title and description only. It shows the info dialog and marks track info as showing.
 */
package com.mivorio.dev842139.app975206;

final class Audio534383ShowInfoRunnable implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(Audio534383.TRACK_INFO_DOWNLOAD_DIALOG_ID);
		owner.dismissInfoDialog();
		owner.updateInfoDialog();

		// no metadata from track info provider
		owner.trackInfoTitle = item.title;
		// Blanked so that values from an earlier track do not appear in the dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setupInfoDialogWithDynamicData();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio534383.TRACK_INFO_DIALOG_ID);
	}

	private final Audio534383 owner;
	private final AudioItem item;
	Audio534383ShowInfoRunnable(Audio534383 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
