package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;

/**
 * Lets another part of the app (the Android Auto browser) answer the media session's requests
 * that MediaService cannot answer alone: media ids, searches and "play anything". Each method does
 * nothing unless overridden.
 */
public abstract class MediaSessionDelegate {
    /**
     * @return PlaybackStateCompat actions to advertise on top of the service's own
     */
    public long getSupportedActions() {
        return 0;
    }

    public void onPlayFromMediaId(String mediaId, Bundle extras) {
    }

    public void onPlayFromSearch(String query, Bundle extras) {
    }

    /**
     * Told after the service has started playing the uri itself.
     */
    public void onPlayFromUri(Uri uri, Bundle extras) {
    }

    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
    }

    public void onPrepareFromSearch(String query, Bundle extras) {
    }

    public void onPrepareFromUri(Uri uri, Bundle extras) {
    }

    /**
     * Play was asked for while nothing is loaded.
     */
    public void onPlayAnything() {
    }

    /**
     * Prepare was asked for while nothing is loaded.
     */
    public void onPrepareAnything() {
    }
}
