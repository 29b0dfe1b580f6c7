// Stand-in for the Triton Digital mobile SDK's Interstitial (the SDK is not served here): an
// interstitial that never shows, as there is no ad server. Field names follow the shrunk build the
// app was written against: a the context, c the listener, d released, g the receiver registered on
// a, h the ad loader.
package com.tritondigital.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public class Interstitial {
    public final Context a;
    public Object c;
    public boolean d;
    public final BroadcastReceiver g = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    public AdLoader h = new AdLoader();

    public Interstitial(Context context) {
        a = context;
        ContextCompat.registerReceiver(a, g, new IntentFilter("com.tritondigital.ads.INTERSTITIAL_CLOSED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
