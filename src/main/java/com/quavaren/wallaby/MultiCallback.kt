/*
 * Implements four callback interfaces, each of which casts the stored target to the owner type it
 * expects. onActivityResult and onComplete ignore classId. onListItemSelected and
 * onApplyWindowInsets choose their owner by classId, and every value not singled out falls to the
 * else branch. A classId paired with the wrong target type fails with ClassCastException only when
 * the callback fires, so whoever creates the object must match the two.
 */
package com.quavaren.wallaby

import android.content.IntentSender
import android.util.Log
import android.view.View

import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.quavaren.wallaby.feature.AppSettingsCommon
import com.quavaren.wallaby.util.ActionBarConfigurator
import com.jacobsmedia.view.ListDialogFragment

// Shared callback; classId selects which owner and behaviour are used.
class MultiCallback(private val classId: Int, private val target: Any) : ActivityResultCallback<Boolean>, ListDialogFragment.ListDialogFragmentListener, OnApplyWindowInsetsListener, OnCompleteListener<LocationSettingsResponse> {
    override fun onActivityResult(result: Boolean) {
        // Only an AppSettingsCommonFragment target works here, whatever the classId.
        val fragment = target as AppSettingsCommonFragment
        val type = AppSettingsCommon.SettingType.PUSH_NOTIFICATIONS
        // True stores "on" for the push setting. False turns push messaging off through feature
        // support and removes the entry. The adapter is refreshed in both cases.
        if (result) {
            fragment._settingValues.put(type, "on")
        } else {
            fragment._featureSupport.setPushMessagingEnabled(false)
            fragment._settingValues.remove(type)
        }
        fragment._adapter.notifyDataSetChanged()
    }

    override fun onListItemSelected(dialog: ListDialogFragment, position: Int) {
        when (classId) {
            // classId 3 posts through the Facebook fragment, and every other value posts through
            // the Twitter fragment. The list position indexes that feature's handles, so the
            // dialog's rows must follow the same order.
            3 -> {
                val facebookPostListFragment = target as FacebookPostListFragment
                facebookPostListFragment.doPost(facebookPostListFragment._feature._handles.get(position))
            }
            else -> {
                val twitterPostListFragment = target as TwitterPostListFragment
                twitterPostListFragment.doPost(twitterPostListFragment._feature._handles.get(position))
            }
        }
    }

    override fun onApplyWindowInsets(
        v: View,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
        return when (classId) {
            // classId 0 configures the AudioFeedActivity toolbar, and any other value configures
            // the FragmentContainerActivity toolbar. Both branches return the insets unconsumed.
            0 -> {
                val audioFeedActivity = target as AudioFeedActivity
                val barInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                if (audioFeedActivity._appConfig != null) {
                    ActionBarConfigurator.configureToolbar(audioFeedActivity, audioFeedActivity._toolbar, barInsets, audioFeedActivity._imageLoader, audioFeedActivity._appConfig!!._settings)
                } else {
                    ActionBarConfigurator.configureToolbar(audioFeedActivity, audioFeedActivity._toolbar, barInsets, audioFeedActivity._imageLoader, audioFeedActivity._sharedPreferences)
                }
                windowInsets
            }

            else -> {
                val fragmentContainerActivity = target as FragmentContainerActivity
                val barInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                if (fragmentContainerActivity._appConfig != null) {
                    ActionBarConfigurator.configureToolbar(fragmentContainerActivity, fragmentContainerActivity._toolbar, barInsets, fragmentContainerActivity._imageLoader, fragmentContainerActivity._appConfig!!._settings)
                } else {
                    ActionBarConfigurator.configureToolbar(fragmentContainerActivity, fragmentContainerActivity._toolbar, barInsets, fragmentContainerActivity._imageLoader, fragmentContainerActivity._sharedPreferences)
                }
                windowInsets
            }
        }
    }

    override fun onComplete(task: Task<LocationSettingsResponse>) {
        val fragment = target as LocationDirectoryFragment
        try {
            // getResult rethrows a failed task as ApiException, which sends every failure to the
            // catch block.
            task.getResult(ApiException::class.java)
            // Success clears the disabled flag, so a later failure can prompt for resolution
            // again. It then starts location updates and turns on the my-location layer when the
            // map exists.
            fragment._wasLocationServicesDisabled = false
            fragment.fusedLocationClient.requestLocationUpdates(fragment._locationRequest, fragment.locationCallback)
            val map = fragment._googleMap
            if (map != null) {
                map.isMyLocationEnabled = true
            }
            if (fragment._updateOnMyLocationChange) {
                // The progress view is shown only when the fragment is set to update on location
                // changes.
                fragment._progress.visibility = View.VISIBLE
            }
        } catch (e: ApiException) {
            Log.d("LocationDirectoryFragment", "checkLocationSettings Failed", e)
            if (e.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                // Only try to resolve once until location services come back
                if (!fragment._wasLocationServicesDisabled) {
                    fragment._wasLocationServicesDisabled = true
                    try {
                        // _isResolvingError is set before the resolution starts and stays set even
                        // if starting it throws.
                        fragment._isResolvingError = true
                        fragment._playServicesSupportProvider.startResolutionForResult(
                            fragment,
                            e as ResolvableApiException,
                            LocationDirectoryFragment.REQUEST_RESOLVE_ERROR
                        )
                    } catch (e1: IntentSender.SendIntentException) {
                        Log.e(
                            "LocationDirectoryFragment",
                            "Unable to start location services resolution: " + e1.message,
                            e1
                        )
                    }
                }
            } else {
                Log.e("LocationDirectoryFragment", "Unable to resolve location settings issue")
                // Failures that cannot be resolved also set the flag. A later resolvable failure
                // will not prompt until a success has cleared it.
                fragment._wasLocationServicesDisabled = true
            }
            // Every failure path, whether a resolution was launched or not, falls back to
            // showNearMe.
            fragment.showNearMe()
        }
    }
}
