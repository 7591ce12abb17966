/*
 * Loads the address from the fragment's arguments into a web view on creation and lets the host
 * step back through the page history. The static methods act on the app-wide CookieManager, which
 * holds the session across pages.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.pfa.R;

/**
 * Shows the investments site, whose session lives in the web view's cookies.
 */
public class HsaInvestmentsFragment extends Fragment {
    private WebView webView;

    public static HsaInvestmentsFragment newInstance(String url) {
        HsaInvestmentsFragment fragment = new HsaInvestmentsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hsainvestments, container, false);
        webView = view.findViewById(R.id.webview_hsainvestments);
        // With a WebViewClient set, tapped links load inside this view rather than being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        String url = requireArguments().getString("url");
        if (url != null)
            webView.loadUrl(url);
        return view;
    }

    public boolean canGoBack() {
        // The view is null until onCreateView runs, so this answers false then; goBack has no such
        // check, so call it only after this returns true.
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Ends the investments session by dropping its cookies.
     */
    public static void InvestmentLogout(Context context) {
        // removeAllCookies clears every cookie in the app's web view store, not just this site's;
        // the null callback means completion isn't reported and the context is not used.
        CookieManager.getInstance().removeAllCookies(null);
    }

    public static void flushCookies() {
        // Writes the cookies held in memory to storage, so the session outlives the process.
        CookieManager.getInstance().flush();
    }
}
