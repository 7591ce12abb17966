package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.fragment.ProfileFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.ActivityHelper;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.request.FragmentNavigator;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import java.io.Serializable;

/**
 * Shows one server-driven screen: once the startup data is ready, it fetches the Screen from the
 * URI in its intent and shows it.
 */
public class ScreenActivity extends BaseFragmentContainerActivity {
    private Screen screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoadingMessage(getString(R.string.all_loading));
        StartupManager.whenReady(this, startupManager -> loadScreen(), true);
    }

    void loadScreen() {
        Uri uri = ActivityHelper.getActivityUri(this);
        if (uri == null) {
            showScreen(new Screen(), false);
            return;
        }
        IdpTokenManager.getInstance().ensureValidToken(this, uri.toString(), (tokenInfo, failed) -> {
            if (failed) {
                redirectToLoginSilently();
                return;
            }
            FragmentNavigator.load(uri.toString(), Screen.class, true, response -> {
                if (response.data == null)
                    redirectToLoginSilently();
                else
                    showScreen(response.data, false);
            }, tokenInfo);
        });
    }

    public void showScreen(Screen screen, boolean showCancel) {
        setContentView(R.layout.activity_fragment_container);
        String title = ActivityHelper.getActivityTitle(this);
        setToolbarTitle(title != null ? title : screen.title);
        setupDefaultNavigation();
        storeScreen(screen);
        if (ActivityHelper.getActivityScreenType(this) == ScreenType.Profile)
            initialize(null);
    }

    public Screen getScreen() {
        return screen;
    }

    public void storeScreen(Serializable screen) {
        this.screen = (Screen) screen;
    }

    @Override
    protected Fragment createFragment() {
        if (ActivityHelper.getActivityScreenType(this) == ScreenType.Profile)
            return new ProfileFragment();
        return null;
    }
}
