package com.quavaren.media.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.volley.QuavaRenVolley;
import com.squareup.picasso.Picasso;
import com.tritondigital.player.SbmPlayer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;

import okhttp3.OkHttpClient;

/**
 * Plays what its media session is asked to play (live streams, files) with ExoPlayer, publishes
 * the playback state and now-playing metadata on the session, keeps the media notification (and
 * the foreground state) through MediaNotificationManager, and turns a stream's ICY metadata into
 * songs and DFP ads, and a Triton stream's side-band ad cue points into TritonAds: each goes to
 * SongManager's playlists and to the session's controllers as a session event.
 */
public class MediaService extends Service implements Response.Listener<String>, Response.ErrorListener {
    private static final String TAG = "MediaService";

    /** Intent action: stop playback (the sleep timer sends it). */
    public static final String ACTION_STOP = "com.quavaren.media.service.ACTION_STOP";
    /** Session command with a "message": show that error on the session. */
    public static final String COMMAND_ERROR = "com.quavaren.media.service.COMMAND_ERROR";
    /** Session event with the new Song under EXTRA_SONG. */
    public static final String EVENT_NEW_SONG = "com.quavaren.media.service.EVENT_NEW_SONG";
    /** Session event with a DFP ad's fields (EXTRA_AD_UNIT, EXTRA_SIZE, EXTRA_CART, ...). */
    public static final String EVENT_DFP_AD = "com.quavaren.media.service.EVENT_DFP_AD";
    /** Session event with a Triton ad's cue point under EXTRA_CUE_POINT. */
    public static final String EVENT_TRITON_AD = "com.quavaren.media.service.EVENT_TRITON_AD";

    // playFromUri extras
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MEDIA_ID = "mediaId";
    public static final String EXTRA_IMAGE_URL = "imageUrl";
    /** 1 live stream, 4 file; copied into the playback state's extras. */
    public static final String EXTRA_TYPE = "type";
    /** false: take no songs or ads from this media's metadata (prerolls). */
    public static final String EXTRA_CAPTURE_METADATA = "captureMetadata";
    public static final String EXTRA_STREAM_ID = "streamId";
    public static final String EXTRA_STREAM_NAME = "streamName";
    /** The stream's meta_delimiter, which splits "artist - title". */
    public static final String EXTRA_META_DELIMITER = "metaDelimiter";
    public static final String EXTRA_ARTIST_FIRST = "artistFirst";
    /** true: look up album art for songs that come without an image (the stream's pull_art). */
    public static final String EXTRA_PULL_ART = "pullArt";
    /** A Triton stream's mount (its call sign), whose side-band metadata gives the ad cue points. */
    public static final String EXTRA_TRITON_MOUNT = "tritonMount";
    // playback state extras
    /** The uri as the client asked for it. */
    public static final String EXTRA_ORIGINAL_URI = "originalUri";
    /** The same uri when it is remote (http or https). */
    public static final String EXTRA_REMOTE_URI = "remoteUri";
    public static final String EXTRA_ERROR = "error";
    // session event extras
    public static final String EXTRA_SONG = "song";
    public static final String EXTRA_AD_UNIT = "adUnit";
    public static final String EXTRA_SIZE = "size";
    public static final String EXTRA_CART = "cart";
    public static final String EXTRA_PLAYED_AT = "playedAt";
    public static final String EXTRA_CUE_POINT = "cuePoint";
    /** On a start intent: the service was started as a foreground service and must say so. */
    static final String EXTRA_FOREGROUND = "com.quavaren.media.service.FOREGROUND";

    public static final int TYPE_STREAM = 1;
    /** A podcast episode (from its file when downloaded), one of a queue. */
    public static final int TYPE_PODCAST = 2;
    /** A plain file or uri (an article's audio, a recording). */
    public static final int TYPE_FILE = 4;
    /** playFromUri extra: the items after which this one plays, each a Bundle of play extras with its uri under EXTRA_URI. */
    public static final String EXTRA_QUEUE = "queue";
    public static final String EXTRA_URI = "uri";
    /** playFromUri extra: go on to the next item of the queue when this one ends. */
    public static final String EXTRA_AUTO_PLAY = "autoPlay";
    /** playback state extra: the item's length in ms, 0 while unknown. */
    public static final String EXTRA_DURATION = "duration";

    public MediaSessionCompat _mediaSession;
    public MediaNotificationManager _mediaNotificationManager;
    @Nullable
    public MediaFeatureProvider.MediaLogger _mediaLogger;
    @Nullable
    public MediaSessionDelegate _mediaSessionDelegate;
    /** The song now playing on the current stream, or null. */
    @Nullable
    public Song _song;

    public final LocalBinder _binder = new LocalBinder();
    public final Handler _handler = new Handler(Looper.getMainLooper());
    public final MediaServiceRunnable _stopRunnable = new MediaServiceRunnable(this, 1);
    public final MediaServiceRunnable _notificationRunnable = new MediaServiceRunnable(this, 0);
    public ExoPlayer _player;
    /** What plays: the uri and the playFromUri extras; null until something is played. */
    public Uri _uri;
    public Bundle _extras = new Bundle();
    public String _lastMetadata;
    public MediaServiceError _error;
    /** Whether an item of a queue that ends starts the next; clients keep it current. */
    public boolean _autoPlay;
    /** The album-art lookup for _song, while it runs. */
    public AlbumArtLinkRequest _artRequest;
    public RequestQueue _requestQueue;
    /** The Triton stream's side-band metadata, followed while it plays. */
    @Nullable
    public SbmPlayer _sbmPlayer;

    public class LocalBinder extends Binder {
        public final MediaService mediaService = MediaService.this;
    }

    /**
     * Starts the service. From the background (where Android 8+ refuses a plain start) it is
     * started as a foreground service, which then puts up its notification at once.
     */
    public static void safeStart(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    ContextCompat.startForegroundService(context, new Intent(intent).putExtra(EXTRA_FOREGROUND, true));
                } catch (IllegalStateException notAllowed) {
                    Log.w(TAG, "Cannot start the media service from the background", notAllowed);
                }
            } else {
                Log.w(TAG, "Cannot start the media service", e);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _mediaSession = new MediaSessionCompat(this, TAG);
        _mediaSession.setCallback(_sessionCallback, _handler);
        publishState();
        // The session must exist before the notification manager, which controls it.
        _mediaNotificationManager = new MediaNotificationManager(this, new Picasso.Builder(this).build());
        AlbumArtLinkRequest.ALBUM_ART_URI = Uri.parse(getString(com.quavaren.media.R.string.album_art_search_url));
    }

    /** With pull_art, asks for the art of the new _song when it has none; a lookup for the song before is dropped. */
    public void lookUpArt() {
        if (_artRequest != null) _artRequest.cancel();
        _artRequest = null;
        if (_song != null && TextUtils.isEmpty(_song._imageLink) && _extras.getBoolean(EXTRA_PULL_ART)) {
            if (_requestQueue == null) _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this, null);
            _artRequest = new AlbumArtLinkRequest(_song, this, this);
            _requestQueue.add(_artRequest);
        }
    }

    /** The art found for _song ("" for none) goes into the session's metadata and the song's stored copy. */
    @Override
    public void onResponse(String imageLink) {
        if (_artRequest != null && _artRequest._song == _song && !TextUtils.isEmpty(imageLink)) {
            _song._imageLink = imageLink;
            publishMetadata();
            // The store holds this same song: keep its art and tell the recently-played lists.
            SongManager store = SongManager.getInstance(this);
            String key = _song._streamId != 0 ? String.valueOf(_song._streamId) : _song._streamName;
            ArrayList<PlaylistItem> playlist = store._playLists.get(key);
            if (playlist != null && playlist.contains(_song)) {
                store.savePlaylist(key, playlist);
                store._broadcastManager.sendBroadcast(new Intent("com.quavaren.media.ACTION_PLAYLIST_CHANGED",
                        Uri.fromParts("quavaren-playlist", key, null)));
            }
        }
        _artRequest = null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d(TAG, "album art lookup failed", error);
        _artRequest = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getBooleanExtra(EXTRA_FOREGROUND, false)) {
                _mediaNotificationManager.startNotification();
            }
            if (ACTION_STOP.equals(intent.getAction())) {
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        _handler.removeCallbacksAndMessages(null);
        if (_requestQueue != null) _requestQueue.stop();
        followCuePoints(false);
        _mediaNotificationManager.stopNotification();
        if (_player != null) {
            _player.release();
            _player = null;
        }
        _mediaSession.release();
        super.onDestroy();
    }

    public final MediaSessionCompat.Callback _sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            play(uri, extras);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromUri(uri, extras);
            }
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromUri(uri, extras);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromSearch(query, extras);
            }
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromSearch(query, extras);
            }
        }

        @Override
        public void onPrepare() {
            if (_uri == null && _mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareAnything();
            }
        }

        @Override
        public void onPlay() {
            if (_uri == null) {
                if (_mediaSessionDelegate != null) {
                    _mediaSessionDelegate.onPlayAnything();
                }
            } else {
                resume();
            }
        }

        @Override
        public void onPause() {
            if (_player != null) {
                _player.pause();
            }
        }

        @Override
        public void onStop() {
            stop();
        }

        @Override
        public void onSeekTo(long position) {
            if (_player != null) {
                _player.seekTo(position);
                publishState();
            }
        }

        @Override
        public void onSetPlaybackSpeed(float speed) {
            getPlayer().setPlaybackSpeed(speed);
            publishState();
        }

        @Override
        public void onCommand(String command, Bundle args, ResultReceiver cb) {
            if (COMMAND_ERROR.equals(command)) {
                if (_player != null) {
                    _player.stop();
                }
                String message = args != null ? args.getString("message") : null;
                _error = new MediaServiceError(message, (Exception) null, networkSnapshot());
                publishState();
            }
        }
    };

    public final Player.Listener _playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_ENDED && playNextInQueue()) {
                return;
            }
            publishState();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            publishState();
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            _error = new MediaServiceError(error.getMessage(), error, networkSnapshot());
            Log.w(TAG, _error.toString());
            publishState();
        }

        @Override
        public void onMetadata(@NonNull Metadata metadata) {
            onStreamMetadata(metadata);
        }
    };

    public MediaServiceError.NetworkSnapshot networkSnapshot() {
        return new MediaServiceError.NetworkSnapshot((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * One player for the service's life. HTTP goes through PlaylistHttpDataSourceFactory, so a
     * .pls or .m3u playlist plays its first entry that answers; file and content uris through
     * DefaultDataSource.
     */
    public ExoPlayer getPlayer() {
        if (_player == null) {
            OkHttpClient client = new OkHttpClient();
            String userAgent = Util.getUserAgent(this, String.valueOf(getApplicationInfo().loadLabel(getPackageManager())));
            PlaylistHttpDataSourceFactory httpFactory = new PlaylistHttpDataSourceFactory(client, userAgent,
                    new OkHttpDataSource.Factory(client).setUserAgent(userAgent));
            _player = new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, httpFactory)))
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
                    .setHandleAudioBecomingNoisy(true)
                    .setWakeMode(C.WAKE_MODE_NETWORK)
                    .build();
            _player.addListener(_playerListener);
        }
        return _player;
    }

    /**
     * Plays uri from its start (a stream from its live edge). A new stream starts STOPPED, then
     * buffers and plays; any other item starts buffering, so that a stop reported under its uri is
     * always its end (the Auto browser starts a stream when its file preroll stops).
     */
    public void play(Uri uri, @Nullable Bundle extras) {
        _handler.removeCallbacks(_stopRunnable);
        safeStart(this, new Intent(this, MediaService.class));
        ExoPlayer player = getPlayer();
        // What played before ends first, and is reported stopped under its own uri.
        player.stop();
        _uri = uri;
        _extras = extras != null ? extras : new Bundle();
        _song = null;
        _lastMetadata = null;
        _error = null;
        followCuePoints(true);
        if (_extras.containsKey(EXTRA_AUTO_PLAY)) {
            _autoPlay = _extras.getBoolean(EXTRA_AUTO_PLAY);
        }
        if (_extras.getInt(EXTRA_TYPE) == TYPE_STREAM) {
            player.setPlaybackSpeed(1f);
        }
        _mediaSession.setActive(true);
        publishMetadata();
        if (_extras.getInt(EXTRA_TYPE) == TYPE_STREAM) {
            publishState();
        }
        player.setMediaItem(MediaItem.fromUri(uri));
        player.prepare();
        player.play();
        publishState();
    }

    /**
     * When autoplay is on, the item that ended is followed in its queue by another: that plays.
     */
    public boolean playNextInQueue() {
        ArrayList<Bundle> queue = _extras.getParcelableArrayList(EXTRA_QUEUE);
        String mediaId = _extras.getString(EXTRA_MEDIA_ID);
        if (!_autoPlay || queue == null || mediaId == null) {
            return false;
        }
        for (int i = 0; i < queue.size() - 1; i++) {
            if (mediaId.equals(queue.get(i).getString(EXTRA_MEDIA_ID))) {
                Bundle next = new Bundle(queue.get(i + 1));
                next.putParcelableArrayList(EXTRA_QUEUE, queue);
                play(Uri.parse(next.getString(EXTRA_URI)), next);
                return true;
            }
        }
        return false;
    }

    public void resume() {
        _handler.removeCallbacks(_stopRunnable);
        _error = null;
        ExoPlayer player = getPlayer();
        int state = player.getPlaybackState();
        if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
            // A stopped stream starts again at its live edge.
            player.setMediaItem(MediaItem.fromUri(_uri));
            player.prepare();
            followCuePoints(true);
        }
        player.play();
    }

    /**
     * Stops playback; the service ends once no client is bound.
     */
    public void stop() {
        _song = null;
        _lastMetadata = null;
        _error = null;
        followCuePoints(false);
        publishMetadata();
        if (_player != null && _player.getPlaybackState() != Player.STATE_IDLE) {
            // reported through the player's listener
            _player.stop();
        } else {
            publishState();
        }
        _handler.removeCallbacks(_stopRunnable);
        _handler.post(_stopRunnable);
    }

    public int getState() {
        if (_error != null) {
            return PlaybackStateCompat.STATE_ERROR;
        }
        if (_player == null || _uri == null) {
            return _uri == null ? PlaybackStateCompat.STATE_NONE : PlaybackStateCompat.STATE_STOPPED;
        }
        switch (_player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                return _player.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_READY:
                return _player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            default:
                return PlaybackStateCompat.STATE_STOPPED;
        }
    }

    public void publishState() {
        int state = getState();
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_PLAY_FROM_URI;
        // A live stream cannot pause, so its notification offers stop instead.
        if (_extras.getInt(EXTRA_TYPE) != TYPE_STREAM) {
            actions |= PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO
                    | PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED;
        }
        if (_mediaSessionDelegate != null) {
            actions |= _mediaSessionDelegate.getSupportedActions();
        }
        Bundle extras = new Bundle();
        if (_uri != null) {
            String uri = _uri.toString();
            extras.putString(EXTRA_ORIGINAL_URI, _extras.getString(EXTRA_ORIGINAL_URI, uri));
            if ("http".equals(_uri.getScheme()) || "https".equals(_uri.getScheme())) {
                extras.putString(EXTRA_REMOTE_URI, uri);
            }
            extras.putInt(EXTRA_TYPE, _extras.getInt(EXTRA_TYPE));
            extras.putString(EXTRA_MEDIA_ID, _extras.getString(EXTRA_MEDIA_ID));
            long duration = _player != null ? _player.getDuration() : C.TIME_UNSET;
            extras.putLong(EXTRA_DURATION, duration == C.TIME_UNSET ? 0 : duration);
        }
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, _player != null ? _player.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        _player != null ? _player.getPlaybackParameters().speed : 1f)
                .setExtras(extras);
        if (_error != null) {
            extras.putParcelable(EXTRA_ERROR, _error);
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, _error.message);
        }
        _mediaSession.setPlaybackState(builder.build());
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            _handler.removeCallbacks(_notificationRunnable);
            _handler.post(_notificationRunnable);
        }
    }

    /**
     * Title and subtitle: the song's title and artist, else the item's title and stream name.
     */
    public void publishMetadata() {
        String itemTitle = _extras.getString(EXTRA_TITLE);
        String streamName = _extras.getString(EXTRA_STREAM_NAME, itemTitle);
        String title = _song != null && !TextUtils.isEmpty(_song._title) ? _song._title : itemTitle;
        String subtitle = _song != null && !TextUtils.isEmpty(_song._artistName) && !TextUtils.equals(title, _song._artistName)
                ? _song._artistName : streamName;
        String image = _song != null && !TextUtils.isEmpty(_song._imageLink) ? _song._imageLink : _extras.getString(EXTRA_IMAGE_URL);
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _extras.getString(EXTRA_MEDIA_ID))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, streamName);
        if (_song != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _song._artistName);
        }
        if (!TextUtils.isEmpty(image)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, image);
        }
        _mediaSession.setMetadata(builder.build());
        if (getState() == PlaybackStateCompat.STATE_PLAYING) {
            _handler.removeCallbacks(_notificationRunnable);
            _handler.post(_notificationRunnable);
        }
    }

    /**
     * Each new ICY metadata block of the stream becomes a DfpAd (a DFP slot tag) or a Song (its
     * StreamTitle); repeats of the block before are ignored.
     */
    public void onStreamMetadata(Metadata metadata) {
        if (!_extras.getBoolean(EXTRA_CAPTURE_METADATA, true)) {
            return;
        }
        for (int i = 0; i < metadata.length(); i++) {
            if (!(metadata.get(i) instanceof IcyInfo)) {
                continue;
            }
            IcyInfo icy = (IcyInfo) metadata.get(i);
            String raw = new String(icy.rawMetadata, StandardCharsets.UTF_8);
            if (raw.equals(_lastMetadata)) {
                continue;
            }
            _lastMetadata = raw;
            int streamId = _extras.getInt(EXTRA_STREAM_ID);
            String streamName = _extras.getString(EXTRA_STREAM_NAME, "");
            PlaylistItem item = parseMetadata(raw, icy.title, _extras.getString(EXTRA_META_DELIMITER),
                    _extras.getBoolean(EXTRA_ARTIST_FIRST, true), streamId, streamName);
            if (item == null) {
                continue;
            }
            SongManager.getInstance(this).add(item);
            Bundle event = new Bundle();
            if (item instanceof Song) {
                _song = (Song) item;
                lookUpArt();
                publishMetadata();
                event.putParcelable(EXTRA_SONG, _song);
                _mediaSession.sendSessionEvent(EVENT_NEW_SONG, event);
            } else {
                DfpAd ad = (DfpAd) item;
                event.putString(EXTRA_AD_UNIT, ad._adUnit);
                event.putString(EXTRA_SIZE, ad._size);
                event.putString(EXTRA_CART, ad._cart);
                event.putLong(EXTRA_PLAYED_AT, ad._playedAt.getTime());
                event.putString(EXTRA_STREAM_NAME, ad._streamName);
                event.putInt(EXTRA_STREAM_ID, ad._streamId);
                _mediaSession.sendSessionEvent(EVENT_DFP_AD, event);
            }
        }
    }

    /**
     * Stops following the side-band metadata of what played; with follow, starts following that of
     * a Triton stream that takes metadata.
     */
    public void followCuePoints(boolean follow) {
        if (_sbmPlayer != null) _sbmPlayer.release();
        _sbmPlayer = null;
        String mount = _extras.getString(EXTRA_TRITON_MOUNT);
        if (follow && mount != null && _extras.getBoolean(EXTRA_CAPTURE_METADATA, true)) {
            Bundle settings = new Bundle();
            settings.putString(SbmPlayer.SETTINGS_SBM_URL, getString(com.quavaren.media.R.string.triton_sbm_url, mount, SbmPlayer.generateSbmId()));
            _sbmPlayer = new SbmPlayer(this, settings);
            _sbmPlayer.setOnCuePointReceivedListener(this::onCuePoint);
            _sbmPlayer.play();
        }
    }

    /** An ad cue point becomes a TritonAd; other cue points are left to the ICY metadata. */
    public void onCuePoint(SbmPlayer player, Bundle cuePoint) {
        if (player != _sbmPlayer || !"ad".equals(cuePoint.getString("cue_type"))) {
            return;
        }
        SongManager.getInstance(this).add(new TritonAd(cuePoint, new Date(), _extras.getString(EXTRA_STREAM_NAME, ""),
                _extras.getInt(EXTRA_STREAM_ID)));
        Bundle event = new Bundle();
        event.putBundle(EXTRA_CUE_POINT, cuePoint);
        _mediaSession.sendSessionEvent(EVENT_TRITON_AD, event);
    }

    /**
     * A DFP slot tag anywhere in the raw metadata gives a DfpAd. Otherwise a non-empty StreamTitle
     * gives a Song: split at the delimiter written with spaces around it (" - " for "-") when the
     * title has that, else at the bare delimiter; artistFirst says which side is the artist.
     * Without the delimiter the whole text is the title and the artist is "". Returns null when
     * there is neither.
     */
    @Nullable
    public static PlaylistItem parseMetadata(String raw, @Nullable String streamTitle, @Nullable String delimiter,
                                             boolean artistFirst, int streamId, String streamName) {
        Matcher matcher = DfpAd.FEED_PATTERN.matcher(raw);
        if (matcher.find()) {
            return new DfpAd(matcher.group(1), matcher.group(2), matcher.group(3), new Date(), streamName, streamId);
        }
        if (streamTitle == null || streamTitle.trim().isEmpty()) {
            return null;
        }
        String artist = "";
        String title = streamTitle.trim();
        if (!TextUtils.isEmpty(delimiter) && !delimiter.trim().isEmpty()) {
            String separator = " " + delimiter.trim() + " ";
            int at = title.indexOf(separator);
            if (at < 0) {
                separator = delimiter;
                at = title.indexOf(separator);
            }
            if (at >= 0) {
                String first = title.substring(0, at).trim();
                String second = title.substring(at + separator.length()).trim();
                artist = artistFirst ? first : second;
                title = artistFirst ? second : first;
            }
        }
        return new Song(streamId, artist, title, streamName);
    }
}
