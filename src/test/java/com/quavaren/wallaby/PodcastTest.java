package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.fragment.app.Fragment;

import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.media.service.MediaDevice;
import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.data.FeedItem;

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
 * Podcast features opened from the running app, against the stub server's podcast feed, played
 * through MediaService and downloaded through DownloadService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp", shadows = {MediaDevice.LinkedSession.class, MediaDevice.LinkedController.class,
        MediaDevice.LinkedTransportControls.class})
public class PodcastTest {
    private ServiceController<MediaService> _media;
    private ServiceController<DownloadService> _downloads;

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
        _media.destroy();
    }

    static AudioRssFeedFragment podcasts(MainCommonActivity activity) {
        AudioRssFeedFragment fragment = (AudioRssFeedFragment) RssFeedTest.content(activity);
        AppRunner.waitFor(() -> fragment._items.size() == 3 && fragment.getBinding().list.getChildCount() == 3);
        return fragment;
    }

    static AudioFeedPlayerFragment player(Fragment host) {
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (f instanceof AudioFeedPlayerFragment) return (AudioFeedPlayerFragment) f;
        }
        return null;
    }

    /** The sample's sign-up prompt before the first podcast play: skip it, which plays. */
    static void skipPlayLimitPrompt(Fragment player) {
        AppRunner.waitFor(() -> player.getChildFragmentManager().findFragmentByTag("alert") != null);
        AlertDialogFragment prompt = (AlertDialogFragment) player.getChildFragmentManager().findFragmentByTag("alert");
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** Runs the download service's started commands, as the system would. */
    void runDownloads() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                _downloads.get().onStartCommand(intent, 0, 1);
            }
        }
    }

    @Test
    public void episodeTappedInTheListPlaysInTheInlinePlayerWithSkipsSpeedAndAutoplay() {
        MainCommonActivity activity = RssFeedTest.open(700);
        AudioRssFeedFragment list = podcasts(activity);
        assertTrue(AppRunner.describe(list.getView()), AppRunner.describe(list.getView()).contains("Episode 2: Local music"));
        RssFeedTest.row(list, 1).performClick();
        AppRunner.waitFor(() -> player(list) != null && player(list).audioManager.connected);
        AudioFeedPlayerFragment player = player(list);
        FeedItem episode = list._items.get(1);
        skipPlayLimitPrompt(player);
        AppRunner.waitFor(() -> _media.get().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(episode.getMediaLink(), player.audioManager.getStreamUrl());
        assertEquals("Episode 2: Local music", player._title.getText().toString());
        assertTrue(player._playButton.isSelected());
        AppRunner.waitFor(() -> player.audioManager.duration > 0);

        // speed 2x, kept in the settings
        player._speedButton.performClick();
        AppRunner.waitFor(() -> _media.get()._player.getPlaybackParameters().speed == 2f);
        assertEquals(2f, activity.getSharedPreferences("settings", 0).getFloat("com.quavaren.wallaby.PODCAST_SPEED", 0), 0);
        player._speedButton.performClick();
        AppRunner.waitFor(() -> _media.get()._player.getPlaybackParameters().speed == 1f);

        // the seek bar goes to the middle, rewind by 15 s to the start
        player.onProgressChanged(player._seekBar, 500, true);
        AppRunner.waitFor(() -> Math.abs(_media.get()._player.getCurrentPosition() - player.audioManager.duration / 2) < 200);
        player._rewindButton.performClick();
        AppRunner.waitFor(() -> _media.get()._player.getCurrentPosition() < 100);

        // with autoplay on, forward by 30 s ends the episode, the next one plays and the player follows it
        player._autoplayButton.performClick();
        assertTrue(activity.getSharedPreferences("settings", 0).getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false));
        player._forwardButton.performClick();
        AppRunner.waitFor(() -> list._items.get(2).getMediaLink().equals(player.audioManager.getStreamUrl()));
        AppRunner.waitFor(() -> "Episode 1: Hello".equals(player._title.getText().toString()));
        assertEquals(2, player._feedItemsViewModel.selectedIndex);
    }
}
