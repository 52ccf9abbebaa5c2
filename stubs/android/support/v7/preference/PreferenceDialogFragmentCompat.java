/*
 * Stand-in for the support preference library (android.support.v7.preference, preference-v7),
 * which no registry serves. Only the members this app calls; written from its callers.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * The edit dialog of a DialogPreference. Its argument "key" names the preference, which it
 * finds in its target fragment (a PreferenceFragmentCompat); OK or Cancel closes it.
 */
public abstract class PreferenceDialogFragmentCompat extends DialogFragment implements DialogInterface.OnClickListener
{
	static final String ARG_KEY = "key";

	private DialogPreference mPreference;
	private int mWhichButtonClicked;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) getTargetFragment();
		mPreference = (DialogPreference) fragment.findPreference(getArguments().getString(ARG_KEY));
	}

	DialogPreference getPreference()
	{
		return mPreference;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Context context = getActivity();
		mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(mPreference.mDialogTitle != null ? mPreference.mDialogTitle : mPreference.mTitle)
			.setPositiveButton(android.R.string.ok, this)
			.setNegativeButton(android.R.string.cancel, this);
		View view = onCreateDialogView(context);
		if (view != null)
		{
			onBindDialogView(view);
			builder.setView(view);
		}
		onPrepareDialogBuilder(builder);
		return builder.create();
	}

	View onCreateDialogView(Context context)
	{
		return null;
	}

	protected void onBindDialogView(View view)
	{
	}

	void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		mWhichButtonClicked = which;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		onDialogClosed(mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE);
	}

	/** The dialog closed; positiveResult when OK (or a list entry) was chosen. */
	abstract void onDialogClosed(boolean positiveResult);
}
