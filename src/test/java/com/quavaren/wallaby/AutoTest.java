/*
 * Drives the Android Auto media browser end to end under Robolectric. Each test connects a
 * MediaBrowserCompat to a newly created WallabyMediaBrowserService and walks its tree by
 * subscribing to parent ids. It then plays items through a MediaControllerCompat built from the
 * browser's session token. Results are read from the MediaService that setUp creates: playing()
 * waits until its extras carry the expected media id, then returns the uri it holds. The stub
 * server and the Volley disk cache are shared by every test, so setUp clears the cache, and
 * tearDown disconnects the browser before destroying the services.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;

import androidx.media.MediaBrowserServiceCompat;

import com.android.volley.Cache;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.quavaren.media.service.MediaDevice;
import com.quavaren.media.service.MediaService;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Android Auto: a MediaBrowserCompat plays the car, connected to WallabyMediaBrowserService, which
 * loads the config from the stub server and plays through MediaService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaDevice.LinkedSession.class, MediaDevice.LinkedController.class, MediaDevice.LinkedTransportControls.class})
public class AutoTest {
    // The MediaService whose _extras and _uri playing() reads; built in setUp and destroyed in
    // tearDown.
    private ServiceController<MediaService> _media;
    // DownloadService that the download test feeds by hand, because Robolectric only records
    // started-service intents and does not deliver them.
    private ServiceController<DownloadService> _downloads;
    // Null until connect() runs; the analytics test destroys and nulls it itself, so tearDown
    // skips it.
    private ServiceController<WallabyMediaBrowserService> _auto;
    // Same lifecycle as _auto: set by connect(), nulled where a test disconnects early.
    private MediaBrowserCompat _browser;

    @Before
    public void setUp() {
        // Gets the stub server before the services are built; its baseUrl also builds the expected
        // urls and ids throughout.
        AppRunner.server();
        _media = MediaDevice.service();
        _downloads = MediaDevice.downloads();
        ((VolleyProvider) RuntimeEnvironment.getApplication()).getRequestQueue().getCache().clear(); // the disk cache outlives a test
    }

    @After
    public void tearDown() {
        // The browser is disconnected before the browser service is destroyed, and both checks
        // skip what a test never connected or already released.
        if (_browser != null) _browser.disconnect();
        if (_auto != null) _auto.destroy();
        _media.destroy();
    }

    /** The car binds the browser service (as the system would) and connects to it. */
    private WallabyMediaBrowserService connect() {
        Application app = RuntimeEnvironment.getApplication();
        _auto = Robolectric.buildService(WallabyMediaBrowserService.class).create();
        ComponentName component = new ComponentName(app, WallabyMediaBrowserService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        // Robolectric cannot resolve bindService on its own, so the shadow application is told to
        // answer this intent with the binder from the created service's onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, _auto.get().onBind(bind));
        _browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        _browser.connect();
        // Connecting is asynchronous, so the service is returned only after the browser reports it
        // is connected.
        AppRunner.waitFor(_browser::isConnected);
        return _auto.get();
    }

    // Subscribes, waits for the first onChildrenLoaded, unsubscribes and returns that first list;
    // any later reload of the same parent is ignored. The list holder exists because the anonymous
    // callback can only write into an effectively final local.
    private List<MediaItem> children(String parentId) {
        List<List<MediaItem>> loaded = new ArrayList<>();
        _browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                loaded.add(children);
            }
        });
        AppRunner.waitFor(() -> !loaded.isEmpty());
        _browser.unsubscribe(parentId);
        return loaded.get(0);
    }

    /** The car's controller of the session the browser hands it. */
    private MediaControllerCompat car() {
        // Needs a connected browser, since the session token comes from the connection; each call
        // builds a new controller on that same session.
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(), _browser.getSessionToken());
    }

    /** Waits until MediaService plays the media id, and gives the uri it plays. */
    private String playing(String mediaId) {
        // Comparing as mediaId.equals(...) tolerates extras that do not yet hold an id, which
        // simply keeps the wait going.
        AppRunner.waitFor(() -> mediaId.equals(_media.get()._extras.getString(MediaService.EXTRA_MEDIA_ID)));
        return _media.get()._uri.toString();
    }

    private static String episode(int podcast, String file) {
        // Example: episode(700, "ep2.mp3") gives "wallaby.episode.700." followed by the
        // String.hashCode of the base url plus "podcasts/ep2.mp3", so ids change if the server's
        // base url does.
        return "wallaby.episode." + podcast + "." + (AppRunner.server().baseUrl() + "podcasts/" + file).hashCode();
    }

    private static String titles(List<MediaItem> items) {
        // Renders each item as title=mediaId joined by ", ", so one string assertion checks
        // titles, ids and their order together.
        return items.stream().map(i -> i.getDescription().getTitle() + "=" + i.getMediaId()).collect(Collectors.joining(", "));
    }

    @Test
    public void browseRootStreamsPodcastsAndEpisodes() {
        connect();
        assertEquals("wallaby.root", _browser.getRoot());
        assertEquals("Radio=wallaby.menu.stream, Shows=wallaby.menu.podcast", titles(children("wallaby.root")));
        String streams = titles(children("wallaby.menu.stream"));
        // Only the first two stream entries are pinned by position; Wallaby Drive must appear
        // somewhere between other entries, and Wallaby Night must be left out of the list.
        assertTrue(streams, streams.startsWith("Wallaby FM=wallaby.stream.200.201, Wallaby Loop=wallaby.stream.200.202, ")
                && streams.contains(", Wallaby Drive=wallaby.stream.900.901, ") && !streams.contains("Wallaby Night"));
        assertEquals("Podcasts=wallaby.podcast.700, Podcast Player=wallaby.podcast.701", titles(children("wallaby.menu.podcast")));
        List<MediaItem> episodes = children("wallaby.podcast.700");
        assertEquals(3, episodes.size());
        MediaDescriptionCompat first = episodes.get(0).getDescription();
        assertEquals("Episode 3: The morning crew", first.getTitle().toString());
        assertEquals("The crew answers your calls.", first.getSubtitle().toString());
        // The download status travels in the description extras, and an episode with no local file
        // reports STATUS_NOT_DOWNLOADED.
        assertEquals(MediaDescriptionCompat.STATUS_NOT_DOWNLOADED, first.getExtras().getLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS));
    }

    @Test
    public void customMenusComeFromTheCachedConfigAndALoneSubmenuJoinsTheRoot() throws Exception {
        // The stub config is read from disk, its base placeholder is filled with the server url,
        // and "automatic" becomes "custom" so that the config asks for custom menus.
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/config.json")), StandardCharsets.UTF_8)
                .replace("{{base}}", AppRunner.server().baseUrl()).replace("\"automatic\"", "\"custom\"");
        Cache.Entry entry = new Cache.Entry();
        entry.data = json.getBytes(StandardCharsets.UTF_8);
        ((VolleyProvider) RuntimeEnvironment.getApplication()).getRequestQueue().getCache()
                .put(AppRunner.server().baseUrl() + "api/v1/config", entry);
        connect();
        // The config's only custom submenu is listed on the root with the id
        // wallaby.menu.custom.0, next to Radio.
        assertEquals("Radio=wallaby.menu.stream, Talk=wallaby.menu.custom.0", titles(children("wallaby.root")));
        assertEquals("Podcast Player=wallaby.podcast.701", titles(children("wallaby.menu.custom.0")));
    }

    @Test
    public void aDownloadedEpisodeShowsAsDownloadedAndPlaysFromItsFile() {
        WallabyMediaBrowserService auto = connect();
        // Loading the root and then podcast 700 fills _podcastHandlerMap with a feed whose
        // episodes exist, which the download below needs.
        children("wallaby.root");
        children("wallaby.podcast.700");
        WallabyMediaBrowserService.PodcastRequestHandler feed = auto._podcastHandlerMap.get(700);
        DownloadManager.Download download = DownloadManager.getInstance(auto).newDownload(feed._podcast, feed._episodes.get(1), null);
        Intent started;
        // Drains every recorded startService intent, handing only those for DownloadService to its
        // onStartCommand and dropping the rest.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(started.getComponent().getClassName())) _downloads.get().onStartCommand(started, 0, 1);
        }
        File file = new File(download.filePath);
        // The download counts as finished once its file exists and its name has left the service's
        // _percents progress map.
        AppRunner.waitFor(() -> file.isFile() && !_downloads.get()._percents.containsKey(download.fileName));
        // A new service instance after reconnecting has to work out each episode's download status
        // again, so this checks status as the car first sees it.
        _browser.disconnect();
        _auto.destroy();
        connect(); // the car comes back
        children("wallaby.root");
        List<MediaItem> episodes = children("wallaby.podcast.700");
        assertEquals(MediaDescriptionCompat.STATUS_NOT_DOWNLOADED, episodes.get(0).getDescription().getExtras().getLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS));
        assertEquals(MediaDescriptionCompat.STATUS_DOWNLOADED, episodes.get(1).getDescription().getExtras().getLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS));
        car().getTransportControls().playFromMediaId(episodes.get(1).getMediaId(), null);
        // A downloaded episode plays from its local file uri, not from the stub server.
        assertEquals(Uri.fromFile(file).toString(), playing(episodes.get(1).getMediaId()));
    }

    @Test
    public void aStreamPlaysAfterItsAudioPreroll() {
        connect();
        children("wallaby.root");
        MediaControllerCompat car = car();
        car.getTransportControls().playFromMediaId("wallaby.stream.900.901", null);
        // Asking for the stream first plays its preroll under its own "wallaby.file." id with the
        // preroll's url.
        assertEquals(AppRunner.server().baseUrl() + "feeds/story.mp3", playing("wallaby.file." + AppRunner.server().baseUrl() + "feeds/story.mp3"));
        car.getTransportControls().seekTo(2900); // the car skips to the preroll's last moment
        // Once the preroll is over, the stream's own id plays with the live url, and the state
        // then has to reach STATE_PLAYING.
        assertEquals(AppRunner.server().baseUrl() + "stream/live", playing("wallaby.stream.900.901"));
        AppRunner.waitFor(() -> car.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void anEpisodeAskedForBeforeItsFeedLoadsPlaysTheFeedsFirstOnceItLoads() {
        connect();
        MediaControllerCompat car = car();
        // asked for as soon as the root shows, while the feeds still load
        _browser.subscribe("wallaby.root", new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                car.getTransportControls().playFromMediaId(episode(701, "ep2.mp3"), null);
            }
        });
        // The first episode to play is ep3, not the ep2 asked for; asking for ep2 again after the
        // feed has loaded then plays ep2.
        assertEquals(AppRunner.server().baseUrl() + "podcasts/ep3.mp3", playing(episode(701, "ep3.mp3")));
        car.getTransportControls().playFromMediaId(episode(701, "ep2.mp3"), null);
        assertEquals(AppRunner.server().baseUrl() + "podcasts/ep2.mp3", playing(episode(701, "ep2.mp3")));
        AppRunner.waitFor(() -> car.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void voiceSearchPlaysAnythingAStreamAPodcastAnEpisodeOrSaysNothingMatched() {
        WallabyMediaBrowserService auto = connect();
        children("wallaby.root");
        // Search covers episodes, so every podcast handler must have its episode list before the
        // queries start.
        AppRunner.waitFor(() -> auto._podcastHandlers.stream().allMatch(h -> h._episodes != null));
        MediaControllerCompat.TransportControls car = car().getTransportControls();
        // Each query is checked by the media id that ends up playing: the empty query gives the
        // first stream, a stream name, a podcast name and a phrase matched to an episode.
        car.playFromSearch("", null);
        playing("wallaby.stream.200.201");
        car.playFromSearch("wallaby loop", null);
        playing("wallaby.stream.200.202");
        car.playFromSearch("Podcast Player", null);
        playing(episode(701, "ep3.mp3"));
        car.playFromSearch("local music on Wallaby", null);
        playing(episode(700, "ep2.mp3"));
        car.playFromSearch("zydeco", null);
        // A query that matches nothing puts the session into STATE_ERROR with a spoken-style hint
        // as its error message.
        AppRunner.waitFor(() -> car().getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR);
        assertEquals("Nothing by that name here. Try asking for Wallaby FM.", car().getPlaybackState().getErrorMessage().toString());
    }

    @Test
    public void androidAutoEventsReachAnalytics() {
        connect();
        children("wallaby.root");
        Application app = RuntimeEnvironment.getApplication();
        // Simulates the car's connection status broadcast; the disconnect broadcast below ends the
        // session.
        app.sendBroadcast(new Intent("com.google.android.gms.car.media.STATUS").putExtra("media_connection_status", "media_connected"));
        car().getTransportControls().playFromMediaId("wallaby.stream.200.201", null);
        playing("wallaby.stream.200.201");
        // The episode id can only be resolved after feed 700's episodes have loaded.
        AppRunner.waitFor(() -> _auto.get()._podcastHandlerMap.get(700)._episodes != null);
        car().getTransportControls().playFromMediaId(episode(700, "ep1.mp3"), null);
        playing(episode(700, "ep1.mp3"));
        app.sendBroadcast(new Intent("com.google.android.gms.car.media.STATUS").putExtra("media_connection_status", "media_disconnected"));
        // A wait whose condition already holds, used as a pause so the disconnect broadcast is
        // handled before the service is torn down.
        AppRunner.waitFor(() -> true);
        // The browser and service are released here, not in tearDown, so auto_destroyed is already
        // logged when the events are read; nulling them stops tearDown from releasing them again.
        _browser.disconnect();
        _browser = null;
        _auto.destroy();
        _auto = null;
        // Each logged event is a pair whose first is its name; only the auto_ and stream_start
        // names are kept, so other events cannot upset the expected order.
        List<String> names = FirebaseAnalytics.getInstance(app).loggedEvents.stream().map(e -> e.first)
                .filter(n -> n.startsWith("auto_") || n.startsWith("stream_start")).collect(Collectors.toList());
        assertEquals("[auto_created, auto_connected, auto_play_stream, stream_start_Wallaby_FM, auto_play_audio, auto_disconnected, auto_destroyed]",
                names.toString());
    }
}
