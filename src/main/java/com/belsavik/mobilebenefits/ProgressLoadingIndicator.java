package com.belsavik.mobilebenefits;

import android.view.View;
import android.widget.ProgressBar;

import com.belsavik.mobilebenefits.request.LoadingIndicator;

/**
 * A LoadingIndicator around the one visible ProgressBar of the loading view: the percent goes to
 * the bar (a horizontal bar shows it, the spinning one ignores it) and hide removes the bar.
 */
public class ProgressLoadingIndicator implements LoadingIndicator {

    private final ProgressBar progressBar;

    public ProgressLoadingIndicator(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void setProgress(int percent) {
        progressBar.setProgress(percent);
    }

    @Override
    public void hide() {
        progressBar.setVisibility(View.GONE);
    }
}
