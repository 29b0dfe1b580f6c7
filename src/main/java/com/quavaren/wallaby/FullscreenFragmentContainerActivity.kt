/*
 * Runs a fragment full screen, building it from a class name carried in the intent. It adds the
 * fragment to android.R.id.content, passes along any argument bundle, and marks that bundle as
 * shown inside a container. The fragment is built only on first creation; after recreation the
 * fragment manager restores it. The Volley queue and image loader come lazily from the
 * application.
 */
package com.quavaren.wallaby

import android.os.Bundle

import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageLoader
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.feature.FeatureWithNav

open class FullscreenFragmentContainerActivity : FragmentActivity(), VolleyProvider {
    var _requestQueue: RequestQueue? = null
    var _imageLoader: ImageLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        initializeVolley()

        // A saved state means the fragment manager already holds the fragment, so building it
        // again would add a second copy.
        if (savedInstanceState == null) {
            val intent = getIntent()
            val className = intent.getStringExtra(FRAGMENT_CLASS)
            // The class-name extra is required, and its absence is treated as a fatal error.
            if (className == null) throw RuntimeException("Missing fragment class name.")

            try {
                val cls = Class.forName(className)
                // asSubclass throws ClassCastException when the named class is not a Fragment.
                // newInstance needs an accessible no-argument constructor.
                val fragmentClass = cls.asSubclass(Fragment::class.java)
                val fragment = fragmentClass.newInstance()

                if (intent.hasExtra(FRAGMENT_ARGS)) {
                    val args = intent.getParcelableExtra<Bundle>(FRAGMENT_ARGS)
                    if (args != null) {
                        // The container flag exists only inside an argument bundle. A fragment
                        // launched without FRAGMENT_ARGS gets no arguments at all, and so no flag.
                        args.putBoolean(FRAGMENT_IN_CONTAINER, true)
                        fragment.setArguments(args)
                    }
                }

                val fm = getSupportFragmentManager()

                val ft = fm.beginTransaction()
                ft.add(android.R.id.content, fragment)

                // As primary navigation fragment, a FeatureWithNav fragment's child fragment
                // manager is the one that handles back navigation.
                if (fragment is FeatureWithNav) ft.setPrimaryNavigationFragment(fragment)
                ft.commit()
            } catch (e: InstantiationException) {
                // Reflection failures are rethrown unchecked with the cause kept, so onCreate
                // fails with the original error attached.
                throw RuntimeException("Failed to instantiate fragment", e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException("Default constructor not public", e)
            } catch (e: ClassNotFoundException) {
                throw RuntimeException(
                    "Could not find fragment class: " + intent.getStringExtra(FRAGMENT_CLASS), e
                )
            }
        }
    }

    override fun getRequestQueue(): RequestQueue? {
        initializeVolley()
        return _requestQueue
    }

    override fun getImageLoader(): ImageLoader? {
        initializeVolley()
        return _imageLoader
    }

    fun initializeVolley() {
        // Requires the application to implement VolleyProvider, or the cast fails. Values the
        // application returns as null are requested again on the next call.
        if (_requestQueue == null) _requestQueue = (application as VolleyProvider).getRequestQueue()
        if (_imageLoader == null) _imageLoader = (application as VolleyProvider).getImageLoader()
    }

    companion object {
        /**
         * These are the intent extra keys for the class name and argument bundle, plus the boolean
         * put into those arguments.
         */
        const val FRAGMENT_CLASS: String = "com.quavaren.wallaby.fragmentClass"
        const val FRAGMENT_ARGS: String = "com.quavaren.wallaby.fragmentArgs"
        const val FRAGMENT_IN_CONTAINER: String = "com.quavaren.wallaby.fragmentInContainer"
    }
}
