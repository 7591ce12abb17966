/*
 * Runs the sign-in screen. The form stays disabled until StartupManager reports the startup data
 * ready; showLogin then themes the views, restores a saved username and enables the button. signIn
 * posts the username, password and device id as a form to the login URI from AppConfig. A failure
 * re-enables the button and shows an error. A success is first kept by storeLoginResult and then
 * handed to handleLoginResult.
 */
package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belsavik.mobilebenefits.appauth.AuthManager;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.preferences.UserSession;
import com.belsavik.mobilebenefits.request.FragmentNavigator;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.google.android.material.button.MaterialButton;

/**
 * The launcher: once the startup data is in, it posts the username and password to the server and
 * hands a successful result to handleLoginResult.
 */
public class LoginActivity extends BaseActivity {
    private EditText usernameEdit;
    private EditText passwordEdit;
    private CheckBox saveUsernameCheckBox;
    private MaterialButton signInButton;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameEdit = findViewById(R.id.edittext_login_username);
        passwordEdit = findViewById(R.id.edittext_login_password);
        saveUsernameCheckBox = findViewById(R.id.checkbox_login_saveusername);
        signInButton = findViewById(R.id.button_login_signin);
        messageView = findViewById(R.id.textview_login_message);
        // Disabled until showLogin runs, so no sign-in can be posted before the startup data is
        // ready.
        signInButton.setEnabled(false);
        StartupManager.whenReady(this, startupManager -> showLogin(), false);
    }

    private void showLogin() {
        setupToolbarWithOptions(getString(R.string.login_title), false, true);
        ThemeColorizer.setViewLoginBackground(findViewById(R.id.layout_login_main));
        ThemeColorizer.setRaisedButtonColors(signInButton);
        ThemeColorizer.setTextErrorColor(messageView);
        LoginPreferences preferences = LoginPreferences.getInstance(this);
        // The username is filled in only if the user chose to keep it; the checkbox then starts
        // checked, so signing in again keeps it saved.
        if (preferences.isSaveUsername()) {
            usernameEdit.setText(preferences.getUsername());
            saveUsernameCheckBox.setChecked(true);
        }
        signInButton.setEnabled(true);
        signInButton.setOnClickListener(v -> signIn());
    }

    private void signIn() {
        // Read once before the post, so the username stored with the result is the one that was
        // sent, even if the field changes while the request runs.
        String username = usernameEdit.getText().toString();
        Uri loginUri = AppConfig.getInstance().getLoginUri();
        Form form = new Form();
        form.addKeyValuePair("Username", username);
        form.addKeyValuePair("Password", passwordEdit.getText().toString());
        form.addKeyValuePair("DeviceUuid", LoginPreferences.getInstance(this).getDeviceUuid());
        // Disabled while the request runs so it cannot be posted twice; the callback enables it
        // again on either outcome. The old error message is hidden at the same time.
        signInButton.setEnabled(false);
        messageView.setVisibility(View.GONE);
        FragmentNavigator.post(loginUri.toString(), form.toByteArray(), ConsumerLoginResult.class, false, response -> {
            signInButton.setEnabled(true);
            if (!response.isSuccessful()) {
                // The server's message for the failure is shown; if it has none, the generic error
                // text is shown.
                String message = response.result.getMessage();
                messageView.setText(message != null ? message : getString(R.string.all_genericerrormessage));
                messageView.setVisibility(View.VISIBLE);
                return;
            }
            // Stored before handleLoginResult is called, so the ticket, token and session fields
            // are already kept when it runs.
            storeLoginResult(response.result, username);
            handleLoginResult(response.result, null);
        });
    }

    /**
     * Keeps what a new session needs; the post-login settings are loaded again for it.
     */
    private void storeLoginResult(ConsumerLoginResult result, String username) {
        LoginPreferences preferences = LoginPreferences.getInstance(this);
        // The ticket is kept as its bytes in the platform default charset.
        preferences.setTicketKey(result.ticket.getBytes());
        preferences.setPostLoginStartupBundleUri(result.postLoginScreenUri);
        // The checkbox state at the moment of sign-in decides whether the username stays saved.
        preferences.setSaveUsername(saveUsernameCheckBox.isChecked(), username);
        preferences.setExternalTimeoutElapsed(false);
        IdpTokenManager.getInstance().storeToken(this, result.idpToken);
        UserSession.getInstance().setConsumerFullName(result.consumerFullName);
        UserSession.getInstance().setLastLoginDisplayMessage(result.lastLoginDisplayMessage);
        // IdpTokenManager always gets the IdP token. AuthManager gets it too only when
        // USE_APP_AUTH is on.
        if (AppConfig.getInstance().isEnabled(AppConfig.USE_APP_AUTH))
            AuthManager.getInstance(this).store(result.idpToken);
        StartupManager.reset();
    }
}
