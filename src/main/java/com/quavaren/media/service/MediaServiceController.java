package com.quavaren.media.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * A controller of MediaService's session, with its transport controls and the play command that
 * clients build.
 */
public class MediaServiceController {
    public final MediaControllerCompat _mediaController;
    public TransportControls _transportControls;

    /**
     * @throws RemoteException kept in the signature for callers written against controllers that
     *                         reach the session over a binder
     */
    public MediaServiceController(Context context, MediaSessionCompat.Token token) throws RemoteException {
        _mediaController = new MediaControllerCompat(context, token);
    }

    public class TransportControls {
        public final MediaControllerCompat.TransportControls _transportControls;
        public final MediaServiceController mediaServiceController = MediaServiceController.this;

        public TransportControls(MediaControllerCompat.TransportControls transportControls) {
            _transportControls = transportControls;
        }
    }

    /**
     * A playFromUri command: the uri and its extras, which start with the title under "title".
     * Callers add the rest ("mediaId", "imageUrl", "type", "captureMetadata", ...).
     */
    public static class PlayCommandBuilder {
        public final Uri _uri;
        public final Bundle _extras;

        public PlayCommandBuilder(Uri uri, String title) {
            _uri = uri;
            _extras = new Bundle();
            _extras.putString(MediaService.EXTRA_TITLE, title);
        }
    }
}
