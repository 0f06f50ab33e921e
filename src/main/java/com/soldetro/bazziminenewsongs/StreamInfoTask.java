/*
 * Builds the status-page URL from the scheme, host and port of the first stream URL, fetches the
 * page and parses it with StreamMetadata.parse. Any IOException, a malformed URL included, gives
 * none(), so the listener always receives a value.
 */
package com.soldetro.bazziminenewsongs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// reads the status page /7.html of the server that a stream URL names
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            // The stream URL's path and query are dropped; a URL without a port gives -1 here, and
            // URL then uses the scheme's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // stream servers answer the status page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                // No file is passed, so the whole body is read without a cancel check.
                return StreamMetadata.parse(Playlist.readAll(in, null));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamMetadata.none();
        }
    }
}
