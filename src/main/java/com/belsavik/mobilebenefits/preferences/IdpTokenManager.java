package com.belsavik.mobilebenefits.preferences;

import android.content.Context;
import android.net.Uri;

import com.belsavik.mobilebenefits.LoginFragment;
import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.request.FragmentNavigator;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;

/**
 * Keeps the IdP access token that requests carry, and asks the IdP for a new one when there is
 * none.
 */
public class IdpTokenManager {
    private static IdpTokenManager instance;
    private String token;

    /**
     * The token a request carries.
     */
    public static class TokenInfo {
        public final String token;

        public TokenInfo(String token) {
            this.token = token;
        }
    }

    public interface TokenCallback {
        void onToken(TokenInfo tokenInfo, boolean failed);
    }

    public static synchronized IdpTokenManager getInstance() {
        if (instance == null)
            instance = new IdpTokenManager();
        return instance;
    }

    /**
     * Keeps the token for this run only.
     */
    public void storeToken(String token) {
        this.token = token;
    }

    /**
     * Keeps the token and stores it, so that it outlives the process.
     */
    public void storeToken(Context context, String token) {
        storeToken(token);
        LoginPreferences.getInstance(context).setStoredIdpAccessToken(token);
    }

    public String getToken(Context context) {
        if (token == null)
            token = LoginPreferences.getInstance(context).getStoredIdpAccessToken();
        return token;
    }

    public void clear() {
        token = null;
        LoginPreferences.getInstance(MobileBenefits.getAppContext()).clearStoredIdpAccessToken();
    }

    /**
     * Answers with the token held, or with a new one from the IdP.
     */
    public void ensureValidToken(Context context, String uri, TokenCallback callback) {
        String held = getToken(context);
        if (held != null)
            callback.onToken(new TokenInfo(held), false);
        else
            requestToken(context, uri, callback);
    }

    /**
     * The token to fetch or change a receipt at the given address with.
     */
    public void getDownloadToken(Context context, String uri, TokenCallback callback) {
        ensureValidToken(context, uri, callback);
    }

    /**
     * The token to fetch the receipts' images with (the receipt organizer's).
     */
    public void getImageDownloadToken(Context context, TokenCallback callback) {
        Uri uri = AppConfig.getInstance().getReceiptOrganizerSetting(null);
        ensureValidToken(context, uri == null ? null : uri.toString(), callback);
    }

    /**
     * Asks the IdP for a token for the given resource, against the session ticket.
     */
    public void requestToken(Context context, String uri, TokenCallback callback) {
        requestToken(context, AppConfig.getInstance().getIdpTokenUri(), uri, new Form(), callback);
    }

    /**
     * Asks the IdP to elevate the token held (the one a re-authentication answered with) into one
     * for the given resource.
     */
    public void requestElevatedPermissions(Context context, String uri, TokenCallback callback) {
        Form form = new Form();
        form.addKeyValuePair("Token", getToken(context));
        requestToken(context, AppConfig.getInstance().getIdpElevateUri(), uri, form, callback);
    }

    private void requestToken(Context context, Uri tokenUri, String uri, Form fields, TokenCallback callback) {
        String ticket = LoginPreferences.getInstance(context).getTicketKey();
        if (tokenUri == null || ticket == null) {
            callback.onToken(null, true);
            return;
        }
        Form form = new Form();
        form.addKeyValuePair("Ticket", ticket);
        form.addKeyValuePair("Resource", uri);
        FragmentNavigator.post(tokenUri.toString(), Form.concat(form, fields).toByteArray(), LoginFragment.class, false, response -> {
            if (!response.isSuccessful() || response.data == null || response.data.getIdpAccessToken() == null) {
                callback.onToken(null, true);
                return;
            }
            storeToken(context, response.data.getIdpAccessToken());
            callback.onToken(new TokenInfo(token), false);
        });
    }
}
