package com.ibm.retail.mobile.ms.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ibm.retail.mobile.ms.util.GlobalState;

/**
 * A number picker: a "-" button, a numeric input field and a "+" button, kept
 * within a range. The input field has the id mob_sh_number_picker_input.
 */
public class NumberPicker extends LinearLayout {

    private static final int DEFAULT_MIN = 1;
    private static final int DEFAULT_MAX = 999;

    private final EditText mText;
    private int mStart = DEFAULT_MIN;
    private int mEnd = DEFAULT_MAX;
    private int mCurrent = DEFAULT_MIN;

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        Button decrement = new Button(context);
        decrement.setText("-");
        decrement.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                changeCurrent(readInput() - 1);
            }
        });

        mText = new EditText(context);
        mText.setId(GlobalState.getResId(context, "id", "mob_sh_number_picker_input"));
        mText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mText.setGravity(Gravity.CENTER);
        mText.setMinEms(3);
        mText.setFilters(new InputFilter[] { new RangeFilter() });
        mText.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    changeCurrent(readInput());
                }
            }
        });

        Button increment = new Button(context);
        increment.setText("+");
        increment.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                changeCurrent(readInput() + 1);
            }
        });

        addView(decrement);
        addView(mText);
        addView(increment);
        updateView();
    }

    /**
     * Sets the range of values that may be picked; the current value becomes the start.
     */
    public void setRange(int start, int end) {
        if (start > end) {
            throw new IllegalArgumentException("start " + start + " > end " + end);
        }
        mStart = start;
        mEnd = end;
        mCurrent = start;
        updateView();
    }

    /**
     * Sets the current value.
     *
     * @throws IllegalArgumentException when the value is outside the range
     */
    public void setCurrent(int current) {
        if (current < mStart || current > mEnd) {
            throw new IllegalArgumentException("current " + current + " not in " + mStart + ".." + mEnd);
        }
        mCurrent = current;
        updateView();
    }

    public int getCurrent() {
        return mCurrent;
    }

    /** The value typed in the input field, or the current value when it is not a number in range. */
    private int readInput() {
        try {
            int value = Integer.parseInt(mText.getText().toString());
            if (value >= mStart && value <= mEnd) {
                return value;
            }
        } catch (NumberFormatException e) {
            // keep the current value
        }
        return mCurrent;
    }

    private void changeCurrent(int current) {
        mCurrent = Math.max(mStart, Math.min(mEnd, current));
        updateView();
    }

    private void updateView() {
        mText.setText(String.valueOf(mCurrent));
        mText.setSelection(mText.getText().length());
    }

    /**
     * Refuses typed text that is not a number, that is above the end of the range, or that is below its start
     * (a value below the start is taken only while more digits may follow it: 0 never).
     */
    private class RangeFilter implements InputFilter {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            if (result.length() == 0) {
                return null;
            }
            try {
                long value = Long.parseLong(result);
                if (value <= mEnd && (value >= mStart || value > 0)) {
                    return null;
                }
            } catch (NumberFormatException e) {
                // refused below
            }
            return dest.subSequence(dstart, dend); // keep the text as it was
        }
    }
}
