// Stand-in for the maker's YouTube player view (com.quavaren.view.YTPlayerView, not served): a
// WebView that loads the IFrame player API (URL and page base from the string resources
// youtube_iframe_api and youtube_player_base) for one video and reports the player's events.
// Script results come back with seconds turned into whole milliseconds.
package com.quavaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.quavaren.wallaby.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class YTPlayerView extends WebView {
    public enum PlayerState { UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, CUED, UNKNOWN }

    public enum PlaybackQuality { SMALL, MEDIUM, LARGE, HD720, HD1080, HIGH_RES, AUTO, DEFAULT, UNKNOWN }

    public enum PlayerError { INVALID_PARAM, HTML5_ERROR, VIDEO_NOT_FOUND, NOT_EMBEDDABLE, UNKNOWN }

    public interface YTPlayerViewListener {
        void onReady();

        void onStateChanged(PlayerState state);

        void onQualityChanged(PlaybackQuality quality);

        void onError(PlayerError error);

        void onTouch();
    }

    /** Gets a script's result: an Integer (ms), an Integer[] (ms), a String or null. */
    public interface Callback {
        void onResult(Object result);
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private YTPlayerViewListener _listener;

    public YTPlayerView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        addJavascriptInterface(new Bridge(), "ytBridge");
    }

    public void setListener(YTPlayerViewListener listener) {
        _listener = listener;
    }

    public void loadVideoWithId(String videoId, Map<String, String> playerVars) {
        final JSONObject vars = new JSONObject(playerVars);
        final String page = "<html><body style=\"margin:0\"><div id=\"player\"></div><script src=\""
                + getContext().getString(R.string.youtube_iframe_api) + "\"></script><script>var player;"
                + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:'100%',"
                + "videoId:" + JSONObject.quote(videoId) + ",playerVars:" + vars + ",events:{"
                + "onReady:function(e){ytBridge.onReady();},onStateChange:function(e){ytBridge.onStateChange(e.data);},"
                + "onPlaybackQualityChange:function(e){ytBridge.onQuality(String(e.data));},"
                + "onError:function(e){ytBridge.onError(e.data);}}});}</script></body></html>";
        loadDataWithBaseURL(getContext().getString(R.string.youtube_player_base), page, "text/html", "utf-8", null);
    }

    /** @param position in ms */
    public void seekTo(int position) {
        evaluateJavaScript("player.seekTo(" + position / 1000.0 + ", true);", null);
    }

    public void evaluateJavaScript(String script, Callback callback) {
        evaluateJavascript(script, callback == null ? null : value -> callback.onResult(toResult(value)));
    }

    /** A number of seconds becomes whole ms; an array of numbers an Integer[] of ms. */
    static Object toResult(String json) {
        if (json == null || "null".equals(json)) return null;
        try {
            if (json.startsWith("[")) {
                final JSONArray array = new JSONArray(json);
                final Integer[] values = new Integer[array.length()];
                for (int i = 0; i < values.length; i++) values[i] = (int) Math.round(array.optDouble(i, 0) * 1000);
                return values;
            }
            return (int) Math.round(Double.parseDouble(json) * 1000);
        } catch (JSONException | NumberFormatException e) {
            return json;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && _listener != null) _listener.onTouch();
        return super.onTouchEvent(event);
    }

    private static <T extends Enum<T>> T find(T[] values, String name, T other) {
        for (T value : values) if (value.name().equalsIgnoreCase(name)) return value;
        return other;
    }

    /** Player events from the page, handed to the listener on the main thread. */
    private class Bridge {
        private void post(Runnable r) {
            _handler.post(() -> { if (_listener != null) r.run(); });
        }

        @JavascriptInterface
        public void onReady() {
            post(() -> _listener.onReady());
        }

        @JavascriptInterface
        public void onStateChange(int state) {
            // the API's states: -1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering, 5 cued
            final PlayerState s = state == -1 ? PlayerState.UNSTARTED : state >= 0 && state <= 3
                    ? PlayerState.values()[state + 1] : state == 5 ? PlayerState.CUED : PlayerState.UNKNOWN;
            post(() -> _listener.onStateChanged(s));
        }

        @JavascriptInterface
        public void onQuality(String quality) {
            post(() -> _listener.onQualityChanged(find(PlaybackQuality.values(), quality, PlaybackQuality.UNKNOWN)));
        }

        @JavascriptInterface
        public void onError(int code) {
            // the API's codes: 2 bad parameter, 5 HTML5 error, 100 not found, 101 and 150 not embeddable
            final PlayerError e = code == 2 ? PlayerError.INVALID_PARAM : code == 5 ? PlayerError.HTML5_ERROR
                    : code == 100 ? PlayerError.VIDEO_NOT_FOUND : code == 101 || code == 150
                    ? PlayerError.NOT_EMBEDDABLE : PlayerError.UNKNOWN;
            post(() -> _listener.onError(e));
        }
    }
}
