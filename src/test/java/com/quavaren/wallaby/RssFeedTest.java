/*
 * Robolectric tests that start MainCommonActivity against the stub server, open an RSS-type
 * feature by its numeric id, and check the feed list, a scroller of feeds, the article pager,
 * favourites, and video and audio playback. Each test follows the same path through the static
 * helpers. open loads the config, applies an optional edit and selects the feature. feed and news
 * wait for the list fragment and its rows, row and page reach into the list and the pager, and
 * text reads a TextView. Timing is never assumed: every check that depends on later work polls
 * through AppRunner.waitFor. Because one test switches the stub server offline and that switch
 * outlives the test, the @After hook puts it back online.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.quavaren.stubserver.FeedRoutes;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.RssFeed;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.android.controller.ServiceController;
import com.quavaren.media.service.MediaDevice;
import com.quavaren.media.service.MediaService;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.SeekBar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * RSS features opened from the running app, against the stub server's sample feeds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class RssFeedTest {

    /**
     * Passes a consumer that does nothing, so the features stay exactly as the config served them.
     */
    static MainCommonActivity open(int featureId) {
        return open(featureId, features -> { });
    }

    /** Opens the feature once edit has changed the loaded config's features. */
    static MainCommonActivity open(int featureId, java.util.function.Consumer<java.util.ArrayList<Feature>> edit) {
        // Its result is ignored here. It is called before the activity is built, so the server is
        // in place before the activity starts.
        AppRunner.server();
        MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        // The edit must run only after the config has loaded and before a feature is selected.
        // Called earlier, _appConfig would still be null.
        AppRunner.waitFor(() -> activity._appConfig != null);
        edit.accept(activity._appConfig._features);
        // get() throws NoSuchElementException when no feature carries featureId, so a wrong id
        // fails the test at once rather than later.
        Feature target = activity._appConfig._features.stream().filter(f -> f._id == featureId).findFirst().get();
        activity.onFeatureSelected(target);
        // The condition is true at once, so this call does nothing beyond what waitFor does
        // between checks. It comes before the back stack is read.
        AppRunner.waitFor(() -> true);
        // A refreshed config that rebuilds the home screen before the opening lands takes the screen
        // away again: open it once more, as a user would.
        if (target._detailDisplayType == Feature.DetailDisplayType.NORMAL) {
            // Only features with the NORMAL detail display type are retried. For them, an empty
            // back stack means the screen was taken away, so the feature is selected again until
            // an entry appears.
            AppRunner.waitFor(() -> {
                if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) activity.onFeatureSelected(target);
                return activity.getSupportFragmentManager().getBackStackEntryCount() > 0;
            });
        }
        return activity;
    }

    /**
     * The fragment now in the main content area, or null while nothing is placed there. Callers
     * compare or cast it after waiting.
     */
    static Fragment content(MainCommonActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The feed list that the opened feature put in the content area. */
    static RssFeedFragment feed(MainCommonActivity activity) {
        // Fragment swaps land later than onFeatureSelected returns, so the type check is polled
        // before the cast.
        AppRunner.waitFor(() -> content(activity) instanceof RssFeedFragment);
        return (RssFeedFragment) content(activity);
    }

    /** The News list once loaded, its rows laid out. */
    static RssFeedFragment news(MainCommonActivity activity) {
        RssFeedFragment fragment = feed(activity);
        // News (feature 300) has four items plus the inline child row, which gives five laid-out
        // children. Both conditions are needed, because items can arrive before the RecyclerView
        // has laid them out.
        AppRunner.waitFor(() -> fragment._items.size() == 4 && fragment.getBinding().list.getChildCount() == 5);
        return fragment;
    }

    static View row(RssFeedFragment fragment, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this throws unless the caller has waited for the rows first.
        return fragment.getBinding().list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the article page on screen. The pager can hold several child fragments at once, so the
     * visible one is picked by matching its INDEX argument to the current item.
     */
    static RssFeedItemFragment page(MainCommonActivity activity) {
        RssFeedContainerFragment pager = (RssFeedContainerFragment) content(activity);
        // Waits until the pager's view exists and it has at least one child page. Without this
        // wait, _viewPager could still be null when the loop reads it.
        AppRunner.waitFor(() -> pager._viewPager != null && pager.getChildFragmentManager().getFragments().size() > 0);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f.requireArguments().getInt("com.quavaren.wallaby.INDEX") == pager._viewPager.getCurrentItem()) {
                return (RssFeedItemFragment) f;
            }
        }
        // Returns null when no child matches the current item yet. Callers put page(activity) !=
        // null inside their wait conditions.
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @After
    public void online() {
        // FeedRoutes keeps its offline switch across tests, so it is reset after each one.
        FeedRoutes.setOffline(false);
    }

    @Test
    public void feedListShowsItemsImagesTabsAndInlineChildThenTheCachedCopyOffline() {
        // Rows run as two items, the banner at position 2, then items three and four at positions
        // 3 and 4. A row's title text is the headline, a newline, then the start of the
        // description.
        RssFeedFragment fragment = news(open(300));
        // four items, the inline banner before the third
        RecyclerView list = fragment.getBinding().list;
        assertTrue(list.findViewHolderForAdapterPosition(2) instanceof RssFeedFragment.ChildViewHolder);
        assertTrue(text(row(fragment, 0), R.id.row_title).startsWith("Bridge reopens after repairs\nThe river bridge"));
        assertEquals("Jan 2, 2024", text(row(fragment, 0), R.id.date));
        NetworkImageView image = row(fragment, 3).findViewById(R.id.image);
        // The image arrives through a network request, so the check polls until a bitmap has been
        // set.
        AppRunner.waitFor(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(View.GONE, fragment.getBinding().rssFeedButton2.getVisibility());
        assertEquals("My Favorites", fragment.getBinding().rssFeedButton3.getText().toString());
        assertEquals("News", fragment.getBinding().rssFeedTitle.getText().toString());
        assertTrue(fragment.get_swipeRefreshLayout().isEnabled());

        // a later start without the network shows the copy Volley kept
        FeedRoutes.setOffline(true);
        // Clears the in-memory feed under its own lock. With the server offline, the second open
        // then has to take its items from the copy Volley kept.
        synchronized (RssFeed.__cache) {
            RssFeed.__cache.clear();
        }
        RssFeedFragment offline = news(open(300));
        // Index 3 is the fourth item, so the whole list came back from the kept copy, not just
        // part of it.
        assertEquals("Library extends hours", offline._items.get(3)._title);
    }

    @Test
    public void anItemRightAfterTheInlineChildRedrawsItsOwnRow() {
        RssFeedFragment fragment = news(open(300));
        java.util.List<Integer> changed = new java.util.ArrayList<>();
        // Overriding the payload form catches every change notice. RecyclerView delivers plain
        // item changes through it with a null payload.
        fragment.getFeedListAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                changed.add(positionStart);
            }
        });
        // the banner is row 2, the third item row 3
        fragment.notifyPositionChanged(2);
        // A single-element list means exactly one notice at position 3. A notice for the banner at
        // 2 as well would fail this check.
        assertEquals(java.util.Collections.singletonList(3), changed);
    }

    @Test
    public void feedInsideAScrollerGivesASingleCardAndDatedRowsMergedByDate() {
        MainCommonActivity activity = open(305);
        ScrollingContainerFragment scroller = (ScrollingContainerFragment) content(activity);
        // Waits for all six rows the scroller builds, before its text is described.
        AppRunner.waitFor(() -> scroller.binding.scrollingContainerScrollContainer.getChildCount() == 6);
        String screen = AppRunner.describe(scroller.binding.scrollingContainerScrollContainer);
        String[] order = {"Top Story", "Bridge reopens", "Tigers win", "Bridge reopens", "School board", "Marathon", "Winter market"};
        // Each title is searched from just after the previous match. For example, the second
        // "Bridge reopens" only counts when it lies after "Tigers win".
        int at = 0;
        for (String title : order) {
            int next = screen.indexOf(title, at);
            assertTrue(title + " in order in\n" + screen, next >= 0);
            at = next + 1;
        }
        // The fourth News item must not reach the scroller.
        assertFalse(screen, screen.contains("Library"));
        // Latest News opens its items outside the app, Sports in a web page inside it
        ViewGroup rows = scroller.binding.scrollingContainerScrollContainer;
        // getNextStartedActivity removes the intent it returns, so the check reads the intent this
        // click started.
        rows.getChildAt(2).performClick();
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertTrue(outside.getDataString().endsWith("page.html?story=bridge"));
        rows.getChildAt(1).performClick();
        // The web page opens inside the scroller's inline container, not as a new activity, so the
        // test waits for that child fragment.
        AppRunner.waitFor(() -> scroller.getChildFragmentManager().findFragmentById(R.id.scrollingContainer_inline) instanceof WebLinkFragment);
        assertTrue(scroller.getChildFragmentManager().findFragmentById(R.id.scrollingContainer_inline).requireArguments()
                .getString(WebLinkFragment.ARG_URL).endsWith("page.html?story=derby"));
        // the single card stands for the feature: a tap opens the feed's own list
        rows.getChildAt(0).performClick();
        AppRunner.waitFor(() -> content(activity) instanceof RssFeedFragment);
        // The card opens feature 306, not the scroller 305 it sits in.
        assertEquals(306, (feed(activity))._feature._id);
    }

    @Test
    public void scrollerWithNoBackgroundColourIsWhite() {
        // replaceAll keeps feature 305 in its place but rebuilds it as a ScrollingContainer whose
        // settings are an empty JsonObject, so no background colour is configured.
        MainCommonActivity activity = open(305, features -> features.replaceAll(f -> f._id != 305 ? f : new com.quavaren.wallaby.feature.ScrollingContainer(f._id,
                f._name, f._type, f._displayType, f._image, f._deepLinks, f._userLevel, f._order, f._detailDisplayType, f._parent, new com.google.gson.JsonObject())));
        ScrollingContainerFragment scroller = (ScrollingContainerFragment) content(activity);
        assertEquals(android.graphics.Color.WHITE, ((android.graphics.drawable.ColorDrawable) scroller.binding.getRoot().getBackground()).getColor());
    }

    /** The scroller's rows once settled. */
    static String rows(ScrollingContainerFragment scroller) {
        // binding is null while the view is destroyed, so it is checked before its children. The
        // two-second idle runs posts that are delayed on the main looper. Removing " (image)" lets
        // the text be compared whether or not pictures have loaded.
        AppRunner.waitFor(() -> scroller.binding != null && scroller.binding.scrollingContainerScrollContainer.getChildCount() >= 6);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return AppRunner.describe(scroller.binding.scrollingContainerScrollContainer).replace(" (image)", "");
    }

    @Test
    public void scrollerViewMadeAgainLoadsItsRowsIntoTheNewView() {
        // Adds a copy of feature 100 to the scroller, so it has more rows to reload.
        MainCommonActivity activity = open(305, features -> addCopy(features, 100, 398));
        ScrollingContainerFragment scroller = (ScrollingContainerFragment) content(activity);
        rows(scroller);
        // its view is destroyed and made again, as under another screen on a back stack
        activity.getSupportFragmentManager().beginTransaction().detach(scroller).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(scroller).commitNow();
        assertTrue(rows(scroller).contains("Winter market opens"));
    }

    @Test
    public void scrollerChangedListReplacesItsRepeatingBannersInsteadOfAddingMore() {
        // Adds a copy of feature 301 to the scroller as feature 399.
        MainCommonActivity activity = open(305, features -> addCopy(features, 301, 399));
        ScrollingContainerFragment scroller = (ScrollingContainerFragment) content(activity);
        rows(scroller);
        // the Latest News list changes, so the date rows load again
        for (Fragment f : scroller.getChildFragmentManager().getFragments()) {
            // Only the list of feature 307 is told its data changed, which makes the scroller load
            // its date rows again.
            if (f instanceof RssFeedFragment && ((RssFeedFragment) f)._feature._id == 307) ((RssFeedFragment) f).get_adapter().notifyDataSetChanged();
        }
        rows(scroller);
        // Three banner fragments after the reload, as before it, means the banners were swapped in
        // place rather than added again.
        assertEquals(3, scroller.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof BannerAdFragment).count());
    }

    @Test
    public void openedItemShowsTheArticlePagerWithLinksMediaAndNext() {
        MainCommonActivity activity = open(300);
        // the row after the inline banner is the third item
        row(news(activity), 3).performClick();
        AppRunner.waitFor(() -> content(activity) instanceof RssFeedContainerFragment && page(activity) != null);
        assertEquals("Winter market opens", text(page(activity).requireView(), R.id.titleText));
        RssFeedContainerFragment pager = (RssFeedContainerFragment) content(activity);
        // Moves the pager to the first item, the bridge story, whose author, date and body are
        // checked below.
        pager._viewPager.setCurrentItem(0);
        AppRunner.waitFor(() -> page(activity) != null && page(activity).getView() != null);
        View article = page(activity).requireView();
        assertEquals("Ann Reporter", text(article, R.id.authorText));
        assertEquals("Jan 2, 2024", text(article, R.id.dateText));
        WebView web = article.findViewById(R.id.webView);
        // The shadow records the last loadDataWithBaseURL call. The body is checked for its
        // markup, and the base URL for the story link.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("The <b>river bridge</b> reopened"));
        assertTrue(loaded.baseUrl.endsWith("page.html?story=bridge"));

        // mail, phone and video links leave the page; the in-article video opens VideoActivity
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // Each call returns true for a link handled outside the page. The next assertion takes the
        // intent that call started from the front of the queue.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:news@example.com?subject=Bridge"));
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5555550100"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, AppRunner.server().baseUrl() + "feeds/clip.mp4"));
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        article.findViewById(R.id.videoPlayButton).performClick();
        // ShadowMediaPlayer needs media info registered for a data source before it can play it.
        // This gives the clip a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppRunner.server().baseUrl() + "feeds/clip.mp4"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The activity is built from the intent that the play button started, so it receives the
        // same extras.
        VideoActivity media = Robolectric.buildActivity(VideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        View player = media.getWindow().getDecorView();
        // Robolectric never creates the SurfaceView's surface, so the surface callback is called
        // by hand.
        media.surfaceCreated(((SurfaceView) media.findViewById(R.id.videoSurface)).getHolder());
        // A selected play button marks playback as under way.
        AppRunner.waitFor(() -> player.findViewById(R.id.videoPlayButton).isSelected());
        assertEquals("Bridge reopens after repairs", text(player, R.id.videoTitle));
        // The autoplay toggle is invisible when the video is opened from an article.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.videoAutoPlay).getVisibility());

        assertEquals("School board meets tonight", text(article, R.id.nextText));
        article.findViewById(R.id.nextLabel).performClick();
        // Tapping next moves the pager from item 0 to item 1.
        assertEquals(1, pager._viewPager.getCurrentItem());
    }

    @Test
    public void backFromAnOpenedItemShowsTheFeedWithItsInlineBannerAgain() {
        MainCommonActivity activity = open(300);
        RssFeedFragment fragment = news(activity);
        row(fragment, 3).performClick();
        AppRunner.waitFor(() -> content(activity) instanceof RssFeedContainerFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The same fragment instance must come back from the back stack, and not a new list.
        AppRunner.waitFor(() -> content(activity) == fragment);
        assertTrue(fragment.getBinding().list.findViewHolderForAdapterPosition(2) instanceof RssFeedFragment.ChildViewHolder);
        assertTrue(row(fragment, 3).isShown());
    }

    @Test
    public void shareOnlyFeedShowsItsRowsAndTheirShareButton() {
        // Feature 303 shows one row.
        RssFeedFragment fragment = feed(open(303));
        AppRunner.waitFor(() -> fragment.getBinding().list.getChildCount() == 1);
        // This feed shows no tab buttons.
        assertFalse(fragment.getBinding().rssFeedButtonContainer.isShown());
        assertTrue(row(fragment, 0).findViewById(R.id.button_share).isShown());
    }

    @Test
    public void favouriteFromTheListFillsTheFavouritesTabAndItsPager() {
        MainCommonActivity activity = open(300);
        RssFeedFragment fragment = news(activity);
        AtomicInteger changes = new AtomicInteger();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                changes.incrementAndGet();
            }
        }, new android.content.IntentFilter("com.quavaren.wallaby.ACTION_FAVORITES_CHANGED_300"));
        row(fragment, 1).findViewById(R.id.comment_favorite).performClick();
        AppRunner.waitFor(() -> true);
        // Exactly one broadcast for one tap.
        assertEquals(1, changes.get());
        assertTrue(row(fragment, 1).findViewById(R.id.comment_favorite).isSelected());

        row(fragment, 0).findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT. The link is read from that inner
        // intent's text.
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("page.html?story=bridge"));

        fragment.getBinding().rssFeedButton3.performClick();
        // The favourites tab holds just the one favourited item. With a single item there is no
        // third item, so no banner is placed and the list has one child.
        AppRunner.waitFor(() -> fragment._items.size() == 1 && fragment.getBinding().list.getChildCount() == 1);
        // Pull-to-refresh is turned off while the favourites tab is shown.
        assertFalse(fragment.get_swipeRefreshLayout().isEnabled());
        row(fragment, 0).performClick();
        AppRunner.waitFor(() -> content(activity) instanceof RssFeedContainerFragment && page(activity) != null);
        // The pager records that its items came from the favourites list.
        assertTrue(((RssFeedContainerFragment) content(activity))._isListFromFavorites);
        assertEquals("School board meets tonight", text(page(activity).requireView(), R.id.titleText));

        // stored, and read back by a new manager
        FeedItem stored = new FavoriteManager(activity, 300, false).getFavorites().get(0);
        assertEquals(fragment._items.get(0), stored);
    }

    @Test
    public void unfavouritingARowOnTheFavouritesTabLeavesTheOthersAndTheTabsKeepWorking() {
        RssFeedFragment fragment = news(open(300));
        RecyclerView list = fragment.getBinding().list;
        // Rows 0, 1 and 3 are items. Row 2 is the banner.
        for (int row : new int[] {0, 1, 3}) {
            // another test of this class may have left one favourited
            View heart = row(fragment, row).findViewById(R.id.comment_favorite);
            // A tap toggles the heart, so it is tapped only when not yet selected.
            if (!heart.isSelected()) heart.performClick();
            AppRunner.waitFor(() -> true);
        }
        fragment.getBinding().rssFeedButton3.performClick();
        // Three favourites plus the banner before the third make four rows.
        AppRunner.waitFor(() -> fragment._items.size() == 3 && list.getChildCount() == 4);
        row(fragment, 0).findViewById(R.id.comment_favorite).performClick();
        // After one is unfavourited, two items remain with no third item, so no banner. That gives
        // two rows, with an item row at position 1.
        AppRunner.waitFor(() -> fragment._items.size() == 2 && list.getChildCount() == 2);
        assertTrue(list.findViewHolderForAdapterPosition(1) instanceof RssFeedFragment.ItemViewHolder);

        fragment.getBinding().rssFeedAllButton.performClick();
        // The All tab brings back four items and five rows.
        AppRunner.waitFor(() -> fragment._items.size() == 4 && list.getChildCount() == 5);
    }

    @Test
    public void videoFeedPlaysInVideoActivityWithPrevNextAutoplayFavouriteAndShare() {
        MainCommonActivity activity = open(302);
        RssFeedFragment fragment = feed(activity);
        AppRunner.waitFor(() -> fragment.getBinding().list.getChildCount() == 2);
        row(fragment, 1).performClick();
        String base = AppRunner.server().baseUrl();
        // Both clips are registered, because the previous button switches playback to the other
        // URL.
        for (String url : new String[]{base + "feeds/clip.mp4", base + "feeds/clip.mp4?tour"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        View root = video.getWindow().getDecorView();
        video.surfaceCreated(((SurfaceView) video.findViewById(R.id.videoSurface)).getHolder());
        AppRunner.waitFor(() -> root.findViewById(R.id.videoPlayButton).isSelected());
        assertEquals("Studio tour", text(root, R.id.videoTitle));
        // Next is disabled on the last video.
        assertFalse(root.findViewById(R.id.videoNextButton).isEnabled());
        root.findViewById(R.id.videoPrevButton).performClick();
        AppRunner.waitFor(() -> root.findViewById(R.id.videoPlayButton).isSelected());
        assertEquals("Morning show highlights", text(root, R.id.videoTitle));
        assertEquals("Jan 2, 2024", text(root, R.id.videoDate));

        root.findViewById(R.id.videoAutoPlay).performClick();
        assertEquals("Autoplay: on", text(root, R.id.videoAutoPlay));
        // The autoplay choice is stored in the "settings" preferences file.
        assertTrue(video.getSharedPreferences("settings", 0).getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false));
        root.findViewById(R.id.videoFavoriteButton).performClick();
        // getInstance for feature 302 reads the favourite that the button stored.
        assertEquals("Morning show highlights", FavoriteManager.getInstance(video, 302, false).getFavorites().get(0)._title);
        root.findViewById(R.id.videoShareButton).performClick();
        Intent chooser = shadowOf(video).getNextStartedActivity();
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("page.html?video=morning"));

        // a YouTube feed's item goes to the IFrame player
        MainCommonActivity yt = open(303);
        RssFeedFragment ytList = feed(yt);
        AppRunner.waitFor(() -> ytList.getBinding().list.getChildCount() == 1);
        row(ytList, 0).performClick();
        VideoActivity ytVideo = Robolectric.buildActivity(VideoActivity.class, shadowOf(yt).getNextStartedActivity()).setup().get();
        String page = shadowOf((WebView) ytVideo.findViewById(R.id.videoYTPlayer)).getLastLoadDataWithBaseURL().data;
        // The player page must name the clip and load the IFrame API script from the stub server.
        assertTrue(page, page.contains("videoId:\"clip\"") && page.contains(base + "feeds/youtube_iframe_api.js"));
        // a drag let go hides the controls after their usual delay
        SeekBar seek = ytVideo.findViewById(R.id.videoSeekBar);
        // A drag is started and released. The six-second idle must cover the delay after which the
        // controls hide.
        ytVideo.onStartTrackingTouch(seek);
        ytVideo.onStopTrackingTouch(seek);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(View.INVISIBLE, ytVideo.findViewById(R.id.videoControlsBottom).getVisibility());
    }

    @Test
    @Config(shadows = {MediaDevice.LinkedSession.class, MediaDevice.LinkedController.class, MediaDevice.LinkedTransportControls.class})
    public void articleAudioPlaysWithTimeLeftSeeksStopsAndResumes() throws Exception {
        // The media service is started for this test and always destroyed in finally, even when an
        // assertion fails.
        ServiceController<MediaService> media = MediaDevice.service();
        try {
            MainCommonActivity activity = open(304);
            RssFeedItemFragment page = openFirstArticle(activity);
            View article = page.requireView();
            View play = article.findViewById(R.id.playButton);
            play.performClick();
            AppRunner.waitFor(() -> media.get().getState() == PlaybackStateCompat.STATE_PLAYING && play.isSelected());
            // The service plays the article's audio URL from the stub server.
            assertEquals(AppRunner.server().baseUrl() + "feeds/story.mp3", media.get()._uri.toString());
            // The time text is empty until playback reports its first update, so the seek waits
            // for it.
            AppRunner.waitFor(() -> text(article, R.id.timeText).length() > 0);

            // to the middle: the time left is what remains of the duration
            page.onProgressChanged(article.findViewById(R.id.seekBar), 500, true);
            long duration = media.get()._player.getDuration();
            AppRunner.waitFor(() -> Math.abs(media.get()._player.getCurrentPosition() - duration / 2) < 200);
            SeekBar bar = article.findViewById(R.id.seekBar);
            AppRunner.waitFor(() -> bar.getProgress() >= 490);
            // Time left is duration × (1000 − progress) / 1000. For a 60000 ms track at progress
            // 500, that is 30000 ms.
            assertEquals(com.jacobsmedia.util.Formats.formatTime(duration * (1000 - bar.getProgress()) / 1000), text(article, R.id.timeText));

            play.performClick();
            AppRunner.waitFor(() -> !play.isSelected());
            assertEquals(PlaybackStateCompat.STATE_PAUSED, media.get().getState());
            // played again, it goes on from where it stopped
            play.performClick();
            AppRunner.waitFor(() -> play.isSelected() && media.get().getState() == PlaybackStateCompat.STATE_PLAYING);
            // After resuming, playback must not restart from zero. The position stays at or past
            // the middle, less the same 200 ms tolerance.
            assertTrue(media.get()._player.getCurrentPosition() >= duration / 2 - 200);
            // leaving the article while it plays ends its time updates
            activity.getSupportFragmentManager().popBackStack();
            AppRunner.waitFor(() -> !page.isAdded());
            // Reads the private handler and updater by reflection. A pending updater after the
            // page is removed would mean time updates still run.
            assertFalse(((android.os.Handler) field(page, "_handler")).hasCallbacks((Runnable) field(page, "_playerUpdater")));
        } finally {
            media.destroy();
        }
    }

    /** Opens the only row of the feed on screen and waits for its article page. */
    static RssFeedItemFragment openFirstArticle(MainCommonActivity activity) {
        RssFeedFragment list = feed(activity);
        // Waits for exactly one row before tapping it, so row(list, 0) is laid out.
        AppRunner.waitFor(() -> list.getBinding().list.getChildCount() == 1);
        row(list, 0).performClick();
        AppRunner.waitFor(() -> content(activity) instanceof RssFeedContainerFragment && page(activity) != null
                && page(activity).getView() != null);
        return page(activity);
    }

    /** Adds a copy of feature fromId as feature id, ninth in the scroller 305. */
    private static void addCopy(java.util.ArrayList<Feature> features, int fromId, int id) {
        // get() throws if fromId is not among the features.
        Feature from = features.stream().filter(f -> f._id == fromId).findFirst().get();
        // The copy takes order 9 and parent 305. All other fields come from the source feature,
        // its settings included.
        features.add(Feature.instantiateFeature(id, from._name, from._type, from._displayType, from._image,
                from._deepLinks, from._userLevel, 9, from._detailDisplayType, 305, from._settings));
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class, so a field declared in a superclass
        // throws NoSuchFieldException.
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    @Config(shadows = {MediaDevice.LinkedSession.class, MediaDevice.LinkedController.class, MediaDevice.LinkedTransportControls.class})
    public void articleAudioOfAFeedWithoutATitleTagPlays() throws Exception {
        ServiceController<MediaService> media = MediaDevice.service();
        try {
            MainCommonActivity activity = open(304);
            RssFeedItemFragment page = openFirstArticle(activity);
            // The page's own feature object is read by reflection and handed to
            // PodcastTest.withoutTag with "_titleTag" before play is tapped. The page therefore
            // plays with that change already applied.
            PodcastTest.withoutTag((RssFeed) field(page, "_feature"), "_titleTag");
            View play = page.requireView().findViewById(R.id.playButton);
            play.performClick();
            AppRunner.waitFor(() -> media.get().getState() == PlaybackStateCompat.STATE_PLAYING && play.isSelected());
        } finally {
            media.destroy();
        }
    }
}
