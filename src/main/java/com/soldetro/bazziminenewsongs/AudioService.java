/*
 * Takes commands as intents in onStartCommand and drives one MediaPlayer at a time: play releases
 * the old player, sets up a new one, and prepares it asynchronously, after which onPrepared starts
 * it. Every state change goes through setState, which copies the state into the playlist and
 * broadcasts it. Completion asks the playlist for the next index, and errors stop playback and
 * broadcast a message. Bound clients reach the public getters and setters through ServiceBinder.
 */
package com.soldetro.bazziminenewsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets from their descriptor, streams and remote
 * files from their URL. Each change is broadcast; at a track's end it advances by the repeat mode.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefixes that command actions, broadcast actions and extra keys are built from.
     */
    private static final String ACTION = "com.soldetro.bazziminenewsongs.audio.action.";
    private static final String BROADCAST = "com.soldetro.bazziminenewsongs.broadcast.";
    private static final String EXTRA = "com.soldetro.bazziminenewsongs.extra.";

    // the position in milliseconds that the next prepared track starts at
    public int startPosition;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean resume;
    /**
     * Taken from the last command that carried it and sent back with every state broadcast.
     */
    private int playerType;

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, and then nothing is done.
        String action = null != intent ? intent.getAction() : null;
        if (null != action) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                // With no index given, the playlist's current track is played again, or index 0
                // when there is no playlist.
                int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                // only a resume of the paused track continues where it was
                if (resume && isPaused() && index == playlist.getCurrentIndex()) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    play(index);
                }
            } else if (action.equals(getPauseAction())) {
                if (isPlaying()) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (null != playlist && action.equals(getPrevAction())) {
                play(playlist.previous());
            } else if (null != playlist && action.equals(getNextAction())) {
                play(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    // an index that is not in the list plays nothing
    private void play(int index) {
        // Without a playlist, play does nothing.
        AudioItem item = null != playlist ? playlist.getItem(index) : null;
        if (null == item) {
            return;
        }
        // The old player is released before a new one is made, so only one player exists at a
        // time.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder));
                // An asset is played from its offset and length inside the app package, not from a
                // path.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closing the descriptor once setDataSource has it lets the player keep playing
                // from its own reference.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // The Preparing state and the new title are broadcast before prepareAsync, so
            // receivers update before playback starts.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while setting up is treated as a player error, which stops playback and
            // broadcasts the message.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek happens before start, so a saved position resumes without first playing from
        // zero.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // An index of -1 means the playlist has nothing more to play for this repeat mode, so
        // playback stops.
        int next = playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is taken before stop, so the message can still name the track.
        String title = null != currentItem ? currentItem.title : "";
        stop();
        // after Stopped, which clears the title that the message is shown in
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, title, what, extra)));
        // Returning true tells MediaPlayer the error is handled, so it does not call onCompletion
        // as well.
        return true;
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (null != player) {
            player.release();
            // Clearing the field lets a second release, or a later play, skip the released player.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (null != playlist) {
            // The playlist keeps its own copy of the state so it can be read from there.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * A newly set playlist gets the current state at once, rather than waiting for the next
     * change.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (null != playlist) {
            playlist.playerState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // true lets a play request for the paused track continue it instead of starting it again
    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Only Playing and Paused have a prepared player, so the duration, position and seek calls
     * check this before touching it.
     */
    public boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    public boolean isStreaming() {
        // True for any http or https item, whether it is a stream or a remote file.
        return null != currentItem && currentItem.isRemote();
    }

    // milliseconds, -1 before a track is prepared
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millisecs) {
        if (isPrepared()) {
            player.seekTo(millisecs);
            // The seek is broadcast only when there is a prepared player to seek.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millisecs));
        }
    }

    public String getNowPlayingText() {
        if (null == currentItem) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return null != currentItem.title && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the repeat mode reads as OFF, and setRepeatMode does nothing.
        return null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return null != playlist ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
