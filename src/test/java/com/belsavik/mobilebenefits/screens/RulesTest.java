/*
 * Checks the validation of a Screen built by hand, then drives the claim form through Robolectric
 * to see which camera and file-picker results are accepted or refused and how the form's files are
 * uploaded. The camera and picker tests hand each result to the activity with
 * shadowOf(form).receiveResult. They then read the dialog message, the listed items and the file
 * slots. The upload test submits the form against server and counts its requests. The file helpers
 * write and png are shared with ScreenJobsTest.
 */
package com.belsavik.mobilebenefits.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Input;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.belsavik.mobilebenefits.screens.ScreenJobsTest.png;
import static com.belsavik.mobilebenefits.screens.ScreenJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the screen jobs rest on: input validation, the checks on an attached file and the
 * upload of a form's files.
 */
public class RulesTest extends ScreenTestBase {

    @Test
    public void inputsAreCheckedAgainstTheirRules() {
        // One list holds five input items. Each item's only line is named "Input n", where n is
        // its place in the list counted from 1, which is how the expected messages below refer to
        // it.
        ScreenList list = new ScreenList();
        list.listItems = new ArrayList<>();
        // required, longest length, value: a null, an empty, a missing optional, a too long and a fitting value
        Object[][] inputs = {{true, 0, null}, {true, 0, ""}, {false, 0, null}, {true, 3, "1234"}, {true, 3, "123"}};
        for (Object[] row : inputs) {
            ListItem item = new ListItem();
            item.lines = List.of(new Line());
            item.lines.get(0).name = "Input " + (list.listItems.size() + 1);
            item.input = new Input();
            item.input.required = (Boolean) row[0];
            item.input.maxLength = (Integer) row[1];
            item.input.value = (String) row[2];
            list.listItems.add(item);
        }
        Screen screen = new Screen();
        screen.lists = List.of(list);
        Map<String, String> formats = Map.of("Required", "%1$s is required.", "TooLong", "%1$s can be at most %2$d characters long.");
        // With showing turned off the screen reports no validation error, even though three of the
        // five inputs fail their rules.
        screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(false, formats);
        assertFalse(screen.getHasInputValidationError());
        screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(true, formats);
        // Messages follow item order and are joined by newlines. Input 1 (null) and Input 2
        // (empty) fail as required. Input 3 is optional and passes. Input 4 has four characters
        // against a limit of 3, giving "Input 4 can be at most 3 characters long." from the
        // TooLong format. Input 5 has exactly 3 and fits.
        assertEquals("Input 1 is required.\nInput 2 is required.\nInput 4 can be at most 3 characters long.", screen.getInputValidationErrorMessage());
    }

    @Test
    public void aPhotoIsTakenOnlyIfItIsThereAndWithinTheLimit() throws Exception {
        // The size limit is set to exactly one PNG's length, so a png() fits and an array one byte
        // longer does not.
        AppConfig.getInstance().set(AppConfig.KEY_APP_MAX_FILE_SIZE_IN_BYTES, String.valueOf(png().length));
        ScreenActivity form = openFromHome("New claim");
        item(form, "Attach a receipt").input.linkedResource.allowedDataSources = List.of("Camera");
        Object[][] rows = {
                // what the camera leaves, its result, the dialog shown, the item added
                {null, Activity.RESULT_OK, "The file could not be opened.", null},
                {new byte[png().length + 1], Activity.RESULT_OK, "The file is too large to attach.", null},
                {png(), Activity.RESULT_OK, null, "Photo 3.jpg"},
                {png(), Activity.RESULT_CANCELED, null, null},
        };
        for (Object[] row : rows) {
            tap(form, "Attach a receipt");
            choose(form, "Take a photo");
            Intent camera = shadowOf(form).getNextStartedActivity();
            // This slot file is where the camera would leave its photo. The test writes into it
            // itself before handing back the camera result.
            File file = form.getFileForFileSlot(form.getCurrentFileSlot());
            // A null row writes nothing, so the slot has no file and the form reports that it
            // could not be opened.
            if (row[0] != null)
                write(file, (byte[]) row[0]);
            // The attach chooser is closed first, so the dialog read afterwards is the one raised
            // by the result.
            form.dismissDialog();
            shadowOf(form).receiveResult(camera, (Integer) row[1], null);
            // The current slot is cleared after every result, whether it was accepted, refused or
            // cancelled.
            assertNull(form.getCurrentFileSlot());
            assertEquals(row[2], dialogMessage(form));
            // The first two rows keep slots 0 and 1, so the photo that fits takes the third slot
            // and is listed as Photo 3.jpg.
            if (row[3] != null)
                assertTrue(position(form, (String) row[3]) > 0);
        }
        // The cancel released its slot; the two failed photos keep theirs.
        assertEquals("fileslot3", form.getFileForNextAvailableFileSlot().getName());
    }

    @Test
    public void aPickedDocumentIsCopiedOnlyIfItCanBeReadAndIsWithinTheLimit() throws Exception {
        ScreenActivity form = openFromHome("New claim");
        // The limit comes from the item's own linkedResource. A file of exactly that size is
        // accepted and one byte more is refused.
        long limit = item(form, "Attach a receipt").input.linkedResource.maximalFileSize;
        File exact = new File(form.getCacheDir(), "exact.pdf");
        write(exact, new byte[(int) limit]);
        File over = new File(form.getCacheDir(), "over.pdf");
        write(over, new byte[(int) limit + 1]);
        Object[][] rows = {
                {Uri.fromFile(new File(form.getCacheDir(), "missing.pdf")), "The file could not be read."},
                {Uri.fromFile(over), "A receipt can be at most 1 MB."},
                {Uri.fromFile(exact), null},
        };
        for (Object[] row : rows) {
            tap(form, "Attach a receipt");
            choose(form, "Choose a file");
            shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData((Uri) row[0]));
            Dialog alert = ShadowDialog.getLatestDialog();
            // The latest dialog counts only while it is showing. The accepted file expects none,
            // so it reads null.
            assertEquals(row[1], alert.isShowing() ? ((TextView) alert.findViewById(android.R.id.message)).getText().toString() : null);
            alert.dismiss();
        }
        assertTrue(position(form, "exact.pdf") > 0);
        // Only the accepted copy is left in the slot folder. Neither refused pick leaves a file
        // there.
        assertEquals(List.of("fileslot0"), List.of(form.getFileForNextAvailableFileSlot().getParentFile().list()));
    }

    @Test
    public void oneFailedFileStopsTheFormButNotTheOtherFiles() throws Exception {
        ScreenActivity form = openFromHome("New claim");
        item(form, "Attach a receipt").input.linkedResource.allowedDataSources = List.of("Camera");
        // The empty photo is attached first and the valid PNG second. The empty one is the upload
        // meant to fail.
        for (byte[] photo : new byte[][]{new byte[0], png()}) {
            tap(form, "Attach a receipt");
            choose(form, "Take a photo");
            Intent camera = shadowOf(form).getNextStartedActivity();
            write(form.getFileForFileSlot(form.getCurrentFileSlot()), photo);
            shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        }
        submitClaim(form);
        waitFor(() -> dialog(form) != null);
        assertEquals("Some of your receipts could not be uploaded. Please try again.", dialogMessage(form));
        // The form stays open after the failed upload, so the user can try again.
        assertFalse(form.isFinishing());
        // Both files were sent despite the first failure, and finalize was still posted once.
        assertEquals(2, server.getRequestCount("/uploads/13"));
        assertEquals(1, server.getRequestCount("/forms/claimfinalize/13"));
        // The photo that uploaded has its slot file deleted, even though the form as a whole
        // failed.
        assertFalse(form.getFileForFileSlot(item(form, "Photo 2.jpg").fileSlot).exists());
    }
}
