/*
 * Ignores the paths it is given, so the listener always receives the one shared empty
 * StreamMetadata.
 */
package com.soldetro.bazziminenewsongs;

// a file has no stream details, so the task reports none
public class LocalInfoTask extends TrackInfoTask<String> {

    public LocalInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... paths) {
        return StreamMetadata.none();
    }
}
