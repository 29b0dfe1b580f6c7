// Stand-in for the maker's push client (its push server can't be had here): keeps the client's
// enabled state on the device. Only the members the app calls.
package com.quavaren.push;

import android.content.Context;

public final class Jacapush {

    public static final class Builder {
        final Context _context;
        final String _appKey;
        String _packageName;

        public Builder(Context context, String appKey) {
            _context = context.getApplicationContext();
            _appKey = appKey;
            _packageName = context.getPackageName();
        }

        public Builder packageName(String packageName) {
            _packageName = packageName;
            return this;
        }
    }

    private static Jacapush _instance;

    private final Builder _config;
    private boolean _enabled;

    private Jacapush(Builder config) {
        _config = config;
    }

    public static synchronized void initialize(Builder builder) {
        _instance = new Jacapush(builder);
    }

    public static synchronized Jacapush getInstance() {
        if (_instance == null) {
            throw new IllegalStateException("Jacapush.initialize has not been called");
        }
        return _instance;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public String getInfos() {
        return "app key: " + _config._appKey + "\npackage: " + _config._packageName + "\nenabled: " + _enabled;
    }
}
