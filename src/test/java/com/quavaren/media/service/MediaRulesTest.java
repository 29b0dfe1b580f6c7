/*
 * Each test drives one piece of code directly with hand-made input and checks the values that come
 * out. The inputs are raw and title text for parseMetadata, a SongManager fed 32 songs, Stream
 * objects parsed from JSON, and a data source opened on a StubServer on a free port. The playlist
 * test reads back through a second SongManager on the same application, so it depends on the first
 * manager having saved its lists.
 */
package com.quavaren.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonParser;
import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.stubserver.StubServer;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.data.StreamLocationParameters;
import com.quavaren.wallaby.feature.AudioPlayer.StreamQuality;
import com.quavaren.wallaby.util.AudioManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the player and the media service rest on: the ICY metadata split, the playlist store,
 * the choice of stream url, and the stub's playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    private static Song song(String raw, String title, String delimiter, boolean artistFirst) {
        // The stream id 7 and name FM are fixed so that each test can check they are copied onto
        // the result. The cast assumes the text is neither an ad nor empty.
        return (Song) MediaService.parseMetadata(raw, title, delimiter, artistFirst, 7, "FM");
    }

    @Test
    public void metadataSplitsIntoArtistAndTitle() {
        // The expected artist keeps its own hyphen, so the split on the delimiter is not made at
        // the first "-" in the text.
        Song s = song("StreamTitle='Jay-Z - Big Pimpin';", "Jay-Z - Big Pimpin", "-", true);
        assertEquals("Jay-Z", s._artistName);
        assertEquals("Big Pimpin", s._title);
        assertEquals(7, s._streamId);
        assertEquals("FM", s._streamName);
        // With artistFirst false the order flips: the text before "|" is the title and the text
        // after it is the artist.
        s = song("", "Song Name|Band", "|", false);
        assertEquals("Band", s._artistName);
        assertEquals("Song Name", s._title);
        // no delimiter in the text, or none configured: the whole text is the title
        s = song("", "Station ID", "-", true);
        assertEquals("", s._artistName);
        assertEquals("Station ID", s._title);
        assertEquals("A - B", song("", "A - B", "", true)._title);
        // An empty StreamTitle together with an empty title gives null rather than an empty Song.
        assertNull(MediaService.parseMetadata("StreamTitle='';", "", "-", true, 7, "FM"));
    }

    @Test
    public void aDfpTagInTheMetadataIsAnAd() {
        // The title argument is null here, so only the raw text is parsed. The ad unit, the text
        // inside the size brackets and the first cart value come from the defineSlot and
        // setTargeting calls.
        DfpAd ad = (DfpAd) MediaService.parseMetadata(
                "StreamTitle='googletag.defineSlot('/1/radio', [320, 50]).setTargeting('cart', ['12'])';", null, "-", true, 7, "FM");
        assertEquals("/1/radio", ad._adUnit);
        assertEquals("320, 50", ad._size);
        assertEquals("12", ad._cart);
        // Without setTargeting the cart is null. This raw text also has no StreamTitle wrapper
        // around it.
        assertNull(((DfpAd) MediaService.parseMetadata("googletag.defineSlot('/1/x', [300, 250])", "x", "-", true, 7, "FM"))._cart);
    }

    @Test
    public void thePlaylistStoreKeepsTheNewest25NewestFirst() {
        Application app = RuntimeEnvironment.getApplication();
        List<Uri> changed = new ArrayList<>();
        // Only the playlist-changed action with the quavaren-playlist scheme matches, so changed
        // gathers the data Uri of each notice.
        IntentFilter filter = new IntentFilter("com.quavaren.media.ACTION_PLAYLIST_CHANGED");
        filter.addDataScheme("quavaren-playlist");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed.add(intent.getData());
            }
        }, filter);
        SongManager manager = new SongManager(app);
        for (int i = 0; i < 30; i++) {
            // Stream 5 gets play times from 0 s to 29 s. Keeping the newest 25 should leave Song 5
            // to Song 29.
            manager.add(new Song("Artist", "Song " + i, null, new Date(1000L * i), null, 5, "FM", null));
        }
        // This second Song 29 has a later time. The list still ends at Song 5 with Song 29 first,
        // so the duplicate replaced the old entry rather than pushing Song 5 out.
        manager.add(new Song("Artist", "Song 29", null, new Date(40000), null, 5, "FM", null));
        // This song is expected in the list keyed Loop, apart from stream 5's list.
        manager.add(new Song(0, "Other", "Song", "Loop"));
        // Notices arrive through the main looper, so it is idled before counting. The test expects
        // 31 notices for the 32 add calls, the first for stream 5 and the last for Loop.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<PlaylistItem> list = manager._playLists.get("5");
        assertEquals(25, list.size());
        assertEquals("Song 29", ((Song) list.get(0))._title);
        assertEquals("Song 5", ((Song) list.get(24))._title);
        assertEquals(1, manager._playLists.get("Loop").size());
        assertEquals(31, changed.size());
        assertEquals("quavaren-playlist:5", changed.get(0).toString());
        assertEquals("quavaren-playlist:Loop", changed.get(30).toString());
        // read back from the preferences in the same order
        List<PlaylistItem> reloaded = new SongManager(app)._playLists.get("5");
        // A fresh manager over the same app must return the same items in the same order, with the
        // 25th play time unchanged.
        assertEquals(list, reloaded);
        assertEquals(list.get(24).getPlayedAt(), reloaded.get(24).getPlayedAt());
    }

    @Test
    public void theStreamUrlFollowsQualityAndNetwork() {
        Stream all = new Stream(JsonParser.parseString("{\"id\": 1, \"stream_hq\": \"http://h/mp3\", \"stream_lq\": \"http://h/mp3lo\","
                + " \"stream_aac_hq\": \"http://h/aac\", \"stream_aac_lq\": \"http://h/aaclo\"}").getAsJsonObject());
        // With all four urls present the AAC pair is chosen. DEFAULT takes the high url when the
        // second argument is true and the low one when it is false, while HIGH and LOW ignore that
        // argument.
        assertEquals("http://h/aac", AudioManager.streamUrl(all, true, StreamQuality.DEFAULT));
        assertEquals("http://h/aaclo", AudioManager.streamUrl(all, false, StreamQuality.DEFAULT));
        assertEquals("http://h/aac", AudioManager.streamUrl(all, false, StreamQuality.HIGH));
        assertEquals("http://h/aaclo", AudioManager.streamUrl(all, true, StreamQuality.LOW));
        Stream mp3 = new Stream(JsonParser.parseString("{\"id\": 2, \"stream_hq\": \"http://h/mp3\"}").getAsJsonObject());
        // When stream_hq is the only url, it is returned even for LOW.
        assertEquals("http://h/mp3", AudioManager.streamUrl(mp3, false, StreamQuality.LOW));

        // A bare owner whose registry is never moved, which is just enough to build an
        // AudioManager.
        LifecycleOwner owner = new LifecycleOwner() {
            final LifecycleRegistry _registry = new LifecycleRegistry(this);

            @Override
            public Lifecycle getLifecycle() {
                return _registry;
            }
        };
        AudioManager audioManager = new AudioManager(RuntimeEnvironment.getApplication(), owner, true);
        StreamLocationParameters here = new StreamLocationParameters("la", "lo", new LatLng(1.5, -2));
        // The two named parameters are appended with the coordinates printed as doubles, so -2
        // becomes -2.0.
        assertEquals("http://h/mp3lo?la=1.5&lo=-2.0", here.appendTo("http://h/mp3lo"));
        // With location parameters, only the url that carries them matches, while the bare url
        // does not. Without parameters the AAC low url matches, and the mp3-only stream doesn't
        // match an AAC url.
        assertTrue(audioManager.isMatchingStream(all, "http://h/mp3lo?la=1.5&lo=-2.0", here));
        assertFalse(audioManager.isMatchingStream(all, "http://h/mp3lo", here));
        assertTrue(audioManager.isMatchingStream(all, "http://h/aaclo", null));
        assertFalse(audioManager.isMatchingStream(mp3, "http://h/aac", null));
    }

    @Test
    public void anM3uServedAsPlainTextIsKnownByItsExtension() throws Exception {
        StubServer server = new StubServer(0, "k", "s");
        server.start();
        try {
            OkHttpClient client = new OkHttpClient();
            HttpDataSource source = new PlaylistHttpDataSourceFactory(client, "ua",
                    new OkHttpDataSource.Factory(client).setUserAgent("ua")).createDataSource();
            source.open(new DataSpec(Uri.parse(server.baseUrl() + "stream/station.m3u")));
            byte[] head = new byte[2];
            // read must return exactly 2 here. getUri then shows that the source moved from the
            // .m3u url to the entry listed inside it.
            assertEquals(2, source.read(head, 0, 2));
            assertEquals(server.baseUrl() + "stream/live", String.valueOf(source.getUri()));
            source.close();
            // an MP3 frame's sync word: the playlist resolved to the audio
            assertEquals((byte) 0xFF, head[0]);
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
