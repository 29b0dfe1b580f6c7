/*
 * Builds the shared networking in onCreate: one OkHttp client backs the Volley queue, which backs
 * the image loader. It stores the push setting in the private "settings" preferences and asks the
 * subclass, through initializePush, which provider delivers push. The loaded config is held until
 * setAppConfig replaces it.
 */
package com.quavaren.wallaby;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

/**
 * The application: the shared OkHttp client, Volley queue and image loader, the push setting and
 * the config once it has loaded.
 */
public abstract class WallabyCommonApplication extends Application implements VolleyProvider, PushManagerInterface, AdvertisingIdInterface {

    public static final String PREFS_SETTINGS = "settings";
    public static final String PREF_PUSH_ENABLED = "push_enabled";

    public OkHttpClient _okHttpClient;
    public RequestQueue _requestQueue;
    public ImageLoader _imageLoader;
    /**
     * Stays NONE until onCreate has called initializePush.
     */
    public PushProvider _pushProvider = PushProvider.NONE;
    public AppConfig _appConfig;
    /**
     * Hands a podcast's episode list to AudioFeedActivity; taken once.
     */
    public ArrayList<FeedItem> _audioRssFeedItems;
    public String _advertisingId;

    /**
     * Sets up the push provider with the stored setting.
     *
     * @return the provider that delivers push messages
     */
    public abstract PushProvider initializePush(boolean enabled);

    @Override
    public void onCreate() {
        super.onCreate();
        _okHttpClient = new OkHttpClient();
        // The order matters: the queue is built on the client, and the image loader on the queue.
        _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, _okHttpClient);
        _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        // The provider is set up from the stored flag, which is true before the user has changed
        // it.
        _pushProvider = initializePush(isPushMessagingEnabled());
        // A static field, so every AlbumArtLinkRequest built after this uses the URL from
        // resources.
        AlbumArtLinkRequest.ALBUM_ART_URI = Uri.parse(getString(R.string.album_art_search_url));
    }

    public SharedPreferences getSettings() {
        return getSharedPreferences(PREFS_SETTINGS, MODE_PRIVATE);
    }

    public OkHttpClient getOkHttpClient() {
        return _okHttpClient;
    }

    @Override
    public RequestQueue getRequestQueue() {
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        return _imageLoader;
    }

    public AppConfig getAppConfig() {
        return _appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        _appConfig = appConfig;
    }

    @Override
    public PushProvider getPushMessagingProvider() {
        return _pushProvider;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        // Defaults to true when the preference was never written.
        return getSettings().getBoolean(PREF_PUSH_ENABLED, true);
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        // apply writes in the background; the provider is not set up again here, so the new value
        // reaches initializePush only on the next onCreate.
        getSettings().edit().putBoolean(PREF_PUSH_ENABLED, enabled).apply();
    }

    @Override
    public String getAdvertisingId() {
        return _advertisingId;
    }
}
