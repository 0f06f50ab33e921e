/*
 * Drives AudioService directly, without an activity, by sending it start commands and advancing
 * the main looper's clock so that Robolectric's shadow MediaPlayer prepares and finishes tracks.
 * setUp builds a three-track playlist and hands it to the service, and the play helper starts one
 * track by index. The first test checks which track follows a finished one under each repeat and
 * shuffle mode. The second checks the reported times and the sequence of STATE_CHANGED broadcasts.
 * The last checks TimeFormat on its own.
 */
package com.soldetro.bazziminenewsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track lasts 1000 ms and is ready 100 ms after prepareAsync, so the looper times
        // used below fix where each track stands.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio258278/playlist_739367_686881_258278", "T");
        // The four arrays run in parallel, one entry per track: URIs, titles, empty strings, and
        // source types. The third track is the only remote one.
        builder.setTracks(new String[]{"track1.wav", "track2.wav", "http://localhost:1/x.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "remote"});
        playlist = builder.build();
        service.setPlaylist(playlist);
    }

    private void play(int index) {
        // The track index travels as an extra on the play action. The flags are 0 and the start id
        // is 1.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.soldetro.bazziminenewsongs.extra.TRACK_INDEX", index), 0, 1);
        // 200 ms covers the 100 ms preparation, so the track is playing and about 100 ms in when
        // this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    // plays index, lets it end, and gives the track then playing, -1 when stopped
    private int afterEnd(int index) {
        play(index);
        // With 1000 ms more, the looper has run 1200 ms. That is past the end of the 1000 ms track
        // that began at 100 ms, and it leaves the following track time to prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return service.isStopped() ? -1 : playlist.getCurrentIndex();
    }

    @Test
    public void aTrackEndAdvancesByTheRepeatMode() {
        // With repeat off, track 0 is followed by track 1, and the last track, index 2, stops the
        // service.
        assertEquals(1, afterEnd(0));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(-1, afterEnd(2));
        // The mode is set here on the playlist field and below through the service's setter, and
        // both must steer the next choice.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, afterEnd(2));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(0, afterEnd(2));
        // Under shuffle the order 1, 2, 0 is followed in place of the indexes. After track 1 comes
        // 2, and after 0 the order wraps to 1 because repeat is still ALL_TRACKS.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(1, 2, 0);
        assertEquals(2, afterEnd(1));
        assertEquals(1, afterEnd(0));
    }

    @Test
    public void stateBroadcastsCarryStateNamesAndTimesAreUnknownUntilPrepared() {
        // Both times are -1 until a track has been prepared.
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.soldetro.bazziminenewsongs.extra.TRACK_INDEX", 1), 0, 1);
        // The looper has not run yet, so the service is still waiting for preparation.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals(-1, service.getDuration());
        // After 300 ms the track has been ready since 100 ms, so its position reads 200 ms and its
        // full length reads 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1000, service.getDuration());
        assertEquals(200, service.getCurrentPosition());
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        service.onStartCommand(new Intent(service.getStopAction()), 0, 3);
        // Stopping makes the position unknown again.
        assertEquals(-1, service.getCurrentPosition());
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.soldetro.bazziminenewsongs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.soldetro.bazziminenewsongs.extra.STATE"));
            }
        }
        // Each state appears once, in the order it was entered, and carries the enum's name.
        assertEquals("[Preparing, Playing, Paused, Stopped]", states.toString());
    }

    @Test
    public void timeFormatGivesMinutesAndTwoDigitSeconds() {
        // Partial seconds are dropped, so 999 ms gives 0:00. 65000 ms gives 1:05, and an hour
        // stays as 60 minutes.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("60:00", TimeFormat.format(3600000));
    }
}
