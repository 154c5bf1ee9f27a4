/*
 * Gives every screen the same lifecycle steps. onCreate calls the subclass's setContentView() hook
 * and makes R.id.toolbar the action bar, showing Up only when isParentReachable() is true.
 * onPostCreate passes the theme's primary and accent colours to onToolbarSwatchReady. The first
 * onStart posts onDelayedAdLoad so that it runs afterwards. Up always returns to MainActivity, and
 * subclasses change the defaults by overriding the boolean and array hooks.
 */
package com.mivorio.dev585695.app721998;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the subclass's layout, its toolbar and Up, and calls the subclass's
 * toolbar-colour and delayed-ad hooks.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Kept per instance, so a recreated activity posts its delayed call again.
     */
    private boolean adLoadPosted;

    /** Tells whether an activity is listed among the screens its parent offers. */
    public static class ReachabilityChecker {
        public boolean isReachable(Activity activity, String tag) {
            // Checks whether the activity's own class name is in its own getParentClassNamesArray;
            // tag is not read. With the default empty array this is always false.
            return activity instanceof MivorioActivity && Arrays.asList(
                    ((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // A new empty array on each call.
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Analytics hooks: there is no analytics service, so nothing reads them. */
    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /** Called once after onCreate with the toolbar's colours, -1 where there is none. */
    protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
    }

    /** Called once after the screen has started. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be set here, before the toolbar is looked up.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional. Without one, or with isToolbarEnabled false, the action bar
        // stays whatever the theme provides.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // After setSupportActionBar, getSupportActionBar returns the toolbar's action bar, so
            // it is not null here.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With no action bar, the hook still runs once, with -1 for both colours.
        if (getSupportActionBar() == null) {
            onToolbarSwatchReady(-1, -1);
            return;
        }
        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, R.attr.colorAccent});
        // A colour missing from the theme reads as -1.
        onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
        // A TypedArray has to be recycled after it is read.
        colors.recycle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // The Runnable runs after the current main-thread message, so onDelayedAdLoad is
            // called after onStart returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // Returns what the base class gives for the menu; the inflater and the detail flag are not
        // read.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // CLEAR_TOP brings an existing MainActivity forward and finishes the screens above it;
            // finish() also closes this screen.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        // Other items go to the base class.
        return super.onOptionsItemSelected(item);
    }
}
