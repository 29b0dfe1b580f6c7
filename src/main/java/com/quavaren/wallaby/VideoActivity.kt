/*
 * Plays one video at a time from a list of feed items, either through a MediaPlayer drawing on a
 * SurfaceView or through an embedded YouTube player view, with overlay controls for play/pause,
 * previous/next, seeking, auto-play, favorite and share. onCreate reads the feature and items from
 * the intent bundle, styles the views from the feature's colors and tags, picks the playback path
 * by file type and then calls selectItem, which loads the chosen item into whichever player is
 * active. Playback intent is shared through _wasPlaying, _lastPosition and _wasRestarted, so
 * audio-focus changes, pauses and recreation from saved state can resume at the right place. A
 * main-thread handler that holds the activity only weakly drives the repeating progress update,
 * the timed hiding of controls and the resizing of the video surface. Audio focus is requested
 * before the first item loads and abandoned in onPause, where the settings receiver registered in
 * onResume is also removed.
 */
package com.quavaren.wallaby

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.RequestQueue
import com.quavaren.view.YTPlayerView
import com.quavaren.volley.CacheImageLoader
import com.quavaren.volley.QuavaRenVolley
import com.quavaren.wallaby.data.AppConfig
import com.quavaren.wallaby.data.FeedItem
import com.quavaren.wallaby.data.Shareable
import com.quavaren.wallaby.databinding.ActivityVideoBinding
import com.quavaren.wallaby.feature.AppSettingsCommon
import com.quavaren.wallaby.feature.AppSettingsCommon.SettingType
import com.quavaren.wallaby.feature.RssFeed
import com.quavaren.wallaby.feature.VideoRssFeed
import com.quavaren.wallaby.util.ActionBarConfigurator
import com.quavaren.wallaby.util.ShareUtil
import com.jacobsmedia.util.Formats
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import kotlin.math.max

open class VideoActivity : AppCompatActivity(), AudioManager.OnAudioFocusChangeListener, SurfaceHolder.Callback,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener,
    YTPlayerView.YTPlayerViewListener, ShareProvider {

    /**
     * Chosen once in onCreate. NORMAL means the MediaPlayer and surface path; any other value goes
     * to the YouTube view. handleMessage and dispatchKeyEvent read it, so it must be set before
     * any handler message or key arrives.
     */
    private lateinit var _fileType: VideoRssFeed.FileType
    private lateinit var _favoriteManager: FavoriteManager
    private var _imageLoader: CacheImageLoader? = null
    private var _requestQueue: RequestQueue? = null
    private var _shareUtil: ShareUtil? = null
    private var _sharedPreferences: SharedPreferences? = null
    /**
     * The playable list. In media mode it holds exactly one item. After onCreate returns normally
     * it is non-null and non-empty, which the many !! uses below rely on.
     */
    private var _items: List<FeedItem>? = null
    /**
     * The currently loaded item. Only selectItem assigns it, and surfaceCreated and the share and
     * favorite buttons read it.
     */
    private var _item: FeedItem? = null
    /**
     * Stays null when the feature hides the date, and selectItem then leaves the date text
     * untouched.
     */
    private var _dateFormat: SimpleDateFormat? = null
    private var _appConfig: AppConfig? = null

    private var _selectedIndex = 0
    /**
     * False from the reset in surfaceCreated until onPrepared runs. Every MediaPlayer call that
     * needs a prepared player checks it first.
     */
    private var _mediaPlayerPrepared = false

    /**
     * Mirrors the stored preference. When true, the end of a video moves to the next item unless
     * it was the last one.
     */
    private var _autoPlay = false
    /**
     * Whether playback should be running. selectItem and a user play set it; a user pause,
     * permanent focus loss, a stop key and reaching the end of the list clear it. It is saved
     * across recreation and checked when focus returns.
     */
    private var _wasPlaying = false
    /**
     * Set by onRestart or by recreation from saved state. The next onPrepared or onReady then
     * restores _lastPosition and starts only if _wasPlaying, and both of them clear the flag
     * again.
     */
    private var _wasRestarted = false
    /**
     * Position captured when pausing, restored by onPrepared or onReady, and reset to 0 by
     * selectItem, onCompletion and the two restore paths.
     */
    private var _lastPosition = 0

    // _isShowing is true if the controls are visible
    private var _isShowing = false

    // _isDragging is true if the seekbar is being dragged
    private var _isDragging = false

    private var _mediaPlayer: MediaPlayer? = null
    /**
     * Last state reported by the YouTube view. selectItem sets it back to UNKNOWN on every load,
     * and doPauseResume and onDestroy treat UNKNOWN as no player loaded.
     */
    private var _playerState = YTPlayerView.PlayerState.UNKNOWN
    /**
     * Once the surface exists, selectItem loads new items directly through surfaceCreated. Before
     * that, the surface's own creation callback performs the first load.
     */
    private var _surfaceCreated = false

    private lateinit var binding: ActivityVideoBinding

    /**
     * Landscape hides the action bar and sets the fullscreen flag, and portrait undoes both.
     * Without a support action bar neither the bar nor the window flag changes.
     */
    @Suppress("DEPRECATION")
    private fun enableFullScreen(fullscreen: Boolean) {
        val actionBar = supportActionBar
        if (actionBar != null) {
            if (fullscreen) {
                actionBar.hide()
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            } else {
                actionBar.show()
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
    }

    /**
     * Used both for bad intent contents and for a media source the MediaPlayer refuses.
     */
    private fun finishWithError() {
        Toast.makeText(this, R.string.invalid_item_id_specified, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Returns null until onCreate has read the app config.
     */
    override fun getStoreUrl(): String? {
        val appConfig = _appConfig
        return if (appConfig != null) appConfig._settings.storeUrl else null
    }

    /**
     * Requests gain focus on the music stream every time it is called, with this activity as the
     * listener. Only AUDIOFOCUS_REQUEST_FAILED counts as refused.
     */
    private fun hasAudioFocus(): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.d("VideoActivity", "Check Audio Focus: failed")
            return false
        }
        Log.d("VideoActivity", "Check Audio Focus: granted")
        return true
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {

            // Resumes only what was playing before the loss. The YouTube player is restarted only
            // from PAUSED, and the MediaPlayer only when prepared and idle.
            AudioManager.AUDIOFOCUS_GAIN -> {
                Log.d("VideoActivity", "onAudioFocusChange: gain " + if (_wasPlaying) "(was playing)" else "(not playing)")
                if (_wasPlaying) {
                    if (_playerState == YTPlayerView.PlayerState.PAUSED) {
                        binding.videoYTPlayer.evaluateJavaScript("player.playVideo();", null)
                    }
                    if ((_mediaPlayer != null) && _mediaPlayerPrepared && ! _mediaPlayer!!.isPlaying) {
                        _mediaPlayer!!.start()
                    }
                    updatePausePlay()
                }
            }

            // Permanent loss clears _wasPlaying, so a later gain does not resume playback.
            AudioManager.AUDIOFOCUS_LOSS -> {
                _wasPlaying = false
                Log.d("VideoActivity", "onAudioFocusChange: loss")
                pauseVideo()
                updatePausePlay()
            }

            // Transient loss pauses but keeps _wasPlaying, so the matching gain resumes playback.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Log.d("VideoActivity", "onAudioFocusChange: " +
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) "loss transient" else "loss can duck")
                pauseVideo()
                updatePausePlay()
            }

            else -> Log.d("VideoActivity", "onAudioFocusChange: $focusChange")
        }
    }

    /**
     * The toolbar insets listener applies the same orientation rule when insets are dispatched.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        enableFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * Example: with 3 items and index 2, 2 < 2 is false, so playback stops, and the position
     * resets so a restart does not seek back to the end.
     */
    override fun onCompletion(mp: MediaPlayer) {
        Log.d("VideoActivity", "onCompletion")
        if (_autoPlay && _selectedIndex < _items!!.size - 1) {
            selectItem(_selectedIndex + 1)
        } else {
            _wasPlaying = false
            _lastPosition = 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("VideoActivity", "onCreate")

        enableEdgeToEdge()

        super.onCreate(savedInstanceState)

        binding = ActivityVideoBinding.inflate(layoutInflater)
        setContentView(binding.getRoot());

        setSupportActionBar(binding.toolbar)

        // A missing bundle throws, while a bundle with missing or empty contents ends through
        // finishWithError instead.
        val bundle = intent.getBundleExtra("com.quavaren.wallaby.Items") ?: throw IllegalArgumentException("missing args")

        val feature: RssFeed
        // Media mode carries one plain RssFeed and one FeedItem. The other mode carries a
        // VideoRssFeed, a list and a starting index.
        if (bundle.getBoolean("com.quavaren.wallaby.MEDIA_MODE")) {
            // The class loader is set before each getParcelable so the app's own Parcelable
            // classes can be resolved while unparcelling.
            bundle.setClassLoader(RssFeed::class.java.classLoader)
            val feat = bundle.getParcelable<RssFeed>("com.quavaren.wallaby.Feature")
            val item = bundle.getParcelable<FeedItem>("com.quavaren.wallaby.Items")
            if (feat == null || item == null) {
                finishWithError()
                return
            }
            feature = feat
            // media type 1 is a YouTube source
            _fileType = when (feature._mediaType) {
                1 -> VideoRssFeed.FileType.YOUTUBE
                else -> VideoRssFeed.FileType.NORMAL
            }
            _items = listOf(item)
            _selectedIndex = 0
        } else {
            bundle.setClassLoader(VideoRssFeed::class.java.classLoader)
            val feat = bundle.getParcelable<VideoRssFeed>("com.quavaren.wallaby.Feature")
            if (feat == null) {
                finishWithError()
                return
            }
            feature = feat
            _fileType = feat.fileType

            bundle.setClassLoader(FeedItem::class.java.classLoader)
            _items = bundle.getParcelableArrayList("com.quavaren.wallaby.Items")
            _selectedIndex = bundle.getInt("com.quavaren.wallaby.SelectedIndex", 0)
            if (_items.isNullOrEmpty()) {
                finishWithError()
                return
            }
            // Only an index that is too high is clamped here. With 5 items and index 7 it becomes
            // 4. A negative index is left for selectItem, which maps it to 0.
            if (_selectedIndex >= _items!!.size) {
                _selectedIndex = _items!!.size - 1
            }
        }

        _favoriteManager = FavoriteManager.getInstance(this, feature._id, false)
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE)
        // Read in both modes, but in media mode the single item means onCompletion never advances.
        _autoPlay = _sharedPreferences!!.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false)

        _appConfig = (application as WallabyCommonApplication).appConfig

        // Saved state overrides the bundle index and marks the load as a restart, so the first
        // prepare or ready restores position and play state.
        if (savedInstanceState != null) {
            _selectedIndex = savedInstanceState.getInt("com.quavaren.wallaby.SelectedIndex")
            _wasPlaying = savedInstanceState.getBoolean("com.quavaren.wallaby.WAS_PLAYING")
            _lastPosition = savedInstanceState.getInt("com.quavaren.wallaby.LAST_POSITION")
            _wasRestarted = true
        } else {
            _wasRestarted = false
        }

        // Creates the request queue and the image loader that the toolbar configuration below uses
        // for its images.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, null)
        }

        if (_imageLoader == null) {
            _imageLoader = CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache())
        }

        val activity = this

        // Configures the toolbar with the system-bar insets, using the app config settings when
        // present and the stored preferences otherwise. It then reapplies fullscreen for the
        // current orientation and returns the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.toolbar) { _, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            val appConfig = _appConfig
            if (appConfig != null) {
                ActionBarConfigurator.configureToolbar(activity, binding.toolbar, insets, _imageLoader, appConfig._settings)
            } else {
                ActionBarConfigurator.configureToolbar(activity, binding.toolbar, insets, _imageLoader, _sharedPreferences)
            }

            //make full screen
            enableFullScreen(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)

            windowInsets
        }

        // Sizes the bottom spacer to the bottom system-bar inset. A 48 px navigation bar gives a
        // 48 px spacer, so the controls sit above it.
        ViewCompat.setOnApplyWindowInsetsListener(binding.videoControlsBottom) { _, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val spaceVideoBottomParams = binding.spaceVideoBottom.layoutParams
            spaceVideoBottomParams.height = insets.bottom
            binding.spaceVideoBottom.layoutParams = spaceVideoBottomParams
            windowInsets
        }

        val featureColors = feature._colors
        // Features without colors fall back to black text on white.
        val textColor = featureColors._foreground ?: Color.BLACK
        val backgroundColor = featureColors._background ?: Color.WHITE

        binding.videoMain.setBackgroundColor(backgroundColor)
        // MULTIPLY tints the overlay drawables toward the feature background.
        binding.videoTopOverlay.drawable.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
        binding.videoBottomOverlay.drawable.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)

        val titleSettings = feature._titleTag
        if (titleSettings == null || !titleSettings.isInContent) {
            binding.videoTitle.visibility = View.GONE
        } else {
            binding.videoTitle.setTextColor(textColor)
        }

        val subtitleSettings = feature._subtitleTag
        if (subtitleSettings == null || !subtitleSettings.isInContent) {
            binding.videoSubtitle.visibility = View.GONE
        } else {
            binding.videoSubtitle.setTextColor(textColor)
        }

        val dateSettings = feature._dateTag
        if (dateSettings == null || !dateSettings.isInContent) {
            binding.videoDate.visibility = View.INVISIBLE
        } else {
            _dateFormat = SimpleDateFormat(dateSettings.outputFormat, Locale.getDefault())
            binding.videoDate.setTextColor(textColor)
        }

        // If both date and author are hidden, both become GONE so their row takes no space. If
        // only the author is hidden, it stays INVISIBLE so the date keeps its place.
        val authorSettings = feature._authorTag
        if (authorSettings == null || !authorSettings.isInContent) {
            if (binding.videoDate.visibility == View.INVISIBLE) {
                binding.videoDate.visibility = View.GONE
                binding.videoAuthor.visibility = View.GONE
            } else {
                binding.videoAuthor.visibility = View.INVISIBLE
            }
        } else {
            binding.videoAuthor.setTextColor(textColor)
        }

        binding.videoTime.setTextColor(textColor)
        binding.videoTimeRemaining.setTextColor(textColor)

        // Media mode hides the auto-play toggle and skips setAutoPlay, so the toggle text is never
        // set there.
        if (bundle.getBoolean("com.quavaren.wallaby.MEDIA_MODE")) {
            binding.videoAutoPlay.visibility = View.INVISIBLE
        } else {
            binding.videoAutoPlay.setTextColor(textColor)
            setAutoPlay(_autoPlay)
        }

        binding.videoPlayButton.setColors(featureColors)
        binding.videoPrevButton.setColors(featureColors)
        binding.videoNextButton.setColors(featureColors)

        // Favorites are unavailable in media mode or when the feature disables them.
        if (bundle.getBoolean("com.quavaren.wallaby.MEDIA_MODE") || ! feature._hasFavorite) {
            binding.videoFavoriteButton.visibility = View.INVISIBLE
        } else {
            binding.videoFavoriteButton.setColors(featureColors)
        }

        if (feature._hasShare) {
            binding.videoShareButton.setColors(featureColors)
        } else {
            binding.videoShareButton.visibility = View.INVISIBLE
        }

        binding.videoSeekBar.setOnSeekBarChangeListener(this)
        // Progress is kept in thousandths of the duration, and onProgressChanged,
        // onStopTrackingTouch and setProgress all convert with this 1000.
        binding.videoSeekBar.max = 1000
        binding.videoSeekBar.thumb.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY)
        binding.videoSeekBar.progressDrawable.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY)

        // NORMAL watches layout size to refit the surface and waits for the surface before
        // creating the MediaPlayer. YouTube playback instead listens to the player view's ready,
        // state and touch events.
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            //@formatter:off
            binding.videoMain.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                // Last seen size starts at 0×0, so the first real layout always posts a resize.
                private var _height = 0
                private var _width = 0
                override fun onGlobalLayout() {
                    val binding = this@VideoActivity.binding
                    val height = binding.videoMain.height
                    val width = this@VideoActivity.binding.videoMain.width
                    if (height != _height || width != _width) {
                        _height = height
                        _width = width
                        // The resize runs as a separate main-looper message rather than inside
                        // this layout callback.
                        _handler.sendEmptyMessage(MSG_UPDATE_VIDEO_SIZE)
                    }
                }
            })
            //@formatter:on

            binding.videoSurface.holder.addCallback(this)
        } else {
            binding.videoYTPlayer.setListener(this)
        }

        // If focus is refused the activity closes without loading anything; otherwise the selected
        // item loads now.
        if (! hasAudioFocus()) {
            finish()
        } else {
            selectItem(_selectedIndex)
        }

        binding.videoPlayButton.setOnClickListener { _ ->
            doPauseResume()
            showControls(CONTROL_HIDE_DELAY)
        }

        // At index 0 the button is disabled by selectItem. If it were pressed, -1 would wrap to
        // item 0.
        binding.videoPrevButton.setOnClickListener { _ ->
            selectItem(_selectedIndex - 1)
        }

        binding.videoNextButton.setOnClickListener { _ ->
            selectItem(_selectedIndex + 1)
        }

        // The change is also broadcast. This activity's own receiver hears it while resumed and
        // reapplies the same value.
        binding.videoAutoPlay.setOnClickListener { _ ->
            setAutoPlay(! _autoPlay)
            AppSettingsCommon.broadcastSettingChange(this, SettingType.AUTOPLAY_VIDEO, _autoPlay)
        }

        binding.videoFavoriteButton.setOnClickListener { v -> onFavoriteClick(v) }

        binding.videoShareButton.setOnClickListener { _ ->
            if (_item != null) {
                shareItem(_item!!)
            }
        }
    }

    /**
     * Pending messages are removed so none of them reaches the views after destruction. The
     * YouTube video is stopped only if the player ever reported a state, and the MediaPlayer is
     * released.
     */
    override fun onDestroy() {
        Log.d("VideoActivity", "onDestroy")
        super.onDestroy()
        _handler.removeMessages(MSG_SHOW_PROGRESS)
        _handler.removeMessages(MSG_HIDE_CONTROLS)
        _handler.removeMessages(MSG_UPDATE_VIDEO_SIZE)

        if (_playerState != YTPlayerView.PlayerState.UNKNOWN) {
            binding.videoYTPlayer.evaluateJavaScript("player.stopVideo();", null)
        }

        if (_mediaPlayer != null) {
            _mediaPlayer!!.release()
        }
    }

    override fun onError(error: YTPlayerView.PlayerError) {
        Log.e("VideoActivity", "onError: " + error.name)
    }

    /**
     * The button's selected state stands for the current favorite status. selectItem sets it from
     * FavoriteManager, and each click flips both the store and the button.
     */
    open fun onFavoriteClick(view: View) {
        if (_item != null) {
            if (view.isSelected) {
                _favoriteManager.removeFavorite(_item)
                view.isSelected = false
            } else {
                _favoriteManager.addFavorite(_item)
                view.isSelected = true
            }
        }
    }

    /**
     * Pauses and records the position, gives up audio focus, and unregisters the receiver that
     * onResume registered. _wasPlaying is left as it was so saved state still reflects the user's
     * intent.
     */
    override fun onPause() {
        Log.d("VideoActivity", "onPause")
        super.onPause()

        pauseVideo()

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.abandonAudioFocus(this)

        LocalBroadcastManager.getInstance(this).unregisterReceiver(_settingChangedReceiver)
    }

    /**
     * Runs after prepareAsync. A fresh load starts at once. A restart starts only if the user was
     * playing and focus is granted, then seeks to the saved position. For example, recreation at
     * 42,000 ms while playing seeks to 42,000 and plays. Both restore values are cleared so the
     * next item starts at 0.
     */
    override fun onPrepared(mp: MediaPlayer) {
        Log.d("VideoActivity", "onPrepared")
        _mediaPlayerPrepared = true
        updateVideoSize()
        if (_wasRestarted) {
            if (_wasPlaying && hasAudioFocus()) {
                mp.start()
            }

            if (_lastPosition > 0) {
                mp.seekTo(_lastPosition)
            }
        } else {
            mp.start()
        }
        _wasRestarted = false
        _lastPosition = 0
        showControls()
    }

    /**
     * Only user drags on a prepared MediaPlayer seek here, while YouTube seeking waits for
     * onStopTrackingTouch. The math is done in Long so progress × duration cannot overflow Int.
     * Example: progress 250 of a 200,000 ms video gives 50,000 ms.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (_mediaPlayer != null && _mediaPlayerPrepared && fromUser) {
            val duration = _mediaPlayer!!.duration.toLong()
            val newposition = progress * duration / 1000L
            _mediaPlayer!!.seekTo(newposition.toInt())
            updateTimes(newposition.toInt(), duration.toInt())
        }
    }

    override fun onQualityChanged(quality: YTPlayerView.PlaybackQuality) {
        Log.d("VideoActivity", "onQualityChanged: " + quality.name)
    }

    /**
     * Plays unless this is a restart that was paused. After 10 ms a synthetic tap at (1,1) is sent
     * to the player view. If a position was saved, a seek follows at 510 ms. The position is
     * copied to a local because the field is reset below before the delayed seek runs.
     */
    override fun onReady() {
        Log.d("VideoActivity", "onReady")

        if (! _wasRestarted || _wasPlaying) {
            if (hasAudioFocus()) {
                // send a touch down and a touch up to the player
                _handler.postDelayed({
                                         val eventtime = SystemClock.uptimeMillis()
                                         val downevent = MotionEvent.obtain(
                                             eventtime, eventtime, MotionEvent.ACTION_DOWN, 1.0f, 1.0f, 0
                                                                           )
                                         val upevent = MotionEvent.obtain(
                                             eventtime, SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 1.0f, 1.0f, 0
                                                                         )
                                         binding.videoYTPlayer.dispatchTouchEvent(downevent)
                                         binding.videoYTPlayer.dispatchTouchEvent(upevent)
                                         downevent.recycle()
                                         upevent.recycle()
                                         showControls()
                                     }, 10)

                val lastPosition = _lastPosition
                if (lastPosition > 0) {
                    _handler.postDelayed({
                                             binding.videoYTPlayer.seekTo(lastPosition)
                                             showControls()
                                         }, 510)
                }
            }
        }

        _wasRestarted = false
        _lastPosition = 0
    }

    /**
     * onCreate is not called on this path, so the flag alone makes the next onPrepared or onReady
     * restore state.
     */
    override fun onRestart() {
        Log.d("VideoActivity", "onRestart")
        super.onRestart()
        _wasRestarted = true
    }

    /**
     * Showing the controls also restarts the progress loop. The receiver keeps the auto-play
     * toggle in sync with changes made elsewhere.
     */
    override fun onResume() {
        Log.d("VideoActivity", "onResume")
        super.onResume()
        showControls()

        AppSettingsCommon.registerSettingChangeReceiverForSetting(this, SettingType.AUTOPLAY_VIDEO, _settingChangedReceiver)
    }

    /**
     * These three values are the ones onCreate reads back to resume the same item, play state and
     * position.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        Log.d("VideoActivity", "onSaveInstanceState")
        super.onSaveInstanceState(outState)
        outState.putInt("com.quavaren.wallaby.SelectedIndex", _selectedIndex)
        outState.putBoolean("com.quavaren.wallaby.WAS_PLAYING", _wasPlaying)
        outState.putInt("com.quavaren.wallaby.LAST_POSITION", _lastPosition)
    }

    override fun onStart() {
        Log.d("VideoActivity", "onStart")
        super.onStart()
    }

    /**
     * A one-hour hide delay (60 × 60 × 1000 = 3,600,000 ms) keeps the controls up while dragging,
     * and stopping progress messages keeps them from moving the thumb under the finger.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        showControls(TOUCH_HIDE_DELAY)  //show far into the future
        _isDragging = true
        _handler.removeMessages(MSG_SHOW_PROGRESS)
    }

    /**
     * ENDED follows the same advance-or-stop rule as onCompletion. Every other state updates the
     * play button and restarts the progress loop.
     */
    override fun onStateChanged(state: YTPlayerView.PlayerState) {
        Log.d("VideoActivity", "onStateChanged: " + state.name)
        _playerState = state

        if (state == YTPlayerView.PlayerState.ENDED) {
            if (_autoPlay && _selectedIndex < _items!!.size - 1) {
                selectItem(_selectedIndex + 1)
            } else {
                _wasPlaying = false
            }
        } else {
            binding.videoPlayButton.isSelected = state == YTPlayerView.PlayerState.PLAYING || state == YTPlayerView.PlayerState.BUFFERING
            _handler.sendEmptyMessage(MSG_SHOW_PROGRESS)
        }
    }

    /**
     * For YouTube, the player's duration is fetched asynchronously and the thumb's fraction
     * applied, so duration 300 with progress 500 seeks to 150. For MediaPlayer the seek already
     * happened in onProgressChanged, so this path only refreshes the display and restarts the
     * progress loop.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            _isDragging = false
            showControls(CONTROL_HIDE_DELAY)
            val progress = seekBar.progress
            binding.videoYTPlayer.evaluateJavaScript("player.getDuration();") { duration ->
                val newposition = (duration as Int) * progress / 1000
                binding.videoYTPlayer.seekTo(newposition)
                updateTimes(newposition, duration)
            }
        } else {
            _isDragging = false
            setProgress()
            updatePausePlay()
            showControls(CONTROL_HIDE_DELAY)
            _handler.sendEmptyMessage(MSG_SHOW_PROGRESS)
        }
    }

    /**
     * Touches inside the YouTube view come through its listener, because they never reach
     * onTouchEvent here.
     */
    override fun onTouch() {
        showControls()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        showControls()
        // Returning false leaves the event unconsumed.
        return false
    }

    /**
     * Records the position and pauses whichever player is running, but leaves _wasPlaying to the
     * caller. On the YouTube path _lastPosition is set inside the callback, after this method has
     * returned.
     */
    private fun pauseVideo() {
        var state = _playerState
        if (state == YTPlayerView.PlayerState.PLAYING || state == YTPlayerView.PlayerState.BUFFERING) {
            binding.videoYTPlayer.evaluateJavaScript("player.getCurrentTime();") { currentTime ->
                _lastPosition = currentTime as Int
                binding.videoYTPlayer.evaluateJavaScript("player.pauseVideo();", null)
            }
        }

        if (_mediaPlayer != null && _mediaPlayerPrepared && _mediaPlayer!!.isPlaying) {
            _lastPosition = _mediaPlayer!!.currentPosition
            _mediaPlayer!!.pause()
        }
    }

    /**
     * _sharedPreferences is null only before onCreate assigns it, so an early call updates the
     * field and text but does not persist.
     */
    private fun setAutoPlay(autoPlay: Boolean) {
        _autoPlay = autoPlay
        binding.videoAutoPlay.setText(if (autoPlay) R.string.auto_play_on else R.string.auto_play_off)
        if (_sharedPreferences != null) {
            _sharedPreferences!!.edit().putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", autoPlay).apply()
        }
    }

    /**
     * Toggles playback and records the user's intent in _wasPlaying. For the MediaPlayer it does
     * nothing until prepared; for YouTube it does nothing while the state is UNKNOWN.
     */
    private fun doPauseResume() {
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if ((_mediaPlayer == null) || ! _mediaPlayerPrepared) {
                return
            } else
                if (_mediaPlayer!!.isPlaying) {
                    _wasPlaying = false
                    _lastPosition = _mediaPlayer!!.currentPosition
                    _mediaPlayer!!.pause()
                } else {
                    _wasPlaying = true
                    _mediaPlayer!!.start()
                }
        } else {
            var state = _playerState
            if (state == YTPlayerView.PlayerState.UNKNOWN) {
                return
            }

            if (state == YTPlayerView.PlayerState.PLAYING || state == YTPlayerView.PlayerState.BUFFERING) {
                _wasPlaying = false
                binding.videoYTPlayer.evaluateJavaScript("player.getCurrentTime();") { currentTime ->
                    _lastPosition = currentTime as Int
                    binding.videoYTPlayer.evaluateJavaScript("player.pauseVideo();", null)
                }
            } else {
                _wasPlaying = true
                binding.videoYTPlayer.evaluateJavaScript("player.playVideo();", null)
            }
        }

        updatePausePlay()
    }

    /**
     * Indices outside the list map to 0, so with 4 items index 4 becomes 0. It fills in the item
     * texts, the favorite state and the prev/next enablement, marks the item as playing from 0,
     * and then loads it into the active player.
     */
    private fun selectItem(index: Int) {
        val numItems = _items!!.size
        if (numItems == 0) {
            return
        }

        var selectedIndex = index

        if (selectedIndex >= numItems || selectedIndex < 0) {
            selectedIndex = 0
        }

        _selectedIndex = selectedIndex
        _item = _items!![_selectedIndex]
        binding.videoTitle.text = _item!!._title
        binding.videoSubtitle.text = _item!!._subtitle
        if (_dateFormat != null) {
            binding.videoDate.text = _item!!.getDateString(_dateFormat!!)
        }
        binding.videoAuthor.text = _item!!._author
        binding.videoFavoriteButton.isSelected = _favoriteManager.isFavorite(_item)

        binding.videoPrevButton.isEnabled = (_selectedIndex > 0)
        binding.videoNextButton.isEnabled = (_selectedIndex < numItems - 1)
        _wasPlaying = true
        _lastPosition = 0

        // A playing YouTube video is stopped first. The state resets to UNKNOWN until the new
        // video reports in.
        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            var state = _playerState
            if (state == YTPlayerView.PlayerState.PLAYING || state == YTPlayerView.PlayerState.BUFFERING) {
                binding.videoYTPlayer.evaluateJavaScript("player.stopVideo();", null)
            }

            _playerState = YTPlayerView.PlayerState.UNKNOWN
            // An http link yields its ID from the "v" query parameter, or else from the text after
            // "/v/" or "/embed/" in the path. The path "/embed/abc123" splits into ["", "abc123"],
            // giving "abc123". If no ID is found, nothing is loaded.
            if (_item!!.getMediaLink().startsWith("http")) {
                Log.d("VideoActivity", "loadVideoWithUrl(" + _item!!.getMediaLink() + ")")
                val youtubeUri = Uri.parse(_item!!.getMediaLink())
                var videoId = youtubeUri.getQueryParameter("v")
                if (videoId == null) {
                    val path = youtubeUri.path
                    if (path != null) {
                        var segments = path.split("/v/").dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (segments.size == 2) {
                            videoId = segments[1]
                        } else {
                            segments = path.split("/embed/").dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (segments.size == 2) {
                                videoId = segments[1]
                            }
                        }
                    }
                }

                if (videoId != null) {
                    binding.videoYTPlayer.loadVideoWithId(videoId, YT_PLAYER_VARS)
                }
            } else {
                // Any link not starting with "http" is passed as the video ID itself.
                Log.d("VideoActivity", "loadVideoWithId(" + _item!!.getMediaLink() + ")")
                binding.videoYTPlayer.loadVideoWithId(_item!!.getMediaLink(), YT_PLAYER_VARS)
            }
        } else if (_surfaceCreated) {
            surfaceCreated(binding.videoSurface.holder)
        }
    }

    /**
     * Returns the MediaPlayer position in ms so the handler can align its next tick. It returns 0
     * while dragging, before preparation, and on the YouTube path, which updates the views later
     * in a callback. Example: 30,500 of 120,000 ms gives progress 254.
     */
    private fun setProgress(): Int {
        if (_isDragging) {
            return 0
        }

        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if ((_mediaPlayer == null) || ! _mediaPlayerPrepared) {
                return 0
            }
            val position = _mediaPlayer!!.currentPosition
            val duration = _mediaPlayer!!.duration
            if (duration > 0) {
                val pos = 1000L * position / duration
                binding.videoSeekBar.progress = pos.toInt()
            }
            updateTimes(position, duration)
            return position
        } else {
            Log.d("YTPlayerView", "getDurationAndPosition")
            binding.videoYTPlayer.evaluateJavaScript("[player.getDuration(), player.getCurrentTime()];") { result ->
                @Suppress("UNCHECKED_CAST")
                val values = result as Array<Int>?
                if (values != null) {
                    val duration = values[0]
                    val position = values[1]

                    if (duration > 0) {
                        val pos = 1000L * position / duration
                        binding.videoSeekBar.progress = pos.toInt()
                    }

                    updateTimes(position, duration)
                }
            }
            return 0
        }
    }

    private fun showControls() {
        showControls(CONTROL_HIDE_DELAY)
    }

    /**
     * update view to reflect player state
     * start progress messages
     */
    private fun showControls(timeout: Int) {
        // Only the first show refreshes progress and makes the controls visible. Later calls just
        // refresh the play button and restart the hide countdown. A timeout of 0 leaves the
        // controls up.
        if (! _isShowing) {
            setProgress()
            binding.videoPlayButton.requestFocus()
            binding.videoControlsTop.visibility = View.VISIBLE
            binding.videoControlsBottom.visibility = View.VISIBLE
        }

        updatePausePlay()

        _handler.sendEmptyMessage(MSG_SHOW_PROGRESS)

        if (timeout != 0) {
            val msg = _handler.obtainMessage(MSG_HIDE_CONTROLS)
            // Removing the pending hide first restarts the countdown instead of keeping an earlier
            // one.
            _handler.removeMessages(MSG_HIDE_CONTROLS)
            _handler.sendMessageDelayed(msg, timeout.toLong())
        }

        _isShowing = true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // On the MediaPlayer path every key is consumed until the player exists.
        if (_mediaPlayer == null && _fileType == VideoRssFeed.FileType.NORMAL) {
            return true
        }

        val keyCode = event.keyCode
        // True only for the first down event, so held keys and key-ups do not toggle repeatedly.
        val uniqueDown = ((event.repeatCount == 0) && (event.action == KeyEvent.ACTION_DOWN))
        when (keyCode) {
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_SPACE           -> {
                if (uniqueDown) {
                    doPauseResume()
                    showControls(CONTROL_HIDE_DELAY)
                    binding.videoPlayButton.requestFocus()
                }
                return true
            }
            KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_MEDIA_PAUSE     -> {
                if (uniqueDown) {
                    _wasPlaying = false
                    pauseVideo()
                    updatePausePlay()
                    showControls()
                }
                return true
            }
            KeyEvent.KEYCODE_VOLUME_MUTE,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_UP       ->
                // don't show the controls for volume adjustment
                return super.dispatchKeyEvent(event)
            // This key only starts playback, and only when idle and granted audio focus.
            KeyEvent.KEYCODE_MEDIA_PLAY      -> {
                if (uniqueDown) {
                    if (_fileType == VideoRssFeed.FileType.NORMAL) {
                        if (_mediaPlayerPrepared && ! _mediaPlayer!!.isPlaying && hasAudioFocus()) {
                            _wasPlaying = true
                            _mediaPlayer!!.start()
                            updatePausePlay()
                            showControls(CONTROL_HIDE_DELAY)
                        }
                    } else {
                        val state = _playerState
                        if (state != YTPlayerView.PlayerState.UNKNOWN && state != YTPlayerView.PlayerState.BUFFERING
                            && state != YTPlayerView.PlayerState.PLAYING && hasAudioFocus()
                        ) {
                            _wasPlaying = true
                            binding.videoYTPlayer.evaluateJavaScript("player.playVideo();", null)
                            showControls(CONTROL_HIDE_DELAY)
                        }
                    }
                }
                return true
            }
            // and all others besides the ones above
            else                             -> showControls(CONTROL_HIDE_DELAY)
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * ShareUtil is created on first use and reused afterwards.
     */
    override fun shareItem(shareable: Shareable) {
        if (_shareUtil == null) {
            _shareUtil = ShareUtil(this)
        }
        _shareUtil!!.shareItem(shareable)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        Log.d("VideoActivity", "surfaceChanged")
    }

    /**
     * Called both by the surface and by selectItem for each new item. A single MediaPlayer is
     * created once and reset for later loads. A data source it rejects ends the activity.
     * prepareAsync leads to onPrepared.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        Log.d("VideoActivity", "surfaceCreated")
        _surfaceCreated = true

        Log.d("VideoActivity", "initializeMediaPlayer with item $_selectedIndex at ${_item!!.getMediaLink()}")

        if (_mediaPlayer == null) {
            _mediaPlayer = MediaPlayer()
        } else {
            _mediaPlayer!!.reset()
        }

        _mediaPlayerPrepared = false

        try {
            _mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            _mediaPlayer!!.setDataSource(_item!!.getMediaLink())
            _mediaPlayer!!.setOnPreparedListener(this)
            _mediaPlayer!!.setOnCompletionListener(this)

        } catch (e: IllegalArgumentException) {
            Log.e("VideoActivity", "IllegalArgumentException initializing media player: " + e.message, e)
            finishWithError()
            return
        } catch (e: SecurityException) {
            Log.e("VideoActivity", "SecurityException initializing media player: " + e.message, e)
            finishWithError()
            return
        } catch (e: IllegalStateException) {
            Log.e("VideoActivity", "IllegalStateException initializing media player: " + e.message, e)
            finishWithError()
            return
        } catch (e: IOException) {
            Log.e("VideoActivity", "IOException initializing media player: " + e.message, e)
            finishWithError()
            return
        }

        _mediaPlayer!!.setDisplay(holder)
        _mediaPlayer!!.setScreenOnWhilePlaying(true)
        _mediaPlayer!!.prepareAsync()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        Log.d("VideoActivity", "surfaceDestroyed")
    }

    /**
     * The play button's selected state means playing. Before the MediaPlayer is prepared, the
     * button keeps its previous state.
     */
    private fun updatePausePlay() {
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if ((_mediaPlayer == null) || ! _mediaPlayerPrepared) {
                return
            }

            binding.videoPlayButton.isSelected = _mediaPlayer!!.isPlaying
        } else {
            binding.videoPlayButton.isSelected = _playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING
        }
    }

    /**
     * Remaining time is clamped at 0, so position 65,000 with duration 60,000 shows 0.
     */
    private fun updateTimes(position: Int, duration: Int) {
        binding.videoTime.text = Formats.formatTime(position)
        binding.videoTimeRemaining.text = Formats.formatTime(max(duration - position, 0))
    }

    /**
     * Fits the surface inside the container while keeping the video's aspect ratio. A 1920×1080
     * video (1.778) in a 1080×1920 container (0.5625) gets width 1080 and height 607. An unknown
     * video height gives ratio 0, which takes the else branch with width 0.
     */
    private fun updateVideoSize() {
        if (_mediaPlayer == null) {
            return
        }

        val videoWidth = _mediaPlayer!!.videoWidth
        val videoHeight = _mediaPlayer!!.videoHeight
        val aspectRatio = if (videoHeight == 0) 0f else videoWidth.toFloat() / videoHeight.toFloat()
        val containerWidth = binding.videoMain.width
        val containerHeight = binding.videoMain.height
        val containerAspectRatio = containerWidth.toFloat() / containerHeight
        val videoLayoutParams = binding.videoSurface.layoutParams
        if (aspectRatio > containerAspectRatio) {
            videoLayoutParams.width = containerWidth
            videoLayoutParams.height = (containerWidth / aspectRatio).toInt()
        } else {
            videoLayoutParams.width = (containerHeight * aspectRatio).toInt()
            videoLayoutParams.height = containerHeight
        }
        binding.videoSurface.layoutParams = videoLayoutParams
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive.
     * Messages are dropped once it is gone, and on the MediaPlayer path before the player exists.
     */
    private class MessageHandler(activity: VideoActivity) : Handler(Looper.getMainLooper()) {

        val _activity: WeakReference<VideoActivity>

        init {
            _activity = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            val activity = _activity.get() ?: return

            if (activity._fileType == VideoRssFeed.FileType.NORMAL && activity._mediaPlayer == null) {
                return
            }

            when (msg.what) {
                // Refreshes progress and reschedules itself for the next whole second: position
                // 12,300 gives 700 ms, while the YouTube path (position 0) waits 1000 ms. The loop
                // stops while dragging, while the controls are hidden, or when neither player is
                // playing or buffering.
                MSG_SHOW_PROGRESS  -> {
                    removeMessages(MSG_SHOW_PROGRESS)
                    val pos = activity.setProgress()

                    // update progress at end of next whole second
                    val ms = 1000 - pos % 1000

                    Log.d("VideoActivity", "show progress update in ms: $ms")
                    if (! activity._isDragging && activity._isShowing) {
                        val player = activity._mediaPlayer
                        if ((player == null) || ! player.isPlaying) {
                            val state = activity._playerState
                            if (state != YTPlayerView.PlayerState.PLAYING && state != YTPlayerView.PlayerState.BUFFERING) {
                                return
                            }
                        }
                        sendMessageDelayed(obtainMessage(MSG_SHOW_PROGRESS), ms.toLong())
                    }
                }

                // Hides both control bars and stops the progress loop, which showControls
                // restarts.
                MSG_HIDE_CONTROLS  -> {
                    activity.binding.videoControlsTop.visibility = View.INVISIBLE
                    activity.binding.videoControlsBottom.visibility = View.INVISIBLE
                    activity._handler.removeMessages(MSG_SHOW_PROGRESS)
                    activity._isShowing = false
                }

                MSG_UPDATE_VIDEO_SIZE -> activity.updateVideoSize()

                else               -> return
            }
        }
    }

    private val _handler: Handler = MessageHandler(this)

    /**
     * Applies auto-play changes broadcast from other screens, ignoring broadcasts without a value.
     */
    private val _settingChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val enabled = AppSettingsCommon.getBooleanBroadcastValueForSetting(SettingType.AUTOPLAY_VIDEO, intent)
            if (enabled != null) {
                setAutoPlay(enabled)
            }
        }
    }

    companion object {
        /**
         * One hour, used only while the seek bar is being dragged.
         */
        private const val TOUCH_HIDE_DELAY: Int = 60 * 60 * 1000
        private const val CONTROL_HIDE_DELAY: Int = 5000 /* ms */
        private const val MSG_SHOW_PROGRESS: Int = 2
        private const val MSG_HIDE_CONTROLS: Int = 1
        private const val MSG_UPDATE_VIDEO_SIZE: Int = 3
        /**
         * Player parameters filled once here and passed with every YouTube video load.
         */
        private val YT_PLAYER_VARS = HashMap<String, String>(5)

        init {
            YT_PLAYER_VARS["playsinline"] = "1"
            YT_PLAYER_VARS["controls"] = "0"
            YT_PLAYER_VARS["autohide"] = "1"
            YT_PLAYER_VARS["showinfo"] = "0"
            YT_PLAYER_VARS["rel"] = "0"
        }
    }
}
