package com.ibm.retail.mobile.ms.activity;

import android.content.Context;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The Class AutoResizeTextView.
 */
public class AutoResizeTextView extends TextView {

	/** The min text size. */
	protected final static float MIN_TEXT_SIZE = 15;
	
	/** The my paint. */
	protected Paint myPaint = new Paint();
	
	/** The line spacing multiplier. */
	protected float mLineSpacingMultiplier;
	
	/** The line spacing extra. */
	protected float mLineSpacingExtra;
	
	/** The m text size. */
	protected float mTextSize;
	
	/** The auto resizing enabled. */
	protected boolean autoResizingEnabled;
	
	/** The m needs resize. */
	private boolean mNeedsResize;
	
	/** The m text at last change. */
	private String mTextAtLastChange;

	/**
	 * Instantiates a new auto resize text view.
	 *
	 * @param context the context
	 */
	public AutoResizeTextView(final Context context) {
		this(context, null);
	}

	/**
	 * Instantiates a new auto resize text view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public AutoResizeTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Instantiates a new auto resize text view.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public AutoResizeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// Single-line widths are measured on this copy, so changing its size leaves the drawing
		// paint alone.
		myPaint.set(getPaint());
		autoResizingEnabled = true;
		mLineSpacingMultiplier = 1.0f;
		mLineSpacingExtra = 0.0f;
		mTextSize = getTextSize();

		// Sizes are in pixels; a smaller starting size is raised to 15 px.
		if (mTextSize <= MIN_TEXT_SIZE) {
			mTextSize = MIN_TEXT_SIZE;
		}

		mNeedsResize = true;
		autoResizingEnabled = true;
		// The view is not yet measured here, so width and height are 0 and this returns at once;
		// the real sizing happens in onLayout.
		resizeText(getHeight(), getWidth());
	}

	/**
	 * Resize text.
	 *
	 * @param aHeight the a height
	 * @param aWidth the a width
	 * @return true, if successful
	 */
	protected boolean resizeText(final int aHeight, final int aWidth) {
		final String text = getText().toString();
		final int lineCount = getLineCount();

		// On an early return mNeedsResize stays set, so the next onLayout tries again; lineCount
		// is 0 until a layout exists.
		if (text == null || text.length() == 0 || aHeight <= 0 || aWidth <= 0 || mTextSize == 0 || lineCount <= 0
				|| !autoResizingEnabled) {
			return false;
		}

		int availableHeight = 0;
		int availableWidth = aWidth - this.getPaddingLeft() - this.getPaddingRight();
		float availableHeightF = 0;
		float availableWidthF = 0;
		float targetTextHeight = 0;
		float currentTextSize;

		float currentWidth = 0.0f;
		boolean resized = false;

		currentTextSize = mTextSize;
		myPaint.setTextSize(mTextSize);
		if (lineCount == 1) {
			availableWidthF = availableWidth;
			currentWidth = myPaint.measureText(text);
		} else {
			availableHeight = aHeight - this.getPaddingTop() - this.getPaddingBottom();
			availableHeightF = availableHeight;
			// Height is measured with the full width including padding, while the available height
			// excludes padding.
			targetTextHeight = getTextHeight(text, aWidth, currentTextSize);
		}

		float factor = 0.0f;

		// Text already at or below the minimum is never shrunk further.
		if (currentTextSize > MIN_TEXT_SIZE) {
			if (lineCount == 1) {
				if (currentWidth > availableWidthF && availableWidth > 0)
					factor = availableWidthF / currentWidth;
			} else {
				if (targetTextHeight > availableHeightF && targetTextHeight > 0) {
					factor = availableHeightF / targetTextHeight;
					// Multi-line text shrinks only when it overflows by more than about 7%; a
					// ratio above 0.93 keeps the size.
					if (factor > 0.93f)
						factor = 0.0f;
				}
			}
		}

		if (factor != 0.0f) {
			// Example: 40 px text measuring 300 px in 240 px gives 0.8 * 40 = 32, then 31 px after
			// the single-line step below.
			factor = factor * currentTextSize;
			currentTextSize = (float) ((int) factor);
			if (lineCount == 1) {
				currentTextSize = currentTextSize - 1;// lower text size to be
														// on safe side ( for
														// single line case)
			}
			if (currentTextSize <= MIN_TEXT_SIZE)
				currentTextSize = MIN_TEXT_SIZE;
			resized = true;
		}
		// This two-argument call does not update mTextSize, so mTextSize keeps the unshrunk size
		// that resets go back to.
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);
		setLineSpacing(mLineSpacingExtra, mLineSpacingMultiplier);
		// Cleared even when nothing shrank, so the next resize waits for a text change.
		mNeedsResize = false;
		return resized;
	}

	/**
	 * Gets the text height.
	 *
	 * @param aSource the a source
	 * @param aMaxWidth the a max width
	 * @param textSize the text size
	 * @return the text height
	 */
	protected float getTextHeight(final CharSequence aSource, final int aMaxWidth, final float textSize) {
		final TextPaint paint = getPaint();
		paint.setTextSize(textSize);
		final StaticLayout layout = new StaticLayout(aSource, paint, aMaxWidth, Layout.Alignment.ALIGN_NORMAL,
				mLineSpacingMultiplier, mLineSpacingExtra, true);
		return layout.getHeight();
	}

	/**
	 * Reset text size.
	 */
	public void resetTextSize() {
		// Goes through super so mTextSize stays the unshrunk size.
		if (mTextSize > 0) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		}
	}

	/**
	 * Sets the line spacing.
	 *
	 * @param add the add
	 * @param multiplier the multiplier
	 */
	@Override
	public void setLineSpacing(final float add, final float multiplier) {
		super.setLineSpacing(add, multiplier);
		mLineSpacingMultiplier = multiplier;
		mLineSpacingExtra = add;
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		if (mNeedsResize) {
			// Bounds come from the layout call, and the resize runs before super lays out the
			// text.
			resizeText(bottom - top, right - left);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore,
			final int lengthAfter) {
		// if the text changes, the layout may need to be recalculated
		if (text != null && !text.equals(mTextAtLastChange)) {
			mTextAtLastChange = text.toString();
			// reset the text size to the maximum
			mNeedsResize = true;
			resetTextSize();
			// Only single-line text is resized here; multi-line text waits for onLayout through
			// mNeedsResize.
			if (getLineCount() == 1) {
				resizeText(getHeight(), getWidth());
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#setTextSize(float)
	 */
	@Override
	public void setTextSize(final float aSize) {
		super.setTextSize(aSize);
		// getTextSize is in pixels, which matches the COMPLEX_UNIT_PX calls; the minimum is not
		// applied here.
		mTextSize = getTextSize();
	}

	/**
	 * Sets the auto resizing enabled.
	 *
	 * @param autoResize the new auto resizing enabled
	 */
	public void setAutoResizingEnabled(final boolean autoResize) {
		// Turning this off leaves the current size as it is and only stops later resizes.
		autoResizingEnabled = autoResize;
	}

	/** The Constant COPYRIGHT. */
	static final String COPYRIGHT = "\n\n" +
		"LICENSED MATERIALS - PROPERTY OF Example Retail Systems, Ltd. (ERS)\n" +
		"COPYRIGHT (C) 1996, 2012 Example Retail Systems, Ltd.  All Rights Reserved.\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with ERS, Ltd.\n\n";

	/**
	 * Copyright.
	 *
	 * @return the string
	 */
	@SuppressWarnings("unused")
	static String copyright() {
		return COPYRIGHT;
	}

}
