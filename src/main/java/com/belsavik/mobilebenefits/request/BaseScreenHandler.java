package com.belsavik.mobilebenefits.request;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * A request callback bound to an activity or a fragment: it routes the response to the success or
 * the failure handler, unless the activity (the fragment's) has gone.
 */
public abstract class BaseScreenHandler<T, A> implements FragmentNavigator.DataCallback<T> {
    private final A activity;

    public BaseScreenHandler(A activity) {
        this.activity = activity;
    }

    public abstract void handleGetDataIsSuccessful(DataResponse<T> response, A activity);

    public abstract void handleGetDataIsUnsuccessful(DataResponse<T> response, A activity);

    @Override
    public void onResponse(DataResponse<T> response) {
        Activity host = activity instanceof Fragment ? ((Fragment) activity).getActivity() : (Activity) activity;
        if (host == null || host.isFinishing())
            return;
        if (response.isSuccessful())
            handleGetDataIsSuccessful(response, activity);
        else
            handleGetDataIsUnsuccessful(response, activity);
    }
}
