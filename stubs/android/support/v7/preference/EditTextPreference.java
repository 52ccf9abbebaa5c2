/*
 * Stand-in for the support preference library (android.support.v7.preference, preference-v7),
 * which no registry serves. Only the members this app calls; written from its callers.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * A text setting, edited in an EditTextPreferenceDialogFragmentCompat.
 */
public class EditTextPreference extends DialogPreference
{
	private String mText;

	public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}

	public EditTextPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0, 0);
	}

	public EditTextPreference(Context context)
	{
		this(context, null, 0, 0);
	}

	@Override
	Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}

	@Override
	void onSetInitialValue(boolean restore, Object defaultValue)
	{
		setText(restore ? getSharedPreferences().getString(mKey, mText) : (String) defaultValue);
	}

	String getText()
	{
		return mText;
	}

	/** Sets the text and stores it under the key (once the preference is on a screen). */
	void setText(String text)
	{
		mText = text;
		persistString(text);
		notifyChanged();
	}
}
