/*
 * Shows a server screen in a WebViewFragment. Each showScreen call resets the layout, toolbar and
 * navigation, stores the screen, replaces any earlier fragment with a new one, and binds the
 * screen to it.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.WebViewFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class WebViewActivity extends ScreenActivity {

    private WebViewFragment webViewFragment;

    @Override
    public void showScreen(Screen screen, boolean showCancel) {

        setContentView(R.layout.activity_fragment_container);

        setToolbarTitle(screen.title);
        setupDefaultNavigation();

        storeScreen(screen);

        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // The old fragment is removed and the new one added in the same transaction. If
                // anything throws, the field is set to null, so the bind below is skipped.
                if (webViewFragment != null)
                    fragmentTransaction.remove(webViewFragment);
                webViewFragment = new WebViewFragment();
                fragmentTransaction.add(R.id.fragment_container, webViewFragment);
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                webViewFragment = null;
            }
        }

        if (webViewFragment != null) {
            webViewFragment.bindScreen(screen);
        }
    }
}
