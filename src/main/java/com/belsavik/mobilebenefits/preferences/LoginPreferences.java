/*
 * Keeps login and app settings in one private SharedPreferences store named LoginPreferences,
 * reached through a single instance created lazily for the whole process. Each setter writes
 * through an editor, either with commit, which writes to disk before returning, or with apply,
 * which writes in the background. Each getter reads back with a fixed default. Access tokens pass
 * through TokenEncoder before they are stored and are decoded on read, and an entry that fails to
 * decode is removed. Fingerprint keys are stored as Base64 text, the startup bundle as Moshi JSON,
 * and the device UUID is created on first request and then reused.
 */
package com.belsavik.mobilebenefits.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.adobe.mobile.MobilePrivacyStatus;

import com.belsavik.mobilebenefits.AppLog;
import com.belsavik.mobilebenefits.util.TokenEncoder;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.MobileProductInstanceBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupBundle;

import java.io.IOException;
import java.util.UUID;

//=================================================================================================
public class LoginPreferences
{
    /**
     * Created by the first getInstance call and shared after that; the context given to later
     * calls is ignored.
     */
    private static LoginPreferences instance;
    private SharedPreferences preferences;
    /**
     * Holds the key name that getInstance passes in, not a stored value; the ticket entry is read
     * and written under this name.
     */
    private String ticketKey;
    /**
     * Names a boolean entry that is written together with the UUID, so hasDeviceUuidFlag can test
     * for a UUID without reading the string.
     */
    private String deviceUuidExistsKey;
    private String deviceUuidKey;

    //---------------------------------------------------------------------------------------------
    private LoginPreferences(SharedPreferences preferences, String ticketKey, String deviceUuidExistsKey, String deviceUuidKey)
    {
        this.preferences = preferences;
        this.ticketKey = ticketKey;
        this.deviceUuidExistsKey = deviceUuidExistsKey;
        this.deviceUuidKey = deviceUuidKey;
    }

    //---------------------------------------------------------------------------------------------
    private boolean hasDeviceUuidFlag()
    {
        // The false default means a fresh store has no UUID yet, so getDeviceUuid generates one.
        return preferences.getBoolean(deviceUuidExistsKey, false);
    }

    //---------------------------------------------------------------------------------------------
    private void generateDeviceUuid()
    {
        // UUID.randomUUID gives a random version 4 UUID, so each install gets its own value.
        String deviceUuid = UUID.randomUUID().toString();
        storeDeviceUuid(deviceUuid);
    }

    //---------------------------------------------------------------------------------------------
    public static LoginPreferences getInstance(Context context)
    {
        // Only the first call opens the store; after that the context argument plays no part.
        if (instance == null)
        {
            // MODE_PRIVATE limits the preferences file to this app.
            SharedPreferences preferences = context.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE);
            instance = new LoginPreferences(preferences, "TicketKey", "DeviceUuidExists", "DeviceUuidKey");
        }
        return instance;
    }

    //---------------------------------------------------------------------------------------------
    private void clearUsername(SharedPreferences.Editor editor)
    {
        // Only stages the removal on the caller's editor, and nothing is written until the caller
        // commits. This lets setSaveUsername change the flag and the name in one write.
        editor.remove("Username");
    }

    //---------------------------------------------------------------------------------------------
    private void putUsername(SharedPreferences.Editor editor, String username)
    {
        editor.putString("Username", username);
    }

    //---------------------------------------------------------------------------------------------
    private void putSaveUsername(SharedPreferences.Editor editor, boolean save)
    {
        editor.putBoolean("SaveUsername", save);
    }

    //---------------------------------------------------------------------------------------------
    private void storeDeviceUuid(String deviceUuid)
    {
        SharedPreferences.Editor editor = preferences.edit();
        // The value and its flag go into one commit, so they are stored together, and the write
        // reaches disk before getDeviceUuid reads it back.
        editor.putString(deviceUuidKey, deviceUuid);
        editor.putBoolean(deviceUuidExistsKey, true);
        editor.commit();
    }

    //---------------------------------------------------------------------------------------------
    private void storeTicketKey(String ticketKey)
    {
        SharedPreferences.Editor editor = preferences.edit();
        // this.ticketKey is the key name field; the parameter of the same name is the value being
        // stored under it.
        editor.putString(this.ticketKey, ticketKey);
        editor.commit();
    }

    //---------------------------------------------------------------------------------------------
    private void clearSaveUsername()
    {
        SharedPreferences.Editor editor = preferences.edit();
        // Committed separately from the username removal, so clearSavedUsername performs two
        // writes.
        editor.remove("SaveUsername");
        editor.commit();
    }

    //---------------------------------------------------------------------------------------------
    private void clearUsernameAndCommit()
    {
        SharedPreferences.Editor editor = preferences.edit();
        clearUsername(editor);
        editor.commit();
    }

    //---------------------------------------------------------------------------------------------
    public void clearFingerprintTokens()
    {
        // All three entries are removed in one apply, so they disappear together;
        // hasFingerprintTokens only checks the first of them.
        preferences.edit()
                .remove("IdpFingerprintTokenEncryptedKey")
                .remove("IdpFingerprintTokenAesKeyEncryptedKey")
                .remove("IdpFingerprintTokenAesIvKey")
                .apply();
    }

    //---------------------------------------------------------------------------------------------
    void setAdobeVersionCode(int versionCode)
    {
        preferences.edit().putInt("VersionCodeForAdobeAnalytics", versionCode).apply();
    }

    //---------------------------------------------------------------------------------------------
    public void setAnalyticsStatus(MobilePrivacyStatus status)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("AnalyticsStatus", status.ordinal());
        editor.apply();
    }

    //---------------------------------------------------------------------------------------------
    public void setProductInstanceBundle(MobileProductInstanceBundle productInstanceBundle)
    {
        SharedPreferences.Editor editor = preferences.edit();
        // Stored in the bundle's own serialized form, which getProductInstanceBundle reads back
        // with fromSerializedString; commit makes the write synchronous.
        editor.putString("MobileProductInstanceBundle", productInstanceBundle.toSerializedString());
        editor.commit();
    }

    //---------------------------------------------------------------------------------------------
    public void setStartupBundle(StartupBundle startupBundle)
    {
        // Builds a new Moshi adapter on every call, and getStartupBundle builds the same adapter
        // to parse the JSON back.
        String json = new com.squareup.moshi.Moshi.Builder().build().adapter(StartupBundle.class).toJson(startupBundle);
        preferences.edit().putString("StartupBundle", json).apply();
    }

    //---------------------------------------------------------------------------------------------
    public void setPostLoginAccessToken(String postLoginAccessToken)
    {
        TokenEncoder.EncodeResult result = TokenEncoder.encode(postLoginAccessToken);
        // When encoding fails nothing is written, so any token stored earlier stays in place.
        if (!result.failed())
            preferences.edit().putString("PostLoginAccessToken", result.getValue()).apply();
    }

    //---------------------------------------------------------------------------------------------
    void setAdobeAnalyticsBlocked(boolean blocked)
    {
        preferences.edit().putBoolean("AdobeAnalyticsBlocked", blocked).apply();
    }

    //---------------------------------------------------------------------------------------------
    public void setSaveUsername(boolean save, String username)
    {
        SharedPreferences.Editor editor = preferences.edit();
        // The flag and the username are staged on one editor and written by the single commit
        // below.
        putSaveUsername(editor, save);

        // Turning saving off also removes the stored name, so getUsername returns null afterwards.
        if (save)
            putUsername(editor, username);
        else
            clearUsername(editor);

        editor.commit();
    }

    //---------------------------------------------------------------------------------------------
    public void setTicketKey(byte[] ticketKey)
    {
        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        // Bytes that are not valid UTF-8 are replaced and will not round-trip unchanged.
        String key = new String(ticketKey);
        storeTicketKey(key);
    }

    //---------------------------------------------------------------------------------------------
    public void setFingerprintTokens(byte[] encryptedKey, byte[] aesKeyEncryptedKey, byte[] aesIvKey)
    {
        // Base64.DEFAULT inserts line breaks into long output, and getFingerprintTokens decodes
        // with the same flag, which accepts them.
        String encryptedKeyString = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
        String aesKeyEncryptedKeyString = Base64.encodeToString(aesKeyEncryptedKey, Base64.DEFAULT);
        String aesIvKeyString = Base64.encodeToString(aesIvKey, Base64.DEFAULT);

        preferences.edit()
            .putString("IdpFingerprintTokenEncryptedKey", encryptedKeyString)
            .putString("IdpFingerprintTokenAesKeyEncryptedKey", aesKeyEncryptedKeyString)
            .putString("IdpFingerprintTokenAesIvKey", aesIvKeyString)
            .apply();
    }

    //---------------------------------------------------------------------------------------------
    public void clearPostLoginAccessToken()
    {
        preferences.edit().remove("PostLoginAccessToken").apply();
    }

    //---------------------------------------------------------------------------------------------
    public void setPostLoginStartupBundleUri(String startupUri)
    {
        // StartupManager stores the post-login screen's URI here and reads it back to load that
        // screen again.
        preferences.edit().putString("PostLoginStartupBundleUri", startupUri).apply();
    }

    //---------------------------------------------------------------------------------------------
    public void setAdvancedSettingsEnabled(boolean enabled)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("AdvancedSettingsEnabled", enabled);
        editor.commit();
    }

    //---------------------------------------------------------------------------------------------
    public void clearPostLoginStartupBundleUri()
    {
        preferences.edit().remove("PostLoginStartupBundleUri").apply();
    }

    //---------------------------------------------------------------------------------------------
    public void setStoredIdpAccessToken(String accessToken)
    {
        TokenEncoder.EncodeResult result = TokenEncoder.encode(accessToken);
        if (!result.failed())
            preferences.edit().putString("StoredIdpAccessToken", result.getValue()).apply();
    }

    //---------------------------------------------------------------------------------------------
    public void setColorPreviewModeEnabled(boolean enabled)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ColorPreviewModeEnabled", enabled);
        editor.commit();
    }

    //---------------------------------------------------------------------------------------------
    public void clearSavedUsername()
    {
        // Two separate commits, so the flag is removed before the username is.
        clearSaveUsername();
        clearUsernameAndCommit();
    }

    //---------------------------------------------------------------------------------------------
    public void setExternalTimeoutElapsed(boolean timeoutElapsed)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IsExternalTimeoutElapsed", timeoutElapsed);
        editor.commit();
        // Matches the Get message in isExternalTimeoutElapsed, so writes and reads of this flag
        // can be paired in the debug log.
        AppLog.debug("Timeout", "IsExternalTimeoutElapsed, Set %s", timeoutElapsed);
    }

    //---------------------------------------------------------------------------------------------
    public void clearStoredIdpAccessToken()
    {
        preferences.edit().remove("StoredIdpAccessToken").apply();
    }

    //---------------------------------------------------------------------------------------------
    public void clearTicketKey()
    {
        SharedPreferences.Editor editor = preferences.edit();
        // Removes the entry stored under the key name held in the ticketKey field.
        editor.remove(ticketKey);
        editor.commit();
    }

    //---------------------------------------------------------------------------------------------
    public MobilePrivacyStatus getAnalyticsStatus()
    {
        // The status is kept as an enum ordinal, so reordering or removing constants of MobilePrivacyStatus changes
        // what stored values mean. When nothing is stored, MOBILE_PRIVACY_STATUS_UNKNOWN is
        // returned.
        int ordinal = preferences.getInt("AnalyticsStatus", MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN.ordinal());
        return MobilePrivacyStatus.values()[ordinal];
    }

    //---------------------------------------------------------------------------------------------
    public boolean isAdvancedSettingsEnabled()
    {
        return preferences.getBoolean("AdvancedSettingsEnabled", false);
    }

    //---------------------------------------------------------------------------------------------
    int getAdobeVersionCode()
    {
        // Returns 0 when no version code has been stored.
        return preferences.getInt("VersionCodeForAdobeAnalytics", 0);
    }

    //---------------------------------------------------------------------------------------------
    public boolean isColorPreviewModeEnabled()
    {
        return preferences.getBoolean("ColorPreviewModeEnabled", false);
    }

    //---------------------------------------------------------------------------------------------
    public String getDeviceUuid()
    {
        // Generated once. The flag stays true afterwards, so every later call returns the same
        // UUID until the app's data is cleared.
        if (!hasDeviceUuidFlag())
            generateDeviceUuid();
        return preferences.getString(deviceUuidKey, null);
    }

    //---------------------------------------------------------------------------------------------
    public boolean hasTicketKey()
    {
        // Any stored string counts, including an empty one; only a missing entry gives false.
        return getTicketKey() != null;
    }

    //---------------------------------------------------------------------------------------------
    public FingerprintTokens getFingerprintTokens()
    {
        // Expects the entries written by setFingerprintTokens; hasFingerprintTokens reports
        // whether the first of them is present.
        String encryptedKeyString = preferences.getString("IdpFingerprintTokenEncryptedKey", null);
        String aesKeyEncryptedKeyString = preferences.getString("IdpFingerprintTokenAesKeyEncryptedKey", null);
        String aesIvKeyString = preferences.getString("IdpFingerprintTokenAesIvKey", null);

        byte[] encryptedKey = Base64.decode(encryptedKeyString, Base64.DEFAULT);
        byte[] aesKeyEncryptedKey = Base64.decode(aesKeyEncryptedKeyString, Base64.DEFAULT);
        byte[] aesIvKey = Base64.decode(aesIvKeyString, Base64.DEFAULT);

        // FingerprintTokens is an inner class, so it is created against this LoginPreferences
        // instance.
        FingerprintTokens tokens = new FingerprintTokens();
        tokens.encryptedKey = encryptedKey;
        tokens.aesKeyEncryptedKey = aesKeyEncryptedKey;
        tokens.aesIvKey = aesIvKey;

        return tokens;
    }

    //---------------------------------------------------------------------------------------------
    public boolean isExternalTimeoutElapsed()
    {
        boolean timeout = preferences.getBoolean("IsExternalTimeoutElapsed", false);
        AppLog.debug("Timeout", "IsExternalTimeoutElapsed, Get %s", timeout);
        return timeout;
    }

    //---------------------------------------------------------------------------------------------
    public MobileProductInstanceBundle getProductInstanceBundle()
    {
        // Returns null when no bundle has been stored.
        String mobileProductInstanceBundleString = preferences.getString("MobileProductInstanceBundle", null);
        if (mobileProductInstanceBundleString != null)
            return MobileProductInstanceBundle.fromSerializedString(mobileProductInstanceBundleString);
        return null;
    }

    //---------------------------------------------------------------------------------------------
    public String getPostLoginAccessToken()
    {
        // A failed decode removes the stored entry and returns null, so later calls do not hit the
        // same unreadable value again.
        TokenEncoder.DecodeResult result = TokenEncoder.decode(preferences.getString("PostLoginAccessToken", null));
        if (result.failed())
        {
            clearPostLoginAccessToken();
            return null;
        }
        return result.getValue();
    }

    //---------------------------------------------------------------------------------------------
    public String getPostLoginStartupBundleUri()
    {
        // Returns an empty string rather than null when no URI is stored.
        return preferences.getString("PostLoginStartupBundleUri", "");
    }

    //---------------------------------------------------------------------------------------------
    public boolean isSaveUsername()
    {
        return preferences.getBoolean("SaveUsername", false);
    }

    //---------------------------------------------------------------------------------------------
    public StartupBundle getStartupBundle()
    {
        com.squareup.moshi.JsonAdapter<StartupBundle> adapter = new com.squareup.moshi.Moshi.Builder().build().adapter(StartupBundle.class);
        try
        {
            // A missing entry reads as an empty string, which Moshi rejects with an IOException at
            // end of input, so the catch below returns null.
            String json = preferences.getString("StartupBundle", "");
            return adapter.fromJson(json);
        }
        catch (IOException e)
        {
            // Removes the entry that could not be parsed, so later reads do not try it again.
            preferences.edit().remove("StartupBundle").apply();
            return null;
        }
    }

    //---------------------------------------------------------------------------------------------
    public String getStoredIdpAccessToken()
    {
        // Follows the same decode-or-clear rule as getPostLoginAccessToken.
        TokenEncoder.DecodeResult result = TokenEncoder.decode(preferences.getString("StoredIdpAccessToken", null));
        if (result.failed())
        {
            clearStoredIdpAccessToken();
            return null;
        }
        return result.getValue();
    }

    //---------------------------------------------------------------------------------------------
    public String getTicketKey()
    {
        return preferences.getString(ticketKey, null);
    }

    //---------------------------------------------------------------------------------------------
    public String getUsername()
    {
        return preferences.getString("Username", null);
    }

    //---------------------------------------------------------------------------------------------
    public boolean hasFingerprintTokens()
    {
        // Checks only the first of the three fingerprint entries.
        return preferences.getString("IdpFingerprintTokenEncryptedKey", null) != null;
    }

    //---------------------------------------------------------------------------------------------
    boolean isAdobeAnalyticsBlocked()
    {
        return preferences.getBoolean("AdobeAnalyticsBlocked", false);
    }

    //=============================================================================================
    public class FingerprintTokens
    {
        /**
         * Raw bytes decoded from the Base64 strings stored by setFingerprintTokens.
         */
        public byte[] encryptedKey;
        public byte[] aesKeyEncryptedKey;
        public byte[] aesIvKey;
    }
}
