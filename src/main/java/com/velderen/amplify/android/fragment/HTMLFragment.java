package com.velderen.amplify.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.velderen.amplify.android.activity.WebViewActivity;
import com.velderen.amplify.android.util.Constants;
import com.velderen.amplify.util.ResourceUtils;

/**
 * This creates a Fragment to display HTML snippets.
 */
public class HTMLFragment extends Fragment {
    private static final String TAG = "HTMLFragment";

    /**
     * Bundle keys; "HTML_BUTTON_INFO" is used as a literal for both the arguments and the saved
     * state.
     */
    static protected final String WEBVIEW_STATE_PRESENT = "webview_state_present";
    static protected final String HTML_BUTTON_IDS = "html_button_ids";
    static protected final String ERROR_BEFORE_HTML_DISPLAYED = "error_before_html_displayed";
    static protected final String HTML_FILL_SCREEN = "fill_screen";

    /** The code for which buttons to show, as passed in the arguments. */
    protected int aDialogFromMainActivity;

    /** The button ids created in onCreateView. */
    int[] buttonIDs;

    /** Set to true at first. When we load the html into the WebView, we will set this to false if we have no problems.
     */
    protected boolean errorBeforeHtmlDisplayed = true;

    protected WebView webView;

    /**
     *  All the buttons use the same implementation of OnClickListener.
     */
    protected final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            int buttonPressed = v.getId();

            // With a yes/no dialog, an earlier error turns any press into button 2
            if (errorBeforeHtmlDisplayed && aDialogFromMainActivity == Constants.DIALOG_YES_NO) {
                Log.e(TAG, "Changing button from " + buttonPressed + " to 2 because an error occurred before the HTML was displayed.");
                buttonPressed = 2;
            }

            // The result is built but not handed to anyone
            Intent resultIntent = new Intent();
            Log.i(TAG, "Returning aDialog="+ aDialogFromMainActivity +" buttonPressed="+buttonPressed);
            resultIntent.putExtra("HTML_BUTTON_INFO", aDialogFromMainActivity);
            resultIntent.putExtra("HTML_BUTTON_PRESSED", buttonPressed);
        }
    };


    /**
     *  Factory method that creates the fragment and stores the parameters in its arguments bundle,
     *  so they survive when the system recreates the fragment.
     *  @param htmlForDisplay The html to display, formatted from the xml, with button info removed.
     *  @param buttonList - info about the user_message attribute of the html and the corresponding button.
     *  @param fillScreen - whether the html area should try to fill the screen.
     *  @return the created fragment to use with a FragmentManager
     */
    public static HTMLFragment getInstance(final String htmlForDisplay, final int buttonList, final boolean fillScreen) {
        final HTMLFragment frag = new HTMLFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("HTML_TO_DISPLAY", htmlForDisplay);
        bundle.putInt("HTML_BUTTON_INFO", buttonList);
        bundle.putBoolean(HTML_FILL_SCREEN, fillScreen);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Keeps file URLs in this view and sends every other link to WebViewActivity.
     */
    final protected class HtmlClient extends WebViewClient {

        /**
         * Give the host application a chance to take over the control when a new
         * url is about to be loaded in the current WebView.
         *
         * @param view   The WebView that is initiating the callback.
         * @param url    The url to be loaded.
         * @return True if WebView should not load this url; otherwise return
         *         false.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            // Only file URLs stay in this WebView; anything else goes to WebViewActivity.start,
            // which opens it in the app or externally depending on config.
            if (url.startsWith("file")) {
                return false;
            } else {
                WebViewActivity.start(getActivity(), url);
                return true;
            }
        }

        /**
         * Notify the host application that a page has finished loading.
         *
         * @param view The WebView that is initiating the callback.
         * @param url The url of the page.
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {
        }


        String copyright() {
            return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Vendor Ltd.\n\n";
        }
    }

    static String copyright() {
        return "\n\nLICENSED MATERIALS - PROPERTY OF Northwind Vendor Ltd. (NVL)\n" +
                "COPYRIGHT (C) 1996, 2012 Northwind Vendor Ltd.  All Rights Reserved.\n" +
                "US Government Users Restricted Rights - Use, duplication or\n" +
                "disclosure restricted by GSA ADP Schedule Contract with NVL Ltd.\n\n";
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        String htmlForDisplay = null;
        final Bundle bundle = getArguments();

        Log.i(TAG, "Starting web view...savedInstanceState="+ savedInstanceState);

        final int layoutId = ResourceUtils.getResId(getActivity(), "layout", "mob_sh_html");
        final View layout = inflater.inflate(layoutId, container, false);

        final int webViewId = ResourceUtils.getResId(getActivity(), "id", "mob_sh_html_contents");
        final WebView webView = (WebView) layout.findViewById(webViewId);

        WebSettings webSettings = webView.getSettings();

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);

        // JavaScript stays off; snippets are shown as static HTML.
        webSettings.setJavaScriptEnabled(false);

        webView.setWebViewClient(new HtmlClient());
        // The wrapper's parent must be a FrameLayout, since its params are cast to
        // FrameLayout.LayoutParams; the height is changed in place.
        if (bundle != null && bundle.getBoolean(HTML_FILL_SCREEN, false)) {
            Log.i(TAG, "Setting layout to try to fill the screen");
            final int layoutwrapperid = ResourceUtils.getResId(getActivity(), "id", "mob_sh_html_wrapper_layout");
            final LinearLayout wrapperLinearLayout = (LinearLayout)layout.findViewById(layoutwrapperid);
            final ViewGroup.LayoutParams layoutParams = wrapperLinearLayout.getLayoutParams();
            final FrameLayout.LayoutParams mylayoutParams = (FrameLayout.LayoutParams) layoutParams;
            mylayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // When the saved state carries this flag, the WebView and fields are restored from it and
        // the arguments are not read; the HTML is not loaded again.
        if (savedInstanceState != null && savedInstanceState.getBoolean(WEBVIEW_STATE_PRESENT, false)) {
            Log.i(TAG, "Restoring web view");
            webView.restoreState(savedInstanceState);
            aDialogFromMainActivity = savedInstanceState.getInt("HTML_BUTTON_INFO");
            errorBeforeHtmlDisplayed = savedInstanceState.getBoolean(ERROR_BEFORE_HTML_DISPLAYED);
            buttonIDs = savedInstanceState.getIntArray(HTML_BUTTON_IDS);
        } else {
            if (bundle != null) {

                htmlForDisplay = bundle.getString("HTML_TO_DISPLAY");
                aDialogFromMainActivity = bundle.getInt("HTML_BUTTON_INFO", 0);

                // Missing or empty HTML, or a button code of 0, replaces the page with an error
                // text and leaves errorBeforeHtmlDisplayed true.
                if (htmlForDisplay == null || htmlForDisplay.length() == 0) {
                    htmlForDisplay = "ERROR: The html for display was not found.";
                    Log.i(TAG, htmlForDisplay);
                } else if (aDialogFromMainActivity == 0) {
                    htmlForDisplay = "ERROR: The buttons for the display were not found.";
                    Log.i(TAG, htmlForDisplay);
                } else {
                    errorBeforeHtmlDisplayed = false;
                }
            } else {
                htmlForDisplay = "ERROR: The HTMLFragment was called with arguments = null";
                Log.i(TAG, htmlForDisplay);
            }

            // Error texts take the same path as real HTML, so the user always sees something.
            webView.loadDataWithBaseURL(null, htmlForDisplay, "text/html", "utf-8", "");
        }

        String[] buttons = null;
        // After a restore the code comes from saved state, so the same set of buttons is rebuilt.
        switch (aDialogFromMainActivity) {

            case Constants.DIALOG_YES_NO: {
                final int yesid = ResourceUtils.getResId(getActivity(), "string", "mob_sh_yes_button_text");
                final int noid = ResourceUtils.getResId(getActivity(), "string", "mob_sh_no_button_text");
                buttons = new String[]{ResourceUtils.myGetString(TAG, getActivity(), yesid), ResourceUtils.myGetString(TAG, getActivity(), noid)};
                break;
            }
            case Constants.DIALOG_DONE: {
                final int doneid = ResourceUtils.getResId(getActivity(), "string", "mob_sh_done_button_text");
                buttons = new String[]{ResourceUtils.myGetString(TAG, getActivity(), doneid)};
                break;
            }
            case Constants.DIALOG_NO_BUTTON:
                buttons = new String[0];
                break;
            default:
                // 2 gets a plain OK button; any other value is unexpected but also gets one
                if (aDialogFromMainActivity != Constants.DIALOG_OK_EQUALS_YES) {
                    Log.e(TAG, "ERROR: HtmlActivity called with unknown user_message constant = " + aDialogFromMainActivity);
                }
                final int okid = ResourceUtils.getResId(getActivity(), "string", "mob_sh_ok_button_text");
                buttons = new String[]{ResourceUtils.myGetString(TAG, getActivity(), okid)};
                break;
        }

        final int buttonLayoutId = ResourceUtils.getResId(getActivity(), "id", "mob_sh_html_layout");
        final LinearLayout linearlayout = (LinearLayout)layout.findViewById(buttonLayoutId);

        // With no buttons the bar is made invisible but keeps its space in the layout.
        if (buttons == null || buttons.length <= 0) {
            linearlayout.setVisibility(View.INVISIBLE);
        } else {
            if (buttons.length > 3) {
                Log.e(TAG, "ERROR: " + buttons.length + " buttons were passed in. Only the first 3 will be used");
            }
            final TableLayout tb = new TableLayout(getActivity());
            final TableRow tableRow = new TableRow(getActivity());
            buttonIDs = new int[buttons.length];
            for (int i = 0; i < buttons.length; ++i) {
                // At most three buttons are created, but buttonIDs keeps the full length, so any
                // slots past the third stay 0.
                if (i == 3) {
                    break;
                }
                final Button button = new Button(getActivity());
                button.setOnClickListener(buttonListener);
                button.setText(buttons[i]);
                // Ids start at 1, so in a yes/no dialog Yes is 1 and No is 2; after an early error
                // the listener turns any press into 2.
                buttonIDs[i] = i + 1; //Don't start button id at 0.
                button.setId(buttonIDs[i]);
                tableRow.addView(button);
            }
            tb.addView(tableRow);
            // Every created column stretches, so the buttons share the row width.
            for (int i = 0; i < buttons.length; ++i) {
                if (i == 3) {
                    break;
                }
                tb.setColumnStretchable(i, true);
            }
            linearlayout.addView(tb);

        }

        return layout;
    }

}
