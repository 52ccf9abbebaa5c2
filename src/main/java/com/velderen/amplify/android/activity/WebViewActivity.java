/*
 * Shows a URL either in this activity's WebView or in whatever app handles ACTION_VIEW. The static
 * start methods pick between the two using the show.urls.in.webview config flag. For in-app
 * display, onCreate sets up the WebView and loads the intent's data URI, and the inner
 * MyWebViewClient shows and hides the shared progress bar and turns load errors, HTTP auth
 * challenges and SSL errors into dialogs. The back key and the OK buttons on the error dialogs
 * both step back through WebView history and finish the activity when no history is left. While
 * the page is paused but not finishing, an ongoing notification leads back to it, and onResume
 * removes that notification.
 */
package com.velderen.amplify.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.ibm.retail.mobile.device.DeviceException;
import com.velderen.amplify.android.R;
import com.velderen.amplify.android.util.Constants;
import com.velderen.amplify.android.util.Util;
import com.velderen.amplify.util.AppProperties;
import com.velderen.amplify.util.ResourceUtils;

/**
 * Activity to display a URL in a WebView
 */
public class WebViewActivity extends AppCompatActivity {

    private static final String TAG = "WebViewActivity";

    /** Id of the notification that brings the user back to this page. */
    private static final int REMINDER_NOTIFICATION_ID = Constants.SCAN_AND_SHOP_NOTIFICATION;

    /**
     * Shown when a page starts loading or auth credentials are submitted, and hidden when a load
     * finishes or an auth or SSL dialog appears.
     */
    private ProgressBar mProgressBar;
    /**
     * The inner client's dialog listeners read this field directly, so onCreate must assign it
     * before any load starts.
     */
    private WebView mWebView;


    /**
     * Parses the string with Uri.parse and passes it to the Uri overload without any further
     * checks.
     */
    public static void start(Activity context, String url) {
        start(context, Uri.parse(url));
    }

    @SuppressWarnings("WeakerAccess")
    public static void start(Activity context, Uri uri) {

        // The flag defaults to false when the key is absent, so without this setting URLs open
        // outside the app.
        boolean showUrlsInWebView;
        try {
            AppProperties appProperties = AppProperties.getInstance(context);
            showUrlsInWebView = appProperties.getBundle().getConfigBoolean("show.urls.in.webview", false);
        } catch (DeviceException e) {
            // Failing to get AppProperties is treated as fatal: it is logged and rethrown
            // unchecked, so callers get a RuntimeException and no fallback.
            Log.wtf(TAG, "Can't get AppProperties", e);
            throw new RuntimeException("Can't get AppProperties", e);
        }

        Intent intent;
        if (showUrlsInWebView) {
            intent = new Intent(context, WebViewActivity.class);
        } else {
            // An implicit intent with no target component, so the system picks the handling app
            // from the URI set below.
            intent = new Intent(Intent.ACTION_VIEW);
        }
        // Both paths carry the URI as intent data, and onCreate reads it back with getDataString.
        intent.setData(uri);
        // With the implicit intent, startActivity throws ActivityNotFoundException if no installed
        // app handles the URI.
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.setContentView(this, R.layout.mob_sh_activity_web_view);

        mWebView = (WebView) findViewById(R.id.web_view);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        WebSettings webSettings = mWebView.getSettings();

        // LOAD_NO_CACHE sends every load to the network instead of the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Access to file and content schemes is switched off, and so is cross-origin access from
        // file pages.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);

        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Scripts may run and open windows without a user action, which is why the lint warning is
        // suppressed on this method.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);

        // Media may start playing without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture (false);

        // setMixedContentMode exists only from API 21, so older versions keep their default
        // handling of mixed content.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // The client receives this activity so its dialogs attach to it and its OK buttons can
        // finish it.
        mWebView.setWebViewClient(new MyWebViewClient(this));

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie control is per WebView and exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        // The URL is the intent data set by start or by any other caller that launches this
        // activity.
        String urlToLoad = getIntent().getDataString();
        mWebView.loadUrl(urlToLoad);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // keep.screen.on comes from the default shared preferences, not from AppProperties like
        // the start flag, and only affects this activity's window.
        if (prefs.getBoolean("keep.screen.on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onResume() {
        // Returning to the page clears the reminder posted by onPause, whether the user came back
        // through it or by another route.
        super.onResume();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(REMINDER_NOTIFICATION_ID);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            return; // the page is closing: there is nothing to come back to
        }
        // Post an ongoing notification that brings the user back to this page
        String appName = ResourceUtils.myGetString(TAG, this,
                ResourceUtils.getResId(this, "string", "mob_sh_app_name"));
        // CLEAR_TOP together with SINGLE_TOP brings back the existing instance instead of creating
        // a new one, so the loaded page survives the round trip.
        Intent intent = new Intent(this, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setOngoing stops the user from swiping it away, and setAutoCancel removes it when
        // tapped. onResume cancels it by the same id in any case.
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(ResourceUtils.getResId(this, "drawable", "mob_sh_status_notify_cart"))
                .setTicker(appName)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(appName)
                .setContentText(ResourceUtils.myGetString(TAG, this,
                        ResourceUtils.getResId(this, "string", "mob_sh_continue_shopping")))
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setAutoCancel(true)
                .setOngoing(true)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(REMINDER_NOTIFICATION_ID, notification);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In both branches the key is consumed by returning true, so the default back handling
        // never runs for it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        // Other keys, and back events that are not ACTION_DOWN, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An inner class, so it reads the activity's mWebView and mProgressBar directly.
     * mWebViewActivity is that same instance, passed in from onCreate.
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Shadows the activity's TAG, so log lines from the client are tagged separately.
         */
        private final static String TAG = "MyWebViewClient";

        private final WebViewActivity mWebViewActivity;

        MyWebViewClient(WebViewActivity webViewActivity) {
            mWebViewActivity = webViewActivity;
        }

        @Override
        public void onReceivedError(
                WebView view, int errorCode, String description, final String failingUrl) {

            Log.e(TAG, "Error loading page " + failingUrl + ", (" + errorCode + ") " + description);

            // The dialog can't be cancelled, so the user must press OK, which either goes back in
            // history or closes the activity.
            new AlertDialog.Builder(mWebViewActivity)
                    .setCancelable(false)
                    .setTitle(getStringWithResourceName("mob_sh_error_loading_page_title"))
                    .setMessage(failingUrl + "\n\n" + errorCode + "\n" + description)
                    .setPositiveButton(getStringWithResourceName("mob_sh_ok_button_text"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mWebView.canGoBack()) {
                                mWebView.goBack();
                            } else {
                                //noinspection ConstantConditions
                                mWebViewActivity.finish();
                            }
                        }
                    })
                    .create()
                    .show();
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceivedHttpAuthRequest(
                WebView webView, final HttpAuthHandler handler, final String host, final String realm) {

            // The spinner is hidden while credentials are sought, and the OK listener shows it
            // again before proceeding.
            mProgressBar.setVisibility(View.INVISIBLE);

            Log.i(TAG, "onHttpAuthRequest: host=" + host + ", realm=" + realm);

            // These are values stored for this host and realm by an earlier OK below. Index 0
            // holds the username and index 1 the password.
            String[] cachedCredentials = webView.getHttpAuthUsernamePassword(host, realm);
            // Stored credentials are reused only when the handler permits it. Otherwise, or when
            // nothing is stored, the user is asked.
            if (handler.useHttpAuthUsernamePassword() && cachedCredentials != null) {
                handler.proceed(cachedCredentials[0], cachedCredentials[1]);
            } else {
                // Inflated with no parent, so the listener reads the fields through this view
                // reference.
                final View authView = getLayoutInflater().inflate(R.layout.mob_sh_http_auth, null);
                new AlertDialog.Builder(mWebViewActivity)
                        .setCancelable(false)
                        .setTitle(getStringWithResourceName("mob_sh_auth_required_title"))
                        .setMessage(mWebView.getUrl())
                        .setView(authView)
                        .setPositiveButton(
                                getStringWithResourceName("mob_sh_ok_button_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        EditText usernameEditText = (EditText) authView.findViewById(R.id.username);
                                        String username;
                                        // A missing field falls back to an empty string, so
                                        // proceed always receives non-null strings.
                                        if (usernameEditText == null) {
                                            Log.wtf(TAG, "Can't get username from auth dialog");
                                            username = "";
                                        } else {
                                            username = usernameEditText.getText().toString();
                                        }
                                        EditText passwordEditText = (EditText) authView.findViewById(R.id.password);
                                        String password;
                                        if (passwordEditText == null) {
                                            Log.wtf(TAG, "Can't get password from auth dialog");
                                            password = "";
                                        } else {
                                            password = passwordEditText.getText().toString();
                                        }
                                        // Storing the pair before proceeding lets the next
                                        // challenge for the same host and realm take the
                                        // stored-credentials branch above without asking again.
                                        mWebView.setHttpAuthUsernamePassword(host, realm, username, password);

                                        mProgressBar.setVisibility(View.VISIBLE);

                                        handler.proceed(username, password);
                                    }
                                })
                        .setNegativeButton(
                                getStringWithResourceName("mob_sh_cancel_button_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling leaves the progress bar hidden, as it was set
                                        // when the challenge arrived.
                                        handler.cancel();
                                    }
                                })
                        .create()
                        .show();
            }
        }

        @Override
        public void onReceivedSslError(
                WebView view, final SslErrorHandler handler, SslError error) {

            mProgressBar.setVisibility(View.INVISIBLE);

            // The load is cancelled before the dialog is built, so the dialog only reports the
            // error and offers no way to continue to the page.
            handler.cancel();

            String detail;
            // Only the primary error chooses the detail text. Any code not listed here, for
            // example one added in a later platform version, gets the generic message.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    detail = getStringWithResourceName("mob_sh_ssl_error_detail_certificate_not_yet_valid");
                    break;
                case SslError.SSL_EXPIRED:
                    detail = getStringWithResourceName("mob_sh_ssl_error_detail_certificate_expired");
                    break;
                case SslError.SSL_IDMISMATCH:
                    detail = getStringWithResourceName("mob_sh_ssl_error_detail_hostname_mismatch");
                    break;
                case SslError.SSL_UNTRUSTED:
                    detail = getStringWithResourceName("mob_sh_ssl_error_detail_untrusted_certificate_authority");
                    break;
                case SslError.SSL_DATE_INVALID:
                    detail = getStringWithResourceName("mob_sh_ssl_error_detail_certificate_date_invalid");
                    break;
                default:
                    detail = getStringWithResourceName("mob_sh_ssl_error_detail_generic_error");
            }

            //noinspection ConstantConditions
            new AlertDialog.Builder(mWebViewActivity)
                    .setCancelable(false)
                    .setTitle(getStringWithResourceName("mob_sh_error_loading_page_title"))
                    .setMessage(error.getUrl() + "\n\n" + getStringWithResourceName("mob_sh_ssl_error_abstract") + "\n" + detail)
                    .setPositiveButton(
                            getStringWithResourceName("mob_sh_ok_button_text"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mWebView.canGoBack()) {
                                        mWebView.goBack();
                                    } else {
                                        //noinspection ConstantConditions
                                        mWebViewActivity.finish();
                                    }
                                }
                            })
                    .create()
                    .show();
        }

        /**
         * Resolves a string resource by name at run time. A resId of 0 or less counts as not found
         * and returns null, which the dialog builders receive as is.
         */
        private String getStringWithResourceName(String name) {

            int resId = ResourceUtils.getResId(mWebViewActivity, "string", name);
            if (resId > 0) {
                return ResourceUtils.myGetString(TAG, mWebViewActivity, resId);
            } else {
                return null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

            // The bar becomes visible for every page start, including redirects and history steps.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            // Hides the bar once the page finishes, which for WebView includes loads that ended in
            // an error.
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning false lets the WebView load every link itself instead of handing it to
            // another app, so navigation stays inside this activity.
            return false;
        }
    }
}
