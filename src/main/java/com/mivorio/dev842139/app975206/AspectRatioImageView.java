/*
 * Sizes an image view so its drawable keeps its aspect ratio, before the normal measuring runs.
 * The `fit` attribute holds bit flags that choose the fitted side: width, height or both. An
 * optional ancestor, found by id, can shrink the available space to a fraction of its own size.
 * `onMeasure` first takes the space from the measure specs minus padding, applies the ancestor
 * cap, and then hands adjusted specs to `ImageView.onMeasure`.
 */
package com.mivorio.dev842139.app975206;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set from bit 0x1 of `fit`; when it is the only flag, the height is derived from the
	 * available width.
	 */
	private final boolean fitWidth;
	/**
	 * Set from bit 0x2 of `fit`; when it is the only flag, the width is derived from the available
	 * height, and when both flags are set the image is scaled to fit inside both sides.
	 */
	private final boolean fitHeight;
	/**
	 * Id of the ancestor whose size caps the available space; -1 when the attribute is absent,
	 * which turns the cap off.
	 */
	private final int relativeToId;
	/**
	 * Fractions of the ancestor's width and height that become the cap; they default to 1.0, and
	 * the cap is skipped when both stay at 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // For example `fit` = 3 sets both flags, and `fit` = 0 sets neither.
        this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 1;
        this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 2;
        this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingW = getPaddingLeft() + getPaddingRight();
		final int paddingH = getPaddingTop() + getPaddingBottom();

		// Content space inside the padding; it can be zero or negative when the spec carries no
		// size.
		double w = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double h = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
		
		if (this.relativeToId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// Walks up the view tree and uses only the nearest ancestor with the matching id; the
			// `break` stops after the first match, even when that ancestor has no layout params.
			View parent = (View)this.getParent();
			while (parent != null) {
				if (parent.getId() == this.relativeToId) {
					final ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						double newWidth, newHeight;
						// A positive value is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured size is used instead.
						if (lp.width > 0) {
							newWidth = lp.width;
						} else {
							newWidth = parent.getMeasuredWidth();
						}
						// Example: ancestor 400 px wide, `widthRatio` 0.5, padding 20 gives 400 *
						// 0.5 - 20 = 180.
						newWidth = newWidth * this.widthRatio - paddingW;

						if (lp.height > 0) {
							newHeight = lp.height;
						} else {
							newHeight = parent.getMeasuredHeight();
						}
						newHeight = newHeight * this.heightRatio - paddingH;

						// The cap can only shrink the space and never enlarge it, and a
						// non-positive cap is ignored.
						if ((newWidth > 0) && w > newWidth) {
							w = newWidth;
						}
						if ((newHeight > 0) && h > newHeight) {
							h = newHeight;
						}
					}
					break;
				}
				// The root's parent is not a View, so the walk ends there.
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}
		final Drawable d = getDrawable();
		if (d != null) {
			// Scales uniformly by the smaller factor so the image fits both ways; with w=300,
			// h=200 and a 100x50 drawable, scaleW=3 and scaleH=4, so scale=3 and the view becomes
			// 300x150 plus padding.
			if (fitWidth && fitHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				// A drawable with no intrinsic size reports a non-positive value, so normal
				// measuring is used.
				if (dw > 0 && dh > 0) {
					double scaleW = Math.abs(w / dw);
					double scaleH = Math.abs(h / dh);
					double scale = Math.min(scaleW, scaleH);
					double imgw = dw * scale + 0.5; // plus 0.5 so the (int) cast in the next step rounds to the nearest pixel
					double imgh = dh * scale + 0.5; // plus 0.5 so the (int) cast in the next step rounds to the nearest pixel
					// let onMeasure know about our desired height and width
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) imgw + paddingW, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) imgh + paddingH, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					double dh = d.getIntrinsicHeight();
					// Example: w=300 with a 100x50 drawable gives imgh = 300 * 50 / 100 = 150;
					// only the height becomes EXACTLY.
					double imgh = w * dh / dw;
					// let onMeasure know about our desired height; the width keeps its mode, capped
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) w + paddingW, widthMode),
						MeasureSpec.makeMeasureSpec((int) (imgh + 0.5) + paddingH, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					double dw = d.getIntrinsicWidth();
					// Example: h=200 with a 100x50 drawable gives imgw = 200 * 100 / 50 = 400,
					// which is set EXACTLY whatever the incoming width allows.
					double imgw = h * dw / dh;
					// let onMeasure know about our desired width; the height keeps its mode, capped
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (imgw + 0.5) + paddingW, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) h + paddingH, heightMode)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// With no fit flag, or with no drawable below, the ancestor cap has no effect and
				// the original specs are passed through.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
