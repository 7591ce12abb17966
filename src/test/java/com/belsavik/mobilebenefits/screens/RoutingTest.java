/*
 * Tests how ScreenDataHandler and FragmentScreenDataHandler react to the answer to a form post,
 * using tables where each row names a screen content, a crafted DataResponse and the expected
 * outcome. For each row, show builds a fresh ScreenActivity opened with an "Opened=1" form and
 * gives it an Amount input of 5, a remove link and a Submit action. The handler then receives the
 * response. outcome reduces what happened (started intent, dialog, toast, disabled button,
 * validation error, rate-the-app count, finishing) to one string. The activity test also decrypts
 * the fingerprint token its routing stored, using the key store's private key.
 */
package com.belsavik.mobilebenefits.screens;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.fragment.ScreenBaseFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.ActivityHelper;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.preferences.ScreenTypeMapper;
import com.belsavik.mobilebenefits.preferences.fingerprint.FingerprintTokenTasks;
import com.belsavik.mobilebenefits.request.BaseScreenHandler;
import com.belsavik.mobilebenefits.request.DataResponse;
import com.belsavik.mobilebenefits.screenhandlers.FragmentScreenDataHandler;
import com.belsavik.mobilebenefits.screenhandlers.ScreenDataHandler;
import com.belsavik.mobilebenefits.stub.AndroidKeyStoreStandIn;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Input;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Link;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyStore;
import java.security.Security;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every branch of the two result handlers: the answer to a post of a screen with a given content
 * and what the user sees next. ScreenDataHandler routes the posts of the activity,
 * FragmentScreenDataHandler those of its fragment.
 */
public class RoutingTest extends ScreenTestBase {

    @Test
    public void activityPostsAreRoutedByContentAndStatus() throws Exception {
        // Registered before any row because the IdpFingerprintTokenAgreementForm row stores its
        // token through the "AndroidKeyStore" key store, which the decrypt check below also opens.
        Security.addProvider(new AndroidKeyStoreStandIn());
        openHome();
        // Columns are content, response, expected outcome. In the expected text, "/" stands for
        // the server base and "kept" means the address came from AppConfig, not the intent. The
        // form follows the address: "Opened=1" is the form the screen was opened with, "Amount=5"
        // the screen's own input.
        Object[][] rows = {
                {"MobileAgreementOptions", ok(null, null), "finish"},
                {"HsaDistributionOptions", ok("/screens/HsaDistributionDisclaimer", null), "open HsaDistributionDisclaimer kept /screens/HsaDistributionDisclaimer Amount=5"},
                {"HsaDistributionOptions", ok("/screens/summary", null), "open Generic /screens/summary Amount=5"},
                {"HsaContributionOptions", ok("/screens/contribution", null), "open HsaContributionDisclaimer kept /screens/contribution Amount=5"},
                {"DashboardExpensePayEobForm", ok("/screens/eob", null), "open Generic /screens/eob Amount=5"},
                {"DashboardExpensePayEobSummary", ok("/DashboardExpensePayEob/Disclaimer", null), "open HsaDistributionDisclaimer kept /DashboardExpensePayEob/Disclaimer Opened=1"},
                {"DashboardExpensePayEobSummary", ok("/screens/summary", null), "open Generic /screens/summary Opened=1"},
                {"HsaDistributionAdvanceAccountAffirmation", ok("/screens/affirmation", null), "open HsaDistributionDisclaimer /screens/affirmation Opened=1"},
                {"ElevatePermissionsOptions", ok(null, null), "finish"},
                {"RsaSecurityChallengeOptionsLogin", ok(null, null), "open null /screens/home; finish"},
                {"SecurityQuestionsOptions", ok(null, "Saved"), "toast Saved; finish"},
                {"IdpFingerprintTokenAgreementForm", ok(null, "Fingerprint sign-in is on"), "dialog Success: Fingerprint sign-in is on"},
                {"UploadIdvDocuments", ok(null, "Nothing to upload"), "open null /screens/home; toast Nothing to upload"},
                {"UploadIdvDocuments", withFiles(ok(null, "Uploaded")), "toast Uploaded; finish"},
                {"RepaymentOptions", ok("/screens/repayment", null), "open RepaymentDisclaimer kept /screens/repayment Amount=5"},
                {"InvestmentsAutoInvestSettings", ok(null, "Saved"), "open null /screens/home; toast Saved"},
                {"AddBankAccountInformationForm", ok("/screens/institution", null), "open BankInstitutionInformation /screens/institution Amount=5"},
                {"UpdateBankAccountForm", ok(null, "Updated"), "open BankAccounts /screens/bankaccounts; toast Updated"},
                {"UpdateBankAccountForm", ok("/screens/institution", null), "open BankInstitutionInformation /screens/institution Amount=5"},
                {"AddBankInstitutionInformationForm", ok("/screens/institution", null), "open BankInstitutionInformation /screens/institution Opened=1&Amount=5"},
                {"AddUpdateBankAccountMicroDepositActivationNotice", ok(null, "Activated"), "open BankAccounts /screens/bankaccounts; toast Activated"},
                {"Generic", ok("/screens/summary", "Done"), "open null /screens/summary"},
                {"HsaContributionDisclaimer", withFiles(ok(null, "Contributed")), "toast Contributed; rated; finish"},
                {"RsaSecurityChallengeOptionsTransactionMonitoring", ok("/screens/summary", null), "open null /screens/summary"},
                {"LoginInformationOptions", ok(null, "Sign in again"), "open LoginActivity null; toast Sign in again"},
                {"BankAccountDetails", failed("TransactionMonitoringChallenge", "/screens/challenge", null), "open Generic /screens/challenge Amount=5 monitored by /remove"},
                {"AddUpdateBankAccountMicroDepositActivationNotice", failed("TransactionMonitoringChallenge", "/screens/challenge", null), "open Generic /screens/challenge Opened=1 monitored by /forms/distribution"},
                {"Generic", failed("TransactionMonitoringLogOut", null, null), "open LoginActivity null; toast TransactionMonitoringLogOut"},
                {"Generic", failed("FormValidationFailed", null, Map.of("Amount", "Too much")), "dialog Too much; error Too much"},
                {"Generic", failed("TwoFactorAuthAnswerStatusAnswerIncorrect", null, null), "dialog TwoFactorAuthAnswerStatusAnswerIncorrect; disabled"},
                {"Generic", failed("TransactionMonitoringBlock", null, null), "dialog TransactionMonitoringBlock; disabled"},
                {"RsaSecurityChallengeOptionsLogin", failed("Other", null, null), "dialog Other; disabled"},
                {"Generic", failed("TwoFactorAuthLoginStatusAccountLockedOut", null, null), "dialog TwoFactorAuthLoginStatusAccountLockedOut (logout)"},
                {"Generic", failed("InvalidToken", null, null), "dialog InvalidToken"},
                {"Generic", failed("AddUpdateBankAccountVerificationServiceUnavailable", null, null), "dialog AddUpdateBankAccountVerificationServiceUnavailable; disabled"},
                {"Generic", failed("Other", null, null), "dialog null"},
        };
        // A new handler wraps each row's own activity.
        check(rows, activity -> new ScreenDataHandler<>(activity));

        // Only the key store's private key reads the fingerprint token back.
        LoginPreferences.FingerprintTokens tokens = LoginPreferences.getInstance(RuntimeEnvironment.getApplication()).getFingerprintTokens();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        // SHA-256 digest with SHA-1 for MGF1; these must match the parameters used to wrap the
        // key, or doFinal fails.
        rsa.init(Cipher.DECRYPT_MODE, keyStore.getKey(FingerprintTokenTasks.KEY_ALIAS, null),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(tokens.aesKeyEncryptedKey), "AES"), new IvParameterSpec(tokens.aesIvKey));
        // The plain text equals the idpFingerprintToken value that ok puts in each successful
        // response.
        assertEquals("fingerprint", new String(aes.doFinal(tokens.encryptedKey)));
    }

    @Test
    public void fragmentPostsAreRoutedByContentAndStatus() {
        // Needed for the same reason as in the activity test: the fingerprint row stores through
        // the "AndroidKeyStore" key store.
        Security.addProvider(new AndroidKeyStoreStandIn());
        openHome();
        // The rows differ from the activity table in several places. ElevatePermissionsOptions
        // shows a dialog instead of finishing, and a Generic success with a message toasts and
        // finishes. Each Investments form routes to its own disclaimer, a wrong two-factor answer
        // does not disable the screen, and an empty DataResponse still sends
        // LoginInformationOptions to sign-in.
        Object[][] rows = {
                {"MobileAgreementOptions", ok(null, null), "finish"},
                {"ElevatePermissionsOptions", ok(null, null), "dialog null"},
                {"HsaDistributionOptions", ok("/screens/HsaDistributionDisclaimer", null), "open HsaDistributionDisclaimer kept /screens/HsaDistributionDisclaimer Amount=5"},
                {"HsaDistributionOptions", ok("/screens/summary", null), "open Generic /screens/summary Amount=5"},
                {"DashboardExpensePayEobForm", ok("/screens/eob", null), "open Generic /screens/eob Amount=5"},
                {"HsaContributionOptions", ok("/screens/contribution", null), "open HsaContributionDisclaimer kept /screens/contribution Amount=5"},
                {"DashboardExpensePayEobSummary", ok("/DashboardExpensePayEob/Disclaimer", null), "open HsaDistributionDisclaimer kept /DashboardExpensePayEob/Disclaimer Opened=1"},
                {"DashboardExpensePayEobSummary", ok("/screens/summary", null), "open Generic /screens/summary Opened=1"},
                {"HsaDistributionAdvanceAccountAffirmation", ok("/screens/affirmation", null), "open HsaDistributionDisclaimer kept /screens/affirmation Opened=1"},
                {"IdpFingerprintTokenAgreementForm", ok(null, "Fingerprint sign-in is on"), "dialog Success: Fingerprint sign-in is on"},
                {"InvestmentsRealignForm", ok("/Realign/Disclaimer", null), "open InvestmentsRealignDisclaimer /Realign/Disclaimer Amount=5"},
                {"InvestmentsRealignAndUpdateForm", ok("/RealignAndUpdate/Disclaimer", null), "open InvestmentsRealignAndUpdateDisclaimer /RealignAndUpdate/Disclaimer Amount=5"},
                {"InvestmentsTransferDollarToDollarForm", ok("/DollarToDollar/Disclaimer", null), "open InvestmentsTransferDollarToDollarDisclaimer /DollarToDollar/Disclaimer Amount=5"},
                {"InvestmentsTransferDollarToPercentForm", ok("/DollarToPercent/Disclaimer", null), "open InvestmentsTransferDollarToPercentDisclaimer /DollarToPercent/Disclaimer Amount=5"},
                {"InvestmentsTransferPercentToPercentForm", ok("/PercentToPercent/Disclaimer", null), "open InvestmentsTransferPercentToPercentDisclaimer /PercentToPercent/Disclaimer Amount=5"},
                {"InvestmentsOneTimeTransferSellCurrentElectionsForm", ok("/SellCurrent/Disclaimer", null), "open InvestmentsOneTimeTransferSellCurrentElectionsDisclaimer /SellCurrent/Disclaimer Amount=5"},
                {"InvestmentsOneTimeTransferBuyCurrentElectionsForm", ok("/BuyCurrent/Disclaimer", null), "open InvestmentsOneTimeTransferBuyCurrentElectionsDisclaimer /BuyCurrent/Disclaimer Amount=5"},
                {"InvestmentsOneTimeTransferSellCustomForm", ok("/SellCustom/Disclaimer", null), "open InvestmentsOneTimeTransferSellCustomDisclaimer /SellCustom/Disclaimer Amount=5"},
                {"InvestmentsOneTimeTransferBuyCustomForm", ok("/BuyCustom/Disclaimer", null), "open InvestmentsOneTimeTransferBuyCustomDisclaimer /BuyCustom/Disclaimer Amount=5"},
                {"InvestmentsRealignForm", ok("/screens/summary", null), "open Generic /screens/summary Amount=5"},
                {"Generic", ok(null, "Done"), "toast Done; finish"},
                {"Generic", ok("/screens/summary", "Done"), "open null /screens/summary; toast Done; finish"},
                {"LoginInformationOptions", ok(null, "Sign in again"), "open LoginActivity null; toast Sign in again"},
                {"LoginInformationOptions", new DataResponse<ConsumerLoginResult>(), "open LoginActivity null"},
                {"IdpFingerprintTokenAgreementForm", new DataResponse<ConsumerLoginResult>(), "dialog null"},
                {"Generic", failed("FormValidationFailed", null, Map.of("Amount", "Too much")), "dialog Too much; error Too much"},
                {"Generic", failed("TwoFactorAuthAnswerStatusAnswerIncorrect", null, null), "dialog TwoFactorAuthAnswerStatusAnswerIncorrect"},
                {"Generic", failed("TwoFactorAuthLoginStatusAccountLockedOut", null, null), "dialog TwoFactorAuthLoginStatusAccountLockedOut (logout)"},
                {"Generic", failed("InvalidToken", null, null), "dialog InvalidToken"},
                {"Generic", failed("Other", null, null), "dialog null"},
        };
        // The handler is built on each activity's fragment, so routing goes through the fragment
        // rather than the activity.
        check(rows, activity -> new FragmentScreenDataHandler<>((ScreenBaseFragment) fragment(activity)));
    }

    private void check(Object[][] rows, Function<ScreenActivity, BaseScreenHandler<ConsumerLoginResult, ?>> handlerOf) {
        List<String> expected = new ArrayList<>();
        List<String> actual = new ArrayList<>();
        for (Object[] row : rows) {
            ScreenActivity activity = show((String) row[0]);
            // Clears the previous row's toast so the latest toast belongs to this row.
            ShadowToast.reset();
            handlerOf.apply(activity).onResponse((DataResponse<ConsumerLoginResult>) row[1]);
            // Waits using a peek, so the started intent is still there when outcome records it.
            waitFor(() -> !outcome(activity, false).isEmpty());
            // Each line starts with the content so a mismatch shows which screen it came from.
            expected.add(row[0] + " " + row[2]);
            actual.add(row[0] + " " + outcome(activity, true));
        }
        // One joined comparison reports every mismatched row in a single failure.
        assertEquals(String.join("\n", expected), String.join("\n", actual));
    }

    private ScreenActivity show(String content) {
        Form opened = new Form();
        opened.addKeyValuePair("Opened", "1");
        // This "Opened=1" form is what routes that carry the opening form forward pass on.
        Intent intent = ActivityHelper.createScreenIntent(RuntimeEnvironment.getApplication(), null, null, ScreenActivity.class, opened, 1);
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class, intent).setup().get();
        // Waits for the activity's own screen before showScreen replaces it with the test screen.
        waitFor(() -> activity.getScreen() != null);
        Screen screen = new Screen();
        screen.content = content;
        ScreenList list = new ScreenList();
        // The value 5 becomes "Amount=5" in routes that post the screen's input; "/remove" is the
        // monitoring address the BankAccountDetails challenge row expects.
        list.listItems = new ArrayList<>(List.of(item("Amount", null, "5"), item("BankAccountDetailsRemoveBankAccountLink", "/remove", null)));
        screen.lists = new ArrayList<>(List.of(list));
        // The Submit address is the monitoring address the activation-notice challenge row
        // expects, and its button is where outcome looks for "disabled".
        screen.actions = new ArrayList<>(List.of(item("Submit", server.getBaseUri() + "forms/distribution", null)));
        activity.showScreen(screen, false);
        // Called for its effect, so the fragment is in place before any handler uses it.
        fragment(activity);
        return activity;
    }

    private static ListItem item(String name, String uri, String value) {
        // Content and the single line both carry the name; a Text input is added only when a value
        // is given.
        ListItem item = new ListItem();
        item.content = name;
        item.uri = uri;
        Line line = new Line();
        line.name = name;
        item.lines = new ArrayList<>(List.of(line));
        if (value != null) {
            item.input = new Input();
            item.input.name = name;
            item.input.type = "Text";
            item.input.value = value;
        }
        return item;
    }

    private DataResponse<ConsumerLoginResult> ok(String linkUri, String message) {
        DataResponse<ConsumerLoginResult> response = new DataResponse<>();
        // The result doubles as data. The link address swaps the leading "/" for the server base,
        // so "/screens/summary" becomes base + "screens/summary", which outcome maps back to
        // "/screens/summary".
        response.data = response.result = new ConsumerLoginResult();
        response.result.status = "Success";
        response.result.message = message;
        // Both tokens are filled so the IdP and fingerprint routes have values to store.
        response.result.idpToken = "token";
        response.result.idpFingerprintToken = "fingerprint";
        if (linkUri != null) {
            response.result.link = new Link();
            response.result.link.uri = server.getBaseUri() + linkUri.substring(1);
            response.result.link.screenTitle = "Next";
        }
        return response;
    }

    private DataResponse<ConsumerLoginResult> withFiles(DataResponse<ConsumerLoginResult> response) {
        // With these addresses, UploadIdvDocuments and HsaContributionDisclaimer take their file
        // route; for example, UploadIdvDocuments toasts and finishes instead of opening home.
        response.result.linkedResourceUriAsText = server.getBaseUri() + "uploads/1";
        response.result.finalizeUri = server.getBaseUri() + "forms/claimfinalize/1";
        return response;
    }

    private DataResponse<ConsumerLoginResult> failed(String status, String linkUri, Map<String, String> reasons) {
        // Starts from ok, so the link is set and the message equals the status. Data is then
        // dropped and the response marked unsuccessful.
        DataResponse<ConsumerLoginResult> response = ok(linkUri, status);
        response.data = null;
        response.result.status = status;
        response.result.reasons = reasons;
        response.setUnsuccessful();
        return response;
    }

    /**
     * What the user sees after the answer: the screen opened (its activity, type, address or the
     * one AppConfig keeps, and form), a dialog, a toast, the screen disabled or finished.
     */
    private String outcome(ScreenActivity activity, boolean take) {
        List<String> parts = new ArrayList<>();
        // With take false the intent is only peeked, so the waiting loop doesn't consume it; with
        // take true it is removed, so the next row starts clean.
        Intent next = take ? shadowOf(activity).getNextStartedActivity() : shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            String type = next.getStringExtra("extras:viewType");
            String uri = next.getStringExtra("extras:uri");
            // When the intent has a view type but no address, the address AppConfig keeps for that
            // type is shown with a "kept" prefix.
            if (uri == null && type != null && AppConfig.getInstance().getScreenUri(ScreenTypeMapper.fromName(type)) != null)
                uri = "kept " + AppConfig.getInstance().getScreenUri(ScreenTypeMapper.fromName(type));
            // The form bytes read as key=value pairs joined by "&", as in "Opened=1&Amount=5".
            Form form = (Form) next.getSerializableExtra("extras:form");
            String monitoring = next.getStringExtra("extras:transactionMonitoringUrl");
            // Strips the package; for ScreenActivity the view type is reported in place of the
            // class.
            String target = next.getComponent().getShortClassName().replaceAll(".*\\.", "");
            parts.add("open " + ("ScreenActivity".equals(target) ? type : target) + " " + uri
                    + (form == null ? "" : " " + new String(form.toByteArray())) + (monitoring == null ? "" : " monitored by " + monitoring));
        }
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        if (dialog != null)
            parts.add("dialog " + (dialog.getArguments().getString("title") == null ? "" : dialog.getArguments().getString("title") + ": ")
                    + dialog.getArguments().getString("message")
                    + (dialog.getArguments().getBoolean("logoutOnOk") ? " (logout)" : ""));
        if (ShadowToast.getLatestToast() != null)
            parts.add("toast " + ShadowToast.getTextOfLatestToast());
        // View checks and the rate-the-app check run only when take is true, so the waiting loop
        // ends on a visible result, not on these states.
        if (take && activity.findViewById(R.id.listview_screenlist) != null && !row(activity, "Submit").findViewById(R.id.button_screenlistitem_action).isEnabled())
            parts.add("disabled");
        if (take && item(activity, "Amount").hasInputValidationError())
            parts.add("error " + item(activity, "Amount").validationErrorMessage);
        SharedPreferences rateTheApp = activity.getSharedPreferences("RateTheApp", 0);
        // The count is cleared in the same condition, so "rated" is reported once and later rows
        // start from zero; it appears only if the commit succeeds.
        if (take && rateTheApp.getInt("SuccessfulTransactionCount", 0) > 0 && rateTheApp.edit().clear().commit())
            parts.add("rated");
        if (activity.isFinishing())
            parts.add("finish");
        // Replacing the server base with "/" keeps the expected strings independent of the
        // server's port.
        return String.join("; ", parts).replace(server.getBaseUri(), "/");
    }
}
