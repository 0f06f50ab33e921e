/*
 * The player types that PodcastPreferences reads; STREAM is the only one and also its default.
 */
package com.soldetro.bazziminenewsongs;

public enum PlayerType {
    STREAM
}
