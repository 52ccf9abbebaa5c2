package com.ibm.retail.mobile.ms.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.device.msg.MobileMsg;
import com.ibm.retail.mobile.ms.activity.HWScannerSingleton;
import com.ibm.retail.si.util.AEFBundle;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Property settings for the Retail Mobile applications come from two sources: 1, the AEF bundle (mobileserver.properties).
 * 2, SharedPreferences where the user can make updates. A value stored in SharedPreferences takes precedence over the
 * bundle, unless newly loaded external settings override the same key; in that case the preference is cleared and the
 * bundle value is used.
 */ 
public class AppProperties extends com.velderen.amplify.util.AppProperties
{
    public static final String MOBILE_ENGINE_HOSTNAME_KEY = "mobile.server.hostname";

    public static final String MOBILE_ENGINE_PORT_KEY = "mobile.server.port";

    public static final String MOBILE_ENGINE_RETAILER_ID_KEY = "mobile.engine.retailer.id";

    public static final String MOBILE_SSID_KEY = "mobile.wifi.ssid";

    public static final String MOBILE_WIFI_SECURITY_METHOD_KEY = "mobile.wifi.security.method";

    public static final String MOBILE_WIFI_SECURITY_PASSWORD_KEY = "mobile.wifi.key";

    public static final String SSL_ENABLED_KEY = "sslEnabled";

    private static final String TAG = AppProperties.class.getSimpleName();

    public AppProperties(Context context) throws DeviceException
    {
        super(context);
        getMyPropertiesFromBundle(context);
    }

    public static AppProperties getInstance(Context context) throws DeviceException
    {
        return (AppProperties) com.velderen.amplify.util.AppProperties.getInstance(context);
    }

    protected boolean initialConnectToMeComplete;

    protected boolean logonCompleted; // true once logon has completed

    protected String retailerId;

    protected String ssid;

    protected String securityMethod;

    protected String wifiKey;

    protected String trustStorePassword;

    protected String trustStoreType;

    protected String trustStoreName;

    protected String protocol;

    protected String provider;

    protected String meAddress;

    protected int mePort; // port for communications with ME

    protected String meLocale;

    protected String meVersion; // version of the server needed by the app

    protected int wifiConnectTimeoutMsecs; // milliseconds to wait for a wifi connection to be established

    protected int connectTimeoutMsecs; // milliseconds to connect to ME

    protected int responseTimeoutMsecs; // milliseconds to wait for a response from ME

    private String rocmDockedWebPage;

    private int rocmMinBatteryLevel;

    protected boolean rocmSingleAppMode; // the device runs only this app (ROCM)

    protected boolean requestAssistanceEnabled; // shows the request assistance menu entry

    protected int inactivityTimeoutMsecs; // milliseconds before the application times out

    protected int inactivityEndTimeoutMsecs; // milliseconds after the inactivity timeout before the session ends

    protected int hbSendMsecs; // milliseconds to wait before sending a heartbeat to the ME

    protected int maxMessageSize; // MaxMessageSize

    protected int connectWaitMsecs; // milliseconds to wait before attempting to connect

    protected boolean msPersistentConn = false; // true=use Persistent connection, false=on-demand connection

    protected boolean sslEnabled; // pick up initial from bundle, can be overridden in preferences

    protected boolean autoConnectWiFi = false; // automatically connect to the configured WiFi

    protected String helpVideoURL; // video for help screen

    protected boolean showScanQRButton; // enable/disable scan QR button

    protected int activationFilesize; // activation file size

    protected String addQtyForItem; // number of items to add for qty change

    protected String confirmCancelTxnText;

    protected String sessionEndedText; // session ended message shown to customers

    protected boolean rocmInTransaction = false; // in transaction for ROCM

    protected boolean rocmStartShoppingEnabled = false; // Start Shopping button

    protected String termsVersionAccepted; // which version of terms and conditions has been accepted locally

    protected String termsVersionME; // what the version of the T&C message being sent by the ME is

    protected boolean priceCheckInMenu; // displays price check button on the user menu

    protected boolean signOffInMenu; // displays sign off button on user menu

    protected boolean txnAlertsInMenu; // displays transaction alerts button in the menu

    protected boolean isAssociate; // is role Associate

    protected boolean applyCouponsInMenu; // show apply coupons button

    protected String role; // role of the user running the app

    protected String subRole; // sub role of the user running the app

    protected boolean customerLoyaltyIDRequired = true; // do we need to get a loyalty ID from the customer (or associate) before getting into the main menu?

    protected byte[] hwActivationFile;

    // CM operation params
    protected String disconnectDialogTitle;

    protected String disconnectDialogMsg;

    protected String disconnectItemInfo;

    protected String disconnectTxnTotalsLine1;

    protected String disconnectTxnTotalsLine2;

    protected String readyForUserIDText; // hidden ready for User ID dialog label

    protected String readyForPWText; // hidden ready for Password dialog label

    protected String readyForWiFiPrinterInfoText; // hidden ready for WiFi Printer info

    protected boolean qtyChangeAllowed; // indicate whether we're in an quantity change state

    protected boolean validLoyaltyIDEntered = false;

    protected boolean isHomeScreenEnabled;

    protected boolean runningOnMC40;

    private long mElevateMsgIdOrdinal = 0;

    protected int multicastPort; // port for multicast

    protected String multicastAddress; // IP address of multicast server
    
    protected String retailerAboutHtml;
    
    protected int[] honeywellSymbologies; // Honeywell scanner symbologies
	
    protected boolean initialConnection = true;

    private boolean mLoyaltyValidated;

    private Boolean mRssExpanSymbologyEnabled = null;

    static String copyright()
    {
        return "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\n"
                + "COPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\n"
                + "US Government Users Restricted Rights - Use, duplication or\n"
                + "disclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n"
                + "\n";
    }

    @Override
    public String getBundleName()
    {
        return "mobileserver";
    }

    private void getMyPropertiesFromBundle(Context context) throws DeviceException
    {
        super.getPropertiesFromBundle(context);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        AEFBundle bundle = getBundle();

        // priority is given to values from Preferences if they exist
        getAdvancedPropertiesFromBundle(sp, bundle);

        // Load Terms and Conditions Version they last accepted
        termsVersionAccepted = sp.getString("mob_sh_pref_terms_version", null);

        // Load settings for WiFi
        autoConnectWiFi = sp.getBoolean("mob_sh_pref_autoconnect_wifi_key", false);

        //Load in a Device Id
        deviceId = sp.getString("mob_sh_pref_device_id", null);
        if (deviceId == null)
        {
            deviceId = UUID.randomUUID().toString().replace("-", ""); // generate unique ID if needed
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("mob_sh_pref_device_id", deviceId).apply();
        }

        // Load ME Version information.
        meVersion = bundle.getConfigString("mobile.engine.version.and", null);
        if (meVersion == null)
        {
            Log.e(TAG, "mobile.engine.version.and\n\nis not defined in\n\nmobileserver.properties");
            throw new DeviceException("mobile.engine.version.and\n\nis not defined in\n\nmobileserver.properties");
        }
        meVersion = "and" + meVersion;
        /*
         * If true, renders the
         * scan QR button
         */
        showScanQRButton = bundle.getConfigBoolean("show.scanQR.button", true);

        /*
         * To determine role
         * type of associate
         */
        role = bundle.getConfigString("mobile.user.role", "Customer");
        if ("Associate".equals(role))
        {
            isAssociate = true;

        }

        subRole = bundle.getConfigString("mobile.user.subRole", "SOCM");

        //Load in persistent connection, default= false (no persistent connection)
        msPersistentConn = bundle.getConfigBoolean("mobile.server.persistent.connection", false);

        //Load multicast settings
        multicastPort = bundle.getConfigInteger("mobile.server.multicast.port", 0);
        if (multicastPort == 0) // zero is not a valid port number!
        {
            Log.e(TAG, "mobile.server.multicast.port\nis not defined in\nmobileserver.properties");
            throw new DeviceException("mobile.server.multicast.port\nis not defined in\nmobileserver.properties");
        }

        multicastAddress = bundle.getConfigString("mobile.server.multicast.address", null);
        if (multicastAddress == null)
        {
            Log.e(TAG, "mobile.server.multicast.address\nis not defined in\nmobileserver.properties");
            throw new DeviceException("mobile.server.multicast.address\nis not defined in\nmobileserver.properties");
        }

        // Timeouts from the bundle, converted to milliseconds
        wifiConnectTimeoutMsecs = bundle.getConfigInteger("wifi.connect.timeout.seconds", 27) * 1000;

        connectTimeoutMsecs = bundle.getConfigInteger("connect.timeout.seconds", 20) * 1000;

        responseTimeoutMsecs = bundle.getConfigInteger("response.timeout.seconds", 20) * 1000;

        hbSendMsecs = bundle.getConfigInteger("heartbeat.send.seconds", 90) * 1000;

        connectWaitMsecs = bundle.getConfigInteger("connect.wait", 30) * 1000;
        
        inactivityTimeoutMsecs = bundle.getConfigInteger("customer.inactivity.timeout", 30) * 60 * 1000;

        inactivityEndTimeoutMsecs = bundle.getConfigInteger("customer.inactivity.end.timeout", 10) * 60 * 1000;

        priceCheckInMenu = bundle.getConfigBoolean("price.check.in.menu", false);

        signOffInMenu = bundle.getConfigBoolean("sign.off.in.menu", false);

        txnAlertsInMenu = bundle.getConfigBoolean("txn.alerts.in.menu", false);

        applyCouponsInMenu = bundle.getConfigBoolean("apply.coupons.in.menu", true);

        // Set language field to the previously selected language, if any
        String oldLanguageCode = sp.getString("mob_sh_pref_language_key", null); // null if nothing there
        if (oldLanguageCode != null)
        {
            iso639LanguageCode = oldLanguageCode;
        }
        else // no saved language, collect it from the environment
        {
            iso639LanguageCode = Locale.getDefault().getLanguage();
        }

        // Locale.name = en,US
        String origLocaleName = bundle.getConfigString("locale.name", null);
        if (origLocaleName == null)
        {
            Log.e(TAG, "locale.name\n\nis not defined in\n\nmobileserver.properties");
            throw new DeviceException("locale.name\n\nis not defined in\n\nmobileserver.properties");
        }
        setLanguageAndCountry(origLocaleName, context);


        // Initialize language codes
        String origLanguageCodes = bundle.getConfigString("language.codes", null);
        if (origLanguageCodes == null)
        {
            Log.e(TAG, "language.codes\n\nis not defined in\n\nmobileserver.properties");
            throw new DeviceException("language.codes"
                    + "\n\nis not defined in\n\nmobileserver.properties");
        }
        // Initialize language names
        String origLanguageNames = bundle.getConfigString("language.names", null);
        if (origLanguageNames == null)
        {
            Log.e(TAG, "language.names\n\nis not defined in\n\nmobileserver.properties");
            throw new DeviceException("language.names"
                    + "\n\nis not defined in\n\nmobileserver.properties");
        }

        languageCodes = origLanguageCodes.trim().split(","); // remove leading or trailing blanks, then split on comma to get values array

        languageNames = origLanguageNames.trim().split(","); // remove leading or trailing blanks, then split on comma to get values array
        if (languageCodes.length != languageNames.length)
        {
            Log.e(TAG, "language.codes and language.names"
                    + "\n\nmust have the same number of values defined in\n\nmobileserver.properties");
            throw new DeviceException("language.codes and language.names"
                    + "\n\nmust have the same number of values defined in\n\nmobileserver.properties");
        }
        for (int iValue = 0; iValue < languageCodes.length; iValue++)
        {
            CharSequence codeValue = languageCodes[iValue];
            if (codeValue.length() != 2)
            {
                String errMsg = "language.code value number " + (iValue + 1) + " (" + codeValue
                        + ") is not two characters in\n\nmobileserver.properties";
                Log.e(TAG, errMsg);
                throw new DeviceException(errMsg);
            }
        }

        activationFilesize = bundle.getConfigInteger("activation.file.size", 0);
        if (activationFilesize == 0)
        {
            Log.e(TAG, "activation.file.size\nis not defined in\nmobileserver.properties");
            throw new DeviceException("activation.file.size\nis not defined in\nmobileserver.properties");
        }

        // CM operation params
        disconnectDialogTitle = GlobalState.myGetString(TAG, context, GlobalState.getResId(context, "string", "mob_sh_lost_wifi"));

        disconnectDialogMsg = GlobalState.myGetString(TAG, context, GlobalState.getResId(context, "string", "mob_sh_connection_lost"));

        disconnectItemInfo = GlobalState.myGetString(TAG, context, GlobalState.getResId(context, "string", "mob_sh_item_offline_price"));

        disconnectTxnTotalsLine1 = GlobalState.myGetString(TAG, context, GlobalState.getResId(context, "string", "mob_sh_offline_text"));

        disconnectTxnTotalsLine2 = GlobalState.myGetString(TAG, context, GlobalState.getResId(context, "string", "mob_sh_offline_text2"));

        confirmCancelTxnText = GlobalState.myGetString(TAG, context, GlobalState.getResId(context, "string", "mob_sh_confirm_cancel_txn"));

        sessionEndedText = GlobalState.myGetString(TAG, context, GlobalState.getResId(context, "string", "mob_sh_sessionEnded"));
        
        retailerAboutHtml = GlobalState.myGetString(TAG, context, GlobalState.getResId(context, "string", "mob_sh_user_about_html")); 

        rocmDockedWebPage = bundle.getConfigString("rocm.docked.web.page", null);
    }

    public String getRocmDockedWebPage()
    {
        return rocmDockedWebPage;
    }

    public void setRocmDockedWebPage(String rocmDockedWebPage)
    {
        this.rocmDockedWebPage = rocmDockedWebPage;
    }

    public int getRocmMinBatteryLevel()
    {
        return rocmMinBatteryLevel;
    }

    public void setRocmMinBatteryLevel(int rocmMinBatteryLevel)
    {
        this.rocmMinBatteryLevel = rocmMinBatteryLevel;
    }

    public boolean isROCM()
    {
        return MobileMsg.SUB_ROLE_ROCM.equals(subRole);
    }

    public void setRocmSingleAppMode(boolean rocmSingleAppMode)
    {
        this.rocmSingleAppMode = rocmSingleAppMode;
    }

    public boolean isRequestAssistanceEnabled()
    {
        return requestAssistanceEnabled;
    }

    public void setRequestAssistanceEnabled(boolean requestAssistanceEnabled)
    {
        this.requestAssistanceEnabled = requestAssistanceEnabled;
    }

    /**
     * gets the advanced properties
     * 
     * @param context Application context
     * @throws DeviceException
     */
    @Override
    public void getAdvancedPropertiesFromBundle(Context context) throws DeviceException
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        AEFBundle bundle = getBundle();

        // priority is given to values from Preferences if they exist
        getAdvancedPropertiesFromBundle(sp, bundle);

    }

    /**
     * Loads the advanced properties, taking stored preferences over bundle values
     * 
     * @param sp The apps SharedPreferences
     * @param bundle the app's properties bundle
     * @throws DeviceException
     */
    @Override
    protected void getAdvancedPropertiesFromBundle(SharedPreferences sp, AEFBundle bundle) throws DeviceException
    {
        // priority is given to values from Preferences if they exist
        retailerId = sp.getString("mob_sh_pref_retailer_id", null);
        if (retailerId == null || retailerId.length() <= 0) // not defined in preferences
        {
            setRetailerIdFromBundle(bundle);
        }
        else // Overridden value exists
        {
            if (newExternalSettingsLoaded && bundle.getOverride().containsKey(MOBILE_ENGINE_RETAILER_ID_KEY))
            {
                sp.edit().remove("mob_sh_pref_retailer_id").commit();
                setRetailerIdFromBundle(bundle);
            }
            else
            {
                Log.i(TAG, "Using retailerId from preferences " + retailerId);
            }
        }

        ssid = sp.getString("mob_sh_pref_ssid", null);
        if (ssid != null)
        {
            ssid = ssid.trim();
        }

        if (ssid == null || ssid.length() <= 0) // not defined in preferences
        {
            setSsidFromBundle(bundle);
        }
        else // Overridden value exists
        {
            if (newExternalSettingsLoaded && bundle.getOverride().containsKey(MOBILE_SSID_KEY))
            {
                sp.edit().remove("mob_sh_pref_ssid").commit();
                setSsidFromBundle(bundle);
            }
            else
            {
                Log.i(TAG, "Using SSID from preferences " + ssid);
            }
        }

        securityMethod = sp.getString("mob_sh_pref_wifi_security_key", null); // expect NONE, WEP, WPA2
        if (securityMethod == null || securityMethod.length() <= 0) // not defined in preferences
        {
            setWiFiSecurityMethodFromBundle(bundle);

            // If there is an SSID but no security method, default to NONE.
            if (ssid != null && securityMethod == null)
            {
                securityMethod = "NONE";
            }
            if (ssid != null && (securityMethod == null || (!securityMethod.equals("NONE") && !securityMethod.equals("WEP") && !securityMethod.equals("WPA2"))))
            {
                String errMsg = "mobile.wifi.security.method >" + securityMethod
                        + "< is invalid in\nmobileserver.properties";
                Log.e(TAG, errMsg);
                throw new DeviceException(errMsg);
            }
        }
        else // Overridden value exists
        {
            if (newExternalSettingsLoaded && bundle.getOverride().containsKey(MOBILE_WIFI_SECURITY_METHOD_KEY))
            {
                sp.edit().remove("mob_sh_pref_wifi_security_key").commit();
                setWiFiSecurityMethodFromBundle(bundle);
            }
            else
            {
                Log.i(TAG, "Using security method from preferences " + securityMethod);
            }
        }

        wifiKey = sp.getString("mob_sh_pref_wifi_password", null);
        if (wifiKey == null || wifiKey.length() <= 0) // not defined in preferences
        {
            setWiFiSecurityKeyFromBundle(bundle);
        }
        else // Overridden value exists
        {
            if (newExternalSettingsLoaded && bundle.getOverride().containsKey(MOBILE_WIFI_SECURITY_PASSWORD_KEY))
            {
                sp.edit().remove("mob_sh_pref_wifi_password").commit();
                setWiFiSecurityKeyFromBundle(bundle);
            }
            else
            {
                Log.i(TAG, "Using security key from preferences");
            }
        }

        meAddress = sp.getString("mob_sh_pref_me_hostname", null);
        if (meAddress == null || meAddress.length() <= 0) // not defined in preferences
        {
            setMeHostnameFromBundle(bundle);
        }
        else // Overridden value exists
        {
            if (newExternalSettingsLoaded && bundle.getOverride().containsKey(MOBILE_ENGINE_HOSTNAME_KEY))
            {
                sp.edit().remove("mob_sh_pref_me_hostname").commit();
                setMeHostnameFromBundle(bundle);
            }
            else
            {
                Log.i(TAG, "Using ME address from preferences = " + meAddress);
            }
        }

        String enteredMePort = sp.getString("mob_sh_pref_me_port", null);
        if (enteredMePort == null || enteredMePort.length() <= 0) // not defined in preferences
        {
            setMePortFromBundle(bundle);

            if (mePort == 0)
            {
                Log.e(TAG, "mobile.server.port\nis not defined in\nmobileserver.properties");
                throw new DeviceException("mobile.server.port\nis not defined in\nmobileserver.properties");
            }
        }
        else // Overridden value exists
        {
            if (newExternalSettingsLoaded && bundle.getOverride().containsKey(MOBILE_ENGINE_PORT_KEY))
            {
                sp.edit().remove("mob_sh_pref_me_port").commit();
                setMePortFromBundle(bundle);
            }
            else
            {
                mePort = Integer.valueOf(enteredMePort); // convert from string to number
                Log.i(TAG, "Using ME port from preferences = " + mePort);
            }
        }

        if (sp.contains("mob_sh_pref_ssl"))
        {
            if (newExternalSettingsLoaded && bundle.getOverride().containsKey(SSL_ENABLED_KEY))
            {
                sp.edit().remove("mob_sh_pref_ssl").commit();
                setSSLEnabledFromBundle(bundle);
            }
            else
            {
                sslEnabled = sp.getBoolean("mob_sh_pref_ssl", true);
                Log.i(TAG, "Using SSL Enabled from preferences = " + sslEnabled);
            }
        }
        else // SSL enabled not saved!
        {
            setSSLEnabledFromBundle(bundle);
        }

        protocol = bundle.getConfigString("sslProtocol", "TLS");
        provider = bundle.getConfigString("sslProvider", null);
        trustStoreName = bundle.getConfigString("sslTruststoreName", null);
        trustStoreType = bundle.getConfigString("sslTruststoreType", null);
        trustStorePassword = bundle.getConfigString("sslTruststorePassword", null);

        if (sp.contains("mob_sh_pref_home_screen"))
        {
            isHomeScreenEnabled = sp.getBoolean("mob_sh_pref_home_screen", false);
            Log.i(TAG, "Using Home Screen Enabled from preferences = " + isHomeScreenEnabled);
        }
        else
        { // Home screen enabled not saved!
            setHomeScreenEnabledFromBundle(bundle);
        }
    }

    /*****************************************************************************************
     * Methods to access the Mobile Server's required properties by key. These always load the
     * value from the properties bundle.
     *****************************************************************************************/

    public String getRetailerIdFromBundle() throws DeviceException
    {
        setRetailerIdFromBundle(getBundle());
        return retailerId;
    }

    protected void setRetailerIdFromBundle(AEFBundle bundle)
    {
        retailerId = bundle.getConfigString(MOBILE_ENGINE_RETAILER_ID_KEY, null);
        Log.i(TAG, "RetailerID in mobileserver.properties = " + retailerId);
    }

    public String getSsidFromBundle() throws DeviceException
    {
        setSsidFromBundle(getBundle());
        return ssid;
    }

    protected void setSsidFromBundle(AEFBundle bundle)
    {
        ssid = bundle.getConfigString(MOBILE_SSID_KEY, null);
        if (ssid != null)
        {
            ssid = ssid.trim();
        }

        Log.i(TAG, "SSID in mobileserver.properties = " + ssid);
    }

    public String getMeHostnameFromBundle() throws DeviceException
    {
        setMeHostnameFromBundle(getBundle());
        return meAddress;
    }

    /**
     * Set me hostname from bundle.
     * 
     * @param bundle the bundle to read the me hostname from
     */
    protected void setMeHostnameFromBundle(AEFBundle bundle)
    {
        meAddress = bundle.getConfigString(MOBILE_ENGINE_HOSTNAME_KEY, null);
        Log.i(TAG, "mobile.server.hostname in mobileserver.properties = " + meAddress);
    }

    public String getMePortFromBundle() throws DeviceException
    {
        setMePortFromBundle(getBundle());
        return String.valueOf(mePort);
    }

    protected void setMePortFromBundle(AEFBundle bundle)
    {
        mePort = bundle.getConfigInteger(MOBILE_ENGINE_PORT_KEY, 0); // zero is not a valid port #
        Log.i(TAG, "mobile.server.port in mobileserver.properties = " + mePort);
    }

    public String getWiFiSecurityMethodFromBundle() throws DeviceException
    {
        setWiFiSecurityMethodFromBundle(getBundle());
        return securityMethod;
    }

    protected void setWiFiSecurityMethodFromBundle(AEFBundle bundle)
    {
        securityMethod = bundle.getConfigString(MOBILE_WIFI_SECURITY_METHOD_KEY, null);
        Log.i(TAG, "Security method in mobileserver.properties = " + securityMethod);
    }

    public String getWiFiSecurityKeyFromBundle() throws DeviceException
    {
        setWiFiSecurityKeyFromBundle(getBundle());
        return wifiKey;
    }

    protected void setWiFiSecurityKeyFromBundle(AEFBundle bundle)
    {
        wifiKey = bundle.getConfigString(MOBILE_WIFI_SECURITY_PASSWORD_KEY, null);
        Log.i(TAG, "Loading the security key mobileserver.properties");
    }

    public boolean isSSLEnabledFromBundle() throws DeviceException
    {
        setSSLEnabledFromBundle(getBundle());
        return sslEnabled;
    }

    protected void setSSLEnabledFromBundle(AEFBundle bundle)
    {
        sslEnabled = bundle.getConfigBoolean(SSL_ENABLED_KEY, true);
        Log.i(TAG, "SSLEnabled in mobileserver.properties = " + sslEnabled);
    }

    /**
     * Sets the country from origLocaleName ("language,country"); the language part is not used
     * 
     * @param origLocaleName
     */
    @Override
    public void setLanguageAndCountry(String origLocaleName, Context appCon)
    {
        try
        {
            StringTokenizer tokens = new StringTokenizer(origLocaleName, ",");
            if (tokens.countTokens() != 2)
            {
                Log.e(TAG, "ERROR - setLanguageAndCountry called with invalid locale name >" + origLocaleName + "<");
            }
            else
            {
                // Skip the language code (not used)
                tokens.nextToken();

                String countryCode = tokens.nextToken();
                if (countryCode != null)
                {
                    iso3166CountryCode = countryCode.trim();
                }
                setLocale(appCon);
            }
        }
        catch (Exception e)
        {
            // do nothing as invalid locale translations will not display properly
            Log.e(TAG, "Unable to set parse language,country", e);
        }
    }

    /**
     * Gets the iso639LanguageCode
     * 
     * @return
     */
    @Override
    public String getLanguageCode()
    {
        return iso639LanguageCode;
    }

    /**
     * Sets the two character language code and updates the locale
     * 
     * @param languageIn Set the iso639LanguageCode
     */
    @Override
    public void setLanguageCode(@NonNull String languageIn, @NonNull Context appCon)
    {
        if (languageIn.length() == 2)
        {
            iso639LanguageCode = languageIn;
            setLocale(appCon);
        }
        else
        {
            Log.e(TAG, "ERROR: Language passed to setLanguage is not 2 chars in length >" + languageIn + "<");
        }
    }

    /**
     * Get country code
     * 
     * @return countrycode
     */
    @Override
    public String getCountryCode()
    {
        return iso3166CountryCode;
    }

    /**
     * Set country code
     * 
     * @param countryIn
     */
    @Override
    public void setCountryCode(String countryIn, Context appCon)
    {
        if (countryIn.length() == 2) // use same rule as for language code even if this isn't right.
        {
            iso3166CountryCode = countryIn;
            setLocale(appCon);
        }
        else
        {
            Log.e(TAG, "ERROR: Country passed to setCountry is not 2 chars in length >" + countryIn + "<");
        }
    }

    /**
     * Set a new Locale for the system using iso639LanguageCode and iso3166CountryCode
     */
    @Override
    public void setLocale(Context appCon)
    {
        try
        {
            Configuration config = appCon.getResources().getConfiguration(); // get current locale
            config.locale = new Locale(iso639LanguageCode, iso3166CountryCode); // update locale

            Locale.setDefault(config.locale);
            setCurrencyFormatter(config.locale);

            appCon.getResources().updateConfiguration(config, appCon.getResources().getDisplayMetrics()); // save it
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Unable to set locale", e);
        }

    }

    // setter for the Currency formatter based on language and country.
    @Override
    protected void setCurrencyFormatter(Locale localeToSet)
    {
        String countryCode = localeToSet.getCountry();

            if (countryCode.equals("US"))
            {
                Locale currencyLocale = Locale.US;
            }
            else if (countryCode.equals("CA"))
            {
                Locale currencyLocale = Locale.CANADA;
            }
            else if (countryCode.equals("DE"))
            {
                Locale currencyLocale = Locale.GERMAN;
            }
            else if (countryCode.equals("FR"))
            {
                Locale currencyLocale = Locale.FRANCE;
            }
            else if (countryCode.equals("JP"))
            {
                Locale currencyLocale = Locale.JAPAN;
            }
            else if (countryCode.equals("IT"))
            {
                Locale currencyLocale = Locale.ITALY;
            }
            else if (countryCode.equals("UK"))
            {
                Locale currencyLocale = Locale.UK;
            }

    }

    /**
     * getInactivityTimeoutMsecs(gets the INactivity Timeout Msecs)
     * 
     * @return inactivityTimeoutMsecs
     */
    public int getInactivityTimeoutMsecs()
    {
        return inactivityTimeoutMsecs;
    }

    /**
     * setInactivityTimeoutMsecs(sets the Inactivity Timeout Msecs)
     * 
     * @param inactivityTimeoutMsecs the inactivity timeout msecs
     */
    public void setInactivityTimeoutMsecs(int inactivityTimeoutMsecs)
    {
        this.inactivityTimeoutMsecs = inactivityTimeoutMsecs;
    }

    /**
     * getInactivityEndTimeoutMsecs(gets the Inactivity End Timeout Msecs)
     * 
     * @return inactivityEndTimeoutMsecs
     */
    public int getInactivityEndTimeoutMsecs()
    {
        return inactivityEndTimeoutMsecs;
    }

    /**
     * setInactivityEndTimeoutMsecs(sets the Inactivity End Timeout Msecs)
     * 
     * @param inactivityEndTimeoutMsecs the inactivity end timeout msecs
     */
    public void setInactivityEndTimeoutMsecs(int inactivityEndTimeoutMsecs)
    {
        this.inactivityEndTimeoutMsecs = inactivityEndTimeoutMsecs;
    }

    /**
     * getTotalInactivityTimeoutSecs(gets the Inactivity Timeout in Seconds)
     * 
     * @return (inactivityTimeoutMsecs + inactivityEndTimeoutMsecs)/1000
     */
    public int getTotalInactivityTimeoutSecs()
    {
        return (inactivityTimeoutMsecs + inactivityEndTimeoutMsecs) / 1000;
    }

    /**
     * getConnectWaitMsecs(gets the connect wait time in msecs)
     * 
     * @return connectWaitMsecs
     */
    public int getConnectWaitMsecs()
    {
        return connectWaitMsecs;
    }

    /**
     * setConnectWaitMsecs(sets the connect wait time in msecs)
     * 
     * @param connectWaitMsecs the connect wait time in msecs
     */
    public void setConnectWaitMsecs(int connectWaitMsecs)
    {
        this.connectWaitMsecs = connectWaitMsecs;
    }

    /**
     * getProvider(gets the provider to be used for SSL)
     * 
     * @return provider
     */
    public String getProvider()
    {
        return provider;
    }

    /**
     * Sets the provider to be used for SSL
     * 
     * @param provider the new provider
     */
    public void setProvider(String provider)
    {
        this.provider = provider;
    }

    /**
     * getProtocol(Gets the protocol = "SSL" or "TLS")
     * 
     * @return protocol
     */
    public String getProtocol()
    {
        return protocol;
    }

    /**
     * Sets the protocol for SSL or TLS
     * 
     * @param protocol the new protocol
     */
    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    /**
     * isSslEnabled()
     * 
     * @return Boolean sslEnabled
     */
    public boolean isSslEnabled()
    {
        return sslEnabled;
    }

    /**
     * getTrustStoreName(Gets the name of the truststore file on the device)
     * 
     * @return trustStoreName
     */
    public String getTrustStoreName()
    {
        return trustStoreName;
    }

    /**
     * getTrustStoreType(Gets the trust store type)
     * 
     * @return trust store Type
     */
    public String getTrustStoreType()
    {
        return trustStoreType;
    }

    /**
     * getTrustStorePassword(gets the Password for the truststore)
     * 
     * @return trustStorePassword
     */
    public String getTrustStorePassword()
    {
        return trustStorePassword;
    }

    /**
     * getWifiConnectTimeoutMsecs (Gets the WifiConnectTimeout)
     * 
     * @return wifiConnectTimeoutMsecs
     */
    public int getWifiConnectTimeoutMsecs()
    {
        return wifiConnectTimeoutMsecs;
    }

    /**
     * setWifiConnectTimeoutMsecs(Sets the wifi Connect Timeout)
     * 
     * @param wifiConnectTimeout the new WifiConnectTimeout
     */
    public void setWifiConnectTimeoutMsecs(int wifiConnectTimeout)
    {
        this.wifiConnectTimeoutMsecs = wifiConnectTimeout;
    }

    /**
     * getConnectTimeoutMsecs (Gets the connect Timeout)
     * 
     * @return connectTimeoutMsecs
     */
    public int getConnectTimeoutMsecs()
    {
        return connectTimeoutMsecs;
    }

    /**
     * setConnectTimeoutMsecs(Sets the connect timeout)
     * 
     * @param connectTimeout the new connect timeout
     */
    public void setConnectTimeoutMsecs(int connectTimeout)
    {
        this.connectTimeoutMsecs = connectTimeout;
    }

    /**
     * getResponseTimeoutMsecs (gets the ResponseTimeout in msecs)
     * 
     * @return responseTimeoutMsecs
     */
    public int getResponseTimeoutMsecs()
    {
        return responseTimeoutMsecs;
    }

    /**
     * Sets the response timeout
     * 
     * @param responseTimeout the new msecs response timeout
     */
    public void setResponseTimeoutMsecs(int responseTimeout)
    {
        this.responseTimeoutMsecs = responseTimeout;
    }

    /**
     * gets the Heartbeat send in msecs
     * 
     * @return hbSendMsecs
     */
    public int getHbSendMsecs()
    {
        return hbSendMsecs;
    }

    /**
     * Sets the heartbeat send timeout
     * 
     * @param hbSend the new Heartbeat send timeout
     */
    public void setHbSendMsecs(int hbSend)
    {
        this.hbSendMsecs = hbSend;
    }

    /**
     * Sets the customer loyalty ID Required
     * 
     * @param customerLoyaltyIDRequired
     */
    public void setCustomerLoyaltyIDRequired(boolean customerLoyaltyIDRequired)
    {
        this.customerLoyaltyIDRequired = customerLoyaltyIDRequired;
    }

    /**
     * Sets the loyalty ID From the Scan
     * 
     * @param loyaltyID the new loyalty id from the scanner
     */
    public void setLoyaltyIDFromScan(String loyaltyID)
    {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit();

        sp.putString("mob_sh_pref_loyalty_id", loyaltyID); // got the new loyalty ID, reset other values
        sp.putString("mob_sh_pref_loyalty_symbology", null);
        sp.putString("mob_sh_pref_loyalty_version", "1");
        sp.commit();
    }

    /**
     * Sets auto connect Wifi property
     * 
     * @param autoConnectWiFi the new auto connect Wifi property
     */
    public void setAutoConnectWiFi(boolean autoConnectWiFi)
    {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit(); // edit existing preference values

        sp.putBoolean("mob_sh_pref_autoconnect_wifi_key", autoConnectWiFi);
        sp.commit();

        this.autoConnectWiFi = autoConnectWiFi;
    }

    /**
     * getMulticastPort(To get the Multicast port of the multicast server)
     * 
     * @return multicastPort
     */
    public int getMulticastPort()
    {
        return multicastPort;
    }

    /**
     * Gets the multicast address
     * 
     * @return multicastAddress
     */
    public String getMulticastAddress()
    {
        return multicastAddress;
    }

    /**
     * getHwActivationFile(Gets local activation file)
     * 
     * @return hwActivationFile
     */
    public byte[] getHwActivationFile()
    {
        return hwActivationFile;
    }

    /**
     * setHwActivationFile(Sets the Honeywell Activation File
     * 
     * @param hwActivationFile the new hw activation file
     */
    public void setHwActivationFile(byte[] hwActivationFile)
    {
        this.hwActivationFile = hwActivationFile;
    }

    /**
     * getMeVersion(To get the ME Version stored in mobileserver.properties)
     * 
     * @return meVersion
     */
    public String getMeVersion()
    {
        return meVersion;
    }

    /**
     * Gets Wi-fi SSID
     * 
     * @return ssid
     */

    public String getSsid()
    {
        return ssid;
    }

    /**
     * Sets the value of SSID which when connected to it gets connected to server
     * 
     * @param ssid the new ssid
     */
    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }

    /**
     * getMePort(To Get the port number of ME)
     * 
     * @return mePort
     */
    public int getMePort()
    {
        return mePort;
    }

    /**
     * setMePort(To set the port number of ME)
     * 
     * @param mePort the new me port
     */
    public void setMePort(int mePort)
    {
        this.mePort = mePort;
    }

    /**
     * getMeAddress( Gets IP address of me)
     * 
     * @return meAddress
     */
    public String getMeAddress()
    {
        return meAddress;
    }

    /**
     * setMeAddress(Sets IP address of me)
     * 
     * @param meAddress the new me address
     */
    public void setMeAddress(String meAddress)
    {
        this.meAddress = meAddress;
    }

    /**
     * getRetailerId(to get retailer ID)
     * 
     * @return retailerId
     */
    public String getRetailerId()
    {
        return retailerId;
    }

    /**
     * setRetailerId(Sets retailer ID)
     * 
     * @param retailerId new retailId
     */
    public void setRetailerId(String retailerId)
    {
        this.retailerId = retailerId;
    }

    /**
     * setSslEnabled(Assigns SSL support as enabled or disabled)
     * 
     * @param sslEnabled True if SSL is enabled
     */

    public void setSslEnabled(boolean sslEnabled)
    {
        this.sslEnabled = sslEnabled;
    }

    /**
     * getSecurityMethod(get the security method used to connect to wifi)
     * 
     * @return NONE, WEP, WPA2
     */
    public String getSecurityMethod()
    {
        return securityMethod;
    }

    /**
     * setSecurityMethod(Sets the security method used to connect to wifi)
     * 
     * @param securityMethod NONE/WEP/WPA2
     */
    public void setSecurityMethod(String securityMethod)
    {
        this.securityMethod = securityMethod;
    }

    /**
     * getWifiKey(To get the Security key for Wifi)
     * 
     * @return wifiKey
     */
    public String getWifiKey()
    {
        return wifiKey;
    }

    /**
     * isLanguageChange(returns a boolean value, true is the language is changed)
     * 
     * @return languageChange
     */
    public boolean isLanguageChange()
    {
        return languageChange;
    }

    /**
     * setLanguageChange( Sets if language is changed by user)
     * 
     * @param languageChange if it is true set as languages change
     */
    public void setLanguageChange(boolean languageChange)
    {
        this.languageChange = languageChange;
    }

    /**
     * setWifiKey (set the security key of wifi)
     * 
     * @param wifiKey the wifiKey
     */
    public void setWifiKey(String wifiKey)
    {
        this.wifiKey = wifiKey;
    }

    /**
     * getHelpVideoURL(get help video which is used in helpscreen)
     * 
     * @return helpVideoURL
     */
    public String getHelpVideoURL()
    {
        return helpVideoURL;
    }

    /**
     * Assigns Video to be shown on webview
     * 
     * @param helpVideoURL the new help video url
     */
    public void setHelpVideoURL(String helpVideoURL)
    {
        this.helpVideoURL = helpVideoURL;
    }

    /**
     * getActivationFilesize(activation file size from mobileserver.properties)
     * 
     * @return activationFilesize
     */
    public int getActivationFilesize()
    {
        return activationFilesize;
    }

    /**
     * getMaxMessageSize(Return max message size to send on socket)
     * 
     * @return maxMessageSize returned in bytes
     */
    public int getMaxMessageSize()
    {
        return maxMessageSize;
    }

    /**
     * setMaxMessageSize(Set max message size to send on socket)
     * 
     * @param maxMessageSize is set in bytes
     */
    public void setMaxMessageSize(int maxMessageSize)
    {
        this.maxMessageSize = maxMessageSize;
    }

    /**
     * isShowScanQRButton()
     * 
     * @return Boolean showScanQRButton
     */
    public boolean isShowScanQRButton()
    {
        return showScanQRButton;
    }

    @Override
    public String getDeviceVendorId()
    {
        return deviceVendorId;
    }

    @Override
    public String getDeviceId()
    {
        return deviceId;
    }

    @Override
    public String getDevicePlatform()
    {
        return devicePlatform;
    }

    /**
     * getRole(get the role of the user)
     * 
     * @return role
     */
    public String getRole()
    {
        return role;
    }

    /**
     * getSubRole(get the subRole)
     * 
     * @return subRole
     */
    public String getSubRole()
    {
        return subRole;
    }

    /**
     * isRocmInTransaction(boolean value to tell if rocm is in transaction or not)
     * 
     * @return rocmInTransaction
     */
    public boolean isRocmInTransaction()
    {
        return rocmInTransaction;
    }

    /**
     * Sets rocm in transaction as true or false
     * 
     * @param rocmInTransaction True if transaction in process
     */
    public void setRocmInTransaction(boolean rocmInTransaction)
    {
        this.rocmInTransaction = rocmInTransaction;
    }

    /**
     * isMsPersistentConn( use persistent connection?)
     * 
     * @return msPersistentConn
     */
    public boolean isMsPersistentConn()
    {
        return msPersistentConn;
    }

    /**
     * @param msPersistentConn the msPersistentConn to set
     */
    public void setMsPersistentConn(boolean msPersistentConn)
    {
        this.msPersistentConn = msPersistentConn;
    }

    /**
     * @return the termsVersionAccepted
     */
    public String getTermsVersionAccepted()
    {
        return termsVersionAccepted;
    }

    /**
     * setTermsVersionAccepted
     * 
     * @param appCon
     */
    public void setTermsVersionAccepted(Context appCon)
    {
        termsVersionAccepted = termsVersionME;
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(appCon).edit(); // edit existing preference value

        sp.putString("mob_sh_pref_terms_version", termsVersionAccepted); // set within preferences
        sp.commit();
    }

    /**
     * @return the termsVersionME
     */
    public String getTermsVersionME()
    {
        return termsVersionME;
    }

    /**
     * @param termsVersionME the termsVersionME to set
     */
    public void setTermsVersionME(String termsVersionME)
    {
        this.termsVersionME = termsVersionME;
    }

    /**
     * @return the meLocale
     */
    public String getMeLocale()
    {
        return meLocale;
    }

    /**
     * @param meLocale the meLocale to set
     */
    public void setMeLocale(String meLocale)
    {
        this.meLocale = meLocale;
    }

    /**
     * isPriceCheckInMenu(returns whether Price Check is enabled in menu)
     * 
     * @return priceCheckInMenu
     */
    public boolean isPriceCheckInMenu()
    {
        return priceCheckInMenu;
    }

    /**
     * isSignOffInMenu(returns whether sign off is enabled in menu)
     * 
     * @return signOffInMenu
     */
    public boolean isSignOffInMenu()
    {
        return signOffInMenu;
    }

    /*
     * @return txnAlertsInMenu
     */
    public boolean isTxnAlertsInMenu()
    {
        return txnAlertsInMenu;
    }

    public boolean isAssociateRole()
    {
        return isAssociate;
    }

    public boolean isRocmStartShoppingEnabled()
    {
        return rocmStartShoppingEnabled;
    }

    public void setRocmStartShoppingEnabled(boolean rocmStartShoppingEnabled)
    {
        this.rocmStartShoppingEnabled = rocmStartShoppingEnabled;
    }

    /**
     * @return customerLoyaltyIDRequired
     */
    public boolean isCustomerLoyaltyIDRequired()
    {
        return customerLoyaltyIDRequired;
    }

    /**
     * getAutoConnectWiFi( auto connect to Wi-Fi?)
     * 
     * @return autoConnectWiFi
     */
    public boolean isAutoConnectWiFi()
    {
        return autoConnectWiFi;
    }

    public boolean isApplyCouponsInMenu()
    {
        return applyCouponsInMenu;
    }

    /**
     * @return languageCodes
     */
    @Override
    public CharSequence[] getLanguageCodes()
    {
        return languageCodes;
    }

    /**
     * @return languageNames
     */
    @Override
    public CharSequence[] getLanguageNames()
    {
        return languageNames;
    }

    /**
     * isRunningOnMC40 will return if the device is MC40 or not
     * 
     * @return runningOnMC40
     */
    @Override
    public boolean isRunningOnMC40()
    {
        return runningOnMC40;
    }

    /**
     * Sets That device is MC40
     * 
     * @param runningOnMC40 True if running on MC40
     */
    @Override
    public void setRunningOnMC40(boolean runningOnMC40)
    {
        this.runningOnMC40 = runningOnMC40;
    }

    /**
     * getDisconnectDialogTitle(gets the title of CM disconnection dialog box)
     * 
     * @return disconnectDialogTitle
     */
    public String getDisconnectDialogTitle()
    {
        return disconnectDialogTitle;
    }

    /**
     * setDisconnectDialogTitle(sets the title of CM disconnection dialog box)
     * 
     * @param disconnectDialogTitle the new disconnect dialog title
     */
    public void setDisconnectDialogTitle(String disconnectDialogTitle)
    {
        this.disconnectDialogTitle = disconnectDialogTitle;
    }

    /**
     * gets the Message of CM disconnection dialog box
     * 
     * @return disconnectDialogMsg
     */
    public String getDisconnectDialogMsg()
    {
        return disconnectDialogMsg;
    }

    /**
     * sets the Message of CM disconnection dialog box
     * 
     * @param disconnectDialogMsg the new disconnect dialog msg
     */
    public void setDisconnectDialogMsg(String disconnectDialogMsg)
    {
        this.disconnectDialogMsg = disconnectDialogMsg;
    }

    /**
     * gets the msg displayed at item info screen during CM disconnection
     * 
     * @return disconnectItemInfo
     */
    public String getDisconnectItemInfo()
    {
        return disconnectItemInfo;
    }

    /**
     * sets the msg displayed at item info screen during CM disconnection
     * 
     * @param disconnectItemInfo the new disconnect item info
     */
    public void setDisconnectItemInfo(String disconnectItemInfo)
    {
        this.disconnectItemInfo = disconnectItemInfo;
    }

    /**
     * getDisconnectTxnTotalsLine1 (gets the first line msg of txn totals screen during CM disconnection)
     * 
     * @return disconnectTxnTotalsLine1
     */
    public String getDisconnectTxnTotalsLine1()
    {
        return disconnectTxnTotalsLine1;
    }

    /**
     * setDisconnectTxnTotalsLine1(sets the first line msg of txn totals screen during CM disconnection)
     * 
     * @param disconnectTxnTotalsLine1 the new disconnect txn totals line1
     */
    public void setDisconnectTxnTotalsLine1(String disconnectTxnTotalsLine1)
    {
        this.disconnectTxnTotalsLine1 = disconnectTxnTotalsLine1;
    }

    /**
     * getDisconnectTxnTotalsLine2 (gets the seconds line of txn totals screen during CM disconnection)
     * 
     * @return disconnectTxnTotalsLine2
     */
    public String getDisconnectTxnTotalsLine2()
    {
        return disconnectTxnTotalsLine2;
    }

    /**
     * setDisconnectTxnTotalsLine2(sets the seconds line of txn totals screen during CM disconnection)
     * 
     * @param disconnectTxnTotalsLine2 the new disconnect txn totals line2
     */
    public void setDisconnectTxnTotalsLine2(String disconnectTxnTotalsLine2)
    {
        this.disconnectTxnTotalsLine2 = disconnectTxnTotalsLine2;
    }

    /**
     * boolean isInitialConnectToMeComplete(Initial boolean set when app first connects to ME)
     * 
     * @return initialConnectToMeComplete
     */
    public boolean isInitialConnectToMeComplete()
    {
        return initialConnectToMeComplete;
    }

    /**
     * setInitialConnectToMeComplete(sets the initial boolean when app first connected to ME)
     * 
     * @param initialConnectToMeComplete the new initial connect to me complete
     */
    public void setInitialConnectToMeComplete(boolean initialConnectToMeComplete)
    {
        this.initialConnectToMeComplete = initialConnectToMeComplete;
    }

    /**
     * Whether the app completed successful logon
     * 
     * @return logonCompleted
     */
    public boolean isLogonCompleted()
    {
        return logonCompleted;
    }

    /**
     * Sets the logon completed
     * 
     * @param logonCompleted boolean true=Logon on completed
     */
    public void setLogonCompleted(boolean logonCompleted)
    {
        this.logonCompleted = logonCompleted;
    }

    /**
     * getReadyForUserIDText(gets the text for hidden login field)
     * 
     * @return readyForUserIDText
     */
    public String getReadyForUserIDText()
    {
        return readyForUserIDText;
    }

    /**
     * sets the text for hidden login field
     * 
     * @param readyForUserIDText the text for hidden login field;
     */
    public void setReadyForUserIDText(String readyForUserIDText)
    {
        this.readyForUserIDText = readyForUserIDText;
    }

    /**
     * getReadyForPWText(gets the text for hidden password field)
     * 
     * @return readyForPWText
     */
    public String getReadyForPWText()
    {
        return readyForPWText;
    }

    /**
     * setReadyForPWText( sets the text for hidden password field)
     * 
     * @param readyForPWText the ready for pw text
     */
    public void setReadyForPWText(String readyForPWText)
    {
        this.readyForPWText = readyForPWText;
    }

    /**
     * Gets the text for hidden Wifi printer field
     * 
     * @return readyForWiFiPrinterInfoText
     */
    public String getReadyForWiFiPrinterInfoText()
    {
        return readyForWiFiPrinterInfoText;
    }

    /**
     * Sets the ReadyForWiFiPrinterInfo text
     * 
     * @param readyForWiFiPrinterInfoText the ready for Wi-fi printer info text
     */
    public void setReadyForWiFiPrinterInfoText(String readyForWiFiPrinterInfoText)
    {
        this.readyForWiFiPrinterInfoText = readyForWiFiPrinterInfoText;
    }

    /**
     * boolean isValidLoyaltyIDEntered(sets True if loyalty ID is valid)
     * 
     * @return validLoyaltyIDEntered
     */
    public boolean isValidLoyaltyIDEntered()
    {
        return validLoyaltyIDEntered;
    }

    /**
     * setValidLoyaltyIDEntered(To set the LoyaltyID as valid/ invalid)
     * 
     * @param validLoyaltyIDEntered the new valid loyalty identered
     */
    public void setValidLoyaltyIDEntered(boolean validLoyaltyIDEntered)
    {
        this.validLoyaltyIDEntered = validLoyaltyIDEntered;
    }

    /**
     * setQtyChangeAllowed(Sets Quantity change allowed or not for ItemInfo screen)
     * 
     * @param qtyChangeAllowed the new quantity change allowed
     */
    public void setQtyChangeAllowed(boolean qtyChangeAllowed)
    {
        this.qtyChangeAllowed = qtyChangeAllowed;
    }

    /**
     * isQtyChangeAllowed()
     * 
     * @return qtyChangeAllowed
     */
    public boolean isQtyChangeAllowed()
    {
        return qtyChangeAllowed;
    }

    /**
     * getAddQtyForItem()
     * 
     * @return addQtyForItem
     */
    public String getAddQtyForItem()
    {
        return addQtyForItem;
    }

    /**
     * setAddQtyForItem( Adds quantity for item)
     * 
     * @param addQtyForItem the new add qty for item
     */
    public void setAddQtyForItem(String addQtyForItem)
    {
        this.addQtyForItem = addQtyForItem;
    }

    /**
     * Gets the confirm cancel txn text
     * 
     * @return confirmCancelTxnText
     */
    public String getConfirmCancelTxnText()
    {
        return confirmCancelTxnText;
    }

    /**
     * Sets the confirm cancel txn text
     * 
     * @param confirmCancelTxnText the new confirm cancel txn text
     */
    public void setConfirmCancelTxnText(String confirmCancelTxnText)
    {
        this.confirmCancelTxnText = confirmCancelTxnText;
    }

    /**
     * Gets the session ended text
     * 
     * @return sessionEndedText
     */
    public String getSessionEndedText()
    {
        return sessionEndedText;
    }

    /**
     * Sets the session ended text
     * 
     * @param sessionEndedText the new session ended text
     */
    public void setSessionEndedText(String sessionEndedText)
    {
        this.sessionEndedText = sessionEndedText;
    }

    
    /**
     * returns true if it is the app's initial connection to ME for the session
     * 
     * @return initialConnection
     */
    public boolean isInitialConnection()
    {
        return initialConnection;
    }

    /**
     * Sets whether this is the initial connection to ME
     * 
     * @param initialConnection true for the initial connection, false for a reconnection
     */
    public void setInitialConnection(boolean initialConnection)
    {
        this.initialConnection = initialConnection;
    }

    /**
     * gets the retailer about HTML for the sign on screen
     * 
     * @return retailerAboutHtml
     */
    public String getRetailerAboutHtml() {
        return retailerAboutHtml;
    }

    /**
     * sets the retailer about HTML for the sign on screen
     * 
     * @param retailerAboutHtml
     *            . sets html as this.retaileraboutHTML
     * 
     */
    public void setRetailerAboutHtml(String retailerAboutHtml) {
        this.retailerAboutHtml = retailerAboutHtml;
    }

    /**
     * array of symbologies for the Honeywell scanner, all symbologies if none were set
     * 
     * @return honeywellSymbologies
     */
    public int[] getHoneywellSymbologies()
	{
		if (honeywellSymbologies == null)
		{
			honeywellSymbologies = HWScannerSingleton.MY_TEMP_DEC_SYM_ALL;
		}
		return honeywellSymbologies;
	}

	public void setHoneywellSymbologies(int[] honeywellSymbologies)
	{
		this.honeywellSymbologies = honeywellSymbologies;
	}
	
    public boolean isHomeScreenEnabledFromBundle() throws DeviceException
    {
        setHomeScreenEnabledFromBundle(getBundle());
        return isHomeScreenEnabled;
    }

    protected void setHomeScreenEnabledFromBundle(AEFBundle bundle)
    {
        isHomeScreenEnabled = bundle.getConfigBoolean("enable.homescreen", true);
        Log.i(TAG, "enable.homescreen in mobileserver.properties = " + isHomeScreenEnabled);
    }

    /**
     * Returns if home screen is enabled
     * 
     * @return boolean True if home screen is enabled, otherwise false
     */
    public boolean isHomeScreenEnabled()
    {
        return isHomeScreenEnabled;
    }

    /**
     * Sets if homescreen is enabled
     * 
     * @param isHomeScreenEnabled the is home screen enabled
     */
    public void setHomeScreenEnabled(boolean isHomeScreenEnabled)
    {
        this.isHomeScreenEnabled = isHomeScreenEnabled;
    }

    /**
     * Gets app context
     * 
     * @return appContext
     */
    @Override
    public Context getAppContext()
    {
        return appContext;
    }

    /**
     * Sets the app context
     * 
     * @param appContext the new app context
     */
    @Override
    public void setAppContext(Context appContext)
    {
        this.appContext = appContext;
    }

    /**
     * Checks if is external storage writable
     * 
     * @return true, if is external storage writable
     */
    @Override
    public boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }

    /**
     * Checks if is external storage readable
     * 
     * @return true, if is external storage readable
     */
    @Override
    public boolean isExternalStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            return true;
        }
        return false;
    }

    public boolean isLoyaltyValidated() {
        return mLoyaltyValidated;
    }

    public void setLoyaltyValidated(boolean loyaltyValidated) {
        this.mLoyaltyValidated = loyaltyValidated;
    }

    /**
     * Returns true if handling of Expanded GS1 DataBar is enabled
     * 
     * @return true if handling of Expanded GS1 DataBar is enabled
     */
    public boolean isRssExpanSymbologyEnabled()
    {
        if (mRssExpanSymbologyEnabled == null)
        {
            try
            {
                mRssExpanSymbologyEnabled = getBundle().getConfigBoolean("gs1.expanded", false);
            }
            catch (Exception e)
            {
                Log.w(TAG, "Error getting 'gs1.expanded' property from bundle", e);
                return false;
            }
        }

        return mRssExpanSymbologyEnabled;
    }

    /**
     * Computes the next value to be used as ElevateMessageId
     * 
     * @return The next elevate message id
     */
    public String getNextElevateMsgId()
    {
        if (mElevateMsgIdOrdinal == 0)
        {
            // Compute the first value
            mElevateMsgIdOrdinal = System.currentTimeMillis();
        }
        return getDeviceId() + Long.toString(++mElevateMsgIdOrdinal);
    }

    /**
     * @return true if consumer payment (sign in, account selection) is enabled
     */
    public boolean isConsumerPaymentEnabled()
    {
        try
        {
            return getBundle().getConfigBoolean("consumer.payment.enabled", false);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Error getting 'consumer.payment.enabled' property from bundle", e);
            return false;
        }
    }

    /**
     * @return the terms shown on the consumer payment sign in screen, or null
     */
    public String getConsumerPaymentSignInTerms()
    {
        return getConsumerPaymentString("consumer.payment.signin.terms");
    }

    /**
     * @return the terms shown on the consumer payment account selection screen, or null
     */
    public String getConsumerPaymentAuthTerms()
    {
        return getConsumerPaymentString("consumer.payment.auth.terms");
    }

    /**
     * @return the URL of the page where the shopper adds a payment account, or null
     */
    public String getConsumerPaymentAddAccountUrl()
    {
        return getConsumerPaymentString("consumer.payment.add.account.url");
    }

    /**
     * @return the password that opens the advanced settings outside the associate role, or null
     */
    public String getAdvancedSettingsPassword()
    {
        try
        {
            return getBundle().getConfigString("advanced.settings.password", null);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Error getting 'advanced.settings.password' property from bundle", e);
            return null;
        }
    }

    private String getConsumerPaymentString(String key)
    {
        try
        {
            return getBundle().getConfigString(key, null);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Error getting '" + key + "' property from bundle", e);
            return null;
        }
    }

}
