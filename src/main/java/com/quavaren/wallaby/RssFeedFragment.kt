package com.quavaren.wallaby

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.util.ArraySet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBindings

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.NetworkImageView
import com.quavaren.view.ColorableImageButton
import com.quavaren.view.ProgressRingController
import com.quavaren.volley.VolleyErrorWithCachedResponse
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.data.FeedItem
import com.quavaren.wallaby.databinding.FragmentRssFeedBinding
import com.quavaren.wallaby.feature.DateAdapterInterface
import com.quavaren.wallaby.feature.Feature
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.feature.ListFeatureInterface
import com.quavaren.wallaby.feature.RssFeed
import com.jacobsmedia.util.RichTextUtils
import com.jacobsmedia.view.AlertDialogFragment

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.stream.Collectors

import kotlin.math.abs

/**
 * The fragment implements the Volley listener, click and refresh interfaces itself, so it passes
 * "this" wherever a request, a row button or the SwipeRefreshLayout needs a callback. Subclasses
 * can plug in download behavior through the open hooks that are empty here (createAdapter,
 * onDownloadClick, getDownloads, onListUpdated, updateAdapterViewForDownload).
 */
open class RssFeedFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ProgressRingController.OnClickListener, Response.Listener<List<FeedItem>>, Response.ErrorListener, ListFeatureInterface {
    /**
     * Read from the FEATURE argument in onAttach. Nearly every method reads it, so none of them
     * may run before onAttach.
     */
    lateinit var _feature: RssFeed
    lateinit var _shareProvider: ShareProvider
    lateinit var _volleyProvider: VolleyProvider
    /**
     * Built by createAdapter in onCreate. It feeds the scroller's ListView, and it is filled on
     * every onResponse even when the fragment shows its own RecyclerView list.
     */
    lateinit var _adapter: FeedAdapter
    lateinit var _favoriteManager: FavoriteManager
    /**
     * Non-null only between onCreateView and onDestroyView, and only outside a scroller. Every
     * binding?. call therefore does nothing in a scroller or after the view is gone.
     */
    var binding: FragmentRssFeedBinding? = null
    var _title: TextView? = null
    var _titleImage: NetworkImageView? = null
    /**
     * Set by setOnListFeatureReadyListener. onResponse calls it only when _isInScroller is true.
     */
    var _readyListener: ScrollingContainerFragment? = null
    lateinit var feedListAdapter: FeedListAdapter
    /**
     * Points at whichever tab button acts as the favorites filter in the current configuration.
     * update, onResponse paths and onFeedItemClick test its selected state to decide whether the
     * list holds favorites.
     */
    @JvmField var _favoritesButton: Button? = null
    lateinit var _featureSupport: FeatureSupportInterface
    /**
     * Starts as true, so setListShown(true, ...) does nothing until a call with false has first
     * hidden the list.
     */
    var _listShown = true
    @JvmField var _isInScroller = false
    /**
     * True only inside a scroller with a negative feature limit. In that mode, only the first item
     * is shown, and a click opens the whole feature.
     */
    @JvmField var _isSingleViewMode = false
    /**
     * The list most recently passed to onResponse, in item-index order. Click and download
     * handlers index into it, so it must be the same list that both adapters were last given.
     */
    @JvmField var _items = ArrayList<FeedItem>(0)
    /**
     * Filled in onAttach only for a standalone list. It stays empty in a scroller or in
     * single-view mode, so FeedListAdapter.setData then adds no child rows.
     */
    var childFeatures: List<Feature> = ArrayList()
    /**
     * The feed request currently in flight, if any. update uses it to avoid queuing a second
     * request while one is pending. It is cleared on error and in onStop.
     */
    var _feedRequest: Request<*>? = null
    /**
     * Initialized only by onCreateView's standalone path. Code that touches it first checks that
     * _isInScroller is false.
     */
    lateinit var _swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Keeps rows in step with favorite changes made elsewhere, such as the player's heart. Both
     * adapters are told: the scroller's FeedAdapter and the FeedListAdapter that draws this
     * fragment's own list. While the favorites tab is selected, the list is reloaded from
     * FavoriteManager instead, so removed favorites drop out: row notifications there would reach a
     * layout that reads the old rows against the new list's childPositions. The receiver is
     * registered in onStart, and only for features with favorites.
     */
    val _favoritesChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The scroller's rows read isFavorite in getView, so a full redraw of FeedAdapter is
            // enough there.
            _adapter.notifyDataSetChanged()
            if (_favoritesButton?.isSelected == true) {
                onResponse(_favoriteManager.favorites)
            } else {
                notifyItemRowsChanged()
            }
        }
    }

    // fragments positions list has to be managed along with feed items
    val childPositions = ArraySet<Int>()
    /**
     * Converts an adapter row position to a feed item index by subtracting the number of child
     * rows above it. Example: with childPositions {3, 7}, row 8 has two child rows before it and
     * maps to item 6. A child row maps to the index of the item just below it, so callers must
     * rule out child rows themselves. Each call scans the whole set.
     */
    fun adapterToItemPosition(position: Int): Int {
        return position - childPositions.stream().filter { i -> i < position }.count().toInt()
    }

    /**
     * Takes a feed item index and notifies the adapter row that shows it. It starts at the same
     * number and steps forward, at most childPositions.size times, until a row that is not a child
     * row maps back to the index. Example: with childPositions {3}, item 4 tries row 4 (maps to
     * 3), then row 5 (maps to 4), and notifies row 5; item 3 skips the child row 3 and notifies
     * row 4. Nothing happens before onCreate has built feedListAdapter.
     */
    fun notifyPositionChanged(position: Int) {
        if (::feedListAdapter.isInitialized) {
            // skip child feature rows until the adapter position maps back to the item position
            var offset = 0
            // If childPositions is empty, the loop never runs and the item index is notified
            // unchanged. If no match is found within childPositions.size steps, the last row tried
            // is notified.
            while (offset < childPositions.size && (childPositions.contains(position + offset) || adapterToItemPosition(position + offset) != position)) {
                offset++
            }
            feedListAdapter.notifyItemChanged(position + offset)
        }
    }

    /**
     * Rebinds every feed item row of FeedListAdapter, so marks drawn from state kept outside the
     * rows (favorites, downloads) are read again. Child feature rows are left alone: rebinding
     * one would replace its fragment. The payload lets the item animator rebind each row in
     * place instead of cross-fading it. Nothing happens before onCreate has built feedListAdapter.
     */
    fun notifyItemRowsChanged() {
        if (::feedListAdapter.isInitialized) {
            val rows = feedListAdapter.currentList
            for (row in rows.indices) {
                if (rows[row].isItem) {
                    // With a non-null payload, RecyclerView's default three-argument
                    // onBindViewHolder still ends in the two-argument onBindViewHolder below, so
                    // the row's full bind runs again on the same holder.
                    feedListAdapter.notifyItemChanged(row, ROW_STATE_CHANGED)
                }
            }
        }
    }

    /**
     * The feed item index of the list row that holds view, read from the row's adapter position
     * at the time of the call. An index stored in the row when it was bound can be stale:
     * ListAdapter moves a row without rebinding it when its contents are equal, so after a switch
     * from "All" to "Downloaded" the episode that was row 1 shows as row 0 but still carries 1.
     * A view outside this fragment's RecyclerView (the scroller's ListView rows, whose tags
     * getView sets on every call) keeps boundIndex. -1 means the row no longer stands for an item
     * (it is being removed, or is a child feature row).
     */
    fun currentItemIndex(view: View, boundIndex: Int): Int {
        // Outside this fragment's RecyclerView, or once the view is gone, findContainingViewHolder
        // or the null binding leads to the index that was stored when the row was bound.
        val holder = binding?.list?.findContainingViewHolder(view) ?: return boundIndex
        val position = holder.bindingAdapterPosition
        // NO_POSITION means the holder has been removed or not yet laid out. A ChildViewHolder
        // fails the type check. Both return -1, which onClick's indices check rejects.
        if (position == RecyclerView.NO_POSITION || holder !is ItemViewHolder) {
            return -1
        }
        return adapterToItemPosition(position)
    }

    /**
     * The four sizes below are pixel values computed in onAttach and read by both adapters and
     * both holder types. A _rowHeight of zero or less makes the adapters fall back to dimension
     * resources.
     */
    var _gradientMargin = 0
    var _rowHeight = 0
    var _titleSize = 0
    var _subtitleSize = 0
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement all three interfaces. A failed cast is rethrown with a
        // message that names all three.
        try {
            _shareProvider = context as ShareProvider
            _volleyProvider = context as VolleyProvider
            _featureSupport = context as FeatureSupportInterface
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement ShareProvider, VolleyProvider, and FeatureSupportInterface")
        }
        // The fragment cannot work without arguments. Missing arguments or a missing feature throw
        // here rather than later in a lateinit access.
        val args = arguments ?: throw IllegalArgumentException("missing args")
        _isInScroller = args.getBoolean(IS_IN_SCROLLER)
        _feature = args.getParcelable(FEATURE) ?: throw IllegalStateException("Missing required argument $FEATURE")
        // This cast is outside the try above, so a context that is not a FragmentActivity fails
        // with a plain ClassCastException.
        _favoriteManager = FavoriteManager.getInstance(context as FragmentActivity, _feature._id, false)
        // Example: a feature with limit -1 in a scroller is in single-view mode. update still
        // requests abs(-1) = 1 item.
        _isSingleViewMode = _isInScroller && _feature._limit < 0
        _gradientMargin = resources.getDimensionPixelSize(R.dimen.overlay_margin)
        _titleSize = resources.getDimensionPixelSize(R.dimen.feed_title_text_size)
        _subtitleSize = resources.getDimensionPixelSize(R.dimen.feed_subtitle_text_size)
        // Converts the feature's dp row height to pixels, rounding to the nearest whole pixel. At
        // density 2.0, a row height of 80 gives 160.5, which becomes 160.
        _rowHeight = (resources.displayMetrics.density * _feature._rowHeight + 0.5).toInt()
        // Only a standalone, multi-row list mixes child features in. Of the features that name
        // this one as parent, only those displayed INLINE_REPEATING are kept.
        if (!_isInScroller && !_isSingleViewMode) {
            childFeatures = _featureSupport.getFeaturesWithParent(_feature._id)
                .stream()
                .filter { feature -> feature._displayType == Feature.DisplayType.INLINE_REPEATING }
                .collect(Collectors.toList())
        }
        Log.d(TAG, "onAttach: isInScroller $_isInScroller, isSingleViewMode $_isSingleViewMode, childFeatures ${childFeatures.size}")
    }

    /**
     * Both adapters are built here, after onAttach, because their constructors read _feature and
     * the pixel sizes set there. notifyPositionChanged and notifyItemRowsChanged check
     * feedListAdapter's initialization because they can be called before this point.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _adapter = createAdapter()
        feedListAdapter = FeedListAdapter()
    }

    /**
     * Subclasses override this to provide a FeedAdapter subclass. The adapter must be an inner
     * FeedAdapter because it reads the fragment's state.
     */
    open fun createAdapter(): FeedAdapter = FeedAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // In a scroller, the fragment has no view of its own. It loads at once, and onResponse
        // passes FeedAdapter to the ready listener. onViewCreated is not called because no view is
        // returned.
        if (_isInScroller) {
            doInitialLoad()
            return null
        }
        val listView = inflater.inflate(R.layout.fragment_rss_feed, container, false) ?: return null

        // Returning true consumes any touch that reaches the root without being handled by a
        // child, so it does not pass through to what lies behind the fragment.
        listView.setOnTouchListener { _, _ -> true }
        binding = FragmentRssFeedBinding.bind(listView)
        val colors = _feature._colors
        val topImage = _feature._titleImage
        // A custom title layout is used only when there is a non-empty title image URL and the
        // feature shows its title.
        val hasFeedTitle = topImage?.isNotEmpty() == true && _feature._showTitle
        if (hasFeedTitle && listView is ViewGroup) {
            // "center" and "right" choose their own layouts. Any other value, null included, uses
            // the left-aligned layout.
            val titleLayout = if ("center" == _feature._titleImagePlace) {
                inflater.inflate(R.layout.view_feed_title_center, listView, false)
            } else if ("right" == _feature._titleImagePlace) {
                inflater.inflate(R.layout.view_feed_title_right, listView, false)
            } else {
                inflater.inflate(R.layout.view_feed_title_left, listView, false)
            }
            val titleText = ViewBindings.findChildViewById<TextView>(titleLayout, R.id.rss_feed_title)
                ?: throw NullPointerException("Missing required view with ID: " + titleLayout.resources.getResourceName(R.id.rss_feed_title))
            val titleImageView = ViewBindings.findChildViewById<NetworkImageView>(titleLayout, R.id.rss_feed_title_image)
                ?: throw NullPointerException("Missing required view with ID: " + titleLayout.resources.getResourceName(R.id.rss_feed_title_image))
            _title = titleText
            _titleImage = titleImageView
            if (_feature._isTitleImagePadded) {
                val padding = resources.getDimensionPixelSize(R.dimen.content_padding)
                val verticalPadding = resources.getDimensionPixelSize(R.dimen.vertical_margin)
                titleLayout.setPaddingRelative(padding, verticalPadding, padding, verticalPadding)
            }
            titleLayout.setBackgroundColor(colors._titleBackground)
            // Replaces whatever view comes first in the inflated layout with the chosen title
            // layout, keeping it at index 0.
            listView.removeViewAt(0)
            listView.addView(titleLayout, 0)
        }
        // Without a title image the layout's own title slot shows the name.
        if (_title == null) _title = binding?.rssFeedTitle
        val titleImage = _titleImage
        val primaryColor = _feature._foregroundColor
        val backgroundColor = _feature._backgroundColor
        val titleView = _title
        // The title text shows only if the feature asks for it and a title view exists; otherwise
        // any title view is hidden.
        if (_feature._showTitle && titleView != null) {
            titleView.setTextColor(colors._titleText)
            titleView.text = _feature._name
            var gravity = Gravity.CENTER_HORIZONTAL
            if (_feature._titleAlignStart) {
                gravity = Gravity.START
            }
            // Over a title image, the text is centered vertically. Without one, the text sits at
            // the bottom of its own background-colored bar.
            if (hasFeedTitle && titleImage != null) {
                titleView.gravity = gravity or Gravity.CENTER_VERTICAL
                titleImage.scaleType = if (_feature._isTitleImageScaleFill) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                titleImage.setImageUrl(topImage, _volleyProvider.imageLoader)
            } else {
                titleView.setBackgroundColor(colors._titleBackground)
                titleView.gravity = gravity or Gravity.BOTTOM
            }
        } else {
            _title?.visibility = View.GONE
        }
        // "All" starts selected. doInitialLoad, update and onResponse read this selection to
        // choose the data source and whether pull-to-refresh is allowed.
        binding?.rssFeedAllButton?.isSelected = true
        // Four layouts. Favorites and downloads: button2 is favorites and button3 is downloaded.
        // Favorites only: button2 is hidden and button3 is favorites. Downloads only: button2 is
        // hidden and button3 is downloaded. Neither: the whole button container is hidden.
        if (_feature._hasFavorite) {
            binding?.rssFeedAllButton?.setTextColor(_feature.inverseColorStateList)
            binding?.rssFeedAllButton?.background?.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY)
            if (_feature._hasDownload) {
                _favoritesButton = binding?.rssFeedButton2
                binding?.rssFeedButton2?.setTextColor(_feature.inverseColorStateList)
                binding?.rssFeedButton2?.background?.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY)
                binding?.rssFeedButton2?.setText(R.string.my_favorites)
                // Each tab ignores a tap when it is already selected. Otherwise it selects itself,
                // clears the other two, and calls update(true), which picks the data source from
                // the new selection.
                binding?.rssFeedButton2?.setOnClickListener {
                    val selected = binding?.rssFeedButton2?.isSelected == true
                    if (!selected) {
                        binding?.rssFeedButton2?.isSelected = true
                        binding?.rssFeedButton3?.isSelected = false
                        binding?.rssFeedAllButton?.isSelected = false
                        update(true)
                    }
                }
                binding?.rssFeedButton3?.setTextColor(_feature.inverseColorStateList)
                binding?.rssFeedButton3?.background?.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY)
                binding?.rssFeedButton3?.setText(R.string.downloaded)
                binding?.rssFeedButton3?.setOnClickListener {
                    val selected = binding?.rssFeedButton3?.isSelected == true
                    if (!selected) {
                        binding?.rssFeedButton3?.isSelected = true
                        binding?.rssFeedButton2?.isSelected = false
                        binding?.rssFeedAllButton?.isSelected = false
                        update(true)
                    }
                }
            } else {
                binding?.rssFeedButton2?.visibility = View.GONE
                _favoritesButton = binding?.rssFeedButton3
                binding?.rssFeedButton3?.setTextColor(_feature.inverseColorStateList)
                binding?.rssFeedButton3?.background?.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY)
                binding?.rssFeedButton3?.setText(R.string.my_favorites)
                binding?.rssFeedButton3?.setOnClickListener {
                    val selected = binding?.rssFeedButton3?.isSelected == true
                    if (!selected) {
                        binding?.rssFeedButton3?.isSelected = true
                        binding?.rssFeedButton2?.isSelected = false
                        binding?.rssFeedAllButton?.isSelected = false
                        update(true)
                    }
                }
            }
        } else if (_feature._hasDownload) {
            binding?.rssFeedAllButton?.setTextColor(_feature.inverseColorStateList)
            binding?.rssFeedAllButton?.background?.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY)
            // Here _favoritesButton is a hidden button with no click listener, so it is never
            // selected, and the favorites branches in update and onClick do not run.
            _favoritesButton = binding?.rssFeedButton2
            binding?.rssFeedButton2?.visibility = View.GONE
            binding?.rssFeedButton3?.setTextColor(_feature.inverseColorStateList)
            binding?.rssFeedButton3?.background?.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY)
            binding?.rssFeedButton3?.setText(R.string.downloaded)
            binding?.rssFeedButton3?.setOnClickListener {
                val selected = binding?.rssFeedButton3?.isSelected == true
                if (!selected) {
                    binding?.rssFeedButton3?.isSelected = true
                    binding?.rssFeedButton2?.isSelected = false
                    binding?.rssFeedAllButton?.isSelected = false
                    update(true)
                }
            }
        } else {
            // With no tabs, "All" stays selected, so every load goes through the network request
            // path.
            _favoritesButton = binding?.rssFeedButton2
            binding?.rssFeedButtonContainer?.visibility = View.GONE
        }
        // Runs 5000 ms later on the UI thread. It moves focus to the root and then clears it, so
        // no child is left holding focus.
        binding?.rssFeedButtonContainer?.postDelayed(
            {
                listView.requestFocus()
                listView.clearFocus()
            },
            5000
        )
        // Adapter changes never change the RecyclerView's own size, so item updates do not force a
        // relayout of the parent.
        binding?.list?.setHasFixedSize(true)
        binding?.list?.layoutManager = LinearLayoutManager(requireContext())
        if (!_feature._isSeparatorHidden) {
            // When the list and title backgrounds match, a title-colored line would not show. The
            // foreground color at alpha 51 (20% of 255) is used instead. Otherwise, the title
            // background color draws the line.
            val separatorColor: Int = if (colors._background == colors._titleBackground) {
                val foreground = colors._foreground
                Color.argb(51, Color.red(foreground), Color.green(foreground), Color.blue(foreground))
            } else {
                colors._titleBackground
            }
            // A ColorDrawable has no intrinsic height, and DividerItemDecoration sizes each
            // divider by its drawable's intrinsic height. Wrapping the color in a LayerDrawable
            // with a set layer height gives the divider its thickness.
            val separator = LayerDrawable(arrayOf<Drawable>(ColorDrawable(separatorColor)))
            separator.setLayerHeight(0, resources.getDimensionPixelSize(R.dimen.divider_height))
            val separatorDrawable = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
            separatorDrawable.setDrawable(separator)
            binding?.list?.addItemDecoration(separatorDrawable)
        }
        binding?.rssFeedAllButton?.setOnClickListener {
            val selected = binding?.rssFeedAllButton?.isSelected == true
            if (!selected) {
                binding?.rssFeedAllButton?.isSelected = true
                binding?.rssFeedButton2?.isSelected = false
                binding?.rssFeedButton3?.isSelected = false
                update(true)
            }
        }
        // Requires a non-null container; the !! throws if the fragment is inflated without one.
        // The list layout is wrapped so that pulling down calls onRefresh.
        _swipeRefreshLayout = SwipeRefreshLayout(container?.context!!, null)
        _swipeRefreshLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        _swipeRefreshLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        _swipeRefreshLayout.setOnRefreshListener(this)
        _swipeRefreshLayout.setBackgroundColor(backgroundColor)
        // The refresh spinner cycles through the header color, two setting colors with white and
        // gray defaults, and the feature's foreground color.
        _swipeRefreshLayout.setColorSchemeColors(
            _feature._headerColor,
            _feature.getSettingColor(Color.WHITE, "button_selected"),
            _feature.getSettingColor(Color.GRAY, "button_pressed"),
            primaryColor
        )
        // The SwipeRefreshLayout becomes the fragment's root view and is the view passed to
        // onViewCreated.
        return _swipeRefreshLayout
    }

    /**
     * Runs only on the standalone path, because in a scroller onCreateView returns null. The
     * adapter is attached before doInitialLoad, so the first submitList has a RecyclerView to
     * update.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.list?.adapter = feedListAdapter
        val stringWithColor = RichTextUtils.stringWithColor(_feature._foregroundColor, getString(R.string.loading))
        binding?.empty?.text = stringWithColor
        doInitialLoad()
    }

    override fun onStart() {
        super.onStart()
        // Only features with favorites listen. Each feature has its own action, so changes to
        // another feature's favorites do not reach this list.
        if (_feature._hasFavorite) {
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(_favoritesChangedReceiver, IntentFilter(FavoriteManager.getIntentActionForId(_feature._id)))
        }
    }

    override fun onStop() {
        super.onStop()
        // The lambda parameter shadows the property, so this._feedRequest is needed to clear the
        // field. Volley delivers no callbacks for a cancelled request, so neither onResponse nor
        // onErrorResponse follows.
        _feedRequest?.let { _feedRequest ->
            _feedRequest.cancel()
            this._feedRequest = null
        }
        // Called even when onStart registered nothing. LocalBroadcastManager ignores a receiver
        // that is not registered.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_favoritesChangedReceiver)
    }

    /**
     * The fragment can outlive its view, for example on the back stack. Dropping these references
     * makes later binding?. calls do nothing instead of touching views that are no longer shown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        _title = null
        _titleImage = null
        _favoritesButton = null
    }

    /**
     * Favorite and share buttons carry their FeedItem in the tag, and download buttons carry the
     * item index. Both are set when the row is bound. The download index is checked against the
     * row's current position (see currentItemIndex), since a row that only moved keeps the index
     * it was bound with.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.comment_favorite) {
            if (v.isSelected) {
                // The tag is the FeedItem set when the row was bound.
                _favoriteManager.removeFavorite(v.getTag() as FeedItem)
                v.isSelected = false
                // On the favorites tab of a standalone list, the removed item must leave the list,
                // so the list is reloaded from FavoriteManager. In a scroller, only the button
                // state changes here.
                if (!_isInScroller && _favoritesButton?.isSelected == true) {
                    _adapter.remove(v.getTag() as FeedItem)
                    onResponse(_favoriteManager.favorites)
                }
            } else {
                _favoriteManager.addFavorite(v.getTag() as FeedItem)
                v.isSelected = true
            }
        } else if (v.id == R.id.button_downloads) {
            val itemIndex = currentItemIndex(v, v.getTag() as Int)
            // Rejects -1 from currentItemIndex and any stale index past the end of the current
            // list.
            if (itemIndex in _items.indices) {
                onDownloadClick(itemIndex, v.isSelected)
            }
        } else if (v.id == R.id.button_share) {
            val item = v.getTag() as FeedItem
            _shareProvider.shareItem(item)
        }
    }

    /**
     * Does nothing here. As an override it stays open, so subclasses can react to taps on a row's
     * download progress ring.
     */
    override fun onClick(controller: ProgressRingController) {}

    /**
     * Called with an item index already checked against _items and with the button's selected
     * state at the time of the tap.
     */
    open fun onDownloadClick(itemIndex: Int, isSelected: Boolean) {}


    override fun setOnListFeatureReadyListener(readyListener: ScrollingContainerFragment) {
        _readyListener = readyListener
    }

    /**
     * All data paths end here, including errors (with cached or empty data) and the favorites and
     * download tabs. _items and both adapters are replaced together so that indexes agree
     * everywhere.
     */
    override fun onResponse(response: List<FeedItem>) {
        Log.d(TAG, "onResponse: ${response.size}")
        _items = ArrayList(response)
        _adapter.setData(response)
        feedListAdapter.setData(response)
        if (!_isInScroller) {
            _swipeRefreshLayout.isRefreshing = false
            // Pull-to-refresh is allowed only on "All", since the favorites and downloaded lists
            // come from local sources and update would not refetch them.
            _swipeRefreshLayout.isEnabled = binding?.rssFeedAllButton?.isSelected == true
            // Fades only when the fragment is resumed. Earlier calls switch the containers without
            // animation.
            setListShown(true, isResumed)
        } else {
            _readyListener?.onListFeatureReady(this, _feature, _adapter)
        }
    }

    override fun onErrorResponse(error: VolleyError) {
        // Held as a nullable var because a wrapped cause may replace it below.
        var e: VolleyError? = error
        _feedRequest = null
        // A VolleyErrorWithCachedResponse carries data that is shown as if it had loaded. If that
        // data has the wrong type, the wrapped cause is logged instead.
        if (e is VolleyErrorWithCachedResponse) {
            // Continue to use existing data
            try {
                @Suppress("UNCHECKED_CAST")
                onResponse(e.response as List<FeedItem>)
                return
            } catch (classCastException: ClassCastException) {
                Log.e(TAG, "Cached data was not of correct type: " + classCastException.message, classCastException)
            }
            e = (e.cause as VolleyError?)
        }
        if (e != null) {
            Log.e(TAG, "Error loading feed: " + e.message, e)
        }
        // Every error path without usable cached data ends with an empty list, which stops the
        // refresh spinner and shows the list container instead of leaving the progress view up.
        onResponse(ArrayList(0))
    }

    /**
     * The data source for the "Downloaded" tab, which update passes to onResponse. It is empty
     * here, so that tab shows nothing unless a subclass overrides it.
     */
    open fun getDownloads(): ArrayList<FeedItem> = ArrayList(0)

    /**
     * Called from submitList's commit callback, after FeedListAdapter has applied the new rows.
     */
    open fun onListUpdated() {}

    /**
     * Switches between the progress container and the list container. It acts only when the
     * requested state differs from _listShown, so repeated calls with the same value cost nothing.
     */
    fun setListShown(shown: Boolean, animate: Boolean) {
        if (_listShown != shown) {
            _listShown = shown
            if (shown) {
                if (animate) {
                    binding?.listProgressContainer?.startAnimation(
                        AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out)
                    )
                    binding?.listContainer?.startAnimation(
                        AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in)
                    )
                } else {
                    binding?.listProgressContainer?.clearAnimation()
                    binding?.listContainer?.clearAnimation()
                }
                binding?.listProgressContainer?.visibility = View.GONE
                binding?.listContainer?.visibility = View.VISIBLE
            } else {
                if (animate) {
                    binding?.listProgressContainer?.startAnimation(
                        AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in)
                    )
                    binding?.listContainer?.startAnimation(
                        AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out)
                    )
                } else {
                    binding?.listProgressContainer?.clearAnimation()
                    binding?.listContainer?.clearAnimation()
                }
                binding?.listProgressContainer?.visibility = View.VISIBLE
                binding?.listContainer?.visibility = View.GONE
            }
        }
    }

    /**
     * Hook for the scroller's rows. position is the ArrayAdapter position, which equals the item
     * index because no child rows exist there.
     */
    open fun updateAdapterViewForDownload(position: Int, holder: Holder) {}

    /**
     * Hook for RecyclerView rows. It is called with the item index, not the adapter position.
     */
    open fun updateAdapterViewForDownload(position: Int, holder: ItemViewHolder) {}

    /**
     * position is an item index into _items. The RecyclerView row computes it with
     * adapterToItemPosition, and the scroller passes it through onListItemClick.
     */
    open fun onFeedItemClick(position: Int) {
        if (_isSingleViewMode) {
            // In single-view mode, the row stands for the whole feature, so the feature itself is
            // opened instead of one item.
            _feature.onSelected(requireActivity(), _featureSupport)
        } else {
            val item = _items[position] ?: return
            val detailDisplayType = _feature._contentDisplayType
            val registrationClient = _featureSupport.registrationClient
            var link = item.link
            // When a registration client exists, the link is passed through it before any of the
            // three ways of opening it.
            if (registrationClient != null) {
                link = registrationClient.processWebLink(link)
            }
            if (detailDisplayType == Feature.DetailDisplayType.EXTERNAL) {
                // A detached fragment has no context to start an activity from, so the tap is
                // ignored.
                if (context != null) {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    try {
                        startActivity(i)
                    } catch (e: ActivityNotFoundException) {
                        // No installed app can open the link, so an alert is shown instead of
                        // crashing.
                        AlertDialogFragment.newInstance(0, R.string.no_external_viewer, false)
                            .show(childFragmentManager, "alert")
                    }
                }
            } else if (_feature._contentTag != null && _feature._contentTag?.isInContent == true) {
                val fragment: Fragment = RssFeedContainerFragment()
                // When the favorites tab is selected, _items is the favorites list and
                // INITIAL_POSITION indexes into it. FROM_FAVORITES passes that fact to the
                // container.
                val fromFavoritesOnly = _favoritesButton?.isSelected == true
                val args = Bundle(3)
                args.putParcelable(FEATURE, _feature)
                args.putInt(INITIAL_POSITION, position)
                args.putBoolean(FROM_FAVORITES, fromFavoritesOnly)
                fragment.arguments = args
                _featureSupport.showFeatureContentFragment(this, detailDisplayType, fragment)
            } else {
                val fragment: Fragment = WebLinkFragment.newInstance(_feature._backgroundColor,
                    _feature._foregroundColor, link)
                _featureSupport.showFeatureContentFragment(this, detailDisplayType, fragment)
            }
        }
    }

    /**
     * Entry point for clicks on the scroller's rows, which come through ListFeatureInterface.
     */
    override fun onListItemClick(position: Int) {
        onFeedItemClick(position)
    }

    /**
     * Uses the feature's cached list when one exists and the "All" data is wanted (always in a
     * scroller, where binding is null). Otherwise it goes to update(true), which shows the
     * progress view and loads.
     */
    fun doInitialLoad() {
        val feedList = _feature.getCachedList(true)
        if (feedList != null && (_isInScroller || binding?.rssFeedAllButton?.isSelected == true)) {
            onResponse(feedList)
        } else {
            update(true)
        }
    }

    fun update(showLoading: Boolean) {
        // Only a standalone list has a progress view and a refresh layout to switch. Swipe stays
        // off until onResponse turns it back on for "All".
        if (!_isInScroller && showLoading) {
            setListShown(false, isResumed)
            _swipeRefreshLayout.isEnabled = false
        }
        if (_isInScroller || binding?.rssFeedAllButton?.isSelected == true) {
            val hasRequest = _feedRequest != null
            // A new request is queued only when none is pending. A request whose response was
            // delivered counts as finished. Errors and onStop set the field to null, so those
            // cases also allow a new request.
            if (!hasRequest || _feedRequest?.hasHadResponseDelivered()!!) {
                // abs lets a negative limit (single-view mode) still request that many items; for
                // example, -1 requests 1.
                _feedRequest = _feature.getFeedRequest(abs(_feature._limit), this, this)
                _volleyProvider.requestQueue.add(_feedRequest)
            }
        } else if (_favoritesButton?.isSelected == true) {
            onResponse(_favoriteManager.favorites)
        } else {
            onResponse(getDownloads())
        }
    }

    /**
     * Passes false so the list stays visible while the swipe spinner is the only progress
     * indicator. onResponse stops the spinner.
     */
    override fun onRefresh() {
        Log.d(TAG, "onRefresh")
        update(false)
    }


    /**
     * Row adapter for the scroller's ListView. Resource 0 is never inflated by ArrayAdapter
     * because getView inflates each row itself. requireContext works here because the adapter is
     * built in onCreate.
     */
    open inner class FeedAdapter : ArrayAdapter<FeedItem>(requireContext(), 0), DateAdapterInterface {
        private val _inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Replaces the contents. A null list leaves the adapter empty, and single-view mode keeps
         * only the first item.
         */
        open fun setData(data: List<FeedItem>?) {
            Log.d(TAG, "setData: ${data?.size ?: "null"}")
            clear()
            if (data != null) {
                if (_isSingleViewMode) {
                    if (data.isNotEmpty()) {
                        add(data[0])
                    }
                } else {
                    addAll(data)
                }
            }
        }

        /**
         * All configuration fields below are fixed in init from _feature and do not change
         * afterwards.
         */
        private val _layoutResourceId: Int
        private val _rowHeight: Int
        private val _loadImages: Boolean
        private val _defaultImageLink: String?
        private val _dateFormat: SimpleDateFormat?
        private val _isTitleHtml: Boolean
        private val includeTitle: Boolean
        private val _isSubtitleHtml: Boolean
        private val includeSubtitle: Boolean
        private val _isAuthorHtml: Boolean
        private val includeAuthor: Boolean
        /**
         * The tablet video layout alternates between two row layouts, so ListView needs two
         * recycling pools to avoid reusing a row of the wrong kind.
         */
        override fun getViewTypeCount() = if (_layoutResourceId == R.layout.row_feed_video_tablet) 2 else 1

        /**
         * In a scroller, childPositions stays empty because childFeatures is empty, so this is
         * position % 2. Row 0 has type 0 (tablet layout) and row 1 has type 1 (row_feed_video),
         * matching getView's inflation.
         */
        override fun getItemViewType(position: Int) = if (_layoutResourceId == R.layout.row_feed_video_tablet) adapterToItemPosition(position) % 2 else 0
        protected fun buildViewHolder(v: View, position: Int): Holder {
            // isRssFeedSmall is true for even positions, which are the tablet-layout rows.
            // Holder's init stores itself in the view's tag.
            return Holder(v, _feature, _gradientMargin, _isSingleViewMode, position % 2 == 0, this@RssFeedFragment, this@RssFeedFragment)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = if (_layoutResourceId == R.layout.row_feed_video_tablet) {
                    if (position % 2 != 0) {
                        _inflater.inflate(R.layout.row_feed_video, parent, false)
                    } else {
                        _inflater.inflate(_layoutResourceId, parent, false)
                    }
                } else {
                    _inflater.inflate(_layoutResourceId, parent, false)
                }
                // Forces the configured row height on each newly inflated row. A missing
                // LayoutParams gets full width and that height.
                if (_rowHeight > 0) {
                    var params = convertView.layoutParams
                    if (params == null) {
                        params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _rowHeight)
                    } else {
                        params.height = _rowHeight
                    }
                    convertView.layoutParams = params
                }
            }
            // A recycled row keeps its Holder in its tag, so setup code runs only once per
            // inflated view.
            val holder = if (convertView!!.tag is Holder) (convertView.tag as Holder?)!! else buildViewHolder(convertView, position)
            val feedItem = getItem(position)
            feedItem?.let { item ->
                if (_loadImages && holder.image != null) {
                    // An empty or null image link falls back to the feature's default image.
                    val link: String? = if (TextUtils.isEmpty(item._imageLink)) _defaultImageLink else item._imageLink
                    holder.image.setImageUrl(link, _volleyProvider.imageLoader)
                }
                // Joins title, subtitle and author with newlines, each sized by its own span.
                // Example: title "A" and subtitle "B" give "A\nB", with a title-size span over
                // 0..1 and a subtitle-size span over 1..3 that includes the newline.
                val sb = SpannableStringBuilder()
                var index = 0
                if (includeTitle) {
                    val title = item._title
                    if (title?.isNotEmpty() == true) {
                        val titleText: CharSequence = if (_isTitleHtml) HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_COMPACT) else title
                        sb.append(titleText)
                        sb.setSpan(AbsoluteSizeSpan(_titleSize), index, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                index = sb.length
                if (includeSubtitle) {
                    val subtitle = item._subtitle
                    if (subtitle?.isNotEmpty() == true) {
                        // A newline is added only when something already comes before, so missing
                        // parts leave no blank lines.
                        if (index > 0) {
                            sb.append('\n')
                        }
                        val subtitleText: CharSequence = if (_isSubtitleHtml) HtmlCompat.fromHtml(subtitle, HtmlCompat.FROM_HTML_MODE_COMPACT) else subtitle
                        sb.append(subtitleText)
                        sb.setSpan(AbsoluteSizeSpan(_subtitleSize), index, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                index = sb.length
                if (includeAuthor) {
                    val author = item._author
                    if (author?.isNotEmpty() == true) {
                        if (index > 0) {
                            sb.append('\n')
                        }
                        val authorText: CharSequence = if (_isAuthorHtml) HtmlCompat.fromHtml(author, HtmlCompat.FROM_HTML_MODE_COMPACT) else author
                        sb.append(authorText)
                        sb.setSpan(AbsoluteSizeSpan(_subtitleSize), index, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                holder.title.text = sb
                if (_dateFormat != null) {
                    holder.date.text = item.getDateString(_dateFormat)
                }
                // Buttons hidden by the Holder are skipped. Visible ones get the item in their tag
                // for onClick and show the item's current favorite state.
                if (holder.favoriteButton.visibility == View.VISIBLE) {
                    holder.favoriteButton.tag = item
                    holder.favoriteButton.isSelected = _favoriteManager.isFavorite(item)
                }
                if (holder.hasDownloads) {
                    // Here the position is the item index, and onClick reads it back from this tag
                    // through currentItemIndex.
                    holder.downloadButton.tag = position
                    holder.downloadProgressController!!._tag = position
                    this@RssFeedFragment.updateAdapterViewForDownload(position, holder)
                }
                if (holder.shareButton.visibility == View.VISIBLE) {
                    holder.shareButton.tag = item
                }
            }
            return convertView
        }

        /**
         * Returns the item's date, which may itself be null, or the current time when the stored
         * item is null.
         */
        override fun getDateForItem(position: Int): Date? {
            val item = getItem(position)
            return if (item != null) item._date else Date()
        }

        init {
            // image types: 0 none, 1 large, 3 video
            if (_feature._imageType != 0 && _feature._imageTag?.isInList == true) {
                // With images in the list: type 1 uses the large row, type 3 uses the alternating
                // video layouts, and any other non-zero type uses the standard row.
                _layoutResourceId = when (_feature._imageType) {
                    1 -> R.layout.row_feed_large
                    3 -> R.layout.row_feed_video_tablet
                    else -> R.layout.row_feed
                }
                // A row height set on the feature overrides the dimension default for that layout.
                if (this@RssFeedFragment._rowHeight > 0) {
                    _rowHeight = this@RssFeedFragment._rowHeight
                } else {
                    val id = if (_feature._imageType == 1) R.dimen.feed_large_image_row_height else R.dimen.feed_standard_row_height
                    _rowHeight = resources.getDimensionPixelSize(id)
                }
                _loadImages = true
            } else {
                _layoutResourceId = R.layout.row_feed_no_image
                _loadImages = false
                if (this@RssFeedFragment._rowHeight > 0) {
                    _rowHeight = this@RssFeedFragment._rowHeight
                } else {
                    _rowHeight = resources.getDimensionPixelSize(R.dimen.feed_standard_no_image_row_height)
                }
            }
            _defaultImageLink = _feature._defaultImage
            // A date is shown only when the date tag is in the list. A null _dateFormat tells
            // getView to leave the date view alone.
            if (_feature._dateTag?.isInList == true) {
                _dateFormat = SimpleDateFormat(_feature._dateTag?.outputFormat, Locale.getDefault())
            } else {
                _dateFormat = null
            }
            // Each flag stays false when its tag is absent, and the vals are assigned once from
            // these locals.
            var includeTitle = false
            var titleIsHtml = false
            var includeSubtitle = false
            var subtitleIsHtml = false
            var includeAuthor = false
            var authorIsHtml = false
            if (_feature._titleTag != null) {
                titleIsHtml = _feature._titleTag?.isHtml == true
                includeTitle = _feature._titleTag?.isInList!!
            }
            if (_feature._subtitleTag != null) {
                subtitleIsHtml = _feature._subtitleTag?.isHtml == true
                includeSubtitle = _feature._subtitleTag?.isInList!!
            }
            if (_feature._authorTag != null) {
                authorIsHtml = _feature._authorTag?.isHtml == true
                includeAuthor = _feature._authorTag?.isInList!!
            }
            _isTitleHtml = titleIsHtml
            this.includeTitle = includeTitle
            _isSubtitleHtml = subtitleIsHtml
            this.includeSubtitle = includeSubtitle
            _isAuthorHtml = authorIsHtml
            this.includeAuthor = includeAuthor
        }
    }

    /**
     * RecyclerView adapter for the standalone list. Rows are ItemWrappers, each either a feed item
     * or a child feature, and DIFF_CALLBACK decides which rows are moved, rebound or kept when a
     * new list is submitted.
     */
    open inner class FeedListAdapter : ListAdapter<ItemWrapper, RecyclerView.ViewHolder>(ItemWrapper.DIFF_CALLBACK) {
        private val layoutInflater: LayoutInflater = this@RssFeedFragment.layoutInflater
        private val _layoutResourceId: Int
        private val _rowHeight: Int
        private val _loadImages: Boolean
        private val _defaultImageLink: String?
        private val _dateFormat: SimpleDateFormat?
        private val _isTitleHtml: Boolean
        private val _isSubtitleHtml: Boolean
        private val _isAuthorHtml: Boolean

        private val includeTitle: Boolean
        private val includeSubtitle: Boolean
        private val includeAuthor: Boolean

        /**
         * childPositions is rebuilt here at once, while submitList applies the new rows only after
         * its diff completes.
         */
        open fun setData(data: List<FeedItem>) {
            Log.d(TAG, "setData: ${data.size}")
            childPositions.clear()
            val rows: MutableList<ItemWrapper> = ArrayList()
            if (_isSingleViewMode) {
                if (data.isNotEmpty()) {
                    rows.add(ItemWrapper(data[0]))
                }
            } else {
                // Example: show_before 3 and seven items. A child row goes before items 3 and 6,
                // giving rows item0, item1, item2, child, item3, item4, item5, child, item6 and
                // childPositions {3, 7}. With show_once, only the child row before item 3 is
                // added. Several child features each add their own row, in childFeatures order.
                var feedItemCount: Int
                var rowCount = 0
                for (i in data.indices) {
                    if (i > 0) {
                        for (childFeature: Feature in this@RssFeedFragment.childFeatures) {
                            if (childFeature._displayType == Feature.DisplayType.INLINE_REPEATING) {
                                // we have to show child feature after every N items
                                feedItemCount = Feature.getSettingInt(childFeature._settings, "show_before")
                            } else {
                                feedItemCount = 0
                            }
                            if (i % feedItemCount == 0 && (childFeature._displayType != Feature.DisplayType.INLINE_REPEATING || !childFeature.getSettingBoolean("show_once") || i == feedItemCount)
                            ) {
                                rows.add(ItemWrapper(childFeature))
                                // rowCount counts the rows already added, so the value recorded is the
                                // adapter position of this child row.
                                childPositions.add(rowCount++)
                            }
                        }
                    }
                    // rowCount is incremented together with every add, so it always equals
                    // rows.size and the next child row's adapter position.
                    rows.add(ItemWrapper(data[i]))
                    rowCount++
                }
            }
            // onListUpdated runs only after the new rows have been committed to the adapter.
            submitList(rows) { onListUpdated() }
        }

        /**
         * View type 0 marks child rows, since 0 is never a valid resource id. Item rows use their
         * layout resource id as the view type, so onCreateViewHolder can inflate it directly.
         */
        override fun getItemViewType(position: Int): Int {
            var viewTypeId: Int
            viewTypeId = if (childPositions.contains(position)) {
                // it's a child feature
                0
            } else if (_layoutResourceId == R.layout.row_feed_video_tablet) {
                // Tablet alternation follows item index, not row position, so inserted child rows
                // do not shift the pattern. Even items use the tablet layout and odd items use the
                // phone video layout.
                if (adapterToItemPosition(position) % 2 == 0) R.layout.row_feed_video_tablet else R.layout.row_feed_video
            } else {
                _layoutResourceId
            }
            return viewTypeId
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) {
                // it's a child feature
                val viewId = View.generateViewId()
                Log.d(TAG, "create child feature holder $viewId")
                val fragmentContainerView = FragmentContainerView(requireContext())
                fragmentContainerView.id = viewId
                fragmentContainerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                return ChildViewHolder(fragmentContainerView)
            } else {
                val v = layoutInflater.inflate(viewType, parent, false)
                if (_rowHeight > 0) {
                    var params = v.layoutParams
                    if (params == null) {
                        params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _rowHeight)
                    } else {
                        params.height = _rowHeight
                    }
                    v.layoutParams = params
                }
                // The tablet layout is passed as isRssFeedSmall, which decides which side gets the
                // padded image's margin.
                return ItemViewHolder(v, _feature, _gradientMargin, _isSingleViewMode, viewType == R.layout.row_feed_video_tablet, this@RssFeedFragment, this@RssFeedFragment)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val wrapper = getItem(position)!!
            if (holder is ItemViewHolder) {
                // Example: with childPositions {3}, row 5 binds _items[4]. The index, not the row
                // position, goes into the download tag and the download hook.
                val itemPosition = adapterToItemPosition(position)
                val feedItem = wrapper.item!!
                if (_loadImages && holder.image != null) {
                    val link: String? = if (TextUtils.isEmpty(feedItem._imageLink)) _defaultImageLink else feedItem._imageLink
                    holder.image.setImageUrl(link, _volleyProvider.imageLoader)
                }
                val sb = SpannableStringBuilder()
                var index = 0
                val title = feedItem._title
                if (includeTitle && title?.isNotEmpty() == true) {
                    val titleText: CharSequence = if (_isTitleHtml) HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_COMPACT) else title
                    sb.append(titleText)
                    sb.setSpan(AbsoluteSizeSpan(_titleSize), index, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                index = sb.length
                if (includeSubtitle) {
                    val subtitle = feedItem._subtitle
                    if (subtitle?.isNotEmpty() == true) {
                        if (index > 0) {
                            sb.append('\n')
                        }
                        val subtitleText: CharSequence = if (_isSubtitleHtml) HtmlCompat.fromHtml(subtitle, HtmlCompat.FROM_HTML_MODE_COMPACT) else subtitle
                        sb.append(subtitleText)
                        sb.setSpan(AbsoluteSizeSpan(_subtitleSize), index, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                index = sb.length
                if (includeAuthor) {
                    val author = feedItem._author
                    if (author?.isNotEmpty() == true) {
                        if (index > 0) {
                            sb.append('\n')
                        }
                        val authorText: CharSequence = if (_isAuthorHtml) HtmlCompat.fromHtml(author, HtmlCompat.FROM_HTML_MODE_COMPACT) else author
                        sb.append(authorText)
                        sb.setSpan(AbsoluteSizeSpan(_subtitleSize), index, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                holder.title.text = sb
                if (_dateFormat != null) {
                    holder.date.text = feedItem.getDateString(_dateFormat)
                }
                if (holder.favoriteButton.visibility == View.VISIBLE) {
                    // The favorite tag holds the FeedItem itself, which onClick passes to
                    // FavoriteManager.
                    holder.favoriteButton.tag = wrapper.item
                    holder.favoriteButton.isSelected = _favoriteManager.isFavorite(feedItem)
                }
                if (holder.hasDownloads) {
                    holder.downloadButton.tag = itemPosition
                    holder.downloadProgressController!!._tag = itemPosition
                    this@RssFeedFragment.updateAdapterViewForDownload(itemPosition, holder)
                }
                if (holder.shareButton.visibility == View.VISIBLE) {
                    holder.shareButton.tag = feedItem
                }
            } else if (holder is ChildViewHolder) {
                // A child row always has its fragment replaced on bind. This is why
                // notifyItemRowsChanged skips child rows.
                val fragmentContainerView = holder.fragmentContainerView
                val oldFragment = fragmentContainerView.getFragment<Fragment>()
                val newFragment = wrapper.childFeature

                // Uses this fragment's child FragmentManager, so the child features' fragments
                // follow this fragment's lifecycle. The removal and addition are committed
                // together, and the commit runs later, not at once.
                val transaction = childFragmentManager.beginTransaction()
                transaction.setReorderingAllowed(true)
                // original fragment has to be removed first
                if (oldFragment != null) {
                    transaction.remove(oldFragment)
                }
                transaction.add(fragmentContainerView.id, newFragment!!.fragmentForContainer(_featureSupport, true), null)
                transaction.commit()
            }
        }

        init {
            // image types: 0 none, 1 large, 3 video
            if (_feature._imageType != 0 && _feature._imageTag?.isInList == true) {
                // Same layout and row height rules as FeedAdapter's init, kept separately for this
                // adapter.
                _layoutResourceId = when (_feature._imageType) {
                    1 -> R.layout.row_feed_large
                    3 -> R.layout.row_feed_video_tablet
                    else -> R.layout.row_feed
                }
                if (this@RssFeedFragment._rowHeight > 0) {
                    _rowHeight = this@RssFeedFragment._rowHeight
                } else {
                    val id = if (_feature._imageType == 1) R.dimen.feed_large_image_row_height else R.dimen.feed_standard_row_height
                    _rowHeight = resources.getDimensionPixelSize(id)
                }
                _loadImages = true
            } else {
                _layoutResourceId = R.layout.row_feed_no_image
                _loadImages = false
                if (this@RssFeedFragment._rowHeight > 0) {
                    _rowHeight = this@RssFeedFragment._rowHeight
                } else {
                    _rowHeight = resources.getDimensionPixelSize(R.dimen.feed_standard_no_image_row_height)
                }
            }
            _defaultImageLink = _feature._defaultImage
            if (_feature._dateTag?.isInList == true) {
                _dateFormat = SimpleDateFormat(_feature._dateTag?.outputFormat, Locale.getDefault())
            } else {
                _dateFormat = null
            }
            var includeTitle = false
            var titleIsHtml = false
            var includeSubtitle = false
            var subtitleIsHtml = false
            var includeAuthor = false
            var authorIsHtml = false
            if (_feature._titleTag != null) {
                titleIsHtml = _feature._titleTag?.isHtml == true
                includeTitle = _feature._titleTag?.isInList!!
            }
            if (_feature._subtitleTag != null) {
                subtitleIsHtml = _feature._subtitleTag?.isHtml == true
                includeSubtitle = _feature._subtitleTag?.isInList!!
            }
            if (_feature._authorTag != null) {
                authorIsHtml = _feature._authorTag?.isHtml == true
                includeAuthor = _feature._authorTag?.isInList!!
            }
            _isTitleHtml = titleIsHtml
            this.includeTitle = includeTitle
            _isSubtitleHtml = subtitleIsHtml
            this.includeSubtitle = includeSubtitle
            _isAuthorHtml = authorIsHtml
            this.includeAuthor = includeAuthor
        }
    }

    /**
     * Holder for RecyclerView item rows. The setup that depends only on the feature runs once per
     * created view, and per-item content is written in onBindViewHolder.
     */
    inner class ItemViewHolder(
        view: View,
        feature: RssFeed,
        gradientMargin: Int,
        isSingleViewMode: Boolean,
        isRssFeedSmall: Boolean,
        onClickListener: View.OnClickListener,
        progressOnClickListener: ProgressRingController.OnClickListener
    ) : RecyclerView.ViewHolder(view) {
        val image: NetworkImageView?

        val title: TextView
        val date: TextView
        val favoriteButton: ColorableImageButton
        @JvmField val downloadButton: ColorableImageButton
        val shareButton: ColorableImageButton
        val downloadProgressContainer: View
        val hasDownloads: Boolean
        @JvmField val downloadProgressController: ProgressRingController?

        init {
            // The item index is read from the row's position at click time, so rows that moved
            // without rebinding still open the right item.
            view.setOnClickListener { onFeedItemClick(adapterToItemPosition(bindingAdapterPosition)) }
            val colors = feature._colors
            val backgroundColor = colors._background
            val textColor = colors._foreground
            image = view.findViewById(R.id.image)
            val gradient = view.findViewById<ImageView>(R.id.overlay)
            title = view.findViewById(R.id.row_title)
            date = view.findViewById(R.id.date)
            favoriteButton = view.findViewById(R.id.comment_favorite)
            downloadButton = view.findViewById(R.id.button_downloads)
            shareButton = view.findViewById(R.id.button_share)
            downloadProgressContainer = view.findViewById(R.id.container_download)
            val feedTitle = view.findViewById<TextView>(R.id.feed_title)
            // The overlay image is tinted with the background color. softenOverlay also swaps in
            // the overlay drawable and pushes it down by the gradient margin.
            if (gradient != null) {
                if (feature._softenOverlay) {
                    gradient.setImageResource(R.drawable.overlay)
                    val params = gradient.layoutParams as ViewGroup.MarginLayoutParams
                    params.topMargin = gradientMargin
                    gradient.layoutParams = params
                }
                gradient.drawable.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
            }
            // In single-view mode, the row also shows the feature's name in its own tinted title
            // bar.
            if (isSingleViewMode) {
                val titleBackground = feedTitle.background
                titleBackground?.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
                feedTitle.setTextColor(textColor)
                feedTitle.text = feature._name
            } else {
                feedTitle.visibility = View.GONE
            }
            val titleTag = feature._titleTag
            val subtitleTag = feature._subtitleTag
            val authorTag = feature._authorTag
            // The text view is hidden only when none of the title, subtitle or author tags is
            // shown in the list.
            if ((titleTag == null || !titleTag.isInList) && (subtitleTag == null || !subtitleTag.isInList) && (authorTag == null || !authorTag.isInList)) {
                title.visibility = View.GONE
            } else {
                title.visibility = View.VISIBLE
                title.setTextColor(textColor)
                // A one-element array serves as a mutable cell the listener can capture. The first
                // layout fixes a cap of two line heights, and every later layout reapplies it: a
                // 40 px line height gives a maximum height of 80 px.
                val maxLines = IntArray(1)
                title.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                    val titleView = v as TextView
                    if (maxLines[0] == 0) {
                        maxLines[0] = titleView.lineHeight * 2
                    }
                    titleView.maxHeight = maxLines[0]
                }
            }
            val dateTag = feature._dateTag
            if (dateTag != null && dateTag.isInList) {
                date.setTextColor(textColor)
            } else {
                // INVISIBLE rather than GONE, so the date's space stays in the row layout.
                date.visibility = View.INVISIBLE
            }
            if (image != null) {
                val imageType = feature._imageType
                image.scaleType = if (feature._isImageScaleFill) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                val isPaddedImage = feature._isImagePadded
                // Type 1 images are 5:4 unless square. Padding adds top and bottom margins and a
                // start margin.
                if (imageType == 1) {
                    val params = image.layoutParams as ConstraintLayout.LayoutParams
                    if (!feature._isImageSquare) {
                        // Apply a 5:4 ratio
                        params.dimensionRatio = "1.25:1"
                    }
                    if (isPaddedImage) {
                        val padding = view.context.resources.getDimensionPixelSize(R.dimen.padded_image_bottom_margin)
                        params.goneTopMargin = padding
                        params.bottomMargin = padding
                        params.marginStart = view.context.resources.getDimensionPixelSize(R.dimen.content_padding)
                    }
                    image.layoutParams = params
                } else if (imageType == 3) {
                    val params = image.layoutParams as ConstraintLayout.LayoutParams
                    if (isPaddedImage) {
                        val padding = view.context.resources.getDimensionPixelSize(R.dimen.padded_image_bottom_margin)
                        params.goneTopMargin = padding
                        params.bottomMargin = padding
                        // For type 3, the padded margin goes on the start side for tablet-layout
                        // rows and on the end side otherwise.
                        if (isRssFeedSmall) {
                            params.marginStart = view.context.resources.getDimensionPixelSize(R.dimen.content_padding)
                        } else {
                            params.marginEnd = view.context.resources.getDimensionPixelSize(R.dimen.content_padding)
                        }
                    }
                    image.layoutParams = params
                }
            }
            // Buttons show only outside single-view mode and only when the feature enables them.
            // Buttons are never focusable, so focus stays with the row itself.
            if (!isSingleViewMode && feature._hasFavorite) {
                favoriteButton.setColors(colors)
                favoriteButton.setOnClickListener(onClickListener)
            } else {
                favoriteButton.visibility = View.GONE
            }
            favoriteButton.isFocusable = false
            favoriteButton.isFocusableInTouchMode = false
            if (!isSingleViewMode && feature._hasDownload) {
                hasDownloads = true
                downloadButton.setColors(colors)
                downloadButton.setOnClickListener(onClickListener)
                // The ring's maximum is 100, so progress values given to it are percentages.
                val controller = ProgressRingController(downloadProgressContainer, R.id.download_ring, R.id.download_label)
                downloadProgressController = controller
                controller._progressBar.max = 100
                controller._label.setTextColor(textColor)
                controller.setProgressColors(colors._buttonNormal, colors._buttonDisabled)
                controller._onClickListener = progressOnClickListener
            } else {
                hasDownloads = false
                downloadButton.visibility = View.GONE
                downloadProgressController = null
            }
            downloadButton.isFocusable = false
            downloadButton.isFocusableInTouchMode = false
            if (!isSingleViewMode && feature._hasShare) {
                shareButton.setColors(colors)
                shareButton.setOnClickListener(onClickListener)
            } else {
                shareButton.visibility = View.GONE
            }
            shareButton.isFocusable = false
            shareButton.isFocusableInTouchMode = false
        }

    }

    /**
     * Holds only the container that a child feature fragment is placed into on bind.
     */
    class ChildViewHolder(child: FragmentContainerView) : RecyclerView.ViewHolder(child) {
        val fragmentContainerView: FragmentContainerView = child

    }


    /**
     * ListView counterpart of ItemViewHolder with the same setup. It sets no row click listener,
     * since the scroller reports row clicks through onListItemClick.
     */
    class Holder(
        view: View,
        feature: RssFeed,
        gradientMargin: Int,
        isSingleViewMode: Boolean,
        isRssFeedSmall: Boolean,
        onClickListener: View.OnClickListener,
        progressOnClickListener: ProgressRingController.OnClickListener
    ) {
        val image: NetworkImageView?
        val title: TextView
        val date: TextView
        val favoriteButton: ColorableImageButton
        @JvmField val downloadButton: ColorableImageButton
        val shareButton: ColorableImageButton
        val downloadProgressContainer: View
        val hasDownloads: Boolean
        @JvmField val downloadProgressController: ProgressRingController?

        init {
            val colors = feature._colors
            val backgroundColor = colors._background
            val textColor = colors._foreground
            image = view.findViewById(R.id.image)
            val gradient = view.findViewById<ImageView>(R.id.overlay)
            title = view.findViewById(R.id.row_title)
            date = view.findViewById(R.id.date)
            favoriteButton = view.findViewById(R.id.comment_favorite)
            downloadButton = view.findViewById(R.id.button_downloads)
            shareButton = view.findViewById(R.id.button_share)
            downloadProgressContainer = view.findViewById(R.id.container_download)
            val feedTitle = view.findViewById<TextView>(R.id.feed_title)
            if (gradient != null) {
                if (feature._softenOverlay) {
                    gradient.setImageResource(R.drawable.overlay)
                    val params = gradient.layoutParams as ViewGroup.MarginLayoutParams
                    params.topMargin = gradientMargin
                    gradient.layoutParams = params
                }
                gradient.drawable.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
            }
            if (isSingleViewMode) {
                val titleBackground = feedTitle.background
                titleBackground?.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY)
                feedTitle.setTextColor(textColor)
                feedTitle.text = feature._name
            } else {
                feedTitle.visibility = View.GONE
            }
            val titleTag = feature._titleTag
            val subtitleTag = feature._subtitleTag
            val authorTag = feature._authorTag
            if ((titleTag == null || !titleTag.isInList) && (subtitleTag == null || !subtitleTag.isInList) && (authorTag == null || !authorTag.isInList)) {
                title.visibility = View.GONE
            } else {
                title.visibility = View.VISIBLE
                title.setTextColor(textColor)
                val maxLines = IntArray(1)
                title.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                    val titleView = v as TextView
                    if (maxLines[0] == 0) {
                        maxLines[0] = titleView.lineHeight * 2
                    }
                    titleView.maxHeight = maxLines[0]
                }
            }
            val dateTag = feature._dateTag
            if (dateTag != null && dateTag.isInList) {
                date.setTextColor(textColor)
            } else {
                date.visibility = View.INVISIBLE
            }
            if (image != null) {
                val imageType = feature._imageType
                image.scaleType = if (feature._isImageScaleFill) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
                val isPaddedImage = feature._isImagePadded
                if (imageType == 1) {
                    val params = image.layoutParams as ConstraintLayout.LayoutParams
                    if (!feature._isImageSquare) {
                        // Apply a 5:4 ratio
                        params.dimensionRatio = "1.25:1"
                    }
                    if (isPaddedImage) {
                        val padding = view.context.resources.getDimensionPixelSize(R.dimen.padded_image_bottom_margin)
                        params.goneTopMargin = padding
                        params.bottomMargin = padding
                        params.marginStart = view.context.resources.getDimensionPixelSize(R.dimen.content_padding)
                    }
                    image.layoutParams = params
                } else if (imageType == 3) {
                    val params = image.layoutParams as ConstraintLayout.LayoutParams
                    if (isPaddedImage) {
                        val padding = view.context.resources.getDimensionPixelSize(R.dimen.padded_image_bottom_margin)
                        params.goneTopMargin = padding
                        params.bottomMargin = padding
                        if (isRssFeedSmall) {
                            params.marginStart = view.context.resources.getDimensionPixelSize(R.dimen.content_padding)
                        } else {
                            params.marginEnd = view.context.resources.getDimensionPixelSize(R.dimen.content_padding)
                        }
                    }
                    image.layoutParams = params
                }
            }
            if (!isSingleViewMode && feature._hasFavorite) {
                favoriteButton.setColors(colors)
                favoriteButton.setOnClickListener(onClickListener)
            } else {
                favoriteButton.visibility = View.GONE
            }
            favoriteButton.isFocusable = false
            favoriteButton.isFocusableInTouchMode = false
            if (!isSingleViewMode && feature._hasDownload) {
                hasDownloads = true
                downloadButton.setColors(colors)
                downloadButton.setOnClickListener(onClickListener)
                val controller = ProgressRingController(downloadProgressContainer, R.id.download_ring, R.id.download_label)
                downloadProgressController = controller
                controller._progressBar.max = 100
                controller._label.setTextColor(textColor)
                controller.setProgressColors(colors._buttonNormal, colors._buttonDisabled)
                controller._onClickListener = progressOnClickListener
            } else {
                hasDownloads = false
                downloadButton.visibility = View.GONE
                downloadProgressController = null
            }
            downloadButton.isFocusable = false
            downloadButton.isFocusableInTouchMode = false
            if (!isSingleViewMode && feature._hasShare) {
                shareButton.setColors(colors)
                shareButton.setOnClickListener(onClickListener)
            } else {
                shareButton.visibility = View.GONE
            }
            shareButton.isFocusable = false
            shareButton.isFocusableInTouchMode = false
            // Stored last, after setup completes, so getView finds a fully built Holder when it
            // reuses the view.
            view.tag = this
        }
    }

    /**
     * One list row. isItem tells the two kinds apart: a feed item row has item set, and a child
     * row has childFeature set (possibly null).
     */
    class ItemWrapper {
        val isItem: Boolean
        val item: FeedItem?
        val childFeature: Feature?

        constructor(data: FeedItem) {
            isItem = true
            item = data
            childFeature = null
        }

        constructor(feature: Feature?) {
            isItem = false
            item = null
            childFeature = feature
        }

        companion object {
            val DIFF_CALLBACK: DiffUtil.ItemCallback<ItemWrapper> = object : DiffUtil.ItemCallback<ItemWrapper>() {
                // Rows match only within the same kind and with equal _id values. An item row
                // never matches a child row, so switching a position between kinds creates a new
                // holder.
                override fun areItemsTheSame(oldItem: ItemWrapper, newItem: ItemWrapper): Boolean {
                    if (newItem.isItem && oldItem.item != null) {
                        return if (oldItem.isItem && newItem.item != null) {
                            oldItem.item?._id?.equals(newItem.item?._id) == true
                        } else {
                            false
                        }
                    } else if (!newItem.isItem && oldItem.childFeature != null) {
                        return if (!oldItem.isItem && newItem.childFeature != null) {
                            oldItem.childFeature?._id == newItem.childFeature?._id
                        } else {
                            false
                        }
                    }
                    return false
                }

                // Called only after areItemsTheSame returned true. Equal contents mean ListAdapter
                // keeps the row's existing binding.
                override fun areContentsTheSame(oldItem: ItemWrapper, newItem: ItemWrapper): Boolean {
                    if (oldItem.isItem && oldItem.item != null) {
                        return oldItem.item?.equals(newItem.item) == true
                    } else if (!oldItem.isItem && oldItem.childFeature != null) {
                        return oldItem.childFeature?.equals(newItem.childFeature) == true
                    }
                    return false
                }
            }
        }
    }

    /**
     * Argument keys. FEATURE is private, while the other three are public because
     * RssFeedContainerFragment and the scroller's code build or read bundles with them.
     */
    companion object {
        private const val TAG = "RssFeedFragment"
        private const val FEATURE = "com.quavaren.wallaby.FEATURE"
        const val IS_IN_SCROLLER = "com.quavaren.wallaby.IS_IN_SCROLLER"
        const val FROM_FAVORITES = "com.quavaren.wallaby.FROM_FAVORITES"
        const val INITIAL_POSITION = "com.quavaren.wallaby.INITIAL_POSITION"
        /** notifyItemRowsChanged's payload: the row's item is unchanged, only its marks may be. */
        private val ROW_STATE_CHANGED = Any()
    }
}
