package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.data.SimpleShareable;

/**
 * Shares items through the system chooser.
 */
public interface ShareProvider {
    void shareItem(Shareable shareable);

    String getStoreUrl();

    /**
     * Shares what the player plays: "song - artist" with the share link (else the store link),
     * or the link alone when no song is known. The image link is not shared as text.
     */
    default void share(String song, String artist, String imageLink, String shareLink) {
        String link = shareLink != null && !shareLink.isEmpty() ? shareLink : getStoreUrl();
        String message = song == null || song.isEmpty() ? "" : artist == null || artist.isEmpty() ? song : song + " - " + artist;
        shareItem(new SimpleShareable(message, link));
    }
}
