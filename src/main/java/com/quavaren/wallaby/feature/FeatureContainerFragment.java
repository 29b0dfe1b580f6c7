package com.quavaren.wallaby.feature;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A screen that shows the features tapped inside it in its own area. _displayDeque holds the
 * display type of each screen on its child back stack, newest first.
 */
public abstract class FeatureContainerFragment extends Fragment {

    public final Deque<Feature.DetailDisplayType> _displayDeque = new ArrayDeque<>();

    public abstract int getContentAreaHeight();

    public abstract void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType displayType);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getChildFragmentManager().addOnBackStackChangedListener(() -> {
            while (_displayDeque.size() > getChildFragmentManager().getBackStackEntryCount()) {
                _displayDeque.pollFirst();
            }
        });
    }
}
