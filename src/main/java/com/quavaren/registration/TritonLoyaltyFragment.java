/*
 * Shows a loyalty-program screen that switches between a logged-out set of views (email and
 * Facebook log-in buttons) and a logged-in set (member label, email field, continue and log-out
 * buttons, plus an optional legal-terms button), and routes each button tap to the shared
 * TritonClient. The client must be assigned to _tritonClient before the view is created, because
 * onCreateView reads the site name, email, colors and legal text from it. Without a client the
 * screen falls back to defaults and hides the terms button. Logging in, logging out and continuing
 * all change state held on the client, and onDestroy clears the client's reference back to this
 * fragment.
 */
package com.quavaren.registration;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.login.LoginManager;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.jacobsmedia.view.ProgressDialogFragment;

import org.xml.sax.helpers.DefaultHandler;

import java.util.Date;
import java.util.Hashtable;

public class TritonLoyaltyFragment extends Fragment implements View.OnClickListener {

    /**
     * Assigned by the caller after construction rather than through arguments; onCreateView and
     * onDestroy check it for null, and onClick expects it to be set.
     */
    public TritonClient _tritonClient;
    public EventTrackerInterface _eventTracker;

    public EditText _email;
    public TextView _reasonText;
    /**
     * Two slots filled in onCreateView: the email log-in button, then the Facebook log-in button.
     */
    public final View[] _loggedOutViews = new View[2];
    /**
     * Sized 4 or 5 in onCreateView depending on whether the legal-terms button is shown, so
     * showLoggedIn can only run after the view has been created.
     */
    public View[] _loggedInViews;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement EventTrackerInterface, or this cast throws
        // ClassCastException on attach.
        _eventTracker = (EventTrackerInterface) context;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.triton_loyalty_log_in_email) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            TritonClient tritonClient = _tritonClient;
            // The login fragment is added only when the client has a container id for it and none
            // is already showing, so repeated taps don't stack duplicate login fragments.
            if (tritonClient._loginFragmentContainerId != 0 && tritonClient._loginFragment == null) {
                tritonClient._loginFragment = TritonLoginFragment.newInstance(1);
                tritonClient._loginFragment._tritonClient = tritonClient;
                FragmentManager fragmentManager = tritonClient.activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(tritonClient._loginFragmentContainerId, tritonClient._loginFragment);
                fragmentTransaction.commit();
                tritonClient.provider.loginStarted();
            }
        } else if (id == R.id.triton_loyalty_log_in_facebook) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            _tritonClient.facebookStartLogin();

        } else if (id == R.id.triton_loyalty_logout) {
            TritonClient tritonClient = _tritonClient;
            tritonClient._memberId = null;
            // Logging out overwrites the stored member id with an empty string and resets RemindMe
            // to 0 rather than removing the keys.
            tritonClient._sharedPreferences.edit().putString("MemberID", "")
                    .putLong("RemindMe", 0L).apply();
            if (tritonClient._loyaltyFragment != null) {
                tritonClient._loyaltyFragment.showLoggedIn(false);
            }
            // The Facebook session is closed only when the login came through Facebook, and the
            // flag is cleared so a later logout won't repeat it.
            if (tritonClient._isFromFacebook) {
                tritonClient._isFromFacebook = false;
                LoginManager.getInstance().logOut();
            }
            tritonClient.onUserLevelChanged();

        } else if (id == R.id.triton_loyalty_continue) {
            String memberId = _tritonClient._memberId;
            // With no member id, the loyalty site is opened with neither a token nor a member id.
            if (memberId == null) {
                _tritonClient.continueToLoyaltySite(null, null);

            } else {
                // Get one-time token and go to loyalty site
                TritonClient tritonClient = _tritonClient;

                ProgressDialogFragment loading = tritonClient._loading;
                // Showing a dialog fragment that is already added throws, so a second tap while
                // loading must not show it again.
                if (!loading.isAdded()) {
                    loading.show(tritonClient.activity.getSupportFragmentManager(), "triton loading");
                }

                String timestamp = TritonClient.TIMESTAMP_FORMAT.format(new Date());
                // The signature covers site id, member id, partner name and timestamp joined in
                // that order, and the same values then appear as path segments beside it. For
                // example, site 12, member 345, partner p and timestamp T sign the string
                // "12345pT".
                String sig = TritonClient.getToken(tritonClient._secret,
                        tritonClient._siteId + memberId + tritonClient._partnerName + timestamp);
                String path = "GetSFLoginAuthToken/" + tritonClient._siteId + "/" + memberId + "/" +
                        tritonClient._partnerName + "/" + sig + "/" + timestamp;
                TritonClient.TritonXmlHandler handler = new TritonClient.TritonXmlHandler(TritonClient.AUTHTOKEN_TAGS);
                tritonClient.call(path, handler,
                        new TritonClient.TritonLoadHandler(tritonClient, handler) {
                            @Override
                            public void onResponse(DefaultHandler handler) {
                                // get() can return null, in which case the response is ignored and
                                // the loyalty site is not opened.
                                TritonClient tritonClient = get();
                                if (tritonClient == null) return;

                                String authToken = null;
                                if (handler instanceof TritonClient.TritonXmlHandler) {
                                    Hashtable<Integer, String> data =
                                            ((TritonClient.TritonXmlHandler) handler).getData();
                                    // The token is the value stored under the first auth-token
                                    // tag; if it is absent, authToken stays null and
                                    // continueToLoyaltySite still runs.
                                    authToken = data.get(TritonClient.AUTHTOKEN_TAGS[0]);
                                }
                                // The member id is read from the client when the response arrives,
                                // not the value captured when the request was signed.
                                tritonClient.continueToLoyaltySite(authToken, tritonClient._memberId);
                            }
                        });
            }

        } else if (id == R.id.triton_loyalty_terms) {
            // The link travels in the button's tag, which onCreateView sets only when both the
            // legal text and the link are non-empty.
            if (view.getTag() instanceof String) {
                TritonClient tritonClient = _tritonClient;
                String legalButtonLink = (String) view.getTag();
                FeatureColors colors = tritonClient.feature._colors;
                tritonClient.provider.showWebsite(colors._foreground,
                        colors._background, legalButtonLink);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_triton_loyalty, container, false);
        // The listener sits on the root view, so v is the root and the event is consumed only if
        // that root is an EditText.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return v instanceof EditText;
            }
        });

        TritonClient tritonClient = _tritonClient;
        String siteName = null;
        String email = null;
        FeatureColors colors = null;
        String reasonText = null;
        Button legalButton = null;
        // Without a client every value stays null: no text overrides, no colors, the terms button
        // is hidden, and the screen starts logged out.
        if (tritonClient != null) {
            siteName = tritonClient._siteName;
            email = tritonClient._displayEmail;
            Registration feature = tritonClient.feature;
            colors = feature._colors;
            String legalText = feature._legalButtonText;
            String legalButtonLink = feature._legalButtonLink;
            if (!TextUtils.isEmpty(legalText) && !TextUtils.isEmpty(legalButtonLink)) {
                legalButton = rootView.findViewById(R.id.triton_loyalty_terms);
                legalButton.setText(legalText);
                legalButton.setTag(legalButtonLink);
            } else {
                rootView.findViewById(R.id.triton_loyalty_terms).setVisibility(View.GONE);
            }

            reasonText = feature._reasonText;
        } else {
            rootView.findViewById(R.id.triton_loyalty_terms).setVisibility(View.GONE);
        }

        TextView siteNameText = rootView.findViewById(R.id.triton_loyalty_site_name);
        if (!TextUtils.isEmpty(siteName)) {
            siteNameText.setText(siteName);
        }
        _reasonText = rootView.findViewById(R.id.triton_loyalty_reason);
        TextView label = rootView.findViewById(R.id.triton_loyalty_member_label);
        _email = rootView.findViewById(R.id.triton_loyalty_member_id);
        if (!TextUtils.isEmpty(email)) {
            _email.setText(email);
        }
        Button continueButton = rootView.findViewById(R.id.triton_loyalty_continue);
        // A null site name is formatted as an empty string in the continue button label.
        continueButton.setText(getString(R.string.loyalty_member_with_site, siteName == null ? "" : siteName));

        // Setting up view visibility
        if (legalButton != null) {
            // The array length follows whether the terms button exists, so showLoggedIn toggles it
            // with the other logged-in views only when it is shown; otherwise it stays GONE.
            _loggedInViews = new View[5];
        } else {
            _loggedInViews = new View[4];
        }
        _loggedInViews[0] = label;
        _loggedInViews[1] = _email;
        _loggedInViews[2] = continueButton;
        _loggedInViews[3] = rootView.findViewById(R.id.triton_loyalty_logout);
        if (legalButton != null) {
            _loggedInViews[4] = legalButton;
        }
        _loggedOutViews[0] = rootView.findViewById(R.id.triton_loyalty_log_in_email);
        _loggedOutViews[1] = rootView.findViewById(R.id.triton_loyalty_log_in_facebook);

        // A null reason hides the text here; afterwards showLoggedIn hides it when logged in and
        // shows it when logged out only if it has text.
        if (reasonText == null) {
            _reasonText.setVisibility(View.GONE);
        } else {
            _reasonText.setText(reasonText);
        }

        // Apply style
        if (colors != null) {
            rootView.setBackgroundColor(colors._background);
        }

        TextView[] texts = {siteNameText, _reasonText, label, _email};
        // All four text views take the foreground color, with hints in a color derived from it.
        if (colors != null) {
            int foreground = colors._foreground;
            int highlight = FeatureColors.createHintColor(foreground);

            for (TextView text : texts) {
                text.setTextColor(foreground);
                text.setHintTextColor(highlight);
            }
        }

        // Both branches pass the same buttons except the terms button, so it gets colors and the
        // click listener only when shown. The casts require the log-out and both log-in views to
        // be Buttons in the layout.
        if (legalButton != null) {
            applyColors(colors, this, continueButton, legalButton,
                    (Button)_loggedInViews[3], (Button)_loggedOutViews[0], (Button)_loggedOutViews[1]);
        } else {
            applyColors(colors, this, continueButton,
                    (Button)_loggedInViews[3], (Button)_loggedOutViews[0], (Button)_loggedOutViews[1]);
        }

        // The initial state comes from the client; with no client the screen starts logged out.
        boolean isLoggedIn = tritonClient != null && tritonClient.isLoggedIn();
        showLoggedIn(isLoggedIn);

        return rootView;
    }

    /**
     * Every button gets this fragment as its click listener whether or not colors exist; colors
     * only add the button text color and a background, with a separate
     * getButtonBackgroundDrawable() call for each button.
     */
    public static void applyColors(@Nullable FeatureColors colors, TritonLoyaltyFragment fragment, Button ... buttons) {
        if (colors == null) {
            for (Button button : buttons) {
                button.setOnClickListener(fragment);
            }

        } else {
            for (Button button : buttons) {
                button.setTextColor(colors._buttonText);
                button.setBackground(colors.getButtonBackgroundDrawable());
                button.setOnClickListener(fragment);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TritonClient tritonClient = _tritonClient;
        // Detaches only if the client still points at this instance, so a newer fragment that
        // replaced it stays registered. Zeroing the container id also stops the email log-in path
        // from adding a login fragment.
        if (tritonClient != null && tritonClient._loyaltyFragment == this) {
            tritonClient._loyaltyFragment = null;
            tritonClient._loginFragmentContainerId = 0;
        }
    }

    /**
     * Swaps the two view groups. The reason text is always hidden when logged in, and when logged
     * out it is shown only if it contains text.
     */
    public void showLoggedIn(boolean isLoggedIn) {
        if (isLoggedIn) {
            for (View view : _loggedInViews) {
                view.setVisibility(View.VISIBLE);
            }
            for (View view : _loggedOutViews) {
                view.setVisibility(View.GONE);
            }
            _reasonText.setVisibility(View.GONE);

        } else {
            for (View view : _loggedInViews) {
                view.setVisibility(View.GONE);
            }
            for (View view : _loggedOutViews) {
                view.setVisibility(View.VISIBLE);
            }
            if (_reasonText.length() > 0) {
                _reasonText.setVisibility(View.VISIBLE);
            }
        }
    }
}
