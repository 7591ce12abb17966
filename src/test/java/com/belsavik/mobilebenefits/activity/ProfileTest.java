/*
 * Drives the profile screen reached from the bottom navigation bar. openProfile opens home,
 * selects bottom-navigation item 2, keeps the intent home starts, and hands it to showProfile.
 * showProfile opens that intent as a new activity and waits for the logout button to appear. The
 * home and profileIntent fields let a test change session data or preferences and then reopen the
 * profile from the same intent, so openProfile must run before showProfile. Each test sets up the
 * fingerprint sensor shadow before opening, because the fingerprint toggle's label and visibility
 * follow enrolment.
 */
package com.belsavik.mobilebenefits.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belsavik.mobilebenefits.dialog.FingerprintPromptFragment;
import com.belsavik.mobilebenefits.fragment.ProfileFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.preferences.ScreenTypeMapper;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.preferences.UserSession;
import com.belsavik.mobilebenefits.screens.ScreenTestBase;
import com.belsavik.mobilebenefits.stub.AndroidKeyStoreStandIn;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupBundle;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.security.Security;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile from the bottom bar: the user, its buttons, and setting up fingerprint sign-in.
 */
public class ProfileTest extends ScreenTestBase {
    /**
     * Every profile button the tests check. With full settings and an enrolled sensor all of them
     * must be shown, and once their settings are removed all must be hidden, so a new button has
     * to pass both tests.
     */
    private static final int[] BUTTONS = {R.id.button_profile_changeuserpass, R.id.button_profile_bankaccount,
            R.id.button_profile_debitcard, R.id.button_profile_documents, R.id.button_profile_contactus,
            R.id.button_profile_switchfingerprintlogin, R.id.button_profile_analyticsprivacy, R.id.button_profile_logout};

    /**
     * Home screen from the last openProfile; buttonsHideWithoutTheirSettings reads preferences
     * through it and applies a post-login screen through it.
     */
    private ScreenActivity home;
    /**
     * Intent that home started for the profile, kept so showProfile can open a fresh profile after
     * a test has changed session data.
     */
    private Intent profileIntent;

    private ScreenActivity openProfile() {
        // Selecting bottom-navigation item index 2 makes home start a new activity rather than
        // show the profile itself, so the started intent is captured below.
        home = openHome();
        ((BottomNavigationView) home.findViewById(R.id.bottomnavigation_all)).setSelectedItemId(2);
        // getNextStartedActivity also consumes the intent, so later checks on started activities
        // see only what the profile itself starts.
        profileIntent = shadowOf(home).getNextStartedActivity();
        return showProfile();
    }

    private ScreenActivity showProfile() {
        // Each call opens a new activity, so the fragment reads UserSession and preferences again;
        // waiting for the logout button covers views that are added after the screen loads.
        ScreenActivity profile = openScreen(ScreenActivity.class, profileIntent);
        waitFor(() -> profile.findViewById(R.id.button_profile_logout) != null);
        return profile;
    }

    /**
     * Extracts the Robolectric shadow of the application's FingerprintManager. Hardware is always
     * reported present, so only enrolment varies. Every test here calls it before the profile
     * opens.
     */
    private static ShadowFingerprintManager sensor(boolean enrolled) {
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(enrolled);
        return sensor;
    }

    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as hidden; throws
     * NullPointerException if the id is not in the layout.
     */
    private static boolean shown(ScreenActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Works for any TextView subclass, including the fingerprint toggle button whose label the
     * tests read.
     */
    private static String text(ScreenActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * button is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE on the most recent dialog;
     * idling the main looper afterwards lets work posted by the click, such as token removal and
     * the login start, finish before the assertions run.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void profileItemShowsTheUserThatSignedIn() {
        ScreenActivity profile = openProfile();
        // The profile screen hosts ProfileFragment in the shared fragment container.
        assertTrue(profile.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProfileFragment);
        assertEquals("Dana Demo", text(profile, R.id.textview_profile_consumerfullname));
        assertEquals("This is your first sign-in.", text(profile, R.id.textview_profile_lastlogindisplaymessage));

        // An empty name and a null message must both hide their text views; the profile is
        // reopened from the saved intent so the fragment picks up the new session values.
        UserSession.getInstance().setConsumerFullName("");
        UserSession.getInstance().setLastLoginDisplayMessage(null);
        profile = showProfile();
        assertFalse(shown(profile, R.id.textview_profile_consumerfullname));
        assertFalse(shown(profile, R.id.textview_profile_lastlogindisplaymessage));
    }

    @Test
    public void eachButtonOpensItsScreenOrLogsOut() {
        // An enrolled sensor is needed for the fingerprint toggle to be among the shown buttons.
        sensor(true);
        ScreenActivity profile = openProfile();
        for (int id : BUTTONS)
            assertTrue(shown(profile, id));
        String base = server.getBaseUri();
        // Each row holds a button id, the expected extras:uri and the expected screen type name;
        // the debit card screen is started with no uri extra, so null is expected there.
        Object[][] cases = {
                {R.id.button_profile_changeuserpass, base + "screens/changeuserpass", "Generic"},
                {R.id.button_profile_bankaccount, base + "screens/bankaccounts", "BankAccounts"},
                {R.id.button_profile_debitcard, null, "DebitCardList"},
                {R.id.button_profile_documents, base + "screens/documents", "Generic"},
                {R.id.button_profile_contactus, base + "screens/contactus", "ContactUs"},
                {R.id.button_profile_analyticsprivacy, base + "screens/analyticsprivacy", "Generic"},
        };
        for (Object[] button : cases) {
            // Clicks run one after another on the same profile; each started intent is consumed
            // before the next click, so every check sees only its own button's intent.
            profile.findViewById((int) button[0]).performClick();
            Intent screen = shadowOf(profile).getNextStartedActivity();
            assertEquals(button[1], screen.getStringExtra("extras:uri"));
            // The viewType extra is mapped back through ScreenTypeMapper, so the check compares
            // the mapped name, not the raw extra text.
            assertEquals(button[2], ScreenTypeMapper.fromName(screen.getStringExtra("extras:viewType")).name());
        }
        // Logout starts LoginActivity and leaves IdpTokenManager with no token.
        profile.findViewById(R.id.button_profile_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertNull(IdpTokenManager.getInstance().getToken(profile));
    }

    @Test
    public void buttonsHideWithoutTheirSettings() {
        // Without enrolled fingerprints the fingerprint toggle is hidden as well.
        sensor(false);
        openProfile();
        LoginPreferences preferences = LoginPreferences.getInstance(home);
        StartupBundle bundle = preferences.getStartupBundle();
        // These service uri keys are removed from the saved startup bundle, which is then written
        // back because the profile reads it from preferences. Together with the cleared privacy
        // policy uri and the post-login screen below, this must hide every button in BUTTONS,
        // logout included.
        bundle.serviceUris.keySet().removeAll(List.of("ChangeUserPass", "DebitCards", "Documents", "ContactUs"));
        preferences.setStartupBundle(bundle);
        StartupManager.getInstance().getStartupAnalyticsBundle().privacyPolicyUri = null;
        // an external link without its icon info is not fully configured
        StartupManager.getInstance().applyPostLoginScreen(home, HomeTest.screenWith(HomeTest.EXTERNAL_LINK));

        // Reopened only after all the changes, so the fragment reads them when it is created.
        ScreenActivity profile = showProfile();
        for (int id : BUTTONS)
            assertFalse(shown(profile, id));
    }

    @Test
    public void recognisedFingerAndAgreementKeepTheFingerprintToken() {
        // The shadow is kept so the test can report a successful match later.
        ShadowFingerprintManager sensor = sensor(true);
        ScreenActivity profile = openProfile();
        assertEquals("Turn on fingerprint sign-in", text(profile, R.id.button_profile_switchfingerprintlogin));
        // Turning the feature on first shows the fingerprint prompt and starts nothing until a
        // finger is recognised.
        profile.findViewById(R.id.button_profile_switchfingerprintlogin).performClick();
        assertTrue(dialog(profile) instanceof FingerprintPromptFragment);
        assertNull(shadowOf(profile).getNextStartedActivity());

        // A recognised finger closes the prompt and starts the agreement screen at
        // screens/fingerprintlogin.
        sensor.authenticationSucceeds();
        assertNull(dialog(profile));
        Intent agreement = shadowOf(profile).getNextStartedActivity();
        assertEquals(server.getBaseUri() + "screens/fingerprintlogin", agreement.getStringExtra("extras:uri"));
        // The agreement screen is opened from that intent, and its content name selects the
        // agreement form.
        ScreenActivity screen = openIntent(ScreenActivity.class, agreement);
        assertEquals("IdpFingerprintTokenAgreementForm", screen.getScreen().content);
        // The provider is registered globally with java.security.Security before the agreement is
        // pressed, since agreeing ends with fingerprint tokens stored.
        Security.addProvider(new AndroidKeyStoreStandIn());
        press(screen, "I agree");
        // The confirmation arrives asynchronously, so the test waits for a dialog before it reads
        // the message.
        waitFor(() -> dialog(screen) != null);
        assertEquals("Fingerprint sign-in is on.", dialogMessage(screen));
        assertTrue(LoginPreferences.getInstance(screen).hasFingerprintTokens());
    }

    @Test
    public void failedOrCancelledFingerChangesNothing() {
        ShadowFingerprintManager sensor = sensor(true);
        ScreenActivity profile = openProfile();
        profile.findViewById(R.id.button_profile_switchfingerprintlogin).performClick();
        AlertDialog prompt = (AlertDialog) dialog(profile).getDialog();

        // A failed match only changes the prompt's message, and the prompt stays open for another
        // try.
        sensor.authenticationFails();
        assertEquals("Fingerprint not recognized. Try again.", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertTrue(prompt.isShowing());
        // Cancelling closes the prompt without starting the agreement or storing tokens.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(dialog(profile));
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertFalse(LoginPreferences.getInstance(profile).hasFingerprintTokens());
    }

    @Test
    public void disablingAfterConfirmClearsTheTokensAndLogsOut() {
        sensor(true);
        // Storing any three byte arrays makes hasFingerprintTokens true, so the profile opens in
        // the enabled state with the turn-off label.
        LoginPreferences.getInstance(RuntimeEnvironment.getApplication()).setFingerprintTokens(new byte[]{1}, new byte[]{2}, new byte[]{3});
        ScreenActivity profile = openProfile();
        View button = profile.findViewById(R.id.button_profile_switchfingerprintlogin);
        assertEquals("Turn off fingerprint sign-in", text(profile, R.id.button_profile_switchfingerprintlogin));

        button.performClick();
        // Declining the confirmation keeps the tokens and leaves the user on the profile.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(LoginPreferences.getInstance(profile).hasFingerprintTokens());
        assertNull(shadowOf(profile).getNextStartedActivity());

        // The same button is clicked again; confirming clears the tokens, starts LoginActivity and
        // drops the IdpTokenManager token.
        button.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(LoginPreferences.getInstance(profile).hasFingerprintTokens());
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertNull(IdpTokenManager.getInstance().getToken(profile));
    }
}
