/*
 * Shows bundled HTML help in a WebView, with a back button and an optional done button.
 * getInstance packs the base URL, page and done flag into the fragment arguments, and onCreateView
 * reads them, configures the WebView and loads either a language-specific page chosen by
 * getPreferredURL or baseURL/page. HelpClient keeps file URLs inside the view, sends other links
 * to WebViewActivity and updates the back button after each load. backListener steps back through
 * the WebView history, and doneListener finishes the host activity.
 */
package com.velderen.amplify.android.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.velderen.amplify.android.activity.WebViewActivity;
import com.velderen.amplify.util.ResourceUtils;

import java.io.IOException;

public class HelpFragment extends Fragment {
	
	private final class HelpClient extends WebViewClient {
	    /* (non-Javadoc)
	     * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
	     */
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	
	    	// Returning false lets this WebView load local file pages itself; any other scheme is
	    	// handed to WebViewActivity and true cancels loading it here.
	    	if (url.startsWith("file")) {
	    	  return false;
	    	}
	    	   
	    	// open a new web view to load remote/external pages into
	        WebViewActivity.start(getActivity(), url);
	        return true;
	    }
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	// Runs after every load, so the back button is enabled exactly when the WebView has
	    	// history to return to.
	    	if (view.canGoBack()) {
	    		backButton.setEnabled(true);
	    	} else {
	    		backButton.setEnabled(false);
	    	}
	    }

	    String copyright() {
	    	return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Retail Systems Ltd.\n\n";
	    }
	}
	
	// keys for the fragment arguments
	public static final String BASE_URL_KEY = "baseURL";
	public static final String DEFAULT_PAGE_KEY = "page";
	public static final String SHOW_DONE_BUTTON_KEY = "showDone";
	// default location and page of the help content
	public static final String BASE_URL = "file:///android_asset/help";
	public static final String DEFAULT_PAGE = "index.html";
	
	private WebView webView;
	private Button backButton;
	
	private final View.OnClickListener backListener = new View.OnClickListener() {
		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			webView.goBack();
		}

		String copyright() {
			return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Retail Systems Ltd.\n\n";
		}
	};

	private final View.OnClickListener doneListener = new View.OnClickListener() {
		public void onClick(View v) {
			getActivity().finish();
		}

		String copyright() {
			return "\n\nCOPYRIGHT (C) 1996, 2012 Sample Retail Systems Ltd.\n\n";
		}
	};

	/**
	 * Use this factory rather than the bare constructor, because onCreateView reads these argument
	 * keys and needs the arguments to be present.
	 */
	public static HelpFragment getInstance(String baseURL, String defaultPage, boolean showDone) {
		HelpFragment helpFragment = new HelpFragment();
		Bundle arguments = new Bundle();
		arguments.putString(BASE_URL_KEY, baseURL);
		arguments.putString(DEFAULT_PAGE_KEY, defaultPage);
		arguments.putBoolean(SHOW_DONE_BUTTON_KEY, showDone);
		helpFragment.setArguments(arguments);
		return helpFragment;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(ResourceUtils.getResId(getActivity(), "layout", "mob_sh_help"), container, false);
		
		webView = (WebView) view.findViewById(ResourceUtils.getResId(getActivity(), "id", "mob_sh_help_contents"));
		WebSettings webSettings = webView.getSettings();
		// Caching is bypassed so each load reads the current page content.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Reduce the attack surface
    	webSettings.setAllowFileAccessFromFileURLs(false);
    	webSettings.setAllowUniversalAccessFromFileURLs(false);
    	webSettings.setAllowContentAccess(false);
    	webSettings.setAllowFileAccess(false);
    	webSettings.setJavaScriptEnabled(false);
		
		webView.setWebViewClient(new HelpClient());
		// The arguments must already be set, as getInstance does; showDone defaults to true when
		// its key is absent.
		final Bundle args = getArguments();
		// whether to display the DONE button
		boolean showDone = args.getBoolean(SHOW_DONE_BUTTON_KEY, true);
		
		String baseURL = args.getString(BASE_URL_KEY);
		String page = args.getString(DEFAULT_PAGE_KEY);
		if (page == null) {
			page = DEFAULT_PAGE;
		}
		if (baseURL == null || baseURL.equals(BASE_URL)) {
			webView.loadUrl(getPreferredURL(page));
		} else {
			webView.loadUrl(baseURL + "/" + page);
		}
		
		backButton = (Button) view.findViewById(ResourceUtils.getResId(getActivity(), "id", "mob_sh_back_button"));
		backButton.setOnClickListener(backListener);
		
		View done = view.findViewById(ResourceUtils.getResId(getActivity(), "id", "mob_sh_done_button"));
		done.setOnClickListener(doneListener);
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		done.setVisibility(showDone ? View.VISIBLE : View.INVISIBLE);

		return view;
	}

	protected String getPreferredURL(String page) {


		String url = "";
		String lang = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("mob_sh_pref_language_key",null);
		String langPath = BASE_URL + "/" + lang + "/";
		boolean langFile = false;
		// Without a language in preferences, the default help directory is used
		if (lang != null && !lang.equals("")) {
			// Use the page from the /help/lang directory if it exists there,
			// otherwise fall through to the default below
			url = langPath + page;
			
			String [] list;
			try {
				// The asset path "help/" matches the android_asset/help part of BASE_URL. If
				// listing fails with IOException, langFile stays false and the default directory
				// is used.
				list = getActivity().getAssets().list("help/" + lang);
				for (int i = 0; i < list.length; i++) {
					if (list[i].equals(page)) {
						langFile = true;
						break;
					}
				}

			} catch (IOException e) {
			}		
		}
		// the help file for the defined language doesn't exist
		// so use the default help directory
		if (!langFile) {
			// Also covers the case of no language preference, where url was still empty.
			url = BASE_URL + "/" + page;
		}
		return url;
	}

	static String copyright() {
		return "\n\nLICENSED MATERIALS - PROPERTY OF Sample Retail Systems Ltd. (SRS)\nCOPYRIGHT (C) 1996, 2012 Sample Retail Systems Ltd.  All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with SRS Ltd.\n\n";
	}

}
