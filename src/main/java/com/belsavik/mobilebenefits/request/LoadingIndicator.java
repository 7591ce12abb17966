/*
 * An interface that shows progress as a percent and hides the indicator.
 */
package com.belsavik.mobilebenefits.request;

public interface LoadingIndicator { void setProgress(int percent); void hide(); }
