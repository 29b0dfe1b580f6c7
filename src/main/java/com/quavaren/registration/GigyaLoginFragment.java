/*
 * Gigya log-in screen shown as four pages of a ViewFlipper: ways in, email log-in, email sign-up
 * and social sign-up completion. The fragment gets its GigyaClient either before it is attached or
 * from the host in onAttach, then registers itself as the client's _loginFragment so the client
 * can drive and close it. Button taps go through onClick, which either flips pages or hands the
 * form values to the client (an accounts.login call, a RegistrationListener, a social log-in, or
 * the forgot-password dialog). Social log-in results come back through onActivityResult to the
 * client, and onDestroy unhooks the fragment from the client.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.feature.FeatureColors;

/**
 * The Gigya log-in, laid over the host's content: page 0 offers the ways in, page 1 logs in with
 * email (with the forgotten-password dialog), page 2 signs up with email and page 3 completes a
 * social sign-up that Gigya left pending.
 */
public class GigyaLoginFragment extends Fragment implements View.OnClickListener {
	/**
	 * Argument holding the index of the page to open with, from 0 to 3; a missing argument opens
	 * page 0.
	 */
	public static final String ARG_START_WITH = "com.quavaren.registration.START_WITH";
	/**
	 * Argument keys for a pending social registration, in the same order as the values in
	 * newSocialRegistrationInstance and the reads in onCreateView; index 0 is the registration
	 * token.
	 */
	private static final String[] SOCIAL_KEYS = {"com.quavaren.registration.REG_TOKEN", "com.quavaren.registration.EMAIL",
			"com.quavaren.registration.FIRST_NAME", "com.quavaren.registration.LAST_NAME", "com.quavaren.registration.GENDER",
			"com.quavaren.registration.ZIP", "com.quavaren.registration.DATE_OF_BIRTH"};
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, added to the current time when
	 * the user taps "not now".
	 */
	private static final long REMIND_LATER_MS = 24L * 60 * 60 * 1000;

	/**
	 * May be set by the creator before attach; if still null, onAttach takes the host's client.
	 */
	public GigyaClient _gigyaClient;
	public ViewFlipper _view;
	/**
	 * Page shown when the view was created, read from ARG_START_WITH.
	 */
	public int _initialFlip;
	/**
	 * Token of the pending social registration, kept until the social sign-up form is submitted.
	 */
	public String _regToken;
	public EditText _email;
	public EditText _password;
	public View _signUpForm;
	public View _socialSignUpForm;

	/**
	 * A log-in that opens on page 3, the social sign-up filled with what Gigya knows of the user.
	 */
	public static GigyaLoginFragment newSocialRegistrationInstance(String regToken, String email, String firstName,
			String lastName, String gender, String zip, String dateOfBirth) {
		// Capacity 8 covers the seven social values plus the start page.
		Bundle args = new Bundle(8);
		args.putInt(ARG_START_WITH, 3);
		String[] values = {regToken, email, firstName, lastName, gender, zip, dateOfBirth};
		// Each value is stored under the key at the same index; a null value is still stored, so
		// its key is present.
		for (int i = 0; i < SOCIAL_KEYS.length; i++) {
			args.putString(SOCIAL_KEYS[i], values[i]);
		}
		GigyaLoginFragment fragment = new GigyaLoginFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// A fragment made by newSocialRegistrationInstance is given no client: take the host's.
		if (_gigyaClient == null) {
			_gigyaClient = GigyaClient.ofHost(context);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The flipper's children 0 to 3 are the pages that setDisplayedChild selects throughout
		// this class.
		_view = (ViewFlipper) inflater.inflate(R.layout.fragment_gigya_login, container, false);
		// The shown page is the one the client steps through and closes (a restored page too).
		_gigyaClient._loginFragment = this;
		_email = _view.findViewById(R.id.gigya_login_email);
		_password = _view.findViewById(R.id.gigya_login_password);
		_signUpForm = _view.findViewById(R.id.gigya_login_sign_up);
		_socialSignUpForm = _view.findViewById(R.id.gigya_login_social_sign_up);
		// The social sign-up form reuses the profile layout, but the social RegistrationListener
		// takes no password, so that field is hidden.
		_socialSignUpForm.findViewById(R.id.profile_password).setVisibility(View.GONE);

		FeatureColors colors = _gigyaClient.feature._colors;
		_view.setBackgroundColor(colors.getBackgroundColor());
		TextView reason = _view.findViewById(R.id.gigya_login_reason);
		reason.setText(_gigyaClient.feature._reasonText);
		reason.setTextColor(colors.getForegroundColor());
		// Every button on the page flipper is styled and routed to onClick; the two forms' sign-up
		// buttons share one id, so they are styled separately below.
		int[] buttons = {R.id.gigya_login_show_email, R.id.gigya_login_facebook, R.id.gigya_login_twitter,
				R.id.gigya_login_google, R.id.gigya_login_not_now, R.id.gigya_login_submit, R.id.gigya_login_forgot,
				R.id.gigya_login_create};
		for (int id : buttons) {
			styleButton(_view.findViewById(id), colors, this);
		}
		styleButton(_signUpForm.findViewById(R.id.profile_sign_up), colors, this);
		styleButton(_socialSignUpForm.findViewById(R.id.profile_sign_up), colors, this);

		Bundle args = getArguments();
		// Without arguments the fragment opens on page 0.
		_initialFlip = args != null ? args.getInt(ARG_START_WITH, 0) : 0;
		_view.setDisplayedChild(_initialFlip);
		// Only newSocialRegistrationInstance puts the token key, so only such fragments get the
		// form filled and page 3 forced.
		if (args != null && args.containsKey(SOCIAL_KEYS[0])) {
			showSocialSignup(args.getString(SOCIAL_KEYS[0]), args.getString(SOCIAL_KEYS[1]), args.getString(SOCIAL_KEYS[2]),
					args.getString(SOCIAL_KEYS[3]), args.getString(SOCIAL_KEYS[4]), args.getString(SOCIAL_KEYS[5]),
					args.getString(SOCIAL_KEYS[6]));
		}
		return _view;
	}

	/**
	 * Text colour and background are replaced only when the feature sets them; otherwise the
	 * layout's own look stays. The loyalty screen uses this too.
	 */
	static void styleButton(Button button, FeatureColors colors, View.OnClickListener listener) {
		if (colors._buttonText != null) {
			button.setTextColor(colors._buttonText);
		}
		if (colors.getButtonBackgroundDrawable() != null) {
			button.setBackground(colors.getButtonBackgroundDrawable());
		}
		button.setOnClickListener(listener);
	}

	/**
	 * Page 3, filled with the profile of the pending social registration.
	 */
	public void showSocialSignup(String regToken, String email, String firstName, String lastName, String gender,
			String zip, String dateOfBirth) {
		// Kept for the social submit in onClick.
		_regToken = regToken;
		// Any gender other than "f", null included, checks the male button.
		View form = _socialSignUpForm;
		((TextView) form.findViewById(R.id.profile_email)).setText(email);
		((TextView) form.findViewById(R.id.profile_first_name)).setText(firstName);
		((TextView) form.findViewById(R.id.profile_last_name)).setText(lastName);
		((RadioButton) form.findViewById("f".equals(gender) ? R.id.profile_female : R.id.profile_male)).setChecked(true);
		((TextView) form.findViewById(R.id.profile_zip)).setText(zip);
		((TextView) form.findViewById(R.id.profile_birth_date)).setText(dateOfBirth);
		// Page 3 is shown whatever page the arguments asked for.
		_view.setDisplayedChild(3);
	}

	@Override
	public void onClick(View view) {
		GigyaClient client = _gigyaClient;
		int id = view.getId();
		if (id == R.id.gigya_login_show_email) {
			_view.setDisplayedChild(1);
		} else if (id == R.id.gigya_login_create) {
			_view.setDisplayedChild(2);
		} else if (id == R.id.gigya_login_facebook || id == R.id.gigya_login_twitter || id == R.id.gigya_login_google) {
			client.startSocialLogin(id == R.id.gigya_login_facebook ? 1 : id == R.id.gigya_login_twitter ? 2 : 3);
		} else if (id == R.id.gigya_login_not_now) {
			// The client's preferences get RemindMe set to now plus REMIND_LATER_MS, and then the
			// log-in is closed.
			client._sharedPreferences.edit().putLong("RemindMe", System.currentTimeMillis() + REMIND_LATER_MS).apply();
			client.closeLogin();
		} else if (id == R.id.gigya_login_forgot) {
			logEvent(EventTrackerInterface.EventType.REGISTRATION_FORGOT_PASSWORD);
			new ForgotPasswordDialogFragment(client, _email).show(getChildFragmentManager(), "forgot password");
		} else if (id == R.id.gigya_login_submit) {
			logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
			// The email is trimmed, but the password is taken exactly as typed.
			String email = _email.getText().toString().trim();
			String password = _password.getText().toString();
			// The loading dialog is shown before the call; LoginResponseListener receives the
			// answer.
			showLoading(client);
			client.call(client.createBuilder("accounts.login")
					.appendQueryParameter("loginID", email)
					.appendQueryParameter("password", password)
					.build(), new LoginResponseListener(client, email, password));
		} else if (view.getParent() == _signUpForm) {
			// Both forms' sign-up buttons have the id profile_sign_up, so the button's direct
			// parent tells which form was submitted. The email form sends its password.
			logEvent(EventTrackerInterface.EventType.REGISTRATION_SIGN_UP_EMAIL);
			View f = _signUpForm;
			client.new RegistrationListener(text(f, R.id.profile_email), text(f, R.id.profile_password),
					text(f, R.id.profile_first_name), text(f, R.id.profile_last_name), isFemale(f), text(f, R.id.profile_zip),
					text(f, R.id.profile_birth_date)).startRegistration();
		} else if (view.getParent() == _socialSignUpForm) {
			// The social form sends the client's _socialType and the stored _regToken instead of a
			// password.
			View f = _socialSignUpForm;
			client.new RegistrationListener(client._socialType, text(f, R.id.profile_email), text(f, R.id.profile_first_name),
					text(f, R.id.profile_last_name), isFemale(f), text(f, R.id.profile_zip), text(f, R.id.profile_birth_date),
					_regToken).startRegistration();
		}
	}

	/**
	 * Field values are trimmed before they are sent.
	 */
	private static String text(View form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString().trim();
	}

	private static boolean isFemale(View form) {
		return ((RadioButton) form.findViewById(R.id.profile_female)).isChecked();
	}

	private void showLoading(GigyaClient client) {
		// The dialog belongs to the client and is shown only when not already added, so repeated
		// taps do not show it twice.
		if (!client._loading.isAdded()) {
			client._loading.show(client.activity.getSupportFragmentManager(), "gigya loading");
		}
	}

	private void logEvent(EventTrackerInterface.EventType type) {
		// Events are logged only when the host activity implements EventTrackerInterface;
		// otherwise nothing is logged.
		if (getActivity() instanceof EventTrackerInterface) {
			((EventTrackerInterface) getActivity()).logEvent(type);
		}
	}

	/**
	 * The social log-in page started here (GigyaClient.startSocialLogin) ends here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked; every result is passed to the client.
		_gigyaClient.onSocialLoginResult(resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The client's reference is cleared only while it still points at this fragment, so
		// destroying an older fragment cannot unhook a newer one.
		if (_gigyaClient != null && _gigyaClient._loginFragment == this) {
			_gigyaClient._loginFragment = null;
		}
	}
}
