package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A screen as the server sends it: its address, title and content (type) name, an optional
 * heading, the lists of items it shows and the actions it offers (e.g. "Submit" with the address
 * the form is posted to, "Close"). The items' inputs make up the screen's form.
 */
public class Screen implements Serializable {
    public String uri;
    public String title;
    /** The screen's content name, e.g. "HsaDistributionOptions"; also read as its screen type. */
    public String content;
    public String heading;
    public String subheading;
    public String analyticsScreenName;
    public List<ScreenList> lists;
    public List<ListItem> actions;

    /**
     * Copies of the lists, to be shown (see ListItem.clone).
     */
    public List<ScreenList> getClonedLists() {
        List<ScreenList> clonedLists = new ArrayList<>();
        if (lists != null)
            for (ScreenList list : lists)
                clonedLists.add(list.getClone());
        return clonedLists;
    }

    private List<ListItem> getListItems() {
        List<ListItem> listItems = new ArrayList<>();
        if (lists != null)
            for (ScreenList list : lists)
                if (list.listItems != null)
                    listItems.addAll(list.listItems);
        return listItems;
    }

    /**
     * Checks every input item against its rules and keeps the message of the rule broken (null
     * when none is), with whether the item shows it.
     */
    public void setAllListItemsShouldShowValidationErrorMessageAndSetValidationErrorMessage(boolean shouldShow, Map<String, String> inputValidationResultToInputValidationErrorMessageFormatMap) {
        for (ListItem listItem : getListItems()) {
            if (listItem.input != null) {
                listItem.shouldShowValidationErrorMessage = shouldShow;
                listItem.validationErrorMessage = listItem.getInputValidationErrorMessage(inputValidationResultToInputValidationErrorMessageFormatMap);
            }
        }
    }

    public boolean getHasInputValidationError() {
        return getInputValidationErrorMessage() != null;
    }

    /**
     * The messages the items show, one a line, or null when no item shows one.
     */
    public String getInputValidationErrorMessage() {
        List<String> messages = new ArrayList<>();
        for (ListItem listItem : getListItems())
            if (listItem.hasInputValidationError())
                messages.add(listItem.validationErrorMessage);
        return messages.isEmpty() ? null : TextUtils.join("\n", messages);
    }

    /**
     * The inputs' names and values, in the order the items come.
     */
    public Form getScreenAsForm() {
        Form form = new Form();
        for (ListItem listItem : getListItems())
            if (listItem.input != null && listItem.input.name != null)
                form.addKeyValuePair(listItem.input.name, listItem.input.value);
        return form;
    }

    public byte[] getScreenAsFormByteArray() {
        return getScreenAsForm().toByteArray();
    }
}
