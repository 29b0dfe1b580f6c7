package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quavaren.media.service.MediaDevice;
import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;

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
    private ServiceController<MediaService> _media;
    private ServiceController<DownloadService> _downloads;
    private ServiceController<WallabyMediaBrowserService> _auto;
    private MediaBrowserCompat _browser;

    @Before
    public void setUp() {
        AppRunner.server();
        _media = MediaDevice.service();
        Application app = RuntimeEnvironment.getApplication();
        _downloads = Robolectric.buildService(DownloadService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
                new ComponentName(app, DownloadService.class), _downloads.get().onBind(null));
        DownloadManager.__instance = null;
    }

    @After
    public void tearDown() {
        if (_browser != null) _browser.disconnect();
        if (_auto != null) _auto.destroy();
        _media.destroy();
    }

    /** The car binds the browser service (as the system would) and connects to it. */
    private WallabyMediaBrowserService connect() {
        Application app = RuntimeEnvironment.getApplication();
        _auto = Robolectric.buildService(WallabyMediaBrowserService.class).create();
        ComponentName component = new ComponentName(app, WallabyMediaBrowserService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                _auto.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        _browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        _browser.connect();
        AppRunner.waitFor(_browser::isConnected);
        return _auto.get();
    }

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

    private static String titles(List<MediaItem> items) {
        return items.stream().map(i -> i.getDescription().getTitle() + "=" + i.getMediaId()).collect(Collectors.joining(", "));
    }

    @Test
    public void browseRootStreamsPodcastsAndEpisodes() {
        connect();
        assertEquals("wallaby.root", _browser.getRoot());
        assertEquals("Radio=wallaby.menu.stream, Shows=wallaby.menu.podcast", titles(children("wallaby.root")));
        assertEquals("Wallaby FM=wallaby.stream.200.201, Wallaby Loop=wallaby.stream.200.202, "
                + "Wallaby Extra=wallaby.stream.800.801, Wallaby Drive=wallaby.stream.900.901", titles(children("wallaby.menu.stream")));
        assertEquals("Podcasts=wallaby.podcast.700, Podcast Player=wallaby.podcast.701", titles(children("wallaby.menu.podcast")));
        List<MediaItem> episodes = children("wallaby.podcast.700");
        assertEquals(3, episodes.size());
        MediaDescriptionCompat first = episodes.get(0).getDescription();
        assertEquals("Episode 3: The morning crew", first.getTitle().toString());
        assertEquals("The crew answers your calls.", first.getSubtitle().toString());
        assertEquals(MediaDescriptionCompat.STATUS_NOT_DOWNLOADED, first.getExtras().getLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS));
    }
}
