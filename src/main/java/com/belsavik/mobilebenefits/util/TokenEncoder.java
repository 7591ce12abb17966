package com.belsavik.mobilebenefits.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes tokens for storage in preferences as Base64 (NO_WRAP) of their UTF-8 bytes, and decodes
 * them back. A null value fails either way, and so does decoding text that is not Base64.
 */
public final class TokenEncoder {

    private TokenEncoder() {
    }

    public static EncodeResult encode(String value) {
        if (value == null)
            return new EncodeResult(null);
        return new EncodeResult(Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    public static DecodeResult decode(String encoded) {
        if (encoded == null)
            return new DecodeResult(null);
        try {
            return new DecodeResult(new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            // Not Base64
            return new DecodeResult(null);
        }
    }

    /**
     * A result is failed when it has no value.
     */
    private abstract static class Result {
        private final String value;

        Result(String value) {
            this.value = value;
        }

        public boolean failed() {
            return value == null;
        }

        public String getValue() {
            return value;
        }
    }

    public static final class EncodeResult extends Result {
        EncodeResult(String value) {
            super(value);
        }
    }

    public static final class DecodeResult extends Result {
        DecodeResult(String value) {
            super(value);
        }
    }
}
