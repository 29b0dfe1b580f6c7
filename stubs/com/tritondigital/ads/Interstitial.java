// Stand-in for the Triton Digital mobile SDK's Interstitial (the SDK is not served here). There is
// no ad server, so each load shows InterstitialActivity, which closes at once without an ad, as
// the SDK's ad screen closes. Field names follow the shrunk build the app was written against: a
// the context, c the listener, d released, g the receiver registered on a, h the ad loader.
package com.tritondigital.ads;

import android.app.Activity;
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
    public AdLoader h = new AdLoader(this::show);

    public Interstitial(Context context) {
        a = context;
        ContextCompat.registerReceiver(a, g, new IntentFilter(InterstitialActivity.ACTION_CLOSED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void show() {
        if (!d) {
            Intent intent = new Intent(a, InterstitialActivity.class);
            if (!(a instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            a.startActivity(intent);
        }
    }
}
