// Stand-in for Firebase Analytics (its SDK runs only with a Firebase project and sends to Google's
// servers, which no run here may reach): one instance per app. An event is checked by Firebase's
// naming rules (1-40 letters, digits or underscores, starting with a letter, no reserved prefix)
// and dropped with an error when it breaks them, else logged and kept in loggedEvents, in order.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class FirebaseAnalytics {
    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,39}");
    private static FirebaseAnalytics _instance;

    private final Context _context;
    public final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics(Context context) {
        _context = context.getApplicationContext();
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (_instance == null || _instance._context != context.getApplicationContext()) {
            _instance = new FirebaseAnalytics(context);
        }
        return _instance;
    }

    public void logEvent(String name, Bundle params) {
        if (name == null || !NAME.matcher(name).matches() || name.startsWith("firebase_") || name.startsWith("google_")
                || name.startsWith("ga_")) {
            Log.e("FA", "Invalid event name, event dropped: " + name);
            return;
        }
        if (params != null) {
            for (String key : params.keySet()) {
                if (!NAME.matcher(key).matches()) {
                    Log.e("FA", "Invalid parameter name, event dropped: " + name + " " + key);
                    return;
                }
            }
        }
        Log.i("FA", "Logging event: " + name + " " + params);
        loggedEvents.add(new Pair<>(name, params));
    }
}
