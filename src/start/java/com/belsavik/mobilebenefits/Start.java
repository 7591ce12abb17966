/*
 * Runs the app end to end under Robolectric against a local StubServer and prints each screen's
 * visible text to standard output. main hands the nested App test class to JUnit and turns its
 * result into the exit code. App.run starts the server, points AppConfig's base address at it, and
 * drives LoginActivity through sign-in. It then builds the ScreenActivity that the login started.
 * Between steps, waitFor pumps the main looper so the app's answers arrive, and print walks the
 * view tree depth first.
 */
package com.belsavik.mobilebenefits;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.stub.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, against the server stand-in. It opens the
 * launcher (LoginActivity), prints what it shows, signs in as the demo user and prints home.
 */
public class Start {

    public static void main(String[] args) {
        // The exit code is 0 only when the App run passes; any failed assertion or thrown
        // exception gives 1.
        System.exit(new JUnitCore().run(App.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {
        @Test
        public void run() throws Exception {
            StubServer server = new StubServer();
            server.start();
            // Set before LoginActivity is built, so the app's requests go to this server.
            AppConfig.getInstance().set(AppConfig.BASE_URI, server.getBaseUri());

            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // The sign-in button being enabled is taken as the sign that startup loading has
            // finished.
            waitFor(() -> login.findViewById(R.id.button_login_signin).isEnabled());
            print("Login", login.getWindow().getDecorView());

            ((EditText) login.findViewById(R.id.edittext_login_username)).setText("demo");
            ((EditText) login.findViewById(R.id.edittext_login_password)).setText("benefits1");
            login.findViewById(R.id.button_login_signin).performClick();
            // peek leaves the started intent in place, so the getNextStartedActivity call below
            // can still take it.
            waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

            // Robolectric only records started activities, so the home screen is built from that
            // intent by hand.
            ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            waitFor(() -> home.getScreen() != null);
            print("Home", home.getWindow().getDecorView());
            server.stop();
        }
    }

    /**
     * Runs at most 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds. It
     * then returns whether or not the condition held, so the next step sees whatever state was
     * reached.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Prints the text of every visible view, one per line.
     */
    static void print(String title, View root) {
        System.out.println("== " + title);
        printTexts(root, "");
    }

    private static void printTexts(View view, String indent) {
        // Any view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text fields print their hint in brackets, so an empty username box shows as
            // its hint inside [ ].
            String text = textView.getText().length() > 0 ? textView.getText().toString() : "[" + textView.getHint() + "]";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
        } else if (view instanceof androidx.appcompat.widget.Toolbar) {
            System.out.println(indent + "Toolbar: " + ((androidx.appcompat.widget.Toolbar) view).getTitle());
        } else if (view instanceof com.google.android.material.bottomnavigation.BottomNavigationView) {
            android.view.Menu menu = ((com.google.android.material.bottomnavigation.BottomNavigationView) view).getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++)
                items.append(" [").append(menu.getItem(i).getTitle()).append("]");
            System.out.println(indent + "Bottom bar:" + items);
            // The bar's item titles go on one line and its child views are not walked.
            return;
        }
        // Children are indented two more spaces per level; a Toolbar's children are still walked
        // after its title line.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
