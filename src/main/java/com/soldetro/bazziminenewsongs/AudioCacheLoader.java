/*
 * Runs on the IntentService worker thread: it reads the cache file named in the intent and then
 * broadcasts a LOADED or ERROR action with the map and the file name.
 */
package com.soldetro.bazziminenewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app-private file named by FILENAME and broadcasts it. A file
 * that is not there yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        AudioCacheMap map = null;
        // The try-with-resources closes the file whether reading succeeds or fails.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            map = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.soldetro.bazziminenewsongs.AudioCacheLoader.broadcast." + (null != map ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is sent back so a receiver can tell which load the reply belongs to.
        sendBroadcast(broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName).putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, map));
    }
}
