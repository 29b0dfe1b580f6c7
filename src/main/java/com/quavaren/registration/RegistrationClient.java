package com.quavaren.registration;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.Registration;

/**
 * A sign-in service's client: its session, its log-in and loyalty screens, and the links that
 * carry the user's identity.
 */
public abstract class RegistrationClient {

	public final AppCompatActivity activity;
	public final RegistrationFeatureProvider provider;
	public final Registration feature;

	public RegistrationClient(AppCompatActivity activity, RegistrationFeatureProvider provider, Registration feature) {
		this.activity = activity;
		this.provider = provider;
		this.feature = feature;
	}

	public abstract Fragment getLoyaltyFragment();

	/**
	 * @return the link to open, with the user's identity added where the service asks for it
	 */
	public String processWebLink(String link) {
		return link;
	}

	/**
	 * Counts a play against the user's play limit.
	 *
	 * @return the prompt to show first, or null to play at once (a client without a play limit)
	 */
	public PlayLimitPrompt checkAndIncrementPlay(boolean isOnDemand) {
		return null;
	}

	/**
	 * @return the prompt that a preroll's confirmation answer calls for, or null for none
	 */
	public PlayLimitPrompt processConfirmationResult(String confirmationLink) {
		return null;
	}
}
