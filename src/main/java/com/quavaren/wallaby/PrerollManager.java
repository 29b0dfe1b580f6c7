package com.quavaren.wallaby;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.data.Preroll;

/**
 * Plays a stream's preroll through its listener, and confirms a played preroll to its server.
 */
public final class PrerollManager {
    private static final String TAG = "PrerollManager";
    /** The tag of every preroll request, so a screen can cancel them. */
    public static final String REQUEST_TAG = "com.quavaren.wallaby.PrerollManager";

    private PrerollManager() {
    }

    /**
     * What a player does for each kind of preroll. Each ends by playing the stream.
     */
    public interface PrerollListener {
        void playNoPreroll();

        void playDfpVideoPreroll(String url);

        void playAudioPreroll(String url, String buttonLink, String confirmationLink, boolean isImageAd);

        void playVideoPreroll(String url, String confirmationLink);

        void playVideoWithLinkPreroll(String url, String link, String buttonText, boolean isExternal);

        void playXappPreroll();

        void playTritonInterstitial();

        void playInstreamatic();
    }

    /**
     * Type 8 is an Instreamatic ad. Otherwise a video link plays as a video (with the web link as
     * its button when there is one), an audio link as audio with the image, or else the web page,
     * shown beside it; a preroll with neither plays no preroll.
     */
    public static void doPreroll(Preroll preroll, RequestQueue queue, PrerollListener listener) {
        if (preroll._type == 8) {
            listener.playInstreamatic();
        } else if (!TextUtils.isEmpty(preroll._videoLink)) {
            if (!TextUtils.isEmpty(preroll._webLink)) {
                listener.playVideoWithLinkPreroll(preroll._videoLink, preroll._webLink, preroll._webLinkText, preroll._isRedirect);
            } else {
                listener.playVideoPreroll(preroll._videoLink, null);
            }
        } else if (!TextUtils.isEmpty(preroll._audioLink)) {
            boolean isImage = !TextUtils.isEmpty(preroll._imageLink);
            listener.playAudioPreroll(preroll._audioLink, isImage ? preroll._imageLink : preroll._webLink, null, isImage);
        } else {
            listener.playNoPreroll();
        }
    }

    /**
     * Requests the confirmation link once; its answer is not used. An empty link sends nothing.
     */
    public static void confirm(String confirmationLink, RequestQueue queue) {
        if (TextUtils.isEmpty(confirmationLink)) {
            return;
        }
        StringRequest request = new StringRequest(Request.Method.GET, confirmationLink,
                response -> Log.d(TAG, "Preroll confirmed"),
                error -> Log.w(TAG, "Preroll confirmation failed: " + error));
        request.setTag(REQUEST_TAG);
        queue.add(request);
    }
}
