/*
 * Base for the tasks that fetch StreamMetadata off the main thread: subclasses supply
 * doInBackground, and AsyncTask passes its result to onPostExecute on the main thread, which hands
 * it straight to the listener. AsyncTask does not call onPostExecute for a cancelled task.
 */
package com.soldetro.bazziminenewsongs;

import android.os.AsyncTask;

// gets what is known of a track in the background and hands it to the listener, unless cancelled
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface Listener {
        void onTrackInfo(StreamMetadata metadata);
    }

    /**
     * Called on the main thread, once per task that finishes without being cancelled.
     */
    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onTrackInfo(metadata);
    }
}
