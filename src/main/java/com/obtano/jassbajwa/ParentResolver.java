package com.obtano.jassbajwa;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Tells whether a screen has a parent screen that Up can go back to.
 */
final class ParentResolver
{
    /**
     * True when one of the screen's parent class names, other than its own, is a screen of
     * this app.
     *
     * @param style the app's navigation style, which every screen shares
     */
    boolean isReachable(final AndromoActivity activity, final String style)
    {
        for( String name : activity.getParentClassNamesArray() ) {
            if( !name.equals(activity.getClass().getName()) ) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch( PackageManager.NameNotFoundException x ) {
                    // not a screen of this app
                }
            }
        }
        return false;
    }
}
