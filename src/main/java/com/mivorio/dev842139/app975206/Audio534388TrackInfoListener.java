package com.mivorio.dev842139.app975206;

final class Audio534388TrackInfoListener implements CacheLookupTask.DownloadListener2 {
  
  private final Audio534388 activity;
  private final AudioItem item;

  Audio534388TrackInfoListener(Audio534388 activity, AudioItem item) {
        super();
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoadError(String response, int code) {
    // Only codes -3 and -1 keep the response as last bad HTML; all other codes are ignored here.
    if (code == -3 || code == -1) {
      this.activity.lastBadHtml = response;
    }
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.showTrackInfo(this.item, trackInfo);
  }
}
