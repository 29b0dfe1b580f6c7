/*
 * Loads tweets for a list of handles on a background thread, picking user or application-only
 * authentication from values stored in a private preferences file. If both a user token and a
 * secret are stored, requests are signed with them. Otherwise a cached bearer token is reused, or
 * a new one is fetched and cached for later loads. Entries starting with "#" are run as searches,
 * and all others are read as user timelines with replies filtered unless enabled. Results from
 * every handle are merged and sorted in reverse natural order, with no cap on the total.
 */
package com.quavaren.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.ConfigurationBuilder;

public class TweetLoader extends CompleteAsyncTaskLoader<List<Status>> {

  private static final String TAG = "TweetLoader";

  public final ArrayList<String> _handles;
  public final String _consumerKey;
  public final String _consumerSecret;
  public final boolean _includeReplies;
  public final int _limit;
  public final SharedPreferences _preferences;

  public TweetLoader(FragmentActivity activity, ArrayList<String> handles, String consumerKey, String consumerSecret, boolean includeReplies, int limit) {
    super(activity);
    _handles = handles;
    _consumerKey = consumerKey;
    _consumerSecret = consumerSecret;
    _includeReplies = includeReplies;
    // A limit of 0 falls back to 20. It sets the count for each search and each timeline page, not
    // the size of the merged list.
    _limit = (limit == 0) ? 20 : limit;
    // This one file holds the user token and secret as well as the cached bearer type and token.
    _preferences = activity.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE);
  }

  @Override
  public final List<Status> loadInBackground() {

    ArrayList<Status> tweets = new ArrayList<>();
    final SharedPreferences prefs = _preferences;

    String accessToken = prefs.getString("token", null);
    String accessSecret = prefs.getString("secret", null);
    // Application-only mode is used if either the token or the secret is missing or empty.
    boolean appOnly = TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessSecret);

    ConfigurationBuilder builder = new ConfigurationBuilder();
    // The API hosts are settings (string resources).
    builder.setRestBaseURL(getContext().getString(R.string.twitter_rest_base_url))
            .setOAuth2TokenURL(getContext().getString(R.string.twitter_oauth2_token_url));
    if (appOnly)
      builder.setApplicationOnlyAuthEnabled(true);

    Twitter twitter = new TwitterFactory(builder.build()).getInstance();
    twitter.setOAuthConsumer(_consumerKey, _consumerSecret);
    // If fetching a bearer token throws, control jumps to the outer catch, no handle is queried
    // and an empty list is returned.
    try {
      if (!appOnly) {
        Log.d(TAG, "Using user access token.");
        twitter.setOAuthAccessToken(new AccessToken(accessToken, accessSecret));
      } else {

        String bearerType = prefs.getString("bearer_type", null);
        String bearerToken = prefs.getString("bearer_token", null);

        if (!TextUtils.isEmpty(bearerType) && !TextUtils.isEmpty(bearerToken)) {
          Log.d(TAG, "Using cached application only authentication.");
          twitter.setOAuth2Token(new OAuth2Token(bearerType, bearerToken));
        } else {
          Log.d(TAG, "Using application only authentication.");
          // A new bearer token is saved so that later loads take the cached branch above.
          OAuth2Token token = twitter.getOAuth2Token();

          if (token != null) {
            prefs.edit()
                    .putString("bearer_type", token.getTokenType())
                    .putString("bearer_token", token.getAccessToken())
                    .apply();
          }
        }
      }

      Paging paging = new Paging();
      paging.setCount(_limit);

      for (String handle : _handles) {
        // A handle that fails is skipped; the rest are still loaded.
        try {
        // Search results are added unfiltered; the reply filter applies only to timelines.
        if (handle.startsWith("#")) {
          Query query = new Query(handle);
          query.setCount(_limit);
          QueryResult result = twitter.search(query);
          tweets.addAll(result.getTweets());
        } else {
          ResponseList<Status> response = twitter.getUserTimeline(handle, paging);

          for (Status tweet : response) {
            // A tweet is kept if replies are enabled, if it is not a reply, or if it is a retweet.
            if (_includeReplies || TextUtils.isEmpty(tweet.getInReplyToScreenName()) || tweet.isRetweet()) {
              tweets.add(tweet);
            }
          }
        }
        } catch (TwitterException te) {
          Log.e(TAG, "TwitterException for " + handle + ": " + te.getMessage(), te);
          // Invalid or expired token (89): drop the cached bearer token so the next load gets a new one
          if (appOnly && te.getErrorCode() == 89) {
            prefs.edit().remove("bearer_type").remove("bearer_token").apply();
          }
        }
      }
    } catch (TwitterException te) {
      Log.e(TAG, "TwitterException: " + te.getMessage(), te);
    }

    // Tweets are ordered by the reverse of Status's natural order, across all handles together.
    Collections.sort(tweets, Collections.reverseOrder());
    return tweets;
  }
}
