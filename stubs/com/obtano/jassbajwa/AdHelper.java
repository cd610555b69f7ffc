package com.obtano.jassbajwa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is requested and the ad layout
 * stays empty.
 */
final class AdHelper
{
    private AdHelper()
    {
    }

    static void setUpAd(final Activity activity, final LinearLayout adLayout)
    {
        // no ad service: the layout is left empty
    }

    static void refresh()
    {
        // no ad to refresh
    }
}
