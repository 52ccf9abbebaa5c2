/*
 * Stand-in for the support preference library (android.support.v7.preference, preference-v7),
 * which no registry serves. Only the members this app calls; written from its callers.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * One setting: a key in the default shared preferences, a title and a summary, shown as one row.
 */
public class Preference
{
	static final int DEFAULT_ORDER = Integer.MAX_VALUE;

	/** The android: attributes read from the preference XML, sorted as obtainStyledAttributes needs. */
	private static final int[] ATTRS = {
		android.R.attr.key, android.R.attr.title, android.R.attr.summary, android.R.attr.order,
		android.R.attr.defaultValue, android.R.attr.entries, android.R.attr.entryValues,
		android.R.attr.summaryOn, android.R.attr.summaryOff, android.R.attr.dialogTitle,
	};
	static
	{
		Arrays.sort(ATTRS);
	}

	private final Context mContext;
	PreferenceManager mManager;
	String mKey;
	CharSequence mTitle;
	CharSequence mSummary;
	CharSequence mDialogTitle;
	int mOrder = DEFAULT_ORDER;
	private Object mDefaultValue;
	private boolean mNotPersistent;
	private OnPreferenceChangeListener mOnChangeListener;
	private OnPreferenceClickListener mOnClickListener;

	public interface OnPreferenceChangeListener
	{
		boolean onPreferenceChange(Preference preference, Object newValue);
	}

	public interface OnPreferenceClickListener
	{
		boolean onPreferenceClick(Preference preference);
	}

	public Preference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		mContext = context;
		if (attrs != null)
		{
			TypedArray a = obtain(context, attrs, defStyleAttr, defStyleRes);
			mKey = a.getString(index(android.R.attr.key));
			mTitle = a.getText(index(android.R.attr.title));
			mSummary = a.getText(index(android.R.attr.summary));
			mDialogTitle = a.getText(index(android.R.attr.dialogTitle));
			mOrder = a.getInt(index(android.R.attr.order), DEFAULT_ORDER);
			if (a.hasValue(index(android.R.attr.defaultValue)))
				mDefaultValue = onGetDefaultValue(a, index(android.R.attr.defaultValue));
			a.recycle();
		}
	}

	public Preference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}

	public Preference(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0, 0);
	}

	public Preference(Context context)
	{
		this(context, null, 0, 0);
	}

	static TypedArray obtain(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		return context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, defStyleRes);
	}

	static int index(int attr)
	{
		return Arrays.binarySearch(ATTRS, attr);
	}

	/** The value of android:defaultValue, in the type this preference stores. */
	Object onGetDefaultValue(TypedArray a, int index)
	{
		return null;
	}

	/** Takes the stored value (restore) or else the default value, when added to a screen. */
	void onSetInitialValue(boolean restore, Object defaultValue)
	{
	}

	void attach(PreferenceManager manager)
	{
		mManager = manager;
		if (mKey != null && manager.getSharedPreferences().contains(mKey))
			onSetInitialValue(true, null);
		else if (mDefaultValue != null)
			onSetInitialValue(false, mDefaultValue);
	}

	public Context getContext()
	{
		return mContext;
	}

	public String getKey()
	{
		return mKey;
	}

	public void setKey(String key)
	{
		mKey = key;
	}

	public int getOrder()
	{
		return mOrder;
	}

	public void setOrder(int order)
	{
		mOrder = order;
	}

	public void setTitle(int titleResId)
	{
		mTitle = mContext.getString(titleResId);
		notifyChanged();
	}

	public CharSequence getSummary()
	{
		return mSummary;
	}

	public void setSummary(CharSequence summary)
	{
		mSummary = summary;
		notifyChanged();
	}

	public void setSummary(int summaryResId)
	{
		setSummary(mContext.getString(summaryResId));
	}

	public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener)
	{
		mOnChangeListener = listener;
	}

	public void setOnPreferenceClickListener(OnPreferenceClickListener listener)
	{
		mOnClickListener = listener;
	}

	/** The shared preferences the value persists in; null until the preference is on a screen. */
	public SharedPreferences getSharedPreferences()
	{
		return mManager == null ? null : mManager.getSharedPreferences();
	}

	/** Asks the change listener; false vetoes the new value, which is then not stored. */
	boolean callChangeListener(Object newValue)
	{
		return mOnChangeListener == null || mOnChangeListener.onPreferenceChange(this, newValue);
	}

	/** Whether a new value is stored under the key (true unless set otherwise). */
	public void setPersistent(boolean persistent)
	{
		mNotPersistent = !persistent;
	}

	boolean shouldPersist()
	{
		return mManager != null && mKey != null && !mNotPersistent;
	}

	void persistString(String value)
	{
		if (shouldPersist())
			getSharedPreferences().edit().putString(mKey, value).apply();
	}

	void persistBoolean(boolean value)
	{
		if (shouldPersist())
			getSharedPreferences().edit().putBoolean(mKey, value).apply();
	}

	/** A row tapped: onClick() first, then the click listener. */
	void performClick()
	{
		onClick();
		if (mOnClickListener != null)
			mOnClickListener.onPreferenceClick(this);
	}

	protected void onClick()
	{
	}

	/** Redraws the rows of the fragment showing this preference. */
	void notifyChanged()
	{
		if (mManager != null && mManager.mFragment != null)
			mManager.mFragment.onPreferencesChanged();
	}

	/** The row: a title over a summary, then the widget (if any) on the right. */
	View createRow(Context context)
	{
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout row = new LinearLayout(context);
		row.setGravity(android.view.Gravity.CENTER_VERTICAL);
		row.setPadding((int) (16 * density), (int) (12 * density), (int) (16 * density), (int) (12 * density));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(context);
		title.setId(android.R.id.title);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		TextView summary = new TextView(context);
		summary.setId(android.R.id.summary);
		texts.addView(title);
		texts.addView(summary);
		row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		View widget = createWidget(context);
		if (widget != null)
			row.addView(widget);
		return row;
	}

	View createWidget(Context context)
	{
		return null;
	}

	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		((TextView) holder.findViewById(android.R.id.title)).setText(mTitle);
		showSummary((TextView) holder.findViewById(android.R.id.summary), mSummary);
	}

	static void showSummary(TextView view, CharSequence summary)
	{
		view.setText(summary);
		view.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
	}
}
