package com.mivorio.dev842139.app975206;

import android.os.AsyncTask;

/**
 * A running track-info lookup, which the screen cancels when its dialog goes.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
