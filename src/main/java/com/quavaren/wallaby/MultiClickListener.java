/*
 * One click listener shared by several screens, where classId picks the action and target is cast
 * to the type that branch expects. Branch 0 turns weather on for a WeatherFragment, 1 selects the
 * feature stored in a fragment's arguments, 2 and 3 forward post and feed item clicks, and any
 * other id posts from a TwitterPostListFragment, asking for a handle first when there are several.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.view.View;

import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.Feature;
import com.jacobsmedia.view.ListDialogFragment;

public final class MultiClickListener implements View.OnClickListener {
    public final int classId;
    public final Object target;

    public MultiClickListener(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                WeatherFragment weatherFragment = (WeatherFragment) this.target;
                // Same order as WeatherFragment's turn-on button: the flag is set before
                // broadcasting so the fragment's own receiver takes the echo as its own and skips
                // it.
                weatherFragment._sharedPreferences.edit().putBoolean("com.quavaren.wallaby.WEATHER_ENABLED", true).apply();
                weatherFragment._broadcastingSettingChange = true;
                AppSettingsCommon.broadcastSettingChange(weatherFragment.getActivity(), AppSettingsCommon.SettingType.WEATHER, true);
                weatherFragment.enableWeather();
                return;
            case 1:
                EmptyFeatureFragment emptyFeatureFragment = (EmptyFeatureFragment) this.target;
                Bundle bundle = emptyFeatureFragment.mArguments;
                // Missing arguments or no stored feature make the click a no-op.
                Feature feature = bundle != null ? (Feature) bundle.getParcelable("com.quavaren.wallaby.FEATURE") : null;
                if (feature != null) {
                    emptyFeatureFragment._eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, feature._name);
                    feature.onSelected(emptyFeatureFragment.getActivity(), emptyFeatureFragment._featureSupport);
                    return;
                }
                return;
            case 2:
                ((FacebookPostListFragment) this.target).onPostButtonClick();
                return;
            case 3:
                RssFeedFragment.ItemViewHolder itemViewHolder = (RssFeedFragment.ItemViewHolder) this.target;
                int bindingAdapterPosition = itemViewHolder.getBindingAdapterPosition();
                RssFeedFragment rssFeedFragment = itemViewHolder.this$0;
                // Positions listed in childPositions are ignored; others are mapped from adapter
                // to item position before the feed click is handled.
                if (!rssFeedFragment.childPositions.contains(bindingAdapterPosition)) {
                    rssFeedFragment.onFeedItemClick(rssFeedFragment.adapterToItemPosition(bindingAdapterPosition));
                    return;
                }
                return;
            default:
                TwitterPostListFragment twitterPostListFragment = (TwitterPostListFragment) this.target;
                // With two or more choices a picker dialog chooses the handle through
                // MultiCallback id 6; otherwise the first entry of _feature._handles is posted
                // directly.
                if (twitterPostListFragment._handleChoices.length > 1) {
                    ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.handle_picker_title, twitterPostListFragment._handleChoices);
                    dialog._listener = new MultiCallback(6, twitterPostListFragment);
                    dialog.show(twitterPostListFragment.getChildFragmentManager(), "list");
                    return;
                }
                twitterPostListFragment.doPost(twitterPostListFragment._feature._handles.get(0));
                return;
        }
    }
}
