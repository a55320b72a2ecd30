/*
 * Sizes an ImageView so its box keeps the drawable's intrinsic aspect ratio, fixing the width, the
 * height or both from the measure specs. The mode and ratios are read once from XML attributes in
 * the constructor and kept in final fields. onMeasure first caps the usable width and height at a
 * fraction of a chosen ancestor's size. It then turns the drawable's proportions into EXACTLY
 * specs for ImageView.onMeasure, and passes the original specs through in any case it cannot
 * handle.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Id of the ancestor used to cap the size, or -1 when the attribute is absent.
	 */
	private final int ratioParentId;
	/**
	 * Fractions of that ancestor's width and height, each 1 by default; when both are 1 the
	 * ancestor lookup is skipped.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 of the mode sets useWidthRatio and bit 2 sets useHeightRatio, so mode 3 turns on
		// both, and the default 0 leaves measuring to ImageView.
		final int ratioType = typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0);
		useWidthRatio = (ratioType & 1) == 1;
		useHeightRatio = (ratioType & 2) == 2;
		ratioParentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean widthExact = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY;
		boolean heightExact = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY;
		int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int specHeight = View.MeasureSpec.getSize(heightMeasureSpec);

		// The usable content size is the spec size minus padding, and it is negative when the
		// padding exceeds the spec size.
		double maxWidth = specWidth - (getPaddingLeft() + getPaddingRight());
		double maxHeight = specHeight - (getPaddingTop() + getPaddingBottom());
		// Walks up from the parent to the first ancestor whose id is ratioParentId; if none
		// matches, the limits stay as they are. For example, an ancestor 400 px wide with
		// widthRatio 0.5 and 20 px of horizontal padding gives newMaxWidth 180.
		if ((this.ratioParentId != -1) && !((widthRatio == 1) && (heightRatio == 1))) {
			View v = (View) getParent();
			while (v != null) {
				if (v.getId() == this.ratioParentId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null) {
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are not positive, so the ancestor's last measured width is
						// used instead.
						double width = params.width > 0 ? params.width : v.getMeasuredWidth();
						double newMaxWidth = width * widthRatio - (getPaddingLeft() + getPaddingRight());
						double newMaxHeight;
						if (params.height > 0) {
							newMaxHeight = params.height * heightRatio - (getPaddingTop() + getPaddingBottom());
						} else {
							newMaxHeight = v.getMeasuredHeight() * heightRatio - (getPaddingTop() + getPaddingBottom());
						}
						// The ancestor limit can only shrink the spec limit, and it is ignored
						// when padding leaves it at zero or below.
						if ((newMaxWidth > 0) && (maxWidth > newMaxWidth)) {
							maxWidth = newMaxWidth;
						}
						if ((newMaxHeight > 0) && (maxHeight > newMaxHeight)) {
							maxHeight = newMaxHeight;
						}
					}
					break;
				}
				// The root view's parent is not a View, so the walk ends there.
				v = (v.getParent() instanceof View) ? (View) v.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (useWidthRatio && useHeightRatio) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				if ((drawableWidth > 0) && (drawableHeight > 0)) {
					// The smaller scale fits the drawable inside both limits, and abs turns a
					// negative limit into its magnitude. For a 200 x 100 drawable in a 300 x 300
					// area, factor is min(1.5, 3) = 1.5, giving 300 x 150 plus padding. Adding 0.5
					// before the int cast rounds to the nearest pixel.
					double factor = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec(((int) (drawableWidth * factor + 0.5) + (getPaddingLeft() + getPaddingRight())), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(((int) (drawableHeight * factor + 0.5) + (getPaddingTop() + getPaddingBottom())), View.MeasureSpec.EXACTLY)
					);
				} else {
					// A drawable with no intrinsic size, such as one that reports -1, falls back
					// to normal measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					// The width keeps its incoming spec and the height follows from maxWidth: a
					// 300 px limit and a 200 x 100 drawable give 150 px plus vertical padding.
					super.onMeasure(
							widthMeasureSpec,
							View.MeasureSpec.makeMeasureSpec(((int) (maxWidth * drawable.getIntrinsicHeight() / drawableWidth + 0.5) + (getPaddingTop() + getPaddingBottom())), View.MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					// Mirror of the width mode: the height keeps its spec, and the width is
					// maxHeight times the drawable's width-to-height ratio plus horizontal
					// padding.
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec(((int) (maxHeight * drawable.getIntrinsicWidth() / drawableHeight + 0.5) + (getPaddingLeft() + getPaddingRight())), View.MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
