package com.belsavik.mobilebenefits.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Link;

/**
 * Builds the intents that open screens, and reads back what a screen's intent carries.
 */
public class ActivityHelper {
    static final String EXTRA_URI = "extras:uri";
    static final String EXTRA_TITLE = "extras:title";
    static final String EXTRA_FORM = "extras:form";
    static final String EXTRA_NAVIGATION_ITEM_ID = "extras:navigationItemId";

    public static Intent createScreenIntent(Context context, Uri uri, String title, Class<?> target, Form form, int navigationItemId) {
        Intent intent = new Intent(context, target);
        if (uri != null)
            intent.putExtra(EXTRA_URI, uri.toString());
        intent.putExtra(EXTRA_TITLE, title);
        if (form != null)
            intent.putExtra(EXTRA_FORM, form);
        intent.putExtra(EXTRA_NAVIGATION_ITEM_ID, navigationItemId);
        return intent;
    }

    public static Intent createScreenIntent(Context context, Link link, Class<?> target, int navigationItemId) {
        return createScreenIntent(context, link.uri == null ? null : Uri.parse(link.uri), link.screenTitle, target, null, navigationItemId);
    }

    /**
     * Home is the post-login screen the server named at sign-in, with the home item selected.
     */
    public static Intent createHomeIntent(Context context) {
        String uri = LoginPreferences.getInstance(context).getPostLoginStartupBundleUri();
        Intent intent = createScreenIntent(context, TextUtils.isEmpty(uri) ? null : Uri.parse(uri), null, ScreenActivity.class, null, 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Home on a new task, with everything above it gone.
     */
    public static Intent createStartIntent(Context context) {
        return createHomeIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public static int getDefaultNavigationItemId(Activity activity) {
        return activity.getIntent().getIntExtra(EXTRA_NAVIGATION_ITEM_ID, 1);
    }

    public static Uri getActivityUri(Activity activity) {
        String uri = activity.getIntent().getStringExtra(EXTRA_URI);
        return uri == null ? null : Uri.parse(uri);
    }

    public static String getActivityTitle(Activity activity) {
        return activity.getIntent().getStringExtra(EXTRA_TITLE);
    }

    /**
     * The ScreenType the screen was opened as (BaseActivity.startUriActivity hands it on).
     */
    public static ScreenType getActivityScreenType(Activity activity) {
        return ScreenTypeMapper.fromName(activity.getIntent().getStringExtra("extras:viewType"));
    }

    public static Form getActivityForm(Activity activity) {
        return (Form) activity.getIntent().getSerializableExtra(EXTRA_FORM);
    }

    /**
     * True for a transaction-monitoring screen opened for a change that ends the session
     * (BaseActivity.openUriWithMonitoring's isTransactionMonitoringNeedLogout).
     */
    public static boolean isSessionInvalid(Activity activity) {
        return Boolean.parseBoolean(activity.getIntent().getStringExtra("extras:transactionMonitoringNeedLogout"));
    }

    /**
     * The document picker (storage access framework), limited to the MIME types.
     */
    public static Intent createDocumentPickerIntent(String[] mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        return intent;
    }
}
