package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.gson.JsonParser;
import com.jacobsmedia.util.RichTextUtils;
import com.quavaren.loader.TweetLoader;
import com.quavaren.wallaby.data.InstagramItem;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

/**
 * The social feeds opened from the home screen against the stub server's stand-ins, and the rules
 * their lists rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialFeedsTest {

    private MainCommonActivity _activity;

    /** Starts the app, taps the home tile and waits until its list fragment has loaded. */
    private <T extends ListFragment> T open(String name, Class<T> type) {
        AppRunner.server();
        _activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        AppRunner.waitFor(() -> AppRunner.find(_activity.getWindow().getDecorView(), name) != null);
        ((View) AppRunner.find(_activity.getWindow().getDecorView(), name).getParent().getParent()).performClick();
        ScrollingContainerFragment home = (ScrollingContainerFragment) _activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        AppRunner.waitFor(() -> type.isInstance(home.getChildFragmentManager().findFragmentById(R.id.scrollingContainerFragment)));
        T fragment = type.cast(home.getChildFragmentManager().findFragmentById(R.id.scrollingContainerFragment));
        AppRunner.waitFor(() -> fragment.getListAdapter() != null && fragment.getListView().getVisibility() == View.VISIBLE
                && fragment.getListAdapter().getCount() > 0);
        return fragment;
    }

    private static <T> List<T> items(ListAdapter adapter) {
        List<T> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add((T) adapter.getItem(i));
        return items;
    }

    private static View row(ListFragment fragment, int position) {
        return fragment.getListAdapter().getView(position, null, new FrameLayout(fragment.requireContext()));
    }

    @Test
    public void twitterListsTimelineAndHashtagWithLinksAndPostsToTheChosenHandle() {
        TwitterPostListFragment fragment = open("Twitter", TwitterPostListFragment.class);
        List<Status> tweets = items(fragment.getListAdapter());
        List<Long> ids = new ArrayList<>();
        for (Status s : tweets) ids.add(s.getId());
        // wallabyfm's timeline without its reply (1002), and the #wallaby search, newest first
        assertEquals(List.of(1005L, 1004L, 1003L, 1001L, 995L), ids);

        // a retweet shows the original; the URL entity shows its display URL and links the t.co URL
        View retweet = row(fragment, 2);
        assertEquals("Wallaby News", ((TextView) retweet.findViewById(R.id.twitter_item_full_name)).getText().toString());
        TextView text = row(fragment, 3).findViewById(R.id.twitter_item_status);
        assertEquals("Good morning! Breakfast with @wallabynews starts now #breakfast wallaby.example/live", text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        List<String> links = new ArrayList<>();
        for (RichTextUtils.CustomUrlSpan span : spanned.getSpans(0, spanned.length(), RichTextUtils.CustomUrlSpan.class)) links.add(span.getURL());
        assertTrue(links.toString(), links.containsAll(List.of("https://twitter.com/wallabynews",
                "https://twitter.com/hashtag/breakfast", "https://t.co/abc123")));
        assertEquals("1 Mar 24", ((TextView) row(fragment, 3).findViewById(R.id.twitter_item_date)).getText().toString());

        // the post button asks which handle, then opens a tweet to it
        fragment.requireView().findViewById(R.id.twitter_posts_button).performClick();
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("@wallabyfm", chooser.getListView().getAdapter().getItem(0));
        shadowOf(chooser.getListView()).performItemClick(0);
        AppRunner.waitFor(() -> true);
        Intent tweet = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals("https://twitter.com/intent/tweet?text=%40wallabyfm", tweet.getDataString());
    }

    @Test
    public void instagramShowsTagAndUserMediaNewestFirstEachOnceAndOpensTheTappedPost() {
        InstagramListFragment fragment = open("Instagram", InstagramListFragment.class);
        List<String> links = new ArrayList<>();
        for (InstagramItem item : SocialFeedsTest.<InstagramItem>items(fragment.getListAdapter())) links.add(item._link);
        // #wallaby: 2002, 2001; user wallabyfm (not wallabyfm_tv): 2003, 2001
        assertEquals(List.of("https://www.instagram.com/p/W2003/", "https://www.instagram.com/p/W2002/",
                "https://www.instagram.com/p/W2001/"), links);
        View first = row(fragment, 0);
        assertEquals("wallabyfm", ((TextView) first.findViewById(R.id.instagram_user_name)).getText().toString());
        assertEquals("", ((TextView) first.findViewById(R.id.instagram_caption)).getText().toString());
        assertEquals("Met the crew!", ((TextView) row(fragment, 1).findViewById(R.id.instagram_caption)).getText().toString());

        fragment.onListItemClick(1);
        Intent view = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.instagram.com/p/W2002/", view.getDataString());
    }

    private static List<Long> ids(List<Status> tweets) {
        List<Long> ids = new ArrayList<>();
        for (Status s : tweets) ids.add(s.getId());
        return ids;
    }

    @Test
    public void tweetLoaderKeepsRepliesOnlyWhenAskedLimitsEachHandleAndReusesItsAppToken() {
        AppRunner.server();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String key = "wallaby-twitter-key", secret = "wallaby-twitter-secret";
        assertEquals(List.of(1004L, 1003L, 1002L, 1001L),
                ids(new TweetLoader(activity, new ArrayList<>(List.of("wallabyfm")), key, secret, true, 0).loadInBackground()));
        assertNotNull(activity.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE).getString("bearer_token", null));
        // the limit is asked of each handle, and the results merged newest first
        assertEquals(List.of(1005L, 1004L, 1003L, 995L), ids(new TweetLoader(activity,
                new ArrayList<>(List.of("wallabyfm", "#wallaby")), key, "wrong", false, 2).loadInBackground()));
        // without the cached token, a wrong secret gets no token and no tweets
        activity.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE).edit().clear().commit();
        assertTrue(new TweetLoader(activity, new ArrayList<>(List.of("wallabyfm")), key, "wrong", false, 0).loadInBackground().isEmpty());
    }

    private InstagramListFragment instagram(String settings) {
        Feature feature = Feature.instantiateFeature(490, "Photos", Feature.FeatureType.INSTAGRAM, Feature.DisplayType.HOME_SCREEN,
                null, List.of(), null, 1, Feature.DetailDisplayType.NORMAL, 0, JsonParser.parseString(settings).getAsJsonObject());
        InstagramListFragment fragment = (InstagramListFragment) feature.fragmentForContainer(_activity, false);
        _activity.showFeatureContentFragment(fragment);
        AppRunner.waitFor(() -> fragment.isResumed() && fragment.getListView().getVisibility() == View.VISIBLE
                || fragment.getView() != null && fragment.requireView().findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        return fragment;
    }

    @Test
    public void instagramCutsToTheLimitSkipsUnknownTagsAndUsersAndShowsEmptyWhenEveryCallFails() {
        AppRunner.server();
        _activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        AppRunner.waitFor(() -> _activity._appConfig != null);
        InstagramListFragment limited = instagram("{\"client_id\": \"c\", \"tags\": \"wallaby, nosuchtag\", \"users\": \"wallabyfm, nobody\", \"limit\": 2, \"text_color\": \"000000\", \"background_color\": \"FFFFFF\"}");
        assertEquals(2, limited.getListAdapter().getCount());
        assertEquals("https://www.instagram.com/p/W2003/", ((InstagramItem) limited.getListAdapter().getItem(0))._link);
        InstagramListFragment failed = instagram("{\"client_id\": \"\", \"token\": \"\", \"tags\": \"wallaby\", \"users\": \"wallabyfm\", \"text_color\": \"000000\", \"background_color\": \"FFFFFF\"}");
        assertEquals(0, failed.getListAdapter().getCount());
        assertEquals("No photos yet.", ((TextView) failed.requireView().findViewById(android.R.id.empty)).getText().toString());
    }
}
