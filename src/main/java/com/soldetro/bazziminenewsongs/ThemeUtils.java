/*
 * Reads colours and resource ids from themes: getColor resolves one attribute through
 * obtainStyledAttributes and recycles the TypedArray in finally, even when getColor throws, and
 * obtainTheme copies the context's theme into a new one before applying a style over it.
 */
package com.soldetro.bazziminenewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    // the colour that attr names in the context's theme, 0 when the theme has none
    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    // the resource (a style, say) that attr names in the context's theme, 0 when the theme has none
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed to its final resource; resolveAttribute
        // gives false when the theme lacks attr.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    // the context's theme with the style applied over it
    public static Resources.Theme obtainTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force is true, so the style's values replace values the copied theme already has.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    // the theme's primary text colour, -1 when it has none
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /**
     * The fallback is used when the theme gives no colour for colorAccent.
     */
    public static int getAccentColor(Resources.Theme theme, int fallback) {
        return getColor(theme, R.attr.colorAccent, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
