package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaDevice;
import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.SleepTimer;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The player's extras: sleep timer, favourites, share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaDevice.LinkedSession.class, MediaDevice.LinkedController.class, MediaDevice.LinkedTransportControls.class})
public class PlayerExtrasTest {
    private ServiceController<MediaService> _service;

    @After
    public void tearDown() {
        if (_service != null) _service.destroy();
    }

    private static Fragment find(FragmentManager manager, Predicate<Fragment> which) {
        for (Fragment f : manager.getFragments()) {
            if (which.test(f)) return f;
            Fragment found = f.isAdded() ? find(f.getChildFragmentManager(), which) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static AudioPlayerFragment findPlayer(FragmentManager manager) {
        return (AudioPlayerFragment) find(manager, f -> f instanceof AudioPlayerFragment && ((AudioPlayerFragment) f)._feature._id == 800);
    }

    /** The "Player Extras" player opened from its Quick Links tile, playing. */
    private AudioPlayerFragment playExtras() {
        SongManager.__instance = null;
        AppRunner.server();
        _service = MediaDevice.service();
        MainCommonActivity activity = start();
        View decor = activity.getWindow().getDecorView();
        AppRunner.waitFor(() -> AppRunner.find(decor, "Player Extras") != null);
        ((View) AppRunner.find(decor, "Player Extras").getParent().getParent()).performClick();
        AppRunner.waitFor(() -> findPlayer(activity.getSupportFragmentManager()) != null
                && findPlayer(activity.getSupportFragmentManager()).audioManager.connected);
        AudioPlayerFragment player = findPlayer(activity.getSupportFragmentManager());
        player._playButton.performClick();
        // the first play asks to sign up; skip
        AppRunner.waitFor(() -> find(activity.getSupportFragmentManager(), f -> f instanceof AlertDialogFragment) != null);
        ((DialogFragment) find(activity.getSupportFragmentManager(), f -> f instanceof AlertDialogFragment)).getDialog().findViewById(android.R.id.button2).performClick();
        AppRunner.waitFor(() -> player._lastSong != null && player.audioManager.isPlaying());
        return player;
    }

    @Test
    public void favouriteThePlayingSongAcrossARestartThenUnfavouriteIt() {
        AudioPlayerFragment player = playExtras();
        MainCommonActivity activity = (MainCommonActivity) player.requireActivity();
        Song song = player._lastSong;
        player._favoriteButton.performClick();
        assertTrue(player._favoriteButton.isSelected());
        SongManager.__instance = null;
        assertTrue(SongManager.getInstance(activity).getFavorites().contains(song));

        player._favoriteButton.performClick();
        assertFalse(player._favoriteButton.isSelected());
        SongManager.__instance = null;
        assertTrue(SongManager.getInstance(activity).getFavorites().isEmpty());
    }

    @Test
    public void shareThePlayingSong() {
        AudioPlayerFragment player = playExtras();
        MainCommonActivity activity = (MainCommonActivity) player.requireActivity();
        player._shareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(player._lastSong._title + " - " + player._lastSong._artistName) && text.contains("data/page.html"));
    }

    private static MainCommonActivity start() {
        AppRunner.server();
        MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        AppRunner.waitFor(() -> activity._appConfig != null);
        return activity;
    }

    /** Delivers the sleep timer's alarm, which must be armed. */
    private static void tick(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);
        context.sendBroadcast(new Intent(context, SleepTimerReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the stored expiry to now plus delta, as if the time had passed. */
    private static void expireAt(SharedPreferences prefs, long delta) {
        prefs.edit().putLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", System.currentTimeMillis() + delta).commit();
    }

    @Test
    public void sleepTimerFromTheMenuShowsTimeLeftAndStopsTheStreamAtExpiry() throws Exception {
        MainCommonActivity activity = start();
        activity.showMenu();
        ListView menu = activity.findViewById(R.id.menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("Sleep Timer".equals(((Feature) menu.getAdapter().getItem(i))._name)) {
                menu.performItemClick(null, i, i);
                break;
            }
        }
        AppRunner.waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SleepTimerDialogFragment));
        SleepTimerDialogFragment dialog = (SleepTimerDialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SleepTimerDialogFragment).findFirst().get();
        dialog._listView.performItemClick(null, 1, 1);
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", 0));

        tick(activity);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(932);
        String text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(text, text.matches("Playback stops in 1[45] minutes"));
        assertTrue(manager.getNotificationChannel(activity.getString(R.string.notification_channel_sleep_timer_id)) != null);
        assertEquals(SleepTimerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        expireAt(prefs, -500);
        tick(activity);
        assertNull(shadowOf(manager).getNotification(932));
        assertEquals(0, prefs.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", -1));
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaService.ACTION_STOP, stop.getAction());
    }

    @Test
    public void sleepTimerCancelFromTheNotificationAndALateAlarmStopNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SleepTimer.setSleepTimer(context, prefs, 2);
        tick(context);
        Notification notification = shadowOf(manager).getNotification(932);
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(932));
        assertEquals(0, prefs.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", -1));

        // an alarm that fires over 2 s after expiry removes the notification but leaves the stream
        SleepTimer.setSleepTimer(context, prefs, 1);
        tick(context);
        expireAt(prefs, -5000);
        tick(context);
        assertNull(shadowOf(manager).getNotification(932));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
