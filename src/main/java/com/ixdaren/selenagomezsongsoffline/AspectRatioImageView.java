/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio inside the space it is
 * offered. The constructor reads the flag bits, two ratios and an ancestor view id from styled
 * attributes once. onMeasure first subtracts padding from the incoming spec sizes and may shrink
 * them to a scaled size of that ancestor. It then derives one or both dimensions from the
 * drawable's intrinsic size and passes EXACTLY specs to ImageView.onMeasure. With no drawable, no
 * flag, or a non-positive intrinsic size where one is needed, the incoming specs go to the
 * superclass unchanged.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A {@link android.widget.ImageView ImageView} implementation that displays
 * images as large as possible on the screen without distorting them.
 * Extensions to the base {@link android.widget.ImageView ImageView} class.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * The five fields are set only in the constructor and are read on every measure pass.
	 */
	private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Id of the ancestor whose size caps the usable area; View.NO_ID turns the ancestor lookup
     * off.
     */
    private final int parentViewId;
    /**
     * These multiply the ancestor's size, and the lookup runs only when at least one of them
     * differs from 1.
     */
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs,
    final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The attribute at index 0 is a bit set: value 1 enables width adjustment, 2 enables
        // height, 3 enables both, and the default 0 enables neither.
        adjustWidth = (a.getInt(0, 0) & 1) == 1;
        adjustHeight = (a.getInt(0, 0) & 2) == 2;
        parentViewId = a.getResourceId(2, View.NO_ID);

        // Both ratios default to 1f when the attribute is absent.
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);

        // The TypedArray goes back to the pool here, so every value has to be read before this
        // line.
        a.recycle();
    }

    protected void onMeasure(final int widthMeasureSpec,
    		final int heightMeasureSpec) {
        int horizontalPadding = 0;

        int verticalPadding = 0;

        horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();

        verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

        // Usable space is the spec size minus padding whatever the spec mode is; a width spec of
        // 500 with 16 + 16 padding gives 468.
        double usableWidth =
        	MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;

        double usableHeight =
        	MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // need to get the view that is being used as parent in order to correlate
        // our size with its size
        if (this.parentViewId != View.NO_ID &&
        	(widthRatio != 1 || heightRatio != 1)) {
            // compute sizes
            ViewParent viewParent = this.getParent();

            // stop at the top of the hierarchy, where the parent is no longer a View
            while (viewParent instanceof View) {
                // Walks up the parents until the id matches; only the nearest match is used
                // because of the break below.
                final View parent = (View) viewParent;

                if (parent.getId() == parentViewId) {
                	final ViewGroup.LayoutParams lp = parent.getLayoutParams();

                    if (lp != null) {
                    	double parentWidth;
                    	double parentHeight;

                        // A positive fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the last measured size, which is 0 before
                        // the ancestor has been measured.
                        if (lp.width > 0) {
                            parentWidth = lp.width;
                        }
                        else {
                            parentWidth = parent.getMeasuredWidth();
                        }

                        // An ancestor 1000 px wide with widthRatio 0.5 and 20 px of horizontal
                        // padding gives a cap of 480.
                        parentWidth = parentWidth * widthRatio - horizontalPadding;

                        if (lp.height > 0) {
                            parentHeight = lp.height;
                        }
                        else {
                            parentHeight = parent.getMeasuredHeight();
                        }

                        parentHeight = parentHeight * heightRatio - verticalPadding;

                        // Caps only shrink the usable size, and a non-positive cap (such as an
                        // unmeasured ancestor) is ignored.
                        if (parentWidth > 0 && usableWidth > parentWidth) {
                            usableWidth = parentWidth;
                        }

                        if (parentHeight > 0 && usableHeight > parentHeight) {
                            usableHeight = parentHeight;
                        }
                    }

                    break;
                }

                viewParent = parent.getParent();
            }
        }

        final Drawable d = this.getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
            	double drawableW = d.getIntrinsicWidth(); // int
            	double drawableH = d.getIntrinsicHeight(); // int
            	if (drawableW <= 0 || drawableH <= 0) { // image null
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
            	}

            	// With usable 600x400 and a 300x300 drawable, wr is 2 and hr is about 1.33, so the
            	// smaller ratio gives 400x400 before padding is added back.
            	final double wr = Math.abs(usableWidth / drawableW);
                final double hr = Math.abs(usableHeight / drawableH);
                final double ratio = Math.min(wr, hr);
                // Adding 0.5 before the int cast rounds to the nearest pixel.
                drawableW = (int)(ratio * drawableW + 0.5);
                drawableH = (int)(ratio * drawableH + 0.5);

                super.onMeasure(
                		MeasureSpec.makeMeasureSpec((int)drawableW + horizontalPadding,
                		MeasureSpec.EXACTLY),
                		MeasureSpec.makeMeasureSpec((int)drawableH + verticalPadding,
                		MeasureSpec.EXACTLY));
            }
            else if (adjustWidth) {
            	double drawableW = d.getIntrinsicWidth(); // int
            	if (drawableW <= 0) { // image null
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                final double imageHeight = d.getIntrinsicHeight(); // int
                // The width spec stays as given; with a usable width of 400 and a 200x100 drawable
                // the height becomes 200 plus vertical padding.
                final double heightVal = (int)(usableWidth * imageHeight / drawableW + 0.5);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)heightVal + verticalPadding, MeasureSpec.EXACTLY));
            }
            else if (this.adjustHeight) {
            	double drawableH = d.getIntrinsicHeight(); // int
            	if (drawableH <= 0) { // image null
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
            	}

            	final double imageWidth = d.getIntrinsicWidth(); // int
                // The height spec stays as given; with a usable height of 300 and a 200x100
                // drawable the width becomes 600 plus horizontal padding.
                final double widthVal = (int)(usableHeight * imageWidth / drawableH + 0.5);

                super.onMeasure(MeasureSpec.makeMeasureSpec((int)widthVal + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
            else {
                // With no adjust flag set, the ancestor cap computed above has no effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            return;
        }

        // Reached only when no drawable is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
