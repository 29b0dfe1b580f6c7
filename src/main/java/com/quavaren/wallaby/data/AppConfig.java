package com.quavaren.wallaby.data;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.quavaren.volley.AuthRequest;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.auto.AutoSettings;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.volley.GsonAuthRequest;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's configuration as served: {"settings": {...}, "apis": [...], "features": [...]}, field
 * names mapped by BenNamingStrategy.
 */
public class AppConfig {
    public Settings _settings;
    public List<Api> _apis;
    public ArrayList<Feature> _features;

    public ArrayList<Feature> getFeaturesOfType(final Feature.FeatureType type) {
        final ArrayList<Feature> features = new ArrayList<>();
        if (_features != null) {
            for (Feature feature : _features) {
                if (feature._type == type) {
                    features.add(feature);
                }
            }
        }
        Collections.sort(features, null);
        return features;
    }

    /**
     * @return the children of that feature, by display order
     */
    public ArrayList<Feature> getFeaturesWithParent(final int parent) {
        final ArrayList<Feature> features = new ArrayList<>();
        if (_features != null) {
            for (Feature feature : _features) {
                if (feature._parent == parent) {
                    features.add(feature);
                }
            }
        }
        Collections.sort(features, null);
        return features;
    }

    /**
     * @return the top-level features (parent 0) shown that way, by display order
     */
    public ArrayList<Feature> getFeaturesOfDisplayType(final Feature.DisplayType displayType) {
        final ArrayList<Feature> features = getFeaturesWithParent(0);
        for (int i = features.size() - 1; i >= 0; --i) {
            if (features.get(i)._displayType != displayType) {
                features.remove(i);
            }
        }
        return features;
    }

    public RegistrationApi getRegistrationApi() {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof RegistrationApi) {
                    return (RegistrationApi) api;
                }
            }
        }
        return null;
    }

    public Registration getRegistrationFeature() {
        for (Feature feature : getFeaturesOfType(Feature.FeatureType.REGISTRATION)) {
            if (feature instanceof Registration) {
                return (Registration) feature;
            }
        }
        return null;
    }

    /**
     * App-wide look. Colours are hex without '#'.
     */
    public static class Settings {
        public String storeUrl;
        public boolean celsius;
        public String mainText;
        public String header;
        public String headerSecond;
        public boolean tallHeader;
        public String logo;
        /** What the Android Auto browser shows. */
        public AutoSettings auto;
        /** The splash ad's request (a Triton on-demand ad), shown once a launch. */
        public String splashAd;
    }

    /**
     * Fetches the config. The AuthInfo given holds (admin_url, path, deviceId, app_name,
     * versionName, access_key, secret_key): the URL is admin_url + path and the request is signed
     * with access_key and secret_key.
     */
    public static class AppConfigRequest extends GsonAuthRequest<AppConfig> {
        public final String _userAgent;

        public AppConfigRequest(final Response.Listener<AppConfig> listener, final Response.ErrorListener errorListener,
                                final AuthRequest.AuthInfo authInfo, final String userAgent) {
            super(Arrays.<GsonCustomDeserializer>asList(new Feature.FeatureDeserializer(), new Api.ApiDeserializer()),
                    new AuthInfo(authInfo.libraryName, authInfo.libraryVersion, authInfo.deviceId, authInfo.appName,
                            authInfo.appVersion, "Wallaby", authInfo.appVersion),
                    authInfo.clientKey + authInfo.clientSecret, listener, errorListener);
            _userAgent = userAgent;
        }

        /**
         * @return the cached config, or null when none is cached or it does not parse
         */
        public AppConfig loadFromCache(final Cache cache) {
            final Cache.Entry entry = cache.get(getUrl());
            if (entry == null || entry.data == null) {
                return null;
            }
            try {
                return parseNetworkResponse(new NetworkResponse(200, entry.data, false, 0, entry.allResponseHeaders)).result;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
