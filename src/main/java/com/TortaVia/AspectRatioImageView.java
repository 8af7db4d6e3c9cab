package com.TortaVia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fixWidth;
	private final boolean fixHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs){
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);

		final TypedArray a =
				context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The fix-dimension attribute is a bit mask: bit value 1 fixes the width and bit value 2
		// fixes the height. A value of 3 sets both.
		fixWidth = (a.getInt(R.styleable.AspectRatioImageView_arivFixDimension, 0) & 1) == 1;
		fixHeight = (a.getInt(R.styleable.AspectRatioImageView_arivFixDimension, 0) & 2) == 2;
		// NO_ID means no parent id was given, and that disables the ancestor lookup below.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_arivParentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arivWidthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arivHeightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){
		// Calculate on the padded width and height
		final int pw = getPaddingLeft() + getPaddingRight(), ph = getPaddingTop() + getPaddingBottom();

		double w = MeasureSpec.getSize(widthMeasureSpec) - pw, h =
				MeasureSpec.getSize(heightMeasureSpec) - ph;

		// Ancestor clamping runs only when a parent id is set and at least one ratio differs from
		// 1.
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Try to find the N'th ancestor that is our intended parent
			View ancestor = getParent() instanceof View ? (View) getParent() : null, parent = null;

			while (ancestor != null) {
				// Get the correct parent view.
				// It can be multiple levels above, so check for its id
				if (ancestor.getId() == parentId) {
					parent = ancestor;
					break;
				}

				// If not, go up iteratively as long as possible
				// Above the root there is no further view
				ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
			}

			// Did we find the correct parent?
			if (parent != null) {
				// Did we get the LayoutParams for it?
				// We only need them to calculate width and height
				final ViewGroup.LayoutParams lp = parent.getLayoutParams();

				if (lp != null) {
					// Calculate the parent width and height with their ratio
					final double ppw, pph;
					// A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT are
					// negative, so the measured width is used instead, and it can still be 0. For
					// example, lp.width 400 with ratio 0.5 and padding 20 gives ppw 180.
					if (lp.width > 0) {
						ppw = lp.width * widthRatio - pw;
					} else {
						ppw = parent.getMeasuredWidth() * widthRatio - pw;
					}

					if (lp.height > 0) {
						pph = lp.height * heightRatio - ph;
					} else {
						pph = parent.getMeasuredHeight() * heightRatio - ph;
					}

					// Did we even get the actual measures for them?
					if (pph > 0 && h > pph) {
						h = pph;
					}

					if (ppw > 0 && w > ppw) {
						w = ppw;
					}
				}
			}
		}

		// Try to get the 'Drawable' instance of it
		final Drawable drawable = getDrawable();

		if (drawable != null) {
			if (fixWidth && fixHeight) {
				final double iw = drawable.getIntrinsicWidth(), ih = drawable.getIntrinsicHeight();

				if (iw > 0 && ih > 0) {
					// The smaller factor makes the image fit both limits. A 300x200 space with a
					// 100x100 drawable gives ratio 2 and a 200x200 result.
					final double ratio = Math.min(Math.abs(w / iw), Math.abs(h / ih));

					w = iw * ratio;
					h = ratio * ih;

					// Adding 0.5 before the cast rounds to the nearest pixel. Padding is added
					// back because w and h exclude it.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (w + 0.5) + pw,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (h + 0.5) + ph,
									MeasureSpec.EXACTLY));
				} else {
					// We don't have any actual data, skip calculations
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixWidth) {
				final double iw = drawable.getIntrinsicWidth();

				if (iw > 0) {
					// The height follows the width. For example, w 300 with a 600x400 drawable
					// gives h 200.
					h = w * drawable.getIntrinsicHeight() / iw;

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (h + 0.5) + ph,
									MeasureSpec.EXACTLY));
				} else {
					// We don't have any actual data, skip calculations
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixHeight) {
				final double ih = drawable.getIntrinsicHeight();

				if (ih > 0) {
					// The width follows the height. For example, h 200 with a 600x400 drawable
					// gives w 300.
					w = drawable.getIntrinsicWidth() * h / ih;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + pw,
							MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					// We don't have any actual data, skip calculations
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Neither width nor height are fixed
				// So we keep the original
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// We don't have a drawable; we keep the original
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
