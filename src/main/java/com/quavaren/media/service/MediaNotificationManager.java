/*
 * Keeps a media-style notification in step with the service's media session and uses it to hold
 * MediaService in the foreground. startNotification reads the controller's metadata and playback
 * state, builds the notification with createNotification, registers the controller callback and a
 * receiver for the button broadcasts, and starts the foreground; with nothing to show yet it posts
 * a placeholder titled with the app name. The callback rebuilds and reposts the notification on
 * metadata or state changes and refreshes the controller when the session goes away, while
 * onReceive turns button presses into transport controls. stopNotification undoes the
 * registrations, cancels any pending artwork load and leaves the foreground.
 */
package com.quavaren.media.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.android.volley.toolbox.ImageLoader;
import com.quavaren.media.R;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.LruBitmapCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

class MediaNotificationManager extends BroadcastReceiver {
    /**
     * Broadcast actions this receiver handles; the constructor builds PendingIntents only for
     * play, pause and stop, each aimed at this app's package, while next, previous and close
     * appear only in the receiver's filter.
     */
    private static final String NOTIFICATION_PLAY = "com.quavaren.media.service.NOTIFICATION_PLAY";
    private static final String NOTIFICATION_PAUSE = "com.quavaren.media.service.NOTIFICATION_PAUSE";
    private static final String NOTIFICATION_STOP = "com.quavaren.media.service.NOTIFICATION_STOP";
    private static final String NOTIFICATION_CLOSE = "com.quavaren.media.service.NOTIFICATION_CLOSE";
    private static final String NOTIFICATION_NEXT = "com.quavaren.media.service.NOTIFICATION_NEXT";
    private static final String NOTIFICATION_PREVIOUS = "com.quavaren.media.service.NOTIFICATION_PREVIOUS";

    private static final String LOG_TAG = "MediaNotificationManager";

    /**
     * Shared request code for every PendingIntent here; the three broadcast ones stay separate
     * because their actions differ, and FLAG_CANCEL_CURRENT only replaces an earlier PendingIntent
     * whose Intent matches.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 112;
    /**
     * One id for startForeground and every notify and cancel, so foreground start, updates and
     * removal all act on the same notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public final MediaService _mediaService;
    public final Picasso _picasso;
    /**
     * Replaced by updateSessionToken together with _mediaController and _transportControls
     * whenever the service's session token changes.
     */
    public MediaSessionCompat.Token _sessionToken;
    public MediaServiceController.TransportControls _transportControls;

    public final PendingIntent _playIntent;
    public final PendingIntent _pauseIntent;
    public final PendingIntent _stopIntent;

    /**
     * Set once startNotification posts anything and cleared by stopNotification; it decides
     * whether stopNotification does any work and whether createNotification sets ongoing or drops
     * the foreground.
     */
    public boolean _started = false;
    /**
     * Set by stopNotification; makes the next startNotification call post nothing, and that call
     * clears it.
     */
    public boolean _didStop = false;
    /**
     * True while only the placeholder built in startNotification is showing, letting a later
     * startNotification replace it although _started is already true.
     */
    public boolean _forcedForeground = false;

    public final NotificationManagerCompat _notificationManager;

    public final int _smallIconResource;
    public final int _notificationColor;

    /**
     * Last metadata and playback state seen; createNotification builds nothing until both are
     * non-null.
     */
    public MediaMetadataCompat _mediaMetadata;
    public PlaybackStateCompat _playbackState;
    public final String _channelId;

    /**
     * Pending remote artwork load, or null; cancelled before each new build and on stop, and
     * cleared by the target itself when the load ends.
     */
    public Target _picassoTarget;

    public MediaServiceController _mediaController;

    public MediaNotificationManager(MediaService service, Picasso picasso) {
        _mediaService = service;
        _picasso = picasso;
        _channelId = _mediaService.getString(R.string.quavaren_media_notification_channel_id);

        // Runs while _sessionToken is still null, so it always creates the controller and
        // transport controls here; _mediaService must be assigned before it, and no callback is
        // registered because _started is false.
        updateSessionToken();

        _notificationColor = Color.DKGRAY;

        _notificationManager = NotificationManagerCompat.from(_mediaService);

        String pkg = _mediaService.getPackageName();
        // FLAG_IMMUTABLE fixes the Intent contents, and setPackage limits delivery to this app.
        _pauseIntent = PendingIntent.getBroadcast(_mediaService, NOTIFICATION_REQUEST_CODE,
                new Intent(NOTIFICATION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        _playIntent = PendingIntent.getBroadcast(_mediaService, NOTIFICATION_REQUEST_CODE,
                new Intent(NOTIFICATION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        _stopIntent = PendingIntent.getBroadcast(_mediaService, NOTIFICATION_REQUEST_CODE,
                new Intent(NOTIFICATION_STOP).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        _smallIconResource = R.drawable.ic_notification;
        // Cancel all notifications to handle the case where the Service was killed and
        // restarted by the system.
        _notificationManager.cancelAll();
    }

    /**
     * Only reached on API 26 or later, where NotificationChannel exists; calling it again with the
     * same id does not add a second channel, so each notification build can call it.
     */
    public final void createChannel() {
        NotificationManager notificationManager =
                (NotificationManager) _mediaService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            CharSequence name = _mediaService.getString(R.string.quavaren_media_notification_channel_name);
            NotificationChannel channel = new NotificationChannel(_channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(_mediaService.getString(R.string.quavaren_media_notification_channel_description));
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts the notification and enters the foreground when not yet started, or when only the
     * placeholder is up; with no metadata or state yet it posts a placeholder instead.
     */
    public final void startNotification() {
        // Example: after stopNotification, _started is false and _didStop true, so this call posts
        // nothing and the final line clears _didStop; the following call posts again.
        if ((!_started || _forcedForeground) && !_didStop) {
            // Snapshot of the controller's current values; either may be null early on, which
            // makes createNotification return null and selects the placeholder branch.
            _mediaMetadata = _mediaController._mediaController.getMetadata();
            _playbackState = _mediaController._mediaController.getPlaybackState();

            Notification notification = createNotification();
            if (notification != null) {
                // The callback and receiver are registered only in this branch, so the placeholder
                // gets no button handling or updates until a later call reaches here.
                _mediaController._mediaController.registerCallback(_mediaControllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction(NOTIFICATION_PAUSE);
                filter.addAction(NOTIFICATION_PLAY);
                filter.addAction(NOTIFICATION_STOP);
                filter.addAction(NOTIFICATION_CLOSE);
                filter.addAction(NOTIFICATION_NEXT);
                filter.addAction(NOTIFICATION_PREVIOUS);

                // Not exported, so onReceive only gets broadcasts from this app; stopNotification
                // unregisters it.
                ContextCompat.registerReceiver(_mediaService, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

                Log.d(LOG_TAG, "START FOREGROUND ***************************");
                tryStartForeground(notification);
                _started = true;
                // With _started true and this false, further calls do nothing until
                // stopNotification runs.
                _forcedForeground = false;
            } else {
                // Placeholder path: the service still enters the foreground, with a notification
                // titled by the app label and no actions or artwork.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createChannel();
                }

                Context context = _mediaService;
                CharSequence appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
                String itemName = appName.toString();

                final NotificationCompat.Builder notificationCompatBuilder
                        = new NotificationCompat.Builder(context, _channelId);

                MediaStyle style = new MediaStyle()
                        .setMediaSession(_sessionToken);
                notificationCompatBuilder.setStyle(style);

                notificationCompatBuilder.setColor(_notificationColor);
                notificationCompatBuilder.setSmallIcon(_smallIconResource);
                notificationCompatBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                notificationCompatBuilder.setShowWhen(false);

                // Tapping opens the app's launch activity in a new or cleared task; the content
                // intent is skipped if the package has no launch intent.
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),
                            NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    notificationCompatBuilder.setContentIntent(pendingIntent);
                }

                notificationCompatBuilder.setContentTitle(itemName);

                notification = notificationCompatBuilder.build();
                Log.d(LOG_TAG, "START FOREGROUND NOT PLAYING *************");
                tryStartForeground(notification);

                // Set flags for use elsewhere
                _started = true;
                // Lets the next startNotification retry with the full notification once metadata
                // and state exist.
                _forcedForeground = true;
            }
        }
        _didStop = false;
    }

    /**
     * No-op unless started. Undoes startNotification in order: callback, pending artwork,
     * notification, receiver, then foreground, and sets _didStop so the next start is skipped.
     */
    public final void stopNotification() {
        Log.d(LOG_TAG, "stopNotification started = " + _started);
        if (_started) {
            _started = false;
            _didStop = true;
            // Unregistering before cancelling keeps a metadata or state change from posting the
            // notification again after removal.
            _mediaController._mediaController.unregisterCallback(_mediaControllerCallback);
            // A pending artwork load would post the notification again once its image arrives.
            if (_picassoTarget != null) {
                _picasso.cancelRequest(_picassoTarget);
                _picassoTarget = null;
            }
            // Cancel comes before unregister in the same try, so it still runs when unregister
            // throws, as after the placeholder path, which registers no receiver.
            try {
                _notificationManager.cancel(NOTIFICATION_ID);
                _mediaService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
            // Passing true also removes the notification.
            _mediaService.stopForeground(true);
        }
    }

    // Returns null when metadata or playback state is not yet available.
    public final Notification createNotification() {
        // Builds the full media notification: one transport action picked from the state, artwork
        // from a resource id, the shared Volley cache or default art, and the session token for
        // system media controls. If the artwork has to be fetched it starts a Picasso load that
        // reposts the notification later.
        if (_mediaMetadata == null || _playbackState == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        final NotificationCompat.Builder notificationCompatBuilder =
                new NotificationCompat.Builder(_mediaService, _channelId);


        // Play pause
        int playPauseIcon;
        PendingIntent playPauseAction;
        String playPrompt;
        // Playing or buffering shows pause when the session allows ACTION_PAUSE, else stop; every
        // other state shows play. Example: STATE_PLAYING with actions lacking the ACTION_PAUSE bit
        // gives the stop icon and _stopIntent.
        switch (_playbackState.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
                if ((_playbackState.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0) {
                    playPauseIcon = R.drawable.ic_notif_pause;
                    playPrompt = _mediaService.getString(R.string.notification_pause);
                    playPauseAction = _pauseIntent;
                } else {
                    playPauseIcon = R.drawable.ic_notif_stop;
                    playPrompt = _mediaService.getString(R.string.notification_stop);
                    playPauseAction = _stopIntent;
                }
                break;
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_ERROR:
            default:
                playPauseIcon = R.drawable.ic_notif_play;
                playPrompt = _mediaService.getString(R.string.notification_play);
                playPauseAction = _playIntent;
                break;
        }
        // The only action, index 0, which setShowActionsInCompactView(0) below puts in the compact
        // view.
        notificationCompatBuilder.addAction(playPauseIcon, playPrompt, playPauseAction);

        MediaDescriptionCompat description = _mediaMetadata.getDescription();

        String imageUrl = null;
        Bitmap bitmap = null;

        // Clear old manual request if it exists.
        if (_picassoTarget != null) {
            _picasso.cancelRequest(_picassoTarget);
            _picassoTarget = null;
        }

        if (description.getIconUri() != null) {

            Uri uri = description.getIconUri();
            // android.resource URIs are decoded straight from this app's resources, using the last
            // path segment as a numeric id; a non-numeric segment is logged and leaves bitmap
            // null, which falls to the default art.
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())
                    && uri.getLastPathSegment() != null) {
                // Use our own Android resource handling -- Bitmap will be read directly.
                try {
                    int id = Integer.parseInt(uri.getLastPathSegment());
                    bitmap = BitmapFactory.decodeResource(_mediaService.getResources(), id);
                } catch (NumberFormatException e) {
                    Log.w(LOG_TAG, "NumberFormatException with Android resource URI: " + uri, e);
                }
            } else {
                imageUrl = uri.toString();

                ImageLoader.ImageCache cache = QuavaRenVolley.getSharedImageCache();

                // Same key format as Volley's ImageLoader uses for an unscaled image
                final String key = "#W0#H0#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal() + imageUrl;

                // The shared cache must be an LruBitmapCache or this cast throws; a miss keeps
                // imageUrl set so Picasso fetches it below.
                bitmap = ((LruBitmapCache) cache).get(key);
            }

            if (bitmap == null) {
                // Load in the base bitmap locally; a remote image is loaded in the background.
                bitmap = BitmapFactory.decodeResource(_mediaService.getResources(),
                        R.drawable.ic_notification_default_art);
            } else {
                // The bitmap is already in hand, so no background load is started.
                imageUrl = null;
            }
        } else {
            // No icon URI: default art and no load.
            bitmap = BitmapFactory.decodeResource(_mediaService.getResources(),
                    R.drawable.ic_notification_default_art);
        }

        MediaStyle style = new MediaStyle()
                .setMediaSession(_sessionToken);
        style.setShowActionsInCompactView(0);
        notificationCompatBuilder.setStyle(style);

        notificationCompatBuilder.setColor(_notificationColor);
        notificationCompatBuilder.setSmallIcon(_smallIconResource);
        notificationCompatBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationCompatBuilder.setShowWhen(false);

        // Set the Intent that starts when the user taps the notification
        Context context = _mediaService;
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),
                    NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationCompatBuilder.setContentIntent(pendingIntent);
        }


        // Make sure that the notification can be dismissed by the user when we are not playing:
        notificationCompatBuilder.setContentTitle(description.getTitle());
        notificationCompatBuilder.setContentText(description.getSubtitle());
        notificationCompatBuilder.setLargeIcon(bitmap);

        // Ongoing, so not swipe-dismissable, only while playing or buffering. When not started, as
        // on the first call from startNotification, which runs before _started is set, it removes
        // foreground state, and tryStartForeground then enters it again with the new notification.
        if (_playbackState != null && _started) {
            notificationCompatBuilder.setOngoing(
                    _playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                            || _playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING);
        } else {
            Log.d(LOG_TAG, "STOP FOREGROUND ***************************");
            _mediaService.stopForeground(true);
        }

        // Set only for a remote URI not found in the cache; the target below rebuilds and reposts
        // once the image arrives.
        if (imageUrl != null) {
            if (_picassoTarget != null) {
                _picasso.cancelRequest(_picassoTarget);
            }
            final String base = imageUrl;
            _picassoTarget = new Target() {
                @Override
                public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Cleared first so later cancels don't target a finished load.
                    _picassoTarget = null;
                    if (bitmap != null && _mediaMetadata != null) {
                        Uri iconUri = _mediaMetadata.getDescription().getIconUri();
                        // The builder is reused; the URI check drops an image that arrives after
                        // the metadata moved to another item.
                        if (iconUri != null && base.equals(iconUri.toString())) {
                            notificationCompatBuilder.setLargeIcon(bitmap);

                            Notification noti = notificationCompatBuilder.build();

                            try {
                                // Posted with notify, so a late image updates the notification
                                // without touching foreground state.
                                _notificationManager.notify(NOTIFICATION_ID, noti);
                            } catch (SecurityException ex) {
                                Log.w(LOG_TAG, "Failed to show media notification.", ex);
                                // A failure to post is logged and reported to the service's media
                                // logger, if set, instead of being thrown.
                                MediaFeatureProvider.MediaLogger mediaLogger = _mediaService._mediaLogger;
                                if (mediaLogger != null) {
                                    new Exception("Failed to show media notification.", ex);
                                    mediaLogger.onHandledException();
                                }
                            }
                        }
                    }
                }

                @Override
                public final void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // The default or cached art already posted stays in place.
                    _picassoTarget = null;
                    Log.w(LOG_TAG, "Error loading image bitmap for " + base);
                }

                @Override
                public final void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            _picasso.load(imageUrl).into(_picassoTarget);
        }

        // Returned at once, with default art if a remote load is still pending.
        return notificationCompatBuilder.build();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Maps notification button broadcasts onto the session's transport controls; close also
        // stops playback and removes the notification, and a null or unknown action does nothing.
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case NOTIFICATION_PLAY:
                    _transportControls._transportControls.play();
                    break;
                case NOTIFICATION_PAUSE:
                    _transportControls._transportControls.pause();
                    break;
                case NOTIFICATION_NEXT:
                    _transportControls._transportControls.skipToNext();
                    break;
                case NOTIFICATION_PREVIOUS:
                    _transportControls._transportControls.skipToPrevious();
                    break;
                case NOTIFICATION_STOP:
                    _transportControls._transportControls.stop();
                    break;
                case NOTIFICATION_CLOSE:
                    _transportControls._transportControls.stop();
                    stopNotification();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered from startNotification until stopNotification, and moved to a new controller by
     * updateSessionToken while started.
     */
    public final MediaControllerCompat.Callback _mediaControllerCallback
            = new MediaControllerCompat.Callback() {
        @Override
        public final void onSessionDestroyed() {
            // Looks up the service's current session and rebuilds the controller if its token
            // differs.
            updateSessionToken();
        }

        @Override
        public final void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata makes createNotification return null, so nothing is posted and the
            // previous notification stays.
            _mediaMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                try {
                    _notificationManager.notify(NOTIFICATION_ID, notification);
                } catch (SecurityException ex) {
                    Log.w(LOG_TAG, "Failed to show media notification.", ex);
                    MediaFeatureProvider.MediaLogger logger = _mediaService._mediaLogger;
                    if (logger != null) {
                        new Exception("Failed to show media notification.", ex);
                        logger.onHandledException();
                    }
                }
            }
        }

        @Override
        public final void onPlaybackStateChanged(PlaybackStateCompat state) {
            _playbackState = state;
            // A null state counts as STATE_NONE. CONNECTING counts as playing here, so the
            // foreground is kept, while createNotification shows the play button for it and does
            // not set ongoing.
            int playbackState = state != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
            boolean playing = playbackState == PlaybackStateCompat.STATE_PLAYING
                    || playbackState == PlaybackStateCompat.STATE_BUFFERING
                    || playbackState == PlaybackStateCompat.STATE_CONNECTING;
            if (!playing) {
                Log.d(LOG_TAG, "STOP FOREGROUND ***************************");
                // Passing false keeps the notification visible so the user can resume from it, and
                // the notify below updates it.
                _mediaService.stopForeground(false);
            }
            Notification notification = createNotification();
            if (notification != null) {
                // Playing states re-enter the foreground with the new notification; others only
                // repost it.
                if (playing) {
                    Log.d(LOG_TAG, "START FOREGROUND ***************************");
                    tryStartForeground(notification);
                } else {
                    try {
                        _notificationManager.notify(NOTIFICATION_ID, notification);
                    } catch (SecurityException ex) {
                        Log.w(LOG_TAG, "Failed to show media notification.", ex);
                        MediaFeatureProvider.MediaLogger mediaLogger = _mediaService._mediaLogger;
                        if (mediaLogger != null) {
                            new Exception("Failed to show media notification.", ex);
                            mediaLogger.onHandledException();
                        }
                    }
                }
            }
        }
    };

    /**
     * Try to start a foreground service with the given `notification`. This will help proper
     * exceptions, as starting foreground service from the background in Android 12+ should throw an
     * exception.
     *
     * @param notification The notification to start the foreground service with.
     */
    public final void tryStartForeground(Notification notification) {
        // ForegroundServiceStartNotAllowedException exists only from API 31, hence the check;
        // there a refused start is logged and reported, and the caller continues without
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                _mediaService.startForeground(NOTIFICATION_ID, notification);
            } catch (ForegroundServiceStartNotAllowedException fsnae) {
                Log.d(LOG_TAG, "Failed to start media service from background.", fsnae);
                MediaFeatureProvider.MediaLogger mediaLogger = _mediaService._mediaLogger;
                if (mediaLogger != null) {
                    new Exception("Failed to start MediaService from background.", fsnae);
                    mediaLogger.onHandledException();
                }
            }
        } else {
            _mediaService.startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Rebuilds the controller objects only when the session's token differs from the held one, or
     * none is held. The callback moves from the old controller to the new one, but is
     * re-registered only while started.
     */
    public final void updateSessionToken() {
        MediaSessionCompat mediaSession = _mediaService._mediaSession;
        MediaSessionCompat.Token freshToken = mediaSession != null ? mediaSession.getSessionToken() : null;
        // Example: equal tokens skip everything; a new session after onSessionDestroyed
        // unregisters the old controller, builds a new one and wraps its transport controls.
        if (_sessionToken == null || !_sessionToken.equals(freshToken)) {
            if (_mediaController != null) {
                _mediaController._mediaController.unregisterCallback(_mediaControllerCallback);
            }
            _sessionToken = freshToken;
            try {
                _mediaController = new MediaServiceController(_mediaService, _sessionToken);
                // The wrapper is created only if the new controller has not already set one.
                if (_mediaController._transportControls == null) {
                    _mediaController._transportControls = _mediaController.new TransportControls(
                            _mediaController._mediaController.getTransportControls());
                }
                _transportControls = _mediaController._transportControls;
                if (_started) {
                    _mediaController._mediaController.registerCallback(_mediaControllerCallback);
                }
            } catch (RemoteException e) {
                // On failure _sessionToken is already replaced while _mediaController and
                // _transportControls keep the old objects, whose callback was already
                // unregistered.
                Log.e(LOG_TAG, "Exception getting media controller: " + e.getMessage(), e);
            }
        }
    }

}
