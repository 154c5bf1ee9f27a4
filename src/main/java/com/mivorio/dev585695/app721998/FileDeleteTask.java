/*
 * Deletes each given path on AsyncTask's background thread and passes one combined result to the
 * callback on the main thread.
 */
package com.mivorio.dev585695.app721998;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty list of paths reports true.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted. A failed delete does not stop the
            // loop, so the remaining paths are still tried.
            if (file.exists() && !file.delete())
                deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback is optional.
        if (callback != null)
            callback.onResult(deleted);
    }
}
