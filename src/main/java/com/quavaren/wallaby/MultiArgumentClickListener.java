/*
 * One click listener shared by several screens, where classId picks the action and target and
 * argument are cast to the types that branch expects. Branches 0, 3, 4 and 5 start the Intent in
 * argument from the target fragment, branch 1 forwards a grid cell click to its adapter's owner,
 * and branch 2 opens the recently played list inside the audio player. Every other id, including
 * the 6 set by the second constructor, passes a list position to
 * ListFeatureInterface.onListItemClick. A classId paired with a target or argument of the wrong
 * type fails with ClassCastException on click.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RecentlyPlayed;

public final class MultiArgumentClickListener implements View.OnClickListener {
    /**
     * Selects the onClick branch; every value outside 0 to 5 reaches the default branch.
     */
    public final int classId;
    public final Object target;
    public final Object argument;

    public MultiArgumentClickListener(int classId, Object target, Object argument) {
        this.classId = classId;
        this.target = target;
        this.argument = argument;
    }

    /**
     * The long parameter is ignored; position must be non-null because the default branch unboxes
     * it.
     */
    public MultiArgumentClickListener(ListFeatureInterface listFeatureInterface, Integer position, long unused) {
        this.classId = 6;
        this.target = listFeatureInterface;
        this.argument = position;
    }

    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                WeatherFragment weatherFragment = (WeatherFragment) this.target;
                Intent intent = (Intent) this.argument;
                // An Intent that no activity can handle is ignored, so the click has no effect
                // rather than crashing.
                try {
                    weatherFragment.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException ignored) {
                    return;
                }
            case 1:
                int position = ((ButtonContainerFragment.GridHolder) this.target).getBindingAdapterPosition();
                // NO_POSITION while the adapter is changing: the click is ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                ButtonContainerFragment.ButtonGridAdapter adapter = (ButtonContainerFragment.ButtonGridAdapter) this.argument;
                // The adapter position indexes items directly, so list positions and adapter
                // positions must match one to one.
                Feature item = adapter.items.get(position);
                adapter.this$0.onItemClick(item);
                return;
            case 2:
                AudioPlayerFragment playerFragment = (AudioPlayerFragment) this.target;
                RecentlyPlayed recentlyPlayed = (RecentlyPlayed) this.argument;
                playerFragment._eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, recentlyPlayed._name);
                Fragment recentlyPlayedFragment = new RecentlyPlayedFragment();
                // The arguments tell RecentlyPlayedFragment which feature to show and that it sits
                // in the player, not in a scroller; the feature's _detailDisplayType decides how
                // showFeatureContentFragment presents it.
                Bundle bundle = new Bundle(3);
                bundle.putParcelable("com.quavaren.wallaby.FEATURE", recentlyPlayed);
                bundle.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
                bundle.putBoolean("com.quavaren.wallaby.IS_IN_PLAYER", true);
                recentlyPlayedFragment.setArguments(bundle);
                playerFragment.showFeatureContentFragment(recentlyPlayedFragment, recentlyPlayed._detailDisplayType);
                return;
            case 3:
                LocationDirectoryFragment locationDirectoryFragment = (LocationDirectoryFragment) this.target;
                Intent directoryIntent = (Intent) this.argument;
                try {
                    locationDirectoryFragment.startActivity(directoryIntent);
                    return;
                } catch (ActivityNotFoundException ignored) {
                    return;
                }
            case 4:
                RecordAudioFragment recordAudioFragment = (RecordAudioFragment) this.target;
                Intent audioIntent = (Intent) this.argument;
                try {
                    recordAudioFragment.startActivity(audioIntent);
                    return;
                } catch (ActivityNotFoundException ignored) {
                    return;
                }
            case 5:
                RecordMediaFragment recordMediaFragment = (RecordMediaFragment) this.target;
                Intent mediaIntent = (Intent) this.argument;
                try {
                    recordMediaFragment.startActivity(mediaIntent);
                    return;
                } catch (ActivityNotFoundException ignored) {
                    return;
                }
            default:
                ((ListFeatureInterface) this.target).onListItemClick(((Integer) this.argument).intValue());
                return;
        }
    }
}
