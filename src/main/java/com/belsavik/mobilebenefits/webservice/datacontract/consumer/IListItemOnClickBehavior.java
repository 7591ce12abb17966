package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

/**
 * What a tap on a list item does.
 */
public interface IListItemOnClickBehavior {
    void execute(ListItem listItem);
}
