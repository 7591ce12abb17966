/*
 * Tries each job of the server-driven screens end to end: opening screens, paging, keeping input
 * values, validating and posting forms, routing posts, attaching files, surviving recreation and
 * showing HTML pages. Every test signs in through the ScreenTestBase helpers, taps and types on
 * rows found by their names, and lets Robolectric start the next activity from the intent a tap
 * leaves behind. Assertions read views, dialog arguments, started intents, toasts and server
 * request counts. Because work runs on the main looper or in the background, waitFor and idle are
 * used before any result is read.
 */
package com.belsavik.mobilebenefits.screens;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.activity.WebViewActivity;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job of the server-driven screens, tried as a user would.
 */
public class ScreenJobsTest extends ScreenTestBase {

    @Test
    public void screensOpenWithTheirHeadingItemsAndActions() {
        ScreenActivity home = openHome();
        ScreenActivity form = open(home, "New claim");
        // A server screen is opened by passing its full address as the "extras:uri" extra.
        assertEquals(server.getBaseUri() + "screens/claimform", form.getIntent().getStringExtra("extras:uri"));
        TextView heading = form.findViewById(R.id.textview_lmlheader_heading);
        assertEquals("Submit a claim", heading.getText().toString());
        // The heading takes its colour from the startup colours bundle's primary text.
        assertEquals(StartupManager.getInstance().getColorsBundle().getPrimaryText(), heading.getCurrentTextColor());
        assertEquals("Tell us about the expense and attach its receipt.", ((TextView) form.findViewById(R.id.textview_lmlheader_subheading)).getText().toString());
        // Input items come before the actions, and the actions keep the server's order: Submit
        // claim, then Cancel.
        assertTrue(position(form, "Description") < position(form, "Submit claim") && position(form, "Submit claim") < position(form, "Cancel"));

        // A type whose address AppConfig holds opens without one.
        tap(home, "Debit cards");
        Intent cards = shadowOf(home).getNextStartedActivity();
        assertNull(cards.getStringExtra("extras:uri"));
        // The screen started without an address still loads and lists the card.
        assertTrue(position(openIntent(ScreenActivity.class, cards), "Card ending 4821") >= 0);

        Form previous = new Form();
        previous.addKeyValuePair("Amount", "5");
        home.openUriWithForm(Uri.parse(server.getBaseUri() + "screens/distribution"), "Distribution", ScreenType.Generic, previous, BaseActivity.NavigationLevel.Other);
        // The form handed to openUriWithForm reaches the new screen's fragment as its previous
        // screen, with its first pair keyed "Amount".
        assertEquals("Amount", fragment(openIntent(ScreenActivity.class, shadowOf(home).getNextStartedActivity())).getPreviousScreenAsForm().keyValuePairs.get(0).key);
        home.openResource(server.getBaseUri() + "screens/terms", "Terms", "Html", BaseActivity.NavigationLevel.Other);
        // A resource of type "Html" opens in WebViewActivity, not in a ScreenActivity.
        assertEquals(WebViewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextPageLoadsInPlaceOfItsItem() {
        ScreenActivity claims = openFromHome("Claims");
        tap(claims, "Show more claims");
        // While the next page loads, its item is replaced by a "Loading…" item whose content is
        // NextPageLoading. Clicks on the list are switched off by clearing its item click
        // listener.
        assertEquals("NextPageLoading", item(claims, "Loading…").content);
        assertNull(fragment(claims).getListView().getOnItemClickListener());
        waitFor(() -> position(claims, "Urgent care") > 0);
        // Once the page arrives, its items take the place of the loading item.
        assertEquals(-1, position(claims, "Loading…"));
        tap(claims, "Show more claims");
        waitFor(() -> position(claims, "Doctor visit") > 0);
        // After the last page no "Show more claims" item is left.
        assertEquals(-1, position(claims, "Show more claims"));

        ScreenActivity again = openFromHome("Claims");
        item(again, "Show more claims").uri = server.getBaseUri() + "pages/claims?page=0";
        tap(again, "Show more claims");
        waitFor(() -> dialog(again) != null);
        // A page the server refuses shows the server's message in a dialog.
        assertEquals("There is no page 0.", dialogMessage(again));
        // After the failure the click listener is restored, so the list can be tapped again.
        assertNotNull(fragment(again).getListView().getOnItemClickListener());
    }

    @Test
    public void inputsKeepTheirValuesAndMakeTheForm() {
        ScreenActivity form = openFromHome("New claim");
        type(form, "Description", "Eye drops");
        tap(form, "Date of service");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 0 is January and the value shown is
        // "2026-01-15".
        picker.updateDate(2026, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(form, "Category");
        choose(form, "Vision");
        // Rows are rebuilt from the items, so the picked date and category appear in fresh views.
        fragment(form).refreshBaseAdapter();
        assertEquals("2026-01-15", ((TextView) row(form, "Date of service").findViewById(R.id.textview_screenlistitem_value)).getText().toString());
        assertEquals("Vision", ((TextView) row(form, "Category").findViewById(R.id.textview_screenlistitem_value)).getText().toString());
        assertEquals("Eye drops", ((TextView) row(form, "Description").findViewById(R.id.edittext_screenlistitem_input)).getText().toString());
        // The body is URL-encoded in screen order, with a space sent as '+'. The empty Amount is
        // still sent, and HasAttachedReceipt is false with no file attached.
        assertEquals("Description=Eye+drops&DateOfService=2026-01-15&Category=Vision&Amount=&HasAttachedReceipt=false",
                new String(form.getScreen().getScreenAsFormByteArray()));
    }

    @Test
    public void submitChecksEveryInputThenPostsTheForm() {
        ScreenActivity form = openFromHome("New claim");
        // The text is 42 characters long, two over the Description limit.
        type(form, "Description", "A description longer than forty characters");
        press(form, "Submit claim");
        // Every failing input is reported at once, in screen order.
        assertEquals("Description can be at most 40 characters long.\nDate of service is required.\nCategory is required.\nAmount is required.", dialogMessage(form));
        // The list selects the first failing item.
        assertEquals(position(form, "Description"), fragment(form).getListView().getSelectedItemPosition());
        // Nothing is posted while any input fails.
        assertEquals(0, server.getRequestCount("/forms/claim"));

        submitClaim(form);
        // A loading label stays shown while the post runs.
        assertEquals("Submitting…", ((TextView) form.findViewById(R.id.textview_loading_label)).getText().toString());
        waitFor(form::isFinishing);
        // The toast text comes from the server's answer; the typed 8.5 is shown as $8.50.
        assertEquals("Claim 13 for $8.50 was submitted.", ShadowToast.getTextOfLatestToast());

        ScreenActivity other = openFromHome("New claim");
        press(other, "Cancel");
        Intent home = shadowOf(other).getNextStartedActivity();
        // Cancel goes back by starting the home screen at its address.
        assertEquals(server.getBaseUri() + "screens/home", home.getStringExtra("extras:uri"));
    }

    @Test
    public void postsAreRoutedByTheirScreen() {
        ScreenActivity distribution = openFromHome("Distribution");
        type(distribution, "Amount", "40");
        press(distribution, "Continue");
        waitFor(() -> shadowOf(distribution).peekNextStartedActivity() != null);
        Intent intent = shadowOf(distribution).getNextStartedActivity();
        assertNull(intent.getStringExtra("extras:uri"));
        // The server's answer opens the disclaimer by view type and gives it no address.
        assertEquals("HsaDistributionDisclaimer", intent.getStringExtra("extras:viewType"));
        ScreenActivity disclaimer = openIntent(ScreenActivity.class, intent);
        shadowOf(distribution).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // A cancelled disclaimer result removes the loading label from the distribution screen.
        assertNull(distribution.findViewById(R.id.textview_loading_label));
        press(disclaimer, "I agree");
        waitFor(disclaimer::isFinishing);
        assertEquals("Your distribution of $40.00 is on its way.", ShadowToast.getTextOfLatestToast());

        // A transfer is challenged; the answer is posted with the transfer's form.
        ScreenActivity home = openHome();
        ScreenActivity transfer = open(home, "Transfer");
        type(transfer, "Amount", "25");
        press(transfer, "Send");
        waitFor(() -> shadowOf(transfer).peekNextStartedActivity() != null);
        ScreenActivity retry = openIntent(ScreenActivity.class, shadowOf(transfer).getNextStartedActivity());
        type(retry, "What is your favourite colour?", "Blue");
        press(retry, "Verify");
        waitFor(() -> shadowOf(retry).peekNextStartedActivity() != null);
        // After a verified answer the app returns to the home screen and shows the transfer's
        // toast.
        assertEquals(server.getBaseUri() + "screens/home", shadowOf(retry).getNextStartedActivity().getStringExtra("extras:uri"));
        assertEquals("Your transfer of $25.00 was made.", ShadowToast.getTextOfLatestToast());

        // Re-entering the password elevates the session's token through the IdP.
        ScreenActivity elevate = open(home, "Confirm it's you");
        type(elevate, "Password", "benefits1");
        press(elevate, "Confirm");
        waitFor(elevate::isFinishing);
        assertEquals(1, server.getRequestCount("/idp/resume"));
        // The token stored after confirming is one the server holds live.
        assertTrue(server.isTokenLive(IdpTokenManager.getInstance().getToken(elevate)));
    }

    @Test
    public void attachmentsArePostedWithTheForm() throws Exception {
        ScreenActivity form = openFromHome("New claim");
        tap(form, "Attach a receipt");
        // The attach menu lists its three sources in this order.
        assertEquals(List.of("Choose a file", "Take a photo", "Receipt organizer"), choices(form));
        choose(form, "Receipt organizer");
        Intent organizer = shadowOf(form).getNextStartedActivity();
        // The receipt organizer is itself a server screen, opened with actionType=add.
        assertEquals(server.getBaseUri() + "screens/receiptorganizer?actionType=add", organizer.getStringExtra("extras:uri"));
        shadowOf(form).receiveResult(organizer, Activity.RESULT_CANCELED, null);
        // A cancelled organizer result frees the file slot taken for it.
        assertNull(form.getCurrentFileSlot());

        tap(form, "Attach a receipt");
        choose(form, "Take a photo");
        Intent camera = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's output is imitated by writing a PNG into the current slot's file before the
        // result arrives.
        write(form.getFileForFileSlot(form.getCurrentFileSlot()), png());
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        // An attached photo shows its thumbnail.
        assertEquals(View.VISIBLE, row(form, "Photo 1.jpg").findViewById(R.id.imageview_screenlistitem_thumbnail).getVisibility());

        tap(form, "Attach a receipt");
        choose(form, "Choose a file");
        Intent picker = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File picked = new File(form.getCacheDir(), "receipt.pdf");
        write(picked, "%PDF-1.4 receipt".getBytes());
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The attach input's value becomes "true" once a file is attached, and that value is
        // posted as HasAttachedReceipt.
        assertEquals("true", item(form, "Attach a receipt").input.value);

        tap(form, "receipt.pdf");
        choose(form, "View");
        assertEquals(Intent.ACTION_VIEW, shadowOf(form).getNextStartedActivity().getAction());
        tap(form, "Photo 1.jpg");
        choose(form, "Remove");
        // Removing the photo takes its item off the list.
        assertEquals(-1, position(form, "Photo 1.jpg"));

        submitClaim(form);
        waitFor(form::isFinishing);
        assertEquals("Claim 13 for $8.50 was submitted.", ShadowToast.getTextOfLatestToast());
        // Only receipt.pdf is uploaded, since the photo was removed before submitting.
        assertEquals(1, server.getRequestCount("/uploads/13"));
        assertEquals(1, server.getRequestCount("/forms/claimfinalize/13"));
        // A file's slot is deleted once it has been uploaded.
        assertFalse(form.getFileForFileSlot(item(form, "receipt.pdf").fileSlot).exists());
    }

    /**
     * Reads each entry of the shown list dialog as text, in list order.
     */
    private static List<String> choices(ScreenActivity activity) {
        AlertDialog dialog = (AlertDialog) dialog(activity).getDialog();
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            choices.add(dialog.getListView().getItemAtPosition(i).toString());
        return choices;
    }

    /**
     * Replaces the file's content with bytes. The stream is closed even when the write fails.
     */
    static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /**
     * Encodes a 160 by 120 ARGB_8888 bitmap as PNG, giving an image the form can open. RulesTest
     * uses its length as a size limit.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void aFormSurvivesRecreationAndOtherScreensAreFetchedAgain() {
        ScreenActivity home = openHome();
        tap(home, "New claim");
        ActivityController<ScreenActivity> form = Robolectric.buildActivity(ScreenActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        type(form.get(), "Description", "Eye drops");
        // Recreating the form keeps the typed value without fetching the screen again, so
        // claimform is requested only once.
        form.recreate();
        assertEquals("Eye drops", item(form.get(), "Description").input.value);
        assertEquals(1, server.getRequestCount("/screens/claimform"));

        tap(home, "Claims");
        ActivityController<ScreenActivity> claims = Robolectric.buildActivity(ScreenActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Waiting for the list first makes sure the first fetch is done before the recreation.
        fragment(claims.get());
        claims.recreate();
        assertTrue(position(claims.get(), "Pharmacy") > 0);
        // A list screen is fetched again on recreation, so claims is requested twice.
        assertEquals(2, server.getRequestCount("/screens/claims"));

        IdpTokenManager.getInstance().storeToken("ended");
        // With the stored token replaced, the next fetch leads to the login screen.
        claims.recreate();
        waitFor(() -> shadowOf(claims.get()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(claims.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void htmlScreensShowTheirPageWithLinksThatAsk() {
        ScreenActivity home = openHome();
        tap(home, "Terms of use");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity terms = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        waitFor(() -> terms.findViewById(R.id.textview_webview_html) != null);
        TextView html = terms.findViewById(R.id.textview_webview_html);
        // An HTML list item is shown as a bullet line.
        assertTrue(html.getText().toString().contains("\u2022 Keep your password safe."));
        ClickableSpan[] links = ((Spanned) html.getText()).getSpans(0, html.getText().length(), ClickableSpan.class);
        // Clicking a link asks first: no activity starts until the confirm dialog's positive
        // button is pressed.
        links[0].onClick(html);
        idle();
        androidx.fragment.app.DialogFragment confirm = (androidx.fragment.app.DialogFragment) terms.getSupportFragmentManager().findFragmentByTag("Dialog");
        assertNull(shadowOf(terms).getNextStartedActivity());
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://benefits.example/terms", shadowOf(terms).getNextStartedActivity().getDataString());
    }
}
