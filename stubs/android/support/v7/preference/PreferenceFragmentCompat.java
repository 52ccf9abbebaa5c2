/*
 * Stand-in for the support preference library (android.support.v7.preference, preference-v7),
 * which no registry serves. Only the members this app calls; written from its callers.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A fragment showing a PreferenceScreen as a list of title and summary rows; a tap on a row
 * clicks its preference (toggles a check box, or opens the edit dialog of a text or list setting).
 */
public abstract class PreferenceFragmentCompat extends Fragment
{
	private static final String TAG = "PreferenceFragmentCompat";

	private static final String DIALOG_FRAGMENT_TAG = "android.support.v7.preference.PreferenceFragment.DIALOG";

	private Context mStyledContext;
	private PreferenceManager mPreferenceManager;
	private PreferenceScreen mPreferenceScreen;
	private BaseAdapter mAdapter;

	/**
	 * Called from onCreate to supply the preferences, e.g. with addPreferencesFromResource.
	 */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FragmentActivity activity = getActivity();
		// preferences get a ContextThemeWrapper around the activity, as in the real library
		int theme = 0;
		try
		{
			theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.w(TAG, "No theme for " + activity.getComponentName());
		}
		mStyledContext = new ContextThemeWrapper(activity, theme);
		mPreferenceManager = new PreferenceManager(mStyledContext, this);
		mPreferenceScreen = null;
		onCreatePreferences(savedInstanceState, null);
	}

	/**
	 * Inflates the preference XML resource into the current screen, or into a new one.
	 */
	public void addPreferencesFromResource(int preferencesResId)
	{
		mPreferenceScreen = mPreferenceManager.inflateFromResource(mStyledContext, preferencesResId, mPreferenceScreen);
		onPreferencesChanged();
	}

	public PreferenceManager getPreferenceManager()
	{
		return mPreferenceManager;
	}

	public PreferenceScreen getPreferenceScreen()
	{
		return mPreferenceScreen;
	}

	public Preference findPreference(CharSequence key)
	{
		return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
	}

	/**
	 * Shows the edit dialog of an EditTextPreference or a ListPreference; subclasses handle others.
	 */
	public void onDisplayPreferenceDialog(Preference preference)
	{
		if (getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null)
			return;
		DialogFragment f;
		if (preference instanceof EditTextPreference)
			f = new EditTextPreferenceDialogFragmentCompat();
		else if (preference instanceof ListPreference)
			f = new ListPreferenceDialogFragmentCompat();
		else
			throw new IllegalArgumentException("No dialog for " + preference.getClass().getName()
				+ ": override onDisplayPreferenceDialog()");
		Bundle args = new Bundle(1);
		args.putString(PreferenceDialogFragmentCompat.ARG_KEY, preference.getKey());
		f.setArguments(args);
		f.setTargetFragment(this, 0);
		f.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView list = new ListView(mStyledContext);
		mAdapter = new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return mPreferenceScreen == null ? 0 : mPreferenceScreen.mPreferences.size();
			}

			@Override
			public Preference getItem(int position)
			{
				return mPreferenceScreen.mPreferences.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				Preference preference = getItem(position);
				View row = preference.createRow(parent.getContext());
				preference.onBindViewHolder(new PreferenceViewHolder(row));
				return row;
			}
		};
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				((Preference) parent.getItemAtPosition(position)).performClick();
			}
		});
		return list;
	}

	@Override
	public void onDestroyView()
	{
		mAdapter = null;
		super.onDestroyView();
	}

	/** A preference or the screen changed: redraw the rows. */
	void onPreferencesChanged()
	{
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
}
