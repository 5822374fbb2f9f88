package com.mivorio.dev455392.app959679;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the screen's layout through its setContentView() hook, the toolbar
 * with its title and Up navigation to the parent screen the screen names, and the hooks the screens
 * override.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether Up from a screen can reach one of the parent screens it names. */
    public static class NavigationHelper {
        /** True when one of the screen's parent classes exists and is another activity of this app. */
        public boolean canReachParent(Activity activity, String style) {
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).findParentClass() != null;
        }
    }

    /** Sets the screen's layout; called by onCreate before the screen's own views are looked up. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The class names of the screens Up may return to, the first one found wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called once the screen is up, to load the ads that wait for it. */
    public void onDelayedAdLoad() {
    }

    /** Called once the toolbar is set up with its background colour and text colour; -1 where there is none. */
    protected void onToolbarSwatchReady(int rgb, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    /** Once the screen has set itself up, tells it the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int rgb = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            TypedArray text = toolbar.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            int textColor = text.getColor(0, -1);
            text.recycle();
            onToolbarSwatchReady(rgb, textColor);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends a screen's menu set-up; showBaseItems has the base add items of its own, and it has none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = item.getItemId() == android.R.id.home ? findParentClass() : null;
        if (parent == null)
            return super.onOptionsItemSelected(item);
        startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        return true;
    }

    private Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                if (Activity.class.isAssignableFrom(parent) && parent != getClass())
                    return parent;
            } catch (ClassNotFoundException notInThisApp) {
                // try the next name
            }
        }
        return null;
    }
}
