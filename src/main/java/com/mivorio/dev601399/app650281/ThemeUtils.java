/*
 * Static helpers over a Context's theme: resolving an attribute to the resource it references,
 * layering a theme on a context, and reading colour attributes through one shared readColor.
 */
package com.mivorio.dev601399.app650281;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from themes: theme references, text colours and colour attributes.
 */
public final class ThemeUtils {

    /** The resource id an attribute of the context's theme points at (e.g. a theme), or 0 if unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows chains of references, so resourceId names the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context styled with the given theme on top of its own. */
    public static Context wrap(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context context) {
        // The fallback 0 is fully transparent black, so callers cannot tell an unset colour from
        // that colour.
        return readColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return readColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a colour attribute (e.g. colorPrimary) has in the context's theme, 0 if unset. */
    public static int getColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    private static int readColor(Context context, int attr, int fallback) {
        // The attribute array has one element, so the value is at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // A colour state list gives its default colour.
        int color = a.getColor(0, fallback);
        // recycle hands the array back to the framework, so it must come after getColor, and a
        // must not be used afterwards.
        a.recycle();
        return color;
    }
}
