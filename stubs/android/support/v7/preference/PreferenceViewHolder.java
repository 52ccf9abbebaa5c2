/*
 * Stand-in for the support preference library (android.support.v7.preference, preference-v7),
 * which no registry serves. Only the members this app calls; written from its callers.
 */
package android.support.v7.preference;

import android.view.View;

/**
 * The row view of one preference, handed to Preference.onBindViewHolder.
 */
public class PreferenceViewHolder
{
	public final View itemView;

	PreferenceViewHolder(View itemView)
	{
		this.itemView = itemView;
	}

	/**
	 * This stub method is package-private and looks the view up on every call. In the support
	 * library, findViewById is public and caches the views it finds.
	 */
	View findViewById(int id)
	{
		return itemView.findViewById(id);
	}
}
