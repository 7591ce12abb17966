package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

/**
 * The kinds of tap behaviour a list item can have; ResourceHelper.setListsBehaviors gives each item
 * the behaviour of its kind.
 */
public enum ListItemOnClickBehaviorType {
    /** An item that leads to a screen. */
    Link,
    NextPage,
    AddLinkedResource,
    InputDatePicker,
    InputChooser,
    /** A file attached to the form on this device. */
    ShowLocalImageFile
}
