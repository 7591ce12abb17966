package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.io.Serializable;

/**
 * The product instance part of the startup bundle. It is also kept on its own in the login
 * preferences, as the JSON string toSerializedString gives.
 */
public class MobileProductInstanceBundle implements Serializable {

    private static JsonAdapter<MobileProductInstanceBundle> adapter() {
        return new Moshi.Builder().build().adapter(MobileProductInstanceBundle.class);
    }

    public String toSerializedString() {
        return adapter().toJson(this);
    }

    /**
     * Returns null when the string is not valid JSON.
     */
    public static MobileProductInstanceBundle fromSerializedString(String serialized) {
        try {
            return adapter().fromJson(serialized);
        } catch (IOException e) {
            return null;
        }
    }
}
