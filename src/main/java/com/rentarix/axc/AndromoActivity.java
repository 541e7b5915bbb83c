package com.rentarix.axc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content view through the setContentView() hook,
 * sets up the action bar (title, up button when a parent screen is reachable) and hands the
 * toolbar colour to the screen.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a screen's parent screens can be reached, that is whether one of the classes
     * the screen names as its parents, other than itself, is part of the app.
     */
    static class ParentChecker {

        /**
         * The screen's own class never counts as a parent, so a screen that names only itself has
         * no up button. Any context that is not an AndromoActivity gives false.
         */
        boolean isReachable(Context context, String navigationStyle) {
            if (context instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) context).getParentClassNamesArray()) {
                    if (!name.equals(context.getClass().getName()) && context.getPackageManager()
                            .resolveActivity(new Intent().setClassName(context, name), 0) != null) {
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

    protected abstract boolean isParentReachable();

    protected abstract void onToolbarSwatchReady(int toolbarColor, int primaryColor);

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the action bar is looked up, because the action bar
        // belongs to the window decor that setContentView installs.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The swatch is handed over once creation is done, with the theme's colorPrimary as the
        // toolbar colour.
        onToolbarSwatchReady(ScreenUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view runs onDelayedAdLoad on a later pass of the main thread, after
        // the current lifecycle calls have returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The menu is shown as the screen inflated it; the flag, which the screen passes as false,
     * changes nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // This is final, so subclasses retain state through
        // onRetainCustomNonConfigurationInstance, which keeps nothing by default.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Called once the screen is shown, to load what can wait, such as ads. */
    public void onDelayedAdLoad() {
    }
}
