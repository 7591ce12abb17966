package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * What a list item asks the user for: the form key its value is posted under, its kind ("Text",
 * "Date" as yyyy-MM-dd, "Choice", or "Hidden" for a value the app sets), the value held and the
 * rules the value must meet.
 */
public class Input implements Serializable {
    public String name;
    public String type;
    public String value;
    public boolean required;
    /** The longest value allowed; 0 for no limit. */
    public int maxLength;
    /** The choices of a "Choice" input: each line's name is shown and its value posted. */
    public List<Line> choices;
    /** Set on the input that takes files (receipts, documents) for the form. */
    public LinkedResourceInput linkedResource;

    /**
     * The name of the rule the value breaks ("Required", "TooLong"), or null when it meets them.
     */
    public String validate() {
        if (required && TextUtils.isEmpty(value))
            return "Required";
        if (maxLength > 0 && value != null && value.length() > maxLength)
            return "TooLong";
        return null;
    }
}
