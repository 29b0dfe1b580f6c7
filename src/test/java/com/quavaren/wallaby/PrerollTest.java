/*
 * Robolectric tests that run the app's preroll flow end to end against a local stub server. Most
 * tests call play, which builds the media service and main activity through start, opens the Ad
 * Breaks tile, picks a stream from its list dialog, taps play and dismisses the sign-up prompt.
 * Each then waits for its preroll (audio, a video activity, a sponsor page or a Triton
 * interstitial) and then for the live stream URL to be playing. PrerollRoutes.CONFIRMED holds
 * confirmation paths of the form /preroll/confirm?ad=N and is cleared in start. The last test
 * calls PrerollManager.doPreroll directly and records the listener callbacks as text.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.media.service.MediaDevice;
import com.quavaren.media.service.MediaService;
import com.quavaren.stubserver.PrerollRoutes;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Preroll;
import com.tritondigital.ads.InterstitialActivity;
import com.google.gson.JsonParser;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Prerolls before a stream and the ads in it, from the "Ad Breaks" player (feature 850) in Quick
 * Links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaDevice.LinkedSession.class, MediaDevice.LinkedController.class, MediaDevice.LinkedTransportControls.class})
public class PrerollTest {
    // Controller for the media service. It stays null in tests that never call start, such as the
    // stored-playlist and doPreroll tests, which is why tearDown checks it before destroying.
    private ServiceController<MediaService> _service;
    private MainCommonActivity _activity;
    // Kept next to the activity so tests can drive lifecycle steps such as pause, stop and resume
    // to mimic leaving and returning to the app.
    private ActivityController<MainCommonActivity> _controller;

    @After
    public void tearDown() {
        if (_service != null) _service.destroy();
    }

    // Depth-first search that returns the first fragment accepted by the predicate, checking each
    // fragment before its children and in the order the manager lists them. It returns null when
    // nothing matches. Child managers are only searched for added fragments, because asking an
    // unattached fragment for its child manager throws.
    static Fragment find(FragmentManager manager, Predicate<Fragment> which) {
        for (Fragment f : manager.getFragments()) {
            if (which.test(f)) return f;
            Fragment found = f.isAdded() ? find(f.getChildFragmentManager(), which) : null;
            if (found != null) return found;
        }
        return null;
    }

    // Finds the player fragment whose feature has the given id, anywhere in the activity's
    // fragment tree. It returns null until that tile has been opened, so the waits below call it
    // repeatedly.
    private AudioPlayerFragment player(int id) {
        return (AudioPlayerFragment) find(_activity.getSupportFragmentManager(),
                f -> f instanceof AudioPlayerFragment && ((AudioPlayerFragment) f)._feature._id == id);
    }

    // CONFIRMED is cleared before anything runs, so confirmations from an earlier test cannot be
    // counted in this one. The activity is built with setup(), which takes it through create,
    // start and resume.
    private void start() {
        PrerollRoutes.CONFIRMED.clear();
        AppRunner.server();
        _service = MediaDevice.service();
        _controller = Robolectric.buildActivity(MainCommonActivity.class).setup();
        _activity = _controller.get();
    }

    /** Opens the player from its Quick Links tile. */
    private AudioPlayerFragment open(String name, int id) {
        // The tile's label may not be laid out yet, so the test waits until a view with that text
        // exists. The click is then sent to the label's grandparent rather than the text itself.
        View decor = _activity.getWindow().getDecorView();
        AppRunner.waitFor(() -> AppRunner.find(decor, name) != null);
        ((View) AppRunner.find(decor, name).getParent().getParent()).performClick();
        // The player counts as open only once it exists and its audio manager reports connected.
        // Without this, the taps in play could reach a player that cannot start audio yet.
        AppRunner.waitFor(() -> player(id) != null && player(id).audioManager.connected);
        return player(id);
    }

    /** Skips the sign-up prompt before a play. */
    private static void skipPrompt(AudioPlayerFragment player) {
        // The prompt is an AlertDialogFragment among the player's children. android.R.id.button2
        // is the dialog's negative button, so clicking it declines sign-up and lets playback go
        // on.
        AppRunner.waitFor(() -> find(player.getChildFragmentManager(), f -> f instanceof AlertDialogFragment) != null);
        ((DialogFragment) find(player.getChildFragmentManager(), f -> f instanceof AlertDialogFragment)).getDialog()
                .findViewById(android.R.id.button2).performClick();
    }

    /** Opens Ad Breaks, picks the stream and taps play, skipping the sign-up prompt. */
    private AudioPlayerFragment play(int stream) {
        // stream is the row clicked in the list dialog. The tests use row 0 for an audio preroll,
        // 1 for a video, 2 for a sponsor page, 5 for a video with a sponsor button and 7 for a
        // Triton interstitial.
        start();
        AudioPlayerFragment player = open("Ad Breaks", 850);
        // The first child of the button container opens the stream list, which the player shows
        // under the tag "list".
        player._button1Container.getChildAt(0).performClick();
        AppRunner.waitFor(() -> player.getChildFragmentManager().findFragmentByTag("list") != null);
        shadowOf((AlertDialog) ((ListDialogFragment) player.getChildFragmentManager().findFragmentByTag("list")).getDialog()).clickOnItem(stream);
        player._playButton.performClick();
        skipPrompt(player);
        return player;
    }

    // The audio preroll plays through the same audio manager, so isPlaying alone would also be
    // true during the ad. Matching base + "stream/live" tells the stream apart from a preroll.
    private void waitForTheStream(AudioPlayerFragment player) {
        AppRunner.waitFor(() -> (AppRunner.server().baseUrl() + "stream/live").equals(player.audioManager.getStreamUrl())
                && player.audioManager.isPlaying());
    }

    @Test
    public void audioPrerollWithItsImageThenTheStreamAndItsDfpAd() {
        AudioPlayerFragment player = play(0);
        String ad = AppRunner.server().baseUrl() + "data/preroll/ad.mp3";
        // While the audio ad plays, the player shows the ad's image in the dialog tagged
        // "preroll".
        AppRunner.waitFor(() -> ad.equals(player.audioManager.getStreamUrl()) && player.audioManager.isPlaying());
        PrerollDialogFragment dialog = (PrerollDialogFragment) player.getChildFragmentManager().findFragmentByTag("preroll");
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.image_view).getVisibility());
        waitForTheStream(player);
        // Exactly one confirmation, for ad 851, reaches the server, and the preroll dialog is gone
        // once the stream plays.
        assertTrue(PrerollRoutes.CONFIRMED.toString(), PrerollRoutes.CONFIRMED.get(0).endsWith("/preroll/confirm?ad=851"));
        assertEquals(1, PrerollRoutes.CONFIRMED.size());
        assertTrue(player.getChildFragmentManager().findFragmentByTag("preroll") == null);

        // the stream's DFP slot tag asks the ad view for its slot; no fill leaves the artwork
        AppRunner.waitFor(() -> "/1234/wallaby".equals(player._dfpAdView.getAdUnitId()));
        // The first requested ad size is 300 wide. The container is then expected to go GONE
        // because the stub gives no fill.
        assertEquals(300, player._dfpAdView.getAdSizes()[0].getWidth());
        AppRunner.waitFor(() -> player._dfpAdViewContainer.getVisibility() == View.GONE);
    }

    @Test
    public void videoPrerollInTheVideoPlayerThenTheStream() {
        AudioPlayerFragment player = play(1);
        // The video preroll is launched for a result, so the test takes the intent from the main
        // activity's queue and builds the video activity itself.
        AppRunner.waitFor(() -> shadowOf(_activity).peekNextStartedActivityForResult() != null);
        Intent video = shadowOf(_activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(AppRunner.server().baseUrl() + "data/preroll/ad.mp4", video.getDataString());
        VideoPlayerActivity videoActivity = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        // Child 0 of the content root's first view is the VideoView. In the button test below,
        // child 1 is the sponsor button.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) videoActivity.findViewById(android.R.id.content)).getChildAt(0);
        VideoView videoView = (VideoView) root.getChildAt(0);
        // Calling the completion listener with null mimics the video ending, which must finish the
        // activity.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(videoActivity.isFinishing());
        // Robolectric does not pass results between separately built activities, so the finished
        // activity's result code is handed to the main activity by hand.
        shadowOf(_activity).receiveResult(video, shadowOf(videoActivity).getResultCode(), null);
        waitForTheStream(player);
        // The confirmation can arrive after the stream starts, so the test waits for it instead of
        // checking at once.
        AppRunner.waitFor(() -> !PrerollRoutes.CONFIRMED.isEmpty());
        assertTrue(PrerollRoutes.CONFIRMED.toString(), PrerollRoutes.CONFIRMED.get(0).contains("/preroll/confirm?ad=852"));
        assertEquals(1, PrerollRoutes.CONFIRMED.size());
    }

    @Test
    public void videoPrerollWithoutARegistrationClientIsConfirmedThenTheStreamPlays() {
        AudioPlayerFragment player = play(1);
        AppRunner.waitFor(() -> shadowOf(_activity).peekNextStartedActivityForResult() != null);
        // Clearing the registration client before the result arrives shows that confirmation (ad
        // 852) and the stream do not depend on it.
        player.registrationClient = null; // a host that gives none
        shadowOf(_activity).receiveResult(shadowOf(_activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitForTheStream(player);
        AppRunner.waitFor(() -> !PrerollRoutes.CONFIRMED.isEmpty());
        assertTrue(PrerollRoutes.CONFIRMED.toString(), PrerollRoutes.CONFIRMED.get(0).endsWith("/preroll/confirm?ad=852"));
    }

    @Test
    public void videoPrerollsButtonOpensTheSponsorPageAndTheStreamPlays() {
        AudioPlayerFragment player = play(5);
        AppRunner.waitFor(() -> shadowOf(_activity).peekNextStartedActivityForResult() != null);
        Intent video = shadowOf(_activity).getNextStartedActivityForResult().intent;
        VideoPlayerActivity videoActivity = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) videoActivity.findViewById(android.R.id.content)).getChildAt(0);
        android.widget.Button button = (android.widget.Button) root.getChildAt(1);
        assertEquals("Visit the sponsor", button.getText().toString());
        button.performClick();
        shadowOf(_activity).receiveResult(video, shadowOf(videoActivity).getResultCode(), null);
        // The sponsor button opens a WebLinkFragment in main_content with data/page.html from the
        // stub server.
        AppRunner.waitFor(() -> _activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof WebLinkFragment);
        assertEquals(AppRunner.server().baseUrl() + "data/page.html", _activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content).requireArguments().getString(WebLinkFragment.ARG_URL));
        // Here the stream is checked on the service itself, by its URI and its playback state.
        // This video's preroll sends no confirmation, so CONFIRMED stays empty.
        AppRunner.waitFor(() -> (AppRunner.server().baseUrl() + "stream/live").equals(String.valueOf(_service.get()._uri))
                && _service.get().getState() == android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING);
        assertTrue(PrerollRoutes.CONFIRMED.isEmpty());
        // Back closes the page and shows the player beneath it, still playing
        _activity.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.waitFor(() -> true);
        // After back, the player is resumed and the page is gone while the service keeps playing.
        assertTrue(player.isResumed() && !(_activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof WebLinkFragment));
        assertEquals(android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING, _service.get().getState());
    }

    @Test
    public void sponsorPageIsConfirmedAndThenTheStreamStartsWhenClosed() {
        // Row 2 shows a web page in the preroll dialog. The service has no URI yet and nothing has
        // been confirmed.
        AudioPlayerFragment player = play(2);
        AppRunner.waitFor(() -> player.getChildFragmentManager().findFragmentByTag("preroll") != null);
        PrerollDialogFragment dialog = (PrerollDialogFragment) player.getChildFragmentManager().findFragmentByTag("preroll");
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.webview).getVisibility());
        // nothing plays beside the page, so closing it starts the stream once
        assertEquals(null, _service.get()._uri);
        assertTrue(PrerollRoutes.CONFIRMED.isEmpty());
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button closes the page. Confirmation for ad 853 follows, and then the
        // stream starts.
        AppRunner.waitFor(() -> !PrerollRoutes.CONFIRMED.isEmpty());
        assertTrue(PrerollRoutes.CONFIRMED.toString(), PrerollRoutes.CONFIRMED.get(0).endsWith("/preroll/confirm?ad=853"));
        waitForTheStream(player);
    }

    @Test
    public void sponsorPageLeftOpenWhileTheAppIsInTheBackgroundClosesAfterItsDelay() {
        AudioPlayerFragment player = play(2);
        AppRunner.waitFor(() -> player.getChildFragmentManager().findFragmentByTag("preroll") != null);
        // The app goes to the background with the page still open. Idling the main looper for 16
        // seconds runs whatever delayed close the player schedules, and its dialog field must then
        // be cleared.
        _controller.pause().stop();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        assertTrue(player._prerollDialogFragment == null);
    }

    @Test
    public void tritonInterstitialThenTheStreamWhoseAdCuePointsGoToTheSyncBannerAndLeaveTheListWhenUnsold() throws Exception {
        // The media SongManager is a static singleton. Resetting it makes this test load playlists
        // fresh.
        com.quavaren.media.service.SongManager.__instance = null;
        AudioPlayerFragment player = play(7);
        // The Triton interstitial is started with a plain startActivity, not for a result, so
        // pause and resume stand in for coming back from it.
        AppRunner.waitFor(() -> shadowOf(_activity).peekNextStartedActivity() != null);
        assertEquals(InterstitialActivity.class.getName(),
                shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
        // back from the ad's screen
        _controller.pause().resume();
        waitForTheStream(player);
        // the mount's side-band ad cue point (not its track cue point) reaches the player's banner and the stream's list
        AppRunner.waitFor(() -> player._bannerEmbedAdView._cuePoint != null);
        assertEquals("Sync Spot", player._bannerEmbedAdView._cuePoint.getString("cue_title"));
        // The stream's stored playlist, keyed "858", must hold exactly one TritonAd. Its "c"
        // object carries cue_time_duration "30000".
        List<com.quavaren.media.PlaylistItem> stored = com.quavaren.media.service.SongManager.getInstance(_activity)._playLists.get("858");
        assertEquals(1, stored.stream().filter(i -> i instanceof com.quavaren.media.TritonAd).count());
        com.quavaren.media.TritonAd ad = (com.quavaren.media.TritonAd) stored.stream().filter(i -> i instanceof com.quavaren.media.TritonAd).findFirst().get();
        assertEquals("30000", ad.toJson().getJSONObject("c").getString("cue_time_duration"));
        // the ads list shows it; with no inventory it leaves the stored playlist
        _activity._appConfig._features.stream().filter(f -> f._id == 870).findFirst().get().onSelected(_activity, _activity);
        AppRunner.waitFor(() -> find(_activity.getSupportFragmentManager(), f -> f instanceof RecentlyPlayedFragment
                && ((RecentlyPlayedFragment) f)._adapter != null) != null);
        RecentlyPlayedFragment list = (RecentlyPlayedFragment) find(_activity.getSupportFragmentManager(), f -> f instanceof RecentlyPlayedFragment);
        // The unsold ad shows only as an ad holder, so the list waits for a holder while the
        // adapter holds no rows.
        AppRunner.waitFor(() -> !list._adHolders.isEmpty() && list._adapter.getCount() == 0);
        assertEquals(ad, list._adHolders.get(0).tritonAd);
        assertEquals("Sync Spot", list._adHolders.get(0).bannerAdView._cuePoint.getString("cue_title"));
        // Dropping the singleton forces a reload from storage. This proves the unsold ad was
        // removed from the saved playlist, not just from memory.
        com.quavaren.media.service.SongManager.__instance = null;
        assertTrue(com.quavaren.media.service.SongManager.getInstance(_activity)._playLists.get("858").stream()
                .noneMatch(i -> i instanceof com.quavaren.media.TritonAd));
    }

    @Test
    public void autostartWaitsForTheSplashAd() {
        start();
        AppRunner.waitFor(() -> _activity._appConfig != null);
        // a config that names a splash ad
        AppConfig config = _activity._appConfig;
        // The config is given a splash ad and applied again through onConfigLoaded, which must
        // launch the interstitial.
        config._settings.splashAd = AppRunner.server().baseUrl() + "data/preroll/vast.xml";
        _activity.onConfigLoaded(config);
        AppRunner.waitFor(() -> shadowOf(_activity).peekNextStartedActivity() != null);
        assertEquals(InterstitialActivity.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
        AudioPlayerFragment player = open("Morning Show", 851);
        // A player opened while the splash ad is pending registers one splash listener and shows
        // no prompt. Autoplay waits until the app resumes.
        assertEquals(1, _activity._splashAdListeners.size());
        assertTrue(find(player.getChildFragmentManager(), f -> f instanceof AlertDialogFragment) == null);
        // back from the splash ad's screen, the autoplay player starts
        _controller.pause().resume();
        skipPrompt(player);
        waitForTheStream(player);
    }

    @Test
    public void aFailedTritonAdLeavesItsStoredPlaylist() throws Exception {
        // A bare FragmentActivity is enough here, since only the song managers are used. The
        // wallaby SongManager and the media SongManager singletons are both reset.
        androidx.fragment.app.FragmentActivity activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        SongManager.__instance = null;
        com.quavaren.media.service.SongManager.__instance = null;
        com.quavaren.media.service.SongManager media = com.quavaren.media.service.SongManager.getInstance(activity);
        // The ad's "d" of 858 matches the song's first argument, so both go into the playlist
        // keyed "858".
        com.quavaren.media.TritonAd ad = new com.quavaren.media.TritonAd(new org.json.JSONObject(
                "{\"c\": {\"ad_vast_url\": \"x\"}, \"t\": 1000, \"p\": \"Triton Ad\", \"d\": 858}"));
        com.quavaren.media.Song song = new com.quavaren.media.Song(858, "A", "T", "Triton Ad");
        media.add(song);
        media.add(ad);
        // removeEmptyAd is called through the wallaby SongManager. The check after the next reset
        // reads storage through the media SongManager and must find only the song.
        SongManager.getInstance(activity).removeEmptyAd(858, ad);
        // as stored
        com.quavaren.media.service.SongManager.__instance = null;
        assertEquals(java.util.Collections.singletonList(song), com.quavaren.media.service.SongManager.getInstance(activity)._playLists.get("858"));
    }

    /** The listener calls doPreroll makes, as "method [arguments]". */
    private static List<String> doPreroll(String json) {
        List<String> calls = new ArrayList<>();
        // The proxy implements PrerollListener and appends each call as its name plus
        // Arrays.toString(args). A call with no arguments has null args, which prints as "null",
        // giving "playNoPreroll null".
        PrerollManager.PrerollListener listener = (PrerollManager.PrerollListener) Proxy.newProxyInstance(
                PrerollTest.class.getClassLoader(), new Class<?>[]{PrerollManager.PrerollListener.class},
                (proxy, method, args) -> calls.add(method.getName() + " " + Arrays.toString(args)));
        String base = AppRunner.server().baseUrl();
        // {{base}} in the JSON is replaced with the stub server's base URL before parsing, so feed
        // and media links point at that server.
        PrerollManager.doPreroll(new Preroll(JsonParser.parseString(json.replace("{{base}}", base)).getAsJsonObject()),
                ((VolleyProvider) RuntimeEnvironment.getApplication()).getRequestQueue(), listener);
        // Only the first callback is waited for. Calls that arrive later can still land in the
        // returned list.
        AppRunner.waitFor(() -> !calls.isEmpty());
        return calls;
    }

    @Test
    public void prerollKindsPickTheirPlayers() {
        // Each case passes a preroll JSON through doPreroll and compares the listener calls as one
        // string. Type 2 reads a feed, type 1 a video link and type 3 a VAST link.
        String base = AppRunner.server().baseUrl();
        String feed = "{\"id\": 4, \"type\": 2, \"feed\": {\"feed_url\": \"{{base}}preroll/feed.xml\", \"item_name\": \"ad\","
                + " \"audio_link\": {\"tag\": \"audio\"}, \"image_link\": {\"tag\": \"image\"}, \"web_link\": {\"tag\": \"link\"}}}";
        // a feed item: its audio with its image; the feed's items carry no confirmation link
        assertEquals("[playAudioPreroll [" + base + "data/preroll/ad.mp3, " + base + "data/banner.png, null, true]]",
                doPreroll(feed).toString());
        // a feed that fails plays no preroll
        assertEquals("[playNoPreroll null]", doPreroll(feed.replace("preroll/feed.xml", "preroll/gone.xml")).toString());
        // a video with a web link has the link as its button and no confirmation
        assertEquals("[playVideoWithLinkPreroll [v.mp4, w.html, Go, true]]", doPreroll("{\"id\": 1, \"type\": 1, \"video_link\": \"v.mp4\","
                + " \"web_link\": \"w.html\", \"web_text\": \"Go\", \"redirect\": true, \"confirmation_link\": \"c\"}").toString());
        // Type 3 hands its video_link to the DFP video player unchanged.
        assertEquals("[playDfpVideoPreroll [vast.xml]]", doPreroll("{\"id\": 1, \"type\": 3, \"video_link\": \"vast.xml\"}").toString());
        // Type 1 without a video_link gets no preroll at all.
        assertEquals("[playNoPreroll null]", doPreroll("{\"id\": 1, \"type\": 1}").toString());
    }
}
