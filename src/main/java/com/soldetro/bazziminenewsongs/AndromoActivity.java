/*
 * Gives each screen the same start-up: onCreate lays out the subclass's views, then shows the up
 * arrow or hides the action bar, and onPostCreate reads the theme's primary colour and passes it
 * to the subclass. Subclasses supply the title, layout, parent list and toolbar answers through
 * the abstract methods, and NavigationHelper checks the parent list against the running class.
 */
package com.soldetro.bazziminenewsongs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, then the action bar's title and up arrow, and
 * reports the toolbar colours of the theme once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class NavigationHelper {
        // true when the parent class names list a class other than this activity's own
        public boolean isParentReachable(AndromoActivity activity, String style) {
            String[] classNames = activity.getParentClassNamesArray();
            if (null != classNames) {
                for (String name : classNames) {
                    // The full class name is the package name plus the array entry, so the entry
                    // "Main" in package p is compared with "p.Main".
                    if (!activity.getClass().getName().equals(activity.getPackageName() + "." + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout comes first, so any action bar it installs there is the one that
        // getSupportActionBar returns and configures.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            if (isToolbarEnabled()) {
                // The up arrow follows the subclass's own answer, not NavigationHelper.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 for a colour the theme does not give
        int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        // A colour of 0 from ThemeUtils reaches the subclass as -1, and the title text colour is
        // always -1.
        onToolbarSwatchReady(toolbarColor == 0 ? -1 : toolbarColor, -1);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(resId);
        }
    }

    // the menu is already inflated by the caller; addDefaultItems asks for none here
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        // Gives back the framework's own result whatever addDefaultItems is.
        return super.onCreateOptionsMenu(menu);
    }
}
