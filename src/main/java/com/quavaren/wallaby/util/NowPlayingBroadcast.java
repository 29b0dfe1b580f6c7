package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.feature.Feature;

/**
 * Tells the app (a host's now-playing bar) what a player screen is playing, and how to open that
 * screen again: its fragment class and arguments.
 */
public final class NowPlayingBroadcast {
    public static final String ACTION_NOW_PLAYING = "com.quavaren.wallaby.ACTION_NOW_PLAYING";
    public static final String EXTRA_FEATURE = "com.quavaren.wallaby.FEATURE";
    public static final String EXTRA_FRAGMENT_CLASS = "com.quavaren.wallaby.FRAGMENT_CLASS";
    public static final String EXTRA_FRAGMENT_ARGS = "com.quavaren.wallaby.FRAGMENT_ARGS";
    /** The text while playing (the song, or the stream's playing text). */
    public static final String EXTRA_PLAYING_TEXT = "com.quavaren.wallaby.PLAYING_TEXT";
    /** The text while stopped. */
    public static final String EXTRA_STOPPED_TEXT = "com.quavaren.wallaby.STOPPED_TEXT";
    public static final String EXTRA_IMAGE_URL = "com.quavaren.wallaby.IMAGE_URL";

    private NowPlayingBroadcast() {
    }

    /**
     * Nothing is sent without a context (a detached screen).
     */
    public static void sendNowPlayingBroadcast(Context context, Feature feature, String fragmentClass, Bundle fragmentArgs,
                                               String playingText, String stoppedText, String imageUrl) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_NOW_PLAYING)
                .putExtra(EXTRA_FEATURE, feature)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass)
                .putExtra(EXTRA_FRAGMENT_ARGS, fragmentArgs)
                .putExtra(EXTRA_PLAYING_TEXT, playingText)
                .putExtra(EXTRA_STOPPED_TEXT, stoppedText)
                .putExtra(EXTRA_IMAGE_URL, imageUrl);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
