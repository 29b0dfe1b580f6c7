/*
 * Task completion listener that runs the two location steps for WeatherFragment as a class instead
 * of lambdas, reading and calling the fragment's public fields and methods. The settings step
 * chains into the cached-location step by registering a new instance with kind 1 on
 * getLastLocation. The cached-location step either hands a recent fix to onLocationChanged or
 * starts one live request with the fragment's shared locationCallback. Its checks and outcomes
 * match the lambdas in WeatherFragment.continueLocationUpdate.
 */
package com.quavaren.wallaby;

import android.content.IntentSender;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Completion listener for the two location steps: kind 0 checks location settings, any other
 * value handles the cached location.
 */
public final class WeatherLocationCompleteListener implements OnCompleteListener {
    public final int kind;
    public final WeatherFragment fragment;
    /**
     * The checked location request, reused by the live request in the second step.
     */
    public final LocationRequest request;

    public WeatherLocationCompleteListener(WeatherFragment weatherFragment, LocationRequest locationRequest, int kind) {
        this.kind = kind;
        this.fragment = weatherFragment;
        this.request = locationRequest;
    }

    public final void onComplete(Task task) {
        switch (this.kind) {
            case 0:
                LocationRequest locationRequest = this.request;
                WeatherFragment weatherFragment = this.fragment;
                try {
                    // getResult with ApiException.class rethrows a failed check as that exception,
                    // which the catch below sorts by status code.
                    LocationSettingsResponse locationSettingsResponse = (LocationSettingsResponse) ((Task<?>) task).getResult(ApiException.class);
                    Log.d("WeatherFragment", "checkLocationSettings success: " + locationSettingsResponse);
                    if (weatherFragment.getActivity() != null) {
                        // Step two gets kind 1 and the same request, so a live update uses the
                        // settings that were just checked.
                        weatherFragment.fusedLocationClient.getLastLocation().addOnCompleteListener(weatherFragment.getActivity(), new WeatherLocationCompleteListener(weatherFragment, locationRequest, 1));
                        return;
                    }
                    // Without an activity the chain stops here.
                    return;
                } catch (ApiException e) {
                    Log.d("WeatherFragment", "checkLocationSettings failed", e);
                    int statusCode = e.getStatusCode();
                    // Only a resolvable RESOLUTION_REQUIRED launches the resolution and returns;
                    // 20149 equals WeatherFragment.REQUEST_RESOLVE_ERROR, so onActivityResult
                    // retries on success. Every other path, including a failed launch, ends in
                    // disableWeather.
                    if (statusCode != LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        if (statusCode == LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
                            Log.d("WeatherFragment", "Change unavailable");
                        }
                    } else if (e instanceof ResolvableApiException) {
                        try {
                            weatherFragment._playServicesSupportProvider.startResolutionForResult(weatherFragment, (ResolvableApiException) e, 20149);
                            return;
                        } catch (IntentSender.SendIntentException sendException) {
                            Log.d("WeatherFragment", "Error while trying to resolve", sendException);
                        }
                    }
                    weatherFragment.disableWeather();
                    return;
                }
            default:
                LocationRequest updateRequest = this.request;
                WeatherFragment resumedFragment = this.fragment;
                // Results arriving while the fragment is not resumed are dropped.
                if (resumedFragment.isResumed()) {
                    if (task.isSuccessful()) {
                        Location location = (Location) task.getResult();
                        Log.d("WeatherFragment", "getLastLocation successful: " + location);
                        // 3,600,000,000,000 ns is one hour on the boot-based clock; a fix 30
                        // minutes old is used, one 90 minutes old is not.
                        if (location != null && location.getElapsedRealtimeNanos() + 3600000000000L >= SystemClock.elapsedRealtimeNanos()) {
                            resumedFragment.onLocationChanged(location);
                            return;
                        }
                    } else {
                        Log.d("WeatherFragment", "getLastLocation failed", task.getException());
                    }
                    Log.d("WeatherFragment", "requesting location updates");
                    // A missing, stale or failed cached location leads to a live request delivered
                    // to the fragment's locationCallback.
                    resumedFragment.fusedLocationClient.requestLocationUpdates(updateRequest, resumedFragment.locationCallback, null);
                    return;
                }
                return;
        }
    }
}
