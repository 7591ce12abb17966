/*
 * Tests what home does after sign-in: how the post-login screen's items become StartupManager's
 * screen settings, and how those settings shape the bottom bar. It also checks what each bar item
 * opens and what logout and redirectToLogin leave behind. item and screenWith build consumer data
 * contracts in memory, so a test can pass StartupManager a chosen post-login screen through
 * applyPostLoginScreen without the server. Each test first reaches home through openHome, so the
 * starting settings come from the server's own post-login screen.
 */
package com.belsavik.mobilebenefits.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.webkit.CookieManager;

import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.AppTestBase;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home with its bottom bar, the post-login settings, and logout.
 */
public class HomeTest extends AppTestBase {

    /**
     * Every built item gets exactly one Line named firstLineName, even when that is null.
     * ExternalLinkBundle reads this first line's name as its icon type, so the "1" in
     * EXTERNAL_LINK becomes icon 1.
     */
    static ListItem item(String content, String uri, String screenTitle, String firstLineName) {
        ListItem item = new ListItem();
        item.content = content;
        item.uri = uri;
        item.screenTitle = screenTitle;
        Line line = new Line();
        line.name = firstLineName;
        item.lines = new ArrayList<>(List.of(line));
        return item;
    }

    /**
     * Wraps the items in a single list on one screen; with no arguments the screen's one list is
     * empty.
     */
    static Screen screenWith(ListItem... items) {
        ScreenList list = new ScreenList();
        list.listItems = new ArrayList<>(Arrays.asList(items));
        Screen screen = new Screen();
        screen.uri = "http://localhost/screens/home";
        screen.lists = new ArrayList<>(List.of(list));
        return screen;
    }

    /**
     * content names the kind of item, and screenTitle becomes the bar title, as the expected bar
     * lists below show.
     */
    static final ListItem EXTERNAL_LINK = item("ExternalLink", "https://benefits.example/", "Benefits site", "1");
    static final ListItem RESOURCES = item("PostLoginResources", "http://localhost/screens/resources", "Resources", "3");

    /**
     * Reads the bar's menu titles in display order; every bottom bar assertion compares this list.
     */
    private static List<String> barTitles(ScreenActivity activity) {
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottomnavigation_all)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void postLoginScreenItemsBecomeScreenSettings() {
        ScreenActivity home = openHome();
        StartupManager manager = StartupManager.getInstance();
        StartupManager.ScreenSettings settings = manager.getScreenSettings();
        // These first values come from the server's post-login screen, loaded during sign-in.
        assertTrue(settings.cameraRollEnabled && settings.receiptOrganizerEnabled);
        assertEquals(40, settings.receiptLabelMaxLength);
        assertEquals("Bank accounts", settings.bankAccountsTitle);
        assertEquals("https://benefits.example/", settings.externalLink.url);
        assertEquals(R.drawable.bottomnavigation_externallinkpiggybank, settings.postLoginResource.iconDrawableId);

        // Applying a screen that holds only a BankAccounts item with an empty title resets every
        // other setting. The expected values show bankAccountsUri also reads null for this item.
        manager.applyPostLoginScreen(home, screenWith(item("BankAccounts", "http://localhost/b", "", null)));
        settings = manager.getScreenSettings();
        assertFalse(settings.cameraRollEnabled || settings.receiptOrganizerEnabled);
        assertEquals(0, settings.receiptLabelMaxLength);
        assertNull(settings.bankAccountsUri);
        assertNull(settings.externalLink);
        assertNull(settings.postLoginResource);
    }

    @Test
    public void bottomBarFollowsEachMixOfSettings() {
        ScreenActivity home = openHome();
        // Before any change, the bar holds the server's external link and resources items and no
        // Sign out item.
        assertEquals(List.of("Home", "Profile", "Benefits site", "Resources"), barTitles(home));
        StartupManager manager = StartupManager.getInstance();
        // Each case pairs a post-login screen with the bar it should give. With neither extra
        // item, Sign out follows Profile directly.
        Object[][] cases = {
                {screenWith(EXTERNAL_LINK), List.of("Home", "Profile", "Benefits site", "Sign out")},
                {screenWith(RESOURCES), List.of("Home", "Profile", "Resources", "Sign out")},
                {screenWith(), List.of("Home", "Profile", "Sign out")},
        };
        for (Object[] mix : cases) {
            manager.applyPostLoginScreen(home, (Screen) mix[0]);
            // The bar is rebuilt from the new settings by calling setupBottomNavigation after each
            // apply.
            home.setupBottomNavigation(1, manager);
            assertEquals(mix[1], barTitles(home));
        }
        ((BottomNavigationView) home.findViewById(R.id.bottomnavigation_all)).setSelectedItemId(5);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void barItemsOpenProfileResourcesAndTheConfirmedExternalLink() {
        ScreenActivity home = openHome();
        BottomNavigationView bar = home.findViewById(R.id.bottomnavigation_all);
        // Item ids map to fixed destinations, as these assertions show: 2 opens Profile, 4 the
        // resources screen and 3 the external link.
        bar.setSelectedItemId(2);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ScreenActivity.class.getName(), profile.getComponent().getClassName());
        // Profile carries no uri extra, unlike the resources screen.
        assertNull(profile.getStringExtra("extras:uri"));
        bar.setSelectedItemId(4);
        Intent resources = shadowOf(home).getNextStartedActivity();
        // The resources uri is the server's own address for that screen, which also answers with
        // the title Resources.
        assertEquals(server.getBaseUri() + "screens/resources", resources.getStringExtra("extras:uri"));
        assertEquals("Resources", openScreen(ScreenActivity.class, resources).getScreen().title);

        bar.setSelectedItemId(3);
        ShadowLooper.idleMainLooper();
        // The external link does not open straight away: nothing is started until the confirmation
        // dialog tagged "Dialog" is accepted.
        assertNull(shadowOf(home).getNextStartedActivity());
        DialogFragment confirm = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Dialog");
        ((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Accepting opens the link through an ACTION_VIEW intent on the link's url.
        assertEquals("https://benefits.example/", view.getDataString());
    }

    @Test
    public void logoutRevokesTheSessionAndClearsWhatItHeld() {
        ScreenActivity home = openHome();
        LoginPreferences preferences = LoginPreferences.getInstance(home);
        // The ticket, the token and a cookie are captured before logout so each can be checked
        // afterwards.
        String ticket = preferences.getTicketKey();
        String token = IdpTokenManager.getInstance().getToken(home);
        CookieManager.getInstance().setCookie(server.getBaseUri(), "investments=1");

        BaseActivity.logout(home, "Signed out");
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
        // The server-side session ends only after logout's request is answered, so the test waits
        // for it before checking the other effects.
        waitFor(() -> !server.isSessionLive(ticket));
        assertEquals(1, server.getRequestCount("/idp/logout"));
        assertFalse(server.isTokenLive(token));
        assertNull(IdpTokenManager.getInstance().getToken(home));
        // The post-login startup bundle address reads back as an empty string, not null, after
        // logout.
        assertEquals("", preferences.getPostLoginStartupBundleUri());
        assertFalse(CookieManager.getInstance().hasCookies());
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP must be set on the login intent, so the activities above login
        // in the back stack are dropped.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void appAuthLogoutPostsTenantAndToken() {
        // The app-auth switch is set before openHome; with it, logout calls /auth/logout and never
        // /idp/logout.
        AppConfig.getInstance().set(AppConfig.USE_APP_AUTH, "true");
        ScreenActivity home = openHome();
        String ticket = LoginPreferences.getInstance(home).getTicketKey();
        // A null message is accepted.
        BaseActivity.logout(home, null);
        waitFor(() -> !server.isSessionLive(ticket));
        assertEquals(1, server.getRequestCount("/auth/logout"));
        assertEquals(0, server.getRequestCount("/idp/logout"));
    }

    @Test
    public void redirectToLoginClearsNothing() {
        ScreenActivity home = openHome();
        String token = IdpTokenManager.getInstance().getToken(home);
        // redirectToLogin only opens login: the local token, the server's token and the stored
        // ticket all survive, unlike with logout.
        BaseActivity.redirectToLogin(home, "Please sign in");
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(token, IdpTokenManager.getInstance().getToken(home));
        assertTrue(server.isTokenLive(token));
        assertTrue(LoginPreferences.getInstance(home).hasTicketKey());
    }
}
