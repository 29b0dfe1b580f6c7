/*
 * Drives the app's Twitter, Instagram and Facebook features end to end under Robolectric, with the
 * local server from AppRunner.server() answering every network call. Most tests go through open(),
 * which starts MainCommonActivity, taps a home tile and hands the loaded list fragment to the
 * test; the others build TweetLoader, FacebookPostLoader or an Instagram Feature directly. The
 * Facebook tests first call startFacebook(), which changes JVM-wide HTTPS state, and signIn() sets
 * the SDK's current token. The controller and activity fields are shared between open(), loaded()
 * and each test, so a test that recreates the activity must update _activity itself.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.google.gson.JsonParser;
import com.jacobsmedia.util.RichTextUtils;
import com.quavaren.loader.FacebookPostLoader;
import com.quavaren.loader.TweetLoader;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.data.InstagramItem;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import twitter4j.Status;

/**
 * The social feeds opened from the home screen against the stub server's stand-ins, and the rules
 * their lists rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialFeedsTest {

    /**
     * Kept so a test can recreate the activity; loaded() and the intent checks read _activity,
     * which must always be the live instance.
     */
    private ActivityController<MainCommonActivity> _controller;
    private MainCommonActivity _activity;

    /** Starts the app, taps the home tile and waits until its list fragment has loaded. */
    private <T extends ListFragment> T open(String name, Class<T> type) {
        // The server must be up before setup(), because the activity starts loading its
        // configuration and home tiles as soon as it is created.
        AppRunner.server();
        _controller = Robolectric.buildActivity(MainCommonActivity.class).setup();
        _activity = _controller.get();
        // The tile's label is only in the view tree after the home screen has loaded, so the click
        // has to wait. The click then goes to the label's grandparent, the view that handles the
        // tile's click.
        AppRunner.waitFor(() -> AppRunner.find(_activity.getWindow().getDecorView(), name) != null);
        ((View) AppRunner.find(_activity.getWindow().getDecorView(), name).getParent().getParent()).performClick();
        // Reused after recreate(), so the new activity's list is waited for in the same way as the
        // first one.
        return loaded(type);
    }

    /** Waits until the open screen's list fragment has loaded. */
    private <T extends ListFragment> T loaded(Class<T> type) {
        // The home screen's container fragment hosts each feature as a child fragment, so the list
        // is looked up in its child manager rather than the activity's.
        ScrollingContainerFragment home = (ScrollingContainerFragment) _activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        AppRunner.waitFor(() -> type.isInstance(home.getChildFragmentManager().findFragmentById(R.id.scrollingContainerFragment)));
        T fragment = type.cast(home.getChildFragmentManager().findFragmentById(R.id.scrollingContainerFragment));
        // A non-null adapter alone is not enough: the list stays hidden until the first load
        // answers, so all three conditions together mark the end of loading.
        AppRunner.waitFor(() -> fragment.getListAdapter() != null && fragment.getListView().getVisibility() == View.VISIBLE
                && fragment.getListAdapter().getCount() > 0);
        return fragment;
    }

    /**
     * The cast is unchecked; the call site's type argument decides T, so a wrong type only fails
     * when an element is read.
     */
    private static <T> List<T> items(ListAdapter adapter) {
        List<T> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add((T) adapter.getItem(i));
        return items;
    }

    /**
     * Passing a null convertView makes the adapter build a new row on each call, so two calls for
     * one position give two separate views.
     */
    private static View row(ListFragment fragment, int position) {
        return fragment.getListAdapter().getView(position, null, new FrameLayout(fragment.requireContext()));
    }

    /**
     * Opens the Twitter tile and checks the merged list's order, how a row renders a retweet and
     * the entities in a tweet, and the post button's chooser and the tweet intent it starts.
     */
    @Test
    public void twitterListsTimelineAndHashtagWithLinksAndPostsToTheChosenHandle() {
        TwitterPostListFragment fragment = open("Twitter", TwitterPostListFragment.class);
        List<Status> tweets = items(fragment.getListAdapter());
        List<Long> ids = new ArrayList<>();
        // The ids come from two sources: the wallabyfm timeline without reply 1002 (1005 is not on
        // that timeline, as the loader test shows) and the #wallaby search. They are merged by
        // time, newest first.
        for (Status s : tweets) ids.add(s.getId());
        // wallabyfm's timeline without its reply (1002), and the #wallaby search, newest first
        assertEquals(List.of(1005L, 1004L, 1003L, 1001L, 995L), ids);

        // a retweet shows the original; the URL entity shows its display URL and links the t.co URL
        View retweet = row(fragment, 2);
        // Row 2 is tweet 1003, a retweet; its name field shows the retweeted author, not the
        // account that retweeted it.
        assertEquals("Wallaby News", ((TextView) retweet.findViewById(R.id.twitter_item_full_name)).getText().toString());
        // Row 3 is tweet 1001. Its text shows the URL entity's display form, while the spans carry
        // the full links for the mention, the hashtag and the t.co URL.
        TextView text = row(fragment, 3).findViewById(R.id.twitter_item_status);
        assertEquals("Good morning! Breakfast with @wallabynews starts now #breakfast wallaby.example/live", text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        List<String> links = new ArrayList<>();
        for (RichTextUtils.CustomUrlSpan span : spanned.getSpans(0, spanned.length(), RichTextUtils.CustomUrlSpan.class)) links.add(span.getURL());
        assertTrue(links.toString(), links.containsAll(List.of("https://twitter.com/wallabynews",
                "https://twitter.com/hashtag/breakfast", "https://t.co/abc123")));
        // The row formats the date as day, short month and two-digit year.
        assertEquals("1 Mar 24", ((TextView) row(fragment, 3).findViewById(R.id.twitter_item_date)).getText().toString());

        // the post button asks which handle, then opens a tweet to it
        fragment.requireView().findViewById(R.id.twitter_posts_button).performClick();
        // The chooser is shown asynchronously, so the test waits until the latest dialog is an
        // AlertDialog before reading its list.
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("@wallabyfm", chooser.getListView().getAdapter().getItem(0));
        shadowOf(chooser.getListView()).performItemClick(0);
        AppRunner.waitFor(() -> true);
        // Choosing @wallabyfm starts a VIEW intent whose text parameter is the handle with its @
        // encoded as %40.
        Intent tweet = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals("https://twitter.com/intent/tweet?text=%40wallabyfm", tweet.getDataString());
    }

    @Test
    public void turningTheDeviceKeepsTheTweetsListed() {
        // The list is counted before recreate(), so the assertion shows the same rows come back on
        // the new activity.
        int count = open("Twitter", TwitterPostListFragment.class).getListAdapter().getCount();
        // recreate() returns the same controller holding a new activity, so _activity is replaced
        // before loaded() looks up its fragments.
        _activity = _controller.recreate().get();
        assertEquals(count, loaded(TwitterPostListFragment.class).getListAdapter().getCount());
    }

    /**
     * Opens the Instagram tile. It checks that tag and user media are merged newest first with a
     * duplicate shown once, how two rows render, and that tapping a row opens that post's link.
     */
    @Test
    public void instagramShowsTagAndUserMediaNewestFirstEachOnceAndOpensTheTappedPost() {
        InstagramListFragment fragment = open("Instagram", InstagramListFragment.class);
        List<String> links = new ArrayList<>();
        // The explicit type argument is needed here because the loop variable alone does not fix T
        // for items().
        for (InstagramItem item : SocialFeedsTest.<InstagramItem>items(fragment.getListAdapter())) links.add(item._link);
        // #wallaby: 2002, 2001; user wallabyfm (not wallabyfm_tv): 2003, 2001
        assertEquals(List.of("https://www.instagram.com/p/W2003/", "https://www.instagram.com/p/W2002/",
                "https://www.instagram.com/p/W2001/"), links);
        // W2003 has no caption, so its caption view is empty, while W2002's shows its text.
        View first = row(fragment, 0);
        assertEquals("wallabyfm", ((TextView) first.findViewById(R.id.instagram_user_name)).getText().toString());
        assertEquals("", ((TextView) first.findViewById(R.id.instagram_caption)).getText().toString());
        assertEquals("Met the crew!", ((TextView) row(fragment, 1).findViewById(R.id.instagram_caption)).getText().toString());

        // Calling onListItemClick(1) directly, without a view, selects the second item, W2002,
        // whose link the VIEW intent carries.
        fragment.onListItemClick(1);
        Intent view = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.instagram.com/p/W2002/", view.getDataString());
    }

    /**
     * Reduces a loader result to its ids, so the order of the merged tweets can be compared in one
     * assertion.
     */
    private static List<Long> ids(List<Status> tweets) {
        List<Long> ids = new ArrayList<>();
        for (Status s : tweets) ids.add(s.getId());
        return ids;
    }

    /**
     * Tests TweetLoader without any UI: the replies flag, a per-handle limit, skipping a failing
     * handle, and the bearer token cached in the twitter_share_settings preferences.
     */
    @Test
    public void tweetLoaderKeepsRepliesOnlyWhenAskedLimitsEachHandleAndReusesItsAppToken() {
        AppRunner.server();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String key = "wallaby-twitter-key", secret = "wallaby-twitter-secret";
        // Replies on (true) and limit 0 give all four timeline tweets, reply 1002 included.
        assertEquals(List.of(1004L, 1003L, 1002L, 1001L),
                ids(new TweetLoader(activity, new ArrayList<>(List.of("wallabyfm")), key, secret, true, 0).loadInBackground()));
        // The first load gets an app token and stores it, which is what lets the next load work
        // with a wrong secret.
        assertNotNull(activity.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE).getString("bearer_token", null));
        // the limit is asked of each handle, and the results merged newest first
        assertEquals(List.of(1005L, 1004L, 1003L, 995L), ids(new TweetLoader(activity,
                new ArrayList<>(List.of("wallabyfm", "#wallaby")), key, "wrong", false, 2).loadInBackground()));
        // a handle that fails is skipped, not the ones after it
        assertEquals(List.of(1004L, 1003L, 1002L, 1001L), ids(new TweetLoader(activity,
                new ArrayList<>(List.of("nosuchhandle", "wallabyfm")), key, secret, true, 0).loadInBackground()));
        // an expired cached token is dropped, so the next load gets a new one
        activity.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE).edit().putString("bearer_token", "expired").commit();
        // The result is not checked: this load meets the stored "expired" token, and the load
        // after it must get a new token and return the full four tweets.
        new TweetLoader(activity, new ArrayList<>(List.of("wallabyfm")), key, secret, true, 0).loadInBackground();
        assertEquals(4, new TweetLoader(activity, new ArrayList<>(List.of("wallabyfm")), key, secret, true, 0).loadInBackground().size());
        // without the cached token, a wrong secret gets no token and no tweets
        activity.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE).edit().clear().commit();
        // With the preferences cleared there is no token to reuse, so the wrong secret leaves the
        // loader with nothing, and the result is empty, not null.
        assertTrue(new TweetLoader(activity, new ArrayList<>(List.of("wallabyfm")), key, "wrong", false, 0).loadInBackground().isEmpty());
    }

    /**
     * Builds an Instagram Feature from a JSON settings string and shows it, so each test can set
     * tags, users, limit and credentials. The wait ends on either outcome: a visible list after
     * resume, or a visible empty view when loading fails.
     */
    private InstagramListFragment instagram(String settings) {
        Feature feature = Feature.instantiateFeature(490, "Photos", Feature.FeatureType.INSTAGRAM, Feature.DisplayType.HOME_SCREEN,
                null, List.of(), null, 1, Feature.DetailDisplayType.NORMAL, 0, JsonParser.parseString(settings).getAsJsonObject());
        // The fragment is created by the Feature, the same way the app creates it, so the settings
        // are parsed by the feature's own code.
        InstagramListFragment fragment = (InstagramListFragment) feature.fragmentForContainer(_activity, false);
        _activity.showFeatureContentFragment(fragment);
        // Because && binds tighter than ||, the wait holds when the resumed list is shown, or when
        // the view exists and its empty view is shown.
        AppRunner.waitFor(() -> fragment.isResumed() && fragment.getListView().getVisibility() == View.VISIBLE
                || fragment.getView() != null && fragment.requireView().findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        return fragment;
    }

    /**
     * Sends the app to the background while the Instagram requests are still pending, then brings
     * it back, and expects the list to fill once it is resumed.
     */
    @Test
    public void instagramLeftWhileLoadingLoadsWhenTheUserComesBack() {
        AppRunner.server();
        ActivityController<MainCommonActivity> app = Robolectric.buildActivity(MainCommonActivity.class).setup();
        _activity = app.get();
        // Showing a feature fragment needs the app's configuration, so the test waits for
        // _appConfig first.
        AppRunner.waitFor(() -> _activity._appConfig != null);
        Feature feature = Feature.instantiateFeature(490, "Photos", Feature.FeatureType.INSTAGRAM, Feature.DisplayType.HOME_SCREEN, null, List.of(), null, 1,
                Feature.DetailDisplayType.NORMAL, 0, JsonParser.parseString("{\"client_id\": \"c\", \"tags\": \"wallaby\", \"users\": \"wallabyfm\", \"text_color\": \"000000\", \"background_color\": \"FFFFFF\"}").getAsJsonObject());
        InstagramListFragment fragment = (InstagramListFragment) feature.fragmentForContainer(_activity, false);
        _activity.showFeatureContentFragment(fragment);
        // Runs the pending transaction now, so the fragment is attached and its loading has
        // started before the activity is paused.
        _activity.getSupportFragmentManager().executePendingTransactions();
        // home button while the calls are out, then back to the app
        app.pause().stop();
        // Three rows after coming back: W2001 is in both the tag and the user results but is
        // counted once.
        app.restart().resume();
        AppRunner.waitFor(() -> fragment.getListView().getVisibility() == View.VISIBLE);
        assertEquals(3, fragment.getListAdapter().getCount());
    }

    /**
     * Checks that a limit cuts the merged list, that a tag or user with no results is skipped
     * without losing the rest, and that the empty text shows when every request fails.
     */
    @Test
    public void instagramCutsToTheLimitSkipsUnknownTagsAndUsersAndShowsEmptyWhenEveryCallFails() {
        AppRunner.server();
        _activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        AppRunner.waitFor(() -> _activity._appConfig != null);
        // With limit 2, the merged W2003, W2002 and W2001 are cut to the newest two, so W2003
        // comes first.
        InstagramListFragment limited = instagram("{\"client_id\": \"c\", \"tags\": \"wallaby, nosuchtag\", \"users\": \"wallabyfm, nobody\", \"limit\": 2, \"text_color\": \"000000\", \"background_color\": \"FFFFFF\"}");
        assertEquals(2, limited.getListAdapter().getCount());
        assertEquals("https://www.instagram.com/p/W2003/", ((InstagramItem) limited.getListAdapter().getItem(0))._link);
        // Empty client_id and token make every request fail, so the adapter exists but has no
        // rows, and the empty view shows its text.
        InstagramListFragment failed = instagram("{\"client_id\": \"\", \"token\": \"\", \"tags\": \"wallaby\", \"users\": \"wallabyfm\", \"text_color\": \"000000\", \"background_color\": \"FFFFFF\"}");
        assertEquals(0, failed.getListAdapter().getCount());
        assertEquals("No photos yet.", ((TextView) failed.requireView().findViewById(android.R.id.empty)).getText().toString());
    }

    /**
     * What the device does for the Facebook SDK: the app's init provider runs (Robolectric creates
     * providers only when asked), the manifest's INTERNET permission is granted and the Graph
     * stand-in's certificate is trusted.
     */
    private static void startFacebook() throws Exception {
        // Without INTERNET granted, the SDK's network calls are not made in the sandbox.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // Creating the provider runs the app's SDK initialisation; the Facebook tests need it
        // before anything reads FacebookSdk.
        Robolectric.setupContentProvider(com.quavaren.wallaby.util.FacebookSdkInitProvider.class);
        // The trust managers are built from only the entries of this PKCS12 file, so the default
        // HTTPS socket factory accepts the local server's certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/data/social/graph-stub.p12")) {
            keys.load(in, "wallaby-stub".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try {
            // This URL is created before the factory is installed, so it holds the JVM's built-in
            // https handler; new URL(jdk, spec) reuses that handler and does not call back into
            // the factory.
            URL jdk = new URL("https://127.0.0.1/");
            // A factory can be installed only once per JVM, and a second call throws an Error.
            // Returning null for other protocols leaves their default handlers in place.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Each https connection is opened by the JVM handler and then wrapped, so
                    // every SDK request goes through AndroidHttps.
                    return new AndroidHttps((HttpsURLConnection) new URL(jdk, url.toExternalForm()).openConnection());
                }
            });
        } catch (Error alreadySet) {
            // another sandbox of this JVM set it
        }
    }

    /**
     * The JVM's HTTPS connection as Android's behaves: a GET or DELETE in chunked streaming mode (as
     * the Facebook SDK sets every connection) sends no body, where the JVM's insists on one.
     */
    private static final class AndroidHttps extends HttpsURLConnection {
        /**
         * Only the overridden methods reach this connection. Any other setter, such as
         * setSSLSocketFactory, changes only the wrapper's own fields, which are never used to
         * connect.
         */
        private final HttpsURLConnection _c;

        AndroidHttps(HttpsURLConnection c) {
            // The superclass gets the URL only so getURL() answers; all I/O goes to _c.
            super(c.getURL());
            _c = c;
        }

        /**
         * Chunked mode is passed on only when output is already on. The SDK must therefore call
         * setDoOutput(true) before setChunkedStreamingMode, or a POST would be sent unchunked.
         */
        @Override public void setChunkedStreamingMode(int chunk) { if (_c.getDoOutput()) _c.setChunkedStreamingMode(chunk); }
        @Override public void setDoOutput(boolean doOutput) { _c.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return _c.getDoOutput(); }
        @Override public void setRequestMethod(String method) throws ProtocolException { _c.setRequestMethod(method); }
        @Override public String getRequestMethod() { return _c.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { _c.setRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return _c.getRequestProperty(key); }
        @Override public void setConnectTimeout(int timeout) { _c.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { _c.setReadTimeout(timeout); }
        @Override public void setUseCaches(boolean useCaches) { _c.setUseCaches(useCaches); }
        @Override public OutputStream getOutputStream() throws IOException { return _c.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return _c.getInputStream(); }
        @Override public InputStream getErrorStream() { return _c.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return _c.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return _c.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return _c.getHeaderField(name); }
        @Override public java.util.Map<String, List<String>> getHeaderFields() { return _c.getHeaderFields(); }
        @Override public String getContentType() { return _c.getContentType(); }
        @Override public void connect() throws IOException { _c.connect(); }
        @Override public void disconnect() { _c.disconnect(); }
        @Override public boolean usingProxy() { return _c.usingProxy(); }
        @Override public String getCipherSuite() { return _c.getCipherSuite(); }
        @Override public java.security.cert.Certificate[] getLocalCertificates() { return _c.getLocalCertificates(); }
        @Override public java.security.cert.Certificate[] getServerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException {
            return _c.getServerCertificates();
        }
    }

    /**
     * The token string the signed-in user's AccessToken carries.
     */
    private static final String FRAN = "fran-user-token";

    /** Fran (user 201) signed in with publish_actions, as the SDK's log-in leaves her. */
    private static AccessToken signIn() {
        // User id 201 with publish_actions. The null arguments leave out declined and expired
        // permissions and the expiry dates.
        AccessToken token = new AccessToken(FRAN, FacebookSdk.getApplicationId(), "201", List.of("public_profile", "publish_actions"),
                null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    /**
     * Reads a TextView's text by id; the view must be a TextView or the cast fails.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A list tap replaces the list with a FacebookPostFragment in the parent's container, so the
     * post is looked up there and not in the list's own manager.
     */
    private FacebookPostFragment openPost(FacebookPostListFragment list, int position) {
        list.onListItemClick(position);
        AppRunner.waitFor(() -> list.getParentFragment().getChildFragmentManager().findFragmentById(R.id.scrollingContainerFragment) instanceof FacebookPostFragment);
        return (FacebookPostFragment) list.getParentFragment().getChildFragmentManager().findFragmentById(R.id.scrollingContainerFragment);
    }

    /**
     * Signed out: the merged page posts and their counts in a row, then one post's message link,
     * like and share counts, its comments, and the intents for commenting and sharing.
     */
    @Test
    public void facebookListsThePagesPostsAndOpensAPostWithItsComments() throws Exception {
        startFacebook();
        AccessToken.setCurrentAccessToken(null);
        FacebookPostListFragment list = open("Facebook", FacebookPostListFragment.class);
        List<String> ids = new ArrayList<>();
        for (FacebookPost post : SocialFeedsTest.<FacebookPost>items(list.getListAdapter())) ids.add(post._id);
        // Posts from the pages in the feature are merged newest first, so 102_1 falls between
        // 101_3 and 101_2.
        assertEquals(List.of("101_3", "102_1", "101_2", "101_1"), ids);
        View row = row(list, 0);
        assertEquals("Wallaby FM", text(row, R.id.user_name));
        assertEquals("4 Mar 24", text(row, R.id.post_date));
        assertEquals("2 likes", text(row, R.id.num_likes));
        assertEquals("2 comments", text(row, R.id.num_comments));
        // The fourth post's like label is INVISIBLE, not GONE, so it keeps its space in the row.
        assertEquals(View.INVISIBLE, row(list, 3).findViewById(R.id.num_likes).getVisibility());

        // Opens the first post, 101_3, whose comments are fetched and added as child views.
        FacebookPostFragment post = openPost(list, 0);
        View view = post.requireView();
        assertEquals("Wallaby FM", text(view, R.id.facebook_post_title));
        Spanned message = (Spanned) ((TextView) view.findViewById(R.id.facebook_post_message)).getText();
        assertEquals("https://wallaby.example/studio", message.getSpans(0, message.length(), RichTextUtils.CustomUrlSpan.class)[0].getURL());
        assertEquals("2 people like this.", text(view, R.id.facebook_post_likes));
        assertEquals("4 shares", text(view, R.id.facebook_post_shares));
        ViewGroup comments = view.findViewById(R.id.facebook_post_comment_container);
        assertEquals(2, comments.getChildCount());
        assertEquals("Sam Listener", text(comments.getChildAt(0), R.id.facebook_post_comment_user_name));
        assertEquals("Love the new mics", text(comments.getChildAt(1), R.id.facebook_post_comment_message));
        // signed out, no comment is the user's to remove
        assertEquals(View.GONE, comments.getChildAt(1).findViewById(R.id.facebook_post_comment_remove).getVisibility());
        // commenting and liking happen on Facebook: the post opens there
        view.findViewById(R.id.facebook_post_comment_button).performClick();
        // The comment button starts a VIEW intent for the post's page on facebook.com instead of
        // posting from the app.
        Intent external = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://www.facebook.com/wallabyfm/photos/501", external.getDataString());
        view.findViewById(R.id.facebook_post_share_button).performClick();
        Intent share = shadowOf(_activity).getNextStartedActivity();
        // sharing: the SDK's feed dialog for the post's link
        assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
        assertEquals("https://www.facebook.com/wallabyfm/photos/501",
                share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));
    }

    /**
     * The post button while signed out starts the SDK log-in; after a successful result it offers
     * the pages, prompts for text and confirms the post. A page that cannot be posted to is
     * refused before any prompt.
     */
    @Test
    public void facebookPostButtonSignsInThenPostsToTheChosenPage() throws Exception {
        startFacebook();
        AccessToken.setCurrentAccessToken(null);
        FacebookPostListFragment list = open("Facebook", FacebookPostListFragment.class);
        list.requireView().findViewById(R.id.button_post).performClick();
        // signed out: the log-in starts; the sign-in service answers as Fran
        Intent login = shadowOf(_activity).getNextStartedActivityForResult().intent;
        // The intent is only recorded, never run, so the test makes the log-in's result itself
        // with signIn() and onSuccess().
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        AccessToken token = signIn();
        list.onSuccess(new LoginResult(token, Set.of("publish_actions"), Set.of()));
        // The pages chooser opens only after the log-in callback, so the wait is for a new dialog
        // that is showing.
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog pages = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Wallaby News", pages.getListView().getAdapter().getItem(1));
        shadowOf(pages.getListView()).performItemClick(0);
        // ShadowDialog keeps returning the last dialog until a new one shows, so each step waits
        // for a dialog other than the previous one.
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != pages && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Write a post for Wallaby FM", shadowOf(prompt).getTitle().toString());
        AppRunner.find(prompt.getWindow().getDecorView(), EditText.class).setText("Live from the fair today!");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Your post was sent.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // a page that takes no posts is refused before any prompt
        Dialog sent = ShadowDialog.getLatestDialog();
        // Now signed in, the button goes straight to the pages chooser, with no log-in intent.
        list.requireView().findViewById(R.id.button_post).performClick();
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != sent && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice.getListView()).performItemClick(1);
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != choice && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("You can't post to Wallaby News.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /**
     * Signed in, the second post shows the user's like and comment. The comment's author name
     * opens a profile, and a comment can be removed even after the user id was cleared, with /me
     * supplying it again.
     */
    @Test
    public void facebookSignedInUserDeletesHerCommentOnceAfterLearningWhoSheIsAndOpensACommenter() throws Exception {
        startFacebook();
        signIn();
        FacebookPostFragment post = openPost(open("Facebook", FacebookPostListFragment.class), 1);
        View view = post.requireView();
        // The user id comes from an asynchronous request, and the like state depends on it, so the
        // test waits before checking.
        AppRunner.waitFor(() -> post.get_userFacebookId() != null);
        // Fran likes this post: her like is taken out of the count
        assertEquals("Unlike", text(view, R.id.facebook_post_like_button));
        assertEquals("You like this.", text(view, R.id.facebook_post_likes));
        ViewGroup comments = view.findViewById(R.id.facebook_post_comment_container);
        assertEquals("Thanks for the heads-up", text(comments.getChildAt(0), R.id.facebook_post_comment_message));

        comments.getChildAt(0).findViewById(R.id.facebook_post_comment_user_name).performClick();
        // The profile opens as a new activity whose fragment arguments carry the URL for
        // WebLinkFragment.
        AppRunner.waitFor(() -> shadowOf(_activity).peekNextStartedActivity() != null);
        Bundle args = shadowOf(_activity).getNextStartedActivity().getBundleExtra(MainCommonActivity.EXTRA_FRAGMENT_ARGS);
        assertEquals("https://www.facebook.com/fran.book", args.getString(WebLinkFragment.ARG_URL));

        // Clearing the id makes the remove path find the user again before deleting.
        post.set_userFacebookId(null);
        comments.getChildAt(0).findViewById(R.id.facebook_post_comment_remove).performClick();
        AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The comment view disappears only after the delete request has answered.
        AppRunner.waitFor(() -> comments.getChildCount() == 0);
        // the token already allows it: who she is comes from /me, and no log-in starts
        assertEquals(null, shadowOf(_activity).getNextStartedActivity());
        // The id is back as "201", and no intent was started, so it came from /me with the
        // existing token and not from a log-in.
        assertEquals("201", post.get_userFacebookId());
    }

    /**
     * Leaves a post before the SDK's replies arrive, then lets them run. The detached fragment
     * must not crash and must still refill its comments.
     */
    @Test
    public void facebookPostLeftBeforeWhoSheIsArrivesStillReloadsItsCommentsWithoutACrash() throws Exception {
        startFacebook();
        signIn();
        FacebookPostListFragment list = open("Facebook", FacebookPostListFragment.class);
        // The SDK's executor is saved so it can be restored; the list-add executor in between
        // holds every SDK task without running it.
        java.util.concurrent.Executor sdk = FacebookSdk.getExecutor();
        List<Runnable> held = new ArrayList<>();
        FacebookSdk.setExecutor(held::add);
        FacebookPostFragment post = openPost(list, 0);
        // Back before the /me and comment replies arrive
        assertTrue(post.getParentFragmentManager().popBackStackImmediate());
        // popBackStackImmediate removes the fragment at once, so the held replies will arrive
        // after it is detached.
        assertFalse(post.isAdded());
        // The comments are cleared so that reaching two again can only come from the held replies.
        post.get_comments().clear();
        FacebookSdk.setExecutor(sdk);
        // The held tasks run on the SDK's real executor, after it has been set back.
        held.forEach(sdk::execute);
        AppRunner.waitFor(() -> post.get_comments().size() == 2);
    }

    /**
     * Tests FacebookPostLoader alone: the merged posts cut to the limit, and the name and posting
     * right it records per page.
     */
    @Test
    public void facebookLoaderCutsTheMergedPostsToTheLimitAndKeepsEachPagesNameAndPostingRight() throws Exception {
        startFacebook();
        AccessToken.setCurrentAccessToken(null);
        AppRunner.server();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The second argument is null and the limit is 2; the third page returns nothing.
        FacebookPostLoader loader = new FacebookPostLoader(activity, new ArrayList<>(List.of("wallabyfm", "wallabynews", "nosuchpage")), null, 2);
        List<String> ids = new ArrayList<>();
        for (FacebookPost post : loader.loadInBackground()) ids.add(post._id);
        // The merged list is 101_3, 102_1, 101_2, 101_1, and the limit keeps the newest two.
        assertEquals(List.of("101_3", "102_1"), ids);
        // _handleInfoMap gets an entry only for pages that answered, so nosuchpage has none.
        assertEquals("Wallaby News", loader._handleInfoMap.get("wallabynews").name);
        assertFalse(loader._handleInfoMap.get("wallabynews").canPost);
        assertTrue(loader._handleInfoMap.get("wallabyfm").canPost);
        assertFalse(loader._handleInfoMap.containsKey("nosuchpage"));
    }
}
