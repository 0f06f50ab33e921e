/*
 * Holds the listener counts, bitrate and song title from a stream server's status page. parse
 * makes a new object for each good body, while every failure returns the one shared NONE, with
 * zero fields and an empty title, so a caller can test for no details with == none().
 */
package com.soldetro.bazziminenewsongs;

// what a stream server's status page tells
public class StreamMetadata {
    private static final StreamMetadata NONE = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    // the one value that stands for no details
    public static StreamMetadata none() {
        return NONE;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * The body of /7.html: current listeners, status, peak, maximum, unique listeners, bitrate and
     * song title, separated by commas, with HTML tags around them. The title may hold commas.
     * Anything else gives none().
     */
    public static StreamMetadata parse(String body) {
        // For example, "<body>3,1,10,100,5,128,Artist - Song, Live</body>" loses its tags, and the
        // limit of 7 keeps "Artist - Song, Live" whole as the seventh field.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return NONE;
        }
        StreamMetadata metadata = new StreamMetadata();
        // Any of the first six fields that is not an integer gives NONE, even when the title is
        // present.
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return NONE;
        }
        metadata.streamTitle = fields[6].trim();
        return metadata;
    }
}
