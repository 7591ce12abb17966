package com.belsavik.mobilebenefits.fragment;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.preferences.AnalyticsManager;

/**
 * Base for the app's fragments: logs a screen view under the fragment's analytics name each time
 * it resumes.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The name the screen view is logged under; null logs none.
     */
    public String getAnalyticsScreenName() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        String screenName = getAnalyticsScreenName();
        if (screenName != null)
            AnalyticsManager.getInstance().logScreenView(screenName);
    }
}
