/*
 * Checks that AspectRatioImageView sizes itself from its image's 2:1 shape under each aspectMask
 * value. It also checks that a referenceView ancestor combined with widthRatio caps the width.
 * Each view is built from an attribute set and then measured under AT_MOST limits.
 */
package com.obtano.jassbajwa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView's sizing modes, as its XML attributes set them. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity context = Robolectric.setupActivity(Activity.class);

    /**
     * A 600 by 300 drawable gives every view under test a width to height ratio of 2.
     */
    private AspectRatioImageView view(final AttributeSet attrs)
    {
        final AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        final ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(300);
        view.setImageDrawable(image);
        return view;
    }

    private static void measure(final AspectRatioImageView view, final int width, final int height)
    {
        // AT_MOST lets the view pick any size up to the limits, so the results show what the view
        // chose.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void eachMaskSizesTheViewFromTheImage()
    {
        final AspectRatioImageView both = view(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectMask, "width|height").build());
        // Limits of 300 by 200: the width 300 gives a height of 150, which fits under 200.
        measure(both, 300, 200);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        final AspectRatioImageView byWidth = view(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectMask, "width").build());
        measure(byWidth, 300, 1000);
        // Only the width drives: 300 gives 150, well under the 1000 limit.
        assertEquals(150, byWidth.getMeasuredHeight());

        final AspectRatioImageView byHeight = view(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectMask, "height").build());
        measure(byHeight, 1000, 100);
        // Only the height drives: 100 gives a width of 200.
        assertEquals(200, byHeight.getMeasuredWidth());
    }

    @Test
    public void aReferenceAncestorLimitsTheSize()
    {
        // The reference is 200 wide, so with widthRatio 0.5 the view may take 100, and the 2:1
        // image then sets its height to 50, although the measure allows 300 by 200.
        final FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT));
        final FrameLayout parent = new FrameLayout(context);
        reference.addView(parent);
        final AspectRatioImageView view = view(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectMask, "width|height")
            .addAttribute(R.attr.referenceView, "@com.obtano.jassbajwa:id/recycler")
            .addAttribute(R.attr.widthRatio, "0.5")
            .build());
        parent.addView(view);
        measure(view, 300, 200);
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());

        // On a screen where no ancestor carries the id, the search ends at the window's root.
        parent.removeView(view);
        // As the window's content, the view is sized as if no reference were set: 300 by 150.
        context.setContentView(view);
        measure(view, 300, 200);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
