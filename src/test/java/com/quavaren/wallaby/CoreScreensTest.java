/*
 * Runs the main screen's everyday tasks under Robolectric, tapping views found by their visible
 * text and then checking the intent started or the fragment shown. start() builds
 * MainCommonActivity against the stub server and waits for its config to arrive. The static
 * helpers then find and tap views, look up fragments through nested fragment managers, and press
 * back through the dispatcher. Each helper action ends with waitFor(() -> true), so work posted by
 * the tap has a turn before the test asserts. Some tests instead build a container activity from a
 * captured intent, or call a helper such as ActionBarConfigurator directly.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.util.ActionBarConfigurator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The core jobs as a user reaches them from the main screen: web links, the action buttons, the
 * static image, the feed lists, the placeholder preview, share and the image viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {

    static MainCommonActivity start() {
        AppRunner.server();
        MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        // The config loads from the stub server asynchronously, and most screens are built from
        // it, so tests begin only once it is set.
        AppRunner.waitFor(() -> activity._appConfig != null);
        return activity;
    }

    /** Taps the shown view whose text is text (or an image in the row it names). */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        AppRunner.waitFor(() -> true);
    }

    /**
     * Searches depth first in child order and returns the first match; a view that is not VISIBLE
     * hides its whole subtree, and only an exact, whole-text match counts (buttons match too,
     * being TextViews).
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T> T shown(MainCommonActivity activity, Class<T> type) {
        // Goes through findFragment, so a fragment nested inside another fragment's child manager
        // also counts as shown.
        return findFragment(activity.getSupportFragmentManager(), type);
    }

    static void back(MainCommonActivity activity) {
        // Going through the dispatcher runs the registered back callbacks and fragment back stack
        // just as a real back press would.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppRunner.waitFor(() -> true);
    }

    static String loadedUrl(Fragment fragment) {
        // Only valid for a WebLinkFragment; returns the last url its web view was told to load, or
        // null if none.
        return shadowOf(((WebLinkFragment) fragment)._webView).getLastLoadedUrl();
    }

    @Test
    public void webLinkShowsThePageInsideOrOutsideAndPassesItToTheSignInClient() {
        MainCommonActivity activity = start();
        click(activity, "Station Page");
        // With the default registration client the tile's link loads unchanged inside the app.
        assertEquals(AppRunner.server().baseUrl() + "data/page.html", loadedUrl(shown(activity, WebLinkFragment.class)));

        // A client that is always logged in and adds a member query to every web link, to show
        // that links pass through processWebLink.
        activity._registrationClient = new RegistrationClient(activity, activity, null) {
            @Override
            public Fragment getLoyaltyFragment() {
                return null;
            }

            @Override
            public String processWebLink(String link) {
                return link + "?member=7";
            }

            @Override
            public boolean isLoggedIn() {
                return true;
            }

            @Override
            public void startSession() {
            }

            @Override
            public void endSession() {
            }

            @Override
            public void showWelcome() {
            }
        };
        // Going back and tapping again makes the new client process the link; the page already
        // open kept the old url.
        back(activity);
        click(activity, "Station Page");
        assertEquals(AppRunner.server().baseUrl() + "data/page.html?member=7", loadedUrl(shown(activity, WebLinkFragment.class)));

        click(activity, "Website");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The external Website button starts ACTION_VIEW with the same processed link instead of
        // showing it inside the app.
        assertEquals(AppRunner.server().baseUrl() + "data/page.html?member=7", browser.getDataString());
    }

    @Test
    public void backClosesAMenuPageBeforeTheHomeScreensOwnPageBeneathIt() {
        MainCommonActivity activity = start();
        click(activity, "Station Page");
        WebLinkFragment tilePage = shown(activity, WebLinkFragment.class);
        click(activity, "Menu");
        ((ListView) activity.findViewById(R.id.menu_list)).performItemClick(null, 0, 0);
        AppRunner.waitFor(() -> true);
        Fragment menuPage = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The menu opens a second WebLinkFragment in main_content, separate from the page opened
        // from the tile.
        assertTrue(menuPage instanceof WebLinkFragment && menuPage != tilePage);

        // The first back removes only the menu page and resumes the tile's page under it; the
        // second back closes that page and shows the home screen again.
        back(activity);
        assertFalse(menuPage.isAdded());
        assertTrue(tilePage.isResumed());
        back(activity);
        assertFalse(tilePage.isAdded());
        assertNotNull(find(activity.getWindow().getDecorView(), "Station Page"));
    }

    @Test
    public void signInPageEndsWithTheRedirectUrlAsTheResult() {
        Intent intent = FragmentContainerActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), WebLinkFragment.class.getName(),
                WebLinkFragment.createArguments(0xFFFFFFFF, 0xFF000000, "http://127.0.0.1:8765/data/page.html", "wallaby://signed-in", "token_url"));
        FragmentContainerActivity activity = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        WebLinkFragment page = (WebLinkFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        android.webkit.WebViewClient client = shadowOf(page._webView).getWebViewClient();
        // A normal page url is left to the web view (false), and the activity stays open.
        assertFalse(client.shouldOverrideUrlLoading(page._webView, request("http://127.0.0.1:8765/data/next.html")));
        assertFalse(activity.isFinishing());
        // A url that starts with the redirect, even with a query added, is handled here: the
        // activity finishes with RESULT_OK and the full url as its result.
        assertTrue(client.shouldOverrideUrlLoading(page._webView, request("wallaby://signed-in?code=42")));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("wallaby://signed-in?code=42", shadowOf(activity).getResultIntent().getStringExtra("token_url"));
    }

    static android.webkit.WebResourceRequest request(String url) {
        // A main-frame GET with a gesture and no headers, enough to pass to
        // shouldOverrideUrlLoading.
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    @Test
    public void actionButtonsDialMailTextQuitAndNavigate() {
        MainCommonActivity activity = start();
        click(activity, "Call the Studio");
        // Robolectric records started activities rather than launching them, so each button's
        // intent is read straight back from the shadow.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5555550100", dial.getDataString());

        click(activity, "Email Us");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:studio@example.com", mail.getDataString());
        assertEquals("Hello Wallaby", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sent from the app", mail.getStringExtra(Intent.EXTRA_TEXT));

        click(activity, "Text the Studio");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5555550101", sms.getDataString());
        assertEquals("Play my song!", sms.getStringExtra("sms_body"));

        click(activity, "Menu");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_list).getVisibility());
        ((ListView) activity.findViewById(R.id.menu_list)).performItemClick(null, 0, 0);
        AppRunner.waitFor(() -> true);
        // Opening a menu entry pushes one back stack entry, and Home pops it, leaving none.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        click(activity, "Home");
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        click(activity, "Exit");
        // Exit finishes the activity instead of only closing a screen.
        assertTrue(activity.isFinishing());
    }

    /** The first fragment of that class anywhere under fm. */
    static <T> T findFragment(androidx.fragment.app.FragmentManager fm, Class<T> type) {
        // Pre-order search: a fragment is checked before its children, earlier fragments before
        // later ones; null when none matches.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T found = findFragment(f.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void staticImageOpensItsLinkAndPlaceholderPreviewClosesOnTap() {
        MainCommonActivity activity = start();
        StaticImageFragment banner = findFragment(activity.getSupportFragmentManager(), StaticImageFragment.class);
        // The banner's tap opens its link inside the app in a WebLinkFragment.
        banner.binding.staticImage.performClick();
        AppRunner.waitFor(() -> true);
        WebLinkFragment page = findFragment(activity.getSupportFragmentManager(), WebLinkFragment.class);
        assertEquals(AppRunner.server().baseUrl() + "data/page.html", loadedUrl(page));

        back(activity);
        // More Shows leads to a placeholder preview that removes itself when its name is tapped.
        click(activity, "More Shows");
        EmptyFeatureFragment preview = shown(activity, EmptyFeatureFragment.class);
        preview.binding.emptyFeatureName.performClick();
        AppRunner.waitFor(() -> true);
        assertFalse(preview.isAdded());
    }

    @Test
    public void xmlAndScheduleFeedsListTheirItemsAndOpenLinks() {
        MainCommonActivity activity = start();
        click(activity, "Schedule");
        XmlItemsFragment schedule = shown(activity, XmlItemsFragment.class);
        // Rows come from the feed asynchronously, so the wait holds until all three exist; a row's
        // toString puts its fields on separate lines.
        AppRunner.waitFor(() -> schedule._rows.size() == 3);
        assertEquals("Wake Up Wallaby\nSam and Alex\n6:00 AM\n10:00 AM", schedule._rows.get(0).toString());

        back(activity);
        click(activity, "Headlines");
        XmlItemsFragment headlines = shown(activity, XmlItemsFragment.class);
        AppRunner.waitFor(() -> headlines._rows.size() == 3);
        // served as text/xml with no charset: the document's UTF-8 holds
        assertTrue(headlines._rows.get(2).toString().contains("Café Olé"));
        ListView list = headlines.binding.xmlItemsList;
        // A row whose link points off the stub server opens outside the app through a started
        // activity.
        list.performItemClick(null, 1, 1);
        assertEquals("http://tickets.example.com/summer", shadowOf(activity).getNextStartedActivity().getDataString());
        // A row linking to the stub page opens it inside the app instead.
        list.performItemClick(null, 0, 0);
        AppRunner.waitFor(() -> true);
        assertTrue(loadedUrl(shown(activity, WebLinkFragment.class)).endsWith("data/page.html"));
    }

    @Test
    public void shareOpensTheChooserWithAppNameMessageAndLink() {
        MainCommonActivity activity = start();
        // The chooser wraps a text/plain send intent whose text is message, space, link, a blank
        // line and the "Shared from" line, which also serves as the subject.
        activity.shareItem(new SimpleShareable("Listen live", "http://127.0.0.1:8765/data/page.html"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Listen live http://127.0.0.1:8765/data/page.html\n\nShared from Wallaby", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Shared from Wallaby", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void imageViewerShowsTheImageFullScreen() throws Exception {
        MainCommonActivity activity = start();
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 40 by 30 PNG into the cache dir, so the viewer has a file it can
            // decode.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.startActivity(ImageViewerFragment.createFullscreenIntent(activity, Uri.fromFile(file)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The recorded intent is replayed into a freshly built viewer activity, because
        // startActivity under Robolectric only records it.
        FullscreenFragmentContainerActivity viewer = Robolectric.buildActivity(FullscreenFragmentContainerActivity.class, intent).setup().get();
        Fragment shown = viewer.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shown instanceof ImageViewerFragment);
        android.widget.ImageView image = shown.requireView().findViewById(R.id.image);
        // The image is decoded asynchronously, so the test passes once the ImageView gets a
        // drawable.
        AppRunner.waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void tallHeadersOfTwoColorsDoNotShareTheirTintedLayers() {
        MainCommonActivity activity = start();
        androidx.appcompat.widget.Toolbar a = new androidx.appcompat.widget.Toolbar(activity), b = new androidx.appcompat.widget.Toolbar(activity);
        // Two tall toolbars differ only in their first color, so any shared state in the layer
        // drawable would show up between them.
        ActionBarConfigurator.configureToolbar(activity, a, null, true, false, null, 0, 0xffff0000, 0xff0000ff, null, null);
        ActionBarConfigurator.configureToolbar(activity, b, null, true, false, null, 0, 0xff00ff00, 0xff0000ff, null, null);
        android.graphics.drawable.LayerDrawable bgA = (android.graphics.drawable.LayerDrawable) a.getBackground();
        android.graphics.drawable.LayerDrawable bgB = (android.graphics.drawable.LayerDrawable) b.getBackground();
        // Different constant states show the first layer was mutated per toolbar; drawables that
        // share one constant state would recolor each other when tinted.
        assertTrue(bgA.getDrawable(0).getConstantState() != bgB.getDrawable(0).getConstantState());
    }
}
