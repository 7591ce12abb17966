/*
 * Base for the app tests. Before each test it clears the app's singletons and StartupManager's
 * static loading state by reflection, starts a fresh StubServer and points AppConfig at it;
 * afterwards it stops the server. The helpers build activities in the order a user reaches them:
 * startLogin waits for the sign-in button, signIn submits credentials, openHome signs in as the
 * demo user and builds the ScreenActivity the login started, and openScreen waits until that
 * screen has loaded. waitFor drives the main looper between these steps and fails after ten
 * seconds.
 */
package com.belsavik.mobilebenefits;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.appauth.AuthManager;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.AnalyticsManager;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.preferences.FileSlotManager;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.preferences.SessionManager;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.preferences.UserSession;
import com.belsavik.mobilebenefits.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts with fresh singletons (Robolectric keeps statics between tests) and its own
 * server stand-in, which AppConfig's base address points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startApp() throws Exception {
        // Each class's static instance field is nulled so nothing one test stored is seen by the
        // next. Every listed class must have a field named instance, or getDeclaredField throws
        // NoSuchFieldException and the test fails before it starts.
        for (Class<?> type : new Class<?>[]{LoginPreferences.class, StartupManager.class, IdpTokenManager.class,
                SessionManager.class, AnalyticsManager.class, AppConfig.class, AuthManager.class,
                UserSession.class, FileSlotManager.class})
            staticField(type, "instance").set(null, null);
        // StartupManager's loading flag and its pending callback list are static too and are reset
        // the same way.
        staticField(StartupManager.class, "loading").set(null, false);
        ((List<?>) staticField(StartupManager.class, "pendingCallbacks").get(null)).clear();
        server = new StubServer();
        server.start();
        // Comes after the reset, since nulling AppConfig's instance would otherwise drop this
        // setting along with the old object.
        AppConfig.getInstance().set(AppConfig.BASE_URI, server.getBaseUri());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * getDeclaredField finds fields declared by that class only, not inherited ones; setAccessible
     * lets private fields be read and written.
     */
    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Runs the main thread until the condition holds, as the app's requests answer there.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The 10000 ms deadline is checked before each round, so a condition that never holds ends
        // the test with an AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives other threads time to finish work whose results are posted
                // to the main looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The method declares no checked exception, so an interrupt is rethrown as a test
                // failure.
                throw new AssertionError(e);
            }
        }
    }

    protected LoginActivity startLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Returns only once sign-in is enabled, so callers can type and tap right away.
        waitFor(() -> login.findViewById(R.id.button_login_signin).isEnabled());
        return login;
    }

    /**
     * Types the credentials, taps sign in and waits for the answer.
     */
    protected void signIn(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.edittext_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.edittext_login_password)).setText(password);
        login.findViewById(R.id.button_login_signin).performClick();
        // Returns once the button is enabled again; the caller checks what the answer did, as
        // openHome does by taking the started activity.
        waitFor(() -> login.findViewById(R.id.button_login_signin).isEnabled());
    }

    protected ScreenActivity openHome() {
        LoginActivity login = startLogin();
        signIn(login, "demo", "benefits1");
        // Takes and removes the intent the sign-in started; Robolectric gives null here if no
        // activity was started.
        Intent home = shadowOf(login).getNextStartedActivity();
        return openScreen(ScreenActivity.class, home);
    }

    protected <T extends ScreenActivity> T openScreen(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Returns only after the activity's screen has been set, so callers can read getScreen
        // directly.
        waitFor(() -> activity.getScreen() != null);
        return activity;
    }
}
