/*
 * Deletes one file on AsyncTask's background thread and hands the result to the callback, which
 * onPostExecute runs on the main thread.
 */
package com.mivorio.dev842139.app975206;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on it.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface ResultCallback {
        void onResult(boolean success);
    }

    private final ResultCallback callback;

    FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
