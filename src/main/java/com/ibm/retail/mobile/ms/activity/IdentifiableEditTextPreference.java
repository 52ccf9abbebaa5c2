/*
 * An EditTextPreference that, each time its row is bound, gives the row view the Android id that
 * AutomationIDManager maps to the preference key, so the row can be found by that id. The
 * constructors only pass through to the parent.
 */
package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.velderen.amplify.android.util.AutomationIDManager;

/**
 * The <code>IdentifiableEditTextPreference</code> class sets the android
 * id of the inflated edit text preference item to the value returned by
 * AutomationIDManager {@link AutomationIDManager#getIdResourceId(Activity, String) getIdResourceId}
 *
 * <p>
 * <strong><code>IdentifiableEditTextPreference</code></strong>
 */
public class IdentifiableEditTextPreference extends EditTextPreference
{
    public IdentifiableEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public IdentifiableEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public IdentifiableEditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public IdentifiableEditTextPreference(Context context)
    {
        super(context);
    }

    /**
     * Finds the activity behind the preference's context by looking through one
     * ContextThemeWrapper layer; it returns null when none is found, and onBindViewHolder then
     * leaves the row's id unchanged.
     */
    private Activity getActivity()
    {
        Context context = getContext();
        if (context instanceof ContextThemeWrapper)
        {
            ContextThemeWrapper contextThemeWrapper = (ContextThemeWrapper)context;
            if (contextThemeWrapper.getBaseContext() instanceof Activity)
                return ((Activity)contextThemeWrapper.getBaseContext());
        }
        else if (context instanceof Activity)
            return ((Activity)context);

        return null;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        // The parent binds the row first, and binding runs again for recycled rows, so the id is
        // applied on every bind rather than once.
        super.onBindViewHolder(holder);

        //
        // Set the ID of the Preference view
        //
        try
        {
            Activity activity = getActivity();
            if (activity != null)
            {
                int resId = AutomationIDManager.getIdResourceId(activity, getKey());
                // A result of -1 means the key has no id resource, and the view keeps the id it
                // already has.
                if (-1 != resId)
                    holder.itemView.setId(resId);
            }
        }
        catch (Exception e)
        {
            //
            // Unidentifiable is acceptable
            //
        }
    }
}
