/*
 * Robolectric tests of podcast features opened from the running app. They cover the inline list
 * player's skips, speed and autoplay, the full-screen AudioFeedActivity with its episode strip and
 * voice-ad turn, downloading and deleting episodes, the download folder's cleanup, and players
 * rebuilt or left in unusual states. setUp starts the stub server, a MediaService controller and a
 * DownloadService controller before each test, and tearDown destroys only the media one. Downloads
 * never run by themselves: runDownloads drains the shadow application's started-service queue and
 * hands each DownloadService intent to the controller's service. A sign-up prompt comes before
 * playing, and skipPlayLimitPrompt dismisses it so that the episode plays.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.media.service.MediaDevice;
import com.quavaren.media.service.MediaService;
import com.quavaren.stubserver.PodcastRoutes;
import com.quavaren.view.ProgressRingController;
import com.quavaren.wallaby.data.FeedItem;

import java.io.File;
import java.util.Date;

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
    // Controllers created fresh in setUp for each test. The download service receives its intents
    // only through runDownloads.
    private ServiceController<MediaService> _media;
    private ServiceController<DownloadService> _downloads;

    // The stub server must be running before the feeds are opened. Both services are created here
    // so that the app binds to these instances.
    @Before
    public void setUp() {
        AppRunner.server();
        _media = MediaDevice.service();
        _downloads = MediaDevice.downloads();
    }

    @After
    public void tearDown() {
        _media.destroy();
    }

    // Waits until the feed's three episodes are loaded in _items and laid out as three list
    // children, so that rows can be looked up by position.
    static AudioRssFeedFragment podcasts(MainCommonActivity activity) {
        AudioRssFeedFragment fragment = (AudioRssFeedFragment) RssFeedTest.content(activity);
        AppRunner.waitFor(() -> fragment._items.size() == 3 && fragment.getBinding().list.getChildCount() == 3);
        return fragment;
    }

    // Searches only the host's direct child fragments and returns the first
    // AudioFeedPlayerFragment, or null when there is none.
    static AudioFeedPlayerFragment player(Fragment host) {
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (f instanceof AudioFeedPlayerFragment) return (AudioFeedPlayerFragment) f;
        }
        return null;
    }

    /** The sample's sign-up prompt before the first podcast play: skip it, which plays. */
    static void skipPlayLimitPrompt(Fragment player) {
        // The prompt is added under the tag "alert" in the player's own child manager. Its
        // negative button is the skip choice.
        AppRunner.waitFor(() -> player.getChildFragmentManager().findFragmentByTag("alert") != null);
        AlertDialogFragment prompt = (AlertDialogFragment) player.getChildFragmentManager().findFragmentByTag("alert");
        ((AlertDialog) prompt.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /** The inline player of the list's row, its view shown. */
    static AudioFeedPlayerFragment inlinePlayer(AudioRssFeedFragment list, int row) {
        // Waiting for the alert as well means the returned player has already asked to play.
        // Callers may dismiss the prompt or leave it open.
        RssFeedTest.row(list, row).performClick();
        AppRunner.waitFor(() -> player(list) != null && player(list).getView() != null
                && player(list).getChildFragmentManager().findFragmentByTag("alert") != null);
        return player(list);
    }

    /** The full-screen podcast's player activity, its strip shown. */
    static AudioFeedActivity fullScreen() {
        // Feature 701 is the full-screen podcast. Tapping a row only records the started intent,
        // so AudioFeedActivity is built here from that intent.
        MainCommonActivity main = RssFeedTest.open(701);
        RssFeedTest.row(podcasts(main), 0).performClick();
        AudioFeedActivity activity = Robolectric.buildActivity(AudioFeedActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The strip fragment in R.id.placeholder must have its view before callers touch it.
        AppRunner.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.placeholder).getView() != null);
        return activity;
    }

    /** The feature as configured without the tag. */
    static void withoutTag(com.quavaren.wallaby.feature.RssFeed feature, String tag) throws Exception {
        // getField finds only public fields, including inherited ones, so the named tag must be a
        // public field of RssFeed or of a superclass. Setting it to null makes the player behave
        // as if the feed had no such tag.
        java.lang.reflect.Field field = com.quavaren.wallaby.feature.RssFeed.class.getField(tag);
        field.setAccessible(true);
        field.set(feature, null);
    }

    /** Runs the download service's started commands, as the system would. */
    void runDownloads() {
        Intent intent;
        // Loops until the queue is empty, dropping intents for other services. Any start queued
        // while onStartCommand runs is drained by the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                // Each intent is delivered with flags 0 and startId 1, as if it were a fresh
                // start.
                _downloads.get().onStartCommand(intent, 0, 1);
            }
        }
    }

    @Test
    public void episodeTappedInTheListPlaysInTheInlinePlayerWithSkipsSpeedAndAutoplay() {
        // Feature 700 is the podcast list whose rows play in an inline player.
        MainCommonActivity activity = RssFeedTest.open(700);
        AudioRssFeedFragment list = podcasts(activity);
        // The described view tree is the failure message, showing what was on screen if the title
        // is missing.
        assertTrue(AppRunner.describe(list.getView()), AppRunner.describe(list.getView()).contains("Episode 2: Local music"));
        RssFeedTest.row(list, 1).performClick();
        AppRunner.waitFor(() -> player(list) != null && player(list).audioManager.connected);
        AudioFeedPlayerFragment player = player(list);
        FeedItem episode = list._items.get(1);
        skipPlayLimitPrompt(player);
        AppRunner.waitFor(() -> _media.get().getState() == PlaybackStateCompat.STATE_PLAYING);
        // The reported stream URL is the episode's web media link.
        assertEquals(episode.getMediaLink(), player.audioManager.getStreamUrl());
        assertEquals("Episode 2: Local music", player._title.getText().toString());
        assertTrue(player._playButton.isSelected());
        // The duration must be known before the seek and skip checks below, which are measured
        // against it.
        AppRunner.waitFor(() -> player.audioManager.duration > 0);

        // speed 2x, kept in the settings
        player._speedButton.performClick();
        // One press sets the service's player to 2x and saves 2.0 under PODCAST_SPEED. A second
        // press brings it back to 1x.
        AppRunner.waitFor(() -> _media.get()._player.getPlaybackParameters().speed == 2f);
        assertEquals(2f, activity.getSharedPreferences("settings", 0).getFloat("com.quavaren.wallaby.PODCAST_SPEED", 0), 0);
        player._speedButton.performClick();
        AppRunner.waitFor(() -> _media.get()._player.getPlaybackParameters().speed == 1f);

        // the seek bar goes to the middle, rewind by 15 s to the start
        player.onProgressChanged(player._seekBar, 500, true);
        AppRunner.waitFor(() -> Math.abs(_media.get()._player.getCurrentPosition() - player.audioManager.duration / 2) < 200);
        player._rewindButton.performClick();
        // A 15 s rewind from the middle reaches the start, so half the episode is at most about 15
        // s. This is why the 30 s forward below ends it.
        AppRunner.waitFor(() -> _media.get()._player.getCurrentPosition() < 100);

        // with autoplay on, forward by 30 s ends the episode, the next one plays and the player follows it
        player._autoplayButton.performClick();
        // Autoplay is stored under AUDIO_AUTO_PLAY in the settings preferences.
        assertTrue(activity.getSharedPreferences("settings", 0).getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false));
        player._forwardButton.performClick();
        // Once row 1 ends, autoplay moves to row 2. Row 2 is Episode 1: Hello, since the list puts
        // the newest episode first.
        AppRunner.waitFor(() -> list._items.get(2).getMediaLink().equals(player.audioManager.getStreamUrl()));
        AppRunner.waitFor(() -> "Episode 1: Hello".equals(player._title.getText().toString()));
        // The shared view model's selectedIndex follows the episode that is now playing.
        assertEquals(2, player._feedItemsViewModel.selectedIndex);
    }

    @Test
    public void fullScreenPodcastOpensAudioFeedActivityWhoseStripSelectsAfterTheVoiceAdTurn() {
        MainCommonActivity main = RssFeedTest.open(701);
        AudioRssFeedFragment list = podcasts(main);
        RssFeedTest.row(list, 0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // In this feature a row tap starts AudioFeedActivity instead of adding an inline player.
        assertEquals(AudioFeedActivity.class.getName(), intent.getComponent().getClassName());
        AudioFeedActivity activity = Robolectric.buildActivity(AudioFeedActivity.class, intent).setup().get();
        // The application-level item list is expected to be null once the activity has been set
        // up.
        assertEquals(null, ((WallabyCommonApplication) activity.getApplication())._audioRssFeedItems);
        // The player sits in R.id.container and the episode strip in R.id.placeholder.
        AudioFeedPlayerFragment player = (AudioFeedPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        AudioFeedScrollerFragment strip = (AudioFeedScrollerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.placeholder);
        AppRunner.waitFor(() -> player.audioManager.connected && strip.getView() != null);
        assertEquals("Podcast Player", player._featureTitle.getText().toString());
        skipPlayLimitPrompt(player);
        // the voice ad's turn (limit 0: before every episode) comes first, then the episode plays
        AppRunner.waitFor(() -> _media.get().getState() == PlaybackStateCompat.STATE_PLAYING);
        // instreamaticLastPlayed is positive only if the voice ad's turn ran. Its value grows with
        // each turn, which the later comparison relies on.
        assertTrue(player.instreamaticLastPlayed > 0);
        assertEquals(list._items.get(0).getMediaLink(), player.audioManager.getStreamUrl());

        RecyclerView row = strip.getView().findViewById(R.id.audio_full_scroller);
        // The strip shows all three episodes before one is chosen from it.
        AppRunner.waitFor(() -> row.getChildCount() == 3);
        // another episode chosen while one plays, its play allowed: the voice ad's turn again, then it plays
        main.getSharedPreferences(com.quavaren.registration.RegistrationClient.PLAY_COUNT_PREFS, 0).edit().clear().commit();
        long firstAd = player.instreamaticLastPlayed;
        row.getChildAt(2).performClick();
        skipPlayLimitPrompt(player);
        AppRunner.waitFor(() -> list._items.get(2).getMediaLink().equals(player.audioManager.getStreamUrl())
                && _media.get().getState() == PlaybackStateCompat.STATE_PLAYING);
        // A larger value than the first turn's proves that a second voice-ad turn ran for the new
        // episode.
        assertTrue(player.instreamaticLastPlayed > firstAd);
        assertEquals("Episode 1: Hello", player._title.getText().toString());
        // Child 2 is the last episode, so the next button is disabled.
        assertFalse(player._nextButton.isEnabled());
    }

    @Test
    public void episodeDownloadedFromItsRowPlaysFromTheFileThenIsDeletedAndACanceledOneLeavesNoFile() throws Exception {
        MainCommonActivity activity = RssFeedTest.open(700);
        AudioRssFeedFragment list = podcasts(activity);
        FeedItem episode = list._items.get(0);
        // The row's download button records the download in DownloadManager straight away and
        // queues a DownloadService start.
        RssFeedTest.row(list, 0).findViewById(R.id.button_downloads).performClick();
        DownloadManager manager = DownloadManager.getInstance(activity);
        DownloadManager.Download download = manager.getDownload(episode);
        assertTrue(list.getChildFragmentManager().getFragments().toString(), download != null);
        // Among the sent Google Analytics hits, one must carry the value "< 5". The hit list is
        // the failure message.
        assertTrue(activity._analyticsUtil._googleAnalytics.sentHits.toString(), activity._analyticsUtil._googleAnalytics.sentHits.stream().anyMatch(h -> h.containsValue("< 5")));
        runDownloads();
        java.io.File file = new java.io.File(download.filePath);
        // The download counts as finished once the file exists and the service has dropped its
        // progress entry, which is keyed by file name.
        AppRunner.waitFor(() -> file.isFile() && !_downloads.get()._percents.containsKey(download.fileName));
        // The file must be 12452 bytes, and no .tmp part may remain once it is complete.
        assertEquals(12452, file.length());
        assertFalse(new java.io.File(download.filePath + ".tmp").exists());
        // The row's download mark turns selected once the file is present.
        AppRunner.waitFor(() -> RssFeedTest.row(list, 0).findViewById(R.id.button_downloads).isSelected());

        // played from its file, under its web link
        RssFeedTest.row(list, 0).performClick();
        AppRunner.waitFor(() -> player(list) != null && player(list).audioManager.connected);
        skipPlayLimitPrompt(player(list));
        AppRunner.waitFor(() -> _media.get().getState() == PlaybackStateCompat.STATE_PLAYING);
        // The service plays the local file, with a file: URI, while audioManager still reports the
        // web link.
        assertEquals("file", _media.get()._uri.getScheme());
        assertEquals(episode.getMediaLink(), player(list).audioManager.getStreamUrl());

        // deleteDownload takes the file name and removes both the file and the record.
        manager.deleteDownload(download.fileName);
        assertFalse(file.exists());
        assertEquals(null, manager.getDownload(episode));

        // a slow one canceled midway: no file, no record
        PodcastRoutes.setEpisodeDelay(100);
        try {
            RssFeedTest.row(list, 1).findViewById(R.id.button_downloads).performClick();
            DownloadManager.Download slow = manager.getDownload(list._items.get(1));
            runDownloads();
            // Waits for progress above zero so that the cancel lands in the middle of the
            // transfer.
            AppRunner.waitFor(() -> _downloads.get()._percents.getOrDefault(slow.fileName, -1) > 0);
            ProgressRingController ring = list._activeDownloadViews.get(slow.fileName);
            // Clicking the progress ring asks whether to cancel, and the positive button confirms
            // it.
            list.onClick(ring);
            AppRunner.waitFor(() -> list.getChildFragmentManager().findFragmentByTag("alert") != null);
            AlertDialogFragment ask = (AlertDialogFragment) list.getChildFragmentManager().findFragmentByTag("alert");
            ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The _canceled entry is gone once the service has finished cancelling. After that,
            // neither the file, its .tmp part nor the record may exist.
            AppRunner.waitFor(() -> !_downloads.get()._canceled.containsKey(slow.fileName));
            assertFalse(new java.io.File(slow.filePath).exists());
            assertFalse(new java.io.File(slow.filePath + ".tmp").exists());
            assertEquals(null, manager.getDownload(list._items.get(1)));
        } finally {
            PodcastRoutes.setEpisodeDelay(0);
        }
    }

    @Test
    public void storedDownloadWhoseEpisodeLeftTheFeedFollowsItsEpisodesAndTheDownloadedTabListsAndPlaysDownloads() {
        MainCommonActivity activity = RssFeedTest.open(700);
        AudioRssFeedFragment list = podcasts(activity);
        DownloadManager manager = DownloadManager.getInstance(activity);
        // An episode that is not in the feed, with a fixed publication date and a link to the stub
        // server's ep1 audio.
        FeedItem gone = new FeedItem("wallaby-talk-0", "Episode 0: Pilot", null, null, null, null,
                AppRunner.server().baseUrl() + "podcasts/ep1.mp3?pilot", null, new Date(1704000000000L));
        // newDownload records it and queues its download, which runDownloads fetches together with
        // row 0's.
        DownloadManager.Download old = manager.newDownload(list._podcast, gone, null);
        RssFeedTest.row(list, 0).findViewById(R.id.button_downloads).performClick();
        runDownloads();
        AppRunner.waitFor(() -> _downloads.get()._percents.isEmpty() && new File(old.filePath).isFile());

        // a later start reads the stored records: the one whose episode left the feed comes after the feed's
        DownloadManager.__instance = null;
        AudioRssFeedFragment later = (AudioRssFeedFragment) RssFeedTest.content(RssFeedTest.open(700));
        // The later list has four rows: the feed's three, then the stored download whose episode
        // left the feed.
        AppRunner.waitFor(() -> later._items.size() == 4 && later.getBinding().list.getChildCount() == 4);
        assertEquals(gone, later._items.get(3));
        // That fourth row is marked as downloaded.
        assertTrue(RssFeedTest.row(later, 3).findViewById(R.id.button_downloads).isSelected());

        // the Downloaded tab: both downloads, newest episode first; the one gone from the feed plays from its file
        later.getBinding().rssFeedButton3.performClick();
        AppRunner.waitFor(() -> later._items.size() == 2 && later.getBinding().list.getChildCount() == 2);
        assertEquals("Episode 3: The morning crew", later._items.get(0)._title);
        assertEquals(gone, later._items.get(1));
        RssFeedTest.row(later, 1).performClick();
        AppRunner.waitFor(() -> player(later) != null && player(later).audioManager.connected);
        skipPlayLimitPrompt(player(later));
        AppRunner.waitFor(() -> _media.get().getState() == PlaybackStateCompat.STATE_PLAYING);
        // The removed episode plays from the file path recorded when it was downloaded.
        assertEquals(Uri.fromFile(new File(old.filePath)), _media.get()._uri);
    }

    @Test
    public void rowMarksFollowThePlayerAndAMovedRowOnTheDownloadedTabActsOnItsOwnEpisode() {
        MainCommonActivity activity = RssFeedTest.open(700);
        AudioRssFeedFragment list = podcasts(activity);
        DownloadManager manager = DownloadManager.getInstance(activity);
        FeedItem episode = list._items.get(1);
        RssFeedTest.row(list, 1).findViewById(R.id.button_downloads).performClick();
        runDownloads();
        // Row 1 is marked as downloaded once runDownloads has fetched it.
        AppRunner.waitFor(() -> RssFeedTest.row(list, 1).findViewById(R.id.button_downloads).isSelected());

        // favourited and its download deleted from the player: the row beneath follows
        RssFeedTest.row(list, 1).performClick();
        AppRunner.waitFor(() -> player(list) != null && player(list).audioManager.connected);
        AudioFeedPlayerFragment player = player(list);
        skipPlayLimitPrompt(player);
        player._favoriteButton.performClick();
        // The row's favourite mark follows the player's favourite button.
        AppRunner.waitFor(() -> RssFeedTest.row(list, 1).findViewById(R.id.comment_favorite).isSelected());
        // The skipped sign-up prompt may still be under the tag "alert". Waiting for a different
        // fragment under that tag finds the delete confirmation.
        Fragment prompt = player.getChildFragmentManager().findFragmentByTag("alert");
        player._downloadButton.performClick();
        AppRunner.waitFor(() -> player.getChildFragmentManager().findFragmentByTag("alert") != prompt);
        AlertDialogFragment delete = (AlertDialogFragment) player.getChildFragmentManager().findFragmentByTag("alert");
        ((AlertDialog) delete.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming removes the record, and the row's mark clears as well.
        AppRunner.waitFor(() -> manager.getDownload(episode) == null
                && !RssFeedTest.row(list, 1).findViewById(R.id.button_downloads).isSelected());

        // downloaded again, it is the Downloaded tab's first row; its mark there offers to delete it
        RssFeedTest.row(list, 1).findViewById(R.id.button_downloads).performClick();
        runDownloads();
        AppRunner.waitFor(() -> RssFeedTest.row(list, 1).findViewById(R.id.button_downloads).isSelected());
        list.getBinding().rssFeedButton3.performClick();
        // With one download left, the Downloaded tab has a single row: the episode that was row 1.
        AppRunner.waitFor(() -> list._items.size() == 1 && list.getBinding().list.getChildCount() == 1);
        // On that tab, row 0's selected download mark asks to delete instead of starting a new
        // download.
        RssFeedTest.row(list, 0).findViewById(R.id.button_downloads).performClick();
        AppRunner.waitFor(() -> list.getChildFragmentManager().findFragmentByTag("alert") != null);
        AlertDialogFragment ask = (AlertDialogFragment) list.getChildFragmentManager().findFragmentByTag("alert");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> manager.getDownload(episode) == null
                && !RssFeedTest.row(list, 0).findViewById(R.id.button_downloads).isSelected());
    }

    @Test
    public void leavingTheListCleansTheDownloadFolderAndFetchesAgainARecordWhoseFileIsGone() throws Exception {
        MainCommonActivity activity = RssFeedTest.open(700);
        AudioRssFeedFragment list = podcasts(activity);
        RssFeedTest.row(list, 0).findViewById(R.id.button_downloads).performClick();
        DownloadManager manager = DownloadManager.getInstance(activity);
        DownloadManager.Download download = manager.getDownload(list._items.get(0));
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) ; // the download not run: no file
        // Two files without records are added to the download folder: a finished mp3 and a .tmp
        // part.
        File stray = new File(manager._downloadDirectory, "stray.mp3");
        File part = new File(manager._downloadDirectory, "other.mp3.tmp");
        assertTrue(stray.createNewFile() && part.createNewFile());
        // Leaving the list deletes the stray mp3 but keeps the .tmp part.
        activity.getSupportFragmentManager().popBackStack();
        AppRunner.waitFor(() -> !list.isAdded());
        assertFalse(stray.exists());
        assertTrue(part.exists());
        // Leaving the list also queues the download again for the record whose file is missing,
        // with the same save path and link.
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(download.filePath, again.getStringExtra(DownloadService.EXTRA_SAVE_AS));
        assertEquals(download.downloadLink, again.getDataString());
    }

    @Test
    public void leavingTheListAfterTheDownloadServiceDisconnectedStillUnbindsIt() {
        MainCommonActivity activity = RssFeedTest.open(700);
        AudioRssFeedFragment list = podcasts(activity);
        // The disconnect callback is called by hand before leaving the list.
        list._downloadServiceConnection.onServiceDisconnected(null);
        activity.getSupportFragmentManager().popBackStack();
        AppRunner.waitFor(() -> !list.isAdded());
        // Even after the disconnect, leaving the list must still unbind that same connection.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(list._downloadServiceConnection));
    }

    @Test
    public void playerOfAPodcastWithoutATitleTagShowsTheEpisode() throws Exception {
        AudioRssFeedFragment list = podcasts(RssFeedTest.open(700));
        // Row 1's inline player is used, and its sign-up prompt is left open.
        AudioFeedPlayerFragment player = inlinePlayer(list, 1);
        // With _titleTag cleared, showing episode 0 must fall back to the episode's own title.
        withoutTag(player._feature, "_titleTag");
        player.selectItem(0, false);
        assertEquals(list._items.get(0)._title, player._title.getText().toString());
    }

    @Test
    public void playerRestoredWithoutItsViewModelShowsTheEpisodeOfItsArguments() {
        AudioRssFeedFragment list = podcasts(RssFeedTest.open(700));
        AudioFeedPlayerFragment player = inlinePlayer(list, 1);
        // as after the process died: its arguments and saved state, but a new view model
        AudioFeedPlayerFragment restored = new AudioFeedPlayerFragment();
        // The new fragment gets the live player's arguments and saved state but starts with a new
        // view model.
        restored.setArguments(player.getArguments());
        restored.setInitialSavedState(list.getChildFragmentManager().saveFragmentInstanceState(player));
        // commitNow runs the fragment up to its view at once, so its title can be read straight
        // away.
        list.getChildFragmentManager().beginTransaction().add(R.id.audioRssFeedPlayer, restored).commitNow();
        // The title shown is row 1's episode, which the arguments name.
        assertEquals("Episode 2: Local music", restored._title.getText().toString());
    }

    @Test
    public void deleteConfirmedAfterTheSelectionMovedDeletesTheEpisodeItWasAskedFor() {
        MainCommonActivity activity = RssFeedTest.open(700);
        AudioRssFeedFragment list = podcasts(activity);
        FeedItem episode = list._items.get(1);
        RssFeedTest.row(list, 1).findViewById(R.id.button_downloads).performClick();
        runDownloads();
        AppRunner.waitFor(() -> RssFeedTest.row(list, 1).findViewById(R.id.button_downloads).isSelected());
        AudioFeedPlayerFragment player = inlinePlayer(list, 1);
        Fragment prompt = player.getChildFragmentManager().findFragmentByTag("alert");
        player._downloadButton.performClick();
        // The skipped sign-up prompt may still be under the tag "alert". Waiting for a different
        // fragment under that tag finds the delete confirmation.
        AppRunner.waitFor(() -> player.getChildFragmentManager().findFragmentByTag("alert") != prompt);
        AlertDialogFragment delete = (AlertDialogFragment) player.getChildFragmentManager().findFragmentByTag("alert");
        player.selectItem(0, false); // e.g. autoplay moved on
        ((AlertDialog) delete.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmed delete removes row 1's download, the one asked about, even though episode
        // 0 is selected by then.
        AppRunner.waitFor(() -> DownloadManager.getInstance(activity).getDownload(episode) == null);
    }

    @Test
    public void playerLeftWhilePlayingStopsItsTimeUpdates() {
        MainCommonActivity activity = RssFeedTest.open(700);
        AudioRssFeedFragment list = podcasts(activity);
        AudioFeedPlayerFragment player = inlinePlayer(list, 0);
        skipPlayLimitPrompt(player);
        AppRunner.waitFor(() -> _media.get().getState() == PlaybackStateCompat.STATE_PLAYING);
        // Popping the back stack leaves the list, and with it the inline player, while the episode
        // plays.
        activity.getSupportFragmentManager().popBackStack();
        // The existing comment means the player is destroyed and detached once getActivity returns
        // null.
        AppRunner.waitFor(() -> player.getActivity() == null); // destroyed and detached
        // No _playerUpdater callback may still be pending on _handler after the player has gone.
        assertFalse(player._handler.hasCallbacks(player._playerUpdater));
    }

    @Test
    public void fullScreenPlayerOfAPodcastWithoutSubtitleOrAuthorTagsShowsTheEpisode() throws Exception {
        // The full-screen player sits in R.id.container.
        AudioFeedPlayerFragment player = (AudioFeedPlayerFragment) fullScreen().getSupportFragmentManager().findFragmentById(R.id.container);
        withoutTag(player._feature, "_subtitleTag");
        withoutTag(player._feature, "_authorTag");
        // With both tags cleared, showing episode 1 must put that episode's own _author in the
        // author line.
        player.selectItem(1, false);
        assertEquals(player._feedItemsViewModel.items.get(1)._author, player._author.getText().toString());
    }

    @Test
    public void stripShownAgainListsTheEpisodes() {
        AudioFeedActivity activity = fullScreen();
        Fragment strip = activity.getSupportFragmentManager().findFragmentById(R.id.placeholder);
        // Detaching and attaching again destroys and rebuilds the strip's view, so its new adapter
        // must be filled with the three episodes again.
        activity.getSupportFragmentManager().beginTransaction().detach(strip).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(strip).commitNow();
        RecyclerView row = strip.getView().findViewById(R.id.audio_full_scroller);
        assertEquals(3, row.getAdapter().getItemCount());
    }

    @Test
    public void stripLeftWithoutEpisodesTakesASelection() {
        AudioFeedScrollerFragment strip = (AudioFeedScrollerFragment) fullScreen().getSupportFragmentManager().findFragmentById(R.id.placeholder);
        // The items are set to null, then a selection of 1 arrives. The strip must take it and
        // keep an empty adapter.
        strip.onItemsChanged(null);
        strip.onSelectedItemChanged(1);
        assertEquals(0, ((RecyclerView) strip.getView().findViewById(R.id.audio_full_scroller)).getAdapter().getItemCount());
    }
}
