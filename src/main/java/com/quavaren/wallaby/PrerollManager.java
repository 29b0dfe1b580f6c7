package com.quavaren.wallaby;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.data.Preroll;

import java.util.List;
import java.util.Random;

/**
 * Plays a stream's preroll through its listener, and confirms a played preroll to its server.
 */
public final class PrerollManager {
    private static final String TAG = "PrerollManager";
    /** The tag of every preroll request, so a screen can cancel them. */
    public static final String REQUEST_TAG = "com.quavaren.wallaby.PrerollManager";
    private static final Random RANDOM = new Random();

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
     * Type 8 is an Instreamatic ad, 5 a Triton interstitial, 4 a XAPP ad and 3 a DFP video ad (the
     * video link is its ad tag). Type 2 asks its XML feed (tagged REQUEST_TAG) and plays one of
     * the feed's items at random; an empty or failed feed plays no preroll. Other types play the
     * preroll's own links.
     */
    public static void doPreroll(Preroll preroll, RequestQueue queue, PrerollListener listener) {
        if (preroll._type == 8) {
            listener.playInstreamatic();
        } else if (preroll._type == 5) {
            listener.playTritonInterstitial();
        } else if (preroll._type == 4) {
            listener.playXappPreroll();
        } else if (preroll._type == 3 && !TextUtils.isEmpty(preroll._videoLink)) {
            listener.playDfpVideoPreroll(preroll._videoLink);
        } else if (preroll._type == 2 && preroll._xmlFeed != null) {
            Request<List<Preroll>> request = preroll._xmlFeed.new PrerollXmlFeedRequest(preroll, items -> {
                if (items.isEmpty()) {
                    listener.playNoPreroll();
                } else {
                    playLinks(items.get(RANDOM.nextInt(items.size())), listener);
                }
            }, error -> {
                Log.w(TAG, "Preroll feed failed: " + error);
                listener.playNoPreroll();
            });
            request.setTag(REQUEST_TAG);
            queue.add(request);
        } else {
            playLinks(preroll, listener);
        }
    }

    /**
     * A video link plays as a video (with the web link as its button when there is one). Otherwise
     * the audio link plays with the image beside it, or else the web page; with only an image or a
     * web page the stream plays once it is closed. A preroll with none of them plays no preroll.
     */
    private static void playLinks(Preroll preroll, PrerollListener listener) {
        if (!TextUtils.isEmpty(preroll._videoLink)) {
            if (!TextUtils.isEmpty(preroll._webLink)) {
                listener.playVideoWithLinkPreroll(preroll._videoLink, preroll._webLink, preroll._webLinkText, preroll._isRedirect);
            } else {
                listener.playVideoPreroll(preroll._videoLink, preroll._confirmationLink);
            }
        } else if (!TextUtils.isEmpty(preroll._audioLink) || !TextUtils.isEmpty(preroll._imageLink)
                || !TextUtils.isEmpty(preroll._webLink)) {
            boolean isImage = !TextUtils.isEmpty(preroll._imageLink);
            listener.playAudioPreroll(preroll._audioLink, isImage ? preroll._imageLink : preroll._webLink,
                    preroll._confirmationLink, isImage);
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
