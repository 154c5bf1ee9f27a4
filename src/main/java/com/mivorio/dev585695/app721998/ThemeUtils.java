/*
 * Static helpers that each read one attribute from a Context's theme. They pass a one-element
 * array to obtainStyledAttributes, so the value is always at index 0, and recycle the TypedArray
 * before returning. getIconColor and getInactiveColor build on getColorAttr and on the platform
 * disabledAlpha attribute. They expect a themed context, for example one returned by obtainTheme.
 */
package com.mivorio.dev585695.app721998;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/** Reads colours and theme references from a context's theme. */
public class ThemeUtils {

    /** The resource id a theme attribute points at, 0 when it is not set. */
    public static int getResourceIdAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resourceId = values.getResourceId(0, 0);
        // Recycled before the value is returned, because TypedArrays are pooled and must not be
        // touched after recycle.
        values.recycle();
        return resourceId;
    }

    /** A context that carries the given theme over the context's own. */
    public static Context obtainTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour that icons take in the context's theme. */
    public static int getIconColor(Context themed) {
        return getColorAttr(themed, R.attr.colorControlNormal);
    }

    /** The given colour dimmed by the theme's disabled alpha. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 is used only when the theme defines no disabledAlpha.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only alpha is scaled, and red, green and blue are kept: an opaque colour (alpha 255) at
        // 0.5 gets alpha round(127.5) = 128.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }

    /** A colour attribute of the context's theme (the default colour of a colour list). */
    public static int getColorAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // Black is returned when the attribute is unset or is not a colour.
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }
}
