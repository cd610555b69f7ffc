package com.obtano.jassbajwa;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeHelper
{
    private ThemeHelper()
    {
    }

    /** The colour the theme gives the attribute, 0 when it gives none. */
    static int getColor(final Context context, final int attr)
    {
        final TypedValue value = new TypedValue();
        if( !context.getTheme().resolveAttribute(attr, value, true) ) {
            return 0;
        }
        if( value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT ) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /** The resource the theme gives the attribute, 0 when it gives none. */
    static int getResourceId(final Context context, final int attr)
    {
        final TypedValue value = new TypedValue();
        if( !context.getTheme().resolveAttribute(attr, value, false) ) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    static Context getThemedContext(final Context context, final int themeId)
    {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour, what it draws on its background. */
    static int getForegroundColor(final Context context)
    {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour at the theme's disabled alpha, for controls that are off. */
    static int getIconColor(final Context context, final int color)
    {
        final TypedValue value = new TypedValue();
        float alpha = 0.5f;
        if( context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ) {
            alpha = value.getFloat();
        }
        return (color & 0x00FFFFFF) | (Math.round(alpha * ((color >>> 24) & 0xFF)) << 24);
    }
}
