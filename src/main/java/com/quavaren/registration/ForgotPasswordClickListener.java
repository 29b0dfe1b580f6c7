/*
 * Runs when the reset dialog's positive button is pressed. It checks the typed address and copies
 * it into the log-in page's email field. It then shows the client's shared loading dialog, posts
 * an accounts.resetPassword request through the client, and reports the outcome in an alert. The
 * loading dialog is dismissed on both outcomes of the request.
 */
package com.quavaren.registration;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ProgressDialogFragment;

import org.json.JSONObject;

public final class ForgotPasswordClickListener implements DialogInterface.OnClickListener {
    private final ForgotPasswordDialogFragment dialog;
    private final EditText inputField;
    private final EditText emailField;

    public ForgotPasswordClickListener(ForgotPasswordDialogFragment dialog, EditText inputField, EditText emailField) {
        this.dialog = dialog;
        this.inputField = inputField;
        this.emailField = emailField;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The framework's dialog argument is ignored; the fragment given at construction supplies
        // the client, so both overloads share one path.
        onClick(dialog);
    }

    public void onClick(ForgotPasswordDialogFragment fragment) {
        GigyaClient gigyaClient = fragment.gigyaClient;
        String email = inputField.getText().toString();
        // An address that fails the platform email pattern, including an empty one, sends no
        // request and only shows the invalid-email alert.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            AlertDialogFragment.newInstance(0, R.string.login_invalid_email, false)
                    .show(gigyaClient.activity.getSupportFragmentManager(), "alert");
        } else {
            // Copying before the request means the log-in page holds the address whatever the
            // request's outcome.
            emailField.setText(email);

            ProgressDialogFragment loading = gigyaClient._loading;
            // The check keeps the same fragment from being shown twice while another request
            // already shows it.
            if (!loading.isAdded()) {
                loading.show(gigyaClient.activity.getSupportFragmentManager(), "gigya loading");
            }

            Uri resetPassword = gigyaClient.createBuilder("accounts.resetPassword")
                    .appendQueryParameter("loginID", email)
                    .build();
            gigyaClient.call(resetPassword, new GigyaClient.GigyaResponseListener() {
                @Override
                public void onLoadComplete(JSONObject response) {
                    gigyaClient._loading.dismissAllowingStateLoss();
                    AlertDialogFragment.newInstance(R.string.login_email_sent,
                            R.string.login_email_sent_message,
                            false)
                            .show(gigyaClient.activity.getSupportFragmentManager(), "alert");
                }

                @Override
                public void onLoadError(int errorCode, String errorMsg, JSONObject response) {
                    gigyaClient._loading.dismissAllowingStateLoss();

                    Log.w("GigyaClient", "onLoadError accounts.resetPassword " + errorCode + " " + errorMsg);
                    // A service message is shown as is; an empty or null one falls back to the
                    // no-account text.
                    String message = TextUtils.isEmpty(errorMsg) ? gigyaClient.activity.getString(R.string.login_no_account) : errorMsg;
                    AlertDialogFragment.newInstance(gigyaClient.activity.getString(R.string.login_reset_error),
                            message,
                            false)
                            .show(gigyaClient.activity.getSupportFragmentManager(), "alert");
                }
            });
        }
    }
}
