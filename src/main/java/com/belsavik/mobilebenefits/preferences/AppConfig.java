package com.belsavik.mobilebenefits.preferences;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.pfa.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's own settings, read once from res/raw/app_config.properties.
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
}
