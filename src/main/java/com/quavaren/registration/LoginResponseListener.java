/*
 * Handles the reply to an accounts.login request for an email and password sign-in. A reply with a
 * UID logs the user in through the client with login type 0. Any failure dismisses the shared
 * loading dialog and shows an alert.
 */
package com.quavaren.registration;

import android.text.TextUtils;
import android.util.Log;

import com.jacobsmedia.view.AlertDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

class LoginResponseListener extends GigyaClient.GigyaResponseListener {
    private final GigyaClient gigyaClient;
    private final String email;
    private final String password;

    public LoginResponseListener(GigyaClient client, String email, String password) {
        super();
        this.gigyaClient = client;
        this.email = email;
        this.password = password;
    }

    @Override
    public void onLoadComplete(JSONObject response) {
        gigyaClient._loading.dismissAllowingStateLoss();

        try {
            String uid = response.getString("UID");
            gigyaClient.onUserLoggedIn(uid, email, password, 0);
        } catch (JSONException e) {
            Log.e("GigyaClient", "JSONException parsing response for accounts.login: " + e.getMessage());
            // -3 marks a success reply without UID; its null message leads to the invalid user or
            // password text.
            onLoadError(-3, null, null);
        }
    }

    @Override
    public void onLoadError(int errorCode, String errorMsg, JSONObject response) {
        Log.w("GigyaClient", "onLoadError accounts.login " + errorCode + " " + errorMsg);
        gigyaClient._loading.dismissAllowingStateLoss();
        // A service message is shown as is; an empty or null one falls back to the invalid user or
        // password text.
        AlertDialogFragment.newInstance(null,
                        TextUtils.isEmpty(errorMsg) ? gigyaClient.activity.getString(R.string.login_invalid_user_pass) : errorMsg,
                        false)
                .show(gigyaClient.activity.getSupportFragmentManager(), "alert");
    }
}
