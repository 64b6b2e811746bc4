/*
 * Runnable that, when run, drops the activity's dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev842139.app975206;

import android.widget.Toast;

final class Audio534388ErrorToast implements Runnable {
  
  private final Audio534388 activity;

  Audio534388ErrorToast(Audio534388 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity,  R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
