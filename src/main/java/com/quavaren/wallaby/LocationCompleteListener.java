/*
 * Carries the audio player fragment's location lookup across two chained Play services tasks. Kind
 * 0 handles the location settings check: on success it asks for the last known location with a
 * kind 1 listener carrying the same request, and on failure it ends the lookup and plays the
 * stream. Kind 1 uses that last location if it is fresh enough, and otherwise starts live updates
 * with the request and the fragment's callback.
 */
package com.quavaren.wallaby;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class LocationCompleteListener implements OnCompleteListener {
    public final int kind;
    public final AudioPlayerFragment fragment;
    /**
     * Kept so that kind 1 can request live updates with the same settings the check used.
     */
    public final LocationRequest request;

    public LocationCompleteListener(AudioPlayerFragment audioPlayerFragment, LocationRequest locationRequest, int kind) {
        this.kind = kind;
        this.fragment = audioPlayerFragment;
        this.request = locationRequest;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        switch (this.kind) {
            case 0:
                LocationRequest locationRequest = this.request;
                AudioPlayerFragment audioPlayerFragment = this.fragment;
                try {
                    task.getResult(ApiException.class);
                    // getResult throws ApiException when the settings check failed. The
                    // activity-bound listener is removed when the activity stops.
                    audioPlayerFragment.fusedLocationProviderClient.getLastLocation().addOnCompleteListener(audioPlayerFragment.requireActivity(), new LocationCompleteListener(audioPlayerFragment, locationRequest, 1));
                    return;
                } catch (ApiException e) {
                    Log.d("AudioPlayerFragment", "checkSettingsLocation failed", e);
                    audioPlayerFragment.locationRequestActive = false;
                    audioPlayerFragment.wasPermissionDenied = true;
                    audioPlayerFragment.playStream(audioPlayerFragment.locationCheckPreroll);
                    return;
                }
            default:
                boolean isSuccessful = task.isSuccessful();
                AudioPlayerFragment currentFragment = this.fragment;
                // When the fragment is not resumed, the result is dropped and only
                // locationRequestActive is cleared.
                if (currentFragment.isResumed()) {
                    if (isSuccessful) {
                        Location location = (Location) task.getResult();
                        Log.d("AudioPlayerFragment", "getLastLocation successful: " + location);
                        // Use the last known location only if it is at most one hour old
                        if (location != null && location.getElapsedRealtimeNanos() + 3600000000000L >= SystemClock.elapsedRealtimeNanos()) {
                            currentFragment.onLocationReceived(location);
                            return;
                        }
                    } else {
                        Log.d("AudioPlayerFragment", "getLastLocation failed", task.getException());
                    }
                    // Reached with a failed task, a null location or a stale one. For example, a
                    // fix taken at 10,000 s of uptime and checked at 14,000 s fails, since 10,000
                    // + 3,600 < 14,000.
                    Log.d("AudioPlayerFragment", "requesting location updates");
                    currentFragment.fusedLocationProviderClient.requestLocationUpdates(this.request, currentFragment.locationCallback);
                    return;
                }
                currentFragment.locationRequestActive = false;
                return;
        }
    }
}
