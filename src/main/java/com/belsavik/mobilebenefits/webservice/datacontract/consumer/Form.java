package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The body of a post: key/value pairs in the order they were added, sent as
 * application/x-www-form-urlencoded UTF-8.
 */
public class Form implements Serializable {

    /**
     * One field of the form.
     */
    public static class KeyValuePair implements Serializable {
        public String key;
        public String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final ArrayList<KeyValuePair> keyValuePairs = new ArrayList<>();

    public void addKeyValuePair(String key, String value) {
        keyValuePairs.add(new KeyValuePair(key, value));
    }

    /**
     * The pairs as "key=value&key=value", each part URL-encoded; a null value is sent empty.
     */
    public byte[] toByteArray() {
        StringBuilder body = new StringBuilder();
        for (KeyValuePair pair : keyValuePairs) {
            if (body.length() > 0)
                body.append('&');
            body.append(encode(pair.key)).append('=').append(encode(pair.value));
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A new form holding the pairs of first, then those of second; a null form adds nothing.
     */
    public static Form concat(Form first, Form second) {
        Form form = new Form();
        if (first != null)
            form.keyValuePairs.addAll(first.keyValuePairs);
        if (second != null)
            form.keyValuePairs.addAll(second.keyValuePairs);
        return form;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
