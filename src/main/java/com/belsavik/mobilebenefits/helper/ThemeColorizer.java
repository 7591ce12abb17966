/*
 * Applies the app's configurable color scheme to individual Android and Material widgets. Every
 * public method returns at once on a null view. Otherwise it reads its colors from
 * StartupManager.getInstance().getColorsBundle() at the moment of the call, so a widget picks up a
 * changed bundle only when the method is called again. Several widgets get ColorStateLists so that
 * checked, focused or disabled states show different colors. The only stateful behavior is the
 * card background animation, which checks the card's current color before running.
 */
package com.belsavik.mobilebenefits.helper;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.preferences.StartupManager;
import com.belsavik.mobilebenefits.pfa.R;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ColorsBundle;

public class ThemeColorizer {


    public static void tintDrawableActionText(Drawable drawable) {
        if (drawable == null) return;
        // SRC_ATOP keeps the drawable's alpha shape and replaces its visible pixels with the
        // action-button text color.
        drawable.setColorFilter(StartupManager.getInstance().getColorsBundle().getActionButtonText(), PorterDuff.Mode.SRC_ATOP);
    }
    public static void tintMenuIcons(Menu menu) {
        if (menu == null) return;
        // Tints every item's icon with the bottom bar's selected-item color; items without an icon
        // are skipped.
        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            Drawable drawable = item.getIcon();
            if (drawable != null) {
                drawable.setTint(StartupManager.getInstance().getColorsBundle().getBottomBarSelectedItem());
            }
        }
    }
    /**
     * Replaces the whole background drawable with a plain ColorDrawable, so any shape or ripple
     * background the view had is replaced.
     */
    public static void setViewCardBackground(View view) {
        if (view == null) return;
        view.setBackground(new ColorDrawable(StartupManager.getInstance().getColorsBundle().getCardBackground()));
    }
    public static void setCheckBoxErrorText(CheckBox checkBox){
        if (checkBox == null)return;
        checkBox.setTextColor(StartupManager.getInstance().getColorsBundle().getErrorText());
    }
    /**
     * valueOf gives a list holding one color, so the tint is the same in every state.
     */
    public static void setImageViewTint(ImageView imageView){
        if (imageView == null)return;
        imageView.setImageTintList(ColorStateList.valueOf(StartupManager.getInstance().getColorsBundle().getHomeScreenActionButton()));
    }
    public static void setListBackground(ListView listView){
        if (listView == null)return;
        listView.setBackgroundColor(StartupManager.getInstance().getColorsBundle().getCardBackground());
    }
    public static void setTextActionColor(TextView textView){
        if (textView == null)return;
        textView.setTextColor(StartupManager.getInstance().getColorsBundle().getActionButtonText());
    }
    public static void setTextColorByFlag(TextView textView, boolean useActionButtonColor){
        if (textView == null)return;
        // A true flag picks the action-button text color; false picks the primary text color.
        textView.setTextColor(useActionButtonColor? StartupManager.getInstance().getColorsBundle().getActionButtonText():
                StartupManager.getInstance().getColorsBundle().getPrimaryText());
    }
    public static void tintImageActionText(AppCompatImageView icon) {
        if (icon == null) return;
        icon.setColorFilter(StartupManager.getInstance().getColorsBundle().getActionButtonText(), PorterDuff.Mode.SRC_ATOP);
    }
    public static void setSwitchColors(SwitchCompat switchCompat){
        if (switchCompat == null)return;
        ColorsBundle bundle = StartupManager.getInstance().getColorsBundle();
        // The thumb uses the action-button text color when checked and a fixed resource color
        // otherwise. The checked entry comes first because a ColorStateList returns the first
        // state set that matches, and the empty set matches everything.
        DrawableCompat.setTintList(
                DrawableCompat.wrap(switchCompat.getThumbDrawable()),
                new ColorStateList(
                        new int[][]{ new int[]{android.R.attr.state_checked}, new int[]{} },
                        new int[]{ bundle.getActionButtonText(), ContextCompat.getColor(switchCompat.getContext(), R.color.investmentsautoinvest_switchthumbdisabled) }
                ));
        // The track uses the same action color at alpha 127 of 255, about half opacity, when
        // checked; for example, an opaque 0xFF2196F3 becomes 0x7F2196F3.
        DrawableCompat.setTintList(
                DrawableCompat.wrap(switchCompat.getTrackDrawable()),
                new ColorStateList(
                        new int[][]{ new int[]{android.R.attr.state_checked}, new int[]{} },
                        new int[]{
                                androidx.core.graphics.ColorUtils.setAlphaComponent(bundle.getActionButtonText(), 127),
                                ContextCompat.getColor(switchCompat.getContext(), R.color.investmentsautoinvest_switchtrackdisabled) }
                ));
    }
    public static void setToolbarColors(Toolbar toolbar){
        if (toolbar == null)return;
        // Background and title read from the top-bar pair, and the title color is reused below for
        // the navigation icon.
        toolbar.setBackgroundColor(StartupManager.getInstance().getColorsBundle().getTopBarBackground());
        toolbar.setTitleTextColor(StartupManager.getInstance().getColorsBundle().getTopBarText());
        // The navigation icon is tinted only when the toolbar has one, since getNavigationIcon()
        // returns null otherwise.
        if (toolbar.getNavigationIcon()!=null)
            toolbar.getNavigationIcon().setTint(StartupManager.getInstance().getColorsBundle().getTopBarText());
    }
    public static void setBottomNavColors(BottomNavigationView bottomNavigationView){
        if (bottomNavigationView == null)return;
        // One list serves both item text and icons: checked means the selected item, and every
        // other state gets the unselected color.
        ColorStateList states = new ColorStateList(
                new int[][]{ new int[]{android.R.attr.state_checked}, new int[]{} },
                new int[]{
                        StartupManager.getInstance().getColorsBundle().getBottomBarSelectedItem(),
                        StartupManager.getInstance().getColorsBundle().getBottomBarUnselectedItem()});
        bottomNavigationView.setItemTextColor(states);
        bottomNavigationView.setItemIconTintList(states);
        bottomNavigationView.setBackgroundColor(StartupManager.getInstance().getColorsBundle().getBottomBarBackground());
    }
    public static void setButtonTextColor(MaterialButton button){
        if (button == null)return;
        button.setTextColor(StartupManager.getInstance().getColorsBundle().getActionButtonText());
    }
    public static void setCardBackground(MaterialCardView card){
        if (card == null) return;
        card.setCardBackgroundColor(StartupManager.getInstance().getColorsBundle().getCardBackground());
    }
    public static void animateCardBackground(MaterialCardView card, boolean raised){
        if (card == null) return;
        ColorsBundle bundle = StartupManager.getInstance().getColorsBundle();
        // Raised animates from the login background to the action-button text color; lowered runs
        // the reverse.
        int from=raised?bundle.getLoginBackground():bundle.getActionButtonText();
        int to = raised? StartupManager.getInstance().getColorsBundle().getActionButtonText():StartupManager.getInstance().getColorsBundle().getLoginBackground();
        // Runs only when the card's current color equals the start color. A second call in the
        // same direction therefore does nothing, and a card in some third color is left alone.
        if (card.getCardBackgroundColor().getDefaultColor()!=from) return;
        // Lifts the card by half its elevation when raised and sinks it by a third when lowered;
        // with elevation 6, that gives translationZ 3 or -1.98.
        card.setTranslationZ(card.getElevation()*(raised? 0.5f: -0.33f));
        // ofArgb interpolates each color channel separately over 300 ms, and each frame writes the
        // current value back as the card background.
        ValueAnimator colorAnimation = ValueAnimator.ofArgb(from, to);
        colorAnimation.setDuration(300); // milliseconds
        colorAnimation.addUpdateListener(animator -> card.setCardBackgroundColor((int)animator.getAnimatedValue()));
        colorAnimation.start();
    }


    public static void setFabColors(FloatingActionButton fab){
        if (fab == null)return;
        // The enabled background color is combined with a disabled-state list built from the FAB's
        // context.
        ViewCompat.setBackgroundTintList(fab, ColorStateHelper.buildStateList(
                StartupManager.getInstance().getColorsBundle().getRaisedButtonEnabledBackground(),
                ColorStateHelper.buildStateList(fab.getContext(), StartupManager.getInstance().getColorsBundle().getRaisedButtonDisabledBackground())));
    }

    public static void setTextInputColors(TextInputLayout textInputLayout){
        if (textInputLayout == null)return;
        textInputLayout.setBoxStrokeColor(StartupManager.getInstance().getColorsBundle().getActionButtonText());
        // Negative attribute ids mean the state must be absent, so the first entry applies to
        // disabled inputs and the trailing empty set applies to all others.
        textInputLayout.setBoxStrokeErrorColor(new ColorStateList(new int[][]{ new int[]{-android.R.attr.state_enabled}, new int[]{} },
                new int[]{ ContextCompat.getColor(textInputLayout.getContext(), R.color.textinputlayout_errortextcolordisabled),
                        StartupManager.getInstance().getColorsBundle().getErrorText() }));
        // The error icon and the error text below use the same disabled-then-default pair as the
        // error stroke.
        textInputLayout.setErrorIconTintList(new ColorStateList(new int[][]{ new int[]{-android.R.attr.state_enabled}, new int[]{} },
                        new int[]{ ContextCompat.getColor(textInputLayout.getContext(), R.color.textinputlayout_errortextcolordisabled),
                                StartupManager.getInstance().getColorsBundle().getErrorText() }));
        // The hint uses the action color while focused and a fixed resource color when not
        // focused.
        textInputLayout.setDefaultHintTextColor(new ColorStateList(new int[][]{ new int[]{android.R.attr.state_focused}, new int[]{-android.R.attr.state_focused} },
                new int[]{ StartupManager.getInstance().getColorsBundle().getActionButtonText(),
                        ContextCompat.getColor(textInputLayout.getContext(), R.color.textinputlayout_hinttextcolornotfocused) }));
        textInputLayout.setErrorTextColor(new ColorStateList(new int[][]{ new int[]{-android.R.attr.state_enabled}, new int[]{} },
                new int[]{ ContextCompat.getColor(textInputLayout.getContext(), R.color.textinputlayout_errortextcolordisabled),
                        StartupManager.getInstance().getColorsBundle().getErrorText() }));

    }
    public static void setViewLoginBackground(View mainView) {
        if (mainView == null)return;
        mainView.setBackgroundColor(StartupManager.getInstance().getColorsBundle().getLoginBackground());
    }
    public static void setImageFilterText(ImageView imageView){
        if (imageView == null)return;
        imageView.setColorFilter(StartupManager.getInstance().getColorsBundle().getActionButtonText());
    }
    public static void setTextErrorColor(TextView textView){
        if (textView == null)return;
        textView.setTextColor(StartupManager.getInstance().getColorsBundle().getErrorText());
    }
    public static void setRaisedButtonColors(MaterialButton actionButton){
        if (actionButton == null)return;
        // Background and text each combine an enabled color with a disabled list built from the
        // button's context, the same pattern as setFabColors.
        ViewCompat.setBackgroundTintList(actionButton, ColorStateHelper.buildStateList(
                        StartupManager.getInstance().getColorsBundle().getRaisedButtonEnabledBackground(),
                        ColorStateHelper.buildStateList(actionButton.getContext(), StartupManager.getInstance().getColorsBundle().getRaisedButtonDisabledBackground())));
        actionButton.setTextColor(ColorStateHelper.buildStateList(
                        StartupManager.getInstance().getColorsBundle().getRaisedButtonEnabledText(),
                        ColorStateHelper.buildStateList(actionButton.getContext(), StartupManager.getInstance().getColorsBundle().getRaisedButtonDisabledText())));
    }
    public static void resetCardBackground(MaterialCardView card){
        if (card == null) return;
        // Animates toward the login background, but only when the card currently shows the
        // action-button text color, because of the start-color check in animateCardBackground.
        animateCardBackground(card, false);
    }
    public static void setViewNewUserBackground(View newUserSection) {
        if (newUserSection == null)return;
        newUserSection.setBackgroundColor(StartupManager.getInstance().getColorsBundle().getLoginNewUserBackground());
    }
    public static void setTextPrimaryColor(TextView textView){
        if (textView == null)return;
        textView.setTextColor(StartupManager.getInstance().getColorsBundle().getPrimaryText());
    }
    /**
     * setIconTint takes a ColorStateList, so the single color is wrapped with valueOf and applies
     * in every state.
     */
    public static void setButtonIconTint(MaterialButton button){
        if (button == null)return;
        button.setIconTint(ColorStateList.valueOf(StartupManager.getInstance().getColorsBundle().getActionButtonText()));
    }
    public static void setTextSecondaryColor(TextView textView){
        if (textView == null)return;
        textView.setTextColor(StartupManager.getInstance().getColorsBundle().getSecondaryText());
    }
    public static void setButtonNewUserText(MaterialButton button) {
        if (button == null)return;
        button.setTextColor( StartupManager.getInstance().getColorsBundle().getLoginNewUserText());
    }
    public static void setTextAccentColor(TextView textView){
        if (textView == null)return;
        textView.setTextColor(StartupManager.getInstance().getColorsBundle().getActionButtonText());
    }

    public static void setTextAccentContextColor(TextView textView) {
        if (textView == null)return;
        // Unlike setTextAccentColor, passes the color through ColorStateHelper.buildStateList with
        // the view's context instead of setting a plain color.
        textView.setTextColor(ColorStateHelper.buildStateList(textView.getContext(), StartupManager.getInstance().getColorsBundle().getActionButtonText()));
    }

    public static void setTextTertiaryColor(TextView disclaimer) {
        if (disclaimer == null)return;
        disclaimer.setTextColor(StartupManager.getInstance().getColorsBundle().getTertiaryText());

    }
    public static void setCardHeaderColors(TextView tag){
        if (tag == null)return;
        tag.setBackgroundColor(StartupManager.getInstance().getColorsBundle().getCardHeaderBackground());
        tag.setTextColor(StartupManager.getInstance().getColorsBundle().getCardHeaderText());
    }
    /**
     * Same pairing as setCardHeaderColors, using the title-bar background and text colors.
     */
    public static void setTitleBarColors(TextView titleBar){
        if (titleBar == null)return;
        titleBar.setBackgroundColor(StartupManager.getInstance().getColorsBundle().getTitleBarBackground());
        titleBar.setTextColor(StartupManager.getInstance().getColorsBundle().getTitleBarText());
    }
}
