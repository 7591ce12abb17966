/*
 * Checks rules shared by the app's activities: inactivity alarms and their receiver, up
 * navigation, the loading view, the single tagged dialog, the secure window flag and fragment
 * reuse after recreation. Most tests open home through the base class's sign-in, then call
 * activity methods or lifecycle steps directly. Results are read through Robolectric shadows for
 * alarms, started activities, toasts and the WebView.
 */
package com.belsavik.mobilebenefits.activity;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.AppTestBase;
import com.belsavik.mobilebenefits.MessageKey;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.dialog.ConfirmDialogFragment;
import com.belsavik.mobilebenefits.dialog.ErrorDialogFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.ActivityHelper;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.preferences.ScreenTypeMapper;
import com.belsavik.mobilebenefits.preferences.TimeoutAlarmReceiver;
import com.belsavik.mobilebenefits.request.LoadingIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Timeouts, up navigation, the loading view, the single dialog and the window rules.
 */
public class ShellRulesTest extends AppTestBase {

    /**
     * Shadow of the system AlarmManager for a context, used to read the scheduled inactivity
     * alarms and their pending intents.
     */
    private static ShadowAlarmManager alarms(android.content.Context context) {
        return shadowOf((AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE));
    }

    @Test
    public void inactivityAlarmsFollowTheScreenAndTheExternalOneSendsToLogin() {
        LoginActivity login = startLogin();
        signIn(login, "demo", "benefits1");
        // The controller is kept so the test can pause and resume the same activity.
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        ScreenActivity home = controller.get();
        waitFor(() -> home.getScreen() != null);
        ShadowAlarmManager alarms = alarms(home);
        // While the screen is in front, exactly one alarm is scheduled; its trigger time is kept
        // for comparison.
        assertEquals(1, alarms.getScheduledAlarms().size());
        long internalAt = alarms.getNextScheduledAlarm().triggerAtTime;

        // After pausing there is still one alarm, and it fires earlier than the one scheduled
        // while the screen was in front.
        controller.pause();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm external = alarms.getNextScheduledAlarm();
        assertTrue(external.triggerAtTime < internalAt);

        // Delivering the saved intent of the alarm scheduled after pausing only marks the external
        // timeout. The logout happens when the screen resumes, which starts LoginActivity and
        // shows the timeout toast.
        new TimeoutAlarmReceiver().onReceive(home, shadowOf(external.operation).getSavedIntent());
        assertTrue(LoginPreferences.getInstance(home).isExternalTimeoutElapsed());
        controller.resume();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(home.getString(R.string.all_logoutmessage_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theInternalAlarmSendsToLoginAtOnce() {
        ScreenActivity home = openHome();
        ShadowAlarmManager.ScheduledAlarm internal = alarms(home).getNextScheduledAlarm();
        // The alarm scheduled while the screen is in front starts LoginActivity from the
        // application right away and does not set the external timeout flag.
        new TimeoutAlarmReceiver().onReceive(home, shadowOf(internal.operation).getSavedIntent());
        assertEquals(LoginActivity.class.getName(), shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(LoginPreferences.getInstance(home).isExternalTimeoutElapsed());
    }

    @Test
    public void upFinishesAScreenOrLogsOutWhereTheScreenSaysSo() {
        ScreenActivity home = openHome();
        // A menu item with android.R.id.home acts as the up button.
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(home.isFinishing());

        ScreenActivity other = openHome();
        // A screen holding a ShouldLogoutOnBackPressed item logs out to LoginActivity instead of
        // finishing.
        other.storeScreen(HomeTest.screenWith(HomeTest.item("ShouldLogoutOnBackPressed", null, null, null)));
        other.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(other.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void investmentsGoBackThroughTheirPagesBeforeLeaving() throws Exception {
        ScreenActivity home = openHome();
        // Opening a resource with screen type HsaInvestments starts an intent whose type maps to
        // HsaInvestmentsActivity; the ScreenActivity built here is used only to read that type.
        home.openResource(server.getBaseUri() + "investments/summary.html", "Investments", "HsaInvestments", BaseActivity.NavigationLevel.Other);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HsaInvestmentsActivity.class, ScreenTypeMapper.toTarget(ActivityHelper.getActivityScreenType(Robolectric.buildActivity(ScreenActivity.class, intent).get())));
        HsaInvestmentsActivity investments = Robolectric.buildActivity(HsaInvestmentsActivity.class, intent).setup().get();
        waitFor(() -> investments.findViewById(R.id.webview_hsainvestments) != null);
        WebView webView = investments.findViewById(R.id.webview_hsainvestments);
        String summary = server.getBaseUri() + "investments/summary.html";
        assertEquals(summary, shadowOf(webView).getLastLoadedUrl());
        // Fetches the page directly to check that the server returns HTML with a title.
        try (InputStream page = new URL(summary).openStream()) {
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("<title>"));
        }

        // Two history entries let up go back once inside the WebView, and the cookie is set to
        // check that leaving removes it.
        shadowOf(webView).pushEntryToHistory(summary);
        shadowOf(webView).pushEntryToHistory(server.getBaseUri() + "investments/funds.html");
        android.webkit.CookieManager.getInstance().setCookie(summary, "investments=1");
        investments.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(investments.isFinishing());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // With no page left to go back to, up finishes the activity and leaves CookieManager with
        // no cookies.
        investments.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(investments.isFinishing());
        assertFalse(android.webkit.CookieManager.getInstance().hasCookies());
    }

    @Test
    public void loadingViewShowsTheFormattedMessageAndItsProgressBar() {
        ScreenActivity home = openHome();
        // The message key takes its counts, here 2 and 3, as format arguments and shows the
        // horizontal bar, whose progress the returned indicator sets.
        LoadingIndicator indicator = home.displayLoadingView(MessageKey.SubmittingReceiptWithCount, 2, 3);
        ProgressBar horizontal = home.findViewById(R.id.progressbar_loading_horizontal);
        assertEquals("Uploading receipt 2 of 3…", ((TextView) home.findViewById(R.id.textview_loading_label)).getText().toString());
        assertEquals(View.VISIBLE, horizontal.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.progressbar_loading_normal).getVisibility());
        indicator.setProgress(40);
        assertEquals(40, horizontal.getProgress());

        // A plain message switches back to the normal bar and hides the horizontal one.
        home.showLoadingMessage("Please wait");
        assertEquals(View.VISIBLE, home.findViewById(R.id.progressbar_loading_normal).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.progressbar_loading_horizontal).getVisibility());
    }

    @Test
    public void oneDialogIsKeptUnderTheTagDialog() {
        ScreenActivity home = openHome();
        ErrorDialogFragment error = new ErrorDialogFragment();
        error.setContent("First");
        home.showDialogFragment(error);
        ShadowLooper.idleMainLooper();
        ConfirmDialogFragment confirm = new ConfirmDialogFragment();
        confirm.initialize("Title", "Second", null, "OK", "Cancel");
        // commitDialog replaces the fragment under the tag Dialog, so only the confirm dialog
        // remains.
        home.commitDialog(confirm);
        ShadowLooper.idleMainLooper();
        assertEquals(1, home.getSupportFragmentManager().getFragments().stream().filter(f -> "Dialog".equals(f.getTag())).count());
        assertEquals(confirm, home.getSupportFragmentManager().findFragmentByTag("Dialog"));
        home.dismissDialog();
        ShadowLooper.idleMainLooper();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("Dialog"));
        // Once the activity is finishing, committing a dialog adds nothing.
        home.finish();
        home.commitDialog(error);
        ShadowLooper.idleMainLooper();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("Dialog"));
    }

    @Test
    public void screensAreSecureUnlessScreenshotsAreAllowedAndAddTheirFragmentOnce() {
        ScreenActivity login = openHome();
        // Without the allow-screenshots setting the window gets FLAG_SECURE; setting it to true
        // clears the flag for activities created afterwards.
        assertTrue((login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        AppConfig.getInstance().set(AppConfig.ALLOW_SCREENSHOTS, "true");
        assertEquals(0, startLogin().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        Intent intent = ActivityHelper.createScreenIntent(login, Uri.parse(server.getBaseUri() + "investments/summary.html"), "Investments", HsaInvestmentsActivity.class, null, 1);
        ActivityController<HsaInvestmentsActivity> controller = Robolectric.buildActivity(HsaInvestmentsActivity.class, intent).setup();
        waitFor(() -> controller.get().findViewById(R.id.fragment_container) != null);
        ShadowLooper.idleMainLooper();
        // After recreation the fragment manager restores the existing fragment, and the activity
        // must not add a second one.
        controller.recreate();
        waitFor(() -> controller.get().findViewById(R.id.webview_hsainvestments) != null);
        java.util.List<Fragment> fragments = controller.get().getSupportFragmentManager().getFragments();
        assertEquals(1, fragments.size());
    }
}
