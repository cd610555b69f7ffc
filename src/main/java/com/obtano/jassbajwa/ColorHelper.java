package com.obtano.jassbajwa;

import android.content.Context;

import java.util.Locale;

/**
 * The app's default colour and colour names.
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

    /** The colour as #RRGGBB. */
    static String getColorName(final Context context, final int color)
    {
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
