package com.lorralio.najwakaram;

import android.content.Context;

/**
 * Names the app's screens by their index in the activity classes array.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The title of the activity at the index, from its "ClassName_activity_title" string; empty
     * for an index outside the array or a class without a title.
     */
    static String getName(Context context, int activityIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex < 0 || activityIndex >= classes.length) {
            return "";
        }
        int titleId = context.getResources().getIdentifier(
                classes[activityIndex] + "_activity_title", "string", context.getPackageName());
        return titleId != 0 ? context.getString(titleId) : "";
    }
}
