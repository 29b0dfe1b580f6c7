package com.quavaren.registration;

import com.quavaren.volley.VolleyProvider;

/**
 * The host of a RegistrationClient: told when log-in starts and ends, when the session starts or
 * fails and when the user's level changes.
 */
public interface RegistrationFeatureProvider extends VolleyProvider {
	void loginStarted();

	void loginFinished();

	void onSessionStarted(boolean success);

	void onSessionError(String error);

	void onUserLevelChanged();

	void showWebsite(int foregroundColor, int backgroundColor, String url);
}
