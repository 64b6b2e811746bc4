/*
 * Metadata callback that fills the activity's track-info fields from the item and the received
 * metadata, then rebuilds, refreshes and shows the info dialog.
 */
package com.mivorio.dev842139.app975206;

final class Audio534388MetadataListener implements MetadataListener {
  
  private final Audio534388 activity;
  private final AudioItem item;

  Audio534388MetadataListener(Audio534388 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.activity.removeDialog(3);
    this.activity.dismissInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    // Null metadata sets artist, album and year to empty strings, so values left from an earlier
    // track are overwritten.
    if (metadata != null) {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // All fields are set before this call, so the dialog is built from this item's values.
    this.activity.setupInfoDialogWithDynamicData();
    this.activity.showingTrackInfo = true;
    this.activity.updateInfoDialog();
    this.activity.showDialog(2);
  }
}
