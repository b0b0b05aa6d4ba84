package com.lorralio.najwakaram;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base activity of the app's screens. onCreate lets the subclass set its layout through
 * setContentView(), then makes the layout's toolbar the action bar when the subclass enables it,
 * with the up arrow when the screen is a detail screen or its parent can be reached. Once the
 * screen is created the toolbar's colors are handed to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity can navigate up to a parent screen.
     */
    public static class NavigationHelper {

        /**
         * True when the activity's parent class names list a class other than the activity
         * itself; the names omit the package prefix. The navigation style names how the app
         * reaches its screens ("material" for a toolbar with an up arrow).
         */
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            String self = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            if (parents != null) {
                for (String parent : parents) {
                    if (parent != null && parent.length() > 0 && !self.equals(prefix + parent)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Sets the activity's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * True when the subclass colors the window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /**
     * The class names, without package prefix, of the screens this one can be reached from.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && (isDetailActivity() || isParentReachable())) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar is drawn in the theme's primary color; -1 lets the subclass derive the icon
        // color from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Shows the title in the toolbar, or in the window title without one.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Called by subclasses once they have inflated their menu. The base adds no items of its own,
     * so only the subclass's items show.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && (isDetailActivity() || isParentReachable())) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when ads may be loaded after the screen has settled; the base loads none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background color and the color for items drawn on it; -1 for
     * either means it is not known.
     */
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarIconColor) {
    }
}
