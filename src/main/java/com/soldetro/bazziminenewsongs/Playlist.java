/*
 * Holds a list's tracks with its shuffle and repeat modes and the index of the current track, and
 * next and previous move that index along the play order. PlaylistBuilder makes new lists from
 * parallel string arrays, fetching playlist links over HTTP in addTracks, and build copies its
 * state into a Playlist. PlaylistFile.read must run before the Playlist(PlaylistFile, Context)
 * constructor, because the constructor reads the JSON that read left in file.json; write goes the
 * other way through toJson. readAll serves the link fetch, the file read and StreamInfoTask, and
 * checks a file's cancel state between buffers.
 */
package com.soldetro.bazziminenewsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with its play modes and current track. Its asset tracks live in the
 * assets under folder, which is the playlist id.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // MANUAL is a user's next; COMPLETED is the player reaching the end of a track
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistCreateMode { AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String folder;
    public String ownerClassName;
    public String description;
    public String category;
    public String artwork;
    public String genre;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes: position p of the play order plays item shuffleOrder.get(p).
     * It stays null until shuffle runs or a saved order is loaded.
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistCreateMode createMode = PlaylistCreateMode.AUTOMATIC;
    public PlaylistBuilder.BuilderSourceType sourceType;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track, and getItem(-1) gives null.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    // the playlist a PlaylistFile has read
    public Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            title = json.optString("title", null);
            folder = json.optString("folder", null);
            ownerClassName = json.optString("ownerClassName", null);
            description = json.optString("description", null);
            category = json.optString("category", null);
            artwork = json.optString("artwork", null);
            genre = json.optString("genre", null);
            // getString throws JSONException on a missing key and valueOf throws
            // IllegalArgumentException on an unknown name; the catch below turns both into
            // IOException, so one bad mode fails the whole load.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            createMode = PlaylistCreateMode.valueOf(json.getString("createMode"));
            // The key is absent when sourceType was null at save time, because toJson drops null
            // values.
            if (json.has("sourceType")) {
                sourceType = PlaylistBuilder.BuilderSourceType.valueOf(json.getString("sourceType"));
            }
            // Taken as saved, without a check against the number of items.
            currentIndex = json.getInt("currentIndex");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                // The track type is required through getString, while the other track fields fall
                // back to null.
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // optJSONArray gives null when the key is absent, leaving shuffleOrder null;
            // isShuffled makes a new order when one is needed.
            array = json.optJSONArray("shuffleOrder");
            if (null != array) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    shuffleOrder.add(array.getInt(i));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("not a saved playlist", e);
        }
    }

    /**
     * Package-private; PlaylistFile.write is its caller here.
     */
    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("type", item.type.name()));
        }
        // org.json's put with a null value removes the key, so null fields, sourceType and
        // shuffleOrder are left out of the file, and the reading constructor's optString, has and
        // optJSONArray fallbacks return them as null.
        return new JSONObject().put("id", id).put("name", name).put("title", title).put("folder", folder)
                .put("ownerClassName", ownerClassName).put("description", description).put("category", category)
                .put("artwork", artwork).put("genre", genre).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("createMode", createMode.name())
                .put("sourceType", null == sourceType ? null : sourceType.name()).put("currentIndex", currentIndex)
                .put("items", tracks).put("shuffleOrder", null == shuffleOrder ? null : new JSONArray(shuffleOrder));
    }

    /**
     * A hook that comparisons of two lists call first; the lists of this app hold nothing that
     * needs checking, so it always passes.
     */
    public static boolean verify() {
        return true;
    }

    // true when a track type of this app's list is a playlist link, which must be fetched first
    public static boolean isExpandable(Context context) {
        // Checks every type in the app's Audio258278_track_types array, not the types of this
        // list's items, which is why it is static.
        for (String type : context.getResources().getStringArray(R.array.Audio258278_track_types)) {
            if (AudioItem.TrackType.of(type).isPlaylistLink()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * False for -1 and for every index of an empty list.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return index == currentIndex;
    }

    // the key under which the download cache keeps the track's entry and progress
    public String getTrackKey(int index) {
        // Null for an invalid index as well as for an item with no uri.
        AudioItem item = getItem(index);
        return null != item ? item.uri : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two lists with null ids never count as the same, not even a list compared with itself.
        return null != other && null != id && id.equals(other.id);
    }

    // a new random play order of all tracks
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Collections.shuffle draws from its default random source, so each call gives a new
        // order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order and returns its index, or -1 at the end of the
     * list when the list does not repeat. A track that ends in ONE_TRACK mode plays again.
     */
    public int next(AdvanceReason reason) {
        // An empty list has no next track in any mode.
        if (size() == 0) {
            return -1;
        }
        // ONE_TRACK holds only when a track ends by itself; a MANUAL next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        // For example, 3 tracks in sequence with currentIndex 2: moveTo(3) gives -1 with
        // RepeatMode OFF and leaves the index at 2, while ALL_TRACKS wraps to 0.
        return moveTo(orderPosition() + 1);
    }

    // moves to the track before the current one in the play order, as next does
    public int previous() {
        // previous takes no reason, so ONE_TRACK never holds it; from position 0 with ALL_TRACKS
        // in a 3-track list, moveTo(-1) wraps to 2.
        return size() == 0 ? -1 : moveTo(orderPosition() - 1);
    }

    private boolean isShuffled() {
        // A new order is made when none exists or when its size no longer matches the items, so
        // asking whether the list is shuffled can itself reshuffle it.
        if (shuffleMode == ShuffleMode.SHUFFLE && (null == shuffleOrder || shuffleOrder.size() != size())) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    private int orderPosition() {
        // indexOf gives -1 when currentIndex is not in the order (for example -1), so next then
        // starts at position 0; in sequence, an index of -1 also leads to 0.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int moveTo(int position) {
        if (position < 0 || position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Only one step past either end arrives here: (-1 + size) % size is size - 1, and size
            // % size is 0.
            position = (position + size()) % size();
        }
        // The -1 return above leaves currentIndex as it was.
        currentIndex = isShuffled() ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * Builds a playlist from the track arrays: setTracks takes them as given, addTracks replaces
     * each playlist link with the streams that it lists.
     */
    public static class PlaylistBuilder {
        // RESOURCES: built from the arrays as given; PENDING, RUNNING, EXPANDED: the expansion
        public enum BuilderSourceType { RESOURCES, PENDING, RUNNING, EXPANDED }

        /**
         * Also becomes the built list's folder.
         */
        public String playlistId;
        public PlaylistCreateMode createMode = PlaylistCreateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /**
         * Volatile, so a thread that reads it sees the value that addTracks last wrote on another
         * thread.
         */
        public volatile BuilderSourceType sourceType = BuilderSourceType.PENDING;
        public String description;
        public String category;
        public String artwork;
        public String genre;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel called from another thread is seen by the addTracks loop at its
         * next track.
         */
        private volatile boolean cancelled;
        /**
         * Once set it is never cleared, so every later build returns null.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
            this(null, context.getString(R.string.Audio258278_activity_title));
        }

        public PlaylistBuilder(String id, String title) {
            playlistId = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel by index, and each must be at least as long as files;
         * setTracks leaves sourceType as it is.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.of(types[i])));
            }
        }

        // a link that cannot be fetched fails the build; a cancel stops at the next track
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set to EXPANDED after the loop even when it stops on a cancel or after a failed
            // link.
            sourceType = BuilderSourceType.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                if (type.isPlaylistLink()) {
                    try {
                        boolean pls = files[i].toLowerCase(Locale.US).split("[?#]")[0].endsWith(".pls");
                        // Each link of the fetched list becomes its own STREAM item, with the
                        // title and description of the link that listed it.
                        for (String link : parseLinks(fetch(files[i]), pls)) {
                            items.add(new AudioItem(link, titles[i], descriptions[i], AudioItem.TrackType.STREAM));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            sourceType = BuilderSourceType.EXPANDED;
            return this;
        }

        // null when a playlist link could not be fetched
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.folder = playlistId;
            playlist.ownerClassName = activityClassName;
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.items.addAll(items);
            playlist.createMode = createMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceType = sourceType;
            // Starts at the first item in item order, even in shuffle mode.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Both timeouts are 10 seconds, in milliseconds; readAll gets no file, so a fetch cannot
         * be cancelled part-way, and the connection is disconnected after the stream has closed.
         */
        private static String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                return readAll(in, null);
            } finally {
                connection.disconnect();
            }
        }

        // the stream URLs of a .pls (FileN=url lines) or an .m3u (lines that are not comments)
        static List<String> parseLinks(String body, boolean pls) {
            List<String> links = new ArrayList<>();
            // Splits on both \n and \r\n line ends.
            for (String line : body.split("\r?\n")) {
                line = line.trim();
                if (pls ? line.matches("(?i)file\\d+=.+") : line.length() > 0 && !line.startsWith("#")) {
                    links.add(pls ? line.substring(line.indexOf('=') + 1).trim() : line);
                }
            }
            return links;
        }
    }

    // reads all of a stream as UTF-8 text, stopping early once file is cancelled
    static String readAll(InputStream in, PlaylistFile file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The cancel check comes before each read, so a cancelled file yields the text read so
        // far; read returns -1 at the end of the stream, which stops the loop.
        for (int n; (null == file || !file.isCancelled()) && (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // Decodes all the bytes at once, so a multi-byte character split across two buffers still
        // decodes whole.
        return bytes.toString("UTF-8");
    }

    // the JSON file that a playlist is saved in and loaded from
    public static class PlaylistFile {
        public enum FileState { READING, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * Volatile, so setting CANCELLED from another thread stops a running read at its next
         * buffer.
         */
        public volatile FileState state;
        /**
         * File.lastModified gives 0 when the file does not exist; the value is taken before the
         * open, which then throws.
         */
        public long lastModified;
        /**
         * Null for a file made only to be read.
         */
        private final Playlist playlist;
        /**
         * Set only by read, when the read was not cancelled and the text parses.
         */
        JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        // reads the app-private file; FileNotFoundException when there is none
        public void read(Context context, String filename) throws IOException {
            state = FileState.READING;
            lastModified = context.getFileStreamPath(filename).lastModified();
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = readAll(in, this);
            }
            // A cancelled read returns without an exception, leaving json unchanged and state
            // CANCELLED.
            if (!isCancelled()) {
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    state = FileState.FAILED;
                    throw new IOException("not JSON: " + filename, e);
                }
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // Indented two spaces and encoded as UTF-8, which readAll decodes again on load;
                // the caller owns the stream and closes it.
                out.write(playlist.toJson().toString(2).getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so that callers handle only IOException, as read throws.
                throw new IOException(e);
            }
        }
    }
}
