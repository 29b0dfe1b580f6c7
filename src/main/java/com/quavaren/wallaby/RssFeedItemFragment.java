/*
 * Shows one feed item: onAttach reads the feature and index from the arguments and picks the item
 * from either the favorites list or the feature's cached list, and onCreateView builds its header
 * texts, image, styled HTML body, a "next" link and audio or video controls chosen by the
 * feature's media type. For audio, onAttach creates an AudioManager subclass whose callbacks
 * switch the play button and spinner between playing and stopped. While playing, a main-thread
 * runnable refreshes the seek bar and remaining time once a second. onAttach has to run first,
 * because onCreateView reads _feedItem and the audio controls call into audioManager; the
 * callbacks use the audio views that onCreateView assigns.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.util.Formats;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RssFeedItemFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // region Inner Classes
    private class FullscreenWebChromeClient extends WebChromeClient {

        /**
         * Overlay that holds the custom view while it is shown; removed from the decor view on
         * hide.
         */
        private FullscreenLayout _fullscreenContainer;
        /**
         * Callback from the matching onShowCustomView, invoked on hide to let the WebView restore
         * its own view.
         */
        private CustomViewCallback _customViewCallback;
        /**
         * Non-null exactly while a custom view is shown; it guards against a second show and
         * against hiding when nothing is shown.
         */
        private View _customView;
        /**
         * Requested orientation read when the custom view was shown, and set again on hide.
         */
        private int _originalOrientation;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // If a view already exists then immediately terminate the new one
            if (_customView != null) {
                // The new view is declined at once, so the WebView is not left waiting for a view
                // that will never appear.
                callback.onCustomViewHidden();
                return;
            }

            Activity activity = getActivity();
            // When detached, nothing is added and _customView stays null, so a later
            // onHideCustomView returns early.
            if (activity == null) {
                return;
            }
            _originalOrientation = activity.getRequestedOrientation();

            // Adding the overlay to the decor view with MATCH_PARENT makes it cover the whole
            // window, fragment included.
            ViewGroup decor = (FrameLayout) activity.getWindow().getDecorView();
            _fullscreenContainer = new FullscreenLayout(activity);
            _fullscreenContainer.setBackgroundColor(Color.BLACK);
            _fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            decor.addView(_fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Stored only after the overlay is attached, so onHideCustomView always has a
            // container to remove.
            _customView = view;
            _customViewCallback = callback;

            activity.setRequestedOrientation(_originalOrientation);
        }

        @Override
        public void onHideCustomView() {
            // A hide with no matching show, or a second hide, does nothing.
            if (_customView == null) {
                return;
            }

            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            ViewGroup decor = (FrameLayout) activity.getWindow().getDecorView();
            decor.removeView(_fullscreenContainer);

            // Clearing this lets the next onShowCustomView be accepted instead of being declined.
            _customView = null;
            _customViewCallback.onCustomViewHidden();
            activity.setRequestedOrientation(_originalOrientation);
        }

    }

    /**
     * Consumes every touch, so taps on the black area around the custom view never reach the views
     * underneath.
     */
    private static class FullscreenLayout extends FrameLayout {

        public FullscreenLayout(Context context) {
            super(context);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }

    }

    // endregion Inner Classes

    private VolleyProvider _volleyProvider;
    /**
     * Feature read from the arguments in onAttach; it supplies colors, tag settings, media type
     * and display type.
     */
    private RssFeed _feature;
    /**
     * Position of the item in whichever list onAttach used; onClick adds one to it to page
     * forward.
     */
    private int _index;
    private FeedItem _feedItem;
    /**
     * Title of the following item; stays null for the last item or when no title tag is set, and
     * null hides the next controls.
     */
    private CharSequence _nextTitle;
    /**
     * True once this item's stream is started, playing or paused; the play button then resumes
     * rather than starting the file again.
     */
    private boolean _isMediaInitialized = false;
    /**
     * Position to seek to when playback first reaches PLAYING; 0 means no seek.
     */
    private long _restartPosition = 0;
    /**
     * Last position read by updateTime, copied into _restartPosition when playback is started
     * fresh.
     */
    private long _lastPosition = 0;
    /**
     * Media link of the item, compared with the player's stream URL to tell whether the shared
     * player holds this item.
     */
    private String _linkUri;

    /**
     * These four views are assigned only in the audio branch of onCreateView.
     */
    private View _progress;
    private SeekBar _seekBar;
    private TextView _time;
    private ColorableImageButton _playButton;

    private AudioManager audioManager;

    /**
     * Bound to the main looper so the updater touches views on the UI thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            // Removing before posting keeps at most one pending copy, even when showPlaying posts
            // it again while it is already scheduled.
            _handler.removeCallbacks(this);
            updateTime();
            // Reschedules itself every second until showStopped or onStop removes it.
            _handler.postDelayed(this, 1000);
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all data
     * comes from the arguments.
     */
    public RssFeedItemFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement VolleyProvider, or this cast throws
        // ClassCastException.
        _volleyProvider = (VolleyProvider) context;
        Bundle args = getArguments();
        // Missing arguments and a missing feature both fail fast with the same exception.
        if (args == null) {
            throw new IllegalArgumentException("missing data");
        }
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalArgumentException("missing data");
        }
        // An absent index key reads as 0, the first item.
        _index = args.getInt("com.quavaren.wallaby.INDEX");
        boolean fromFavorites = args.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
        List<FeedItem> items;
        // The index refers to the favorites list when opened from favorites, otherwise to the
        // feature's cached list.
        if (fromFavorites) {
            items = FavoriteManager.getInstance((FragmentActivity)context, _feature._id, false).getFavorites();
        } else {
            items = _feature.getCachedList(false);
        }
        // A null list or an index past the end leaves _feedItem null, and onCreateView then
        // returns no view.
        if (items != null && _index < items.size()) {
            _feedItem = items.get(_index);
            _linkUri = _feedItem.getMediaLink();
            // A next title exists only when another item follows and a title tag is set; for
            // example index 4 in a list of 5 gives none.
            if (_index + 1 < items.size() && _feature._titleTag != null) {
                _nextTitle = _feature._titleTag.isHtml
                        ? Html.fromHtml(items.get(_index + 1)._title)
                        : items.get(_index + 1)._title;
            }
        }
        // Items without a media link never get an audio manager.
        if (_feedItem == null || TextUtils.isEmpty(_feedItem._mediaLink)) {
            return;
        }

        // audio media type
        if (_feature._mediaType == 3) {
            // Media type 3 is audio; the anonymous subclass keeps the player's state and this
            // fragment's controls in step.
            audioManager = new AudioManager((FragmentActivity)context, this, true) {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // When the shared player holds a different URL, this item is shown as stopped
                    // even if something else is playing.
                    if (audioManager == null || _linkUri == null || !_linkUri.equals(audioManager.getStreamUrl())) {
                        _isMediaInitialized = false;
                        showStopped();
                        return;
                    }
                    switch (state) {
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_ERROR:
                            _isMediaInitialized = false;
                            showStopped();
                            break;
                        // Pause keeps _isMediaInitialized, so the next tap resumes instead of
                        // restarting from _lastPosition.
                        case PlaybackStateCompat.STATE_PAUSED:
                            showStopped();
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            _isMediaInitialized = true;
                            // The deferred seek runs once on the first PLAYING event and is then
                            // cleared, so later PLAYING events do not jump back.
                            if (_restartPosition > 0) {
                                audioManager.seekTo(_restartPosition);
                                _restartPosition = 0;
                            }
                            showPlaying(false);
                            break;
                        // Transitional states select the button and show the spinner, but do not
                        // start the time updater.
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        case PlaybackStateCompat.STATE_REWINDING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                            _isMediaInitialized = true;
                            showPlaying(true);
                            break;
                    }
                }

                @Override
                public void onConnected() { // query the current playback state directly
                    // On connect the current state is read directly, so a fragment opened while
                    // its item is already playing or paused shows the right controls.
                    if (audioManager == null || _linkUri == null) {
                        return;
                    }
                    if (_linkUri.equals(audioManager.getStreamUrl())) {
                        if (audioManager.isPlaying()) {
                            _isMediaInitialized = true;
                            PlaybackStateCompat state = audioManager.playbackState;
                            // A null playback state counts as STATE_NONE, which falls to the
                            // default branch and shows normal playing.
                            int playbackState = state != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
                            switch (playbackState) {
                                case PlaybackStateCompat.STATE_FAST_FORWARDING:
                                case PlaybackStateCompat.STATE_REWINDING:
                                case PlaybackStateCompat.STATE_BUFFERING:
                                case PlaybackStateCompat.STATE_CONNECTING:
                                case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                                case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                                    showPlaying(true);
                                    break;
                                default:
                                    showPlaying(false);
                            }
                        } else {
                            // A paused stream of this item counts as initialized; one updateTime
                            // call shows its position without starting the updater.
                            _isMediaInitialized = audioManager.isPaused();
                            showStopped();
                            if (_isMediaInitialized) {
                                updateTime();
                            }
                        }
                    }
                }
            };
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no item there is nothing to show; this pairs with the out-of-range case in
        // onAttach.
        if (_feedItem == null) {
            return null;
        }
        View result = inflater.inflate(R.layout.fragment_rss, container, false);
        // Consuming touches on the root keeps taps from passing to the fragment below, as the
        // inline comment says.
        result.setOnTouchListener((v, event) -> true); // Prevent taps passing through to fragment below

        // The background color fills the root; the foreground color is then reused for the texts,
        // link colors, icons and seek bar.
        int color = _feature._colors._background;
        result.setBackgroundColor(color);
        color = _feature._colors._foreground;
        initializeTextView(result.findViewById(R.id.titleText), _feature._titleTag, _feedItem._title, color);
        initializeTextView(result.findViewById(R.id.subtitleText), _feature._subtitleTag, _feedItem._subtitle, color);
        initializeTextView(result.findViewById(R.id.authorText), _feature._authorTag, _feedItem._author, color);
        // A formatter exists only when the date tag is shown; otherwise the empty string is passed
        // and initializeTextView hides the view anyway.
        SimpleDateFormat formatter = null;
        XmlTagSettings tag = _feature._dateTag;
        if (tag != null && tag.isInContent) {
            formatter = new SimpleDateFormat(tag.outputFormat, Locale.getDefault());
        }

        initializeTextView(result.findViewById(R.id.dateText), tag, formatter != null ? _feedItem.getDateString(formatter) : "", color);

        NetworkImageView imageView = result.findViewById(R.id.imageView);
        tag = _feature._imageTag;
        // The image is loaded through the host's Volley image loader only when the image tag is
        // set to show in content.
        if (tag == null || !tag.isInContent) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageUrl(_feedItem._imageLink, _volleyProvider.getImageLoader());
        }

        WebView webView = result.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The fullscreen client lets embedded video in the content go fullscreen over the whole
        // window.
        webView.setWebChromeClient(new FullscreenWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links become an ACTION_SEND intent carrying recipient, cc, subject and
                // body; returning true keeps the WebView from loading the link itself.
                if (MailTo.isMailTo(url)) {
                    MailTo mt = MailTo.parse(url);

                    Intent i = new Intent(Intent.ACTION_SEND);
                    if (mt.getTo() != null) {
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    }
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    if (mt.getCc() != null) {
                        i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
                    }
                    i.setType("message/rfc822");

                    // Without a mail app the intent is dropped but true is still returned, so the
                    // WebView does not try the mailto URL.
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // no mail app available
                    }

                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // no dialer available
                    }
                    return true;
                }
                // The MIME type is guessed from the URL's file extension; an unknown or missing
                // extension gives null and falls through to normal loading.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                if (mimeType != null) {
                    if (mimeType.startsWith("video/")) {
                        // Video links open the in-app player; this start has no
                        // ActivityNotFoundException handler.
                        Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        return true;
                    }
                    if (mimeType.startsWith("audio/")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // normalizeMimeType lowercases the type and drops its parameters, so
                        // intent matching against players is not case-sensitive.
                        i.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mimeType));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            // No app found that can play this sound, move on...
                        }
                        return true;
                    }
                }
                // Anything that is not mail, phone, video or audio is loaded by the WebView
                // itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // strip alpha to get the RGB value
        int rgb = color & 0x00FFFFFF;

        // %1$06X prints the RGB value as six hex digits for link, visited link and body text; e.g.
        // color 0xFF336699 masks to 0x336699 and prints as 336699. The regex turns widths from 400
        // to 699 into 100%, so width="560" becomes width="100%" while width="320" and width="700"
        // stay as they are.
        String html = String.format(Locale.US, "<html><head><style type=\"text/css\">A:link {color:#%1$06X} A:visited {color:#%1$06X} " +
                "html {margin:0;padding:0;} body {background-color: transparent;color:#%1$06X;" +
                "font-size:14px;line-height:22px; margin: 0; padding:0;}</style><meta name=\"viewport\" content=\"width=device-width, " +
                "initial-scale=1.0\"/></head><body>%2$s</body></html>", rgb, _feedItem._content.replaceAll("width=\"(4\\d{2}|5\\d{2}|6\\d{2})\"", "width=\"100%\""));

        Log.d("RssFeedItemFragment", html);
        // Using the item's link as base URL lets relative image and link paths in the content
        // resolve against the item's page.
        webView.loadDataWithBaseURL(_feedItem.getLink(), html, "text/html", "utf-8", null);
        // A transparent WebView lets the fragment's background color show through the HTML body.
        webView.setBackgroundColor(0x00000000); // transparent

        Fragment parent = getParentFragment();
        // Next controls appear only when a following title exists and the parent is the container
        // whose pager onClick moves.
        if (_nextTitle != null && parent instanceof RssFeedContainerFragment) {
            ImageView nextView = result.findViewById(R.id.nextButton);
            nextView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            TextView label = result.findViewById(R.id.nextLabel);
            label.setTextColor(color);
            label.setOnClickListener(this);
            // A non-empty configured name replaces the layout's default label text.
            String labelText = _feature._nextName;
            if (!TextUtils.isEmpty(labelText)) {
                label.setText(labelText);
            }
            label = result.findViewById(R.id.nextText);
            label.setTextColor(color);
            label.setOnClickListener(this);
            label.setText(_nextTitle);
        } else {
            result.findViewById(R.id.nextButton).setVisibility(View.GONE);
            result.findViewById(R.id.nextLabel).setVisibility(View.GONE);
            result.findViewById(R.id.nextText).setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(_feedItem._mediaLink)) {
            // Media views are inflated without attaching and then placed by display type; values
            // other than those handled below leave them unattached.
            ViewGroup rootView = (ViewGroup) result;
            switch (_feature._mediaType) {
                case 3: { // audio
                    color = _feature._colors._foreground;
                    // Inflating with container but false gives correct layout params without
                    // adding the view yet.
                    View mediaView = inflater.inflate(R.layout.media_audio, container, false);
                    ImageView volumeIcon = mediaView.findViewById(R.id.volumeLow);
                    volumeIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    volumeIcon = mediaView.findViewById(R.id.volumeHigh);
                    volumeIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    _time = mediaView.findViewById(R.id.timeText);
                    _time.setTextColor(color);
                    _progress = mediaView.findViewById(R.id.progress);
                    _playButton = mediaView.findViewById(R.id.playButton);
                    _playButton.setColors(_feature._colors);
                    _playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (audioManager == null || _linkUri == null) {
                                return;
                            }
                            // A selected button means playing, so it stops; a paused, initialized
                            // stream resumes; otherwise the file is started fresh.
                            if (_playButton.isSelected()) {
                                audioManager.stop();
                            } else if (_isMediaInitialized) {
                                audioManager.play();
                            } else {
                                _isMediaInitialized = true;
                                // The saved position is applied by onPlaybackStateChanged once the
                                // stream reports PLAYING.
                                _restartPosition = _lastPosition;
                                // An HTML title is reduced to plain text for the player's metadata
                                // and the now-playing broadcast.
                                String title = _feature._titleTag != null && _feature._titleTag.isHtml
                                        ? Html.fromHtml(_feedItem._title).toString()
                                        : _feedItem._title;
                                // Falls back to the feature's default image when the item has
                                // none.
                                String imageLink = TextUtils.isEmpty(_feedItem._imageLink) ? _feature._defaultImage : _feedItem._imageLink;
                                audioManager.playFile(Uri.parse(_linkUri), title, imageLink);
                                // The broadcast carries this class name and the fragment's
                                // arguments along with the title and image.
                                NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature,
                                        RssFeedItemFragment.class.getName(), getArguments(), title, title, imageLink);
                            }
                        }
                    });
                    _seekBar = mediaView.findViewById(R.id.seekBar);
                    _seekBar.setOnSeekBarChangeListener(this);
                    // The seek bar runs 0 to 1000, a per-mille share of the duration used by
                    // updateTime and onProgressChanged.
                    _seekBar.setMax(1000);
                    _seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    _seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                    switch (_feature._mediaDisplayType) {
                        case 2: // top
                            rootView.addView(mediaView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            break;
                        case 3: // bottom
                            // Index -1 appends the media view after all existing children.
                            rootView.addView(mediaView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            break;
                        case 4: { // inline, above the web content
                            ViewGroup contentLayout = rootView.findViewById(R.id.contentLayout);
                            // Inserting at the web view's index places the controls directly above
                            // it and pushes the web view down.
                            contentLayout.addView(mediaView, contentLayout.indexOfChild(contentLayout.findViewById(R.id.webView)),
                                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT));
                            break;
                        }
                    }
                    break;
                }
                case 1:
                case 2: { // video
                    // Opens VideoActivity with the feature, item and media-mode flag packed in a
                    // bundle stored under the Items key.
                    View.OnClickListener videoListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent fragmentIntent = new Intent(getActivity(), VideoActivity.class);
                            Bundle extras = new Bundle(3);
                            extras.putParcelable("com.quavaren.wallaby.Feature", _feature);
                            extras.putParcelable("com.quavaren.wallaby.Items", _feedItem);
                            extras.putBoolean("com.quavaren.wallaby.MEDIA_MODE", true);
                            fragmentIntent.putExtra("com.quavaren.wallaby.Items", extras);
                            startActivity(fragmentIntent);
                        }
                    };

                    // Display type 1 uses the play button already in the layout, so media_video is
                    // not inflated.
                    if (_feature._mediaDisplayType == 1) { // Handle button in the layout
                        ColorableImageButton inlineButton = rootView.findViewById(R.id.inlinePlayButton);
                        inlineButton.setVisibility(View.VISIBLE);
                        inlineButton.getBackground().setColorFilter(_feature._colors._background, PorterDuff.Mode.MULTIPLY);
                        inlineButton.setColors(_feature._colors);
                        inlineButton.setOnClickListener(videoListener);
                    } else { // Handle all other cases
                        int foreground = _feature._colors._foreground;
                        View mediaView = inflater.inflate(R.layout.media_video, container, false);
                        ImageView imageSetting = mediaView.findViewById(R.id.videoImageLeft);
                        imageSetting.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
                        imageSetting = mediaView.findViewById(R.id.videoImageRight);
                        imageSetting.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);

                        ColorableImageButton videoButton = mediaView.findViewById(R.id.videoPlayButton);
                        videoButton.setColors(_feature._colors);
                        videoButton.setOnClickListener(videoListener);
                        TextView textview = mediaView.findViewById(R.id.moreLink);
                        if (!TextUtils.isEmpty(_feature._mediaWatchName)) {
                            textview.setText(_feature._mediaWatchName);
                        }
                        // The link text takes its color from the button colors for the normal,
                        // disabled, pressed and selected states.
                        textview.setTextColor(FeatureColors.createColorStateList(_feature._colors._buttonNormal,
                                _feature._colors._buttonDisabled, _feature._colors._buttonPressed, _feature._colors._buttonSelected));
                        textview.setOnClickListener(videoListener);

                        switch (_feature._mediaDisplayType) {
                            case 2: // top
                                rootView.addView(mediaView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                                break;
                            case 3: // bottom
                                rootView.addView(mediaView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                                break;
                            case 4: { // inline, above the web content
                                ViewGroup contentLayout = rootView.findViewById(R.id.contentLayout);
                                contentLayout.addView(mediaView, contentLayout.indexOfChild(contentLayout.findViewById(R.id.webView)),
                                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT));
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Hides the view when its tag is absent or not shown in content; otherwise null text becomes
     * empty and HTML-flagged text is parsed.
     */
    private static void initializeTextView(TextView textView, XmlTagSettings settings, String text, int color) {
        if (settings == null || !settings.isInContent) {
            textView.setVisibility(View.GONE);
        } else {
            if (text == null) {
                text = "";
            }
            textView.setText(settings.isHtml ? Html.fromHtml(text) : text);
            textView.setTextColor(color);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restarted from the audio manager's onConnected once started again
        _handler.removeCallbacks(_playerUpdater);
    }

    /**
     * Stops the once-a-second updater, unselects the button and hides the spinner.
     */
    private void showStopped() {
        _handler.removeCallbacks(_playerUpdater);
        _playButton.setSelected(false);
        _progress.setVisibility(View.INVISIBLE);
    }

    /**
     * While initializing, the spinner shows and the updater is not started; otherwise the updater
     * runs at once and then every second.
     */
    private void showPlaying(boolean initializing) {
        _playButton.setSelected(true);
        if (initializing) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the player's position into _lastPosition, then maps it onto the 0–1000 seek bar and
     * shows the time remaining.
     */
    private void updateTime() {
        if (audioManager == null || _seekBar == null) {
            return;
        }
        long position = audioManager.getPosition();
        _lastPosition = position;
        long duration = audioManager.duration;
        // With an unknown duration of zero or less, the position is still recorded but the seek
        // bar is left alone, which also avoids dividing by zero.
        if (duration <= 0) {
            return;
        }

        // The product is computed in long before dividing; position 45000 of duration 180000 gives
        // 250.
        int progress = (int)(1000 * position / duration);
        _seekBar.setProgress(progress);
        // show remaining time
        _time.setText(Formats.formatTime(Math.max(duration - position, 0)));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by updateTime's setProgress are ignored, so only a drag seeks and no seek
        // loop forms.
        if (!fromUser) {
            return;
        }
        if (audioManager != null && _isMediaInitialized) {
            // Progress is turned back into a position; 250 of duration 180000 gives 45000, and the
            // display is refreshed at once.
            long position = audioManager.duration * progress / 1000;
            audioManager.seekTo(position);
            updateTime();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Handles taps on the next label and next title, scrolling the container's pager smoothly to
     * the following page.
     */
    @Override
    public void onClick(View v) {
        Fragment parent = getParentFragment();
        if (parent instanceof RssFeedContainerFragment) {
            RssFeedContainerFragment containerFragment = (RssFeedContainerFragment) parent;
            int next = _index + 1;
            List<FeedItem> items = containerFragment._feedItems;
            // The next index is checked against the container's own list, so a tap on the last
            // page does nothing.
            if (items != null && next >= 0 && next < items.size()) {
                containerFragment._viewPager.setCurrentItem(next, true);
            }
        }
    }
}
