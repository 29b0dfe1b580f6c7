package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavaren.wallaby.data.SoundCloudTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The SoundCloud feature opened from the home screen against the stub server's SoundCloud
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundCloudTest {
    @Test
    public void soundCloudListsTheSetsTracksNewestFirstAndOpensATracksPage() {
        AppRunner.server();
        MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        AppRunner.waitFor(() -> AppRunner.find(activity.getWindow().getDecorView(), "SoundCloud") != null);
        ((View) AppRunner.find(activity.getWindow().getDecorView(), "SoundCloud").getParent().getParent()).performClick();
        ScrollingContainerFragment home = (ScrollingContainerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        AppRunner.waitFor(() -> home.getChildFragmentManager().findFragmentById(R.id.scrollingContainerFragment) instanceof SoundCloudFragment);
        SoundCloudFragment fragment = (SoundCloudFragment) home.getChildFragmentManager().findFragmentById(R.id.scrollingContainerFragment);
        AppRunner.waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++) ids.add(((SoundCloudTrack) fragment.getListAdapter().getItem(i)).getId());
        // the track without a stream is left out; 12:30 sorts after 07:00 the same day
        assertEquals(List.of("7003", "7002", "7001", "7004"), ids);
        View row = fragment.getListAdapter().getView(1, null, new FrameLayout(activity));
        assertEquals("Lunchtime Interview", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("45:00", ((TextView) row.findViewById(R.id.time)).getText().toString());
        assertEquals("04 Mar 24", ((TextView) row.findViewById(R.id.date)).getText().toString());
        assertEquals("4 tracks, 2h 44m", ((TextView) fragment.requireView().findViewById(R.id.info)).getText().toString());
        // a tapped track shows in the bottom player
        fragment.onListItemClick(0);
        assertEquals("Tuesday Breakfast", ((TextView) fragment.requireView().findViewById(R.id.playing_title_1)).getText().toString());
        // its SoundCloud button opens the track's page in the app
        row.findViewById(R.id.soundcloud).performClick();
        AppRunner.waitFor(() -> home.getChildFragmentManager().findFragmentById(R.id.scrollingContainerFragment) instanceof WebLinkFragment);
        assertEquals("https://soundcloud.com/wallabyfm/lunchtime-interview", home.getChildFragmentManager()
                .findFragmentById(R.id.scrollingContainerFragment).requireArguments().getString(WebLinkFragment.ARG_URL));
    }
}
