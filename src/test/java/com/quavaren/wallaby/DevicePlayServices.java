/*
 * Robolectric shadows that stand in for Google Play services. Each nested class works only in
 * tests whose Robolectric config lists it. Availability is judged from the package manager's entry
 * for com.google.android.gms. The two shadowed location clients answer from the platform
 * LocationManager, which they reach through locationManager() by casting their real object to
 * GoogleApi. The fused client keeps a static map from each callback to the platform listener that
 * serves it, so removing a callback, or asking again with the same one, unregisters that listener
 * from every provider.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's Google Play services under Robolectric, which has none: they count as available
 * when the package manager holds com.google.android.gms, and the real fused location and settings
 * clients answer from the platform LocationManager, whose positions and providers Robolectric's
 * ShadowLocationManager holds (as Play services on a device draws on the platform providers).
 */
public final class DevicePlayServices {
    private DevicePlayServices() {
    }

    @Implements(GoogleApiAvailabilityLight.class)
    public static class ShadowAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            try {
                // Checks run in order: a missing package gives SERVICE_MISSING, a disabled one
                // SERVICE_DISABLED, then the version is compared; for example version 1000 with a
                // minimum of 2000 gives SERVICE_VERSION_UPDATE_REQUIRED.
                PackageInfo info = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                if (info.applicationInfo != null && !info.applicationInfo.enabled) return ConnectionResult.SERVICE_DISABLED;
                return info.getLongVersionCode() >= minApkVersion ? ConnectionResult.SUCCESS
                        : ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
            } catch (PackageManager.NameNotFoundException e) {
                return ConnectionResult.SERVICE_MISSING;
            }
        }
    }

    static LocationManager locationManager(Object client) {
        // The shadowed real object must be a GoogleApi; its application context supplies the
        // platform location service.
        return (LocationManager) ((GoogleApi<?>) client).getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Implements(className = "com.google.android.gms.internal.location.zzbp")
    public static class ShadowFusedClient {
        /**
         * Static, so one map is shared by every shadowed fused client instance in the process.
         */
        private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();
        @RealObject
        private Object _real;

        /** The newest fix of the enabled providers, or null. */
        @Implementation
        protected Task<Location> getLastLocation() {
            LocationManager manager = locationManager(_real);
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Newer means a larger elapsed-realtime timestamp; on a tie the provider listed
                // first is kept, and null stays when no provider has a fix.
                if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                    newest = location;
                }
            }
            return Tasks.forResult(newest);
        }

        /**
         * Each enabled provider's fixes reach the callback, up to the request's number of updates;
         * the newest fix the device already has comes first, at once.
         */
        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            // Asking again with the same callback first drops its old listener, so one callback
            // never receives fixes twice.
            removeLocationUpdates(callback);
            LocationManager manager = locationManager(_real);
            // A one-element array lets the lambda count down; with two updates allowed, the first
            // fix leaves 1, the second leaves 0 and unregisters, and any fix still arriving finds
            // 0 and is dropped.
            int[] left = {request.getMaxUpdates()};
            LocationListener listener = location -> {
                if (left[0]-- <= 0) return;
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                if (left[0] == 0) removeLocationUpdates(callback);
            };
            LISTENERS.put(callback, listener);
            // A null looper means delivery on the main looper.
            Looper target = looper != null ? looper : Looper.getMainLooper();
            for (String provider : manager.getProviders(true)) {
                // Each enabled provider uses the request's interval and no minimum distance.
                manager.requestLocationUpdates(provider, request.getIntervalMillis(), 0f, listener, target);
            }
            Location newest = getLastLocation().getResult();
            if (newest != null) {
                // Posted instead of delivered at once, so the cached fix arrives after this call
                // returns; the identity check drops it if the callback was removed or asked for
                // again in the meantime, and it counts against the update limit.
                new android.os.Handler(target).post(() -> {
                    if (LISTENERS.get(callback) == listener) listener.onLocationChanged(newest);
                });
            }
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            // Removing a callback that has no listener does nothing and still succeeds.
            LocationListener listener = LISTENERS.remove(callback);
            if (listener != null) locationManager(_real).removeUpdates(listener);
            return Tasks.forResult(null);
        }
    }

    @Implements(className = "com.google.android.gms.internal.location.zzce")
    public static class ShadowSettingsClient {
        @RealObject
        private Object _real;

        /** Satisfied while location is on; otherwise the user can't change it from here. */
        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            if (locationManager(_real).isLocationEnabled()) {
                return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
            }
            // SETTINGS_CHANGE_UNAVAILABLE, unlike a resolution-required status, gives the caller
            // no way to ask the user to turn location on.
            return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        }
    }
}
