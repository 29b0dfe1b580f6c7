// Stand-in for the Triton Digital mobile SDK's SbmPlayer (the SDK is not served here): follows a
// stream session's side-band metadata, a server-sent-event feed whose "data:" lines each hold one
// cue point as a JSON object, and hands each cue point to the listener as a Bundle (whole numbers
// as longs, all else as strings) on the main thread. play() reads the feed once; release() drops
// whatever is still to come.
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

public final class SbmPlayer {
    public interface OnCuePointReceivedListener {
        void onCuePointReceived(SbmPlayer player, Bundle cuePoint);
    }

    public static final String SETTINGS_SBM_URL = "sbm_url";

    private final String _url;
    private final Handler _main = new Handler(Looper.getMainLooper());
    private OnCuePointReceivedListener _listener;
    private volatile Thread _reader;

    public SbmPlayer(Context context, Bundle settings) {
        _url = settings.getString(SETTINGS_SBM_URL);
        if (_url == null || !_url.startsWith("http") || !_url.contains("sbmid=")) {
            throw new IllegalArgumentException("Invalid settings.SETTINGS_SBM_URL: \"" + _url + "\"");
        }
    }

    /** The session id the side-band metadata url carries. */
    public static String generateSbmId() {
        return UUID.randomUUID().toString();
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        _listener = listener;
    }

    public void play() {
        Thread reader = new Thread(this::read, "SbmPlayer");
        _reader = reader;
        reader.start();
    }

    public void release() {
        _reader = null;
        _listener = null;
    }

    private void read() {
        Thread self = Thread.currentThread();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; _reader == self && (line = in.readLine()) != null; ) {
                    if (!line.startsWith("data:")) continue;
                    JSONObject json = new JSONObject(line.substring(5).trim());
                    Bundle cuePoint = new Bundle();
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = json.get(key);
                        if (value instanceof Integer || value instanceof Long) cuePoint.putLong(key, ((Number) value).longValue());
                        else cuePoint.putString(key, String.valueOf(value));
                    }
                    _main.post(() -> {
                        if (_reader == self && _listener != null) _listener.onCuePointReceived(this, cuePoint);
                    });
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // no side-band metadata: the stream plays without cue points
        }
    }
}
