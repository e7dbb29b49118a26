/*
 * Measures an ImageView so that its drawable keeps its aspect ratio inside the space the measure
 * spec allows. That space can be tightened further to a fraction of a chosen ancestor's size. The
 * constructor reads the fit flags, the ancestor id and the two ratios from XML attributes once.
 * onMeasure then turns them into exact width and height specs, or falls back to the default
 * ImageView measurement.
 */
package com.mivorio.dev844351.app981088;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** ImageView that can compute ideal size based on the image's aspect ratio and the allowed space */

public class AspectRatioImageView extends ImageView
{
    private final boolean fitWidth;
    private final boolean fitHeight;

    /**
     * -1 when the attribute is absent, and -1 turns off the ancestor search in onMeasure.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height used as a limit; when both stay 1.0 the
     * ancestor is never consulted, even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
        // fit mode flags: 1 = fit width, 2 = fit height
        fitWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        // Both flags come from the same attribute, so a value of 3 enables both and the default 0
        // enables neither.
        fitHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // id of the ancestor view whose size limits this view
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);

        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is removed from the available size so the fit math works on the content area,
        // then added back into each final spec.
        int cxExtra = getPaddingLeft() + getPaddingRight();
        int cyExtra = getPaddingTop() + getPaddingBottom();

        // This is the maximum size we're allowed
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - cxExtra;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - cyExtra;

        // The ancestor limit applies only when parentId is set and at least one ratio differs from
        // 1.0.
        if (parentId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f))
        {
            // The window root's parent is a ViewRootImpl, not a View: the search ends there.
            for (View p = (View)getParent(); p != null; p = p.getParent() instanceof View ? (View)p.getParent() : null)
            {
                if (p.getId() == parentId)
                {
                    ViewGroup.LayoutParams lp = p.getLayoutParams();
                    if (lp != null)
                    {
                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's last measured width is used instead.
                        // Example: lp.width 400, widthRatio 0.5, padding 20 gives pWidth 180.
                        double pWidth = lp.width > 0 ? lp.width * widthRatio - cxExtra : p.getMeasuredWidth() * widthRatio - cxExtra;
                        double pHeight = lp.height > 0 ? lp.height * heightRatio - cyExtra : p.getMeasuredHeight() * heightRatio - cyExtra;
                        // The limit can only shrink the bounds, never enlarge them, and
                        // non-positive results are ignored.
                        if (pWidth > 0 && maxWidth > pWidth)
                            maxWidth = pWidth;
                        if (pHeight > 0 && maxHeight > pHeight)
                            maxHeight = pHeight;
                    }

                    // The search stops at the first ancestor with a matching id, even when it has
                    // no layout params.
                    break;
                }
            }
        }

        Drawable image = getDrawable();
        if (image != null)
        {
            if (fitWidth && fitHeight)
            {
                // Compute scale to fit while keeping aspect ratio
                double imageWidth = image.getIntrinsicWidth();
                double imageHeight = image.getIntrinsicHeight();
                // Drawables without an intrinsic size report a non-positive value, so they skip
                // this branch and reach the default measurement at the end.
                if (imageWidth > 0 && imageHeight > 0)
                {
                    double dx = Math.abs(maxWidth / imageWidth);
                    double dy = Math.abs(maxHeight / imageHeight);
                    // The smaller scale keeps the image inside both bounds. Example: bounds
                    // 300x300 and image 600x400 give dx 0.5, dy 0.75 and fit 0.5, so the result is
                    // 300x200 plus padding.
                    double fit = Math.min(dx, dy);
                    // Adding .5 before the int cast rounds to the nearest pixel.
                    int w = MeasureSpec.makeMeasureSpec((int) (imageWidth * fit + .5) + cxExtra, MeasureSpec.EXACTLY);
                    int h = MeasureSpec.makeMeasureSpec((int) (imageHeight * fit + .5) + cyExtra, MeasureSpec.EXACTLY);
                    super.onMeasure(w, h);
                    return;
                }
            }
            else if (fitWidth)
            {
                // Compute height implied by scaled image
                double imageWidth = image.getIntrinsicWidth();
                if (imageWidth > 0)
                {
                    double imageHeight = image.getIntrinsicHeight();
                    // The width spec passes through unchanged and the height follows from the
                    // image ratio. Example: maxWidth 300 and image 600x400 give a height of 200.
                    int h = MeasureSpec.makeMeasureSpec((int) (maxWidth * imageHeight / imageWidth + .5) + cyExtra, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, h);
                    return;
                }
            }
            else if (fitHeight)
            {
                // Compute width implied by scaled image
                double imageHeight = image.getIntrinsicHeight();
                if (imageHeight > 0)
                {
                    double imageWidth = image.getIntrinsicWidth();
                    // Mirror of the fitWidth case: the height spec is kept and the width is
                    // derived, so maxHeight 200 and image 600x400 give 300.
                    int w = MeasureSpec.makeMeasureSpec((int) (maxHeight * imageWidth / imageHeight + .5) + cxExtra, MeasureSpec.EXACTLY);
                    super.onMeasure(w, heightMeasureSpec);
                    return;
                }
            }
            else
            {
                // just go with the measured size
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }

        // Reached when there is no drawable or a fit mode could not use the intrinsic size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
