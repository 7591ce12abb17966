package com.belsavik.mobilebenefits.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments; each may name itself for analytics.
 */
public abstract class BaseFragment extends Fragment {

    public String getAnalyticsScreenName() {
        return null;
    }
}
