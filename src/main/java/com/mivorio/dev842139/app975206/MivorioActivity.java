package com.mivorio.dev842139.app975206;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, puts the layout's toolbar up as the action
 * bar, shows Up when a parent screen exists and goes there, and hands the toolbar colour to the
 * screen once it is built.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout; called right after {@code super.onCreate}. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Toolbar colour and foreground colour of this screen; -1 where there is none. */
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, since findViewById searches the layout this sets.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar keeps the theme's action bar, if it has one.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Up shows only when the screen says its parent is reachable.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate has built the screen; colorPrimary of its theme, -1
        // when the theme has none.
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int toolbarColor = a.getColor(0, -1);
        // The array goes back to the pool and must not be read after this.
        a.recycle();
        onToolbarSwatchReady(toolbarColor, -1);
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses a parent already in the back stack instead of
                // stacking a new copy; finish then removes this screen.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
                return true;
            }
        }
        // Other items, and Up with no parent found, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen, named in its parent class names, to go up to. */
    static class ParentChecker {
        boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            if (activity instanceof MivorioActivity) {
                // Names must be fully qualified for Class.forName; they are tried in order and the
                // first that loads wins.
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class<?> parent = Class.forName(name);
                        // A screen listing its own class is skipped, so Up never restarts the same
                        // screen.
                        if (parent != activity.getClass()) {
                            return parent;
                        }
                    } catch (ClassNotFoundException e) {
                        // the next name is tried
                    }
                }
            }
            return null;
        }
    }
}
