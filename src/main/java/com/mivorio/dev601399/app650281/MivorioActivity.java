/*
 * Shared base for screens. onCreate asks the subclass to lay itself out, installs the layout's
 * Toolbar as the action bar when enabled, and shows the up arrow when a parent is reachable.
 * onPostCreate posts a runnable to the main looper, so it runs only after creation returns; unless
 * the screen is finishing, it reports the toolbar colours and triggers the ad load. onDestroy
 * drops the pending runnable, and so does onDelayedAdLoad, so an early direct call replaces the
 * scheduled one. Subclasses supply their layout, toolbar and navigation choices through the
 * abstract hooks.
 */
package com.mivorio.dev601399.app650281;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook, makes the
 * layout's Toolbar the action bar, and once the screen is up reports the toolbar colours (taken
 * from the theme) and lets the screen load its ad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so posted work lands on the UI thread's queue behind the lifecycle
     * work already queued there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Runs once the subclass's onCreate has finished, so the music_controls stub is inflated.
    private final Runnable screenReady = new Runnable() {
        @Override
        public void run() {
            // A screen that finished during onCreate gets neither the colours nor the ad.
            if (isFinishing()) {
                return;
            }
            // -1, -1: no swatch colour; the text colour comes from the toolbar theme.
            onToolbarSwatchReady(-1, -1);
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to come before the toolbar lookup, because findViewById needs the laid-out
        // content. A layout without R.id.toolbar keeps whatever action bar the theme gives.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Skipped when neither the toolbar nor the theme supplies an action bar.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Posted rather than called directly, so the work runs after onPostCreate has returned.
        handler.post(screenReady);
    }

    @Override
    protected void onDestroy() {
        // Removing the runnable before super keeps a destroyed activity from receiving
        // onToolbarSwatchReady or an ad load.
        handler.removeCallbacks(screenReady);
        super.onDestroy();
    }

    public void setToolbarTitle(int titleRes) {
        // Sets both the activity title and the action bar title, since there may be no action bar.
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Called once the screen is up. The base only drops a still-pending scheduled call, so a direct
     * call does not load twice; subclasses call super and then load the ad into their layout.
     */
    public void onDelayedAdLoad() {
        handler.removeCallbacks(screenReady);
    }

    /**
     * Finishes a subclass's onCreateOptionsMenu(Menu): the menu is shown when this returns true.
     * The base adds no items of its own, whatever addBaseItems says.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The colours of the toolbar swatch: the controls background and the text/icon colour, -1 for
     * each when there is none (the text colour is then read from the toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Lays out the screen, normally with setContentView(layoutRes). */
    protected abstract void setContentView();

    /** Class names of the screens this one may navigate up to. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Tells whether a screen has a parent to navigate up to: one of the class names its
     * getParentClassNamesArray() gives exists in the app. The variant names the UI style the
     * caller was built for; every variant is checked the same way.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String variant) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            // Returns on the first name that loads. The initialize flag is false, so this only
            // checks that the class exists and does not run its static initializers.
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(className, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this build; try the next one.
                }
            }
            return false;
        }
    }
}
