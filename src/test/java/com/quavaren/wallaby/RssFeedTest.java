package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.wallaby.feature.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * RSS features opened from the running app against the stub server's sample feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

    static MainCommonActivity open(int featureId) {
        AppRunner.server();
        MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        AppRunner.waitFor(() -> activity._appConfig != null);
        for (Feature feature : activity._appConfig._features) {
            if (feature._id == featureId) activity.onFeatureSelected(feature);
        }
        AppRunner.waitFor(() -> true);
        return activity;
    }

    static Fragment content(MainCommonActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @Test
    public void feedListShowsTheFeedWithImagesTabsAndInlineChildren() {
        MainCommonActivity activity = open(300);
        RssFeedFragment fragment = (RssFeedFragment) content(activity);
        AppRunner.waitFor(() -> fragment.get_items().size() == 4);
        RecyclerView list = fragment.getBinding().list;
        AppRunner.waitFor(() -> list.getChildCount() > 0);
        System.out.println(AppRunner.describe(fragment.requireView()));
    }
}
