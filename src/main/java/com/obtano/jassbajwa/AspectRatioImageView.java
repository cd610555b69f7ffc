package com.obtano.jassbajwa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from the drawable's aspect ratio, optionally limited
 * by the size of a referenced ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean useWidthRatio;

    private final boolean useHeightRatio;

    private final int referenceId;

    private final double widthRatio;

    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);
        // Get Styled Attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView, defStyle, 0);
        // Bit value 1 of the mask turns on width-driven sizing and bit value 2 turns on
        // height-driven sizing. A mask of 3 fits the image inside both dimensions; 0 leaves
        // measuring to ImageView.
        final int ratioMask = a.getInt(0, 0);
        useWidthRatio = (ratioMask & 1) == 1;
        useHeightRatio = (ratioMask & 2) == 2;
        // -1 means no reference view, and onMeasure tests for it before searching ancestors.
        referenceId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1f);
        // Both ratios default to 1, and with both at 1 the reference view is ignored even when its
        // id is set.
        heightRatio = a.getFloat(1, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // The search starts at the direct parent and stops at the first ancestor whose id matches,
        // or above the topmost View. This view's own id is never compared.
        if (referenceId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null) {
                if (parent.getId() == referenceId) {
                    // Valid reference
                    final ViewGroup.LayoutParams layoutParameters = parent.getLayoutParams();
                    if (layoutParameters != null) {
                        // Limit available size to the reference view's size scaled by the ratios
                        double refWidth = parent.getMeasuredWidth() * widthRatio - hPadding;
                        double refHeight = parent.getMeasuredHeight() * heightRatio - vPadding;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed pixel size
                        // replaces the measured one.
                        if (layoutParameters.width > 0) {
                            // Ignore MATCH or WRAP for now
                            refWidth = layoutParameters.width * widthRatio - hPadding;
                        }
                        if (layoutParameters.height > 0) {
                            refHeight = layoutParameters.height * heightRatio - vPadding;
                        }
                        // Don't resize unless smaller than current dimensions
                        availableHeight = refHeight > 0 && availableHeight > refHeight ? refHeight : availableHeight;
                        availableWidth = refWidth > 0 && availableWidth > refWidth ? refWidth : availableWidth;
                    }
                    // The search ends at the matching ancestor even when it has no layout params,
                    // which leaves the spec sizes in use.
                    break;
                }

                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                // Image is scaled to maintain aspect ratio
                // Use the smaller of the width and height scales
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // abs keeps the scale non-negative when padding exceeds the spec size.
                    // Example: 300x200 available and a 600x300 image give scales 0.5 and 0.667, so
                    // 0.5 wins and the view measures 300x150 plus padding.
                    final double scale = Math.min(Math.abs(availableWidth / intrinsicWidth),
                            Math.abs(availableHeight / intrinsicHeight));
                    // Adding .5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    widthSize = (int) (intrinsicWidth * scale + .5) + hPadding;
                    heightSize = (int) (intrinsicHeight * scale + .5) + vPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    // Non-scalable image - original dimensions specs used
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                // Image is sized by Width only
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec passes through unchanged and only the height is forced.
                    // Example: 300 px available width and a 600x400 image give a height of 200
                    // plus vertical padding.
                    heightSize = (int) (availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth + .5) + vPadding;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    // Non-scalable image - original dimensions specs used
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (useHeightRatio) {
                // Image is sized by Height only
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Example: 200 px available height and a 600x400 image give a width of 300
                    // plus horizontal padding.
                    widthSize = (int) (drawable.getIntrinsicWidth() * availableHeight / intrinsicHeight + .5) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    // Non-scalable image - original dimensions specs used
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No ratio flags set - original dimensions specs used
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // No image set
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
