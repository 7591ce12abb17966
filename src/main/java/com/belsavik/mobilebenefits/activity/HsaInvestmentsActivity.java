package com.belsavik.mobilebenefits.activity;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.fragment.HsaInvestmentsFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.ActivityHelper;

/**
 * The investments site in a web view; up goes back through its pages before it leaves.
 */
public class HsaInvestmentsActivity extends ScreenActivity implements BaseActivity.BackNavigable {
    /**
     * No screen to fetch: the web view loads the site itself. A recreated activity keeps its
     * restored fragment and doesn't come here.
     */
    @Override
    void loadScreen() {
        setScreenLayout(null);
        initialize(null);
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
