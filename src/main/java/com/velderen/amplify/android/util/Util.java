/*
 * Sets an activity's content view, wrapping the given layout in a navigation frame with a back
 * button when AppProperties enables it.
 */
package com.velderen.amplify.android.util;

import android.app.Activity;
import android.view.ViewGroup;

import com.ibm.retail.mobile.device.DeviceException;
import com.velderen.amplify.android.R;
import com.velderen.amplify.util.AppProperties;

/**
 * This is utility class meant to be used by all android activities.
 */
public class Util {
    public static void setContentView(Activity activity, int layoutId){
        try{
            if(AppProperties.getInstance(activity).isBackButtonEnabled()){
                // The nav frame is inflated unattached. The back button goes into its nav_bar
                // toolbar, and the page layout is then appended to the frame itself.
                ViewGroup content = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.mob_sh_nav_content,null);
                ViewGroup toolbar = (ViewGroup) content.findViewById(R.id.nav_bar);
                activity.getLayoutInflater().inflate(R.layout.mob_sh_nav_back_button, toolbar);
                activity.getLayoutInflater().inflate(layoutId, content);
                activity.setContentView(content);
            } else {
                activity.setContentView(layoutId);
            }
        } catch(DeviceException de){
            // A DeviceException from AppProperties is rethrown unchecked, so callers need no try
            // block.
            throw new RuntimeException("Can't get AppProperties",de);
        }
    }
}
