/*
 * Drives the sleep timer's wake-up alarm and its ongoing notification. Each run reads the setting
 * and the expiration time from the "settings" preferences. While time remains, it schedules itself
 * again with an exact alarm at most a minute ahead and refreshes the notification, whose cancel
 * action comes back here. Close to expiry it turns the timer off and asks MediaService to stop. A
 * setting of 0, or an alarm that fires late, only clears the notification.
 */
package com.quavaren.wallaby;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.feature.SleepTimer;

public class SleepTimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same component, no action and request code 0, so this PendingIntent matches the one
        // passed to cancel, and FLAG_UPDATE_CURRENT makes each reschedule replace the previous
        // alarm.
        Intent selfIntent = new Intent(context, SleepTimerReceiver.class);
        PendingIntent pendingSelfIntent = PendingIntent.getBroadcast(context, 0, selfIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // After resetting the setting to 0, control falls through to the check below, which
        // removes both the alarm and the notification.
        if ("com.quavaren.wallaby.ACTION_CANCEL".equals(intent.getAction())) {
            // cancel the task
            SleepTimer.setSleepTimer(context, sharedPreferences, 0);
        }

        int minutes = sharedPreferences.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", 0);
        // A setting of 0 means the timer is off.
        if (minutes == 0) {
            if (alarmManager != null) {
                alarmManager.cancel(pendingSelfIntent);
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // 932 is the notification id that notify uses below, so this removes the same
            // notification.
            notificationManager.cancel(null, 932);
            return;
        }

        long expireAt = sharedPreferences.getLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", 0);
        long delta = expireAt - System.currentTimeMillis();

        // More than 100 ms left counts as still running, and anything less counts as reaching
        // expiry.
        if (delta > 100) {
            // schedule the next...
            long nextTime = Math.min(delta, 60000); // at most once per minute
            long triggerAtTime = System.currentTimeMillis() + nextTime;
            if (alarmManager != null) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingSelfIntent);
            }

            Intent cancelIntent = new Intent(context, SleepTimerReceiver.class)
                    .setAction("com.quavaren.wallaby.ACTION_CANCEL");
            // The action makes this intent differ from the self intent, so both PendingIntents
            // exist side by side even though both use request code 0.
            PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_sleep_timer_id))
                    .setContentTitle(context.getString(R.string.action_sleep_timer))
                    .setSmallIcon(R.drawable.ic_sleep)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_foreground))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setContentIntent(PendingIntent.getActivity(
                            context,
                            0,
                            new Intent(context, SleepTimerActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    ))
                    .addAction(
                            R.drawable.ic_stop,
                            context.getString(android.R.string.cancel),
                            pendingCancelIntent
                    );
            // Exactly 60,000 ms gets the below-one-minute text; 150,000 ms gives 150,000 / 60,000
            // = 2 minutes.
            if (delta > 60000) {
                long minutesRemaining = delta / 60000;
                builder.setContentText(context.getString(R.string.notification_sleep_timer_above_one_minute, minutesRemaining));
            } else {
                builder.setContentText(context.getString(R.string.notification_sleep_timer_below_one_minute));
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(932, builder.build());

        } else if (delta > -2000) {
            // cancel it and set the sleep timer off
            SleepTimer.setSleepTimer(context, sharedPreferences, 0);

            // Only an alarm that lands between 2 s after expiry and 100 ms before it reaches this
            // stop request.
            MediaService.safeStart(context, new Intent("com.quavaren.media.service.ACTION_STOP", null, context, MediaService.class));

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(null, 932);
        } else {
            // alarm fired late, ignore it
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // For an alarm more than 2 s late, playback is left alone and the stored setting is
            // not reset here.
            notificationManager.cancel(null, 932);
        }
    }
}
