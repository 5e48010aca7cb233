package com.miletia.mongoose.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout, makes its Toolbar the action bar,
 * and takes Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go Up to.
     */
    public static class ParentChecker {

        /**
         * True when one of the screen's parent classes, other than the screen itself, is an
         * activity of this app.
         */
        public boolean isAvailable(Context context, String variant) {
            return findParent(context) != null;
        }

        static String findParent(Context context) {
            if (context instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) context).getParentClassNamesArray()) {
                    if (!name.equals(context.getClass().getName())) {
                        try {
                            context.getPackageManager().getActivityInfo(new ComponentName(context, name), 0);
                            return name;
                        } catch (PackageManager.NameNotFoundException e) {
                            // not a screen of this app
                        }
                    }
                }
            }
            return null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called by onCreate, so that views can be found after it.
     */
    protected abstract void setContentView();

    /**
     * Called when the screen's ads are to be loaded after a delay.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = ParentChecker.findParent(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
