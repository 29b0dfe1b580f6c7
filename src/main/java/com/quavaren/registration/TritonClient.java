/*
 * Triton member log-in, by email and password or by a Facebook access token, with the log-in state
 * held in _memberId and its stored copy. callSigned builds a signed POST path, call queues a
 * TritonXmlRequest tagged with this client, TritonXmlHandler collects the answer's elements by tag
 * index, and a TritonLoadHandler either shows the error or calls onMemberLoggedIn.
 * onMemberLoggedIn stores the member, updates the loyalty screen, closes the log-in and tells the
 * provider. showLogin does nothing until startSession or getLoyaltyFragment sets the container id,
 * and only one log-in fragment exists at a time.
 */
package com.quavaren.registration;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ProgressDialogFragment;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triton loyalty programme: members log in with email or Facebook; the member id is kept in the
 * "TritonPrefs" preferences ("" when logged out). Calls are signed with the partner's secret and
 * answered in XML.
 */
public class TritonClient extends RegistrationClient {
	/** UTC, digits only, so it can go into a URL path as it is. */
	public static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	static {
		// Without this the timestamps would use the device's time zone.
		TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/** Element names of the answers, indexed by the tags below. */
	public static final String[] TAG_NAMES = {"AuthToken", "MemberID", "Email", "Error"};
	/**
	 * Indices into TAG_NAMES; TritonXmlHandler stores each element's text under these keys.
	 */
	public static final int TAG_AUTH_TOKEN = 0;
	public static final int TAG_MEMBER_ID = 1;
	public static final int TAG_EMAIL = 2;
	public static final int TAG_ERROR = 3;
	/**
	 * Elements read from an auth-token answer.
	 */
	public static final int[] AUTHTOKEN_TAGS = {TAG_AUTH_TOKEN, TAG_ERROR};
	/**
	 * Elements read from a log-in answer; a missing MemberID means the log-in failed.
	 */
	public static final int[] LOGIN_TAGS = {TAG_MEMBER_ID, TAG_EMAIL, TAG_ERROR};

	/**
	 * Request URLs are this URI's string with the path appended directly.
	 */
	public final Uri _baseUri;
	public final String _secret;
	public final String _siteId;
	public final String _partnerName;
	public final String _siteName;
	public final String _siteUrl;
	public final boolean _shouldShowOnLaunch;
	public final SharedPreferences _sharedPreferences;
	/**
	 * One shared loading dialog: shown by showLoading and closed by dismissLoading or by either
	 * answer handler.
	 */
	public final ProgressDialogFragment _loading;
	public String _memberId;
	public String _displayEmail;
	public boolean _isFromFacebook;
	/**
	 * The latest loyalty screen, updated by onMemberLoggedIn.
	 */
	public TritonLoyaltyFragment _loyaltyFragment;
	/**
	 * Non-null while a log-in fragment is shown; showLogin and onBackPressed rely on this.
	 */
	public TritonLoginFragment _loginFragment;
	/**
	 * 0 until startSession or getLoyaltyFragment sets it; showLogin does nothing while it is 0.
	 */
	public int _loginFragmentContainerId;
	/**
	 * Created on the first Facebook log-in and reused after that.
	 */
	public CallbackManager _callbackManager;

	public TritonClient(AppCompatActivity activity, RegistrationFeatureProvider provider, Registration feature, String secret,
			String siteId, String partnerName, String siteName, String siteUrl, boolean shouldShowOnLaunch) {
		super(activity, provider, feature);
		_baseUri = Uri.parse(activity.getString(R.string.triton_base_url));
		_secret = secret;
		_siteId = siteId;
		_partnerName = partnerName;
		_siteName = siteName;
		_siteUrl = siteUrl;
		_shouldShowOnLaunch = shouldShowOnLaunch;
		_sharedPreferences = activity.getSharedPreferences("TritonPrefs", 0);
		_loading = ProgressDialogFragment.newInstance();
		_loading._isIndeterminate = true;
		_loading.setCancelable();
		// An empty stored id means logged out, so _memberId stays null and the email and Facebook
		// flag are not read.
		String memberId = _sharedPreferences.getString("MemberID", "");
		if (!TextUtils.isEmpty(memberId)) {
			_memberId = memberId;
			_displayEmail = _sharedPreferences.getString("Email", null);
			_isFromFacebook = _sharedPreferences.getBoolean("FromFacebook", false);
		}
	}

	@Override
	public boolean isLoggedIn() {
		// A stored "" never reaches _memberId, so null is the only logged-out value.
		return _memberId != null;
	}

	@Override
	public Fragment getLoyaltyFragment() {
		// Each call makes a new screen and replaces the reference that onMemberLoggedIn updates.
		_loyaltyFragment = new TritonLoyaltyFragment();
		_loyaltyFragment._tritonClient = this;
		// The loyalty screen's onDestroy clears the container; each new screen sets it again.
		_loginFragmentContainerId = R.id.main_content;
		return _loyaltyFragment;
	}

	/**
	 * The log-in shows at launch when the feature asks for it, no member is logged in and the
	 * "not now" time (RemindMe) is before today's noon.
	 */
	@Override
	public void startSession() {
		_loginFragmentContainerId = R.id.main_content;
		// Noon today in the device's zone. For example, a RemindMe of tomorrow at 08:00 is after
		// this noon, so the log-in does not show at launch. A RemindMe of 0 (never set, or
		// cleared) is always earlier.
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 0);
		noon.set(Calendar.MILLISECOND, 0);
		provider.onSessionStarted(_shouldShowOnLaunch && !isLoggedIn()
				&& _sharedPreferences.getLong("RemindMe", 0) < noon.getTimeInMillis());
	}

	@Override
	public void endSession() {
		provider.getRequestQueue().cancelAll(this);
	}

	@Override
	public void showWelcome() {
		showLogin(0);
	}

	void showLogin(int startWith) {
		// Without a container there is nowhere to add the log-in, and a log-in already shown is
		// not stacked.
		if (_loginFragmentContainerId == 0 || _loginFragment != null) {
			return;
		}
		_loginFragment = TritonLoginFragment.newInstance(startWith);
		_loginFragment._tritonClient = this;
		activity.getSupportFragmentManager().beginTransaction()
				.add(_loginFragmentContainerId, _loginFragment)
				.commitAllowingStateLoss();
		provider.loginStarted();
	}

	@Override
	public boolean onBackPressed() {
		// Back closes the whole log-in at once and reports the key as used.
		if (_loginFragment != null) {
			closeLogin();
			return true;
		}
		return false;
	}

	public void closeLogin() {
		if (_loginFragment != null) {
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			transaction.remove(_loginFragment);
			transaction.commitAllowingStateLoss();
			_loginFragment = null;
		}
		// The provider is told even when no log-in fragment was shown.
		provider.loginFinished();
	}

	/**
	 * Logs a member in with email and password (sent in the body, not the URL).
	 */
	public void login(String email, String password) {
		// The values are escaped so that characters such as < in a password cannot break the XML
		// body.
		String body = "<Login><Email>" + escape(email) + "</Email><Password>" + escape(password) + "</Password></Login>";
		// The email is the identity the signature covers.
		callSigned("MemberLogin", email, body, false);
	}

	public void facebookStartLogin() {
		// The callback is registered once and reused by later log-ins through the same manager.
		if (_callbackManager == null) {
			_callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult result) {
					String token = result.getAccessToken().getToken();
					// For Facebook, the access token is the signed identity.
					callSigned("FacebookLogin", token, "<Login><AccessToken>" + escape(token) + "</AccessToken></Login>", true);
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onError(FacebookException error) {
					showError(error.getMessage());
				}
			});
		}
		// Asks for the public profile and email permissions.
		LoginManager.getInstance().logInWithReadPermissions(activity, _callbackManager, Arrays.asList("public_profile", "email"));
	}

	/**
	 * POSTs a log-in to method/siteId/partnerName/sig/timestamp, the signature covering siteId +
	 * who + partnerName + timestamp.
	 */
	private void callSigned(String method, String who, String body, boolean fromFacebook) {
		// Shown first; closed by the response handler or by onErrorResponse.
		showLoading();
		// A 14-digit UTC timestamp; it goes into both the signature and the path, so both carry
		// the same value.
		String timestamp = TIMESTAMP_FORMAT.format(new Date());
		String sig = getToken(_secret, _siteId + who + _partnerName + timestamp);
		// The signature is lower-case hex, so it can go into the path as it is.
		String path = method + "/" + _siteId + "/" + _partnerName + "/" + sig + "/" + timestamp;
		TritonXmlHandler handler = new TritonXmlHandler(LOGIN_TAGS);
		call(Request.Method.POST, path, body, handler, new TritonLoadHandler(this, handler) {
			@Override
			public void onResponse(DefaultHandler response) {
				TritonClient client = get();
				// If the client has been collected, the answer is dropped.
				if (client == null) return;
				client.dismissLoading();
				Hashtable<Integer, String> data = handler.getData();
				String memberId = data.get(TAG_MEMBER_ID);
				// A missing or empty member id counts as a failure, and the answer's Error text is
				// used when present, otherwise the invalid user or password string.
				if (TextUtils.isEmpty(memberId)) {
					client.showError(data.containsKey(TAG_ERROR) ? data.get(TAG_ERROR) : client.activity.getString(R.string.login_invalid_user_pass));
				} else {
					// When the answer has no Email, the identity that was signed is shown and
					// stored in its place.
					client.onMemberLoggedIn(memberId, data.containsKey(TAG_EMAIL) ? data.get(TAG_EMAIL) : who, fromFacebook);
				}
			}
		});
	}

	void onMemberLoggedIn(String memberId, String email, boolean fromFacebook) {
		// Memory and preferences are both set, so isLoggedIn and the next launch agree.
		_memberId = memberId;
		_displayEmail = email;
		_isFromFacebook = fromFacebook;
		_sharedPreferences.edit().putString("MemberID", memberId).putString("Email", email)
				.putBoolean("FromFacebook", fromFacebook).apply();
		// The screen's views exist only after its onCreateView; before that, its own onCreateView
		// reads the fields when it runs.
		if (_loyaltyFragment != null && _loyaltyFragment._email != null) {
			_loyaltyFragment._email.setText(email);
			_loyaltyFragment.showLoggedIn(true);
		}
		// The log-in is closed before the provider hears of the new user level.
		closeLogin();
		onUserLevelChanged();
	}

	/**
	 * Opens the loyalty site, signed in with the one-time token when there is one.
	 */
	public void continueToLoyaltySite(String authToken, String memberId) {
		// A call made earlier may have left the loading dialog showing.
		dismissLoading();
		Uri.Builder site = Uri.parse(_siteUrl).buildUpon();
		// Both values are needed to sign in; otherwise the plain site URL opens.
		if (authToken != null && memberId != null) {
			site.appendQueryParameter("authToken", authToken).appendQueryParameter("memberId", memberId);
		}
		FeatureColors colors = feature._colors;
		provider.showWebsite(colors.getForegroundColor(), colors.getBackgroundColor(), site.build().toString());
	}

	public void call(String path, TritonXmlHandler handler, TritonLoadHandler listener) {
		call(Request.Method.GET, path, null, handler, listener);
	}

	public void call(int method, String path, String body, TritonXmlHandler handler, TritonLoadHandler listener) {
		// The same listener takes both the answer and the error. The tag lets endSession cancel
		// every request of this client.
		TritonXmlRequest request = new TritonXmlRequest(method, _baseUri.toString() + path, body, handler, listener, listener);
		request.setTag(this);
		provider.getRequestQueue().add(request);
	}

	/**
	 * @return the HMAC-SHA256 of data under secret, in lower-case hex
	 */
	public static String getToken(String secret, String data) {
		// Each byte becomes two lower-case hex digits, so the 32-byte HMAC gives 64 characters.
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format(Locale.US, "%02x", b));
			}
			return hex.toString();
		} catch (java.security.GeneralSecurityException e) {
			// Checked security failures are rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String text) {
		// & is replaced first; otherwise the & of the "&lt;" just produced would become
		// "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	void showLoading() {
		// Shown only when not already added, so nested calls do not show it twice.
		if (!_loading.isAdded()) {
			_loading.show(activity.getSupportFragmentManager(), "triton loading");
		}
	}

	void dismissLoading() {
		// Dismissing with state loss allowed avoids an exception when the answer arrives after the
		// activity has saved its state.
		if (_loading.isAdded()) {
			_loading.dismissAllowingStateLoss();
		}
	}

	void showError(String message) {
		// Each error opens a new alert dialog.
		AlertDialogFragment.newInstance(activity.getString(R.string.triton_login_error), message, false)
				.show(activity.getSupportFragmentManager(), "alert");
	}

	/**
	 * Collects the text of the answer's elements named by the given tags.
	 */
	public static class TritonXmlHandler extends DefaultHandler {
		/**
		 * Only elements whose names match these indices are kept.
		 */
		private final int[] _tags;
		private final Hashtable<Integer, String> _data = new Hashtable<>();
		private final StringBuilder _text = new StringBuilder();

		public TritonXmlHandler(int[] tags) {
			_tags = tags;
		}

		public Hashtable<Integer, String> getData() {
			return _data;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Text is gathered since the last start or end tag, so a leaf element's value is
			// exactly its own characters.
			_text.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// SAX may deliver one element's text in several pieces, so the pieces are appended.
			_text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// A parser that is not namespace-aware gives an empty local name, so the qualified
			// name is used instead.
			String name = TextUtils.isEmpty(localName) ? qName : localName;
			for (int tag : _tags) {
				if (TAG_NAMES[tag].equals(name)) {
					// A later element with the same name overwrites the earlier value; values are
					// trimmed.
					_data.put(tag, _text.toString().trim());
				}
			}
			_text.setLength(0);
		}
	}

	/**
	 * The answer to a call, for a client that may be gone by then. A failed call closes the
	 * loading dialog and shows the error.
	 */
	public abstract static class TritonLoadHandler implements Response.Listener<DefaultHandler>, Response.ErrorListener {
		/**
		 * A weak reference keeps a pending request from holding the client, and with it the
		 * activity, in memory.
		 */
		private final WeakReference<TritonClient> _client;
		public final TritonXmlHandler _handler;

		public TritonLoadHandler(TritonClient client, TritonXmlHandler handler) {
			_client = new WeakReference<>(client);
			_handler = handler;
		}

		public TritonClient get() {
			return _client.get();
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// The failure is logged, then the user sees a generic message rather than the error
			// itself.
			Log.w("TritonClient", "Triton call failed: " + error);
			TritonClient client = get();
			if (client != null) {
				client.dismissLoading();
				client.showError(client.activity.getString(R.string.registration_error_message));
			}
		}
	}
}
