/*
 * Tests Playlist on its own under Robolectric. It covers saving to a JSON file through
 * PlaylistFile and loading it back, pulling stream URLs out of PLS and M3U text, the index that
 * next and previous return under each repeat and shuffle mode, and identity by id. Every test
 * builds its list with the playlist helper, which holds three tracks: index 0 is an asset, 1 is
 * remote and 2 is a stream. The application Context from Robolectric gives openFileOutput and
 * PlaylistFile.read a shared file area.
 */
package com.soldetro.bazziminenewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The file area behind this Context is the one PlaylistFile.read looks in, so a file written
     * by name here can be read back by the same name.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The four arrays run in parallel by index, so track i takes its uri, title, description and
     * kind from position i of each one.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio258278/list", "Title");
        builder.setTracks(new String[]{"a.wav", "http://h/b.wav", "http://h/live"}, new String[]{"A", "B", "C"},
                new String[]{"dA", "dB", "dC"}, new String[]{"asset", "remote", "stream"});
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void jsonRoundTripKeepsItemsModesFolderAndIds() throws Exception {
        Playlist saved = playlist(Playlist.RepeatMode.ALL_TRACKS);
        saved.items.get(1).artist = "Artist";
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffleOrder = Arrays.asList(2, 0, 1);
        saved.setCurrentIndex(2);
        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier p.json rather than appending
        // to it.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
            new Playlist.PlaylistFile(saved).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context, "p.json");
        // The loaded list must come back with its id and title, with the id also given as folder,
        // and with sourceType PENDING whatever the builder had set.
        Playlist loaded = new Playlist(file, context);
        assertEquals("Audio258278/list", loaded.id);
        assertEquals("Audio258278/list", loaded.folder);
        assertEquals("Title", loaded.title);
        // List equality rests on how AudioItem compares, so the artist set on item 1 has to
        // survive the round trip for this check to pass.
        assertEquals(saved.items, loaded.items);
        assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(2).type);
        assertEquals(Arrays.asList(2, 0, 1), loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistBuilder.BuilderSourceType.PENDING, loaded.sourceType);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void plsAndM3uGiveTheirStreamUrls() {
        // In the PLS text, keys match in any case (file1, File2), values are trimmed, Title and
        // other keys are skipped, and CRLF line ends are accepted; the flag is true for PLS and
        // false for the M3U text below.
        List<String> pls = Playlist.PlaylistBuilder.parseLinks(
                "[playlist]\r\nNumberOfEntries=2\r\nfile1= http://a/1 \r\nTitle1=One, two\r\nFile2=http://a/2?x=1\r\nVersion=2", true);
        assertEquals(Arrays.asList("http://a/1", "http://a/2?x=1"), pls);
        // In M3U, lines that start with # and blank lines are dropped, surrounding spaces are
        // trimmed, and query strings are kept.
        List<String> m3u = Playlist.PlaylistBuilder.parseLinks("#EXTM3U\n#EXTINF:-1,Live\nhttp://a/1\n\n  http://a/2?k=v  \n", false);
        assertEquals(Arrays.asList("http://a/1", "http://a/2?k=v"), m3u);
    }

    @Test
    public void sequentialOrderEndsOrWrapsByRepeatMode() {
        Playlist list = playlist(Playlist.RepeatMode.OFF);
        assertEquals(1, list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertEquals(-1, list.previous());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, list.previous());
        assertEquals(0, list.next(Playlist.AdvanceReason.COMPLETED));

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, list.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist list = playlist(Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffleOrder = Arrays.asList(2, 0, 1);
        list.setCurrentIndex(2);
        assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.previous());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(1);
        assertEquals(2, list.next(Playlist.AdvanceReason.COMPLETED));

        list.shuffleOrder = null;
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, list.shuffleOrder.size());
        assertTrue(list.shuffleOrder.containsAll(Arrays.asList(0, 1, 2)));
    }

    @Test
    public void samePlaylistMeansTheSameId() {
        Playlist list = playlist(Playlist.RepeatMode.OFF);
        Playlist other = playlist(Playlist.RepeatMode.ALL_TRACKS);
        other.items.clear();
        assertTrue(list.isSamePlaylist(other));
        other.id = "Audio258278/other";
        assertFalse(list.isSamePlaylist(other));
        assertFalse(list.isSamePlaylist(null));
        list.id = null;
        other.id = null;
        assertFalse(list.isSamePlaylist(other));
    }
}
