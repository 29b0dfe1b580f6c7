/*
 * Sends app usage events to up to two analytics back ends: a Google Analytics Tracker built from
 * the app config, and a FirebaseAnalytics instance switched on by a boolean resource. The activity
 * constructor stores the config and may create the tracker through setAppConfig. The service
 * constructor leaves both back ends null until setAppConfig or initialize is called. logEvent
 * turns one EventType plus positional string extras into a GA event hit and, separately, a
 * Firebase event, each only when its back end is non-null. Category, action, label, event and
 * parameter names all come from string resources, so only the extras vary per call.
 */
package com.quavaren.wallaby.util;

import android.content.ContextWrapper;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.GoogleAnalytics;
import android.app.Service;
import com.quavaren.wallaby.data.AppConfig;

public class AnalyticsUtil {
    /**
     * Activity or service used to read resources, look up strings and obtain both analytics
     * instances; fixed at construction.
     */
    public final ContextWrapper _context;
    /**
     * Null until initialize runs with the use_firebase_analytics resource true; logEvent skips
     * Firebase while this is null.
     */
    public FirebaseAnalytics _firebaseAnalytics;
    /**
     * Null unless setAppConfig found a GOOGLE_ANALYTICS entry; logEvent skips GA while this is
     * null.
     */
    public Tracker _googleAnalytics;
    /**
     * Last config passed to setAppConfig; isAppConfigSet reports whether it is non-null.
     */
    public AppConfig _appConfig;

    /**
     * Goes through setAppConfig, so a GA tracker exists right after construction when the config
     * lists a GOOGLE_ANALYTICS API; Firebase still needs initialize.
     */
    public AnalyticsUtil(AppCompatActivity activity, AppConfig appConfig) {
        _context = activity;
        setAppConfig(appConfig);
    }

    /**
     * Leaves _appConfig and both back ends null, so logEvent sends nothing until setAppConfig and
     * initialize are called.
     */
    public AnalyticsUtil(Service service){
        _context = service;
    }

    /**
     * Repeated calls keep the first FirebaseAnalytics instance because of the null check; when the
     * resource flag is false the field stays null and Firebase logging stays off.
     */
    public final void initialize() {
        // Initialize Firebase if enabled in the resources
        if(_firebaseAnalytics == null && _context.getResources().getBoolean(R.bool.use_firebase_analytics)) {
            _firebaseAnalytics = FirebaseAnalytics.getInstance(_context);
        }
    }

    /**
     * True once setAppConfig has stored a non-null config; an instance built from a service starts
     * out false.
     */
    public final boolean isAppConfigSet(){
        return _appConfig != null;
    }

    /**
     * Extras are positional, and how many are needed depends on the event. Ordinals 0 to 3, 5 and
     * 9 read extras[0]; ordinals 4 and 6 to 8 read extras[0] and extras[1]; ordinals 10 to 22 read
     * none. Passing fewer extras than a case reads throws ArrayIndexOutOfBoundsException. The GA
     * and Firebase branches run independently, so one call can reach both, either or neither.
     */
    public final void logEvent(EventTrackerInterface.EventType event, String... extras) {

        // Log an event to Google Analytics; cases follow the EventType ordinals
        if(_googleAnalytics != null) {
            // A new builder per call keeps the fields of one event out of the next hit.
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            // Writes the hit type field directly by its "&t" key, before the category, action and
            // label are set below.
            eventBuilder.set("&t", "event");

            // Adding or reordering EventType constants shifts every case here and in the Firebase
            // switch below, so the two switches must be updated together.
            switch(event.ordinal()) {
                case 0:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_content));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_screen_view));
                    // The label is the resource prefix followed directly by the extra, with no
                    // separator; for example, a prefix of "Screen: " and extras[0] "Home" give
                    // "Screen: Home".
                    eventBuilder.setLabel(_context.getString(R.string.analytics_ga_label_screen) + extras[0]);
                    break;
                case 1:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_button_click));
                    eventBuilder.setAction(extras[0]);
                    break;
                case 2:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_download));
                    eventBuilder.setAction(extras[0]);
                    break;
                case 3:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_content));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_video_play));
                    eventBuilder.setLabel(_context.getString(R.string.analytics_ga_label_video) + extras[0]);
                    break;
                case 4:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_stream_start));
                    eventBuilder.setAction(extras[0]);
                    // Needs two extras: extras[0] becomes the action, and extras[1] follows the
                    // connection label prefix.
                    eventBuilder.setLabel(_context.getString(R.string.analytics_ga_label_connection) + extras[1]);
                    break;
                case 5:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_alarm_set));
                    eventBuilder.setAction(extras[0]);
                    break;
                case 6:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_stream));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_stream_stop));
                    // The label joins two prefixed extras: item prefix + extras[0] + ", " + detail
                    // prefix + extras[1]. Ordinals 7 and 8 build the same label.
                    eventBuilder.setLabel(_context.getString(R.string.analytics_ga_label_item) + extras[0] + ", " + _context.getString(R.string.analytics_ga_label_detail) + extras[1]);
                    break;
                case 7:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_stream));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_player_favorited));
                    eventBuilder.setLabel(_context.getString(R.string.analytics_ga_label_item) + extras[0] + ", " + _context.getString(R.string.analytics_ga_label_detail) + extras[1]);
                    break;
                case 8:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_stream));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_player_unfavorited));
                    eventBuilder.setLabel(_context.getString(R.string.analytics_ga_label_item) + extras[0] + ", " + _context.getString(R.string.analytics_ga_label_detail) + extras[1]);
                    break;
                case 9:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_share));
                    eventBuilder.setAction(extras[0]);
                    break;
                case 10:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_android_auto));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_auto_connected));
                    break;
                case 11:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_android_auto));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_auto_created));
                    break;
                case 12:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_android_auto));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_auto_disconnected));
                    break;
                case 13:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_android_auto));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_auto_destroyed));
                    break;
                case 14:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_android_auto));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_auto_play_audio));
                    break;
                case 15:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_android_auto));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_auto_play_stream));
                    break;
                case 16:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_player));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_player_info));
                    break;
                case 17:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_registration));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_log_in_email));
                    break;
                case 18:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_registration));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_log_in_facebook));
                    break;
                case 19:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_registration));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_sign_up_email));
                    break;
                case 20:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_registration));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_sign_up_facebook));
                    break;
                case 21:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_registration));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_log_out));
                    break;
                case 22:
                    eventBuilder.setCategory(_context.getString(R.string.analytics_ga_category_registration));
                    eventBuilder.setAction(_context.getString(R.string.analytics_ga_action_forgot_password));
                    break;
                // An unmatched ordinal still sends a hit carrying only the "&t" field set above.
                default:
                    break;
            }

            _googleAnalytics.send(eventBuilder.build());
        }

        // Log an event to Firebase Analytics
        if(_firebaseAnalytics != null) {
            // Capacity 2 matches the most parameters any case adds, the item and detail pair of
            // ordinals 6 to 8. Cases that need no parameters pass null instead of this bundle.
            Bundle bundle = new Bundle(2);
            switch(event.ordinal()) {
                case 0:
                    bundle.putString(_context.getString(R.string.analytics_fb_param_screen), extras[0]);
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_screen_view), bundle);
                    break;
                case 1:
                    // Builds the event name from a prefix and extras[0]. String.valueOf turns a
                    // null extra into "null" rather than throwing on replace, and spaces become
                    // underscores, so "Play Now" is logged as the prefix plus "Play_Now". The GA
                    // branch above uses the same extra unchanged.
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_button_click_prefix) + String.valueOf(extras[0]).replace(' ', '_'), null);
                    break;
                case 2:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_download_prefix) + String.valueOf(extras[0]).replace(' ', '_'), null);
                    break;
                case 3:
                    bundle.putString(_context.getString(R.string.analytics_fb_param_video), extras[0]);
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_video_play), bundle);
                    break;
                case 4:
                    bundle.putString(_context.getString(R.string.analytics_fb_param_connection), extras[1]);
                    // Unlike the other prefix cases, this one also attaches extras[1] as the
                    // connection parameter, while extras[0] goes into the event name.
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_stream_start_prefix) + String.valueOf(extras[0]).replace(' ', '_'), bundle);
                    break;
                case 5:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_alarm_set_prefix) + String.valueOf(extras[0]).replace(' ', '_'), null);
                    break;
                case 6:
                    bundle.putString(_context.getString(R.string.analytics_fb_param_item), extras[0]);
                    bundle.putString(_context.getString(R.string.analytics_fb_param_detail), extras[1]);
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_stream_stop), bundle);
                    break;
                case 7:
                    bundle.putString(_context.getString(R.string.analytics_fb_param_item), extras[0]);
                    bundle.putString(_context.getString(R.string.analytics_fb_param_detail), extras[1]);
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_player_favorited), bundle);
                    break;
                case 8:
                    bundle.putString(_context.getString(R.string.analytics_fb_param_item), extras[0]);
                    bundle.putString(_context.getString(R.string.analytics_fb_param_detail), extras[1]);
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_player_unfavorited), bundle);
                    break;
                case 9:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_share_prefix) + String.valueOf(extras[0]).replace(' ', '_'), null);
                    break;
                case 10:
                    // Ordinals 10 to 22 log fixed event names with no parameters.
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_auto_connected), null);
                    break;
                case 11:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_auto_created), null);
                    break;
                case 12:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_auto_disconnected), null);
                    break;
                case 13:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_auto_destroyed), null);
                    break;
                case 14:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_auto_play_audio), null);
                    break;
                case 15:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_auto_play_stream), null);
                    break;
                case 16:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_player_info), null);
                    break;
                case 17:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_log_in_email), null);
                    break;
                case 18:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_log_in_facebook), null);
                    break;
                case 19:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_sign_up_email), null);
                    break;
                case 20:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_sign_up_facebook), null);
                    break;
                case 21:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_log_out), null);
                    break;
                case 22:
                    _firebaseAnalytics.logEvent(_context.getString(R.string.analytics_fb_forgot_password), null);
                    break;
                // An unmatched ordinal logs nothing to Firebase, whereas the GA branch still sends
                // a bare hit.
                default:
                    break;
            }
        }
    }

    /**
     * Stores the config and, when it lists an API of type GOOGLE_ANALYTICS, builds a new Tracker
     * from that API's _id; only the first such entry is used. A null config, a null _apis list or
     * no matching entry leaves _googleAnalytics as it was, so an earlier tracker keeps receiving
     * events. Each call that finds a match creates another Tracker.
     */
    public final void setAppConfig(AppConfig appConfig) {
        _appConfig = appConfig;

        if(_appConfig != null) {
            // Find the Google Analytics API in the config
            Api api = null;
            if (_appConfig._apis != null) {
                for (Api candidate : _appConfig._apis) {
                    if (candidate._type == ApiType.GOOGLE_ANALYTICS) {
                        api = candidate;
                        break;
                    }
                }
            }
            // The cast requires that entries typed GOOGLE_ANALYTICS are GoogleAnalytics instances;
            // a null api casts to null and skips tracker creation.
            GoogleAnalytics gaApi = (GoogleAnalytics) api;
            if (gaApi != null) {
                // The fully qualified name tells the library's GoogleAnalytics singleton apart
                // from the app's GoogleAnalytics API class imported above.
                _googleAnalytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(_context).newTracker(gaApi._id);
            }
        }
    }
}
