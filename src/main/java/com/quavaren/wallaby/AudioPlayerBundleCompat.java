/*
 * Fetches the AudioPlayer stored under the feature key from a Bundle, using the class-typed
 * lookup, which gives null when the key is absent or holds another type.
 */
package com.quavaren.wallaby;

import android.os.Bundle;

import com.quavaren.wallaby.feature.AudioPlayer;

public final class AudioPlayerBundleCompat {
    public static Object getAudioPlayer(Bundle bundle) {
        return bundle.getParcelable("com.quavaren.wallaby.feature", AudioPlayer.class);
    }
}
