/*
 * Runs an audio player screen for one AudioPlayer feature. It inflates one of several layouts
 * chosen by the player size, lets the user pick among the feature's streams, and starts, stops and
 * shows playback through the wallaby AudioManager wrapper. A play request goes through playStream,
 * which may show a play-limit prompt from the registration client, fetch a one-shot device
 * location for location-enabled streams, and run a preroll through PrerollManager before the
 * stream itself starts; the preroll, permission and location callbacks call playStream again to
 * continue. Playback, song and ad events come back from the AudioManager subclass built in
 * onAttach and are applied only when the playing URL matches the current stream. Shared flags such
 * as _isInPreroll, _didStartPreroll, checkedPlayLimit, locationRequestActive and
 * _tritonPrerollStarted carry state between these callbacks, and two of them are saved across
 * recreation.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.material.imageview.ShapeableImageView;
import com.quavaren.ima.ImaVideoActivity;
import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.data.StreamLocationParameters;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.quavaren.wallaby.util.InstreamaticUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.tritondigital.ads.AdLoader;
import com.tritondigital.ads.AdRequestBuilder;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.Interstitial;
import com.tritondigital.ads.SyncBannerView;
import com.tritondigital.util.AnalyticsTracker;
import com.tritondigital.util.Debug;
import com.tritondigital.util.LocationUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the callbacks of the stream list dialog, the album-art link request (Volley string
 * response and error), the preroll manager and preroll dialog, the embedded banner views and the
 * InstreamaticUtil ad, so each of those components reports straight back into this fragment.
 */
public class AudioPlayerFragment extends FeatureContainerFragment implements
        ListDialogFragment.ListDialogFragmentListener,
        Response.Listener<String>, Response.ErrorListener,
        PrerollManager.PrerollListener,
        PrerollDialogFragment.PrerollDialogListener,
        BannerView.BannerListener, InstreamaticUtil.InstreamaticListener {

    /**
     * Set in onAttach from the feature's autoplay flag and a settings preference, set again by a
     * later stream pick or by onResume, and cleared once playStream runs or checkMedia finds audio
     * already playing; selectStream starts playback when it is true.
     */
    public boolean _shouldAutoStart = false;
    /**
     * Starts true so the first pick from the stream list leaves auto-start as it is; every later
     * pick turns auto-start on.
     */
    public boolean _firstLoad = true;
    /**
     * Read only in onResume, where it is cleared and turned into _shouldAutoStart before
     * checkMedia runs.
     */
    public boolean _playOnResume;
    /**
     * Built in onAttach as an anonymous subclass whose overrides feed connection, playback, song
     * and ad events back into this fragment.
     */
    public com.quavaren.wallaby.util.AudioManager audioManager;
    public AudioPlayer _feature;
    /**
     * Position in _feature._streams; restored in onAttach from the saved stream id and kept in
     * step with _currentStream by selectStream and checkMedia.
     */
    public int _currentStreamIndex = 0;
    public Stream _currentStream;
    /**
     * Cache of stream names for the select-stream dialog, built on first use; its order matches
     * _feature._streams, so a picked index goes straight to selectStream.
     */
    public String[] _streamNames;
    /**
     * Song currently shown; null while stopped or before metadata arrives, and showPlaying uses
     * that to choose between the stream's playing text and the song byline.
     */
    public Song _lastSong;
    public EventTrackerInterface _eventTracker;
    public SongManager _songManager;
    public ConnectivityManager _connectivityManager;
    public AudioManager _systemAudioManager;
    public SharedPreferences _sharedPreferences;
    public VolleyProvider _volleyProvider;
    public ShareProvider _shareProvider;
    public FeatureSupportInterface _featureSupportInterface;
    public RegistrationClient registrationClient;
    /**
     * Pixel size, from the circle_button_size dimension, of every button that addButton creates.
     */
    public int _buttonSize;
    /**
     * Link dialog shown during a preroll; it is closed by the timeout runnable, by the end of the
     * audio preroll, or when the next preroll replaces it.
     */
    public PrerollDialogFragment _prerollDialogFragment;
    /**
     * URL of the running audio preroll; when the media source is TYPE_FILE, onPlaybackStateChanged
     * lets only this URL through its gate.
     */
    public String _prerollAudioLink;
    /**
     * Confirmation link of the current preroll; it is cleared once sent, and is null for
     * video-with-link and ad-manager video prerolls.
     */
    public String _confirmationLink;
    /**
     * True while an audio preroll plays; it makes showStopped do nothing and makes a STOPPED state
     * for another URL count toward the end of the preroll.
     */
    public boolean _isInPreroll;
    /**
     * Marks that the running preroll has gone through a state change; the next STOPPED for another
     * URL then confirms the preroll and starts the stream.
     */
    public boolean _didStartPreroll;
    /**
     * True once a play-limit prompt allowed playback, so the follow-up playStream call does not
     * count the play again; reset when a stream actually starts and saved across recreation.
     */
    public boolean checkedPlayLimit;
    /**
     * Main-thread handler used only to time out the preroll link dialog.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Closes the preroll link dialog 15 seconds after playAudioPreroll shows it for a preroll with
     * no audio; dismissAllowingStateLoss lets it run even after the fragment's state has been
     * saved.
     */
    public final Runnable _prerollRunnable = new Runnable() {
        @Override
        public final void run() {
            if (_prerollDialogFragment != null) {
                _prerollDialogFragment.dismissAllowingStateLoss();
                _prerollDialogFragment = null;
            }
        }
    };

    // Views
    public TextView _displayTextView;
    public ColorableImageButton _playButton;
    public ColorableImageButton _selectStreamButton;
    public ColorableImageButton _favoriteButton;
    public ColorableImageButton _shareButton;
    public FrameLayout _button1Container;
    public FrameLayout _button2Container;
    public FrameLayout _button3Container;
    public FrameLayout _button4Container;
    public FrameLayout _button5Container;
    public NetworkImageView _image;
    public View _topOverlay;
    public View _bottomOverlay;
    public View _progress;
    public View _audioPlayer9Container;
    public ImageView _audioPlayer10PlayButtonBackground;
    public View _audioPlayer100ImageContainer;
    public TextView _audioPlayer100RecentlyPlayed;
    public ShapeableImageView _audioPlayer100Image;
    public View _audioPlayer100ButtonContainer;

    // Embedded Ads
    public boolean _embedAds;
    /**
     * These views exist only for layouts that contain their placeholders and only when the feature
     * embeds ads; _embedAds stays false unless at least one of them was found.
     */
    public SyncBannerView _bannerEmbedAdView;
    public SyncBannerView _rectangleEmbedAdView;
    public AdManagerAdView _dfpAdView;
    public FrameLayout _dfpAdViewContainer;
    /**
     * Button link and external flag of a video-with-link preroll, kept for the result callback
     * that runs when the video ends.
     */
    public boolean _isPrerollButtonLinkExternal;
    public String _prerollButtonLink;
    /**
     * Set when a Triton video interstitial is launched; onResume and prerollResultLauncher use it
     * to start the stream afterwards, and it is saved across recreation.
     */
    public boolean _tritonPrerollStarted;
    /**
     * Records whether the last Triton request builder was made for video; it is reset to false
     * when no builder could be made.
     */
    public boolean _tritonPrerollWasVideo;
    public Interstitial _tritonInterstitial;
    public InstreamaticUtil instreamaticUtil;
    /**
     * Receives the end of every video preroll activity (plain video, video with link, ad-manager
     * video); the branches choose between a play-limit prompt, a direct stream start and the
     * result callback.
     */
    public final ActivityResultLauncher<Intent> prerollResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Log.d("AudioPlayerFragment", "Preroll finished with resultCode: " + result.getResultCode());

                PlayLimitPrompt playLimitPrompt;
                // The play-limit dialog after a preroll is shown only when a confirmation link is
                // set and the registration client turns it into a prompt. Otherwise playback
                // resumes through one of the branches below.
                if (_confirmationLink != null && registrationClient != null && (playLimitPrompt = registrationClient.processConfirmationResult(_confirmationLink))!= null) {
                    FrameLayout frameLayout = new FrameLayout(getContext());

                    int padding = getResources().getDimensionPixelSize(R.dimen.padding);
                    frameLayout.setPadding(padding, padding, padding, padding);

                    // The prompt uses the feature colors, with white background and black text as
                    // defaults; the frame takes the background as a button-style color and the
                    // text takes the foreground.
                    FeatureColors colors = _feature._colors;
                    int buttonBackgroundColor = colors._background == null ? Color.WHITE : colors._background;
                    int buttonTextColor = colors._foreground == null ? Color.BLACK : colors._foreground;
                    FeatureColors.setButtonColor(frameLayout, buttonBackgroundColor);

                    TextView textView = new TextView(getContext());
                    textView.setText(playLimitPrompt.message);
                    textView.setTextColor(buttonTextColor);
                    frameLayout.addView(textView);

                    // The dialog can't be cancelled, so the user must pick a button; both buttons
                    // start the stream only if the prompt allows playing, and the sign-up button
                    // also opens the registration feature when the host context supports features.
                    AlertDialog alert = new AlertDialog.Builder(getContext())
                            .setCancelable(false)
                            .setView(frameLayout)
                            .setNegativeButton(playLimitPrompt.skipButton, (dialog, which) -> {
                                if (playLimitPrompt.isPlayAllowed) {
                                    playStream(false);
                                }
                            })
                            .setPositiveButton(playLimitPrompt.signUpButton, (dialog, which) -> {
                                if (playLimitPrompt.isPlayAllowed) {
                                    playStream(false);
                                }

                                if (getContext() instanceof FeatureSupportInterface) {
                                    registrationClient
                                            .feature
                                            .onSelected(
                                                    getContext(),
                                                    (FeatureSupportInterface) getContext());
                                }
                            }).create();
                    alert.show();
                } else if (_isInPreroll && _didStartPreroll) {
                    playStream(false);
                } else if (isResumed() && _tritonPrerollStarted) {
                    _tritonPrerollStarted = false;
                    playStream(false);
                } else {
                    // Any other video preroll. With a registration client a confirmation link
                    // has gone out through processConfirmationResult above; without one the
                    // callback sends it as is. The callback opens the button link or confirms,
                    // then plays the stream.
                    if (registrationClient != null) {
                        _confirmationLink = null;
                    }
                    new AudioPlayerFragmentResultCallback(this, 0).onActivityResult(result);
                }
            });

    /**
     * Once true, playStream skips the location step for the rest of this fragment's life; it is
     * set by a denied permission, a missing location client, a settings or request failure, or
     * location being unavailable.
     */
    public boolean wasPermissionDenied = false;
    /**
     * Location permissions the app declares in its manifest, found in onAttach; null when neither
     * is declared, which turns off the location step in playStream.
     */
    public String[] locationPermission;
    /**
     * The checkPreroll argument of the playStream call that started a location request; it is
     * passed back to playStream however the request ends.
     */
    public boolean locationCheckPreroll = false;
    public FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Last location fix; once set, playStream skips the location step and adds location parameters
     * to the stream.
     */
    public LatLng locationLatLng;
    /**
     * True while playStream waits for permission or a fix; showPlaying then shows the location
     * text, and because onStop clears it, a later denial or unavailable-location report no longer
     * starts playback.
     */
    public boolean locationRequestActive = false;
    /**
     * The pending album-art link request; it is cancelled before each new one and on stop and
     * destroy, so the response handled in onResponse belongs to the latest song.
     */
    public AlbumArtLinkRequest _artworkLinkRequest;
    /**
     * Ad-manager listener: a loaded ad shows its container and hides the artwork, which
     * hideEmbededAds later restores; a failure is only logged.
     */
    public final AdListener _adListener = new AdListener() {
        // Messages indexed by LoadAdError code; for example code 2 logs "network error", and any
        // code of 4 or more logs the number itself.
        public final String[] errors = {
                "internal error",
                "invalid request",
                "network error",
                "no fill"
        };
        @Override
        public final void onAdLoaded() {
            Log.d("AudioPlayerFragment", "onDfpAdLoaded");
            _dfpAdViewContainer.setVisibility(View.VISIBLE);
            if (_audioPlayer100Image != null) {
                _audioPlayer100Image.setVisibility(View.INVISIBLE);
            } else if (_image != null) {
                _image.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public final void onAdFailedToLoad(@NonNull LoadAdError error) {
            int errorCode = error.getCode();
            Log.d("AudioPlayerFragment", "onDfpAdFailedToLoad: " + error.getMessage() + " / " + (errorCode < errors.length ? errors[errorCode] : errorCode));
        }
    };

    /**
     * Height of the inflated root view, or 0 before the view exists or after it has been
     * destroyed.
     */
    @Override
    public final int getContentAreaHeight() {
        View rootView = getView();
        return rootView != null ? rootView.getHeight() : 0;
    }

    /**
     * Collects the host's interfaces, system services and the feature from the arguments, restores
     * the auto-start and last-stream choices from preferences, finds which location permissions
     * are declared and builds the AudioManager wrapper. All of this runs before onCreateView,
     * which depends on _feature.
     */
    @Override
    public final void onAttach(@NonNull Context context) {
        Log.d("AudioPlayerFragment", "onAttach");
        super.onAttach(context);

        // The context must implement all four interfaces; a failed cast is rethrown with a message
        // naming them, so attaching to any other host fails at once.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
            _featureSupportInterface = (FeatureSupportInterface) context;
            registrationClient = _featureSupportInterface.getRegistrationClient();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ShareProvider, VolleyProvider, FeatureSupportInterface, and EventTrackerInterface");
        }

        // SongManager and the AudioManager wrapper take the context as a FragmentActivity, so the
        // host must also be one.
        _songManager = SongManager.getInstance((FragmentActivity) context);
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _systemAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // API 33 and later use the typed getParcelable overload, older releases the untyped one;
        // the argument must be present or the lines after fail.
        _feature = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                getArguments().getParcelable("com.quavaren.wallaby.feature", AudioPlayer.class) :
                getArguments().getParcelable("com.quavaren.wallaby.feature");
        _buttonSize = getResources().getDimensionPixelSize(R.dimen.circle_button_size);

        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Auto-start needs both the feature's autoplay flag and the ALLOW_AUTOSTART preference,
        // which defaults to true.
        _shouldAutoStart = _feature._isAutoplay && _sharedPreferences.getBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", true);
        // With SAVE_LAST_STREAM on (default true), the stored stream id is looked up among the
        // feature's streams. For example, a stored id 42 held by the third stream sets index 2; an
        // id of 0, or one no longer present, leaves index 0.
        if (_sharedPreferences.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true)) {
            int lastStreamId = _sharedPreferences.getInt("com.quavaren.wallaby.LAST_STREAM_" + _feature._id, 0);
            if (lastStreamId > 0) {
                ArrayList<Stream> streams = _feature._streams;
                for (int i = 0; i < streams.size(); i++) {
                    if (lastStreamId == streams.get(i)._id) {
                        _currentStreamIndex = i;
                        break;
                    }
                }
            }
        }

        // Permission checking
        boolean fineLocationPermission = false;
        boolean coarseLocationPermission = false;
        // Reads the permissions the app requests in its manifest, not the ones granted; any
        // failure is only logged and leaves both flags false.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null) {
                for (String permission : permissions) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        fineLocationPermission = true;
                    } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                        coarseLocationPermission = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AudioPlayerFragment", "Exception while checking for permissions: " + e.getMessage(), e);
        }

        // Location permissions declared by the app
        if (fineLocationPermission) {
            if (coarseLocationPermission) {
                locationPermission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            } else {
                locationPermission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            }
        } else if (coarseLocationPermission) {
            locationPermission = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        } else {
            locationPermission = null;
        }

        // Initialize audio manager
        audioManager = new com.quavaren.wallaby.util.AudioManager((FragmentActivity) context, this, true) {
            // Once the media service connects, checkMedia brings the UI in line with whatever is
            // already playing.
            @Override
            public final void onConnected() {
                checkMedia();
            }

            // Song metadata applies only when the playing URL matches the current stream; location
            // parameters join the comparison for a location-enabled stream once a fix is known.
            @Override
            public final void onNewSong(Song song) {
                String streamUrl = audioManager.getStreamUrl();
                if (streamUrl != null && _currentStream != null && audioManager.isMatchingStream(_currentStream, streamUrl, locationLatLng != null && _currentStream.isLocationEnabled ? new StreamLocationParameters(_currentStream.latParam, _currentStream.lonParam, locationLatLng) : null)) {
                    handleNewSong(song);
                }
            }

            // For the current stream, none, stopped, paused and error show stopped, while playing
            // and the buffering-like states show playing and also mark a running preroll as
            // started.
            @Override
            public final void onPlaybackStateChanged(int state) {
                String streamUrl = audioManager.getStreamUrl();
                // When mediaSource is TYPE_FILE, only the preroll audio URL passes this gate. Every other
                // state change then shows the player as stopped.
                if (_currentStream != null && streamUrl != null && (audioManager.mediaSource != MediaService.TYPE_FILE || streamUrl.equals(_prerollAudioLink))) {
                    if (audioManager.isMatchingStream(_currentStream, streamUrl, locationLatLng != null && _currentStream.isLocationEnabled ? new StreamLocationParameters(_currentStream.latParam, _currentStream.lonParam, locationLatLng) : null)) {
                        switch (state) {
                            case PlaybackStateCompat.STATE_NONE:
                            case PlaybackStateCompat.STATE_STOPPED:
                            case PlaybackStateCompat.STATE_PAUSED:
                            case PlaybackStateCompat.STATE_ERROR:
                                showStopped();
                                break;

                            case PlaybackStateCompat.STATE_PLAYING:
                                if (_isInPreroll) {
                                    _didStartPreroll = true;
                                }
                                showPlaying(false);
                                break;

                            case PlaybackStateCompat.STATE_FAST_FORWARDING:
                            case PlaybackStateCompat.STATE_REWINDING:
                            case PlaybackStateCompat.STATE_BUFFERING:
                                if (_isInPreroll) {
                                    _didStartPreroll = true;
                                }
                                showPlaying(true);
                                break;
                        }
                    } else if (state == PlaybackStateCompat.STATE_STOPPED && _isInPreroll) {
                        if (_didStartPreroll) {
                            String confirmationLink;
                            if (registrationClient != null) {
                                confirmationLink = registrationClient.processWebLink(_confirmationLink);
                            } else {
                                confirmationLink = _confirmationLink;
                            }
                            PrerollManager.confirm(confirmationLink, _volleyProvider.getRequestQueue());
                            _confirmationLink = null;

                            if (_prerollDialogFragment != null) {
                                _prerollDialogFragment.dismiss();
                                _prerollDialogFragment = null;
                            }
                            AudioPlayerFragment.this.playStream(false);
                            showPlaying(true);
                        } else {
                            _didStartPreroll = true;
                        }
                    } else {
                        // Any other state for a non-matching URL, and every state failing the
                        // outer gate, shows stopped; showStopped does nothing while _isInPreroll
                        // is set, so during a preroll the UI stays as it is.
                        showStopped();
                    }
                } else {
                    showStopped();
                }
            }

            // Ad-manager cue from the stream: ignored unless ads are embedded, the ad view exists
            // and the playing URL matches the current stream; both an ad unit and a size are
            // required.
            @Override
            public final void onDfpAd(DfpAd dfpAd) {
                if (!_embedAds) {
                    Log.d("AudioPlayerFragment", "Received DFP Ad with embedded ads disabled.");
                    return;
                }

                String streamUrl = audioManager.getStreamUrl();
                if (_dfpAdView != null && streamUrl != null && _currentStream != null && audioManager.isMatchingStream(_currentStream, streamUrl, locationLatLng != null && _currentStream.isLocationEnabled ? new StreamLocationParameters(_currentStream.latParam, _currentStream.lonParam, locationLatLng) : null)) {
                    String adUnit = dfpAd._adUnit;
                    String size = dfpAd._size;
                    if (adUnit != null && size != null) {
                        String cart = dfpAd._cart;
                        Log.d("AudioPlayerFragment", "Received DFP Ad: " + adUnit + ", " + size + ", " + cart);
                        // Size strings map to ad sizes: "300, 250" gives a medium rectangle, "320,
                        // 320" a fluid ad, and any other size a standard banner.
                        if ("300, 250".equals(size)) {
                            _dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                        } else if ("320, 320".equals(size)) {
                            _dfpAdView.setAdSizes(AdSize.FLUID);
                        } else {
                            _dfpAdView.setAdSizes(AdSize.BANNER);
                        }
                        _dfpAdView.setAdUnitId(adUnit);

                        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
                        // A non-empty cart value is sent as the "cart" custom targeting key.
                        if (!TextUtils.isEmpty(cart)) {
                            builder.addCustomTargeting("cart", cart);
                        }
                        _dfpAdView.loadAd(builder.build());
                    } else {
                        Log.d("AudioPlayerFragment", "Received DFP Ad with no adUnit");
                    }
                } else {
                    Log.d("AudioPlayerFragment", "Received DFP Ad with no ad view");
                }
            }

            // Sync banner cue: each view loads the cue point only when the stream's syncSize names
            // it, and "both" feeds both views; for example syncSize "rectangle" loads only the
            // rectangle view.
            @Override
            public final void onTritonAd(@NonNull Bundle bundle) {
                if (!_embedAds) {
                    Log.d("AudioPlayerFragment", "Received Triton Ad with embedded ads disabled.");
                    return;
                }

                String streamUrl = audioManager.getStreamUrl();
                if (streamUrl != null && _currentStream != null && audioManager.isMatchingStream(_currentStream, streamUrl, locationLatLng != null && _currentStream.isLocationEnabled ? new StreamLocationParameters(_currentStream.latParam, _currentStream.lonParam, locationLatLng) : null)) {
                    Log.d("AudioPlayerFragment", "Received Triton Ad");
                    Stream.TritonValues tritonValues = _currentStream._tritonValues;
                    if (_bannerEmbedAdView != null) {
                        String syncSize = tritonValues.syncSize;
                        if ("banner".equals(syncSize) || "both".equals(syncSize)) {
                            Log.d("AudioPlayerFragment", "trying banner size");
                            _bannerEmbedAdView.loadCuePoint(bundle);
                        }
                    }
                    if (_rectangleEmbedAdView != null) {
                        String syncSize = tritonValues.syncSize;
                        if ("rectangle".equals(syncSize) || "both".equals(syncSize)) {
                            Log.d("AudioPlayerFragment", "trying rectangle size");
                            _rectangleEmbedAdView.loadCuePoint(bundle);
                        }
                    }
                } else {
                    Log.d("AudioPlayerFragment", "Received Triton Ad with no current stream");
                }
            }
        };
    }

    /**
     * Picks the layout and minimum height from the player size ordinal, binds views, applies the
     * feature colors per player size, sets up embedded ads and fills the button containers, then
     * wires the play, favorite and share buttons.
     */
    @Override
    @SuppressLint("MissingInflatedId")
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int mainLayout;
        int minimumHeight = 0;
        // Ordinals 1 to 10 each have their own layout, 11 reuses layout 10 with its own height, 12
        // uses layout 11, 13 uses layout 100, and 0 or any other value the default layout; only
        // ordinals 4, 5, 6, 10 and 11 set a minimum height.
        switch (_feature._playerSize.ordinal()) {
            case 1:
                mainLayout = R.layout.fragment_audio_player_1;
                break;

            case 2:
                mainLayout = R.layout.fragment_audio_player_2;
                break;

            case 3:
                mainLayout = R.layout.fragment_audio_player_3;
                break;

            case 4:
                mainLayout = R.layout.fragment_audio_player_4;
                // Square player: the height equals the screen width in pixels.
                minimumHeight = getResources().getDisplayMetrics().widthPixels;
                break;

            case 5:
                mainLayout = R.layout.fragment_audio_player_5;
                // Square after removing the horizontal margin dimension; for example a 1080 px
                // screen with a 48 px margin gives 1032 px.
                minimumHeight = getResources().getDisplayMetrics().widthPixels -
                        getResources().getDimensionPixelSize(R.dimen.no_safe_area_margin_horizontal);
                break;

            case 6:
                mainLayout = R.layout.fragment_audio_player_6;
                minimumHeight = getResources().getDisplayMetrics().widthPixels;
                break;

            case 7:
                mainLayout = R.layout.fragment_audio_player_7;
                break;

            case 8:
                mainLayout = R.layout.fragment_audio_player_8;
                break;

            case 9:
                mainLayout = R.layout.fragment_audio_player_9;
                break;

            case 10:
                mainLayout = R.layout.fragment_audio_player_10;
                Resources resources = getResources();
                // Keeps the design aspect ratio at screen width: height dimension times screen
                // width divided by width dimension. For example 200 and 360 on a 1080 px screen
                // give 200 × 1080 / 360 = 600 px; multiplying first keeps integer division from
                // losing precision.
                minimumHeight = resources.getDimensionPixelSize(R.dimen.audio_player_layout_10_height) *
                        resources.getDisplayMetrics().widthPixels /
                        resources.getDimensionPixelSize(R.dimen.audio_player_layout_10_width);
                break;

            case 11:
                mainLayout = R.layout.fragment_audio_player_10;
                resources = getResources();
                // Same ratio, with the layout 11 height over the layout 10 width.
                minimumHeight = resources.getDimensionPixelSize(R.dimen.audio_player_layout_11_height) *
                        resources.getDisplayMetrics().widthPixels /
                        resources.getDimensionPixelSize(R.dimen.audio_player_layout_10_width);
                break;

            case 12:
                mainLayout = R.layout.fragment_audio_player_11;
                break;

            case 13:
                mainLayout = R.layout.fragment_audio_player_100;
                break;

            default:
                mainLayout = R.layout.fragment_audio_player_default;
                break;
        }

        View rootView = inflater.inflate(mainLayout, container, false);
        // Consumes every touch on the root so touches do not reach views behind this fragment.
        rootView.setOnTouchListener((v, event) -> true);
        // Replaces the layout height, or creates full-width params when the root has none, since
        // it was inflated without attaching to the container.
        if (minimumHeight > 0) {
            ViewGroup.LayoutParams rootViewLayoutParams = rootView.getLayoutParams();
            if (rootViewLayoutParams == null) {
                rootViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minimumHeight);
            } else {
                rootViewLayoutParams.height = minimumHeight;
            }
            rootView.setLayoutParams(rootViewLayoutParams);
        }

        // Assign views
        _displayTextView = rootView.findViewById(R.id.display_text_view);
        // Layouts contain different subsets of these views, so several of these fields can be null
        // and the code below checks them before most uses.
        _playButton = rootView.findViewById(R.id.play_button);
        _progress = rootView.findViewById(R.id.progress);
        _selectStreamButton = rootView.findViewById(R.id.add_stream_button);
        _favoriteButton = rootView.findViewById(R.id.favorite_button);
        _shareButton = rootView.findViewById(R.id.share_button);
        _button1Container = rootView.findViewById(R.id.button_1_container);
        _button2Container = rootView.findViewById(R.id.button_2_container);
        _button3Container = rootView.findViewById(R.id.button_3_container);
        _button4Container = rootView.findViewById(R.id.button_4_container);
        _button5Container = rootView.findViewById(R.id.button_5_container);
        _image = rootView.findViewById(R.id.image_view);
        _topOverlay = rootView.findViewById(R.id.top_overlay);
        _bottomOverlay = rootView.findViewById(R.id.bottom_overlay);
        _audioPlayer9Container = rootView.findViewById(R.id.audio_player_9_container);
        _audioPlayer10PlayButtonBackground = rootView.findViewById(R.id.play_background);
        _audioPlayer100ImageContainer = rootView.findViewById(R.id.image_container);
        _audioPlayer100ButtonContainer = rootView.findViewById(R.id.button_container);
        _audioPlayer100Image = rootView.findViewById(R.id.banner_image_view);
        _audioPlayer100RecentlyPlayed = rootView.findViewById(R.id.recently_played_button_text);

        // Configure colors
        int foregroundColor, backgroundColor;
        FeatureColors colors = _feature._colors;

        // Missing feature colors fall back to black text on a white background.
        foregroundColor = colors._foreground == null ? Color.BLACK : colors._foreground;
        backgroundColor = colors._background == null ? Color.WHITE : colors._background;
        ColorStateList featureButtonColor = _feature.getSettingColorStateList("button_");

        // Set colors
        if (_feature._playerSize == AudioPlayer.PlayerSize.SMALL_V5 || _feature._playerSize == AudioPlayer.PlayerSize.SMALL_V5_WITH_ALBUM_ART) {
            if (_audioPlayer9Container != null) {
                _audioPlayer9Container.setBackgroundColor(backgroundColor);
                rootView.setBackgroundColor(_feature.sectionPaddingColor);
            } else {
                rootView.setBackgroundColor(backgroundColor);
            }
            _playButton.setImageTintList(featureButtonColor);
        } else if (_feature._playerSize == AudioPlayer.PlayerSize.MEDIUM_V5 || _feature._playerSize == AudioPlayer.PlayerSize.LARGE_V5) {
            rootView.setBackgroundColor(backgroundColor);
            _displayTextView.setBackgroundColor(_feature.sectionPaddingColor);

            int playButtonBackgroundColor = _feature.playBackgroundColor;
            if (playButtonBackgroundColor != Color.TRANSPARENT && _audioPlayer10PlayButtonBackground != null) {
                _audioPlayer10PlayButtonBackground.setVisibility(View.VISIBLE);
                _audioPlayer10PlayButtonBackground.setImageTintList(ColorStateList.valueOf(playButtonBackgroundColor));
                _playButton.setImageResource(R.drawable.background);
            }
            _playButton.setImageTintList(featureButtonColor);
        } else if (_feature._playerSize == AudioPlayer.PlayerSize.FULL_SCREEN) {
            rootView.setBackgroundColor(backgroundColor);
            _displayTextView.setBackgroundColor(_feature.sectionPaddingColor);
            if (_audioPlayer100ImageContainer != null) {
                _audioPlayer100ImageContainer.setBackgroundColor(_feature.sectionPaddingColor);
            }
            if (_audioPlayer100Image != null) {
                _audioPlayer100Image.setStrokeColor(ColorStateList.valueOf(foregroundColor));
            }

            // if there is a custom play button background color, show it behind the play button
            int playButtonBackgroundColor = _feature.playBackgroundColor;
            if (playButtonBackgroundColor != Color.TRANSPARENT && _audioPlayer10PlayButtonBackground != null) {
                _audioPlayer10PlayButtonBackground.setVisibility(View.VISIBLE);
                _audioPlayer10PlayButtonBackground.setImageTintList(ColorStateList.valueOf(playButtonBackgroundColor));
                _playButton.setImageResource(R.drawable.background);
            }
            _playButton.setImageTintList(featureButtonColor);

            // set up the recently played button, if the player is in full screen size
            RecentlyPlayed foundRecentlyPlayed = null;
            if (_featureSupportInterface != null) {
                // The search stops at the first child feature with the recently-played type that
                // is also a RecentlyPlayed instance; with none, the button is hidden.
                for (Feature childFeature : _featureSupportInterface.getFeaturesWithParent(_feature._id)) {
                    if (childFeature._type == Feature.FeatureType.RECENTLY_PLAYED && childFeature instanceof RecentlyPlayed) {
                        foundRecentlyPlayed = (RecentlyPlayed) childFeature;
                        break;
                    }
                }
            }
            // Copied to a final local so the click lambda below can capture it.
            final RecentlyPlayed recentlyPlayed = foundRecentlyPlayed;
            if (recentlyPlayed != null && _audioPlayer100RecentlyPlayed != null) {
                _audioPlayer100RecentlyPlayed.setVisibility(View.VISIBLE);
                FeatureColors.setButtonColor(_audioPlayer100RecentlyPlayed, foregroundColor);

                _audioPlayer100RecentlyPlayed.setOnClickListener(unused -> recentlyPlayed.onSelected(getContext(), _featureSupportInterface));
            } else if (_audioPlayer100RecentlyPlayed != null){
                _audioPlayer100RecentlyPlayed.setVisibility(View.GONE);
            }

            // adjust the height of the button container relative to the screen width
            if (_audioPlayer100ButtonContainer != null) {
                Resources resources = getResources();
                // The button row height scales with screen width the same way as the layout
                // height: button height dimension × screen width ÷ layout width dimension.
                int height = resources.getDimensionPixelSize(R.dimen.audio_player_layout_100_button_height) *
                        resources.getDisplayMetrics().widthPixels /
                        resources.getDimensionPixelSize(R.dimen.audio_player_layout_100_width);
                ViewGroup.LayoutParams params = _audioPlayer100ButtonContainer.getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                } else {
                    params.height = height;
                }
                _audioPlayer100ButtonContainer.setLayoutParams(params);
            }
        } else {
            // Any other size: background on the root, and the play button takes the full feature
            // colors.
            rootView.setBackgroundColor(backgroundColor);
            _playButton.setColors(colors);
        }
        _displayTextView.setTextColor(foregroundColor);

        // Only the two album-art-on-top sizes color the image background.
        if (_image != null && (_feature._playerSize == AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART_ON_TOP || _feature._playerSize == AudioPlayer.PlayerSize.MEDIUM_WITH_ALBUM_ART_ON_TOP)) {
            _image.setBackgroundColor(_feature._albumArtBackgroundColor);
        }

        // Setup Embedded Ads
        if (_feature._embedAds) {
            switch (_feature._playerSize.ordinal()) {
                case 4:
                case 6:
                case 13:
                    _rectangleEmbedAdView = rootView.findViewById(R.id.ad_rectangle);
                    if (_rectangleEmbedAdView != null) {
                        Log.d("AudioPlayerFragment", "init rectangle triton ad");
                        _rectangleEmbedAdView.setListener(this);
                        _rectangleEmbedAdView.setBannerSize(300, 250, 320, 250);
                    }
                    // fall through
                case 3:
                case 5:
                case 10:
                case 11:
                    _bannerEmbedAdView = rootView.findViewById(R.id.ad_banner);
                    if (_bannerEmbedAdView != null) {
                        Log.d("AudioPlayerFragment", "init banner triton ad");
                        _bannerEmbedAdView.setListener(this);
                        _bannerEmbedAdView.setBannerSize(320, 50, 300, 50);
                    }
                    // The ad-manager view is created in code and added to the placeholder; its
                    // listener shows the container once an ad loads.
                    _dfpAdViewContainer = rootView.findViewById(R.id.ad_dfp);
                    if (_dfpAdViewContainer != null) {
                        _dfpAdView = new AdManagerAdView(_dfpAdViewContainer.getContext());
                        _dfpAdViewContainer.addView(_dfpAdView);
                        _dfpAdView.setAdListener(_adListener);
                    }
                    // _embedAds is assigned only here, so with no placeholder found, or for any
                    // other size, onDfpAd and onTritonAd return at once.
                    _embedAds = _bannerEmbedAdView != null || _rectangleEmbedAdView != null || _dfpAdView != null;
                    break;
            }
        }

        // Configure buttons
        ArrayList<AudioPlayer.AudioPlayerButton> audioPlayerButtons = _feature._buttons;
        int numButtons = audioPlayerButtons.size();
        // Ordinals 3 and 4 first tint the overlay backgrounds with the background color (multiply)
        // and then fall through to the favorite, share and button setup shared with 1, 5, 6, 7 and
        // 8.
        switch (_feature._playerSize.ordinal()) {
            case 3:
            case 4:
                if (_topOverlay != null) {
                    _topOverlay.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
                }
                if (_bottomOverlay != null) {
                    _bottomOverlay.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
                }
                // fall through
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
                // Favorite only: share becomes INVISIBLE and keeps its space; share only: favorite
                // becomes INVISIBLE; neither: both are GONE and free their space.
                if (_feature._hasFavorite) {
                    if (_favoriteButton != null) {
                        _favoriteButton.setColors(colors);
                    }
                    if (_shareButton != null) {
                        if (_feature._hasShare) {
                            _shareButton.setColors(colors);
                        } else {
                            _shareButton.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (_feature._hasShare) {
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.INVISIBLE);
                    }
                    if (_shareButton != null) {
                        _shareButton.setColors(colors);
                    }
                } else {
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.GONE);
                    }
                    if (_shareButton != null) {
                        _shareButton.setVisibility(View.GONE);
                    }
                }
                // Centered play button: feature buttons one to four go to containers 2, 4, 5 and 1
                // around container 3; otherwise the play button moves to container 1 and the
                // feature buttons fill containers 2 to 5 in order.
                if (_feature._isPlayButtonCentered) {
                    if (numButtons > 0) {
                        addButton(audioPlayerButtons.get(0), _button2Container, colors);
                    }
                    if (numButtons > 1) {
                        addButton(audioPlayerButtons.get(1), _button4Container, colors);
                    }
                    if (numButtons > 2) {
                        addButton(audioPlayerButtons.get(2), _button5Container, colors);
                    }
                    if (numButtons > 3) {
                        addButton(audioPlayerButtons.get(3), _button1Container, colors);
                    }
                } else {
                    // Container 3 loses its first child and the play button is added to container
                    // 1, and the two containers trade layout params so each takes the other's
                    // place; when either container is missing, no feature buttons are placed.
                    if (_button3Container != null && _button1Container != null) {
                        ViewGroup.LayoutParams button3LayoutParams = _button3Container.getLayoutParams();
                        ViewGroup.LayoutParams button1LayoutParams = _button1Container.getLayoutParams();

                        _button3Container.removeViewAt(0);
                        _button3Container.setLayoutParams(button1LayoutParams);

                        _button1Container.addView(_playButton);
                        _button1Container.setLayoutParams(button3LayoutParams);

                        if (numButtons > 0) {
                            addButton(audioPlayerButtons.get(0), _button2Container, colors);
                        }
                        if (numButtons > 1) {
                            addButton(audioPlayerButtons.get(1), _button3Container, colors);
                        }
                        if (numButtons > 2) {
                            addButton(audioPlayerButtons.get(2), _button4Container, colors);
                        }
                        if (numButtons > 3) {
                            addButton(audioPlayerButtons.get(3), _button5Container, colors);
                        }
                    }
                }
                break;

            case 2:
                if (_feature._hasFavorite) {
                    if (_favoriteButton != null) {
                        _favoriteButton.setColors(colors);
                    }
                    if (_shareButton != null) {
                        if (_feature._hasShare) {
                            _shareButton.setColors(colors);
                        } else {
                            _shareButton.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (_feature._hasShare) {
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.INVISIBLE);
                    }
                    if (_shareButton != null) {
                        _shareButton.setColors(colors);
                    }
                } else {
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.GONE);
                    }
                    if (_shareButton != null) {
                        _shareButton.setVisibility(View.GONE);
                    }
                }
                // Ordinal 2 fills containers 1 to 4 in order.
                if (numButtons > 0) {
                    addButton(audioPlayerButtons.get(0), _button1Container, colors);
                }
                if (numButtons > 1) {
                    addButton(audioPlayerButtons.get(1), _button2Container, colors);
                }
                if (numButtons > 2) {
                    addButton(audioPlayerButtons.get(2), _button3Container, colors);
                }
                if (numButtons > 3) {
                    addButton(audioPlayerButtons.get(3), _button4Container, colors);
                }
                break;

            // Ordinals 10, 11 and 13 fill containers 1 to 4 and hide containers 3 and 4 when there
            // are too few buttons; containers 1 and 2 stay even when empty.
            case 10:
            case 11:
            case 13:
                if (numButtons > 0) {
                    addButton(audioPlayerButtons.get(0), _button1Container, colors);
                }
                if (numButtons > 1) {
                    addButton(audioPlayerButtons.get(1), _button2Container, colors);
                }
                if (numButtons > 2) {
                    addButton(audioPlayerButtons.get(2), _button3Container, colors);
                } else if (_button3Container != null) {
                    _button3Container.setVisibility(View.GONE);
                }
                if (numButtons > 3) {
                    addButton(audioPlayerButtons.get(3), _button4Container, colors);
                } else if (_button4Container != null) {
                    _button4Container.setVisibility(View.GONE);
                }
                break;

            // Ordinals 9 and 12 fill at most three containers.
            case 9:
            case 12:
                if (numButtons > 0) {
                    addButton(audioPlayerButtons.get(0), _button1Container, colors);
                }
                if (numButtons > 1) {
                    addButton(audioPlayerButtons.get(1), _button2Container, colors);
                }
                if (numButtons > 2) {
                    addButton(audioPlayerButtons.get(2), _button3Container, colors);
                }
                break;

            // Other sizes, ordinal 0 included: container 1 holds only a voice-track button (type
            // 5), and the select-stream button appears only when the feature has more than one
            // stream, taking the icon of the first select-stream entry.
            default:
                if (_button1Container != null) {
                    _button1Container.setVisibility(View.GONE);
                    // show the voice track button, if configured
                    for (AudioPlayer.AudioPlayerButton audioPlayerButton : audioPlayerButtons) {
                        if (audioPlayerButton.type == 5) {
                            _button1Container.setVisibility(View.VISIBLE);
                            addButton(audioPlayerButton, _button1Container, colors);
                            break;
                        }
                    }
                }
                if (_selectStreamButton != null) {
                    if (_feature._streams.size() > 1) {
                        // use the icon of the first select stream button, if configured
                        for (AudioPlayer.AudioPlayerButton audioPlayerButton : audioPlayerButtons) {
                            if (audioPlayerButton.type == 1) {
                                // Icon codes 2 to 5 match the ones in addButton; any other code
                                // gives the stream icon.
                                switch (audioPlayerButton.icon) {
                                    case 2:
                                        _selectStreamButton.setImageResource(R.drawable.ic_heartflame);
                                        break;

                                    case 3:
                                        _selectStreamButton.setImageResource(R.drawable.ic_headphones);
                                        break;

                                    case 4:
                                        _selectStreamButton.setImageResource(R.drawable.ic_top_40);
                                        break;

                                    case 5:
                                        _selectStreamButton.setImageResource(R.drawable.ic_country);
                                        break;

                                    default:
                                        _selectStreamButton.setImageResource(R.drawable.ic_stream);
                                        break;
                                }
                                break;
                            }
                        }
                        _selectStreamButton.setColors(colors);
                        _selectStreamButton.setOnClickListener(_selectStreamClickListener);
                    } else {
                        _selectStreamButton.setVisibility(View.GONE);
                    }
                }
                break;
        }

        if (_playButton != null) {
            // A selected play button means playing: it shows stopped, stops audio and logs a
            // stream stop with the network type looked up now; otherwise it starts playback with
            // the preroll check.
            _playButton.setOnClickListener(unused -> {
                if (_playButton.isSelected()) {
                    showStopped();
                    audioManager.stop();
                    logStreamEvent(null, false);
                } else {
                    playStream(true);
                }
            });
        }
        if (_favoriteButton != null) {
            // toggleFavorite's result is the new state and sets the button; nothing happens before
            // a song has been shown.
            _favoriteButton.setOnClickListener(unused -> {
                if (_lastSong != null) {
                    if (_songManager.toggleFavorite(_lastSong)) {
                        _favoriteButton.setSelected(true);
                        if (_eventTracker != null){
                            _eventTracker.logEvent(EventTrackerInterface.EventType.PLAYER_FAVORITED, String.valueOf(_feature._id), _currentStream._name);
                        }
                    } else {
                        _favoriteButton.setSelected(false);
                        if (_eventTracker != null){
                            _eventTracker.logEvent(EventTrackerInterface.EventType.PLAYER_UNFAVORITED, String.valueOf(_feature._id), _currentStream._name);
                        }
                    }
                }
            });
        }
        if (_shareButton != null) {
            // Song details are shared only while audio plays; the song image falls back to the
            // stream image and an empty song share link to the stream's alternate link, and when
            // stopped all four values are null.
            _shareButton.setOnClickListener(unused -> {
                String song = null;
                String artist = null;
                String imageLink = null;
                String shareLink = null;

                if (audioManager.isPlaying()) {
                    if (_lastSong != null) {
                        song = _lastSong._title;
                        artist = _lastSong._artistName;
                        imageLink = _lastSong._imageLink;
                        if (TextUtils.isEmpty(imageLink) && _currentStream != null) {
                            imageLink = _currentStream._imageLink;
                        }
                        shareLink = _lastSong._shareLink;
                    }
                    if (_currentStream != null) {
                        if (TextUtils.isEmpty(shareLink)) {
                            shareLink = _currentStream._alternateShareLink;
                        }
                    }
                }

                _shareProvider.share(song, artist, imageLink, shareLink);
            });
        }
        return rootView;
    }

    /**
     * Creates one feature button in the given container, square at _buttonSize and centered; the
     * type picks icon, click listener and description. Voice-track buttons are skipped when the
     * show_voice_track_button resource is false, and unknown types add nothing.
     */
    public final void addButton(final AudioPlayer.AudioPlayerButton audioPlayerButton, FrameLayout buttonContainer, FeatureColors colors) {
        final ColorableImageButton button = new ColorableImageButton(getActivity(), null, 0);

        switch (audioPlayerButton.type) {
            case 1: // select stream
                switch(audioPlayerButton.icon) {
                    case 2:
                        button.setImageResource(R.drawable.ic_heartflame);
                        break;

                    case 3:
                        button.setImageResource(R.drawable.ic_headphones);
                        break;

                    case 4:
                        button.setImageResource(R.drawable.ic_top_40);
                        break;

                    case 5:
                        button.setImageResource(R.drawable.ic_country);
                        break;

                    default:
                        button.setImageResource(R.drawable.ic_stream);
                        break;
                }
                button.setOnClickListener(_selectStreamClickListener);
                button.setContentDescription(getString(R.string.select_stream_subheading));
                break;

            case 2: // buy song
                button.setImageResource(R.drawable.ic_cart_plus);
                button.setOnClickListener(_buySongClickListener);
                button.setContentDescription(getString(R.string.add_to_cart_content_description));
                break;

            case 3: // mute
                button.setImageResource(R.drawable.ic_volume);
                button.setOnClickListener(_muteClickListener);
                button.setContentDescription(getString(R.string.action_mute));
                // Starts selected when the music stream is already muted, so the first click
                // unmutes.
                button.setSelected(_systemAudioManager.isStreamMute(AudioManager.STREAM_MUSIC));
                break;

            case 4: // info
                button.setImageResource(R.drawable.ic_info);
                button.setOnClickListener(_infoClickListener);
                button.setContentDescription(getString(R.string.info_button_content_description));
                break;

            case 5: // voice track
                if (!getResources().getBoolean(R.bool.show_voice_track_button)) {
                    return;
                }
                button.setImageResource(R.drawable.ic_voice_track);
                button.setOnClickListener(_voiceClickListener);
                button.setContentDescription(getString(R.string.voice_track_button_content_description));
                break;

            default:
                return;
        }
        button.setBackground(null);
        button.setColors(colors);
        buttonContainer.addView(button, new FrameLayout.LayoutParams(_buttonSize, _buttonSize, Gravity.CENTER));
    }

    /**
     * Shows the stream names in a child dialog; the choice comes back through onListItemSelected.
     */
    public final View.OnClickListener _selectStreamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (_streamNames == null) {
                ArrayList<Stream> streams = _feature._streams;
                _streamNames = new String[streams.size()];
                for (int i = 0; i < _streamNames.length; i++) {
                    _streamNames[i] = streams.get(i)._name;
                }
            }

            ListDialogFragment fragment = ListDialogFragment.newInstance(R.string.select_stream_subheading, _streamNames);
            fragment._listener = AudioPlayerFragment.this;
            fragment.show(getChildFragmentManager(), "list");
        }
    };

    public final View.OnClickListener _buySongClickListener = view -> {
        // no action
    };

    /**
     * The selected state stands for muted; each click flips it and applies it to the music stream.
     */
    public final View.OnClickListener _muteClickListener = new View.OnClickListener() {
        @SuppressWarnings("deprecation") // for setStreamMute()
        @Override
        public void onClick(View view) {
            boolean mute = !view.isSelected();
            view.setSelected(mute);
            _systemAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        }
    };

    public final View.OnClickListener _voiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(VoiceTrackActivity.createIntent(getActivity()));
        }
    };

    /**
     * Acts only while a song is known and the play button shows playing; the event is logged only
     * when the stream has a _tuneGenieLink, and the web page opens, in the feature colors, only
     * when the song has an info link.
     */
    public final View.OnClickListener _infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (_lastSong != null && _playButton.isSelected()) {
                if (_currentStream != null && !TextUtils.isEmpty(_currentStream._tuneGenieLink)) {
                    _eventTracker.logEvent(EventTrackerInterface.EventType.PLAYER_INFO_BUTTON);
                }
                if (!TextUtils.isEmpty(_lastSong._infoLink)) {
                    FeatureColors colors = _feature._colors;
                    Bundle arguments = WebLinkFragment.createArguments(colors._background, colors._foreground, _lastSong._infoLink);
                    startActivity(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), arguments));
                }
            }
        }
    };

    /**
     * Logs a start or stop for the current stream and does nothing without one; a null isOnMobile
     * is filled from whether the active network is metered, and metered is labelled "Mobile Data",
     * anything else "WiFi".
     */
    public final void logStreamEvent(Boolean isOnMobile, boolean playing) {
        if (_currentStream != null) {
            if (isOnMobile == null) {
                isOnMobile = _connectivityManager.isActiveNetworkMetered();
            }
            _eventTracker.logEvent(playing ? EventTrackerInterface.EventType.STREAM_START : EventTrackerInterface.EventType.STREAM_STOP, _currentStream._name, isOnMobile ? "Mobile Data" : "WiFi");
        }
    }

    /**
     * When audio plays, the first feature stream whose URL matches becomes current and its state,
     * artwork and song are shown; when nothing plays, or nothing matches and no stream was chosen
     * yet, the saved index is selected, which may auto-start.
     */
    public final void checkMedia() {
        if (_playButton == null) {
            return;
        }

        if (audioManager.isPlaying()) {
            _shouldAutoStart = false;

            String streamUrl = audioManager.getStreamUrl();
            ArrayList<Stream> streams = _feature._streams;
            for (int i = 0; i < streams.size(); i++) {
                Stream stream = streams.get(i);
                StreamLocationParameters locationParameters = null;
                if (locationLatLng != null && stream.isLocationEnabled) {
                    locationParameters = new StreamLocationParameters(stream.latParam, stream.lonParam, locationLatLng);
                }

                if (audioManager.isMatchingStream(stream, streamUrl, locationParameters)) {
                    _currentStreamIndex = i;
                    _currentStream = stream;

                    boolean showPlaying;
                    PlaybackStateCompat playbackState = audioManager.playbackState;
                    // The connecting-type states (buffering, connecting, seeking, skipping) show
                    // progress; every other state, or no state, shows the stream text or the song.
                    switch (playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        case PlaybackStateCompat.STATE_REWINDING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                        case PlaybackStateCompat.STATE_CONNECTING:
                        case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                        case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                        case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                            showPlaying = true;
                            break;

                        default:
                            showPlaying = false;
                            break;
                    }

                    showPlaying(showPlaying);

                    if (!TextUtils.isEmpty(_currentStream._imageLink)) {
                        if (_audioPlayer100Image != null) {
                            Glide.with(this)
                                    .load(_currentStream._imageLink)
                                    .centerCrop()
                                    .into(_audioPlayer100Image);
                        } else if (_image != null) {
                            _image.setImageUrl(_currentStream._imageLink, _volleyProvider.getImageLoader());
                            _image.setScaleType(_currentStream._isImageScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                        }
                    }

                    Song song = audioManager.song;
                    if (song != null) {
                        handleNewSong(song);
                    }

                    break;
                }
            }
            if (_currentStream == null) {
                selectStream(_currentStreamIndex);
            }
        } else {
            selectStream(_currentStreamIndex);
        }
    }

    @Override
    public final void onListItemSelected(ListDialogFragment fragment, int which) {
        // The first pick leaves _shouldAutoStart unchanged; later picks turn it on so the new
        // stream starts at once.
        if (_firstLoad) {
            _firstLoad = false;
        } else {
            _shouldAutoStart = true;
        }

        selectStream(which);
    }

    /**
     * The index must be a valid position in _feature._streams; the previous song and favorite mark
     * are cleared and the new stream's artwork is shown before any playback starts.
     */
    public final void selectStream(int index) {
        // Load selected stream, save to shared preferences, and auto-start if possible
        _currentStreamIndex = index;
        _currentStream = _feature._streams.get(index);
        _sharedPreferences.edit().putInt("com.quavaren.wallaby.LAST_STREAM_" + _feature._id, _currentStream._id).apply();

        _lastSong = null;
        if (_favoriteButton != null) {
            _favoriteButton.setSelected(false);
        }

        if (!TextUtils.isEmpty(_currentStream._imageLink)) {
            if (_audioPlayer100Image != null) {
                Glide.with(this)
                        .load(_currentStream._imageLink)
                        .centerCrop()
                        .into(_audioPlayer100Image);
            } else if (_image != null) {
                _image.setImageUrl(_currentStream._imageLink, _volleyProvider.getImageLoader());
                _image.setScaleType(_currentStream._isImageScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            }
        }

        // preroll type 8 is Instreamatic
        if (_currentStream._preroll != null && _currentStream._preroll._type == 8) {
            // The helper is created once and reused; each stream with this preroll type passes its
            // own settings.
            if (instreamaticUtil == null && getContext() != null) {
                instreamaticUtil = new InstreamaticUtil(getContext(), true, this);
            }
            if (instreamaticUtil != null) {
                instreamaticUtil.setSettings(_currentStream._preroll._instreamaticSettings);
            }
        }

        // Plays when auto-start is on or the play button already shows playing, as when switching
        // streams during playback. Playback starts here only when isSplashAdComplete returns true;
        // otherwise the only route left from this call is the lambda handed to that check.
        if (_shouldAutoStart || _playButton.isSelected()) {
            if (_featureSupportInterface.isSplashAdComplete(() -> playStream(true))) {
                playStream(true);
            }
        } else {
            showStopped();
        }
    }

    /**
     * Starts the current stream after three steps in order: a play-limit prompt, a location fix
     * for location-enabled streams, and a preroll when checkPreroll is set. The prompt and
     * location steps return early and call playStream again from their callbacks with the same
     * checkPreroll; the preroll step hands off to PrerollManager.
     */
    public final void playStream(boolean checkPreroll) {
        Log.d("AudioPlayerFragment", "playStream: checkedPlayLimit = " + checkedPlayLimit + ", checkPreroll = " + checkPreroll);
        _tritonPrerollStarted = false;
        PlayLimitPrompt playLimitPrompt;

        // Check play limit prompt
        if (!checkedPlayLimit && registrationClient != null) {
            playLimitPrompt = registrationClient.checkAndIncrementPlay(false);
        } else {
            playLimitPrompt = null;
        }

        if (playLimitPrompt == null) {
            // Clears preroll state and broadcasts the stream itself, with no song, before anything
            // else starts.
            _isInPreroll = false;
            _prerollAudioLink = null;
            sendNowPlayingBroadcast(null, null, null);
            boolean isOnFastNetwork = false;

            // A metered network is never counted fast; an unmetered one is fast on Ethernet,
            // Wi-Fi, WiMAX or one of the listed mobile subtypes. The result decides wifi-only
            // prerolls and is passed to the audio manager.
            boolean isMetered = _connectivityManager.isActiveNetworkMetered();

            if (!isMetered) {
                NetworkInfo activeNetworkInfo = _connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    switch (activeNetworkInfo.getType()) {
                        case ConnectivityManager.TYPE_ETHERNET:
                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_WIMAX:
                            isOnFastNetwork = true;
                            break;

                        case ConnectivityManager.TYPE_MOBILE:
                            switch (activeNetworkInfo.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    isOnFastNetwork = true;
                                    break;

                                default:
                                    break;
                            }
                            break;
                    }
                }
            }

            // The location step runs only when the app declares a location permission, no fix is
            // known, nothing was denied before and the stream is location-enabled; with a granted
            // permission it fetches a fix, without one it asks only when the stream wants a
            // prompt, and otherwise plays without location.
            if (locationPermission != null && locationLatLng == null && !wasPermissionDenied && _currentStream.isLocationEnabled) {
                Log.d("AudioPlayerFragment", "in location permissions");
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationCheckPreroll = checkPreroll;
                    locationRequestActive = true;
                    // Shows the connecting state, which displays the location text while
                    // locationRequestActive is set.
                    showPlaying(true);
                    continueLocationUpdate();
                    return;
                } else if (_currentStream.promptForLocation) {
                    locationCheckPreroll = checkPreroll;
                    locationRequestActive = true;
                    showPlaying(true);

                    requestPermissionLauncher.launch(locationPermission);
                    return;
                }
            }

            Preroll preroll = _currentStream._preroll;
            // A preroll runs when checked, present and either not wifi-only or on a fast network;
            // for example a wifi-only preroll on metered mobile data is skipped and the stream
            // plays directly.
            if (checkPreroll && preroll != null && (!preroll._isWifiOnly || isOnFastNetwork)) {
                // Show preroll
                Log.d("AudioPlayerFragment", "in preroll");
                showPlaying(false);
                PrerollManager.doPreroll(preroll, _volleyProvider.getRequestQueue(), this);
            } else {
                // Play stream
                checkedPlayLimit = false;

                StreamLocationParameters locationParameters = null;
                // Location parameters are attached whenever a fix is known.
                if (locationLatLng != null) {
                    locationParameters = new StreamLocationParameters(_currentStream.latParam, _currentStream.lonParam, locationLatLng);
                }
                // Stream quality comes from the STREAM_QUALITY preference as an enum constant
                // name, DEFAULT when unset.
                audioManager.playStream(_feature, _currentStream, isOnFastNetwork, AudioPlayer.StreamQuality.valueOf(_sharedPreferences.getString("com.quavaren.wallaby.STREAM_QUALITY", "DEFAULT")), locationParameters);
                logStreamEvent(isMetered, true);
            }
            // Cleared on both the preroll and the direct branch.
            _shouldAutoStart = false;
        } else {
            // When the prompt allows playing, the replay from a dialog button skips the limit
            // check; when it does not, no button plays, and the sign-up button still opens the
            // registration feature.
            checkedPlayLimit = playLimitPrompt.isPlayAllowed;
            Log.d("AudioPlayerFragment", "playStream: playLimitPrompt isPlayAllowed = " + checkedPlayLimit);

            AlertDialogFragment alert = AlertDialogFragment.newInstance(
                    playLimitPrompt.message,
                    playLimitPrompt.signUpButton,
                    playLimitPrompt.skipButton
            );
            alert._listener = new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public final void onAlertDialogPositiveButton() {
                    if (playLimitPrompt.isPlayAllowed) {
                        playStream(checkPreroll);
                    }

                    if (getContext() instanceof FeatureSupportInterface) {
                        registrationClient
                                .feature
                                .onSelected(
                                        getContext(),
                                        (FeatureSupportInterface) getContext());
                    }
                }
                @Override
                public final void onAlertDialogNeutralButton(AlertDialogFragment alertDialogFragment) {
                    alertDialogFragment.dismiss();
                }
                @Override
                public final void onAlertDialogNegativeButton() {
                    if (playLimitPrompt.isPlayAllowed) {
                        playStream(checkPreroll);
                    }
                }
            };

            // Cancelling the dialog also plays when the prompt allows it.
            alert._cancelListener = dialogInterface -> {
                if (playLimitPrompt.isPlayAllowed) {
                    playStream(checkPreroll);
                }
            };

            alert.show(getChildFragmentManager(), "alert");
        }
    }

    /**
     * Connecting shows the location or connecting text with the progress view; otherwise the song
     * byline or the stream's playing text. Does nothing when detached or without a view.
     */
    public final void showPlaying(boolean isConnecting) {
        if (getActivity() == null || _playButton == null) {
            Log.d("AudioPlayerFragment", "showPlaying: not running");
            return;
        }

        Log.d("AudioPlayerFragment", "showPlaying: running");

        _playButton.setSelected(true);

        if (isConnecting) {
            _displayTextView.setText(locationRequestActive ? R.string.audio_position_location : R.string.audio_position_connecting);
            _progress.setVisibility(View.VISIBLE);
        } else if (_currentStream != null) {
            _displayTextView.setText(_lastSong == null ? _currentStream._playingDisplayText : _lastSong.getByLine(getString(R.string.by_line), Locale.getDefault()));
            _progress.setVisibility(View.GONE);
        }
    }

    /**
     * Hides ads, cancels the artwork lookup, restores the stream artwork and stopped text, and
     * clears the song and favorite mark; skipped while an audio preroll runs so preroll state
     * changes leave the UI alone.
     */
    public final void showStopped() {
        if (_isInPreroll || _playButton == null) {
            return;
        }

        hideEmbededAds();

        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        _playButton.setSelected(false);
        if (_currentStream != null) {
            if (!TextUtils.isEmpty(_currentStream._imageLink)) {
                if (_audioPlayer100Image != null) {
                    Glide.with(this)
                            .load(_currentStream._imageLink)
                            .centerCrop()
                            .into(_audioPlayer100Image);
                } else if (_image != null) {
                    _image.setImageUrl(_currentStream._imageLink, _volleyProvider.getImageLoader());
                }
            }
            _displayTextView.setText(_currentStream._stoppedDisplayText);
        }
        _progress.setVisibility(View.GONE);
        _lastSong = null;
        if (_favoriteButton != null) {
            _favoriteButton.setSelected(false);
        }
    }

    /**
     * Undoes ad display: every embedded ad view is hidden and the artwork view shown again, the
     * layout-100 image when present, otherwise the plain image.
     */
    public final void hideEmbededAds() {
        if (_rectangleEmbedAdView != null) {
            _rectangleEmbedAdView.setVisibility(View.GONE);
        }
        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.setVisibility(View.GONE);
        }
        if (_dfpAdViewContainer != null) {
            _dfpAdViewContainer.setVisibility(View.GONE);
        }

        if (_audioPlayer100Image != null) {
            _audioPlayer100Image.setVisibility(View.VISIBLE);
        } else if (_image != null) {
            _image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the display text when a new song is received.
     *
     * @param song The song to display.
     */
    public final void handleNewSong(Song song) {
        hideEmbededAds();

        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        // A null song only refreshes the playing text, which still uses _lastSong if one is set.
        if (song == null) {
            showPlaying(false);
            return;
        }

        String artist = song._artistName;
        String title = song._title;

        // With album art on, a song without an image link starts a lookup and the text update
        // waits for onResponse, while a song with a link shows it now; without album art the song
        // takes the stream image and the broadcast uses the stream image.
        if (_currentStream._hasAlbumArt) {
            if (TextUtils.isEmpty(song._imageLink)) {
                _artworkLinkRequest = new AlbumArtLinkRequest(song, this, this);
                _volleyProvider.getRequestQueue().add(_artworkLinkRequest);
            } else {
                if (_audioPlayer100Image != null) {
                    Glide.with(this)
                            .load(song._imageLink)
                            .centerCrop()
                            .into(_audioPlayer100Image);
                } else if (_image != null) {
                    _image.setImageUrl(song._imageLink, _volleyProvider.getImageLoader());
                }
                updateLastSong(song);
                sendNowPlayingBroadcast(artist, title, song._imageLink);
            }
        } else {
            if (TextUtils.isEmpty(song._imageLink)) {
                song._imageLink = _currentStream._imageLink;
            }
            updateLastSong(song);
            sendNowPlayingBroadcast(artist, title, _currentStream._imageLink);
        }
    }

    /**
     * Stores the song and builds the text: empty artist gives the title, empty title the artist.
     * Otherwise with Triton values "A - T"; without, "T D A", or "A D T" when the stream lists the
     * artist first, D being the stream's delimiter. SMALL_WITH_ALBUM_ART uses a line break in
     * place of the separator.
     */
    public final void updateLastSong(Song song) {
        _lastSong = song;
        String title = song._title;
        _displayTextView.setText(TextUtils.isEmpty(song._artistName) ? title : !TextUtils.isEmpty(title) ? (_currentStream._tritonValues != null ? song._artistName + (_feature._playerSize == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? "\n" : " - ") + title : !_currentStream._isArtistFirst ? (_feature._playerSize == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? title + "\n" : title + " " + _currentStream._metadataDelimiter + " ") + song._artistName : song._artistName + (_feature._playerSize == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? "\n" : " " + _currentStream._metadataDelimiter + " ") + title) : song._artistName);
        if (_favoriteButton != null) {
            _favoriteButton.setSelected(_songManager._favorites.contains(song));
        }
    }

    /**
     * A failed lookup goes on through onResponse with no link, which falls back to the stream
     * image.
     */
    @Override
    public final void onErrorResponse(VolleyError error) {
        Log.e("AudioPlayerFragment", "Error loading album art link: " + error.getMessage(), error);
        onResponse(null);
    }

    /**
     * Shows the found image, or the stream image when empty, stores it on the requested song and
     * completes the update handleNewSong deferred; the song is read from _artworkLinkRequest,
     * which holds the latest request because older ones are cancelled first.
     */
    @Override
    public final void onResponse(String imageLink) {
        if (TextUtils.isEmpty(imageLink)) {
            imageLink = _currentStream._imageLink;
        }
        if (_audioPlayer100Image != null) {
            Glide.with(this)
                    .load(imageLink)
                    .centerCrop()
                    .into(_audioPlayer100Image);
        } else if (_image != null) {
            _image.setImageUrl(imageLink, _volleyProvider.getImageLoader());
        }
        Song song = _artworkLinkRequest._song;
        song._imageLink = imageLink;
        updateLastSong(song);
        sendNowPlayingBroadcast(song._artistName, song._title, imageLink);
    }

    /**
     * The label is "artist\nsong" when both are present, otherwise whichever is non-empty,
     * otherwise the stream's playing text; an empty image URL falls back to the stream image. For
     * example artist "A" and song "T" give "A\nT".
     */
    public final void sendNowPlayingBroadcast(String artist, String song, String imageUrl) {
        String metaLabel;
        // Build Meta Data For Broadcast
        if (!TextUtils.isEmpty(artist)) {
            if (!TextUtils.isEmpty(song)) {
                metaLabel = artist + "\n" + song;
            } else {
                metaLabel = artist;
            }
        } else if (!TextUtils.isEmpty(song)) {
            metaLabel = song;
        } else {
            metaLabel = _currentStream._playingDisplayText;
        }

        // Broadcast
        NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(),
                _feature,
                AudioPlayerFragment.class.getName(),
                getArguments(),
                metaLabel,
                _currentStream._stoppedDisplayText,
                TextUtils.isEmpty(imageUrl) ? _currentStream._imageLink : imageUrl);
    }

    /**
     * Resumes the ad views; a pending _playOnResume becomes auto-start and, if the service is
     * already connected, an immediate checkMedia (otherwise onConnected runs it); a started Triton
     * interstitial resumes the stream without another preroll check.
     */
    @Override
    public final void onResume() {
        Log.d("AudioPlayerFragment", "onResume tpr = " + _tritonPrerollStarted);
        super.onResume();

        if (_bannerEmbedAdView != null) {
            WebView webView = _bannerEmbedAdView.l;
            if (webView != null) {
                webView.onResume();
            }
        }
        if (_rectangleEmbedAdView != null) {
            WebView webView = _rectangleEmbedAdView.l;
            if (webView != null) {
                webView.onResume();
            }
        }
        if (_dfpAdView != null) {
            _dfpAdView.resume();
        }

        if (_playOnResume) {
            Log.d("AudioPlayerFragment", "playOnResume true");
            _playOnResume = false;
            _shouldAutoStart = true;
            if (audioManager.connected) {
                checkMedia();
            }
        }

        if (_tritonPrerollStarted) {
            Log.d("AudioPlayerFragment", "onInterstitialClosed");
            if (_tritonPrerollStarted) {
                playStream(false);
            }
        }
    }

    /**
     * Pauses the ad views that onResume resumes.
     */
    @Override
    public final void onPause() {
        Log.d("AudioPlayerFragment", "onPause tpr = " + _tritonPrerollStarted);
        super.onPause();

        if (_bannerEmbedAdView != null) {
            WebView webView = _bannerEmbedAdView.l;
            if (webView != null) {
                webView.onPause();
            }
        }
        if (_rectangleEmbedAdView != null) {
            WebView webView = _rectangleEmbedAdView.l;
            if (webView != null) {
                webView.onPause();
            }
        }
        if (_dfpAdView != null) {
            _dfpAdView.pause();
        }
    }

    /**
     * Only these two flags are saved; onViewCreated restores them, so a recreated fragment neither
     * recounts a play that a prompt allowed nor misses the stream start after an interstitial.
     */
    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("com.quavaren.wallaby.AudioPlayerFragment.CHECKED_PLAY_LIMIT", checkedPlayLimit);
        outState.putBoolean("com.quavaren.wallaby.AudioPlayerFragment.TRITON_PREROLL_STARTED", _tritonPrerollStarted);
        Log.d("AudioPlayerFragment", "onSaveInstanceState: checkedPlayLimit = " + checkedPlayLimit + ",  tpr = " + _tritonPrerollStarted);
    }

    /**
     * Unselects the play button, drops pending preroll requests tagged by PrerollManager and stops
     * any location fetch; with locationRequestActive false, later permission or availability
     * callbacks no longer start playback.
     */
    @Override
    public final void onStop() {
        Log.d("AudioPlayerFragment", "onStop tpr = " + _tritonPrerollStarted);
        super.onStop();

        _playButton.setSelected(false);
        _volleyProvider.getRequestQueue().cancelAll(PrerollManager.REQUEST_TAG);
        locationRequestActive = false;
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Releases ads and helpers; the artwork request is cancelled so no response arrives after
     * destruction.
     */
    @Override
    public final void onDestroy() {
        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        if (_tritonInterstitial != null) {
            // release the interstitial and cancel any pending ad load
            _tritonInterstitial.d = true;
            _tritonInterstitial.a.unregisterReceiver(_tritonInterstitial.g);
            AdLoader adLoader = _tritonInterstitial.h;
            if (adLoader != null) {
                if (adLoader.b != null) {
                    adLoader.b.cancel(true);
                    adLoader.b = null;
                }
                _tritonInterstitial.h = null;
            }
        }
        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.release();
        }
        if (_rectangleEmbedAdView != null) {
            _rectangleEmbedAdView.release();
        }
        if (_dfpAdView != null) {
            _dfpAdView.destroy();
        }
        if (instreamaticUtil != null) {
            instreamaticUtil.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Drops every view reference; methods that can still run afterwards, such as showPlaying,
     * showStopped and checkMedia, test _playButton for null and return.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        _displayTextView = null;
        _playButton = null;
        _progress = null;
        _selectStreamButton = null;
        _favoriteButton = null;
        _shareButton = null;
        _button1Container = null;
        _button2Container = null;
        _button3Container = null;
        _button4Container = null;
        _button5Container = null;
        _image = null;
        _topOverlay = null;
        _bottomOverlay = null;
        _audioPlayer9Container = null;
        _audioPlayer10PlayButtonBackground = null;
        _audioPlayer100ImageContainer = null;
        _audioPlayer100ButtonContainer = null;
        _audioPlayer100Image = null;
        _audioPlayer100RecentlyPlayed = null;
    }

    /**
     * Passes the advertising id and store URL to the audio manager, restores the saved flags
     * (false without saved state) and creates a location client only if some stream is
     * location-enabled; without a client, continueLocationUpdate treats the request as denied.
     */
    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        audioManager.advertisingId = _featureSupportInterface.getAdvertisingId();
        audioManager.setStoreUrl(_shareProvider.getStoreUrl());
        checkedPlayLimit = savedInstanceState != null && savedInstanceState.getBoolean("com.quavaren.wallaby.AudioPlayerFragment.CHECKED_PLAY_LIMIT");
        _tritonPrerollStarted = savedInstanceState != null && savedInstanceState.getBoolean("com.quavaren.wallaby.AudioPlayerFragment.TRITON_PREROLL_STARTED");
        Log.d("AudioPlayerFragment", "onViewCreated: checkedPlayLimit = " + checkedPlayLimit + ", tpr = " + _tritonPrerollStarted);

        if (_feature._streams.stream().anyMatch(stream -> stream.isLocationEnabled)) {
            if (getActivity() != null) {
                fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
            }
        }
    }

    /**
     * Shows a feature's detail in the child container on the back stack, sliding up on enter and
     * down on pop; a FeatureWithNav becomes the primary navigation fragment so its own back stack
     * is popped first.
     */
    @Override
    public final void showFeatureContentFragment(Fragment featureFragment, Feature.DetailDisplayType type) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.setCustomAnimations(
                R.anim.slide_up,
                R.anim.no_animation,
                R.anim.no_animation,
                R.anim.slide_down);
        transaction.replace(R.id.fragment_audio_player_fragment_container, featureFragment);
        if (featureFragment instanceof FeatureWithNav) {
            transaction.setPrimaryNavigationFragment(featureFragment);
        }
        transaction.commit();
    }

    /**
     * Used when there is nothing to play first; clearing both flags lets showStopped work again
     * and keeps stop events from counting as the end of a preroll.
     */
    @Override
    public final void playNoPreroll() {
        _didStartPreroll = false;
        _isInPreroll = false;
        playStream(false);
    }

    /**
     * The helper exists only after selectStream met a preroll of that type with a context;
     * otherwise the stream plays directly.
     */
    @Override
    public final void playInstreamatic() {
        if (instreamaticUtil != null) {
            instreamaticUtil.playAd();
        } else {
           playNoPreroll();
        }
    }

    /**
     * Plays the stream whether or not the ad succeeded.
     */
    @Override
    public final void onInstreamaticComplete(boolean isSuccess) {
        Log.d("AudioPlayerFragment", "onInstreamaticComplete success = " + isSuccess);
        playStream(false);
    }

    /**
     * Builds the on-demand preroll request for the current stream's Triton values, or returns null
     * without those values or a context.
     */
    public final AdRequestBuilder buildTritonAdRequestBuilder(boolean isVideo) {
        AdRequestBuilder adRequestBuilder = null;
        Context context = getContext();

        Stream.TritonValues tritonValues = null;
        if (_currentStream != null) {
            tritonValues = _currentStream._tritonValues;
        }

        if (tritonValues != null && context != null) {
            _tritonPrerollWasVideo = isVideo;

            adRequestBuilder = new AdRequestBuilder(context);
            String cmodUrl = getString(R.string.triton_cmod_url, tritonValues.cmodDomain);

            if (!TextUtils.isEmpty(cmodUrl)) {
                cmodUrl = cmodUrl.trim();

                if (!cmodUrl.startsWith("http")) {
                    cmodUrl = "https://" + cmodUrl;
                }

                // Remove trailing slash, if present
                int lastChar = cmodUrl.length() - 1;
                if (cmodUrl.charAt(lastChar) == '/') {
                    cmodUrl = cmodUrl.substring(0, lastChar);
                }

                // Ensure Triton CMOD URL points to on demand ARS ad endpoint
                if (cmodUrl.endsWith("/ondemand")) {
                    cmodUrl += "/ars";
                }
                if (!cmodUrl.endsWith("/ondemand/ars")) {
                    if (!cmodUrl.endsWith("/")) {
                        cmodUrl += "/";
                    }
                    cmodUrl += "ondemand/ars";
                }
            }

            adRequestBuilder.f = Uri.parse(cmodUrl);
            // Query parameters: type preroll, at video or audio, and stid set to the stream's tap
            // id.
            adRequestBuilder.addQueryParameter("type", "preroll");
            adRequestBuilder.addQueryParameter("at", isVideo ? "video" : "audio");
            adRequestBuilder.addQueryParameter("stid", tritonValues.tapId);

            // Enable location tracking if a location permission has been granted
            boolean canGetLocation =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            // A location prefetch is started only when either location permission is granted.
            if (canGetLocation && !adRequestBuilder.d) {
                adRequestBuilder.d = true;
                LocationUtil.prefetchNetworkLocation(adRequestBuilder.c);
            }
        } else {
            _tritonPrerollWasVideo = false;
        }

        return adRequestBuilder;
    }

    /**
     * Launches a Triton video interstitial; without Triton values, a context or a request builder,
     * the stream plays directly.
     */
    @Override
    public final void playTritonInterstitial() {
        if (_currentStream != null && _currentStream._tritonValues != null && getContext() != null) {
            AdRequestBuilder tritonAdBuilder = buildTritonAdRequestBuilder(true);
            if (tritonAdBuilder != null) {
                // The interstitial is created once and reused for later prerolls; onDestroy
                // releases it.
                if (_tritonInterstitial == null) {
                    _tritonInterstitial = new Interstitial(getContext());
                    _tritonInterstitial.c = this;
                }
                AdLoader adLoader = _tritonInterstitial.h;
                if (adLoader != null) {
                    adLoader.load(tritonAdBuilder.build());
                    adLoader.load(tritonAdBuilder.build());
                }
                // onResume plays the stream once the interstitial has closed
                _tritonPrerollStarted = true;

                // restart the analytics count up timer
                Debug.CountUpTimer countUpTimer = AnalyticsTracker.getTracker$1(_tritonInterstitial.a).mCountUpTimer;
                countUpTimer.stop();
                synchronized (countUpTimer) {
                    countUpTimer.base = SystemClock.elapsedRealtime();
                    countUpTimer.elapsedTime = 0L;
                }
                countUpTimer.base = SystemClock.elapsedRealtime();
                Handler timerHandler = countUpTimer.handler;
                timerHandler.sendMessage(timerHandler.obtainMessage(1));
            } else {
                playNoPreroll();
            }
        } else {
            playNoPreroll();
        }
    }

    /**
     * Handles audio and image or link prerolls. With a URL the preroll plays through the media
     * service as its own item, and the stream starts after it stops, in onPlaybackStateChanged;
     * the confirmation link is kept for that moment.
     */
    @Override
    public final void playAudioPreroll(String url, String buttonLink, String confirmationLink, boolean isImageAd) {
        _didStartPreroll = false;

        // An empty URL means no audio preroll. The stream plays when the button link dialog below
        // closes (PrerollDialogFragment.onDismiss), or directly when no dialog is shown.
        if (TextUtils.isEmpty(url)) {
            if (TextUtils.isEmpty(buttonLink) || !isResumed()) {
                playNoPreroll();
            }
        } else {
            _isInPreroll = true;
            _prerollAudioLink = url;

            MediaServiceController.PlayCommandBuilder playCommandBuilder = new MediaServiceController.PlayCommandBuilder(Uri.parse(url), "Audio Pre-roll");
            Bundle extras = playCommandBuilder._extras;
            // The media id has the form "wallaby.preroll.<feature id>.<stream id>", and
            // captureMetadata is set false for the preroll.
            extras.putString("mediaId", "wallaby.preroll." + _feature._id + "." + _currentStream._id);
            extras.putString("imageUrl", _currentStream._imageLink);
            extras.putInt("type", MediaService.TYPE_STREAM);
            extras.putBoolean("captureMetadata", false);
            MediaServiceController.TransportControls transportControls = audioManager.transportControls;
            // Plays at once when the transport controls exist; otherwise the command is stored on
            // the audio manager with position 0 and no queue.
            if (transportControls != null) {
                transportControls._transportControls.playFromUri(playCommandBuilder._uri, extras);
            } else {
                // play once the media service is connected
                audioManager.playCommandOnConnected = playCommandBuilder;
                audioManager.playPositionOnConnected = 0;
                audioManager.playQueueOnConnected = null;
            }
        }

        _confirmationLink = confirmationLink;

        // Any earlier link dialog is closed first; the new one is shown only when the fragment is
        // resumed, in the feature colors.
        if (!TextUtils.isEmpty(buttonLink)) {
            if (_prerollDialogFragment != null) {
                _prerollDialogFragment.dismissAllowingStateLoss();
            }

            if (isResumed()) {
                FeatureColors colors = _feature._colors;
                int backgroundColor = colors._background == null ? Color.WHITE : colors._background;
                int foregroundColor = colors._foreground == null ? Color.BLACK : colors._foreground;

                PrerollDialogFragment prerollDialogFragment = new PrerollDialogFragment();
                Bundle arguments = new Bundle(4);
                arguments.putString("com.quavaren.wallaby.LINK", buttonLink);
                arguments.putBoolean("com.quavaren.wallaby.IS_IMAGE", isImageAd);
                arguments.putInt("com.quavaren.wallaby.BACKGROUND_COLOR", backgroundColor);
                arguments.putInt("com.quavaren.wallaby.FOREGROUND_COLOR", foregroundColor);
                prerollDialogFragment.setArguments(arguments);
                _prerollDialogFragment = prerollDialogFragment;
                prerollDialogFragment._listener = this;
                prerollDialogFragment.show(getChildFragmentManager(), "preroll");
            } else {
                _prerollDialogFragment = null;
            }

            // The 15-second auto-close runs only without an audio preroll; with one, the dialog is
            // closed when the preroll stops.
            _handler.removeCallbacks(_prerollRunnable);
            if (!_isInPreroll) {
                _handler.postDelayed(_prerollRunnable, 15000);
            }
        }
    }

    /**
     * The confirmation link is kept so the result handler can turn it into a play-limit prompt or
     * pass it on.
     */
    @Override
    public final void playVideoPreroll(String url, String confirmationLink) {
        // Audio is stopped before the video activity starts. prerollResultLauncher decides how playback
        // resumes.
        audioManager.stop();

        _confirmationLink = confirmationLink;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), getContext(), VideoPlayerActivity.class);
        prerollResultLauncher.launch(intent);
    }

    /**
     * Link and external flag are stored for the result callback, which opens the button link once
     * the video ends.
     */
    @Override
    public final void playVideoWithLinkPreroll(String url, String link, String buttonText, boolean isExternal) {
        audioManager.stop();

        // No confirmation link, so prerollResultLauncher never shows the play-limit dialog after this
        // video.
        _confirmationLink = null;
        _prerollButtonLink = link;
        _isPrerollButtonLinkExternal = isExternal;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), getContext(), VideoPlayerActivity.class).putExtra("com.jacobsmedia.BUTTON_TEXT", buttonText);
        prerollResultLauncher.launch(intent);
    }

    /**
     * Plays the ad-manager video in ImaVideoActivity with no confirmation link.
     */
    @Override
    public final void playDfpVideoPreroll(String url) {
        audioManager.stop();

        _confirmationLink = null;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), getContext(), ImaVideoActivity.class);
        prerollResultLauncher.launch(intent);
    }

    /**
     * This preroll type plays nothing before the stream.
     */
    @Override
    public final void playXappPreroll() {
        playNoPreroll();
    }

    /**
     * A loaded banner replaces the artwork; the artwork returns through hideEmbededAds.
     */
    @Override
    public final void onBannerLoaded(BannerView bannerView) {
        Log.d("AudioPlayerFragment", "onBannerLoaded: " + (bannerView == _bannerEmbedAdView ? "banner" : "rectangle"));
        bannerView.setVisibility(View.VISIBLE);
        if (_audioPlayer100Image != null) {
            _audioPlayer100Image.setVisibility(View.INVISIBLE);
        } else if (_image != null) {
            _image.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onBannerError(BannerView bannerView, int error) {
        Log.d("AudioPlayerFragment", "onBannerError: " + (bannerView == _bannerEmbedAdView ? "banner" : "rectangle") + " - " + BannerView.debugErrorToStr(error));
    }

    /**
     * A cleared banner restores the artwork by hiding every embedded ad.
     */
    @Override
    public final void onBannerCleared(BannerView bannerView) {
        Log.d("AudioPlayerFragment", "onBannerCleared: " + (bannerView == _bannerEmbedAdView ? "banner" : "rectangle"));
        hideEmbededAds();
    }

    /**
     * Either location permission granted continues the fix; a denial is remembered and, if the
     * request is still active, the stream plays without location.
     */
    public final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                Log.d("AudioPlayerFragment", "locationPermissionRequest: " + result);
                if (Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION)) ||
                        Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION)) ) {
                    continueLocationUpdate();
                } else {
                    Log.d("AudioPlayerFragment", "permission denied");
                    wasPermissionDenied = true;
                    if (locationRequestActive) {
                        locationRequestActive = false;
                        playStream(locationCheckPreroll);
                    }
                }
            });

    /**
     * Requests one location fix; without a client it counts as denied. Earlier updates for the
     * same callback are removed first so at most one request stays registered.
     */
    public final void continueLocationUpdate() {
        if (fusedLocationProviderClient == null){
            Log.d("AudioPlayerFragment", "continueLocationUpdate with null location client");
            locationRequestActive = false;
            wasPermissionDenied = true;
            playStream(locationCheckPreroll);
            return;
        }
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        // Balanced power accuracy, 500 ms interval and minimum interval, and at most one update.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 500)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdates(1)
                .build();

        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .build();

        // The location settings check must pass before updates are requested; its listener is tied
        // to the activity's lifecycle.
        LocationServices.getSettingsClient(requireActivity()).checkLocationSettings(locationSettingsRequest)
                .addOnCompleteListener(requireActivity(), task -> {
                    try {
                        task.getResult(ApiException.class);

                        // Results arrive on the main thread in locationCallback; a cancelled
                        // request plays without marking a denial, so a later play may try again,
                        // while a failed one counts as denied.
                        Task<Void> locationClientTask = fusedLocationProviderClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
                        locationClientTask.addOnCanceledListener(() -> {
                            locationRequestActive = false;
                            playStream(locationCheckPreroll);
                        });
                        locationClientTask.addOnFailureListener(e -> {
                            locationRequestActive = false;
                            wasPermissionDenied = true;
                            playStream(locationCheckPreroll);
                        });
                    } catch (ApiException e) {
                        switch (e.getStatusCode()) {
                            // Location settings that need user action are not resolved here. They,
                            // like any other failure, are treated as denied and playback continues.
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            default:
                                locationRequestActive = false;
                                wasPermissionDenied = true;
                                playStream(locationCheckPreroll);
                                break;
                        }
                    }
                });

    }
    /**
     * Passes the first fix to onLocationReceived; a report that location is unavailable while a
     * request is active gives up, marks a denial and plays without location.
     */
    public final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public final void onLocationResult(@NonNull LocationResult locationResult) {
            Log.d("AudioPlayerFragment", "onLocationResult: " + locationResult);
            if (locationResult.getLastLocation() != null) {
                Location mostRecentLocation = locationResult.getLastLocation();
                onLocationReceived(mostRecentLocation);
            }
        }

        @Override
        public final void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
            Log.d("AudioPlayerFragment", "onLocationAvailability: " + locationAvailability);
            if (!locationAvailability.isLocationAvailable()) {
                Log.d("AudioPlayerFragment", "location unavailable");
                if (locationRequestActive) {
                    locationRequestActive = false;
                    wasPermissionDenied = true;
                    fusedLocationProviderClient.removeLocationUpdates(this);
                    playStream(locationCheckPreroll);
                }
            }
        }
    };

    /**
     * Stores the fix, ends the request and its updates, and replays; with locationLatLng set,
     * playStream now skips the location step and attaches location parameters.
     */
    public final void onLocationReceived(Location mostRecentLocation) {
        LatLng latLng = new LatLng(mostRecentLocation.getLatitude(), mostRecentLocation.getLongitude());

        Log.d("AudioPlayerFragment", "Geolocation Result - Accuracy: " + mostRecentLocation.getAccuracy() + ", Age: " + (System.currentTimeMillis() - mostRecentLocation.getTime()));

        locationRequestActive = false;
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);

        locationLatLng = latLng;
        playStream(locationCheckPreroll);
    }

}
