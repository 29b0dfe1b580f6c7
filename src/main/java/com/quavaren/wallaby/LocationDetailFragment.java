/*
 * Shows one location's details from two parcelable arguments: the directory settings under
 * "feature" and the entry under "item". It also turns taps on the page into outside actions.
 * onCreateView colours the views from the feature's colours, hides each optional view its tag
 * setting turns off, and keeps the item and the shown address in fields. Clickable views carry
 * their action in the view tag: the phone line holds a "tel:" string, the link button holds the
 * item's link, and the route button holds the item itself. onClick builds a map route for the
 * route button and passes any non-empty String tag to doLink, which picks an intent by the tag's
 * scheme.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.jacobsmedia.view.AlertDialogFragment;

import java.net.URISyntaxException;
import java.util.Locale;

public class LocationDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Item on display; onClick reads its name and location when building a route, so it is only
     * usable once onCreateView has run.
     */
    public LocationItem _locationItem;
    /**
     * Address text as formatted for display, kept as the route destination; it is null when the
     * formatted address is null, and it is set even when the address view is hidden.
     */
    public String _addressString;

    public LocationDetailFragment() {}

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Both arguments are required, so a fragment created without them fails at view creation
        // instead of showing an empty page.
        if (args == null) throw new IllegalArgumentException("Missing data.");
        LocationDirectory feature = args.getParcelable("feature");
        _locationItem = args.getParcelable("item");
        if (feature == null || _locationItem == null) throw new IllegalArgumentException("Missing data.");

        FeatureColors colors = feature._colors;
        @ColorInt int color = colors._foreground;

        // attachToRoot is false because the container only lends layout parameters; the fragment
        // manager attaches the returned view itself.
        @SuppressLint("InflateParams")
        View rootView = inflater.inflate(R.layout.fragment_location_detail, container, false);

        rootView.setBackgroundColor(colors._background);

        XmlTagSettings nameTag = feature._nameTag;
        // The same formatted name fills the large title and, when the name tag allows it, the
        // small name line as well.
        CharSequence nameText = XmlTagSettings.textValue(nameTag, _locationItem._name);
        TextView nameView = rootView.findViewById(R.id.locationDetailName);
        nameView.setTextColor(color);
        nameView.setText(nameText);

        TextView nameSmallView = rootView.findViewById(R.id.nameSmall);
        if (XmlTagSettings.useTag(nameTag, false)) {
            nameSmallView.setTextColor(color);
            nameSmallView.setText(nameText);
        } else {
            nameSmallView.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.topHR).setBackgroundColor(color);

        TextView distanceView = rootView.findViewById(R.id.locationDetailDistance);
        distanceView.setTextColor(color);
        // The divisors treat _distance as metres: 3218.68 becomes 2.0 with miles, and 2500 becomes
        // 2.5 with kilometres, each passed to the matching format string.
        if (feature._isMiles) {
            distanceView.setText(getString(R.string.distance_miles_string,
                    _locationItem._distance / 1609.34f));
        } else {
            distanceView.setText(getString(R.string.distance_km_string,
                    _locationItem._distance / 1000f));
        }

        NetworkImageView imageView = rootView.findViewById(R.id.locationDetailImage);
        XmlTagSettings imageTag = feature._imageTag;
        // The image shows only when its tag allows it and the item has a link; the hosting context
        // must implement VolleyProvider, or the cast below throws ClassCastException.
        if (XmlTagSettings.useTag(imageTag, false) && !TextUtils.isEmpty(_locationItem._imageLink)) {
            imageView.setBackgroundColor(color);
            VolleyProvider volleyProvider = (VolleyProvider) requireContext();
            imageView.setImageUrl(_locationItem._imageLink, volleyProvider.getImageLoader());
        } else {
            imageView.setVisibility(View.GONE);
        }

        XmlTagSettings addressTag = feature._addressTag;
        CharSequence addressText = XmlTagSettings.textValue(addressTag, _locationItem._address);
        _addressString = addressText != null ? addressText.toString() : null;
        TextView addressView = rootView.findViewById(R.id.locationDetailAddress);
        if (XmlTagSettings.useTag(addressTag, false)) {
            addressView.setTextColor(color);
            addressView.setText(addressText);
        } else {
            addressView.setVisibility(View.GONE);
        }

        TextView subtitleView = rootView.findViewById(R.id.locationDetailSubtitle);
        XmlTagSettings subTitleTag = feature._subtitleTag;
        if (XmlTagSettings.useTag(subTitleTag, false)) {
            subtitleView.setTextColor(color);
            subtitleView.setText(XmlTagSettings.textValue(subTitleTag, _locationItem._subtitle));
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        TextView descriptionView = rootView.findViewById(R.id.description);
        XmlTagSettings descriptionTag = feature._descriptionTag;
        if (XmlTagSettings.useTag(descriptionTag, false)) {
            descriptionView.setTextColor(color);
            descriptionView.setText(XmlTagSettings.textValue(descriptionTag, _locationItem._description));
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        TextView phoneView = rootView.findViewById(R.id.locationDetailPhone);
        XmlTagSettings phoneTag = feature._phoneTag;
        // Button colours are ColorStateLists, so the phone text and both buttons can change colour
        // by state; the phone text uses the button background list, not the foreground colour.
        ColorStateList backgroundColorList = colors._buttonBackground;
        if (XmlTagSettings.useTag(phoneTag, false)) {
            CharSequence phoneSequence = XmlTagSettings.textValue(phoneTag, _locationItem._phone);
            phoneView.setTextColor(backgroundColorList);
            phoneView.setText(phoneSequence);
            // The tag becomes the "tel:" URI that onClick hands to doLink's dial branch, built
            // from the displayed text as is.
            phoneView.setTag("tel:" + phoneSequence.toString());
            phoneView.setOnClickListener(this);
        } else {
            phoneView.setVisibility(View.GONE);
        }

        Button linkButton = rootView.findViewById(R.id.link);
        XmlTagSettings linkTag = feature._linkTag;
        ColorStateList textColorList = colors._buttonText;
        if (XmlTagSettings.useTag(linkTag, false)) {
            ViewCompat.setBackgroundTintList(linkButton, backgroundColorList);
            linkButton.setTextColor(textColorList);
            // The link is stored untouched; doLink decides from its scheme whether it opens mail,
            // the dialler, an intent URI or a plain view, and an empty or null link makes the
            // button do nothing.
            linkButton.setTag(_locationItem._link);
            linkButton.setOnClickListener(this);
        } else {
            linkButton.setVisibility(View.GONE);
        }

        // The route button has no tag setting and always shows; its tag is the item rather than a
        // String, so onClick must match it by id before the String check.
        Button mapButton = rootView.findViewById(R.id.route);
        ViewCompat.setBackgroundTintList(mapButton, backgroundColorList);
        mapButton.setTextColor(textColorList);
        mapButton.setTag(_locationItem);
        mapButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.route) {
            String destination;
            // Prefers name plus address, e.g. "Cafe, 1 Main St"; without an address it uses
            // coordinates formatted with Locale.US so the separator is a dot, so 51.5 and -0.12
            // give "51.500000,-0.120000". With neither, daddr is empty.
            if (TextUtils.isEmpty(_addressString)) {
                LatLng latLng = _locationItem._location;
                if (latLng != null) {
                    destination = String.format(Locale.US, "%f,%f", latLng.latitude, latLng.longitude);
                } else {
                    destination = "";
                }
            } else {
                destination = _locationItem._name + ", " + _addressString;
            }
            // appendQueryParameter percent-encodes the destination, so commas and spaces in the
            // address stay inside the daddr value.
            Uri.Builder builder = Uri.parse("http://maps.google.com/").buildUpon();
            builder.appendQueryParameter("daddr", destination);
            Uri uri = builder.build();
            Intent routeIntent = new Intent(Intent.ACTION_VIEW, uri);
            // If no app handles the map URL, an error dialog is shown through the child fragment
            // manager instead of letting the exception crash the app.
            try {
                startActivity(routeIntent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(0, R.string.external_app_error, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else if (v.getTag() instanceof String) {
            String tag = (String) v.getTag();
            if (!TextUtils.isEmpty(tag)) {
                doLink(tag);
            }
        }
    }

    /**
     * Dispatches a URI string by prefix, checked in order: mailto, tel, intent, then anything else
     * as a view intent. When no app is found, the mail and intent branches stay silent and the
     * others show a dialog.
     */
    public final void doLink(String tag) {
        Intent linkIntent;
        if (MailTo.isMailTo(tag)) {
            // Recipient and CC are added only when present, each as a one-element array as
            // EXTRA_EMAIL and EXTRA_CC expect; body and subject are put even when null.
            MailTo mailTo = MailTo.parse(tag);
            Intent email = new Intent(Intent.ACTION_SEND);
            if (mailTo.getTo() != null) {
                email.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
            }
            email.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            email.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            if (mailTo.getCc() != null) {
                email.putExtra(Intent.EXTRA_CC, new String[] { mailTo.getCc() });
            }
            // The rfc822 type asks for apps that handle e-mail messages rather than any app that
            // can share text.
            email.setType("message/rfc822");
            linkIntent = email;
            try {
                startActivity(linkIntent);
            } catch (ActivityNotFoundException e) {
                // No app can send the e-mail; nothing to do
            }
        } else if (tag.startsWith("tel:")) {
            // ACTION_DIAL opens the dialler with the number filled in and places no call, so no
            // call permission is needed; a device with no dialler gets the no-telephony dialog.
            linkIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(tag));
            try {
                startActivity(linkIntent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(0, R.string.device_no_telephony, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else if (tag.startsWith("intent:")) {
            // Parses the intent: URI into a full Intent; a malformed URI throws URISyntaxException
            // and the tap is ignored.
            try {
                Intent intent = Intent.parseUri(tag, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Requiring the browsable category and clearing component and selector mean
                    // the parsed intent can only reach activities that accept browsable links, not
                    // a specific component named inside the URI.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // When no app matches, a browser_fallback_url extra carried in the URI is
                        // sent back through doLink, so it is dispatched by its own scheme like any
                        // other tag.
                        if (intent.hasExtra("browser_fallback_url")) {
                            String fallback = intent.getStringExtra("browser_fallback_url");
                            doLink(fallback);
                        }
                    }
                }
            } catch (URISyntaxException ignored) {}
        } else {
            // Any other string, such as an http or https link, is opened with ACTION_VIEW.
            linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tag));
            try {
                startActivity(linkIntent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(0, R.string.external_app_error, false)
                        .show(getChildFragmentManager(), "alert");
            }
        }
    }
}
