/*
 * Shared base for the app's activities. It logs each lifecycle step, applies the orientation and
 * screenshot policy on creation, and routes Up presses through the parent intent, the
 * BackNavigable hooks or finish. Screen launches pass from openResource, openListItem and the
 * openUri variants into startUriActivity, which builds a screen intent carrying the current
 * bottom-navigation selection and starts it for a result. logout tears down analytics, session,
 * caches and tokens before opening LoginActivity, while redirectToLogin only ends analytics and
 * opens it. Dialogs share one fragment tag, so showing a new one first removes the old one.
 */
package com.belsavik.mobilebenefits.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.belsavik.mobilebenefits.AppLog;
import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.appauth.AuthManager;
import com.belsavik.mobilebenefits.appauth.AuthSession;
import com.belsavik.mobilebenefits.dialog.ConfirmDialogFragment;
import com.belsavik.mobilebenefits.dialog.ErrorDialogFragment;
import com.belsavik.mobilebenefits.fragment.HsaInvestmentsFragment;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.preferences.ActivityHelper;
import com.belsavik.mobilebenefits.preferences.AlarmScheduler;
import com.belsavik.mobilebenefits.preferences.AnalyticsManager;
import com.belsavik.mobilebenefits.preferences.AppConfig;
import com.belsavik.mobilebenefits.util.FileUtils;
import com.belsavik.mobilebenefits.preferences.IdpTokenManager;
import com.belsavik.mobilebenefits.preferences.LoginPreferences;
import com.belsavik.mobilebenefits.preferences.ScreenTypeMapper;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.request.FragmentNavigator;
import com.belsavik.mobilebenefits.task.LogoutTask;
import com.belsavik.mobilebenefits.helper.ExternalLinkHelper;
import com.belsavik.mobilebenefits.util.StorageCleaner;
import com.belsavik.mobilebenefits.helper.ThemeColorizer;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Link;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ExternalLinkBundle;

import java.util.HashMap;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Passed along by callers of the open methods; the bottom-navigation listener passes TopLevel
     * for its own destinations.
     */
    public enum NavigationLevel {
        Other,
        TopLevel
    }

    /**
     * Implemented by activities that keep their own internal history. onOptionsItemSelected calls
     * canGoBack before goBack, so the Up button steps back inside the activity instead of
     * finishing it.
     */
    public interface BackNavigable {
        boolean canGoBack();
        void goBack();
    }

    /**
     * The cast only holds when the manifest declares MobileBenefits as the application class.
     */
    MobileBenefits getMobileBenefitsApp() {
        return (MobileBenefits) getApplication();
    }

    /**
     * Each alarm wrapper below ends here. It logs the action, the scope and the caller's source
     * and event, then hands the request to the AlarmScheduler singleton, passing the Application
     * object rather than the activity.
     */
    private void scheduleAlarm(final String logSource, final String logEvent, final AlarmScheduler.AlarmAction action, final AlarmScheduler.AlarmScope scope) {
        AppLog.logFormat("Timeout", "%s %s Alarm; %s.%s", action, scope, logSource, logEvent);
        AlarmScheduler.getInstance(this).schedule(action, scope, getApplication());
    }

    void scheduleInternalAlarm(String logSource, String logEvent, AlarmScheduler.AlarmAction action) {
        scheduleAlarm(logSource, logEvent, action, AlarmScheduler.AlarmScope.Internal);
    }

    private void scheduleExternalAlarm(String logSource, String logEvent, AlarmScheduler.AlarmAction action) {
        scheduleAlarm(logSource, logEvent, action, AlarmScheduler.AlarmScope.External);
    }

    /**
     * These four wrappers pair Set or Cancel with the Internal or External scope.
     * BaseLoadingActivity uses them to trade the internal alarm for the external one on pause, and
     * back again on resume.
     */
    void setInternalAlarm(String logSource, String logEvent) {
        scheduleInternalAlarm(logSource, logEvent, AlarmScheduler.AlarmAction.Set);
    }

    void cancelInternalAlarm(String logSource, String logEvent) {
        scheduleInternalAlarm(logSource, logEvent, AlarmScheduler.AlarmAction.Cancel);
    }

    void setExternalAlarm(String logSource, String logEvent) {
        scheduleExternalAlarm(logSource, logEvent, AlarmScheduler.AlarmAction.Set);
    }

    void cancelExternalAlarm(String logSource, String logEvent) {
        scheduleExternalAlarm(logSource, logEvent, AlarmScheduler.AlarmAction.Cancel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logEvent("ActivityLifecycle", this, "onCreate");
        // If both portrait_only and landscape_only are true, portrait wins because it is tested
        // first. If neither is true, the requested orientation is left unchanged.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getBoolean(R.bool.landscape_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // FLAG_SECURE keeps the window out of screenshots unless the configuration allows them.
        // Because it is set in the base onCreate, it covers every subclass before the subclass
        // sets its content.
        if (!AppConfig.getInstance().isEnabled(AppConfig.ALLOW_SCREENSHOTS))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onPause() {
        AppLog.logEvent("ActivityLifecycle", this, "onPause");
        // Analytics is paused before super.onPause, mirroring onResume, where it is resumed before
        // super.onResume.
        AnalyticsManager.getInstance().pause();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AppLog.logEvent("ActivityLifecycle", this, "onRestoreInstanceState");

        // Saved dialogs are not restored
        if (savedInstanceState.getBundle("android:savedDialogs") != null)
            savedInstanceState.remove("android:savedDialogs");
    }

    @Override
    protected void onResume() {
        AppLog.logEvent("ActivityLifecycle", this, "onResume");
        AnalyticsManager.getInstance().resume(this);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.logEvent("ActivityLifecycle", this, "onSaveInstanceState");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.logEvent("ActivityLifecycle", this, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.logEvent("ActivityLifecycle", this, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logEvent("ActivityLifecycle", this, "onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.logEvent("ActivityLifecycle", this, "onNewIntent");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation
        if (item.getItemId() == android.R.id.home) {
            // A parent intent exists only when a parent activity is declared. Without one, the
            // code tries the screen's logout-on-back rule first, then BackNavigable, and finally
            // finish.
            Intent upIntent = NavUtils.getParentActivityIntent(this);

            if (upIntent == null) {
                // A ScreenActivity whose screen asks to log out on back is sent to login silently
                // instead of finishing.
                if (this instanceof ScreenActivity && ResourceQuery.getShouldScreenLogoutOnBackPressed(((ScreenActivity) this).getScreen())) {
                    redirectToLoginSilently();
                } else {
                    if (this instanceof BackNavigable) {
                        BackNavigable backNavigable = (BackNavigable) this;
                        // If the activity can step back internally, that consumes the press and
                        // the activity stays open. Otherwise an HSA investments activity first
                        // logs out of investments, then finishes like any other activity.
                        if (backNavigable.canGoBack()) {
                            backNavigable.goBack();
                            return true;
                        } else if (this instanceof HsaInvestmentsActivity) {
                            HsaInvestmentsFragment.InvestmentLogout(this);
                        }
                    }
                    finish();
                }
            } else if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder taskBuilder = TaskStackBuilder.create(this);
                taskBuilder.addNextIntentWithParentStack(upIntent);
                taskBuilder.startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
        }
        // Returns true for every menu item, not only home, so the event is always reported as
        // handled.
        return true;
    }

    /**
     * Full logout. The toast appears only for a non-empty message. revokeSession runs before
     * IdpTokenManager and AuthManager are cleared because it reads the token from them. Caches,
     * stored post-login values, Glide's memory cache and storage are wiped next. LoginActivity
     * then opens with FLAG_ACTIVITY_NEW_TASK, which lets a non-activity context start it, and
     * FLAG_ACTIVITY_CLEAR_TOP, which drops activities above an existing LoginActivity.
     */
    public static void logout(Context context, String message) {
        if (!TextUtils.isEmpty(message))
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        AnalyticsManager.getInstance().endSession();
        HsaInvestmentsFragment.InvestmentLogout(context);
        revokeSession(context);
        HsaInvestmentsFragment.flushCookies();
        FileUtils.getInstance(context).clearCache();
        IdpTokenManager.getInstance().clear();
        AuthManager.getInstance(context).clear();
        LoginPreferences.getInstance(context).clearPostLoginAccessToken();
        LoginPreferences.getInstance(context).clearPostLoginStartupBundleUri();
        Glide.get(context).clearMemory();
        StorageCleaner.INSTANCE.clear(context);
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * With app auth enabled, this needs a logout URI, a tenant id and a token, and returns
     * silently if any is missing; the LogoutTask is started and not waited for. Otherwise it posts
     * a form carrying the IdP token to the configured logout URI, and skips the post when no URI
     * is configured.
     */
    private static void revokeSession(Context context) {
        if (AppConfig.getInstance().isEnabled(AppConfig.USE_APP_AUTH)) {
            final AuthSession authSession = AuthSession.getInstance(context);
            final Uri url = authSession.getLogoutUri();
            if (url == null) return;
            final String tenantId = authSession.getTenantId();
            if (TextUtils.isEmpty(tenantId)) return;
            final String token = AuthManager.getInstance(context).getAuthState().getToken();
            if (TextUtils.isEmpty(token)) return;
            new LogoutTask(new LogoutTask.LogoutRequest(url, tenantId, token), (logoutSuccess) -> {
                // the result is not awaited
            }).execute();
        } else {
            final Uri url = AppConfig.getInstance().getLogoutUri();
            if (url == null) return;
            Form form = new Form();
            form.addKeyValuePair("LogoutServiceToken", IdpTokenManager.getInstance().getToken(context));
            byte[] requestBody = form.toByteArray();
            FragmentNavigator.post(url.toString(), requestBody, Object.class, false, null);
        }
    }

    void redirectToLoginSilently() {
        redirectToLoginWithMessage(null);
    }

    public void redirectToLoginWithMessage(String message) {
        redirectToLogin(this, message);
    }

    /**
     * Unlike logout, this clears no tokens, caches or server session. It only ends the analytics
     * session and opens LoginActivity with the same flags. A null or empty message shows no toast.
     */
    public static void redirectToLogin(Context context, String message) {
        AnalyticsManager.getInstance().endSession();

        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        if (!TextUtils.isEmpty(message))
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns quietly when the input method service is unavailable. When no view has focus, a new
     * unattached View stands in, so there is still a view whose window token can be passed.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        View view = getCurrentFocus();
        if (view == null)
            view = new View(this);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns early when the layout has no bottom bar. The menu is cleared and rebuilt on each
     * call, so repeated setup does not duplicate items. Items 3, 4 and 5 are added only when the
     * startup settings ask for them.
     */
    void setupBottomNavigation(int pageItemId, final StartupManager startupManager) {
        final BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottomnavigation_all);
        if (bottomNavigationView == null) return;

        ThemeColorizer.setBottomNavColors(bottomNavigationView);

        // item ids: 1 home, 2 profile, 3 external link, 4 post-login resources, 5 logout
        bottomNavigationView.getMenu().clear();
        bottomNavigationView.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.bottomnavigation_home).setIcon(R.drawable.bottomnavigation_home);
        bottomNavigationView.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.bottomnavigation_profile).setIcon(R.drawable.bottomnavigation_profile);
        if (ExternalLinkHelper.hasExternalLink(startupManager)) {
            bottomNavigationView.getMenu().add(Menu.NONE, 3, Menu.NONE, ExternalLinkHelper.getLinkLabel(startupManager)).setIcon(ExternalLinkHelper.getIconDrawableId(startupManager));
        }
        if (ExternalLinkHelper.hasIconInfo(startupManager)) {
            bottomNavigationView.getMenu().add(Menu.NONE, 4, Menu.NONE, ExternalLinkHelper.getIconText(startupManager)).setIcon(ExternalLinkHelper.getIconCode(startupManager));
        }
        if (ExternalLinkHelper.hasNoExternalLink(startupManager)) {
            bottomNavigationView.getMenu().add(Menu.NONE, 5, Menu.NONE, R.string.bottomnavigation_logout).setIcon(R.drawable.bottomnavigation_logout);
        }

        // The listener is detached while the selection is restored because setSelectedItemId
        // notifies it. Left attached, it would rerun navigation, such as goToHome for item 1,
        // every time the bar is set up.
        bottomNavigationView.setOnNavigationItemSelectedListener(null);
        bottomNavigationView.setSelectedItemId(pageItemId);

        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            // Returning true marks the tapped item as selected. Home and profile do this; logout,
            // post-login resources and the external link return false, so the highlight stays on
            // the current page.
            switch (item.getItemId()) {
                case 1:
                    goToHome();
                    return true;
                case 2:
                    openUri(null, null, ScreenType.Profile, NavigationLevel.TopLevel);
                    return true;
                case 5:
                    logout(BaseActivity.this, getString(R.string.all_logoutmessage_default));
                    break;
                case 4:
                    // The resource's URI and title are read from the captured StartupManager when
                    // the item is tapped, not when the menu is built.
                    StartupManager.PostLoginResource postLoginResource = startupManager.getScreenSettings().postLoginResource;
                    openUri(postLoginResource.uri, postLoginResource.title, ScreenType.PostLoginResources, NavigationLevel.TopLevel);
                    break;
                case 3:
                    confirmExternalLink(startupManager.getScreenSettings().externalLink);
                    break;
                default:
                    return false;
            }
            return false;
        });

        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    void setupNavigation(int pageItemId) {
        // Nothing touches the bar until StartupManager is ready. If the startup screen has not
        // loaded by then, the bar is hidden instead of filled.
        StartupManager.whenReady(this, startupManager -> {
            if (startupManager.isScreenLoaded()) {
                setupBottomNavigation(pageItemId, startupManager);
            } else {
                hideBottomNavigation();
            }
        }, true);
    }

    void hideBottomNavigation() {
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottomnavigation_all);
        bottomNavigationView.setVisibility(View.GONE);
    }

    void setupDefaultNavigation() {
        // Uses the same ActivityHelper default that selectedNavigationItemId falls back to when
        // there is no bar.
        setupNavigation(ActivityHelper.getDefaultNavigationItemId(this));
    }

    private void startScreenForResult(Uri uri, String title, ScreenType screenType, Form requestForm, HashMap<String, String> intentExtras, NavigationLevel navigationLevel) {
        // Every open variant arrives here. Request code 124 is also used by openLink, so results
        // from these launches cannot be told apart by request code.
        startUriActivity(uri, title, screenType, requestForm, intentExtras, 124, navigationLevel);
    }

    public void openResource(String uriString, String resourceLabel, String resourceTypeName, NavigationLevel navigationLevel) {
        // Turns a URI string and a resource type name from the server into a Uri and a ScreenType,
        // then opens them.
        Uri uri = ResourceHelper.parseUri(uriString);
        ScreenType screenType = ScreenTypeMapper.fromName(resourceTypeName);
        openUri(uri, resourceLabel, screenType, navigationLevel);
    }

    public void openListItem(ListItem listItem, NavigationLevel navigationLevel) {
        // The list item's content field names the screen type, and its screenTitle becomes the new
        // screen's title.
        ScreenType screenType = ScreenTypeMapper.fromName(listItem.content);
        openUri(listItem.getUri(), listItem.screenTitle, screenType, navigationLevel);
    }

    public void openUri(Uri uri, String title, ScreenType screenType, NavigationLevel navigationLevel) {
        openUriWithExtras(uri, title, screenType, null, navigationLevel);
    }

    public void openUriWithForm(Uri uri, String title, ScreenType screenType, Form form, NavigationLevel navigationLevel) {
        // startUriActivity also writes extras:viewType. The map entries are copied afterwards, so
        // this value is the one that remains.
        HashMap<String, String> bundle = new HashMap<>();
        bundle.put("extras:viewType", screenType.name());
        startScreenForResult(uri, title, screenType, form, bundle, navigationLevel);
    }

    public void openUriWithMonitoring(Uri uri, String title, ScreenType screenType,
                                      Form form, String transactionMonitoringUrl,
                                      boolean isTransactionMonitoringNeedLogout, NavigationLevel navigationLevel) {
        HashMap<String, String> bundle = new HashMap<>();
        bundle.put("extras:transactionMonitoringUrl", transactionMonitoringUrl);
        // The logout flag travels as a string extra, "true" or "false", made by String.valueOf.
        bundle.put("extras:transactionMonitoringNeedLogout", String.valueOf(isTransactionMonitoringNeedLogout));
        startScreenForResult(uri, title, screenType, form, bundle, navigationLevel);
    }

    public void openUriWithExtras(Uri uri, String title, ScreenType screenType, HashMap<String, String> extras, NavigationLevel navigationLevel) {
        startScreenForResult(uri, title, screenType, null, extras, navigationLevel);
    }

    public void startUriActivity(Uri uri, String title, ScreenType screenType, Form requestForm, HashMap<String, String> intentExtras, int requestCode, NavigationLevel navigationLevel) {
        // ActivityHelper builds the intent for the target mapped from the screen type, adding the
        // request form and the currently selected bottom-navigation id. Map extras are put after
        // extras:viewType, so a map entry with the same key replaces it.
        Intent intent = ActivityHelper.createScreenIntent(this, uri, title, ScreenTypeMapper.toTarget(screenType), requestForm, selectedNavigationItemId());
        intent.putExtra("extras:viewType", String.valueOf(screenType));
        if (intentExtras != null) {
            for (String key : intentExtras.keySet()) {
                intent.putExtra(key, intentExtras.get(key));
            }
        }
        startActivityForResult(intent, requestCode);
    }

    void setupToolbar(final String title, boolean closeButton) {
        setupToolbarWithOptions(title, closeButton, false);
    }

    void setupToolbarWithOptions(final String title, boolean closeButton, boolean noIcon) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_all);

        // A null title leaves the toolbar's current title unchanged.
        if (title != null) {
            toolbar.setTitle(title);
        }
        // The close icon is set before setSupportActionBar so the action bar picks it up. noIcon
        // clears the icon only after setDisplayHomeAsUpEnabled, because that call would otherwise
        // restore a navigation icon.
        if (closeButton) {
            toolbar.setNavigationIcon(R.drawable.toolbar_close);
            toolbar.setNavigationContentDescription(R.string.toolbar_closecontentdescription);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (noIcon) {
            toolbar.setNavigationIcon(null);
        }

        ThemeColorizer.setToolbarColors(toolbar);
    }

    public void setToolbarTitle(final String title) {
        // Reruns the whole toolbar setup with no close button, rather than only changing the
        // title.
        setupToolbar(title, false);
    }

    void hideToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_all);
        toolbar.setVisibility(View.GONE);
    }

    void confirmExternalLink(final ExternalLinkBundle linkBundle) {
        // An invalid bundle does nothing. Otherwise the user is asked to confirm, and OK opens the
        // link's URL with an ACTION_VIEW intent.
        if (!ExternalLinkBundle.IsExternalLinkBundleValid(linkBundle)) {
            return;
        }
        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
        confirmDialog.initialize(linkBundle.label, getString(R.string.externallink_dialogmessage),
                (dialog, which) -> {
                    dialog.dismiss();

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkBundle.url));
                    startActivity(intent);
                }, getString(android.R.string.ok), getString(android.R.string.cancel));

        showDialogFragment(confirmDialog);
    }

    public void goToStart() {
        startActivity(ActivityHelper.createStartIntent(this));
    }

    public void goToHome() {
        startActivity(ActivityHelper.createHomeIntent(this));
        // FileUtils' cache is cleared after the home screen is started.
        FileUtils.getInstance(this).clearCache();
    }

    public void showMessage(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    void openLink(Link link) {
        Intent intent = ActivityHelper.createScreenIntent(this, link, ScreenActivity.class, selectedNavigationItemId());
        startActivityForResult(intent, 124);
    }

    public int selectedNavigationItemId() {
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottomnavigation_all);
        // Falls back to the default id when the layout has no bottom bar, so screen intents always
        // carry a selection.
        return (bottomNavigationView == null) ? ActivityHelper.getDefaultNavigationItemId(this) : bottomNavigationView.getSelectedItemId();
    }

    public void handleLoginResult(ConsumerLoginResult consumerLoginResult, String resourcePrefix) {
        // A non-empty message with the Enduring display style appears in a dialog that cannot be
        // cancelled, and the method returns without going home. Any other style shows a toast and
        // then goes home. With no message, it goes straight home.
        if (consumerLoginResult.getMessage() != null && !consumerLoginResult.getMessage().isEmpty()) {
            if ("Enduring".equals(consumerLoginResult.messageDisplayStyle)) {
                ErrorDialogFragment errorDialog = new ErrorDialogFragment();
                errorDialog.init(resourcePrefix, consumerLoginResult.getMessage(), true);
                errorDialog.setCancelable(false);
                showDialogFragment(errorDialog);
                return;
            } else {
                showMessage(consumerLoginResult.getMessage());
            }
        }

        goToHome();
    }

    public void showDialogFragment(androidx.fragment.app.DialogFragment dialog) {
        // Every dialog uses the tag Dialog, so the previous one is removed first. show can throw
        // once the state has been saved; in that case the exception is printed and the dialog is
        // not shown.
        dismissDialog();
        try {
            dialog.show(getSupportFragmentManager(), "Dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void commitDialog(androidx.fragment.app.DialogFragment dialog) {
        // Does nothing while the activity is finishing. Otherwise it commits with
        // commitAllowingStateLoss, which still commits after the state has been saved, where show
        // in showDialogFragment would throw.
        if (isFinishing()) return;

        dismissDialog();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(dialog, "Dialog");
        try {
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissDialog() {
        // Removes whatever fragment holds the Dialog tag through a transaction. Commit failures
        // are printed and ignored.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("Dialog");
        if (dialog != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(dialog);
            try {
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
