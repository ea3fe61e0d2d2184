/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry serves: the platform's own
 * action bar stands behind getSupportActionBar.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Needs no AppCompat theme, unlike appcompat, whose activity throws without one.
 */
public class ActionBarActivity extends Activity {

    /**
     * Null when the window has no action bar.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
