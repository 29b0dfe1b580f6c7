/*
 * Gigya account screen that switches between a signed-in set of views and a signed-out set.
 * onCreateView registers the fragment as the client's _loyaltyFragment, applies the feature's
 * colours and text, then calls showLoggedIn with the client's state. Taps start the welcome log-in
 * or a social log-in, sign the user out, or open the terms page. The client can later call
 * showLoggedIn on the registered fragment, and onDestroy clears that registration.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;

/**
 * The Gigya account screen: signed in, the user's name and log-out; signed out, the reason to
 * register, the log-in and the social log-ins. The terms button shows when the feature has one.
 */
public class GigyaLoyaltyFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set by the creator, or taken from the host in onAttach when null.
	 */
	public GigyaClient _gigyaClient;
	public TextView _email;
	public TextView _reasonText;
	/**
	 * Shown only while signed in: the label, the email and the log-out button.
	 */
	public View[] _loggedInViews;
	/**
	 * Shown only while signed out: the log-in button and the three social buttons.
	 */
	public View[] _loggedOutViews;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Re-created by the system (or opened full screen by class name): take the host's client.
		if (_gigyaClient == null) {
			_gigyaClient = GigyaClient.ofHost(context);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_gigya_loyalty, container, false);
		GigyaClient client = _gigyaClient;
		// The shown screen is the one the client updates when the user logs in.
		client._loyaltyFragment = this;
		Registration feature = client.feature;
		FeatureColors colors = feature._colors;
		root.setBackgroundColor(colors.getBackgroundColor());

		_reasonText = root.findViewById(R.id.gigya_loyalty_reason);
		_reasonText.setText(feature._reasonText);
		_email = root.findViewById(R.id.gigya_loyalty_email);
		// A null email shows as empty text.
		_email.setText(client._displayEmail);
		TextView label = root.findViewById(R.id.gigya_loyalty_label);
		for (TextView text : new TextView[]{_reasonText, _email, label}) {
			text.setTextColor(colors.getForegroundColor());
		}

		Button terms = root.findViewById(R.id.gigya_loyalty_terms);
		// The terms button needs both a text and a link; the link is kept in the view's tag for
		// onClick.
		if (!TextUtils.isEmpty(feature._legalButtonText) && !TextUtils.isEmpty(feature._legalButtonLink)) {
			terms.setText(feature._legalButtonText);
			terms.setTag(feature._legalButtonLink);
		} else {
			terms.setVisibility(View.GONE);
		}
		int[] buttons = {R.id.gigya_loyalty_logout, R.id.gigya_loyalty_log_in, R.id.gigya_loyalty_facebook,
				R.id.gigya_loyalty_twitter, R.id.gigya_loyalty_google, R.id.gigya_loyalty_terms};
		for (int id : buttons) {
			GigyaLoginFragment.styleButton(root.findViewById(id), colors, this);
		}
		_loggedInViews = new View[]{label, _email, root.findViewById(R.id.gigya_loyalty_logout)};
		_loggedOutViews = new View[]{root.findViewById(R.id.gigya_loyalty_log_in), root.findViewById(R.id.gigya_loyalty_facebook),
				root.findViewById(R.id.gigya_loyalty_twitter), root.findViewById(R.id.gigya_loyalty_google)};
		// The first state comes from the client; the client may call showLoggedIn again later.
		showLoggedIn(client.isLoggedIn());
		return root;
	}

	public void showLoggedIn(boolean isLoggedIn) {
		for (View view : _loggedInViews) {
			view.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
		}
		for (View view : _loggedOutViews) {
			view.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
		}
		// The reason is hidden while signed in, and also when the feature gave no reason text, so
		// no empty line shows.
		_reasonText.setVisibility(isLoggedIn || _reasonText.length() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		GigyaClient client = _gigyaClient;
		int id = view.getId();
		if (id == R.id.gigya_loyalty_log_in) {
			client.showWelcome();
		} else if (id == R.id.gigya_loyalty_facebook) {
			// Same network codes as the log-in page: Facebook 1, Twitter 2, Google 3.
			client.startSocialLogin(1);
		} else if (id == R.id.gigya_loyalty_twitter) {
			client.startSocialLogin(2);
		} else if (id == R.id.gigya_loyalty_google) {
			client.startSocialLogin(3);
		} else if (id == R.id.gigya_loyalty_logout) {
			if (getActivity() instanceof EventTrackerInterface) {
				((EventTrackerInterface) getActivity()).logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_OUT);
			}
			// The stored user is forgotten too, and the log-in may show again at the next launch.
			client._uid = null;
			// The client's fields and stored values are cleared before the screen updates and
			// before the provider is told, so the change is already in place when they run.
			client._displayEmail = null;
			// RemindMe set to 0 lies before any time, which ends any earlier "not now" wait.
			client._sharedPreferences.edit().putString("UID", "").putString("Email", "").putLong("RemindMe", 0L).apply();
			showLoggedIn(false);
			client.onUserLevelChanged();
		} else if (id == R.id.gigya_loyalty_terms && view.getTag() instanceof String) {
			FeatureColors colors = client.feature._colors;
			client.provider.showWebsite(colors.getForegroundColor(), colors.getBackgroundColor(), (String) view.getTag());
		}
	}

	/**
	 * The social log-in page started here (GigyaClient.startSocialLogin) ends here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked; the client gets every result.
		_gigyaClient.onSocialLoginResult(resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared only while the client still points at this fragment.
		if (_gigyaClient != null && _gigyaClient._loyaltyFragment == this) {
			_gigyaClient._loyaltyFragment = null;
		}
	}
}
