package com.obtano.jassbajwa;

/**
 * The attribute sets of the app's own views, each in the index order its view reads.
 */
final class ViewAttributes
{
    private ViewAttributes()
    {
    }

    static final class Styleable
    {
        /** 0 ratio mask, 1 height ratio, 2 reference view, 3 width ratio. */
        static final int[] AspectRatioImageView = {
            R.attr.aspectMask, R.attr.heightRatio, R.attr.referenceView, R.attr.widthRatio
        };

        private Styleable()
        {
        }
    }
}
