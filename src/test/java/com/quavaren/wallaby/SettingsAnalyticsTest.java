/*
 * Robolectric tests of the app settings screen, push topics handled through Jacapush against the
 * stub push server, and analytics events. Each test starts the app with CoreScreensTest.start and
 * drives it by visible text through click and find. The push test toggles one topic in the list
 * dialog and waits for Jacapush to settle. The switch test checks a broadcast setting, turning
 * push off, and turning it back on followed by a refused notification permission. The analytics
 * tests read the last Google Analytics hit from the tracker's sentHits and the last Firebase event
 * from loggedEvents.
 */
package com.quavaren.wallaby;

import static com.quavaren.wallaby.CoreScreensTest.click;
import static com.quavaren.wallaby.CoreScreensTest.find;
import static com.quavaren.wallaby.CoreScreensTest.findFragment;
import static com.quavaren.wallaby.CoreScreensTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.push.Jacapush;
import com.quavaren.push.model.Status;
import com.quavaren.push.model.Topic;
import com.quavaren.wallaby.EventTrackerInterface.EventType;
import com.quavaren.wallaby.feature.AppSettingsCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * App settings and push topics against the stub push server, and analytics events.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAnalyticsTest {

    /**
     * Taps the Settings entry and returns the AppSettingsFragment found in the activity's fragment
     * manager.
     */
    private static AppSettingsFragment openSettings(MainCommonActivity activity) {
        click(activity, "Settings");
        return findFragment(activity.getSupportFragmentManager(), AppSettingsFragment.class);
    }

    @Test
    public void pushTopicsShowTheirStatusAndTheChosenOnesReachThePushServer() {
        MainCommonActivity activity = start();
        AppSettingsFragment settings = openSettings(activity);
        AppRunner.waitFor(() -> find(activity.getWindow().getDecorView(), "Notification topics") != null);
        // The status text is the second child of the row that holds the "Notification topics"
        // label.
        TextView status = (TextView) ((android.view.ViewGroup) find(activity.getWindow().getDecorView(), "Notification topics").getParent()).getChildAt(1);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Updated ") && !status.getText().toString().contains("never"));

        // Both states are read before the change, so the test holds whichever state the push
        // server reports. Topic 0 must come out unchanged.
        boolean wasSubscribed = Jacapush.getInstance().getTopics().getValue().get(1).isSubscribed();
        boolean firstSubscribed = Jacapush.getInstance().getTopics().getValue().get(0).isSubscribed();
        click(activity, "Notification topics");
        ListDialogFragment dialog = (ListDialogFragment) settings.getChildFragmentManager().findFragmentByTag("list");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // Ticks the item at position 1 in the dialog's list, the second topic.
        alert.getListView().performItemClick(null, 1, 1);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The status alone could be SUCCESS from an earlier request. The cleared pending value
        // shows that topic 1's change itself was settled.
        AppRunner.waitFor(() -> Jacapush.getInstance().getSubscriptionStatus().getValue() == Status.SUCCESS
                && Jacapush.getInstance().getTopics().getValue().get(1).getPendingSubscribed() == null);
        List<Topic> topics = Jacapush.getInstance().getTopics().getValue();
        assertEquals("Contests", topics.get(1).getDisplayName());
        assertEquals(!wasSubscribed, topics.get(1).isSubscribed());
        assertEquals(firstSubscribed, topics.get(0).isSubscribed());

        status.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A long press on the status copies details to the clipboard, including the app key.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("app key: wallaby-local-push"));
    }

    @Test
    public void switchesKeepAndBroadcastTheSettingAndRefusedNotificationsTurnPushOff() {
        MainCommonActivity activity = start();
        AppSettingsFragment settings = openSettings(activity);
        AppRunner.waitFor(() -> find(activity.getWindow().getDecorView(), "Notification topics") != null);
        // Scrolls the settings list so the Celsius row is laid out before click looks for it by
        // text.
        settings.binding.settingsList.scrollToPosition(5);
        AppRunner.waitFor(() -> true);
        // The receiver stores its result in a one-element array, because an anonymous class can
        // only use effectively final locals.
        Boolean[] celsius = new Boolean[1];
        AppSettingsCommon.registerSettingChangeReceiverForSetting(activity, AppSettingsCommon.SettingType.WEATHER_UNIT, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                celsius[0] = AppSettingsCommon.getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.WEATHER_UNIT, intent);
            }
        });
        click(activity, "Temperature in Celsius");
        // The receiver got true, so the change went out as a broadcast as well as being saved in
        // preferences.
        assertEquals(Boolean.TRUE, celsius[0]);
        assertTrue(activity.getSharedPreferences("settings", 0).getBoolean("com.quavaren.wallaby.WEATHER_CELSIUS", false));

        settings.binding.settingsList.scrollToPosition(0);
        AppRunner.waitFor(() -> true);
        click(activity, "Push notifications");
        assertFalse(activity.isPushMessagingEnabled());
        assertFalse(Jacapush.getInstance().isEnabled());
        // With push off, the topics row is removed from the screen.
        assertNull(find(activity.getWindow().getDecorView(), "Notification topics"));

        click(activity, "Push notifications");
        assertTrue(activity.isPushMessagingEnabled());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Turning push back on asks for the notification permission first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The denial is fed back as the permission result, which must turn push off again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AppRunner.waitFor(() -> true);
        assertFalse(activity.isPushMessagingEnabled());
    }

    @Test
    public void aButtonTapReachesGoogleAnalyticsAndFirebase() {
        MainCommonActivity activity = start();
        click(activity, "Call the Studio");
        Tracker tracker = activity._analyticsUtil._googleAnalytics;
        Map<String, String> hit = tracker.sentHits.get(tracker.sentHits.size() - 1);
        // &tid, &ec and &ea are the Measurement Protocol keys for tracking id, event category and
        // event action.
        assertEquals("UA-000000-1", hit.get("&tid"));
        assertEquals("Button Click", hit.get("&ec"));
        assertEquals("Call the Studio", hit.get("&ea"));
        List<android.util.Pair<String, android.os.Bundle>> events = FirebaseAnalytics.getInstance(activity).loggedEvents;
        // Firebase gets the button label with spaces turned into underscores, after a "button_"
        // prefix.
        assertEquals("button_Call_the_Studio", events.get(events.size() - 1).first);
    }

    @Test
    public void eachEventTheCallersLogFitsItsSlotAndIsToldApart() {
        MainCommonActivity activity = start();
        // Each constant with the number of values its callers pass.
        Object[][] logged = {{EventType.BUTTON_CLICK, 1}, {EventType.DOWNLOAD_CLICK, 1}, {EventType.ALARM_SET, 1},
                {EventType.STREAM_START, 2}, {EventType.STREAM_STOP, 2}, {EventType.PLAYER_FAVORITED, 2},
                {EventType.PLAYER_UNFAVORITED, 2}, {EventType.PLAYER_INFO_BUTTON, 0}, {EventType.REGISTRATION_LOG_IN_EMAIL, 0},
                {EventType.REGISTRATION_LOG_IN_FACEBOOK, 0}, {EventType.ANDROID_AUTO_CONNECTED, 0},
                {EventType.ANDROID_AUTO_DISCONNECTED, 0}, {EventType.ANDROID_AUTO_CREATED, 0}, {EventType.ANDROID_AUTO_DESTROYED, 0},
                {EventType.ANDROID_AUTO_PLAY_STREAM, 0}, {EventType.ANDROID_AUTO_PLAY_AUDIO, 0}};
        // Checks that the enum has 23 constants. The table covers 16 of them.
        assertEquals(23, EventType.values().length);
        Tracker tracker = activity._analyticsUtil._googleAnalytics;
        List<?> firebase = FirebaseAnalytics.getInstance(activity).loggedEvents;
        int hitsBefore = tracker.sentHits.size(), eventsBefore = firebase.size();
        Set<String> kinds = new HashSet<>();
        for (Object[] event : logged) {
            // Every value is the literal "Value", so the label with "Value" removed keeps only its
            // shape. Events then differ by category, action and label shape, not by the values
            // passed.
            String[] values = new String[(Integer) event[1]];
            java.util.Arrays.fill(values, "Value");
            activity.logEvent((EventType) event[0], values);
            Map<String, String> hit = tracker.sentHits.get(tracker.sentHits.size() - 1);
            kinds.add(hit.get("&ec") + "/" + hit.get("&ea") + "/" + (hit.get("&el") == null ? "" : hit.get("&el").replace("Value", "")));
        }
        assertEquals(logged.length, tracker.sentHits.size() - hitsBefore);
        // One hit per event, and 16 distinct category/action/label keys, mean no two logged events
        // look the same to Google Analytics.
        assertEquals(logged.length, kinds.size());
        // Each logged event also adds exactly one Firebase event.
        assertEquals(logged.length, firebase.size() - eventsBefore);
    }
}
