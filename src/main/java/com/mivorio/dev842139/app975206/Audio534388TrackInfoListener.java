package com.mivorio.dev842139.app975206;

/**
 * Hands track-info results for one item back to the Audio534388 screen that asked.
 */
final class Audio534388TrackInfoListener implements ShoutcastInfoTask.Listener {
  
  private final Audio534388 activity;
  private final AudioItem item;

  Audio534388TrackInfoListener(Audio534388 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Any other error code leaves lastBadHtml unchanged.
   */
  @Override
  public final void onLoadError(String response, int code) {
    // Only an error page or a page that is not a status page keeps the returned HTML.
    if (code == ShoutcastInfoTask.HTTP_ERROR || code == ShoutcastInfoTask.NOT_A_STATUS_PAGE) {
      this.activity.lastBadHtml = response;
    }
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.showTrackInfo(this.item, trackInfo);
  }
}
