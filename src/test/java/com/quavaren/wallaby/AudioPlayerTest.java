/*
 * Tests the live radio player under Robolectric, with MediaDevice shadows linking the media
 * session and controller. Each test starts the stub server and gets MediaService from
 * MediaDevice.service(). openPlayer reaches the player from the home screen, and playerOf opens an
 * AudioPlayer feature built from JSON on its own in FragmentContainerActivity. The tests then
 * press buttons and wait on the player's text, the service's playback state, notifications,
 * broadcasts and analytics hits.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaDevice;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.SongManager;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.util.NowPlayingBroadcast;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The live radio player opened from its feature on the home screen, playing the stub server's
 * ICY stream through MediaService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaDevice.LinkedSession.class, MediaDevice.LinkedController.class, MediaDevice.LinkedTransportControls.class})
public class AudioPlayerTest {
    // Set by each test that starts the service and destroyed in tearDown, so a running service is
    // not carried into the next test.
    private ServiceController<MediaService> _service;
    // Set only by openPlayer; player() and the tests that read it need openPlayer to have run
    // first.
    private MainCommonActivity _activity;

    @After
    public void tearDown() {
        // Tests that fail before creating the service leave this null.
        if (_service != null) _service.destroy();
    }

    // Order: server, media service, then the home activity; the player is returned only once its
    // audio manager reports connected.
    private AudioPlayerFragment openPlayer() {
        AppRunner.server();
        _service = MediaDevice.service();
        _activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        // The "Listen Live" label appearing means the home screen has loaded its features.
        AppRunner.waitFor(() -> AppRunner.find(_activity.getWindow().getDecorView(), "Listen Live") != null);
        _activity._registrationClient = null; // no play-limit prompt before the stream (RegistrationTest covers those)
        ((View) AppRunner.find(_activity.getWindow().getDecorView(), "Listen Live").getParent().getParent()).performClick();
        // player() is checked for null first because the fragment does not exist until the click
        // has been handled.
        AppRunner.waitFor(() -> player() != null && player().audioManager.connected);
        return player();
    }

    private AudioPlayerFragment player() {
        // The fragment in main_content is cast to ScrollingContainerFragment; the player is looked
        // up among its child fragments and is null until it has been added.
        ScrollingContainerFragment home = (ScrollingContainerFragment) _activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        return (AudioPlayerFragment) home.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AudioPlayerFragment).findFirst().orElse(null);
    }

    private static String shown(AudioPlayerFragment player) {
        return player._displayTextView.getText().toString();
    }

    /**
     * Waits until the screen shows each of the parts (the song shows as "artist - title" or, when
     * the playing state comes after it, as the by-line).
     */
    private void waitShown(AudioPlayerFragment player, String... parts) {
        try {
            // The lambda runs again on every poll, so shown(player) reads the current text each
            // time.
            AppRunner.waitFor(() -> java.util.Arrays.stream(parts).allMatch(shown(player)::contains));
        } catch (AssertionError e) {
            // The timeout is rethrown with the text on screen and the service's playback state, to
            // show where playback stopped.
            throw new AssertionError("shown: " + shown(player) + ", service state " + _service.get().getState());
        }
    }

    @Test
    public void openThePlayerFromItsFeature() {
        AudioPlayerFragment player = openPlayer();
        // Before playback the line is the stream name followed by ": tap play", in white text.
        assertEquals("Wallaby FM: tap play", shown(player));
        assertEquals(0xFFFFFFFF, player._displayTextView.getCurrentTextColor());
        assertEquals(View.VISIBLE, player._audioPlayer10PlayButtonBackground.getVisibility());
        // buttons: select stream, mute, info; the fourth slot is hidden
        assertEquals(_activity.getString(R.string.select_stream_subheading), player._button1Container.getChildAt(0).getContentDescription());
        assertEquals(_activity.getString(R.string.info_button_content_description), player._button3Container.getChildAt(0).getContentDescription());
        assertEquals(View.GONE, player._button4Container.getVisibility());
        // The second button container holds mute; clicking it selects the button and mutes the
        // music stream in the AudioManager.
        View mute = player._button2Container.getChildAt(0);
        mute.performClick();
        assertTrue(mute.isSelected());
        assertTrue(((android.media.AudioManager) _activity.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(android.media.AudioManager.STREAM_MUSIC));
    }

    /** Opens the feature's player alone in its container activity, connected to the media service. */
    static AudioPlayerFragment playerOf(AudioPlayer feature) {
        // Only the arguments of the feature's fragment are used; the container activity builds its
        // own AudioPlayerFragment from them.
        Intent intent = FragmentContainerActivity.createIntent(RuntimeEnvironment.getApplication(),
                AudioPlayerFragment.class.getName(), feature.fragmentForContainer(null, false).getArguments());
        MainCommonActivity activity = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        AudioPlayerFragment player = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Unlike openPlayer, this does not wait for a home screen, only for the media service
        // connection.
        AppRunner.waitFor(() -> player.audioManager.connected);
        return player;
    }

    @Test
    public void everyPlayerSizeOpensItsLayout() {
        AppRunner.server();
        _service = MediaDevice.service();
        // One pass per PlayerSize ordinal, each with its own feature id (300 + size), two streams
        // and five button types, so each layout is built with every option set.
        for (int size = 0; size < AudioPlayer.PlayerSize.values().length; size++) {
            JsonObject settings = JsonParser.parseString("{\"player_size\": " + size + ", \"favorite\": true, \"share\": true,"
                    + " \"embed_ads\": true, \"play_background_color\": \"FFB300\", \"buttons\": [{\"type\": 1}, {\"type\": 3},"
                    + " {\"type\": 4}, {\"type\": 2}, {\"type\": 5}], \"streams\": [{\"id\": 1, \"name\": \"A\", \"image\": \"x.png\","
                    + " \"stop_display\": \"stopped\"}, {\"id\": 2, \"name\": \"B\"}]}").getAsJsonObject();
            AudioPlayer feature = new AudioPlayer(300 + size, "P", Feature.DisplayType.HOME_SCREEN, null, null, null, 0,
                    Feature.DetailDisplayType.NORMAL, 0, settings);
            AudioPlayerFragment player = playerOf(feature);
            // The first stream's stop_display "stopped" replaces the default text; the size name
            // labels any failure.
            assertEquals(feature._playerSize.name(), "stopped", shown(player));
            View view = player._playButton;
            // Walks up the parent chain until it reaches the fragment's root view or leaves the
            // hierarchy; null means the play button is not inside the player.
            while (view != null && view != player.getView()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            assertTrue(feature._playerSize.name() + ": the play button is on the player", view != null);
        }
    }

    @Test
    public void aStreamThatAsksForTheLocationPlaysWithoutItWhenLocationIsOff() {
        // With location turned off, a stream that asks for it by passive pass must still play.
        shadowOf(ToolsTest.device(43.04, -87.91)).setLocationEnabled(false);
        AppRunner.server();
        _service = MediaDevice.service();
        JsonObject settings = JsonParser.parseString("{\"streams\": [{\"id\": 1, \"name\": \"A\", \"stream_hq\": \""
                + AppRunner.server().baseUrl() + "stream/live\", \"location_pass\": \"passive\", \"location_latitude\": \"lat\","
                + " \"location_longitude\": \"lon\"}]}").getAsJsonObject();
        AudioPlayer feature = new AudioPlayer(310, "P", Feature.DisplayType.HOME_SCREEN, null, null, null, 0,
                Feature.DetailDisplayType.NORMAL, 0, settings);
        AudioPlayerFragment player = playerOf(feature);
        // Clearing the registration client skips the play-limit prompt, as openPlayer does.
        player.registrationClient = null;
        player._playButton.performClick();
        AppRunner.waitFor(() -> _service.get().getState() == PlaybackStateCompat.STATE_PLAYING);
        // The exact match shows that no latitude or longitude parameters were added to the URL.
        assertEquals(AppRunner.server().baseUrl() + "stream/live", String.valueOf(_service.get()._uri));
    }

    @Test
    public void pickAStreamPlayItSeeItsSongAndStopIt() {
        AudioPlayerFragment player = openPlayer();
        // The first button opens the stream list as a child dialog tagged "list"; clickOnItem(1)
        // picks the second entry.
        player._button1Container.getChildAt(0).performClick();
        AppRunner.waitFor(() -> player.getChildFragmentManager().findFragmentByTag("list") != null);
        ListDialogFragment list = (ListDialogFragment) player.getChildFragmentManager().findFragmentByTag("list");
        shadowOf((AlertDialog) list.getDialog()).clickOnItem(1);
        waitShown(player, "The loop: tap play");
        // The chosen stream id, 202 here, is saved in the "settings" preferences under the key
        // shown.
        assertEquals(202, _activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("com.quavaren.wallaby.LAST_STREAM_200", 0));

        player._playButton.performClick();
        // meta_order 2: the StreamTitle "The Testers - First Song" is title, then artist
        waitShown(player, "The Testers", "First Song");
        AppRunner.waitFor(() -> _service.get().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertTrue(player._playButton.isSelected());
        // Starting playback sends an analytics hit whose event action is the stream's name.
        assertTrue(_activity._analyticsUtil._googleAnalytics.sentHits.stream().anyMatch(h -> "Wallaby Loop".equals(h.get("&ea"))));
        Song song = player._lastSong;
        assertEquals("First Song", song._artistName);
        assertEquals("The Testers", song._title);
        // The song is also stored first in the playlist kept under the stream id "202".
        PlaylistItem stored = SongManager.getInstance(_activity)._playLists.get("202").get(0);
        assertEquals(song, stored);

        // A second click on the selected play button stops playback, and the text goes back to the
        // stream's "tap play" line.
        player._playButton.performClick();
        AppRunner.waitFor(() -> _service.get().getState() == PlaybackStateCompat.STATE_STOPPED);
        assertEquals("The loop: tap play", shown(player));
        assertTrue(_activity._analyticsUtil._googleAnalytics.sentHits.stream().anyMatch(h -> String.valueOf(h.get("&el")).contains("Wallaby Loop")));
    }

    @Test
    public void theNotificationShowsTheSongAndStopsPlayback() throws Exception {
        AudioPlayerFragment player = openPlayer();
        List<Intent> nowPlaying = new ArrayList<>();
        // Collects every now-playing broadcast; the wait below reads only the latest, whose text
        // is the title line and then the artist line.
        LocalBroadcastManager.getInstance(_activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                nowPlaying.add(intent);
            }
        }, new IntentFilter(NowPlayingBroadcast.ACTION_NOW_PLAYING));
        player._playButton.performClick();
        waitShown(player, "The Testers", "First Song");
        AppRunner.waitFor(() -> "The Testers\nFirst Song".equals(nowPlaying.get(nowPlaying.size() - 1).getStringExtra(NowPlayingBroadcast.EXTRA_PLAYING_TEXT)));
        NotificationManager manager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 2 carries the artist field ("First Song") as its title and the title
        // field ("The Testers") as its text.
        AppRunner.waitFor(() -> shadowOf(manager).getNotification(2) != null
                && "First Song".equals(String.valueOf(shadowOf(manager).getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE))));
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals("The Testers", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(_activity.getString(R.string.notification_stop), notification.actions[0].title.toString());
        assertTrue(shadowOf(_service.get()).getLastForegroundNotification() != null);

        // Sending the first action's intent stops playback; the action then turns into play.
        notification.actions[0].actionIntent.send();
        waitShown(player, "Wallaby FM: tap play");
        AppRunner.waitFor(() -> _activity.getString(R.string.notification_play).equals(
                shadowOf(manager).getNotification(2).actions[0].title.toString()));

        // the sleep timer's stop
        player._playButton.performClick();
        // Playback must be running again before the stop command is sent.
        AppRunner.waitFor(player._playButton::isSelected);
        // Sends ACTION_STOP straight to onStartCommand with start id 2, the path the comment above
        // names, rather than through a notification action.
        _service.get().onStartCommand(new Intent(MediaService.ACTION_STOP, null, _activity, MediaService.class), 0, 2);
        waitShown(player, "Wallaby FM: tap play");
    }
}
