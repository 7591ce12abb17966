package com.belsavik.mobilebenefits.request;

import com.belsavik.mobilebenefits.activity.BaseActivity;

/**
 * A request callback bound to an activity: it routes the response to the success or the failure
 * handler, unless the activity has gone.
 */
public abstract class BaseScreenHandler<T, A extends BaseActivity> implements FragmentNavigator.DataCallback<T> {
    private final A activity;

    public BaseScreenHandler(A activity) {
        this.activity = activity;
    }

    public abstract void handleGetDataIsSuccessful(DataResponse<T> response, A activity);

    public abstract void handleGetDataIsUnsuccessful(DataResponse<T> response, A activity);

    @Override
    public void onResponse(DataResponse<T> response) {
        if (activity == null || activity.isFinishing())
            return;
        if (response.isSuccessful())
            handleGetDataIsSuccessful(response, activity);
        else
            handleGetDataIsUnsuccessful(response, activity);
    }
}
