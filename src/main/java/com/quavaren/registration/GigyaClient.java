/*
 * Signs users in and registers them against a remote accounts service, holding the session state
 * that the log-in and loyalty fragments share. Service requests are built by createBuilder and
 * sent by call as form POSTs tagged with this client. Replies come back through a
 * GigyaResponseListener subclass that splits them into success and error by their errorCode field.
 * A successful password, social or registration path ends in onUserLoggedIn, which stores the UID
 * in preferences, updates the loyalty view and closes the log-in page. startSession records the
 * container used when a social sign-up page has to be added, and endSession cancels every request
 * tagged with this client.
 */
package com.quavaren.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quavaren.wallaby.FragmentContainerActivity;
import com.quavaren.wallaby.WebLinkFragment;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.Registration;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ProgressDialogFragment;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class GigyaClient extends RegistrationClient {

	/**
	 * @return the host's registration client when the host is a FeatureSupportInterface with a
	 * GigyaClient, else null
	 */
	static GigyaClient ofHost(Context context) {
		RegistrationClient client = context instanceof FeatureSupportInterface
				? ((FeatureSupportInterface) context).getRegistrationClient() : null;
		return client instanceof GigyaClient ? (GigyaClient) client : null;
	}
	/**
	 * Indexed by social type: index 0 has no provider, so startSocialLogin accepts only 1 to 3,
	 * and updateCurrentUserView uses the same numbering for its labels.
	 */
	public static final String[] SOCIAL_PROVIDER_VALUES = { "", "facebook", "twitter", "googleplus" };
	public static final Uri GEOCODING_URI = Uri.parse("https://maps.googleapis.com/maps/api/geocode/json");
	/**
	 * Takes the leading digits of a social error description; e.g. "206001 ..." yields 206001.
	 */
	public static final Pattern ERROR_DESCRIPTION_PATTERN = Pattern.compile("^\\d+");
	/**
	 * Passed to WebLinkFragment.createArguments and read back as the result extra in
	 * onSocialLoginResult.
	 */
	private static final String GIGYA_SOCIAL_LOGIN_RESULT = "com.quavaren.wallaby.GIGYA_SOCIAL_LOGIN_RESULT";
	private static final int REQUEST_SOCIAL_LOGIN = 7474;
	public final String _key;
	public final String _secret;
	public final Uri _baseUri;
	public final String _redirect;
	public final boolean _shouldShowOnLaunch;
	public final ProgressDialogFragment _loading;
	public final SharedPreferences _sharedPreferences;
	/**
	 * Set by startSocialLogin and read when the social result logs the user in, so it carries the
	 * provider across the external activity.
	 */
	public int _socialType = 0;
	/**
	 * Null means logged out; the constructor restores it from preferences, onUserLoggedIn sets it
	 * and endSession clears it.
	 */
	public String _uid;
	public String _displayEmail;
	public GigyaLoyaltyFragment _loyaltyFragment;
	public GigyaLoginFragment _loginFragment;
	/**
	 * Assigned by startSession; used as the container when a social sign-up page is added without
	 * an existing log-in page.
	 */
	public int _loginFragmentContainerId;
	/**
	 * Lets only the first startSession decide whether to prompt; later calls just report a started
	 * session without login.
	 */
	public boolean _didStartSession = false;

	public GigyaClient(
			AppCompatActivity activity,
			RegistrationFeatureProvider provider,
			Registration feature,
			String key,
			String secret,
			String domain,
			String redirect,
			boolean shouldShowOnLaunch)
	{
		super(activity, provider, feature);
		_key = key;
		_secret = secret;
		// The base URL comes from a string resource formatted with the domain; service calls and
		// the social login URL extend it.
		_baseUri = Uri.parse(activity.getString(R.string.gigya_base_url, domain));
		_redirect = redirect;
		_shouldShowOnLaunch = shouldShowOnLaunch;
		_sharedPreferences = activity.getSharedPreferences("GigyaPrefs", Context.MODE_PRIVATE);
		_loading = ProgressDialogFragment.newInstance();
		// The progress bar may not exist yet, so the flag is set for later and the bar is updated
		// only when present.
		_loading._isIndeterminate = true;
		ProgressBar progressBar = _loading._progressBar;
		if (progressBar != null) {
			progressBar.setIndeterminate(true);
		}
		_loading.setCancelable();

		// An empty stored UID, the default, leaves _uid null so the user counts as logged out.
		String uid = _sharedPreferences.getString("UID", "");
		if (!TextUtils.isEmpty(uid)) {
			_uid = uid;
		}
	}

	@Override
	public boolean isLoggedIn() {
		return _uid != null;
	}

	@Override
	public boolean onBackPressed() {
		if (_loginFragment != null) {
			// Step back through the login pages before closing
			int displayedChild = _loginFragment._view.getDisplayedChild();
			// Page 1 returns to page 0 unless the log-in opened on page 1; page 2 always returns
			// to page 1; page 3 returns to page 0 unless it opened on page 3.
			if (displayedChild == 1) {
				if (_loginFragment._initialFlip != 1) {
					_loginFragment._view.setDisplayedChild(0);
					return true;
				}
			} else if (displayedChild == 2) {
				_loginFragment._view.setDisplayedChild(1);
				return true;
			} else if (displayedChild == 3 && _loginFragment._initialFlip != 3) {
				_loginFragment._view.setDisplayedChild(0);
				return true;
			}
			// Reached when no step back applies: a log-in that opened on page 0 lets the host
			// handle back, otherwise the page closes; e.g. opened on page 3 and still showing it,
			// back calls closeLogin and returns true.
			if (_loginFragment._initialFlip == 0) {
				return false;
			}
			closeLogin();
			return true;
		}
		return false;
	}

	public void closeLogin() {
		Log.d("GigyaClient", "closeLogin " + (_loginFragment != null ? "had login fragment" : ""));
		if (_loginFragment != null) {
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.remove(_loginFragment);
			// Committing with state loss lets this run after the activity has saved its state, as
			// it can when reached from a network callback through onUserLoggedIn.
			transaction.commitAllowingStateLoss();
			_loginFragment = null;
		}
		// The provider is told the log-in finished even when no log-in page was present.
		provider.loginFinished();
	}

	@Override
	public Fragment getLoyaltyFragment() {
		// Each call makes a new fragment and replaces the reference that updateCurrentUserView and
		// startSocialLogin use.
		_loyaltyFragment = new GigyaLoyaltyFragment();
		_loyaltyFragment._gigyaClient = this;
		return _loyaltyFragment;
	}

	@Override
	public void startSession() {
		Log.d("GigyaClient", "startSession " + (_didStartSession ? "already started" : "first time"));
		// Set on every call, not only the first, so the container id is known before any social
		// sign-up page is added.
		_loginFragmentContainerId = R.id.main_content;

		if (!_didStartSession) {
			_didStartSession = true;

			if (_uid != null) {
				String email = _sharedPreferences.getString("Email", "");

				// A stored session shows the saved user at once and never prompts for login.
				updateCurrentUserView(_sharedPreferences.getInt("Login Type", 0), email);
				provider.onSessionStarted(false);
			} else {
				// RemindMe holds a time in milliseconds; when absent it is 0, the epoch, which is
				// before any noon.
				Calendar remindTime = Calendar.getInstance();
				remindTime.setTimeInMillis(_sharedPreferences.getLong("RemindMe", 0));

				boolean startLogin = false;
				if (_shouldShowOnLaunch) {
					Calendar noon = Calendar.getInstance();
					noon.set(Calendar.HOUR_OF_DAY, 12);
					noon.set(Calendar.MINUTE, 0);
					noon.set(Calendar.SECOND, 0);
					noon.set(Calendar.MILLISECOND, 0);

					// Prompts only if the reminder is before today's noon; e.g. a reminder stored
					// for this evening suppresses the prompt for the rest of today, and the next
					// day it falls before noon again. With _shouldShowOnLaunch false there is
					// never a prompt.
					startLogin = remindTime.before(noon);
				}

				provider.onSessionStarted(startLogin);
			}
		} else {
			provider.onSessionStarted(false);
		}
	}

	@Override
	public void endSession() {
		// Cancels every queued request tagged with this client, which call and the geocoding
		// request both set, so their responses are not delivered.
		provider.getRequestQueue().cancelAll(this);
		_uid = null;
	}

	public void updateCurrentUserView(int loginType, String username) {
		// Type 0 shows the name as is; types 1 to 3 wrap it in the provider's label; any other
		// type keeps the previous display text.
		switch (loginType) {
			case 0:
				_displayEmail = username;
				break;
			case 1:
				_displayEmail = activity.getString(R.string.registration_facebook_user, username);
				break;
			case 2:
				_displayEmail = activity.getString(R.string.registration_twitter_user, username);
				break;
			case 3:
				_displayEmail = activity.getString(R.string.registration_google_user, username);
				break;
		}
		// The loyalty page is updated only if one has been created.
		if (_loyaltyFragment != null) {
			_loyaltyFragment._email.setText(_displayEmail);
			_loyaltyFragment.showLoggedIn(true);
		}
	}

	public void onSocialLoginResult(int resultCode, Intent data) {
		// Cancelled, empty or unrelated results are ignored without any message.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}

		if (!data.hasExtra(GIGYA_SOCIAL_LOGIN_RESULT)) {
			return;
		}

		String link = data.getStringExtra(GIGYA_SOCIAL_LOGIN_RESULT);
		if (link == null) {
			return;
		}
		// The values arrive after '#', so swapping the first '#' for '?' makes them readable as
		// query parameters; e.g. "x#access_token=a" becomes "x?access_token=a".
		Uri linkUri = Uri.parse(link.replaceFirst("#", "?"));

		String socialToken = linkUri.getQueryParameter("access_token");
		String regToken = linkUri.getQueryParameter("x_regToken");

		int errorCode = 0;
		String errorDescription = linkUri.getQueryParameter("error_description");
		// Any description sets the code to -1 unless it starts with digits; digits too long for an
		// int also keep -1.
		if (!TextUtils.isEmpty(errorDescription)) {
			errorCode = -1;

			Matcher matcher = ERROR_DESCRIPTION_PATTERN.matcher(errorDescription);
			if (matcher.find()) {
				try {
					errorCode = Integer.parseInt(matcher.group());
				} catch (NumberFormatException e) {
					// keep the unknown error code
				}
			}
		}

		FragmentActivity act = activity;
		ProgressDialogFragment loading = _loading;
		// Only 0, 206001 and 206002 have cases; any other code, including -1, shows nothing and
		// leaves the loading dialog as it was.
		switch (errorCode) {
			case 206001:
				// Registration is pending, try to finalize it
				if (!loading.isAdded()) {
					loading.show(act.getSupportFragmentManager(), "gigya loading");
				}

				// The registration token from the redirect is sent back to finalize; on success
				// the user is logged in with the social type chosen in startSocialLogin.
				Uri finalizeRegistration = createBuilder("accounts.finalizeRegistration")
						.appendQueryParameter("regToken", regToken)
						.build();
				call(finalizeRegistration, new GigyaResponseListener() {
					@Override
					public void onLoadComplete(JSONObject response) {
						_loading.dismissAllowingStateLoss();
						try {
							JSONObject profile = response.getJSONObject("profile");
							String uid = response.getString("UID");
							// The display name is first and last name joined by a space, stored
							// where a password login stores the email.
							String email = profile.getString("firstName") + " " + profile.getString("lastName");

							onUserLoggedIn(uid, email, "", _socialType);
						} catch (JSONException e) {
							Log.e("GigyaClient", "JSONException getting profile or UID from accounts.finalizeRegistration: " + e.getMessage());
							// -11 marks a reply lacking profile or UID; it reaches the handler
							// below, which matches neither case and only logs and dismisses the
							// loading dialog.
							onLoadError(-11, null, response);
						}
					}

					@Override
					public void onLoadError(int errorCode, String errorMsg, JSONObject response) {
						Log.w("GigyaClient", "onLoadError during finalize social registration: " + errorCode + " " + errorMsg);
						_loading.dismissAllowingStateLoss();
						FragmentActivity act = activity;
						ProgressDialogFragment loading = _loading;
						switch (errorCode) {
							case 206001:
								// Still a partial login error. Use the regtoken to get account info to
								// fill fields in sign up form
								String accountRegToken;
								// A regToken in the error reply is preferred; otherwise the one
								// from the redirect is reused.
								if (response != null && response.has("regToken")) {
									accountRegToken = response.optString("regToken");
								} else {
									accountRegToken = regToken;
								}
								if (!loading.isAdded()) {
									loading.show(act.getSupportFragmentManager(), "gigya loading");
								}

								Uri getAccountInfo = createBuilder("accounts.getAccountInfo").appendQueryParameter("regToken", accountRegToken).build();
								call(getAccountInfo, new GigyaResponseListener() {
									@Override
									public void onLoadComplete(JSONObject response) {
										_loading.dismissAllowingStateLoss();
										try {
											JSONObject profile = response.getJSONObject("profile");
											String dateOfBirth = null;
											// A birth date is built only when all three parts
											// exist; e.g. 1990, 4 and 7 give "1990-4-7", the dash
											// form that buildProfile splits later.
											if (profile.has("birthYear") && profile.has("birthMonth") && profile.has("birthDay")) {
												dateOfBirth =
														profile.optInt("birthYear") + "-" +
																profile.optInt("birthMonth") + "-" +
																profile.optInt("birthDay");
											}
											// An open log-in page is switched to the sign-up form;
											// otherwise a new sign-up page is added to the
											// container that startSession recorded.
											if (_loginFragment != null) {
												_loginFragment.showSocialSignup(accountRegToken,
														profile.optString("email"),
														profile.optString("firstName"),
														profile.optString("lastName"),
														profile.optString("gender"),
														profile.optString("zip"),
														dateOfBirth);
											} else {
												_loginFragment = GigyaLoginFragment.newSocialRegistrationInstance(accountRegToken,
														profile.optString("email"),
														profile.optString("firstName"),
														profile.optString("lastName"),
														profile.optString("gender"),
														profile.optString("zip"),
														dateOfBirth);

												FragmentManager fm = activity.getSupportFragmentManager();
												FragmentTransaction transaction = fm.beginTransaction();
												transaction.add(_loginFragmentContainerId, _loginFragment);
												transaction.commitAllowingStateLoss();
											}
										} catch (JSONException e) {
											Log.e("GigyaClient",
													"JSONException getting profile from accounts.getAccountInfo for incomplete registration: " + e.getMessage());
											// -13 only reaches the handler below, which logs and
											// dismisses the loading dialog.
											onLoadError(-13, null, response);
										}
									}

									@Override
									public void onLoadError(int errorCode, String errorMsg, JSONObject response) {
										Log.w("GigyaClient", "onLoadError during get account info for incomplete social registration: " + errorCode + " " + errorMsg);
										_loading.dismissAllowingStateLoss();
									}
								});
								break;
							case 206002:
								if (loading.isAdded()) {
									loading.dismissAllowingStateLoss();
								}
								AlertDialogFragment.newInstance(0, R.string.gigya_social_login_error, false)
										.show(act.getSupportFragmentManager(), "alert");
								break;
						}
					}
				});

				break;
			case 206002:
				if (loading.isAdded()) {
					loading.dismissAllowingStateLoss();
				}
				AlertDialogFragment.newInstance(0, R.string.gigya_social_login_error, false)
						.show(act.getSupportFragmentManager(), "alert");
				break;
			case 0:
				// No error
				// Social login successful, now get the UID
				if (!loading.isAdded()) {
					loading.show(act.getSupportFragmentManager(), "gigya loading");
				}

				// With no error, the access token from the redirect fetches the account, whose UID
				// completes the login.
				Uri getAccountInfo = createBuilder("accounts.getAccountInfo")
						.appendQueryParameter("oauth_token", socialToken)
						.build();
				call(getAccountInfo, new GigyaResponseListener() {
					@Override
					public void onLoadComplete(JSONObject response) {
						_loading.dismissAllowingStateLoss();
						try {
							JSONObject profile = response.getJSONObject("profile");
							String uid = response.getString("UID");
							String email = profile.getString("firstName") + " " + profile.getString("lastName");

							onUserLoggedIn(uid, email, "", _socialType);
						} catch (JSONException e) {
							Log.e("GigyaClient", "JSONException getting profile or UID from accounts.getAccountInfo: " + e.getMessage());
							onLoadError(-12, null, response);
						}
					}

					@Override
					public void onLoadError(int errorCode, String errorMsg, JSONObject response) {
						Log.w("GigyaClient", "onLoadError getting account info for social login " + errorCode + " " + errorMsg);
						_loading.dismissAllowingStateLoss();
					}
				});
				break;
		}
	}

	public void startSocialLogin(int socialType) {
		// Rejects 0, negatives and anything past the provider table, so only indexes with a
		// provider reach the URL.
		if (socialType < 1 || socialType >= SOCIAL_PROVIDER_VALUES.length) {
			throw new IllegalArgumentException("Invalid Social ID");
		}

		Fragment fragment;
		// The loyalty page receives the result if it exists, else the log-in page; with neither,
		// nothing starts and _socialType is left unchanged.
		if (_loyaltyFragment != null) {
			fragment = _loyaltyFragment;
		} else {
			fragment = _loginFragment;
		}
		if (fragment == null) {
			Log.w("GigyaClient", "startSocialLogin called with no active fragment");
			return;
		}
		_socialType = socialType;

		Uri socialLoginUri = _baseUri.buildUpon().appendPath("accounts.socialLogin")
				.appendQueryParameter("client_id", _key)
				.appendQueryParameter("x_provider", SOCIAL_PROVIDER_VALUES[socialType])
				.appendQueryParameter("redirect_uri", _redirect)
				.appendQueryParameter("response_type", "token")
				.appendQueryParameter("x_extraPermissions", "user_birthday,user_location")
				.build();

		FeatureColors colors = feature._colors;
		Bundle args = WebLinkFragment.createArguments(colors._background,
				colors._foreground,
				socialLoginUri.toString(),
				_redirect,
				GIGYA_SOCIAL_LOGIN_RESULT);

		// A fragment with a parent starts the activity from that parent, so the parent receives
		// the result.
		if (fragment.getParentFragment() != null) {
			fragment.getParentFragment().startActivityForResult(
					FragmentContainerActivity.createIntent(activity, WebLinkFragment.class.getName(), args),
					REQUEST_SOCIAL_LOGIN );
		} else {
			fragment.startActivityForResult(
					FragmentContainerActivity.createIntent(activity, WebLinkFragment.class.getName(), args),
					REQUEST_SOCIAL_LOGIN );
		}
	}

	@Override
	public void showWelcome() {
		Bundle args = new Bundle(1);
		args.putInt(GigyaLoginFragment.ARG_START_WITH, 0);
		_loginFragment = new GigyaLoginFragment();
		_loginFragment.setArguments(args);
		_loginFragment._gigyaClient = this;

		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Added with state loss allowed, matching how closeLogin removes it; the provider is then
		// told a log-in started.
		transaction.add(R.id.main_content, _loginFragment);
		transaction.commitAllowingStateLoss();

		provider.loginStarted();
	}

	public Uri.Builder createBuilder(String method) {
		// Every request carries the key and secret as query parameters, which call then moves into
		// the body; callers append their own parameters after them.
		return _baseUri.buildUpon()
				.appendPath(method)
				.appendQueryParameter("apiKey", _key)
				.appendQueryParameter("secret", _secret);
	}

	public void call(Uri uri, GigyaResponseListener listener) {
		// The parameters (the secret, a password) go in the POST body, not in the URL
		String params = uri.getEncodedQuery();
		Request<JSONObject> req = new JsonObjectRequest(Request.Method.POST,
				uri.buildUpon().clearQuery().build().toString(),
				null,
				listener,
				listener
		) {
			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}

			@Override
			public byte[] getBody() {
				// The encoded query is already form-encoded, so its UTF-8 bytes serve as the body
				// unchanged; a URI with no query sends no body.
				return params == null ? null : params.getBytes(StandardCharsets.UTF_8);
			}
		};
		// The tag is what lets endSession cancel this request.
		req.setTag(this);
		provider.getRequestQueue().add(req);
	}

	void onUserLoggedIn(String uid, String username, String password, int loginType) {
		Log.d("GigyaClient", "onUserLoggedIn (" + loginType + ")");
		_uid = uid;
		// The session survives restarts through UID, Email and Login Type; any stored password is
		// removed rather than written.
		_sharedPreferences.edit()
				.putString("UID", uid)
				.putString("Email", username)
				.remove("Password")
				.putInt("Login Type", loginType)
				.apply();
		// Order: the display text and loyalty page are updated first, then the log-in page is
		// removed and the provider told, then the user level change is signalled.
		updateCurrentUserView(loginType, username);
		closeLogin();
		onUserLevelChanged();
	}

	/**
	 * One object serves as both Volley listeners, so replies and transport failures are routed to
	 * onLoadComplete or onLoadError.
	 */
	public abstract static class GigyaResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
		@Override
		public void onResponse(JSONObject response) {
			try {
				// A reply succeeds only if errorCode is present and 0; a missing field becomes -2,
				// and any other value passes through with the service's errorMessage.
				int errorCode = response.getInt("errorCode");
				if (errorCode != 0) {
					onLoadError(errorCode, response.optString("errorMessage"), response);
				} else {
					onLoadComplete(response);
				}
			} catch (JSONException e) {
				onLoadError(-2, "Missing error code value.", response);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// Transport failures become -1 with a null response, so handlers must accept a null
			// response.
			onLoadError(-1, error.getMessage(), null);
		}

		public abstract void onLoadComplete(JSONObject response);
		public abstract void onLoadError(int errorCode, String errorMsg, JSONObject response);
	}

	/**
	 * Carries one registration through several requests as their shared listener; whether
	 * _regToken is null or set tells which step a reply belongs to. The email path runs
	 * startRegistration, geocoding, initRegistration, then callRegister with accounts.register,
	 * then reads the UID. The social path runs startRegistration, geocoding, then
	 * finalizeSocialLogin with accounts.setAccountInfo, then finalizeRegistration if no UID came
	 * back.
	 */
	public class RegistrationListener extends GigyaResponseListener {
		public final String _email;
		public final String _password;
		public final String _firstName;
		public final String _lastName;
		public final boolean _isFemale;
		public final String _zip;
		public final String _dateOfBirth;
		public final int _socialType;

		/**
		 * Filled from the geocoding reply and sent in the profile; each stays null if the reply
		 * had no matching component.
		 */
		public String _city;
		public String _state;
		public String _country;
		public String _regToken;

		public RegistrationListener(String email, String password, String firstName, String lastName, boolean isFemale, String zip, String dateOfBirth) {
			_socialType = 0;
			_email = email;
			_password = password;
			_firstName = firstName;
			_lastName = lastName;
			_isFemale = isFemale;
			_zip = zip;
			_dateOfBirth = dateOfBirth;
		}

		public RegistrationListener(int socialType, String email, String firstName, String lastName, boolean isFemale, String zip, String dateOfBirth, String regToken) {
			_socialType = socialType;
			_email = email;
			_password = null;
			_firstName = firstName;
			_lastName = lastName;
			_isFemale = isFemale;
			_zip = zip;
			_dateOfBirth = dateOfBirth;
			_regToken = regToken;
		}

		@Override
		public void onLoadComplete(JSONObject response) {
			// With no token yet, this is the initRegistration reply, whose regToken starts
			// accounts.register.
			if (_regToken == null) {
				try {
					callRegister(response.getString("regToken"));
				} catch (JSONException e) {
					Log.e("GigyaClient", "JSONException getting regToken from accounts.initRegistration: " + e.getMessage());
					onLoadError(-4, null, response);
				}
			} else {
				// A social reply without UID triggers finalizeRegistration with this same
				// listener, and its reply returns here; an email reply goes straight to reading
				// the UID.
				if (!response.has("UID") && _socialType != 0) {
					Uri finalizeRegistration = createBuilder("accounts.finalizeRegistration")
							.appendQueryParameter("regToken", _regToken)
							.build();
					call(finalizeRegistration, this);
				} else {
					if (_loading.isAdded()) {
						_loading.dismissAllowingStateLoss();
					}

					try {
						String uid = response.getString("UID");
						onUserLoggedIn(uid, _email, _password, _socialType);
					} catch (JSONException e) {
						Log.e("GigyaClient", "JSONException getting UID from accounts.register: " + e.getMessage());
						onLoadError(-10, null, response);
					}
				}
			}
		}

		public void finalizeSocialLogin() {
			JSONObject profile = null;
			try {
				profile = buildProfile();
			} catch (JSONException | NumberFormatException e) {
				Log.e("GigyaClient", "Exception building profile: " + e.getMessage(), e);
				// -5 covers a bad birth date or profile; the null profile then stops the request.
				onLoadError(-5, null, null);
			}

			if (profile == null) {
				return;
			}

			Uri updateAccountInfo = createBuilder("accounts.setAccountInfo")
					.appendQueryParameter("regToken", _regToken)
					.appendQueryParameter("profile", profile.toString())
					.build();
			call(updateAccountInfo, this);
		}

		@Override
		public void onLoadError(int errorCode, String errorMsg, JSONObject response) {
			Log.w("GigyaClient", "onLoadError during registration: " + errorCode + " " + errorMsg);
			if (_loading.isAdded()) {
				_loading.dismissAllowingStateLoss();
			}

			String message;
			if (TextUtils.isEmpty(errorMsg)) {
				message = activity.getString(R.string.registration_error_message);
			} else {
				// For 400009 with validation details, each detail message is added on its own
				// line; e.g. "Invalid" with two details gives "Invalid\n- a\n- b". If reading the
				// details fails, the plain message is shown.
				if (errorCode == 400009 && response != null && response.has("validationErrors")) {
					StringBuilder msgB = new StringBuilder(errorMsg);
					try {
						JSONArray errors = response.getJSONArray("validationErrors");
						int numErrors = errors.length();
						for (int i = 0; i < numErrors; i++) {
							msgB.append("\n- ").append(errors.getJSONObject(i).getString("message"));
						}
						message = msgB.toString();
					} catch (JSONException e) {
						message = errorMsg;
					}
				} else {
					message = errorMsg;
				}
			}

			AlertDialogFragment.newInstance(null, message, false).show(activity.getSupportFragmentManager(), "alert");
		}

		public void startRegistration() {
			// The loading dialog stays up across geocoding and the registration requests until a
			// final success or error dismisses it.
			if (!_loading.isAdded()) {
				_loading.show(activity.getSupportFragmentManager(), "gigya loading");
			}

			// The zip is geocoded through the geocoding_url resource; the reply needs status OK
			// and at least one result.
			String geoRequest = Uri.parse(activity.getString(R.string.geocoding_url)).buildUpon()
					.appendQueryParameter("address", _zip)
					.build().toString();

			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
					geoRequest, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							try {
								// A non-OK status gives -7, no results -9, a parse failure -8 and
								// a transport failure -6; with no message, each shows the generic
								// registration error alert.
								if (!"OK".equals(response.getString("status"))) {
									Log.e("GigyaClient", "Error geocoding zip code: "
											+ response.getString("status") + " "
											+ response.optString("error_message", "no message"));
									onLoadError(-7, null, null);
									return;
								}

								JSONArray results = response.getJSONArray("results");
								if (results.length() < 1) {
									Log.e("GigyaClient", "No results geocoding zip code: " + _zip);
									onLoadError(-9, null, null);
									return;
								}

								JSONObject result = results.getJSONObject(0);
								JSONArray addressComponents = result.getJSONArray("address_components");
								int numComponents = addressComponents.length();
								// Scans the first result's components until city, state and
								// country are all set; each component counts only for its first
								// matching type, and a later component of the same type replaces
								// an earlier value.
								for (int i = 0; i < numComponents; i++) {
									if (_city != null && _state != null && _country != null) {
										break;
									}

									JSONObject addressComponent = addressComponents.getJSONObject(i);
									String shortName = addressComponent.getString("short_name");

									JSONArray types = addressComponent.getJSONArray("types");
									int numTypes = types.length();
									for (int j = 0; j < numTypes; j++) {
										String type = types.getString(j);
										if ("locality".equals(type)) {
											_city = shortName;
											break;
										} else if ("administrative_area_level_1".equals(type)) {
											_state = shortName;
											break;
										} else if ("country".equals(type)) {
											_country = shortName;
											break;
										}
									}
								}

								// Email sign-ups get a regToken from initRegistration first;
								// social ones already hold one and update the account directly.
								if (_socialType == 0) {
									Uri initRegistration = createBuilder("accounts.initRegistration").build();
									call(initRegistration, RegistrationListener.this);
								} else {
									finalizeSocialLogin();
								}
							} catch (JSONException e) {
								Log.e("GigyaClient", "JSONException parsing geocoding response: " + e.getMessage(), e);
								onLoadError(-8, null, null);
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("GigyaClient", "Error geocoding zip code: " + error.getMessage(), error);
							onLoadError(-6, null, null);
						}
					}
			);
			jsObjRequest.setTag(GigyaClient.this);
			provider.getRequestQueue().add(jsObjRequest);
		}

		public void callRegister(String regToken) {
			// Stored first so the reply to accounts.register is treated as the final step in
			// onLoadComplete.
			_regToken = regToken;

			JSONObject profile = null;
			try {
				profile = buildProfile();
			} catch (JSONException | NumberFormatException e) {
				Log.e("GigyaClient", "Exception building profile: " + e.getMessage(), e);
				onLoadError(-5, null, null);
			}

			if (profile == null) {
				return;
			}

			Uri register = createBuilder("accounts.register")
					.appendQueryParameter("email", _email)
					.appendQueryParameter("password", _password)
					.appendQueryParameter("regToken", regToken)
					.appendQueryParameter("profile", profile.toString())
					.appendQueryParameter("finalizeRegistration", "true")
					.build();
			call(register, this);
		}

		public JSONObject buildProfile() throws JSONException {
			JSONObject profile = new JSONObject();
			profile.put("firstName", _firstName);
			profile.put("lastName", _lastName);
			// A date such as "1990-4-7" gives birth year 1990, month 4 and day 7; any other number
			// of parts omits the birth fields, and a non-numeric part throws
			// NumberFormatException, which both callers turn into -5.
			String[] dobParts = _dateOfBirth.split("-");
			if (dobParts.length == 3) {
				profile.put("birthYear", Integer.parseInt(dobParts[0]));
				profile.put("birthMonth", Integer.parseInt(dobParts[1]));
				profile.put("birthDay", Integer.parseInt(dobParts[2]));
			}
			// Gender is sent as "f" or "m" from the single flag.
			profile.put("gender", _isFemale ? "f" : "m");
			profile.put("zip", _zip);
			profile.put("city", _city);
			profile.put("state", _state);
			profile.put("country", _country);
			return profile;
		}
	}
}
