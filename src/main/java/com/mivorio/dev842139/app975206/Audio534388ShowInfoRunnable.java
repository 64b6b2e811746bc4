/*
 * Runnable that shows the activity's info dialog for an item with only its title and description,
 * setting artist, album, year and shoutcast to empty strings.
 */
package com.mivorio.dev842139.app975206;

final class Audio534388ShowInfoRunnable implements Runnable {
  
  private final Audio534388 activity;
  private final AudioItem item;

  Audio534388ShowInfoRunnable(Audio534388 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.dismissInfoDialog();
    // This refresh runs before the fields below are reset, so it sees the values left from before.
    this.activity.updateInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.setupInfoDialogWithDynamicData();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
