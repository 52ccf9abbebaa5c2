/*
 * Shows server-sent HTML in a WebView with JavaScript, file and content access turned off, then
 * builds one or two buttons below it from the HTML_BUTTON_INFO extra. Each button finishes the
 * activity with RESULT_OK and sends back the dialog code together with its own 1-based position,
 * so the caller can tell which dialog was answered and how. A relaunch carrying TERMINATE also
 * closes the page, but that path sets no result.
 */
package com.ibm.retail.mobile.ms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ibm.retail.mobile.ms.util.GlobalState;
import com.velderen.amplify.android.activity.WebViewActivity;

/**
 * Shows an HTML page with the buttons of the MainActivity dialog it stands for
 * (HTML_BUTTON_INFO: 2 = yes/no, 16 = about, any other = OK) and returns which
 * button was pressed (HTML_BUTTON_PRESSED: 1 = the first button).
 */
public class HtmlActivity extends SuperclassActivity {

    private static final String TAG = "HtmlActivity";

    /** The MainActivity dialog this page stands for */
    private int aDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTag(TAG);
        setContentView(GlobalState.getResId(getApplication(), "layout", "mob_sh_html"));

        WebView webView = (WebView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_html_contents"));
        WebSettings webSettings = webView.getSettings();
        // Pages are always fetched fresh instead of from the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setJavaScriptEnabled(false);
        // Links to file URLs stay in this WebView; any other link opens in WebViewActivity, and
        // returning true keeps this view on the server's page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("file")) {
                    return false;
                }
                WebViewActivity.start(HtmlActivity.this, url);
                return true;
            }
        });

        String html = getIntent().getStringExtra("HTML_TO_DISPLAY");
        aDialog = getIntent().getIntExtra("HTML_BUTTON_INFO", 0);
        // A missing HTML_TO_DISPLAY extra shows an empty page rather than passing null to the
        // WebView.
        webView.loadDataWithBaseURL(null, html != null ? html : "", "text/html", "utf-8", null);

        String[] buttons;
        if (aDialog == 2) {
            buttons = new String[] { getButtonText("mob_sh_yes_button_text"), getButtonText("mob_sh_no_button_text") };
        } else if (aDialog == 16) {
            buttons = new String[] { getButtonText("mob_sh_done_button_text") };
        } else {
            buttons = new String[] { getButtonText("mob_sh_ok_button_text") };
        }
        LinearLayout buttonLayout = (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_html_layout"));
        for (int i = 0; i < buttons.length; i++) {
            // Copied into a final per-loop value so each listener keeps its own number: for
            // yes/no, Yes returns 1 and No returns 2.
            final int buttonPressed = i + 1;
            Button button = new Button(this);
            button.setText(buttons[i]);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    returnButtonPressed(buttonPressed);
                }
            });
            // Zero width with weight 1 splits the row equally, so two buttons each take half of
            // it.
            buttonLayout.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private String getButtonText(String name) {
        return GlobalState.myGetString(TAG, this, GlobalState.getResId(getApplication(), "string", name));
    }

    private void returnButtonPressed(int buttonPressed) {
        Log.i(TAG, "Returning aDialog=" + aDialog + " buttonPressed=" + buttonPressed);
        Intent resultIntent = new Intent();
        // The dialog code is sent back with the button so one result handler can serve every
        // dialog this activity stands for.
        resultIntent.putExtra("HTML_BUTTON_INFO", aDialog);
        resultIntent.putExtra("HTML_BUTTON_PRESSED", buttonPressed);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /** The server's dialogs wait for a button; only the About page may be left with Back. */
    @Override
    public void onBackPressed() {
        if (aDialog == 16) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch carrying TERMINATE=true, in any letter case, closes the page without setting
        // a result.
        if (intent != null && "true".equalsIgnoreCase(intent.getStringExtra("TERMINATE"))) {
            finish();
        }
    }
}
