/*
 * Stand-in for the support preference library (android.support.v7.preference, preference-v7),
 * which no registry serves. Only the members this app calls; written from its callers.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The choice dialog of a ListPreference: a tap on an entry closes it; the change listener is
 * asked, then the entry's value is stored.
 */
public class ListPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat
{
	private int mClickedIndex;

	@Override
	void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		ListPreference preference = (ListPreference) getPreference();
		mClickedIndex = preference.findIndexOfValue(preference.getValue());
		builder.setSingleChoiceItems(preference.mEntries, mClickedIndex, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				mClickedIndex = which;
				ListPreferenceDialogFragmentCompat.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		// the entries take the choice: no OK button
		builder.setPositiveButton(null, null);
	}

	@Override
	void onDialogClosed(boolean positiveResult)
	{
		ListPreference preference = (ListPreference) getPreference();
		if (positiveResult && mClickedIndex >= 0)
		{
			String value = preference.mEntryValues[mClickedIndex].toString();
			if (preference.callChangeListener(value))
				preference.setValue(value);
		}
	}
}
