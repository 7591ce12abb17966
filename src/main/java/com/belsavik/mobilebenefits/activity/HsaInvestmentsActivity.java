package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.fragment.HsaInvestmentsFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.ActivityHelper;

/**
 * The investments site in a web view; up goes back through its pages before it leaves.
 */
public class HsaInvestmentsActivity extends ScreenActivity implements BaseActivity.BackNavigable {
    private Bundle savedInstanceState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
    }

    @Override
    void loadScreen() {
        setContentView(R.layout.activity_fragment_container);
        setToolbarTitle(ActivityHelper.getActivityTitle(this));
        setupDefaultNavigation();
        initialize(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {
        Uri uri = ActivityHelper.getActivityUri(this);
        return HsaInvestmentsFragment.newInstance(uri == null ? null : uri.toString());
    }

    private HsaInvestmentsFragment getInvestmentsFragment() {
        return (HsaInvestmentsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public boolean canGoBack() {
        HsaInvestmentsFragment fragment = getInvestmentsFragment();
        return fragment != null && fragment.canGoBack();
    }

    @Override
    public void goBack() {
        getInvestmentsFragment().goBack();
    }
}
