// Stand-in for the Triton Digital mobile SDK's Debug helpers (the SDK is not served here): the
// count-up timer. Message 1 to its handler starts the count; elapsedTime then follows base each
// second until stop().
package com.tritondigital.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public final class Debug {
    private Debug() {
    }

    public static class CountUpTimer {
        public long base;
        public long elapsedTime;
        public final Handler handler = new Handler(Looper.getMainLooper(), message -> {
            if (message.what == 1) {
                tick();
                return true;
            }
            return false;
        });

        private void tick() {
            synchronized (this) {
                elapsedTime = SystemClock.elapsedRealtime() - base;
            }
            handler.sendMessageDelayed(handler.obtainMessage(1), 1000);
        }

        public void stop() {
            handler.removeMessages(1);
        }
    }
}
