package com.quavaren.wallaby;

import android.content.IntentSender;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Starts a Play services resolution on behalf of a fragment; the result comes back to it.
 */
public interface PlayServicesSupportProvider {
    void startResolutionForResult(Fragment fragment, ResolvableApiException exception, int requestCode)
            throws IntentSender.SendIntentException;
}
