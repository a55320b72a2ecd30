/*
 * Base activity that the audio screens extend. onCreate builds the layout through the abstract
 * setContentView hook and can make the layout's toolbar the support action bar with an Up arrow.
 * It then queues two callbacks on a main-thread Handler. Subclass answers about the toolbar, the
 * parent and the parent class names drive this setup and the Up handling in onOptionsItemSelected.
 * Up finds its target at run time through ActivityParentChecker.findParent, which loads the named
 * classes by reflection. onDestroy cancels both queued callbacks, so a screen closed early never
 * receives them.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate calls the setContentView() hook and, when the screen enables
 * it, makes the support Toolbar R.id.toolbar of that layout the action bar, all before it returns,
 * so the screen can look up its views and set the toolbar title right after super.onCreate.
 * onToolbarSwatchReady and onDelayedAdLoad are posted, so they run only after the screen's own
 * onCreate has finished.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Time from creation to onDelayedAdLoad. */
    private static final long DELAYED_AD_LOAD_MILLIS = 2000;

    /**
     * Bound to the main looper, so both callbacks run on the UI thread. The same instance must be
     * used to remove them in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** No swatch colours are known, so both values are -1. */
    private final Runnable swatchRunner = new Runnable() {
        @Override
        public void run() {
            onToolbarSwatchReady(-1, -1);
        }
    };

    /**
     * Kept in fields so onDestroy can remove these exact Runnable instances, because
     * removeCallbacks matches by identity.
     */
    private final Runnable adLoadRunner = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** false leaves the window and status bar colours to the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the activities Up may lead to; the first one in the app is used. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** true shows the Up arrow in the toolbar and lets android.R.id.home go to the parent. */
    protected abstract boolean isParentReachable();

    /** true makes the layout's R.id.toolbar the support action bar. */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once after onCreate has finished. swatchColor is the toolbar background and
     * swatchTitleColor its text colour; -1 means there is no colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
    }

    /** Called once, some time after creation. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands over the context before the layout is built. AudioCacheMap.getDirectory reads it
        // back and has no folder until this has run.
        NetworkChecker.setContext(this);
        setContentView();
        // If the layout has no toolbar, no action bar is installed, and setToolbarTitle then falls
        // back to the window title.
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        handler.post(swatchRunner);
        // If the screen is destroyed within the 2000 ms, onDestroy removes this before it fires,
        // so onDelayedAdLoad never runs.
        handler.postDelayed(adLoadRunner, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(swatchRunner);
        handler.removeCallbacks(adLoadRunner);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Finishes the options menu the screen has inflated. The base adds no items of its own, so
     * the flag changes nothing. Returns true so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled here only when the screen allows Up and a parent class is found.
        // Otherwise the item goes to the superclass unchanged.
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            Class<? extends Activity> parent = ActivityParentChecker.findParent(this);
            if (parent != null) {
                // An instance of the parent already in the task is brought back; else one starts.
                Intent up = new Intent(this, parent);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                // finish removes this screen, so Back from the parent does not come back to it.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go Up to. The style names the screen's design style;
     * the answer does not depend on it.
     */
    public static class ActivityParentChecker {

        public boolean canReachParent(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * The first activity class named by getParentClassNamesArray that exists in the app,
         * other than the activity's own class, or null.
         */
        static Class<? extends Activity> findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                // Skips blank entries and the screen's own class, so a screen is never its own
                // parent. For example, {"", own class name, "a.Main"} gives a.Main if that class
                // loads.
                if ((name == null) || (name.length() == 0) || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // initialize is false, so the class is only loaded and its static initialisers
                    // do not run for this check.
                    Class<?> c = Class.forName(name, false, activity.getClassLoader());
                    // A name that loads but is not an Activity is passed over, the same as a
                    // missing one.
                    if (Activity.class.isAssignableFrom(c)) {
                        return c.asSubclass(Activity.class);
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this app; the next name is tried.
                }
            }
            return null;
        }
    }
}
