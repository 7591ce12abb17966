/*
 * Shows a screen described by server data as a list, wires each list item's tap to a behavior,
 * attaches files to numbered file slots, and posts the form and its files. bindScreenToBaseAdapter
 * clones the screen's lists, swaps in this fragment's click behaviors and passes the clones to an
 * adapter that a subclass builds once. Camera, photo roll, document picker and receipt organizer
 * results return through onActivityResult; they add a list item to the screen and rebind. Files
 * are uploaded in a chain: each post's callback records its status and calls
 * postNextLinkedResourceIfNecessaryOtherwiseComplete again until no slot remains, and then the
 * finalize post or completeFilesUpload runs. The screen, the adapter, fileInfoMap and the owning
 * activity's current file slot are shared across these paths, and onAttach must set owningActivity
 * before any of them runs.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belsavik.mobilebenefits.AppLog;
import com.belsavik.mobilebenefits.MessageKey;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.adapter.ErrorPositioner;
import com.belsavik.mobilebenefits.adapter.ListItemsSettable;
import com.belsavik.mobilebenefits.dialog.DateSetListener;
import com.belsavik.mobilebenefits.dialog.ErrorDialogFragment;
import com.belsavik.mobilebenefits.dialog.SingleChoiceListDialogFragment;
import com.belsavik.mobilebenefits.dialog.SingleChoiceListDialogFragment.SingleChoiceListItem;
import com.belsavik.mobilebenefits.listener.CloseFormClickListener;
import com.belsavik.mobilebenefits.listener.SubmitFormClickListener;
import com.belsavik.mobilebenefits.util.FileUtils;
import com.belsavik.mobilebenefits.util.FileUtils.FileInfo;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.preferences.ActivityHelper;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.preferences.FileSlotManager.FileSlot;
import com.belsavik.mobilebenefits.preferences.FileSlotPostManager;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.LoadingMessageFormatter;
import com.belsavik.mobilebenefits.preferences.RateTheAppHelper;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.preferences.UploadHelper;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.request.BaseScreenHandler;
import com.belsavik.mobilebenefits.request.DataResponse;
import com.belsavik.mobilebenefits.request.FragmentNavigator;
import com.belsavik.mobilebenefits.request.LoadingIndicator;
import com.belsavik.mobilebenefits.screenhandlers.FragmentScreenDataHandler;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.LinkedResourceInput;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.OnFocusChangeListenerType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Subclasses supply the ListView and the adapter; the date-set callback is how a date picker asks
 * this fragment to redraw its rows.
 */
public abstract class ScreenBaseFragment extends BaseFragment implements DateSetListener.DateSetCallback {

    /**
     * Built on the first bind and reused afterwards; the casts below need it to also be a
     * ListItemsSettable, OnItemClickListener, OnScrollListener and ErrorPositioner.
     */
    private BaseAdapter baseAdapter;
    private BaseActivity.NavigationLevel navigationLevel;
    /**
     * Set in onAttach; every file-slot, dialog and loading-view call goes through it.
     */
    private IOwningActivity owningActivity;
    /**
     * Sent in place of the current screen's form when the current screen's content is one of the
     * two values checked in the submit listener.
     */
    private Form previousScreenAsForm;
    private ScreenType viewType;
    /**
     * Package-private so subclasses in this package can read the loaded screen directly; it is
     * null when only the URI was restored.
     */
    Screen screen;
    View view;
    private boolean isGetDataUnsuccessful;
    private Uri uri;
    /**
     * Restored from the saved state and used by reloadScreen to fetch the screen again when no
     * whole screen was saved.
     */
    private String savedScreenUri;
    private Bundle savedInstanceState;

    /**
     * Holds the picked document's own name and content type for slots filled by the document
     * picker; camera and photo roll slots have no entry, so their upload falls back to the file's
     * name and a null content type.
     */
    private final Map<FileSlot, FileInfo> fileInfoMap = new HashMap<>();

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate, so both sides read and write the
     * same entries.
     */
    private final String extraKeyScreen = "fragmentScreen";
    private final String extraKeyScreenUri = "fragmentScreenUri";
    private final String extraKeyUri = "fragmentUri";
    private final String extraKeyViewType = "fragmentViewType";
    private final String extraKeyPreviousScreenAsForm = "fragmentPreviousScreenAsForm";

    /**
     * Callback for a single file post; success and failure both go to setStatusAndPostNext, so a
     * failed file is recorded and the chain still moves on to the next slot.
     */
    private static class PostLinkedResourceRequestCallback<T, A extends ScreenBaseFragment> extends BaseScreenHandler<T, A> {
        PostLinkedResourceRequestCallback(A a, FileSlotPostManager fileSlotPostManager, String postLinkedResourceUnsuccessfulMessage, ConsumerLoginResult postFormConsumerLoginResult) {
            super(a);
            this.fileSlotPostManager = fileSlotPostManager;
            this.postLinkedResourceUnsuccessfulMessage = postLinkedResourceUnsuccessfulMessage;
            this.postFormConsumerLoginResult = postFormConsumerLoginResult;
        }

        private FileSlotPostManager fileSlotPostManager;
        private String postLinkedResourceUnsuccessfulMessage;
        private ConsumerLoginResult postFormConsumerLoginResult;

        @Override
        public void handleGetDataIsSuccessful(DataResponse<T> dr, A caller) {
            // Marks this post as successful before the next slot is chosen.
            caller.setStatusAndPostNext(this.fileSlotPostManager, this.postLinkedResourceUnsuccessfulMessage, true, this.postFormConsumerLoginResult);
        }

        @Override
        public void handleGetDataIsUnsuccessful(DataResponse<T> dr, A caller) {
            // Marks this post as failed; completeFilesUpload later sees it through
            // hasUnsuccessfulPost.
            caller.setStatusAndPostNext(this.fileSlotPostManager, this.postLinkedResourceUnsuccessfulMessage, false, this.postFormConsumerLoginResult);
        }
    }

    /**
     * Hands the message and the current screen to the activity, which closes out the form.
     */
    private void complete(String message) {
        this.owningActivity.complete(message, this.getScreen());
    }

    /**
     * Runs once no file slot is left to post; finishUpload is called first whatever the outcome.
     * If any post failed, only the failure message is shown (when it is non-null) and complete is
     * not called. The slots for this screen are deleted and unreserved in both branches.
     */
    final void completeFilesUpload(final FileSlotPostManager fileSlotPostManager, final String postLinkedResourceUnsuccessfulMessage, final ConsumerLoginResult postFormConsumerLoginResult) {
        UploadHelper.getInstance(this.getActivity()).finishUpload();
        if (fileSlotPostManager.hasUnsuccessfulPost()) {
            if (postLinkedResourceUnsuccessfulMessage != null) {
                this.owningActivity.showInfoDialogFragment(postLinkedResourceUnsuccessfulMessage);
            }
        } else {
            // When the result carries a link, that URI opens with its own title before complete
            // runs; the cast below needs the host to be a ScreenActivity.
            if (postFormConsumerLoginResult.hasLinkUri()) {
                Uri uri = Uri.parse(postFormConsumerLoginResult.link.uri);
                ScreenActivity sa = (ScreenActivity) this.getActivity();
                sa.openUri(uri, postFormConsumerLoginResult.link.screenTitle, null, BaseActivity.NavigationLevel.Other);
            }
            this.complete(postFormConsumerLoginResult.getMessage());
        }
        this.owningActivity.deleteAndUnreserveManagedFileSlotsForScreen(this.getScreen());
    }

    private BaseAdapter getBaseAdapter() {
        return this.baseAdapter;
    }

    /**
     * Returns null when the screen has no lists, and callers then leave the adapter as it is.
     * Action items are added to the original screen before cloning, so the clones include them.
     * The behavior maps are copied, so this fragment's entries and the focus-listener removal
     * change only this screen's copies and not the activity's maps.
     */
    private List<ScreenList> getClonedLists(Screen screen) {
        List<ScreenList> clonedLists = null;

        List<ScreenList> lists = screen.lists;
        if (lists != null && lists.size() > 0) {
            // The suppliers build submit and close listeners that are inner classes bound to this
            // fragment.
            ResourceHelper.addActionsAsListItems(screen, () -> new FragmentOnClickListenerSubmitForm(),
                    () -> new FragmentOnClickListenerCloseForm());

            clonedLists = screen.getClonedLists();
            // Both attached-receipt adjustments run on the clones, so the screen held in the field
            // keeps its own items unchanged.
            this.owningActivity.setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(clonedLists);
            this.owningActivity.removeClaimOptionHasAttachedReceiptListItemIfNecessary(clonedLists);

            Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> listItemOnClickBehaviorTypeToBehaviorMap = this.owningActivity.getListItemOnClickBehaviorTypeToBehaviorMap();
            Map onFocusChangeListenerTypeToListenerMap = this.owningActivity.getOnFocusChangeListenerTypeToListenerMap();
            Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> listItemOnClickBehaviorTypesByScreen = new HashMap<>(listItemOnClickBehaviorTypeToBehaviorMap);
            Map onFocusChangeListenerTypesByScreen = new HashMap<>(onFocusChangeListenerTypeToListenerMap);
            // Overrides five shared behavior types with this fragment's own versions; types the
            // activity supplies for anything else stay as they are.
            this.putFragmentListItemOnClickBehaviors(listItemOnClickBehaviorTypesByScreen);
            // Drops the listener for this one field type from this screen's copy only.
            onFocusChangeListenerTypesByScreen.remove(OnFocusChangeListenerType.ClaimOptionsDescriptionTextField);

            // The string resource is passed to setListsBehaviors together with the two maps.
            final String specialAcceptHeader = this.getString(R.string.CommunicationLh1AcceptHeaderScreen);
            ResourceHelper.setListsBehaviors(clonedLists, listItemOnClickBehaviorTypesByScreen, onFocusChangeListenerTypesByScreen, specialAcceptHeader);
        }

        return clonedLists;
    }

    /**
     * Yields null before the first bind, because a null adapter casts to null;
     * scrollToFirstListItemThatHasInputValidationError checks for that.
     */
    private ErrorPositioner getErrorPositioner() {
        return (ErrorPositioner) this.getBaseAdapter();
    }

    /**
     * Writes into the map it is given, replacing any shared entry for these five types.
     */
    private void putFragmentListItemOnClickBehaviors(Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> listItemOnClickBehaviorTypeToBehaviorMap) {
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.NextPage, new ListItemOnClickBehaviorNextPage());
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.AddLinkedResource, new ListItemOnClickBehaviorAddLinkedResource());
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.InputDatePicker, new ListItemOnClickBehaviorInputDatePicker());
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.InputChooser, new ListItemOnClickBehaviorInputChooser());
        listItemOnClickBehaviorTypeToBehaviorMap.put(ListItemOnClickBehaviorType.ShowLocalImageFile, new ListItemOnClickBehaviorShowLocalImageFile());
    }

    /**
     * Returns null when no URI is set, and onSaveInstanceState stores that null as is.
     */
    private String getUriAsText() {
        String uriText = null;
        Uri uri = this.getUri();
        if (uri != null) {
            uriText = uri.toString();
        }
        return uriText;
    }

    /**
     * The slot was reserved before the organizer launched. On RESULT_OK an item is added only if
     * the slot's file now exists; otherwise a file-open error is shown. A cancel releases the
     * slot. Any other result code adds nothing and releases nothing. The current slot is cleared
     * in every case.
     */
    private void handleRequestCodeReceiptOrganizer(int resultCode, Intent data) {
        final FileSlot fileSlot = this.owningActivity.getCurrentFileSlot();
        if (Activity.RESULT_OK == resultCode) {
            // The organizer's chosen item URI, file name and content type come back as extras and
            // are stored on the new list item.
            Uri selectedListItemUri = data.getParcelableExtra(ReceiptOrganizerFragment.EXTRA_SELECTED_LIST_ITEM_URI);
            if (this.owningActivity.getFileForFileSlot(fileSlot).exists()) {
                String fileName = data.getStringExtra(ReceiptOrganizerFragment.EXTRA_FILENAME);
                String contentType = data.getStringExtra(ReceiptOrganizerFragment.EXTRA_CONTENT_TYPE);
                ResourceHelper.addReceiptOrganizerLinkedResourceListItem(this.getScreen(), fileSlot, selectedListItemUri,  fileName, contentType);
                this.refreshBaseAdapter();
            } else
                this.owningActivity.displayErrorDialogFileOpenFailed();
        } else if (Activity.RESULT_CANCELED == resultCode) {
            this.owningActivity.unreserveFileSlot(fileSlot);
        }

        this.owningActivity.clearCurrentFileSlot();
    }

    /**
     * Acts only on RESULT_OK. The picked document is copied into the next free slot's file, and
     * the copy is then size-checked against the input's limit.
     */
    private void handleRequestCodeStorageAccessFramework(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The input limits, allowed sources and error messages come from the screen item with
            // this name; requireNonNull throws if the screen has no such item.
            ListItem firstListItem = ResourceQuery.getFirstListItem(
                    "DashboardExpenseFormHasAttachedReceipt", this.screen);

            LinkedResourceInput linkedResourceInput = Objects.requireNonNull(firstListItem).input.linkedResource;

            Uri uri = Objects.requireNonNull(data.getData());
            File file = FileUtils.UriFileHelper.copyToFile(requireContext(), uri, owningActivity.getFileForNextAvailableFileSlot());
            FileSlot fileSlot = owningActivity.getCurrentFileSlot();
            String fileName = FileUtils.UriFileHelper.getFileName(requireContext(), uri);
            String contentType = FileUtils.UriFileHelper.getContentType(requireContext(), uri);
            AlertDialog.Builder builder;
            DialogInterface.OnClickListener okListener;

            // A null result means the copy did not produce a file, so the slot is released and the
            // input's generic upload error is shown.
            if (file == null) {
                owningActivity.unreserveFileSlot(fileSlot);
                builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                builder.setMessage(linkedResourceInput.fileUploadGenericErrorMessage);
                okListener = (dialog, which) -> {
                    // OK button pressed
                };
                builder.setPositiveButton(android.R.string.ok, okListener);
                builder.show();
            } else {
                // The limit is inclusive: with a maximum of 5000000 bytes, a 5000000-byte file is
                // accepted and a 5000001-byte file is rejected.
                if (file.length() <= linkedResourceInput.maximalFileSize) {
                    // Recording name and type here lets the later upload send the document's own
                    // name and content type rather than the slot file's.
                    fileInfoMap.put(fileSlot, new FileInfo(fileName, contentType));
                    ResourceHelper.addStorageAccessFrameworkListItem(this.getScreen(), fileSlot, fileName, contentType);
                    this.refreshBaseAdapter();
                } else {
                    owningActivity.unreserveFileSlot(fileSlot);
                    builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                    builder.setMessage(linkedResourceInput.fileSizeErrorMessage);
                    okListener = (dialog, which) -> {
                        // OK button pressed
                    };
                    builder.setPositiveButton(android.R.string.ok, okListener);
                    builder.show();
                }
            }
            owningActivity.clearCurrentFileSlot();
        }
    }

    /**
     * Request code 126 serves both the camera and the photo roll, so both end up here. On
     * RESULT_OK the slot's file must exist and be within the configured byte limit (inclusive)
     * before a list item is added.
     */
    private void handleRequestCodeTakePictureLinkedResource(int resultCode) {
        final FileSlot fileSlot = this.owningActivity.getCurrentFileSlot();
        if (Activity.RESULT_OK == resultCode) {
            File file = this.owningActivity.getFileForFileSlot(fileSlot);
            if (file.exists()) {
                // This limit comes from app configuration, unlike the per-input limit used for
                // picked documents.
                long maxFileSize = AppConfig.getInstance().getLong(AppConfig.KEY_APP_MAX_FILE_SIZE_IN_BYTES);
                if (file.length() <= maxFileSize) {
                    // fileInfoMap is passed along so the helper can look up any stored name and
                    // type for the slot.
                    ResourceHelper.addLinkedResourceListItem(this.getScreen(), fileSlot, this.fileInfoMap);
                    this.refreshBaseAdapter();
                } else
                    this.owningActivity.displayErrorDialogMaxFileSizeExceedFailed();
            } else
                this.owningActivity.displayErrorDialogFileOpenFailed();
        } else if (Activity.RESULT_CANCELED == resultCode) {
            this.owningActivity.unreserveFileSlot(fileSlot);
        }

        // Cleared whatever the result, so the next attachment starts from a fresh slot.
        this.owningActivity.clearCurrentFileSlot();
    }

    /**
     * Shows a loading toast, checks the token for the saved URI, then fetches the screen. A
     * missing response or missing data sends the user to login. On success the screen is stored,
     * bound and the loading view hidden. If the token check fails, nothing further happens.
     */
    private void reloadScreen(String savedScreenUri) {
        Toast.makeText(this.getContext(), R.string.all_loading, Toast.LENGTH_LONG).show();
        IdpTokenManager.getInstance().ensureValidToken(this.getContext(), savedScreenUri, (tokenInfo, isUnsuccessful) -> {
            if (!isUnsuccessful) {
                FragmentNavigator.getData(savedScreenUri, Screen.class, true, dr -> {
                            if (dr == null || dr.data == null) {
                                BaseActivity.redirectToLogin(this.getContext(), "");
                            } else {
                                this.screen = dr.data;
                                this.bindScreenToBaseAdapter(this.screen);
                                this.owningActivity.hideLoadingView();
                            }
                        }, tokenInfo);
            }
        });
    }

    /**
     * Called once, from the first bind; later binds reuse this adapter.
     */
    private void setBaseAdapter(BaseAdapter baseAdapter) {
        this.baseAdapter = baseAdapter;
    }

    /**
     * Parses the saved text back into a Uri for setUri.
     */
    private void setUriAsText(String value) {
        this.setUri(ResourceHelper.parseUri(value));
    }

    /**
     * Offers View and Remove for an attached file. View opens the slot's file with the media type
     * of the item's first content type, so the item needs at least one entry there. Remove drops
     * the item and clears its slot, then rebinds so the row disappears.
     */
    private void showReceiptActionsDialog(final ListItem listItem) {
        //Create the listener delegates.
        DialogInterface.OnClickListener onClickListenerView = (dialog, which) -> {
            FileSlot fileSlot = listItem.getFileSlot();
            File file = ScreenBaseFragment.this.owningActivity.getFileForFileSlot(fileSlot);

            String mediaType = listItem.uriContentTypes.get(0).mediaType;
            owningActivity.displayFile(file, mediaType, 127);
        };

        DialogInterface.OnClickListener onClickListenerRemove = (dialog, which) -> {
            owningActivity.removeListItemFromScreenAndClearFileSlot(listItem);
            refreshBaseAdapter();
        };

        //Create the items.
        ArrayList<SingleChoiceListDialogFragment.SingleChoiceListItem> items = new ArrayList<>();
        items.add(new SingleChoiceListDialogFragment.SingleChoiceListItem(this.getString(R.string.singlechoicelistdialog_actionview),
                onClickListenerView));
        items.add(new SingleChoiceListDialogFragment.SingleChoiceListItem(this.getString(R.string.singlechoicelistdialog_actionremove),
                onClickListenerRemove));

        //Create and show the dialog fragment.
        SingleChoiceListDialogFragment singleChoiceListDialogFragment = new SingleChoiceListDialogFragment();
        // Document wording is used for that one screen content value and receipt wording for every
        // other screen.
        int titleResId = "UploadIdvDocuments".equals(this.screen.content)
                ? R.string.singlechoicelistdialog_documentactiontitle
                : R.string.singlechoicelistdialog_receiptactiontitle;
        singleChoiceListDialogFragment.setItems(getString(titleResId), items, true);
        this.owningActivity.showDialogFragment(singleChoiceListDialogFragment);
    }

    /**
     * When the input allows "CloudStorage", the document picker takes the place of the photo roll
     * option, whatever the photo roll setting. The camera option is always offered. The receipt
     * organizer is offered only when its setting exists.
     */
    private void showUploadReceiptOptionsDialog(boolean isCameraRollEnabled) {
        //Create the items.
        ArrayList<SingleChoiceListItem> items = new ArrayList<>();

        SingleChoiceListItem item;
        ListItem firstListItem = ResourceQuery.getFirstListItem(
                "DashboardExpenseFormHasAttachedReceipt", screen);
        LinkedResourceInput linkedResourceInput = Objects.requireNonNull(firstListItem).input.linkedResource;
        // Each request code given to startActivityForResult here must match a case in
        // onActivityResult: 146 for the picker, 126 for photo roll and camera, 145 for the
        // organizer.
        if (linkedResourceInput.allowedDataSources.contains("CloudStorage")) {
            DialogInterface.OnClickListener onClickDocumentPicker = (dialog, which) -> {
                // Only the input's allowed MIME types are offered in the picker.
                Intent intent = ActivityHelper.createDocumentPickerIntent(linkedResourceInput.allowedMimeTypes.toArray(new String[0]));
                startActivityForResult(intent, 146);
            };
            item = new SingleChoiceListItem(getString(R.string.singlechoicelistdialog_uploadstorageaccessframework), onClickDocumentPicker);
            items.add(item);
        } else {
            if (isCameraRollEnabled) {
                DialogInterface.OnClickListener onClickPhotoRoll = (dialog, which) -> {
                    Intent cameraRollIntent = owningActivity.getCameraRollIntentUsingFileSlot();
                    startActivityForResult(cameraRollIntent, 126);
                };
                item = new SingleChoiceListItem(getString(R.string.singlechoicelistdialog_uploadphotos), onClickPhotoRoll);
                items.add(item);
            }

        }
        // Listed after the picker or photo roll item and before the organizer, and added in every
        // case.
        DialogInterface.OnClickListener onClickCamera = (dialog, which) -> {
            Intent cameraIntent = owningActivity.getCameraIntentUsingFileSlot();
            startActivityForResult(cameraIntent, 126);
        };
        items.add(new SingleChoiceListItem(this.getString(R.string.singlechoicelistdialog_uploadcamera), onClickCamera));

        // Checked again here even though the caller read the same setting, so the item depends on
        // this read only.
        if (AppConfig.getInstance().getReceiptOrganizerSetting(null) != null) {
            DialogInterface.OnClickListener onClickReceiptOrganizer = (dialog, which) -> {
                Intent intent = owningActivity.getReceiptOrganizerIntentUsingFileSlot();
                startActivityForResult(intent, 145);
            };
            items.add(new SingleChoiceListItem(this.getString(R.string.all_receiptorganizertitle), onClickReceiptOrganizer));
        }

        // Create and show the dialog fragment.
        SingleChoiceListDialogFragment singleChoiceListDialogFragment = new SingleChoiceListDialogFragment();
        int titleResId = "UploadIdvDocuments".equals(this.screen.content)
                ? R.string.singlechoicelistdialog_documentuploadtitle
                : R.string.singlechoicelistdialog_receiptuploadtitle;
        singleChoiceListDialogFragment.setItems(this.getString(titleResId), items, true);
        this.owningActivity.showDialogFragment(singleChoiceListDialogFragment);
    }

    /**
     * Does nothing before the first bind or when the list is null. The adapter itself is installed
     * as the item click and scroll listener.
     */
    void bindBaseAdapterToListView(ListView listView) {
        BaseAdapter baseAdapter = this.getBaseAdapter();
        if (baseAdapter != null && listView != null) {
            listView.setOnItemClickListener((AdapterView.OnItemClickListener)baseAdapter);
            listView.setAdapter(baseAdapter);
            listView.setOnScrollListener((AbsListView.OnScrollListener)baseAdapter);
        }
    }

    /**
     * Uses the screen from the field, which is null when only the URI was restored.
     */
    void bindScreen() {
        bindScreen(this.screen);
    }

    /**
     * A null screen means onCreate restored only a URI, so the screen is fetched again; otherwise
     * the loading view is just hidden. Neither branch binds the adapter here when the screen is
     * present.
     */
    public void bindScreen(Screen screen) {
        if (screen == null) {
            this.reloadScreen(this.savedScreenUri);
        } else {
            this.owningActivity.hideLoadingView();
        }
    }

    /**
     * Clones the screen's lists again on each call, so items added to the screen since the last
     * bind show up. The adapter is created at most once, and the filtered lists replace its
     * contents afterward. A screen with no lists leaves the adapter unchanged.
     */
    void bindScreenToBaseAdapter(Screen screen) {
        List<ScreenList> clonedListsToBind = this.getClonedLists(screen);
        if (clonedListsToBind != null) {
            List<ScreenList> clonedListsToFilter = this.filterLists(clonedListsToBind);
            BaseAdapter baseAdapter = this.getBaseAdapter();
            if (baseAdapter == null) {
                baseAdapter = this.getNewBaseAdapter(clonedListsToFilter);
                this.setBaseAdapter(baseAdapter);
            }
            ((ListItemsSettable)baseAdapter).setLists(clonedListsToFilter);
        }
    }

    /**
     * Subclass hook; this base version returns the lists unchanged.
     */
    List<ScreenList> filterLists(List<ScreenList> clonedListsToBeFiltered) {
        return clonedListsToBeFiltered;
    }

    /**
     * Returns null while no screen is loaded.
     */
    @Override
    public String getAnalyticsScreenName() {
        String analyticsScreenName = null;
        if (this.screen != null) {
            analyticsScreenName = this.screen.analyticsScreenName;
        }
        return analyticsScreenName;
    }

    public boolean getIsGetDataUnsuccessful() {
        return this.isGetDataUnsuccessful; }

    public abstract ListView getListView();

    public BaseActivity.NavigationLevel getNavigationLevel() {
        return this.navigationLevel;
    }

    abstract BaseAdapter getNewBaseAdapter(List<ScreenList> clonedListsToBind);

    /**
     * Used to turn item clicks back on after a NextPage load disables them.
     */
    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return (AdapterView.OnItemClickListener)this.getBaseAdapter();
    }

    public IOwningActivity getOwningActivity() {
        return this.owningActivity;
    }

    public Form getPreviousScreenAsForm() {
        return this.previousScreenAsForm;
    }

    public Screen getScreen() {
        return this.screen;
    }

    public Uri getUri() {
        return this.uri;
    }

    <T extends View> T getView(int id) {
        // Looks up within the view held in the field, so the field must be set before this is
        // called.
        return this.view.findViewById(id);
    }

    public ScreenType getViewType() {
        return this.viewType;
    }

    /**
     * Compares without regard to case. Returns false while no screen, or one without a URI, is
     * loaded.
     */
    public boolean isShowingUri(String uri) {
        return this.screen != null && this.screen.uri != null && this.screen.uri.equalsIgnoreCase(uri);
    }

    @Override
    public void onActivityResult(int callingActivityRequestCode, int resultCode, Intent data) {
        AppLog.log("Fragment Lifecycle", this, "onActivityResult");
        // Each case matches a request code started by this class; any other code throws.
        switch (callingActivityRequestCode) {
            case 126:
                handleRequestCodeTakePictureLinkedResource(resultCode);
                break;
            case 145:
                handleRequestCodeReceiptOrganizer(resultCode, data);
                break;
            case 146:
                handleRequestCodeStorageAccessFramework(resultCode, data);
                break;
            default:
                throw new IllegalArgumentException("Unknown request code");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The owning activity is stored here and used by nearly every other method, so this must
        // run before them.
        super.onAttach(activity);
        // This makes sure that the parent activity has implemented the interface. If not, it throws an exception.
        if (activity instanceof IOwningActivity) {
            this.owningActivity = (IOwningActivity)activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet IOwningActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log("Fragment Lifecycle", this, "onCreate");
        // Only runs after recreation. The screen is null when only its URI was saved, and
        // bindScreen then reloads it.
        if (savedInstanceState !=  null) {
            this.screen = (Screen)savedInstanceState.getSerializable(extraKeyScreen);
            savedScreenUri = savedInstanceState.getString(extraKeyScreenUri);
            this.setUriAsText(savedInstanceState.getString(extraKeyUri));
            this.setViewType((ScreenType)savedInstanceState.getSerializable(extraKeyViewType));
            this.setPreviousScreenAsForm((Form)savedInstanceState.getSerializable(extraKeyPreviousScreenAsForm));
            this.savedInstanceState = savedInstanceState;
        }
    }

    @Override
    public void onDateSet() {
        // Invalidates the whole adapter so rows redraw with the chosen date; this requires the
        // adapter to already exist.
        this.baseAdapter.notifyDataSetInvalidated();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.log("Fragment Lifecycle", this, "onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.log("Fragment Lifecycle", this, "onSaveInstanceState");

        // Screens that can be submitted as forms are saved whole so entered values survive
        // recreation; other screens save only their URI and are fetched again.
        if (ResourceHelper.getIsScreenSubmittableAsForm(this.getScreen())) {
            outState.putSerializable(extraKeyScreen, this.getScreen());
        } else if ((this.getScreen() != null) && (this.getScreen().uri != null)) {
            outState.putString(extraKeyScreenUri, this.getScreen().uri);
        }

        // The view type and the previous form are saved even when null, so onCreate restores them
        // as null.
        outState.putString(extraKeyUri, this.getUriAsText());
        outState.putSerializable(extraKeyViewType, this.getViewType());
        outState.putSerializable(extraKeyPreviousScreenAsForm, this.getPreviousScreenAsForm());
    }

    /**
     * Posts one file slot per call and recurses through the callback until getNextFileSlot returns
     * null. With three slots: slot 1 posts, its callback records the status and calls this method
     * again, then slot 2, then slot 3, and the fourth call takes the no-slot branch. That branch
     * either posts the screen to the finalize URI first or goes straight to completeFilesUpload.
     */
    public void postNextLinkedResourceIfNecessaryOtherwiseComplete(final FileSlotPostManager fileSlotPostManager, final String postLinkedResourceUnsuccessfulMessage, final ConsumerLoginResult postFormConsumerLoginResult) {
        final FileSlot fileSlot = fileSlotPostManager.getNextFileSlot();
        if (fileSlot == null) {
            if (postFormConsumerLoginResult.getFinalizeUri() != null) {
                // If the token check for the finalize URI fails, the form is handed to the
                // activity as unsuccessful and completeFilesUpload is not called.
                IdpTokenManager.getInstance().ensureValidToken(getContext(), postFormConsumerLoginResult.getFinalizeUri(), (tokenInfo, isUnsuccessful) -> {
                    if (isUnsuccessful) {
                        this.getOwningActivity().handlePostFragmentFormUnsuccessful(this.screen);
                    } else {
                        // The rate-the-app success is recorded before the finalize post, and only
                        // for screen content the helper accepts.
                        if (ResourceHelper.getShouldIndicateSuccessfulTransactionForRateTheApp(screen.content)) {
                            RateTheAppHelper rateTheAppHelper = RateTheAppHelper.getInstance(Objects.requireNonNull(getContext()));
                            rateTheAppHelper.indicateSuccessfulTransaction();
                        }
                        FragmentNavigator.postData(postFormConsumerLoginResult.getFinalizeUri(),
                                this.screen.getScreenAsFormByteArray(),
                                ConsumerLoginResult.class,
                                true,
                                new FragmentScreenDataHandler<ConsumerLoginResult, ScreenBaseFragment>(this) {
                                    @Override
                                    public void handleGetDataIsSuccessful(DataResponse<ConsumerLoginResult> dr, ScreenBaseFragment caller) {
                                        completeFilesUpload(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, postFormConsumerLoginResult);
                                    }
                                },
                                tokenInfo);
                    }
                });
            } else {
                // Same recording as in the finalize branch, for results that have no finalize URI.
                if (ResourceHelper.getShouldIndicateSuccessfulTransactionForRateTheApp(screen.content)) {
                    RateTheAppHelper rateTheAppHelper = RateTheAppHelper.getInstance(Objects.requireNonNull(getContext()));
                    rateTheAppHelper.indicateSuccessfulTransaction();
                }
                this.completeFilesUpload(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, postFormConsumerLoginResult);
            }
        } else {
            int count = fileSlotPostManager.getCurrentCount();
            int total = fileSlotPostManager.getTotalCount();
            String screenContent = this.screen.content;
            // Receipt wording is used for that one screen content value and document wording for
            // all others; the count and total come from the post manager.
            MessageKey messageKey = "ClaimsRequiringReceipts".equals(screenContent)
                    ? MessageKey.SubmittingReceiptWithCount
                    : MessageKey.SubmittingDocumentWithCount;
            LoadingIndicator loadingIndicator = this.owningActivity.displayLoadingView(messageKey, count, total);
            PostLinkedResourceRequestCallback callback = new PostLinkedResourceRequestCallback<>(this, fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, postFormConsumerLoginResult);
            File file = this.owningActivity.getFileForFileSlot(fileSlot);
            // Files picked through the document picker keep their own name and type; other slots
            // send the slot file's name with a null content type.
            String fileName = fileInfoMap.containsKey(fileSlot) ? fileInfoMap.get(fileSlot).getFileName() : file.getName();
            String contentType = fileInfoMap.containsKey(fileSlot) ? fileInfoMap.get(fileSlot).getContentType() : null;

            // The token is checked for each file against the linked-resource URI. A failed check
            // is recorded as a failed post and the chain moves on.
            IdpTokenManager.getInstance().ensureValidToken(requireContext(), postFormConsumerLoginResult.getLinkedResourceUri().toString(), (tokenInfo, isUnsuccessful) -> {
                if (isUnsuccessful) {
                    setStatusAndPostNext(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, false, postFormConsumerLoginResult);
                } else {
                    FragmentNavigator.postFile(postFormConsumerLoginResult.getLinkedResourceUri().toString(),
                            file,
                            fileName,
                            contentType,
                            ConsumerLoginResult.class, true,
                            callback,
                            loadingIndicator,
                            tokenInfo);
                }
            });
        }
    }

    /**
     * Rebuilds from the screen in the field, which lets new or removed items and validation
     * messages show.
     */
    public void refreshBaseAdapter() {
        this.bindScreenToBaseAdapter(this.screen);
    }

    /**
     * Returns quietly before the first bind. Otherwise it asks the adapter for the position of the
     * first invalid item in this list and selects it.
     */
    public void scrollToFirstListItemThatHasInputValidationError() {
        ErrorPositioner errorPositioner = this.getErrorPositioner();
        if (errorPositioner == null) {
            return;
        }
        ListView listView = this.getListView();
        int firstListItemThatHasInputValidationErrorPosition = errorPositioner.getFirstErrorPosition(listView);
        listView.setSelection(firstListItemThatHasInputValidationErrorPosition);
    }

    /**
     * Adds a non-selectable header only when the screen has a heading; the subheading is set from
     * the screen whether or not it is present.
     */
    void setHeading() {
        if (this.screen.heading != null) {
            getListView().addHeaderView(getLayoutInflater().inflate(R.layout.view_lmlheader, null), null, false);
            ThemeColorizer.setViewCardBackground(getListView().findViewById(R.id.linearlayout_lmlheader));
            TextView textViewHeading = getListView().findViewById(R.id.textview_lmlheader_heading);
            textViewHeading.setText(this.screen.heading);
            ThemeColorizer.setTextPrimaryColor(textViewHeading);
            TextView textViewSubheading = getListView().findViewById(R.id.textview_lmlheader_subheading);
            textViewSubheading.setText(this.screen.subheading);
            ThemeColorizer.setTextSecondaryColor(textViewSubheading);
        }
    }

    public void setIsGetDataUnsuccessful(boolean isGetDataUnsuccessful) {
        this.isGetDataUnsuccessful = isGetDataUnsuccessful;
    }

    public void setNavigationLevel(BaseActivity.NavigationLevel navigationLevel) {
        this.navigationLevel = navigationLevel;
    }

    public void setPreviousScreenAsForm(Form previousScreenAsForm) {
        this.previousScreenAsForm = previousScreenAsForm;
    }

    /**
     * Records the result of the post just made and then continues the chain from the same manager.
     */
    void setStatusAndPostNext(FileSlotPostManager fileSlotPostManager, String postLinkedResourceUnsuccessfulMessage, boolean isSuccessful, ConsumerLoginResult postFormConsumerLoginResult) {
        fileSlotPostManager.setPostStatus(isSuccessful);
        this.postNextLinkedResourceIfNecessaryOtherwiseComplete(fileSlotPostManager, postLinkedResourceUnsuccessfulMessage, postFormConsumerLoginResult);
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setViewType(ScreenType viewType) {
        this.viewType = viewType;
    }

    /**
     * Returns without posting once the fragment has no context. The loading view appears only when
     * a message key is given. If the token check fails, the activity handles the post as
     * unsuccessful; otherwise the bytes are posted and the response goes to
     * FragmentScreenDataHandler.
     */
    protected void submitForm(byte[] formBytes, Uri uri,
                              MessageKey loadingMessageType) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (loadingMessageType != null) {
            owningActivity.displayLoadingView(loadingMessageType);
        }
        FragmentScreenDataHandler rh = new FragmentScreenDataHandler<>(this);
        String uriAsText = uri.toString();
        IdpTokenManager.getInstance().ensureValidToken(getContext(), uriAsText, (tokenInfo, isUnsuccessful) -> {
            if (isUnsuccessful) {
                getOwningActivity().handlePostFragmentFormUnsuccessful(getScreen());
            } else {
                FragmentNavigator.postData(uriAsText, formBytes, ConsumerLoginResult.class, true, rh, tokenInfo);
            }
        });
    }

    /**
     * A dialog click only dismisses the dialog; a view click goes home, which needs the host to be
     * a BaseActivity.
     */
    private class FragmentOnClickListenerCloseForm extends CloseFormClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        @Override
        public void onClick(View v) {
            ((BaseActivity) ScreenBaseFragment.this.getActivity()).goToHome();
        }
    }

    /**
     * Turns on validation messages for all items and checks them. If any input is invalid, it
     * rebinds so the messages render, scrolls to the first error and shows the combined message.
     * Otherwise it posts the form to the action's URI.
     */
    public class FragmentOnClickListenerSubmitForm extends SubmitFormClickListener {
        @Override
        public void onClick(View view) {
            Screen screen = ScreenBaseFragment.this.getScreen();
            Map<String, String> inputValidationResultToInputValidationErrorMessageFormatMap = ScreenBaseFragment.this.owningActivity.getInputValidationResultToInputValidationErrorMessageFormatMap();
            screen.setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(true, inputValidationResultToInputValidationErrorMessageFormatMap);
            if (screen.getHasInputValidationError()) {
                ScreenBaseFragment.this.refreshBaseAdapter();
                ScreenBaseFragment.this.scrollToFirstListItemThatHasInputValidationError();
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                errorDialogFragment.setContent(screen.getInputValidationErrorMessage(), false, false);
                ScreenBaseFragment.this.owningActivity.showDialogFragment(errorDialogFragment);
            } else {
                // For these two content values the previous screen's form is sent instead of this
                // screen's, so previousScreenAsForm must be set for them.
                boolean isPreviousScreenRequiredAsForm = "DashboardExpensePayEobSummary".equals(screen.content) ||
                        "HsaDistributionAdvanceAccountAffirmation".equals(screen.content);
                byte[] formAsByteArray = isPreviousScreenRequiredAsForm
                        ? ScreenBaseFragment.this.getPreviousScreenAsForm().toByteArray()
                        : screen.getScreenAsFormByteArray();
                Uri uri = this.getAction().getUri();
                MessageKey loadingMessageType = LoadingMessageFormatter.getLoadingMessageKey(screen.content);
                ScreenBaseFragment.this.submitForm(formAsByteArray, uri, loadingMessageType);
            }
        }

        /**
         * A dialog click on this listener does nothing.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Handles a NextPage load. Responses that arrive after the fragment is detached are ignored.
     */
    private class GetFragmentListRequestCallback<T, A extends ScreenBaseFragment> extends BaseScreenHandler<T, A> {
        GetFragmentListRequestCallback(A caller) {
            super(caller);
        }

        @Override
        public void handleGetDataIsSuccessful(DataResponse<T> dr, A caller) {
            if (caller.isAdded()) {
                ScreenList screenList = (ScreenList)dr.data;
                List<ListItem> listItems = screenList.listItems;
                // This changes the screen's own lists, not the adapter's clones, and the refresh
                // below re-clones them. The item matched by that name is removed, and the new
                // page's items are appended to the same list.
                ScreenList listContainingNextPageListItem = ResourceQuery.getFirstListContainingListItem("NextPage", caller.getScreen().lists);
                if (listContainingNextPageListItem != null) {
                    List<ListItem> nextPageListItems = listContainingNextPageListItem.listItems;
                    ResourceQuery.removeListItem("NextPage", nextPageListItems);
                    nextPageListItems.addAll(listItems);
                }
                caller.refreshBaseAdapter();
                ListView listView = caller.getListView();
                // Turns item clicks back on; they were turned off when the load started.
                listView.setOnItemClickListener(caller.getOnItemClickListener());
            }
        }

        @Override
        public void handleGetDataIsUnsuccessful(DataResponse<T> dr, A caller) {
            // On failure, clicks are turned back on before the activity handles the error
            // response.
            if (caller.isAdded()) {
                caller.getListView().setOnItemClickListener(caller.getOnItemClickListener());
                caller.getOwningActivity().handleObjectFromUnsuccessfulRequest(dr);
            }
        }
    }

    /**
     * Waits until startup has finished so the screen settings can be read before choosing how to
     * attach a file.
     */
    private class ListItemOnClickBehaviorAddLinkedResource implements IListItemOnClickBehavior {
        @Override
        public void execute(final ListItem listItem) {
            Context context = ScreenBaseFragment.this.getContext();
            StartupManager.whenReady(context, startupResult -> {
                boolean isCameraRollEnabled = startupResult.getScreenSettings().cameraRollEnabled;
                boolean hasReceiptOrganizer = AppConfig.getInstance().getReceiptOrganizerSetting(null) != null;
                // If there is neither a receipt organizer setting nor the photo roll setting, the
                // camera starts directly and no dialog is shown.
                if (hasReceiptOrganizer || isCameraRollEnabled) {
                    // The photo roll flag passes through so the dialog can decide whether to list
                    // it.
                    ScreenBaseFragment.this.showUploadReceiptOptionsDialog(startupResult.getScreenSettings().cameraRollEnabled);
                } else {
                    Intent cameraIntent = ScreenBaseFragment.this.owningActivity.getCameraIntentUsingFileSlot();
                    // Uses request code 126, so the result takes the same path as a camera start
                    // from the dialog.
                    ScreenBaseFragment.this.startActivityForResult(cameraIntent, 126);
                }
            }, true);
        }
    }

    /**
     * The adapter is passed so the chooser dialog can work with the list that shows the item.
     */
    private class ListItemOnClickBehaviorInputChooser implements IListItemOnClickBehavior {
        @Override
        public void execute(final ListItem listItem) {
            //Get the base adapter.
            BaseAdapter baseAdapter = ScreenBaseFragment.this.getBaseAdapter();

            //Show the choice picker.
            ScreenBaseFragment.this.owningActivity.showInputChooserDialog(listItem, baseAdapter);
        }
    }

    private class ListItemOnClickBehaviorInputDatePicker implements IListItemOnClickBehavior {
        @Override
        public void execute(final ListItem listItem) {
            ScreenBaseFragment.this.owningActivity.showInputDatePickerDialog(listItem, true);
        }
    }

    /**
     * Returns at once when the fragment has no context. Otherwise the tapped item turns into a
     * loading row in place before the request starts.
     */
    private class ListItemOnClickBehaviorNextPage implements IListItemOnClickBehavior {
        @Override
        public void execute(final ListItem listItem) {
            Context context = ScreenBaseFragment.this.getContext();
            if (context == null) {
                return;
            }
            // Item clicks are off while the page loads, so the NextPage item cannot start a second
            // request. They are turned back on when the load answers or its token check fails.
            ScreenBaseFragment.this.getListView().setOnItemClickListener(null);
            final String uri = listItem.getUri().toString();
            final String loadingMessage = ScreenBaseFragment.this.getString(R.string.all_loading);
            ResourceHelper.convertToNextPageLoadingListItem(listItem, loadingMessage);
            // notifyDataSetChanged redraws the changed row without rebinding, so the clones on
            // screen are kept.
            ScreenBaseFragment.this.getBaseAdapter().notifyDataSetChanged();
            BaseScreenHandler rh = new GetFragmentListRequestCallback<>(ScreenBaseFragment.this);
            IdpTokenManager.getInstance().ensureValidToken(ScreenBaseFragment.this.getContext(), uri, (tokenInfo, isUnsuccessful) -> {
                if (isUnsuccessful) {
                    ScreenBaseFragment.this.getListView().setOnItemClickListener(ScreenBaseFragment.this.getOnItemClickListener());
                    // Builds a failed response so a token failure reaches the activity's usual
                    // handling for unsuccessful requests.
                    DataResponse dataResponse = new DataResponse<>();
                    dataResponse.setUnsuccessful();
                    ScreenBaseFragment.this.getOwningActivity().handleObjectFromUnsuccessfulRequest(dataResponse);
                } else {
                    // The fetched ScreenList is handled by GetFragmentListRequestCallback, which
                    // appends its items.
                    FragmentNavigator.getData(uri, ScreenList.class, true, rh, tokenInfo);
                }
            });
        }
    }

    /**
     * Tapping an attached file's row opens the View and Remove choices for that file.
     */
    private class ListItemOnClickBehaviorShowLocalImageFile implements IListItemOnClickBehavior {
        @Override
        public void execute(final ListItem listItem) {
            ScreenBaseFragment.this.showReceiptActionsDialog(listItem);
        }
    }
}
