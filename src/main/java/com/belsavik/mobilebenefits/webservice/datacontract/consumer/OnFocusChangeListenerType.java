package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

/**
 * Text inputs that get a focus listener; an item whose content is the constant's name gets the
 * listener registered for it.
 */
public enum OnFocusChangeListenerType {
    ClaimOptionsDescriptionTextField
}
