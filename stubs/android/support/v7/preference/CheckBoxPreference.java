/*
 * Stand-in for the support preference library (android.support.v7.preference, preference-v7),
 * which no registry serves. Only the members this app calls; written from its callers.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * A boolean setting shown with a check box; a click toggles it. The row shows
 * android:summaryOn / summaryOff for the current state when they are set, else the summary.
 */
public class CheckBoxPreference extends Preference
{
	private boolean mChecked;
	private boolean mCheckedSet;
	private CharSequence mSummaryOn;
	private CharSequence mSummaryOff;

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		if (attrs != null)
		{
			TypedArray a = obtain(context, attrs, defStyleAttr, defStyleRes);
			mSummaryOn = a.getText(index(android.R.attr.summaryOn));
			mSummaryOff = a.getText(index(android.R.attr.summaryOff));
			a.recycle();
		}
	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0, 0);
	}

	public CheckBoxPreference(Context context)
	{
		this(context, null, 0, 0);
	}

	@Override
	Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getBoolean(index, false);
	}

	@Override
	void onSetInitialValue(boolean restore, Object defaultValue)
	{
		setChecked(restore ? getSharedPreferences().getBoolean(mKey, mChecked) : (Boolean) defaultValue);
	}

	public boolean isChecked()
	{
		return mChecked;
	}

	/** Sets the state and stores it under the key (once the preference is on a screen). */
	public void setChecked(boolean checked)
	{
		boolean changed = mChecked != checked;
		if (changed || !mCheckedSet)
		{
			mChecked = checked;
			mCheckedSet = true;
			persistBoolean(checked);
			if (changed)
				notifyChanged();
		}
	}

	public CharSequence getSummaryOn()
	{
		return mSummaryOn;
	}

	public void setSummaryOn(int summaryResId)
	{
		mSummaryOn = getContext().getString(summaryResId);
		notifyChanged();
	}

	public CharSequence getSummaryOff()
	{
		return mSummaryOff;
	}

	public void setSummaryOff(int summaryResId)
	{
		mSummaryOff = getContext().getString(summaryResId);
		notifyChanged();
	}

	@Override
	protected void onClick()
	{
		boolean newValue = !isChecked();
		if (callChangeListener(newValue))
			setChecked(newValue);
	}

	@Override
	View createWidget(Context context)
	{
		CheckBox box = new CheckBox(context);
		box.setId(android.R.id.checkbox);
		// the row takes the click
		box.setFocusable(false);
		box.setClickable(false);
		return box;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		((CheckBox) holder.findViewById(android.R.id.checkbox)).setChecked(mChecked);
		CharSequence summary = mChecked ? mSummaryOn : mSummaryOff;
		if (summary == null || summary.length() == 0)
			summary = getSummary();
		showSummary((TextView) holder.findViewById(android.R.id.summary), summary);
	}
}
