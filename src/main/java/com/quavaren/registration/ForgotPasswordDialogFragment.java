package com.quavaren.registration;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ForgotPasswordDialogFragment extends DialogFragment {
	public GigyaClient gigyaClient;
	public EditText emailField;

	/** For the framework, which recreates the dialog after a rotation or a process restore. */
	public ForgotPasswordDialogFragment() {
	}

	public ForgotPasswordDialogFragment(GigyaClient client, EditText emailField) {
		gigyaClient = client;
		this.emailField = emailField;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog that the framework recreated takes the host's client and the log-in page's field
		if (gigyaClient == null) {
			gigyaClient = GigyaClient.ofHost(requireContext());
			emailField = ((GigyaLoginFragment) requireParentFragment())._email;
		}
		EditText input = new EditText(gigyaClient.activity);
		// with an id, the recreated dialog keeps what its field held
		input.setId(android.R.id.edit);
		if (!TextUtils.isEmpty(emailField.getText())) {
			input.setText(emailField.getText().toString());
		}

		return new AlertDialog.Builder(gigyaClient.activity)
				.setTitle(R.string.login_reset_password)
				.setMessage(R.string.login_confirm_email)
				.setView(input)
				.setPositiveButton(R.string.login_set_password, new ForgotPasswordClickListener(this, input, emailField))
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> {})
				.create();
	}
}
