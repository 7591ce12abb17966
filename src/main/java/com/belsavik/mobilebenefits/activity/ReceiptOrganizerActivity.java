package com.belsavik.mobilebenefits.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.fragment.ReceiptOrganizerFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.util.FileUtils;

import java.io.File;

/**
 * The receipt organizer: a screen whose receipts ReceiptOrganizerFragment shows. It hands the
 * camera and the photo roll the temp file to put a new receipt into, and opens a downloaded
 * receipt in the app the user has for its type.
 */
public class ReceiptOrganizerActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated, the organizer's fragment keeps no screen: the screen is fetched and shown anew.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null && getScreen() == null)
            StartupManager.whenReady(this, startupManager -> loadScreen(), true);
    }

    @Override
    protected Fragment createFragment() {
        return new ReceiptOrganizerFragment();
    }

    /**
     * The camera app puts its photo into the temp file.
     */
    public Intent getCameraIntentUsingTempFile() {
        return createCameraIntent(getCapturedImage());
    }

    /**
     * The photo roll puts the photo picked into the temp file.
     */
    public Intent getCameraRollIntentUsingTempFile() {
        return createCameraRollIntent(getCapturedImage());
    }

    /**
     * The photo the camera or the photo roll put into the temp file.
     */
    public File getCapturedImage() {
        return FileUtils.getInstance(this).getTempFile();
    }

    /**
     * Opens the file in the app the user picks for its type, under the title.
     */
    public void viewFile(File file, String contentType, String title, int requestCode) {
        startActivityForResult(Intent.createChooser(createViewIntent(file, contentType), title), requestCode);
    }
}
