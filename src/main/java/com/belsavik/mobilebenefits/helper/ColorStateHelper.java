package com.belsavik.mobilebenefits.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import com.belsavik.mobilebenefits.pfa.R;

/**
 * Builds the enabled/disabled colour lists that ThemeColorizer gives buttons and texts.
 */
public final class ColorStateHelper {

    private ColorStateHelper() {
    }

    /**
     * Enabled shows enabledColor; any other state shows the default colour of disabled.
     */
    public static ColorStateList buildStateList(int enabledColor, ColorStateList disabled) {
        return new ColorStateList(new int[][]{ new int[]{android.R.attr.state_enabled}, new int[]{} },
                new int[]{ enabledColor, disabled.getDefaultColor() });
    }

    /**
     * Shows color, and when disabled the same colour at Material's disabled emphasis
     * (material_emphasis_disabled, 38% of its alpha).
     */
    public static ColorStateList buildStateList(Context context, int color) {
        float disabledAlpha = ResourcesCompat.getFloat(context.getResources(), R.dimen.material_emphasis_disabled);
        int disabledColor = ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * disabledAlpha));
        return new ColorStateList(new int[][]{ new int[]{-android.R.attr.state_enabled}, new int[]{} },
                new int[]{ disabledColor, color });
    }
}
