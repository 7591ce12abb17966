/*
 * Builds the profile screen. Each button is shown only when its backing value is present and is
 * set to GONE otherwise. UserSession, AppConfig, FingerprintAuthHelper and AnalyticsManager are
 * read directly in onCreateView. The bank-accounts and log-out buttons are decided inside
 * StartupManager.whenReady callbacks. Most click handlers cast the activity stored in onAttach to
 * ScreenActivity and call openUri with a URI, a title, an optional ScreenType and the Other
 * navigation level. The fingerprint button either disables fingerprint login and logs out, or
 * opens a fingerprint prompt, depending on whether fingerprint tokens are stored.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.dialog.FingerprintPromptFragment;
import com.belsavik.mobilebenefits.helper.ExternalLinkHelper;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.preferences.UserSession;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.manager.fingerprint.FingerprintAuthHelper;
import com.belsavik.mobilebenefits.preferences.AnalyticsManager;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.screenhandlers.CipherUriOpener;
import com.belsavik.mobilebenefits.pfa.R;

public class ProfileFragment extends BaseFragment {

    /**
     * Saved in onAttach and used by the click lambdas; the casts require it to be a
     * ScreenActivity.
     */
    private Activity _activity;

    @Override
    public String getAnalyticsScreenName() {
        return "Profile";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View resultView = inflater.inflate(R.layout.fragment_profile, container, false);

        TextView nameView = resultView.findViewById(R.id.textview_profile_consumerfullname);
        // A null or empty name hides the view, so no blank line is left in the layout.
        if (TextUtils.isEmpty(UserSession.getInstance().getConsumerFullName())) {
            nameView.setVisibility(View.GONE);
        } else {
            ThemeColorizer.setTextPrimaryColor(nameView);
            nameView.setText(UserSession.getInstance().getConsumerFullName());
        }
        TextView lastLoginMessageView = resultView.findViewById(R.id.textview_profile_lastlogindisplaymessage);
        if (TextUtils.isEmpty(UserSession.getInstance().getLastLoginDisplayMessage())) {
            lastLoginMessageView.setVisibility(View.GONE);
        } else {
            ThemeColorizer.setTextPrimaryColor(lastLoginMessageView);
            lastLoginMessageView.setText(UserSession.getInstance().getLastLoginDisplayMessage());
        }

        MaterialButton changeUserPassButton = (MaterialButton) resultView.findViewById(R.id.button_profile_changeuserpass);
        // A null URI hides the button; the click handler reads the getter again when tapped rather
        // than capturing the value now.
        if (AppConfig.getInstance().getChangeUserPassUri() == null) {
            changeUserPassButton.setVisibility(View.GONE);
        } else {
            ThemeColorizer.setRaisedButtonColors(changeUserPassButton);
            changeUserPassButton.setOnClickListener(
                    v -> ((ScreenActivity) _activity).openUri(
                            AppConfig.getInstance().getChangeUserPassUri(),
                            getString(R.string.all_changeuserpasstitle),
                            null,
                            BaseActivity.NavigationLevel.Other)
            );
        }

        MaterialButton bankAccounts = (MaterialButton) resultView.findViewById(R.id.button_profile_bankaccount);
        // All three checks must pass: for example, a loaded screen with a title but a null
        // bankAccountsUri hides the button. Both branches set visibility explicitly, so the result
        // depends only on the startup data.
        StartupManager.whenReady(getContext(), (manager) -> {
            if (!manager.isScreenLoaded() || manager.getScreenSettings().bankAccountsTitle == null || manager.getScreenSettings().bankAccountsUri == null) {
                bankAccounts.setVisibility(View.GONE);
                return;
            }

            bankAccounts.setVisibility(View.VISIBLE);
            bankAccounts.setText(manager.getScreenSettings().bankAccountsTitle);
            // The URI string is parsed each time the button is tapped, from the same manager
            // settings checked above.
            bankAccounts.setOnClickListener(
                    v -> ((ScreenActivity) _activity).openUri(
                            Uri.parse(manager.getScreenSettings().bankAccountsUri),
                            manager.getScreenSettings().bankAccountsTitle,
                            ScreenType.BankAccounts,
                            BaseActivity.NavigationLevel.Other)
            );

            ThemeColorizer.setRaisedButtonColors(bankAccounts);
        }, true);

        MaterialButton debitCards = (MaterialButton) resultView.findViewById(R.id.button_profile_debitcard);
        // Only the presence of the debit-cards URI decides whether the button is shown.
        if (AppConfig.getInstance().getDebitCardsUri() == null) {
            debitCards.setVisibility(View.GONE);
        } else {
            ThemeColorizer.setRaisedButtonColors(debitCards);
            debitCards.setOnClickListener(
                    v -> ((ScreenActivity) _activity).openUri(
                            null,
                            getString(R.string.all_debitcardstitle),
                            ScreenType.DebitCardList,
                            BaseActivity.NavigationLevel.Other)
            );
        }

        MaterialButton documents = (MaterialButton) resultView.findViewById(R.id.button_profile_documents);
        if (AppConfig.getInstance().getDocumentsUri() == null) {
            documents.setVisibility(View.GONE);
        } else {
            ThemeColorizer.setRaisedButtonColors(documents);
            documents.setOnClickListener(
                    v -> ((ScreenActivity) _activity).openUri(
                            AppConfig.getInstance().getDocumentsUri(),
                            getString(R.string.all_documentstitle),
                            null,
                            BaseActivity.NavigationLevel.Other)
            );
        }

        MaterialButton contactUs = (MaterialButton) resultView.findViewById(R.id.button_profile_contactus);
        if (AppConfig.getInstance().getContactUsUri() == null) {
            contactUs.setVisibility(View.GONE);
        } else {
            ThemeColorizer.setRaisedButtonColors(contactUs);
            contactUs.setOnClickListener(
                    v -> ((ScreenActivity) _activity).openUri(
                            AppConfig.getInstance().getContactUsUri(),
                            getString(R.string.all_contactustitle),
                            ScreenType.ContactUs,
                            BaseActivity.NavigationLevel.Other)
            );
        }

        MaterialButton switchFingerprintButton = (MaterialButton) resultView.findViewById(R.id.button_profile_switchfingerprintlogin);
        // Hidden when fingerprint authentication is not available for this context.
        if (!FingerprintAuthHelper.getInstance().isFingerprintAvailable(getContext())) {
            switchFingerprintButton.setVisibility(View.GONE);
        } else {
            ThemeColorizer.setRaisedButtonColors(switchFingerprintButton);
            // The label reflects the stored tokens at the moment the view is built.
            switchFingerprintButton.setText(LoginPreferences.getInstance(getContext()).hasFingerprintTokens() ? R.string.settings_disablefingerprint : R.string.settings_enablefingerprint);
            switchFingerprintButton.setOnClickListener(v -> {
                // Tokens are checked again at tap time, so the action follows the current stored
                // state rather than the label.
                if (LoginPreferences.getInstance(getContext()).hasFingerprintTokens()) {
                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext());
                    dialogBuilder.setTitle(R.string.settings_disablefingerprint);
                    dialogBuilder.setMessage(R.string.settings_disablefingerprintconfirmationmessage);
                    dialogBuilder.setCancelable(true);

                    dialogBuilder.setNegativeButton(v.getContext().getString(R.string.all_dialogno), (dialog, id) -> { });
                    // Yes disables fingerprint login and then logs out with the default message;
                    // No closes the dialog with no further action; tapping outside also cancels.
                    dialogBuilder.setPositiveButton(v.getContext().getString(R.string.all_dialogyes), (dialog, id) -> {
                        FingerprintAuthHelper.getInstance().disableFingerprintLogin(getContext());
                        BaseActivity.logout(getContext(), getString(R.string.all_logoutmessage_default));
                    });
                    dialogBuilder.create().show();
                } else {
                    final FragmentActivity activity = getActivity();
                    // The prompt opens only when the host is a BaseActivity; otherwise the tap
                    // does nothing. CipherUriOpener, built around that activity, receives the
                    // prompt's callback.
                    if (activity instanceof BaseActivity) {
                        final BaseActivity baseActivity = (BaseActivity) activity;
                        final FingerprintPromptFragment fragment = new FingerprintPromptFragment();
                        fragment.setCallback(new CipherUriOpener(baseActivity));
                        baseActivity.showDialogFragment(fragment);
                    }
                }
            });
        }

        MaterialButton analyticsPrivacyButton = (MaterialButton) resultView.findViewById(R.id.button_profile_analyticsprivacy);
        // Shown only when the analytics privacy policy is enabled; the title string is read
        // through the application context.
        if (AnalyticsManager.getInstance().isPrivacyPolicyEnabled()) {
            ThemeColorizer.setRaisedButtonColors(analyticsPrivacyButton);
            analyticsPrivacyButton.setText(R.string.all_analyticsprivacytitle);
            analyticsPrivacyButton.setOnClickListener(
                    v -> ((ScreenActivity) _activity).openUri(
                            AnalyticsManager.getInstance().getPrivacyPolicyUri(),
                            _activity.getApplicationContext().getString(R.string.all_analyticsprivacytitle),
                            null,
                            BaseActivity.NavigationLevel.Other)
            );
        } else {
            analyticsPrivacyButton.setVisibility(View.GONE);
        }

        // The log-out button is decided later, in a startup callback, instead of here.
        checkLogOutButtonAsync(resultView);

        return resultView;
    }

    // Shows the log-out button once startup data says logging out is available
    private void checkLogOutButtonAsync(final View rootView) {
        // The button is looked up from the root view inside the callback and shown only when
        // ExternalLinkHelper.isLinkFullyConfigured accepts the manager; otherwise it is set to
        // GONE.
        StartupManager.whenReady(getContext(), manager -> {
            MaterialButton signOutButton = rootView.findViewById(R.id.button_profile_logout);
            if (ExternalLinkHelper.isLinkFullyConfigured(manager)) {
                signOutButton.setText(R.string.profile_logout);
                // Uses the same default logout message as the fingerprint-disable path.
                signOutButton.setOnClickListener(v -> BaseActivity.logout(getContext(), getString(R.string.all_logoutmessage_default)));
                signOutButton.setVisibility(View.VISIBLE);
                ThemeColorizer.setRaisedButtonColors(signOutButton);
            } else {
                signOutButton.setVisibility(View.GONE);
            }
        }, false);
    }
}
