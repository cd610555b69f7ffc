package com.obtano.jassbajwa;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets their layout and toolbar, shows Up when a parent screen can be
 * reached, and hands the toolbar's colours to the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Sets the screen's layout, which holds a toolbar with the id toolbar. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** The class names of the screens that may be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    /**
     * The toolbar's background and foreground colours; -1 for either means the theme's.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int fgColor);

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if( isToolbarEnabled() ) {
            final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if( toolbar != null ) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if( actionBar != null ) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        final int toolbarTheme = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeHelper.getColor(this, R.attr.colorPrimary), toolbarTheme != 0
            ? ThemeHelper.getForegroundColor(ThemeHelper.getThemedContext(this, toolbarTheme)) : -1);
    }

    protected void setToolbarTitle(final int titleId)
    {
        setTitle(titleId);
    }

    /**
     * Ends the options menu that a screen has inflated into menu.
     *
     * @param detail whether the screen shows a single item rather than a list
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
            final boolean detail)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
