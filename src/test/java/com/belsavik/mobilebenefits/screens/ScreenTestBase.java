/*
 * Gives the screen tests their shared steps: opening a screen from home, finding the list fragment
 * once it has an adapter, and reaching items, rows, dialogs and choices. Every lookup goes through
 * fragment, which waits for the list before reading it, and through position, which the item, row
 * and tap helpers all build on. Each helper that can leave work queued runs the main looper by
 * calling idle, so its effects can be read at once. FileProvider's static folder cache is emptied
 * before each test, because otherwise it would outlive a single test.
 */
package com.belsavik.mobilebenefits.screens;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.AppTestBase;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.fragment.ScreenListFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Finds and works the items of a shown screen by the name of their first line (an action's is its
 * button text), as a user reads them.
 */
public abstract class ScreenTestBase extends AppTestBase {

    /**
     * FileProvider keeps the folders it serves from the first test that used it; each test has
     * folders of its own.
     */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // sCache is FileProvider's private static map, so it is reached through reflection. If the
        // field is absent, getDeclaredField throws and every test fails in this step.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Signs in, taps the home item and opens the screen it starts.
     */
    protected ScreenActivity openFromHome(String name) {
        return open(openHome(), name);
    }

    protected ScreenActivity open(ScreenActivity from, String name) {
        tap(from, name);
        return openIntent(ScreenActivity.class, shadowOf(from).getNextStartedActivity());
    }

    /**
     * setup takes the activity through creation, start and resume. The fragment call then waits
     * until its list has an adapter, so callers always get a filled screen.
     */
    protected <T extends ScreenActivity> T openIntent(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        fragment(activity);
        return activity;
    }

    /**
     * Blocks in waitFor until the container holds a ScreenListFragment with an adapter, then looks
     * the fragment up again to return it.
     */
    protected static ScreenListFragment fragment(ScreenActivity activity) {
        waitFor(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return fragment instanceof ScreenListFragment && ((ScreenListFragment) fragment).getListView().getAdapter() != null;
        });
        return (ScreenListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Gives the adapter index of the first ListItem whose first line has exactly this name. Other
     * adapter entries and items without lines are skipped, and -1 means no match.
     */
    protected static int position(ScreenActivity activity, String name) {
        ListAdapter adapter = fragment(activity).getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ListItem && ((ListItem) item).lines != null && name.equals(((ListItem) item).lines.get(0).name))
                return i;
        }
        return -1;
    }

    /**
     * The name has to be on the screen: a missing one passes -1 straight to getItem.
     */
    protected static ListItem item(ScreenActivity activity, String name) {
        return (ListItem) fragment(activity).getListView().getAdapter().getItem(position(activity, name));
    }

    /**
     * Asks the adapter for a new view with no view to reuse, built from the item's current state.
     */
    protected static View row(ScreenActivity activity, String name) {
        ListView listView = fragment(activity).getListView();
        return listView.getAdapter().getView(position(activity, name), null, listView);
    }

    protected static void tap(ScreenActivity activity, String name) {
        ListView listView = fragment(activity).getListView();
        int position = position(activity, name);
        // The position also serves as the row id.
        listView.performItemClick(row(activity, name), position, position);
    }

    protected static void press(ScreenActivity activity, String buttonText) {
        row(activity, buttonText).findViewById(R.id.button_screenlistitem_action).performClick();
        idle();
    }

    protected static void type(ScreenActivity activity, String name, String text) {
        ((EditText) row(activity, name).findViewById(R.id.edittext_screenlistitem_input)).setText(text);
    }

    /**
     * Runs the looper first so a dialog fragment that is still being added is found. Dialogs are
     * looked up by the tag "Dialog".
     */
    protected static DialogFragment dialog(ScreenActivity activity) {
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
    }

    protected static String dialogMessage(ScreenActivity activity) {
        DialogFragment dialog = dialog(activity);
        // Gives null when no dialog is shown. Otherwise it gives the "message" argument, not the
        // text of a view.
        return dialog == null ? null : dialog.getArguments().getString("message");
    }

    /**
     * Taps the choice of the list dialog shown.
     */
    protected static void choose(ScreenActivity activity, String text) {
        // Entries match only when they are equal to the text. With no match nothing is clicked,
        // but the looper still runs.
        AlertDialog dialog = (AlertDialog) dialog(activity).getDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if (text.equals(dialog.getListView().getItemAtPosition(i)))
                dialog.getListView().performItemClick(null, i, i);
        idle();
    }

    /**
     * Fills the claim form in with valid values and submits it.
     */
    protected static void submitClaim(ScreenActivity form) {
        type(form, "Description", "Eye drops");
        // The date and category are set straight on their items, skipping the picker and chooser
        // dialogs.
        item(form, "Date of service").input.value = "2026-01-15";
        item(form, "Category").input.value = "Vision";
        type(form, "Amount", "8.5");
        press(form, "Submit claim");
    }

    /**
     * Runs every task queued on the main looper.
     */
    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
