// Stand-in for the Triton Digital mobile SDK's AdLoader (the SDK is not served here). There is no
// ad server: a load ends, on the main thread, with no ad (the owner's onNoAd runs). A new load
// cancels the pending one. b is the pending load (shrunk build's name).
package com.tritondigital.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class AdLoader {
    public Future<?> b;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _onNoAd;

    public AdLoader() {
        this(null);
    }

    AdLoader(Runnable onNoAd) {
        _onNoAd = onNoAd;
    }

    public void load(String adRequest) {
        if (b != null) {
            b.cancel(false);
        }
        FutureTask<Void> task = new FutureTask<>(() -> {
            if (_onNoAd != null) {
                _onNoAd.run();
            }
        }, null);
        b = task;
        _handler.post(task);
    }
}
