/*
 * Holds the startup bundle that configures the app before login, and the settings derived from the
 * post-login screen, behind one static instance. initialize restores the bundle saved in
 * LoginPreferences. whenReady either answers a callback at once or queues it in the static
 * pendingCallbacks list. Meanwhile fetchStartup loads the bundle and, when asked,
 * loadPostLoginScreen checks the session and loads the screen. Results are kept here and also
 * saved through LoginPreferences, and notifyPending hands the instance to each queued callback.
 * Each failure path clears the queue and the loading flag without calling anyone back.
 */
package com.belsavik.mobilebenefits.preferences;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.appauth.AuthManager;
import com.belsavik.mobilebenefits.helper.BottomNavIconHelper;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.request.DataResponse;
import com.belsavik.mobilebenefits.request.FragmentNavigator;
import com.belsavik.mobilebenefits.screenhandlers.ResultCallback;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ColorsBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ExternalLinkBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ForgotUsernamePasswordBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.MobileProductInstanceBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.NewUserBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.PreLoginResourcesBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupAnalyticsBundle;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.StartupBundle;

import java.util.ArrayList;

//=================================================================================================
public class StartupManager
{
    /**
     * Replaced by initialize, created by whenReady when absent, and set back to null when a
     * startup fetch returns no bundle.
     */
    private static StartupManager instance;

    /**
     * Null until applyPostLoginScreen runs and again after reset; isScreenLoaded and whenReady
     * test it.
     */
    private ScreenSettings screenSettings;
    private StartupBundle startupBundle;
    /**
     * Static, so queued callbacks outlive a replaced instance. notifyPending drains it, and the
     * failure paths drop it.
     */
    private static ArrayList<ResultCallback> pendingCallbacks = new ArrayList<>();
    /**
     * Set only by fetchStartup; cleared by notifyPending and by each failure path.
     */
    private static boolean loading = false;

    //---------------------------------------------------------------------------------------------
    private StartupManager()
    {
    }

    //---------------------------------------------------------------------------------------------
    public static void initialize(Context context)
    {
        // Replaces any existing instance, with screenSettings null. The restored bundle is null
        // when nothing was saved or the saved JSON could not be parsed.
        instance = new StartupManager();
        instance.startupBundle = LoginPreferences.getInstance(context).getStartupBundle();
    }

    //---------------------------------------------------------------------------------------------
    public static void whenReady(Context context, ResultCallback callback, boolean forceRefresh)
    {
        if (instance == null)
        {
            // Shows a loading toast because the callback will not run until the network load
            // finishes.
            Toast.makeText(context, context.getString(R.string.all_loading), Toast.LENGTH_LONG).show();
            instance = new StartupManager();
            pendingCallbacks.add(callback);
            // forceRefresh becomes reloadContent, so when it is true the post-login screen is
            // loaded after the bundle and the callbacks run only after that.
            instance.fetchStartup(context, forceRefresh);
        }
        else if (loading)
        {
            // A startup fetch is already running, so the callback just joins the queue.
            pendingCallbacks.add(callback);
        }
        else if (instance.screenSettings == null && forceRefresh)
        {
            // The bundle is present but no screen settings are. With forceRefresh the screen is
            // loaded and the callback waits for it; without forceRefresh the callback gets the
            // instance at once, with screenSettings possibly null.
            pendingCallbacks.add(callback);
            instance.loadPostLoginScreen(context);
        }
        else
            callback.handleResult(instance);
    }

    //---------------------------------------------------------------------------------------------
    private void onStartupLoaded(Context context, DataResponse<StartupBundle> response, boolean reloadContent)
    {
        // A null response and a response with null data are handled the same way.
        StartupBundle bundle = response == null ? null : response.data;
        if (bundle != null)
        {
            // Stored in memory and in preferences before the later steps, so they and the
            // callbacks see the new bundle.
            setStartupBundle(context, bundle);

            // AuthManager is reset only when the USE_APP_AUTH option is not enabled.
            if (!AppConfig.getInstance().isEnabled(AppConfig.USE_APP_AUTH))
                AuthManager.getInstance(context).reset();

            AnalyticsManager.getInstance().configure(context);

            // When reloadContent is true, notification is left to loadPostLoginScreen once the
            // screen arrives.
            if (reloadContent)
                loadPostLoginScreen(context);
            else
                notifyPending();
        }
        else
        {
            // Without a bundle the waiting callbacks are dropped, and the next whenReady fetches
            // it again.
            instance = null;
            pendingCallbacks.clear();
            loading = false;
        }
    }

    //---------------------------------------------------------------------------------------------
    private void fetchStartup(Context context, boolean reloadContent)
    {
        // Set before the request is sent, so whenReady calls made meanwhile queue instead of
        // starting a second fetch.
        loading = true;
        boolean colorPreview = LoginPreferences.getInstance(context).isColorPreviewModeEnabled();
        // Adds the color preview setting from LoginPreferences to the startup URI.
        String startupUri = ServiceUris.startupBundleUri().withColorPreview(colorPreview).toString();
        FragmentNavigator.load(startupUri, StartupBundle.class, false, response -> onStartupLoaded(context, response, reloadContent));
    }

    //---------------------------------------------------------------------------------------------
    private void saveProductInstanceBundle(MobileProductInstanceBundle bundle)
    {
        // Uses the application context, whatever context started the load.
        Context context = MobileBenefits.getAppContext();
        LoginPreferences.getInstance(context).setProductInstanceBundle(bundle);
    }

    //---------------------------------------------------------------------------------------------
    private void loadPostLoginScreen(Context context)
    {
        Toast.makeText(context, context.getString(R.string.all_loading), Toast.LENGTH_LONG).show();

        // This URI was saved by applyPostLoginScreen on an earlier load, and is an empty string
        // when none was saved.
        String startupBundleUri = LoginPreferences.getInstance(context).getPostLoginStartupBundleUri();
        // If the session check calls for a redirect to login, the screen is not loaded here, and
        // the waiting callbacks are dropped.
        SessionManager.getInstance().checkSession(context, startupBundleUri, (type, shouldRedirectToLoginScreen) ->
        {
            if (shouldRedirectToLoginScreen)
            {
                pendingCallbacks.clear();
                loading = false;
                return;
            }

            // The type returned by the session check is passed on to the screen load.
            FragmentNavigator.load(startupBundleUri, Screen.class, true, response ->
            {
                Screen postLoginScreen = response == null ? null : response.data;
                if (postLoginScreen != null)
                {
                    // Settings are applied before notification, so callbacks see screenSettings
                    // set.
                    instance.applyPostLoginScreen(context, postLoginScreen);
                    notifyPending();
                }
                else
                {
                    pendingCallbacks.clear();
                    loading = false;
                    // Besides dropping the queue, sends the user to the login screen with an empty
                    // second argument.
                    BaseActivity.redirectToLogin(context, "");
                }
            }, type);
        });
    }

    //---------------------------------------------------------------------------------------------
    public static void reset()
    {
        // Drops only the screen settings and keeps the startup bundle, so the next whenReady with
        // forceRefresh reloads just the screen.
        if (instance != null)
            instance.screenSettings = null;
    }

    //---------------------------------------------------------------------------------------------
    private MobileProductInstanceBundle loadStoredProductInstanceBundle()
    {
        // Fallback used by getProductInstanceBundle when the in-memory bundle has no product
        // instance bundle.
        Context context = MobileBenefits.getAppContext();
        return LoginPreferences.getInstance(context).getProductInstanceBundle();
    }

    //---------------------------------------------------------------------------------------------
    @Deprecated
    public static StartupManager getInstance()
    {
        // Null before initialize or whenReady has run, and after a fetch that returned no bundle.
        return instance;
    }

    //---------------------------------------------------------------------------------------------
    private boolean hasProductInstanceBundle()
    {
        return startupBundle != null && startupBundle.mobileProductInstanceBundle != null;
    }

    //---------------------------------------------------------------------------------------------
    private void notifyPending()
    {
        // Each callback receives the same instance. The queue is cleared and loading reset only
        // after all of them have run.
        for (ResultCallback callback : pendingCallbacks)
            callback.handleResult(instance);
        pendingCallbacks.clear();
        loading = false;
    }

    //---------------------------------------------------------------------------------------------
    public ColorsBundle getColorsBundle()
    {
        return hasColorsBundle() ? startupBundle.colorsBundle : null;
    }

    //---------------------------------------------------------------------------------------------
    public void applyPostLoginScreen(Context context, Screen postLoginScreen)
    {
        // Saved first, so loadPostLoginScreen can load this same screen again later.
        LoginPreferences.getInstance(context).setPostLoginStartupBundleUri(postLoginScreen.uri);
        ScreenSettings screenSettings = new ScreenSettings();

        ListItem cameraRollItem = ResourceQuery.getFirstListItem("IsCameraRollEnabled", postLoginScreen);
        // Only the item's presence is used as the flag; its content is not read.
        screenSettings.cameraRollEnabled = cameraRollItem != null;

        ListItem externalLinkListItem = ResourceQuery.getFirstListItem("ExternalLink", postLoginScreen);
        // createFromListItem is called even when no ExternalLink item was found, in which case it
        // gets null.
        screenSettings.externalLink = ExternalLinkBundle.createFromListItem(externalLinkListItem);

        ListItem receiptOrganizerEnabledListItem = ResourceQuery.getFirstListItem("AreMobileReceiptOrganizerLabelsEnabled", postLoginScreen);
        screenSettings.receiptOrganizerEnabled = receiptOrganizerEnabledListItem != null;

        // When the organizer is off, receiptLabelMaxLength stays 0. When it is on, the first line
        // name is parsed, so "40" gives 40, and a name that is not a decimal integer makes
        // parseInt throw NumberFormatException.
        if (screenSettings.receiptOrganizerEnabled)
        {
            ListItem receiptLabelMaxLengthListItem = ResourceQuery.getFirstListItem("ReceiptOrganizerLabelMaxLength", postLoginScreen);
            screenSettings.receiptLabelMaxLength = Integer.parseInt(ResourceQuery.getFirstLineName(receiptLabelMaxLengthListItem));
        }
        ListItem listItem = ResourceQuery.getFirstListItem("BankAccounts", postLoginScreen);
        // Both the URI and the title must be non-empty; otherwise both bank account fields stay
        // null.
        if (listItem != null && !TextUtils.isEmpty(listItem.uri) && !TextUtils.isEmpty(listItem.screenTitle))
        {
            screenSettings.bankAccountsUri = listItem.uri;
            screenSettings.bankAccountsTitle = listItem.screenTitle;
        }

        listItem = ResourceQuery.getFirstListItem("PostLoginResources", postLoginScreen);
        // Needs a non-empty title, a non-null URI and at least one line, because the icon type is
        // read from the first line.
        if (listItem != null &&
            !TextUtils.isEmpty(listItem.screenTitle) && listItem.uri != null &&
            listItem.lines != null && !listItem.lines.isEmpty())
        {
            Uri uri = Uri.parse(listItem.uri);
            // The first line's name is parsed as an integer icon type and mapped to a drawable id.
            int iconDrawableId = BottomNavIconHelper.getDrawableIdForIconType(Integer.parseInt(ResourceQuery.getFirstLineName(listItem)));
            screenSettings.postLoginResource = new PostLoginResource(listItem.screenTitle, uri, iconDrawableId);
        }
        else
            screenSettings.postLoginResource = null;

        // Assigned last, so readers never see half-filled settings, and if a parse above throws,
        // the previous settings remain.
        this.screenSettings = screenSettings;
    }

    //---------------------------------------------------------------------------------------------
    public void setStartupBundle(Context context, StartupBundle startupBundle)
    {
        // Kept in memory and saved to preferences. The product instance bundle is also saved under
        // its own key, so getProductInstanceBundle can fall back to it later.
        this.startupBundle = startupBundle;
        LoginPreferences.getInstance(context).setStartupBundle(startupBundle);
        if (startupBundle != null)
            saveProductInstanceBundle(startupBundle.mobileProductInstanceBundle);
    }

    //---------------------------------------------------------------------------------------------
    public ExternalLinkBundle getExternalLinkBundle()
    {
        if (startupBundle != null)
            return startupBundle.externalLinkBundle;
        return null;
    }

    //---------------------------------------------------------------------------------------------
    public ForgotUsernamePasswordBundle getForgotUsernamePasswordBundle()
    {
        if (startupBundle != null)
            return startupBundle.forgotUsernamePasswordBundle;
        return null;
    }

    //---------------------------------------------------------------------------------------------
    public MobileProductInstanceBundle getProductInstanceBundle()
    {
        // Prefers the in-memory bundle, then the stored copy, and returns null when neither
        // exists.
        if (hasProductInstanceBundle())
            return startupBundle.mobileProductInstanceBundle;
        return loadStoredProductInstanceBundle();
    }

    //---------------------------------------------------------------------------------------------
    public NewUserBundle getNewUserBundle()
    {
        if (startupBundle != null)
            return startupBundle.newUserBundle;
        return null;
    }

    //---------------------------------------------------------------------------------------------
    public ScreenSettings getScreenSettings()
    {
        return screenSettings;
    }

    //---------------------------------------------------------------------------------------------
    public PreLoginResourcesBundle getPreLoginResourcesBundle()
    {
        if (startupBundle != null)
            return startupBundle.preLoginResourcesBundle;
        return null;
    }

    //---------------------------------------------------------------------------------------------
    public StartupAnalyticsBundle getStartupAnalyticsBundle()
    {
        if (startupBundle != null)
            return startupBundle.startupAnalyticsBundle;
        return null;
    }

    //---------------------------------------------------------------------------------------------
    public boolean hasColorsBundle()
    {
        return startupBundle != null && startupBundle.colorsBundle != null;
    }

    //---------------------------------------------------------------------------------------------
    public boolean isScreenLoaded()
    {
        return screenSettings != null;
    }

    //=============================================================================================
    public class PostLoginResource
    {
        /**
         * Title, parsed URI and drawable id of the post-login resource, built only by
         * applyPostLoginScreen.
         */
        public String title;
        public Uri uri;
        public int iconDrawableId;

        //-----------------------------------------------------------------------------------------
        PostLoginResource(String title, Uri uri, int iconDrawableId)
        {
            this.title = title;
            this.uri = uri;
            this.iconDrawableId = iconDrawableId;
        }
    }

    //=============================================================================================
    public class ScreenSettings
    {
        /**
         * Each field keeps its default of false, 0 or null when applyPostLoginScreen finds no
         * matching list item.
         */
        public boolean cameraRollEnabled;
        public PostLoginResource postLoginResource;
        public ExternalLinkBundle externalLink;
        public boolean receiptOrganizerEnabled;
        public int receiptLabelMaxLength;
        public String bankAccountsUri;
        public String bankAccountsTitle;
    }
}
