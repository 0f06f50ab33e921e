/*
 * Tests Audio258278_PlaylistManager and the playlist status it stores, mostly through the app that
 * RunningApp launches. The launched app expands its playlist link by fetching /radio.pls from the
 * test server and saves the result to a JSON file. Tests count those fetches, age or corrupt the
 * file, cancel or break the job, and read the stored status after each settle. The last tests
 * cover the track rows with their context menu, and an activity variant whose resources hold no
 * link.
 */
package com.soldetro.bazziminenewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PlaylistJobsTest extends RunningApp {
    /**
     * Prefix of the manager's actions and broadcasts, completed as, for example, action.CANCEL or
     * broadcast.ERROR.
     */
    private static final String MANAGER = "com.soldetro.bazziminenewsongs.Audio258278.PlaylistManager.";
    private PlaylistStatus status() {
        // The status is read from the stored value, not from the activity.
        return Audio258278_PlaylistManager.readStatus(host.app);
    }

    private File savedFile() {
        return host.app.getFileStreamPath("Audio258278_playlist.json");
    }

    @Test
    public void firstStartExpandsTheLinkShowsTheListAndSavesIt() throws Exception {
        launch();
        Playlist list = shown();
        // The link is expanded into the stream at index 2, with its type and title, and the list
        // is fetched once and saved.
        assertEquals(4, list.size());
        assertEquals(TestRadio.STREAM, list.getItem(2).uri);
        assertEquals(AudioItem.TrackType.STREAM, list.getItem(2).type);
        assertEquals("Placeholder radio", list.getItem(2).title);
        assertEquals("track1.wav", list.getItem(0).uri);
        assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
        assertEquals(1, radio.count("/radio.pls"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(savedFile().exists());
    }

    @Test
    public void aFreshFileLoadsWithoutFetchAndAStaleOneIsExpandedAgain() throws Exception {
        launch();
        controller.pause().stop().destroy();
        // A second launch while the file is fresh only loads it, so the fetch count stays at 1.
        launch();
        assertEquals(1, radio.count("/radio.pls"));
        assertEquals(TestRadio.STREAM, shown().getItem(2).uri);
        controller.pause().stop().destroy();
        host.settle();
        // The file is backdated by 2 × 86400000 ms, two days, which makes the next launch fetch
        // the link again.
        assertTrue(savedFile().setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        launch();
        assertEquals(2, radio.count("/radio.pls"));
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpanded() throws Exception {
        launch();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item has no action view when idle, shows a ProgressBar while a refresh runs,
        // and loses it again at the end.
        assertNull(refresh.getActionView());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertEquals(2, radio.count("/radio.pls"));
        assertNull(refresh.getActionView());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The start intent is taken off the queue so Host never delivers it, and the failure is
        // then sent by hand.
        shadowOf(host.app).getNextStartedService(); // the manager fails to expand it
        host.app.sendBroadcast(new Intent(MANAGER + "broadcast.ERROR")
                .putExtra(Audio258278_PlaylistManager.EXTRA_PREF_STATUS, "ERROR_EXPANDING"));
        // Running the looper delivers the ERROR broadcast to the activity's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(refresh.getActionView());
    }

    @Test
    public void restartReloadsAfterSavedAndExpandsAfterExpanded() throws Exception {
        launch();
        controller.pause().stop();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, status());
        controller.restart();
        host.settle();
        assertEquals(1, radio.count("/radio.pls"));
        controller.pause().stop();
        host.settle();
        host.app.getSharedPreferences(Audio258278_PlaylistManager.PLAYLIST_MANAGER_PREFS_FILENAME, 0).edit()
                .putString("STATUS", "EXPANDED").commit();
        controller.restart();
        host.settle();
        assertEquals(2, radio.count("/radio.pls"));
    }

    @Test
    public void cancelEndsALoadOrARunningExpansion() throws Exception {
        launch();
        Intent cancel = new Intent(MANAGER + "action.CANCEL", null, activity, Audio258278_PlaylistManager.class);
        // The cancel is queued ahead of the load and both are delivered in order, so the load ends
        // as CANCELLED_LOADING.
        activity.startService(cancel);
        activity.startService(new Intent(MANAGER + "action.LOAD", null, activity, Audio258278_PlaylistManager.class)
                .putExtra(Audio258278_PlaylistManager.EXTRA_FILENAME, "Audio258278_playlist.json"));
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        activity.startService(cancel);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // The fetch count is still 1, so the cancelled expansion never reached the server.
        assertEquals(1, radio.count("/radio.pls"));

        radio.delayMillis = 1000;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The 1000 ms delay lets the test wait until the fetch has arrived at the server and then
        // cancel it midway. The list shown before stays in place.
        assertTrue(host.runUntil(() -> radio.count("/radio.pls") == 2, 5000));
        activity.startService(cancel);
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(TestRadio.STREAM, shown().getItem(2).uri);
    }

    @Test
    public void withTheRadioDownTheExpansionFailsAndNothingIsSaved() throws Exception {
        // With the server closed before the first launch, there are no rows, no spinner and no
        // saved file.
        radio.close();
        launch();
        assertEquals(0, activity.recyclerView.getChildCount());
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertFalse(savedFile().exists());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        controller.pause().stop().destroy();
        host.settle();
        // A new TestRadio is started in place of the closed one for the next launch.
        radio = new TestRadio();
        launch();
        assertEquals(4, shown().size());
        assertEquals(PlaylistStatus.SAVED, status());
        byte[] saved = Files.readAllBytes(savedFile().toPath());

        // A refresh that fails keeps the four rows shown and leaves the saved file byte-for-byte
        // unchanged.
        radio.close();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertArrayEquals(saved, Files.readAllBytes(savedFile().toPath()));
    }

    @Test
    public void anUnreadableSavedFileIsExpandedAgain() throws Exception {
        // A file that cannot be parsed produces an ERROR_LOADING broadcast. The link is then
        // expanded and saved again.
        try (FileOutputStream out = host.app.openFileOutput("Audio258278_playlist.json", 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        launch();
        Playlist list = shown();
        assertEquals(4, list.size());
        boolean errorLoading = false;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            errorLoading |= "ERROR_LOADING".equals(intent.getStringExtra(Audio258278_PlaylistManager.EXTRA_PREF_STATUS));
        }
        assertTrue(errorLoading);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void rowsShowTracksAndOpenTheTrackMenu() throws Exception {
        launch();
        View row = activity.recyclerView.getChildAt(1);
        // Row 0 is the selected row at launch.
        assertTrue(activity.recyclerView.getChildAt(0).isActivated());
        row.performClick();
        host.settle();
        assertTrue(row.isActivated());
        assertFalse(activity.recyclerView.getChildAt(0).isActivated());
        assertEquals(1, host.service(AudioService.class).getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());

        assertTrue(row.performLongClick());
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        // The menu's header is the row's track title.
        assertEquals("Placeholder tone B", menu.getHeaderTitle().toString());
        assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share]", titles(menu));
        // The first entry's id is 1 on row 1.
        assertEquals(1, menu.getItem(0).getItemId());

        // On a device with no phone, the ringtone entry is left out.
        shadowOf((TelephonyManager) activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        assertEquals("[Track info, Set as notification sound, Set as alarm sound, Share]", titles(menu));
    }

    private static String titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles.toString();
    }

    /**
     * The same screen on a build whose arrays hold no playlist link: the arrays' link is read as
     * the remote file that it names.
     */
    public static class NoLinkAudio258278 extends Audio258278 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapper is built once and reused. It changes only the track types array and
            // hands every other id to the base resources.
            if (null == resources) {
                final Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return id == R.array.Audio258278_track_types
                                ? new String[]{"asset", "asset", "remote", "remote"} : base.getStringArray(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void withoutALinkTheListIsBuiltInPlace() throws Exception {
        // The variant activity is built directly, so the host is settled by hand afterwards.
        activity = Robolectric.buildActivity(NoLinkAudio258278.class).setup().get();
        host.settle();
        // Without a link the list comes from resources. Item 2 keeps the .pls address as its URI,
        // nothing is fetched, and the stored status stays UNKNOWN.
        assertFalse(Playlist.isExpandable(activity));
        Playlist list = shown();
        assertEquals(Playlist.PlaylistBuilder.BuilderSourceType.RESOURCES, list.sourceType);
        assertEquals("http://localhost:8765/radio.pls", list.getItem(2).uri);
        assertEquals(0, radio.count("/radio.pls"));
        assertEquals(PlaylistStatus.UNKNOWN, status());
    }
}
