/*
 * Shows tweets for the feature's handles and hashtags, fetched by a loader using the Twitter API
 * keys, and turns taps into web links. onAttach reads the feature from the arguments and builds
 * the author choices. onCreateView themes the title, post button and list, and wraps the list in a
 * swipe-to-refresh layout. onActivityCreated starts loader 0, and onLoadFinished fills the adapter
 * with its results. Inside a scroller the fragment creates no view and instead reports reloads and
 * readiness to the listener. Taps from row views, text spans and the post button all end in
 * showWebsite, which chooses an in-app page or an outside app.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavaren.loader.TweetLoader;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.databinding.FragmentTwitterPostListBinding;
import com.quavaren.wallaby.databinding.TwitterStatusListItemBinding;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TwitterPosts;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class TwitterPostListFragment extends ListWithProgressFragment implements LoaderManager.LoaderCallbacks,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, RichTextUtils.CustomUrlSpan.OnCustomUrlSpanClickListener, ListFeatureInterface {

    private static final String TAG = TwitterPostListFragment.class.getSimpleName();
    /**
     * The handle URL format filled with an empty string; the bird icon in each row opens it.
     */
    private String _twitterLink;
    /**
     * Labels for the post dialog, one per entry of _feature._handles and in the same order, so a
     * dialog index maps straight back to a handle.
     */
    String[] _handleChoices;
    private Twitter _twitter;
    private TweetAdapter _adapter;
    private SwipeRefreshLayout _swipeRefreshLayout;
    TwitterPosts _feature;
    private FeatureSupportInterface _featureSupport;
    private VolleyProvider _volleyProvider;

    /**
     * When true the fragment builds no view of its own, and results go to _readyListener instead
     * of the swipe layout.
     */
    private boolean _isInScroller;

    /**
     * Ids of statuses to draw as retweeted on top of each status's own flag. It is cleared on
     * every reload.
     */
    private final HashSet<Long> _retweets = new HashSet<>();
    /**
     * Per status id, a favorite state that, when present, replaces the status's own flag in
     * getView. It is cleared on every reload.
     */
    private final HashMap<Long, Boolean> _favorites = new HashMap<>();
    
    private ScrollingContainerFragment _readyListener;
    
    /**
     * Set only between onCreateView and onDestroyView, and never set while in a scroller.
     */
    private FragmentTwitterPostListBinding binding;

    public TwitterPostListFragment() {
        super(R.layout.fragment_twitter_post_list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement both interfaces. A failed cast is rethrown with a message that
        // names the host.
        try {
            _featureSupport = (FeatureSupportInterface) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FeatureSupportInterface and VolleyProvider");
        }
        // May be null. onActivityCreated then starts no loader and the list stays empty.
        _twitter = (Twitter) _featureSupport.getApiOfType(ApiType.TWITTER);
        Bundle args = getArguments();
        // Arguments are required because the feature parcel configures everything that follows.
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _twitterLink = getString(R.string.twitter_handle_format, "");
        // For handles ["news", "#live"] the choices become ["@news", "#live"].
        ArrayList<String> handles = _feature._handles;
        _handleChoices = new String[handles.size()];
        for (int i = 0; i < _handleChoices.length; i++) {
            String handle = handles.get(i);
            if (handle.startsWith("#")) {
                _handleChoices[i] = handle;
            } else {
                _handleChoices[i] = "@" + handle;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// In a scroller the adapter reaches the container through _readyListener, so no view is
    	// made here.
    	if (_isInScroller) return null;

    	View view = super.onCreateView(inflater, container, savedInstanceState);
        binding = FragmentTwitterPostListBinding.bind(view);

        // Consuming every touch on the root keeps touches from reaching views underneath the
        // fragment.
        view.setOnTouchListener((v, event) -> true);

        FeatureColors colors = _feature._colors;
        int foregroundColor = colors._foreground;
        int backgroundColor = colors._background;

        if (_feature._showTitle) {
            binding.twitterPostsTitle.setBackgroundColor(colors._titleBackground);
            binding.twitterPostsTitle.setTextColor(colors._titleText);
            binding.twitterPostsTitle.setText(_feature._name);
            // The title sits at the bottom and is either start-aligned or centred, depending on
            // the feature.
            binding.twitterPostsTitle.setGravity(Gravity.BOTTOM |
                    (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else {
            binding.twitterPostsTitle.setVisibility(View.GONE);
        }

        if (_feature._hasPosting) {
            binding.twitterPostsButton.setTextColor(foregroundColor);
            // Index 0 is the left compound drawable. It is tinted only when the layout defines
            // one.
            Drawable[] drawables = binding.twitterPostsButton.getCompoundDrawables();
            if (drawables[0] != null) {
                drawables[0].setColorFilter(_feature._birdColor, PorterDuff.Mode.MULTIPLY);
            }
        } else {
            binding.twitterPostsButton.setVisibility(View.GONE);
        }
        binding.twitterPostsButton.setOnClickListener(v -> {
            // With a single handle, or when content opens externally, the first handle is posted
            // to without asking.
            if (_handleChoices.length == 1 || _feature._contentDisplayType == Feature.DetailDisplayType.EXTERNAL) {
                doPost(_feature._handles.get(0));
            } else {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(0, R.string.choose_twitter_author, true);
                // which indexes _handleChoices, which is built in the order of _feature._handles.
                dialog.setResultListener((requestTag, which, result) -> doPost((_feature._handles.get(which))));
                dialog.setChoices(_handleChoices);
                dialog.show(getChildFragmentManager(), "authorDialog");
            }
        });

        Resources resources = getResources();
        // The divider takes the foreground colour so it matches the themed text.
        ListView list = view.findViewById(android.R.id.list);
        list.setDivider(FeatureColors.createDividerDrawable(resources, foregroundColor, FeatureColors.ImagePosition.NONE));
        list.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));

        // The list view is wrapped for pull-to-refresh, and the wrapper becomes the fragment's
        // root. Later calls reach it through _swipeRefreshLayout, not through the binding.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(backgroundColor);
        _swipeRefreshLayout.setColorSchemeColors(colors._header, colors._buttonSelected, colors._buttonPressed, foregroundColor);
        return _swipeRefreshLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the binding so the destroyed view hierarchy is not kept alive.
        binding = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here rather than in onAttach because its constructor needs the context and the
        // string resources.
        _adapter = new TweetAdapter();
        setListAdapter(_adapter);

        if (_twitter != null) {
            if (!_isInScroller) {
                // Progress shows and refresh stays disabled until the first load; onLoadFinished
                // re-enables both.
                setListShown(false, true);
                _swipeRefreshLayout.setEnabled(false);
            }
            // initLoader reuses an existing loader 0 and its results, while onRefresh uses
            // restartLoader to force a new fetch.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    @Override
    public void onClick(View v) {
        // The reply, retweet and favorite buttons carry their Status in the tag and open the
        // matching intent URL, so a reply on status 42 opens in_reply_to=42. Any other view
        // carries a URL string tag set in getView, such as the author or post link. Views without
        // one do nothing.
        int id = v.getId();
        if (id == R.id.twitter_item_bird) {
            showWebsite(_twitterLink);
        } else if (id == R.id.twitter_item_reply_button) {
            showWebsite("https://twitter.com/intent/tweet?in_reply_to=" + ((Status) v.getTag()).getId());
        } else if (id == R.id.twitter_item_retweet_button) {
            showWebsite("https://twitter.com/intent/retweet?tweet_id=" + ((Status) v.getTag()).getId());
        } else if (id == R.id.twitter_item_favorite_button) {
            showWebsite("https://twitter.com/intent/like?tweet_id=" + ((Status) v.getTag()).getId());
        } else {
            Object tag = v.getTag();
            if (tag instanceof String) {
                showWebsite((String) tag);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The same limit is applied again in onLoadFinished.
        return new TweetLoader(getActivity(), _feature._handles, _twitter._consumerKey, _twitter._consumerSecret, _feature._showReplies, _feature._limit);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        @SuppressWarnings("unchecked")
        List<Status> statuses = (List<Status>) data;
        // The container is told before the adapter is emptied, so it can prepare for the rows to
        // change.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureWillReload(_feature, _adapter);
        }
        // Local retweet and favorite overrides belong to the previous result set and are dropped
        // with it.
        _retweets.clear();
        _favorites.clear();
        _adapter.clear();
        if (statuses != null) {
            // A limit of 0 means no limit. Otherwise at most _limit statuses are added, so a limit
            // of 5 with 8 loaded keeps the first 5.
            if (_feature._limit == 0) {
                _adapter.addAll(statuses);
            } else {
                for (int i = 0; i < statuses.size() && i < _feature._limit; i++) {
                    _adapter.add(statuses.get(i));
                }
            }
        }
        // This branch runs only outside a scroller, because _swipeRefreshLayout exists only when
        // onCreateView built a view.
        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);
            if (isResumed()) {
                setListShown(true, true);
            } else {
                setListShown(true, false);
            }
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    @Override
    public void onRefresh() {
        // Replaces the current loader so a fresh fetch runs. onLoadFinished then clears and
        // refills the list.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void setOnListFeatureReadyListener(ScrollingContainerFragment listener) {
        _readyListener = listener;
    }

    /**
     * A null link, or one not on twitter.com over http or https, opens in an in-app
     * WebLinkFragment. Every twitter.com link, and every link when the display type is EXTERNAL,
     * goes to an ACTION_VIEW intent instead. For example, a like intent URL always leaves the app.
     */
    private void showWebsite(String link) {
    	Feature.DetailDisplayType displayType = _feature._contentDisplayType;
    	if (displayType != Feature.DetailDisplayType.EXTERNAL && (link == null ||
                (!link.startsWith("https://twitter.com/") && !link.startsWith("http://twitter.com/")))) {
    		FeatureColors colors = _feature._colors;
    		Fragment contentFragment = WebLinkFragment.newInstance(colors._background, colors._foreground, link);
    		_featureSupport.showFeatureContentFragment(this, displayType, contentFragment);
    	} else {
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	        try {
	            startActivity(intent);
	        } catch (ActivityNotFoundException e) {
	        	// When no installed app can handle the intent, an alert is shown in place of the
	        	// exception.
	        	AlertDialogFragment dialog = AlertDialogFragment.newInstance(0, R.string.no_post_app, false);
	        	dialog.show(getChildFragmentManager(), "alert");
	        }
    	}
    }

    /**
     * A hashtag opens a compose intent with the tag, minus the '#', as the hashtags parameter. Any
     * other handle pre-fills the text. "#live" gives hashtags=live, and "news" gives text=%40news
     * after encoding.
     */
    void doPost(String handle) {
        if (handle.startsWith("#")) {
            showWebsite("https://twitter.com/intent/tweet?hashtags=" + Uri.encode(handle.substring(1)));
        } else {
            showWebsite("https://twitter.com/intent/tweet?text=" + Uri.encode("@" + handle));
        }
    }

    @Override
    public void onClick(String link) {
        showWebsite(link);
    }

    /**
     * Stored in each row view's tag, so listeners and colours are set once per row view rather
     * than on every bind.
     */
    private static class Holder {
        private TwitterStatusListItemBinding binding;
    }

    /**
     * A pull-down starts a refresh only when the list is visible and already at its top.
     * canScrollVertically(-1) is true while content remains above.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context, null);
        }

        @Override
        public boolean canChildScrollUp() {
			View list = getListView();
            return list.getVisibility() == View.VISIBLE && list.canScrollVertically(-1);
        }
    }

    /**
     * Binds statuses to rows and exposes each row's creation date through DateAdapterInterface.
     */
    private class TweetAdapter extends ArrayAdapter<Status> implements DateAdapterInterface {

        private final LayoutInflater _inflater;
        /**
         * Format strings from resources. The mention and hashtag formats each take one encoded
         * value, and the tweet format takes a screen name and then a status id.
         */
        private final String _mentionUrlFormat, _hashtagUrlFormat, _tweetUrlFormat;

        @SuppressWarnings("ConstantConditions")
        private TweetAdapter() {
            // The resource id is 0 because getView inflates its own layout.
            super(TwitterPostListFragment.this.requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _mentionUrlFormat = TwitterPostListFragment.this.getString(R.string.twitter_handle_format);
            _hashtagUrlFormat = TwitterPostListFragment.this.getString(R.string.twitter_hashtag_format);
            _tweetUrlFormat = TwitterPostListFragment.this.getString(R.string.twitter_tweet_format);
        }

        @Override
        public Date getDateForItem(int position) {
            Status status = getItem(position);
            // A missing item yields the current time rather than null.
            return status != null ? status.getCreatedAt() : new Date();
        }

        @NonNull
        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            Holder holder;
            if (view == null) {
                view = _inflater.inflate(R.layout.twitter_status_list_item, parent, false);
            }
            // Setup depends on the tag, not only on convertView being null, so a recycled view
            // without a Holder is also set up.
            if (!(view.getTag() instanceof Holder)) {
                holder = new Holder();
                holder.binding = TwitterStatusListItemBinding.bind(view);
                
                int color = _feature._colors._foreground;
                holder.binding.twitterItemReplyButton.setColors(_feature._colors);
                holder.binding.twitterItemReplyButton.setOnClickListener(TwitterPostListFragment.this);
                holder.binding.twitterItemRetweetButton.setColors(_feature._colors);
                holder.binding.twitterItemRetweetButton.setOnClickListener(TwitterPostListFragment.this);
                holder.binding.twitterItemFavoriteButton.setColors(_feature._colors);
                holder.binding.twitterItemFavoriteButton.setOnClickListener(TwitterPostListFragment.this);

                holder.binding.twitterItemDate.setTextColor(color);
                holder.binding.twitterItemDate.setOnClickListener(TwitterPostListFragment.this);
                holder.binding.twitterItemFullName.setTextColor(color);
                holder.binding.twitterItemFullName.setOnClickListener(TwitterPostListFragment.this);
                holder.binding.twitterItemScreenName.setTextColor(color);
                holder.binding.twitterItemScreenName.setOnClickListener(TwitterPostListFragment.this);
                holder.binding.twitterItemStatus.setTextColor(color);
                holder.binding.twitterItemStatus.setLinkTextColor(_feature._linkColor);
                holder.binding.twitterItemStatus.setMovementMethod(LinkMovementMethod.getInstance());
                holder.binding.twitterItemImage.setOnClickListener(TwitterPostListFragment.this);
                holder.binding.twitterItemBird.setColorFilter(_feature._birdColor, PorterDuff.Mode.MULTIPLY);
                holder.binding.twitterItemBird.setOnClickListener(TwitterPostListFragment.this);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            Status status = getItem(position);
            // For a retweet the original post is shown, so the author, text, entities and ids
            // below all refer to the retweeted status.
            if (status.isRetweet()) {
                status = status.getRetweetedStatus();
            }
            User user = status.getUser();
            // Avatar, names and date link to the author or the post. onClick opens these tags as
            // URLs.
            String authorUrl = String.format(Locale.US, _mentionUrlFormat, Uri.encode(user.getScreenName()));
            String postUrl = String.format(Locale.US, _tweetUrlFormat, Uri.encode(user.getScreenName()), status.getId());
            String imageUrl = user.getMiniProfileImageURL();
            holder.binding.twitterItemImage.setImageUrl(imageUrl, _volleyProvider.getImageLoader());
            holder.binding.twitterItemImage.setTag(authorUrl);
            holder.binding.twitterItemFullName.setText(user.getName());
            holder.binding.twitterItemFullName.setTag(authorUrl);
            holder.binding.twitterItemScreenName.setText("@" + user.getScreenName());
            holder.binding.twitterItemScreenName.setTag(authorUrl);

            // Age under a minute shows seconds, under an hour minutes, and under a day hours, so
            // 150000 ms gives 150000 / 60000 = "2m". Older posts show the day and short month. The
            // two-digit year is appended only when it differs from the current year.
            long delta = System.currentTimeMillis() - status.getCreatedAt().getTime();
            String dateString;
            if (delta < DateUtils.MINUTE_IN_MILLIS) {
                dateString = String.format(Locale.getDefault(), "%ds", delta / DateUtils.SECOND_IN_MILLIS);
            } else if (delta < DateUtils.HOUR_IN_MILLIS) {
                dateString = String.format(Locale.getDefault(), "%dm", delta / DateUtils.MINUTE_IN_MILLIS);
            } else if (delta < DateUtils.DAY_IN_MILLIS) {
                dateString = String.format(Locale.getDefault(), "%dh", delta / DateUtils.HOUR_IN_MILLIS);
            } else {
                SimpleDateFormat yearFormat = new SimpleDateFormat("yy", Locale.getDefault());
                String statusYear = yearFormat.format(status.getCreatedAt());
                dateString = (new SimpleDateFormat("d MMM", Locale.getDefault())).format(status.getCreatedAt());
                if (!statusYear.equals(yearFormat.format(new Date()))) {
                    dateString = dateString + " " + statusYear;
                }
            }
            holder.binding.twitterItemDate.setText(dateString);
            holder.binding.twitterItemDate.setTag(postUrl);
            
            SpannableStringBuilder builder = new SpannableStringBuilder(status.getText());
            // Every span end is clamped to this length, since entity end indices can run past the
            // text.
            int length = builder.length();

            // Mentions, hashtags and media get clickable spans over their reported ranges. These
            // are set before the URL loop changes the text.
            for (UserMentionEntity userMentionEntity : status.getUserMentionEntities()) {
                String url = String.format(Locale.US, _mentionUrlFormat, Uri.encode(userMentionEntity.getScreenName()));
            	builder.setSpan(new RichTextUtils.CustomUrlSpan(url, TwitterPostListFragment.this), 
                		userMentionEntity.getStart(), Math.min(length, userMentionEntity.getEnd()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            for (HashtagEntity hashtagEntity : status.getHashtagEntities()) {
                String url = String.format(Locale.US, _hashtagUrlFormat, Uri.encode(hashtagEntity.getText()));
            	builder.setSpan(new RichTextUtils.CustomUrlSpan(url, TwitterPostListFragment.this), 
                		hashtagEntity.getStart(), Math.min(length, hashtagEntity.getEnd()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            for (MediaEntity mediaEntity : status.getMediaEntities()) {
            	String url = mediaEntity.getMediaURL();
            	builder.setSpan(new RichTextUtils.CustomUrlSpan(url, TwitterPostListFragment.this), 
                		mediaEntity.getStart(), Math.min(length, mediaEntity.getEnd()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            URLEntity[] urlEntities = status.getURLEntities();
            // process in reverse order because the replacement of a link may alter later link indices
            for (int i = urlEntities.length - 1; i >= 0; i--) {
            	URLEntity urlEntity = urlEntities[i];

            	// the reported end index can exceed the text length, so clamp it to stay in bounds
                int end = Math.min(length, urlEntity.getEnd());
                if (end < urlEntity.getEnd()) {
                    Log.d(TAG, "url entity from " + urlEntity.getStart() + " to " + urlEntity.getEnd() + " / " + length);
                    Log.d(TAG, "replacing \"" + builder.subSequence(urlEntity.getStart(), end) +
                            "\"  with \"" + urlEntity.getDisplayURL() + "\"");
                    Log.d(TAG, "original text: " + status.getText());
                }
            	// The span is attached to the raw link range before that range is swapped for the
            	// display text.
            	String url = urlEntity.getURL();
            	builder.setSpan(new RichTextUtils.CustomUrlSpan(url, TwitterPostListFragment.this), urlEntity.getStart(), end, 
            			Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            	// show the display URL in place of the link text
            	builder.replace(urlEntity.getStart(), end, urlEntity.getDisplayURL());
            	// Refreshed after each replacement so the next, earlier entity is clamped against
            	// the new length. A 23-character link shown as 15 display characters shortens the
            	// text by 8.
            	length = builder.length();
            }
            holder.binding.twitterItemStatus.setText(builder);

            long statusId = status.getId();
            // Buttons carry the displayed Status so onClick can read its id.
            holder.binding.twitterItemReplyButton.setTag(status);
            holder.binding.twitterItemRetweetButton.setTag(status);
            // Retweet shows as selected when either the status flag or the local set says so. For
            // favorites, an entry in _favorites replaces the status flag, so a stored false hides
            // a favorited status.
            holder.binding.twitterItemRetweetButton.setSelected(status.isRetweeted() || _retweets.contains(statusId));
            holder.binding.twitterItemFavoriteButton.setTag(status);
            holder.binding.twitterItemFavoriteButton.setSelected((!_favorites.containsKey(statusId) && status.isFavorited()) ||
                    Boolean.TRUE.equals(_favorites.get(statusId)));
            return view;
        }
    }
}
