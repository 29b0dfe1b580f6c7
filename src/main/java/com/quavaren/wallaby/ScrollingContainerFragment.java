/*
 * Lays out a container feature's child features inside one screen. After the scroller's first
 * layout pass, addContentFeatures reads the features from the arguments, groups them by display
 * type, and sorts each group by order. Banners go into frame layouts in the main column. Other
 * fragments go into the inline area or the scroll container. List features report their adapters
 * through onListFeatureReady. Their item views are inserted as direct children of the scroll
 * container, at an index summed from the sizes of the wrappers before them, and a
 * ListFeatureObserver per adapter rebuilds those views on change. Date lists are merged newest
 * first once every date feature has an observer. Two runnables posted on the main handler coalesce
 * this work, and the last step inserts repeating features every N children.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.ArraySet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quavaren.wallaby.databinding.FragmentScrollingContainerBinding;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.ScrollingContainer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ScrollingContainerFragment extends FeatureContainerFragment implements ListFeatureInterface.OnListFeatureReadyListener {
    private static final String TAG = "ScrollingContainerFragment";
    private final static String LOG_TAG = "ScrollingContainer";
    /**
     * View tag key that marks repeating-feature containers, which is how removeRepeatingFeatures
     * finds them among the list item views.
     */
    private final static int TAG_KEY = R.id.scrollingContainerTag;
    public FragmentScrollingContainerBinding binding;
    public ScrollingContainer _feature;
    public LinearLayout _mainContents;
    /**
     * Maps a banner feature id to its container view id and whether it sits on top. onDestroyView
     * does not reset it, so onCreateView can re-create containers with the same ids, in insertion
     * order.
     */
    public LinkedHashMap<Integer, BannerViewTracker> _bannerContainerViews;
    /**
     * Holds the INLINE_BY_POSITION wrappers first, then header, then bottom ones. In the scroll
     * container, the date item views sit between the first group and the rest.
     */
    public ArrayList<FeatureWrapper> _scrollingFeatures;
    public final ArrayList<FeatureWrapper> _dateFeatures = new ArrayList<>();
    /**
     * Holds one observer per date feature whose adapter has reported ready. Both runnables compare
     * its size with _dateFeatures before doing any work.
     */
    public final ArrayList<ListFeatureObserver> _dateObservers = new ArrayList<>();
    /**
     * Observers of the list features loaded into the scroll view, kept so they can be
     * unregistered when replaced.
     */
    public final ArrayList<ListFeatureObserver> _listObservers = new ArrayList<>();
    /**
     * Holds the ids of scroll-view list features waiting for their adapter.
     * _completeNonDateListFeatures gets the ids whose views have been inserted, and equal sizes
     * mean every list is in place.
     */
    public final ArraySet<Integer> _nonDateListFeatures = new ArraySet<>();
    public final ArraySet<Integer> _completeNonDateListFeatures = new ArraySet<>();
    public ArrayList<RepeatingWrapper> _repeatingFeatures;
    public boolean isLayedOut;
    public boolean isContentAdded;
    /**
     * Next insertion index for top banners, so each new top banner goes below the earlier ones but
     * above the rest of the main column.
     */
    public int _bannerIndex = 0;
    /**
     * Number of INLINE_BY_POSITION wrappers. It is also the list index in _scrollingFeatures at
     * which the date item views are counted into a child index.
     */
    public int _mainScrollWrapperIndex = 0;
    /**
     * Number of date item views currently in the scroll container; loadFromDateAdapters uses it to
     * remove the previous batch.
     */
    public int _dateItemSize = 0;
    public final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Callers remove these before posting, so several triggers in one main-loop pass lead to a
     * single run.
     */
    public final Runnable loadFromDateAdaptersRunnable = new ScrollingContainerRunnable(this, 0);
    public final Runnable contentCompleteRunnable = new ScrollingContainerRunnable(this, 1);
    @Override
    public int getContentAreaHeight() {
        // Returns 0 before the view is created or after it is destroyed, when binding is null.
        if (binding != null && binding.scrollingContainerScroller != null) {
            return binding.scrollingContainerScroller.getHeight();
        }

        return 0;
    }

    /**
     * Acts only for date features. Dropping the observer makes run kind 0 wait until
     * onListFeatureReady adds a new one for this feature. The IllegalStateException thrown when
     * the observer is already unregistered is ignored.
     */
    public void onListFeatureWillReload(Feature feature, Adapter adapter) {
        if (feature._displayType == Feature.DisplayType.INLINE_BY_DATE && adapter instanceof DateAdapterInterface) {
            // Need to remove the old ListFeatureObserver
            FeatureWrapper found = null;
            for (FeatureWrapper wrapper: _dateFeatures) {
                if (feature._id == wrapper.feature._id) {
                    found = wrapper;
                    break;
                }
            }
            if (found == null) return;
            Log.d(LOG_TAG, "onListFeatureWillReload: " + feature._name);
            for (Iterator<ListFeatureObserver> iterator = _dateObservers.iterator(); iterator.hasNext(); ) {
                ListFeatureObserver observer = iterator.next();
                if (observer._wrapper == found) {
                    iterator.remove();
                    try {
                        observer._adapter.unregisterDataSetObserver(observer);
                    } catch (IllegalStateException ignore) { }
                    break;
                }
            }
        }
    }

    @Override
    public void onListFeatureReady(ListFeatureInterface fragment, Feature feature, Adapter adapter) {
        // Date lists are not inserted here. Their views are built only by the merged rebuild in
        // loadFromDateAdapters.
        if (feature._displayType == Feature.DisplayType.INLINE_BY_DATE && adapter instanceof DateAdapterInterface) {
            // We use the observer to load views
            FeatureWrapper found = null;
            for (FeatureWrapper wrapper: _dateFeatures) {
                if (feature._id == wrapper.feature._id) {
                    found = wrapper;
                    break;
                }
            }
            if (found == null) return;
            // Replace any existing observer for this feature with a new one.
            for (Iterator<ListFeatureObserver> iterator = _dateObservers.iterator(); iterator.hasNext(); ) {
                ListFeatureObserver observer = iterator.next();
                if (observer._wrapper == found) {
                    iterator.remove();
                    try {
                        observer._adapter.unregisterDataSetObserver(observer);
                    } catch (IllegalStateException ignore) { }
                    break;
                }
            }
            // The new observer registers itself with the adapter. The posted load does nothing
            // until every date feature has an observer.
            _dateObservers.add(new ListFeatureObserver(adapter, found, fragment));
            Log.d(LOG_TAG, "onListFeatureReady posting load runnable");
            _handler.removeCallbacks(loadFromDateAdaptersRunnable);
            _handler.post(loadFromDateAdaptersRunnable);
            return;
        }
        // Use the adapter to load the views into the scroll container.
        FeatureWrapper foundFw = null;
        int viewIndex = 0;
        for (int listIndex = 0; listIndex < _scrollingFeatures.size(); listIndex++) {
            if (listIndex == _mainScrollWrapperIndex) {
                // If we've reached the end of the first level, add any date items
                viewIndex += _dateItemSize;
            }
            FeatureWrapper fw = _scrollingFeatures.get(listIndex);
            if (feature._id == fw.feature._id) {
                foundFw = fw;
                break;
            }
            viewIndex += fw.size;
        }
        if (foundFw == null) return;
        // Create views & add to the ScrollView
        int numOfItems = adapter.getCount();
        Integer bgColor = feature._colors._background;
        int loopBgColor = (bgColor == null) ? Color.WHITE : bgColor;
        // Items go in at consecutive indexes from viewIndex, pushing all later children down.
        for (int i = 0; i < numOfItems; i++, viewIndex++) {
            View view = adapter.getView(i, null, binding.scrollingContainerScrollContainer);
            view.setBackgroundColor(loopBgColor);
            final int position = i;
            // The item id is read from the adapter when the click happens, not when the view is
            // built.
            view.setOnClickListener(v -> fragment.onItemSelected(position, adapter.getItemId(position)));
            binding.scrollingContainerScrollContainer.addView(view, viewIndex);
        }
        // The observer registers itself with the adapter in its constructor; later adapter changes
        // rebuild this feature's views. One from an earlier call for this feature is unregistered.
        for (Iterator<ListFeatureObserver> iterator = _listObservers.iterator(); iterator.hasNext(); ) {
            ListFeatureObserver observer = iterator.next();
            if (observer._wrapper == foundFw) {
                iterator.remove();
                observer._adapter.unregisterDataSetObserver(observer);
            }
        }
        _listObservers.add(new ListFeatureObserver(adapter, foundFw, fragment));
        // Recording the count lets later index sums, and this wrapper's observer, skip over these
        // views.
        foundFw.size = numOfItems;
        _completeNonDateListFeatures.add(foundFw.feature._id);
        // The posted check inserts repeating features once all lists and date observers are in.
        _handler.removeCallbacks(contentCompleteRunnable);
        _handler.post(contentCompleteRunnable);
    }

    public void addContentFeatures() {
        // Ensure repeating features are removed before we loop over all the old wrappers
        removeRepeatingFeatures();
        // Set before any early return, so neither onResume nor the layout callback adds content
        // twice for this view.
        isContentAdded = true;
        ArrayList<Feature> features = getArguments().getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
        if (features == null) return;
        int listSize = features.size();
        ArrayList<Feature> tempBannerFeatures = new ArrayList<>(listSize);
        ArrayList<FeatureWrapper> tempScrollingFeatures = new ArrayList<>(listSize);
        ArrayList<FeatureWrapper> tempBottomFeatures = new ArrayList<>(listSize);
        _dateFeatures.clear();
        ArrayList<FeatureWrapper> tempHeaderFeatures = new ArrayList<>(listSize);
        _repeatingFeatures = new ArrayList<>(listSize);
        FragmentManager fm = getChildFragmentManager();
        for (Feature feature : features) {
            // Features of any other display type are not placed.
            switch (feature._displayType) {
                case TOP_BANNER:
                case BOTTOM_BANNER:
                    tempBannerFeatures.add(feature);
                    break;
                case INLINE_REPEATING:
                    _repeatingFeatures.add(new RepeatingWrapper(feature));
                    break;
                case INLINE_BY_POSITION:
                    tempScrollingFeatures.add(new FeatureWrapper(feature));
                    break;
                case TOP_CONTENT:
                    tempHeaderFeatures.add(new FeatureWrapper(feature));
                    break;
                case BOTTOM_CONTENT:
                    tempBottomFeatures.add(new FeatureWrapper(feature));
                    break;
                case INLINE_BY_DATE:
                    FeatureWrapper wrapper = new FeatureWrapper(feature);
                    _dateFeatures.add(wrapper);
                    break;
            }
        }
        // The wrappers sort by their feature's _order, ascending.
        Collections.sort(tempBannerFeatures);
        Collections.sort(tempScrollingFeatures);
        Collections.sort(tempBottomFeatures);
        Collections.sort(tempHeaderFeatures);
        Collections.sort(_repeatingFeatures);
        _mainScrollWrapperIndex = tempScrollingFeatures.size();
        int totalListSize = tempScrollingFeatures.size() + tempBottomFeatures.size() + tempHeaderFeatures.size();
        _scrollingFeatures = new ArrayList<>(totalListSize);
        _scrollingFeatures.addAll(tempScrollingFeatures);
        _scrollingFeatures.addAll(tempHeaderFeatures);
        _scrollingFeatures.addAll(tempBottomFeatures);

        // Observers made for the old wrappers are unregistered, so they no longer rebuild views.
        unregisterObservers();
        _nonDateListFeatures.clear();
        _completeNonDateListFeatures.clear();

        // Add elements to top and bottom containers
        FragmentTransaction ft = fm.beginTransaction();
        // The content of an earlier view, or that Android restored, gives way to the content added
        // below; a detail screen shown over it stays.
        for (Fragment old : fm.getFragments()) {
            if (old.getId() != R.id.scrollingContainer_inline && old.getId() != R.id.scrollingContainerFragment) ft.remove(old);
        }
        // On the first call every banner gets a new container. On later calls, a banner already in
        // the map reuses the container id that onCreateView re-created.
        boolean isAdd = false;
        if (_bannerContainerViews == null) {
            _bannerContainerViews = new LinkedHashMap<>(tempBannerFeatures.size());
            isAdd = true;
        }
        for (Feature tempBannerFeature : tempBannerFeatures) {
            int newId = -1;
            Integer tempBannerId = tempBannerFeature._id;
            if (isAdd || !_bannerContainerViews.containsKey(tempBannerId)) {
                // The generated id lets the transaction find the new FrameLayout as a fragment
                // container.
                newId = View.generateViewId();
                final ViewGroup.LayoutParams containerLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                FragmentActivity activity = getActivity();
                ViewGroup layout = new FrameLayout(activity);
                layout.setId(newId);
                ViewGroup parentLayout;
                if (tempBannerFeature._displayType == Feature.DisplayType.TOP_BANNER) {
                    parentLayout = _mainContents;
                    // Top banners are inserted in sequence from index 0. For example, the first
                    // goes at 0 and the second at 1, above the content that was already there.
                    parentLayout.addView(layout, _bannerIndex++, containerLp);
                    _bannerContainerViews.put(tempBannerId, new BannerViewTracker(newId, true));
                } else {
                    parentLayout = _mainContents;
                    // Bottom banners are appended after everything else in the main column.
                    parentLayout.addView(layout, containerLp);
                    _bannerContainerViews.put(tempBannerId, new BannerViewTracker(newId, false));
                }
            } else {
                BannerViewTracker tracker = _bannerContainerViews.get(tempBannerId);
                if (tracker != null) {
                    newId = tracker.viewId;
                }
            }
            // This is reached only when a banner id is in the map with a null tracker.
            if (newId == -1) continue;
            Fragment fragment = tempBannerFeature.fragmentForContainer((FeatureSupportInterface) getActivity(), false);
            if (fragment != null) {
                ft.add(newId, fragment);
            }
        }

        // A lone scrolling feature with no date features fills the inline container at full width.
        // It is never registered as a list feature, so the content-complete check finds zero lists
        // pending.
        if (_scrollingFeatures.size() == 1 && _dateFeatures.isEmpty()) {
            addScrollingFeature(ft, _scrollingFeatures.get(0), true);
        } else {
            // Add main features
            for (FeatureWrapper fw : tempScrollingFeatures) {
                addScrollingFeature(ft, fw, false);
            }
            // Add header features to appropriate container
            for (FeatureWrapper fw : tempHeaderFeatures) {
                addScrollingFeature(ft, fw, false);
            }
            // Add bottom features to appropriate container
            for (FeatureWrapper fw : tempBottomFeatures) {
                addScrollingFeature(ft, fw, false);
            }
            // Need to get adapters from dateFragments before adding views/observers to the scroll view
            for (FeatureWrapper dateWrapper : _dateFeatures) {
                Fragment fragment = dateWrapper.feature.fragmentForContainer((FeatureSupportInterface) getActivity(), true);
                if (fragment instanceof ListFeatureInterface) {
                    // Size 0 because date items are counted in _dateItemSize, not in the wrapper.
                    dateWrapper.size = 0;
                    ListFeatureInterface listFeatureInterface = (ListFeatureInterface) fragment;
                    listFeatureInterface.setOnListFeatureReadyListener(this);
                    // Container id 0 adds the fragment without a view. It only has to supply its
                    // adapter through the listener.
                    ft.add(0, fragment);
                }
            }
        }
        // The commit runs later. If no lists or date features are pending, the posted check finds
        // equal counts and adds repeating features right away.
        ft.commit();
        _handler.removeCallbacks(contentCompleteRunnable);
        _handler.post(contentCompleteRunnable);
    }

    /**
     * Unregisters and drops every list and date observer; the lists register new ones when they
     * are ready again.
     */
    public void unregisterObservers() {
        for (ListFeatureObserver observer : _dateObservers) {
            observer._adapter.unregisterDataSetObserver(observer);
        }
        for (ListFeatureObserver observer : _listObservers) {
            observer._adapter.unregisterDataSetObserver(observer);
        }
        _dateObservers.clear();
        _listObservers.clear();
    }

    /**
     * Walks the original child positions 1..N, and for each wrapper whose repeatingCount divides
     * the position, inserts a container after that many original children. insertAt shifts each
     * later index by the containers already inserted. For example, with count 3 and 7 children,
     * containers go in at 3, then at 1 + 6 = 7. A show_once wrapper is inserted only at position
     * repeatingCount.
     */
    public void addRepeatingFeatures() {
        if (binding == null || _repeatingFeatures == null || _repeatingFeatures.isEmpty()) return;
        Log.d(LOG_TAG, "addRepeatingFeatures");
        // Counted before the loop, so the containers added here are not walked again.
        int lastIndex = binding.scrollingContainerScrollContainer.getChildCount();
        int insertAt = 0;
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Reordering lets the transaction optimise the batched adds.
        ft.setReorderingAllowed(true);
        for (int origIndex = 1; origIndex <= lastIndex; origIndex++) {
            // Check all repeating wrappers
            for (RepeatingWrapper wrapper : _repeatingFeatures) {
                if (origIndex % wrapper.repeatingCount != 0) continue;
                if (wrapper.isOnlyOnce && origIndex != wrapper.repeatingCount) continue;
                Fragment fragment = wrapper.feature.fragmentForContainer((FeatureSupportInterface) getActivity(), true);
                if (fragment == null) continue;
                // Create a container for the repeating feature
                int newId = View.generateViewId();
                FragmentContainerView layout = new FragmentContainerView(requireContext());
                layout.setId(newId);
                // The tag is the mark removeRepeatingFeatures looks for.
                layout.setTag(TAG_KEY, new Object());
                ViewGroup.LayoutParams containerLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                binding.scrollingContainerScrollContainer.addView(layout, insertAt + origIndex, containerLp);
                ft.add(newId, fragment);
                insertAt++;
            }
        }
        ft.commit();
    }

    /**
     * Removes every tagged container and its fragment in a single transaction.
     */
    public void removeRepeatingFeatures() {
        if (binding == null) return;
        int count = binding.scrollingContainerScrollContainer.getChildCount();
        Log.d(LOG_TAG, "removeRepeatingFeatures: " + count);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setReorderingAllowed(true);
        // Iterates from the end, so removing a child does not shift the indexes still to be
        // visited.
        for (int i = count - 1; i >= 0; i--) {
            View v = binding.scrollingContainerScrollContainer.getChildAt(i);
            // Repeating view containers have a tag
            if (v.getTag(TAG_KEY) == null) continue;
            // Looked up while the view is still attached, so it resolves this fragment's child
            // manager rather than the activity's.
            if (v instanceof FragmentContainerView) {
                Fragment f = ((FragmentContainerView) v).getFragment();
                if (f != null) {
                    ft.remove(f);
                }
            }
            binding.scrollingContainerScrollContainer.removeViewAt(i);
        }
        ft.commit();
    }

    /**
     * A feature becomes one of three things: a fragment in the inline container, a viewless list
     * fragment whose items are inserted later, or a fragment added to the scroll container.
     */
    public void addScrollingFeature(FragmentTransaction ft, FeatureWrapper fw, boolean forceInlineFullWidth) {
        if (forceInlineFullWidth) {
            //load into the inline container
            Fragment fragment = fw.feature.fragmentForContainer((FeatureSupportInterface) getActivity(), false);
            if (fragment != null) {
                ft.add(R.id.scrollingContainer_inline, fragment);
            }
        } else {
            //load into scrollView
            Fragment fragment = fw.feature.fragmentForContainer((FeatureSupportInterface) getActivity(), true);
            if (fragment instanceof ListFeatureInterface) {
                // Stays pending until onListFeatureReady marks it complete, which holds back the
                // repeating features.
                _nonDateListFeatures.add(fw.feature._id);
                // Size 0 so index sums skip this list until its items are inserted.
                fw.size = 0;
                ListFeatureInterface listFeatureInterface = (ListFeatureInterface)fragment;
                listFeatureInterface.setOnListFeatureReadyListener(this);
                ft.add(0, fragment);
            } else {
                if (fragment != null) {
                    //load into the scroll view's container
                    ft.add(R.id.scrollingContainer_scrollContainer, fragment);
                }
            }
        }
    }

    /**
     * Rebuilds all date item views as one batch. It computes the batch's start index as the sum of
     * the position wrappers' sizes, removes the previous oldSize views there, then repeatedly
     * takes the next item with the latest date across all adapters. For example, adapters with
     * dates [10, 5] and [8] give 10, 8, 5.
     */
    public void loadFromDateAdapters() {
        removeRepeatingFeatures();
        // Get all the adapters from fragments
        // Load as many items as there are
        // Sort them by date across all adapters
        int viewIndex = 0;
        int oldSize = _dateItemSize;
        HashMap<ListFeatureObserver, Integer> currentDateItems = new HashMap<>(_dateObservers.size());
        int newSize = 0;
        for (ListFeatureObserver observer : _dateObservers) {
            newSize += observer._adapter.getCount();
            currentDateItems.put(observer, 0);
        }

        Log.d(LOG_TAG, "loadFromDateAdapters oldSize = " + oldSize + ", newSize = " + newSize + ", num adapters = " + currentDateItems.size());

        // Only the position wrappers come before the date items.
        for (int i = 0; i < _mainScrollWrapperIndex; i++) {
            FeatureWrapper fw = _scrollingFeatures.get(i);
            viewIndex += fw.size;
        }
        // Stored before inserting, so the new count is in place for the next rebuild.
        _dateItemSize = newSize;
        if (binding.scrollingContainerScrollContainer.getChildCount() > 0) {
            // With oldSize 0 this removes nothing.
            binding.scrollingContainerScrollContainer.removeViews(viewIndex, oldSize);
        }
        while (!currentDateItems.isEmpty()) {
            ListFeatureObserver winner = null;
            Date latestDate = null;
            // Each pass compares every adapter's next unread item. An exhausted adapter leaves the
            // map, and on equal dates the first observer iterated keeps the slot.
            for (Iterator<ListFeatureObserver> iterator = currentDateItems.keySet().iterator(); iterator.hasNext();) {
                ListFeatureObserver observer = iterator.next();
                Integer current = currentDateItems.get(observer);
                if (current == null) continue;
                if (current >= observer._adapter.getCount()) {
                    // this adapter has no items left
                    iterator.remove();
                    continue;
                }
                Adapter adapter = observer._adapter;
                if (winner == null) {
                    DateAdapterInterface daf = (DateAdapterInterface) adapter;
                    winner = observer;
                    latestDate = daf.getDateForItem(current);
                    continue;
                }
                DateAdapterInterface observerAdapter = (DateAdapterInterface) adapter;
                Date observerDate = observerAdapter.getDateForItem(current);
                if (observerDate.after(latestDate)) {
                    // later date goes first
                    winner = observer;
                    latestDate = observerDate;
                }
            }
            // The map emptied during this pass, so every item has been placed.
            if (winner == null) break;

            // Now we can load the view
            Integer current = currentDateItems.get(winner);
            if (current == null) continue;
            int position = current;
            Adapter adapter = winner._adapter;
            // call getItemId before incrementing current
            final long itemId = adapter.getItemId(position);
            currentDateItems.put(winner, current + 1);
            Integer bgColor = winner._wrapper.feature._colors._background;
            int loopBgColor = (bgColor == null) ? Color.WHITE : bgColor;
            View view = adapter.getView(position, null, binding.scrollingContainerScrollContainer);
            view.setBackgroundColor(loopBgColor);
            ListFeatureInterface fragment = winner._fragment;
            // Unlike the other click handlers, the id here is the one read before the view was
            // built.
            view.setOnClickListener(v -> fragment.onItemSelected(position, itemId));
            binding.scrollingContainerScrollContainer.addView(view, viewIndex++);
        }
        // The date batch may complete the content, so the repeating check runs again.
        _handler.removeCallbacks(contentCompleteRunnable);
        _handler.post(contentCompleteRunnable);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The feature is read from the arguments once and kept across re-created views.
        if (_feature == null) {
            _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        }
        Log.d(TAG, "onCreateView " + ((savedInstanceState == null) ? "no state" : "yes state") + " - " + _feature._name);

        binding = FragmentScrollingContainerBinding.inflate(inflater, container, false);
        final FrameLayout root = binding.getRoot();
        root.setBackgroundColor(_feature._colors.getBackgroundColor());
        _mainContents = root.findViewById(R.id.scrollingContainer_main);

        // Consume touches
        root.setOnTouchListener((v, event) -> {
            // consume
            return true;
        });

        // A one-shot listener. Content is added in a post after the first layout, when the
        // scroller has a height for getContentAreaHeight.
        binding.scrollingContainerScroller.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (binding == null) return;
                        ViewTreeObserver observer = binding.scrollingContainerScroller.getViewTreeObserver();
                        observer.removeOnGlobalLayoutListener(this);
                        binding.scrollingContainerScroller.post(() -> {
                            isLayedOut = true;
                            if (!isContentAdded) {
                                addContentFeatures();
                            }
                        });
                    }
                });

        // Re-create the banner containers from a previous view
        ViewGroup layout;
        // Re-creates the containers with their saved ids, in the same top and bottom order, so the
        // banner fragments can be placed back into views with those ids.
        if (_bannerContainerViews != null) {
            _bannerIndex = 0;
            for (BannerViewTracker tracker : _bannerContainerViews.values()) {
                final ViewGroup.LayoutParams containerLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                FragmentActivity activity = getActivity();
                layout = new FrameLayout(activity);
                layout.setId(tracker.viewId);
                if (tracker.isTopBanner) {
                    _mainContents.addView(layout, _bannerIndex++, containerLp);
                } else {
                    _mainContents.addView(layout, containerLp);
                }
            }
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds content only if the first layout has already happened and content is still missing.
        if (isLayedOut && !isContentAdded) {
            addContentFeatures();
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView " + (_feature != null ? _feature._name : "no name"));
        super.onDestroyView();
        // Clears the binding, so the posted callbacks and getContentAreaHeight see no view.
        binding = null;
        isLayedOut = false;
        isContentAdded = false;
        // The date items went with the view, and its observers must not run against the next one.
        _dateItemSize = 0;
        unregisterObservers();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Routes the request through the parent fragment when there is one.
        Fragment parent = getParentFragment();
        if (parent != null) {
            parent.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to every child fragment.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment == null) continue;
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType displayType) {
        // Shown fullscreen if either the current or the new display is fullscreen,
        // otherwise in the inline container.
        @IdRes int subId = R.id.scrollingContainer_inline;
        if (_displayDeque.peekFirst() == Feature.DetailDisplayType.FULLSCREEN ||
                displayType == Feature.DetailDisplayType.FULLSCREEN) {
            _displayDeque.addFirst(Feature.DetailDisplayType.FULLSCREEN);
            subId = R.id.scrollingContainerFragment;
        } else {
            _displayDeque.addFirst(Feature.DetailDisplayType.NORMAL);
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The back stack entry lets Back pop the detail screen.
        ft.addToBackStack(null);
        ft.replace(subId, fragment);
        if (fragment instanceof FeatureWithNav) {
            // Makes the fragment the primary navigation fragment, so its child fragment manager
            // gets Back first.
            ft.setPrimaryNavigationFragment(fragment);
        }
        ft.commit();
    }

    /**
     * Wraps a feature with the number of scroll-container children it occupies. The size is 1 by
     * default, 0 while a list waits for its adapter, and the adapter count once items are
     * inserted. Wrappers sort by feature order.
     */
    public static class FeatureWrapper implements Comparable {
        public final Feature feature;
        public int size;
        public FeatureWrapper(Feature feature) {
            this.feature = feature;
            size = 1; // is a single list item
        }

        @Override
        public int compareTo(Object other) {
            FeatureWrapper o = (FeatureWrapper) other;
            return Integer.compare(this.feature._order, o.feature._order);
        }
    }

    @SuppressWarnings("rawtypes")
    public static class RepeatingWrapper implements Comparable {
        public final Feature feature;
        public final int repeatingCount;
        public final boolean isOnlyOnce;
        public RepeatingWrapper(Feature feature) {
            this.feature = feature;
            // The "show_before" setting gives the child interval used in addRepeatingFeatures;
            // "show_once" limits it to the first interval.
            repeatingCount = (feature._displayType == Feature.DisplayType.INLINE_REPEATING) ? Feature.getSettingInt(feature._settings, "show_before") : 0;
            isOnlyOnce = (feature._displayType == Feature.DisplayType.INLINE_REPEATING && feature.getSettingBoolean("show_once"));
        }

        @Override
        public int compareTo(Object other) {
            RepeatingWrapper o = (RepeatingWrapper) other;
            return Integer.compare(this.feature._order, o.feature._order);
        }
    }

    /**
     * Records which container id a banner uses and whether it sits on top, so the container can be
     * re-created.
     */
    public static class BannerViewTracker {
        public final int viewId;
        public final boolean isTopBanner;
        public BannerViewTracker(int viewId, boolean isTopBanner) {
            this.viewId = viewId;
            this.isTopBanner = isTopBanner;
        }
    }

    // Rebuilds a feature's views in the scroll container when its adapter changes,
    // reusing views by view type.
    public class ListFeatureObserver extends DataSetObserver {
        /**
         * Detached views waiting for reuse, keyed by view type.
         */
        public final SparseArray<Deque<View>> _viewCaches;
        /**
         * Maps item position to the view type last bound there. Integer.MIN_VALUE means nothing
         * was bound at that position.
         */
        public final SparseIntArray _viewTypeMap;
        public final Adapter _adapter;
        public final FeatureWrapper _wrapper;
        public final ListFeatureInterface _fragment;

        public ListFeatureObserver(Adapter adapter, FeatureWrapper wrapper, ListFeatureInterface fragment) {
            _wrapper = wrapper;
            _adapter = adapter;
            _fragment = fragment;
            adapter.registerDataSetObserver(this);
            _viewCaches = new SparseArray<>(adapter.getViewTypeCount());
            _viewTypeMap = new SparseIntArray();
        }

        @Override
        public void onChanged() {
            if (_wrapper.feature._displayType != Feature.DisplayType.INLINE_BY_DATE) {
                Feature feature = _wrapper.feature;
                // Removing the repeating containers first keeps the index sum counting only
                // content views.
                removeRepeatingFeatures();
                int currentSize = _wrapper.size;
                Adapter adapter = _adapter;
                int newSize = adapter.getCount();
                int viewIndex = 0;
                // The sum also stores the new size on this wrapper.
                for (int listIndex = 0; listIndex < _scrollingFeatures.size(); listIndex++) {
                    if (listIndex == _mainScrollWrapperIndex) {
                        // If we've reached the end of the first level, add any date items
                        viewIndex += _dateItemSize;
                    }
                    FeatureWrapper fw = _scrollingFeatures.get(listIndex);
                    if (_wrapper == fw) {
                        _wrapper.size = newSize;
                        break;
                    }
                    viewIndex += fw.size;
                }
                SparseIntArray viewTypeMap = _viewTypeMap;
                SparseArray<Deque<View>> viewCaches = _viewCaches;
                // Recycle any removed views, from the end so the indices stay valid
                if (newSize < currentSize) {
                    for (int i = currentSize - 1; i >= newSize; i--) {
                        View v = binding.scrollingContainerScrollContainer.getChildAt(viewIndex + i);
                        if (v != null) {
                            binding.scrollingContainerScrollContainer.removeViewAt(viewIndex + i);
                            int type = viewTypeMap.get(i, Integer.MIN_VALUE);
                            if (type > Integer.MIN_VALUE) {
                                Deque<View> cache = viewCaches.get(type);
                                if (cache == null) {
                                    cache = new ArrayDeque<>();
                                    viewCaches.put(type, cache);
                                }
                                Log.d(LOG_TAG, "view added to cache for type " + type);
                                cache.add(v);
                            }
                        }
                    }
                }
                Integer bgColor = feature._colors._background;
                int loopBgColor = (bgColor == null) ? Color.WHITE : bgColor;
                // Each position's old view is removed and reused if its view type is unchanged.
                // Otherwise it is cached, and a cached view of the new type is tried. getView then
                // binds into it, and the result is re-added at the same index. Positions beyond
                // the old size start with no view.
                for (int i = 0; i < newSize; i++, viewIndex++) {
                    View existing = null;
                    if (i < currentSize) {
                        existing = binding.scrollingContainerScrollContainer.getChildAt(viewIndex);
                        binding.scrollingContainerScrollContainer.removeViewAt(viewIndex);
                    }
                    final int oldViewType = viewTypeMap.get(i, Integer.MIN_VALUE);
                    final int newViewType = adapter.getItemViewType(i);
                    viewTypeMap.put(i, newViewType);
                    if (existing != null) {
                        if (oldViewType != newViewType) {
                            // recycle into cache
                            if (oldViewType > Integer.MIN_VALUE) {
                                Deque<View> cache = viewCaches.get(oldViewType);
                                if (cache == null) {
                                    cache = new ArrayDeque<>();
                                    viewCaches.put(oldViewType, cache);
                                }
                                Log.d(LOG_TAG, "view added to cache for type " + oldViewType);
                                cache.add(existing);
                            }
                            existing = null;
                        }
                    }
                    if (existing == null) {
                        // try pulling from the cache
                        Deque<View> cache = viewCaches.get(newViewType);
                        if (cache != null) {
                            existing = cache.poll();
                        }
                        Log.d(LOG_TAG, (existing != null ? "view retrieved from cache for type " : "no view in cache for type ") + newViewType);
                    }
                    View view = adapter.getView(i, existing, binding.scrollingContainerScrollContainer);
                    final int currentIndex = i;
                    view.setBackgroundColor(loopBgColor);
                    view.setOnClickListener(view1 -> {
                        if (_fragment != null) {
                            _fragment.onItemSelected(currentIndex, adapter.getItemId(currentIndex));
                        }
                    });
                    binding.scrollingContainerScrollContainer.addView(view, viewIndex);
                }
                // Re-inserts the repeating containers around the updated list.
                addRepeatingFeatures();
                return;
            }
            Log.d(LOG_TAG, "onChanged from " + _wrapper.feature._name);
            loadFromDateAdapters();
        }
    }
}
