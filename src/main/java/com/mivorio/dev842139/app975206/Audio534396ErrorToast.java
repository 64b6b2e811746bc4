/*
 * Closes the track-info loading dialog on the activity and shows a long toast saying track
 * information could not be obtained.
 */
package com.mivorio.dev842139.app975206;

import android.widget.Toast;

final class Audio534396ErrorToast implements Runnable {
	final Audio534396 activity;

	Audio534396ErrorToast(Audio534396 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio534396.DIALOG_LOADING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
