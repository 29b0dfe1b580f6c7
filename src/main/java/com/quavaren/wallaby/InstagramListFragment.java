/*
 * Shows Instagram media in a list, either as its own screen with a title and pull-to-refresh, or,
 * inside a scroller, with no view of its own, handing its adapter to a ready listener. update
 * builds one InstagramRequest from the feature settings, cancels its earlier requests and queues
 * one JSON request per tag and one user search per user, all tagged with that request object and
 * answered by it. The request reports to this fragment, whose onResponse and onErrorResponse
 * refill the adapter and end the loading state. onStop cancels pending work and onStart reloads
 * when that cut a load short.
 */
package com.quavaren.wallaby;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.CircleNetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.InstagramItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Instagram;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.util.RichTextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class InstagramListFragment extends ListWithProgressFragment
        implements SwipeRefreshLayout.OnRefreshListener, ListFeatureInterface,
        Response.Listener<List<InstagramItem>>, Response.ErrorListener
{
    public Instagram _feature;
    /**
     * When true, onCreateView returns no view, update skips the list and refresh widgets, and
     * results go to _readyListener instead.
     */
    public boolean _isInScroller;

    public SwipeRefreshLayout _swipeRefreshLayout;
    public VolleyProvider _volleyProvider;
    public InstagramAdapter _adapter;
    public Instagram.InstagramRequest _request;
    /**
     * Set by onStop when it cancelled requests that were still open, so onStart knows to reload.
     */
    public boolean _loadStopped;
    public ScrollingContainerFragment _readyListener;

    public static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Used for items older than a day: day with short month, and a two-digit year compared against
     * the current year.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
    public static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);

    /**
     * Caches a row's child views; it is stored as the row's tag so reused rows skip the lookups.
     */
    public static class Holder
    {
        public NetworkImageView image;
        public CircleNetworkImageView userImage;
        public TextView userName;
        public TextView date;
        public TextView caption;
    }

    public class InstagramAdapter extends ArrayAdapter<InstagramItem> implements DateAdapterInterface
    {
        /**
         * Both this and the constructor need the activity, so the adapter can only be built once
         * the fragment is attached, as onActivityCreated does.
         */
        public final LayoutInflater _inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        public final int _imageHeight;


        public InstagramAdapter()
        {
            super(getActivity(), 0);

            final DisplayMetrics outMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            // Images are given the display width as their height, e.g. 1080 pixels on a
            // 1080-pixel-wide screen.
            _imageHeight = outMetrics.widthPixels;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Holder holder;
            final Feature feature = _feature;

            if (convertView == null)
            {
                convertView = _inflater.inflate(R.layout.instagram_item, parent, false);
            }

            // A row already tagged with a Holder was set up by an earlier call; any other row is
            // looked up, styled once and tagged here.
            if (convertView.getTag() instanceof Holder)
            {
                holder = (Holder) convertView.getTag();
            }
            else // need to build the View
            {
                holder = new Holder();

                final NetworkImageView image = holder.image =
                        convertView.findViewById(R.id.instagram_image);
                final CircleNetworkImageView userImage = holder.userImage =
                        convertView.findViewById(R.id.instagram_user_image);
                final TextView userName = holder.userName =
                        convertView.findViewById(R.id.instagram_user_name);
                final TextView date = holder.date =
                        convertView.findViewById(R.id.instagram_date);
                final TextView caption = holder.caption =
                        convertView.findViewById(R.id.instagram_caption);

                final FeatureColors colors = feature._colors;
                final Integer foreground = colors._foreground;

                // The border drawable is tinted by multiplying it with the feature's background
                // color.
                convertView.findViewById(R.id.instagram_border).getBackground()
                        .setColorFilter(colors._background, PorterDuff.Mode.MULTIPLY);

                ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                layoutParams.height = _imageHeight;
                image.setLayoutParams(layoutParams);

                userImage.setBorderColor(foreground);
                userName.setTextColor(foreground);
                date.setTextColor(foreground);
                caption.setTextColor(foreground);

                convertView.setTag(holder);
            }

            final InstagramItem item = getItem(position);
            holder.image.setImageUrl(item._imageLink, _volleyProvider.getImageLoader());
            holder.userImage.setImageUrl(item._userImageLink, _volleyProvider.getImageLoader());
            holder.userName.setText(item._userName);

            final Date date = item._date;
            // A date later than now gives a negative age and lands in the seconds branch. An age
            // of 90,000 ms is past a minute but under an hour, so it shows "1m".
            final long age = System.currentTimeMillis() - date.getTime();

            final String dateStr;

            if (age < DateUtils.MINUTE_IN_MILLIS)
            {
                dateStr = String.format(DEFAULT_LOCALE, "%ds", age / DateUtils.SECOND_IN_MILLIS);
            }
            else if (age < DateUtils.HOUR_IN_MILLIS)
            {
                dateStr = String.format(DEFAULT_LOCALE, "%dm", age / DateUtils.MINUTE_IN_MILLIS);
            }
            else if (age < DateUtils.DAY_IN_MILLIS)
            {
                dateStr = String.format(DEFAULT_LOCALE, "%dh", age / DateUtils.HOUR_IN_MILLIS);
            }
            else
            {
                // Older items show day and month, with the two-digit year appended only when it
                // differs from the current year.
                final String year = YEAR_FORMAT.format(date);
                final String prettyDate = DATE_FORMAT.format(date);
                dateStr = year.equals(YEAR_FORMAT.format(new Date()))?
                        prettyDate :
                        prettyDate + " " + year;
            }

            holder.date.setText(dateStr);
            holder.caption.setText(item._caption);

            return convertView;
        }

        @Override
        public Date getDateForItem(int position)
        {
            return getItem(position)._date;
        }
    }

    /**
     * The refresh layout wraps the whole fragment view rather than the list, so it must ask the
     * list itself whether it can scroll; a pull starts a refresh only when the list is hidden or
     * already at its top.
     */
    public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout
    {
        public ListFragmentSwipeRefreshLayout(Context context)
        {
            super(context, null);
        }

        @Override
        public boolean canChildScrollUp()
        {
            ListWithProgressFragment lf = InstagramListFragment.this;
            // Makes sure the list view exists before it is read.
            lf.ensureList();
            final View listView = lf.getListView();

            return listView.getVisibility() == View.VISIBLE &&
                    listView.canScrollVertically(-1);
        }
    }

    public InstagramListFragment()
    {
        super(R.layout.fragment_instagram);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host context must implement VolleyProvider, otherwise this cast throws.
        _volleyProvider = (VolleyProvider) context;

        final Bundle args = getArguments();

        // Arguments are required here; a fragment created without them fails on this line.
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");

        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        // A static field, so this endpoint is shared by every instance; update reads it for user
        // searches.
        Instagram.ENDPOINT_USER_SEARCH_URI = Uri.parse(getString(R.string.instagram_api_url) + "users/search");

        if (_feature == null)
        {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (_isInScroller)
        {
            // In a scroller the container shows the items through the adapter handed to
            // _readyListener.
            return null;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Touches reaching the root that no child handles are consumed, so they do not pass to
        // whatever lies behind this fragment.
        view.setOnTouchListener((v, event) -> true);

        final FeatureColors colors = _feature._colors;
        final Integer foreground = colors._foreground;

        final TextView listTitle = view.findViewById(R.id.list_title);

        if (_feature._showTitle)
        {
            listTitle.setBackgroundColor(colors._titleBackground);
            listTitle.setTextColor(colors._titleText);
            listTitle.setText(_feature._name);

            // Start alignment gives START|BOTTOM, otherwise CENTER_HORIZONTAL|BOTTOM.
            int gravity = Gravity.CENTER_HORIZONTAL;

            if (_feature._titleAlignStart)
            {
                gravity = Gravity.START;
            }

            gravity |= Gravity.BOTTOM;

            listTitle.setGravity(gravity);
        }
        else
        {
            listTitle.setVisibility(View.GONE);
        }

        final ListView listView = view.findViewById(android.R.id.list);
        listView.setDividerHeight(0);

        // The inflated view is wrapped in the refresh layout, which becomes the fragment's root
        // view.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(view, MATCH_PARENT, MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(colors._background);
        _swipeRefreshLayout.setColorSchemeColors(
                colors._header, colors._buttonSelected, colors._buttonPressed, foreground);

        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setListAdapter(_adapter = new InstagramAdapter());

        final String emptyText = getString(R.string.empty_instagram);
        final SpannableString coloredText = RichTextUtils.stringWithColor(
                _feature._colors._foreground, emptyText);

        // The base class may have no empty-text view, hence the check.
        if (_emptyText != null)
        {
            _emptyText.setText(coloredText);
        }

        update(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A load that onStop cancelled starts again, and its response ends the loading state.
        if (_loadStopped)
        {
            _loadStopped = false;
            update(false);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // _loadStopped records whether any sub-request was still outstanding; all requests tagged
        // with this request object are cancelled, and dropping _request makes the next update
        // build a new one.
        if (_request != null)
        {
            _loadStopped = _request._openRequests > 0;
            final RequestQueue queue = _request._requestQueue;
            if (queue != null)
            {
                queue.cancelAll(_request);
            }
            _request._openRequests = 0;
            _request._error = null;
            _request = null;
        }
    }

    @Override
    public void onListItemClick(int position)
    {
        final InstagramItem item = _adapter.getItem(position);

        final Uri uri = Uri.parse(item._link);

        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            final Toast toast = Toast.makeText(getActivity(), R.string.error_no_browser,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onRefresh()
    {
        update(false);
    }

    public void update(boolean initialLoad)
    {
        // Only the first load hides the list behind progress, animated only when resumed; swipe
        // stays disabled until onResponse re-enables it. The in-scroller check also avoids the
        // refresh layout, which is null there.
        if (!_isInScroller && initialLoad)
        {
            if (isResumed())
            {
                setListShown(false);
            }
            else
            {
                setListShownNoAnimation(false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }

        // The request is reused across refreshes until onStop clears it.
        if (_request == null)
        {
            _request = new Instagram.InstagramRequest(
                    _feature._limit,
                    _feature._token,
                    _feature._clientId,
                    _feature._tags,
                    _feature._users
            );
        }

        final Instagram.InstagramRequest request = _request;
        final RequestQueue queue = _volleyProvider.getRequestQueue();

        // cancel anything still pending from a previous load
        if (request._requestQueue != null)
        {
            request._requestQueue.cancelAll(request);
            request._openRequests = 0;
            request._error = null;
        }

        // Rebinding the queue and listeners each time makes the next cancelAll reach the queue
        // these requests actually went to.
        request._requestQueue = queue;
        request._listener = this;
        request._errorListener = this;

        if (request._result == null)
        {
            // Room for about 30 items per tag and per user, e.g. 2 tags and 1 user reserve 90.
            request._result = new ArrayList<>(request._tags.size() * 30 + request._users.size() * 30);
        }
        else
        {
            request._result.clear();
        }

        for (String tag : request._tags)
        {
            final Uri.Builder builder = Uri.parse(
                    getString(R.string.instagram_api_url) + "tags/" + tag + "/media/recent").buildUpon();

            // A non-empty token takes precedence; client_id is sent only when the token is null or
            // empty.
            if (TextUtils.isEmpty(request._token))
            {
                builder.appendQueryParameter("client_id", request._clientId);
            }
            else
            {
                builder.appendQueryParameter("access_token", request._token);
            }

            final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                    builder.build().toString(), null, request, request);
            // Tagging with the request object lets cancelAll(request) reach every request of this
            // load, and _openRequests counts how many are still outstanding.
            jsonRequest.setTag(request);
            request._openRequests++;
            queue.add(jsonRequest);
        }

        for (String user : request._users)
        {
            // Users go through the user search endpoint, with the name as the "q" parameter.
            final Uri.Builder builder = Instagram.ENDPOINT_USER_SEARCH_URI.buildUpon()
                    .appendQueryParameter("q", user);

            if (TextUtils.isEmpty(request._token))
            {
                builder.appendQueryParameter("client_id", request._clientId);
            }
            else
            {
                builder.appendQueryParameter("access_token", request._token);
            }

            final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                    builder.build().toString(), null, request, request);
            jsonRequest.setTag(request);
            request._openRequests++;
            queue.add(jsonRequest);
        }
    }

    @Override
    public void onResponse(List<InstagramItem> response)
    {
        // Each response replaces the whole list; a null response leaves it empty.
        _adapter.clear();

        if (response != null)
        {
            _adapter.addAll(response);
        }

        if (_isInScroller)
        {
            // If no listener has been set yet, the loaded items stay in the adapter unannounced.
            if (_readyListener != null)
            {
                _readyListener.onListFeatureReady(this, _feature, _adapter);
            }
        }
        else
        {
            // Ends the refresh spinner and re-enables the swipe that an initial load disabled.
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);

            if (isResumed())
            {
                setListShown(true);
            }
            else
            {
                setListShownNoAnimation(true);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        Log.e("InstagramListFragment", "Error loading Instagram items: " + error.getMessage(), error);

        // The error is handled as an empty result so the progress and refresh states still end.
        onResponse(null);
    }

    @Override
    public void setOnListFeatureReadyListener(ScrollingContainerFragment listener)
    {
        _readyListener = listener;
    }
}
