/*
 * Defines a sleep timer feature: selecting it opens SleepTimerDialogFragment. The static
 * setSleepTimer saves the chosen option and its expiry in shared preferences and makes sure the
 * notification channel exists. It then either cancels the SleepTimerReceiver alarm and
 * notification 932, or fires the receiver right away.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.SleepTimerDialogFragment;
import com.quavaren.wallaby.SleepTimerReceiver;

import java.util.List;

/**
 * Stops playback after a chosen time.
 */
@SuppressLint("ParcelCreator")
public class SleepTimer extends EmptyFeature {
    /** Minutes for each position of R.array.sleep_timer_options; position 0 is off. */
    private static final int[] MINUTES = {0, 15, 30, 45, 60, 90, 120};

    public SleepTimer(int id, String name, FeatureType type, DisplayType displayType, String image,
                      List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
                      JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface support) {
        support.showFeatureDialogFragment(new SleepTimerDialogFragment());
    }

    /**
     * Stores the option position and its expiry time, then arms SleepTimerReceiver, whose first
     * tick posts the notification; position 0 turns the timer off.
     */
    public static void setSleepTimer(Context context, SharedPreferences prefs, int position) {
        // Expiry is absolute wall-clock time. For example, position 2 gives now + 30 * 60000 = now
        // + 1,800,000 ms, and position 0 stores 0. The 60000L literal keeps the multiplication in
        // long. A position above 6 throws ArrayIndexOutOfBoundsException before anything is saved.
        long expiration = position > 0 ? System.currentTimeMillis() + MINUTES[position] * 60000L : 0L;
        prefs.edit().putInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", position)
                .putLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", expiration).apply();
        // Creating a channel that already exists does not duplicate it, so this runs on every
        // call, including when the timer is turned off.
        NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat.Builder(
                context.getString(R.string.notification_channel_sleep_timer_id), NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.notification_channel_sleep_timer_name)).build());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same receiver Intent, request code 0 and FLAG_UPDATE_CURRENT yield a matching
        // PendingIntent on every call. That match is what lets cancel below remove an alarm set by
        // an earlier call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, SleepTimerReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (position == 0) {
            alarmManager.cancel(pendingIntent);
            NotificationManagerCompat.from(context).cancel(null, 932);
        } else {
            // The alarm time is the current time, so the receiver runs at once. The expiry itself
            // lives only in preferences, not in the alarm.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);
        }
    }
}
