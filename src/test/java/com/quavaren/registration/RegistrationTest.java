/*
 * Drives MainCommonActivity through sign-in flows with Robolectric against the stub server started
 * by AppRunner.server(), and checks both what the screens show and the client's state. A few
 * helpers wrap the common steps. start builds the activity and waits for its registration client,
 * and content reads the fragment in main_content after pending work has run. click and type act on
 * views, alert reads and dismisses the alert fragment, and welcome opens the login page. Tests
 * read package fields such as _registrationClient, _loginFragment and _view for state the UI
 * doesn't expose, and they rely on AppRunner.waitFor to let requests and fragment transactions
 * finish before asserting.
 */
package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.stubserver.RegistrationRoutes;
import com.quavaren.wallaby.AppRunner;
import com.quavaren.wallaby.FragmentContainerActivity;
import com.quavaren.wallaby.MainCommonActivity;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.WebLinkFragment;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Gigya;
import com.quavaren.wallaby.api.Triton;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.Registration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sign-in through the app as the sample config sets it up (Gigya accounts, with the Triton
 * loyalty api beside it), against the sign-in stand-ins on the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private MainCommonActivity start() {
        // The stub must be running before the activity is built, so that the activity's requests
        // reach it.
        AppRunner.server();
        MainCommonActivity activity = Robolectric.buildActivity(MainCommonActivity.class).setup().get();
        // The client may be set after setup() returns, so the test waits for it rather than
        // reading it at once.
        AppRunner.waitFor(() -> activity._registrationClient != null);
        return activity;
    }

    private static Fragment content(MainCommonActivity activity) {
        // Waiting on a condition that is already true serves as a flush: it gives queued work a
        // chance to run before the fragment is read.
        AppRunner.waitFor(() -> true);
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // The same flush follows each click, so the click's effects are in place before the next
        // step.
        AppRunner.waitFor(() -> true);
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The message of the alert that the client shows, once it shows; the alert is then closed. */
    private static String alert(MainCommonActivity activity) {
        // Waits until the client has added the fragment tagged alert.
        AppRunner.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("alert") != null);
        AlertDialogFragment alert = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert");
        Bundle args = alert.requireArguments();
        // dismissNow removes the fragment at once, so the next alert() call waits for a new
        // fragment instead of finding this one again.
        alert.dismissNow();
        // The alert holds either a string resource id under messageRes or plain text under
        // message. An id of 0 means the text is used.
        return args.getInt("messageRes") != 0 ? activity.getString(args.getInt("messageRes")) : args.getString("message");
    }

    private static GigyaLoginFragment welcome(GigyaClient client) {
        client.showWelcome();
        // The wait covers both the fragment and its view, because callers use its views right
        // away.
        AppRunner.waitFor(() -> client._loginFragment != null && client._loginFragment.getView() != null);
        return client._loginFragment;
    }

    @Test
    public void sessionStartsAndTheLoginShowsAtLaunchOnlyWhereSetAndNotAfterNotNow() {
        MainCommonActivity activity = start();
        GigyaClient client = (GigyaClient) activity._registrationClient;
        // With the sample config, the client starts a session at launch but doesn't put the login
        // page in main_content.
        assertTrue(client._didStartSession);
        assertFalse(content(activity) instanceof GigyaLoginFragment);

        Gigya api = (Gigya) activity.getApiOfType(ApiType.GIGYA);
        // With _showOnLaunch set, a new client from the api shows the login page when startSession
        // runs.
        api._showOnLaunch = true;
        activity._registrationClient = api.getClient(activity, activity, activity._appConfig.getRegistrationFeature());
        activity._registrationClient.startSession();
        GigyaLoginFragment login = (GigyaLoginFragment) content(activity);
        // Displayed child 0 is the page shown first. Later tests reach child 2 after Create and
        // child 3 for social sign-up.
        assertEquals(0, login._view.getDisplayedChild());
        click(login.getView(), R.id.gigya_login_not_now);
        assertFalse(content(activity) instanceof GigyaLoginFragment);

        // A third client, with _showOnLaunch still set, shows no login page, so the Not now choice
        // outlasts the client that recorded it.
        activity._registrationClient = api.getClient(activity, activity, activity._appConfig.getRegistrationFeature());
        activity._registrationClient.startSession();
        assertFalse(content(activity) instanceof GigyaLoginFragment);
    }

    @Test
    public void emailLogInRefusesAWrongPasswordThenSignsInAndTheAccountScreenLogsOut() {
        MainCommonActivity activity = start();
        GigyaClient client = (GigyaClient) activity._registrationClient;
        Fragment home = content(activity);
        View page = welcome(client).getView();
        click(page, R.id.gigya_login_show_email);
        type(page, R.id.gigya_login_email, "listener@example.com");
        type(page, R.id.gigya_login_password, "wrong");
        click(page, R.id.gigya_login_submit);
        // The stub's error text for a wrong password reaches the user as an alert, and no login
        // takes place.
        assertEquals("Invalid login ID or password", alert(activity));
        assertFalse(client.isLoggedIn());

        type(page, R.id.gigya_login_password, "letmein");
        click(page, R.id.gigya_login_submit);
        AppRunner.waitFor(client::isLoggedIn);
        // The user id that the stub gives this account is saved in the client's preferences under
        // UID.
        assertEquals("u-1001", client._sharedPreferences.getString("UID", null));
        assertNull(client._loginFragment);
        // This is an identity check: the home fragment was replaced by a new instance.
        assertTrue("onUserLevelChanged rebuilt the home screen", content(activity) != home);

        activity._appConfig.getRegistrationFeature().onSelected(activity, activity);
        GigyaLoyaltyFragment account = (GigyaLoyaltyFragment) content(activity);
        assertEquals("listener@example.com", account._email.getText().toString());
        click(account.getView(), R.id.gigya_loyalty_logout);
        assertFalse(client.isLoggedIn());
        // Logging out leaves UID as an empty string rather than removing the key, so the null
        // default is not returned.
        assertEquals("", client._sharedPreferences.getString("UID", null));
        assertEquals(View.VISIBLE, account.getView().findViewById(R.id.gigya_loyalty_log_in).getVisibility());
        assertEquals(View.GONE, account._email.getVisibility());
    }

    @Test
    public void forgotPasswordSendsTheResetOrTellsOfNoAccount() {
        MainCommonActivity activity = start();
        GigyaClient client = (GigyaClient) activity._registrationClient;
        GigyaLoginFragment login = welcome(client);
        click(login.getView(), R.id.gigya_login_show_email);
        // The first email is the one the stub knows, which gets the sent message. The second is
        // unknown and gets the stub's error text.
        for (String email : new String[]{"listener@example.com", "nobody@example.com"}) {
            type(login.getView(), R.id.gigya_login_email, email);
            click(login.getView(), R.id.gigya_login_forgot);
            // The dialog belongs to a child fragment of the login page, tagged forgot password.
            // Its field is expected to hold the email typed on the page.
            AlertDialog dialog = (AlertDialog) ((ForgotPasswordDialogFragment) login.getChildFragmentManager()
                    .findFragmentByTag("forgot password")).getDialog();
            assertEquals(email, AppRunner.find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(email.startsWith("listener") ? activity.getString(R.string.login_email_sent_message)
                    : "No account with that login ID", alert(activity));
        }
        // a malformed email is told of in an alert that outlives the closed dialog
        type(login.getView(), R.id.gigya_login_email, "not-an-email");
        click(login.getView(), R.id.gigya_login_forgot);
        ((AlertDialog) ((ForgotPasswordDialogFragment) login.getChildFragmentManager().findFragmentByTag("forgot password"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.login_invalid_email), alert(activity));
    }

    @Test
    public void turningTheDeviceKeepsTheAccountScreenLogInPageAndForgotPasswordDialog() {
        AppRunner.server();
        // A controller is kept instead of calling start(), so that the activity can be recreated
        // later.
        ActivityController<MainCommonActivity> controller = Robolectric.buildActivity(MainCommonActivity.class).setup();
        MainCommonActivity activity = controller.get();
        AppRunner.waitFor(() -> activity._registrationClient != null);
        activity._appConfig.getRegistrationFeature().onSelected(activity, activity);
        click(content(activity).getView(), R.id.gigya_loyalty_log_in);
        GigyaLoginFragment login = (GigyaLoginFragment) content(activity);
        click(login.getView(), R.id.gigya_login_show_email);
        type(login.getView(), R.id.gigya_login_email, "listener@example.com");
        click(login.getView(), R.id.gigya_login_forgot);

        // recreate() tears down and rebuilds the activity as a device turn would. The restored
        // login page must be tied to the new activity's client, which the identity check below
        // confirms.
        MainCommonActivity turned = controller.recreate().get();
        // A menu adapter being set is taken as the sign that the rebuilt activity has finished
        // setting up.
        AppRunner.waitFor(() -> turned._menuList.getAdapter() != null);
        GigyaLoginFragment page = (GigyaLoginFragment) content(turned);
        assertTrue(page._gigyaClient == turned._registrationClient);
        AlertDialog dialog = (AlertDialog) ((ForgotPasswordDialogFragment) page.getChildFragmentManager()
                .findFragmentByTag("forgot password")).getDialog();
        assertEquals("listener@example.com", AppRunner.find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(turned.getString(R.string.login_email_sent_message), alert(turned));
        // a log-in on the restored page closes it over the account screen, which shows the user
        click(page.getView(), R.id.gigya_login_show_email);
        // Only the password is typed, because the email field kept its value through recreation.
        type(page.getView(), R.id.gigya_login_password, "letmein");
        click(page.getView(), R.id.gigya_login_submit);
        AppRunner.waitFor(() -> content(turned) instanceof GigyaLoyaltyFragment);
        assertEquals("listener@example.com", ((GigyaLoyaltyFragment) content(turned))._email.getText().toString());
    }

    @Test
    public void emailSignUpSendsTheGeocodedPlaceAndServerErrorsReachTheUser() {
        MainCommonActivity activity = start();
        GigyaClient client = (GigyaClient) activity._registrationClient;
        GigyaLoginFragment login = welcome(client);
        click(login.getView(), R.id.gigya_login_show_email);
        click(login.getView(), R.id.gigya_login_create);
        // Create switches the page to child 2, the sign-up form.
        assertEquals(2, login._view.getDisplayedChild());
        View form = login._signUpForm;
        List<String> urls = new ArrayList<>();
        // Every queued request's url is recorded, so the test can check what travels in urls.
        activity.getRequestQueue().addRequestEventListener((request, event) -> urls.add(request.getUrl()));
        // nanoTime makes a new email on each run, so the stub doesn't report it as taken.
        String email = "new" + System.nanoTime() + "@example.com";
        type(form, R.id.profile_email, email);
        type(form, R.id.profile_password, "pw12345");
        type(form, R.id.profile_first_name, "Nia");
        type(form, R.id.profile_last_name, "New");
        ((RadioButton) form.findViewById(R.id.profile_female)).setChecked(true);
        type(form, R.id.profile_zip, "60601");
        type(form, R.id.profile_birth_date, "1985-06-15");
        click(form, R.id.profile_sign_up);
        AppRunner.waitFor(client::isLoggedIn);
        // the api secret and the password travel in no URL, and the password is not kept
        assertFalse(urls.toString().contains("secret=") || urls.toString().contains("password="));
        // The preferences hold no Password key after sign-up.
        assertFalse(client._sharedPreferences.contains("Password"));
        JsonObject profile = RegistrationRoutes.profileOf(email);
        // The postcode 60601 was geocoded into city, state and country. The checked female button
        // became f, and the birth date 1985-06-15 became the year 1985.
        assertEquals("Chicago/IL/US/f/1985", profile.get("city").getAsString() + "/" + profile.get("state").getAsString() + "/"
                + profile.get("country").getAsString() + "/" + profile.get("gender").getAsString() + "/" + profile.get("birthYear"));

        // 400009 lists the validation errors; a postcode the geocoder doesn't know gives the generic message
        client.new RegistrationListener(email, "pw", "A", "B", false, "60601", "").startRegistration();
        // The email just registered is taken now, so the stub's 400009 error is shown as its
        // message followed by one dash line per error.
        assertEquals("Validation error\n- Email already exists", alert(activity));
        client.new RegistrationListener("x@example.com", "pw", "A", "B", false, "00000", "").startRegistration();
        assertEquals(activity.getString(R.string.registration_error_message), alert(activity));
    }

    @Test
    public void socialLogInRunsThroughTheWebScreenAndItsResult() throws Exception {
        MainCommonActivity activity = start();
        GigyaClient client = (GigyaClient) activity._registrationClient;
        activity._appConfig.getRegistrationFeature().onSelected(activity, activity);
        GigyaLoyaltyFragment account = (GigyaLoyaltyFragment) content(activity);
        click(account.getView(), R.id.gigya_loyalty_facebook);
        // The social button starts a web screen for a result, and its args carry the log-in url
        // with the client id and the provider.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Bundle args = started.intent.getBundleExtra(MainCommonActivity.EXTRA_FRAGMENT_ARGS);
        assertTrue(args.getString(WebLinkFragment.ARG_URL).contains("accounts.socialLogin?client_id=gigya-local-key&x_provider=facebook"));

        // The web activity is built from the very intent that the main activity started.
        FragmentContainerActivity web = Robolectric.buildActivity(FragmentContainerActivity.class, started.intent).setup().get();
        WebLinkFragment page = (WebLinkFragment) web.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The redirect is fetched from the stub directly, so that the test can hand it to the
        // WebViewClient itself.
        String redirect = socialPageRedirect(args);
        // The client catches the redirect, returns true and finishes the web activity with its
        // result.
        assertTrue(shadowOf(page._webView).getWebViewClient().shouldOverrideUrlLoading(page._webView, request(redirect)));
        assertTrue(web.isFinishing());
        // The web activity's result code and intent are passed back to the main activity, as
        // happens when a started activity finishes.
        shadowOf(activity).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        AppRunner.waitFor(client::isLoggedIn);
        // The account screen shows the display name followed by the provider in parentheses.
        assertEquals("Fran Book (Facebook)", account._email.getText().toString());
        assertEquals(View.VISIBLE, account._email.getVisibility());
    }

    @Test
    public void pendingSocialRegistrationIsCompletedOnTheSocialSignUpPage() throws Exception {
        MainCommonActivity activity = start();
        GigyaClient client = (GigyaClient) activity._registrationClient;
        GigyaLoginFragment login = welcome(client);
        click(login.getView(), R.id.gigya_login_google);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Bundle args = started.intent.getBundleExtra(MainCommonActivity.EXTRA_FRAGMENT_ARGS);
        // The web activity is skipped here: the redirect goes straight back with RESULT_OK under
        // the key named by ARG_RESULT_KEY.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(args.getString(WebLinkFragment.ARG_RESULT_KEY), socialPageRedirect(args)));
        // Child 3 is the social sign-up form, filled in from the social profile, so only the
        // postcode needs typing.
        AppRunner.waitFor(() -> login._view.getDisplayedChild() == 3);
        View form = login._socialSignUpForm;
        assertEquals("gina@example.com 1990-4-2", ((TextView) form.findViewById(R.id.profile_email)).getText() + " "
                + ((TextView) form.findViewById(R.id.profile_birth_date)).getText());
        assertTrue(((RadioButton) form.findViewById(R.id.profile_female)).isChecked());
        type(form, R.id.profile_zip, "60601");
        click(form, R.id.profile_sign_up);
        AppRunner.waitFor(client::isLoggedIn);
        // _displayEmail joins the email with the provider in parentheses.
        assertEquals("gina@example.com (Google)", client._displayEmail);
        assertEquals("Chicago", RegistrationRoutes.profileOf("gina@example.com").get("city").getAsString());
    }

    @Test
    public void pendingSocialSignUpAnsweredWhileTheScreenIsStoppedOpensOnReturn() throws Exception {
        AppRunner.server();
        ActivityController<MainCommonActivity> controller = Robolectric.buildActivity(MainCommonActivity.class).setup();
        MainCommonActivity activity = controller.get();
        AppRunner.waitFor(() -> activity._registrationClient != null);
        GigyaClient client = (GigyaClient) activity._registrationClient;
        activity._appConfig.getRegistrationFeature().onSelected(activity, activity);
        click(content(activity).getView(), R.id.gigya_loyalty_google);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Bundle args = started.intent.getBundleExtra(MainCommonActivity.EXTRA_FRAGMENT_ARGS);
        // the user leaves the app while the account info is asked for
        activity.getRequestQueue().addRequestEventListener((request, event) -> {
            // The activity is stopped at the moment the account-info request is queued, so the
            // answer arrives while it is stopped.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("accounts.getAccountInfo")) {
                // Instance state is saved between pause and stop, in the order the framework uses.
                controller.pause().saveInstanceState(new Bundle()).stop();
            }
        });
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(args.getString(WebLinkFragment.ARG_RESULT_KEY), socialPageRedirect(args)));
        // The login fragment is created while the activity is stopped, but its view only exists
        // after the restart below.
        AppRunner.waitFor(() -> client._loginFragment != null);
        controller.start().resume();
        AppRunner.waitFor(() -> client._loginFragment.getView() != null);
        // The restored page opens straight on child 3, the social sign-up form.
        assertEquals(3, client._loginFragment._view.getDisplayedChild());
    }

    @Test
    public void tritonLoyaltyScreenLogsInContinuesToTheSiteShowsTermsAndLogsOut() {
        MainCommonActivity activity = start();
        Registration feature = activity._appConfig.getRegistrationFeature();
        // A TritonClient is built for the same feature and swapped in, so that the loyalty screen
        // uses it.
        TritonClient client = (TritonClient) ((Triton) activity.getApiOfType(ApiType.TRITON)).getClient(activity, activity, feature);
        activity._registrationClient = client;
        feature.onSelected(activity, activity);
        TritonLoyaltyFragment loyalty = (TritonLoyaltyFragment) content(activity);
        View root = loyalty.getView();
        // Signed out, the screen shows the log-in button and the reason text and hides continue.
        assertEquals(View.VISIBLE, root.findViewById(R.id.triton_loyalty_log_in_email).getVisibility());
        assertEquals(View.VISIBLE, loyalty._reasonText.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.triton_loyalty_continue).getVisibility());

        click(root, R.id.triton_loyalty_log_in_email);
        View login = client._loginFragment.getView();
        type(login, R.id.triton_login_email, "member@example.com");
        type(login, R.id.triton_login_password, "nope");
        click(login, R.id.triton_login_submit);
        assertEquals("Invalid email or password", alert(activity));
        type(login, R.id.triton_login_password, "points");
        click(login, R.id.triton_login_submit);
        AppRunner.waitFor(client::isLoggedIn);
        assertEquals("M-3001", client._sharedPreferences.getString("MemberID", null));
        assertNull(client._loginFragment);
        assertEquals(View.VISIBLE, root.findViewById(R.id.triton_loyalty_continue).getVisibility());
        assertEquals("member@example.com", loyalty._email.getText().toString());

        click(root, R.id.triton_loyalty_continue);
        AppRunner.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Only the shape of the site url is checked, because the tail of the auth token after the
        // member id is 14 digits that the test can't predict.
        assertTrue(webUrl(activity).matches("http://127\\.0\\.0\\.1:8765/triton/site\\?authToken=tok-M-3001-\\d{14}&memberId=M-3001"));
        click(root, R.id.triton_loyalty_terms);
        // The terms button opens the feature's legal link in the web screen.
        assertEquals(feature._legalButtonLink, webUrl(activity));

        click(root, R.id.triton_loyalty_logout);
        assertFalse(client.isLoggedIn());
        // Logging out clears MemberID to an empty string, just as logging out of the Gigya client
        // clears UID.
        assertEquals("", client._sharedPreferences.getString("MemberID", null));
        assertEquals(View.VISIBLE, root.findViewById(R.id.triton_loyalty_log_in_email).getVisibility());
    }

    @Test
    public void playsCountedWhileSignedOutGiveFirstMiddleThenBlockingLastPrompts() {
        MainCommonActivity activity = start();
        RegistrationClient client = activity._registrationClient;
        Registration.LimitSettings stream = client.feature.streamLimitSettings;
        PlayLimitPrompt[] prompts = new PlayLimitPrompt[4];
        // Four stream plays while signed out, with false meaning not a podcast. Plays 1 and 2 are
        // allowed, with the first and middle texts; plays 3 and 4 are blocked with the last texts.
        for (int i = 0; i < 4; i++) prompts[i] = client.checkAndIncrementPlay(false);
        assertEquals(stream.firstText + " " + stream.firstSkip, prompts[0].message + " " + prompts[0].skipButton);
        assertEquals(stream.middleText + " " + stream.middleSkip, prompts[1].message + " " + prompts[1].skipButton);
        assertTrue(prompts[0].isPlayAllowed && prompts[1].isPlayAllowed);
        for (PlayLimitPrompt last : new PlayLimitPrompt[]{prompts[2], prompts[3]}) {
            assertEquals(stream.lastText + " " + stream.lastSignUp + " " + stream.lastNo, last.message + " " + last.signUpButton + " " + last.skipButton);
            assertFalse(last.isPlayAllowed);
        }
        // podcasts count apart, with max_count 2 and the stream's texts (same_prompts)
        PlayLimitPrompt podcast = client.checkAndIncrementPlay(true);
        assertTrue(podcast.isPlayAllowed && podcast.message.equals(stream.firstText));
        assertFalse(client.checkAndIncrementPlay(true).isPlayAllowed);
        // a recreated client keeps the count; signed in, nothing limits plays
        GigyaClient again = (GigyaClient) ((Gigya) activity.getApiOfType(ApiType.GIGYA)).getClient(activity, activity, client.feature);
        // The new client sees the stream count that the earlier client left, so play 5 is still
        // blocked.
        assertFalse(again.checkAndIncrementPlay(false).isPlayAllowed);
        again._uid = "u-1001";
        // Once a uid is set, the result is null: no prompt and no limit.
        assertNull(again.checkAndIncrementPlay(false));
    }

    @Test
    public void signUpFromAPromptOpensTheAccountScreenAndAPrerollConfirmationIsSent() {
        MainCommonActivity activity = start();
        RegistrationClient client = activity._registrationClient;
        // the players' sign-up button: registrationClient.feature.onSelected(context, support)
        client.feature.onSelected(activity, activity);
        // The sign-up button leads to the account screen, not the login page.
        assertTrue(content(activity) instanceof GigyaLoyaltyFragment);

        List<String> sent = new ArrayList<>();
        // Records the url of each finished request, so the confirmation link can be found once it
        // has been sent.
        activity.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) sent.add(request.getUrl());
        });
        String link = AppRunner.server().baseUrl() + "data/page.html?confirm=1";
        // processConfirmationResult returns null for this link, and the link itself is requested
        // in the background until the wait below sees it finish.
        assertNull(client.processConfirmationResult(link));
        AppRunner.waitFor(() -> sent.contains(link));
    }

    private static String webUrl(MainCommonActivity activity) {
        // Takes the next started activity, checks that it hosts a WebLinkFragment, and returns the
        // url from its args.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebLinkFragment.class.getName(), intent.getStringExtra(MainCommonActivity.EXTRA_FRAGMENT_CLASS));
        return intent.getBundleExtra(MainCommonActivity.EXTRA_FRAGMENT_ARGS).getString(WebLinkFragment.ARG_URL);
    }

    /** Where the social log-in page (the stand-in) sends the browser at its end. */
    private static String socialPageRedirect(Bundle args) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(args.getString(WebLinkFragment.ARG_URL)).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and checked
        // against the prefix that the web screen watches for.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        assertTrue(location.startsWith(args.getString(WebLinkFragment.ARG_REDIRECT_PREFIX)));
        return location;
    }

    private static WebResourceRequest request(String url) {
        // A minimal request for shouldOverrideUrlLoading: it is a main-frame redirect with no
        // gesture and null headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
