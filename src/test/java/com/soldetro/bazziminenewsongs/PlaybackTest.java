/*
 * Checks playback from the user's side on the launched activity: row taps, button clicks, option
 * and track menu entries, and the seek bar. The results are compared with AudioService's state and
 * with what the views show. Each helper that clicks settles the host afterwards, so the service's
 * commands and looper work are done before the next assertion. Tracks use Host's 3-minute media
 * info unless a test installs its own provider.
 */
package com.soldetro.bazziminenewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test in the class runs on a 360 by 640 dp screen.
 */
@Config(qualifiers = "w360dp-h640dp")
public class PlaybackTest extends RunningApp {
    private AudioService service;

    @Before
    public void launchApp() throws Exception {
        launch();
        // This is the same instance the activity is bound to, because Host registered its binder.
        service = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(int position) {
        // Returns null for a row that has not been laid out. Tests use positions 0 to 3.
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    private String shared() {
        // The share intent has to be the next activity started, and it must be ACTION_SEND.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Placeholder tone B", service.getCurrentItem().title);
        assertTrue(visible(R.id.pause));
        assertTrue(!visible(R.id.play));
        assertEquals("Placeholder tone B", text(R.id.track_title));
        // The seek bar's range is the full 180000 ms track, which TimeFormat shows as 3:00.
        assertEquals(180000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("3:00", text(R.id.time_total));
        // runUntil advances the looper 10 ms per round, so the current time reaches 0:02 after
        // roughly 200 rounds.
        assertTrue(host.runUntil(() -> "0:02".equals(text(R.id.time_current)), 5000));
    }

    @Test
    public void playPauseAndStop() {
        // Play with no track chosen starts the first one.
        click(R.id.play);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(visible(R.id.play));
        // The current time is hidden at some point during the pause, so it is polled rather than
        // read once.
        assertTrue(host.runUntil(() -> !visible(R.id.time_current), 3000));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        // Stop resets the seek bar to 0 and the time to 0:00, and it clears the title.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveTheServiceOrOnlyTheSelection() {
        tapRow(1);
        // From row 1, next reaches index 2, the stream. Two previous steps then return to the
        // first track, and playback keeps running.
        click(R.id.next);
        assertEquals(TestRadio.STREAM, service.getCurrentItem().uri);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("track1.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        Playlist other = new Playlist.PlaylistBuilder("other", "Other").build();
        // Once the service holds a different playlist, next only moves the activity's selection to
        // row 1. The service keeps its track and that other playlist.
        service.setPlaylist(other);
        click(R.id.next);
        assertTrue(activity.recyclerView.getChildAt(1).isActivated());
        assertEquals("track1.wav", service.getCurrentItem().uri);
        assertEquals(other, service.getPlaylist());

        service.onStartCommand(new Intent(service.getStopAction()), 0, 0);
        // After a stop, a new activity has no playlist. Next shows a toast, and share falls back
        // to a generic text.
        Audio258278 empty = Robolectric.buildActivity(Audio258278.class).setup().get();
        empty.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        shadowOf(empty).clickMenuItem(R.id.share);
        assertEquals("Listening to Songs", shadowOf(empty).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackEndGoesOnToTheNextAndTheLastStops() {
        // Tracks now last 500 ms with no preparation delay. From row 2, the track end moves on to
        // row 3, and the end of the last track stops the service.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        tapRow(2);
        assertTrue(host.runUntil(() -> service.getPlaylist().getCurrentIndex() == 3, 3000));
        assertTrue(host.runUntil(service::isStopped, 3000));
    }

    @Test
    public void movingTheSeekBarSeeksTheService() {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as if the user had dragged the bar to 60000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertTrue(service.getCurrentPosition() >= 60000);
        // The bar may be up to 1000 ms off, and the time only has to start with 1:0, because
        // playback moves on while the host settles.
        assertEquals(60000, seekBar.getProgress(), 1000);
        assertTrue(text(R.id.time_current).startsWith("1:0"));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuItemsSetTheModes() {
        tapRow(0);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The filter is kept so the shuffle-on look can be compared with it.
        Object sequentialFilter = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle order covers all four tracks.
        assertEquals(4, service.getPlaylist().shuffleOrder.size());
        assertNotEquals(sequentialFilter, shuffle.getColorFilter());
        // The repeat button cycles: the first click repeats the current track, and the second
        // repeats all tracks. The mode is stored in shared preferences by its enum name.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.soldetro.bazziminenewsongs.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // The menu has to be prepared again for the check marks to show the new modes.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        MenuItem off = shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_off);
        assertTrue(off.isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareTellsTheNowPlayingTrackOrTheSelectedOne() {
        // With nothing playing, share names the selected track, which is row 0 at launch.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Placeholder tone A", shared());
        tapRow(3);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Placeholder download " + TestRadio.REMOTE, shared());
        // Track menu group 4 on row 1 shares that row's track rather than the one playing.
        contextItem(4, 1);
        assertEquals("Listening to Placeholder tone B", shared());
    }

    @Test
    public void aRecreatedActivityShowsThePausedService() {
        tapRow(1);
        click(R.id.pause);
        controller.recreate();
        // recreate builds a new activity, so the field has to point at it before the views are
        // read.
        activity = controller.get();
        host.settle();
        assertTrue(visible(R.id.play));
        assertTrue(host.runUntil(() -> !visible(R.id.time_current), 3000));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    @Test
    public void aPlayerErrorShowsItsMessageAndStops() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(180000, 0);
            // The error fires 300 ms into playback with the codes 100 and -1004, which the title
            // then shows verbatim.
            info.scheduleErrorAtOffset(300, 100, -1004);
            return info;
        });
        tapRow(0);
        assertTrue(host.runUntil(service::isStopped, 3000));
        assertEquals("Unable to play Placeholder tone A (error 100, -1004)", text(R.id.track_title));
    }

    @Test
    public void trackMenuItemsPlayPauseStopAndRewind() {
        // Track menu group 14 on row 1 plays that row and group 16 pauses it. Group 15 on row 0
        // plays, and group 18 returns the position below 1000 ms.
        contextItem(14, 1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        contextItem(16, 1);
        assertTrue(service.isPaused());
        contextItem(15, 0);
        assertTrue(service.isPlaying());
        host.runUntil(() -> service.getCurrentPosition() > 1000, 3000);
        contextItem(18, 0);
        assertTrue(service.getCurrentPosition() < 1000);
        // Group 17 leaves playback running when given row 1 but stops it when given row 0.
        contextItem(17, 1);
        assertTrue(service.isPlaying());
        contextItem(17, 0);
        assertTrue(service.isStopped());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Going to the current track with nothing playing only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
