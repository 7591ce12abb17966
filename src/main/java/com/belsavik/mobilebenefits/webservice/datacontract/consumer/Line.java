package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;

/**
 * One line of a list item: a name and a value. valueImageTag is a tag shown with the value (the
 * receipt organizer groups receipts under it).
 */
public class Line implements Serializable {
    public String name;
    public String value;
    public String valueImageTag;
}
