package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.net.Uri;
import android.view.View;

import com.belsavik.mobilebenefits.preferences.FileSlotManager.FileSlot;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One item of a screen list: its content name (what it is, e.g. "BankAccounts"), the address it
 * leads to with that screen's title, and its lines. An item may ask for an input, and an item for
 * a file attached on this device holds the file's slot. The behaviour and listeners a screen gives
 * its items are not kept with the item's state.
 */
public class ListItem implements Serializable, Cloneable {
    public String content;
    public String uri;
    public String screenTitle;
    public List<Line> lines;
    public Input input;
    public List<UriContentType> uriContentTypes;
    public FileSlot fileSlot;
    public boolean shouldShowValidationErrorMessage;
    public String validationErrorMessage;
    public transient IListItemOnClickBehavior onClickBehavior;
    public transient View.OnClickListener onClickListener;
    public transient View.OnFocusChangeListener onFocusChangeListener;

    /**
     * The item's address, or null when it has none.
     */
    public Uri getUri() {
        return ResourceHelper.parseUri(uri);
    }

    public FileSlot getFileSlot() {
        return fileSlot;
    }

    /**
     * A copy that shares the lines and the input, so a value typed into the copy is the item's.
     */
    @Override
    public ListItem clone() {
        try {
            return (ListItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The message for the rule the input's value breaks, from the format of that rule (the
     * arguments are the item's label and the input's longest length), or null when it meets them.
     */
    public String getInputValidationErrorMessage(Map<String, String> inputValidationResultToInputValidationErrorMessageFormatMap) {
        String result = input == null ? null : input.validate();
        if (result == null)
            return null;
        String label = lines == null || lines.isEmpty() ? input.name : lines.get(0).name;
        return String.format(inputValidationResultToInputValidationErrorMessageFormatMap.get(result), label, input.maxLength);
    }

    public boolean hasInputValidationError() {
        return shouldShowValidationErrorMessage && validationErrorMessage != null;
    }
}
