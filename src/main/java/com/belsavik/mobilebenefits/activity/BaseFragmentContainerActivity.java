/*
 * Hosts a single fragment, supplied by the subclass through createFragment, inside the
 * fragment_container view. A subclass calls initialize after setting a layout that holds that
 * container; it applies the orientation flags and adds the fragment. The orientation flags are
 * reapplied on every configuration change.
 */
package com.belsavik.mobilebenefits.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.pfa.R;

public abstract class BaseFragmentContainerActivity extends BaseLoadingActivity {
    protected abstract Fragment createFragment();

    private enum LoginProvider {
        Google,
        StackOverflow
    }

    /**
     * The field is never reassigned in this class, so setupFragments always takes the
     * addInitialFragment branch.
     */
    private LoginProvider provider = LoginProvider.Google;

    void initialize(Bundle savedInstanceState) {
        applyOrientation();
        setupFragments(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation();
    }

    private void applyOrientation() {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getBoolean(R.bool.landscape_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void setupFragments(Bundle savedInstanceState) {
        switch (provider) {
            case Google:
                addInitialFragment(savedInstanceState);
                break;
            case StackOverflow:
                addFragmentIfMissing();
                break;
        }
    }

    /**
     * Looks up the fragment already in the container, so a fragment the manager restored is not
     * added a second time.
     */
    private void addFragmentIfMissing() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        if (fragment == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit();
        }
    }

    private void addInitialFragment(Bundle savedInstanceState) {

        // Does nothing when the layout lacks the container. When savedInstanceState is not null,
        // the fragment manager restores the earlier fragment itself, and adding another would
        // stack a second copy.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                return;
            }

            Fragment fragment = createFragment();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        }
    }
}
