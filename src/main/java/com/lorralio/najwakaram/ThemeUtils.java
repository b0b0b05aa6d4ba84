package com.lorralio.najwakaram;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors from the app's themes and derives the colors drawn over them.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute points at, or 0 when the theme does not set it.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary color of the given theme or style, black when it sets none.
     */
    static int getThemeColor(Context context, int themeId) {
        TypedArray a = context.obtainStyledAttributes(themeId, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The color of the theme attribute in the context's theme, black when it is not set.
     */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * White over dark colors and black over light ones.
     */
    static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The item color blended halfway into the background color: a dimmer shade of the item color
     * that still reads over that background.
     */
    static int getSecondaryColor(int backgroundColor, int itemColor) {
        return Color.rgb((Color.red(backgroundColor) + Color.red(itemColor)) / 2,
                (Color.green(backgroundColor) + Color.green(itemColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(itemColor)) / 2);
    }
}
