/*
 * Drives LoginActivity under Robolectric against the test server from AppTestBase. It checks that
 * the first start fetches, stores and applies the startup bundle, and that
 * StartupManager.whenReady answers queued callbacks once each. It also checks that sign-in either
 * stays on the page with a message or stores the session and opens the home ScreenActivity. The
 * tests share singletons (LoginPreferences, StartupManager, AppConfig, IdpTokenManager), so
 * several steps reset or reconfigure one before a later call relies on it.
 */
package com.belsavik.mobilebenefits.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.AppTestBase;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.screenhandlers.ResultCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, the startup data and sign-in.
 */
public class SignInTest extends AppTestBase {

    @Test
    public void startFetchesStoresAndThemesTheStartupBundle() {
        LoginActivity login = startLogin();
        LoginPreferences preferences = LoginPreferences.getInstance(login);
        // The Login service URI is the server's base plus "login", which shows the stored bundle
        // came from this server.
        assertEquals(server.getBaseUri() + "login", preferences.getStartupBundle().serviceUris.get("Login"));
        assertNotNull(preferences.getProductInstanceBundle());
        Toolbar toolbar = login.findViewById(R.id.toolbar_all);
        // The toolbar background takes the theme colour from the startup bundle; the cast fails if
        // the background is anything but a ColorDrawable.
        assertEquals(0xFF1B5E20, ((ColorDrawable) toolbar.getBackground()).getColor());
        // Starting the activity must fetch the bundle exactly once, not again on theming or setup.
        assertEquals(1, server.getRequestCount("/startup"));
    }

    @Test
    public void colorPreviewModeFetchesThePreviewPalette() {
        // The flag is stored before startLogin so that the startup fetch already runs in preview
        // mode; the expected top-bar colour differs from the regular one checked above.
        LoginPreferences.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setColorPreviewModeEnabled(true);
        startLogin();
        assertEquals(0xFF4A148C, StartupManager.getInstance().getColorsBundle().getTopBarBackground());
    }

    @Test
    public void whenReadyQueuesWhileLoadingAndAnswersEachCallbackOnce() {
        LoginActivity login = startLogin();
        // Dropping the manager built by startLogin makes the whenReady calls below go through a
        // fresh instance.
        StartupManager.reset();
        List<String> answers = new ArrayList<>();
        // Records whether the screen had loaded at the moment the callback ran; queued with
        // forceRefresh, it must read true.
        ResultCallback first = manager -> answers.add("first " + manager.isScreenLoaded());
        // Not signed in: the post-login screen can't load, so forceRefresh keeps waiting.
        StartupManager.whenReady(login, manager -> answers.add("now"), false);
        // With forceRefresh false the callback runs before whenReady returns, so no wait is
        // needed.
        assertEquals(List.of("now"), answers);

        signIn(login, "demo", "benefits1");
        // Both callbacks queue while the refresh runs and must be answered in the order given,
        // each exactly once.
        StartupManager.whenReady(login, first, true);
        StartupManager.whenReady(login, manager -> answers.add("second"), true);
        waitFor(() -> answers.size() == 3);
        assertEquals(List.of("now", "first true", "second"), answers);
        // Once loaded, another forceRefresh call is answered at once, so the fourth entry is there
        // without waiting.
        StartupManager.whenReady(login, manager -> answers.add("loaded"), true);
        assertEquals("loaded", answers.get(3));
    }

    @Test
    public void aFailedStartupFetchOrSessionCheckLeavesNoCallbackWaiting() {
        // Nothing listens on port 1 of localhost, so the startup fetch fails.
        AppConfig.getInstance().set(AppConfig.BASE_URI, "http://localhost:1/");
        Robolectric.buildActivity(LoginActivity.class).setup();
        // A failed fetch leaves no StartupManager instance behind.
        waitFor(() -> StartupManager.getInstance() == null);
        // The real address is restored so the session check and the later start reach the server.
        AppConfig.getInstance().set(AppConfig.BASE_URI, server.getBaseUri());
        // Not signed in: the session check sends to sign-in instead of loading home.
        List<String> answers = new ArrayList<>();
        // Asks for the post-login screen; without a session the manager starts another activity
        // instead of answering.
        StartupManager.whenReady(RuntimeEnvironment.getApplication(), manager -> answers.add("home"), true);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
        startLogin();
        // The callback never ran, even after a later successful start, so the failed check left
        // nothing queued.
        assertEquals(List.of(), answers);
    }

    @Test
    public void wrongOrEmptyPasswordShowsTheServersMessageAndStays() {
        LoginActivity login = startLogin();
        TextView message = login.findViewById(R.id.textview_login_message);
        // The server's message is shown as sent, for both a wrong and an empty password.
        signIn(login, "demo", "wrong");
        assertEquals("The username or password is incorrect.", message.getText().toString());
        signIn(login, "demo", "");
        assertEquals("Enter your username and password.", message.getText().toString());
        // With the server stopped the request fails outright, and the generic error string
        // replaces any server text.
        server.stop();
        signIn(login, "demo", "benefits1");
        assertEquals(login.getString(R.string.all_genericerrormessage), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        // A failed sign-in neither navigates nor stores a ticket key.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(LoginPreferences.getInstance(login).hasTicketKey());
    }

    @Test
    public void signInStoresTheResultAndOpensHome() {
        LoginActivity login = startLogin();
        // Checking save-username before signing in is what makes getUsername return "demo"
        // afterwards.
        login.<android.widget.CheckBox>findViewById(R.id.checkbox_login_saveusername).setChecked(true);
        signIn(login, "demo", "benefits1");
        LoginPreferences preferences = LoginPreferences.getInstance(login);
        // Both the session ticket and the IdP token are stored, and the server still treats each
        // as live.
        assertTrue(server.isSessionLive(preferences.getTicketKey()));
        assertTrue(server.isTokenLive(IdpTokenManager.getInstance().getToken(login)));
        assertEquals("demo", preferences.getUsername());
        String homeUri = server.getBaseUri() + "screens/home";
        // The post-login bundle URI is saved and also handed to the home screen as its extras:uri
        // extra.
        assertEquals(homeUri, preferences.getPostLoginStartupBundleUri());
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(ScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(homeUri, home.getStringExtra("extras:uri"));

        // Opening the captured intent proves the home screen loads and takes its title from that
        // data.
        ScreenActivity screen = openScreen(ScreenActivity.class, home);
        assertEquals("Home", ((Toolbar) screen.findViewById(R.id.toolbar_all)).getTitle());
    }

    @Test
    public void aLoginMessageIsToastedAndAnEnduringOneIsADialogInstead() {
        // A message without a second argument is toasted and navigation continues.
        server.setLoginMessage("Welcome back", null);
        LoginActivity login = startLogin();
        signIn(login, "demo", "benefits1");
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(login).getNextStartedActivity());

        // With "Enduring" the message becomes a non-cancelable dialog tagged "Dialog", and home
        // opens only after the user confirms.
        server.setLoginMessage("Your account needs attention", "Enduring");
        signIn(login, "demo", "benefits1");
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("Dialog");
        assertFalse(dialog.isCancelable());
        assertEquals("Your account needs attention", dialog.requireArguments().getString("message"));
        assertNull(shadowOf(login).getNextStartedActivity());
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the started activity is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(ScreenActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(LoginPreferences.getInstance(login).hasTicketKey());
    }
}
