/*
 * Renders a Screen's html into a TextView once both the screen and the view exist; showScreen runs
 * from both onCreateView and bindScreen, so whichever comes second does it. The screen also names
 * what BaseFragment logs on resume.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.helper.HtmlLinkifier;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

/**
 * Shows an Html screen: the html its "Html" item carries, with links that ask before they open.
 */
public class WebViewFragment extends BaseFragment {
    private Screen screen;
    private TextView htmlView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on first creation; after recreation the Screen saved in onSaveInstanceState under
        // the same key comes back.
        if (savedInstanceState != null)
            screen = (Screen) savedInstanceState.getSerializable("fragmentScreen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        htmlView = view.findViewById(R.id.textview_webview_html);
        // Makes the link spans from linkifyHtml respond to taps.
        htmlView.setMovementMethod(LinkMovementMethod.getInstance());
        ThemeColorizer.setTextPrimaryColor(htmlView);
        showScreen();
        return view;
    }

    /**
     * The screen shows once the view is made, if it isn't yet.
     */
    public void bindScreen(Screen screen) {
        this.screen = screen;
        showScreen();
    }

    private void showScreen() {
        // Either may be missing: bindScreen can run before the view exists, and onCreateView
        // before any screen is bound.
        if (screen == null || htmlView == null)
            return;
        String html = ResourceQuery.getFirstLineValue(ResourceQuery.getFirstListItem("Html", screen));
        // A null html shows as empty text; the cast needs the host to be a ScreenActivity.
        htmlView.setText(HtmlLinkifier.linkifyHtml(html == null ? "" : html, (ScreenActivity) requireActivity()));
    }

    @Override
    public String getAnalyticsScreenName() {
        // Null until a screen is bound, so no screen view is logged then.
        return screen == null ? null : screen.analyticsScreenName;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("fragmentScreen", screen);
    }
}
