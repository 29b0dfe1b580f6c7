package com.quavaren.registration;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ForgotPasswordDialogFragment extends DialogFragment {
	public final GigyaClient gigyaClient;
	public final EditText emailField;

	public ForgotPasswordDialogFragment(GigyaClient client, EditText emailField) {
		gigyaClient = client;
		this.emailField = emailField;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		EditText input = new EditText(gigyaClient.activity);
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
