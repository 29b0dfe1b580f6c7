/*
 * onCreate either hosts the one fragment named in the intent extras or calls loadConfig, whose
 * reply (live or cached) reaches onConfigLoaded. onConfigLoaded stores header colors and settings,
 * makes the registration client, may start the splash ad, runs buildScreen and starts the session.
 * buildScreen fills the content, banner and bottom-navigation containers with placeFirst and fills
 * the side menu, while showFeatureContentFragment routes each opened feature into a nested
 * container, a new activity or this back stack. _restored is shared between onCreate, buildScreen
 * and the getters that restored fragments call while attaching. Splash-ad listeners wait in a list
 * that onResume drains, and Back goes to interceptors, the menu, the registration client and the
 * default in that order.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.api.ResolvableApiException;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.EmptyFeature;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.Installation;
import com.quavaren.wallaby.util.ShareUtil;
import com.tritondigital.ads.Interstitial;

import java.util.ArrayList;

/**
 * The launcher activity: loads the config from the server (the cached copy when offline) and
 * builds the home screen, banners, bottom navigation and menu from it; hosts every feature screen.
 * Started with a fragment class (FragmentContainerActivity.createIntent), it hosts that fragment
 * alone.
 */
public class MainCommonActivity extends AppCompatActivity implements FeatureSupportInterface, VolleyProvider,
        ShareProvider, EventTrackerInterface, RegistrationFeatureProvider, PlayServicesSupportProvider, BackButtonInterceptorInterface {

    private static final String TAG = "MainCommonActivity";
    /**
     * Written by FragmentContainerActivity.createIntent and read in onCreate to pick
     * single-fragment mode.
     */
    public static final String EXTRA_FRAGMENT_CLASS = "com.quavaren.wallaby.fragmentClass";
    public static final String EXTRA_FRAGMENT_ARGS = "com.quavaren.wallaby.fragmentArgs";

    public AppConfig _appConfig;
    public Toolbar _toolbar;
    public ImageLoader _imageLoader;
    public SharedPreferences _sharedPreferences;
    public RegistrationClient _registrationClient;
    public ListView _menuList;
    public AnalyticsUtil _analyticsUtil;
    public final ArrayList<BannerAdFragment> _menuChangeListeners = new ArrayList<>();
    /**
     * The most recently added interceptor takes Back first.
     */
    public final ArrayList<PrerollDialogFragment> _backButtonInterceptors = new ArrayList<>();
    /** The launch's splash ad (a Triton interstitial) while it shows; null once it has closed. */
    public Interstitial _splashAd;
    /**
     * Set once a splash ad starts, so a second config arriving in the same instance (fresh after
     * cached) starts no second ad.
     */
    public boolean _splashAdShown;
    /**
     * Set in onPause while an ad exists; onResume takes it as the ad's screen having been shown
     * and closed.
     */
    private boolean _splashAdLeft;
    /** Android restored this activity's fragments: the next buildScreen keeps them, and onConfigLoaded the client they took. */
    private boolean _restored;
    /**
     * Queued by isSplashAdComplete and run, then cleared, in onResume.
     */
    public final ArrayList<SplashAdListener> _splashAdListeners = new ArrayList<>();

    public WallabyCommonApplication getApp() {
        return (WallabyCommonApplication) getApplication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because super restores fragments whose onAttach may already
        // call getApiOfType or getRegistrationClient, which check this flag.
        _restored = savedInstanceState != null;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);
        _imageLoader = getApp().getImageLoader();
        _sharedPreferences = getSharedPreferences(WallabyCommonApplication.PREFS_SETTINGS, MODE_PRIVATE);
        _menuList = findViewById(R.id.menu_list);
        // The weather card sits at the foot of the menu (buildScreen adds it).
        FrameLayout weatherCard = new FrameLayout(this);
        weatherCard.setId(R.id.menu_weather);
        // Added as a footer that cannot be selected, so menu clicks never land on it.
        _menuList.addFooterView(weatherCard, null, false);
        // The application's stored config, used until onConfigLoaded replaces it.
        _appConfig = getApp().getAppConfig();
        _analyticsUtil = new AnalyticsUtil(this, _appConfig);
        _analyticsUtil.initialize();
        String fragmentClass = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
        // Single-fragment mode: no config request, no buildScreen and no menu contents.
        if (fragmentClass != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ActionBarConfigurator.configureToolbar(this, _toolbar, Insets.NONE, _imageLoader, _sharedPreferences);
            // As AudioFeedActivity does: the hosted screen (a player) gets a client, with no session of its own.
            if (_registrationClient == null) _registrationClient = newRegistrationClient(_appConfig);
            // On re-creation the fragment manager restores the hosted fragment, so adding it again
            // would make a duplicate.
            if (savedInstanceState == null) {
                // The fragment is created from its class name by the FragmentFactory and gets the
                // arguments passed through the intent.
                Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass);
                fragment.setArguments(getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS));
                getSupportFragmentManager().beginTransaction().add(R.id.main_content, fragment).commit();
            }
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, Insets.NONE, _imageLoader, _sharedPreferences);
            loadConfig();
        }
    }

    /**
     * Requests the config, signed with the app's keys. Offline, the cached copy comes back inside
     * the error.
     */
    public void loadConfig() {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is looked up, so a failure is treated as fatal.
            throw new RuntimeException(e);
        }
        AuthRequest.AuthInfo authInfo = new AuthRequest.AuthInfo(getString(R.string.admin_url), getString(R.string.path), Installation.getIdentifier(this),
                getString(R.string.app_name), packageInfo.versionName, getString(R.string.access_key), getString(R.string.secret_key));
        // The useragent format string is filled with brand, app name, package name and version
        // code.
        String userAgent = getString(R.string.useragent, getString(R.string.brand), getString(R.string.app_name), packageInfo.packageName, packageInfo.versionCode);
        AppConfig.AppConfigRequest request = new AppConfig.AppConfigRequest(this::onConfigLoaded, this::onConfigError, authInfo, userAgent);
        // Tagged with this activity so onDestroy's cancelAll(this) drops the request.
        request.setTag(this);
        getRequestQueue().add(request);
    }

    public void onConfigError(VolleyError error) {
        if (error instanceof VolleyErrorWithCachedResponse) {
            // Offline, the cached config inside the error goes down the same path as a fresh one.
            onConfigLoaded((AppConfig) ((VolleyErrorWithCachedResponse) error).response);
            return;
        }
        Log.e(TAG, "Config failed to load", error);
        // Only the error text is shown; nothing retries from here.
        TextView errorText = findViewById(R.id.error_text);
        errorText.setText(R.string.error);
        errorText.setVisibility(View.VISIBLE);
    }

    public void onConfigLoaded(AppConfig appConfig) {
        // The reply may come after the activity is finishing; then nothing is touched.
        if (isFinishing() || isDestroyed()) return;
        _appConfig = appConfig;
        getApp().setAppConfig(appConfig);
        _analyticsUtil.setAppConfig(appConfig);
        findViewById(R.id.error_text).setVisibility(View.GONE);
        AppConfig.Settings settings = appConfig._settings;
        if (settings != null) {
            // Kept so that screens opened without a config (and the next start) look the same.
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            putColor(editor, "main_text", settings.mainText);
            putColor(editor, "header", settings.header);
            putColor(editor, "header_secont", settings.headerSecond);
            editor.putString("logo", settings.logo).putBoolean("tall_header", settings.tallHeader).apply();
            ActionBarConfigurator.configureToolbar(this, _toolbar, Insets.NONE, _imageLoader, settings);
        }
        // A fresh launch always gets a new client; after restore the client that restored
        // fragments already took through getRegistrationClient is kept.
        if (_registrationClient == null || !_restored) _registrationClient = newRegistrationClient(appConfig);
        // Shown once a launch, before the screens that may wait for it are built.
        if (settings != null && !TextUtils.isEmpty(settings.splashAd) && !_splashAdShown) {
            _splashAdShown = true;
            _splashAd = new Interstitial(this);
            _splashAd.h.load(settings.splashAd);
        }
        // A refreshed config arriving after the cached one leaves an open feature screen alone.
        if (_restored || getSupportFragmentManager().getBackStackEntryCount() == 0) buildScreen();
        // Started after buildScreen, so the screens are in place when the session reports back.
        if (_registrationClient != null) _registrationClient.startSession();
    }

    private static void putColor(SharedPreferences.Editor editor, String key, String color) {
        if (color != null) {
            try {
                // Config colors arrive without "#": "FF8800" is stored as "#FF8800"; an unparsable
                // value removes any stored one, and a null value leaves the stored one untouched.
                editor.putInt(key, Color.parseColor("#" + color));
            } catch (IllegalArgumentException e) {
                editor.remove(key);
            }
        }
    }

    /**
     * HOME_SCREEN features in the content area, banners above and below, the BOTTOM_NAV row and
     * the MENU_ITEM list.
     */
    public void buildScreen() {
        // A fresh build pops the whole back stack so the new home screen is not under an old
        // feature screen.
        if (!_restored) getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        placeFirst(ft, R.id.main_content, Feature.DisplayType.HOME_SCREEN);
        placeFirst(ft, R.id.top_banner, Feature.DisplayType.TOP_BANNER);
        placeFirst(ft, R.id.bottom_banner, Feature.DisplayType.BOTTOM_BANNER);
        placeFirst(ft, R.id.bottom_nav, Feature.DisplayType.BOTTOM_NAV);
        // Header color stored by onConfigLoaded; black when none has been stored.
        Integer textColor = _sharedPreferences.contains("header") ? _sharedPreferences.getInt("header", Color.BLACK) : Color.BLACK;
        // Found by tag, so the weather card is added once and kept across rebuilds and restores.
        if (getSupportFragmentManager().findFragmentByTag("weather") == null) {
            Bundle weatherArgs = new Bundle();
            weatherArgs.putInt("com.quavaren.wallaby.TEXT_COLOR", textColor);
            weatherArgs.putBoolean("com.quavaren.wallaby.APP_SETTING_CELSIUS", isDefaultWeatherUnitCelcius());
            WeatherFragment weather = new WeatherFragment();
            weather.setArguments(weatherArgs);
            ft.add(R.id.menu_weather, weather, "weather");
        }
        // Committed at once so the containers are settled before _restored is cleared and the menu
        // adapter is set.
        ft.commitNow();
        // Later builds, and getRegistrationClient, then act as on a fresh launch.
        _restored = false;

        MenuItemAdapter adapter = new MenuItemAdapter(this, textColor, true);
        adapter.addAll(_appConfig.getFeaturesOfDisplayType(Feature.DisplayType.MENU_ITEM));
        _menuList.setAdapter(adapter);
        _menuList.setOnItemClickListener((parent, view, position, id) -> {
            // The menu is hidden before navigating so the opened feature is not covered.
            _menuList.setVisibility(View.GONE);
            onFeatureSelected(adapter.getItem(position));
        });
    }

    /**
     * Puts the first feature of the display type that yields a fragment into the container;
     * features returning null are skipped, and with none the container is left empty after the old
     * fragment is removed.
     */
    private void placeFirst(androidx.fragment.app.FragmentTransaction ft, int containerId, Feature.DisplayType displayType) {
        Fragment existing = getSupportFragmentManager().findFragmentById(containerId);
        // after a turn, the restored screen stays with its own back stack
        if (existing != null && _restored) return;
        if (existing != null) ft.remove(existing);
        for (Feature feature : _appConfig.getFeaturesOfDisplayType(displayType)) {
            Fragment fragment = feature.fragmentForContainer(this, false);
            if (fragment != null) {
                ft.add(containerId, fragment);
                // The home fragment becomes the primary navigation fragment so its child back
                // stack receives Back.
                if (containerId == R.id.main_content) ft.setPrimaryNavigationFragment(fragment);
                return;
            }
        }
    }

    /**
     * A tap on a feature, as ButtonContainerFragment handles its buttons.
     */
    public void onFeatureSelected(Feature feature) {
        logEvent(EventType.BUTTON_CLICK, feature._name);
        // EXTERNAL features and EmptyFeature handle the tap themselves; every other feature's
        // fragment is shown.
        if (feature._detailDisplayType == Feature.DetailDisplayType.EXTERNAL || feature instanceof EmptyFeature) {
            feature.onSelected(this, this);
        } else {
            showFeatureContentFragment(null, feature._detailDisplayType, feature.fragmentForContainer(this, false));
        }
    }

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        showFeatureContentFragment(null, feature._detailDisplayType, fragment);
    }

    @Override
    public void showFeatureContentFragment(Fragment fragment) {
        showFeatureContentFragment(null, Feature.DetailDisplayType.NORMAL, fragment);
    }

    @Override
    public void showFeatureContentFragment(Fragment caller, Feature.DetailDisplayType type, Fragment content) {
        // fragmentForContainer may give null, in which case nothing opens.
        if (content == null) return;
        // The walk starts at the caller itself; the nearest FeatureContainerFragment shows the
        // content inside, and a null caller goes straight to this activity.
        for (Fragment parent = caller; parent != null; parent = parent.getParentFragment()) {
            if (parent instanceof FeatureContainerFragment) {
                ((FeatureContainerFragment) parent).showFeatureContentFragment(content, type);
                return;
            }
        }
        if (type == Feature.DetailDisplayType.FULLSCREEN) {
            // Only the class name and arguments travel, so the new activity creates its own
            // instance and this content object is not used.
            startActivity(FragmentContainerActivity.createIntent(this, content.getClass().getName(), content.getArguments()));
        } else {
            // The content becomes the primary navigation fragment, so Back pops this entry before the
            // child back stack of the home container beneath it.
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, content)
                    .setPrimaryNavigationFragment(content).addToBackStack(null).commit();
        }
    }

    @Override
    public void showFeatureDialogFragment(DialogFragment fragment) {
        fragment.show(getSupportFragmentManager(), fragment.getClass().getSimpleName());
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        // An empty list when no config has been loaded.
        return _appConfig != null ? _appConfig.getFeaturesWithParent(parentId) : new ArrayList<>();
    }

    @Override
    public ArrayList<Feature> getFeaturesOfType() {
        // Audio-player features only, or an empty list with no config.
        return _appConfig != null ? _appConfig.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER) : new ArrayList<>();
    }

    @Override
    public void showHome() {
        _menuList.setVisibility(View.GONE);
        // In single-fragment mode "home" closes this activity; otherwise every back-stack entry is
        // popped back to buildScreen's home.
        if (getIntent().hasExtra(EXTRA_FRAGMENT_CLASS)) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void showMenu() {
        // Toggles the menu between shown and hidden.
        _menuList.setVisibility(_menuList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showActionsDialog() {
        showMenu();
    }

    @Override
    public int getContentAreaHeight() {
        return findViewById(R.id.main_content).getHeight();
    }

    @Override
    public boolean hasPushMessaging() {
        return getApp().getPushMessagingProvider() != PushProvider.NONE;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        return getApp().isPushMessagingEnabled();
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        getApp().setPushMessagingEnabled(enabled);
    }

    @Override
    public Api getApiOfType(ApiType type) {
        // Fragments that Android restores ask while they attach, before onCreate has taken the config.
        return ApiType.getApiOfType(type, _appConfig == null && _restored ? getApp().getAppConfig() : _appConfig, getApp());
    }

    /**
     * @return true when no splash ad shows; otherwise the listener runs once it has closed
     */
    @Override
    public boolean isSplashAdComplete(SplashAdListener listener) {
        // Null means no splash ad was started or it has already closed in onResume.
        if (_splashAd == null) {
            return true;
        }
        // The listener waits for onResume to run it.
        _splashAdListeners.add(listener);
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // the splash ad's screen covers this one
        _splashAdLeft = _splashAd != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A started ad covers the activity, onPause sets _splashAdLeft, and on return the ad is
        // released and the waiting listeners run.
        if (_splashAd != null && _splashAdLeft) {
            unregisterReceiver(_splashAd.g);
            _splashAd = null;
            // Copied and cleared before running, so a listener that asks again gets true at once
            // and the list is not changed while it is iterated.
            ArrayList<SplashAdListener> listeners = new ArrayList<>(_splashAdListeners);
            _splashAdListeners.clear();
            for (SplashAdListener listener : listeners) {
                listener.run();
            }
        }
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        // Fragments that Android restores ask while they attach, before onCreate or onConfigLoaded has made it.
        if (_registrationClient == null && _restored) _registrationClient = newRegistrationClient(getApp().getAppConfig());
        return _registrationClient;
    }

    /**
     * @return a client of the config's registration api for its registration feature, or null when
     * there is no config, api or feature
     */
    private RegistrationClient newRegistrationClient(AppConfig config) {
        RegistrationApi registrationApi = config != null ? config.getRegistrationApi() : null;
        Registration registration = config != null ? config.getRegistrationFeature() : null;
        // Null when the config, its registration api or its registration feature is missing.
        return registrationApi != null && registration != null ? registrationApi.getClient(this, this, registration) : null;
    }

    @Override
    public String getAdvertisingId() {
        return getApp().getAdvertisingId();
    }

    @Override
    public boolean isDefaultWeatherUnitCelcius() {
        // False when no config or settings have been loaded.
        return _appConfig != null && _appConfig._settings != null && _appConfig._settings.celsius;
    }

    @Override
    public void registerMenuChangeListener(BannerAdFragment fragment) {
        _menuChangeListeners.add(fragment);
    }

    @Override
    public void unregisterMenuChangeListener(BannerAdFragment fragment) {
        _menuChangeListeners.remove(fragment);
    }

    @Override
    public void shareItem(Shareable shareable) {
        new ShareUtil(this).shareItem(shareable);
    }

    @Override
    public String getStoreUrl() {
        return _appConfig != null && _appConfig._settings != null ? _appConfig._settings.storeUrl : null;
    }

    @Override
    public void logEvent(EventType type, String... values) {
        // Forwards to the AnalyticsUtil built in onCreate and updated with each new config.
        _analyticsUtil.logEvent(type, values);
    }

    @Override
    public RequestQueue getRequestQueue() {
        return getApp().getRequestQueue();
    }

    @Override
    public ImageLoader getImageLoader() {
        // Fragments that Android restores take it while they attach, before onCreate has set it.
        if (_imageLoader == null) _imageLoader = getApp().getImageLoader();
        return _imageLoader;
    }

    @Override
    public void loginStarted() {
    }

    @Override
    public void loginFinished() {
    }

    /**
     * @param success true when the client asks for its log-in to show now
     */
    @Override
    public void onSessionStarted(boolean success) {
        // The welcome shows only when the client reports success and exists.
        if (success && _registrationClient != null) _registrationClient.showWelcome();
    }

    @Override
    public void onSessionError(String error) {
        Log.w(TAG, "Registration session error: " + error);
    }

    @Override
    public void onUserLevelChanged() {
        // Not while a feature screen is open (the loyalty screen shows the change itself).
        if (_appConfig != null && getSupportFragmentManager().getBackStackEntryCount() == 0) buildScreen();
    }

    @Override
    public void showWebsite(int foregroundColor, int backgroundColor, String url) {
        // The link is passed through the registration client before it opens, when there is one.
        if (_registrationClient != null) url = _registrationClient.processWebLink(url);
        startActivity(FragmentContainerActivity.createIntent(this, WebLinkFragment.class.getName(),
                WebLinkFragment.createArguments(backgroundColor, foregroundColor, url)));
    }

    @Override
    public void startResolutionForResult(Fragment fragment, ResolvableApiException exception, int requestCode) {
        try {
            // Started from the activity; a failure to start is logged and nothing else happens.
            startIntentSenderForResult(exception.getResolution().getIntentSender(), requestCode, null, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Resolution failed", e);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes the activity instead of popping its back stack.
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Order: the newest interceptor, then an open menu, then the registration client, then the
        // default pop.
        if (!_backButtonInterceptors.isEmpty()) {
            _backButtonInterceptors.get(_backButtonInterceptors.size() - 1).onBackButtonIntercepted();
            return;
        }
        if (_menuList.getVisibility() == View.VISIBLE) {
            _menuList.setVisibility(View.GONE);
        } else if (_registrationClient != null && _registrationClient.onBackPressed()) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void addBackButtonInterceptor(PrerollDialogFragment interceptor) {
        _backButtonInterceptors.add(interceptor);
    }

    @Override
    public void removeBackButtonInterceptor(PrerollDialogFragment interceptor) {
        _backButtonInterceptors.remove(interceptor);
    }

    @Override
    protected void onDestroy() {
        // Drops the config request tagged in loadConfig so its reply cannot reach a destroyed
        // activity.
        getRequestQueue().cancelAll(this);
        // Ends the session that onConfigLoaded started.
        if (_registrationClient != null) _registrationClient.endSession();
        if (_splashAd != null) unregisterReceiver(_splashAd.g);
        super.onDestroy();
    }
}
