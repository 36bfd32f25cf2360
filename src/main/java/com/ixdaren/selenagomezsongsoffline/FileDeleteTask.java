/*
 * Works as an AsyncTask: doInBackground deletes each path in turn on a worker thread, and a failed
 * path does not stop the rest. onPostExecute then hands the result to the callback on the UI
 * thread.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the callback whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDelete(boolean succeeded);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that was already missing still counts as gone, because only a file that
            // exists after delete fails the run.
            if (!file.delete() && file.exists())
                succeeded = false;
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (this.callback != null)
            this.callback.onDelete(succeeded);
    }
}
