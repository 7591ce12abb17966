package com.belsavik.mobilebenefits.util;

import android.content.Context;

import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * The headers an image request through Glide carries, the same as the app's own requests: the
 * session ticket and the token.
 */
public class ImageHeaders {

    public static LazyHeaders.Builder createHeaders(Context context, IdpTokenManager.TokenInfo tokenInfo) {
        return new LazyHeaders.Builder()
                .addHeader("Ticket", LoginPreferences.getInstance(context).getTicketKey())
                .addHeader("Authorization", "Bearer " + tokenInfo.token);
    }
}
