package com.belsavik.mobilebenefits.adapter;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.List;

/**
 * An adapter that shows the items of a screen's lists.
 */
public interface ListItemsSettable {
    void setLists(List<ScreenList> lists);
}
