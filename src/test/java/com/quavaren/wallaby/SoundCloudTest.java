/*
 * Tests the SoundCloud feature end to end: the track list from the local server, playback through
 * a MediaService built by MediaDevice, seeking, autoplay of the next row, sharing, and refresh
 * with and without the server. Each test gets a running server and a new service from setUp(), and
 * tearDown() destroys the service so playback state does not carry over.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavaren.media.service.MediaDevice;
import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.data.SoundCloudTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The SoundCloud feature opened from the home screen against the stub server's SoundCloud
 * stand-in, its tracks played through MediaService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaDevice.LinkedSession.class, MediaDevice.LinkedController.class, MediaDevice.LinkedTransportControls.class})
public class SoundCloudTest {
    // The service whose state and player the tests read directly to confirm what the UI asked it
    // to play.
    private ServiceController<MediaService> _media;

    // The server is started before the service, so both are up before any activity is built.
    @Before
    public void setUp() {
        AppRunner.server();
        _media = MediaDevice.service();
    }

    @After
    public void tearDown() {
        _media.destroy();
    }

    // Static so other tests can reach the home screen's container fragment in the same way.
    static ScrollingContainerFragment home(MainCommonActivity activity) {
        return (ScrollingContainerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    // Waits for the SoundCloud tile, taps its grandparent (the view that handles the tap), and
    // waits until the container holds the SoundCloud fragment.
    static SoundCloudFragment open(MainCommonActivity activity) {
        AppRunner.waitFor(() -> AppRunner.find(activity.getWindow().getDecorView(), "SoundCloud") != null);
        ((View) AppRunner.find(activity.getWindow().getDecorView(), "SoundCloud").getParent().getParent()).performClick();
        AppRunner.waitFor(() -> home(activity).getChildFragmentManager().findFragmentById(R.id.scrollingContainerFragment) instanceof SoundCloudFragment);
        return (SoundCloudFragment) home(activity).getChildFragmentManager().findFragmentById(R.id.scrollingContainerFragment);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // Checks the list's order and row text, and the total in the info line. A tap plays a track;
    // seeking moves the player; at the end of a track autoplay moves to the next row; and the
    // share and SoundCloud buttons work.
    @Test
    public void soundCloudListsTheSetsTracksNewestFirstAndPlaysThemInTheBottomPlayerWithSeekAutoplayAndShare() {
        MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        SoundCloudFragment fragment = open(activity);
        // The list is empty until the request answers, so the test waits for rows before reading
        // ids.
        AppRunner.waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++) ids.add(((SoundCloudTrack) fragment.getListAdapter().getItem(i)).getId());
        // the track without a stream is left out; 12:30 sorts after 07:00 the same day
        assertEquals(List.of("7003", "7002", "7001", "7004"), ids);
        // Row 1 is 7002, Lunchtime Interview, on the same day as 7003. Its 12:30 time sorts it
        // after 7003's 07:00 only because the list is newest first; a track with no stream is left
        // out.
        View row = fragment.getListAdapter().getView(1, null, new FrameLayout(activity));
        assertEquals("Lunchtime Interview", text(row, R.id.title));
        assertEquals("45:00", text(row, R.id.time));
        assertEquals("04 Mar 24", text(row, R.id.date));
        View screen = fragment.requireView();
        assertEquals("4 tracks, 2h 44m", text(screen, R.id.info));

        // a tapped track plays in the bottom player
        fragment.getListView().performItemClick(row, 0, 0);
        // The click is given position 0, so 7003 plays even though the view passed is row 1. The
        // stream URL adds the client_id.
        AppRunner.waitFor(() -> _media.get().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(AppRunner.server().baseUrl() + "soundcloud/tracks/7003/stream?client_id=wallaby-sc-client", _media.get()._uri.toString());
        assertEquals("Tuesday Breakfast", text(screen, R.id.playing_title_1));
        AppRunner.waitFor(() -> screen.findViewById(R.id.play_pause).isSelected() && !"0:00".equals(text(screen, R.id.playing_title_time)));

        // the seek bar goes to the middle
        SeekBar seekBar = screen.findViewById(R.id.seekBar);
        // 500 is checked to land within 300 ms of half the duration, so 500 is the middle of the
        // bar.
        fragment.onProgressChanged(seekBar, 500, true);
        AppRunner.waitFor(() -> Math.abs(_media.get()._player.getCurrentPosition() - _media.get()._player.getDuration() / 2) < 300);

        // with autoplay on, the end of the track plays the next row's and the player follows it
        screen.findViewById(R.id.autoplay).performClick();
        assertTrue(activity.getSharedPreferences("settings", 0).getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false));
        // With autoplay saved as on, seeking to 990 runs the track to its end, and the next row,
        // 7002, starts playing.
        fragment.onProgressChanged(seekBar, 990, true);
        AppRunner.waitFor(() -> "Lunchtime Interview".equals(text(screen, R.id.playing_title_1)));
        assertTrue(_media.get()._uri.toString().contains("/tracks/7002/stream"));

        // a row's share button shares its track's title and page
        row.findViewById(R.id.share).performClick();
        // The share button starts a chooser; the text is in the intent inside EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Lunchtime Interview") && shared.contains("https://soundcloud.com/wallabyfm/lunchtime-interview"));

        // the player's SoundCloud button opens the playing track's page in the app
        screen.findViewById(R.id.player_soundcloud).performClick();
        // By now 7002 is playing, so the page the button opens in a WebLinkFragment is Lunchtime
        // Interview's.
        AppRunner.waitFor(() -> home(activity).getChildFragmentManager().findFragmentById(R.id.scrollingContainerFragment) instanceof WebLinkFragment);
        assertEquals("https://soundcloud.com/wallabyfm/lunchtime-interview", home(activity).getChildFragmentManager()
                .findFragmentById(R.id.scrollingContainerFragment).requireArguments().getString(WebLinkFragment.ARG_URL));
    }

    /** Each refresh's answer (onResponse ends the spinner): the number of rows. */
    static int refresh(SoundCloudFragment fragment) {
        // The fragment's root view is the SwipeRefreshLayout.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) fragment.requireView();
        // The spinner is set first because the wait is for it to stop; without it the wait would
        // end at once.
        swipe.setRefreshing(true);
        fragment.onRefresh();
        AppRunner.waitFor(() -> !swipe.isRefreshing());
        return fragment.getListAdapter().getCount();
    }

    @Test
    public void aFailedLoadLeavesAnEmptyListThatARefreshFillsAndOfflineARefreshKeepsTheCachedTracks() {
        MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        AppRunner.waitFor(() -> AppRunner.find(activity.getWindow().getDecorView(), "SoundCloud") != null);
        // The test waits for the home tile first, so the configuration has loaded. It then clears
        // the request cache, so the SoundCloud load can't be answered from an earlier response.
        activity.getRequestQueue().getCache().clear();
        // With the server stopped, the first load fails and the fragment shows "0 tracks, 0m".
        AppRunner.stopServer();
        try {
            SoundCloudFragment fragment = open(activity);
            AppRunner.waitFor(() -> "0 tracks, 0m".equals(text(fragment.requireView(), R.id.info)));
            AppRunner.server();
            assertEquals(4, refresh(fragment));
            AppRunner.stopServer();
            // Offline again, the refresh still gives four rows, taken from the cached answer of
            // the previous refresh.
            assertEquals(4, refresh(fragment));
        } finally {
            // The server is always restarted, so later tests find it running even when an
            // assertion fails.
            AppRunner.server();
        }
    }
}
