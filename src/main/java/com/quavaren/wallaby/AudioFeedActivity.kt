/*
 * Shows an audio feed screen: a player fragment goes in the container view and a scroller fragment
 * in the placeholder view, and the two are linked to each other. The feed feature comes from the
 * intent's bundle extra. The item list is taken from the application object and then cleared
 * there. Edge-to-edge insets set the toolbar layout and the margins of the content views. The rest
 * of the class serves host interfaces by passing work to the application config, to an application
 * that implements Volley, push or advertising interfaces, and to FragmentContainerActivity.
 */
package com.quavaren.wallaby

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageLoader
import com.quavaren.registration.RegistrationClient
import com.quavaren.registration.RegistrationFeatureProvider
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.api.Api
import com.quavaren.wallaby.api.ApiType
import com.quavaren.wallaby.data.AppConfig
import com.quavaren.wallaby.data.FeedItem
import com.quavaren.wallaby.data.Shareable
import com.quavaren.wallaby.feature.AudioRssFeed
import com.quavaren.wallaby.feature.Feature
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.util.ActionBarConfigurator
import com.quavaren.wallaby.util.AnalyticsUtil
import com.quavaren.wallaby.util.ShareUtil

import java.util.ArrayList

open class AudioFeedActivity : AppCompatActivity(), VolleyProvider, ShareProvider, FeatureSupportInterface, EventTrackerInterface, RegistrationFeatureProvider {

    /**
     * The request queue and image loader start null and are fetched from the application by
     * initializeVolley, either in onCreate or on first use through the getters.
     */
    var _requestQueue: RequestQueue? = null
    var _imageLoader: ImageLoader? = null
    /**
     * Set in onCreate from the application. Several overrides below use it with !!, so they must
     * not run before onCreate has reached that point.
     */
    var _appConfig: AppConfig? = null
    var _analyticsUtil: AnalyticsUtil? = null
    var _sharedPreferences: SharedPreferences? = null
    /**
     * Stays null unless the app config supplies both a registration API and a registration
     * feature.
     */
    var _registrationClient: RegistrationClient? = null
    var _shareUtil: ShareUtil? = null
    var _toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge() // Call before super.onCreate()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_feed)

        _toolbar = findViewById(R.id.toolbar)
        delegate.setSupportActionBar(_toolbar)

        // Without the bundle extra there is nothing to show, so the activity closes before any
        // views or fragments are set up.
        val extras = intent.getBundleExtra("com.quavaren.wallaby.Items")

        if (extras == null) {
            finish()
            return
        }

        // The bundle's class loader must be able to load AudioRssFeed before getParcelable can
        // unmarshal the feature.
        extras.classLoader = AudioRssFeed::class.java.classLoader
        val feature = extras.getParcelable<AudioRssFeed>("com.quavaren.wallaby.Feature")

        extras.classLoader = FeedItem::class.java.classLoader
        val app = application as WallabyCommonApplication
        val items = app._audioRssFeedItems
        // The list is taken only once. A later onCreate finds null here, shows the error toast and
        // finishes, unless the application field has been set again in the meantime.
        app._audioRssFeedItems = null
        var selectedIndex = extras.getInt("com.quavaren.wallaby.SelectedIndex", 0)

        if (feature == null || items == null || items.isEmpty()) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Clamps an index that is too large to the last item. For example, 5 items and a requested
        // index of 7 give 4.
        if (selectedIndex >= items.size) selectedIndex = items.size - 1
        // The "settings" preferences are the fallback toolbar source when the app config is null.
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE)
        initializeVolley()
        _appConfig = (application as WallabyCommonApplication).appConfig
        _analyticsUtil = AnalyticsUtil(this, _appConfig)
        // initialize runs here and again in every onResume.
        _analyticsUtil!!.initialize()

        val registrationApi = _appConfig!!.getRegistrationApi()
        if (registrationApi != null) {
            val registrationFeature = _appConfig!!.registrationFeature
            if (registrationFeature != null) _registrationClient = registrationApi.getClient(this, this, registrationFeature)
        }

        // Each time insets are dispatched, the toolbar is reconfigured with the system-bar insets.
        // It uses the app config settings when there are any, and the shared preferences
        // otherwise. MultiCallback with classId 0 carries the same logic.
        ViewCompat.setOnApplyWindowInsetsListener(_toolbar!!) { v: View?, insets: WindowInsetsCompat ->
            val inset = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            if (_appConfig != null) {
                ActionBarConfigurator.configureToolbar(
                    this,
                    _toolbar,
                    inset,
                    _imageLoader,
                    _appConfig!!._settings
                )
            } else {
                ActionBarConfigurator.configureToolbar(
                    this,
                    _toolbar,
                    inset,
                    _imageLoader,
                    _sharedPreferences
                )
            }
            insets
        }
        val searchContainer = findViewById<View>(R.id.search_container)
        val anchor = findViewById<View>(R.id.container)


        val placeholder = findViewById<View>(R.id.placeholder)

        val colors = feature._colors

        // A feature with no background colour falls back to white.
        val background = colors._background ?: Color.WHITE
        searchContainer.setBackgroundColor(background)

        // The bottom bar inset becomes bottom padding on the search container. The side insets
        // become left and right margins on both fragment hosts. For example, a 48px navigation bar
        // on the right gives both views a rightMargin of 48.
        ViewCompat.setOnApplyWindowInsetsListener(searchContainer) { v: View?, insets: WindowInsetsCompat ->
            val barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            searchContainer.setPadding(0, 0, 0, barInsets.bottom)

            val layoutParams = anchor.getLayoutParams() as ViewGroup.MarginLayoutParams
            layoutParams.rightMargin = barInsets.right
            layoutParams.leftMargin = barInsets.left
            anchor.setLayoutParams(layoutParams)

            val phParams = placeholder.getLayoutParams() as ViewGroup.MarginLayoutParams
            phParams.rightMargin = barInsets.right
            phParams.leftMargin = barInsets.left
            placeholder.setLayoutParams(phParams)
            insets
        }

        val fm = supportFragmentManager
        // The fragment manager restores fragments after recreation, so each fragment is created
        // and added only when it is not already present. This keeps duplicates from stacking up.
        var player = fm.findFragmentById(R.id.container) as AudioFeedPlayerFragment?
        var scroller = fm.findFragmentById(R.id.placeholder) as AudioFeedScrollerFragment?

        // Start the required fragments
        val ft = fm.beginTransaction()

        if (player == null) {
            player = AudioFeedPlayerFragment()
            player.setArguments(
                AudioFeedPlayerFragment.makeArguments(
                    feature!!,
                    items,
                    selectedIndex,
                    true,
                    true
                )
            )
            ft.add(R.id.container, player)
        }

        if (scroller == null) {
            scroller = AudioFeedScrollerFragment()
            // The capacity of 2 matches the two entries put below. The scroller gets only the
            // colours and the default image, not the items.
            val args = Bundle(2)
            args.putParcelable("com.quavaren.wallaby.Colors", colors)
            args.putString("com.quavaren.wallaby.DefaultImage", feature._defaultImage)
            scroller.setArguments(args)

            ft.add(R.id.placeholder, scroller)
        }

        // commit only schedules the transaction. The links set below therefore do not depend on
        // the fragments being attached yet.
        ft.commit()

        // The links are set on both paths, for new fragments and restored ones, because these
        // fields are plain references.
        player._scrollerFragment = scroller

        // A player whose view model already exists passes its current items and selection to the
        // scroller at once. When it is null, nothing is passed here.
        if (player._feedItemsViewModel != null) {
            scroller.onItemsChanged(player._feedItemsViewModel.items)
            scroller.onSelectedItemChanged(player._feedItemsViewModel.selectedIndex)
        }
        scroller._playerFragment = player
    }

    override fun onResume() {
        super.onResume()

        // Analytics is initialized again on every resume, not only in onCreate.
        _analyticsUtil!!.initialize()
    }

    public override fun onStop() {
        super.onStop()
        _analyticsUtil!!
    }

    ///
    // User level callbacks
    ///
    override fun loginStarted() {
    }

    /**
     * The registration session callbacks in this group do nothing on this screen.
     */
    override fun onSessionStarted(success: Boolean) {
    }

    override fun onSessionError(error: String?) {
    }

    override fun loginFinished() {
    }

    override fun onUserLevelChanged() {
    }

    ///
    // Banner Ad Menu Listener
    ///
    override fun registerMenuChangeListener(fragment: BannerAdFragment) {
    }

    /**
     * Both banner menu listener hooks are empty, so this activity never tracks banner fragments.
     */
    override fun unregisterMenuChangeListener(fragment: BannerAdFragment) {
    }

    ///
    // Feature support
    ///
    override fun showFeatureFragment(feature: Feature, fragment: Fragment) {
        // Only the fragment's class name and arguments travel in the intent, so the fragment
        // instance passed in is not the one that gets shown.
        val intent = FragmentContainerActivity.createIntent(
            this,
            fragment.javaClass.getName(),
            fragment.getArguments()
        )
        startActivity(intent)
    }

    override fun showFeatureContentFragment(fragment: Fragment) {
        val args = fragment.getArguments()
        val containerIntent =
            FragmentContainerActivity.createIntent(this, fragment.javaClass.getName(), args)
        startActivity(containerIntent)
    }

    override fun showFeatureDialogFragment(fragment: DialogFragment) {
        // The dialog is shown through the activity's fragment manager with a fixed tag.
        fragment.show(supportFragmentManager, "dialog feature")
    }

    override fun getFeaturesWithParent(parentId: Int): ArrayList<Feature> {
        return _appConfig!!.getFeaturesWithParent(parentId)
    }

    override fun showHome() {
        // Goes up to the parent activity declared for this activity and finishes this one.
        NavUtils.navigateUpFromSameTask(this)
    }

    /**
     * The content height is reported as 0.
     */
    override fun getContentAreaHeight(): Int {
        return 0
    }

    override fun showMenu() {
    }

    override fun showActionsDialog() {
    }

    override fun shareItem(shareable: Shareable) {
        // ShareUtil is created on the first share and reused after that.
        if (_shareUtil == null) _shareUtil = ShareUtil(this)
        _shareUtil!!.shareItem(shareable)
    }

    override fun hasPushMessaging(): Boolean {
        // This is false both when the application lacks PushManagerInterface and when its provider
        // is PushProvider.NONE.
        return getApplication() is PushManagerInterface && (getApplication() as PushManagerInterface).getPushMessagingProvider() !== PushProvider.NONE
    }

    override fun isPushMessagingEnabled(): Boolean {
        return getApplication() is PushManagerInterface && (getApplication() as PushManagerInterface).isPushMessagingEnabled()
    }

    override fun setPushMessagingEnabled(enabled: Boolean) {
        if (getApplication() is PushManagerInterface) (getApplication() as PushManagerInterface).setPushMessagingEnabled(
            enabled
        )
    }

    override fun getApiOfType(type: ApiType?): Api {
        // The push manager argument is null when the application does not implement
        // PushManagerInterface.
        return ApiType.getApiOfType(
            type,
            _appConfig,
            if (getApplication() is PushManagerInterface) getApplication() as PushManagerInterface? else null
        )
    }

    override fun showFeatureContentFragment(
        showFragment: Fragment,
        type: Feature.DetailDisplayType?,
        containerFragment: Fragment
    ) {
        // The container fragment's class name and arguments make up the launched intent.
        val intent = FragmentContainerActivity.createIntent(
            this, containerFragment.javaClass.getName(), containerFragment.getArguments()
        )
        startActivity(intent)
    }

    override fun isSplashAdComplete(listener: SplashAdListener?): Boolean {
        return false
    }

    override fun getStoreUrl(): String? {
        // Returns null before the config is set, or when the application supplied no config.
        return if (_appConfig == null) null else _appConfig!!._settings.storeUrl
    }

    override fun getRegistrationClient(): RegistrationClient? {
        return _registrationClient
    }

    override fun getFeaturesOfType(): ArrayList<Feature> {
        // Always asks for AUDIO_PLAYER features. It needs _appConfig to be set.
        return _appConfig!!.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER)
    }

    override fun showWebsite(label: Int, agreeText: Int, url: String) {
        var url = url
        // When a registration client exists, it may rewrite the URL before the URL goes into the
        // WebLinkFragment arguments.
        if (_registrationClient != null) url = _registrationClient!!.processWebLink(url)
        val args = WebLinkFragment.createArguments(agreeText, label, url)
        val intent = FragmentContainerActivity.createIntent(
            this, WebLinkFragment::class.java.getName(),
            args
        )
        startActivity(intent)
    }


    ///
    // Methods from EventTrackerInterface
    ///
    override fun logEvent(type: EventTrackerInterface.EventType?, vararg values: String?) {
        // Events logged before analytics is created are dropped without any error.
        if (_analyticsUtil != null) _analyticsUtil!!.logEvent(type, *values)
    }

    override fun getAdvertisingId(): String? {
        // Returns null when the application does not implement AdvertisingIdInterface.
        return if (getApplication() is AdvertisingIdInterface) (getApplication() as AdvertisingIdInterface).getAdvertisingId() else null
    }

    override fun getRequestQueue(): RequestQueue? {
        // Fetches lazily, so callers may ask before onCreate has run initializeVolley.
        initializeVolley()
        return _requestQueue
    }

    override fun getImageLoader(): ImageLoader? {
        initializeVolley()
        return _imageLoader
    }

    override fun isDefaultWeatherUnitCelcius(): Boolean {
        // Defaults to false (not Celsius) when there is no config.
        return if (_appConfig != null) _appConfig!!._settings.celsius else false
    }

    fun initializeVolley() {
        // Needs the application to implement VolleyProvider, or the cast throws. Each field is
        // fetched only while it is null, so a null from the application is asked for again on the
        // next call.
        if (_requestQueue == null) _requestQueue = (application as VolleyProvider).getRequestQueue()
        if (_imageLoader == null) _imageLoader = (application as VolleyProvider).getImageLoader()
    }
}
