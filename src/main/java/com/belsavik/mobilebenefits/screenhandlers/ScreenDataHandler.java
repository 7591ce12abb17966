/*
 * Routes the outcome of a screen submission to the next step of the app. handleGetDataIsSuccessful
 * branches on the current screen's content name. Most branches parse the returned link, sometimes
 * store its Uri in AppConfig, and open the next screen with a form. Others refresh the IdP token
 * and load LoginFragment, run a fingerprint task, post receipt file slots, or clear login state. A
 * screen that matches no branch falls through to a common path that opens the next link or shows
 * the message and goes home. handleGetDataIsUnsuccessful branches on the result status.
 */
package com.belsavik.mobilebenefits.screenhandlers;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.belsavik.mobilebenefits.LoginFragment;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dialog.ErrorDialogFragment;
import com.belsavik.mobilebenefits.preferences.ActivityHelper;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.preferences.FileSlotPostManager;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.preferences.RateTheAppHelper;
import com.belsavik.mobilebenefits.preferences.SecurityStateManager;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.preferences.fingerprint.FingerprintTokenTasks;
import com.belsavik.mobilebenefits.request.BaseScreenHandler;
import com.belsavik.mobilebenefits.request.DataResponse;
import com.belsavik.mobilebenefits.request.FragmentNavigator;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.util.Objects;

/**
 * A must be a ScreenActivity because both handlers call its navigation, dialog, message and
 * file-slot methods.
 */
public class ScreenDataHandler<T, A extends ScreenActivity> extends BaseScreenHandler<T, A> {
    public ScreenDataHandler(A activity) {
        super(activity);
    }

    /**
     * Shared fallback for a result with no onward link. It shows the server message only when the
     * message is non-empty, and it always returns the user to home afterwards.
     */
    private void showResultMessage(A activity, ConsumerLoginResult loginResult) {
        if (!TextUtils.isEmpty(loginResult.getMessage())) {
            activity.showMessage(loginResult.getMessage());
        }

        activity.goToHome();
    }

    /**
     * Collects the local receipt file slots of the posted screen and hands them to the activity
     * for posting. The call also passes the text that getPostLinkedResourceUnsuccessfulMessage
     * returns for the screen's content, and the login result.
     */
    private void showUploadReceiptsResult(A activity, Screen postedScreen, ConsumerLoginResult loginResult) {
        activity.postReceiptSlots(FileSlotPostManager.fromFileSlots(ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(postedScreen)),
                activity.getPostLinkedResourceUnsuccessfulMessage(postedScreen.content), loginResult);
    }

    /**
     * The if/else chain depends on its order, and each branch returns, so only the first match
     * handles a screen. For example, content "UploadIdvDocuments" with linkedResourceUriAsText set
     * is caught by its own branch before the generic linked-resource branch further down. Only
     * screens that match none of the branches reach the regular flow at the end.
     */
    @Override
    public void handleGetDataIsSuccessful(DataResponse<T> response, A activity) {
        Screen screen = activity.getScreen();
        String content = screen.content;
        boolean linkUriExists;
        Uri uri;
        Uri linkUri;

        // Null data throws here, before any branch runs. Several branches below read
        // response.result.link rather than this object and need it populated.
        ConsumerLoginResult loginResult = Objects.requireNonNull((ConsumerLoginResult) response.data);
        // linkUriExists is read only by the HSA distribution branch and the EOB summary branch.
        linkUriExists = loginResult.hasLinkUri();

        // The agreement screen ends the activity as a success, with no navigation and no message.
        if ("MobileAgreementOptions".equals(content)) {
            activity.finishSuccessfully();
            return;
        }
        else if ("HsaDistributionOptions".equals(content)) {
            // The Uri is parsed before the disclaimer check, so the same value is used for the
            // stored disclaimer Uri and for direct navigation.
            uri = Uri.parse(response.result.link.uri);

            // A disclaimer link is not opened directly. Its Uri is kept in AppConfig, and the
            // disclaimer screen is opened with a null Uri.
            if (linkUriExists && loginResult.link.uri.contains("/HsaDistributionDisclaimer")) {
                AppConfig.getInstance().setDisclaimerUri(uri);

                activity.openUriWithForm(
                        null,
                        response.result.link.screenTitle,
                        ScreenType.HsaDistributionDisclaimer,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
            else {
                // Navigate to the requested Uri.
                activity.openUriWithForm(
                        uri,
                        response.result.link.screenTitle,
                        ScreenType.Generic,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
        }
        else if ("HsaContributionOptions".equals(content)) {
            // Contribution links always go through the contribution disclaimer. The Uri is kept in
            // AppConfig rather than passed.
            uri = Uri.parse(response.result.link.uri);

            AppConfig.getInstance().setContributionUri(uri);

            activity.openUriWithForm(
                    null,
                    response.result.link.screenTitle,
                    ScreenType.HsaContributionDisclaimer,
                    screen.getScreenAsForm(),
                    BaseActivity.NavigationLevel.Other);
            return;
        }
        else if ("DashboardExpensePayEobForm".equals(content)) {
            // The EOB form result opens the linked screen as a generic screen and passes the
            // current screen's fields as its form.
            linkUri = Uri.parse(response.result.link.uri);

            activity.openUriWithForm(
                    linkUri,
                    response.result.link.screenTitle,
                    ScreenType.Generic,
                    screen.getScreenAsForm(),
                    BaseActivity.NavigationLevel.Other);
            return;
        }
        else if ("DashboardExpensePayEobSummary".equals(content) && linkUriExists) {
            uri = Uri.parse(response.result.link.uri);

            if (loginResult.link.uri.contains("/DashboardExpensePayEob/Disclaimer")) {
                AppConfig.getInstance().setDisclaimerUri(uri);

                // Unlike the HSA branch, this one takes the form from the activity rather than
                // from the screen, and it reuses the HSA distribution disclaimer screen type.
                activity.openUriWithForm(
                        null,
                        response.result.link.screenTitle,
                        ScreenType.HsaDistributionDisclaimer,
                        ActivityHelper.getActivityForm(activity),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
            else {
                // Navigate to the requested Uri.
                activity.openUriWithForm(
                        uri,
                        response.result.link.screenTitle,
                        ScreenType.Generic,
                        ActivityHelper.getActivityForm(activity),
                        BaseActivity.NavigationLevel.Other);
                return;
            }
        }
        else if ("HsaDistributionAdvanceAccountAffirmation".equals(content)) {
            uri = Uri.parse(response.result.link.uri);

            // Here the Uri is stored in AppConfig and also passed to the disclaimer screen, while
            // the other disclaimer branches pass null.
            AppConfig.getInstance().setDisclaimerUri(uri);

            activity.openUriWithForm(
                    uri,
                    response.result.link.screenTitle,
                    ScreenType.HsaDistributionDisclaimer,
                    ActivityHelper.getActivityForm(activity),
                    BaseActivity.NavigationLevel.Other);
            return;
        }
        else if ("ElevatePermissionsOptions".equals(content)) {
            // First the returned IdP token is stored, then a fresh token is requested for the
            // login Uri. On failure, an unsuccessful DataResponse is fed into the activity's error
            // handling. On success, LoginFragment is loaded and SuccessFinishHandler stores its
            // access token and finishes the activity.
            IdpTokenManager.getInstance().storeToken(response.result.idpToken);

            SuccessFinishHandler<LoginFragment, A> handler = new SuccessFinishHandler<>(activity);
            String uriString = AppConfig.getInstance().getLoginUri().toString();

            IdpTokenManager.getInstance().requestToken(activity, uriString, (idpTokenInfo, isFailure) -> {
                if (isFailure) {
                    DataResponse<T> idpFailedResponse = new DataResponse<>();
                    idpFailedResponse.setUnsuccessful();
                    activity.handleObjectFromUnsuccessfulRequest(idpFailedResponse);
                }
                else {
                    FragmentNavigator.navigate(uriString, LoginFragment.class, true, handler, idpTokenInfo);
                }
            });

            return;
        }
        else if ("RsaSecurityChallengeOptionsLogin".equals(content)) {
            // This uses the same token sequence as the branch above, after the challenge state is
            // cleared. Its SuccessStartHandler also launches the home screen after finishing.
            SecurityStateManager.getInstance().clearChallengeState();

            IdpTokenManager.getInstance().storeToken(response.result.idpToken);

            SuccessStartHandler<LoginFragment, A> handler = new SuccessStartHandler<>(activity);
            String uriString = AppConfig.getInstance().getLoginUri().toString();

            IdpTokenManager.getInstance().requestToken(activity, uriString, (idpTokenInfo, isFailure) -> {
                if (isFailure) {
                    DataResponse<T> idpFailedResponse = new DataResponse<>();
                    idpFailedResponse.setUnsuccessful();
                    activity.handleObjectFromUnsuccessfulRequest(idpFailedResponse);
                }
                else {
                    FragmentNavigator.navigate(uriString, LoginFragment.class, true, handler, idpTokenInfo);
                }
            });

            return;
        }
        else if ("LoginInformationOptions".equals(content) ||
                 ActivityHelper.isSessionInvalid(activity)) {
            // Cleanup the state.
            SecurityStateManager.getInstance().clearTimeoutState();
            LoginPreferences loginPreferences = LoginPreferences.getInstance(activity);

            loginPreferences.clearTicketKey();

            BaseActivity.redirectToLogin(activity, loginResult.getMessage());
            return;
        }
        else if ("SecurityQuestionsOptions".equals(content)) {
            SecurityStateManager.getInstance().clearSecurityQuestionsState();

            // The toast appears only for a non-empty message, and the activity finishes either
            // way.
            if (loginResult.getMessage() != null && !loginResult.getMessage().isEmpty()) {
                Toast.makeText(activity, loginResult.getMessage(), Toast.LENGTH_LONG).show();
            }

            activity.finishSuccessfully();
            return;
        }
        else if ("IdpFingerprintTokenAgreementForm".equals(content)) {
            // The task receives the activity and the result's IdP fingerprint token.
            // LoginResultDialogCallback shows the outcome when the task reports back.
            FingerprintTokenTasks.FingerprintParams params = new FingerprintTokenTasks.FingerprintParams();

            params.activity = activity;
            params.fingerprintToken = loginResult.idpFingerprintToken;

            FingerprintTokenTasks.FingerprintTask task = new FingerprintTokenTasks.FingerprintTask(params, new LoginResultDialogCallback(loginResult, activity));

            task.execute();

            return;
        }
        else if ("UploadIdvDocuments".equals(content)) {
            // Posting receipt slots needs both the linked resource Uri text and a finalize Uri. If
            // either is null, the result is handled as a plain message and the user goes home.
            if (loginResult.linkedResourceUriAsText == null || (loginResult.getFinalizeUri() == null)) {
                showResultMessage(activity, loginResult);
            }
            else {
                showUploadReceiptsResult(activity, screen, loginResult);
            }

            return;
        }
        else if ("RepaymentOptions".equals(content)) {
            // Repayment follows the contribution pattern: the Uri is stored in AppConfig and the
            // disclaimer is opened with a null Uri.
            AppConfig.getInstance().setRepaymentUri(Uri.parse(response.result.link.uri));

            activity.openUriWithForm(
                    null,
                    response.result.link.screenTitle,
                    ScreenType.RepaymentDisclaimer,
                    screen.getScreenAsForm(),
                    BaseActivity.NavigationLevel.Other);
            return;
        }
        else if ("InvestmentsAutoInvestSettings".equals(content)) {
            // Unlike showResultMessage, this branch returns to start rather than home.
            if (!TextUtils.isEmpty(loginResult.getMessage())) {
                activity.showMessage(loginResult.getMessage());
            }

            activity.goToStart();
            return;
        }
        else if ("AddBankAccountInformationForm".equals(content)) {
            linkUri = Uri.parse(response.result.link.uri);

            activity.openUriWithForm(
                    linkUri,
                    response.result.link.screenTitle,
                    ScreenType.BankInstitutionInformation,
                    screen.getScreenAsForm(),
                    BaseActivity.NavigationLevel.Other);
            return;
        }
        else if ("UpdateBankAccountForm".equals(content)) {
            // A missing link, or a link ending in the bank accounts path, goes back to the bank
            // accounts list. Any other link goes on to the bank institution information screen.
            if (response.result.link == null || response.result.link.uri.endsWith("/BankAccountService/BankAccounts")) {
                // Navigation waits for StartupManager because the bank accounts Uri and title come
                // from its screen settings. The login result toast is shown after the screen is
                // opened.
                ResultCallback callback = (startupManager) -> {
                    activity.openUri(
                            Uri.parse(startupManager.getScreenSettings().bankAccountsUri),
                            startupManager.getScreenSettings().bankAccountsTitle,
                            ScreenType.BankAccounts,
                            BaseActivity.NavigationLevel.Other);
                    activity.showToast(loginResult);
                };

                StartupManager.whenReady(activity, callback, true);
            }
            else {
                linkUri = Uri.parse(response.result.link.uri);

                activity.openUriWithForm(
                        linkUri,
                        response.result.link.screenTitle,
                        ScreenType.BankInstitutionInformation,
                        screen.getScreenAsForm(),
                        BaseActivity.NavigationLevel.Other);
            }

            return;
        }
        else if ("AddBankInstitutionInformationForm".equals(content)) {
            linkUri = Uri.parse(response.result.link.uri);

            // The outgoing form merges the activity's form with this screen's fields through
            // Form.concat.
            activity.openUriWithForm(
                    linkUri,
                    response.result.link.screenTitle,
                    ScreenType.BankInstitutionInformation,
                    Form.concat(ActivityHelper.getActivityForm(activity), screen.getScreenAsForm()),
                    BaseActivity.NavigationLevel.Other);
            return;
        }
        else if ("AddUpdateBankAccountMicroDepositActivationNotice".equals(content)) {
            // The micro-deposit notice always returns to the bank accounts list through
            // StartupManager, the same way as the branch above.
            ResultCallback callback = (startupManager) -> {
                activity.openUri(
                        Uri.parse(startupManager.getScreenSettings().bankAccountsUri),
                        startupManager.getScreenSettings().bankAccountsTitle,
                        ScreenType.BankAccounts,
                        BaseActivity.NavigationLevel.Other);
                activity.showToast(loginResult);
            };

            StartupManager.whenReady(activity, callback, true);
            return;
        }
        else if (loginResult.linkedResourceUriAsText != null &&
                !"RsaSecurityChallengeOptionsTransactionMonitoring".equals(screen.content)) {
            // Any other screen whose result carries linked resource Uri text posts its receipt
            // slots. The transaction-monitoring RSA challenge screen is the exception and
            // continues to the regular flow.
            showUploadReceiptsResult(activity, screen, loginResult);

            return;
        }

        // Regular screen flow processing.
        activity.deleteAndUnreserveManagedFileSlotsForScreen(screen);

        // The rate-the-app transaction is recorded only for content names that ResourceHelper
        // flags, and only after the screen's managed file slots are released.
        if (ResourceHelper.getShouldIndicateSuccessfulTransactionForRateTheApp(content)) {
            RateTheAppHelper.getInstance(activity).indicateSuccessfulTransaction();
        }

        // Handle next screen.
        if (loginResult.hasLinkUri()) {
            // No screen type is passed here, unlike the branches above.
            activity.openUri(
                    Uri.parse(loginResult.link.uri),
                    loginResult.link.screenTitle,
                    null,
                    BaseActivity.NavigationLevel.Other);
        }
        else {
            showResultMessage(activity, loginResult);
        }
    }

    /**
     * Branches on the result's status string, plus two checks on the screen content, and the first
     * match wins. Anything not recognised shows the generic unknown error. Unlike the success
     * path, this method reads response.result, not response.data.
     */
    @Override
    public void handleGetDataIsUnsuccessful(DataResponse<T> response, A activity) {
        ErrorDialogFragment errorDialogFragment;
        Screen screen = activity.getScreen();
        ConsumerLoginResult loginResult = response.result;

        if ("TransactionMonitoringChallenge".equals(loginResult.getStatus())) {
            // A monitoring challenge reopens the challenge link with the form and action Uri of
            // the challenged screen. disablePin is true only when that screen is the login
            // information screen.
            boolean disablePin = "LoginInformationOptions".equals(screen.content);
            String actionUri;
            Form monitoringForm;

            // The micro-deposit notice submits the activity's form, and every other screen submits
            // its own fields.
            if ("AddUpdateBankAccountMicroDepositActivationNotice".equals(screen.content)) {
                monitoringForm = ActivityHelper.getActivityForm(activity);
            }
            else {
                monitoringForm = screen.getScreenAsForm();
            }

            // Bank account details use the remove-link Uri as the action, and every other screen
            // uses its first submit action. requireNonNull throws if the chosen lookup returns
            // null.
            if ("BankAccountDetails".equals(screen.content)) {
                actionUri = Objects.requireNonNull(ResourceQuery.getFirstListItem("BankAccountDetailsRemoveBankAccountLink", screen)).uri;
            }
            else {
                actionUri = Objects.requireNonNull(ResourceHelper.getFirstSubmitAction(screen)).uri;
            }

            activity.openUriWithMonitoring(
                    Uri.parse(loginResult.link.uri),
                    loginResult.link.screenTitle,
                    ScreenType.Generic,
                    monitoringForm,
                    actionUri,
                    disablePin,
                    BaseActivity.NavigationLevel.Other);
        }
        else if ("TransactionMonitoringLogOut".equals(loginResult.getStatus())) {
            // Logout goes through the application context and passes the server message.
            BaseActivity.logout(activity.getApplicationContext(), response.result.getMessage());
        }
        else if ("FormValidationFailed".equals(loginResult.getStatus()) ||
                 "BankAccountActivationFailedTryToInitiateActivationProcessAgain".equals(loginResult.getStatus())) {
            // Failure reasons are attached to the screen first, so the dialog below can prefer the
            // screen's own input error text. For example, a null or empty input error falls back
            // to loginResult's message.
            ResourceHelper.setValidationFailureReasons(screen, loginResult.reasons);

            activity.setScreenEnabled(screen, false);

            activity.resetForm();

            errorDialogFragment = new ErrorDialogFragment();

            String inputErrorMessage = screen.getInputValidationErrorMessage();
            String message = inputErrorMessage != null && !inputErrorMessage.isEmpty()
                    ? inputErrorMessage
                    : loginResult.getMessage();

            errorDialogFragment.setContent(message, false, false);
            activity.showDialogFragment(errorDialogFragment);
        }
        else if ("TwoFactorAuthAnswerStatusAnswerIncorrect".equals(loginResult.getStatus()) ||
                 "TransactionMonitoringBlock".equals(loginResult.getStatus()) ||
                 "RsaSecurityChallengeOptionsTransactionMonitoring".equals(screen.content) ||
                 "RsaSecurityChallengeOptionsLogin".equals(screen.content)) {
            // Wrong 2FA answers, monitoring blocks and both RSA challenge screens share a plain
            // error dialog. Because of the screen checks, any status not matched above on those
            // two screens lands here instead of in the unknown error.
            errorDialogFragment = new ErrorDialogFragment();
            errorDialogFragment.setContent(loginResult.getMessage(), false, false);
            activity.showDialogFragment(errorDialogFragment);

            activity.setScreenEnabled(screen, false);
        }
        else if ("TwoFactorAuthLoginStatusAccountLockedOut".equals(loginResult.getStatus())) {
            errorDialogFragment = new ErrorDialogFragment();
            // Lockout is the only branch that passes true as the second setContent argument.
            errorDialogFragment.setContent(loginResult.getMessage(), true, false);
            activity.showDialogFragment(errorDialogFragment);
        }
        else if ("InvalidToken".equals(loginResult.getStatus())) {
            errorDialogFragment = new ErrorDialogFragment();
            // InvalidToken uses the single-argument setContent, which takes only the message.
            errorDialogFragment.setContent(loginResult.getMessage());
            activity.showDialogFragment(errorDialogFragment);
        }
        else if ("AddUpdateBankAccountVerificationServiceUnavailable".equals(loginResult.getStatus()) ||
                 "AddUpdateBankAccountActivationFailedAttemptsLimitNotReached".equals(loginResult.getStatus())) {
            errorDialogFragment = new ErrorDialogFragment();
            // This dialog is filled from the whole login result rather than from its message
            // alone.
            errorDialogFragment.setContent(loginResult);
            activity.showDialogFragment(errorDialogFragment);

            activity.setScreenEnabled(activity.getScreen(), false);
        }
        else {
            activity.showUnknownError();
        }
    }
}
