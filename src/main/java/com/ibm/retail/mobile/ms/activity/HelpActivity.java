package com.ibm.retail.mobile.ms.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.ibm.retail.mobile.ms.util.GlobalState;
import com.velderen.amplify.android.activity.WebViewActivity;

import java.io.IOException;

/**
 * Help activity.
 *
 */
public final class HelpActivity extends SuperclassActivity {

    /** Tag for debugging */
    private static final String TAG = "HelpActivity";

    /** The base URL for all help pages */
    private static final String BASE_URL = "file:///android_asset/help";

    /** Name of the default help page */
    public static final String DEFAULT_PAGE = "index.html";

    /** Name of the offline information page */
    public static final String OFFLINE_INFO_PAGE = "offline.html";

    /**
     * Key marking that onSaveInstanceState stored WebView state. Restore happens only when it is
     * true.
     */
    private static final String WEBVIEW_STATE_PRESENT = "webview_state_present";

    /** WebView for the contents */
    private WebView webView;

    /** Back button */
    private Button backButton;

    public static final String QR_BARCODE_WIFI_INFO_PAGE = "qrwifi.html";
    
    /* (non-Javadoc) @see android.app.Activity#onCreate(android.os.Bundle) */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set log tag
        setTag(TAG);
        
        // set the content view
        setContentView(GlobalState.getResId(getApplication(), "layout", "mob_sh_help"));
        
        // get the web view
        webView = (WebView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_help_contents"));
        WebSettings webSettings = webView.getSettings();
        // do not use cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptEnabled(false);
		webView.setWebViewClient(new HelpClient());

        // restore state if available, else load content from intent
        Intent intent = getIntent();
        // Saved history is restored first. Otherwise the HELP_PAGE extra is used, and a missing or
        // empty extra falls back to DEFAULT_PAGE.
        if (savedInstanceState != null && savedInstanceState.getBoolean(WEBVIEW_STATE_PRESENT, false)) {
            webView.restoreState(savedInstanceState);
        } else {
            if (intent != null) {
                String page = intent.getStringExtra("HELP_PAGE");
                if (page != null && page.length() > 0) {
                    webView.loadUrl(getPreferredURL(page));
                } else {
                    webView.loadUrl(getPreferredURL(DEFAULT_PAGE));
                }
            } else {
                webView.loadUrl(getPreferredURL(DEFAULT_PAGE));
            }
        }
        
        // get the back button
        backButton = (Button) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_back_button"));
        backButton.setOnClickListener(backListener);
        
        // get the done button
        View view = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_done_button"));
        view.setOnClickListener(doneListener);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean keepScreenOn = sharedPref.getBoolean("keep.screen.on", false);
        if (keepScreenOn) {
            // keep screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
    }
    
    /**
     * A TERMINATE extra equal to "true" in any letter case closes this activity. Any other value
     * is ignored.
     */
    protected void onNewIntent (Intent intent){
    	super.onNewIntent(intent);
        if (intent != null) {
	      	Bundle bundle = intent.getExtras();
	      	if (bundle != null) {
	      		String terminate = bundle.getString("TERMINATE");
	      		if (terminate != null && terminate.equalsIgnoreCase("true")) {
			        finish();	      			
	      		}
	      		
	      	}
        }
    	
    	
    }

    /* (non-Javadoc) @see android.app.Activity#onSaveInstanceState(android.os.Bundle) */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is saved only when a page is loaded. Otherwise recreation loads the page from the
        // intent again.
        String url = webView.getUrl();
        if (url != null && url.length() > 0) {
            webView.saveState(outState);
            outState.putBoolean(WEBVIEW_STATE_PRESENT, true);
        }
    }
    
    /* (non-Javadoc) @see android.app.Activity#onKeyDown(int, android.view.KeyEvent) */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key walks the help history first and leaves the activity only when there is no
        // history.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Return an appropriate url based on whether or not we have content in the
     * user's preferred language.
     *
     * @param page Web page that the web view will load
     * @return Contents of the help page specified in the default language
     */
    protected String getPreferredURL(String page) {

        boolean pageFound = false;
        String preferredURL = "";

        // get the language preference
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String language = preferences.getString("mob_sh_pref_language_key", null);
        // With a null language this string contains "null", but it is used only when the language
        // is non-empty.
        String languageURL = BASE_URL + "/" + language + "/";
        String defaultURL = BASE_URL + "/";

        if (language != null && !language.equals("")) {
            preferredURL = languageURL + page;
            // make sure we have content that matches
            try {
                String[] availableFiles = getAssets().list("help/" + language);
                for (int i = 0; i < availableFiles.length; i++) {
                    if (availableFiles[i].equals(page)) {
                        pageFound = true;
                        break;
                    }
                }
            } catch (IOException e) {
                // ignore, we will continue with default
            }
        }
        
        // use default if we have no match for the requested page
        if (!pageFound) {
            preferredURL = defaultURL + page;
        }

        return preferredURL;
    }

    /** Called when the back button pressed */
    private final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The button is enabled only when there is history; see onPageFinished.
            webView.goBack();
        }

        String copyright() {
            return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
        }
    };

    /** Called when the done button pressed */
    private final View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }

        String copyright() {
            return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
        }
    };
    
    /**
     * Private client to listen for changes to the contents of the
     * web view.  Update the title as the page initially loads or
     * changes as the user navigates the site.  Manage the back button
     * so that it is only enabled when there is back history.
     */
    private final class HelpClient extends WebViewClient {

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Any URL not starting with "file" is opened in WebViewActivity. Returning true keeps
        	// this WebView from loading it.
        	boolean isLocalHelpPage = url.startsWith("file");
        	if(!isLocalHelpPage){
        		WebViewActivity.start(HelpActivity.this, url);
        		return true;
        	}
			return false;
		}

    	@Override
        public void onPageFinished(WebView view, String url) {
            // Refreshed after every page load, so the title and the back button follow navigation.
            HelpActivity.this.setTitle(view.getTitle());
            backButton.setEnabled(view.canGoBack());
        }

        String copyright() {
            return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
        }
    }

    static String copyright() {
        return "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n";
    }
}
