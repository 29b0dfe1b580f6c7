/*
 * Provides Robolectric shadows that link framework MediaSession and MediaController objects
 * through two static lists, plus factories for the media and download services. LinkedSession
 * records a session's callback, handler and metadata when setCallback runs. LinkedController and
 * LinkedTransportControls find that session by token and post calls onto its handler. Session
 * metadata and events go the other way: they are posted to each registered controller callback
 * whose token matches. Each session shadow also runs the real framework method through
 * SessionReflector, and the @Resetter methods empty both lists between tests.
 */
package com.quavaren.media.service;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Test helper: the parts of the device that Robolectric leaves out for media. Robolectric's
 * framework MediaController reaches no session (only a compat controller's playback state
 * travels, over the session's in-process binder), so these shadows do what the system's media
 * session service does: a controller's transport controls and commands call the session's callback, and the
 * session's metadata and events reach the controllers of its token (list the three shadows in
 * the test's @Config). service() makes the MediaService that bindService connects to, as the
 * system would.
 */
public final class MediaDevice {
    private MediaDevice() {
    }

    /** Creates the service; bindService(MediaService) then connects to it. */
    public static ServiceController<MediaService> service() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate first, so the binder given to the shadow application comes from a
        // service that is already created.
        ServiceController<MediaService> controller = Robolectric.buildService(MediaService.class).create();
        // From here on, a bindService call for this component name is answered with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                controller.get().onBind(null));
        return controller;
    }

    /** The download service, bound for the app, on a device whose external storage is mounted. */
    public static ServiceController<DownloadService> downloads() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
                new ComponentName(app, DownloadService.class), controller.get().onBind(null));
        DownloadManager.__instance = null;
        // The download service is returned only after the storage state is set, so it sees mounted
        // storage from its first use.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return controller;
    }

    @Implements(MediaSession.class)
    public static class LinkedSession {
        /**
         * Holds each session that has had a callback set, in the order of its latest setCallback.
         * A copy-on-write list lets of() iterate while sessions are added or released.
         */
        static final List<LinkedSession> SESSIONS = new CopyOnWriteArrayList<>();
        @RealObject
        MediaSession real;
        MediaSession.Callback callback;
        Handler handler;
        MediaMetadata metadata;

        @Implementation
        protected void setCallback(MediaSession.Callback cb, Handler h) {
            callback = cb;
            // A null handler becomes the main looper. Controller calls are posted here, so a test
            // must idle that looper before it sees them.
            handler = h != null ? h : new Handler(Looper.getMainLooper());
            // Removing and then adding keeps one entry per session, even when setCallback is
            // called again, and moves it to the end.
            SESSIONS.remove(this);
            SESSIONS.add(this);
            // The real setCallback runs as well. Calling it on real would re-enter this shadow, so
            // the reflector's @Direct method reaches the framework code instead.
            reflector(SessionReflector.class, real).setCallback(cb, h);
        }

        @Implementation
        protected void setMetadata(MediaMetadata m) {
            metadata = m;
            reflector(SessionReflector.class, real).setMetadata(m);
            // The metadata is kept for getMetadata and is also posted to the onMetadataChanged
            // callback of each controller with this token.
            LinkedController.deliver(real.getSessionToken(), cb -> cb.onMetadataChanged(m));
        }

        @Implementation
        protected void sendSessionEvent(String event, Bundle extras) {
            reflector(SessionReflector.class, real).sendSessionEvent(event, extras);
            LinkedController.deliver(real.getSessionToken(), cb -> cb.onSessionEvent(event, extras));
        }

        @Implementation
        protected void release() {
            // Once removed, the session is no longer found by token, so later commands and
            // transport calls from controllers are dropped.
            SESSIONS.remove(this);
            reflector(SessionReflector.class, real).release();
        }

        /**
         * A linear search on token equality in which the first match wins. It returns null when no
         * session with a callback has this token, and every caller then does nothing.
         */
        static LinkedSession of(MediaSession.Token token) {
            for (LinkedSession session : SESSIONS) {
                if (session.real.getSessionToken().equals(token)) return session;
            }
            return null;
        }

        @Resetter
        public static void reset() {
            SESSIONS.clear();
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback cb, Handler h);

        @Direct
        void setMetadata(MediaMetadata m);

        @Direct
        void sendSessionEvent(String event, Bundle extras);

        @Direct
        void release();
    }

    @Implements(MediaController.class)
    public static class LinkedController {
        /**
         * Each entry is (controller, (callback, handler)). The same callback registered twice gets
         * each event twice, until a single unregisterCallback removes both entries.
         */
        static final List<Pair<LinkedController, Pair<MediaController.Callback, Handler>>> CALLBACKS = new CopyOnWriteArrayList<>();
        @RealObject
        MediaController real;

        @Implementation
        protected MediaMetadata getMetadata() {
            // Metadata is read straight from the linked session, so it shows the last setMetadata
            // even before the posted onMetadataChanged calls have run. It returns null when no
            // session matches.
            LinkedSession session = LinkedSession.of(real.getSessionToken());
            return session != null ? session.metadata : null;
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, android.os.ResultReceiver cb) {
            LinkedSession session = LinkedSession.of(real.getSessionToken());
            if (session != null && session.callback != null) {
                // The command is posted rather than called, so it runs only when the session's
                // looper runs.
                session.handler.post(() -> session.callback.onCommand(command, args, cb));
            }
        }

        @Implementation
        protected void registerCallback(MediaController.Callback cb, Handler h) {
            CALLBACKS.add(Pair.create(this, Pair.create(cb, h != null ? h : new Handler(Looper.getMainLooper()))));
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback cb) {
            // The controller and the callback are both compared by identity, and every matching
            // entry is removed.
            CALLBACKS.removeIf(p -> p.first == this && p.second.first == cb);
        }

        static void deliver(MediaSession.Token token, Consumer<MediaController.Callback> call) {
            for (Pair<LinkedController, Pair<MediaController.Callback, Handler>> p : CALLBACKS) {
                if (p.first.real.getSessionToken().equals(token)) {
                    p.second.second.post(() -> {
                        // Membership is checked again when the post runs, so a callback that was
                        // unregistered after the event was sent is not called.
                        if (CALLBACKS.contains(p)) call.accept(p.second.first);
                    });
                }
            }
        }

        @Resetter
        public static void reset() {
            CALLBACKS.clear();
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class LinkedTransportControls {
        @RealObject
        MediaController.TransportControls real;

        private void call(Consumer<MediaSession.Callback> call) {
            // TransportControls is an inner class of MediaController. Its this$0 field holds the
            // enclosing controller, and that controller's token leads to the session.
            MediaController controller = ReflectionHelpers.getField(real, "this$0");
            LinkedSession session = LinkedSession.of(controller.getSessionToken());
            if (session != null && session.callback != null) {
                // Like sendCommand, this is posted to the session's handler and is skipped when no
                // session or callback is linked.
                session.handler.post(() -> call.accept(session.callback));
            }
        }

        @Implementation
        protected void play() {
            call(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            call(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            call(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            call(cb -> cb.onPlayFromUri(uri, extras));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            call(cb -> cb.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            call(cb -> cb.onPlayFromSearch(query, extras));
        }

        @Implementation
        protected void seekTo(long position) {
            call(cb -> cb.onSeekTo(position));
        }

        @Implementation
        protected void setPlaybackSpeed(float speed) {
            call(cb -> cb.onSetPlaybackSpeed(speed));
        }
    }
}
