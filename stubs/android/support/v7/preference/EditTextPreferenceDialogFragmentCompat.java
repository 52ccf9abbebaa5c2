/*
 * Stand-in for the support preference library (android.support.v7.preference, preference-v7),
 * which no registry serves. Only the members this app calls; written from its callers.
 */
package android.support.v7.preference;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * The edit dialog of an EditTextPreference: an EditText (id android.R.id.edit) with the text;
 * on OK the change listener is asked, then the text is stored.
 */
public class EditTextPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat
{
	private EditText mEditText;

	public EditTextPreferenceDialogFragmentCompat()
	{
	}

	@Override
	View onCreateDialogView(Context context)
	{
		int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
		FrameLayout frame = new FrameLayout(context);
		frame.setPadding(padding, padding / 2, padding, 0);
		EditText edit = new EditText(context);
		edit.setId(android.R.id.edit);
		frame.addView(edit);
		return frame;
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		mEditText = (EditText) view.findViewById(android.R.id.edit);
		mEditText.setText(((EditTextPreference) getPreference()).getText());
	}

	@Override
	void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			EditTextPreference preference = (EditTextPreference) getPreference();
			String value = mEditText.getText().toString();
			if (preference.callChangeListener(value))
				preference.setText(value);
		}
	}
}
