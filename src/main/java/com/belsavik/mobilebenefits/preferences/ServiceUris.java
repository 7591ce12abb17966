package com.belsavik.mobilebenefits.preferences;

import android.net.Uri;

/**
 * Addresses the app knows before the server has told it any: the startup bundle's, on the base
 * address from AppConfig.
 */
public class ServiceUris {

    public static Builder startupBundleUri() {
        return new Builder(Uri.parse(AppConfig.getInstance().getString(AppConfig.BASE_URI)).buildUpon().appendEncodedPath("startup"));
    }

    public static class Builder {
        private final Uri.Builder builder;

        Builder(Uri.Builder builder) {
            this.builder = builder;
        }

        public Builder withColorPreview(boolean colorPreview) {
            builder.appendQueryParameter("colorPreview", String.valueOf(colorPreview));
            return this;
        }

        @Override
        public String toString() {
            return builder.build().toString();
        }
    }
}
