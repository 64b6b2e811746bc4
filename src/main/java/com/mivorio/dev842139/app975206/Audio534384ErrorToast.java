/*
 * Runnable that removes dialog 3 from the given Audio534384 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev842139.app975206;

import android.widget.Toast;

final class Audio534384ErrorToast
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio534384 audio;

	Audio534384ErrorToast(Audio534384 audio)
	{
		this.audio = audio;
	}
}
