/*
 * When a fingerprint prompt reports an authenticated cipher, opens the fingerprint login URI
 * stored in AppConfig as a generic screen in the activity given at construction.
 */
package com.belsavik.mobilebenefits.screenhandlers;

import android.net.Uri;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.dialog.FingerprintPromptFragment;
import com.belsavik.mobilebenefits.preferences.AppConfig;

import javax.crypto.Cipher;

public class CipherUriOpener implements FingerprintPromptFragment.CipherAuthCallback {
    private final BaseActivity activity;

    public CipherUriOpener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCipherAuthenticated(Cipher cipher) {
        Uri uri = AppConfig.getInstance().getFingerprintLoginUri();
        activity.openUri(uri, "", ScreenType.Generic, BaseActivity.NavigationLevel.Other);
    }
}
