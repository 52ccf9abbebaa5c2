/*
 * Stand-in for the support preference library (android.support.v7.preference, preference-v7),
 * which no registry serves. Only the members this app calls; written from its callers.
 */
package android.support.v7.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of a preference hierarchy (the PreferenceScreen tag of the XML): its preferences,
 * kept sorted by order; one added without an order takes the next number in the order of adding.
 */
public final class PreferenceScreen extends Preference
{
	final List<Preference> mPreferences = new ArrayList<Preference>();
	private int mCurrentOrder;

	PreferenceScreen(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public boolean addPreference(Preference preference)
	{
		if (mPreferences.contains(preference))
			return true;
		if (preference.mOrder == DEFAULT_ORDER)
			preference.mOrder = mCurrentOrder++;
		int i = 0;
		while (i < mPreferences.size() && mPreferences.get(i).mOrder <= preference.mOrder)
			i++;
		mPreferences.add(i, preference);
		preference.attach(mManager);
		notifyChanged();
		return true;
	}

	public boolean removePreference(Preference preference)
	{
		boolean removed = mPreferences.remove(preference);
		notifyChanged();
		return removed;
	}

	public void removeAll()
	{
		mPreferences.clear();
		mCurrentOrder = 0;
		notifyChanged();
	}

	public int getPreferenceCount()
	{
		return mPreferences.size();
	}

	public Preference findPreference(CharSequence key)
	{
		for (Preference preference : mPreferences)
			if (TextUtils.equals(key, preference.mKey))
				return preference;
		return null;
	}
}
