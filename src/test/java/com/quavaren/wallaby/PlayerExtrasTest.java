/*
 * Robolectric tests that drive the running app through its Quick Links tiles and side menu to
 * exercise the player's extras: favouriting and sharing the playing song, the sleep timer's alarm
 * and notification, album art lookup for the player and the media session, recently played lists
 * from the local store and from Triton history, and the store's filtering rules. Most tests go
 * through play. It clears both SongManager singletons, starts the stub server and a MediaService
 * controller, and launches MainCommonActivity. It then opens a tile, waits for the player to
 * connect, presses play and skips the sign-up prompt. The started service is kept in _service so
 * that tearDown can destroy it.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.NetworkResponse;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonParser;
import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaDevice;
import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.quavaren.wallaby.feature.SleepTimer;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The player's extras: sleep timer, favourites, share, recently played, album art.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaDevice.LinkedSession.class, MediaDevice.LinkedController.class, MediaDevice.LinkedTransportControls.class})
public class PlayerExtrasTest {
    // Set only by play. It stays null in tests that never call play, and one test sets it to null
    // after destroying the service itself.
    private ServiceController<MediaService> _service;

    @After
    public void tearDown() {
        // The null check covers tests with no service and the test that has already destroyed its
        // service, so destroy is never called twice on the same controller.
        if (_service != null) _service.destroy();
    }

    // Depth-first search that returns the first fragment matching the predicate. Each fragment is
    // tested before its own children are searched, and null is returned when nothing in the tree
    // matches.
    private static Fragment find(FragmentManager manager, Predicate<Fragment> which) {
        for (Fragment f : manager.getFragments()) {
            if (which.test(f)) return f;
            // Children are searched only for added fragments, because androidx's
            // getChildFragmentManager throws for a fragment that has no host yet.
            Fragment found = f.isAdded() ? find(f.getChildFragmentManager(), which) : null;
            if (found != null) return found;
        }
        return null;
    }

    // Players are told apart by their feature id, so the tile's own player is found even when
    // other fragments sit in the tree. The tests pass 800 for Player Extras and 810 for Now and
    // Recent.
    private static AudioPlayerFragment findPlayer(FragmentManager manager, int id) {
        return (AudioPlayerFragment) find(manager, f -> f instanceof AudioPlayerFragment && ((AudioPlayerFragment) f)._feature._id == id);
    }

    /** The "Player Extras" player opened from its Quick Links tile, playing. */
    private AudioPlayerFragment playExtras() {
        // Feature id 800 is the player that the Player Extras tile opens.
        return play("Player Extras", 800);
    }

    /** Opens the Quick Links tile. */
    private static void open(MainCommonActivity activity, String tile) {
        // The tile's label may not be drawn yet when the activity is set up, so the search waits
        // for it. The click then goes to the label's grandparent view, not to the text itself.
        View decor = activity.getWindow().getDecorView();
        AppRunner.waitFor(() -> AppRunner.find(decor, tile) != null);
        ((View) AppRunner.find(decor, tile).getParent().getParent()).performClick();
    }

    /** The player opened from its Quick Links tile, playing. */
    private AudioPlayerFragment play(String tile, int id) {
        // Both SongManager singletons, the app's and the media service's, are cleared so that
        // favourites and playlists from an earlier test are read fresh from storage.
        SongManager.__instance = null;
        com.quavaren.media.service.SongManager.__instance = null;
        AppRunner.server();
        _service = MediaDevice.service();
        MainCommonActivity activity = start();
        open(activity, tile);
        // Waits until the player fragment exists and its audioManager reports connected to the
        // service. Only then is play pressed.
        AppRunner.waitFor(() -> findPlayer(activity.getSupportFragmentManager(), id) != null
                && findPlayer(activity.getSupportFragmentManager(), id).audioManager.connected);
        AudioPlayerFragment player = findPlayer(activity.getSupportFragmentManager(), id);
        player._playButton.performClick();
        // the first play asks to sign up; skip
        AppRunner.waitFor(() -> find(activity.getSupportFragmentManager(), f -> f instanceof AlertDialogFragment) != null);
        ((DialogFragment) find(activity.getSupportFragmentManager(), f -> f instanceof AlertDialogFragment)).getDialog().findViewById(android.R.id.button2).performClick();
        // Play counts as done once a song has arrived in _lastSong and the audio manager is
        // playing. The tests read _lastSong straight away.
        AppRunner.waitFor(() -> player._lastSong != null && player.audioManager.isPlaying());
        return player;
    }

    @Test
    public void favouriteThePlayingSongAcrossARestartThenUnfavouriteIt() {
        // Favourites the playing song, then checks the button state, the last Firebase event and
        // the stored favourites. The second click undoes each of these.
        AudioPlayerFragment player = playExtras();
        MainCommonActivity activity = (MainCommonActivity) player.requireActivity();
        Song song = player._lastSong;
        // The same list object is read after each click, so its last element is the event that
        // click logged.
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(activity).loggedEvents;
        player._favoriteButton.performClick();
        assertTrue(player._favoriteButton.isSelected());
        assertEquals(activity.getString(R.string.analytics_fb_player_favorited), events.get(events.size() - 1).first);
        // The event's parameters, turned into a string, must mention the feature's title, Wallaby
        // Extra.
        assertTrue(events.get(events.size() - 1).second.toString().contains("Wallaby Extra"));
        // Clearing the singleton makes getInstance build a new SongManager that reads favourites
        // from storage, as after a restart.
        SongManager.__instance = null;
        assertTrue(SongManager.getInstance(activity).getFavorites().contains(song));

        player._favoriteButton.performClick();
        assertFalse(player._favoriteButton.isSelected());
        assertEquals(activity.getString(R.string.analytics_fb_player_unfavorited), events.get(events.size() - 1).first);
        SongManager.__instance = null;
        // After unfavouriting, the reloaded favourites are checked for being empty, not just for
        // lacking this song.
        assertTrue(SongManager.getInstance(activity).getFavorites().isEmpty());
    }

    @Test
    public void shareThePlayingSong() {
        AudioPlayerFragment player = playExtras();
        MainCommonActivity activity = (MainCommonActivity) player.requireActivity();
        player._shareButton.performClick();
        // The share button starts a chooser, and the real share intent travels inside the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must contain "title - artist" for the playing song and a link that
        // includes data/page.html. The text itself is the failure message.
        assertTrue(text, text.contains(player._lastSong._title + " - " + player._lastSong._artistName) && text.contains("data/page.html"));
    }

    // Runs the activity through create, start and resume, then waits until _appConfig has loaded
    // before handing it back.
    private static MainCommonActivity start() {
        AppRunner.server();
        MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        AppRunner.waitFor(() -> activity._appConfig != null);
        return activity;
    }

    /** Delivers the sleep timer's alarm, which must be armed. */
    private static void tick(Context context) {
        // Checking for an armed alarm first proves that the timer scheduled itself. The broadcast
        // is then sent by hand, because Robolectric's AlarmManager only records alarms. Idling the
        // main looper runs the receiver.
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getNextScheduledAlarm() != null);
        context.sendBroadcast(new Intent(context, SleepTimerReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the stored expiry to now plus delta, as if the time had passed. */
    private static void expireAt(SharedPreferences prefs, long delta) {
        // The expiry is rewritten directly in the settings preferences. commit is synchronous, so
        // the next tick reads the new value.
        prefs.edit().putLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", System.currentTimeMillis() + delta).commit();
    }

    @Test
    public void sleepTimerFromTheMenuShowsTimeLeftAndStopsTheStreamAtExpiry() throws Exception {
        MainCommonActivity activity = start();
        activity.showMenu();
        ListView menu = activity.findViewById(R.id.menu_list);
        // The menu adapter holds Feature objects. The loop clicks the first one named Sleep Timer.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("Sleep Timer".equals(((Feature) menu.getAdapter().getItem(i))._name)) {
                menu.performItemClick(null, i, i);
                break;
            }
        }
        // The dialog is a top-level fragment of the activity, so a plain stream over getFragments
        // finds it.
        AppRunner.waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SleepTimerDialogFragment));
        SleepTimerDialogFragment dialog = (SleepTimerDialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SleepTimerDialogFragment).findFirst().get();
        // Row 1 stores setting 1, and the first tick below expects 14 or 15 minutes left. So that
        // row is the fifteen-minute choice, and 0 is the value that expiry and cancel reset it to.
        dialog._listView.performItemClick(null, 1, 1);
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", 0));

        // The first tick comes before expiry and posts the countdown notification under id 932.
        tick(activity);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(932);
        String text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Either 14 or 15 minutes is accepted, since time passes between arming the timer and the
        // tick, and the remaining minutes may round down.
        assertTrue(text, text.matches("Playback stops in 1[45] minutes"));
        assertTrue(manager.getNotificationChannel(activity.getString(R.string.notification_channel_sleep_timer_id)) != null);
        // Tapping the notification opens SleepTimerActivity.
        assertEquals(SleepTimerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Moving the expiry 500 ms into the past stays within the 2 s limit shown in the next
        // test, so this tick stops playback.
        expireAt(prefs, -500);
        tick(activity);
        assertNull(shadowOf(manager).getNotification(932));
        // Expiry removes the notification and resets the setting to 0. The -1 default proves that
        // the key is still written, not removed.
        assertEquals(0, prefs.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", -1));
        // Playback is stopped by starting MediaService with ACTION_STOP, which the shadow
        // application records as a started service.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaService.ACTION_STOP, stop.getAction());
    }

    @Test
    public void sleepTimerCancelFromTheNotificationAndALateAlarmStopNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Setting 2 is armed straight through SleepTimer, without the menu or an activity.
        SleepTimer.setSleepTimer(context, prefs, 2);
        tick(context);
        Notification notification = shadowOf(manager).getNotification(932);
        // The notification's first action is sent as its PendingIntent would be, then the looper
        // is idled so the receiver runs.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(932));
        assertEquals(0, prefs.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", -1));

        // an alarm that fires over 2 s after expiry removes the notification but leaves the stream
        SleepTimer.setSleepTimer(context, prefs, 1);
        tick(context);
        // An expiry 5000 ms in the past is beyond the 2 s limit, so this tick only clears the
        // notification.
        expireAt(prefs, -5000);
        tick(context);
        assertNull(shadowOf(manager).getNotification(932));
        // Null means no service start was recorded by either tick, so the stream is left alone.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    // Maps each stub stream song title to the name of its art on the stub server.
    private static final Map<String, String> ART = Map.of("First Song", "first", "Second Song", "second", "Third Song", "quiet");

    // Builds the expected art URL. For example, art("first", "600x600") gives the server's base
    // URL followed by player/art/first/600x600bb.png.
    private static String art(String name, String size) {
        return AppRunner.server().baseUrl() + "player/art/" + name + "/" + size + "bb.png";
    }

    // Returns the list only once its adapter exists, so that waitFor conditions can treat null as
    // not ready yet.
    private static RecentlyPlayedFragment recent(MainCommonActivity activity) {
        RecentlyPlayedFragment list = (RecentlyPlayedFragment) find(activity.getSupportFragmentManager(), f -> f instanceof RecentlyPlayedFragment);
        return list != null && list._adapter != null ? list : null;
    }

    @Test
    public void pullArtFindsEachSongsArtForThePlayerAndTheSession() {
        AudioPlayerFragment player = play("Now and Recent", 810);
        // The player's song must get the 600x600 art found for its title as its image link.
        AppRunner.waitFor(() -> player._lastSong != null && art(ART.get(player._lastSong._title), "600x600").equals(player._lastSong._imageLink));
        MediaSessionCompat session = _service.get()._mediaSession;
        // The media session's metadata must carry the same art, as the display icon URI, for
        // whichever song the service currently holds.
        AppRunner.waitFor(() -> _service.get()._song != null && art(ART.get(_service.get()._song._title), "600x600").equals(
                session.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)));
        // The stored playlist under key 811, the stream the rows below belong to, must also keep
        // the found art link.
        AppRunner.waitFor(() -> player.requireActivity().getSharedPreferences("playlist", Context.MODE_PRIVATE).getString("811", "").contains("600x600bb.png"));
    }

    @Test
    public void theNotificationStaysGoneWhenTheServiceStopsBeforeTheSongsArtArrives() {
        AudioPlayerFragment player = play("Now and Recent", 810);
        MediaSessionCompat session = _service.get()._mediaSession;
        // the notification has just asked for the found art
        AppRunner.waitFor(() -> String.valueOf(session.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)).endsWith("600x600bb.png"));
        NotificationManager manager = (NotificationManager) player.requireActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is destroyed while that art may still be loading. The field is cleared so
        // that tearDown does not destroy it a second time.
        _service.destroy();
        _service = null;
        // Waits three seconds of wall time so that a late art response has time to arrive.
        long until = System.currentTimeMillis() + 3000;
        AppRunner.waitFor(() -> System.currentTimeMillis() > until);
        // Notification id 2 must still be absent after the wait.
        assertNull(shadowOf(manager).getNotification(2));
    }

    @Test
    public void thePlayersRecentlyPlayedButtonListsTheStreamsSongsToFavouriteAndShare() {
        AudioPlayerFragment player = play("Now and Recent", 810);
        MainCommonActivity activity = (MainCommonActivity) player.requireActivity();
        Song song = player._lastSong;
        player._audioPlayer100RecentlyPlayed.performClick();
        // Waits until the adapter holds the playing song, which shows the list has loaded this
        // stream's history.
        AppRunner.waitFor(() -> recent(activity) != null && recent(activity)._adapter.getPosition(song) >= 0);
        RecentlyPlayedFragment list = recent(activity);
        // Every row must belong to stream 811, even though the player's feature id is 810.
        for (int i = 0; i < list._adapter.getCount(); i++) assertEquals(811, list._adapter.getItem(i).getStreamId());
        View row = list._adapter.getView(list._adapter.getPosition(song), null, list.getListView());
        String time = ((TextView) row.findViewById(R.id.song_time)).getText().toString();
        // The age is shown in seconds, for example "12s ago", since the song started moments
        // before.
        assertTrue(time, time.matches("\\d+s ago"));
        row.findViewById(R.id.button_fave).performClick();
        // A favourite made from the row is seen by the SongManager singleton.
        assertTrue(SongManager.getInstance(activity).getFavorites().contains(song));
        row.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("I heard " + song._title + " by " + song._artistName + " on Wallaby Art") && text.contains("data/page.html"));
    }

    @Test
    public void aStoppedStreamsSongsStayInItsRecentlyPlayedList() {
        AudioPlayerFragment player = play("Now and Recent", 810);
        MainCommonActivity activity = (MainCommonActivity) player.requireActivity();
        // Waits until the media service's store holds at least two songs for stream 811, so that
        // there is history before the stream stops.
        AppRunner.waitFor(() -> com.quavaren.media.service.SongManager.getInstance(activity)._playLists.get("811").size() >= 2);
        Song song = player._lastSong;
        // The play button toggles, so this second click stops the stream.
        player._playButton.performClick();
        AppRunner.waitFor(() -> !player.audioManager.isPlaying());
        player._audioPlayer100RecentlyPlayed.performClick();
        // the Triton history's answer, if the list asks for one, has come
        AppRunner.waitFor(() -> recent(activity) != null && (recent(activity).cuePointHistory == null || recent(activity).tritonHistoryTimestamp != 0));
        // The song heard before stopping must still be in the list.
        assertTrue(recent(activity)._adapter.getPosition(song) >= 0);
    }

    @Test
    public void tritonHistoryListsTheMountsTracksWithTheirArtAndAgeFromTheTile() {
        MainCommonActivity activity = start();
        open(activity, "Triton History");
        // Three tracks are listed, but only two art lookups are awaited. Unknown Demo makes no
        // entry in the handler map, and its image link stays empty.
        AppRunner.waitFor(() -> recent(activity) != null && recent(activity)._adapter.getCount() == 3
                && recent(activity).albumArtLinkHandlerMap.size() == 2 && recent(activity).albumArtLinkHandlerMap.values().stream().allMatch(h -> h.complete));
        RecentlyPlayedFragment list = recent(activity);
        String[] titles = {"Midnight Run", "Old Hit", "Unknown Demo"};
        // Expected art per row: Midnight Run keeps a 100x100 link, Old Hit gets 600x600, and
        // Unknown Demo gets an empty string.
        String[] images = {art("midnight", "100x100"), art("oldhit", "600x600"), ""};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((Song) list._adapter.getItem(i))._title);
            assertEquals(images[i], ((Song) list._adapter.getItem(i))._imageLink);
        }
        View row = list._adapter.getView(0, null, list.getListView());
        // The first row's age is shown as "3 minutes ago".
        assertEquals("3 minutes ago", ((TextView) row.findViewById(R.id.song_time)).getText().toString());
        // a mount's suffix picks the history server and is left out of the mount name
        String[][] mounts = {{"X.PreProd", activity.getString(R.string.triton_nowplaying_server_preprod)},
                {"X.other", activity.getString(R.string.triton_nowplaying_server)}};
        for (String[] m : mounts) {
            // cuePointHistory is cleared before each call, so the assertions see the request that
            // this call to loadTritonItems built.
            list.cuePointHistory = null;
            list._feature._tritonMount = m[0];
            list.loadTritonItems(true);
            // For example, X.PreProd gives mount X with the preprod server string, and X.other
            // gives mount X with the default server string.
            assertEquals("X", list.cuePointHistory.c);
            assertEquals(m[1], list.cuePointHistory.a);
        }
    }

    // Runs AlbumArtLinkRequest's parser on a hand-built JSON body of search results and returns
    // its chosen link. The listeners are empty because no request is ever sent.
    private static String artFor(String artist, String title, String results) {
        AlbumArtLinkRequest request = new AlbumArtLinkRequest(new Song(0, artist, title, "S"), r -> { }, e -> { });
        return request.parseNetworkResponse(new NetworkResponse(("{'results': [" + results + "]}").getBytes(StandardCharsets.UTF_8))).result;
    }

    @Test
    public void albumArtTakesAnExactTitleAlsoWithTheThenATitleSubstringThenTheArtistAlone() {
        // The first result has "The Testers" and a longer track name. The second has a lowercase
        // artist and the bare title only as its censored name.
        String testers = "{'artistName': 'The Testers', 'trackName': 'First Song (Live)', 'artworkUrl100': 'a/100x100.png'},"
                + "{'artistName': 'the testers', 'trackName': 'x', 'trackCensoredName': 'First Song', 'artworkUrl100': 'b/100x100.png'}";
        // "first song" by Testers matches the second result's censored name, ignoring case and
        // "The", so b is chosen. Its 100x100 becomes 600x600.
        assertEquals("b/600x600.png", artFor("Testers", "first song", testers));
        // "First Song (" is contained in the first result's track name, "First Song (Live)", so a
        // is chosen.
        assertEquals("a/600x600.png", artFor("The Testers", "First Song (", testers));
        // No title matches "Other", so the artist alone picks the first result.
        assertEquals("a/600x600.png", artFor("Testers", "Other", testers));
        // An artist found in no result gives an empty string, not null.
        assertEquals("", artFor("Nobody", "First Song", testers));
    }

    @Test
    public void theStoreListSkipsOtherKindsUncountedDropsExpiredAdsAndForOneAdLooksOnlyAtTheNewest() {
        // The media service's store is rebuilt and filled for stream 5. Oldest first, it holds an
        // ad 7200000 ms (two hours) old, song One 60 s old, ad /1/new 30 s old and song Two from
        // now.
        com.quavaren.media.service.SongManager.__instance = null;
        com.quavaren.media.service.SongManager store = com.quavaren.media.service.SongManager.getInstance(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        store.add(new DfpAd("/1/old", "300, 250", null, new Date(now - 7200000), "S", 5));
        store.add(new Song("A", "One", null, new Date(now - 60000), null, 5, "S", null));
        store.add(new DfpAd("/1/new", "320, 50", null, new Date(now - 30000), "S", 5));
        store.add(new Song("A", "Two", null, new Date(now), null, 5, "S", null));
        RecentlyPlayedFragment list = new RecentlyPlayedFragment();
        list._songManager = new SongManager(Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).create().get());
        // Each case pairs feature JSON with the expected titles or ad units. With songs and limit
        // 2 the result is Two,One: ads are skipped and don't use up the limit. With both and
        // ads_expire 60 the two-hour-old ad is dropped. With ads and limit 1, only the newest
        // item, a song, is looked at, so nothing comes back unless keep_ad_around is set.
        String[][] cases = {{"'show_type': 'songs', 'limit': 2", "Two,One"}, {"'show_type': 'both', 'ads_expire': 60", "Two,/1/new,One"},
                {"'show_type': 'ads', 'limit': 1", ""}, {"'show_type': 'ads', 'limit': 1, 'keep_ad_around': true", "/1/new"}};
        for (String[] c : cases) {
            // The feature is rebuilt from JSON for each case with stream_id 5, so the filter reads
            // the items added above.
            list._feature = (RecentlyPlayed) Feature.instantiateFeature(850, "R", Feature.FeatureType.RECENTLY_PLAYED, Feature.DisplayType.MENU_ITEM,
                    null, Collections.emptyList(), null, 1, Feature.DetailDisplayType.NORMAL, 0,
                    JsonParser.parseString("{'stream_id': 5, " + c[0] + "}").getAsJsonObject());
            List<String> got = new ArrayList<>();
            for (PlaylistItem item : list.filterPlaylistItems()) got.add(item instanceof Song ? ((Song) item)._title : ((DfpAd) item)._adUnit);
            // The case's JSON is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], String.join(",", got));
        }
    }
}
