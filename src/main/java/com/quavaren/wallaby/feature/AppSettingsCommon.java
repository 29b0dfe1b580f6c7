/*
 * Sends and receives setting changes inside the app through LocalBroadcastManager. Senders call
 * broadcastSettingChange. Listeners register with registerSettingChangeReceiverForSetting for one
 * SettingType, and the filter requires the action, the wbsetting scheme and that setting's MIME
 * type, so a receiver only gets changes to its own setting. getBooleanBroadcastValueForSetting
 * then reads a switch value back out of a received intent.
 */
package com.quavaren.wallaby.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

/**
 * The app settings and their change broadcasts: a local broadcast with action
 * com.quavaren.wallaby.SETTING_CHANGE, scheme wbsetting and type vnd.quavaren.wbsetting/&lt;setting&gt;,
 * carrying the new value ("on"/"off" for switches).
 */
public class AppSettingsCommon {
    public static final String ACTION_SETTING_CHANGE = "com.quavaren.wallaby.SETTING_CHANGE";
    public static final String EXTRA_VALUE = "com.quavaren.wallaby.SETTING_VALUE";

    public enum SettingType {
        PUSH_NOTIFICATIONS,
        PUSH_SUBSCRIPTIONS_WITH_STATUS,
        AUTOPLAY_AUDIO,
        AUTOPLAY_VIDEO,
        WEATHER,
        WEATHER_UNIT
    }

    private static String mimeType(final SettingType type) {
        // Lower-casing with Locale.US keeps the type the same on every device locale, since
        // locale-specific case rules can change letters such as 'I'. For example, WEATHER_UNIT
        // gives vnd.quavaren.wbsetting/weather_unit.
        return "vnd.quavaren.wbsetting/" + type.name().toLowerCase(Locale.US);
    }

    public static void broadcastSettingChange(final Context context, final SettingType type, final boolean value) {
        broadcastSettingChange(context, type, value ? "on" : "off");
    }

    public static void broadcastSettingChange(final Context context, final SettingType type, final String value) {
        // setDataAndType sets both together because setData and setType each clear the other. The
        // wbsetting: URI is what the receiver's scheme filter needs.
        final Intent intent = new Intent(ACTION_SETTING_CHANGE)
                .setDataAndType(Uri.parse("wbsetting:" + type.name().toLowerCase(Locale.US)), mimeType(type))
                .putExtra(EXTRA_VALUE, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * @return the switch value the broadcast carries for that setting, or null when it is not about
     * that setting
     */
    public static Boolean getBooleanBroadcastValueForSetting(final SettingType type, final Intent intent) {
        final String value = intent.getStringExtra(EXTRA_VALUE);
        // Any value other than "on", such as "off", reads as false. A broadcast for another
        // setting, or one with no value, gives null, so callers can tell "not this setting" apart
        // from "off".
        return value == null || !mimeType(type).equals(intent.getType()) ? null : "on".equals(value);
    }

    public static void registerSettingChangeReceiverForSetting(final Context context, final SettingType type,
                                                               final BroadcastReceiver receiver) {
        final IntentFilter filter = new IntentFilter(ACTION_SETTING_CHANGE);
        // An intent whose data carries a scheme only matches a filter that lists that scheme, so
        // this is needed alongside the data type.
        filter.addDataScheme("wbsetting");
        try {
            // If the type were rejected, the error is only logged and the receiver is still
            // registered, with no data type in its filter.
            filter.addDataType(mimeType(type));
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e("AppSettings", "Bad MIME Type while registering change receiver: " + e.getMessage(), e);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }
}
