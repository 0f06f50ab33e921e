/*
 * Tests AudioCacheService inside the app that RunningApp launches. Covered here are loading and
 * saving its cache file, the status a download passes through, download-and-play, offline and
 * failed fetches, cancel, delete, the sync of saved entries on a cold start, and AudioCacheMap's
 * listener and parcel form. Each test takes the service instance from host before launching, which
 * is the same instance Host registered for binds. The broadcasts helper reduces every AudioCache
 * broadcast to the last part of its action plus one extra, so each expected list reads as the
 * order of events since the test began.
 */
package com.soldetro.bazziminenewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class CacheTest extends RunningApp {
    private static final String FILE = "Audio258278_cache.dat";
    private AudioCacheService cache;

    @Before
    public void startCache() {
        cache = host.service(AudioCacheService.class);
    }

    /**
     * An action ending in LOADED with the filename extra "other.dat" becomes "LOADED other.dat".
     * It becomes a bare "LOADED" when extra is null or the intent lacks it. The list covers every
     * broadcast sent during the test, in order.
     */
    private List<String> broadcasts(String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            String action = intent.getAction();
            if (action.startsWith("com.soldetro.bazziminenewsongs.AudioCache")) {
                values.add(action.substring(action.lastIndexOf('.') + 1)
                        + (null != extra && intent.hasExtra(extra) ? " " + intent.getStringExtra(extra) : ""));
            }
        }
        return values;
    }

    /**
     * A negative type leaves no active network at all. Any other type installs a connected network
     * of that type.
     */
    private void setNetwork(int type) {
        shadowOf((ConnectivityManager) host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void bindingLoadsTheCacheFileAndDestroyingSavesIt() throws Exception {
        // Before launch, other.dat is loaded and "x" is given progress 7. Launching then saves
        // other.dat and loads the app's own file, as the broadcast list shows.
        cache.loadCache("other.dat");
        host.settle();
        cache.setProgress("x", 7);
        launch();
        assertEquals(FILE, cache.loadedFile);
        assertEquals("[LOADED other.dat, LOADED other.dat, SAVED other.dat, SAVED other.dat, LOADED " + FILE + ", LOADED " + FILE + "]",
                broadcasts("com.soldetro.bazziminenewsongs.extra.FILENAME").toString());
        // Destroying the service saves the current file. A fresh instance that reloads it must see
        // 1234, and reloading other.dat must give back 7.
        cache.setProgress(TestRadio.REMOTE, 1234);
        host.destroy(AudioCacheService.class);
        host.settle();
        cache = host.service(AudioCacheService.class);
        cache.loadCache(FILE);
        host.settle();
        assertEquals(1234, cache.getItem(TestRadio.REMOTE).progress);
        cache.loadCache("other.dat");
        host.settle();
        assertEquals(7, cache.getItem("x").progress);
    }

    @Test
    public void aLoadOfAFileBeingSavedWaitsForTheSave() {
        // The load comes right after a save of the same file, so it is held as pendingFile.
        // Settling shows SAVED before LOADED and reads back the saved 7.
        cache.setProgress("x", 7);
        cache.saveCache("other.dat");
        cache.loadCache("other.dat");
        assertEquals("other.dat", cache.pendingFile);
        host.settle();
        assertEquals("[SAVED other.dat, SAVED other.dat, LOADED other.dat, LOADED other.dat]",
                broadcasts("com.soldetro.bazziminenewsongs.extra.FILENAME").toString());
        assertEquals(7, cache.getItem("x").progress);
    }

    @Test
    public void downloadsGoThroughQueuedDownloadingAndDownloaded() throws Exception {
        launch();
        activity.startService(new Intent("com.soldetro.bazziminenewsongs.AudioCache.action.DOWNLOAD", null, activity, AudioCacheService.class)
                .putExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI", TestRadio.REMOTE));
        host.settle();
        // The first two entries come before the download. The rest shows every status change
        // followed by its own progress broadcast.
        assertEquals("[STATUS_CHANGE QUEUED, STATUS_CHANGE DOWNLOADING, DOWNLOADING, STATUS_CHANGE DOWNLOADED, DOWNLOADED]",
                broadcasts("com.soldetro.bazziminenewsongs.extra.STATUS").subList(2, 7).toString());
        File file = new File(cache.getPath(TestRadio.REMOTE));
        assertTrue(file.getPath().startsWith(cache.getCachePath()));
        assertEquals(21, file.length());
        AudioService player = host.service(AudioService.class);
        assertFalse(player.isPlaying());
        // Download-and-play on a track that is already cached sends no second request to the
        // server and reports ALREADY_IN_CACHE, but it still plays the track.
        contextItem(11, 3);
        assertEquals(1, radio.count("/remote.wav"));
        assertTrue(broadcasts(null).contains("ALREADY_IN_CACHE"));
        assertEquals(TestRadio.REMOTE, player.getCurrentItem().uri);
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        launch();
        contextItem(11, 3);
        // Once settled, the row-3 track is downloaded and the player has moved to that index and
        // is playing.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(TestRadio.REMOTE));
        AudioService player = host.service(AudioService.class);
        assertEquals(3, player.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
    }

    @Test
    public void offlineOrAWebPageNothingIsKept() throws Exception {
        launch();
        // With no active network the download is never queued, so the status stays NONE.
        setNetwork(-1);
        contextItem(12, 3);
        assertEquals(CacheItem.CacheState.NONE, cache.getStatus(TestRadio.REMOTE));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        String page = "http://localhost:8765/page.wav";
        // The row's URI is switched to a page address. The fetch fails, and neither the final file
        // nor its .part partial file is left behind.
        shown().getItem(3).uri = page;
        contextItem(12, 3);
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getPath(page)).exists());
        assertFalse(new File(cache.getPath(page) + ".part").exists());
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        launch();
        // The server delay keeps the download running. runUntil returns as soon as it reads
        // DOWNLOADING, so the cancel arrives mid-download.
        radio.delayMillis = 1500;
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(12, 3, 0, "item"));
        assertTrue(host.runUntil(() -> cache.getStatus(TestRadio.REMOTE) == CacheItem.CacheState.DOWNLOADING, 3000));
        contextItem(13, 3);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(TestRadio.REMOTE));
        assertFalse(new File(cache.getPath(TestRadio.REMOTE)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrUnmarksAFileAlreadyGone() throws Exception {
        launch();
        contextItem(12, 3);
        File file = new File(cache.getPath(TestRadio.REMOTE));
        assertTrue(file.exists());
        // Delete removes the file, clears the downloaded mark and returns the status to READY.
        contextItem(19, 3);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(TestRadio.REMOTE));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(TestRadio.REMOTE));
        assertTrue(broadcasts(null).contains("DELETED"));

        contextItem(12, 3);
        // The file is removed behind the service's back. The DELETE start then only clears the
        // mark, and no second DELETED broadcast is sent: one in total.
        assertTrue(file.delete());
        activity.startService(new Intent("com.soldetro.bazziminenewsongs.AudioCache.action.DELETE", null, activity, AudioCacheService.class)
                .putExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI", TestRadio.REMOTE));
        host.settle();
        assertFalse(cache.isDownloaded(TestRadio.REMOTE));
        assertEquals(1, broadcasts(null).stream().filter("DELETED"::equals).count());

        contextItem(12, 3);
        // deleteFile reports success, and the file stays gone after the service is destroyed.
        assertTrue(cache.deleteFile(TestRadio.REMOTE));
        host.destroy(AudioCacheService.class);
        host.settle();
        assertFalse(file.exists());
    }

    @Test
    public void aColdStartSyncsTheSavedEntries() throws Exception {
        launch();
        // The entries are left in states a cold start must repair. track1 is marked downloaded at
        // a path that does not exist, two URIs are queued, and track2 is marked playing with
        // progress.
        cache.markDownloaded("track1.wav", true);
        cache.setPath("track1.wav", "/gone.wav");
        cache.setStatus(TestRadio.REMOTE, CacheItem.CacheState.QUEUED);
        cache.setStatus(TestRadio.STREAM, CacheItem.CacheState.QUEUED);
        cache.setStatus("track2.wav", CacheItem.CacheState.PLAYING);
        cache.setProgress("track2.wav", 5000);
        controller.pause().stop().destroy();
        host.destroy(AudioCacheService.class);
        host.settle();

        // A new Host with a new service instance has to read everything back from the saved file.
        host = new Host();
        cache = host.service(AudioCacheService.class);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        launch();
        // On the cold start the queued remote track is downloaded and track1's mark is dropped.
        // The queued stream stays QUEUED, and PLAYING becomes STOPPED.
        assertTrue(host.runUntil(() -> cache.getStatus(TestRadio.REMOTE) == CacheItem.CacheState.DOWNLOADED, 5000));
        assertFalse(cache.isDownloaded("track1.wav"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(TestRadio.STREAM));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("track2.wav"));

        // Track menu group 18 on row 1 resets the stored progress of that track.
        contextItem(18, 1);
        assertEquals(0, cache.getItem("track2.wav").progress);
    }

    @Test
    public void theMapSurvivesAParcelAndTellsEveryStatusChange() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> changes = new ArrayList<>();
        // The listener records one "uri status" string per call.
        map.setListener((uri, status) -> changes.add(uri + " " + status));
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.updateProgress("a", 10, CacheItem.CacheState.DOWNLOADING);
        map.setStatus("a", CacheItem.CacheState.DOWNLOADING);
        map.setStatus("b", CacheItem.CacheState.ERROR);
        map.markDownloaded("a", true);
        map.setPath("a", map.generatePath("http://h/a.wav"));
        // Only real status changes reach the listener. That includes the change made through
        // updateProgress, but not the repeated DOWNLOADING, markDownloaded or setPath.
        assertEquals("[a QUEUED, a DOWNLOADING, b ERROR]", changes.toString());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(map, 0);
        // The read position has to go back to the start before the map is read back.
        parcel.setDataPosition(0);
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
        assertTrue(copy.isDownloaded("a"));
        assertEquals(10, copy.getItem("a").progress);
        assertEquals(CacheItem.CacheState.ERROR, copy.getStatus("b"));
        assertEquals(map.getPath("a"), copy.getPath("a"));
        // The generated path ends with an underscore and the URL's file name.
        assertTrue(copy.getPath("a").endsWith("_a.wav"));
    }
}
