/*
 * Dialog listener for the location permission rationale that
 * WeatherFragment.continueLocationUpdate shows: positive requests the permissions, negative turns
 * weather off and persists that, neutral dismisses.
 */
package com.quavaren.wallaby;

import android.util.Log;

import com.jacobsmedia.view.AlertDialogFragment;

class PermissionRationaleListener implements AlertDialogFragment.AlertDialogFragmentListener {

    private final WeatherFragment owner;

    PermissionRationaleListener(final WeatherFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAlertDialogPositiveButton() {
        Log.d("WeatherFragment", "continueLocationUpdate confirm rationale");
        // Uses REQUEST_PERMISSION_CODE so the answer reaches
        // WeatherFragment.onRequestPermissionsResult, which resumes the update on any grant.
        owner.requestPermissions(owner._locationPermission, WeatherFragment.REQUEST_PERMISSION_CODE);
    }

    @Override
    public void onAlertDialogNegativeButton() {
        owner.disableWeather();
    }

    @Override
    public void onAlertDialogNeutralButton(AlertDialogFragment dialog) {
        dialog.dismissInternal(false, false);
    }
}
