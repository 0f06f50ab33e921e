/*
 * Holds one CacheItem per track URI in a HashMap. The setters create entries on demand and tell
 * the listener about state changes, while the getters never add entries. write and read share one
 * binary layout, which is used both by the saver and loader services and by the Parcel methods.
 */
package com.soldetro.bazziminenewsongs;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by track URI, kept in a folder on external storage. The listener is told of
 * every status change. The same bytes serve the saved file and a Parcel.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * A single shared instance, so anything written to it is seen by every user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    /**
     * Creates and stores an entry for an unknown URI, so every setter leaves the URI in the map.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (null == item) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // An unknown URI gets a fresh empty item that is not stored, so changes to it are lost and
        // it reports NONE, not downloaded, and an empty path.
        return containsItem(fromUri) ? items.get(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getTempPath(String fromUri) {
        // For an unknown URI the path is "", so the result is just ".part".
        return getPath(fromUri) + ".part";
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "com.soldetro.bazziminenewsongs/cache").getPath();
    }

    // the file name of the URI, made unique by the URI's hash
    @Override
    public String generatePath(String fromUri) {
        return new File(getCachePath(), Integer.toHexString(fromUri.hashCode()) + "_" + AudioItem.getBaseFilename(fromUri)).getPath();
    }

    @Override
    public void setListener(CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void updateProgress(String fromUri, int progress, CacheItem.CacheState status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        CacheItem item = item(fromUri);
        // Setting the same state again neither notifies the listener nor counts as a change.
        if (item.state != status) {
            item.state = status;
            if (null != listener) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    @Override
    public void markDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    /**
     * Layout: the entry count, then for each entry its URI, downloaded flag, state name, path and
     * progress, in exactly the order that read expects.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // The count is read first and drives the loop, so a count of zero or less gives an empty
        // map.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.downloaded = in.readBoolean();
            try {
                // A state name that the enum lacks becomes an IOException, so the loader reports
                // it as a read error.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.path = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel carries the same bytes as the saved file, written to memory first.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // Writing to a byte array is not expected to fail, so any IOException is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // The bytes are read back with the same read method used for the file.
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
