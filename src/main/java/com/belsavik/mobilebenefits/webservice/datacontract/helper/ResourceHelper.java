package com.belsavik.mobilebenefits.webservice.datacontract.helper;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.belsavik.mobilebenefits.listener.CloseFormClickListener;
import com.belsavik.mobilebenefits.listener.SubmitFormClickListener;
import com.belsavik.mobilebenefits.preferences.FileSlotManager.FileSlot;
import com.belsavik.mobilebenefits.util.FileUtils.FileInfo;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.IListItemOnClickBehavior;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItemOnClickBehaviorType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.OnFocusChangeListenerType;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.UriContentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Helpers that work on the server's resources (screens, lists, items).
 */
public class ResourceHelper {
    /** The item the files of a form are attached under; its input takes them. */
    private static final String ATTACHED_RECEIPT_CONTENT = "DashboardExpenseFormHasAttachedReceipt";
    /** The content of an item for a file attached on this device. */
    private static final String LOCAL_LINKED_RESOURCE_CONTENT = "LocalLinkedResource";
    /** The content of the list the screen's actions are shown in. */
    private static final String ACTIONS_CONTENT = "Actions";
    private static final List<String> SUCCESSFUL_TRANSACTION_CONTENTS = Arrays.asList(
            "DashboardExpenseForm", "ClaimsRequiringReceipts", "HsaDistributionDisclaimer", "HsaContributionDisclaimer");

    /**
     * Makes a listener for an action's button.
     */
    public interface ListenerFactory<T> {
        T create();
    }

    /**
     * The address as a Uri, or null for a null or empty string.
     */
    public static Uri parseUri(String uriString) {
        if (TextUtils.isEmpty(uriString))
            return null;
        return Uri.parse(uriString);
    }

    /**
     * Shows the screen's actions as items of a last list, "Actions", made on the first call; each
     * call gives the items new listeners: "Close" closes the form, any other action submits it.
     */
    public static void addActionsAsListItems(Screen screen, ListenerFactory<? extends SubmitFormClickListener> submitListenerFactory,
                                             ListenerFactory<? extends CloseFormClickListener> closeListenerFactory) {
        if (screen.actions == null || screen.actions.isEmpty())
            return;
        ScreenList actionList = ResourceQuery.getFirstList(ACTIONS_CONTENT, screen);
        if (actionList == null) {
            actionList = new ScreenList();
            actionList.content = ACTIONS_CONTENT;
            actionList.listItems = new ArrayList<>(screen.actions);
            screen.lists.add(actionList);
        }
        for (ListItem action : actionList.listItems) {
            if ("Close".equals(action.content)) {
                action.onClickListener = closeListenerFactory.create();
            } else {
                SubmitFormClickListener listener = submitListenerFactory.create();
                listener.setAction(action);
                action.onClickListener = listener;
            }
        }
    }

    /**
     * The first action that submits the form.
     */
    public static ListItem getFirstSubmitAction(Screen screen) {
        if (screen == null || screen.actions == null)
            return null;
        for (ListItem action : screen.actions)
            if (!"Close".equals(action.content))
                return action;
        return null;
    }

    public static boolean getIsScreenSubmittableAsForm(Screen screen) {
        return getFirstSubmitAction(screen) != null;
    }

    /**
     * Gives each item the behaviour of its kind from the map, and a text input whose content names
     * a focus listener type that listener. The accept header of screen requests goes unused: the
     * only request a behaviour makes (a next page) goes through FragmentNavigator, which sends none.
     */
    public static void setListsBehaviors(List<ScreenList> lists, Map<ListItemOnClickBehaviorType, IListItemOnClickBehavior> listItemOnClickBehaviorTypeToBehaviorMap,
                                         Map<OnFocusChangeListenerType, View.OnFocusChangeListener> onFocusChangeListenerTypeToListenerMap, String specialAcceptHeader) {
        for (ScreenList list : lists) {
            for (ListItem listItem : list.listItems) {
                ListItemOnClickBehaviorType type = getOnClickBehaviorType(listItem);
                listItem.onClickBehavior = type == null ? null : listItemOnClickBehaviorTypeToBehaviorMap.get(type);
                listItem.onFocusChangeListener = null;
                for (OnFocusChangeListenerType focusType : onFocusChangeListenerTypeToListenerMap.keySet())
                    if (focusType.name().equals(listItem.content))
                        listItem.onFocusChangeListener = onFocusChangeListenerTypeToListenerMap.get(focusType);
            }
        }
    }

    private static ListItemOnClickBehaviorType getOnClickBehaviorType(ListItem listItem) {
        if (listItem.fileSlot != null)
            return ListItemOnClickBehaviorType.ShowLocalImageFile;
        if ("NextPage".equals(listItem.content))
            return ListItemOnClickBehaviorType.NextPage;
        if (listItem.input != null) {
            if (listItem.input.linkedResource != null)
                return ListItemOnClickBehaviorType.AddLinkedResource;
            if ("Date".equals(listItem.input.type))
                return ListItemOnClickBehaviorType.InputDatePicker;
            if ("Choice".equals(listItem.input.type))
                return ListItemOnClickBehaviorType.InputChooser;
            return null;
        }
        // An item that leads to a screen names it; its address may come from AppConfig.
        return listItem.screenTitle != null ? ListItemOnClickBehaviorType.Link : null;
    }

    /**
     * Turns a "NextPage" item into a row that shows the message while the page loads.
     */
    public static void convertToNextPageLoadingListItem(ListItem listItem, String loadingMessage) {
        Line line = new Line();
        line.name = loadingMessage;
        listItem.content = "NextPageLoading";
        listItem.uri = null;
        listItem.lines = new ArrayList<>(Arrays.asList(line));
        listItem.onClickBehavior = null;
    }

    /**
     * Puts the server's reasons, by input name, on the items as the messages they show.
     */
    public static void setValidationFailureReasons(Screen screen, Map<String, String> reasons) {
        if (reasons == null || screen.lists == null)
            return;
        for (ScreenList list : screen.lists) {
            for (ListItem listItem : list.listItems) {
                if (listItem.input != null && reasons.containsKey(listItem.input.name)) {
                    listItem.shouldShowValidationErrorMessage = true;
                    listItem.validationErrorMessage = reasons.get(listItem.input.name);
                }
            }
        }
    }

    /**
     * Whether a successful post of a screen with this content counts towards asking the user to
     * rate the app.
     */
    public static boolean getShouldIndicateSuccessfulTransactionForRateTheApp(String content) {
        return SUCCESSFUL_TRANSACTION_CONTENTS.contains(content);
    }

    /**
     * The slots of the files attached to the screen on this device, in the order they show.
     */
    public static List<FileSlot> getUploadReceiptsListLocalReceiptFileSlots(Screen screen) {
        List<FileSlot> fileSlots = new ArrayList<>();
        if (screen.lists != null)
            for (ScreenList list : screen.lists)
                for (ListItem listItem : list.listItems)
                    if (listItem.fileSlot != null)
                        fileSlots.add(listItem.fileSlot);
        return fileSlots;
    }

    /**
     * A photo taken or picked into the slot; its name and type are the ones recorded for the slot,
     * else the slot's number and JPEG.
     */
    public static void addLinkedResourceListItem(Screen screen, FileSlot fileSlot, Map<FileSlot, FileInfo> fileInfoMap) {
        FileInfo fileInfo = fileInfoMap.get(fileSlot);
        String fileName = fileInfo != null ? fileInfo.getFileName() : "Photo " + (fileSlot.index + 1) + ".jpg";
        String contentType = fileInfo != null ? fileInfo.getContentType() : "image/jpeg";
        addLocalLinkedResourceListItem(screen, fileSlot, null, fileName, contentType);
    }

    /**
     * A receipt of the receipt organizer, copied into the slot; it keeps the receipt's address.
     */
    public static void addReceiptOrganizerLinkedResourceListItem(Screen screen, FileSlot fileSlot, Uri selectedListItemUri, String fileName, String contentType) {
        addLocalLinkedResourceListItem(screen, fileSlot, selectedListItemUri == null ? null : selectedListItemUri.toString(), fileName, contentType);
    }

    /**
     * A document picked through the storage access framework, copied into the slot.
     */
    public static void addStorageAccessFrameworkListItem(Screen screen, FileSlot fileSlot, String fileName, String contentType) {
        addLocalLinkedResourceListItem(screen, fileSlot, null, fileName, contentType);
    }

    /**
     * The item goes after the attachment item and the files attached before it.
     */
    private static void addLocalLinkedResourceListItem(Screen screen, FileSlot fileSlot, String uri, String fileName, String contentType) {
        ScreenList list = ResourceQuery.getFirstListContainingListItem(ATTACHED_RECEIPT_CONTENT, screen.lists);
        Line line = new Line();
        line.name = fileName;
        ListItem listItem = new ListItem();
        listItem.content = LOCAL_LINKED_RESOURCE_CONTENT;
        listItem.uri = uri;
        listItem.fileSlot = fileSlot;
        listItem.lines = new ArrayList<>(Arrays.asList(line));
        listItem.uriContentTypes = new ArrayList<>(Arrays.asList(new UriContentType(contentType == null ? "application/octet-stream" : contentType)));
        int position = list.listItems.indexOf(ResourceQuery.getFirstListItemByContent(ATTACHED_RECEIPT_CONTENT, list.listItems)) + 1;
        while (position < list.listItems.size() && list.listItems.get(position).fileSlot != null)
            position++;
        list.listItems.add(position, listItem);
    }
}
