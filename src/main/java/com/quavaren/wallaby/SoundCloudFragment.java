/*
 * Shows a SoundCloud track list loaded through Volley, with a mini player bar that drives playback
 * through an AudioManager and follows its callbacks. onAttach reads the feature arguments, builds
 * the track list URL, loads a stored OAuth token and the autoplay setting, and creates the
 * AudioManager. onCreateView builds the list and player views unless the fragment runs inside a
 * scroller, and onActivityCreated creates the adapter and starts the first load. onResponse fills
 * the adapter and then either shows the list or hands the adapter to the ready listener. Choosing
 * a track sets _track, reveals the player and may start playback, and playback callbacks plus a
 * repeating runnable keep the button, spinner, seek bar and remaining time in step. Favoriting
 * uses the stored token, refreshes it, or runs a web sign-in whose result returns through
 * onActivityResult and retries the pending track.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SoundCloudToken;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.SoundCloud;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.SoundCloudUtil;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.util.Formats;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudFragment
		extends ListWithProgressFragment
		implements
		SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener,
		SeekBar.OnSeekBarChangeListener,
		Response.Listener<List<SoundCloudTrack>>,
		Response.ErrorListener,
		ListFeatureInterface {
	private static final String TAG = "SoundCloudFragment";
	/**
	 * Shared formatter for row dates: two-digit day, short month name and two-digit year in the
	 * device locale. It is used from getView.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yy", Locale.getDefault());

	/**
	 * Built once in onAttach from the feature's permalink and client id, and reused by every
	 * update call.
	 */
	private String _trackListUrl;
	/**
	 * When true, onCreateView returns no views and every view-updating method returns early;
	 * loaded tracks go to the ready listener instead.
	 */
	private boolean _isInScroller;
	/**
	 * True only inside a scroller with a negative limit, and then onResponse keeps just the first
	 * track.
	 */
	private boolean _isSingleViewMode;
	/**
	 * The request currently in flight. update sends a new one only when this is null or has
	 * already delivered, and onStop and onErrorResponse clear it.
	 */
	private SoundCloudTrack.SoundCloudTrackListRequest _trackRequest;
	private SoundCloud _feature;
	private TrackAdapter _adapter;

	/**
	 * Mirrors the AUDIO_AUTO_PLAY value in the "settings" preferences and is pushed into
	 * audioManager.autoPlay.
	 */
	private boolean _autoplay;
	private SharedPreferences _mainSharedPreferences;

	private SwipeRefreshLayout _swipeRefreshLayout;
	private TextView _info;
	private SeekBar _seekBar;
	private ColorableImageButton _playButton;
	private TextView _title;
	private TextView _time;
	private View _progress;
	private Button _autoplayButton;
	private View _playerView;
	/**
	 * Track shown in the mini player; stays null until selectTrack picks one, and the player
	 * buttons do nothing while it is null.
	 */
	private SoundCloudTrack _track;

	/**
	 * Whether the AudioManager already holds _track. It decides between playSoundCloud and play on
	 * the first press, and it gates user seeks.
	 */
	private boolean _isMediaInitialized = false;

	/**
	 * Runs on the main looper, so the updater touches views on the UI thread.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * Ticks once a second while playing; showPlaying starts it, and showStopped and onStop remove
	 * it.
	 */
	private final Runnable _playerUpdater = new Runnable() {
		@Override
		public void run() {
			// showPlaying posts this runnable on every playing callback, so any pending copy is
			// removed first to keep a single one-second chain.
			_handler.removeCallbacks(this);
			updateTime();
			_handler.postDelayed(this, 1000);
		}
	};

	// Listener
	private ScrollingContainerFragment _readyListener;

	// Activities
	private FeatureSupportInterface _featureSupport;
	/**
	 * These three come from the host activity and are cast in onAttach.
	 */
	private ShareProvider _shareProvider;
	private VolleyProvider _volleyProvider;

	// AudioManager:
	private AudioManager audioManager;

	// SoundCloud OAuth
	private static final String CLIENT_ID_KEY = "client_id";
	/**
	 * Query keys for the SoundCloud connect URL built in addFavorite.
	 */
	private static final String RESPONSE_TYPE_KEY = "response_type";
	private static final String REDIRECT_URI_KEY = "redirect_uri";
	private static final String DISPLAY_KEY = "display";
	/**
	 * Private preferences file that holds the token as a JSON string under the same
	 * "soundcloudtoken" key.
	 */
	private SharedPreferences _preferences;
	private SoundCloudToken _soundCloudToken;
	/**
	 * Request code for the web sign-in activity, matched in onActivityResult.
	 */
	private static final int RC_GET_OAUTH_CODE = 7372;
	/**
	 * Track whose favorite waits on sign-in. It is kept until a token arrives, and it is cleared
	 * when the sign-in result is not a success.
	 */
	private SoundCloudTrack _sharingTrack;

	public SoundCloudFragment() {
		super(R.layout.fragment_soundcloud);
	}

	/**
	 * Sets a global reference to a listener to be notified when the feature is ready.
	 * @param listener The listener.
	 */
	@Override
	public void setOnListFeatureReadyListener(ScrollingContainerFragment listener) {
		_readyListener = listener;
	}

	/**
	 * Builds the list views, inflates a mini player and inserts it into the root, then wraps the
	 * whole root in a swipe-refresh layout that becomes the fragment's view.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Nullable
	@Override
	public View onCreateView(
			@NonNull final LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		if (_isInScroller) {
			// No views when shown inside a scroller.
			return null;
		}

		// The base class inflates the layout passed to its constructor.
		ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		// Consume touches so they don't reach views below
		view.setOnTouchListener((v, event) -> true);
		FeatureColors colors = _feature.getFeatureColors();
		int foregroundColor = colors.getForegroundColor();

		Resources resources = getResources();
		ListView listView = view.findViewById(android.R.id.list);
		// The divider is drawn in the feature's foreground color with no image.
		listView.setDivider(FeatureColors.createDividerDrawable(resources, foregroundColor, FeatureColors.ImagePosition.NONE));
		listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.separator_height));

		TextView titleView = view.findViewById(R.id.feature_title);
		_info = view.findViewById(R.id.info);
		if (_feature.showTitle()) {
			titleView.setBackgroundColor(colors.getTitleBackgroundColor());
			titleView.setTextColor(colors.getTitleTextColor());
			titleView.setText(_feature.getName());
			// The title sits at the bottom and is aligned either at the start or centered,
			// depending on the feature.
			int alignment = _feature.getTitleAlignStart() ? GravityCompat.START : Gravity.CENTER_HORIZONTAL;
			titleView.setGravity(alignment | Gravity.BOTTOM);
		} else {
			titleView.setVisibility(View.GONE);
		}
		if (_feature.hasSetInfo()) {
			_info.setTextColor(foregroundColor);
		} else {
			_info.setVisibility(View.GONE);
		}

		// The player stays hidden until selectTrack shows it.
		_playerView = inflater.inflate(R.layout.item_player_mini, container, false);
		_playerView.setVisibility(View.GONE);
		_progress = _playerView.findViewById(R.id.progress);

		_playButton = _playerView.findViewById(R.id.play_pause);
		// The selected state means playing, because showPlaying selects the button and showStopped
		// clears it. The first press hands the track and the adapter to the manager, and later
		// presses only resume.
		_playButton.setOnClickListener((View button) -> {
			if (_track != null) {
				if (_playButton.isSelected()) {
					audioManager.stop();
				} else {
					if (!_isMediaInitialized) {
						_isMediaInitialized = true;
						audioManager.playSoundCloud(_feature, _track, _adapter);
					} else {
						audioManager.play();
					}
				}
			}
		});
		_seekBar = _playerView.findViewById(R.id.seekBar);
		_title = _playerView.findViewById(R.id.playing_title_1);
		_time = _playerView.findViewById(R.id.playing_title_time);

		ColorableImageButton soundCloudButton = _playerView.findViewById(R.id.player_soundcloud);
		soundCloudButton.setOnClickListener((View button) -> {
			if (_track != null) {
				showWebsite(_track.getPermalinkUrl());
			}
		});

		ColorableImageButton shareButton = _playerView.findViewById(R.id.player_share);
		shareButton.setOnClickListener((View button) -> {
			if (_track != null) {
				_shareProvider.shareItem(_track);
			}
		});

		_autoplayButton = _playerView.findViewById(R.id.autoplay);

		_autoplayButton.setOnClickListener((View button) -> {
			// Flips the stored value, updates the button and the manager, saves the new value and
			// broadcasts it to the rest of the app.
			boolean autoplay = !_autoplay;
			if (_autoplayButton != null) {
				_autoplayButton.setSelected(autoplay);
			}
			audioManager.autoPlay = autoplay;

			if (autoplay != _autoplay) {
				_autoplay = autoplay;
				if (_mainSharedPreferences != null) {
					_mainSharedPreferences.edit()
							.putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", autoplay)
							.apply();
				}
			}

			AppSettingsCommon.broadcastSettingChange(getActivity(), AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _autoplay);
		});

		View upperDivider = _playerView.findViewById(R.id.upper_divider);
		View lowerDivider = _playerView.findViewById(R.id.lower_divider);

		_title.setTextColor(foregroundColor);
		_time.setTextColor(foregroundColor);

		_playButton.setColors(colors);
		soundCloudButton.setColorFilter(_feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
		if (_feature.hasShare()) {
			shareButton.setColors(colors);
		} else {
			shareButton.setVisibility(View.INVISIBLE);
		}
		_seekBar.setOnSeekBarChangeListener(this);
		// Seek bar progress is in thousandths of the track duration; updateTime and
		// onProgressChanged convert between the two.
		_seekBar.setMax(1000);
		_seekBar.getThumb().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
		_seekBar.getProgressDrawable().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
		int normalButtonColor = colors.getNormalButtonColor();
		upperDivider.setBackgroundColor(normalButtonColor);
		lowerDivider.setBackgroundColor(normalButtonColor);
		_autoplayButton.setTextColor(colors.getButtonTextColor());
		_autoplayButton.setBackground(colors.getButtonBackgroundDrawable());

		// Applies the stored autoplay value to the new button and to the manager when the views
		// are created.
		boolean autoplay = _autoplay;
		if (_autoplayButton != null) {
			_autoplayButton.setSelected(autoplay);
		}
		audioManager.autoPlay = autoplay;

		if (autoplay != _autoplay) {
			_autoplay = autoplay;
			if (_mainSharedPreferences != null) {
				_mainSharedPreferences.edit()
						.putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", autoplay)
						.apply();
			}
		}

		// Hide separator in autoplay button
		((ViewGroup) _autoplayButton.getParent()).getChildAt(1).setVisibility(View.GONE);

		// Index for the player. BOTTOM appends it after the last child; any other type places it
		// before the last child. With three children, that gives index 3 or index 2.
		int pos = _feature.getPlayerType() == SoundCloud.PlayerType.BOTTOM
				? view.getChildCount()
				: view.getChildCount() - 1;
		view.addView(
				_playerView,
				pos,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Root view is a SwipeRefreshLayout
		_swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
		//noinspection DataFlowIssue
		_swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// This is only necessary if we added extra views to view programmatically
		_swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Pulling down calls onRefresh, which reloads without the full progress overlay.
		_swipeRefreshLayout.setOnRefreshListener(this);
		_swipeRefreshLayout.setBackgroundColor(colors.getBackgroundColor());
		// Spinner colors cycle through the header, selected, pressed and foreground colors.
		_swipeRefreshLayout.setColorSchemeColors(colors.getHeaderColor(), colors.getSelectedButtonColor(), colors.getPressedButtonColor(), foregroundColor);

		return _swipeRefreshLayout;
	}

	/**
	 * The adapter is created here because its constructor needs a context and string resources;
	 * update(true) then hides the list behind progress and starts the first load.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_adapter = new TrackAdapter();
		setListAdapter(_adapter);

		String hint = getString(R.string.empty_list);
		SpannableString hintSpan = RichTextUtils.stringWithColor(_feature.getFeatureColors().getForegroundColor(), hint);
		TextView emptyView = _emptyText;
		if (emptyView != null) {
			emptyView.setText(hintSpan);
		}

		update(true);
	}

	/**
	 * Order matters: the host casts come first, then the arguments, the URL, the token, the
	 * autoplay setting and the AudioManager. It throws if the host lacks an interface or the
	 * arguments lack the feature.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		try {
			_shareProvider = (ShareProvider) context;
			_volleyProvider = (VolleyProvider) context;
			_featureSupport = (FeatureSupportInterface) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement ShareProvider, VolleyProvider, and FeatureSupportInterface");
		}

		Bundle args = getArguments();
		if (args == null) {
			throw new IllegalArgumentException("missing data");
		}
		_isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
		// The feature is required, since almost every method reads its colors, limit or client id.
		if (!((_feature = args.getParcelable("com.quavaren.wallaby.FEATURE")) != null)) {
			throw new RuntimeException("Missing data");
		}
		_trackListUrl = getString(R.string.soundcloud_track_list_uri, _feature.getPermalink(), _feature.getClientId());
		// Example: in a scroller with limit -1, single view mode is on and only one track is kept.
		_isSingleViewMode = _isInScroller && _feature.getLimit() < 0;

		// A stored token is dropped, and its key removed, when it cannot be parsed, has no access
		// token, or expires but has no refresh token.
		_preferences = context.getSharedPreferences("soundcloudtoken", Context.MODE_PRIVATE);
		if (_preferences.contains("soundcloudtoken")) {
			try {
				String jsonString = _preferences.getString("soundcloudtoken", null);
				// A null stored string becomes "", which fails to parse, so the catch leaves the
				// token null and the else branch removes the key.
				JSONObject json = new JSONObject((jsonString != null) ? jsonString : "");
				_soundCloudToken = new SoundCloudToken(json);
			} catch (JSONException e) {
				Log.w(TAG, "Exception parsing SoundCloud token: " + e.getMessage(), e);
			}
			if (_soundCloudToken != null) {
				if (_soundCloudToken.getAccessToken() == null || (_soundCloudToken.getRefreshToken() == null && !_soundCloudToken.isNonExpiring())) {
					_soundCloudToken = null;
					_preferences.edit().remove("soundcloudtoken").apply();
				}
			} else {
				_soundCloudToken = null;
				_preferences.edit().remove("soundcloudtoken").apply();
			}
		}

		_mainSharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		_autoplay = _mainSharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);

		// Overrides the playback callbacks so each one maps onto the player views of this
		// fragment.
		audioManager = new AudioManager((FragmentActivity) context, this, true) {
			@Override
			public void onConnected() {
				// Once connected, the views are synced with whatever the manager is already
				// playing.
				checkMediaStatus();
			}

			@Override
			public void onPlaybackStateChanged(int state) {
				// A state is applied only when the manager's stream is the selected track's
				// stream; a state for any other stream shows the stopped look.
				if (_track != null && _track.getStreamUrl(_feature.getClientId()).equals(audioManager.getStreamUrl())) {
					switch (state) {
						case PlaybackStateCompat.STATE_PLAYING:
							// Playing marks the media as loaded and starts the one-second updater.
							_isMediaInitialized = true;
							showPlaying(false);
							break;

						case PlaybackStateCompat.STATE_FAST_FORWARDING:
						case PlaybackStateCompat.STATE_REWINDING:
						// Transitional states show the spinner but do not start the updater.
						case PlaybackStateCompat.STATE_BUFFERING:
							_isMediaInitialized = true;
							showPlaying(true);
							break;

						case PlaybackStateCompat.STATE_NONE:
						case PlaybackStateCompat.STATE_STOPPED:
						case PlaybackStateCompat.STATE_PAUSED:
						case PlaybackStateCompat.STATE_ERROR:
							showStopped();
							break;

						default:
							break;
					}
				} else {
					showStopped();
				}
			}

			@Override
			public void onMediaIdChanged() {
				// Looks for the listed track whose stream URL matches the new media, skipping null
				// items, and selects it without starting playback. If none matches, the player
				// shows stopped.
				String currentStream = audioManager.getStreamUrl();
				boolean itemFound = false;
				if (currentStream != null && _adapter != null) {
					String clientId = _feature.getClientId();

					int count = _adapter.getCount();
					for (int i = 0; i < count; i++) {
						SoundCloudTrack item = _adapter.getItem(i);
						if (item == null) continue;
						if (currentStream.equals(item.getStreamUrl(clientId))) {
							itemFound = true;
							selectTrack(i, false);
							break;
						}
					}
				}

				if (!itemFound) {
					showStopped();
				}
			}
		};
	}

	// Syncs the player views with the current SoundCloud playback.
	private void checkMediaStatus() {
		// Only SoundCloud media is synced here; other sources leave the views as they are.
		if (audioManager.mediaSource != AudioManager.TYPE_SOUNDCLOUD) {
			return;
		}

		String currentUrl = audioManager.getStreamUrl();
		// When the selected track is the one loaded, the views follow the manager's playing or
		// paused state; otherwise the matching list item is selected.
		if (_track != null && _track.getStreamUrl(_feature.getClientId()).equals(currentUrl)) {
			boolean isPlaying = audioManager.isPlaying();
			if (isPlaying) {
				_isMediaInitialized = true;
				PlaybackStateCompat state = audioManager.getPlaybackState();
				// A null state counts as not buffering; each transitional state in the switch
				// counts as buffering.
				boolean buffering = state != null
						&& switch (state.getState()) {
							case PlaybackStateCompat.STATE_BUFFERING,
									PlaybackStateCompat.STATE_CONNECTING,
									PlaybackStateCompat.STATE_FAST_FORWARDING,
									PlaybackStateCompat.STATE_REWINDING,
									PlaybackStateCompat.STATE_SKIPPING_TO_NEXT,
									PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS,
									PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM -> true;
							default -> false;
						};
				showPlaying(buffering);
			} else {
				// A paused track stays loaded, so the next press resumes and seeks are allowed;
				// time is refreshed once to show the paused position.
				_isMediaInitialized = audioManager.isPaused();
				showStopped();
				if (_isMediaInitialized) {
					updateTime();
				}
			}
		} else if (_adapter != null) {
			// Select the listed track that is currently loaded
			String clientId = _feature.getClientId();

			int count = _adapter.getCount();
			for (int i = 0; i < count; i++) {
				if (currentUrl.equals(_adapter.getItem(i).getStreamUrl(clientId))) {
					selectTrack(i, false);
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// The row buttons carry their track as a tag, set in getView. The SoundCloud button opens
		// the permalink, and any other sender, here the share button, shares the track.
		if (view.getId() == R.id.soundcloud) {
			SoundCloudTrack track = (SoundCloudTrack) view.getTag();
			showWebsite(track.getPermalinkUrl());
		} else {
			SoundCloudTrack track = (SoundCloudTrack) view.getTag();
			_shareProvider.shareItem(track);
		}
	}

	@Override
	public void onRefresh() {
		update(false);
	}

	@Override
	public void onListItemClick(int position) {
		// A tap on a row selects the track and starts playing it.
		selectTrack(position, true);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags on loaded media seek. Example: progress 250 with a 200000 ms duration
		// seeks to 50000 ms.
		if (fromUser && _isMediaInitialized) {
			audioManager.seekTo((int) ((progress * audioManager.getDuration()) / 1000));
			updateTime();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	/**
	 * Stops the updater, then cancels the tracked list request and every queued request tagged
	 * with this fragment, which includes the token and favorite requests.
	 */
	@Override
	public void onStop() {
		super.onStop();
		_handler.removeCallbacks(_playerUpdater);
		if (_trackRequest != null) {
			_trackRequest.cancel();
			_trackRequest = null;
		}
		_volleyProvider.getRequestQueue().cancelAll(this);
	}

	@Override // Response.Listener<List<SoundCloudTrack>>
	public void onResponse(List<SoundCloudTrack> data) {
		TrackAdapter adapter = _adapter;
		adapter.clear();
		if (data != null) {
			int items = _isSingleViewMode ? 1 : Math.abs(_feature.getLimit());
			if (items == 0) {
				// no limit
				adapter.addAll(data);
			} else {
				for (int i = 0; i < data.size() && i < items; i++) {
					adapter.add(data.get(i));
				}
			}
		}

		// Stops the refresh spinner, re-enables swiping that update(true) disabled, and reveals
		// the list, with animation only when resumed.
		if (!_isInScroller) {
			_swipeRefreshLayout.setRefreshing(false);
			_swipeRefreshLayout.setEnabled(true);
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
			if (_feature.hasSetInfo()) {
				// Sums the duration of every received track, not just the kept ones. Example:
				// 3900000 ms gives 1 hour and 65 - 60 = 5 minutes, shown as "1h 5m".
				long ms = 0;
				for (SoundCloudTrack track : data) {
					ms += track.getDuration();
				}
				long hours = TimeUnit.MILLISECONDS.toHours(ms);
				long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) - TimeUnit.HOURS.toMinutes(hours);
				String length = hours > 0 ? hours + "h " + minutes + "m" : minutes + "m";
				_info.setText(getString(R.string.info_format,
						data.size(),
						length));
			}
			// Posted so the player syncs with the new rows after this pass finishes.
			_handler.post(this::checkMediaStatus);
		} else {
			// In a scroller, the filled adapter goes to the listener instead of the fragment's own
			// views.
			ScrollingContainerFragment listener = _readyListener;
			if (listener != null) {
				listener.onListFeatureReady(this, _feature, _adapter);
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// A failed request is over too, so the next update may send a new one.
		_trackRequest = null;
		// A cached response is shown as if it had just loaded. If it has the wrong type, the error
		// falls back to its cause and an empty list is shown.
		if (error instanceof VolleyErrorWithCachedResponse volleyError) {
			try {
				@SuppressWarnings("unchecked")
				List<SoundCloudTrack> data = (List<SoundCloudTrack>) volleyError.response;
				onResponse(data);
				return;
			} catch (ClassCastException e) {
				Log.e(TAG, "Cached data was not of correct type: " + e.getMessage(), e);
				error = (VolleyError) volleyError.getCause();
			}
		}
		if (error != null) {
			Log.e(TAG, "Error loading tracks: " + error.getMessage(), error);
		}
		// Even on failure, an empty list goes through onResponse so the spinner stops and the
		// ready listener still hears back.
		onResponse(new ArrayList<>(0));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RC_GET_OAUTH_CODE && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT")) {
			Uri uri = Uri.parse(data.getStringExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT"));
			String authCode = uri.getQueryParameter("code");
			if (!TextUtils.isEmpty(authCode)) {
				Response.Listener<SoundCloudToken> listener =
						(token) -> {
							_soundCloudToken = token;
							_preferences.edit().putString("soundcloudtoken", _soundCloudToken.getJson().toString()).apply();
							if (_sharingTrack != null) {
								addFavorite(_sharingTrack);
							}
						};
				Response.ErrorListener errorListener =
						(error) -> AlertDialogFragment.newInstance(0, R.string.soundcloud_error_share_favorite, false).show(getChildFragmentManager(), "alert");
				// The false flag with an auth code requests a new token; addFavorite passes true
				// with a refresh token.
				SoundCloudToken.SoundCloudTokenRequest request =
						new SoundCloudToken.SoundCloudTokenRequest(_feature.getClientId(), _feature.getClientSecret(), false, authCode, listener, errorListener);
				request.setTag(this);
				_volleyProvider.getRequestQueue().add(request);
			}
		} else {
			_sharingTrack = null;
		}
	}

	/**
	 * Takes one of three paths: a usable, unexpired token sends a PUT; an expired token is
	 * refreshed and the call repeated; no usable token saves the track and launches web sign-in.
	 * Every failure path clears the token and calls again, which then ends in sign-in.
	 */
	private void addFavorite(SoundCloudTrack track) {
		if (_soundCloudToken != null && _soundCloudToken.getAccessToken() != null &&
				(_soundCloudToken.getRefreshToken() != null || _soundCloudToken.isNonExpiring())) {
			// A token counts as valid when it is non-expiring or its expiration date is not yet
			// past. An expiring token with a null date takes the refresh path.
			if (_soundCloudToken.isNonExpiring() || (_soundCloudToken.getExpirationDate() != null && !_soundCloudToken.getExpirationDate().before(new Date()))) {
				String favoritesUrl = "https://api.soundcloud.com/me/favorites/"
						+ track.getId()
						+ "?oauth_token="
						+ _soundCloudToken.getAccessToken();
				Response.Listener<String> listener = (response) -> Toast.makeText(getActivity(), R.string.soundcloud_favorite_thanks, Toast.LENGTH_LONG).show();
				Response.ErrorListener errorListener =
						(error) -> {
							// A 401 discards the token and calls again, which now takes the
							// sign-in path because the token is null.
							if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
								Log.w(TAG, "Unexpected authorization error while adding favorite to SoundCloud: " + error.getMessage(), error);
								_soundCloudToken = null;
								_preferences.edit().remove("soundcloudtoken").apply();
								addFavorite(track);
							} else {
								Log.e(TAG, "Error adding favorite to SoundCloud: " + error.getMessage(), error);
								AlertDialogFragment.newInstance(0, R.string.soundcloud_error_favorite, false).show(getChildFragmentManager(), "alert");
							}
						};
				SoundCloudUtil.SoundCloudAddFavoriteRequest favorite = new SoundCloudUtil.SoundCloudAddFavoriteRequest(Request.Method.PUT, favoritesUrl, listener, errorListener);
				favorite.setTag(this);
				_volleyProvider.getRequestQueue().add(favorite);
			} else {
				Response.Listener<SoundCloudToken> listener =
						(token) -> {
							_soundCloudToken = token;
							_preferences.edit().putString("soundcloudtoken", _soundCloudToken.getJson().toString()).apply();
							addFavorite(track);
						};
				Response.ErrorListener errorListener =
						error -> {
							Log.e(TAG, "Error while refreshing SoundCloud token: " + error.getMessage(), error);
							_soundCloudToken = null;
							_preferences.edit().remove("soundcloudtoken").apply();
							addFavorite(track);
						};
				SoundCloudToken.SoundCloudTokenRequest request =
						new SoundCloudToken.SoundCloudTokenRequest(_feature.getClientId(), _feature.getClientSecret(),
								true, _soundCloudToken.getRefreshToken(), listener, errorListener);
				request.setTag(this);
				_volleyProvider.getRequestQueue().add(request);
			}
		} else {
			_sharingTrack = track;

			// Go get OAuth token
			Uri uri = Uri.parse("https://soundcloud.com/connect").buildUpon()
					.appendQueryParameter(CLIENT_ID_KEY, _feature.getClientId())
					.appendQueryParameter(REDIRECT_URI_KEY,"exampleapp://oauth/soundcloud")
					.appendQueryParameter(RESPONSE_TYPE_KEY, "code")
					.appendQueryParameter(DISPLAY_KEY, "popup")
					.build();
			String authUrl = uri.toString();
			Bundle args = WebLinkFragment.createArguments(
					_feature.getFeatureColors().getBackgroundColor(),
					_feature.getFeatureColors().getForegroundColor(),
					authUrl, "exampleapp://oauth/soundcloud", "com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT");
			// Launch activity with web view to finish flow
			Fragment parentFragment = getParentFragment();
			// When nested, the parent fragment starts the activity, so Android delivers the result
			// to the parent.
			if (parentFragment != null) parentFragment.startActivityForResult(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), args), RC_GET_OAUTH_CODE);
			else startActivityForResult(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), args), RC_GET_OAUTH_CODE);
		}
	}

	/**
	 * Lets pull-to-refresh start only when the list is visible and already scrolled to the top; a
	 * hidden list never blocks it.
	 */
	public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
		ListFragmentSwipeRefreshLayout(Context context) {
			super(context, null);
		}

		@Override
		public boolean canChildScrollUp() {
			View listView = getListView();
			return listView.getVisibility() == View.VISIBLE && listView.canScrollVertically(-1);
		}
	}

	/**
	 * View lookups for one row, stored as the row's tag so they are found only once.
	 */
	private static class Holder {
		TextView title;
		TextView time;
		ImageButton soundCloudButton;
		TextView plays;
		TextView favorites;
		TextView date;
		ColorableImageButton shareButton;
	}

	/**
	 * Created with resource 0 because getView inflates its own rows; it also reports item dates
	 * through DateAdapterInterface.
	 */
	class TrackAdapter extends ArrayAdapter<SoundCloudTrack> implements DateAdapterInterface {
		final LayoutInflater _inflater;
		final String _timeFormat;

		public TrackAdapter() {
			super(SoundCloudFragment.this.getContext(), 0);
			_inflater = LayoutInflater.from(getContext());
			_timeFormat = getString(R.string.time_format);
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			// A recycled row keeps its holder, so colors, listeners and visibility are set only
			// when a row is first inflated.
			View view = convertView;
			if (view == null) {
				view = _inflater.inflate(R.layout.item_list_track, parent, false);
			}

			Holder holder;
			if (view.getTag() instanceof Holder) {
				holder = (Holder) view.getTag();
			} else {
				FeatureColors colors = _feature.getFeatureColors();
				holder = new Holder();
				holder.soundCloudButton = view.findViewById(R.id.soundcloud);
				holder.soundCloudButton.setFocusable(false);
				holder.soundCloudButton.setOnClickListener(SoundCloudFragment.this);
				holder.title = view.findViewById(R.id.title);
				holder.time = view.findViewById(R.id.time);
				holder.plays = view.findViewById(R.id.playbacks);
				holder.favorites = view.findViewById(R.id.favorites);
				holder.date = view.findViewById(R.id.date);
				holder.shareButton = view.findViewById(R.id.share);
				holder.shareButton.setFocusable(false);
				holder.shareButton.setOnClickListener(SoundCloudFragment.this);
				final int textColor = colors.getForegroundColor();
				holder.soundCloudButton.setColorFilter(_feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
				holder.title.setTextColor(textColor);
				holder.time.setTextColor(textColor);
				if (_feature.hasDate()) {
					holder.date.setTextColor(textColor);
				} else {
					holder.date.setVisibility(View.INVISIBLE);
				}
				if (_feature.hasShare()) {
					holder.shareButton.setColors(colors);
				} else {
					holder.shareButton.setVisibility(View.INVISIBLE);
				}

				holder.plays.setTextColor(textColor);
				for (Drawable drawable : holder.plays.getCompoundDrawables()) {
					if (drawable != null) {
						// Mutating gives this row its own drawable state, so the color filter does
						// not spread to other users of the same resource.
						drawable.mutate();
						drawable.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
					}
				}

				holder.favorites.setTextColor(textColor);
				for (Drawable drawable : holder.favorites.getCompoundDrawables()) {
					if (drawable != null) {
						drawable.mutate();
						drawable.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
					}
				}

				view.setTag(holder);
			}

			// Binds the track at this position; the row buttons get the track as their tag for
			// onClick.
			SoundCloudTrack item = getItem(position);
			if (item != null) {
				holder.title.setText(item.getTitle());
				String timeText = String.format(Locale.US, _timeFormat, Formats.formatTime(item.getDuration()));
				holder.time.setText(timeText);
				String playsText = String.valueOf(item.getPlaybackCount());
				holder.plays.setText(playsText);
				String favoritesText = String.valueOf(item.getFavoriteCount());
				holder.favorites.setText(favoritesText);
				String dateText = DATE_FORMAT.format(item.getDate());
				holder.date.setText(dateText);
				holder.soundCloudButton.setTag(item);
				// The share tag is set only when the button is visible, that is, when the feature
				// has sharing.
				if (holder.shareButton.getVisibility() == View.VISIBLE) {
					holder.shareButton.setTag(item);
				}
			}

			return view;
		}

		@Override
		public Date getDateForItem(int position) {
			return getItem(position).getDate();
		}
	}

	/**
	 * An empty list does nothing, and an out-of-range position falls back to 0, so position 7 with
	 * 5 items selects the first track. It shows the player with time and progress reset,
	 * broadcasts now playing, and plays only when asked.
	 */
	private void selectTrack(int position, boolean autoPlay) {
		int size = _adapter.getCount();
		if (size == 0) {
			return;
		} else if (position >= size || position < 0) {
			position = 0;
		}

		_track = _adapter.getItem(position);
		if (_track == null) {
			return;
		}

		if (_playerView != null) {
			_playerView.setVisibility(View.VISIBLE);
			_title.setText(_track.getTitle());
			_time.setText(R.string.time_default);
			_seekBar.setProgress(0);
		}

		// Holds the same keys that onAttach reads, so the broadcast receiver gets a fragment class
		// name plus matching arguments.
		Bundle bundle = new Bundle(2);
		bundle.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
		bundle.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", _isInScroller);
		NowPlayingBroadcast.sendNowPlayingBroadcast(
				getActivity(),
				_feature,
				SoundCloudFragment.class.getName(),
				bundle,
				_track.getTitle(), _track.getTitle(), null);

		if (autoPlay) {
			_isMediaInitialized = true;
			audioManager.playSoundCloud(_feature, _track, _adapter);
		}
	}

	/**
	 * Does nothing in a scroller, before the views exist, or while the duration is 0. Example:
	 * position 30000 of 120000 ms sets progress 250 and shows 90000 ms left.
	 */
	private void updateTime() {
		if (_isInScroller) {
			return;
		}

		if (_seekBar == null) {
			return;
		}

		long position = audioManager.getPosition();
		long duration = audioManager.getDuration();
		if (duration > 0) {
			_seekBar.setProgress((int) ((1000 * position) / duration));
			_time.setText(Formats.formatTime(Math.max(duration - position, 0)));
		}
	}

	/**
	 * Selects the play button. Buffering shows the spinner; otherwise the spinner is hidden and
	 * the one-second updater starts.
	 */
	private void showPlaying(boolean buffering) {
		if (_isInScroller) {
			return;
		}

		_playButton.setSelected(true);
		if (buffering) {
			_progress.setVisibility(View.VISIBLE);
		} else {
			_handler.post(_playerUpdater);
			_progress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Stops the updater and resets the button and spinner, leaving the time and seek bar as they
	 * were.
	 */
	private void showStopped() {
		if (_isInScroller) {
			return;
		}

		_handler.removeCallbacks(_playerUpdater);
		_playButton.setSelected(false);
		_progress.setVisibility(View.INVISIBLE);
	}

	/**
	 * With showProgress, the list is hidden and swiping disabled until onResponse. A new request
	 * is sent only when none is outstanding; an unfinished one is left to deliver.
	 */
	private void update(boolean showProgress) {
		if (!_isInScroller) {
			if (showProgress) {
				if (isResumed()) {
					setListShown(false);
				} else {
					setListShownNoAnimation(false);
				}
				_swipeRefreshLayout.setEnabled(false);
			}
		}

		if (_trackRequest == null || _trackRequest.hasHadResponseDelivered()) {
			_trackRequest = new SoundCloudTrack.SoundCloudTrackListRequest(_trackListUrl, Math.abs(_feature.getLimit()), this, this);
			_volleyProvider.getRequestQueue().add(_trackRequest);
		}
	}

	/**
	 * An EXTERNAL display type opens the browser and shows an alert if no app can handle it; any
	 * other type shows the page in a WebLinkFragment through the feature support host.
	 */
	private void showWebsite(String url) {
		Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
		if (displayType == Feature.DetailDisplayType.EXTERNAL) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException a) {
				AlertDialogFragment.newInstance(0, R.string.error_no_browser, false).show(getChildFragmentManager(), "alert");
			}
		} else {
			FeatureColors colors = _feature.getFeatureColors();
			Fragment fragment = WebLinkFragment.newInstance(
					colors.getBackgroundColor(),
					colors.getForegroundColor(),
					url);
			_featureSupport.showFeatureContentFragment(this, displayType, fragment);
		}
	}
}
