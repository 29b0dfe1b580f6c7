/*
 * Connects a two-page log-in view to the TritonClient that the creator must put in _tritonClient
 * before onCreateView runs, since its feature colours are read there without a null check.
 * newInstance stores the first page to show, and onCreateView styles five buttons and opens that
 * page. onClick sends each button to the client: Facebook log-in, email log-in, or closing. The
 * client points back through _loginFragment, which onDestroy clears.
 */
package com.quavaren.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * The Triton log-in, laid over the host's content: page 0 offers email or Facebook, page 1 logs
 * in with email.
 */
public class TritonLoginFragment extends Fragment implements View.OnClickListener {
	/**
	 * Index of the ViewFlipper child to show first: 0 is the choice page and 1 is the email page.
	 */
	private static final String ARG_START_WITH = "com.quavaren.registration.START_WITH";
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long REMIND_LATER_MS = 24L * 60 * 60 * 1000;

	public TritonClient _tritonClient;
	public ViewFlipper _view;
	public EditText _email;
	public EditText _password;

	public static TritonLoginFragment newInstance(int startWith) {
		Bundle args = new Bundle(1);
		args.putInt(ARG_START_WITH, startWith);
		TritonLoginFragment fragment = new TritonLoginFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		_view = (ViewFlipper) inflater.inflate(R.layout.fragment_triton_login, container, false);
		_email = _view.findViewById(R.id.triton_login_email);
		_password = _view.findViewById(R.id.triton_login_password);
		FeatureColors colors = _tritonClient.feature._colors;
		_view.setBackgroundColor(colors.getBackgroundColor());
		int[] buttons = {R.id.triton_login_show_email, R.id.triton_login_facebook, R.id.triton_login_not_now,
				R.id.triton_login_submit, R.id.triton_login_cancel};
		for (int id : buttons) {
			// Each id is passed with this fragment, and onClick handles exactly these five ids.
			GigyaLoginFragment.styleButton(_view.findViewById(id), colors, this);
		}
		// A start value that is not a child index of the flipper is not checked here.
		_view.setDisplayedChild(requireArguments().getInt(ARG_START_WITH));
		return _view;
	}

	@Override
	public void onClick(View view) {
		TritonClient client = _tritonClient;
		int id = view.getId();
		if (id == R.id.triton_login_show_email) {
			_view.setDisplayedChild(1);
		} else if (id == R.id.triton_login_facebook) {
			client.facebookStartLogin();
		} else if (id == R.id.triton_login_not_now) {
			// If tapped at time T, "RemindMe" holds T + 86,400,000, one day later, before the
			// overlay closes.
			client._sharedPreferences.edit().putLong("RemindMe", System.currentTimeMillis() + REMIND_LATER_MS).apply();
			client.closeLogin();
		} else if (id == R.id.triton_login_cancel) {
			client.closeLogin();
		} else if (id == R.id.triton_login_submit) {
			// The email is trimmed but the password is sent as typed, so its spaces are kept.
			client.login(_email.getText().toString().trim(), _password.getText().toString());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the back reference only while it still names this instance, so a newer fragment
		// that the client registered meanwhile stays in place.
		if (_tritonClient != null && _tritonClient._loginFragment == this) {
			_tritonClient._loginFragment = null;
		}
	}
}
