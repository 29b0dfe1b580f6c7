/*
 * Pages through feed items in a ViewPager, one RssFeedItemFragment per item. The list comes from
 * either the feature's favorites or its cached list. The feature, the starting index and the
 * source flag come from the arguments, or from saved state after recreation. Saved state also
 * keeps the page the user last viewed, which setPrimaryItem tracks. The view is inflated in
 * onCreateView, and the adapter is attached in onActivityCreated.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.RssFeed;

import java.util.List;

public class RssFeedContainerFragment extends Fragment {
	
	public RssFeed _feature;
	public ViewPager _viewPager;
	public int _initialPosition;
	public int _currentPosition;
	public List<FeedItem> _feedItems;
	public boolean _isListFromFavorites;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On first creation the arguments are used; after recreation only the saved state is read.
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
			_currentPosition = _initialPosition = args.getInt("com.quavaren.wallaby.INITIAL_POSITION", 0);
			_isListFromFavorites = args.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
		} else {
			_feature = savedInstanceState.getParcelable("com.quavaren.wallaby.FEATURE");
			_currentPosition = _initialPosition = savedInstanceState.getInt("com.quavaren.wallaby.INITIAL_POSITION", 0);
			// This key string must match the one in onSaveInstanceState exactly. If it is missing,
			// the position falls back to the initial position.
			_currentPosition = savedInstanceState
					.getInt("comm.quavaren.wallaby.CURRENT_POSITION", _currentPosition);
			_isListFromFavorites = savedInstanceState.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
		}

		if (_isListFromFavorites) {
			_feedItems = FavoriteManager
					.getInstance(getActivity(), _feature._id, false)
					.getFavorites();
		} else {
			_feedItems = _feature.getCachedList(false);
		}
		// With no list, no view is created, _viewPager stays null, and onActivityCreated skips
		// setting the adapter.
		if (_feedItems == null) {
			return null;
		}
		_viewPager = (ViewPager) inflater.inflate(R.layout.fragment_rss_feed_container, container, false);
		return _viewPager;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (_viewPager != null) {
			_viewPager.setAdapter(new ItemPagerAdapter());
			// For example, if the pager opens at index 3 and the user swipes to 5 before rotating,
			// then after recreation _initialPosition is 3 and the pager reopens at 5.
			_viewPager.setCurrentItem(_currentPosition);
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
		outState.putInt("com.quavaren.wallaby.INITIAL_POSITION", _initialPosition);
		outState.putInt("comm.quavaren.wallaby.CURRENT_POSITION", _currentPosition);
		outState.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", _isListFromFavorites);
	}
	
	/**
	 * The pages are nested in this fragment, so they are managed by the child fragment manager.
	 */
	public class ItemPagerAdapter extends FragmentStatePagerAdapter {
		
		public ItemPagerAdapter() {
			super(getChildFragmentManager());
		}
		
		@Override
		public int getCount() {
			return _feedItems != null ? _feedItems.size() : 0;
		}
		
		@Override
		public Fragment getItem(int position) {
			// Each page gets only an index and the source flag, not the item itself, and looks up
			// its item from the same source.
			Fragment fragment = new RssFeedItemFragment();
			Bundle args = new Bundle(3);
			args.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
			args.putInt("com.quavaren.wallaby.INDEX", position);
			args.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", _isListFromFavorites);
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// Records the page being shown so that onSaveInstanceState stores the latest one.
			if (_currentPosition != position) {
				_currentPosition = position;
			}
		}
	}
}
