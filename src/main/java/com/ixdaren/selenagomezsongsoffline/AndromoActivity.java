package com.ixdaren.selenagomezsongsoffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lets the subclass set its content view, then makes the
 * layout's toolbar the action bar and shows Up only when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /**
     * Sets the title the action bar, or the toolbar standing in for it, shows.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The subclass's onCreateOptionsMenu ends here once it has inflated its own items. The base
     * adds no items of its own, so the inflater and the flag are not used.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hook for loading ads after the screen is up. The base has nothing to load.
     */
    protected void onDelayedAdLoad() {
    }

    /**
     * Hook for colours taken from a toolbar image: the background colour and the accent, -1 for
     * none. This app has no toolbar image, so the base never calls it.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
    }

    /**
     * Sets the activity's layout. Called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Whether Up is shown in the action bar.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Simple names, in this package, of the screens that can lead to this one.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Tells whether an activity has a parent screen to go up to.
     */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent class names, other than its own, is an activity
         * this app declares. navigationStyle names the app's navigation style; with every style
         * the answer comes from the parent class names alone.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity))
                return false;
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null)
                return false;
            PackageManager packageManager = activity.getPackageManager();
            String packagePrefix = activity.getPackageName() + ".";
            for (String name : names) {
                if (name.equals(activity.getClass().getSimpleName()))
                    continue;
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, packagePrefix + name), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app.
                }
            }
            return false;
        }
    }
}
