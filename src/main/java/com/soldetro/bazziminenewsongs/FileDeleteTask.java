/*
 * An AsyncTask that deletes the given paths on a background thread and passes one boolean to the
 * callback on the main thread.
 */
package com.soldetro.bazziminenewsongs;

import android.os.AsyncTask;

import java.io.File;

// deletes files in the background and reports whether every one of them went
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
        boolean deleted = true;
        for (String path : paths) {
            // Using &= rather than stopping early still tries every path, so deleting three files
            // where the second fails removes the others and reports false.
            deleted &= new File(path).delete();
        }
        // With no paths the result is true.
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
