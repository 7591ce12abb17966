/*
 * Routes the outcome of a fragment's form request by the screen's content name. On success it
 * finishes the activity, requests elevated permissions, opens a follow-up or disclaimer screen,
 * clears the login ticket, runs the fingerprint token task, or posts the next linked resource. On
 * failure it turns the returned status into an error dialog, a rebound screen or a hand-off to the
 * activity. Several disclaimer branches save the real link in AppConfig and open the disclaimer
 * screen with a null URI, storing the link before that screen opens. Investments forms whose link
 * is not a disclaimer fall through to a generic open at the end.
 */
package com.belsavik.mobilebenefits.screenhandlers;

import android.net.Uri;

import com.belsavik.mobilebenefits.LoginFragment;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dialog.ErrorDialogFragment;
import com.belsavik.mobilebenefits.fragment.ScreenBaseFragment;
import com.belsavik.mobilebenefits.request.BaseScreenHandler;
import com.belsavik.mobilebenefits.request.DataResponse;
import com.belsavik.mobilebenefits.request.FragmentNavigator;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.preferences.FileSlotPostManager;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.preferences.fingerprint.FingerprintTokenTasks;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

/**
 * Generic over the response data type T and the fragment type A; the fragment passed in goes to
 * the base handler, and both callbacks receive a fragment again as an argument.
 */
public class FragmentScreenDataHandler<T, A extends ScreenBaseFragment> extends BaseScreenHandler<T, A> {
    public FragmentScreenDataHandler(A fragment) {
        super(fragment);
    }

    /**
     * Only the first matching content branch runs; each compares the literal with equals, so a
     * null content matches none and reaches the final else. The response data is cast to
     * ConsumerLoginResult and may be null, which the login and fingerprint branches handle
     * explicitly.
     */
    @Override
    public void handleGetDataIsSuccessful(DataResponse<T> dataResponse, A screenFragment)
    {
        Screen screen = screenFragment.getScreen();
        ConsumerLoginResult consumerLoginResult = (ConsumerLoginResult)dataResponse.data;

        String content = screen.content;
        // True only when a result exists and reports a link URI; the branches gated on it read
        // consumerLoginResult.link only after this check, and when it is false those branches are
        // skipped and the content reaches the final else.
        boolean isFormResultAndHasLink = consumerLoginResult != null && consumerLoginResult.hasLinkUri();

        // Agreement options end the flow: the owning activity is finished as successful and
        // nothing else in the response is read.
        if ("MobileAgreementOptions".equals(content)) {
            screenFragment.getOwningActivity().finishSuccessfully();
            return;
        }
        //-- start Elevate permissions
        else if ("ElevatePermissionsOptions".equals(content)) {
            // The token from this response is stored before the elevation request starts; the
            // request is given the configured resume URI.
            IdpTokenManager.getInstance().storeToken(dataResponse.result.idpToken);
            final ScreenActivity activity = (ScreenActivity)screenFragment.getActivity();
            SuccessFinishHandler successFinishHandler = new SuccessFinishHandler<>(activity);
            // Converted to a string once so that the elevation request and the later navigation
            // inside the callback use the same resume target.
            final String togoRequestToResumeAfterElevate = AppConfig.getInstance().getResumeUri().toString();
            IdpTokenManager.getInstance().requestElevatedPermissions(activity, togoRequestToResumeAfterElevate,
                    (idpToken, gotUnverifiedIdentity) ->
                    {
                        // Runs after elevation completes. An unverified identity is reported as a
                        // new, empty DataResponse marked unsuccessful and passed to the activity's
                        // failure handling; otherwise navigation goes to the resume target with
                        // LoginFragment, the new token and the handler created above.
                        if(gotUnverifiedIdentity) {
                            DataResponse<T> failResponse = new DataResponse<>();
                            failResponse.setUnsuccessful();
                            activity.handleObjectFromUnsuccessfulRequest(failResponse);
                        } else{
                            FragmentNavigator.navigate(togoRequestToResumeAfterElevate, LoginFragment.class, true, successFinishHandler, idpToken);
                        }
                    });
            // Returns at once; the outcome only arrives later through the callback above.
            return;
        }
        //-- end Elevate permissions
        else if ("HsaDistributionOptions".equals(content)) {
            Uri uri = Uri.parse(dataResponse.result.link.uri);
            // The disclaimer is detected by substring, so a link such as
            // .../HsaDistributionDisclaimer?step=1 stores the parsed URI as the disclaimer URI and
            // opens the disclaimer screen with a null URI; any other link is opened directly as a
            // generic screen.
            if (isFormResultAndHasLink && consumerLoginResult.link.uri.contains("/HsaDistributionDisclaimer")) {
                AppConfig.getInstance().setDisclaimerUri(uri);
                ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(
                        null,
                        dataResponse.result.link.screenTitle,
                        ScreenType.HsaDistributionDisclaimer,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
            ((ScreenActivity)screenFragment.getActivity()).openUriWithForm(
                    uri,
                    dataResponse.result.link.screenTitle,
                    ScreenType.Generic,
                    screen.getScreenAsForm(),
                    BaseActivity.NavigationLevel.Other);
            return;
        }
        else if ("DashboardExpensePayEobForm".equals(content)) {
            // No disclaimer step here: the returned link always opens as a generic screen carrying
            // the current screen's form.
            Uri uri = Uri.parse(dataResponse.result.link.uri);
            ((ScreenActivity)screenFragment.getActivity()).openUriWithForm(
                    uri,
                    dataResponse.result.link.screenTitle,
                    ScreenType.Generic,
                    screen.getScreenAsForm(),
                    BaseActivity.NavigationLevel.Other);
            return;
        }
        else if ("HsaContributionOptions".equals(content)) {
            Uri uri = Uri.parse(dataResponse.result.link.uri);
            // Always routed to the contribution disclaimer. The real link is kept in AppConfig
            // and the screen is opened with a null URI.
            AppConfig.getInstance().setContributionUri(uri);
            ((ScreenActivity)screenFragment.getActivity()).openUriWithForm(
                    null,
                    dataResponse.result.link.screenTitle,
                    ScreenType.HsaContributionDisclaimer,
                    screen.getScreenAsForm(),
                    BaseActivity.NavigationLevel.Other);
            return;
        } else if ("DashboardExpensePayEobSummary".equals(content) && isFormResultAndHasLink) {
            Uri uri = Uri.parse(dataResponse.result.link.uri);
            if(consumerLoginResult.link.uri.contains("/DashboardExpensePayEob/Disclaimer")) {
                AppConfig.getInstance().setDisclaimerUri(uri);
            } else {
                ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(uri, dataResponse.result.link.screenTitle, ScreenType.Generic, screenFragment.getPreviousScreenAsForm(), BaseActivity.NavigationLevel.Other);
                return;
            }
            ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(
                    null,
                    dataResponse.result.link.screenTitle,
                    ScreenType.HsaDistributionDisclaimer,
                    screenFragment.getPreviousScreenAsForm(),
                    BaseActivity.NavigationLevel.Other);
            return;
        } else if ("HsaDistributionAdvanceAccountAffirmation".equals(content)) {
            // The affirmation always goes to the HSA distribution disclaimer screen, whatever the
            // link is, with the link stored in AppConfig and the previous screen's form.
            Uri uri = Uri.parse(dataResponse.result.link.uri);
            AppConfig.getInstance().setDisclaimerUri(uri);
            ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(
                    null,
                    dataResponse.result.link.screenTitle,
                    ScreenType.HsaDistributionDisclaimer,
                    screenFragment.getPreviousScreenAsForm(),
                    BaseActivity.NavigationLevel.Other);
            return;
        } else if ("LoginInformationOptions".equals(content)) {
            LoginPreferences loginPreferences = LoginPreferences.getInstance(screenFragment.getActivity());
            // The ticket key is cleared before redirecting, so it is gone by the time the login
            // screen opens; the message shown there is the result's message, or empty when there
            // is no result.
            loginPreferences.clearTicketKey();
            BaseActivity.redirectToLogin(screenFragment.getActivity(), consumerLoginResult == null ? "" : consumerLoginResult.getMessage());
            return;
        } else if ("IdpFingerprintTokenAgreementForm".equals(content)) {
            // The fingerprint token comes from the result, or is null without one. The task is
            // started with execute() and this method returns at once; the
            // LoginResultDialogCallback gets the same result and the activity.
            FingerprintTokenTasks.FingerprintParams params = new FingerprintTokenTasks.FingerprintParams();
            params.activity = screenFragment.getActivity();
            params.fingerprintToken = consumerLoginResult == null ? null : consumerLoginResult.idpFingerprintToken;
            new FingerprintTokenTasks.FingerprintTask(params, new LoginResultDialogCallback(consumerLoginResult, (BaseActivity) screenFragment.getActivity())).execute();
            return;
        } else if ("InvestmentsRealignForm".equals(content) && isFormResultAndHasLink) {
            if (consumerLoginResult.link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(
                        Uri.parse(dataResponse.result.link.uri),
                        dataResponse.result.link.screenTitle,
                        ScreenType.InvestmentsRealignDisclaimer,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
        } else if ("InvestmentsRealignAndUpdateForm".equals(content) && isFormResultAndHasLink) {
            if (consumerLoginResult.link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(
                        Uri.parse(dataResponse.result.link.uri),
                        dataResponse.result.link.screenTitle,
                        ScreenType.InvestmentsRealignAndUpdateDisclaimer,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
        } else if ("InvestmentsTransferDollarToDollarForm".equals(content) && isFormResultAndHasLink) {
            if (consumerLoginResult.link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(
                        Uri.parse(dataResponse.result.link.uri),
                        dataResponse.result.link.screenTitle,
                        ScreenType.InvestmentsTransferDollarToDollarDisclaimer,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
        } else if ("InvestmentsTransferDollarToPercentForm".equals(content) && isFormResultAndHasLink) {
            if (consumerLoginResult.link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(
                        Uri.parse(dataResponse.result.link.uri),
                        dataResponse.result.link.screenTitle,
                        ScreenType.InvestmentsTransferDollarToPercentDisclaimer,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
        } else if ("InvestmentsTransferPercentToPercentForm".equals(content) && isFormResultAndHasLink) {
            if (consumerLoginResult.link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(
                        Uri.parse(dataResponse.result.link.uri),
                        dataResponse.result.link.screenTitle,
                        ScreenType.InvestmentsTransferPercentToPercentDisclaimer,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
        } else if ("InvestmentsOneTimeTransferSellCurrentElectionsForm".equals(content) && isFormResultAndHasLink) {
            if (consumerLoginResult.link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(
                        Uri.parse(dataResponse.result.link.uri),
                        dataResponse.result.link.screenTitle,
                        ScreenType.InvestmentsOneTimeTransferSellCurrentElectionsDisclaimer,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
        } else if ("InvestmentsOneTimeTransferBuyCurrentElectionsForm".equals(content) && isFormResultAndHasLink) {
            if (consumerLoginResult.link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(
                        Uri.parse(dataResponse.result.link.uri),
                        dataResponse.result.link.screenTitle,
                        ScreenType.InvestmentsOneTimeTransferBuyCurrentElectionsDisclaimer,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
        } else if ("InvestmentsOneTimeTransferSellCustomForm".equals(content) && isFormResultAndHasLink) {
            if (consumerLoginResult.link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(
                        Uri.parse(dataResponse.result.link.uri),
                        dataResponse.result.link.screenTitle,
                        ScreenType.InvestmentsOneTimeTransferSellCustomDisclaimer,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
        } else if ("InvestmentsOneTimeTransferBuyCustomForm".equals(content) && isFormResultAndHasLink) {
            if (consumerLoginResult.link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(
                        Uri.parse(dataResponse.result.link.uri),
                        dataResponse.result.link.screenTitle,
                        ScreenType.InvestmentsOneTimeTransferBuyCustomDisclaimer,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
        } else {
            // Reached for any other content, and for the link-gated branches above when there is
            // no link. The unsuccessful message is looked up for this content, the screen's local
            // receipt file slots become post items, and the fragment either posts the next linked
            // resource or completes, receiving the result even when it is null.
            String unsuccessUserMessage = screenFragment.getOwningActivity().getPostLinkedResourceUnsuccessfulMessage(content);
            screenFragment.postNextLinkedResourceIfNecessaryOtherwiseComplete(FileSlotPostManager.fromFileSlots(ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen)), unsuccessUserMessage, consumerLoginResult);
            return;
        }

        // Investments form whose link is not a disclaimer: open it as a generic screen
        ((ScreenActivity) screenFragment.getActivity()).openUriWithForm(
                Uri.parse(dataResponse.result.link.uri),
                dataResponse.result.link.screenTitle,
                ScreenType.Generic,
                screen.getScreenAsForm(),
                BaseActivity.NavigationLevel.Other);
    }

    /**
     * Expects dataResponse.result to be present, since its status is read without a check.
     * Statuses are matched by exact string; unlisted ones, including a null status, go to the
     * activity's generic failure handling.
     */
    @Override
    public void handleGetDataIsUnsuccessful(DataResponse<T> dataResponse, A screenFragment) {
        Screen screen = screenFragment.getScreen();
        ConsumerLoginResult result = dataResponse.result;

        // Server-side validation: the reasons are attached to the screen before it is rebound, so
        // the rebound screen and the scroll to the first invalid item both work from them; the
        // dialog then shows the screen's validation message.
        if ("FormValidationFailed".equals(result.getStatus())) {
            // handle web server validation failure
            ResourceHelper.setValidationFailureReasons(screen, result.reasons);
            screenFragment.getOwningActivity().bindFragmentScreen(screen);
            screenFragment.scrollToFirstListItemThatHasInputValidationError();
            ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
            errorDialogFragment.setContent(screen.getInputValidationErrorMessage(), false, false);
            screenFragment.getOwningActivity().showDialogFragment(errorDialogFragment);
        } else if ("TwoFactorAuthAnswerStatusAnswerIncorrect".equals(result.getStatus())) {
            // Wrong two-factor answer: the server's message is shown and the screen is rebound; it
            // differs from the lockout branch in the first setContent flag and in that rebinding.
            ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
            errorDialogFragment.setContent(result.getMessage(), false, false);
            screenFragment.getOwningActivity().showDialogFragment(errorDialogFragment);
            screenFragment.getOwningActivity().bindFragmentScreen(screen);
        } else if ("TwoFactorAuthLoginStatusAccountLockedOut".equals(result.getStatus())) {
            // Lockout shows the server's message with the first flag set to true and leaves the
            // screen as it is.
            ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
            errorDialogFragment.setContent(result.getMessage(), true, false);
            screenFragment.getOwningActivity().showDialogFragment(errorDialogFragment);
        } else if ("InvalidToken".equals(result.getStatus())) {
            ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
            // Only the message is set here, unlike the other branches.
            errorDialogFragment.setContent(result.getMessage());
            screenFragment.getOwningActivity().showDialogFragment(errorDialogFragment);
        }
        else if ("TransactionMonitoringChallenge".equals(result.getStatus())) {
            // The activity's handler opens the challenge, whose answer its activity then posts.
            ScreenActivity activity = (ScreenActivity) screenFragment.getActivity();
            // A fresh activity-level handler receives the same response with the activity as its
            // target, so the challenge is handled outside the fragment.
            new ScreenDataHandler<T, ScreenActivity>(activity).handleGetDataIsUnsuccessful(dataResponse, activity);
        }
        else {
            // Every other status, or a null one, goes to the activity's failure handling for
            // fragment form posts, given the current screen.
            screenFragment.getOwningActivity().handlePostFragmentFormUnsuccessful(screen);
        }
    }
}
