package com.quavaren.wallaby.feature;

import android.widget.Adapter;

import com.quavaren.wallaby.ScrollingContainerFragment;

/**
 * A list feature fragment whose rows a scrolling container copies into its own list.
 */
public interface ListFeatureInterface {
    void setOnListFeatureReadyListener(ScrollingContainerFragment listener);

    /**
     * A copied row was tapped.
     */
    default void onListItemClick(int position) {
    }

    default void onItemSelected(int position, long id) {
        onListItemClick(position);
    }

    interface OnListFeatureReadyListener {
        void onListFeatureReady(ListFeatureInterface fragment, Feature feature, Adapter adapter);
    }
}
