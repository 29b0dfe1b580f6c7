package com.quavaren.wallaby.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.media.service.MediaSessionDelegate;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.data.StreamLocationParameters;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.SoundCloud;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.List;
import java.util.function.Function;

/**
 * A screen's (or service's) client of MediaService: binds to it for the owner's life, controls its
 * session and turns the session's state and events into the callbacks below, which subclasses
 * override. Commands given before the service is connected are queued until it is.
 */
public class AudioManager implements DefaultLifecycleObserver, ServiceConnection {
    private static final String TAG = "AudioManager";

    public final ContextWrapper _context;
    /**
     * true: bound while the owner is started (screens); false: while it exists (services).
     */
    public final boolean _bindWhileStarted;
    public boolean _bound;
    public boolean connected;
    @Nullable
    public PlaybackStateCompat playbackState;
    /** The song now playing, from the service. */
    @Nullable
    public Song song;
    /** What plays, by the service's "type": 1 live stream. */
    public int mediaSource;
    public String advertisingId;
    public String _storeUrl;
    /** Handed to the service on each connect. */
    @Nullable
    public MediaSessionDelegate mediaSessionDelegate;
    public MediaService.LocalBinder mediaServiceBinder;
    public MediaServiceController mediaServiceController;
    /** null until connected. */
    public MediaServiceController.TransportControls transportControls;
    public MediaServiceController.PlayCommandBuilder playCommandOnConnected;
    public long playPositionOnConnected;
    public List<MediaSessionCompat.QueueItem> playQueueOnConnected;
    /** The length in ms of what plays, 0 while unknown. */
    public long duration;
    /** Go on to the next episode of the queue when one ends. */
    public boolean autoPlay;
    /** File names still downloading: their episodes play from the web. */
    public Set<String> activeDownloads = Collections.emptySet();
    /** The media id this client last asked to play: its arrival is no change to report. */
    @Nullable
    public String _requestedMediaId;

    public AudioManager(ContextWrapper context, LifecycleOwner owner, boolean bindWhileStarted) {
        _context = context;
        _bindWhileStarted = bindWhileStarted;
        owner.getLifecycle().addObserver(this);
    }

    public void onConnected() {
    }

    public void onPlaybackStateChanged(int state) {
    }

    public void onNewSong(Song song) {
    }

    public void onDfpAd(DfpAd dfpAd) {
    }

    public void onTritonAd(@NonNull Bundle cuePoint) {
    }

    /**
     * The service went on to another item by itself (the next of a queue, or another client's).
     */
    public void onMediaIdChanged() {
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        if (!_bindWhileStarted) {
            bind();
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        if (_bindWhileStarted) {
            bind();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        if (_bindWhileStarted) {
            unbind();
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        unbind();
    }

    public void bind() {
        if (!_bound) {
            _bound = _context.bindService(new Intent(_context, MediaService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind() {
        if (_bound) {
            syncAutoPlay();
            _bound = false;
            disconnect();
            _context.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (!(binder instanceof MediaService.LocalBinder)) {
            Log.w(TAG, "Not the media service: " + binder);
            return;
        }
        mediaServiceBinder = (MediaService.LocalBinder) binder;
        MediaService service = mediaServiceBinder.mediaService;
        if (mediaSessionDelegate != null) {
            service._mediaSessionDelegate = mediaSessionDelegate;
        }
        try {
            mediaServiceController = new MediaServiceController(_context, service._mediaSession.getSessionToken());
        } catch (RemoteException e) {
            Log.e(TAG, "Cannot control the media session", e);
            return;
        }
        MediaControllerCompat controller = mediaServiceController._mediaController;
        mediaServiceController._transportControls = mediaServiceController.new TransportControls(controller.getTransportControls());
        transportControls = mediaServiceController._transportControls;
        controller.registerCallback(_controllerCallback);
        setPlaybackState(controller.getPlaybackState());
        song = service._song;
        connected = true;
        if (playCommandOnConnected != null && playCommandOnConnected._extras.containsKey(MediaService.EXTRA_AUTO_PLAY)) {
            playCommandOnConnected._extras.putBoolean(MediaService.EXTRA_AUTO_PLAY, autoPlay);
        }
        if (playCommandOnConnected != null) {
            transportControls._transportControls.playFromUri(playCommandOnConnected._uri, playCommandOnConnected._extras);
            if (playPositionOnConnected > 0) {
                transportControls._transportControls.seekTo(playPositionOnConnected);
            }
            playCommandOnConnected = null;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
        onConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        disconnect();
    }

    public void disconnect() {
        if (mediaServiceController != null) {
            mediaServiceController._mediaController.unregisterCallback(_controllerCallback);
        }
        mediaServiceController = null;
        transportControls = null;
        mediaServiceBinder = null;
        connected = false;
    }

    public final MediaControllerCompat.Callback _controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            String mediaId = getMediaId();
            setPlaybackState(state);
            syncAutoPlay();
            String newMediaId = getMediaId();
            if (mediaId != null && newMediaId != null && !mediaId.equals(newMediaId) && !newMediaId.equals(_requestedMediaId)) {
                _requestedMediaId = null;
                onMediaIdChanged();
            }
            AudioManager.this.onPlaybackStateChanged(state != null ? state.getState() : PlaybackStateCompat.STATE_NONE);
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
            if (MediaService.EVENT_NEW_SONG.equals(event)) {
                song = extras.getParcelable(MediaService.EXTRA_SONG);
                onNewSong(song);
            } else if (MediaService.EVENT_DFP_AD.equals(event)) {
                onDfpAd(new DfpAd(extras.getString(MediaService.EXTRA_AD_UNIT), extras.getString(MediaService.EXTRA_SIZE),
                        extras.getString(MediaService.EXTRA_CART), new Date(extras.getLong(MediaService.EXTRA_PLAYED_AT)),
                        extras.getString(MediaService.EXTRA_STREAM_NAME), extras.getInt(MediaService.EXTRA_STREAM_ID)));
            } else if (MediaService.EVENT_TRITON_AD.equals(event)) {
                onTritonAd(extras.getBundle(MediaService.EXTRA_CUE_POINT));
            }
        }

        @Override
        public void onSessionDestroyed() {
            disconnect();
        }
    };

    /**
     * A new media item forgets the song of the one before.
     */
    public void setPlaybackState(@Nullable PlaybackStateCompat state) {
        String before = getStreamUrl();
        playbackState = state;
        Bundle extras = state != null ? state.getExtras() : null;
        if (extras != null && extras.containsKey(MediaService.EXTRA_TYPE)) {
            mediaSource = extras.getInt(MediaService.EXTRA_TYPE);
        }
        if (!TextUtils.equals(before, getStreamUrl())) {
            song = null;
        }
        if (extras != null && extras.containsKey(MediaService.EXTRA_DURATION)) {
            duration = extras.getLong(MediaService.EXTRA_DURATION);
        }
    }

    @Nullable
    public String getMediaId() {
        Bundle extras = playbackState != null ? playbackState.getExtras() : null;
        return extras != null ? extras.getString(MediaService.EXTRA_MEDIA_ID) : null;
    }

    /** Hands this client's autoplay choice to the service, which applies it when an episode ends. */
    public void syncAutoPlay() {
        if (mediaServiceBinder != null && (mediaSource == MediaService.TYPE_PODCAST || mediaSource == TYPE_SOUNDCLOUD)) {
            mediaServiceBinder.mediaService._autoPlay = autoPlay;
        }
    }

    public long getDuration() {
        return duration;
    }

    public boolean isPaused() {
        return playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PAUSED;
    }

    /**
     * The position in ms: the player's own while connected, else the last reported one.
     */
    public long getPosition() {
        if (mediaServiceBinder != null && mediaServiceBinder.mediaService._player != null) {
            return mediaServiceBinder.mediaService._player.getCurrentPosition();
        }
        return playbackState != null ? Math.max(0, playbackState.getPosition()) : playPositionOnConnected;
    }

    public void play() {
        if (transportControls != null) {
            transportControls._transportControls.play();
        }
    }

    public void seekTo(long position) {
        if (transportControls != null) {
            transportControls._transportControls.seekTo(position);
        } else {
            playPositionOnConnected = position;
        }
    }

    public void setPlaybackSpeed(float speed) {
        if (transportControls != null) {
            transportControls._transportControls.setPlaybackSpeed(speed);
        }
    }

    /**
     * @return the uri of what the service plays, as its client asked for it, or null
     */
    @Nullable
    public String getStreamUrl() {
        Bundle extras = playbackState != null ? playbackState.getExtras() : null;
        return extras != null ? extras.getString(MediaService.EXTRA_ORIGINAL_URI) : null;
    }

    /**
     * Playing, or on the way to it (buffering, connecting, seeking, skipping).
     */
    public boolean isPlaying() {
        switch (playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return true;
            default:
                return false;
        }
    }

    public void setStoreUrl(String storeUrl) {
        _storeUrl = storeUrl;
    }

    /**
     * Stops a stream; a podcast, file or SoundCloud track only pauses, so that play() resumes it
     * where it was.
     */
    public void stop() {
        playCommandOnConnected = null;
        if (transportControls != null) {
            if (mediaSource == MediaService.TYPE_PODCAST || mediaSource == MediaService.TYPE_FILE || mediaSource == TYPE_SOUNDCLOUD) {
                transportControls._transportControls.pause();
            } else {
                transportControls._transportControls.stop();
            }
        }
    }

    /**
     * Plays the stream's url for the quality and network (streamUrl), with the listener's position
     * added when given. Its ICY metadata gives songs split by the stream's meta_delimiter and
     * meta_order; a Triton stream's mount, its call sign, gives its ad cue points.
     */
    public void playStream(AudioPlayer feature, Stream stream, boolean isOnFastNetwork, AudioPlayer.StreamQuality quality,
                           @Nullable StreamLocationParameters locationParameters) {
        String url = streamUrl(stream, isOnFastNetwork, quality);
        if (url == null) {
            Log.w(TAG, "Stream " + stream._name + " has no url");
            return;
        }
        if (locationParameters != null) {
            url = locationParameters.appendTo(url);
        }
        MediaServiceController.PlayCommandBuilder command = new MediaServiceController.PlayCommandBuilder(Uri.parse(url), stream._name);
        Bundle extras = command._extras;
        extras.putString(MediaService.EXTRA_MEDIA_ID, mediaIdForStream(feature, stream));
        extras.putString(MediaService.EXTRA_IMAGE_URL, stream._imageLink);
        extras.putInt(MediaService.EXTRA_TYPE, MediaService.TYPE_STREAM);
        extras.putBoolean(MediaService.EXTRA_CAPTURE_METADATA, true);
        extras.putInt(MediaService.EXTRA_STREAM_ID, stream._id);
        extras.putString(MediaService.EXTRA_STREAM_NAME, stream._name);
        extras.putString(MediaService.EXTRA_META_DELIMITER, stream._metadataDelimiter);
        extras.putBoolean(MediaService.EXTRA_ARTIST_FIRST, stream._isArtistFirst);
        extras.putBoolean(MediaService.EXTRA_PULL_ART, stream._hasAlbumArt);
        if (stream._tritonValues != null) {
            extras.putString(MediaService.EXTRA_TRITON_MOUNT, stream._tritonValues.callSign);
        }
        mediaSource = MediaService.TYPE_STREAM;
        if (transportControls != null) {
            transportControls._transportControls.playFromUri(command._uri, extras);
        } else {
            playCommandOnConnected = command;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    /**
     * The stream's url to play. HIGH, or DEFAULT on a fast network, wants high bandwidth; LOW, or
     * DEFAULT on a slow one, low bandwidth. The wanted bandwidth comes first (AAC before MP3),
     * then the other; null when the stream has no url.
     */
    @Nullable
    public static String streamUrl(Stream stream, boolean isOnFastNetwork, AudioPlayer.StreamQuality quality) {
        boolean high = quality == AudioPlayer.StreamQuality.HIGH
                || (quality == AudioPlayer.StreamQuality.DEFAULT && isOnFastNetwork);
        String[] order = high
                ? new String[]{stream._aacUrl, stream._url, stream._aacUrlLowBandwidth, stream._urlLowBandwidth}
                : new String[]{stream._aacUrlLowBandwidth, stream._urlLowBandwidth, stream._aacUrl, stream._url};
        for (String url : order) {
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }
        return null;
    }

    /**
     * Whether url is one of the stream's urls (with the position added when given).
     */
    public boolean isMatchingStream(Stream stream, String url, @Nullable StreamLocationParameters locationParameters) {
        for (String candidate : new String[]{stream._url, stream._urlLowBandwidth, stream._aacUrl, stream._aacUrlLowBandwidth}) {
            if (!TextUtils.isEmpty(candidate)
                    && (locationParameters != null ? locationParameters.appendTo(candidate) : candidate).equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the episode, from its downloaded file when that is complete, with the feed's episodes
     * as its queue for autoplay. getStreamUrl() then gives the episode's media link.
     */
    public void playPodcast(AudioRssFeed feature, FeedItem item, @Nullable List<FeedItem> items) {
        playQueue(items != null ? items : Collections.singletonList(item), item, episode -> podcastQueueEntry(feature, episode),
                item._title, MediaService.TYPE_PODCAST);
    }

    /**
     * Plays item's queue entry (its own when items lacks it), with the entries of items, in their
     * order, as the queue autoplay goes on through.
     */
    private <T> void playQueue(List<T> items, T item, Function<T, Bundle> entryOf, String title, int type) {
        ArrayList<Bundle> queue = new ArrayList<>();
        Bundle current = null;
        for (T each : items) {
            Bundle entry = entryOf.apply(each);
            queue.add(entry);
            if (current == null && each.equals(item)) {
                current = entry;
            }
        }
        if (current == null) {
            current = entryOf.apply(item);
        }
        Uri uri = Uri.parse(current.getString(MediaService.EXTRA_URI));
        MediaServiceController.PlayCommandBuilder command = new MediaServiceController.PlayCommandBuilder(uri, title);
        command._extras.putAll(current);
        command._extras.putParcelableArrayList(MediaService.EXTRA_QUEUE, queue);
        command._extras.putBoolean(MediaService.EXTRA_AUTO_PLAY, autoPlay);
        send(command, type);
    }

    public Bundle podcastQueueEntry(AudioRssFeed feature, FeedItem episode) {
        String uri = episode.getMediaLink();
        DownloadManager.Download download = DownloadManager.getInstance(_context).getDownload(episode);
        if (download != null && !activeDownloads.contains(download.fileName) && new File(download.filePath).isFile()) {
            uri = Uri.fromFile(new File(download.filePath)).toString();
        }
        Bundle entry = new Bundle();
        entry.putString(MediaService.EXTRA_URI, uri);
        entry.putString(MediaService.EXTRA_ORIGINAL_URI, episode.getMediaLink());
        entry.putString(MediaService.EXTRA_TITLE, episode._title);
        entry.putString(MediaService.EXTRA_STREAM_NAME, feature._name);
        entry.putString(MediaService.EXTRA_MEDIA_ID, mediaIdForPodcast(feature, episode));
        entry.putString(MediaService.EXTRA_IMAGE_URL, TextUtils.isEmpty(episode._imageLink) ? feature._defaultImage : episode._imageLink);
        entry.putInt(MediaService.EXTRA_TYPE, MediaService.TYPE_PODCAST);
        entry.putBoolean(MediaService.EXTRA_CAPTURE_METADATA, false);
        return entry;
    }

    /**
     * Plays a file or a uri from its start, with no metadata taken from it.
     */
    public void playFile(Uri uri, String title, @Nullable String imageUrl) {
        MediaServiceController.PlayCommandBuilder command = new MediaServiceController.PlayCommandBuilder(uri, title);
        command._extras.putString(MediaService.EXTRA_MEDIA_ID, "wallaby.file." + uri);
        command._extras.putString(MediaService.EXTRA_IMAGE_URL, imageUrl);
        command._extras.putInt(MediaService.EXTRA_TYPE, MediaService.TYPE_FILE);
        command._extras.putBoolean(MediaService.EXTRA_CAPTURE_METADATA, false);
        send(command, MediaService.TYPE_FILE);
    }

    // ---- SoundCloud

    /** The service's "type" of a SoundCloud track (mediaSource while one plays). */
    public static final int TYPE_SOUNDCLOUD = 3;

    @Nullable
    public PlaybackStateCompat getPlaybackState() {
        return playbackState;
    }

    /**
     * Plays the track's stream (its url with the feature's client id), with the adapter's tracks,
     * in its order, as the queue autoplay goes on through. getStreamUrl() then gives that url.
     */
    public void playSoundCloud(SoundCloud feature, SoundCloudTrack track, ArrayAdapter<SoundCloudTrack> tracks) {
        List<SoundCloudTrack> items = new ArrayList<>();
        for (int i = 0; i < tracks.getCount(); i++) {
            items.add(tracks.getItem(i));
        }
        playQueue(items, track, item -> soundCloudQueueEntry(feature, item), track.getTitle(), TYPE_SOUNDCLOUD);
    }

    public Bundle soundCloudQueueEntry(SoundCloud feature, SoundCloudTrack track) {
        String uri = track.getStreamUrl(feature.getClientId());
        Bundle entry = new Bundle();
        entry.putString(MediaService.EXTRA_URI, uri);
        entry.putString(MediaService.EXTRA_ORIGINAL_URI, uri);
        entry.putString(MediaService.EXTRA_TITLE, track.getTitle());
        entry.putString(MediaService.EXTRA_STREAM_NAME, feature._name);
        entry.putString(MediaService.EXTRA_MEDIA_ID, "wallaby.soundcloud." + feature._id + "." + track.getId());
        entry.putString(MediaService.EXTRA_IMAGE_URL, feature._image);
        entry.putInt(MediaService.EXTRA_TYPE, TYPE_SOUNDCLOUD);
        entry.putBoolean(MediaService.EXTRA_CAPTURE_METADATA, false);
        return entry;
    }

    public void send(MediaServiceController.PlayCommandBuilder command, int type) {
        mediaSource = type;
        _requestedMediaId = command._extras.getString(MediaService.EXTRA_MEDIA_ID);
        if (transportControls != null) {
            syncAutoPlay();
            transportControls._transportControls.playFromUri(command._uri, command._extras);
        } else {
            playCommandOnConnected = command;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    public static String mediaIdForPodcast(AudioRssFeed feature, FeedItem episode) {
        return "wallaby.episode." + feature._id + "." + episode.getMediaLink().hashCode();
    }

    /**
     * The podcast's feature id from "wallaby.podcast.<id>" or "wallaby.episode.<id>.<hash>", or -1.
     */
    public static int podcastIdFromMediaId(@Nullable String mediaId) {
        String[] parts = mediaId != null ? mediaId.split("\\.") : new String[0];
        if (parts.length >= 3 && "wallaby".equals(parts[0]) && ("podcast".equals(parts[1]) || "episode".equals(parts[1]))) {
            try {
                return Integer.parseInt(parts[2]);
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    public static String mediaIdForStream(AudioPlayer feature, Stream stream) {
        return "wallaby.stream." + feature._id + "." + stream._id;
    }
}
