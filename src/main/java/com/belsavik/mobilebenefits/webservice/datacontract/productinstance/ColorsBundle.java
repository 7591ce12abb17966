/*
 * Holds the product instance's theme colours as text and turns each one into an Android colour int
 * when asked. Each getter reads only its own field and calls Color.parseColor again on every call,
 * so nothing is cached and the getters can be called in any order. A string that cannot be parsed
 * shows up only when its getter is called, as an IllegalArgumentException from Color.parseColor.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import android.graphics.Color;

import java.io.Serializable;

/**
 * The product instance's theme colours as sent by the server in the startup bundle. Each field
 * holds a colour string ("#RRGGBB" or "#AARRGGBB"); its getter returns the parsed colour int.
 */
public class ColorsBundle implements Serializable {
    /**
     * Besides the two hex forms, Color.parseColor also accepts the colour names it knows, such as
     * "red", so a field may hold one of those.
     */
    public String topBarBackground;
    public String topBarText;
    public String titleBarBackground;
    public String titleBarText;
    public String bottomBarBackground;
    public String bottomBarSelectedItem;
    public String bottomBarUnselectedItem;
    public String loginBackground;
    public String loginNewUserBackground;
    public String loginNewUserText;
    public String cardBackground;
    public String cardHeaderBackground;
    public String cardHeaderText;
    public String primaryText;
    public String secondaryText;
    public String tertiaryText;
    public String errorText;
    public String actionButtonText;
    public String homeScreenActionButton;
    public String raisedButtonEnabledBackground;
    public String raisedButtonEnabledText;
    public String raisedButtonDisabledBackground;
    public String raisedButtonDisabledText;

    /**
     * With "#336699" the result is 0xFF336699, because a six-digit colour gets full alpha, while
     * "#80336699" keeps its alpha of 0x80.
     */
    public int getTopBarBackground() {
        return Color.parseColor(topBarBackground);
    }

    public int getTopBarText() {
        return Color.parseColor(topBarText);
    }

    public int getTitleBarBackground() {
        return Color.parseColor(titleBarBackground);
    }

    public int getTitleBarText() {
        return Color.parseColor(titleBarText);
    }

    public int getBottomBarBackground() {
        return Color.parseColor(bottomBarBackground);
    }

    public int getBottomBarSelectedItem() {
        return Color.parseColor(bottomBarSelectedItem);
    }

    public int getBottomBarUnselectedItem() {
        return Color.parseColor(bottomBarUnselectedItem);
    }

    public int getLoginBackground() {
        return Color.parseColor(loginBackground);
    }

    public int getLoginNewUserBackground() {
        return Color.parseColor(loginNewUserBackground);
    }

    public int getLoginNewUserText() {
        return Color.parseColor(loginNewUserText);
    }

    public int getCardBackground() {
        return Color.parseColor(cardBackground);
    }

    public int getCardHeaderBackground() {
        return Color.parseColor(cardHeaderBackground);
    }

    public int getCardHeaderText() {
        return Color.parseColor(cardHeaderText);
    }

    /**
     * The parsed int is not kept, so each call parses primaryText again; a caller styling many
     * views can hold on to the result instead.
     */
    public int getPrimaryText() {
        return Color.parseColor(primaryText);
    }

    public int getSecondaryText() {
        return Color.parseColor(secondaryText);
    }

    public int getTertiaryText() {
        return Color.parseColor(tertiaryText);
    }

    public int getErrorText() {
        return Color.parseColor(errorText);
    }

    public int getActionButtonText() {
        return Color.parseColor(actionButtonText);
    }

    public int getHomeScreenActionButton() {
        return Color.parseColor(homeScreenActionButton);
    }

    public int getRaisedButtonEnabledBackground() {
        return Color.parseColor(raisedButtonEnabledBackground);
    }

    public int getRaisedButtonEnabledText() {
        return Color.parseColor(raisedButtonEnabledText);
    }

    public int getRaisedButtonDisabledBackground() {
        return Color.parseColor(raisedButtonDisabledBackground);
    }

    /**
     * A new theme colour follows the same pattern: a public string field plus a getter that passes
     * that field to Color.parseColor.
     */
    public int getRaisedButtonDisabledText() {
        return Color.parseColor(raisedButtonDisabledText);
    }
}
