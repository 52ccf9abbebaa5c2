/*
 * Builds the About page as one HTML string: the app name and version strings are HTML-encoded,
 * then the retailer's About HTML from AppProperties is appended as markup.
 */
package com.ibm.retail.mobile.ms.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ibm.retail.mobile.Version;

/**
 * Builds the HTML page of the About screen: the application name, its versions and
 * the retailer's own About text (string mob_sh_user_about_html).
 */
public class AboutUtil {

    private static final String TAG = "AboutUtil";

    private static AboutUtil instance;

    public static synchronized AboutUtil getInstance() {
        if (instance == null) {
            instance = new AboutUtil();
        }
        return instance;
    }

    public String generateAboutHTML(Context context) {
        String appName = GlobalState.myGetString(TAG, context, GlobalState.getResId(context, "string", "mob_sh_app_name"));
        String retailerHtml = null;
        try {
            // Failing to read the properties only drops the retailer section; the rest of the page
            // is still built.
            retailerHtml = AppProperties.getInstance(context).getRetailerAboutHtml();
        } catch (Exception e) {
            Log.e(TAG, "Unable to get the retailer's About text", e);
        }
        StringBuilder html = new StringBuilder("<html><body>");
        // Encoding keeps characters such as & or < in the name or versions from being read as
        // markup.
        html.append("<h2>").append(TextUtils.htmlEncode(String.valueOf(appName))).append("</h2>");
        html.append("<p>").append(TextUtils.htmlEncode(Version.getRetailerVersion(context)))
            .append(" (").append(TextUtils.htmlEncode(Version.getBuildDate(context))).append(")</p>");
        html.append("<p>").append(TextUtils.htmlEncode(Version.getVersion())).append("</p>");
        if (retailerHtml != null) {
            // Appended without encoding so its tags render as markup.
            html.append(retailerHtml);
        }
        return html.append("</body></html>").toString();
    }
}
