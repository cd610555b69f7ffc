package com.obtano.jassbajwa;

import android.content.Context;

/**
 * The app's default colour, and the name that a share uses when nothing more is known.
 */
final class ColorHelper
{
    private ColorHelper()
    {
    }

    /** The theme's primary colour. */
    static int getDefaultColor(final Context context)
    {
        return ThemeHelper.getColor(context, R.attr.colorPrimary);
    }

    /** The app's own name, which stands for what the user listens to when no track tells it. */
    static String getColorName(final Context context, final int color)
    {
        return context.getString(R.string.app_name);
    }
}
