package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One list of a screen: its content name and its items. A page of items fetched for a "NextPage"
 * item also arrives as a ScreenList.
 */
public class ScreenList implements Serializable {
    public String content;
    public List<ListItem> listItems;

    /**
     * A copy with copies of the items (see ListItem.clone).
     */
    public ScreenList getClone() {
        ScreenList clone = new ScreenList();
        clone.content = content;
        clone.listItems = new ArrayList<>();
        if (listItems != null)
            for (ListItem listItem : listItems)
                clone.listItems.add(listItem.clone());
        return clone;
    }
}
