package com.belsavik.mobilebenefits.preferences;

import android.net.Uri;
import android.text.TextUtils;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupBundle;

/**
 * The server's addresses: the named service URIs of the stored startup bundle, and the URIs that
 * one screen keeps for the next (the disclaimers').
 */
public class AppConfig2 {
    private static AppConfig2 instance;

    private Uri disclaimerUri;
    private Uri contributionUri;
    private Uri repaymentUri;

    public static synchronized AppConfig2 getInstance() {
        if (instance == null)
            instance = new AppConfig2();
        return instance;
    }

    /**
     * The service URI the startup bundle names, or null when there is none.
     */
    public Uri getServiceUri(String name) {
        StartupBundle bundle = LoginPreferences.getInstance(MobileBenefits.getAppContext()).getStartupBundle();
        if (bundle == null || bundle.serviceUris == null || TextUtils.isEmpty(bundle.serviceUris.get(name)))
            return null;
        return Uri.parse(bundle.serviceUris.get(name));
    }

    public Uri getLoginUri() {
        return getServiceUri("Login");
    }

    public Uri getLogoutUri() {
        return getServiceUri("Logout");
    }

    public Uri getIdpTokenUri() {
        return getServiceUri("IdpToken");
    }

    public Uri getChangeUserPassUri() {
        return getServiceUri("ChangeUserPass");
    }

    public Uri getDebitCardsUri() {
        return getServiceUri("DebitCards");
    }

    public Uri getDocumentsUri() {
        return getServiceUri("Documents");
    }

    public Uri getContactUsUri() {
        return getServiceUri("ContactUs");
    }

    /**
     * The fingerprint sign-in agreement screen.
     */
    public Uri getFingerprintLoginUri() {
        return getServiceUri("FingerprintLogin");
    }

    public void setDisclaimerUri(Uri uri) {
        disclaimerUri = uri;
    }

    public void setContributionUri(Uri uri) {
        contributionUri = uri;
    }

    public void setRepaymentUri(Uri uri) {
        repaymentUri = uri;
    }
}
