/*
 * Runs a scan-and-check loop. loadScreen starts the scanner on a fresh start, and onActivityResult
 * takes the scanned code. checkEligibility adds the code to the activity's URI, makes sure an IdP
 * token is valid, and loads a ProductEligibilityInfoDto into a ProductEligibilityInfoFragment. A
 * failed token check, or an answer without data, sends the user to login silently.
 */
package com.belsavik.mobilebenefits.activity;

import android.content.Intent;
import android.os.Bundle;

import com.belsavik.mobilebenefits.fragment.ProductEligibilityInfoFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.ActivityHelper;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.request.FragmentNavigator;
import com.belsavik.mobilebenefits.webservice.datacontract.producteligibility.ProductEligibilityInfoDto;

/**
 * Asks a barcode scanner app for a product code, asks the server at the screen's URI whether the
 * product is eligible and shows the answer. A cancelled scan leaves the screen as it was.
 */
public class ScanEligibleActivity extends ScreenActivity {
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final String SCAN_RESULT = "SCAN_RESULT";
    private static final int SCAN_REQUEST_CODE = 147;

    private Bundle savedInstanceState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, because ScreenActivity.onCreate asks StartupManager to run
        // loadScreen, which reads this field.
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets up the screen and starts the first scan; a recreated screen keeps the answer it shows.
     */
    @Override
    void loadScreen() {
        setScreenLayout(null);
        if (savedInstanceState == null)
            scanAnother();
    }


    public void scanAnother() {
        startActivityForResult(new Intent(SCAN_ACTION), SCAN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base class sees every result first; only this request's OK result with data leads to
        // a check.
        if (requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK && data != null)
            checkEligibility(data.getStringExtra(SCAN_RESULT));
    }

    private void checkEligibility(String code) {
        // Needs the intent's URI. The code is added as the query parameter code, encoded by
        // appendQueryParameter; for example, a URI ending in /eligibility with code 012345 becomes
        // /eligibility?code=012345.
        String uri = ActivityHelper.getActivityUri(this).buildUpon().appendQueryParameter("code", code).build().toString();
        showLoadingMessage(getString(R.string.all_loading));
        IdpTokenManager.getInstance().ensureValidToken(this, uri, (tokenInfo, failed) -> {
            if (failed) {
                redirectToLoginSilently();
                return;
            }
            FragmentNavigator.load(uri, ProductEligibilityInfoDto.class, true, response -> {
                if (response.data == null) {
                    redirectToLoginSilently();
                    return;
                }
                // A fresh container layout replaces the loading view before the answer's fragment
                // replaces whatever the container held.
                setScreenLayout(null);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, ProductEligibilityInfoFragment.newInstance(response.data))
                        .commit();
            }, tokenInfo);
        });
    }
}
