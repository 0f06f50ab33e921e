/*
 * Runs on the IntentService worker thread: it writes the map from the intent to a private app
 * file, then broadcasts SAVED or ERROR together with the file name so that requests and replies
 * can be paired.
 */
package com.soldetro.bazziminenewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// writes the AudioCacheMap of AUDIO_CACHE to the app-private file named by FILENAME
public class AudioCacheSaver extends IntentService {
    /**
     * Extra keys that AudioCacheLoader also uses for its request and its broadcast.
     */
    static final String EXTRA_FILENAME = "com.soldetro.bazziminenewsongs.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "com.soldetro.bazziminenewsongs.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The map arrives through AudioCacheMap's Parcel form, which is the same bytes that write
        // puts in the file.
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier file of this name, and the stream is closed before the
        // broadcast is sent.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
            map.write(out);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.soldetro.bazziminenewsongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast.putExtra(EXTRA_FILENAME, fileName));
    }
}
