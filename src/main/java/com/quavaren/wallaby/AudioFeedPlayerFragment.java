/*
 * Shows one episode of an audio feed, either full screen or as a compact bar, and lets the user
 * play, seek, change speed, skip, favorite, share, download and toggle autoplay. Playback runs
 * through an AudioManager subclass built in onAttach; its callbacks compare the selected item's
 * media link with the current stream and switch the view between playing and stopped. The item
 * list and selected index live in FeedItemsViewModel, and selectItem is the single path that loads
 * an item into the views, announces it as now playing and, when asked, runs the registration
 * play-limit check and an optional pre-roll ad before starting playback. Download progress comes
 * from DownloadService listener callbacks, bound in onStart and unbound in onStop, and view
 * references are cleared in onDestroyView.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.slider.Slider;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.InstreamaticSettings;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.InstreamaticUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.jacobsmedia.util.Formats;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

public class AudioFeedPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, Slider.OnChangeListener,
        DownloadService.DownloadServiceListener, ProgressRingController.OnClickListener, InstreamaticUtil.InstreamaticListener {

    /**
     * Log tag used by every Log.d call in this fragment.
     */
    private static final String TAG = "AudioFeedPlayerFragment";
    /**
     * Bundle keys shared by makeArguments, onCreate and onSaveInstanceState, so that arguments and
     * saved state can be read the same way.
     */
    private static final String ARG_RSS_FEATURE = "com.quavaren.wallaby.Feature";
    private static final String ARG_FEED_ITEMS = "com.quavaren.wallaby.Items";
    private static final String ARG_SELECTED_INDEX = "com.quavaren.wallaby.SelectedIndex";
    private static final String ARG_FULL_SCREEN = "com.quavaren.wallaby.FullScreen";
    private static final String ARG_PLAY_ON_CREATE = "com.quavaren.wallaby.PlayOnCreate";

    /**
     * The feed being played. onCreateView, onStart and selectItem read it without a null check, so
     * onCreate must have filled it from arguments or saved state.
     */
    public AudioRssFeed _feature;
    public FeedItemsViewModel _feedItemsViewModel;
    /**
     * The currently selected episode, set only by selectItem; null until the first selection, and
     * onPlayClick and the audio callbacks do nothing for it while it is null.
     */
    public FeedItem _item;
    /**
     * Optional companion list view; onCreate and selectItem push the item list and selected index
     * to it when it is set.
     */
    public AudioFeedScrollerFragment _scrollerFragment;

    public ShareProvider _shareProvider;
    public VolleyProvider _volleyProvider;
    public FavoriteManager _favoriteManager;
    public DownloadManager _downloadManager;
    /**
     * Download record for the current item, or null when the item has no download; replaced on
     * each selectItem and cleared when a matching delete or cancel arrives.
     */
    public DownloadManager.Download _download;
    public SharedPreferences _sharedPreferences;
    public EventTrackerInterface _eventTracker;
    /**
     * True once playback of the current item has been started or found paused; onPlayClick uses it
     * to choose between starting the podcast and resuming, and seeking from the bar or slider is
     * ignored while it is false.
     */
    public boolean _isMediaInitialized = false;
    /**
     * Position in milliseconds to jump to when the stream next reports STATE_PLAYING; set from
     * _lastPosition in onPlayClick and reset to 0 after it has been applied once.
     */
    public long _restartPosition = 0;
    /**
     * Most recent playback position recorded by updateTime; selectItem resets it to 0 so a new
     * item starts from the beginning.
     */
    public long _lastPosition = 0;
    /**
     * Either 1 or 2 after the first tap on the speed button; it is loaded from preferences with a
     * default of 1 and applied to audioManager after each playPodcast call.
     */
    public float _playbackSpeed;
    public boolean _autoplay;
    public AudioManager audioManager;
    public InstreamaticUtil instreamaticUtil;
    /**
     * Wall-clock time in milliseconds when a pre-roll ad last started; 0 means none has played yet
     * in this fragment, which doPreRoll treats as first play.
     */
    public long instreamaticLastPlayed;
    public InstreamaticSettings instreamaticSettings;
    public RegistrationClient registrationClient;
    /**
     * Set to the prompt's isPlayAllowed when a play-limit prompt is shown, so the selectItem call
     * the dialog makes on dismissal skips a second checkAndIncrementPlay; any selectItem that
     * reaches playback resets it to false.
     */
    public boolean checkedPlayLimit;

    /**
     * Names of files being downloaded. It starts as an empty immutable set and is replaced by a
     * mutable copy once the download service connects; the same set object is also given to
     * audioManager.
     */
    public Set<String> _activeDownloads = Collections.emptySet();
    public DownloadService _downloadService;

    /**
     * Chooses the full-screen layout and the extra metadata views; read from arguments or saved
     * state in onCreate.
     */
    public boolean _isFullScreen;
    public View _progress;
    public ColorableImageButton _playButton;
    public SeekBar _seekBar;
    public Slider _sliderV5;
    public TextView _title, _time;
    public ColorableImageButton _favoriteButton;
    public ColorableImageButton _shareButton;
    public Button _autoplayButton;
    public ColorableImageButton _autoplayButtonV5;
    public Button _downloadButton;
    public ColorableImageButton _downloadButtonV5;
    public View _downloadProgressContainer;
    public ProgressRingController _downloadProgressController;
    public View _playerTop;
    public View _playerBottom;
    public TextView _speedButton;
    public ColorableImageButton _rewindButton;
    public ColorableImageButton _forwardButton;
    public TextView _featureTitle;
    public TextView _subtitle;
    public TextView _date;
    public SimpleDateFormat _dateFormat;
    public TextView _author;
    public NetworkImageView _image;
    public ImageView _overlay;
    public ColorableImageButton _previousButton;
    public ColorableImageButton _nextButton;
    public TextView _remainingTime;

    /**
     * Keeps the autoplay toggle in step when the setting is changed elsewhere. A null value means
     * the broadcast carried no autoplay value, so nothing changes.
     */
    public final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            final Boolean autoplay = AppSettingsCommon.getBooleanBroadcastValueForSetting(
                    AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, intent);

            if (autoplay != null) {
                setAutoplay(autoplay);
            }
        }
    };

    /**
     * On connect, copies the file names the service is currently downloading into a new mutable
     * set and registers this fragment as a listener once, so repeated connects do not add
     * duplicate listeners.
     */
    public final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            _downloadService = binder.getService();
            _activeDownloads = new ArraySet<>(new ArrayList<>(_downloadService._percents.keySet()));
            audioManager.activeDownloads = _activeDownloads;

            final ArrayList<DownloadService.DownloadServiceListener> listeners = _downloadService._listeners;
            if (!listeners.contains(AudioFeedPlayerFragment.this)) {
                listeners.add(AudioFeedPlayerFragment.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _downloadService = null;
        }
    };

    /**
     * Registered in onStart only for the favorite action of this feature and the download-deleted
     * action, so any action other than download-deleted is handled as a favorite change. A
     * deletion clears the download UI only when the deleted file name matches the current item's
     * download.
     */
    public final BroadcastReceiver _changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED".equals(intent.getAction())) {
                DownloadManager.Download download = _download;

                if (download != null && download.fileName != null) {
                    if (download.fileName.equals(intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME"))) {
                        _download = null;
                        updatePlayerDownloadProgress(null, false);
                    }
                }
            } else if (_item != null && _favoriteButton != null && _favoriteManager != null) {
                _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));
            }
        }
    };

    /**
     * Handler on the main looper, used only to schedule _playerUpdater so time and progress views
     * are touched on the UI thread.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    public final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            // Drops any pending copy before reposting, so only one updater is ever queued. It
            // ticks every 1000 ms until showStopped or onDestroy removes it.
            _handler.removeCallbacks(this);

            updateTime();

            _handler.postDelayed(this, 1000);
        }
    };

    /**
     * Public no-argument constructor, needed because the framework recreates fragments by
     * reflection; all input arrives through the arguments Bundle built by makeArguments.
     */
    public AudioFeedPlayerFragment() {

    }

    /**
     * Builds the arguments this fragment reads in onCreate and onActivityCreated. selectItem also
     * uses it to put a full-screen, play-on-create copy of the current state into the now-playing
     * broadcast.
     */
    public static Bundle makeArguments(@NonNull AudioRssFeed feature,
                                       @NonNull ArrayList<FeedItem> items,
                                       int selectedIndex, boolean isFullScreen, boolean playOnCreate) {
        Bundle args = new Bundle(5);
        args.putParcelable(ARG_RSS_FEATURE, feature);
        args.putParcelableArrayList(ARG_FEED_ITEMS, items);
        args.putInt(ARG_SELECTED_INDEX, selectedIndex);
        args.putBoolean(ARG_FULL_SCREEN, isFullScreen);
        args.putBoolean(ARG_PLAY_ON_CREATE, playOnCreate);
        return args;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        // Selects the restored or argument index once the activity exists. With no arguments at
        // all playback starts; otherwise ARG_PLAY_ON_CREATE decides, defaulting to true when the
        // key is absent.
        selectItem(_feedItemsViewModel.selectedIndex, args == null || args.getBoolean(ARG_PLAY_ON_CREATE, true));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host activity must provide sharing, image loading, event tracking and the
        // registration client; any missing interface is rethrown as a ClassCastException naming
        // all four.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
            registrationClient = ((FeatureSupportInterface) context).getRegistrationClient();

        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ShareProvider, VolleyProvider, EventTrackerInterface, and FeatureSupportInterface");
        }

        // Created here so it exists before onCreate and onCreateView, which call setAutoplay and
        // read audioManager. Its overridden callbacks are how playback state reaches the views.
        audioManager = new AudioManager((FragmentActivity) context, this, true) {
            @Override
            public void onPlaybackStateChanged(int state) {
                Log.d(TAG, "onPlaybackStateChanged: " + state);

                // Events for a stream that is not the selected item's media link are treated as
                // stopped, which also clears _isMediaInitialized so the next play tap starts this
                // item instead of resuming the other one.
                if (_item != null && _item.getMediaLink().equals(getStreamUrl())) {
                    switch (state) {
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_ERROR:
                            showStopped();
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            _isMediaInitialized = true;
                            // restart
                            if (_restartPosition > 0) {
                                audioManager.seekTo(_restartPosition);
                                _restartPosition = 0;
                            }
                            showPlaying(false);
                            break;
                        // Buffering and seeking states count as started media but show the
                        // spinner; showPlaying(true) does not start the time updater.
                        case PlaybackStateCompat.STATE_BUFFERING:
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        case PlaybackStateCompat.STATE_REWINDING:
                            _isMediaInitialized = true;
                            showPlaying(true);
                            break;
                    }
                } else {
                    _isMediaInitialized = false;
                    showStopped();
                }
            }

            @Override
            public void onMediaIdChanged() {
                // When the player moves to another stream, for example through autoplay, the
                // matching item in the list is selected with checkPlayLimit false, so the views
                // follow without another play-limit check or a new playback start. If no item
                // matches, the player is shown as stopped.
                String streamUrl = getStreamUrl();
                Log.d(TAG, "onMediaIdChanged: " + streamUrl);

                if (streamUrl != null && _feedItemsViewModel != null && _feedItemsViewModel.items != null) {
                    final int count = _feedItemsViewModel.items.size();
                    for (int i = 0; i < count; i++) {
                        if (streamUrl.equals(_feedItemsViewModel.items.get(i).getMediaLink())) {
                            selectItem(i, false);
                            return;
                        }
                    }
                }

                showStopped();
            }

            @Override
            public void onConnected() {
                Log.d(TAG, "onConnected");

                // Restores the player state when the fragment reconnects to a session that is
                // already playing this item. Only the listed transitional states show the spinner;
                // any other playing state starts the time updater.
                if (_item != null && _item.getMediaLink().equals(audioManager.getStreamUrl())) {
                    if (audioManager.isPlaying()) {
                        _isMediaInitialized = true;
                        final PlaybackStateCompat playbackState = audioManager.playbackState;
                        final int state = playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE;
                        showPlaying(state == PlaybackStateCompat.STATE_BUFFERING
                                || state == PlaybackStateCompat.STATE_CONNECTING
                                || state == PlaybackStateCompat.STATE_FAST_FORWARDING
                                || state == PlaybackStateCompat.STATE_REWINDING
                                || state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT
                                || state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS
                                || state == PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM);
                    } else {
                        // A paused session counts as initialized, so the next play tap resumes
                        // with audioManager.play instead of restarting the podcast.
                        _isMediaInitialized = audioManager.isPaused();
                        showStopped();

                        if (_isMediaInitialized) {
                            // Show the paused position
                            updateTime();
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so the item list and index survive configuration changes
        // without going into the saved Bundle.
        _feedItemsViewModel = new ViewModelProvider(this).get(FeedItemsViewModel.class);

        // Saved state and arguments use the same keys for the feature and full-screen flag, so
        // either can feed the block below. Items and index are taken from arguments when there is
        // no saved feature or the ViewModel is empty (a restored process). Otherwise they are kept
        // by the ViewModel.
        if (savedInstanceState == null || !savedInstanceState.containsKey(ARG_RSS_FEATURE)
                || _feedItemsViewModel.items == null) {
            // Load instance from arguments
            savedInstanceState = getArguments();
            // A null arguments Bundle leaves the ViewModel unchanged, and selectItem later reads
            // items.size(), so callers are expected to supply arguments from makeArguments.
            if (savedInstanceState != null) {
                _feedItemsViewModel.items = savedInstanceState.getParcelableArrayList(ARG_FEED_ITEMS);
                _feedItemsViewModel.selectedIndex = savedInstanceState.getInt(ARG_SELECTED_INDEX);
            }
        }

        final FragmentActivity activity = getActivity();
        if (savedInstanceState != null && activity != null) {
            _feature = savedInstanceState.getParcelable(ARG_RSS_FEATURE);
            _isFullScreen = savedInstanceState.getBoolean(ARG_FULL_SCREEN);

            // These managers and preferences are loaded only when a Bundle and an activity are
            // both present; later code uses _feature, _downloadManager and _favoriteManager
            // without null checks.
            _favoriteManager = FavoriteManager.getInstance(activity, _feature._id, false);
            _downloadManager = DownloadManager.getInstance(activity);
            _sharedPreferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Preference keys shared with setAutoplay and the speed button, which write the same
            // values back.
            _autoplay = _sharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);
            _playbackSpeed = _sharedPreferences.getFloat("com.quavaren.wallaby.PODCAST_SPEED", 1.f);

            // The ad helper exists only when the feature has Instreamatic settings; elsewhere a
            // null instreamaticUtil means no pre-roll and playback starts directly.
            instreamaticSettings = _feature._instreamaticSettings;
            if (instreamaticSettings != null && getContext() != null) {
                instreamaticUtil = new InstreamaticUtil(getContext(), true, this);
                instreamaticUtil.setSettings(instreamaticSettings);
            }
        }

        if (_scrollerFragment != null) {
            _scrollerFragment.onItemsChanged(_feedItemsViewModel.items);
            _scrollerFragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is picked by _isFullScreen, so many views looked up below exist in only one
        // of the two layouts and are null-checked before use.
        final View layout = inflater.inflate(_isFullScreen
                ? R.layout.fragment_audio_player_full_screen
                : R.layout.fragment_audio_player, container, false);

        // Consumes every touch on the root so taps do not fall through to views underneath the
        // player.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        _progress = layout.findViewById(R.id.audio_feed_player_progress);
        _playButton = layout.findViewById(R.id.audio_feed_player_button);
        _seekBar = layout.findViewById(R.id.audio_feed_player_seekbar);
        _sliderV5 = layout.findViewById(R.id.audio_feed_player_slider);
        _title = layout.findViewById(R.id.audio_feed_player_title);
        _time = layout.findViewById(R.id.audio_feed_player_time);
        _favoriteButton = layout.findViewById(R.id.audio_feed_player_favorite_button);
        _shareButton = layout.findViewById(R.id.audio_feed_player_share_button);
        _autoplayButton = layout.findViewById(R.id.audio_feed_player_autoplay_button);
        _autoplayButtonV5 = layout.findViewById(R.id.audio_feed_player_autoplay_button_v5);
        _downloadButton = layout.findViewById(R.id.audio_feed_player_download_button);
        _downloadButtonV5 = layout.findViewById(R.id.audio_feed_player_download_button_v5);
        _downloadProgressContainer = layout.findViewById(R.id.audio_feed_player_dowload_progress_container);
        _playerTop = layout.findViewById(R.id.audio_feed_player_top);
        _playerBottom = layout.findViewById(R.id.audio_feed_player_bottom);
        _speedButton = layout.findViewById(R.id.audio_feed_player_speed_button);
        _rewindButton = layout.findViewById(R.id.audio_feed_player_rewind_button);
        _forwardButton = layout.findViewById(R.id.audio_feed_player_forward_button);
        _featureTitle = layout.findViewById(R.id.audio_feed_player_feature_title);
        _subtitle = layout.findViewById(R.id.audio_feed_player_subtitle);
        _date = layout.findViewById(R.id.audio_feed_player_date);
        _author = layout.findViewById(R.id.audio_feed_player_author);
        _image = layout.findViewById(R.id.audio_feed_player_image);
        _overlay = layout.findViewById(R.id.audio_feed_player_overlay);
        _previousButton = layout.findViewById(R.id.audio_feed_player_previous_button);
        _nextButton = layout.findViewById(R.id.audio_feed_player_next_button);
        _remainingTime = layout.findViewById(R.id.audio_feed_player_time_remaining);

        // Missing feature colors fall back to black foreground on white background.
        final FeatureColors colors = _feature._colors;
        final Integer foreground = colors._foreground;
        final int fg = foreground == null ? Color.BLACK : foreground;
        final Integer background = colors._background;
        final int bg = background == null ? Color.WHITE : background;

        layout.setBackgroundColor(bg);
        _title.setTextColor(fg);
        _time.setTextColor(fg);

        _playButton.setColors(colors);

        if (_feature._hasFavorite) {
            _favoriteButton.setColors(colors);
        } else {
            _favoriteButton.setVisibility(View.INVISIBLE);
        }

        if (_feature._hasShare) {
            _shareButton.setColors(colors);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }

        if (_seekBar != null) {
            _seekBar.setOnSeekBarChangeListener(this);
            // The seek bar and slider both work in per-mille of the duration, 0 to 1000, which
            // updateTime, onProgressChanged, onValueChange and formatTime all assume.
            _seekBar.setMax(1000);
            _seekBar.getThumb().setColorFilter(fg, PorterDuff.Mode.MULTIPLY);
            _seekBar.getProgressDrawable().setColorFilter(fg, PorterDuff.Mode.MULTIPLY);
        }

        if (_sliderV5 != null) {
            _sliderV5.addOnChangeListener(this);
            _sliderV5.setValueTo(1000);
            _sliderV5.setLabelFormatter(this::formatTime);
            final ColorStateList tint = ColorStateList.valueOf(fg);
            // The halo and inactive track use the foreground color with its alpha component
            // replaced, giving a translucent version of the same color.
            final ColorStateList halo = ColorStateList.valueOf(ColorUtils.setAlphaComponent(fg, 0x3d));
            _sliderV5.setThumbTintList(tint);
            _sliderV5.setHaloTintList(halo);
            _sliderV5.setTrackActiveTintList(tint);
            _sliderV5.setTrackInactiveTintList(halo);
        }

        if (_speedButton != null) {
            _speedButton.setTextColor(colors._buttonBackground);
            // The button shows the speed a tap will switch to: half-speed text while at speed 2,
            // double-speed text at speed 1.
            _speedButton.setText(_playbackSpeed > 1 ? R.string.audio_feed_half_speed : R.string.audio_feed_double_speed);
        }

        if (_rewindButton != null) {
            // Only 15, 30 and 60 have icons; any other skip value shows the 15 icon, while the
            // seek itself still uses the real _rewindSkip seconds.
            switch (_feature._rewindSkip) {
                default:
                case 15:
                    _rewindButton.setImageResource(R.drawable.ic_player_rewind15);
                    break;
                case 30:
                    _rewindButton.setImageResource(R.drawable.ic_player_rewind30);
                    break;
                case 60:
                    _rewindButton.setImageResource(R.drawable.ic_player_rewind60);
                    break;
            }
            _rewindButton.setColors(colors);
        }

        if (_forwardButton != null) {
            // Same icon choice as rewind: values other than 30 and 60 show the 15 icon, but the
            // click handler seeks by the real _forwardSkip.
            switch (_feature._forwardSkip) {
                default:
                case 15:
                    _forwardButton.setImageResource(R.drawable.ic_player_forward15);
                    break;
                case 30:
                    _forwardButton.setImageResource(R.drawable.ic_player_forward30);
                    break;
                case 60:
                    _forwardButton.setImageResource(R.drawable.ic_player_forward60);
                    break;
            }
            _forwardButton.setColors(colors);
        }

        final ColorStateList buttonText = colors._buttonText;

        if (_autoplayButton != null) {
            _autoplayButton.setTextColor(buttonText);
            _autoplayButton.setBackground(colors.getButtonBackgroundDrawable());
        }

        if (_autoplayButtonV5 != null) {
            _autoplayButtonV5.setColors(colors);
        }

        // Run after the autoplay buttons are found so their selected state matches the loaded
        // preference; it also pushes the value to audioManager.
        setAutoplay(_autoplay);

        if (_downloadButton != null) {
            if (_feature._hasDownload) {
                _downloadButton.setTextColor(buttonText);
                _downloadButton.setBackground(colors.getButtonBackgroundDrawable());
            } else {
                // Hide the second child of the button row
                //noinspection ConstantConditions
                ((ViewGroup) _autoplayButton.getParent()).getChildAt(1).setVisibility(View.GONE);
            }
        }

        // Download button
        if (_downloadButtonV5 != null) {
            if (_feature._hasDownload) {
                _downloadButtonV5.setColors(colors);
            } else {
                // In full screen the button keeps its space so the control row does not shift; in
                // the compact layout it is removed from layout.
                _downloadButtonV5.setVisibility(_isFullScreen ? View.INVISIBLE : View.GONE);
            }
        }

        // Progress controller
        _downloadProgressController = new ProgressRingController(_downloadProgressContainer, R.id.progress, R.id.label);
        _downloadProgressController._progressBar.setMax(100);
        _downloadProgressController._label.setTextColor(fg);
        _downloadProgressController.setProgressColors(buttonText.getDefaultColor(), colors._buttonDisabled);
        _downloadProgressController._onClickListener = this;

        if (_isFullScreen) {
            if (_featureTitle != null) {
                _featureTitle.setTextColor(fg);
                _featureTitle.setText(_feature._name);
            }
            // In full screen each metadata view shows only when the feature's tag exists and is
            // marked isInContent; otherwise it is hidden.
            if (_feature._titleTag == null || !_feature._titleTag.isInContent) {
                _title.setVisibility(View.GONE);
            }
            if (_subtitle != null) {
                if (_feature._subtitleTag == null || !_feature._subtitleTag.isInContent) {
                    _subtitle.setVisibility(View.GONE);
                } else {
                    _subtitle.setTextColor(fg);
                }
            }
            if (_date != null) {
                if (_feature._dateTag == null || !_feature._dateTag.isInContent) {
                    _date.setVisibility(View.GONE);
                } else {
                    // The date format comes from the feature's date tag; selectItem fills the date
                    // only when this format exists.
                    _dateFormat = new SimpleDateFormat(_feature._dateTag.outputFormat, Locale.getDefault());
                    _date.setTextColor(fg);
                }
            }
            if (_author != null) {
                if (_feature._authorTag == null || !_feature._authorTag.isInContent) {
                    _author.setVisibility(View.GONE);
                } else {
                    _author.setTextColor(fg);
                }
            }

            if (_image != null) {
                _image.setScaleType(_feature._isImageScaleFill
                        ? ImageView.ScaleType.CENTER_CROP
                        : ImageView.ScaleType.CENTER_INSIDE);
            }
            if (_overlay != null) {
                _overlay.getDrawable().setColorFilter(bg, PorterDuff.Mode.MULTIPLY);
            }
            if (_previousButton != null) {
                _previousButton.setColors(colors);
            }
            if (_nextButton != null) {
                _nextButton.setColors(colors);
            }
            if (_remainingTime != null) {
                _remainingTime.setTextColor(fg);
            }
        } else {
            final Integer normal = colors._buttonNormal;
            final int buttonNormal = normal == null ? Color.BLACK : normal;
            if (_playerTop != null) {
                _playerTop.setBackgroundColor(buttonNormal);
            }
            if (_playerBottom != null) {
                _playerBottom.setBackgroundColor(buttonNormal);
            }
        }

        if (_playButton != null) {
            _playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A user tap passes preroll true, so a pre-roll ad may run before the first
                    // play of an item.
                    onPlayClick( true);
                }
            });
        }
        if (_previousButton != null) {
            _previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Previous from index 0 asks for -1, and selectItem turns any out-of-range
                    // index into 0; in full screen the button is disabled at the first item.
                    selectItem(_feedItemsViewModel.selectedIndex - 1, true);
                }
            });
        }
        if (_nextButton != null) {
            _nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Next past the last item wraps to index 0 through selectItem's range check;
                    // in full screen the button is disabled at the last item.
                    selectItem(_feedItemsViewModel.selectedIndex + 1, true);
                }
            });
        }
        if (_autoplayButton != null) {
            _autoplayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new value is broadcast after it is stored, so when this fragment's own
                    // receiver gets it the value already matches and no second preference write
                    // happens.
                    setAutoplay(!_autoplay);

                    // Notify others
                    AppSettingsCommon.broadcastSettingChange(getActivity(),
                            AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _autoplay);
                }
            });
        }
        if (_autoplayButtonV5 != null) {
            _autoplayButtonV5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAutoplay(!_autoplay);

                    // Notify others
                    AppSettingsCommon.broadcastSettingChange(getActivity(),
                            AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _autoplay);
                }
            });
        }

        if (_downloadButton != null) {
            // One button both downloads and deletes: with no download record it starts one,
            // otherwise it asks to delete.
            _downloadButton.setOnClickListener(v -> {
                if (_download == null) {
                    doDownload();
                } else {
                    deleteDownload();
                }
            });
        }

        if (_downloadButtonV5 != null) {
            _downloadButtonV5.setOnClickListener(v -> {
                if (_download == null) {
                    doDownload();
                } else {
                    deleteDownload();
                }
            });
        }

        if (_favoriteButton != null) {
            _favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's selected state is the source of truth for the toggle; the
                    // change receiver resets it from FavoriteManager when favorites change
                    // elsewhere.
                    if (view.isSelected()) {
                        _favoriteManager.removeFavorite(_item);
                        view.setSelected(false);
                    } else {
                        _favoriteManager.addFavorite(_item);
                        view.setSelected(true);
                    }
                }
            });
        }
        if (_shareButton != null) {
            _shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _shareProvider.shareItem(_item);
                }
            });
        }

        if (_speedButton != null) {
            _speedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between exactly 1 and 2, applies the speed at once and saves it so
                    // the next playPodcast uses it.
                    if (_playbackSpeed > 1) {
                        if (_speedButton != null) {
                            _speedButton.setText(R.string.audio_feed_double_speed);
                        }
                        _playbackSpeed = 1;
                    } else {
                        if (_speedButton != null) {
                            _speedButton.setText(R.string.audio_feed_half_speed);
                        }
                        _playbackSpeed = 2;
                    }
                    audioManager.setPlaybackSpeed(_playbackSpeed);

                    if (_sharedPreferences != null) {
                        _sharedPreferences.edit().putFloat("com.quavaren.wallaby.PODCAST_SPEED", _playbackSpeed).apply();
                    }
                }
            });
        }
        if (_rewindButton != null) {
            _rewindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final long position = audioManager.getPosition();
                    // Skip seconds are converted to milliseconds and clamped at 0; at position
                    // 10000 with a 15 second skip the target is max(0, 10000 - 15000) = 0.
                    audioManager.seekTo(Math.max(0, position - (_feature._rewindSkip * 1000L)));
                }
            });
        }
        if (_forwardButton != null) {
            _forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final long duration = audioManager.duration;
                    final long position = audioManager.getPosition();
                    // Clamped to the known duration; at position 590000 of 600000 with a 30 second
                    // skip the target is min(600000, 620000) = 600000.
                    audioManager.seekTo(Math.min(duration, position + (_feature._forwardSkip * 1000L)));
                }
            });
        }

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the download manager's context and stops the one-second updater, so neither
        // keeps running after the fragment is gone.
        _downloadManager.clean();
        _downloadManager._context = null;
        _handler.removeCallbacks(_playerUpdater);

        if (instreamaticUtil != null) {
            instreamaticUtil.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        // Views are dropped here but the fragment may live on; methods that can run without a
        // view, such as showStopped, check for null.
        super.onDestroyView();
        // Avoid leaking
        _progress = null;
        _playButton = null;
        _seekBar = null;
        _sliderV5 = null;
        _title = null;
        _time = null;
        _favoriteButton = null;
        _shareButton = null;
        _autoplayButton = null;
        _autoplayButtonV5 = null;
        _downloadButton = null;
        _downloadButtonV5 = null;
        _downloadProgressContainer = null;
        _playerTop = null;
        _playerBottom = null;
        _speedButton = null;
        _rewindButton = null;
        _forwardButton = null;
        _featureTitle = null;
        _subtitle = null;
        _date = null;
        _author = null;
        _image = null;
        _overlay = null;
        _previousButton = null;
        _nextButton = null;
        _remainingTime = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the feature and layout flag are saved; items and index are restored from the
        // ViewModel, or from arguments when it is empty.
        outState.putParcelable(ARG_RSS_FEATURE, _feature);
        outState.putBoolean(ARG_FULL_SCREEN, _isFullScreen);
    }

    @Override
    public void onStart() {
        super.onStart();

        final Context context = getActivity();
        if (context != null) {
            // The download service is bound only for features that allow downloads; onStop unbinds
            // only if the connection completed and set _downloadService.
            if (_feature._hasDownload) {
                final Intent intent = new Intent(context, DownloadService.class);
                context.bindService(intent, _downloadServiceConnection, Context.BIND_AUTO_CREATE);
            }

            final IntentFilter filter = new IntentFilter();
            if (_feature._hasFavorite) {
                filter.addAction(FavoriteManager.getIntentActionForId(_feature._id));
            }
            if (_feature._hasDownload) {
                filter.addAction("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED");
            }
            // The change receiver is registered only when at least one action was added, matching
            // the two feature flags that decide its actions.
            if (filter.countActions() > 0) {
                LocalBroadcastManager.getInstance(context).registerReceiver(_changeReceiver, filter);
            }

            AppSettingsCommon.registerSettingChangeReceiverForSetting(context,
                    AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _settingChangedReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        final Context context = getActivity();
        if (context != null) {
            if (_downloadService != null) {
                // Removes this listener before unbinding so the service stops calling a fragment
                // that is no longer visible.
                _downloadService._listeners.remove(this);

                context.unbindService(_downloadServiceConnection);

                _downloadService = null;
            }

            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            broadcastManager.unregisterReceiver(_changeReceiver);
            broadcastManager.unregisterReceiver(_settingChangedReceiver);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, and only after media has started. Progress is per-mille of
        // duration: with duration 600000 ms and progress 250, the seek target is 600000 * 250 /
        // 1000 = 150000 ms.
        if (fromUser && _isMediaInitialized) {
            audioManager.seekTo(audioManager.duration * progress / 1000L);
            updateTime();
        }
    }

    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        if (fromUser && _isMediaInitialized) {
            // Same mapping as the seek bar; the float value is truncated to a whole per-mille step
            // before multiplying by the duration.
            audioManager.seekTo(audioManager.duration * (long) value / 1000L);
            updateTime();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onFileDownloadStarted(String filename) {
        Log.d(TAG, "onFileDownloadStarted: " + filename);

        // Records the file as active even when it belongs to another item, so selectItem can later
        // show progress for that item.
        _activeDownloads.add(filename);

        // Picks up a download started just now for the current item; the progress ring appears
        // only when the started file is this item's download.
        if (_download == null) {
            _download = _downloadManager.getDownload(_item);
        }
        if (_download != null && _download.fileName != null && _download.fileName.equals(filename)) {
            updatePlayerDownloadProgress(_download, true);
        }
    }

    @Override
    public void onFileProgressUpdate(int percent, String filename) {
        Log.d(TAG, "onFileProgressUpdate: " + filename + " " + percent + "%");

        // Progress for other files is ignored; for the current item the percent is also stored on
        // the download record so a later redraw shows the same value.
        if (_download != null && _download.fileName != null && _download.fileName.equals(filename)) {
            _download.percent = percent;
            _downloadProgressController._progressBar.setProgress(percent);
            _downloadProgressController.updateLabel(percent);
        }
    }

    @Override
    public void onFileDownloadComplete(String filename) {
        Log.d(TAG, "onFileDownloadComplete: " + filename);

        _activeDownloads.remove(filename);

        // After completion the matching record switches the button to its downloaded state.
        if (_download == null) {
            _download = _downloadManager.getDownload(_item);
        }
        if (_download != null && _download.fileName != null && _download.fileName.equals(filename)) {
            updatePlayerDownloadProgress(_download, false);
        }
    }

    @Override
    public void onFileDownloadCanceled(String filename) {
        Log.d(TAG, "onFileDownloadCanceled: " + filename);

        _activeDownloads.remove(filename);
        // A canceled download leaves no record, so the button returns to its plain download state.
        if (_download != null && _download.fileName != null && _download.fileName.equals(filename)) {
            _download = null;
            updatePlayerDownloadProgress(null, false);
        }
    }

    @Override
    public void onInstreamaticComplete(boolean success) {
        Log.d(TAG, "onInstreamaticComplete success 2 = " + success);
        // Called when the ad finishes, whether it succeeded or not, and passes preroll false so
        // the ad is not started again before the episode.
        onPlayClick(false);
    }

    @Override
    public void onClick(ProgressRingController controller) {
        //cancel download
        final DownloadManager.Download download = _download;
        if (download != null) {
            final String message = getString(R.string.audio_feed_item_view_download_cancel_message);
            final AlertDialogFragment dialog = AlertDialogFragment.newInstance(download.episodeName, message, true);
            dialog._listener = new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton() {
                    if (_downloadService != null) {
                        final String fileName = download.fileName;
                        final Hashtable<String, Boolean> canceled = _downloadService._canceled;
                        // A cancel flag is set only for a file name the service already tracks in
                        // _canceled; either way the local download is deleted.
                        if (canceled.containsKey(fileName)) {
                            canceled.put(fileName, Boolean.TRUE);
                        }
                    }
                    _downloadManager.deleteDownload(download.fileName);
                    // Clears the view only if the current download is still the one the dialog was
                    // opened for.
                    if (_download == download) {
                        _download = null;
                        updatePlayerDownloadProgress(null, false);
                    }
                }

                @Override
                public void onAlertDialogNeutralButton(AlertDialogFragment fragment) {
                    fragment.dismiss();
                }

                @Override
                public void onAlertDialogNegativeButton() {
                    // unused
                }
            };
            dialog.show(getChildFragmentManager(), "alert");
        }
    }

    public void doDownload() {
        final DialogFragment errorDialog;
        // Checks run in order: network, then storage, then creating the download; the first
        // failure picks the error dialog.
        if (!_downloadManager.isNetworkConnected()) {
            // show network not connected
            errorDialog = AlertDialogFragment.newInstance(0, R.string.audio_feed_item_view_download_no_network, false);
        } else if (!_downloadManager.isStorageAvailable()) {
            // show storage not available
            errorDialog = AlertDialogFragment.newInstance(0, R.string.audio_feed_item_view_download_storage_unmounted, false);
        } else if ((_download = _downloadManager.newDownload(_feature, _item, _eventTracker)) == null) {
            // show failure
            errorDialog = AlertDialogFragment.newInstance(0, R.string.audio_feed_item_view_download_failed, false);
        } else {
            errorDialog = null;
        }

        if (errorDialog != null) {
            errorDialog.show(getChildFragmentManager(), "alert");
        }
    }

    public void deleteDownload() {
        // Kept in a local so the confirmation acts on the download that was current when it
        // opened.
        final DownloadManager.Download download  = _download;

        if (download == null) {
            return;
        }

        final String message = getString(R.string.audio_feed_item_view_download_delete_message);
        final AlertDialogFragment dialog = AlertDialogFragment.newInstance(download.episodeName, message, true);
        dialog._listener = new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton() {
                _downloadManager.deleteDownload(download.fileName);
                // Only resets the button state if the user is still on the item whose download was
                // deleted.
                if (_download == download) {
                    _download = null;
                    updatePlayerDownloadProgress(null, false);
                }
            }

            @Override
            public void onAlertDialogNeutralButton(AlertDialogFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onAlertDialogNegativeButton() {
                // unused
            }
        };
        dialog.show(getChildFragmentManager(), "alert");
    }

    public void onPlayClick(boolean preroll) {
        Log.d(TAG, "onPlayClick 1");
        if (_item == null) {
            return;
        }
        Log.d(TAG, "onPlayClick 2");

        // A selected play button means playing, so the tap stops. Otherwise an uninitialized item
        // is started fresh, and an initialized one is resumed.
        if (_playButton.isSelected()) {
            audioManager.stop();
        } else if (!_isMediaInitialized) {
            Log.d(TAG, "onPlayClick 3");
            // Without an ad helper, or with preroll false, playback starts at once.
            if (preroll && instreamaticUtil != null) {
                doPreRoll();
            } else {
                _isMediaInitialized = true;

                // Resume from the last position updateTime saw; the seek happens when the
                // STATE_PLAYING callback arrives.
                _restartPosition = _lastPosition;

                audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                audioManager.setPlaybackSpeed(_playbackSpeed);
                Log.d(TAG, "onPlayClick 4");
            }
        } else {
            Log.d(TAG, "onPlayClick 5");
            audioManager.play();
        }
    }

    public void doPreRoll() {

        // With no ad settings or helper, falls straight through to normal playback.
        if (instreamaticSettings == null || instreamaticUtil == null) {
            onPlayClick(false);
            return;
        }

        Log.d(TAG, "doPreRoll");

        final int limit = instreamaticSettings.limit;

        // 0 plays the ad every time, -1 only the first time, a positive limit at most once per that many minutes
        if (limit != 0 && (limit != -1 || instreamaticLastPlayed != 0)
                && (limit <= 0 || System.currentTimeMillis() - instreamaticLastPlayed <= limit * 60000L)) {
            onPlayClick(false);
            return;
        }

        // The time is stored before the ad starts; playback of the episode follows in
        // onInstreamaticComplete.
        instreamaticLastPlayed = System.currentTimeMillis();
        instreamaticUtil.playAd();
    }

    public void selectItem(int index, boolean checkPlayLimit) {
        final int count = _feedItemsViewModel.items.size();
        // An empty list selects nothing and leaves the views unchanged.
        if (count == 0) {
            return;
        }

        // Sanity check
        if (index >= count || index < 0) {
            index = 0;
        }
        final int finalIndex = index;

        if (_scrollerFragment != null) {
            _scrollerFragment.onSelectedItemChanged(index);
        }

        _feedItemsViewModel.selectedIndex = index;
        _item = _feedItemsViewModel.items.get(index);
        // A download that is still in _activeDownloads shows the progress ring; a finished one
        // shows the downloaded state.
        _download = _downloadManager.getDownload(_item);
        boolean isDownloading = _download != null && _activeDownloads.contains(_download.fileName);

        Log.d(TAG, "playing: " + (_download == null || isDownloading ? _item.getMediaLink() : _download.filePath));

        final boolean isHtmlTitle = _feature._titleTag != null && _feature._titleTag.isHtml;
        // The plain text of an HTML title is kept for the now-playing broadcast, while the view
        // gets the styled text.
        final String title = isHtmlTitle ? Html.fromHtml(_item._title).toString() : _item._title;
        _title.setText(isHtmlTitle ? Html.fromHtml(_item._title) : title);
        _time.setText(R.string.audio_feed_zero_time);

        if (_seekBar != null) {
            _seekBar.setProgress(0);
        }
        if (_sliderV5 != null) {
            _sliderV5.setValue(0);
        }

        // Clearing the saved position makes the next fresh start of this item begin at 0 rather
        // than where the previous item stopped.
        _lastPosition = 0;

        _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));

        updatePlayerDownloadProgress(_download, isDownloading);

        if (_isFullScreen) {
            if (_subtitle != null) {
                _subtitle.setText(_feature._subtitleTag != null && _feature._subtitleTag.isHtml ? Html.fromHtml(_item._subtitle) : _item._subtitle);
            }
            if (_date != null && _dateFormat != null) {
                _date.setText(_item.getDateString(_dateFormat));
            }
            if (_author != null) {
                _author.setText(_feature._authorTag != null && _feature._authorTag.isHtml ? Html.fromHtml(_item._author) : _item._author);
            }
            if (_remainingTime != null) {
                _remainingTime.setText(R.string.audio_feed_zero_time);
            }
            if (_image != null) {
                _image.setImageUrl(_item._imageLink, _volleyProvider.getImageLoader());
            }
            if (_previousButton != null) {
                _previousButton.setEnabled(index > 0);
            }
            if (_nextButton != null) {
                _nextButton.setEnabled(index < count - 1);
            }

            // The full-screen broadcast carries arguments that recreate this fragment in full
            // screen on the same index with play on create set.
            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(),
                    _feature, AudioFeedPlayerFragment.class.getName(),
                    makeArguments(_feature, _feedItemsViewModel.items, index, true, true),
                    title, title, null);
        } else {
            // The compact broadcast points at the feed list fragment instead, with the selected
            // index and a flag that it is not in the scroller.
            final Bundle args = new Bundle(3);
            args.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
            args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
            args.putInt("com.quavaren.wallaby.SELECTED_INDEX", index);
            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(),
                    _feature, AudioRssFeedFragment.class.getName(),
                    args,
                    title, title, null);
        }

        // Selections made by the audio manager or the restore path stop here, so only explicit
        // plays go through the play limit and start playback.
        if (!checkPlayLimit) {
            return;
        }

        final PlayLimitPrompt prompt;
        // With no registration client or an already accepted prompt, the check is skipped and
        // playback proceeds.
        if (!checkedPlayLimit && registrationClient != null) {
            prompt = registrationClient.checkAndIncrementPlay(true);
        } else {
            prompt = null;
        }

        if (prompt == null) {
            checkedPlayLimit = false;
            // With an ad helper, the item is reset to not started so that doPreRoll and then
            // onPlayClick start it from scratch.
            if (instreamaticUtil != null) {
                _isMediaInitialized = false;
                showStopped();
                doPreRoll();
            } else {
                _isMediaInitialized = true;

                audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                audioManager.setPlaybackSpeed(_playbackSpeed);
            }
        } else {
            // When the prompt allows play, every dialog outcome except the neutral button calls
            // selectItem again; since the flag is now true, that call skips the check and plays
            // without counting the play twice.
            checkedPlayLimit = prompt.isPlayAllowed;
            final String signUpButton = prompt.signUpButton;
            final String skipButton = prompt.skipButton;
            final AlertDialogFragment fragment = AlertDialogFragment.newInstance(prompt.message, signUpButton, skipButton);
            fragment._listener = new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton() {
                    if (prompt.isPlayAllowed) {
                        selectItem(finalIndex, true);
                    }

                    // The sign-up button also opens the registration feature when the context
                    // supports it.
                    if (getContext() instanceof FeatureSupportInterface) {
                        registrationClient.feature.onSelected(getContext(), (FeatureSupportInterface) getContext());
                    }
                }

                @Override
                public void onAlertDialogNeutralButton(AlertDialogFragment fragment) {
                    fragment.dismiss();
                }

                @Override
                public void onAlertDialogNegativeButton() {
                    if (prompt.isPlayAllowed) {
                        selectItem(finalIndex, true);
                    }
                }
            };
            fragment._cancelListener = new AlertDialogFragment.AlertDialogFragmentCancelListener() {
                @Override
                public void onCancelled() {
                    if (prompt.isPlayAllowed) {
                        selectItem(finalIndex, true);
                    }
                }
            };
            fragment.show(getChildFragmentManager(), "alert");
        }
    }

    public void updatePlayerDownloadProgress(DownloadManager.Download download, boolean isDownloading) {
        if (isDownloading) {
            if (_downloadButton != null) {
                _downloadButton.setEnabled(false);
                _downloadButton.setText("");
            }
            if (_downloadButtonV5 != null) {
                _downloadButtonV5.setVisibility(View.INVISIBLE);
            }
            _downloadProgressController._container.setVisibility(View.VISIBLE);
            // A negative percent is shown as 0, so a record that has not reported progress yet
            // draws an empty ring.
            final int percent = Math.max(0, download.percent);
            _downloadProgressController._progressBar.setProgress(percent);
            _downloadProgressController.updateLabel(percent);
        } else {
            if (_downloadButton != null) {
                _downloadButton.setEnabled(true);
                // Outside a running download, the label and selection reflect only whether a
                // record exists: null means not downloaded.
                _downloadButton.setText(download == null ? R.string.audio_feed_item_view_download : R.string.audio_feed_item_view_downloaded);
            }
            if (_downloadButtonV5 != null) {
                _downloadButtonV5.setVisibility(View.VISIBLE);
                _downloadButtonV5.setSelected(download != null);
            }
            _downloadProgressController._container.setVisibility(View.INVISIBLE);
        }
    }

    public void setAutoplay(boolean autoplay) {
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(autoplay);
        }
        if (_autoplayButtonV5 != null) {
            _autoplayButtonV5.setSelected(autoplay);
        }
        // Always pushed to the audio manager and the buttons, but written to preferences only when
        // the value actually changes.
        audioManager.autoPlay = autoplay;
        if (autoplay != _autoplay) {
            _autoplay = autoplay;

            if (_sharedPreferences != null) {
                _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", autoplay).apply();
            }
        }
    }

    /**
     * Label for the slider thumb: per-mille value 500 of a 600000 ms track is formatted as 300000
     * ms.
     */
    private String formatTime(float value) {
        return Formats.formatTime(audioManager.duration * (long) value / 1000L);
    }

    public void updateTime() {
        // Nothing to update when neither progress control exists in the layout.
        if (_seekBar == null && _sliderV5 == null) {
            return;
        }

        final long position = audioManager.getPosition();
        _lastPosition = position;
        final long duration = audioManager.duration;

        // With no known duration the progress and elapsed time are left alone, while the remaining
        // time is clamped and shows 0. Example: position 150000 of 600000 gives per-mille 250 and
        // remaining 450000 ms.
        if (duration > 0) {
            final long pos = position * 1000 / duration;
            if (_seekBar != null) {
                _seekBar.setProgress((int) pos);
            }
            if (_sliderV5 != null) {
                _sliderV5.setValue(pos);
            }
            _time.setText(Formats.formatTime(position));
        }

        if (_remainingTime != null) {
            _remainingTime.setText(Formats.formatTime(Math.max(duration - position, 0)));
        }
    }

    public void showPlaying(boolean isBuffering) {
        _playButton.setSelected(true);

        // Buffering only shows the spinner; the updater is restarted only when real playback is
        // reported, so the time does not advance while loading.
        if (isBuffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.removeCallbacks(_playerUpdater);
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    public void showStopped() {
        // Stops the once-per-second updater so paused or stopped views keep their last position.
        _handler.removeCallbacks(_playerUpdater);
        if (_playButton != null) {
            _playButton.setSelected(false);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the list and selection across configuration changes; the fragment writes both, and
     * selectItem expects items to be non-null.
     */
    public static class FeedItemsViewModel extends ViewModel {
        public ArrayList<FeedItem> items;
        public int selectedIndex;
    }
}
