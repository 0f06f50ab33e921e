/*
 * Handles download and cancel intents one at a time on the IntentService worker thread. A cancel
 * is also seen at once in onStartCommand, on the main thread, where it sets a volatile field that
 * the copy loop checks. The body is written to a .part file and renamed to the target only when it
 * is complete. Broadcasts report DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each carrying
 * FROM_URI.
 */
package com.soldetro.bazziminenewsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH through a partial file, refusing the MIME types of
 * UNACCEPTABLE_MIME_TYPES. Each step is broadcast; CANCEL stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.soldetro.bazziminenewsongs.extra.";
    private static final String ACTION_CANCEL = "com.soldetro.bazziminenewsongs.FileDownloader.action.CANCEL";

    /**
     * Written on the main thread and read on the worker thread, hence volatile; only one URI can
     * be marked at a time.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel has to reach the download that the worker thread is busy with now
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        // The cancel intent is queued as well, so onHandleIntent later sees it after the downloads
        // before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // the downloads before this cancel are over, so it has nothing more to stop
            if (null != fromUri && fromUri.equals(cancelledUri)) {
                cancelledUri = null;
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File target = new File(toPath);
        File partial = new File(toPath + ".part");
        // An existing target without OVERWRITE skips the network and goes straight to DOWNLOADED.
        if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (null != accept) {
                    connection.setRequestProperty("Accept", accept);
                }
                try (InputStream in = connection.getInputStream()) {
                    // The parameters are dropped and the type is lower-cased, so "Audio/MPEG;
                    // charset=x" becomes "audio/mpeg"; with no content type, String.valueOf makes
                    // it "null".
                    String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
                    ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                    // The type is checked before DOWNLOADING is broadcast, so a refused type only
                    // ever reports ERROR.
                    if (null != unacceptable && unacceptable.contains(type)) {
                        throw new IOException("unacceptable content type " + type + " of " + fromUri);
                    }
                    broadcast(new Intent(broadcastAction("DOWNLOADING")).putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
                    try (OutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            // Checked before each 8 KB write, so a cancel stops the copy within
                            // one buffer.
                            if (fromUri.equals(cancelledUri)) {
                                // The mark is cleared, so a later download of the same URI is not
                                // cancelled.
                                cancelledUri = null;
                                throw new DownloadCancelled();
                            }
                            out.write(buffer, 0, n);
                        }
                    }
                }
                // The old target is deleted first, because File.renameTo may fail when the
                // destination exists.
                target.delete();
                // Until this rename succeeds the target is untouched, apart from the delete just
                // before it, so a failed transfer never leaves a partial file under the target
                // name.
                if (!partial.renameTo(target)) {
                    throw new IOException("cannot write " + toPath);
                }
            } catch (DownloadCancelled e) {
                partial.delete();
                broadcast(new Intent(broadcastAction("CANCELLED")).putExtra(EXTRA + "FROM_URI", fromUri));
                return;
            } catch (IOException e) {
                partial.delete();
                // The exception text, such as the refused-type message, is sent as ERROR_MESSAGE.
                broadcast(new Intent(broadcastAction("ERROR")).putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
                return;
            } finally {
                if (null != connection) {
                    connection.disconnect();
                }
            }
        }
        // AUTOPLAY is passed back unchanged for the receiver to act on.
        broadcast(new Intent(broadcastAction("DOWNLOADED")).putExtra(EXTRA + "FROM_URI", fromUri)
                .putExtra(EXTRA + "TO_PATH", toPath).putExtra(EXTRA + "AUTOPLAY", autoPlay));
    }

    private static String broadcastAction(String name) {
        return "com.soldetro.bazziminenewsongs.FileDownloader.broadcast." + name;
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    // the user's cancel, told apart from a failed read
    private static final class DownloadCancelled extends IOException {
    }
}
