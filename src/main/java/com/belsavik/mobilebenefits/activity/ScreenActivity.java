package com.belsavik.mobilebenefits.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.MessageKey;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.dialog.DateSetListener;
import com.belsavik.mobilebenefits.dialog.ErrorDialogFragment;
import com.belsavik.mobilebenefits.dialog.SingleChoiceListDialogFragment;
import com.belsavik.mobilebenefits.fragment.IOwningActivity;
import com.belsavik.mobilebenefits.fragment.ProfileFragment;
import com.belsavik.mobilebenefits.fragment.ScreenBaseFragment;
import com.belsavik.mobilebenefits.fragment.ScreenListFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.ActivityHelper;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.preferences.FileSlotManager;
import com.belsavik.mobilebenefits.preferences.FileSlotManager.FileSlot;
import com.belsavik.mobilebenefits.preferences.FileSlotPostManager;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.ScreenTypeMapper;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.preferences.UploadHelper;
import com.belsavik.mobilebenefits.request.DataResponse;
import com.belsavik.mobilebenefits.request.FragmentNavigator;
import com.belsavik.mobilebenefits.screenhandlers.ScreenDataHandler;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.OnFocusChangeListenerType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows one server-driven screen: once the startup data is ready, it fetches the Screen from the
 * URI in its intent (or, for a type opened without one, from AppConfig) and shows it in a
 * ScreenListFragment, for which it keeps the loading view, the dialogs, the item behaviours and
 * the file slots of attached files. Recreated, it leaves its screen to the restored fragment.
 */
public class ScreenActivity extends BaseFragmentContainerActivity implements IOwningActivity {
    private Screen screen;
    /** The screen's layout, kept so it can be shown again in place of the loading view. */
    private View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment restoredFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (restoredFragment != null) {
            if (restoredFragment instanceof ScreenBaseFragment)
                storeScreen(((ScreenBaseFragment) restoredFragment).getScreen());
            setScreenLayout(screen == null ? null : screen.title);
            return;
        }
        showLoadingMessage(getString(R.string.all_loading));
        StartupManager.whenReady(this, startupManager -> loadScreen(), true);
    }

    void loadScreen() {
        Uri activityUri = ActivityHelper.getActivityUri(this);
        Uri uri = activityUri != null ? activityUri : AppConfig.getInstance().getScreenUri(ActivityHelper.getActivityScreenType(this));
        if (uri == null) {
            showScreen(new Screen(), false);
            return;
        }
        IdpTokenManager.getInstance().ensureValidToken(this, uri.toString(), (tokenInfo, failed) -> {
            if (failed) {
                redirectToLoginSilently();
                return;
            }
            FragmentNavigator.load(uri.toString(), Screen.class, true, response -> {
                if (response.data == null)
                    redirectToLoginSilently();
                else
                    showScreen(response.data, false);
            }, tokenInfo);
        });
    }

    public void showScreen(Screen screen, boolean showCancel) {
        storeScreen(screen);
        setScreenLayout(screen.title);
        Fragment shownFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (shownFragment != null)
            getSupportFragmentManager().beginTransaction().remove(shownFragment).commit();
        initialize(null);
    }

    void setScreenLayout(String screenTitle) {
        contentView = getLayoutInflater().inflate(R.layout.activity_fragment_container, null);
        setContentView(contentView);
        String title = ActivityHelper.getActivityTitle(this);
        setToolbarTitle(title != null ? title : screenTitle);
        setupDefaultNavigation();
    }

    public Screen getScreen() {
        return screen;
    }

    public void storeScreen(Screen screen) {
        this.screen = screen;
    }

    @Override
    protected Fragment createFragment() {
        if (ActivityHelper.getActivityScreenType(this) == ScreenType.Profile)
            return new ProfileFragment();
        ScreenListFragment fragment = ScreenListFragment.newInstance(screen);
        fragment.setUri(ActivityHelper.getActivityUri(this));
        fragment.setViewType(ActivityHelper.getActivityScreenType(this));
        fragment.setPreviousScreenAsForm(ActivityHelper.getActivityForm(this));
        return fragment;
    }

    private ScreenBaseFragment getScreenFragment() {
        return (ScreenBaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Fetches the screen again and shows it anew.
     */
    public void refreshScreen() {
        showLoadingMessage(getString(R.string.all_loading));
        loadScreen();
    }

    /**
     * Closes the loading dialog (a LoadingDialogFragment) once its request has answered.
     */
    public void hideLoading() {
        dismissDialog();
    }

    @Override
    public void hideLoadingView() {
        if (contentView != null && contentView.getParent() == null)
            setContentView(contentView);
    }

    /**
     * A dialog answers the user, so the screen shows again behind it.
     */
    @Override
    public void showDialogFragment(DialogFragment dialog) {
        hideLoadingView();
        super.showDialogFragment(dialog);
    }

    /**
     * Back from a screen this one opened (after its post, say), this one shows again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 124)
            hideLoadingView();
    }

    /**
     * A screen opened through openUriWithMonitoring posts its answers, after the form it was
     * opened with, to the transaction-monitoring URL it was given; ScreenDataHandler routes the
     * answer. False for any other screen, which its fragment posts.
     */
    public boolean postTransactionMonitoringForm(Screen screen) {
        String transactionMonitoringUrl = getIntent().getStringExtra("extras:transactionMonitoringUrl");
        if (transactionMonitoringUrl == null)
            return false;
        byte[] body = Form.concat(ActivityHelper.getActivityForm(this), screen.getScreenAsForm()).toByteArray();
        displayLoadingView(MessageKey.Submitting);
        IdpTokenManager.getInstance().ensureValidToken(this, transactionMonitoringUrl, (tokenInfo, failed) -> {
            if (failed) {
                DataResponse<ConsumerLoginResult> response = new DataResponse<>();
                response.setUnsuccessful();
                handleObjectFromUnsuccessfulRequest(response);
            } else {
                FragmentNavigator.postData(transactionMonitoringUrl, body, ConsumerLoginResult.class, true, new ScreenDataHandler<>(this), tokenInfo);
            }
        });
        return true;
    }

    // ---- the ends of a post ----

    @Override
    public void finishSuccessfully() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The form is done: its message shows and the screen that opened it comes back.
     */
    @Override
    public void complete(String message, Screen screen) {
        if (!TextUtils.isEmpty(message))
            showMessage(message);
        finishSuccessfully();
    }

    public void showToast(ConsumerLoginResult result) {
        if (!TextUtils.isEmpty(result.getMessage()))
            Toast.makeText(this, result.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the slots' files to the result's linked resource address, one after the other (see
     * ScreenBaseFragment.postNextLinkedResourceIfNecessaryOtherwiseComplete).
     */
    public void postReceiptSlots(FileSlotPostManager fileSlotPostManager, String postLinkedResourceUnsuccessfulMessage, ConsumerLoginResult result) {
        getScreenFragment().postNextLinkedResourceIfNecessaryOtherwiseComplete(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, result);
    }

    @Override
    public String getPostLinkedResourceUnsuccessfulMessage(String screenContent) {
        return getString("UploadIdvDocuments".equals(screenContent)
                ? R.string.screen_documentsuploadunsuccessful
                : R.string.screen_receiptsuploadunsuccessful);
    }

    /**
     * The screen shows again, redrawn from its items (e.g. with the server's reasons on them).
     */
    @Override
    public void bindFragmentScreen(Screen screen) {
        ScreenBaseFragment fragment = getScreenFragment();
        fragment.refreshBaseAdapter();
        fragment.bindScreen(screen);
    }

    /**
     * The screen shows again after its post failed; a disabled one takes no more input, so the
     * user can only close it, until resetForm.
     */
    public void setScreenEnabled(Screen screen, boolean enabled) {
        bindFragmentScreen(screen);
        ((ScreenListFragment) getScreenFragment()).setEnabled(enabled);
    }

    /**
     * The form takes input again, redrawn with its validation messages, at the first of them.
     */
    public void resetForm() {
        ScreenBaseFragment fragment = getScreenFragment();
        ((ScreenListFragment) fragment).setEnabled(true);
        fragment.refreshBaseAdapter();
        fragment.scrollToFirstListItemThatHasInputValidationError();
    }

    @Override
    public void handlePostFragmentFormUnsuccessful(Screen screen) {
        bindFragmentScreen(screen);
        showUnknownError();
    }

    @Override
    public void handleObjectFromUnsuccessfulRequest(DataResponse<?> response) {
        showErrorDialog(response.result == null ? null : response.result.getMessage());
    }

    public void showUnknownError() {
        showErrorDialog(null);
    }

    /**
     * An error dialog with the message; a null one shows the generic message.
     */
    private void showErrorDialog(String message) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setContent(message);
        showDialogFragment(dialog);
    }

    // ---- dialogs ----

    @Override
    public void showInfoDialogFragment(String message) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setContent(getString(R.string.screen_infotitle), message, false, false);
        showDialogFragment(dialog);
    }

    @Override
    public void displayErrorDialogFileOpenFailed() {
        showErrorDialog(getString(R.string.screen_fileopenfailed));
    }

    @Override
    public void displayErrorDialogMaxFileSizeExceedFailed() {
        showErrorDialog(getString(R.string.screen_maxfilesizeexceeded));
    }

    /**
     * Picks one of the input's choices; the list shows it at once.
     */
    @Override
    public void showInputChooserDialog(ListItem listItem, BaseAdapter baseAdapter) {
        List<SingleChoiceListDialogFragment.SingleChoiceListItem> items = new ArrayList<>();
        for (Line choice : listItem.input.choices) {
            items.add(new SingleChoiceListDialogFragment.SingleChoiceListItem(choice.name, (dialog, which) -> {
                listItem.input.value = choice.value;
                baseAdapter.notifyDataSetChanged();
            }));
        }
        SingleChoiceListDialogFragment dialog = new SingleChoiceListDialogFragment();
        dialog.setItems(ResourceQuery.getFirstLineName(listItem), items, true);
        showDialogFragment(dialog);
    }

    /**
     * Picks a date for the input, starting at its date or today; the screen redraws with it when
     * asked to.
     */
    @Override
    public void showInputDatePickerDialog(ListItem listItem, boolean redrawScreen) {
        Calendar calendar = Calendar.getInstance();
        if (listItem.input.value != null) {
            try {
                calendar.setTime(new SimpleDateFormat(DateSetListener.DATE_FORMAT, Locale.US).parse(listItem.input.value));
            } catch (ParseException e) {
                // not a date: today
            }
        }
        DateSetListener listener = new DateSetListener(listItem, redrawScreen ? getScreenFragment() : null);
        new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Opens the file in the app the user has for its type.
     */
    @Override
    public void displayFile(File file, String mediaType, int requestCode) {
        startActivityForResult(createViewIntent(file, mediaType), requestCode);
    }

    // ---- list item behaviours ----

    /**
     * An item that leads to a screen opens it.
     */
    @Override
    public Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> getListItemOnClickBehaviorTypeToBehaviorMap() {
        Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> behaviors = new HashMap<>();
        behaviors.put(ListItemOnClickBehaviorType.Link, listItem -> openListItem(listItem, NavigationLevel.Other));
        return behaviors;
    }

    /**
     * The claim options' description field hides the keyboard once it is left.
     */
    @Override
    public Map<OnFocusChangeListenerType, View.OnFocusChangeListener> getOnFocusChangeListenerTypeToListenerMap() {
        Map<OnFocusChangeListenerType, View.OnFocusChangeListener> listeners = new HashMap<>();
        listeners.put(OnFocusChangeListenerType.ClaimOptionsDescriptionTextField, (view, hasFocus) -> {
            if (!hasFocus)
                hideKeyboard();
        });
        return listeners;
    }

    /**
     * The message format of each rule an input can break; the arguments are the item's label and
     * the input's longest length.
     */
    @Override
    public Map<String, String> getInputValidationResultToInputValidationErrorMessageFormatMap() {
        Map<String, String> formats = new HashMap<>();
        formats.put("Required", getString(R.string.screen_inputrequired));
        formats.put("TooLong", getString(R.string.screen_inputtoolong));
        return formats;
    }

    /**
     * The attachment item's value says whether the form has a file attached.
     */
    @Override
    public void setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(List<ScreenList> lists) {
        ListItem attachmentItem = getFirstListItem("DashboardExpenseFormHasAttachedReceipt", lists);
        if (attachmentItem != null && attachmentItem.input != null)
            attachmentItem.input.value = String.valueOf(hasAttachedFile(lists));
    }

    /**
     * The claim option to send the receipt later goes once a receipt is attached.
     */
    @Override
    public void removeClaimOptionHasAttachedReceiptListItemIfNecessary(List<ScreenList> lists) {
        if (hasAttachedFile(lists))
            for (ScreenList list : lists)
                ResourceQuery.removeListItem("ClaimOptionHasAttachedReceipt", list.listItems);
    }

    private static ListItem getFirstListItem(String content, List<ScreenList> lists) {
        ScreenList list = ResourceQuery.getFirstListContainingListItem(content, lists);
        return list == null ? null : ResourceQuery.getFirstListItemByContent(content, list.listItems);
    }

    private static boolean hasAttachedFile(List<ScreenList> lists) {
        for (ScreenList list : lists)
            for (ListItem listItem : list.listItems)
                if (listItem.fileSlot != null)
                    return true;
        return false;
    }

    // ---- file slots ----

    Uri getFileProviderUri(File file) {
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
    }

    /**
     * The camera app puts its photo into the file.
     */
    Intent createCameraIntent(File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileProviderUri(file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * The photo roll puts the photo picked into the file.
     */
    Intent createCameraRollIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileProviderUri(file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * Opens the file in an app for its type.
     */
    Intent createViewIntent(File file, String mediaType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileProviderUri(file), mediaType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * The camera app puts its photo into the next slot's file.
     */
    @Override
    public Intent getCameraIntentUsingFileSlot() {
        return createCameraIntent(getFileForNextAvailableFileSlot());
    }

    /**
     * The photo roll puts the photo picked into the next slot's file.
     */
    @Override
    public Intent getCameraRollIntentUsingFileSlot() {
        return createCameraRollIntent(getFileForNextAvailableFileSlot());
    }

    /**
     * The receipt organizer, opened to add one of its receipts, writes it into the next slot's
     * file (a file Uri, as it is part of the app).
     */
    @Override
    public Intent getReceiptOrganizerIntentUsingFileSlot() {
        File file = getFileForNextAvailableFileSlot();
        Intent intent = ActivityHelper.createScreenIntent(this, AppConfig.getInstance().getReceiptOrganizerSetting("add"),
                getString(R.string.all_receiptorganizertitle), ScreenTypeMapper.toTarget(ScreenType.ReceiptOrganizer), null, selectedNavigationItemId());
        intent.putExtra("extras:viewType", ScreenType.ReceiptOrganizer.name());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        return intent;
    }

    /**
     * Reserves the next slot as the one the file being attached goes into.
     */
    @Override
    public File getFileForNextAvailableFileSlot() {
        FileSlot fileSlot = FileSlotManager.getInstance().reserveNextAvailableFileSlot();
        UploadHelper.getInstance(this).setCurrentFileSlot(fileSlot);
        return getFileForFileSlot(fileSlot);
    }

    @Override
    public FileSlot getCurrentFileSlot() {
        return UploadHelper.getInstance(this).getCurrentFileSlot();
    }

    @Override
    public void clearCurrentFileSlot() {
        UploadHelper.getInstance(this).finishUpload();
    }

    @Override
    public File getFileForFileSlot(FileSlot fileSlot) {
        return FileSlotManager.getInstance().getFile(this, fileSlot);
    }

    @Override
    public void unreserveFileSlot(FileSlot fileSlot) {
        FileSlotManager.getInstance().unreserve(this, fileSlot);
    }

    /**
     * The item is the shown copy of the screen's; the screen's item with its slot goes.
     */
    @Override
    public void removeListItemFromScreenAndClearFileSlot(ListItem listItem) {
        for (ScreenList list : getScreenFragment().getScreen().lists) {
            Iterator<ListItem> iterator = list.listItems.iterator();
            while (iterator.hasNext())
                if (listItem.fileSlot.equals(iterator.next().fileSlot))
                    iterator.remove();
        }
        unreserveFileSlot(listItem.fileSlot);
    }

    @Override
    public void deleteAndUnreserveManagedFileSlotsForScreen(Screen screen) {
        for (FileSlot fileSlot : ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen))
            unreserveFileSlot(fileSlot);
    }
}
