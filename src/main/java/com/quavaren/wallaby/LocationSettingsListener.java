/*
 * Dialog listener for the location-off prompt that WeatherFragment.enableWeather shows: the
 * positive button opens the system location source settings, the neutral button dismisses the
 * dialog, and the negative button does nothing.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

import com.jacobsmedia.view.AlertDialogFragment;

class LocationSettingsListener implements AlertDialogFragment.AlertDialogFragmentListener {

    private final WeatherFragment owner;

    LocationSettingsListener(final WeatherFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAlertDialogPositiveButton() {
        final Intent intent =
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        try {
            // If no activity handles the settings action, the click is dropped without any
            // feedback.
            owner.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    @Override
    public void onAlertDialogNegativeButton() {
    }

    @Override
    public void onAlertDialogNeutralButton(AlertDialogFragment dialog) {
        dialog.dismissInternal(false, false);
    }
}
