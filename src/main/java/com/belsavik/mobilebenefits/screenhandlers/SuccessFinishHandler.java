/*
 * Completes the elevated-permission flow started in ScreenDataHandler. Once LoginFragment loads,
 * the fragment's IdP access token is stored against the activity and the activity finishes as
 * successful. Failures are passed to the activity's unsuccessful-request handling.
 */
package com.belsavik.mobilebenefits.screenhandlers;

import com.belsavik.mobilebenefits.LoginFragment;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.request.BaseScreenHandler;
import com.belsavik.mobilebenefits.request.DataResponse;

public class SuccessFinishHandler<T, A extends ScreenActivity> extends BaseScreenHandler<T, A> {
    SuccessFinishHandler(A activity) {
        super(activity);
    }

    @Override
    public void handleGetDataIsSuccessful(DataResponse<T> response, A activity) {
        // The cast requires response.data to be a LoginFragment, and any other type throws
        // ClassCastException.
        LoginFragment loginFragment = (LoginFragment) response.data;
        IdpTokenManager.getInstance().storeToken(activity, loginFragment.getIdpAccessToken());
        activity.finishSuccessfully();
    }

    @Override
    public void handleGetDataIsUnsuccessful(DataResponse<T> response, A activity) {
        activity.handleObjectFromUnsuccessfulRequest(response);
    }
}
