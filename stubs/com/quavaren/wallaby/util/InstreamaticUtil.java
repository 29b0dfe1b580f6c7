// Stand-in for the app's Instreamatic voice-ad helper (com.quavaren.wallaby.util; the Instreamatic
// SDK is not served here). There is no ad server: playAd plays nothing and reports an unsuccessful
// ad, so the listener plays the stream.
package com.quavaren.wallaby.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quavaren.wallaby.data.InstreamaticSettings;

public class InstreamaticUtil {
    public interface InstreamaticListener {
        void onInstreamaticComplete(boolean success);
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final InstreamaticListener _listener;
    public InstreamaticSettings _settings;

    public InstreamaticUtil(Context context, boolean inForeground, InstreamaticListener listener) {
        _listener = listener;
    }

    public void setSettings(InstreamaticSettings settings) {
        _settings = settings;
    }

    public void playAd() {
        _handler.post(() -> _listener.onInstreamaticComplete(false));
    }

    public void onDestroy() {
        _handler.removeCallbacksAndMessages(null);
    }
}
