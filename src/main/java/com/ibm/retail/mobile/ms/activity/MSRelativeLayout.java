package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Catches the back key before the input method does and hands it to the stored activity.
 */
public class MSRelativeLayout extends RelativeLayout {
    private static final String TAG = "MSRelativeLayout";
    
    /**
     * Static, so one activity is shared by every instance. The last call wins, and that activity
     * stays referenced until it is replaced.
     */
    static private Activity mParentActivity;

    public MSRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MSRelativeLayout(Context context) {
        super(context);
    }
    
    /**
     * Set the parent activity. the parent activity must be stored here because the back key must be intercepted
     * before the IME and get passed to the parent activity.
     * @param parentActivity Parent activity which owns this relative layout.
     */
    static public void setParentActivity(Activity parentActivity) {
        mParentActivity = parentActivity;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {  
        Log.d(TAG,"dispatchKeyEventPreIme("+event+")");
        if (mParentActivity != null && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {

            // Need this security check, so I don't get an error if getKeyDispatchState() returns null
            KeyEvent.DispatcherState state = getKeyDispatcherState();
            // With no dispatcher state, the key passes on unchanged.
            if (state != null) {
                // A first down is tracked and consumed. Only its matching, uncanceled up calls
                // onBackPressed. Repeats and untracked ups fall through to super.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    state.startTracking(event, this);
                    return true;
                }
                else if (event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled()
                        && state.isTracking(event)) {
                    mParentActivity.onBackPressed();
                    return true;
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }
    static String copyright() { return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n"; }

}
