package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.util.AudioManager;

/**
 * Rings the alarm when AlarmManager's time comes: plays the chosen sound through the media
 * service (a stream of the app's audio players, or an additional audio's file), then schedules
 * the next repeat, or turns a one-time alarm off.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /** The player client of the app's alarms, kept for the process. */
    static AudioManager __audioManager;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!AlarmManager.ACTION_ALARM.equals(intent.getAction())) return;
        final AlarmManager alarm = new AlarmManager(context);
        boolean repeats = false;
        for (int i = 0; i < 7; i++) {
            repeats |= alarm._alarmActiveDays.get(i);
        }
        alarm.setAlarmEnabled(repeats);
        final AlarmAudio sound = alarm._sound;
        if (sound == null) return;
        if (__audioManager == null) {
            __audioManager = new AudioManager((ContextWrapper) context.getApplicationContext(), ProcessLifecycleOwner.get(), false);
        }
        // Bound for the process (not only once the process lifecycle is created).
        __audioManager.bind();
        if (sound.isStream) {
            final AppConfig config = ((WallabyCommonApplication) context.getApplicationContext()).getAppConfig();
            if (config != null) {
                for (Feature feature : config.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER)) {
                    for (Stream stream : ((AudioPlayer) feature)._streams) {
                        if (stream._id == sound.id) {
                            __audioManager.playStream((AudioPlayer) feature, stream, true, AudioPlayer.StreamQuality.DEFAULT, null);
                            return;
                        }
                    }
                }
            }
        }
        __audioManager.playFile(Uri.parse(sound.source), sound.name, null);
    }
}
