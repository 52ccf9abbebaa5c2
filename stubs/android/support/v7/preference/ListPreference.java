/*
 * Stand-in for the support preference library (android.support.v7.preference, preference-v7),
 * which no registry serves. Only the members this app calls; written from its callers.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A choice among entries (shown) and their entry values (stored), made in a
 * ListPreferenceDialogFragmentCompat. android:entries / android:entryValues or setEntries / setEntryValues.
 */
public class ListPreference extends DialogPreference
{
	CharSequence[] mEntries;
	CharSequence[] mEntryValues;
	private String mValue;

	public ListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs, 0, 0);
		TypedArray a = obtain(context, attrs, 0, 0);
		mEntries = a.getTextArray(index(android.R.attr.entries));
		mEntryValues = a.getTextArray(index(android.R.attr.entryValues));
		a.recycle();
	}

	public void setEntries(CharSequence[] entries)
	{
		mEntries = entries;
	}

	public void setEntryValues(CharSequence[] entryValues)
	{
		mEntryValues = entryValues;
	}

	@Override
	Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}

	@Override
	void onSetInitialValue(boolean restore, Object defaultValue)
	{
		setValue(restore ? getSharedPreferences().getString(mKey, mValue) : (String) defaultValue);
	}

	String getValue()
	{
		return mValue;
	}

	/** Sets the value and stores it under the key (once the preference is on a screen). */
	void setValue(String value)
	{
		mValue = value;
		persistString(value);
		notifyChanged();
	}

	int findIndexOfValue(String value)
	{
		if (value != null && mEntryValues != null)
			for (int i = mEntryValues.length - 1; i >= 0; i--)
				if (TextUtils.equals(mEntryValues[i], value))
					return i;
		return -1;
	}
}
