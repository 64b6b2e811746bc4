/*
 * Runnable that shows dialog 2 on an Audio534385 for an AudioItem with only its title and
 * description. Artist, album, year and shoutcast fields are set to empty strings, after dialog 3
 * is removed and the info dialog dismissed.
 */
package com.mivorio.dev842139.app975206;

final class Audio534385ShowInfoRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.dismissInfoDialog();
		audio.updateInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.setupInfoDialogWithDynamicData();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final AudioItem item;
	final Audio534385 audio;

	Audio534385ShowInfoRunnable(Audio534385 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
