/*
 * An AsyncTask that is given asset descriptors, closes them in the background and returns an empty
 * StreamMetadata for its listener.
 */
package com.soldetro.bazziminenewsongs;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

// an asset has no stream details: the task closes its descriptor and reports none
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Every descriptor is closed, and one that fails to close is logged without stopping the
        // rest.
        for (AssetFileDescriptor descriptor : descriptors) {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return StreamMetadata.none();
    }
}
