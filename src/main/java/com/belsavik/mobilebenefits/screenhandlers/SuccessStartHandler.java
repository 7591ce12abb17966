/*
 * Completes the RSA login challenge flow started in ScreenDataHandler. After LoginFragment loads,
 * the fragment's IdP access token is stored, the activity finishes as successful, and the home
 * screen is started. Failures go to the activity's unsuccessful-request handling, as in
 * SuccessFinishHandler.
 */
package com.belsavik.mobilebenefits.screenhandlers;

import com.belsavik.mobilebenefits.LoginFragment;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.preferences.ActivityHelper;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.request.BaseScreenHandler;
import com.belsavik.mobilebenefits.request.DataResponse;

public class SuccessStartHandler<T, A extends ScreenActivity> extends BaseScreenHandler<T, A> {
    SuccessStartHandler(A activity) {
        super(activity);
    }

    @Override
    public void handleGetDataIsSuccessful(DataResponse<T> response, A activity) {
        LoginFragment loginFragment = (LoginFragment) response.data;
        IdpTokenManager.getInstance().storeToken(activity, loginFragment.getIdpAccessToken());

        // finishSuccessfully runs before startActivity, so the home intent is launched from an
        // activity that is already finishing.
        activity.finishSuccessfully();
        activity.startActivity(ActivityHelper.createHomeIntent(activity));
    }

    @Override
    public void handleGetDataIsUnsuccessful(DataResponse<T> response, A activity) {
        activity.handleObjectFromUnsuccessfulRequest(response);
    }
}
