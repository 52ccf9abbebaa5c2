/*
 * Stand-in for the support preference library (android.support.v7.preference, preference-v7),
 * which no registry serves. Only the members this app calls; written from its callers.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A preference edited in a dialog: a click asks the fragment to show it
 * (PreferenceFragmentCompat.onDisplayPreferenceDialog).
 */
public abstract class DialogPreference extends Preference
{
	public DialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onClick()
	{
		if (mManager != null && mManager.mFragment != null)
			mManager.mFragment.onDisplayPreferenceDialog(this);
	}
}
