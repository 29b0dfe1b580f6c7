/*
 * Shows local weather in a panel that can be turned on and off. Turning on runs a chain of checks
 * (system location switch, Play services, runtime permission, location settings), then takes a
 * cached fix at most an hour old or asks for one fresh fix, fetches weather JSON through Volley
 * and renders it in a full or compact layout. While resumed the panel refreshes every 15 minutes
 * through _handler; the on/off and unit settings live in shared preferences and are exchanged with
 * other screens by local broadcast, with _broadcastingSettingChange marking the fragment's own
 * echo. onAttach must have set the host interfaces and strings, and onActivityCreated
 * fusedLocationClient, before onResume starts the first update.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.Weather;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.FeatureColors;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFragment extends Fragment
		implements Response.Listener<JSONObject>, Response.ErrorListener {

	/**
	 * Preference key for the on/off switch; updateLocation reads it with a default of true, so
	 * weather counts as on until turned off.
	 */
	public static final String WEATHER_ENABLED = "com.quavaren.wallaby.WEATHER_ENABLED";
	/**
	 * Preference key for the temperature unit; onAttach falls back to the APP_SETTING_CELSIUS
	 * argument when it is unset.
	 */
	public static final String WEATHER_CELSIUS = "com.quavaren.wallaby.WEATHER_CELSIUS";

	private static final String LOG_TAG = "WeatherFragment";
	private static final String PREFERENCES_NAME = "settings";

	/**
	 * Bundle key under which _isResolvingError survives recreation.
	 */
	private static final String IS_RESOLVING_ERROR = "com.quavaren.wallaby.IS_RESOLVING_ERROR";
	/**
	 * Request code for the location settings resolution and for the Play services error dialog;
	 * onActivityResult matches it to retry the update.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 20149;
	/**
	 * Package-private so PermissionRationaleListener can issue the same request that
	 * onRequestPermissionsResult checks for.
	 */
	static final int REQUEST_PERMISSION_CODE = 246;

	public VolleyProvider _volleyProvider;
	/**
	 * Format strings read in onAttach; _endpointFormat is filled with latitude, longitude and
	 * _apiKey in that order, and _imageLinkFormat with the weather icon.
	 */
	public String _endpointFormat,  _apiKey, _imageLinkFormat;
	public String _temperatureFormat, _temperatureFormatCelsius;
	public TextView _turnOnButton;
	public View _content, _progress;
	public ImageView _divider;
	public TextView _temperature, _date, _status, weatherSymbol;
	public NetworkImageView _image;
	/**
	 * The weather request in flight, cancelled on pause and before each new one, so only the
	 * newest answer reaches onResponse.
	 */
	public JsonObjectRequest _request;
	/**
	 * Last weather shown; a unit change or a failed fetch redraws it without a new request.
	 */
	public Weather _lastResponse;
	public boolean _isUnitCelsius;
	public SharedPreferences _sharedPreferences;

	/**
	 * 1000 ms × 60 × 15 = 900,000 ms, the 15-minute refresh period.
	 */
	private static final long UPDATE_INTERVAL = 1000L * 60L * 15L;
	/**
	 * Wall-clock time of the last updateDisplay call; its starting value of 0 makes the first
	 * onResume refresh at once.
	 */
	public long _lastLocationUpdate;
	/**
	 * Set once Play services reports SUCCESS, after which later availability checks are skipped.
	 */
	public boolean _isPlayServicesAvailable = false;
	public boolean fullMenu;
	public int _playServicesResultCode = 0;
	public FusedLocationProviderClient fusedLocationClient;
	/**
	 * Location permissions the app declares; null when it declares neither, which makes
	 * continueLocationUpdate return without doing anything.
	 */
	public String[] _locationPermission;
	public PlayServicesSupportProvider _playServicesSupportProvider;
	public boolean _isResolvingError = false;

	// Need handler for callbacks
	public final Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * A single Runnable instance so the removeCallbacks in onPause matches what onResume and
	 * updateDisplay posted.
	 */
	public final Runnable _updateRunnable = this::updateLocation;

	// Reacts to weather setting changes broadcast within the app
	public final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.d(LOG_TAG, "onReceive: "+intent.getAction()+" "+intent.getType() +
					(_broadcastingSettingChange ? " (from self)" : ""));
			// If this app isn't broadcasting this change, respond to it.
			if (_broadcastingSettingChange) {
				// The flag is one-shot: the first broadcast after it was set is taken as the
				// fragment's own and cleared without action.
				_broadcastingSettingChange = false;
			} else {
				// When no WEATHER value can be read from the intent, the WEATHER_UNIT value is
				// tried instead.
				final Boolean weatherOn =
						AppSettingsCommon.getBooleanBroadcastValueForSetting(
								AppSettingsCommon.SettingType.WEATHER, intent);
				if (weatherOn != null) {
					if (weatherOn) {
						enableWeather();
					} else {
						// Turning off from elsewhere only hides the panel; the preference is not
						// written here.
						showWeather(false);
					}

				} else {
					final Boolean isCelsius =
							AppSettingsCommon.getBooleanBroadcastValueForSetting(
									AppSettingsCommon.SettingType.WEATHER_UNIT, intent);
					if (isCelsius != null) {
						// A unit change redraws the stored response in the new unit instead of
						// fetching again.
						_isUnitCelsius = isCelsius;
						if (_lastResponse != null) {
							updateDisplay(_lastResponse);
						}
					}
				}
			}
		}
	};

	/**
	 * Set just before this fragment broadcasts a setting change so the receiver above can skip the
	 * echo.
	 */
	public boolean _broadcastingSettingChange;

	@Override
	public void onAttach(@NonNull final Context context) {
		super.onAttach(context);
		// The host activity must implement both VolleyProvider and PlayServicesSupportProvider, or
		// these casts throw ClassCastException.
		_volleyProvider = (VolleyProvider) context;
		_playServicesSupportProvider = (PlayServicesSupportProvider) context;

		_endpointFormat = getString(R.string.weather_url_format);
		_apiKey = getString(R.string.bbc_api_key);
		_imageLinkFormat = getString(R.string.weather_image_format);
		_temperatureFormat = getString(R.string.weather_temperature_format_fahrenheit);
		_temperatureFormatCelsius = getString(R.string.weather_temperature_format_celsius);

		_sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The stored preference wins; without it the APP_SETTING_CELSIUS argument decides, and
		// with neither the unit is Fahrenheit.
		_isUnitCelsius = _sharedPreferences.getBoolean(WEATHER_CELSIUS,
				getArguments() != null && getArguments().getBoolean("com.quavaren.wallaby.APP_SETTING_CELSIUS"));

		// Find out which location permissions are declared
		boolean fineLocation = false;
		boolean coarseLocation = false;
		// Any failure reading the package's requested permissions is logged and leaves both flags
		// false, giving a null permission list.
		try {
			final String[] permissions = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
					.requestedPermissions;
			if (permissions != null) {
				for (String permission : permissions) {
					if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
						fineLocation = true;
					} else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
						coarseLocation = true;
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception while checking for permissions: "+e.getMessage(), e);
		}
		// Declaring fine and coarse gives both, declaring one of them gives just that one, and
		// declaring neither gives null.
		if (fineLocation) {
			if (coarseLocation) {
				_locationPermission = new String[]{
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION
				};
			} else {
				_locationPermission = new String[]{
						Manifest.permission.ACCESS_FINE_LOCATION
				};
			}
		} else {
			if (coarseLocation) {
				_locationPermission = new String[]{
						Manifest.permission.ACCESS_COARSE_LOCATION
				};
			} else {
				// Can't request permission that wasn't declared
				_locationPermission = null;
			}
		}

		// Chooses the full layout with a text glyph symbol over the compact layout with a
		// downloaded icon and a divider.
		fullMenu = getArguments() != null && getArguments().getBoolean("com.quavaren.wallaby.FULL_MENU", false);

		Log.d(LOG_TAG, "location permission requested: "+ Arrays.toString(_locationPermission));
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() != null) {
			// The client is created once an activity exists; showWeather(false), onStop and
			// continueLocationUpdate all call it.
			fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores the resolving flag written by onSaveInstanceState.
		if (savedInstanceState != null) {
			_isResolvingError = savedInstanceState.getBoolean(IS_RESOLVING_ERROR);
		}

		final View view = inflater.inflate(fullMenu ? R.layout.fragment_full_weather
				: R.layout.fragment_weather, container, false);
		// Swallow touches so they don't reach views underneath
		view.setOnTouchListener((v, event) -> true);

		_turnOnButton = view.findViewById(R.id.button_weather_on);
		_content = view.findViewById(R.id.view_weather_content);
		_date = view.findViewById(R.id.text_weather_date);
		_progress = view.findViewById(R.id.progress);
		_image = view.findViewById(R.id.weather_image);
		_temperature = view.findViewById(R.id.text_weather_temperature);
		_status = view.findViewById(R.id.text_weather_status);
		_divider = view.findViewById(R.id.ribbon_weather_divider);

		// Black only when there are no arguments at all; arguments without TEXT_COLOR give
		// getInt's default of 0.
		final int textColor = (getArguments() != null)
				? getArguments().getInt("com.quavaren.wallaby.TEXT_COLOR") : Color.BLACK;
		_turnOnButton.setTextColor(textColor);
		_date.setTextColor(textColor);
		_temperature.setTextColor(textColor);
		_status.setTextColor(textColor);
		// weatherSymbol exists only in the full layout, and updateDisplay touches it only when
		// fullMenu is set.
		if(fullMenu){
			weatherSymbol = view.findViewById(R.id.text_weather_symbol);
			weatherSymbol.setTextColor(textColor);
		}else{
			_divider.setImageDrawable(FeatureColors.createDividerDrawable(getResources(),
					textColor, FeatureColors.ImagePosition.NONE));
		}

		if (_turnOnButton != null) {
			// Persists the choice, marks the coming broadcast as self-sent, tells other screens,
			// then starts the enable checks; the flag must be set before broadcasting or the
			// receiver would react to its own change.
			_turnOnButton.setOnClickListener(view1 -> {
				_sharedPreferences.edit().putBoolean(WEATHER_ENABLED, true).apply();
				_broadcastingSettingChange = true;
				AppSettingsCommon.broadcastSettingChange(getActivity(),
						AppSettingsCommon.SettingType.WEATHER, true);
				enableWeather();
			});
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Drops references to the destroyed views so they are not held past the view's lifetime.
		_turnOnButton = null;
		_content = null;
		_date = null;
		_progress = null;
		_image = null;
		_temperature = null;
		_status = null;
		_divider = null;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Only the resolving flag is saved; the unit comes back from preferences and the weather
		// from a fresh update.
		outState.putBoolean(IS_RESOLVING_ERROR, _isResolvingError);
	}

	@Override
	public void onStart() {
		Log.d(LOG_TAG, "onStart");
		super.onStart();

		// Listen for changes to the weather settings
		final Context context = getContext();
		final AppSettingsCommon.SettingType[] types = {AppSettingsCommon.SettingType.WEATHER,
				AppSettingsCommon.SettingType.WEATHER_UNIT};
		try {
			// A broadcast reaches the receiver only if it has this action, the wbsetting scheme
			// and one of these types, e.g. WEATHER gives "vnd.quavaren.wbsetting/weather".
			final IntentFilter filter = new IntentFilter("com.quavaren.wallaby.SETTING_CHANGE");
			Log.d("AppSettings", "registerSettingChangeReceiver action: com.quavaren.wallaby.SETTING_CHANGE");
			for (AppSettingsCommon.SettingType type : types) {
				// Each type name is lowercased with Locale.US, so WEATHER_UNIT becomes the data
				// type vnd.quavaren.wbsetting/weather_unit.
				filter.addDataType("vnd.quavaren.wbsetting/" + type.name().toLowerCase(Locale.US));
				Log.d("AppSettings", "registerSettingChangeReceiver dataType: vnd.quavaren.wbsetting/"
						+ type.name().toLowerCase(Locale.US));
			}
			filter.addDataScheme("wbsetting");
			Log.d("AppSettings", "registerSettingChangeReceiver dataScheme: wbsetting");
			// Registered in onStart and unregistered in onStop, so setting changes arrive only
			// while the fragment is started.
			LocalBroadcastManager.getInstance(context).registerReceiver(_settingChangedReceiver, filter);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			Log.e("AppSettings", "Bad MIME Type while registering change receiver: " + e.getMessage(), e);
		}
	}

	@Override
	public void onResume() {
		Log.d(LOG_TAG, "onResume");
		super.onResume();

		// A denial recorded by onRequestPermissionsResult is acted on once here: weather is turned
		// off and persisted, and a long snackbar offers a button to the app's details settings
		// screen.
		if (_wasPermissionDenied) {
			_wasPermissionDenied = false;
			disableWeather();

			// Show a snackbar with a link to settings
			if (getContext() != null) {
				// The package URI opens this app's own details page, run in a new task that is
				// kept out of history and out of recents.
				final Intent intent =
						new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:"+getContext().getPackageName()))
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
										Intent.FLAG_ACTIVITY_NO_HISTORY |
										Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
								.addCategory(Intent.CATEGORY_DEFAULT);
				Snackbar.make(_turnOnButton, getString(R.string.location_permission_denied,
						getString(R.string.location_permission_name)), Snackbar.LENGTH_LONG)
						.setAction(R.string.action_settings, view ->  {
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException ignored) {
							}
						})
						.show();
			}
		}

		// The refresh that onPause removed: at once when 15 minutes have passed since the last
		// display update (or there was none yet), else when they are up.
		final long sinceUpdate = System.currentTimeMillis() - _lastLocationUpdate;
		// Example: an update 10 minutes ago gives sinceUpdate 600,000 ms, so the refresh is posted
		// after 300,000 ms; an update 20 minutes ago refreshes now.
		if (sinceUpdate >= UPDATE_INTERVAL) {
			updateLocation();
		} else {
			_handler.postDelayed(_updateRunnable, UPDATE_INTERVAL - sinceUpdate);
		}
	}

	@Override
	public void onPause() {
		Log.d(LOG_TAG, "onPause");
		super.onPause();

		Log.d(LOG_TAG, "onClosed");
		// Stops the periodic refresh and cancels the pending weather request while paused;
		// onResume schedules the refresh again.
		_handler.removeCallbacks(_updateRunnable);

		if (_request != null) {
			_request.cancel();
		}
	}

	@Override
	public void onStop() {
		Log.d(LOG_TAG, "onStop");
		super.onStop();

		if (getContext() != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_settingChangedReceiver);
		}

		// Stops any live location request when the fragment stops.
		fusedLocationClient.removeLocationUpdates(locationCallback);
	}

	/**
	 * Checks in order: the system location switch, then Play services, then updateLocation. With
	 * location off a dialog offering the settings screen appears and nothing else runs; a Play
	 * services failure shows the library's error dialog and leaves the cached flag false, so the
	 * next call checks again.
	 */
	public void enableWeather() {
		if (!isLocationEnabled()) {
			final AlertDialogFragment fragment = AlertDialogFragment
					.newInstance(0, R.string.weather_location, true);
			fragment._listener = new LocationSettingsListener(this);

			fragment.show(getChildFragmentManager(), "alert");
			return;
		}

		if (!_isPlayServicesAvailable) {
			final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
			_playServicesResultCode = googleApiAvailability
					.isGooglePlayServicesAvailable(requireContext(),
							GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
			if (_playServicesResultCode != ConnectionResult.SUCCESS) {
				_isPlayServicesAvailable = false;
				googleApiAvailability.showErrorDialogFragment(requireActivity(),
						_playServicesResultCode, REQUEST_RESOLVE_ERROR, null);

			} else {
				_isPlayServicesAvailable = true;
				updateLocation();
			}
		} else {
			updateLocation();
		}
	}

	/**
	 * Persists off, marks and sends the broadcast so other screens follow, then hides the panel
	 * and stops location updates.
	 */
	public void disableWeather() {
		_sharedPreferences.edit().putBoolean(WEATHER_ENABLED, false).apply();
		_broadcastingSettingChange = true;
		AppSettingsCommon.broadcastSettingChange(getActivity(),
				AppSettingsCommon.SettingType.WEATHER, "off");
		showWeather(false);
	}

	/**
	 * A nonzero LOCATION_MODE means location is on; when that setting is missing, a non-empty
	 * allowed-providers list counts as on, and without an activity the answer is false.
	 */
	public boolean isLocationEnabled() {
		if(getActivity()==null) return false;
		try {
			return Settings.Secure
					.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE)!= 0;
		} catch (Settings.SettingNotFoundException e) {
			return !TextUtils.isEmpty(Settings.Secure
					.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
		}
	}

	/**
	 * Only the resolution request code is handled: RESULT_OK retries the update, and any other
	 * result only clears the resolving flag.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_RESOLVE_ERROR:
				_isResolvingError = false;
				if (resultCode == Activity.RESULT_OK) {
					updateLocation();
				}
				break;

			default:
		}
	}

	/**
	 * Shows either the turn-on button or the content, never both; hiding also removes the live
	 * location callback.
	 */
	public void showWeather(boolean doShow){
		if(doShow){
			_turnOnButton.setVisibility(View.GONE);
			_content.setVisibility(View.VISIBLE);
		}else {
			_turnOnButton.setVisibility(View.VISIBLE);
			_content.setVisibility(View.GONE);
			fusedLocationClient.removeLocationUpdates(locationCallback);
		}
	}

	/**
	 * Entry point for every refresh, reached from onResume, the posted runnable, enableWeather and
	 * a successful resolution. It runs only when the preference (default on) and the system
	 * location switch are both on; unlike enableWeather, a Play services failure here just hides
	 * the panel with no dialog. It then shows today's date, a searching status and the progress
	 * view before continueLocationUpdate finds a position.
	 */
	public void updateLocation() {
		if (_sharedPreferences.getBoolean(WEATHER_ENABLED, true) && isLocationEnabled()) {
			if (!_isPlayServicesAvailable) {
				final GoogleApiAvailability googleApiAvailability =
						GoogleApiAvailability.getInstance();
				_playServicesResultCode =
						googleApiAvailability.isGooglePlayServicesAvailable(requireContext(),
								GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
				if (_playServicesResultCode != ConnectionResult.SUCCESS) {
					_isPlayServicesAvailable = false;
					Log.d(LOG_TAG, "updateLocation weather off");
					showWeather(false);
					return;
				} else {
					_isPlayServicesAvailable = true;
				}
			}

			Log.d(LOG_TAG, "updateLocation getting location");
			if(fullMenu){
				// Full weekday name, standalone month name and day of month in the device locale;
				// the compact layout uppercases the result.
				_date.setText(new SimpleDateFormat("EEEE, LLLL d", Locale.getDefault())
						.format(new Date()));
				_status.setText(R.string.weather_updating);
			}else {
				_date.setText(new SimpleDateFormat("EEEE, LLLL d", Locale.getDefault())
						.format(new Date()).toUpperCase(Locale.getDefault()));
				_status.setText(R.string.weather_searching);
			}

			_progress.setVisibility(View.VISIBLE);
			showWeather(true);
			continueLocationUpdate();

		} else {
			Log.d(LOG_TAG, "updateLocation weather off");
			showWeather(false);
		}
	}

  	/**
  	 * Does nothing without a context, an activity or declared permissions. Holding either fine or
  	 * coarse location is enough to go on; otherwise a rationale dialog appears if any declared
  	 * permission needs one, else the system request runs, and onRequestPermissionsResult calls
  	 * back in here on a grant. With permission, location settings are checked, then a cached or a
  	 * live location is used.
  	 */
  	public void continueLocationUpdate() {
		if (getContext() != null && getActivity() != null && _locationPermission != null) {
			if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {

				// Explain the permission first when the system asks for a rationale
				if (_locationPermission != null && _locationPermission.length != 0) {
					for (String permission : _locationPermission) {
						if (shouldShowRequestPermissionRationale(permission)) {
							Log.d(LOG_TAG, "continueLocationUpdate no permission should show rationale");
							final AlertDialogFragment fragment = AlertDialogFragment
									.newInstance(null,
											getString(R.string.location_permission_denied,
											getString(R.string.location_permission_name)), true);
							fragment._listener = new PermissionRationaleListener(WeatherFragment.this);
							fragment.show(getChildFragmentManager(), "permission rationale");
							return;
						}
					}
				}

				Log.d(LOG_TAG, "continueLocationUpdate no permission requesting");
				requestPermissions(_locationPermission, REQUEST_PERMISSION_CODE);
				return;
			}
			Log.d(LOG_TAG, "continueLocationUpdate has permission");
			// Removing the callback first leaves at most one live request registered for it.
			fusedLocationClient.removeLocationUpdates(locationCallback);

			// numUpdates 1 ends the request after the first fix; the 500 ms intervals only bound
			// how soon that fix can come.
			final LocationRequest request = LocationRequest.create()
					// Allow non-fine location since we're asking for city level accuracy
					.setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
					.setNumUpdates(1)
					.setInterval(500)
					.setFastestInterval(500);

			final LocationSettingsRequest locationSettingsRequest =
					new LocationSettingsRequest.Builder()
							.addLocationRequest(request)
							.build();

			// Settings are checked against this request before any location is asked for, so a
			// failing check can offer a fix instead.
			final SettingsClient settingsClient = LocationServices.getSettingsClient(getActivity());
			final Task<LocationSettingsResponse> locationSettingsResponseTask =
					settingsClient.checkLocationSettings(locationSettingsRequest);
			// The listener is tied to the activity, so the Tasks library drops it when the
			// activity stops.
			locationSettingsResponseTask.addOnCompleteListener(getActivity(), task -> {
				try {
					// Location settings are satisfied
					final LocationSettingsResponse response = task.getResult(ApiException.class);

					Log.d(LOG_TAG, "checkLocationSettings success: "+response);
					if (getActivity() != null) {
						fusedLocationClient.getLastLocation()
								.addOnCompleteListener(getActivity(), lastLocationTask -> {
									// Results arriving after onPause are ignored; onResume will
									// start a new update.
									if (isResumed()) {
										if (lastLocationTask.isSuccessful()) {
											final Location lastKnownLocation = lastLocationTask.getResult();
											Log.d(LOG_TAG, "getLastLocation successful: "+lastKnownLocation);
											// Use the cached location if it is at most an hour old;
											// both times count from device boot
											if (lastKnownLocation != null && lastKnownLocation.getElapsedRealtimeNanos() +
													(Duration.ofHours(1).toNanos()) >= SystemClock.elapsedRealtimeNanos()) {
												// Example: a fix from 50 minutes ago passes (50 + 60
												// minutes reaches past now) and is used; one from 70
												// minutes ago falls through to a live request.
												onLocationChanged(lastKnownLocation);

												return;
											}
										} else {
											Log.d(LOG_TAG, "getLastLocation failed", lastLocationTask.getException());
										}

										Log.d(LOG_TAG, "requesting location updates");
										// A null or stale cached location, or a failed lookup,
										// leads to one live fix delivered to locationCallback.
										fusedLocationClient
												.requestLocationUpdates(request, locationCallback, null);
									}
								});
					}
				} catch (ApiException exception) {
					Log.d(LOG_TAG, "checkLocationSettings failed", exception);
					// A resolvable RESOLUTION_REQUIRED shows the host's resolution dialog and
					// returns, keeping weather on until onActivityResult; a failed launch,
					// SETTINGS_CHANGE_UNAVAILABLE or any other code falls through to
					// disableWeather.
					switch (exception.getStatusCode()) {
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							if (exception instanceof ResolvableApiException) {
								// Location settings are NOT satisfied, but this can be fixed
								// by showing the user a dialog.
								final ResolvableApiException resolvable =
										(ResolvableApiException) exception;
								try {
									// Show the dialog; the result arrives in onActivityResult().
									_playServicesSupportProvider.startResolutionForResult(this, resolvable,
											REQUEST_RESOLVE_ERROR);
									return;

								} catch (IntentSender.SendIntentException e) {
									Log.d(LOG_TAG, "Error while trying to resolve", e);
								}
							}
							break;

						case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
							// Location settings are not satisfied. However, we have no way
							// to fix the settings so we won't show the dialog.
							Log.d(LOG_TAG, "Change unavailable");
							break;
					}

					disableWeather();
				}
			});
		}
	}

	/**
	 * Shared instance so every removeLocationUpdates call matches the one registered; a result
	 * without a last location is ignored, otherwise its last location is used.
	 */
	public final LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability) {
			Log.d(LOG_TAG, "onLocationAvailability: "+locationAvailability);
		}

		@Override
		public void onLocationResult(LocationResult locationResult) {
			Log.d(LOG_TAG, "onLocationResult: "+locationResult);
			if (locationResult.getLastLocation() == null) return;
			for (Location location : locationResult.getLocations()) {
				Log.d(LOG_TAG, "onLocationResult location: "+location);
			}

			final Location lastLocation = locationResult.getLastLocation();
			onLocationChanged(lastLocation);
		}

	};

	/**
	 * Stops live updates, then fetches weather for the location's coordinates.
	 */
	public void onLocationChanged(final Location location) {
		Log.d(LOG_TAG, "Geolocation Result - Accuracy: " + location.getAccuracy() + ", Age: " +
				(System.currentTimeMillis() - location.getTime()));
		fusedLocationClient.removeLocationUpdates(locationCallback);
		requestWeather(location.getLatitude(), location.getLongitude());
	}

	private void requestWeather(double latitude, double longitude) {
		final String url = String.format(Locale.getDefault(), _endpointFormat, latitude, longitude, _apiKey);

		// The URL carries the API key, so only the coordinates are logged
		Log.d(LOG_TAG, "requestWeather: " + latitude + "," + longitude);

		// Cancelling the earlier request keeps a slower, older answer from overwriting a newer
		// one.
		if (_request != null) {
			_request.cancel();
		}

		// This fragment is both the success and the error listener, so every request ends in
		// updateDisplay.
		_request = new JsonObjectRequest(url, this, this);

		_volleyProvider.getRequestQueue().add(_request);
	}

	/**
	 * Runs after every fetch, success or failure: it records the time and posts the next refresh
	 * 15 minutes ahead even when weather is null, so a failed first fetch leaves the progress view
	 * showing and retries after the full interval.
	 */
	public void updateDisplay(final Weather weather) {
		_lastLocationUpdate = System.currentTimeMillis();
		_handler.postDelayed(_updateRunnable, UPDATE_INTERVAL);

		if (weather != null) {
			_lastResponse = weather;

			if (fullMenu) {
				// Weather font glyphs by condition id, built once and shared
				SparseArray<String> symbols = Weather._weatherIdMap;
				// Double-checked locking: the shared table is read without the lock, then checked
				// again under WEATHER_MAP_LOCK so only one thread builds it, and it is published
				// only after all entries are in.
				if (symbols == null) {
					synchronized (Weather.WEATHER_MAP_LOCK) {
						symbols = Weather._weatherIdMap;
						if (symbols == null) {
							symbols = new SparseArray<>(61);
							symbols.put(200, "\uf01e");
							symbols.put(201, "\uf01e");
							symbols.put(202, "\uf01e");
							symbols.put(210, "\uf016");
							symbols.put(211, "\uf016");
							symbols.put(212, "\uf016");
							symbols.put(221, "\uf016");
							symbols.put(230, "\uf01e");
							symbols.put(231, "\uf01e");
							symbols.put(232, "\uf01e");
							symbols.put(300, "\uf01c");
							symbols.put(301, "\uf01c");
							symbols.put(302, "\uf019");
							symbols.put(310, "\uf017");
							symbols.put(311, "\uf019");
							symbols.put(312, "\uf019");
							symbols.put(313, "\uf01a");
							symbols.put(314, "\uf019");
							symbols.put(321, "\uf01c");
							symbols.put(500, "\uf01c");
							symbols.put(501, "\uf019");
							symbols.put(502, "\uf019");
							symbols.put(503, "\uf019");
							symbols.put(504, "\uf019");
							symbols.put(511, "\uf017");
							symbols.put(520, "\uf01a");
							symbols.put(521, "\uf01a");
							symbols.put(522, "\uf01a");
							symbols.put(531, "\uf01d");
							symbols.put(600, "\uf01b");
							symbols.put(601, "\uf01b");
							symbols.put(602, "\uf0b5");
							symbols.put(611, "\uf017");
							symbols.put(612, "\uf017");
							symbols.put(615, "\uf017");
							symbols.put(616, "\uf017");
							symbols.put(620, "\uf017");
							symbols.put(621, "\uf01b");
							symbols.put(622, "\uf01b");
							symbols.put(701, "\uf01a");
							symbols.put(711, "\uf062");
							symbols.put(721, "\uf0b6");
							symbols.put(731, "\uf063");
							symbols.put(741, "\uf014");
							symbols.put(761, "\uf063");
							symbols.put(762, "\uf063");
							symbols.put(771, "\uf011");
							symbols.put(781, "\uf056");
							symbols.put(800, "\uf00d");
							symbols.put(801, "\uf011");
							symbols.put(802, "\uf011");
							symbols.put(803, "\uf012");
							symbols.put(804, "\uf013");
							symbols.put(900, "\uf056");
							symbols.put(901, "\uf01d");
							symbols.put(902, "\uf073");
							symbols.put(903, "\uf076");
							symbols.put(904, "\uf072");
							symbols.put(905, "\uf021");
							symbols.put(906, "\uf015");
							symbols.put(957, "\uf050");
							Weather._weatherIdMap = symbols;
						}
					}
				}
				// A condition id without an entry shows an empty symbol.
				weatherSymbol.setText(symbols.get(weather.weatherId, ""));
				_status.setText(weather.city);
				// The full layout uses one temperature string for both units, while the compact
				// layout has a separate format per unit.
				_temperature.setText(getString(R.string.weather_temperature,
						_isUnitCelsius ? weather.celsius : weather.temperature));

			} else {
				// The icon field is formatted into the image URL and loaded through the shared
				// image loader.
				_image.setImageUrl(String.format(Locale.getDefault(), _imageLinkFormat, weather.icon),
						_volleyProvider.getImageLoader());
				_image.setContentDescription(weather.description);

				_status.setText((weather.city).toUpperCase(Locale.getDefault()));

				if (_isUnitCelsius) {
					_temperature.setText(String.format(Locale.getDefault(), _temperatureFormatCelsius, weather.celsius));
				} else {
					_temperature.setText(String.format(Locale.getDefault(), _temperatureFormat, weather.temperature));
				}
			}
			// The progress view is hidden only when there is weather to show.
			_progress.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// A failed fetch redraws the last response, if any, and schedules the next refresh through
		// updateDisplay.
		Log.e(LOG_TAG, "Error loading weather data: "+error.getMessage(), error);
		updateDisplay(_lastResponse);
	}

	@Override
	public void onResponse(JSONObject json) {
		try {
			final Weather weather = new Weather(json);
			updateDisplay(weather);

		} catch (JSONException e) {
			// Unparseable JSON is handled like a network error.
			Log.e(LOG_TAG, "JSONException parsing weather data: "+e.getMessage(), e);
			updateDisplay(_lastResponse);
		}
	}

	/**
	 * Set when a permission request ends with no grant; onResume consumes it.
	 */
	public boolean _wasPermissionDenied;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION_CODE) {
			Log.d(LOG_TAG, "onRequestPermissionsResult");
			// Any single grant is enough; an empty grantResults, as when the request is
			// interrupted, counts as a denial.
			if (java.util.Arrays.stream(grantResults).anyMatch(i -> i == PackageManager.PERMISSION_GRANTED)) {
				continueLocationUpdate();
			} else {
				// Permission was denied
				_wasPermissionDenied = true;
			}
		}
	}

}
