package com.belsavik.mobilebenefits.preferences;

import android.net.Uri;
import android.text.TextUtils;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupBundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's own settings, read once from res/raw/app_config.properties, and the server's
 * addresses: the named service URIs of the stored startup bundle, and the URIs that one screen
 * keeps for the next (the disclaimers').
 */
public class AppConfig {
    public static final String BASE_URI = "BaseUri";
    public static final String ALLOW_SCREENSHOTS = "AllowScreenshots";
    public static final String USE_APP_AUTH = "UseAppAuth";
    public static final String CONTENT_DESCRIPTION_SUFFIX = "ContentDescriptionSuffix";
    public static final String KEY_APP_MAX_FILE_SIZE_IN_BYTES = "AppMaxFileSizeInBytes";
    public static final String INTERNAL_TIMEOUT_MINUTES = "InternalTimeoutMinutes";
    public static final String EXTERNAL_TIMEOUT_MINUTES = "ExternalTimeoutMinutes";

    private static AppConfig instance;
    private final Properties properties = new Properties();

    private Uri disclaimerUri;
    private Uri contributionUri;
    private Uri repaymentUri;

    private AppConfig() {
        try (InputStream stream = MobileBenefits.getAppContext().getResources().openRawResource(R.raw.app_config)) {
            properties.load(stream);
        } catch (IOException e) {
            throw new IllegalStateException("app_config is unreadable", e);
        }
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null)
            instance = new AppConfig();
        return instance;
    }

    public String getString(String key) {
        return properties.getProperty(key, "");
    }

    public boolean isEnabled(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public long getLong(String key) {
        return Long.parseLong(getString(key));
    }

    public int getInt(String key) {
        return Integer.parseInt(getString(key));
    }

    /**
     * Changes a setting for this run, e.g. the server's base address.
     */
    public void set(String key, String value) {
        properties.setProperty(key, value);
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

    public Uri getIdpElevateUri() {
        return getServiceUri("IdpElevate");
    }

    /**
     * Where the IdP resumes a request once its permissions are elevated; it answers with the
     * access token for the elevated session.
     */
    public Uri getResumeUri() {
        return getServiceUri("Resume");
    }

    /**
     * The receipt organizer's address with the given actionType query parameter (none for null),
     * or null when the startup bundle names no receipt organizer.
     */
    public Uri getReceiptOrganizerSetting(String actionType) {
        Uri uri = getServiceUri("ReceiptOrganizer");
        if (uri == null || actionType == null)
            return uri;
        return uri.buildUpon().appendQueryParameter("actionType", actionType).build();
    }

    /**
     * The address of a screen type that is opened without one: the disclaimers the previous screen
     * kept, and the debit cards the startup bundle names; null for other types.
     */
    public Uri getScreenUri(ScreenType screenType) {
        switch (screenType) {
            case HsaDistributionDisclaimer:
                return disclaimerUri;
            case HsaContributionDisclaimer:
                return contributionUri;
            case RepaymentDisclaimer:
                return repaymentUri;
            case DebitCardList:
                return getDebitCardsUri();
            default:
                return null;
        }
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
