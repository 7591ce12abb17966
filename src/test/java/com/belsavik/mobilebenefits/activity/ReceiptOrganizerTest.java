/*
 * Exercises the receipt organizer screen against the test server. openOrganizer reaches it from
 * the home list and waits until the grid shows the two stored receipts, each under its month
 * header; grid child 0 and child 2 are headers, and children 1 and 3 are the receipts. Actions go
 * through the single dialog kept under the tag Dialog and its list rows, and the main looper is
 * idled after each click so posted work runs. Downloads, uploads, label changes and removals
 * finish asynchronously, so results are awaited with waitFor on toasts, the progress overlay or
 * the grid's visible texts.
 */
package com.belsavik.mobilebenefits.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.AppTestBase;
import com.belsavik.mobilebenefits.adapter.ReceiptOrganizerAdapter;
import com.belsavik.mobilebenefits.dialog.MessageDialogFragment;
import com.belsavik.mobilebenefits.fragment.ScreenBaseFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.stub.StubServer;
import com.belsavik.mobilebenefits.util.FileUtils;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;
import com.squareup.moshi.Moshi;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The receipt organizer against the server stand-in, which holds a PNG receipt (June 2026) and a
 * PDF one attached to a claim (May 2026).
 */
public class ReceiptOrganizerTest extends AppTestBase {
    /**
     * Upload limit in bytes, 1024 × 1024: a file of exactly this size is uploaded, and one byte
     * more is refused with the 1 MB message.
     */
    private static final int MAX_SIZE = 1048576;
    /**
     * Visible grid texts in order: for each stored receipt its month header, then a second text
     * line, then its content type.
     */
    private static final String[] STORED = {"June 2026", "Allergy pills", "image/png", "May 2026", "Used", "application/pdf"};

    /** FileProvider keeps the folders of the first app it served, which is another test's. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // Reflection reaches FileProvider's private static map of path strategies; clearing it
        // makes the next lookup read this app's file paths.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private ReceiptOrganizerActivity openOrganizer() {
        ScreenActivity home = openHome();
        // Searches the first list on home for the item whose content is ReceiptOrganizer; if home
        // has none, the loop ends with IndexOutOfBoundsException.
        List<ListItem> items = home.getScreen().lists.get(0).listItems;
        int position = 0;
        while (!"ReceiptOrganizer".equals(items.get(position).content))
            position++;
        ((ListView) home.findViewById(R.id.listview_screenlist)).performItemClick(null, position, position);
        // Consumes the intent home started and opens it as the organizer activity.
        ReceiptOrganizerActivity organizer = openScreen(ReceiptOrganizerActivity.class, shadowOf(home).getNextStartedActivity());
        assertGrid(organizer, STORED);
        return organizer;
    }

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.recyclerview_receiptorganizer);
    }

    private static List<String> texts(View view) {
        // Collects the texts of visible TextViews depth-first in child order. Only TextViews are
        // checked for visibility, so the children of a hidden ViewGroup are still visited.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Waits until the grid (the one shown after a refresh) shows these texts. */
    private static void assertGrid(Activity activity, String... expected) {
        // Compares the whole ordered list, so an extra or missing text keeps it waiting; the grid
        // is looked up again on each poll because a refresh may replace it.
        waitFor(() -> grid(activity) != null && Arrays.asList(expected).equals(texts(grid(activity))));
    }

    private static AlertDialog shownDialog(ReceiptOrganizerActivity organizer) {
        // Idling first lets a dialog fragment committed by the last click attach; if none is
        // attached under Dialog, getDialog fails with NullPointerException.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) organizer.getSupportFragmentManager().findFragmentByTag("Dialog")).getDialog();
    }

    private static void choose(AlertDialog dialog, int choice) {
        // choice is a row index in the dialog's list. For a receipt, the tests use 0 to view, 1 to
        // remove and 2 to edit the label; for add, 0 is the camera and 1 the document picker.
        dialog.getListView().performItemClick(null, choice, choice);
        ShadowLooper.idleMainLooper();
    }

    private static void clickOk(android.app.Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void remove(ReceiptOrganizerActivity organizer, int row) {
        // Clicks the grid child at row, chooses option 1 and confirms with the positive button of
        // the dialog that follows.
        grid(organizer).getChildAt(row).performClick();
        choose(shownDialog(organizer), 1);
        clickOk(shownDialog(organizer));
    }

    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps add and picks the source; the app started (camera or picker) is handed back. */
    private static ShadowActivity.IntentForResult add(ReceiptOrganizerActivity organizer, int source) {
        organizer.findViewById(R.id.floatingactionbutton_receiptorganizer_add).performClick();
        choose(shownDialog(organizer), source);
        // The returned record keeps the intent, so the test can hand a result back through
        // receiveResult.
        return shadowOf(organizer).getNextStartedActivityForResult();
    }

    private static byte[] stored(String name) throws IOException {
        // Reads the same receipt file the server serves from the test resources, so downloaded or
        // written bytes can be compared with it.
        return StubServer.class.getResourceAsStream("/stubs/receipts/" + name).readAllBytes();
    }

    private static ListItem receipt(ReceiptOrganizerActivity organizer, int index) {
        return organizer.getScreen().lists.get(0).listItems.get(index);
    }

    private static Screen screen(String json) throws IOException {
        // Builds a Screen from JSON with a plain Moshi adapter, so only fields named in the JSON
        // are set.
        return new Moshi.Builder().build().adapter(Screen.class).fromJson(json);
    }

    @Test
    public void opensFromHomeWithTheReceiptsUnderTheirMonths() {
        ReceiptOrganizerActivity organizer = openOrganizer();
        GridLayoutManager layout = (GridLayoutManager) grid(organizer).getLayoutManager();
        // Position 0 is a month header spanning two columns, and position 1, a receipt, spans one.
        assertEquals(2, layout.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, layout.getSpanSizeLookup().getSpanSize(1));
        assertTrue(organizer.findViewById(R.id.floatingactionbutton_receiptorganizer_add).isShown());
        // The thumbnail of the first receipt loads only if the image request succeeds.
        ImageView image = grid(organizer).getChildAt(1).findViewById(R.id.imageview_receiptorganizerreceipt);
        // the stand-in answers only a request that carries the session's headers
        waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void viewDownloadsTheReceiptAndOpensIt() throws IOException {
        ReceiptOrganizerActivity organizer = openOrganizer();
        // A receipt that fails to download is not opened.
        String uri = receipt(organizer, 0).uri;
        // Pointing the first receipt at receipts/99 makes its download fail; the test waits for
        // the progress overlay to go before restoring the uri and viewing again.
        receipt(organizer, 0).uri = server.getBaseUri() + "receipts/99";
        grid(organizer).getChildAt(1).performClick();
        choose(shownDialog(organizer), 0);
        View progress = organizer.findViewById(R.id.framelayout_receiptorganizer_progressindicator);
        waitFor(() -> progress.getVisibility() == View.GONE);
        receipt(organizer, 0).uri = uri;
        grid(organizer).getChildAt(1).performClick();
        choose(shownDialog(organizer), 0);
        // the started list also holds home's start of the organizer
        waitFor(() -> shadowOf(organizer).peekNextStartedActivityForResult().requestCode == 123);
        ShadowActivity.IntentForResult started = shadowOf(organizer).getNextStartedActivityForResult();
        // The viewer is wrapped in an intent whose title is the file name and whose EXTRA_INTENT
        // is an ACTION_VIEW typed with the receipt's content type.
        assertEquals("pharmacy.png", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The downloaded bytes are written to FileUtils' temp file before the viewer is started.
        assertArrayEquals(stored("pharmacy.png"), FileUtils.readBytes(FileUtils.getInstance(organizer).getTempFile()));
    }

    @Test
    public void removeDeletesTheReceiptAndRefreshes() {
        ReceiptOrganizerActivity organizer = openOrganizer();
        // Row 1 is the first receipt, so after removal only the second receipt and its header
        // remain.
        remove(organizer, 1);
        waitForToast("The receipt was removed.");
        assertGrid(organizer, "May 2026", "Used", "application/pdf");
    }

    @Test
    public void aReceiptAttachedToAClaimStaysWithTheServersMessage() {
        ReceiptOrganizerActivity organizer = openOrganizer();
        // Row 3 is the second receipt, which the server refuses to remove; its message replaces
        // the confirm dialog and the grid stays as it was.
        remove(organizer, 3);
        waitFor(() -> organizer.getSupportFragmentManager().findFragmentByTag("Dialog") instanceof MessageDialogFragment);
        TextView message = shownDialog(organizer).findViewById(android.R.id.message);
        assertEquals("dentist.pdf is attached to a claim and can't be removed.", message.getText().toString());
        assertGrid(organizer, STORED);
    }

    @Test
    public void labelIsSentAndShown() {
        ReceiptOrganizerActivity organizer = openOrganizer();
        grid(organizer).getChildAt(1).performClick();
        // Option 2 opens a label editor filled with the current label, whose first input filter
        // limits it to 40 characters.
        choose(shownDialog(organizer), 2);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        EditText label = dialog.findViewById(R.id.textinputedittext_receiptorganizerlabel);
        assertEquals("Allergy pills", label.getText().toString());
        assertEquals(40, ((InputFilter.LengthFilter) label.getFilters()[0]).getMax());
        label.setText("Eye drops");
        // The toast quotes the file name and the new label, and the refreshed grid shows the new
        // label in place of the old one.
        clickOk(dialog);
        waitForToast("pharmacy.png is now labelled \"Eye drops\".");
        assertGrid(organizer, "June 2026", "Eye drops", "image/png", "May 2026", "Used", "application/pdf");

        // A refused update leaves the receipts usable.
        ResourceQuery.getFirstLineByName(receipt(organizer, 0), "UpdateLabelUri").value = server.getBaseUri() + "receipts/99/label";
        grid(organizer).getChildAt(1).performClick();
        choose(shownDialog(organizer), 2);
        clickOk(ShadowDialog.getLatestDialog());
        waitFor(() -> organizer.getSupportFragmentManager().findFragmentByTag("Dialog") instanceof MessageDialogFragment);
        // After the error message the progress overlay must be gone, so the grid is not left
        // blocked.
        assertEquals(View.GONE, organizer.findViewById(R.id.framelayout_receiptorganizer_progressindicator).getVisibility());
    }

    @Test
    public void addUploadsTheCameraPhoto() throws IOException {
        ReceiptOrganizerActivity organizer = openOrganizer();
        // Option 0 starts ACTION_IMAGE_CAPTURE. The camera result carries no data, because the
        // photo is read from FileUtils' temp file, so the test writes the bytes there itself
        // before returning RESULT_OK.
        ShadowActivity.IntentForResult camera = add(organizer, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = FileUtils.getInstance(organizer).getTempFile();
        FileUtils.writeFile(photo, stored("pharmacy.png"));
        shadowOf(organizer).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitForToast("The receipt was added.");
        waitFor(() -> organizer.getScreen().lists.get(0).listItems.size() == 3);
        // The camera upload is listed as Mobile Receipt.jpg and later shown with image/jpeg, and
        // the temp photo is deleted afterwards.
        assertTrue(organizer.getScreen().lists.get(0).listItems.stream().anyMatch(item -> "Mobile Receipt.jpg".equals(item.lines.get(0).name)));
        assertFalse(photo.exists());
        waitFor(() -> grid(organizer) != null && texts(grid(organizer)).contains("image/jpeg"));
    }

    @Test
    public void aFileAtTheLimitIsUploadedAndOneOverIsNot() throws IOException {
        ReceiptOrganizerActivity organizer = openOrganizer();
        ShadowActivity.IntentForResult camera = add(organizer, 0);
        // One byte over the limit is refused before any upload, which the request count of 1 below
        // confirms.
        FileUtils.writeFile(FileUtils.getInstance(organizer).getTempFile(), new byte[MAX_SIZE + 1]);
        shadowOf(organizer).receiveResult(camera.intent, Activity.RESULT_OK, null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("A receipt can be at most 1 MB.", message.getText().toString());

        // Option 1 starts ACTION_OPEN_DOCUMENT; the result's data uri points at a file of exactly
        // MAX_SIZE bytes.
        ShadowActivity.IntentForResult picker = add(organizer, 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        File picked = new File(organizer.getFilesDir(), "scan.pdf");
        FileUtils.writeFile(picked, new byte[MAX_SIZE]);
        shadowOf(organizer).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitForToast("The receipt was added.");
        // Only the picked file reached /receipts, so the oversized photo was never sent.
        assertEquals(1, server.getRequestCount("/receipts"));
        waitFor(() -> organizer.getScreen().lists.get(0).listItems.stream().anyMatch(item -> "scan.pdf".equals(item.lines.get(0).name)));
    }

    @Test
    public void headersGroupRunsOfOneMonthAndTheAddButtonNeedsItsAction() throws IOException {
        ReceiptOrganizerActivity organizer = openOrganizer();
        // Item template: the first %s is the receipt uri, and the second is the first line's
        // valueImageTag, which serves as the month key that headers group by.
        String receipt = "{\"content\":\"Receipt\",\"uri\":\"%s\",\"lines\":[{\"name\":\"r.png\",\"valueImageTag\":\"%s\"},{\"name\":\"ContentType\",\"value\":\"image/png\"}]}";
        StringBuilder items = new StringBuilder();
        // Months A, A, B, A make three runs, so there are three headers plus four receipts, seven
        // adapter items in all; an A after B starts a new header.
        for (String month : new String[]{"A", "A", "B", "A"})
            items.append(items.length() == 0 ? "" : ",").append(String.format(receipt, server.getBaseUri() + "receipts/1", month));
        organizer.showScreen(screen("{\"lists\":[{\"listItems\":[" + items + "]}]}"), false);
        waitFor(() -> grid(organizer) != null && grid(organizer).getAdapter().getItemCount() == 7);
        ReceiptOrganizerAdapter adapter = (ReceiptOrganizerAdapter) grid(organizer).getAdapter();
        List<Boolean> headers = new ArrayList<>();
        for (int i = 0; i < 7; i++)
            headers.add(adapter.isHeaderPosition(i));
        // Headers sit at 0, 3 and 5: a run of two A receipts, one B, then A again.
        assertEquals(List.of(true, false, false, true, false, true, false), headers);
        // This screen has no add action, so the add button stays hidden.
        assertFalse(organizer.findViewById(R.id.floatingactionbutton_receiptorganizer_add).isShown());

        // An empty list shows the no-receipts text instead of the grid.
        organizer.showScreen(screen("{\"lists\":[{\"listItems\":[]}]}"), false);
        ShadowLooper.idleMainLooper();
        assertTrue(organizer.findViewById(R.id.textview_receiptorganizer_noreceiptsavailable).isShown());
    }

    @Test
    public void aReceiptPickedForAFormIsWrittenToItsFileAndAttached() throws IOException {
        ScreenActivity form = openHome();
        // A form item whose input links a resource. Clicking it offers attach options, and the
        // last option starts the organizer for picking a receipt.
        form.showScreen(screen("{\"lists\":[{\"listItems\":[{\"content\":\"DashboardExpenseFormHasAttachedReceipt\",\"lines\":[{\"name\":\"Receipts\"}],"
                + "\"input\":{\"name\":\"HasAttachedReceipt\",\"type\":\"Hidden\",\"linkedResource\":{\"allowedDataSources\":[],\"allowedMimeTypes\":[]}}}]}]}"), false);
        ShadowLooper.idleMainLooper();
        ((ListView) form.findViewById(R.id.listview_screenlist)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog options = (AlertDialog) ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("Dialog")).getDialog();
        choose(options, options.getListView().getCount() - 1);
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;

        // Opened from the pick intent, the organizer selects rather than offering options: a click
        // downloads the receipt behind the progress overlay and, on success, finishes with the
        // result.
        ReceiptOrganizerActivity organizer = openScreen(ReceiptOrganizerActivity.class, pick);
        assertGrid(organizer, STORED);
        // An image that fails to load leaves the receipts usable.
        receipt(organizer, 0).uri = server.getBaseUri() + "receipts/99";
        grid(organizer).getChildAt(1).performClick();
        View progress = organizer.findViewById(R.id.framelayout_receiptorganizer_progressindicator);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        String pdf = receipt(organizer, 1).uri;
        // Breaking the PDF's uri checks that a failed download of that receipt also keeps the
        // organizer open.
        receipt(organizer, 1).uri = server.getBaseUri() + "receipts/99";
        grid(organizer).getChildAt(3).performClick();
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertFalse(organizer.isFinishing());
        receipt(organizer, 1).uri = pdf;
        grid(organizer).getChildAt(3).performClick();
        // With the uri restored, clicking the PDF finishes the organizer.
        waitFor(organizer::isFinishing);
        Intent result = shadowOf(organizer).getResultIntent();
        assertEquals(server.getBaseUri() + "receipts/2", result.getParcelableExtra("SelectedListItemUri").toString());
        assertEquals("application/pdf", result.getStringExtra("ContentType"));
        // The receipt's bytes are written to the file named by the pick intent's EXTRA_OUTPUT uri.
        File file = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertArrayEquals(stored("dentist.pdf"), FileUtils.readBytes(file));

        // Handing the result back to the form adds the picked file as a second list item whose
        // first line is the file name.
        shadowOf(form).receiveResult(pick, shadowOf(organizer).getResultCode(), result);
        Screen attached = ((ScreenBaseFragment) form.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getScreen();
        assertEquals("dentist.pdf", attached.lists.get(0).listItems.get(1).lines.get(0).name);
    }
}
