package com.soldetro.bazziminenewsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.soldetro.bazziminenewsongs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Download cache - local Audio file cache
 *
 * Helper class to initiate background file download of audio files
 * and verify if already downloaded
 */
public class AudioCacheService extends Service
        implements CacheStore {


    ///////////////////////////////////////////////////////////////////////////
    //      Public interface
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public final CacheItem getItem(final String fromUri) { return cache != null ? cache.getItem(fromUri) : CacheItem.empty(); }
    @Override
    public final boolean containsItem(final String fromUri){ return cache != null ? cache.containsItem(fromUri) : false; }
    @Override
    public final boolean isDownloaded(String fromUri)     { return cache != null ? cache.isDownloaded(fromUri) : false; }
    @Override
    public final CacheState getStatus(String fromUri)     { return cache != null ? cache.getStatus(fromUri) : CacheState.NONE; }
    @Override
    public final String getPath(String fromUri)           { return cache != null ? cache.getPath(fromUri) : ""; }
    @Override
    public final String getTempPath(String fromUri)       { return cache != null ? cache.getTempPath(fromUri) : ""; }
    @Override
    public final String getCachePath()                    { return cache != null ? cache.getCachePath() : ""; }
    @Override
    public final String generatePath(String fromUri)      { return cache != null ? cache.generatePath(fromUri) : ""; }

    /**
     * The outer listener is kept here, not in the map, so it still receives events after a load
     * swaps in a new map.
     */
    @Override
    public final void setListener(final CacheListener cacheListener) { listener = cacheListener; }
    @Override
    public final void setProgress(String fromUri, int progress) { if(cache != null) cache.setProgress(fromUri, progress); }
    @Override
    public final void updateProgress(String fromUri, int progress, CacheState status) { if(cache != null) cache.updateProgress(fromUri, progress, status); }
    @Override
    public final void setStatus(String fromUri, CacheState status) { if(cache != null) cache.setStatus(fromUri, status); }
    @Override
    public final void setPath(String fromUri, String path) { if(cache != null) cache.setPath(fromUri, path); }
    @Override
    public final void markDownloaded(String fromUri, boolean downloaded) { if(cache != null) cache.markDownloaded(fromUri, downloaded); }


    //Local cache map
    CacheStore cache = new AudioCacheMap();
    /**
     * File name of the last completed load. onDestroy saves back to this file; while it is empty,
     * saveCache returns early and nothing is saved.
     */
    String loadedFile = "";
    /**
     * A load queued behind a save. It runs once the save ends, whether saved, cancelled or failed,
     * and is cleared when loadCache starts it or a load of the same file completes.
     */
    String pendingFile = "";

    private boolean saving = false;
    /**
     * Name of the file currently being saved. Saver broadcasts for any other name are ignored, and
     * a second save of this name is refused until it ends.
     */
    private String savingFile;
    private boolean loading = false;
    /**
     * Name of the file currently being loaded. It filters loader broadcasts and blocks a repeat
     * load of the same file.
     */
    private String loadingFile;

    // Broadcast receiver for receiving messages from the file downloader service
    private FileDownloaderReceiver downloaderReceiver;

    // Broadcast receiver for receiving messages from the cache saver service
    private AudioCacheSaverReceiver saverReceiver;

    // Broadcast receiver for receiving messages from the cache loader service
    private AudioCacheLoaderReceiver loaderReceiver;

    //Handler bound to the thread that created the service
    private final Handler handler = new Handler();

    private CacheListener listener;

    ///////////////////////////////////////////////////////////////////////////
    //              Java default implementation
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }
    @Override
    public void onCreate() {

        //Initialize an empty cache
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheState status) {
                broadcastStatus(fromUri, status);
                // listener is read on every call, so a listener set after onCreate still receives
                // events.
                if(listener != null) listener.onStatusChanged(fromUri, status);
            }
        });


        // Create a broadcast receiver to get messages from a file downloader service
        if (downloaderReceiver == null) {
            // Create a filter for the broadcast intent
            IntentFilter filter = new IntentFilter("com.soldetro.bazziminenewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.soldetro.bazziminenewsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.soldetro.bazziminenewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.soldetro.bazziminenewsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            // Register the broadcast receiver
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Create a filter for the broadcast intent
            IntentFilter filter = new IntentFilter("com.soldetro.bazziminenewsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.soldetro.bazziminenewsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.soldetro.bazziminenewsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            // Register the broadcast receiver
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The save state is reset only when the receiver is newly registered, so any save
                // state from an earlier registration is cleared.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Create a filter for the broadcast intent
            IntentFilter filter = new IntentFilter("com.soldetro.bazziminenewsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.soldetro.bazziminenewsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.soldetro.bazziminenewsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            // Register the broadcast receiver
            if (loaderReceiver != null){
                registerAppReceiver(loaderReceiver, filter);
                // The load state is reset only when the receiver is newly registered, for the same
                // reason as the save state.
                loading = false;
                loadingFile = "";
            }
        }
    }
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 added the export flag. RECEIVER_NOT_EXPORTED means broadcasts sent by
            // other apps do not reach these receivers.
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older versions have no export flag.
            this.registerReceiver(receiver, filter);
        }
    }
    @Override
    public void onDestroy() {

        // Unregister the broadcast receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered before the cache is dropped, because
            // FileDownloaderReceiver uses cache without a null check.
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Save the cache to the file it was loaded from
        saveCache(loadedFile);

        //Clear the local cache map
        if(cache != null) cache.setListener(null);
        // From here on the public CacheStore methods return their defaults (empty item, false, "",
        // NONE) and the setters do nothing. The save intent above was already built from the map
        // before it is dropped.
        cache = null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A start intent without an action throws here, so every start request must carry one of
        // the actions below.
        final String action = intent.getAction();
        if(action.equals("com.soldetro.bazziminenewsongs.AudioCache.action.START")) {
            // Nothing to do besides starting the service
        } else if(action.equals("com.soldetro.bazziminenewsongs.AudioCache.action.SAVE_CACHE")) {
            // Get the file name to save the cache in
            String fileName = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FILENAME");
            // A missing or empty name falls back to the default cache file.
            if(fileName == null || fileName.length() == 0) fileName = AudioCacheService.CACHE_FILE;
            saveCache(fileName);
        } else if(action.equals("com.soldetro.bazziminenewsongs.AudioCache.action.LOAD_CACHE")) {
            // Get the file name to load the cache from
            String fileName = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FILENAME");
            if(fileName == null || fileName.length() == 0) fileName = AudioCacheService.CACHE_FILE;
            loadCache(fileName);
        } else if(action.equals("com.soldetro.bazziminenewsongs.AudioCache.action.SET_ITEM")) {
            // Not handled
        }  else if(action.equals("com.soldetro.bazziminenewsongs.AudioCache.action.DOWNLOAD")) {
            // Get the file URI
            String fromUri = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI");
            // Get whether to overwrite existing file
            boolean overwrite = intent.getBooleanExtra("com.soldetro.bazziminenewsongs.extra.OVERWRITE", false);
            // Get whether to autoplay file when ready
            boolean autoPlay = intent.getBooleanExtra("com.soldetro.bazziminenewsongs.extra.AUTOPLAY", false);

            // Download the file
            downloadFile(fromUri, overwrite, autoPlay);

        } else if(action.equals("com.soldetro.bazziminenewsongs.AudioCache.action.DELETE")) {
            // Get the file URI
            String fromUri = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI");
            // Delete the downloaded file
            deleteFile(fromUri);
        }

        // Do not recreate the service if it is killed
        return Service.START_NOT_STICKY;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //                  Audio cache specific
    ///////////////////////////////////////////////////////////////////////////////////
    // Default cache file name
    private static final String CACHE_FILE = "com.soldetro.bazziminenewsongs_cache.dat";
    /**
     * Delete files from device media storage
     */
    public final boolean deleteFile(final String fromUri) {
        //Check parameters as supplied
        if (cache == null || fromUri == null || fromUri.length() == 0 ||
                !Connectivity.isOnline() || !cache.isDownloaded(fromUri)) {
            // Refused while offline, and also when the item is not marked downloaded. false
            // reports the refusal, and nothing is changed.
            return false;
        }


        //Get the downloaded file path
        final String path = cache.getPath(fromUri);
        // No stored path means there is nothing to delete, so it reports success and leaves the
        // item as it is.
        if(path == null || path.length() == 0) return true;
        //If corresponding file doesn't exist return true
        if(!new File(path).exists()) {
            // The file is already gone, so the item is reset. The next downloadFile then fetches
            // it again instead of taking the already-in-cache shortcut.
            cache.markDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheState.READY);
            return true;
        }

        //Delete the downloaded file
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean deleted) {
                // Runs when the delete task finishes. true means the item returns to READY and
                // listeners get the URI and the old path.
                if (deleted) {
                    // The service's own setters, as the cache is gone once the service is destroyed.
                    markDownloaded(fromUri, false);
                    setStatus(fromUri, CacheState.READY);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.soldetro.bazziminenewsongs.AudioCache.broadcast.DELETED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.TO_PATH", path);
                    sendBroadcast(localIntent);
                } else {
                    // On failure the item stays marked downloaded and its status is not changed.
                    String errorMessage = getString(R.string.unable_to_delete_file, path);
                    Intent returnIntent = new Intent();
                    returnIntent.setAction("com.soldetro.bazziminenewsongs.AudioCache.broadcast.ERROR");
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    returnIntent.putExtra("com.soldetro.bazziminenewsongs.extra.ERROR_MESSAGE", errorMessage);
                    returnIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FILE", fromUri);
                    sendBroadcast(returnIntent);
                }
            }
        }).execute(new String[]{path});

        //Return success
        return true;
    }

    /**
     * Get file if it is not already available on device
     * @param fromUri - URI of the file to download
     * @return boolean if successful or false otherwise
     */
    public final boolean downloadFile(final String fromUri, boolean overwrite, boolean autoPlay) {
        //Check parameters as supplied
        if(cache == null || fromUri == null || fromUri.length() == 0)
            return false;

        //If file already downloaded notify caller
        if(!overwrite && cache.isDownloaded(fromUri)) {
            //Get the path of the downloaded file
            final String toPath = cache.getPath(fromUri);
            //If file exists, set status to ready and notify observer
            if(new File(toPath).exists()) {
                // The shortcut needs both the downloaded flag and the file on disk. A flagged item
                // whose file is missing falls through to a fresh download.
                cache.setStatus(fromUri, CacheState.READY);
                Intent localIntent = new Intent();
                localIntent.setAction("com.soldetro.bazziminenewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI", fromUri);
                localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.TO_PATH", toPath);
                localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.AUTOPLAY", autoPlay);
                this.sendBroadcast(localIntent);
                //Return success
                return true;
            }
        }

        //If not connected
        if(!Connectivity.isOnline()) return false;

        //Start download in background service
        // Set initial status
        cache.setStatus(fromUri, CacheState.QUEUED);
        //Set path to cached file
        final File cacheFolder = new File(cache.getCachePath());
        // mkdirs also returns false when the folder already exists, so its result is not checked.
        cacheFolder.mkdirs();
        // A path is generated for every download and stored before the downloader starts. The
        // TO_PATH extra below reads it back from the cache.
        final String path = cache.generatePath(fromUri);
        cache.setPath(fromUri, path);
        // Create and send an intent to start the download service
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        // Add parameters to the intent
        downloadIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.soldetro.bazziminenewsongs.extra.TO_PATH", cache.getPath(fromUri));
        downloadIntent.putExtra("com.soldetro.bazziminenewsongs.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.soldetro.bazziminenewsongs.extra.AUTOPLAY", autoPlay);
        // The downloader always gets false here. The caller's overwrite flag only decides whether
        // the already-in-cache shortcut above is skipped.
        downloadIntent.putExtra("com.soldetro.bazziminenewsongs.extra.OVERWRITE", false);

        // Exclude HTML pages
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        // An HTML response is rejected, so a web page returned in place of audio is not stored as
        // the file.
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.soldetro.bazziminenewsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        // Start FileDownloaderService
        startService(downloadIntent);

        //Return success
        return true;
    }

    /**
     * Intent receiver for Audio cache saver notifications
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If cache file has been saved
            if ("com.soldetro.bazziminenewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Get the cache file name
                String fileName = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FILENAME");
                // Ignore files not being saved
                if(fileName == null || !fileName.equals(savingFile)) return;
                // Notify UI that the cache was saved
                Intent localIntent = new Intent();
                localIntent.setAction("com.soldetro.bazziminenewsongs.AudioCache.broadcast.SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FILENAME", fileName);
                sendBroadcast(localIntent);
                saving = false;
                // The save state is cleared before the pending load starts, so the next save of
                // this file is not refused.
                savingFile = "";
                //If a pending file is set
                if(pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else {
                // If the save was cancelled
                if ("com.soldetro.bazziminenewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    // Get the cache file name
                    String fileName = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FILENAME");
                    // Notify UI that the save is cancelled
                    if(fileName == null || !fileName.equals(savingFile)) return;
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFile = "";
                    //If a pending file is set
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                } else {
                    // If an error occurred
                    if ("com.soldetro.bazziminenewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        // Get the cache file name
                        String fileName = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FILENAME");
                        // Ignore files not being saved
                        if(fileName == null || !fileName.equals(savingFile)) return;
                        // Notify UI that an error has occurred
                        sendError();
                        saving = false;
                        savingFile = "";
                        //If a pending file is set
                        if(pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            }
        }
    }
    /**
     * Starts AudioCacheSaver for fileName. The outcome arrives through AudioCacheSaverReceiver.
     */
    final void saveCache(final String fileName) {
        // Skipped for an empty name, when there is no cache, or when this same file is already
        // being saved. A save to a different file replaces savingFile, so broadcasts from the
        // earlier save are then ignored.
        if(fileName == null || fileName.length() == 0 || cache == null || fileName.equals(savingFile)) return;
        // Create and send an intent to start the save cache service
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // Add parameters to the intent
        saveIntent.putExtra("com.soldetro.bazziminenewsongs.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        saveIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FILENAME", fileName);
        // Start AudioCacheSaver
        saving = true;
        savingFile = fileName;
        startService(saveIntent);
    }

    /**
     * Intent receiver for Audio cache loader notifications
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If cache was loaded
            if ("com.soldetro.bazziminenewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Get the cache file name
                final String fileName = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FILENAME");
                // Ignore files not being loaded
                if(fileName == null || !fileName.equals(loadingFile)) return;
                // Recorded so that onDestroy writes the cache back to the file it came from.
                loadedFile = fileName;

                // Update local cache map
                cache = (AudioCacheMap) intent.getParcelableExtra("com.soldetro.bazziminenewsongs.extra.AUDIO_CACHE");
                // A pending request for this same file is now satisfied.
                if(fileName.equals(pendingFile)) pendingFile = "";
                cache.setListener(new CacheListener() {
                    @Override
                    public final void onStatusChanged(String fromUri, CacheState status) {
                        broadcastStatus(fromUri, status);
                        if(listener != null) listener.onStatusChanged(fromUri, status);
                    }
                });

                // Notify UI that the cache was loaded
                Intent localIntent = new Intent();
                localIntent.setAction("com.soldetro.bazziminenewsongs.AudioCache.broadcast.LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FILENAME", fileName);
                sendBroadcast(localIntent);
                loading = false;
                loadingFile = "";
            } else {
                // If the load was cancelled
                if ("com.soldetro.bazziminenewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    // Get the cache file name
                    String fileName = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FILENAME");
                    // Notify UI that the load is cancelled
                    if(fileName == null || !fileName.equals(loadingFile)) return;
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFile = "";
                } else {
                    // If an error occurred
                    if ("com.soldetro.bazziminenewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        // Get the cache file name
                        String fileName = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FILENAME");
                        // Notify UI that an error has occurred
                        if(fileName == null || !fileName.equals(loadingFile)) return;
                        sendError();
                        loading = false;
                        loadingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Starts AudioCacheLoader for fileName. The loaded map arrives through
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(final String fileName) {
        // A second request for the file already being loaded is dropped.
        if(fileName == null || fileName.length() == 0 || cache == null || fileName.equals(loadingFile)) return;
        // A load of the file being saved waits for the save to end.
        if(saving && fileName.equals(savingFile)) { pendingFile = fileName; return; }
        // Create and send an intent to start the load cache service
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        // Add parameters to the intent
        loadIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FILENAME", fileName);
        // Start AudioCacheLoader
        loading = true;
        loadingFile = fileName;
        startService(loadIntent);
        // A load queued for this file is covered by the one just started.
        if(fileName.equals(pendingFile)) pendingFile = "";
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //                  Intent receivers
    /////////////////////////////////////////////////////////////////////////////////////
    /**
     * Intent receiver for file download notifications
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If a file is being downloaded
            if ("com.soldetro.bazziminenewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get the file URI
                final String fromUri = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI");
                // If an invalid file
                if (fromUri == null || fromUri.length() == 0 || !cache.containsItem(fromUri) )
                    return;
                // Get the destination path
                final String toPath = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.TO_PATH");
                //Set status to DOWNLOADING
                cache.setStatus(fromUri, CacheState.DOWNLOADING);
                // Notify UI that download is starting
                Intent localIntent = new Intent();
                localIntent.setAction("com.soldetro.bazziminenewsongs.AudioCache.broadcast.DOWNLOADING");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI", fromUri);
                localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.TO_PATH", toPath);
                sendBroadcast(localIntent);
            } else {
                // If a file has been completely downloaded
                if ("com.soldetro.bazziminenewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                    // Get the file URI
                    final String fromUri = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI");
                    // If an invalid file
                    if (fromUri == null || fromUri.length() == 0 || !cache.containsItem(fromUri) )
                        return;
                    // Get the destination path
                    final String toPath = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.TO_PATH");
                    // Update document status to next state
                    cache.markDownloaded(fromUri, true);
                    // The flag is set before the status, so anything reacting to DOWNLOADED
                    // already finds the item marked downloaded.
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);
                    // Get whether to autoplay file when ready
                    final boolean autoPlay = intent.getBooleanExtra("com.soldetro.bazziminenewsongs.extra.AUTOPLAY", false);
                    // Notify UI file has been downloaded
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.soldetro.bazziminenewsongs.AudioCache.broadcast.DOWNLOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.TO_PATH", toPath);
                    localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(localIntent);
                } else {
                    // If the download was cancelled
                    if ("com.soldetro.bazziminenewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        // Get the file URI
                        final String fromUri = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI");
                        // If an invalid file
                        if (fromUri == null || fromUri.length() == 0 || !cache.containsItem(fromUri) )
                            return;
                        // Notify UI that download is cancelled
                        cache.setStatus(fromUri, CacheState.CANCELLED);
                    } else {
                        // If an error occurred
                        if ("com.soldetro.bazziminenewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                            // Get the file URI
                            final String fromUri = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.FROM_URI");
                            // If an invalid file
                            if (fromUri == null || fromUri.length() == 0 || !cache.containsItem(fromUri) )
                                return;
                            // Notify UI that an error has occurred
                            cache.setStatus(fromUri, CacheState.ERROR);
                            // Notify UI that an error has occurred
                            final String errorMessage = intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.ERROR_MESSAGE");
                            if(errorMessage != null && errorMessage.length() > 0) {
                                Intent returnIntent = new Intent();
                                returnIntent.setAction("com.soldetro.bazziminenewsongs.AudioCache.broadcast.ERROR");
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Here the message itself goes in the FILE extra. sendError sends
                                // the same action with an empty FILE.
                                returnIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FILE", errorMessage);
                                sendBroadcast(returnIntent);
                            }
                            else
                                sendError();
                        }
                    }
                }
            }
        }
    }
    /**
     * Send broadcast notifications
     */
    final void broadcastCancelled( String fileName) {
        // Notify observer that the operation was cancelled
        // Broadcast an intent with the name of the file that was canceled
        Intent localIntent = new Intent("com.soldetro.bazziminenewsongs.AudioCache.broadcast.CANCELLED");
        // Puts the file name into the Intent
        localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FILENAME", fileName);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(localIntent);
    }
    /**
     * Sent for every status change on the map, via the listener set in onCreate or after a load.
     */
    final void broadcastStatus(final String fromFileUri, final CacheState status) {
        // Notify observer that status has changed
        // Broadcast an intent with the URI of the file whose status changed
        Intent localIntent = new Intent("com.soldetro.bazziminenewsongs.AudioCache.broadcast.STATUS_CHANGE");
        // Puts the status into the Intent
        localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.STATUS", status.name());
        localIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FILE", fromFileUri);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        this.sendBroadcast(localIntent);
    }
    /**
     * A generic error with no detail. FILE is empty because no file or message is known here.
     */
    final void sendError() {
        Intent returnIntent = new Intent();
        returnIntent.setAction("com.soldetro.bazziminenewsongs.AudioCache.broadcast.ERROR");
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.soldetro.bazziminenewsongs.extra.FILE", "");
        this.sendBroadcast(returnIntent);
    }
}
