/*
 * Lists Facebook posts for a feature's handles and lets the user post a message to one of them.
 * onAttach reads the feature and the in-scroller flag from the arguments. onActivityCreated builds
 * the adapter and starts loader 0 when a Facebook API is configured. onLoadFinished fills the
 * adapter up to the feature's limit and builds the handle names. It then either updates its own
 * swipe-refresh list or hands the adapter to a ScrollingContainerFragment. Posting runs from the
 * post button through publish-permission login, a handle chooser and a message dialog to a Graph
 * POST. A login started by the post button triggers a reload that reopens the post flow.
 */
package com.quavaren.wallaby;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.AccessToken;
import com.facebook.AccessTokenManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavaren.loader.FacebookPostLoader;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.jacobsmedia.view.TextDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostListFragment extends ListWithProgressFragment implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener, ListFeatureInterface, FacebookCallback<LoginResult> {

    private static final String TAG = "FacebookPostListFragment";

    public static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Used in getView for posts at least a day old: day plus short month, and a two-digit year to
     * compare against the current year.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
    public static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);

    public FacebookPosts _feature;
    public FacebookPostAdapter _adapter;
    public SwipeRefreshLayout _swipeRefreshLayout;
    public TextView _postButton;
    public TextView _title;

    /**
     * Keyed by handle and replaced after each load. Because onPostButtonClick waits for
     * _handleChoices, which is built right after this is assigned, doPost always finds the map
     * set.
     */
    public HashMap<String, FacebookPostLoader.FacebookHandleInfo> _handleInfoMap;
    /**
     * Display names in the same order as _feature._handles, so a dialog index maps straight back
     * to a handle.
     */
    public String[] _handleChoices;

    public FeatureSupportInterface _featureSupport;
    public VolleyProvider _volleyProvider;
    /**
     * Receives login results forwarded from onActivityResult and dispatches them to onSuccess,
     * onCancel and onError, registered in onCreate.
     */
    public CallbackManagerImpl _facebookCallbackManager;

    /**
     * Either the user's token or the "appId|clientToken" pair. getView uses it only to build user
     * image URLs.
     */
    public String _accessToken;
    public boolean _isInScroller;
    public ScrollingContainerFragment _readyListener;
    /**
     * Second half of a two-step flag. onSuccess turns _refreshOnFacebookLogin into this and
     * refreshes; onLoadFinished clears it and calls onPostButtonClick again.
     */
    public boolean _doPostOnLoad = false;
    /**
     * Set when the post button has to log in first. onCancel and onError clear it, so a failed
     * login does not trigger a reload.
     */
    public boolean _refreshOnFacebookLogin;

    public FacebookPostListFragment() {
        super(R.layout.fragment_list_with_progress);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            _featureSupport = (FeatureSupportInterface) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FeatureSupportInterface and VolleyProvider");
        }

        // Arguments are read here, before onCreateView, because that method already dereferences
        // _feature.
        final Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered once per fragment instance, so this fragment receives login results for its
        // own post requests.
        _facebookCallbackManager = new CallbackManagerImpl();
        LoginManager.getInstance().registerCallback(_facebookCallbackManager, this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        _adapter = new FacebookPostAdapter();
        setListAdapter(_adapter);

        // Without a Facebook API nothing is loaded and the adapter stays empty.
        final Facebook facebook = (Facebook) _featureSupport.getApiOfType(ApiType.FACEBOOK);
        if (facebook != null) {
            // Inside a scroller this fragment has no view of its own (onCreateView returns null),
            // so the spinner and _swipeRefreshLayout only apply standalone. onLoadFinished
            // re-enables the swipe.
            if (!_isInScroller) {
                // Show spinner while loading only if not in scrolling container
                setListShown(false, true);
                _swipeRefreshLayout.setEnabled(false);
            }
            final AccessToken token = AccessToken.Companion.getCurrentAccessToken();
            // With no valid user token, the SDK's current token is cleared and an app token is
            // built for image URLs. onCreateLoader then passes the now-null current token to the
            // loader.
            if (token == null || token.isExpired()) {
                // Fall back to the app's client token
                AccessTokenManager.Companion.getInstance().setCurrentAccessToken(null);
                _accessToken = FacebookSdk.getApplicationId() + "|" + FacebookSdk.getClientToken();
                LoaderManager.getInstance(this).initLoader(0, null, this);
            } else {
                _accessToken = token.getToken();
                LoaderManager.getInstance(this).initLoader(0, null, this);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // In a scroller the container shows the rows through the adapter handed over in
        // onListFeatureReady, so no view is created here.
        if (_isInScroller) {
            return null;
        }

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Set fragment to consume touch events to prevent propagation to feature container
        v.setOnTouchListener((view, motionEvent) -> true);

        _postButton = v.findViewById(R.id.button_post);
        _postButton.setOnClickListener(view -> onPostButtonClick());

        _title = v.findViewById(R.id.list_title);

        final FeatureColors colors = _feature._colors;
        // Foreground serves as both the text color and the divider color; background fills the
        // swipe wrapper.
        int text = colors._foreground;
        int background = colors._background;

        if (_feature._showTitle) {
            _title.setBackgroundColor(colors._titleBackground);
            _title.setTextColor(colors._titleText);
            _title.setText(_feature._name);
            // The title is bottom-aligned either at the start edge or centered horizontally,
            // depending on _titleAlignStart.
            _title.setGravity(Gravity.BOTTOM | (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else {
            _title.setVisibility(View.GONE);
        }

        if (_feature._hasPosting) {
            _postButton.setTextColor(text);
            // Index 0 is the start (left) compound drawable; it is tinted by multiplying with the
            // logo color.
            final Drawable drawable = _postButton.getCompoundDrawables()[0];
            if (drawable != null) {
                drawable.setColorFilter(_feature._logoColor, PorterDuff.Mode.MULTIPLY);
            }
        } else {
            _postButton.setVisibility(View.GONE);
        }

        final Resources r = getResources();
        final ListView listView = v.findViewById(android.R.id.list);
        listView.setDivider(FeatureColors.createDividerDrawable(r, text, FeatureColors.ImagePosition.NONE));
        listView.setDividerHeight(r.getDimensionPixelSize(R.dimen.grid_x));

        // Wraps the inflated list view so a pull gesture calls onRefresh. The wrapper, not the
        // original view, becomes the fragment's root.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(v, MATCH_PARENT, MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(background);
        _swipeRefreshLayout.setColorSchemeColors(colors._header, colors._buttonSelected, colors._buttonPressed, text);

        return _swipeRefreshLayout;
    }

    @Override
    public void onListItemClick(int position) {
        // The detail fragment gets both the feature and the post. The host decides how to show it,
        // based on _contentDisplayType.
        FacebookPost selectedPost = _adapter.getItem(position);
        Log.d(TAG, "onListItemClick: " + selectedPost._id);
        final Fragment fragment = new FacebookPostFragment();
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
        args.putParcelable("com.quavaren.wallaby.POST", selectedPost);
        fragment.setArguments(args);
        _featureSupport.showFeatureContentFragment(this, _feature._contentDisplayType, fragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding is needed for LoginManager results to reach this fragment's callback methods.
        _facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCancel() {
        // Canceled
        _refreshOnFacebookLogin = false;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // The token is always stored. A refresh follows only if the login came from the post
        // button.
        _accessToken = loginResult.getAccessToken().getToken();
        if (_refreshOnFacebookLogin) {
            _refreshOnFacebookLogin = false;
            _doPostOnLoad = true;
            _swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onError(FacebookException error) {
        _refreshOnFacebookLogin = false;
        Log.e(TAG, "Exception opening Facebook session: " + error.getMessage(), error);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending Volley requests tagged with this fragment when it stops.
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    public void onPostButtonClick() {
        // Nothing to post to until a load has produced handle names.
        if (_handleChoices == null || _handleChoices.length == 0) {
            return;
        }
        // Request publish permission if needed
        final AccessToken token = AccessToken.Companion.getCurrentAccessToken();
        // A missing or expired token, or one without publish_actions, starts a login. The flow
        // resumes through onSuccess, then onRefresh, onLoadFinished and this method again.
        if (token == null || token.isExpired() || !token.getPermissions().contains("publish_actions")) {
            _refreshOnFacebookLogin = true;
            LoginManager.getInstance().logInWithPublishPermissions(
                    this, Collections.singleton("publish_actions"));
            return;
        }
        // Show options if there are multiple handles
        if (_handleChoices.length > 1) {
            final ListDialogFragment dialogFragment = ListDialogFragment.newInstance(R.string.post_to, _handleChoices);
            dialogFragment._listener = which -> doPost(_feature._handles.get(which));
            dialogFragment.show(getChildFragmentManager(), "list");
        } else {
            doPost(_feature._handles.get(0));
        }
    }

    public void doPost(String handle) {
        // Confirm permission
        final FacebookPostLoader.FacebookHandleInfo handleInfo = _handleInfoMap.get(handle);
        // A handle the loader returned no info for is ignored without feedback.
        if (handleInfo == null) {
            return;
        }
        if (!handleInfo.canPost) {
            // The alert names the handle that does not allow posting.
            AlertDialogFragment.newInstance(null, getString(R.string.alert_cannot_post, handleInfo.name), false)
                    .show(this.getChildFragmentManager(), "alert");
        } else {
            final String promptMessage = getString(R.string.prompt_facebook_message, handleInfo.name);
            final TextDialogFragment dialogFragment = new TextDialogFragment();
            final Bundle args = new Bundle(1);
            args.putString("titleString", promptMessage);
            dialogFragment.setArguments(args);
            dialogFragment._listener = message -> {
                // An empty or null message sends nothing.
                if (!TextUtils.isEmpty(message)) {
                    try {
                        final JSONObject json = new JSONObject();
                        json.put("message", message);
                        // Uses the token current at send time. For example, handle "page1" posts
                        // to "/page1/feed". The callback shows an error alert or a success alert.
                        GraphRequest.Companion.newPostRequest(
                                AccessToken.Companion.getCurrentAccessToken(),
                                "/" + handle + "/feed",
                                json,
                                response -> {
                                    final FacebookRequestError error = response.getError();
                                    int messageRes;
                                    if (error != null) {
                                        messageRes = R.string.alert_error_posting;
                                        Log.e(TAG, "Error posting: " + error.getErrorMessage());
                                    } else {
                                        messageRes = R.string.alert_posting_succeeded;
                                    }
                                    AlertDialogFragment.newInstance(0, messageRes, false)
                                            .show(this.getChildFragmentManager(), "alert");
                                }
                        ).executeAsync();
                    } catch (JSONException e) {
                        Log.e(TAG, "Exception creating JSON with Facebook message: " + e.getMessage(), e);
                    }
                }
            };
            dialogFragment.show(this.getChildFragmentManager(), "input");
        }
    }

    @Override
    public void onRefresh() {
        // restartLoader discards the old loader and builds a new one through onCreateLoader, so
        // the current token is picked up.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader onCreateLoader(int id, @Nullable Bundle args) {
        Log.d(TAG, "onCreateLoader: " + _feature._name);
        // The current SDK token may be null when the app-token fallback was chosen in
        // onActivityCreated.
        return new FacebookPostLoader(getActivity(), _feature._handles, AccessToken.Companion.getCurrentAccessToken(), _feature._limit);
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        //noinspection unchecked
        final ArrayList<FacebookPost> posts = (ArrayList<FacebookPost>) data;
        // The container is told before the adapter's contents change.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureWillReload(_feature, _adapter);
        }
        _adapter.clear();
        if (posts != null) {
            final int limit = _feature._limit;
            // A limit of 0 means no cap. For example, limit 5 with 8 posts adds the first 5; with
            // 3 posts all 3 are added.
            if (limit == 0 || posts.size() <= limit) {
                _adapter.addAll(posts);
            } else {
                for (int i = 0; i < limit; i++) {
                    _adapter.add(posts.get(i));
                }
            }
        }
        final FacebookPostLoader facebookLoader = (FacebookPostLoader) loader;
        _handleInfoMap = facebookLoader._handleInfoMap;
        final ArrayList<String> handles = _feature._handles;
        _handleChoices = new String[handles.size()];
        // A handle with no loader info keeps its raw id. For example, handles ["a","b"] with info
        // only for "a" named "A" give ["A","b"].
        for (int i = 0; i < _handleChoices.length; i++) {
            final FacebookPostLoader.FacebookHandleInfo handleInfo = _handleInfoMap.get(handles.get(i));
            _handleChoices[i] = handleInfo != null ? handleInfo.name : handles.get(i);
        }
        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);
            // The list is animated in only when the fragment is resumed.
            setListShown(true, isResumed());
            // Reopens the post flow after a login started by the post button.
            if (_doPostOnLoad) {
                _doPostOnLoad = false;
                onPostButtonClick();
            }
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        // Logging only; the adapter keeps its items.
        Log.d(TAG, "onLoaderReset: " + _feature._name);
    }

    @Override
    public void setOnListFeatureReadyListener(ScrollingContainerFragment readyListener) {
        _readyListener = readyListener;
    }

    /**
     * Cached in each row's tag, so lookups and color setup happen once per row view, not on every
     * bind.
     */
    public static class Holder {
        public NetworkImageView postImage;
        public NetworkImageView userImage;
        public TextView userName;
        public TextView message;
        public TextView date;
        public TextView likes;
        public TextView comments;
    }

    public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context, null);
        }

        @Override
        public boolean canChildScrollUp() {
            // SwipeRefreshLayout's default check looks at its direct child, which is the whole
            // fragment view. This check instead allows a pull only when the list is visible and
            // already scrolled to the top; canScrollVertically(-1) tests for upward scrolling.
            ensureList();
            final View list = mList;
            return list.getVisibility() == View.VISIBLE && list.canScrollVertically(-1);
        }

    }

    public class FacebookPostAdapter extends ArrayAdapter<FacebookPost> implements DateAdapterInterface {

        public final LayoutInflater _inflater;
        public final String _userImageUrlFormat;

        public FacebookPostAdapter() {
            // Resource id 0 because getView inflates its own layout. requireContext needs the
            // fragment to be attached.
            super(requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Filled in getView with the post's user id and _accessToken.
            _userImageUrlFormat = getString(R.string.facebook_user_image_url_format);
        }

        @NonNull
        @Override
        public Date getDateForItem(int position) {
            FacebookPost facebookPost = getItem(position);
            return facebookPost._date;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.item_facebook_post, parent, false);
            }

            final FacebookPost post = getItem(position);
            final FacebookPosts feature = _feature;

            final Holder holder;
            if (convertView.getTag() instanceof Holder) {
                holder = ((Holder) convertView.getTag());
            } else {
                holder = new Holder();
                final ColorableImageButton button = convertView.findViewById(R.id.button_facebook);
                // A focusable button would stop the ListView row from taking clicks, so it is made
                // non-focusable.
                button.setFocusable(false);

                holder.userImage = convertView.findViewById(R.id.user_image);
                holder.postImage = convertView.findViewById(R.id.post_image);
                holder.userName = convertView.findViewById(R.id.user_name);
                holder.date = convertView.findViewById(R.id.post_date);
                holder.message = convertView.findViewById(R.id.post_message);
                holder.likes = convertView.findViewById(R.id.num_likes);
                holder.comments = convertView.findViewById(R.id.num_comments);

                final int text = feature._colors._foreground;
                button.setColorFilter(feature._logoColor, PorterDuff.Mode.MULTIPLY);
                holder.userName.setTextColor(text);
                holder.date.setTextColor(text);
                holder.message.setTextColor(text);
                holder.likes.setTextColor(text);
                holder.comments.setTextColor(text);
                convertView.setTag(holder);
            }

            // Locale.US keeps the numbers in the URL unlocalized.
            holder.userImage.setImageUrl(String.format(Locale.US, _userImageUrlFormat, post._userId, _accessToken), _volleyProvider.getImageLoader());

            final String pictureUrl = post._picture;
            // Visibility is set in both branches because a recycled row may have had the image
            // hidden.
            if (!TextUtils.isEmpty(pictureUrl)) {
                holder.postImage.setVisibility(View.VISIBLE);
                holder.postImage.setImageUrl(pictureUrl, _volleyProvider.getImageLoader());
            } else {
                holder.postImage.setVisibility(View.GONE);
            }

            holder.userName.setText(post._userName);

            final long then = post._date.getTime();

            // Relative time: 45,000 ms gives "45s", 90,000 ms gives "1m", 3 hours gives "3h". A
            // day or more gives "d MMM", plus the two-digit year when it differs from the current
            // one, such as "3 Mar 22".
            final long diff = System.currentTimeMillis() - then;
            String date;
            if (diff < DateUtils.MINUTE_IN_MILLIS) {
                date = String.format(DEFAULT_LOCALE, "%ds", diff / 1000);
            } else if (diff < DateUtils.HOUR_IN_MILLIS) {
                date = String.format(DEFAULT_LOCALE, "%dm", diff / DateUtils.MINUTE_IN_MILLIS);
            } else if (diff < DateUtils.DAY_IN_MILLIS) {
                date = String.format(DEFAULT_LOCALE, "%dh", diff / DateUtils.HOUR_IN_MILLIS);
            } else {
                final String year = YEAR_FORMAT.format(then);
                date = DATE_FORMAT.format(then);
                // If post is from a different year, append the year
                if (!year.equals(YEAR_FORMAT.format(new Date()))) {
                    date += " " + year;
                }
            }

            holder.date.setText(date);
            holder.message.setText(post._message);

            final Resources r = getResources();
            final TextView likes = holder.likes;
            final int numLikes = post._numLikes;
            // INVISIBLE rather than GONE keeps the row layout from shifting when a count is zero.
            if (numLikes == 0) {
                likes.setVisibility(View.INVISIBLE);
            } else {
                likes.setVisibility(View.VISIBLE);
                // The count is passed twice: once to pick the plural form and once to fill the
                // format.
                likes.setText(r.getQuantityString(R.plurals.num_likes, numLikes, numLikes));
            }

            final TextView comments = holder.comments;
            final int numComments = post._numComments;
            if (numComments == 0) {
                comments.setVisibility(View.INVISIBLE);
            } else {
                comments.setVisibility(View.VISIBLE);
                comments.setText(r.getQuantityString(R.plurals.num_comments, numComments, numComments));
            }

            return convertView;
        }

    }

}
