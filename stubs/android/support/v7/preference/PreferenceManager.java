/*
 * Stand-in for the support preference library (android.support.v7.preference, preference-v7),
 * which no registry serves. Only the members this app calls; written from its callers.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the preferences of one fragment: where their values persist (the default shared
 * preferences, the file android.preference.PreferenceManager uses too) and the XML inflater.
 */
public class PreferenceManager
{
	private static final String PACKAGE = "android.support.v7.preference.";

	private final Context mContext;
	final PreferenceFragmentCompat mFragment;

	PreferenceManager(Context context, PreferenceFragmentCompat fragment)
	{
		mContext = context;
		mFragment = fragment;
	}

	@SuppressWarnings("deprecation")
	public static SharedPreferences getDefaultSharedPreferences(Context context)
	{
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	public SharedPreferences getSharedPreferences()
	{
		return getDefaultSharedPreferences(mContext);
	}

	/**
	 * Inflates a preference XML resource: a PreferenceScreen tag holding one tag a preference.
	 * A tag is a class name, short for those of this package. The preferences go into root, if
	 * given, else into the XML's own screen.
	 */
	PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root)
	{
		XmlResourceParser parser = context.getResources().getXml(resId);
		try
		{
			AttributeSet attrs = Xml.asAttributeSet(parser);
			int type;
			while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT)
				;
			if (type != XmlPullParser.START_TAG || !"PreferenceScreen".equals(parser.getName()))
				throw new InflateException(parser.getPositionDescription() + ": PreferenceScreen expected");
			if (root == null)
			{
				root = new PreferenceScreen(context, attrs);
				root.attach(this);
			}
			int depth = parser.getDepth();
			while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
				&& type != XmlPullParser.END_DOCUMENT)
			{
				if (type != XmlPullParser.START_TAG)
					continue;
				if (parser.getDepth() > depth + 1)
					throw new InflateException(parser.getPositionDescription() + ": nested preferences are not supported");
				String name = parser.getName();
				Class<?> cls = context.getClassLoader().loadClass(name.indexOf('.') < 0 ? PACKAGE + name : name);
				root.addPreference((Preference) cls.getConstructor(Context.class, AttributeSet.class)
					.newInstance(context, attrs));
			}
			return root;
		}
		catch (InflateException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			InflateException ie = new InflateException(parser.getPositionDescription() + ": " + e);
			ie.initCause(e);
			throw ie;
		}
		finally
		{
			parser.close();
		}
	}
}
