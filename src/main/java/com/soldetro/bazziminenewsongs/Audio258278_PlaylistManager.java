/*
 * Runs playlist loading, expansion and saving as queued background requests, and reports each
 * outcome through broadcasts. The intent action picks a branch in onHandleIntent: load reads a
 * file into the static loaded playlist, expand rebuilds that playlist with tracks from
 * string-array resources, and save writes it to an app-private file. Each stage records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static readers can
 * check progress from other components. A cancel request is caught in onStartCommand on the main
 * thread and flags the file or builder the worker thread is using; onDestroy does the same for
 * unfinished work.
 */
package com.soldetro.bazziminenewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio258278_PlaylistManager  extends IntentService {
    public Audio258278_PlaylistManager() {
        // IntentService uses this name for its worker thread, which handles one queued intent at a
        // time.
        super("Audio258278_PlaylistManager");
    }

    /**
     * Last status passed to updateStatus; broadcasts copy it, and onDestroy reads it on the main
     * thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The file and builder of the request now running, kept in fields so onStartCommand and
     * onDestroy, which run on the main thread, can cancel work the worker thread is doing.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set only by a cancel request and never cleared, so once set it also marks every later load
     * or expand handled by this instance as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Preferences file that holds the persisted status under the key "STATUS"; readStatus opens it
     * with any context, without a running service.
     */
    public static final String PLAYLIST_MANAGER_PREFS_FILENAME = "com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager";

    public static final String ACTION_LOAD_PLAYLIST = "com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = "com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = "com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.soldetro.bazziminenewsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RESID = "com.soldetro.bazziminenewsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID = "com.soldetro.bazziminenewsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESID = "com.soldetro.bazziminenewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESID = "com.soldetro.bazziminenewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.soldetro.bazziminenewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when the filename extra is the empty string; a missing filename still reaches
     * savePlaylist, which reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soldetro.bazziminenewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PREF_STATUS = "com.soldetro.bazziminenewsongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PREF_PLAYLIST_ID = "com.soldetro.bazziminenewsongs.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = "com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so the playlist outlives this service instance and is shared with any code in the
     * process that calls the accessors; load and expand replace it, save reads it.
     */
    private static Playlist loadedPlaylist = null;

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (ContextWrapper applicationcontext) {
        PlaylistStatus resultstatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistmanagerprefs = applicationcontext.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME,Context.MODE_PRIVATE);
        if (playlistmanagerprefs != null && playlistmanagerprefs.contains("STATUS")) {
            resultstatus = PlaylistStatus.valueOf(playlistmanagerprefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return resultstatus;
    }

    /**
     * Each of these helpers reads the persisted status once and compares it, so the answer
     * reflects the last committed updateStatus, even from another component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper applicationcontext) {
        PlaylistStatus resultstatus = readStatus(applicationcontext);
        return resultstatus == PlaylistStatus.LOADING || resultstatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper applicationcontext) {
        return readStatus(applicationcontext) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper applicationcontext) {
        PlaylistStatus resultstatus = readStatus(applicationcontext);
        return resultstatus == PlaylistStatus.SAVING || resultstatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Work still reading or writing is marked cancelled when the service is torn down, except
        // while a save is in progress, which is left to finish its write.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
            (playlistFile.state == Playlist.PlaylistFile.FileState.READING ||
             playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // A builder that is pending or running is cancelled so the expand branch reports
        // CANCELLED_EXPANDING instead of a result.
        if (playlistBuilder != null &&
            (playlistBuilder.sourceType == Playlist.PlaylistBuilder.BuilderSourceType.PENDING ||
             playlistBuilder.sourceType == Playlist.PlaylistBuilder.BuilderSourceType.RUNNING)) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Intents arrive here one at a time on the worker thread, in the order they were
            // started.
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day.
                final long maxagemillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails at once with ERROR_LOADING and no file
                // access.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    Playlist loadedplaylist = loadPlaylist(filename,maxagemillisecs);

                    // A cancel seen through any of the three flags discards the result, even a
                    // playlist that loaded fully, and reports CANCELLED_LOADING instead.
                    if (!cancelled &&
                        (playlistFile == null || !playlistFile.isCancelled()) &&
                        (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (loadedplaylist != null) {
                            final Intent broadcastintent = new Intent();
                            broadcastintent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast is sent, so receivers
                            // can fetch it with getLoadedPlaylist.
                            loadedPlaylist = loadedplaylist;
                            broadcastintent.putExtra(EXTRA_FILENAME,filename);
                            sendBroadcast(broadcastintent);
                        } else {
                            final Intent broadcastintent = new Intent();
                            broadcastintent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist recorded, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            broadcastintent.putExtra(EXTRA_PREF_STATUS, status.name());
                            broadcastintent.putExtra(EXTRA_FILENAME,filename);
                            sendBroadcast(broadcastintent);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent setLoadedPlaylist cannot change the
                // source halfway through expansion.
                final Playlist originalplaylist = loadedPlaylist;
                if (originalplaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                } else {
                    final String playlistId = originalplaylist.id;
                    // A missing resource-id extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesresid = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    final int titlesresid = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    final int descriptionsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    final int tracktypesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedplaylist = null;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalplaylist.id);
                    } else if (originalplaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the original id and title; the other metadata
                            // fields are copied across below before tracks are added.
                            playlistBuilder = new Playlist.PlaylistBuilder(originalplaylist.id, originalplaylist.title);
                            if (playlistBuilder != null) {
                                // A cancel that came before the builder existed reaches it here.
                                if (cancelled) playlistBuilder.cancel();
                                // The four arrays are passed to addTracks together, in the order
                                // files, titles, descriptions, track types.
                                final String[] files = res.getStringArray(filesresid);
                                final String[] titles = res.getStringArray(titlesresid);
                                final String[] descriptions = res.getStringArray(descriptionsresid);
                                final String[] tracktypes = res.getStringArray(tracktypesresid);
                                playlistBuilder.description = originalplaylist.description;
                                playlistBuilder.category = originalplaylist.category;
                                playlistBuilder.artwork = originalplaylist.artwork;
                                playlistBuilder.genre = originalplaylist.genre;
                                expandedplaylist = playlistBuilder.addTracks(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel that arrived while tracks were being
                    // added wins over a built playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedplaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        final Intent broadcastintent = new Intent();
                        broadcastintent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast, so
                        // receivers reading it get the new tracks.
                        loadedPlaylist = expandedplaylist;
                        broadcastintent.putExtra(EXTRA_PREF_PLAYLIST_ID, expandedplaylist.id);
                        sendBroadcast(broadcastintent);
                        // The save runs in this same request, after the EXPANDED broadcast, and
                        // then moves the status on to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedplaylist, filename);
                        }
                    } else if (!cancelled || playlistBuilder != null) {
                        // A cancel seen before building was already reported above.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself; a missing playlist or filename ends in
                // ERROR_SAVING with an error broadcast.
                updateStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // A null intent, which the platform may deliver on a restart, is treated as having no
        // action.
        final String action = intent != null ? intent.getAction() : "";
        // Runs on the main thread while the worker may be busy, so cancellation takes effect
        // immediately instead of waiting its turn in the queue.
        if (action != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // Stopping the service triggers onDestroy, which cancels anything still pending or
            // running.
            stopSelf();
        }
        // The superclass queues every intent, the cancel intent included, for onHandleIntent,
        // where cancel does nothing.
        return(super.onStartCommand(intent,flags,startid));
    }

    /**
     * Reads the file, then accepts it only if it is no older than maxagemillisecs; returns null on
     * any failure, staleness or cancel, with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxagemillisecs) {
        Playlist resultplaylist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the read so the age is measured from when loading started, not from
                // when reading finished.
                final long currenttimemillisecs = System.currentTimeMillis();

                playlistFile.read(this,filename);

                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    final long fileagemillisecs = currenttimemillisecs - playlistFile.lastModified;
                    // With the one-day default of 86,400,000 ms, a file modified 25 hours ago has
                    // age 90,000,000 and is STALE; a modification time in the future gives a
                    // negative age and is also STALE; maxagemillisecs of 0 or less skips the
                    // check.
                    if (maxagemillisecs > 0 && (fileagemillisecs < 0 || fileagemillisecs > maxagemillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        resultplaylist = new Playlist(playlistFile, this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from a read failure so receivers can react to
                // NOT_FOUND on its own.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return resultplaylist;
    }

    /**
     * Writes the playlist to an app-private file with that name, then broadcasts PLAYLIST_SAVED;
     * any IOException from opening, writing, flushing or closing ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // A new PlaylistFile built from the playlist replaces the field, so a cancel or
            // onDestroy from now on acts on this write.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
                    DataOutputStream outputstream = null;
                    try {
                        // MODE_PRIVATE replaces any existing file of that name instead of
                        // appending.
                        outputstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,Context.MODE_PRIVATE)));
                        playlistFile.write(outputstream);
                        playlistFile.state = Playlist.PlaylistFile.FileState.WRITTEN;
                    } catch (IOException e) {
                        // The file state is marked failed before rethrowing, so the outer catch
                        // handles the status and broadcast.
                        playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                        throw e;
                    } finally {
                        // Flush runs before close, and close runs even when flush throws; an
                        // exception from either goes to the outer catch.
                        if (outputstream != null) {
                            try {
                                try {
                                    outputstream.flush();
                                } finally {
                                    outputstream.close();
                                }
                            } catch (IOException e) {
                                throw e;
                            }
                        }
                    }
                    // Reached only after the stream is closed, so SAVED is recorded only once all
                    // data has gone through the stream without error.
                    updateStatus(PlaylistStatus.SAVED);

                    final Intent broadcastintent = new Intent();
                    broadcastintent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastintent.putExtra(EXTRA_FILENAME,filename);
                    sendBroadcast(broadcastintent);

                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }

    /**
     * Sets the field and persists the name; commit writes synchronously, so the stored status is
     * in place before any broadcast that follows.
     */
    private void updateStatus(PlaylistStatus newcurrentstatus) {
        status = newcurrentstatus;
        SharedPreferences playlistmanagerprefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME,Context.MODE_PRIVATE);
        if (playlistmanagerprefs != null) {
            final SharedPreferences.Editor prefseditor = playlistmanagerprefs.edit();
            if (prefseditor != null) {
                prefseditor.putString("STATUS",newcurrentstatus.name());
                prefseditor.commit();
            }
        }
    }

    /**
     * Carries the current status as the error reason; the filename and playlist id are added only
     * when given, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent broadcastintent = new Intent();
        broadcastintent.setAction(ACTION_BROADCAST_ERROR);
        broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastintent.putExtra(EXTRA_PREF_STATUS,status.name());
        if (filename != null) {
            broadcastintent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistid != null) {
            broadcastintent.putExtra(EXTRA_PREF_PLAYLIST_ID,playlistid);
        }
        sendBroadcast(broadcastintent);
    }

}
