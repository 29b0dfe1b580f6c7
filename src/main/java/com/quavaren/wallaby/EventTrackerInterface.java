/*
 * Declares the analytics event types and one logEvent call that takes free-form string values;
 * MainCommonActivity implements it by handing both to AnalyticsUtil.
 */
package com.quavaren.wallaby;

/**
 * Logs analytics events. AnalyticsUtil keys on the ordinals, so the order of EventType is fixed.
 */
public interface EventTrackerInterface {
    /**
     * New types belong at the end, because inserting or reordering shifts the ordinal of every
     * later entry.
     */
    enum EventType {
        SCREEN_VIEW,
        BUTTON_CLICK,
        DOWNLOAD_CLICK,
        VIDEO_PLAY,
        STREAM_START,
        ALARM_SET,
        STREAM_STOP,
        PLAYER_FAVORITED,
        PLAYER_UNFAVORITED,
        SHARE,
        ANDROID_AUTO_CONNECTED,
        ANDROID_AUTO_CREATED,
        ANDROID_AUTO_DISCONNECTED,
        ANDROID_AUTO_DESTROYED,
        ANDROID_AUTO_PLAY_AUDIO,
        ANDROID_AUTO_PLAY_STREAM,
        PLAYER_INFO_BUTTON,
        REGISTRATION_LOG_IN_EMAIL,
        REGISTRATION_LOG_IN_FACEBOOK,
        REGISTRATION_SIGN_UP_EMAIL,
        REGISTRATION_SIGN_UP_FACEBOOK,
        REGISTRATION_LOG_OUT,
        REGISTRATION_FORGOT_PASSWORD
    }

    void logEvent(EventType type, String... values);
}
