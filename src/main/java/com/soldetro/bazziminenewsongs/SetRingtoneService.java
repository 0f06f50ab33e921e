/*
 * Handles each intent on IntentService's worker thread: it reads the AudioItem, its asset folder
 * and the ringtone type from extras whose names start with PREFIX, copies the track's bytes from
 * the assets or from its URL into a public folder, registers the copy in the media store, and sets
 * the returned content URI as that type's default sound. Success and any IOException or
 * RuntimeException alike end in one broadcast whose action is PREFIX plus RINGTONE_SET or ERROR.
 */
package com.soldetro.bazziminenewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder and makes the copy the
 * default sound of that RingtoneManager type (1 ringtone, 2 notification, 4 alarm).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.soldetro.bazziminenewsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // Any type other than alarm or notification goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Named after the base file name of the item's uri; FileOutputStream overwrites a file
            // that already has that name.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), AudioItem.getBaseFilename(item.uri));
            // Makes the public folder when it is missing; the result is not checked, and a failure
            // shows up when the output stream opens.
            target.getParentFile().mkdirs();
            try (InputStream in = item.isAsset()
                    ? getAssets().open(item.getAssetPath(folder))
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // the media store names the copy, and tells its type to RingtoneManager
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(target.getName());
            // guessContentTypeFromName gives null for an unknown extension, and audio/mpeg is used
            // then.
            values.put(MediaStore.MediaColumns.MIME_TYPE, null != mimeType ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // getContentUriForPath picks the media store table for the path's volume; a null
            // result is turned into an IOException, so setActualDefaultRingtoneUri never receives
            // null.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (null == uri) {
                throw new IOException("the media store did not take " + target);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
