/*
 * Drives the app's launch under Robolectric against the stub server from AppRunner.server(),
 * checking what the main activity builds once its config has loaded. Most tests go through
 * start(), so their checks run only after the config has arrived or the error text has shown. The
 * tests then walk the fragment managers and view tree, tap tiles and menu rows, and press Back to
 * confirm the back stack unwinds. One recreates the activity, one starts again with the server
 * stopped, and one delivers a load error by hand.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.quavaren.wallaby.feature.Feature;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start against the stub server: the application, the signed config load, the home
 * screen built from it, and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Calls AppRunner.server() before building the activity, because setup() runs create, start
     * and resume in one go. The wait accepts either outcome, a loaded _appConfig or a visible
     * error_text, so callers must assert which one happened.
     */
    private MainCommonActivity start() {
        AppRunner.server();
        MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        AppRunner.waitFor(() -> activity._appConfig != null || activity.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void startLoadsConfigAndShowsHomeScreen() {
        MainCommonActivity activity = start();
        assertNotNull("config loaded", activity._appConfig);
        assertTrue(activity.getApplication() instanceof WallabyApplication);
        // The home content, top banner and bottom bar each sit in their own container, so each is
        // looked up by container id and checked by fragment type only.
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(home instanceof ScrollingContainerFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.top_banner) instanceof BannerAdFragment);
        // the banner's Ad Manager slot, from its ad_unit_id and size, is hidden on the stand-in's no fill
        AdManagerAdView ad = AppRunner.find(activity.findViewById(R.id.top_banner), AdManagerAdView.class);
        // Joins the unit id with the first requested size as width x height, so one assertion
        // covers both.
        assertEquals("/0000000/wallaby_banner 320x50", ad.getAdUnitId() + " " + ad.getAdSizes()[0].getWidth() + "x" + ad.getAdSizes()[0].getHeight());
        // Hiding can come later than the layout, so the test waits for GONE rather than asserting
        // it at once.
        AppRunner.waitFor(() -> ad.getVisibility() == View.GONE);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.bottom_nav) instanceof ButtonContainerFragment);
        // The decor view's description is searched for either label. The same string is the
        // assertion message, so a failure prints what was on screen.
        String screen = AppRunner.describe(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Quick Links") || screen.contains("Station Page"));
    }

    @Test
    public void menuListsMenuItemsAndOpensTheTappedFeature() {
        MainCommonActivity activity = start();
        // Opens the menu directly rather than by a tap, so only the list contents and the row tap
        // are under test.
        activity.showMenu();
        ListView menu = activity.findViewById(R.id.menu_list);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(7, menu.getAdapter().getCount()); // six items and the weather card
        // Adapter items are Feature objects, so row 0's name is read from the model rather than
        // from its view.
        Feature about = (Feature) menu.getAdapter().getItem(0);
        assertEquals("About Us", about._name);
        // A null view with position 0 and id 0 is enough for performItemClick to reach the list's
        // item click listener.
        menu.performItemClick(null, 0, 0);
        // The condition is always true, so this call matters only for AppRunner.waitFor's own side
        // effects. The same pattern recurs below.
        AppRunner.waitFor(() -> true);
        // Choosing a row closes the menu and pushes exactly one back stack entry for the opened
        // feature. Back then pops it to zero.
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.waitFor(() -> true);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void tappingAHomeButtonOpensItsScreenAndBackReturns() {
        MainCommonActivity activity = start();
        // home is taken before the tap because the opened screen goes into home's own child
        // container, not into the activity's main_content.
        ScrollingContainerFragment home = (ScrollingContainerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        AppRunner.waitFor(() -> AppRunner.describe(activity.getWindow().getDecorView()).contains("Station Page"));
        // The click goes to the found label's grandparent view, two levels up, which the test
        // treats as the tile.
        android.view.View tile = AppRunner.find(activity.getWindow().getDecorView(), "Station Page");
        ((android.view.View) tile.getParent().getParent()).performClick();
        // The WebLinkFragment opens inline in home's scrollingContainer_inline, and Back alone
        // must remove it again.
        AppRunner.waitFor(() -> home.getChildFragmentManager().findFragmentById(R.id.scrollingContainer_inline) instanceof WebLinkFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.waitFor(() -> !(home.getChildFragmentManager().findFragmentById(R.id.scrollingContainer_inline) instanceof WebLinkFragment));
    }

    @Test
    public void turningTheDeviceKeepsTheOpenScreenAndBackStillReturns() {
        // The controller is kept, unlike in start(), so the same activity can be recreated later
        // as a rotation would.
        AppRunner.server();
        ActivityController<MainCommonActivity> controller = Robolectric.buildActivity(MainCommonActivity.class).setup();
        MainCommonActivity activity = controller.get();
        // Waits for the home tile's label instead of the config, since that label is what the next
        // line taps.
        AppRunner.waitFor(() -> AppRunner.describe(activity.getWindow().getDecorView()).contains("Station Page"));
        ((View) AppRunner.find(activity.getWindow().getDecorView(), "Station Page").getParent().getParent()).performClick();
        AppRunner.waitFor(() -> true);
        // Lists home's child fragments by simple class name, sorted and space-joined. Fragments of
        // classes B and A give "A B"; a class added twice after recreation would appear twice and
        // change the string.
        java.util.function.Function<MainCommonActivity, String> shown = a -> a.getSupportFragmentManager().findFragmentById(R.id.main_content)
                .getChildFragmentManager().getFragments().stream().map(f -> f.getClass().getSimpleName()).sorted().collect(Collectors.joining(" "));
        String before = shown.apply(activity);
        // recreate() destroys the activity and builds a new one from its saved state, so only
        // turned is on screen after this.
        MainCommonActivity turned = controller.recreate().get();
        // A set menu adapter is taken as the sign that the recreated activity finished loading.
        AppRunner.waitFor(() -> turned._menuList.getAdapter() != null);
        ScrollingContainerFragment home = (ScrollingContainerFragment) turned.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The restored inline screen must still be the WebLinkFragment, and Back on the new
        // activity must lead to the home tiles again.
        assertTrue(home.getChildFragmentManager().findFragmentById(R.id.scrollingContainer_inline) instanceof WebLinkFragment);
        assertEquals("the home content is not added twice", before, shown.apply(turned));
        turned.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.waitFor(() -> AppRunner.describe(turned.getWindow().getDecorView()).contains("Station Page"));
    }

    @Test
    public void offlineTheCachedConfigIsUsed() {
        // Runs once with the server up, so the offline start below has a config to fall back on.
        start();
        AppRunner.stopServer();
        try {
            MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
            AppRunner.waitFor(() -> activity._appConfig != null || activity.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
            assertNotNull("cached config", activity._appConfig);
            // At least 15 features shows that a full config came back, not an empty one.
            assertTrue(activity._appConfig._features.size() >= 15);
        } finally {
            // The server is started again even when an assertion fails, so a later test finds it
            // up.
            AppRunner.server();
        }
    }

    @Test
    public void configThatFailsToLoadShowsTheError() {
        AppRunner.server();
        // Only create() runs, and the failure is a Volley NoConnectionError passed in by hand, so
        // the result doesn't hinge on the server's answer.
        MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).create().get();
        activity.onConfigError(new com.android.volley.NoConnectionError());
        TextView error = activity.findViewById(R.id.error_text);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The text is compared with R.string.error as resolved at run time, so the check holds
        // whatever that resource contains.
        assertEquals(activity.getString(R.string.error), error.getText().toString());
    }
}
