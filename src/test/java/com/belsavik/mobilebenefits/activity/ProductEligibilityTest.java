/*
 * Tests the product eligibility flow reached from home's ScanEligible item. openScanner builds the
 * ScanEligibleActivity that item starts. scan then answers that activity's pending scan request,
 * either cancelling it or returning a code, and waits for the answer fragment the server's reply
 * produces. show skips the scan and the server and puts a ProductEligibilityInfoFragment built
 * from a chosen ProductEligibilityInfoDto straight into the container. assertLook checks the
 * status icon and its tint, which together mark a result as eligible, questionable or an error.
 */
package com.belsavik.mobilebenefits.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.AppTestBase;
import com.belsavik.mobilebenefits.fragment.ProductEligibilityInfoFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.producteligibility.ProductEligibilityInfoDto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning a product from home: the scanner app is played here, the answer comes from the server
 * stand-in's product table.
 */
public class ProductEligibilityTest extends AppTestBase {

    /** Taps home's scan item and opens the screen it starts, which asks for a scan. */
    private ScanEligibleActivity openScanner() {
        ScreenActivity home = openHome();
        // Every item in home's first list whose content is "ScanEligible" is opened; the next
        // started activity must then be ScanEligibleActivity.
        for (ListItem item : home.getScreen().lists.get(0).listItems)
            if ("ScanEligible".equals(item.content))
                home.openListItem(item, BaseActivity.NavigationLevel.Other);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ScanEligibleActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the intent but starts nothing, so the activity is built from it
        // here.
        return Robolectric.buildActivity(ScanEligibleActivity.class, intent).setup().get();
    }

    /** Plays the scanner: answers the pending scan with the code (null cancels). */
    private View scan(ScanEligibleActivity activity, String code) {
        // Takes and removes the pending request, so each call needs a fresh request from the
        // activity, such as the one a scan another tap makes.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        // The fragment shown before the scan is kept so that a new answer can be told apart from
        // what was already there.
        Fragment before = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (code == null) {
            // A cancel returns no data intent; the tests then expect the shown fragment to stay in
            // place.
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
            ShadowLooper.idleMainLooper();
        } else {
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
            // Waits for both a different fragment and its scan another button, so the answer view
            // is inflated when returned.
            waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != before
                    && activity.findViewById(R.id.button_producteligibilityinfo_scananother) != null);
        }
        return activity.findViewById(R.id.fragment_container);
    }

    private static View show(ScanEligibleActivity activity, ProductEligibilityInfoDto info) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ProductEligibilityInfoFragment.newInstance(info)).commitNow();
        return activity.findViewById(R.id.fragment_container);
    }

    private static void assertLook(View view, int iconId, int colorId) {
        ImageView icon = view.findViewById(R.id.imageview_producteligibilityinfo_statusicon);
        // getCreatedFromResId gives the drawable resource the icon was loaded from, for comparison
        // with the expected status drawable.
        assertEquals(iconId, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The tint is compared as a resolved colour value, since the view holds a ColorStateList
        // rather than the colour resource id.
        assertEquals(ContextCompat.getColor(view.getContext(), colorId), icon.getImageTintList().getDefaultColor());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void scanShowsTheAnswerWithItsLinks() {
        ScanEligibleActivity activity = openScanner();
        // The server's product table answers this code with a questionable result that carries an
        // additional info link.
        View answer = scan(activity, "0041167066218");
        assertLook(answer, R.drawable.producteligibilityinfo_questionable, R.color.producteligibilityinfo_questionable);
        assertEquals("Sunscreen SPF 50 may be eligible: keep your receipt and a prescription or a letter of medical necessity.",
                text(answer, R.id.textview_producteligibilityinfo_sigisresponse));
        assertEquals(View.VISIBLE, answer.findViewById(R.id.textview_producteligibilityinfo_sigisadditionalinfo).getVisibility());
        View additionalInfo = answer.findViewById(R.id.button_producteligibilityinfo_sigisadditionalinfo);
        assertEquals("Visit Sunscreen rules", ((TextView) additionalInfo).getText().toString());

        // Like home's external link, the additional info link waits for the "Dialog" confirmation
        // before opening the browser.
        additionalInfo.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://benefits.example/eligibility/sunscreen", view.getDataString());

        answer.findViewById(R.id.button_producteligibilityinfo_sigiscopyright).performClick();
        Intent copyright = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.getBaseUri() + "screens/eligibilitycopyright", copyright.getStringExtra("extras:uri"));
        assertEquals("Html", copyright.getStringExtra("extras:viewType"));
    }

    @Test
    public void scanAnotherAsksAgainAndACancelKeepsTheAnswer() {
        ScanEligibleActivity activity = openScanner();
        View answer = scan(activity, "0300450449103");
        assertLook(answer, R.drawable.all_checkcircleoutline, R.color.producteligibilityinfo_eligible);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        answer.findViewById(R.id.button_producteligibilityinfo_scananother).performClick();
        // Cancelling the second scan keeps the same fragment instance and sends no new request, so
        // the server has still seen only one.
        scan(activity, null);
        assertSame(shown, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(1, server.getRequestCount("/producteligibility"));

        answer.findViewById(R.id.button_producteligibilityinfo_scananother).performClick();
        // An unknown code still gives an answer fragment, with the error icon and colour and the
        // server's message.
        answer = scan(activity, "123");
        assertLook(answer, R.drawable.producteligibilityinfo_error, R.color.producteligibilityinfo_error);
        assertEquals("No product with the code 123 is known.", text(answer, R.id.textview_producteligibilityinfo_sigisresponse));
    }

    @Test
    public void eligibleWinsOverQuestionableAndNoAdditionalInfoShowsNone() {
        ScanEligibleActivity activity = openScanner();
        ProductEligibilityInfoDto info = new ProductEligibilityInfoDto();
        // With both flags set, eligible decides the look.
        info.isEligible = true;
        info.isQuestionable = true;
        View answer = show(activity, info);
        assertLook(answer, R.drawable.all_checkcircleoutline, R.color.producteligibilityinfo_eligible);
        // A DTO with no additional info hides both the link button and its text.
        assertEquals(View.GONE, answer.findViewById(R.id.button_producteligibilityinfo_sigisadditionalinfo).getVisibility());
        assertEquals(View.GONE, answer.findViewById(R.id.textview_producteligibilityinfo_sigisadditionalinfo).getVisibility());
        // a phone-sized screen keeps the layout's width
        assertEquals(-1, answer.findViewById(R.id.button_producteligibilityinfo_scananother).getLayoutParams().width);
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void aTabletWideScreenGivesTheButtonsTheirFixedWidth() {
        ScanEligibleActivity activity = openScanner();
        // An empty DTO is enough, since only the button widths are checked.
        View answer = show(activity, new ProductEligibilityInfoDto());
        // getDimension gives pixels as a float; the cast drops the fraction to match the int
        // LayoutParams width.
        int width = (int) activity.getResources().getDimension(R.dimen.size_all_widecoloredbutton);
        // Under the 600dp-wide qualifier, each of the three buttons takes this fixed width instead
        // of the -1 (MATCH_PARENT) seen on a phone-sized screen.
        for (int id : new int[]{R.id.button_producteligibilityinfo_scananother, R.id.button_producteligibilityinfo_sigiscopyright,
                R.id.button_producteligibilityinfo_sigisadditionalinfo})
            assertEquals(width, answer.findViewById(id).getLayoutParams().width);
    }
}
