/*
 * Shows a feature's recent playlist as a list of song rows and ad rows, fed either from
 * SongManager's shared playlists or from Triton cue-point history. In playlist mode
 * filterPlaylistItems picks items by stream, show mode, limit and ad expiry, and the adapter is
 * refilled whenever a playlist-changed broadcast arrives. In Triton mode loadTritonItems requests
 * history at most every five minutes unless forced, and setTritonItems turns track cue points into
 * Songs. SongAdapter binds each row, creating a Holder or AdHolder once per inflated view and
 * starting album-art and ad loads. The lifecycle ties it together: onAttach reads arguments and
 * providers, onActivityCreated builds the adapter, onResume registers receivers and starts a
 * one-minute refresh loop, onPause undoes that, and onDestroy cancels requests and releases ad
 * views.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.material.imageview.ShapeableImageView;
import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.SyncBannerView;
import com.tritondigital.player.CuePointHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that shows the list of recently played songs and ads for a RecentlyPlayed feature.
 * The hosting context must implement ShareProvider and VolleyProvider.
 */
public class RecentlyPlayedFragment extends ListWithProgressFragment implements View.OnClickListener, ListFeatureInterface, CuePointHistory.CuePointHistoryListener {

    private static final String TAG = "RecentlyPlayedFragment";
    /**
     * Argument keys written by newInstance and read back in onAttach.
     */
    private static final String ARG_IS_IN_SCROLLER = "com.quavaren.wallaby.IS_IN_SCROLLER";
    private static final String ARG_IS_IN_PLAYER = "com.quavaren.wallaby.IS_IN_PLAYER";
    private static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";

    /**
     * Caches the views of one song row so getView looks them up once per inflated view; the image,
     * stream name and button fields may be null when the inflated layout lacks those views, and
     * getView checks them before use.
     */
    public static class Holder {
        public NetworkImageView image;
        public ShapeableImageView roundedImage;
        public TextView artist;
        public TextView title;
        public TextView streamName;
        public TextView lastPlayed;

        public ColorableImageButton infoButton;
        public ColorableImageButton buyButton;
        public ColorableImageButton shareButton;
        public ColorableImageButton favoriteButton;

    }

    /**
     * Null until onActivityCreated; the broadcast receiver and the refresh runnable check for null
     * before touching it.
     */
    public SongAdapter _adapter;
    public ShareProvider _shareProvider;
    public VolleyProvider _volleyProvider;
    /**
     * Parcelled configuration read in onAttach; almost every method reads it, so it must be set
     * before onCreateView runs.
     */
    public RecentlyPlayed _feature;
    /**
     * When true this fragment returns no view of its own and hands its adapter to _readyListener
     * instead.
     */
    public boolean _isInScroller;
    public boolean _isInPlayer;
    /**
     * Shared source of playlists and favorites, fetched in onAttach from the hosting activity.
     */
    public SongManager _songManager;
    /**
     * Set through setOnListFeatureReadyListener; told once when the list first has content, from
     * onActivityCreated in playlist mode or from setTritonItems in Triton mode.
     */
    public ScrollingContainerFragment _readyListener;
    /**
     * Created and configured on the first loadTritonItems call, then reused for every later
     * request.
     */
    public CuePointHistory cuePointHistory;
    /**
     * Time of the last Triton history result, success or failure, in epoch milliseconds; 0 means
     * none has arrived yet, which both lets the first request through the throttle and triggers
     * the one-time ready notification in setTritonItems.
     */
    public long tritonHistoryTimestamp;
    /**
     * Bound to the main looper so the periodic refresh runs on the UI thread, where adapter
     * changes are allowed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Re-binds every row once a minute so the relative play times computed in getView stay
     * current, and in Triton mode asks for new history; loadTritonItems throttles itself to five
     * minutes, so most ticks send no request.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself if the adapter is gone; onResume starts the loop by
            // calling run directly and onPause removes the pending callback.
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
                if (_feature.isUseTriton()) {
                    loadTritonItems(false);
                }
                handler.postDelayed(this, 60 * 1000 + 10);
            }
        }
    };

    /**
     * Holds the ad views of one advert row and listens to both ad SDKs for it. A row shows either
     * a Triton ad, through a banner-size and a rectangle-size SyncBannerView, or a Google Ad
     * Manager ad; tritonAd and dfpAd record which one is bound, and each callback ignores events
     * when its own field is null.
     */
    public class AdHolder extends AdListener implements BannerView.BannerListener {
        public final SyncBannerView bannerAdView;
        public final SyncBannerView rectangleAdView;
        public final FrameLayout dfpAdViewContainer;
        public final AdManagerAdView dfpAdView;
        public TritonAd tritonAd;
        public DfpAd dfpAd;
        public boolean bannerFailed;
        public boolean rectangleFailed;

        public AdHolder(View itemView) {
            bannerAdView = itemView.findViewById(R.id.ad_banner);
            bannerAdView.setListener(this);
            bannerAdView.setBannerSize(320, 50, 300, 50);

            rectangleAdView = itemView.findViewById(R.id.ad_rectangle);
            rectangleAdView.setListener(this);
            rectangleAdView.setBannerSize(300, 250, 320, 250);

            dfpAdViewContainer = itemView.findViewById(R.id.ad_dfp);
            // The Ad Manager view is built in code and added to the container from the layout;
            // onAdLoaded makes that container visible once an ad has filled.
            dfpAdView = new AdManagerAdView(dfpAdViewContainer.getContext());
            dfpAdViewContainer.addView(dfpAdView);
            dfpAdView.setAdListener(this);

            // A row can be inflated after onResume has already walked _adHolders, so the new ad
            // views are put into the fragment's current resumed or paused state here; onResume and
            // onPause keep them in step afterwards. The calls on l are made only when it is
            // non-null.
            if (isResumed()) {
                if (bannerAdView.l != null) bannerAdView.l.onResume();
                if (rectangleAdView.l != null) rectangleAdView.l.onResume();
                dfpAdView.resume();
            } else {
                if (bannerAdView.l != null) bannerAdView.l.onPause();
                if (rectangleAdView.l != null) rectangleAdView.l.onPause();
                dfpAdView.pause();
            }

            // getView finds this holder again through the tag when the row view is recycled.
            itemView.setTag(this);
        }

        /**
         * Log text for error codes 0 to 3; any larger code is printed as its number instead.
         */
        public final String[] errors = {"internal error", "invalid request", "network error", "no fill"};

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
            // A failed Ad Manager ad is removed from SongManager's playlist for this stream, then
            // removed from the adapter on a later pass of the view's message queue. The field is
            // copied to a local first so the posted removal targets the ad that failed even if the
            // row is rebound to another ad before it runs.
            if (dfpAd != null) {
                int errorCode = adError.getCode();
                String message = adError.getMessage();
                Log.d(TAG, "onDfpAdFailedToLoad " + dfpAd.getPlayedAt() + ": " + message + " / " + (errorCode < errors.length ? errors[errorCode] : errorCode));
                _songManager.removeEmptyAd(_feature.getStreamId(), dfpAd);
                DfpAd dfpAd = this.dfpAd;
                dfpAdView.post(() -> _adapter.remove(dfpAd));
            }
        }

        /**
         * The container is shown only after a fill; a failure goes through onAdFailedToLoad and
         * removes the row instead.
         */
        @Override
        public void onAdLoaded() {
            if (dfpAd != null) {
                Log.d(TAG, "onDfpAdLoaded " + dfpAd.getPlayedAt());
                dfpAdViewContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * A cleared banner is hidden and counted as a failure of that size, which can lead to
         * removing the whole ad.
         */
        @Override
        public void onBannerCleared(BannerView view) {
            if (tritonAd != null) {
                Log.d(TAG, "onBannerCleared " + tritonAd.getPlayedAt() + ": " + (view == bannerAdView ? "banner" : "rectangle"));
                view.setVisibility(View.GONE);
                onErrorOrCleared(view);
            }
        }

        @Override
        public void onBannerError(BannerView view, int error) {
            if (tritonAd != null) {
                Log.d(TAG, "onBannerError " + tritonAd.getPlayedAt() + ": " + (view == bannerAdView ? "banner" : "rectangle") + " - " + BannerView.debugErrorToStr(error));
                onErrorOrCleared(view);
            }
        }

        /**
         * Whichever size loads is shown and the other hidden; getView made both visible before
         * loading, and if both load the one that reports later stays on screen.
         */
        @Override
        public void onBannerLoaded(BannerView view) {
            if (tritonAd != null) {
                if (view == bannerAdView) {
                    Log.d(TAG, "onBannerLoaded " + tritonAd.getPlayedAt() + ": banner");
                    view.setVisibility(View.VISIBLE);
                    rectangleAdView.setVisibility(View.GONE);
                } else {
                    Log.d(TAG, "onBannerLoaded " + tritonAd.getPlayedAt() + ": rectangle");
                    view.setVisibility(View.VISIBLE);
                    bannerAdView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Failure flags accumulate until getView binds a different Triton ad and resets them. The
         * ad is dropped only when both sizes have failed or cleared; for example a banner error
         * followed by a rectangle load leaves bannerFailed true and rectangleFailed false, and the
         * rectangle stays shown.
         */
        public void onErrorOrCleared(BannerView view) {
            bannerFailed = bannerFailed || view == bannerAdView;
            rectangleFailed = rectangleFailed || view == rectangleAdView;
            if (bannerFailed && rectangleFailed) {
                // Remove ad from playlist
                Log.d(TAG, "removing empty or failed Triton Ad");
                // Copied to a local so the posted lambda removes this ad even if the holder is
                // rebound to another ad before the post runs.
                TritonAd tritonAd = this.tritonAd;
                _songManager.removeEmptyAd(_feature.getStreamId(), tritonAd);

                // Remove from the list if possible
                bannerAdView.post(() -> _adapter.remove(tritonAd));
            }
        }
    }

    /**
     * Every AdHolder created by getView, kept so onResume, onPause and onDestroy can resume, pause
     * and release their ad views; entries are only ever added.
     */
    public final ArrayList<AdHolder> _adHolders = new ArrayList<>();

    /**
     * Fetches an image link for one Song that arrived without one. Constructing it enqueues the
     * request at once, tagged with the fragment so onDestroy's cancelAll stops it. complete
     * becomes true on either outcome, and setTritonItems uses it to decide between reusing this
     * handler's song and sending a new request.
     */
    public class AlbumArtLinkHandler implements Response.Listener, Response.ErrorListener {
        public final Song song;
        public boolean complete;

        public AlbumArtLinkHandler(Song song) {
            this.song = song;

            AlbumArtLinkRequest request = new AlbumArtLinkRequest(song, this, this);
            request.setTag(RecentlyPlayedFragment.this);
            _volleyProvider.getRequestQueue().add(request);
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            Log.d(TAG, "AlbumArtLinkHandler error for: " + song, e);
            complete = true;
            // Rows are redrawn only if an equal song is still in the adapter, since the list may
            // have been replaced while the request ran.
            if (_adapter.getPosition(song) >= 0) {
                _adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onResponse(Object response) {
            String imageLink = (String) response;
            complete = true;
            // The link is stored on the Song object held here; setTritonItems later lists this
            // same object in place of new equal songs, so the fetched link survives list rebuilds.
            song.setImageLink(imageLink);
            if (_adapter.getPosition(song) >= 0) {
                _adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keyed by Song, so lookups depend on Song equality; one handler per song.
     */
    public final ArrayMap<Song, AlbumArtLinkHandler> albumArtLinkHandlerMap = new ArrayMap<>();

    /**
     * Registered in onResume and unregistered in onPause. A favorites change only re-binds rows so
     * each favorite button's selected state is recomputed in getView; a playlist change rebuilds
     * the list, or in Triton mode forces a history request that bypasses the five-minute throttle.
     */
    public final BroadcastReceiver _songsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "SONG CHANGE RECEIVER - adapter is " + (_adapter != null ? "not null" : "null") + ", action is " + intent.getAction() + ", and data is " + intent.getData());
            if (_adapter == null) return;
            String intentAction = intent.getAction();

            if ("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED".equals(intentAction)) {
                _adapter.notifyDataSetChanged();
            } else if ("com.quavaren.media.ACTION_PLAYLIST_CHANGED".equals(intentAction)) {
                if (_feature != null && _feature.isUseTriton()) {
                    loadTritonItems(true);
                } else {
                    ArrayList<PlaylistItem> list = filterPlaylistItems();
                    _adapter.clear();
                    _adapter.addAll(list);
                }
            }
        }
    };

    /**
     * Builds the display list from SongManager's in-memory playlists. A non-zero stream id reads
     * that stream's list, empty if absent; stream 0 merges every stream and sorts by
     * PlaylistItem's natural order. Songs pass when show is "songs" or "both"; ads pass when show
     * is "ads" or "both" and they are not older than the expiry cutoff. Only added items count
     * toward the limit, and a limit of 0 means no limit.
     */
    public ArrayList<PlaylistItem> filterPlaylistItems() {
        int limit = _feature.getLimit();
        int streamId = _feature.getStreamId();
        HashMap<String, ArrayList<PlaylistItem>> playLists = _songManager._mediaSongManager._playLists;
        ArrayList<PlaylistItem> items;
        if (streamId != 0) {
            String key = String.valueOf(streamId);
            if (playLists.containsKey(key)) {
                items = playLists.get(key);
            } else {
                items = new ArrayList<>(0);
            }
        } else {
            // No stream selected, merge the playlists of all streams
            items = new ArrayList<>();
            for (ArrayList<PlaylistItem> streamItems : playLists.values()) {
                items.addAll(streamItems);
            }
            Collections.sort(items);
        }
        int initialCapacity = items.size();
        if (limit != 0) initialCapacity = Math.min(limit, initialCapacity);
        ArrayList<PlaylistItem> list = new ArrayList<>(initialCapacity);

        // getAdsExpire is in minutes; a positive value becomes an epoch-millisecond cutoff, e.g.
        // 30 gives now minus 1,800,000 ms. A value of 0 or below leaves no effective cutoff, since
        // every real play time is at or above it.
        long threshold = _feature.getAdsExpire();
        if (threshold > 0) threshold = System.currentTimeMillis() - (threshold * 1000 * 60);

        // Single-ad mode: with limit 1, show "ads" and keepAds off, only the first item of the
        // list is looked at; if it is a song or an expired ad the result is empty rather than
        // falling back to a later ad.
        if (limit == 1 && "ads".equals(_feature.getShow()) && !_feature.isKeepAds()) {
            if (items.size() > 0) {
                PlaylistItem item = items.get(0);
                if (!(item instanceof Song) && (threshold == 0 || item.getPlayedAt().getTime() >= threshold)) {
                    list.add(item);
                }
            }
        } else {
            // e.g. limit 2, show "songs", items [ad, song A, song B, song C]: the ad is skipped
            // without counting, A and B are added, and the limit check at the top of the next pass
            // stops before C.
            int added = 0;
            for (PlaylistItem item : items) {

                // check the limit
                if (limit > 0 && added >= limit) break;
                Log.d(TAG, "filter playlist item " + added + " of " + limit);
                if (item instanceof Song) {
                    if ("songs".equals(_feature.getShow()) || "both".equals(_feature.getShow())) {
                        Log.d(TAG, "song added");
                        list.add(item);
                    } else {
                        Log.d(TAG, "song skipped");
                        continue;  // don't increment counter for a skipped item
                    }
                } else {
                    if ("both".equals(_feature.getShow()) || "ads".equals(_feature.getShow())) {
                        if (threshold == 0 || item.getPlayedAt().getTime() >= threshold) {
                            Log.d(TAG, "ad added " + item.getPlayedAt().getTime() + " >= " + threshold);
                            list.add(item);
                        } else {
                            Log.d(TAG, "ad skipped");
                            continue;
                        }
                    } else {
                        Log.d(TAG, "ad skipped");
                        continue;
                    }
                }
                added++;
            }
        }
        return list;
    }

    /**
     * Stores isInPlayer as false, so fragments made here show the title bar rather than the done
     * button.
     */
    public static RecentlyPlayedFragment newInstance(@NonNull RecentlyPlayed feature, boolean isInScroller) {
        RecentlyPlayedFragment fragment = new RecentlyPlayedFragment();
        Bundle args = new Bundle(3);
        args.putParcelable(ARG_FEATURE, feature);
        args.putBoolean(ARG_IS_IN_SCROLLER, isInScroller);
        args.putBoolean(ARG_IS_IN_PLAYER, false);
        fragment.setArguments(args);
        return fragment;
    }

    public RecentlyPlayedFragment() {
        super(R.layout.fragment_recently_played);
    }

    /**
     * Runs before onCreateView and onActivityCreated, which read the fields set here. Throws if
     * the host lacks either interface or if the fragment was created without arguments.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ShareProvider and VolleyProvider");
        }

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalArgumentException("Missing arguments");
        }
        _isInScroller = arguments.getBoolean(ARG_IS_IN_SCROLLER);
        _isInPlayer = arguments.getBoolean(ARG_IS_IN_PLAYER);
        _feature = arguments.getParcelable(ARG_FEATURE);

        // The cast throws if the context is not a FragmentActivity.
        _songManager = SongManager.getInstance((FragmentActivity) context);
    }

    /**
     * Builds the full-screen list with its colors, divider and header; in a scroller it returns
     * null and the scroller shows the rows from the adapter handed to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_isInScroller) {
            // this view is not used when displayed in a scroller
            return null;
        }

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Consume all touches on the background
        v.setOnTouchListener((v1, event) -> true);

        // Set colors
        FeatureColors colors = _feature.getColors();
        int fg = colors.getForeground();
        v.setBackgroundColor(colors.getBackground());

        // Set list divider
        if (!_feature.isRoundedStyle()) {
            Resources res = getResources();
            ListView lv = v.findViewById(android.R.id.list);
            FeatureColors.ImagePosition imagePosition;
            if (!_feature.hasImage()) {
                // No image, no offset
                imagePosition = FeatureColors.ImagePosition.NONE;
            } else {
                imagePosition = FeatureColors.ImagePosition.LEFT;
            }
            Drawable divider = FeatureColors.createDividerDrawable(res, fg, imagePosition);
            lv.setDivider(divider);
            lv.setDividerHeight(res.getDimensionPixelSize(R.dimen.song_list_divider_height));
        }

        // Setup title bar or done button
        TextView titleBar = v.findViewById(R.id.title_bar);
        TextView doneButton = v.findViewById(R.id.button_done);
        // Inside the player the title bar gives way to a done button, whose click goes back
        // through onClick.
        if (_isInPlayer) {
            titleBar.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            FeatureColors.setButtonColor(doneButton, fg);
            doneButton.setOnClickListener(this);
        } else {
            doneButton.setVisibility(View.GONE);
            if (_feature.isShowTitle()) {
                titleBar.setBackgroundColor(colors.getTitleBackground());
                titleBar.setTextColor(colors.getTitleText());
                titleBar.setText(_feature.getName());
                // The title sits at the bottom of the bar, aligned to the start or centred
                // depending on the feature.
                int gravity = Gravity.BOTTOM;
                gravity |= _feature.isTitleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL;
                titleBar.setGravity(gravity);
            } else {
                titleBar.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * The adapter is created here because its constructor needs an attached context and the
     * feature. In playlist mode it is filled at once and the scroller told it is ready; in Triton
     * mode it stays empty until setTritonItems runs, which sends the ready notification itself.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _adapter = new SongAdapter();
        setListAdapter(_adapter);
        if (!_feature.isUseTriton()) {
            ArrayList<PlaylistItem> list = filterPlaylistItems();
            _adapter.clear();
            _adapter.addAll(list);

            // Notify if this is used as a ListFeature
            if (_isInScroller && _readyListener != null) {
                _readyListener.onListFeatureReady(this, _feature, _adapter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
        IntentFilter filter = new IntentFilter("com.quavaren.media.ACTION_PLAYLIST_CHANGED");
        // Playlist broadcasts carry a quavaren-playlist data URI. For a specific stream outside
        // Triton mode the filter also requires the scheme-specific part to equal the stream id,
        // e.g. stream 12 accepts only data whose part is exactly "12"; stream 0 and Triton mode
        // accept every stream.
        filter.addDataScheme("quavaren-playlist");
        int streamId = _feature.getStreamId();
        if (streamId != 0 && !_feature.isUseTriton()) filter.addDataSchemeSpecificPart(String.valueOf(streamId), PatternMatcher.PATTERN_LITERAL);
        Log.d(TAG, "Registering song changed receiver");
        lbm.registerReceiver(_songsChangedReceiver, filter);
        // The same receiver is registered a second time with the favorites filter; the single
        // unregisterReceiver call in onPause removes both registrations.
        if (_feature.hasFavorite()) {
            IntentFilter favoritesFilter = new IntentFilter("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED");
            lbm.registerReceiver(_songsChangedReceiver, favoritesFilter);
        }

        // Resumes ad views created before this resume; holders made later adjust themselves in the
        // AdHolder constructor.
        for (AdHolder adHolder : _adHolders) {
            if (adHolder.bannerAdView.l != null) adHolder.bannerAdView.l.onResume();
            if (adHolder.rectangleAdView.l != null) adHolder.rectangleAdView.l.onResume();
            adHolder.dfpAdView.resume();
        }

        if (_feature.isUseTriton()) {
            loadTritonItems(false);
        }

        // Runs one refresh now; it reschedules itself every minute until onPause removes it.
        updateRunnable.run();
    }

    /**
     * Mirrors onResume: stops broadcasts, pauses ad views, stops any running history task and the
     * minute loop.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
        lbm.unregisterReceiver(_songsChangedReceiver);

        for (AdHolder adHolder : _adHolders) {
            if (adHolder.bannerAdView.l != null) adHolder.bannerAdView.l.onPause();
            if (adHolder.rectangleAdView.l != null) adHolder.rectangleAdView.l.onPause();
            adHolder.dfpAdView.pause();
        }

        // Cancels the AsyncTask held in j, allowing interruption if it is running, and clears the
        // field.
        if (cuePointHistory != null) {
            AsyncTask<?, ?, ?> asyncTask = cuePointHistory.j;
            if (asyncTask != null) {
                asyncTask.cancel(true);
                cuePointHistory.j = null;
            }
        }

        handler.removeCallbacks(updateRunnable);
    }

    /**
     * Called once at the end of the fragment's life; ad views from every holder are released here
     * after pending requests are dropped.
     */
    @Override
    public void onDestroy() {
        // cancelAll(this) matches the tag set on each AlbumArtLinkRequest, dropping pending
        // album-art lookups so their callbacks do not run.
        _volleyProvider.getRequestQueue().cancelAll(this);

        for (AdHolder adHolder : _adHolders) {
            adHolder.bannerAdView.release();
            adHolder.rectangleAdView.release();
            adHolder.dfpAdView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Button tags hold the Song bound to that row by getView; only buttons given this listener
     * there, plus the done button, reach here.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_info) {
            // Launch Artist Info web view
            Song song = (Song) v.getTag();
            // With no info link the tap does nothing; otherwise the link opens in a
            // WebLinkFragment inside FragmentContainerActivity, using the feature's colors.
            if (!TextUtils.isEmpty(song.getInfoLink())) {
                FeatureColors colors = _feature.getColors();
                String url = song.getInfoLink();
                Bundle args = WebLinkFragment.createArguments(colors.getBackground(), colors.getForeground(), url);
                Intent intent = FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), args);
                startActivity(intent);
            }
        } else if (id == R.id.button_share) {
            Song song = (Song) v.getTag();
            // The feature's alternate share link wins; an empty one falls back to the share
            // provider's store URL.
            String url = _feature.getAlternateShareLink();
            if (TextUtils.isEmpty(url)) url = _shareProvider.getStoreUrl();
            Locale locale = Locale.getDefault();
            String text = getString(R.string.fmt_share_song, song.getByLine(getString(R.string.recently_played_by), locale), song.getStreamName());
            _shareProvider.shareItem(new SimpleShareable(text, url));
        } else if (id == R.id.button_fave) {
            Song song = (Song) v.getTag();
            // The button's selected state, set from the favorites list in getView, decides whether
            // this tap removes or adds; it is flipped here at once so the button reflects the
            // change before any redraw.
            if (v.isSelected()) {
                _songManager.removeFavorite(song);
                v.setSelected(false);
            } else {
                _songManager.addFavorite(song);
                v.setSelected(true);
            }
        } else if (id == R.id.button_done) {
            requireActivity().onBackPressed();
        }
    }

    @Override
    public void setOnListFeatureReadyListener(ScrollingContainerFragment readyListener) {
        _readyListener = readyListener;
    }

    /**
     * Requests Triton cue-point history when forced or when the last result is more than 300,000
     * ms old; with tritonHistoryTimestamp at 0 the first call always requests. The CuePointHistory
     * object is configured once from the feature's limit and mount and then reused.
     */
    public void loadTritonItems(boolean force) {
        Log.d(TAG, "loadTritonItems: force = " + force);
        if (force || (tritonHistoryTimestamp + (300 * 1000) < System.currentTimeMillis())) {
            // refresh every 5 minutes
            if (cuePointHistory == null) {
                cuePointHistory = new CuePointHistory();
                cuePointHistory.setListener(this);
                cuePointHistory.b.clear();
                cuePointHistory.b.add("track");
                // Clamped to at most 20, with 0 or less meaning 20: e.g. 50 gives 20, 5 stays 5, 0
                // gives 20.
                int limit = _feature._limit;
                if (limit > 0) limit = Math.min(limit, 20); // maximum count is 20
                else limit = 20; // no limit, set to max
                cuePointHistory.d = limit;

                String mountpoint = _feature.getTritonMount();
                cuePointHistory.a = getString(R.string.triton_nowplaying_server);
                if (mountpoint == null) {
                    cuePointHistory.c = null;
                } else {
                    // e.g. mount "STATION.preprod" stores "STATION" in c and picks the preprod
                    // resource string; a mount without a dot is stored whole and keeps the default
                    // string set above. The suffix is lower-cased, so ".DEV" also matches, and any
                    // unrecognised suffix falls through default to the same string as ".https".
                    int dot = mountpoint.indexOf('.');
                    if (dot == -1) cuePointHistory.c = mountpoint;
                    else {
                        // The mount suffix selects the server
                        cuePointHistory.c = mountpoint.substring(0, dot);
                        String suffix = mountpoint.substring(dot, mountpoint.length()).toLowerCase(Locale.ENGLISH);
                        switch (suffix) {
                            case ".dev":
                                cuePointHistory.a = getString(R.string.triton_nowplaying_server_dev);
                                break;

                            case ".preprod":
                                cuePointHistory.a = getString(R.string.triton_nowplaying_server_preprod);
                                break;

                            default:
                            case ".https":
                                cuePointHistory.a = getString(R.string.triton_nowplaying_server);
                                break;
                        }
                    }
                }
            }
            cuePointHistory.request();
        }
    }

    /**
     * A successful history result replaces the list through setTritonItems.
     */
    @Override
    public void onCuePointHistoryReceived(CuePointHistory src, List<Bundle> cuePoints) {
        setTritonItems(cuePoints);
    }

    /**
     * A failure passes null, which clears the list and still stamps the time.
     */
    @Override
    public void onCuePointHistoryFailed(CuePointHistory src, int errorCode) {
        Log.d(TAG, "onCuePointHistoryFailed: " + errorCode);
        setTritonItems(null);
    }

    /**
     * Replaces the adapter contents with Songs built from "track" cue points, or clears it when
     * items is null. Cue points of any other type are dropped, so Triton mode lists songs only.
     * The keys and value types of the first cue point are logged for debugging.
     */
    public void setTritonItems(List<Bundle> items) {
        if (items == null) {
            Log.d(TAG, "setTritonItems: null");
            _adapter.clear();
        } else {
            Log.d(TAG, "setTritonItems: " + items.size());
            ArrayList<PlaylistItem> out = new ArrayList<>(items.size());
            boolean firstCuePoint = true;
            for (Bundle cuePoint : items) {
                if (firstCuePoint) {
                    for (String key : cuePoint.keySet()) {
                        Object value = cuePoint.get(key);
                        Log.d(TAG, "CuePoint: " + key + " = " + value + " (" + ((value != null) ? value.getClass().getName() : "null") + ")");
                    }
                    firstCuePoint = false;
                }
                String cue_type = cuePoint.getString("cue_type");
                if ("track".equals(cue_type)) {
                    Song song = new Song(
                            cuePoint.getString("track_artist_name"),
                            cuePoint.getString("cue_title"),
                            cuePoint.getString("track_album_name"),
                            new Date(cuePoint.getLong("cue_time_start")),
                            cuePoint.getString("track_cover_url"),
                            0,
                            "",
                            null);

                    // When images are shown and the cue point had no cover URL: the first time a
                    // song appears a handler is created and its request sent; if an equal song
                    // arrives again while that handler is still incomplete it is replaced by a new
                    // handler and request; once complete, the handler's own Song object, which
                    // carries any fetched link, is listed instead of the new one.
                    if (_feature.hasImage() && TextUtils.isEmpty(song.getImageLink())) {
                        // This local handler shadows the fragment's Handler field for the rest of
                        // the block.
                        AlbumArtLinkHandler handler = albumArtLinkHandlerMap.get(song);
                        if (handler == null || !handler.complete) {
                            albumArtLinkHandlerMap.put(song, new AlbumArtLinkHandler(song));
                        } else {
                            song = handler.song;
                        }
                    }

                    out.add(song);
                }
            }
            _adapter.clear();
            _adapter.addAll(out);
        }

        // The ready listener is told only after the first result, success or failure, since the
        // timestamp is still 0 only then.
        if (tritonHistoryTimestamp == 0 && _isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }

        // Set on failure too, so after a failed request the periodic refresh waits five minutes
        // before asking again, unless a playlist broadcast forces a request.
        tritonHistoryTimestamp = System.currentTimeMillis();
    }

    /**
     * Binds PlaylistItems to rows: songs use songLayoutId with a Holder, ads use listitem_advert
     * with an AdHolder. It is an inner class and its constructor calls requireContext, so it can
     * only be built while the fragment is attached.
     */
    public class SongAdapter extends ArrayAdapter<PlaylistItem> implements DateAdapterInterface {
        public final LayoutInflater _inflater;
        public final boolean _loadImages;
        public final int songLayoutId;

        public SongAdapter() {
            super(requireContext(), 0);
            _inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Read once here; getView uses this copy for image loading and the feature directly
            // for layout setup.
            _loadImages = _feature.hasImage();
            songLayoutId = _feature.isRoundedStyle() ? R.layout.listitem_song_hc : R.layout.listitem_song;
        }

        /**
         * Two view types exist only in "both" mode, so the ListView never hands a song row's view
         * to an ad or the reverse; in every other mode all items report type 0.
         */
        @Override
        public int getItemViewType(int position) {
            if ("both".equals(_feature.getShow())) {
                PlaylistItem item = getItem(position);
                if (item instanceof Song) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 0;
            }
        }

        @Override
        public int getViewTypeCount() {
            return "both".equals(_feature.getShow()) ? 2 : 1;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            PlaylistItem playlistItem = getItem(position);
            // A null item is treated as a song: the row is set up but its text and images are left
            // as they were.
            boolean isSong = playlistItem == null || playlistItem instanceof Song;
            View view = convertView;

            // Only a fresh view needs inflating by kind; a recycled convertView already matches,
            // thanks to the view types.
            if (view == null) {
                int layoutId = R.layout.listitem_advert;
                if (isSong) {
                    layoutId = songLayoutId;
                }
                view = _inflater.inflate(layoutId, parent, false);
            }

            if (isSong) {
                Holder holder;
                // Holder setup, colors and listeners run once per inflated view; later binds only
                // refresh text, images, tags and favorite state.
                if (view.getTag() instanceof Holder) {
                    holder = (Holder) view.getTag();
                } else {
                    holder = new Holder();
                    holder.image = view.findViewById(R.id.song_art);
                    holder.roundedImage = view.findViewById(R.id.rounded_art);
                    holder.artist = view.findViewById(R.id.song_artist);
                    holder.title = view.findViewById(R.id.song_title);
                    TextView album = view.findViewById(R.id.song_album);
                    holder.lastPlayed = view.findViewById(R.id.song_time);
                    TextView streamNameCaption = view.findViewById(R.id.song_stream_caption);
                    holder.streamName = view.findViewById(R.id.song_stream_name);
                    holder.buyButton = view.findViewById(R.id.button_buy);
                    holder.favoriteButton = view.findViewById(R.id.button_fave);
                    holder.shareButton = view.findViewById(R.id.button_share);
                    holder.infoButton = view.findViewById(R.id.button_info);

                    // Set image, colors and buttons
                    int fg = _feature.getColors().getForeground();
                    // Without images, the plain layout collapses its image to zero width and gives
                    // the artist text the side margin instead, while the rounded layout hides its
                    // image.
                    if (!_feature.hasImage()) {
                        if (holder.image != null) {
                            {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
                                layoutParams.width = 0;
                                holder.image.setLayoutParams(layoutParams);
                            }
                            {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.artist.getLayoutParams();
                                layoutParams.leftMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen.list_side_margin);
                                holder.artist.setLayoutParams(layoutParams);
                            }
                        }
                        if (holder.roundedImage != null) {
                            holder.roundedImage.setVisibility(View.GONE);
                        }
                    } else {
                        if (holder.roundedImage != null) {
                            holder.roundedImage.setStrokeColor(ColorStateList.valueOf(fg));
                        }
                    }
                    holder.artist.setTextColor(fg);
                    holder.title.setTextColor(fg);
                    if (album != null) {
                        album.setTextColor(fg);
                    }
                    holder.lastPlayed.setTextColor(fg);

                    if (streamNameCaption != null && holder.streamName != null) {
                        if (_feature.hasName()) {
                            streamNameCaption.setTextColor(fg);
                            holder.streamName.setTextColor(fg);
                        } else {
                            streamNameCaption.setVisibility(View.INVISIBLE);
                            holder.streamName.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (holder.infoButton != null) {
                        if (_feature.hasInfo()) {
                            holder.infoButton.setColors(_feature.getColors());
                            holder.infoButton.setOnClickListener(RecentlyPlayedFragment.this);
                        } else {
                            holder.infoButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    // The buy button is always hidden, so it never receives a tag or a click
                    // listener.
                    if (holder.buyButton != null) {
                        holder.buyButton.setVisibility(View.INVISIBLE);
                    }
                    if (holder.favoriteButton != null) {
                        if (_feature.hasFavorite()) {
                            holder.favoriteButton.setColors(_feature.getColors());
                            holder.favoriteButton.setOnClickListener(RecentlyPlayedFragment.this);
                        } else {
                            holder.favoriteButton.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (holder.shareButton != null) {
                        if (_feature.hasShare()) {
                            holder.shareButton.setColors(_feature.getColors());
                            holder.shareButton.setOnClickListener(RecentlyPlayedFragment.this);
                        } else {
                            holder.shareButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    view.setTag(holder);
                }
                Song song = (Song) playlistItem;
                if (song != null) {
                    // Each layout has only one of the two image views; the plain one loads through
                    // Volley's image loader and the rounded one through Glide.
                    if (_loadImages) {
                        if (holder.image != null) {
                            holder.image.setImageUrl(song.getImageLink(), _volleyProvider.getImageLoader());
                        }
                        if (holder.roundedImage != null) {
                            Glide
                                    .with(RecentlyPlayedFragment.this)
                                    .load(song.getImageLink())
                                    .centerCrop()
                                    .into(holder.roundedImage);
                        }
                    }
                    holder.artist.setText(song.getArtistName());
                    holder.title.setText(song.getTitle());
                    if (holder.streamName != null) holder.streamName.setText(song.getStreamName());

                    // Set the recently played time
                    long now = System.currentTimeMillis();
                    Date played = song.getPlayedAt();
                    // Worked thresholds: 45,000 ms shows 45 seconds, 125,000 ms shows 2 minutes by
                    // integer division, 7,200,000 ms shows 2 hours; 86,400,000 ms or more switches
                    // to day and short month, with the two-digit year appended only when it
                    // differs from the current year. Rounded style takes plural resources, the
                    // other style short fixed formats.
                    long interval = now - played.getTime();
                    String timeString;
                    if (interval < 60000) {
                        if (_feature.isRoundedStyle()) {
                            int s = (int) (interval / 1000);
                            timeString = getResources().getQuantityString(R.plurals.time_ago_secs, s, s);
                        } else {
                            timeString = String.format(Locale.getDefault(), "%ds ago", interval / 1000);
                        }
                    } else if (interval < 3600000) {
                        if (_feature.isRoundedStyle()) {
                            int m = (int) (interval / 60000);
                            timeString = getResources().getQuantityString(R.plurals.time_ago_mins, m, m);
                        } else {
                            timeString = String.format(Locale.getDefault(), "%dm ago", interval / 60000);
                        }
                    } else if (interval < 86400000) {
                        if (_feature.isRoundedStyle()) {
                            int h = (int) (interval / 3600000);
                            timeString = getResources().getQuantityString(R.plurals.time_ago_hours, h, h);
                        } else {
                            timeString = String.format(Locale.getDefault(), "%dh ago", interval / 3600000);
                        }
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("yy", Locale.getDefault());
                        String yearPlayed = sdf.format(played);
                        timeString = new SimpleDateFormat("d MMM", Locale.getDefault()).format(played);
                        if (!yearPlayed.equals(sdf.format(new Date()))) {
                            timeString += ' ' + yearPlayed;
                        }
                    }
                    holder.lastPlayed.setText(timeString);

                }

                // Tags are set only on visible buttons, so a recycled row's buttons point at the
                // song bound now rather than at an earlier one.
                if (holder.infoButton != null && holder.infoButton.getVisibility() == View.VISIBLE) {
                    holder.infoButton.setTag(song);
                }
                if (holder.buyButton != null && holder.buyButton.getVisibility() == View.VISIBLE) {
                    holder.buyButton.setTag(song);
                }
                if (holder.shareButton != null && holder.shareButton.getVisibility() == View.VISIBLE) {
                    holder.shareButton.setTag(song);
                }
                if (holder.favoriteButton != null && holder.favoriteButton.getVisibility() == View.VISIBLE) {
                    holder.favoriteButton.setTag(song);
                    // Recomputed on every bind, so a favorites broadcast that re-binds the rows
                    // brings each button in line with the stored list.
                    holder.favoriteButton.setSelected(_songManager.getFavorites().contains(song));
                }
            } else {
                Log.d(TAG, "getView AdHolder " + playlistItem.getPlayedAt());
                AdHolder adHolder;
                // The AdHolder constructor tags the view, so a recycled advert row reuses its
                // holder and ad views.
                if (view.getTag() instanceof AdHolder) {
                    adHolder = (AdHolder) view.getTag();
                } else {
                    adHolder = new RecentlyPlayedFragment.AdHolder(view);
                    // Registered so the fragment's lifecycle calls reach these ad views.
                    _adHolders.add(adHolder);
                }

                if (playlistItem instanceof TritonAd) {
                    TritonAd tritonAd = (TritonAd) playlistItem;
                    // A holder moving from an Ad Manager ad to a Triton ad hides the old
                    // container; the DfpAd branch below does the reverse.
                    if (adHolder.dfpAd != null) {
                        adHolder.dfpAdViewContainer.setVisibility(View.GONE);
                        adHolder.dfpAd = null;
                    }
                    // Reloading happens only when a different ad is bound, so the minute refresh
                    // and scrolling that re-bind the same ad do not restart it. Both views are
                    // shown and the failure flags cleared before loading, so each size gets a
                    // fresh chance and onBannerLoaded decides which one stays.
                    if (adHolder.tritonAd == null || !adHolder.tritonAd.equals(tritonAd)) {
                        Log.d(TAG, "setTritonAd " + tritonAd.getPlayedAt());
                        Bundle cuePoint = tritonAd.getCuePoint();
                        if (cuePoint != null) {
                            for (String key : cuePoint.keySet()) {
                                Log.d(TAG, key + ": " + cuePoint.get(key));
                            }
                        }
                        adHolder.tritonAd = tritonAd;
                        adHolder.bannerFailed = adHolder.rectangleFailed = false;
                        adHolder.bannerAdView.setVisibility(View.VISIBLE);
                        adHolder.rectangleAdView.setVisibility(View.VISIBLE);
                        adHolder.bannerAdView.loadCuePoint(cuePoint);
                        adHolder.rectangleAdView.loadCuePoint(cuePoint);
                    }
                } else if (playlistItem instanceof DfpAd) {
                    DfpAd dfpAd = (DfpAd) playlistItem;
                    if (adHolder.tritonAd != null) {
                        adHolder.bannerAdView.setVisibility(View.GONE);
                        adHolder.rectangleAdView.setVisibility(View.GONE);
                        adHolder.tritonAd = null;
                    }
                    if (adHolder.dfpAd == null || !adHolder.dfpAd.equals(dfpAd)) {
                        adHolder.dfpAd = dfpAd;

                        // Size strings select the ad size: "300, 250" gives MEDIUM_RECTANGLE,
                        // "320, 320" gives FLUID, and any other value, including null, gives
                        // BANNER.
                        String size = dfpAd.getSize();
                        if ("300, 250".equals(size)) {
                            adHolder.dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                        } else if ("320, 320".equals(size)) {
                            adHolder.dfpAdView.setAdSizes(AdSize.FLUID);
                        } else {
                            adHolder.dfpAdView.setAdSizes(AdSize.BANNER);
                        }
                        adHolder.dfpAdView.setAdUnitId(dfpAd.getAdUnit());
                        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
                        // The cart value, when present, is sent as the "cart" custom targeting
                        // key.
                        String cart = dfpAd.getCart();
                        if (!TextUtils.isEmpty(cart)) {
                            builder.addCustomTargeting("cart", cart);
                        }
                        adHolder.dfpAdView.loadAd(builder.build());
                    }
                }
            }

            return view;
        }

        /**
         * Supplies each row's play time through DateAdapterInterface, read straight from the item
         * at that position.
         */
        @Override
        public Date getDateForItem(int position) {
            return getItem(position).getPlayedAt();
        }
    }
}
