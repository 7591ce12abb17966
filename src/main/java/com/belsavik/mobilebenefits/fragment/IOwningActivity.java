/*
 * Only declares methods, so every behaviour lies in the implementing activity. The calls fall into
 * groups that share activity state: a loading view shown and later hidden, file slots that are
 * reserved, read, cleared and unreserved, three lookup maps the fragment reads, and the calls that
 * end a form post in success or failure.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;

import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.MessageKey;
import com.belsavik.mobilebenefits.preferences.FileSlotManager.FileSlot;
import com.belsavik.mobilebenefits.request.DataResponse;
import com.belsavik.mobilebenefits.request.LoadingIndicator;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.OnFocusChangeListenerType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * What a ScreenBaseFragment needs of the activity it is in: the loading view and dialogs, the
 * behaviours of list items, the file slots that attached files go into, and the ends of a post.
 */
public interface IOwningActivity {
    LoadingIndicator displayLoadingView(MessageKey messageKey, Object... args);

    void hideLoadingView();

    void showDialogFragment(DialogFragment dialog);

    void showInfoDialogFragment(String message);

    void displayErrorDialogFileOpenFailed();

    void displayErrorDialogMaxFileSizeExceedFailed();

    void showInputChooserDialog(ListItem listItem, BaseAdapter baseAdapter);

    void showInputDatePickerDialog(ListItem listItem, boolean redrawScreen);

    void displayFile(File file, String mediaType, int requestCode);

    /**
     * Each map holds at most one value per enum key, so one behaviour type or focus-listener type
     * maps to one handler; a type with no entry yields null from get.
     */
    Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> getListItemOnClickBehaviorTypeToBehaviorMap();

    Map<OnFocusChangeListenerType, View.OnFocusChangeListener> getOnFocusChangeListenerTypeToListenerMap();

    Map<String, String> getInputValidationResultToInputValidationErrorMessageFormatMap();

    /**
     * Both take the lists the caller already holds, rather than reading them from a screen.
     */
    void setHasAttachedReceiptListItemHasAtLeastOneAttachedReceipt(List<ScreenList> lists);

    void removeClaimOptionHasAttachedReceiptListItemIfNecessary(List<ScreenList> lists);

    Intent getCameraIntentUsingFileSlot();

    Intent getCameraRollIntentUsingFileSlot();

    Intent getReceiptOrganizerIntentUsingFileSlot();

    File getFileForNextAvailableFileSlot();

    /**
     * getFileForFileSlot and unreserveFileSlot take the slot explicitly, while
     * clearCurrentFileSlot takes none and so acts on whatever slot is current.
     */
    FileSlot getCurrentFileSlot();

    void clearCurrentFileSlot();

    File getFileForFileSlot(FileSlot fileSlot);

    void unreserveFileSlot(FileSlot fileSlot);

    void removeListItemFromScreenAndClearFileSlot(ListItem listItem);

    void deleteAndUnreserveManagedFileSlotsForScreen(Screen screen);

    String getPostLinkedResourceUnsuccessfulMessage(String screenContent);

    void bindFragmentScreen(Screen screen);

    void complete(String message, Screen screen);

    void finishSuccessfully();

    /**
     * The wildcard type lets one handler take a failed response of any payload type.
     */
    void handleObjectFromUnsuccessfulRequest(DataResponse<?> response);

    void handlePostFragmentFormUnsuccessful(Screen screen);
}
