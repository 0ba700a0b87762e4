/*
 * An ImageView that sizes itself to its drawable's aspect ratio, optionally capped at a fraction
 * of an ancestor view's size. The constructor reads the attributes once into final fields.
 * onMeasure first narrows the space available to the drawable by the ancestor cap. It then picks a
 * path by which dimensions are flagged and passes exact measure specs to ImageView's own
 * measuring. When no path applies, it passes the incoming specs through unchanged.
 */
package com.mivorio.dev601399.app650281;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 1 of the adjust attribute. In onMeasure this flag keeps the incoming width spec
     * and derives the height from it.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1 means no ancestor cap, and it is also the default when the attribute is absent.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height used as the cap, both defaulting to 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // adjust is a flag set: bit 1 adjusts width and bit 2 adjusts height, so a value of 3
        // adjusts both.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = this.getPaddingLeft() + this.getPaddingRight();
        int vPadding = this.getPaddingTop() + this.getPaddingBottom();
        // Only the spec size is used, not its mode, so AT_MOST, EXACTLY and UNSPECIFIED are all
        // treated as the same bound.
        double maxWDrawable = (double) MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxHDrawable = (double) MeasureSpec.getSize(heightMeasureSpec) - vPadding;

            if (parentId != -1) {
                // When both ratios are 1 the ancestor walk is skipped entirely, so parentId has no
                // effect unless a ratio differs from 1.
                if (!((widthRatio == 1) && (heightRatio == 1))) {
                    // The walk ends at the top of the views (a window's root has no View parent).
                    View parent = (getParent() instanceof View) ? (View) getParent() : null;
                    while (parent != null) {
                        if (parent.getId() == parentId) {
                            ViewGroup.LayoutParams params = parent.getLayoutParams();
                            if (params != null) {
                                double maxW;
                                double maxH;
                                // A positive width is a fixed pixel size; MATCH_PARENT and
                                // WRAP_CONTENT are negative, so the ancestor's last measured width
                                // is used instead. Example: width 400, ratio 0.5 and padding 20
                                // give maxW 180.
                                if (params.width > 0) {
                                    maxW = (double) params.width * widthRatio - hPadding;
                                } else {
                                    maxW = parent.getMeasuredWidth() * widthRatio - hPadding;
                                }
                                if (params.height > 0) {
                                    maxH = (double) params.height * heightRatio - vPadding;
                                } else {
                                    maxH = parent.getMeasuredHeight() * heightRatio - vPadding;
                                }
                                // The cap only ever shrinks the bound, and a bound of zero or
                                // less, as from an ancestor not yet measured, is ignored.
                                if ((maxW > 0) && (maxWDrawable > maxW))
                                    maxWDrawable = maxW;
                                if ((maxH > 0) && (maxHDrawable > maxH))
                                    maxHDrawable = maxH;
                            }
                            // The walk stops at the first ancestor with the id, even if that
                            // ancestor has no layout params.
                            break;
                        }
                        parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
                    }
                }
            }

            final Drawable d = getDrawable();

            if (d != null) {
                if (this.adjustWidth && this.adjustHeight) {
                    double w = d.getIntrinsicWidth();
                    double h = d.getIntrinsicHeight();
                    if ((w > 0) && (h > 0)) {
                        // The smaller of the two scale factors is used so the whole drawable fits
                        // both bounds. Example: a 200x100 drawable in 300x300 gives factors 1.5
                        // and 3, so 1.5, and a size of 300x150.
                        double drawableRatio = Math.abs(maxWDrawable / w);
                        drawableRatio = Math.min(drawableRatio, Math.abs(maxHDrawable / h));
                        // Adding 0.5 before the int cast rounds a positive size to the nearest
                        // pixel.
                        int desiredWidth = (int) (w * drawableRatio + 0.5);
                        int desiredHeight = (int) (h * drawableRatio + 0.5);
                        // Padding is added back because an EXACTLY spec covers the whole view, not
                        // just the drawable.
                        super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredHeight + vPadding, MeasureSpec.EXACTLY));
                    } else
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else if (this.adjustWidth) {
                    double w = d.getIntrinsicWidth();
                    if (w > 0) {
                        double h = d.getIntrinsicHeight();
                        // The height follows the available width at the drawable's ratio. Example:
                        // 200x100 with maxWDrawable 300 gives 150.
                        double desiredHeight = maxWDrawable * h / w;
                        int desiredHeightInt = (int) (desiredHeight + 0.5);
                        super.onMeasure(widthMeasureSpec, (MeasureSpec.makeMeasureSpec(desiredHeightInt + vPadding, MeasureSpec.EXACTLY)));
                    } else
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else if (this.adjustHeight) {
                    double h = d.getIntrinsicHeight();
                    if (h > 0) {
                        double w = d.getIntrinsicWidth();
                        // This mirrors the width path: the height spec is kept and the width is
                        // derived as maxHDrawable times w over h.
                        double desiredWidth = maxHDrawable * w / h;
                        int desiredWidthInt = (int) (desiredWidth + 0.5);
                        super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidthInt + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    } else
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
