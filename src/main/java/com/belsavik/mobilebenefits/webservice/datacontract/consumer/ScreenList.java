package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;
import java.util.List;

/**
 * One list of a screen: its content name and its items. A page of items fetched for a "NextPage"
 * item also arrives as a ScreenList.
 */
public class ScreenList implements Serializable {
    public String content;
    public List<ListItem> listItems;
}
