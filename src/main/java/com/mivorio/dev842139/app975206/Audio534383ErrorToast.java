package com.mivorio.dev842139.app975206;

import android.widget.Toast;

/**
 * Closes the download dialog and tells the user that track info could not be fetched.
 */
final class Audio534383ErrorToast implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(Audio534383.TRACK_INFO_DOWNLOAD_DIALOG_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio534383ErrorToast(Audio534383 owner) {
		this.owner = owner;
	}

	private final Audio534383 owner;
}
