package com.mivorio.dev842139.app975206;

import android.widget.Toast;

final class Audio534396ErrorToast implements Runnable {
	final Audio534396 activity;

	Audio534396ErrorToast(Audio534396 audio) {
		super();
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The value 1 here is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
