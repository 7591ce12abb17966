package com.belsavik.mobilebenefits.fragment;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.preferences.AnalyticsManager;

/**
 * Base for the app's fragments: each time one shows, its screen view is logged under the name it
 * gives, if any.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The name the screen view is logged under; null logs nothing.
     */
    public String getAnalyticsScreenName() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        String analyticsScreenName = getAnalyticsScreenName();
        if (analyticsScreenName != null)
            AnalyticsManager.getInstance().logScreenView(analyticsScreenName);
    }
}
