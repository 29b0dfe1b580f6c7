/*
 * onAttach takes the host's Volley and Play-services providers and builds a one-shot location
 * request; onViewCreated adds the map and list children, then finds the position or loads the
 * directory straight away. findMyLocation runs permission, settings check and one fix in turn, and
 * onMyLocationChanged or showNearMe ends in loadDirectory. The Volley reply lands in onResponse,
 * which filters by distance, replaces the list child and redraws the map pins. _locations,
 * _location, _request and _updateOnMyLocationChange are shared across these callbacks, and onStop
 * cancels any pending fix and request.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.LocationDirectory;

import java.util.ArrayList;
import java.util.List;

/**
 * The location directory: a title, a list and a map of the feed's locations, and a button that
 * finds the device's position ("near me"). Feeds that take a position are asked for the one found
 * (or the feature's default location until one is found) and come back sorted by distance; the
 * others come from the shared cache when it is under an hour old. A tap on a row or a pin shows
 * the location's details.
 */
public class LocationDirectoryFragment extends Fragment implements Response.Listener<List<LocationItem>>,
        Response.ErrorListener, LocationDirectoryListFragment.LocationDirectoryParent, OnMapReadyCallback {
    private static final String TAG = "LocationDirectoryFragment";
    /**
     * Matched in onRequestPermissionsResult so other permission replies are ignored.
     */
    static final int REQUEST_PERMISSION_CODE = 247;
    /**
     * Passed with the resolution request and matched in onActivityResult.
     */
    static final int REQUEST_RESOLVE_ERROR = 20148;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms; a cache entry stamped earlier than that is fetched again.
     */
    private static final long CACHE_AGE = 60L * 60L * 1000L;

    /**
     * Read from the arguments in onAttach, under the "com.quavaren.wallaby.feature" key.
     */
    public LocationDirectory _feature;
    public VolleyProvider _volleyProvider;
    public PlayServicesSupportProvider _playServicesSupportProvider;
    public FusedLocationProviderClient fusedLocationClient;
    public LocationRequest _locationRequest;
    public GoogleMap _googleMap;
    public ArrayList<LocationItem> _locations = new ArrayList<>();
    /** The position the directory was asked for: the device's, else the default location. */
    public LatLng _location;
    /**
     * The one request in flight: cancelled before a new one and in onStop, cleared when a response
     * or error arrives.
     */
    public Request<?> _request;
    public View _progress, _nearMeButton, _listButton, _mapButton, _listContainer, _mapContainer;
    /**
     * Set after a failed settings check, so a later failure does not prompt for resolution again
     * until a check succeeds.
     */
    public boolean _wasLocationServicesDisabled;
    /**
     * Set when a resolution starts and cleared in onActivityResult for REQUEST_RESOLVE_ERROR.
     */
    public boolean _isResolvingError;
    /** Set while the device's position is being found; the next fix reloads the directory. */
    public boolean _updateOnMyLocationChange;

    /**
     * Callback for the one-shot request; results with no last location are dropped.
     */
    public final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult result) {
            final Location location = result.getLastLocation();
            if (location != null) onMyLocationChanged(location);
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException unless the host implements VolleyProvider and
        // PlayServicesSupportProvider.
        _volleyProvider = (VolleyProvider) context;
        _playServicesSupportProvider = (PlayServicesSupportProvider) context;
        _feature = requireArguments().getParcelable("com.quavaren.wallaby.feature");
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        // Balanced-power priority, 500 ms interval and setMaxUpdates(1), so each
        // requestLocationUpdates yields at most one fix; the settings check in findMyLocation
        // tests this same request.
        _locationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 500)
                .setMaxUpdates(1).build();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_location_directory, container, false);
        view.setBackgroundColor(_feature._colors.getBackgroundColor());
        final View title = view.findViewById(R.id.location_title);
        title.setBackgroundColor(_feature._titleBackgroundColor);
        final TextView titleText = view.findViewById(R.id.location_title_text);
        titleText.setTextColor(_feature._titleColor);
        // An empty title text falls back to the feature's name.
        titleText.setText(TextUtils.isEmpty(_feature._titleText) ? _feature._name : _feature._titleText);
        final NetworkImageView titleImage = view.findViewById(R.id.location_title_image);
        if (TextUtils.isEmpty(_feature._titleImageLink)) {
            titleImage.setVisibility(View.GONE);
        } else {
            titleImage.setImageUrl(_feature._titleImageLink, _volleyProvider.getImageLoader());
        }
        _progress = view.findViewById(R.id.progress);
        _listContainer = view.findViewById(R.id.location_list);
        _mapContainer = view.findViewById(R.id.location_map);
        _listButton = view.findViewById(R.id.location_show_list);
        _mapButton = view.findViewById(R.id.location_show_map);
        _nearMeButton = view.findViewById(R.id.location_near_me);
        _listButton.setOnClickListener(v -> showMap(false));
        _mapButton.setOnClickListener(v -> showMap(true));
        _nearMeButton.setOnClickListener(v -> findMyLocation());
        // Shown only for feeds that take a position, though showNearMe reveals it after any failed
        // lookup.
        _nearMeButton.setVisibility(_feature.requiresLocation() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After re-creation the child manager already holds the map and list, so both are added
        // only when the map is missing; commitNow runs the add at once rather than later.
        SupportMapFragment map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.location_map);
        if (map == null) {
            map = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(R.id.location_map, map)
                    .add(R.id.location_list, new LocationDirectoryListFragment()).commitNow();
        }
        map.getMapAsync(this);
        // The list is shown first; the buttons switch between the two containers.
        showMap(false);
        if (_feature.requiresLocation()) {
            // When a position is already known, for example when the view is rebuilt from the back
            // stack, no lookup runs and the kept _locations are shown again.
            if (_location == null) findMyLocation();
        } else {
            loadDirectory();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map belonged to the destroyed view; nulling it keeps showPins and findMyLocation off
        // it until onMapReady hands over a new one.
        _googleMap = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a pending fix and drops the request, so no result arrives while the fragment is
        // stopped.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        if (_request != null) {
            _request.cancel();
            _request = null;
        }
    }

    /**
     * Exactly one container is visible, and the button for the view already shown is disabled.
     */
    public void showMap(boolean showMap) {
        _mapContainer.setVisibility(showMap ? View.VISIBLE : View.GONE);
        _listContainer.setVisibility(showMap ? View.GONE : View.VISIBLE);
        _mapButton.setEnabled(!showMap);
        _listButton.setEnabled(showMap);
    }

    /**
     * Asks for the device's position: the permission first, then the location settings, then one
     * fix, which reloads the directory around it.
     */
    public void findMyLocation() {
        final Context context = requireContext();
        // Either permission is enough; the request is made only when both are missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSION_CODE);
            // The lookup resumes in onRequestPermissionsResult once the user answers.
            return;
        }
        // Set before the settings check so the coming fix reloads the directory; showNearMe and
        // onMyLocationChanged clear it.
        _updateOnMyLocationChange = true;
        _progress.setVisibility(View.VISIBLE);
        LocationServices.getSettingsClient(context)
                .checkLocationSettings(new LocationSettingsRequest.Builder().addLocationRequest(_locationRequest).build())
                .addOnCompleteListener(requireActivity(), task -> {
                    // The check may finish after the fragment has left its activity; nothing is
                    // done then.
                    if (!isAdded()) return;
                    try {
                        task.getResult(ApiException.class);
                        // Cleared on success so a later failure may prompt for resolution again.
                        _wasLocationServicesDisabled = false;
                        fusedLocationClient.requestLocationUpdates(_locationRequest, locationCallback, Looper.getMainLooper());
                        // The map's own position layer is switched on only when the map is ready
                        // and the settings check passed.
                        if (_googleMap != null) _googleMap.setMyLocationEnabled(true);
                    } catch (ApiException e) {
                        Log.d(TAG, "checkLocationSettings failed", e);
                        // Only a RESOLUTION_REQUIRED failure on the first attempt opens the
                        // resolution; other status codes, or a repeat, just mark location services
                        // as disabled.
                        if (e.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED && !_wasLocationServicesDisabled) {
                            // Only try to resolve once until location services come back.
                            _wasLocationServicesDisabled = true;
                            try {
                                _isResolvingError = true;
                                _playServicesSupportProvider.startResolutionForResult(this, (ResolvableApiException) e,
                                        REQUEST_RESOLVE_ERROR);
                            } catch (IntentSender.SendIntentException e1) {
                                Log.e(TAG, "Unable to start location services resolution: " + e1.getMessage(), e1);
                            }
                        } else {
                            _wasLocationServicesDisabled = true;
                        }
                        // Runs even when a resolution was started, so the directory loads around
                        // the last or default position while the prompt is up.
                        showNearMe();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION_CODE) return;
        // One granted entry (fine or coarse) reruns findMyLocation, which now passes its
        // permission check; all denied, or an empty array from a cancelled request, falls to
        // showNearMe.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                findMyLocation();
                return;
            }
        }
        showNearMe();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            _isResolvingError = false;
            // Only an accepted resolution retries the lookup; a cancelled one leaves the load that
            // showNearMe already started.
            if (resultCode == android.app.Activity.RESULT_OK) findMyLocation();
        }
    }

    /**
     * Without the device's position: the near-me button stays to try again, and the directory is
     * shown again around the last position, or around the default location when there is none.
     */
    public void showNearMe() {
        // Cleared first so a late fix does not reload the directory over this one.
        _updateOnMyLocationChange = false;
        // May run from the settings or permission callbacks after the view is gone.
        if (getView() == null) return;
        _progress.setVisibility(View.GONE);
        _nearMeButton.setVisibility(View.VISIBLE);
        // The default location is used only when no position is known; a device position found
        // earlier is kept.
        if (_location == null) _location = _feature.getDefaultLocation();
        // With no default location either, nothing loads and the near-me button stays as the only
        // way on.
        if (_location != null) loadDirectory();
    }

    public void onMyLocationChanged(Location location) {
        // Removed on the first fix; the request allows only one update in any case.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        // Fixes arriving after showNearMe or an earlier fix has cleared the flag are ignored.
        if (!_updateOnMyLocationChange) return;
        _updateOnMyLocationChange = false;
        _location = new LatLng(location.getLatitude(), location.getLongitude());
        loadDirectory();
    }

    /** Requests the directory around _location (feeds that take one) or from the cache. */
    public void loadDirectory() {
        // The cache applies only to feeds that do not take a position, since their result does not
        // depend on _location.
        if (!_feature.requiresLocation()) {
            final List<LocationItem> cached;
            final Long age;
            // Both maps are read under the one lock on __cache so the list and its stamp belong
            // together.
            synchronized (LocationDirectory.__cache) {
                cached = LocationDirectory.__cache.get(_feature._id);
                age = LocationDirectory.__cacheAge.get(_feature._id);
            }
            // A stamp 30 minutes old gives 1,800,000 < 3,600,000 and the cached list goes through
            // onResponse with no request; at 61 minutes a request is made.
            if (cached != null && age != null && System.currentTimeMillis() - age < CACHE_AGE) {
                onResponse(cached);
                return;
            }
        }
        // The older request is cancelled so its late reply cannot replace the newer result.
        if (_request != null) _request.cancel();
        // Feeds that take a position are asked around _location (device or default); the others
        // use the overload with no position.
        _request = _feature.requiresLocation() ? _feature.getRequest(_location, this, this) : _feature.getRequest(this, this);
        _progress.setVisibility(View.VISIBLE);
        _volleyProvider.getRequestQueue().add(_request);
    }

    @Override
    public void onResponse(List<LocationItem> response) {
        // Cleared first so onStop does not cancel a request that has already finished.
        _request = null;
        final ArrayList<LocationItem> locations = new ArrayList<>(response.size());
        // max_distance, in the feature's unit, keeps only the locations that near.
        final float maxMeters = _feature._maxDistance * (_feature._isMiles ? 1609.34f : 1000f);
        for (LocationItem item : response) {
            // No filtering when max_distance is zero or less, or when no position is known.
            if (_feature._maxDistance <= 0 || _location == null || item._distance <= maxMeters) locations.add(item);
        }
        // Stored even without a view, so the next list fragment reads it through getLocations.
        _locations = locations;
        if (getView() == null) return;
        _progress.setVisibility(View.GONE);
        // The list copies the locations when it starts, so a new one takes its place.
        getChildFragmentManager().beginTransaction().replace(R.id.location_list, new LocationDirectoryListFragment())
                .commitNow();
        // Draws nothing until the map is ready; onMapReady then draws the same _locations.
        showPins();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        _request = null;
        // Offline, the cached list travels inside the error and is handled like a normal reply.
        if (error instanceof VolleyErrorWithCachedResponse) {
            //noinspection unchecked
            onResponse((List<LocationItem>) ((VolleyErrorWithCachedResponse) error).response);
            return;
        }
        Log.e(TAG, "Error loading the directory: " + error.getMessage(), error);
        // The spinner is hidden and the previous _locations stay on screen.
        if (getView() != null) _progress.setVisibility(View.GONE);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        _googleMap = map;
        // showPins tags each marker with its item, so an info-window tap returns that item.
        map.setOnInfoWindowClickListener(marker -> onLocationItemSelected((LocationItem) marker.getTag()));
        showPins();
    }

    private void showPins() {
        if (_googleMap == null) return;
        // Old pins are removed first so repeated loads do not stack markers.
        _googleMap.clear();
        final float[] hsv = new float[3];
        // Only the hue of the pin color reaches defaultMarker; saturation and value are dropped,
        // so pure red (#FF0000) gives hue 0.
        Color.colorToHSV(_feature._pinColor, hsv);
        for (LocationItem item : _locations) {
            final Marker marker = _googleMap.addMarker(new MarkerOptions().position(item._location).title(item._name)
                    .snippet(item._address).icon(BitmapDescriptorFactory.defaultMarker(hsv[0])));
            marker.setTag(item);
        }
    }

    @Override
    public ArrayList<LocationItem> getLocations() {
        return _locations;
    }

    /**
     * Feeds that take a position look up the device again; the others go through loadDirectory,
     * where a fresh cache entry still answers without the network.
     */
    @Override
    public void refresh() {
        if (_feature.requiresLocation()) {
            findMyLocation();
        } else {
            loadDirectory();
        }
    }

    @Override
    public LocationDirectory getFeature() {
        return _feature;
    }

    @Override
    public void onLocationItemSelected(LocationItem item) {
        // Passing this as the caller lets the host show the detail inside an enclosing
        // FeatureContainerFragment, chosen by the feature's _detailDisplayType.
        final LocationDetailFragment detail = new LocationDetailFragment();
        final Bundle args = new Bundle(2);
        args.putParcelable("feature", _feature);
        args.putParcelable("item", item);
        detail.setArguments(args);
        ((FeatureSupportInterface) requireActivity()).showFeatureContentFragment(this, _feature._detailDisplayType, detail);
    }
}
