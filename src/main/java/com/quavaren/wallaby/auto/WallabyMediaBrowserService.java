/*
 * Serves a car media browser: it builds a browse tree of live streams and podcast episodes from a
 * remotely loaded app config, and it starts playback for browse taps and voice searches. onCreate
 * loads the config from cache or network. onResponse turns the config into root menu items and
 * creates one PodcastRequestHandler per podcast; each handler fetches its feed and answers browse
 * requests that were detached while waiting. Media ID prefixes decide which branch of
 * onLoadChildren or the session delegate handles a request. Stream playback may first pass through
 * a preroll, with _streamAfterPreroll holding the stream until a preroll callback or the end of
 * the preroll audio starts it. Download state comes from a bound DownloadService whose listener
 * callbacks keep _activeDownloads current.
 */
package com.quavaren.wallaby.auto;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.collection.SimpleArrayMap;
import androidx.collection.SparseArrayCompat;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ServiceLifecycleDispatcher;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.utils.MediaConstants;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.media.service.MediaSessionDelegate;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.AdvertisingIdInterface;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.DownloadService;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.PrerollManager;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.Installation;
import com.quavaren.wallaby.util.InstreamaticUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own lifecycle owner, config listener, download listener, preroll listener and
 * Instreamatic listener, so callbacks from all of these land on the same object and share its
 * fields.
 */
public class WallabyMediaBrowserService extends MediaBrowserServiceCompat implements LifecycleOwner,
        Response.Listener<AppConfig>, Response.ErrorListener, DownloadService.DownloadServiceListener, PrerollManager.PrerollListener, InstreamaticUtil.InstreamaticListener {
    /**
     * Strips a trailing " on <word>..." phrase from voice queries. Because .* is greedy from the
     * first match, "live on air on Radio" becomes "live". A query with no " on " followed by a
     * word character goes straight to the unstripped search path.
     */
    public static final Pattern PLAY_ON_APP_PATTERN = Pattern.compile("\\son\\s\\w.*$");
    /**
     * Fixed locale for lowercasing in title searches, so case folding does not depend on the
     * device language.
     */
    public static final Locale LOCALE = Locale.US;

    /**
     * Drives getLifecycle. Its onServicePreSuper* calls are made before the matching super call in
     * onCreate, onBind, onStartCommand and onDestroy, so lifecycle events are dispatched in step
     * with the service.
     */
    public final ServiceLifecycleDispatcher lifecycleDispatcher = new ServiceLifecycleDispatcher(this);

    public RequestQueue _requestQueue;
    public ConnectivityManager _connectivityManager;
    public SharedPreferences _sharedPreferences;
    public DownloadManager _downloadManager;
    public DownloadService _downloadService;
    public AppConfig _appConfig;
    /**
     * Stream waiting for its preroll to finish, or null when none is waiting. The next two fields
     * identify the audio preroll file and its confirmation link while that file plays.
     */
    public StreamAndFeature _streamAfterPreroll;
    public String _prerollAudioLink;
    public String _confirmationLink;
    public AnalyticsUtil _analyticsUtil;
    /**
     * Podcast ID whose first episode should play once its feed loads, with 0 meaning nothing is
     * pending. playPodcastEpisode sets it when episodes are not loaded yet. Every play request
     * clears it, and so does the handler that consumes it.
     */
    public int _playPodcastOnLoad = 0;
    /**
     * Raw set of file names currently downloading; episodes whose file is in it are reported as
     * not downloaded. On service connection it is replaced by a set that is also handed to
     * audioManager, so later add and remove calls are seen by both.
     */
    public ArraySet _activeDownloads = new ArraySet(0);

    /**
     * Pairs a stream with the audio player feature that owns it, since both media IDs and playback
     * need the two together.
     */
    public static class StreamAndFeature {
        public final Stream stream;
        public final AudioPlayer feature;

        public StreamAndFeature(Stream stream, AudioPlayer feature) {
            this.stream = stream;
            this.feature = feature;
        }
    }

    /**
     * Playable streams in config order, minus those excluded from Auto; null until a config with
     * streams shown arrives. Index 0 is the default for playAnything and for keyword searches.
     */
    public ArrayList<StreamAndFeature> _streams;
    /**
     * Podcast handlers in config order, plus the same handlers keyed by feature ID for media ID
     * lookups. createPodcastHandlers rebuilds both collections together.
     */
    public ArrayList<PodcastRequestHandler> _podcastHandlers;
    public SparseArrayCompat<PodcastRequestHandler> _podcastHandlerMap;
    /**
     * Children for the root node and for the podcast menu node. _rootChildren stays null until a
     * config or a config error is handled, and while it is null, root requests are parked in
     * _rootResults.
     */
    public List<MediaBrowserCompat.MediaItem> _rootChildren;
    public List<MediaBrowserCompat.MediaItem> _podcastRootChildren;
    /**
     * The detached root requests waiting for the config.
     */
    public final ArrayList<Result<List<MediaBrowserCompat.MediaItem>>> _rootResults = new ArrayList<>();
    /**
     * Created on the first Instreamatic preroll, reused for later ones, and released in onDestroy.
     */
    public InstreamaticUtil instreamaticUtil;
    public final MediaSessionDelegate _mediaSessionDelegate = new WallabyMediaSessionDelegate();
    /**
     * Same root for every client; its ID is the one onLoadChildren matches to return
     * _rootChildren.
     */
    public final BrowserRoot _browserRoot = new BrowserRoot("wallaby.root", null);
    public AudioManager audioManager;

    /**
     * On connect, seeds the active downloads from the keys of the service's progress map. It
     * registers this service as a listener at most once, so a reconnect does not double the
     * download callbacks.
     */
    public final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            _downloadService = binder.downloadService;
            // Snapshot of the downloads the service currently has in progress.
            ArraySet tempArraySet = new ArraySet(new ArrayList(_downloadService._percents.keySet()));
            // Both fields share one set, so the audio manager sees downloads that start or end
            // later.
            _activeDownloads = tempArraySet;
            audioManager.activeDownloads = tempArraySet;

            ArrayList<DownloadService.DownloadServiceListener> listeners = _downloadService._listeners;
            if (!listeners.contains(WallabyMediaBrowserService.this)) {
                listeners.add(WallabyMediaBrowserService.this);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; _activeDownloads keeps its last contents.
            _downloadService = null;
        }
    };

    @NonNull
    @Override
    public final Lifecycle getLifecycle() {
        return lifecycleDispatcher.getLifecycle();
    }

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        // Dispatches the lifecycle start event before the browser service binds.
        lifecycleDispatcher.onServicePreSuperOnBind();
        return super.onBind(intent);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public final void onCreate() {
        // Sets up playback, downloads, connectivity and the config load. The config arrives either
        // synchronously from the cache or later through onResponse or onErrorResponse, and browse
        // requests that arrive before it are parked.
        Log.d("WallabyMediaBrowserService", "onCreate");
        lifecycleDispatcher.onServicePreSuperOnCreate();
        super.onCreate();
        // The AudioManager subclass adds two hooks: onConnected publishes the media session token
        // to the browser service and caches the advertising ID, and onPlaybackStateChanged hands
        // over from the preroll audio to the held stream.
        audioManager = new AudioManager(this, this, false) {
            @Override
            public final void onConnected() {
                MediaServiceController controller = audioManager.mediaServiceController;
                MediaSessionCompat.Token token = controller != null ? controller._mediaController.getSessionToken() : null;
                // Skipped while the controller or its token is missing, so no null token is ever
                // published.
                if (token != null) {
                    setSessionToken(token);
                }
                // Null when the application does not implement AdvertisingIdInterface.
                advertisingId = getApplication() instanceof AdvertisingIdInterface
                        ? ((AdvertisingIdInterface) getApplication()).getAdvertisingId() : null;
            }

            @Override
            public final void onPlaybackStateChanged(int state) {
                // A stop counts as the end of the preroll only when a stream is waiting and the
                // current URL is the preroll file. Then the link is confirmed, both preroll fields
                // are cleared, and the stream plays with usePreroll false so it is not prerolled
                // again.
                if (state == PlaybackStateCompat.STATE_STOPPED) {
                    if (_streamAfterPreroll != null && _prerollAudioLink != null
                            && _prerollAudioLink.equals(audioManager.getStreamUrl())) {
                        PrerollManager.confirm(_confirmationLink, _requestQueue);
                        _confirmationLink = null;
                        _prerollAudioLink = null;
                        WallabyMediaBrowserService.this.playStream(_streamAfterPreroll, false);
                    }
                }
            }
        };
        // The same delegate is set on the audio manager and, when already bound, on the media
        // service, so session commands reach WallabyMediaSessionDelegate.
        audioManager.mediaSessionDelegate = _mediaSessionDelegate;
        MediaService.LocalBinder mediaServiceBinder = audioManager.mediaServiceBinder;
        if (mediaServiceBinder != null) {
            mediaServiceBinder.mediaService._mediaSessionDelegate = _mediaSessionDelegate;
        }

        _downloadManager = DownloadManager.getInstance(this);
        _connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        _sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        _analyticsUtil = new AnalyticsUtil(this);

        // Binding creates the download service if needed. The connection callback fills
        // _downloadService later, so it stays null for the rest of onCreate.
        bindService(new Intent(this, DownloadService.class), _downloadServiceConnection, BIND_AUTO_CREATE);

        // From API 33 the receiver must declare its export status, and it is registered as not
        // exported. Older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(_autoStatusReceiver,
                    new IntentFilter("com.google.android.gms.car.media.STATUS"),
                    RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(_autoStatusReceiver, new IntentFilter("com.google.android.gms.car.media.STATUS"));
        }

        // The application must implement VolleyProvider; the cast fails otherwise.
        _requestQueue = ((VolleyProvider)getApplication()).getRequestQueue();
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package is not expected to fail, so the checked exception
            // is rethrown unchecked.
            throw new RuntimeException(e);
        }
        AuthRequest.AuthInfo authInfo = new AuthRequest.AuthInfo(getString(R.string.admin_url), getString(R.string.path), Installation.getIdentifier(this),
                getString(R.string.app_name), packageInfo.versionName, getString(R.string.access_key), getString(R.string.secret_key));
        String userAgent = getString(R.string.useragent, getString(R.string.brand), getString(R.string.useragent_app_name), packageInfo.packageName, packageInfo.versionCode);
        AppConfig.AppConfigRequest request = new AppConfig.AppConfigRequest(this, this, authInfo, userAgent);
        // A cached config is applied at once by calling onResponse directly. Only when there is
        // none is the request queued, tagged with this service so that cancelAll(this) in
        // onDestroy stops it.
        AppConfig appConfig = request.loadFromCache(_requestQueue.getCache());
        if (appConfig == null) {
            request.setTag(this);
            _requestQueue.add(request);
        } else {
            onResponse(appConfig);
        }
    }

    @Override
    public final void onDestroy() {
        // Teardown reverses onCreate. It unregisters the receiver, cancels every request tagged
        // with this service (the config request and the feed requests), unbinds and drops the
        // download listener, then releases Instreamatic. The destroyed event is logged only when
        // analytics have a config.
        Log.d("WallabyMediaBrowserService", "onDestroy");
        lifecycleDispatcher.onServicePreSuperOnDestroy();
        super.onDestroy();
        if (_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_DESTROYED);
        }
        unregisterReceiver(_autoStatusReceiver);
        _requestQueue.cancelAll(this);
        unbindService(_downloadServiceConnection);
        if (_downloadService != null) {
            _downloadService._listeners.remove(this);
            _downloadService = null;
        }
        if (instreamaticUtil != null) {
            instreamaticUtil.onDestroy();
        }
    }

    @Override
    public final BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Logs the caller and returns the shared root without checking the client package or UID.
        Log.d("WallabyMediaBrowserService", "onGetRoot: " + clientPackageName + " (" + clientUid + ")");
        return _browserRoot;
    }

    @Override
    public final void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Routes by parent ID prefix. Each branch either sends a result now or detaches it and
        // stores it, so that a later callback can send it.
        Log.d("WallabyMediaBrowserService", "onLoadChildren: " + parentId);
        // The root waits for the config: its result is detached and later answered by
        // sendRootResultIfWaiting.
        if (parentId.equals("wallaby.root")) {
            if (_rootChildren != null) {
                result.sendResult(_rootChildren);
            } else {
                result.detach();
                _rootResults.add(result);
            }
        } else if (parentId.equals("wallaby.menu.stream")) {
            // Stream images are shown only when every level of the settings chain exists and the
            // flag is set.
            boolean showImages = _appConfig != null && _appConfig._settings != null
                    && _appConfig._settings.auto != null && _appConfig._settings.auto._showStreamImages;
            ArrayList<MediaBrowserCompat.MediaItem> children = new ArrayList<>(_streams != null ? _streams.size() : 0);
            // Uses an empty list when streams were never built, so a missing config yields an
            // empty stream menu.
            for (StreamAndFeature item : _streams != null ? _streams : Collections.<StreamAndFeature>emptyList()) {
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(AudioManager.mediaIdForStream(item.feature, item.stream));
                builder.setTitle(item.stream._name);
                if (showImages && item.stream._imageLink != null) {
                    builder.setIconUri(Uri.parse(item.stream._imageLink));
                }

                children.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
            result.sendResult(children);
        } else if (parentId.equals("wallaby.menu.podcast")) {
            result.sendResult(_podcastRootChildren);
        } else if (parentId.startsWith("wallaby.menu.custom.")) {
            List<MediaBrowserCompat.MediaItem> children = Collections.emptyList();
            try {
                // The suffix is the index of a top-level custom menu item. For example,
                // "wallaby.menu.custom.2" lists the sub-items of item 2. A non-numeric suffix
                // falls to the catch below and sends an empty list.
                int index = Integer.parseInt(parentId.substring("wallaby.menu.custom.".length()));
                AutoSettings autoSettings = _appConfig != null && _appConfig._settings != null ? _appConfig._settings.auto : null;
                ArrayList<AutoSettings.PodcastMenuItem> podcastMenuItems = autoSettings != null ? autoSettings._podcastMenuItems : null;
                if (podcastMenuItems != null && index < podcastMenuItems.size()) {
                    ArrayList<AutoSettings.PodcastMenuItem> subItems = podcastMenuItems.get(index)._podcastMenuItems;
                    if (subItems != null) {
                        boolean showImages = _appConfig != null && _appConfig._settings != null
                                && _appConfig._settings.auto != null && _appConfig._settings.auto._showPodcastImages;
                        children = new ArrayList<>(subItems.size());
                        for (AutoSettings.PodcastMenuItem item : subItems) {
                            // Nested menus are not shown at this level. Only podcast items that
                            // have a handler become browsable podcast entries.
                            if (!"menu".equals(item._type)) {
                                PodcastRequestHandler handler = _podcastHandlerMap.get(item._featureId);
                                if (handler != null) {
                                    children.add(mediaItemForPodcast(handler._podcast, showImages));
                                }
                            }
                        }
                    }
                } else {
                    Log.w("WallabyMediaBrowserService", "Invalid index for podcast menu item: " + index + " from " + (podcastMenuItems == null ? "null" : podcastMenuItems.size()));
                }
            } catch (NumberFormatException e) {
                Log.w("WallabyMediaBrowserService", "NumberFormatException getting podcast menu index from " + parentId);
            }
            result.sendResult(children);
        } else if (parentId.startsWith("wallaby.podcast.")) {
            // The code treats a negative ID as an unparseable media ID and answers with an empty
            // list.
            int featureId = AudioManager.podcastIdFromMediaId(parentId);
            if (featureId < 0) {
                result.sendResult(Collections.emptyList());
                return;
            }
            // The handler map may not exist yet if no podcast handlers were created.
            PodcastRequestHandler handler = _podcastHandlerMap != null ? _podcastHandlerMap.get(featureId) : null;
            if (handler == null) {
                Log.w("WallabyMediaBrowserService", "No matching podcast for " + parentId);
                result.sendResult(Collections.emptyList());
                return;
            }
            // When the feed is not loaded yet, the request is detached and parked on the handler,
            // and the handler's onResponse answers it.
            if (handler._mediaItems != null) {
                result.sendResult(handler._mediaItems);
            } else {
                result.detach();
                handler._results.add(result);
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches the lifecycle start event before the default command handling.
        lifecycleDispatcher.onServicePreSuperOnStart();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final void onResponse(@NonNull AppConfig appConfig) {
        // Builds the root menu from the config. It adds a stream menu when streams are enabled and
        // at least one remains, and a podcast entry in automatic or custom mode, then answers
        // parked root requests. Analytics are initialized, and the created event logged, only the
        // first time a config is applied.
        if (!_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.setAppConfig(appConfig);
            _analyticsUtil.initialize();
            _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_CREATED);
        }
        _appConfig = appConfig;
        AutoSettings autoSettings = _appConfig._settings != null ? _appConfig._settings.auto : null;
        if (autoSettings == null) {
            // With no auto settings the root is empty, which still releases waiting root requests
            // below.
            _rootChildren = Collections.emptyList();
        } else {
            // Capacity two: at most one stream menu and one podcast entry.
            _rootChildren = new ArrayList<>(2);

            if (autoSettings._showStreams) {
                ArrayList<StreamAndFeature> streams = new ArrayList<>();
                for (Feature feature : appConfig.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER)) {
                    AudioPlayer playerFeature = (AudioPlayer)feature;
                    for (Stream stream : playerFeature._streams) {
                        // Streams flagged for exclusion from Auto are skipped. If none remain, no
                        // stream menu is added, but _streams is still set to the empty list.
                        if (!stream._excludeFromAuto) {
                            streams.add(new StreamAndFeature(stream, playerFeature));
                        }
                    }
                }
                _streams = streams;
                if (!streams.isEmpty()) {
                    Bundle extras = new Bundle(1);
                    // Content style hint for the playable children, grid or list according to the
                    // streamsGrid setting.
                    extras.putInt(MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_PLAYABLE, autoSettings._streamsGrid ? MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM : MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM);
                    MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                    builder.setMediaId("wallaby.menu.stream");
                    builder.setTitle(autoSettings._streamMenuName);
                    builder.setExtras(extras);
                    MediaDescriptionCompat description = builder.build();
                    _rootChildren.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }
            }

            List<MediaBrowserCompat.MediaItem> podcastRootChildren = Collections.emptyList();

            // Podcasts appear in automatic mode, or in custom mode only when a custom menu list
            // exists. Any other mode leaves the podcast list empty.
            if ("automatic".equals(_appConfig._settings != null ? _appConfig._settings.auto._showPodcastsMode : null)
                    || ("custom".equals(_appConfig._settings != null ? _appConfig._settings.auto._showPodcastsMode : null)
                    && _appConfig._settings != null && _appConfig._settings.auto._podcastMenuItems != null)) {

                if (!"custom".equals(autoSettings._showPodcastsMode)) {
                    // Automatic mode: every RSS feature not excluded from Auto gets a handler and
                    // a browsable entry, in config order.
                    createPodcastHandlers(appConfig, null/*don't filter*/);
                    int size = _podcastHandlers.size();
                    podcastRootChildren = new ArrayList<>(size);
                    for (PodcastRequestHandler handler : _podcastHandlers) {
                        podcastRootChildren.add(mediaItemForPodcast(handler._podcast, autoSettings._showPodcastImages));
                    }
                } else {
                    ArrayList<AutoSettings.PodcastMenuItem> menuItems = autoSettings._podcastMenuItems;
                    int size = menuItems != null ? menuItems.size() : 0;
                    if (size > 0) {
                        // Collects the feature IDs named by the custom menu, one level deep:
                        // direct podcast items, plus the podcast items inside each "menu" item.
                        // Menus nested inside menus are not followed.
                        SparseBooleanArray featuresToKeep = new SparseBooleanArray();
                        if (menuItems != null) {
                            for (AutoSettings.PodcastMenuItem item : menuItems) {
                                if ("menu".equals(item._type)) {
                                    ArrayList<AutoSettings.PodcastMenuItem> subItems = item._podcastMenuItems;
                                    if (subItems != null) {
                                        for (AutoSettings.PodcastMenuItem subItem : subItems) {
                                            if (!"menu".equals(subItem._type)) {
                                                featuresToKeep.put(subItem._featureId, true);
                                            }
                                        }
                                    }
                                } else {
                                    featuresToKeep.put(item._featureId, true);
                                }
                            }
                        }
                        // Handlers are created for features in the set or not excluded from Auto,
                        // but only those named by the menu are listed below.
                        createPodcastHandlers(appConfig, featuresToKeep);
                        podcastRootChildren = new ArrayList<>(menuItems.size());
                        // Top-level items keep their order. i is the position in menuItems, not in
                        // podcastRootChildren, so a podcast item skipped for lack of a handler
                        // does not shift the folder IDs; for example, item 3 becomes
                        // "wallaby.menu.custom.3", which onLoadChildren parses back.
                        for (int i=0; i < size; i++) {
                            AutoSettings.PodcastMenuItem menuItem = menuItems.get(i);
                            if (!"menu".equals(menuItem._type)) {
                                PodcastRequestHandler handler = _podcastHandlerMap.get(menuItem._featureId);
                                if (handler != null ) {
                                    podcastRootChildren.add(mediaItemForPodcast(handler._podcast, autoSettings._showPodcastImages));
                                }
                            } else {
                                Bundle extras = new Bundle(1);
                                extras.putInt(MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_BROWSABLE, autoSettings._podcastsGrid ? MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM : MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM);
                                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                                builder.setMediaId("wallaby.menu.custom." + i);
                                builder.setTitle(menuItem._name);
                                builder.setExtras(extras);
                                MediaDescriptionCompat description = builder.build();
                                podcastRootChildren.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                            }
                        }
                    }
                }
            }

            _podcastRootChildren = podcastRootChildren;
            // A single custom menu folder is lifted straight into the root instead of being
            // wrapped in the podcast menu. For example, one "menu" item alone yields the root
            // [stream menu, that folder]. Any other non-empty list, including a single podcast,
            // gets a "wallaby.menu.podcast" folder.
            if (_podcastRootChildren.size() == 1 && Objects.requireNonNull(_podcastRootChildren.get(0).getDescription().getMediaId()).startsWith("wallaby.menu.custom.")) {
                _rootChildren.add(_podcastRootChildren.get(0));
            } else if (!_podcastRootChildren.isEmpty()) {
                Bundle extras = new Bundle(1);
                extras.putInt(MediaConstants.DESCRIPTION_EXTRAS_KEY_CONTENT_STYLE_BROWSABLE, autoSettings._podcastsGrid ? MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM : MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM);
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId("wallaby.menu.podcast");
                builder.setTitle(autoSettings._podcastMenuName);
                builder.setExtras(extras);
                MediaDescriptionCompat description = builder.build();
                _rootChildren.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
        }
        // Runs for every config, including an empty one, so detached root requests are always
        // answered.
        sendRootResultIfWaiting();
    }

    /**
     * A Result may be sent only once, so the list is cleared right after sending.
     */
    public final void sendRootResultIfWaiting() {
        // Each parked root request gets the same _rootChildren list, which both callers set before
        // calling this method.
        Log.d("WallabyMediaBrowserService", "sendRootResultIfWaiting: " + (_rootResults.isEmpty() ? "not waiting" : "was waiting"));
        for (Result<List<MediaBrowserCompat.MediaItem>> rootResult : _rootResults) {
            rootResult.sendResult(_rootChildren);
        }
        _rootResults.clear();
    }

    /**
     * Replaces both handler collections with new handlers for audio RSS features. A feature is
     * kept when includeIds contains its ID or when it is not excluded from Auto. Each handler
     * starts loading its feed as it is constructed, so every call starts fresh requests.
     */
    public final void createPodcastHandlers(AppConfig appConfig, @Nullable SparseBooleanArray includeIds) {
        ArrayList<Feature> features = appConfig.getFeaturesOfType(Feature.FeatureType.RSS_FEED);
        _podcastHandlers = new ArrayList<>(includeIds != null ? includeIds.size() : features.size());
        _podcastHandlerMap = new SparseArrayCompat<>(includeIds != null ? includeIds.size() : features.size());
        for (Feature feature : features) {
            if (feature instanceof AudioRssFeed && (includeIds != null && includeIds.get(feature._id) || !((AudioRssFeed) feature)._excludeFromAuto)) {
                PodcastRequestHandler handler = new PodcastRequestHandler((AudioRssFeed) feature);
                _podcastHandlers.add(handler);
                _podcastHandlerMap.put(feature._id, handler);
            }
        }
    }

    /**
     * Builds a browsable node whose ID, "wallaby.podcast.<id>", leads onLoadChildren to the
     * handler's episodes. The icon is set only when requested and an image link exists.
     */
    public static MediaBrowserCompat.MediaItem mediaItemForPodcast(AudioRssFeed podcast, boolean includeImage) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId("wallaby.podcast." + podcast._id);
        builder.setTitle(podcast._name);
        if (includeImage && podcast._image != null) {
            builder.setIconUri(Uri.parse(podcast._image));
        }

        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Builds a playable episode entry. HTML titles and subtitles are reduced to plain text when
     * the podcast's tag settings say so. The subtitle is the subtitle tag when that tag is shown
     * in lists, else a formatted date when a format exists, else nothing. The icon falls back to
     * the podcast's default image when the episode has none, and the download status extra marks
     * files that are ready offline.
     */
    public static MediaBrowserCompat.MediaItem mediaItemForEpisode(AudioRssFeed podcast, FeedItem episode,
            SimpleDateFormat dateFormat, boolean downloaded) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(AudioManager.mediaIdForPodcast(podcast, episode));
        builder.setTitle(podcast._titleTag.isHtml ? Html.fromHtml(episode._title).toString() : episode._title);
        XmlTagSettings subtitleTag = podcast._subtitleTag;
        if (subtitleTag != null && subtitleTag.isInList) {
            builder.setSubtitle(subtitleTag.isHtml ? Html.fromHtml(episode._subtitle).toString() : episode._subtitle);
        } else if (dateFormat != null) {
            builder.setSubtitle(episode.getDateString(dateFormat));
        }
        if (podcast._imageTag != null && podcast._imageTag.isInList) {
            String imageLink = TextUtils.isEmpty(episode._imageLink) ? podcast._defaultImage : episode._imageLink;
            builder.setIconUri(Uri.parse(imageLink));
        }
        Bundle extras = new Bundle(1);
        extras.putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, downloaded ? MediaDescriptionCompat.STATUS_DOWNLOADED : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);
        builder.setExtras(extras);

        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Logs a bundle as one line, for example "extras,a=1,b=x", or "extras,null" for a null bundle.
     */
    public static void logExtras(Bundle extras) {
        if (extras == null) {
            Log.d("WallabyMediaBrowserService", "extras,null");
        } else {
            StringBuilder sBuilder = new StringBuilder("extras");
            for (String key : extras.keySet()) {
                sBuilder.append(',').append(key).append('=').append(extras.get(key));
            }
            Log.d("WallabyMediaBrowserService", sBuilder.toString());
        }
    }

    /**
     * Does nothing while playing, and resumes when paused. From other states it resumes only when
     * there is something to resume; otherwise it starts the first stream with preroll, or the
     * first episode of the first podcast whose feed has loaded.
     */
    public final void playAnything() {
        if (audioManager.isPlaying()) {
            return;
        }
        if (!audioManager.isPaused()) {
            PlaybackStateCompat playbackState = audioManager.playbackState;
            boolean resume;
            // A null playback state counts as STATE_NONE and falls to the default case, which
            // starts new content.
            switch (playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
                case PlaybackStateCompat.STATE_STOPPED: {
                    // Resume only if the last media is still known, else start the default content
                    resume = false;
                    MediaServiceController controller = audioManager.mediaServiceController;
                    if (controller != null) {
                        PlaybackStateCompat controllerState = controller._mediaController.getPlaybackState();
                        Bundle stateExtras = controllerState != null ? controllerState.getExtras() : null;
                        // A stopped player resumes only if the controller's state extras still
                        // carry a remote or an original URI.
                        if (stateExtras != null) {
                            String uri = stateExtras.getString("remoteUri");
                            if (uri == null) {
                                uri = stateExtras.getString("originalUri");
                            }
                            resume = uri != null;
                        }
                    }
                    break;
                }
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_PLAYING:
                case PlaybackStateCompat.STATE_FAST_FORWARDING:
                case PlaybackStateCompat.STATE_REWINDING:
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                    // Active or transitional states resume the current item through play().
                    resume = true;
                    break;
                default:
                    resume = false;
                    break;
            }
            if (!resume) {
                // Streams take priority over podcasts. Podcasts whose episodes are not loaded yet
                // are skipped, and if none has episodes, nothing plays.
                if (_streams != null && _streams.size() > 0) {
                    playStream(_streams.get(0), true);
                } else if (_podcastHandlers != null && !_podcastHandlers.isEmpty()) {
                    for (PodcastRequestHandler handler : _podcastHandlers) {
                        if (handler._episodes != null && !handler._episodes.isEmpty()) {
                            if (_analyticsUtil.isAppConfigSet()) {
                                _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_PLAY_AUDIO);
                            }
                            audioManager.autoPlay = true;
                            audioManager.playPodcast(handler._podcast, handler._episodes.get(0), handler._episodes);
                            break; // first podcast with a loaded episode
                        }
                    }
                }
                return;
            }
        }
        audioManager.play();
    }

    /**
     * Returns a media ID for a voice query, checking streams, then podcast names, then episode
     * titles, case-insensitively in LOCALE. A name that contains the query returns at once; a
     * query that contains a name only becomes the fallback, and the first such name wins. For
     * "jazz", stream "Smooth Jazz" returns immediately. For "play smooth jazz now", that stream is
     * only kept as the fallback, used if no later name contains the query. An empty or null query
     * returns null.
     */
    public final String searchForTitle(String query) {
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        String queryLower = query.toLowerCase(LOCALE);
        String searchMediaId = null;
        if (_streams != null) {
            for (StreamAndFeature item : _streams) {
                String longNameLower = item.stream._name.toLowerCase(LOCALE);
                Log.d("WallabyMediaBrowserService", "searchForTitle checking stream " + longNameLower);
                if (longNameLower.contains(queryLower)) {
                    return AudioManager.mediaIdForStream(item.feature, item.stream);
                }
                if (searchMediaId == null && queryLower.contains(longNameLower)) {
                    searchMediaId = AudioManager.mediaIdForStream(item.feature, item.stream);
                }
            }
        }
        if (_podcastHandlers != null) {
            for (PodcastRequestHandler handler : _podcastHandlers) {
                AudioRssFeed podcast = handler._podcast;
                String longNameLower = podcast._name.toLowerCase(LOCALE);
                Log.d("WallabyMediaBrowserService", "searchForTitle checking podcast " + longNameLower);
                // A podcast match resolves to the podcast's first episode and needs loaded
                // episodes; a podcast whose feed has not loaded is passed over.
                if (longNameLower.contains(queryLower) && handler._episodes != null && !handler._episodes.isEmpty()) {
                    return AudioManager.mediaIdForPodcast(podcast, handler._episodes.get(0));
                }
                if (searchMediaId == null && queryLower.contains(longNameLower) && handler._episodes != null && !handler._episodes.isEmpty()) {
                    searchMediaId = AudioManager.mediaIdForPodcast(podcast, handler._episodes.get(0));
                }
            }
            // Episode titles are searched only after no podcast name contained the query. HTML
            // titles are reduced to text before comparing.
            for (PodcastRequestHandler handler : _podcastHandlers) {
                String title;
                boolean titleIsHtml = handler._podcast._titleTag.isHtml;
                if (handler._episodes != null && !handler._episodes.isEmpty()) {
                    for (FeedItem episode : handler._episodes) {
                        if (titleIsHtml) {
                            title = HtmlCompat.fromHtml(episode._title, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
                        } else {
                            title = episode._title;
                        }
                        String longNameLower = title.toLowerCase(LOCALE);
                        Log.d("WallabyMediaBrowserService", "searchForTitle checking episode " + longNameLower);
                        if (longNameLower.contains(queryLower)) {
                            return AudioManager.mediaIdForPodcast(handler._podcast, episode);
                        }
                        if (searchMediaId == null && queryLower.contains(longNameLower)) {
                            searchMediaId = AudioManager.mediaIdForPodcast(handler._podcast, episode);
                        }
                    }
                }
            }
        }
        return searchMediaId;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        AppConfig response = null;
        if (error instanceof VolleyErrorWithCachedResponse) {
            response = (AppConfig) ((VolleyErrorWithCachedResponse) error).response;
            error = (VolleyError) error.getCause();
        }
        // -1 when no network response is attached to the error.
        int statusCode = error != null && error.networkResponse != null ? error.networkResponse.statusCode : -1;
        if (response != null) {
            if (error != null) {
                Log.w("WallabyMediaBrowserService", "onErrorResponse with cached data " + error.getClass().getSimpleName() + " (" + statusCode + "): " + error.getMessage(), error);
            }
            onResponse(response);
        } else {
            if (error != null) {
                Log.e("WallabyMediaBrowserService", "onErrorResponse with no cached data " + error.getClass().getSimpleName() + " (" + statusCode + "): " + error.getMessage(), error);
            }
            _rootChildren = Collections.emptyList();
            sendRootResultIfWaiting();
        }
    }

    @Override
    public final void onFileProgressUpdate(int percent, String filename) {

    }

    @Override
    public final void onFileDownloadStarted(String filename) {
        // Keeps _activeDownloads in step with the service, so that episode lists built later treat
        // in-progress files as not downloaded. Completion and cancellation both remove the name.
        _activeDownloads.add(filename);
    }

    @Override
    public final void onFileDownloadComplete(String filename) {
        _activeDownloads.remove(filename);
    }

    @Override
    public final void onFileDownloadCanceled(String filename) {
        _activeDownloads.remove(filename);
    }

    /**
     * Owns one podcast's feed. It loads episodes from cache or network, turns them into media
     * items, and answers the browse requests parked in _results once those items exist.
     * _positionsByFilename maps each finished download's file name to its index in _episodes and
     * _mediaItems.
     */
    public class PodcastRequestHandler implements Response.Listener<List<FeedItem>>, Response.ErrorListener{
        public final AudioRssFeed _podcast;
        public List<FeedItem> _episodes;
        public ArrayList<MediaBrowserCompat.MediaItem> _mediaItems;
        public final ArrayList<Result<List<MediaBrowserCompat.MediaItem>>> _results = new ArrayList<>();
        public final SimpleArrayMap<String, Integer> _positionsByFilename = new SimpleArrayMap<>();
        public final SimpleDateFormat _dateFormat;
        public Request<?> _request;

        /**
         * Date subtitles need a date tag that is shown in lists and has a valid pattern. An
         * invalid pattern is logged and leaves the format null.
         */
        public PodcastRequestHandler(AudioRssFeed podcast) {
            _podcast = podcast;
            SimpleDateFormat dateFormat = null;
            XmlTagSettings dateTagSettings = podcast._dateTag;
            if (dateTagSettings != null) {
                String pattern = dateTagSettings.outputFormat;
                if (dateTagSettings.isInList) {
                    try {
                        dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                    } catch (IllegalArgumentException e) {
                        Log.w("WallabyMediaBrowserService", "Invalid date pattern: " + pattern, e);
                    }
                }
            }
            _dateFormat = dateFormat;

            // A cached feed builds items at once. Without one, a request for the absolute value of
            // _limit items is queued, so a _limit of -20 asks for 20.
            _episodes = podcast.getCachedList(true);

            if (_episodes == null) {
                if (_request != null) {
                    _request.cancel();
                }
                _request = podcast.getFeedRequest(Math.abs(podcast._limit), this, this);
                // Tagged with the service, so onDestroy's cancelAll stops it along with the config
                // request.
                _request.setTag(WallabyMediaBrowserService.this);
                _requestQueue.add(_request);
            } else {
                buildMediaAndQueueItems();
            }
        }

        /**
         * Rebuilds _mediaItems from _episodes, one item per episode in the same order. An episode
         * counts as downloaded when the download manager has a record for it and its file is not
         * still downloading; only such files enter _positionsByFilename. The map is added to
         * without being cleared, so onResponse clears it first.
         */
        public final void buildMediaAndQueueItems() {
            int feedItemCount = _episodes.size();
            _mediaItems = new ArrayList<>(feedItemCount);
            for (int j=0; j < feedItemCount; j++) {
                FeedItem item = _episodes.get(j);
                DownloadManager.Download download = _downloadManager.getDownload(item);
                boolean downloaded = download != null && !_activeDownloads.contains(download.fileName);
                _mediaItems.add(mediaItemForEpisode(_podcast, item, _dateFormat, downloaded));

                if (download != null && !_activeDownloads.contains(download.fileName)) {
                    _positionsByFilename.put(download.fileName, j);
                }
            }
        }

        @Override
        public final void onResponse(List<FeedItem> response) {
            _request = null;
            _episodes = response;
            _positionsByFilename.clear();
            buildMediaAndQueueItems();

            ArrayList<DownloadManager.Download> podcastDownloads = _downloadManager.getDownloadsForPodcast(_podcast);
            Iterator<DownloadManager.Download> it = podcastDownloads.iterator();
            while (it.hasNext()) {
                DownloadManager.Download download = it.next();
                // Drops downloads still in progress and those already matched to a feed entry,
                // leaving only downloaded files with no entry in the feed.
                if (_activeDownloads.contains(download.fileName) || _positionsByFilename.containsKey(download.fileName)) {
                    it.remove();
                }
            }
            // Appended downloads take indexes after the feed: a 10-episode feed plus two such
            // downloads gives them indexes 10 and 11. The add calls change the response list
            // itself, since _episodes is that same list.
            int newIndex = _episodes.size(); // Append new items to end of list.
            for (DownloadManager.Download item : podcastDownloads) {
                FeedItem episode = item.episode;
                _episodes.add(episode);
                _mediaItems.add(mediaItemForEpisode(_podcast, episode, _dateFormat, true));
                _positionsByFilename.put(item.fileName, newIndex++);
            }

            // Every parked browse request gets the same list. The list of requests is then
            // cleared, because a Result can be sent only once.
            for (Result<List<MediaBrowserCompat.MediaItem>> result : _results) {
                result.sendResult(_mediaItems);
            }
            _results.clear();

            // A play queued by playPodcastEpisode before the feed loaded now starts this podcast's
            // first episode, not the episode originally asked for. Because response is _episodes,
            // appended downloads count too, so a failed feed with downloads still plays one.
            if (_playPodcastOnLoad == _podcast._id) {
                _playPodcastOnLoad = 0;
                if (response != null && !response.isEmpty()) {
                    playPodcastEpisode(this, AudioManager.mediaIdForPodcast(_podcast, response.get(0)));
                }
            }

        }

        @Override
        public final void onErrorResponse(VolleyError error) {
            _request = null;
            List<FeedItem> feedItems = null;
            if (error instanceof VolleyErrorWithCachedResponse) {
                try {
                    //noinspection unchecked
                    feedItems = (List<FeedItem>) ((VolleyErrorWithCachedResponse) error).response;
                    onResponse(feedItems);
                    return;
                } catch (ClassCastException e) {
                    Log.w("WallabyMediaBrowserService", "cached data was not of correct type: " + e.getMessage(), e);
                }
                error = (VolleyError) error.getCause();
            }
            if (error != null) {
                Log.w("WallabyMediaBrowserService", "Error loading feed: " + error.getMessage(), error);
            }
            onResponse(new ArrayList<>(0));
        }
    }

    public final void playStream(StreamAndFeature streamAndFeature, boolean usePreroll) {
        // With usePreroll and a supported preroll (type 1 with an audio link and no video link, or
        // type 8), the stream is held in _streamAfterPreroll, and PrerollManager calls back one of
        // the play*Preroll methods. Type 8 first needs an InstreamaticUtil, which is created once
        // and reused. Otherwise the stream plays now.
        Stream stream = streamAndFeature.stream;
        if (usePreroll && stream._preroll != null
                && ((stream._preroll._type == 1 && !TextUtils.isEmpty(stream._preroll._audioLink)
                    && TextUtils.isEmpty(stream._preroll._videoLink)) || stream._preroll._type == 8)) {
            if (stream._preroll._type == 8) {
                if (instreamaticUtil == null) {
                    instreamaticUtil = new InstreamaticUtil(this, false, this);
                }
                instreamaticUtil.setSettings(stream._preroll._instreamaticSettings);
            }
            _streamAfterPreroll = streamAndFeature;
            PrerollManager.doPreroll(stream._preroll, _requestQueue, this);
        } else {
            _streamAfterPreroll = null;
            // High bandwidth is used only on an unmetered, connected network that is Wi-Fi, WiMAX,
            // Ethernet, or a mobile network of one of the subtypes listed below; any other case
            // stays low.
            boolean useHighBandwidth = false;
            boolean isMeteredNetwork = _connectivityManager.isActiveNetworkMetered();
            if (!isMeteredNetwork) {
                NetworkInfo activeNetworkInfo = _connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    switch (activeNetworkInfo.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_WIMAX:
                        case ConnectivityManager.TYPE_ETHERNET:
                            useHighBandwidth = true;
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            switch (activeNetworkInfo.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                    useHighBandwidth = true;
                                    break;
                            }
                    }
                }
            }
            // The stored quality must be the name of an enum constant, since valueOf throws for
            // any other string. The default applies when nothing is stored.
            AudioPlayer.StreamQuality streamQuality = AudioPlayer.StreamQuality.valueOf(_sharedPreferences.getString("com.quavaren.wallaby.STREAM_QUALITY", AudioPlayer.StreamQuality.DEFAULT.name()));

            if (_analyticsUtil.isAppConfigSet()) {
                _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_PLAY_STREAM);
                // The network label follows only the metered flag, so any metered network is
                // logged as mobile data.
                _analyticsUtil.logEvent(EventTrackerInterface.EventType.STREAM_START, stream._name, isMeteredNetwork ? "Mobile Data" : "WiFi");
            }

            audioManager.playStream(streamAndFeature.feature, stream, useHighBandwidth, streamQuality, null);
        }
    }

    @Override
    public final void playNoPreroll() {
        // Shared fallback for the preroll callbacks: plays the held stream with preroll off, and
        // does nothing when no stream is waiting. playStream then clears _streamAfterPreroll.
        if (_streamAfterPreroll != null) {
            playStream(_streamAfterPreroll, false);
        }
    }

    @Override
    public final void playDfpVideoPreroll(String url) {
        // Handled by skipping straight to the stream, as are the other video, Xapp and Triton
        // callbacks below.
        playNoPreroll();
    }

    @Override
    public final void playAudioPreroll(String url, String trackingLink, String confirmationLink, boolean skippable) {
        // An empty URL skips the preroll. Otherwise the ad plays as a file labeled with the
        // stream's name and image, and the URL and confirmation link are kept so
        // onPlaybackStateChanged can recognize its end, confirm it and start the stream.
        if (TextUtils.isEmpty(url)) {
            playNoPreroll();
        } else if (_streamAfterPreroll != null) {
            _prerollAudioLink = url;
            _confirmationLink = confirmationLink;
            audioManager.playFile(Uri.parse(url), _streamAfterPreroll.stream._name, _streamAfterPreroll.stream._imageLink);
        }
    }

    @Override
    public final void playVideoPreroll(String url, String trackingLink) {
        playNoPreroll();
    }

    @Override
    public final void playVideoWithLinkPreroll(String url, String trackingLink, String linkUrl, boolean skippable) {
        playNoPreroll();
    }

    @Override
    public final void playXappPreroll() {
        playNoPreroll();
    }

    @Override
    public final void playTritonInterstitial() {
        playNoPreroll();
    }

    @Override
    public final void playInstreamatic() {
        // Plays the ad through the helper set up in playStream. onInstreamaticComplete then starts
        // the stream whether or not the ad succeeded.
        if (instreamaticUtil != null) {
            instreamaticUtil.playAd();
        } else {
            playNoPreroll();
        }
    }

    @Override
    public final void onInstreamaticComplete(boolean success) {
        Log.d("WallabyMediaBrowserService", "onInstreamaticComplete success = " + success);
        playNoPreroll();
    }

    /**
     * Receives media session commands: browse taps arrive as media IDs and voice requests as
     * search queries, while the prepare and URI callbacks only log.
     */
    public class WallabyMediaSessionDelegate extends MediaSessionDelegate {
        @Override
        public final long getSupportedActions() {
            // Advertises all the listed actions only when the auto_support_prev_next resource is
            // true, and no actions otherwise.
            return getResources().getBoolean(R.bool.auto_support_prev_next)
                    ? PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                    | PlaybackStateCompat.ACTION_PLAY_FROM_URI | PlaybackStateCompat.ACTION_PREPARE
                    | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH | PlaybackStateCompat.ACTION_PREPARE_FROM_URI
                    : 0;
        }

        @Override
        public final void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Clears any pending play-on-load, then either plays a matching stream with preroll or
            // maps an episode ID's podcast ID to its handler. IDs that match nothing are logged or
            // ignored.
            Log.d("WallabyMediaBrowserService", "onPlayFromMediaId: " + mediaId);
            logExtras(extras);
            _playPodcastOnLoad = 0;
            if (mediaId != null) {
                if (mediaId.startsWith("wallaby.stream.")) {
                    // Expects _streams to be set, as it is once a config with streams shown has
                    // been applied.
                    for (StreamAndFeature item : _streams) {
                        if (mediaId.equals(AudioManager.mediaIdForStream(item.feature, item.stream))) {
                            playStream(item, true);
                            break;
                        }
                    }
                } else if (mediaId.startsWith("wallaby.episode.")) {
                    int podcastId = AudioManager.podcastIdFromMediaId(mediaId);
                    _playPodcastOnLoad = 0;
                    PodcastRequestHandler handler = _podcastHandlerMap.get(podcastId);
                    if (handler == null) {
                        Log.w("WallabyMediaBrowserService", "No matching podcast for " + mediaId);
                    } else {
                        playPodcastEpisode(handler, mediaId);
                    }
                }
            }
        }

        @Override
        public final void onPlayFromSearch(String query, Bundle extras) {
            // First tries the query with any " on ..." suffix removed, then falls back to the full
            // query. Each attempt checks, in order: a play-anything request, a title match, the
            // app name, the branded default stream name, and keyword words that start the first
            // stream. If every check fails, an error naming a suggested title is sent to the
            // session.
            _playPodcastOnLoad = 0;
            if (query != null) {
                Matcher matcher = PLAY_ON_APP_PATTERN.matcher(query);
                // Only queries with an " on <word>" phrase get the stripped pass. If that pass
                // finds nothing, control falls through to the full query, so "jazz on Radio" tries
                // "jazz" and then "jazz on Radio".
                if (matcher.find()) {
                    String queryNormalized = matcher.replaceAll("");
                    Log.d("WallabyMediaBrowserService", "onPlayFromSearch queryNormalized: " + queryNormalized);
                    VoiceSearchParams params = new VoiceSearchParams(queryNormalized, extras);
                    Log.d("WallabyMediaBrowserService", "onPlayFromSearch: " + params);
                    logExtras(extras);

                    if (params.isAny) {
                        playAnything();
                        return;
                    }
                    String searchMediaId = searchForTitle(queryNormalized);
                    if (searchMediaId != null) {
                        onPlayFromMediaId(searchMediaId, null);
                        return;
                    }
                    if (!TextUtils.isEmpty(queryNormalized)) {
                        String appName = getString(R.string.app_name).toLowerCase(LOCALE);
                        String queryLower = queryNormalized.toLowerCase(LOCALE);
                        // Either string containing the other counts as a match: with app name "my
                        // station", both "station" and "play my station" start playback.
                        if (appName.contains(queryLower) || queryLower.contains(appName)) {
                            playAnything();
                            return;
                        }
                        if (getResources().getBoolean(R.bool.auto_use_branded_default_stream)) {
                            String defaultStreamName = getString(R.string.auto_default_stream_name).toLowerCase(LOCALE);
                            if (defaultStreamName.contains(queryLower) || queryLower.contains(defaultStreamName)) {
                                playAnything();
                                return;
                            }
                        }
                        if (_streams != null && !_streams.isEmpty()) {
                            // Any random_words entry found anywhere in the query starts the first
                            // stream with preroll.
                            for (String word : getResources().getStringArray(R.array.random_words)) {
                                if (queryLower.contains(word)) {
                                    playStream(_streams.get(0), true);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            VoiceSearchParams params = new VoiceSearchParams(query, extras);
            Log.d("WallabyMediaBrowserService", "onPlayFromSearch: " + params);
            logExtras(extras);

            if (params.isAny) {
                playAnything();
                return;
            }
            String searchMediaId = searchForTitle(query);
            if (searchMediaId != null) {
                onPlayFromMediaId(searchMediaId, null);
                return;
            }
            if (!TextUtils.isEmpty(query)) {
                String appName = getString(R.string.app_name).toLowerCase(LOCALE);
                String queryLower = query.toLowerCase(LOCALE);
                if (appName.contains(queryLower) || queryLower.contains(appName)) {
                    playAnything();
                    return;
                }
                if (getResources().getBoolean(R.bool.auto_use_branded_default_stream)) {
                    String defaultStreamName = getString(R.string.auto_default_stream_name).toLowerCase(LOCALE);
                    if (defaultStreamName.contains(queryLower) || queryLower.contains(defaultStreamName)) {
                        playAnything();
                        return;
                    }
                }
                if (_streams != null && !_streams.isEmpty()) {
                    for (String word : getResources().getStringArray(R.array.random_words)) {
                        if (queryLower.contains(word)) {
                            playStream(_streams.get(0), true);
                            return;
                        }
                    }
                }
            }
            Log.d("WallabyMediaBrowserService", "onPlayFromSearch no matches");
            String defaultName;
            // The suggested name is the branded default stream when that is enabled, else the
            // first stream, else the first podcast, else the app name.
            if (getResources().getBoolean(R.bool.auto_use_branded_default_stream)) {
                defaultName = getString(R.string.auto_default_stream_name);
            } else if (_streams != null && _streams.size() > 0) {
                defaultName = _streams.get(0).stream._name;
            } else if (_podcastHandlers != null && _podcastHandlers.size() > 0) {
                defaultName = _podcastHandlers.get(0)._podcast._name;
            } else {
                defaultName = getString(R.string.app_name);
            }
            String errorMessage = getString(R.string.error_no_media, defaultName);
            MediaServiceController.TransportControls transportControls = audioManager.transportControls;
            // The error reaches the session as a custom command only when transport controls
            // exist; without them nothing is sent.
            if (transportControls != null) {
                Bundle errorBundle = new Bundle(1);
                errorBundle.putString("message", errorMessage);
                transportControls.mediaServiceController._mediaController.sendCommand("com.quavaren.media.service.COMMAND_ERROR", errorBundle, null);
            }
        }

        @Override
        public final void onPrepareFromMediaId(String mediaId, Bundle extras) {
            Log.d("WallabyMediaBrowserService", "onPrepareFromMediaId: " + mediaId);
            logExtras(extras);
        }

        @Override
        public final void onPrepareFromSearch(String query, Bundle extras) {
            VoiceSearchParams params = new VoiceSearchParams(query, extras);
            Log.d("WallabyMediaBrowserService", "onPrepareFromSearch: " + params);
            logExtras(extras);
        }

        @Override
        public final void onPrepareFromUri(Uri uri, Bundle extras) {
            Log.d("WallabyMediaBrowserService", "onPrepareFromUri: " + uri);
            logExtras(extras);
        }

        @Override
        public final void onPlayAnything() {
            Log.d("WallabyMediaBrowserService", "onPlayAnything");
            playAnything();
        }

        @Override
        public final void onPrepareAnything() {
            Log.d("WallabyMediaBrowserService", "onPrepareAnything");
        }

        @Override
        public final void onPlayFromUri(Uri uri, Bundle extras) {
            Log.d("WallabyMediaBrowserService", "onPlayFromUri: " + uri);
            logExtras(extras);
        }
    }

    public final void playPodcastEpisode(PodcastRequestHandler handler, String mediaId) {
        // When episodes are not loaded yet, it records the podcast ID in _playPodcastOnLoad and
        // returns, and the handler's onResponse later plays the first episode. Otherwise it finds
        // the episode by the media link hash in the ID and plays it with the full episode list as
        // the queue.
        List<FeedItem> episodes = handler._episodes;
        AudioRssFeed podcast = handler._podcast;
        if (episodes == null) {
            _playPodcastOnLoad = podcast._id;
            return;
        }
        if (_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_PLAY_AUDIO);
        }
        FeedItem episode = null;
        if (mediaId != null && mediaId.startsWith("wallaby.episode.")) {
            // For example, "wallaby.episode.12.-48213" splits into ["12", "-48213"]. The second
            // part may be negative and is compared with each episode's getMediaLink().hashCode();
            // the first match wins.
            String[] parts = mediaId.substring("wallaby.episode.".length()).split("\\.");
            // podcast ID first, followed by podcast episode's media link hash code
            if (parts.length == 2) {
                try {
                    int hashCode = Integer.parseInt(parts[1]);
                    for (FeedItem item : episodes) {
                        if (hashCode == item.getMediaLink().hashCode()) {
                            episode = item;
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.d("AudioManager", "Failed to get episode ID from media ID: " + mediaId);
                }
            } else {
                Log.d("AudioManager", "Invalid number of parts in podcast episode media ID: " + mediaId);
            }
        }
        // A missing match, including a malformed ID, is only logged; analytics have already
        // counted the play.
        if (episode == null) {
            Log.w("WallabyMediaBrowserService", "No matching episode for " + mediaId);
        } else {
            audioManager.autoPlay = true;
            audioManager.playPodcast(podcast, episode, episodes);
        }
    }

    /**
     * Listens for the car media status broadcast registered in onCreate. The
     * "media_connection_status" extra equal to "media_connected" means connected, and any other or
     * missing value means disconnected. The receiver only logs and reports analytics.
     */
    public final BroadcastReceiver _autoStatusReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            boolean connected = "media_connected".equals(intent.getStringExtra("media_connection_status"));
            Log.d("WallabyMediaBrowserService", "onReceive Auto Status Change: " + (connected ? "connected" : "disconnected"));
            if (_analyticsUtil.isAppConfigSet()) {
                _analyticsUtil.logEvent(connected ? EventTrackerInterface.EventType.ANDROID_AUTO_CONNECTED : EventTrackerInterface.EventType.ANDROID_AUTO_DISCONNECTED);
            }
        }
    };
}
