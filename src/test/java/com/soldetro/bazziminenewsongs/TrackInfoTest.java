/*
 * Tests the track info shown for a row: menu group 6 with the row as item id shows a
 * ProgressDialog while details load, then an info dialog whose fields are shown or hidden by track
 * kind. For the stream row the app fetches /7.html from TestRadio and shows the parsed status;
 * with the server closed, or an asset that cannot be opened, those fields stay hidden. Cancelling,
 * recreation and StreamMetadata.parse are covered too.
 */
package com.soldetro.bazziminenewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TrackInfoTest extends RunningApp {
    @Before
    public void launchApp() throws Exception {
        launch();
    }

    // opens the track info of a row, and gives the info dialog once it shows
    private Dialog trackInfo(int position) {
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, position, 0, "Track info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits up to 5000 ms for a dialog other than the progress one, and fails the test if
        // loading takes longer.
        assertTrue(host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A field that is not visible gives null, so hidden fields compare equal to null in the
     * asserts.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetShowsItsTitleAndDescriptionOnly() {
        Dialog dialog = trackInfo(0);
        assertEquals("Placeholder tone A", text(dialog, R.id.title_text));
        assertEquals("A short tone shipped with the app", text(dialog, R.id.description_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.shoutcast_heading}) {
            assertEquals(null, text(dialog, id));
        }
    }

    @Test
    public void aStreamShowsTheServersStatusPage() {
        Dialog dialog = trackInfo(2);
        assertEquals(1, radio.count("/7.html"));
        assertEquals("Placeholder radio\n\nSong, with comma", text(dialog, R.id.title_text));
        // The body "3,1,5,100,2,128,Song, with comma" reads as current 3, status 1 (shown as
        // online), peak 5, maximum 100, unique 2 and bitrate 128, with the title appended under
        // the track title.
        assertEquals("Status: online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void withTheServerDownThereAreNoStreamDetails() {
        radio.close();
        Dialog dialog = trackInfo(2);
        assertEquals("Placeholder radio", text(dialog, R.id.title_text));
        assertEquals("The live stream of the local radio stand-in", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    // Robolectric prepares a managed dialog only when it creates it, so this case has a test of its own
    @Test
    public void anAssetThatCannotBeOpenedShowsNoDetails() {
        shown().getItem(1).uri = "missing.wav";
        Dialog dialog = trackInfo(1);
        assertEquals("Placeholder tone B", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() {
        radio.delayMillis = 1000;
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, 2, 0, "Track info"));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.runUntil(() -> radio.count("/7.html") == 1, 3000);
        host.runUntil(() -> false, 1500);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void aRecreatedActivityShowsTheSameInfo() {
        trackInfo(2);
        controller.recreate();
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Placeholder radio\n\nSong, with comma", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Status: online"));
    }

    @Test
    public void theStatusPageHasSevenFieldsAndTheTitleMayHoldCommas() {
        StreamMetadata metadata = StreamMetadata.parse("<html><body>4,0,9,50,3,96,A, B, C</body></html>");
        assertEquals(4, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(9, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(3, metadata.uniqueListeners);
        assertEquals(96, metadata.bitrate);
        assertEquals("A, B, C", metadata.getStreamTitle());
        assertSame(StreamMetadata.none(), StreamMetadata.parse("4,1,9,50,3,96"));
        assertSame(StreamMetadata.none(), StreamMetadata.parse("4,up,9,50,3,96,Song"));
    }
}
