package com.quavaren.registration;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.Registration;

/**
 * A sign-in service's client: its session, its log-in and loyalty screens, the links that carry
 * the user's identity, and the registration prompts that limit plays while signed out.
 */
public abstract class RegistrationClient {

	/** Preferences holding the plays counted while signed out. */
	public static final String PLAY_COUNT_PREFS = "RegistrationPlays";

	public final AppCompatActivity activity;
	public final RegistrationFeatureProvider provider;
	public final Registration feature;

	public RegistrationClient(AppCompatActivity activity, RegistrationFeatureProvider provider, Registration feature) {
		this.activity = activity;
		this.provider = provider;
		this.feature = feature;
	}

	public abstract boolean isLoggedIn();

	public abstract Fragment getLoyaltyFragment();

	/**
	 * Restores the signed-in user and tells the provider, through onSessionStarted, whether to
	 * show the log-in now.
	 */
	public abstract void startSession();

	public abstract void endSession();

	/** Shows the log-in, starting at its first page. */
	public abstract void showWelcome();

	/**
	 * @return true when the back key was used to step back through the log-in pages
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void onUserLevelChanged() {
		provider.onUserLevelChanged();
	}

	/**
	 * @return the link to open, with the user's identity added where the service asks for it
	 */
	public String processWebLink(String link) {
		return link;
	}

	/**
	 * Counts a play made while signed out and gives the prompt due for it: none when signed in or
	 * when that kind of play is not limited; the first prompt for the first play, the middle ones
	 * after it, and from max_count on the last prompt, which stops play until the user signs up.
	 *
	 * @return the prompt to show before playing, or null to play at once
	 */
	public PlayLimitPrompt checkAndIncrementPlay(boolean isPodcast) {
		Registration.LimitSettings limit = isPodcast ? feature.podcastLimitSettings : feature.streamLimitSettings;
		boolean limited = isPodcast ? feature.podcastLimited : feature.streamLimited;
		if (!limited || limit == null || limit.maxCount <= 0 || isLoggedIn()) {
			return null;
		}
		SharedPreferences prefs = activity.getSharedPreferences(PLAY_COUNT_PREFS, 0);
		String key = isPodcast ? "PodcastPlays" : "StreamPlays";
		int plays = prefs.getInt(key, 0) + 1;
		prefs.edit().putInt(key, plays).apply();
		if (plays >= limit.maxCount) {
			return new PlayLimitPrompt(limit.lastText, limit.lastSignUp, limit.lastNo, false);
		} else if (plays == 1) {
			return new PlayLimitPrompt(limit.firstText, limit.firstSignUp, limit.firstSkip, true);
		}
		return new PlayLimitPrompt(limit.middleText, limit.middleSignUp, limit.middleSkip, true);
	}

	/**
	 * A video preroll has ended: sends its confirmation link (with the user's identity, as
	 * processWebLink gives it). The play itself was counted before the preroll.
	 *
	 * @return the prompt to show before the stream goes on, or null for none
	 */
	public PlayLimitPrompt processConfirmationResult(String confirmationLink) {
		StringRequest request = new StringRequest(Request.Method.GET, processWebLink(confirmationLink), response -> { }, error -> { });
		request.setTag(this);
		provider.getRequestQueue().add(request);
		return null;
	}
}
