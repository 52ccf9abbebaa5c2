package com.ibm.retail.mobile.ms.activity;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.ibm.retail.mobile.device.DeviceException;
import com.ibm.retail.mobile.ms.device.MC40ScannerResultsCallback;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;

public class MainActivity extends Activity implements View.OnKeyListener, DecodeResultListener, MC40ScannerResultsCallback,
                                                      LoaderManager.LoaderCallbacks<Cursor>
{

    /*
     ************************************************** START - Instance Variables 
     */
    protected MainActivity mainActivity;
    protected HWScannerSingleton hwScanner;

    protected static int DISPLAY_USER_MSG         = 1;
    protected static int SCREEN_STATE_NORMAL      = 1;

    protected static int SCREEN_STATE_ITEM_ALERTS = 7;

    private boolean mEnableWiFi;
    private boolean mDisableStaticIP;

    protected boolean              signoffEnabled;

    protected boolean              areItemsInOrder;

    protected int                  itemEntryState;

    protected int                  numberOfUnreadTxnAlerts;

    protected DBColumnDefs         dbColumnDefs;

    protected AppProperties        mAppProperties;
    
    protected SharedPreferences mPrefs;
    
    protected MediaPlayer mediaPlayer;

    // Current main screen state and the state to go back to
    protected int                  screenState;
    protected int                  screenStateMinusOne;
    protected int                  displayState;

    protected Bundle               lastUpdateBundle;

    protected void setFinishSignoffButtonEnabled(final boolean finishEnabled, final boolean signoffEnabled)
    {
        if (mAppProperties.isAssociateRole()) {
            this.signoffEnabled = signoffEnabled;
            lastUpdateBundle.putBoolean("SignoffEnabled", signoffEnabled);
            
            final boolean isEnabled = (finishEnabled || this.signoffEnabled);
                        
            // Button
            final ImageButton finishSignoffButton = (ImageButton)findViewById(GlobalState.getResId(this.getApplication(), "id", "mob_sh_finish_signoff_button"));
            if (finishSignoffButton != null) {
                final TextView button_text = (TextView)findViewById(GlobalState.getResId(this.getApplication(), "id", "mob_sh_finish_signoff_button_text"));
                
                if (finishEnabled || signoffEnabled) {
                    String buttonTextString;
                    String buttonBackgroundString;
                    
                    if (finishEnabled) {
                        buttonTextString = "mob_sh_finish_button";
                        buttonBackgroundString = "mob_sh_button_finish";
                    }
                    else {
                        buttonTextString = "mob_sh_menu_list_signoff";
                        buttonBackgroundString = "mob_sh_button_signoff";
                    }
                    
                    button_text.setText(
                        GlobalState.getResId(this.getApplication(), "string", buttonTextString));
                    finishSignoffButton.setBackgroundResource(
                        GlobalState.getResId(this.getApplication(), "drawable", buttonBackgroundString));
                }
                
                finishSignoffButton.setEnabled(isEnabled);
            }
            
            final View finishSignoffButtonText = findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_finish_signoff_button_text"));
            
            if (finishSignoffButtonText != null) {
                finishSignoffButtonText.setEnabled(isEnabled);
            }
        }
    }
    
    public void setItemEntryState(final int state)
    {
        // Entry states 3 and 4 show the cancel button
        if((state == 3) || (state == 4)) {
            showCancelButton();
        }
        else {
            hideCancelButton();
        }

        itemEntryState = state;
    }
    
    public void onItemAlertsButtonClick(final View view)
    {
        Log.i("MainActivity", "onItemAlertsButtonClick()");
        screenStateMinusOne = screenState;
        screenState = SCREEN_STATE_ITEM_ALERTS;
        sendItemAlertsButtonPress();
        final String item_code = (String)view.getTag();
        final Intent intent = new Intent(this, AlertsActivity.class);
        intent.putExtra("DB_ID", item_code);
        startActivityForResult(intent, 902);
    }
    
    public void onItemListAlertsButtonClick(final View view)
    {
        Log.i("MainActivity", "onItemListAlertsButtonClick()");
        screenStateMinusOne = screenState;
        screenState = SCREEN_STATE_ITEM_ALERTS;
        sendItemAlertsButtonPress();
        final String alerts_key = (String)view.getTag();
        final Intent intent = new Intent(this, AlertsActivity.class);
        intent.putExtra("DB_ID", alerts_key);
        startActivityForResult(intent, 905);
    }
    
    public void sendItemAlertsButtonPress()
    {
        sendButtonPressToMobileServer("12");
    }

    /*
     * ************************************************** START - Methods BELOW
     */
    /* 
     * Shows the given text to the user and puts item entry into QR barcode reading state
    */
    public void prepareForQrBarcodeWifiInfoScan(final String accessPoint)
    {
        ((TextView)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_userText"))).setText(accessPoint);

        setScanAndKeypadButtonEnabled(true, false);
        setItemEntryState(5);
    }

    /**
     This method will initiate a connection to the mobile server
        
         @param enableWiFi
         @param disableStaticIP
         */
    public void connectToMobileServer(final boolean enableWiFi, final boolean disableStaticIP)
    {
        if (!mAppProperties.isInitialConnectToMeComplete())
        {
            boolean bWifiEnabled = true;
    
            try {
    			bWifiEnabled = mAppProperties.getBundle().getConfigBoolean("mobile.wifi.enabled", true);
    		} catch (DeviceException e) {
                Log.wtf("Can't get AppProperties instance", e);
    		}
            
            // If we are running SDK version 8.1.0 or higher AND wifi is enabled AND the location permission has not been granted request it now.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && 
                bWifiEnabled &&
                usesPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                mEnableWiFi = enableWiFi;
                mDisableStaticIP = disableStaticIP;
                Log.i("MainActivity", "Requesting location permission for wifi info");
                requestPermissions(new String [] {Manifest.permission.ACCESS_COARSE_LOCATION}, 2);                
            } else {
                Log.i("MainActivity", "Connecting to mobile server...");
                showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_connecting")));
                final Bundle data = new Bundle();
                final Message message = Message.obtain(null, 3);
                data.putBoolean("USER_DATA", enableWiFi);
                data.putBoolean("USER_DATA2", disableStaticIP);
                message.setData(data);
                sendToServer(message);
            }
        }
        else
        {
            Log.w("MainActivity", "connectToMobileServer() called after successful connection was established");
        }
    }

    protected void initializeUI(final Bundle update)
    {
        screenState = SCREEN_STATE_NORMAL;

        // Initialize list screen data
        makeItemListVisible(false);

        // Initialize textfields
        // Item Entry TextBox
        final EditText itemEditText = 
            (EditText)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemEditText"));
        itemEditText.setOnKeyListener(this);
        itemEditText.setEnabled(false);
        itemEditText.setVisibility(View.INVISIBLE);
        
        final LinearLayout userInstructionsLayout = 
                (LinearLayout)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_userInstructions"));
        userInstructionsLayout.setVisibility(View.VISIBLE);
        
        displayState = DISPLAY_USER_MSG;
        
        // Disable Alerts Text Button
        final View alertsTextButton = 
            findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_ItemAlertButton"));
        alertsTextButton.setEnabled(false);
        alertsTextButton.setVisibility(View.INVISIBLE);

        // Main buttons
        // Item List Button
        if (areItemsInOrder)
        {
            setItemListButtonEnabled(true);
        }
        else
        {
            setItemListButtonEnabled(false);
        }
        
        if(update.size() == 0) {
            // Buttons
            setScanAndKeypadButtonEnabled(false, false);
            setPriceCheckButtonEnabled(false);
            setFinishSignoffButtonEnabled(false, false);
            setApplyCouponsButtonEnabled(false);
        }
        else {
            // Buttons
            setScanAndKeypadButtonEnabled(true, true);
            setPriceCheckButtonEnabled(true);
            if (mAppProperties.isAssociateRole())
            {
                final boolean signoffEnabled = update.getBoolean("SignoffEnabled", false);               
                setFinishSignoffButtonEnabled(!signoffEnabled, signoffEnabled);
                setApplyCouponsButtonEnabled(false);
            }
            // Set the totals
            updateTotals(update);
            
            // Set the info for the item that was just entered
            updateItemInfo(update);
        }

        setMenuButtonEnabled(true);

        // BEGIN - bottom shopper advertising area
        ((LinearLayout)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_advertising"))).setOnClickListener(new AdvertisingClickHandler());
        //END - advertising area

        // Give the relative layout its parent activity
        MSRelativeLayout.setParentActivity(this);

        setAlertsButtonEnabled(false);
    }
    
    private class AdvertisingClickHandler implements View.OnClickListener
    {

        String copyright() 
        {
            return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Ltd.\n\n";
        }

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View view) 
        {
            onAlertsButtonClick(view);
        }
    }
    
    protected void initializeTxnAlerts()
    {
        // Set number of unread transaction alerts - read from database
        Cursor result = null;
        try
        { 
            numberOfUnreadTxnAlerts = 0;
            String[] alertColumns = {
                    "number",
                    "read"
            };

            String[] arguments = {
                String.valueOf(1) 
            };

            result = getContentResolver().query(
                    dbColumnDefs.getAlertsTable().CONTENT_URI, 
                    alertColumns, 
                    "category=?", 
                    arguments,
                    null);

            Log.i("MainActivity", "Number of Txn Alerts = " + result.getCount());
            if (result.getCount() > 0)
            {
                result.moveToFirst();
                while (result.isAfterLast() == false)
                {
                    int readValue = result.getInt(result.getColumnIndex("read"));
                    if (readValue == 0) 
                    {
                        numberOfUnreadTxnAlerts++;
                    }
                    result.moveToNext();
                }
                setAlertsButtonEnabled(true);
            }
            else
            {
                setAlertsButtonEnabled(false);
            }
        }
        catch (Throwable t)
        {
            Log.e("MainActivity","initializeAlerts() txn alerts",t);
        }
        finally
        {
            if (result != null) result.close();
        }        
    }
    
    protected void doAlertVibrateAndSound() 
    {
        // get the vibrate setting
        boolean vibrate = mPrefs.getBoolean("mob_sh_pref_alert_vibrate_key", true);
        boolean sound = mPrefs.getBoolean("mob_sh_pref_alert_sound_key", true);
       
        if(vibrate) {
            ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300L);
        }
        
        if(sound) {
            playSound();
        }
    }

    // play sound for new alert
    void playSound() 
    {
        if(mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(getApplicationContext(),GlobalState.getResId(getApplication(), "raw", "mob_sh_alert"));
            mediaPlayer.setLooping(false);
        }
    
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(getApplicationContext(),GlobalState.getResId(getApplication(), "raw", "mob_sh_alert"));
            mediaPlayer.setLooping(false);
        }
        
        mediaPlayer.start();
    }
    
    static class ItemAlertData 
    {
		boolean mHasAlerts;
		int mDatabaseId;
		int mNumUnreadAlerts;
		
		public ItemAlertData(boolean alerts, int id, int unread) 
		{
			mHasAlerts = alerts;
			mDatabaseId = id;
			mNumUnreadAlerts = unread;
		}
		
		static String copyright() 
		{
			return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Ltd.\n\n";
		}
    }
    
    protected ItemAlertData getItemInfoFromDatabase(Bundle updateBundle) 
    {
        String itemCode = updateBundle.getString("ITEMCODE");
        String itemSequence = updateBundle.getString("ITEMSEQ");
        ItemAlertData returnVal = null;
        if(itemCode != null && itemSequence != null) {
    
            String[] arguments = {
                itemCode,
                itemSequence
            };
            
            String[] projection = {
                 "alerts",
                 "_id"
            };
            
            String selection = "responseItemCode=? AND itemSequence=?";
            
            Cursor results = null;
            int id = -1;
            boolean newerAlerts = false;
            try 
            {
                results = getContentResolver().query(dbColumnDefs.getItemsTable().CONTENT_URI, projection, selection, arguments, "_id DESC");
                if(results.getCount() > 0) 
                {
                    // get the first one.
                    results.moveToFirst();
                    id = results.getInt(results.getColumnIndex("_id"));
                    newerAlerts = results.getInt(results.getColumnIndex("alerts")) == 1;
                }
            }
            finally 
            {
                if(results != null) 
                    results.close();
            }
            
            if(id != -1) {
            	int numUnreadAlerts = 0;
            	if(newerAlerts) {
            		numUnreadAlerts = getNumberOfUnreadItemAlerts(this, itemCode, Integer.valueOf(itemSequence));
            	}
            	
               returnVal = new ItemAlertData(newerAlerts, id, numUnreadAlerts);
            }
        }
        
        return returnVal;
    }
    
    protected int getNumberOfUnreadItemAlerts(String itemListAlertsIndex)
    {
        final ItemIdAndSequence item = getItemInfoByItemId(getBaseContext(), getContentResolver(), itemListAlertsIndex);
        if (item != null) 
        {
            return getNumberOfUnreadItemAlerts(this, item.mItemId, item.mItemSequence);
        }
        else 
        {
            return 0;
        }
    }
    
    public boolean doItemsExist() 
    {
        String[] projection = {"_id"};
        Cursor results = null;
        boolean returnVal = false;
        
        try 
        {
            results = getContentResolver().query(dbColumnDefs.getItemsTable().CONTENT_URI, projection, null, null, null);
            returnVal = results.getCount() > 0;
        } 
        catch(Throwable t) 
        {
            Log.e("MainActivity", "ERROR determining whether items exist.",t);
        }
        finally 
        {
            if(results != null) 
            {
                results.close();
            }
        }
        
        return returnVal;
    }
    
    static class ItemIdAndSequence 
    {
        public ItemIdAndSequence(String id, int seq, String description, String qty, boolean qtyChgAllowed) 
        {
            mItemId = id;
            mItemSequence = seq;
            mItemDescription = description;
            mItemQuantity = qty;
            mQtyChgAllowed = qtyChgAllowed;
        }
        String mItemId;
        int mItemSequence;
        String mItemDescription;
        String mItemQuantity;
        boolean mQtyChgAllowed;
        
        static String copyright() 
        {
        	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Ltd.\n\n";
        }
    }
    
    public static ItemIdAndSequence getItemInfoByItemId(Context context, ContentResolver resolver, String itemId) 
    {
        String[] selectionArgs = {
           itemId
        };
        String[] projection = {
            "responseItemCode",
            "itemSequence",
            "description",
            "quantity",
            "qtychg"
        };
        
        Cursor results = null;
        
        ItemIdAndSequence returnVal = null;
        try 
        {
            results = resolver.query(DBColumnDefs.getInstance(context).getItemsTable().CONTENT_URI, projection, "_id=?", selectionArgs, null);
            if(results.getCount() > 0) 
            {
                results.moveToFirst();
                String responseItemCode = 
                        results.getString(results.getColumnIndex("responseItemCode"));
                int itemSequence = results.getInt(results.getColumnIndex("itemSequence"));
                String description = results.getString(results.getColumnIndex("description"));
                String quantity = results.getString(results.getColumnIndex("quantity"));
                boolean qtyChgAllowed = results.getInt(results.getColumnIndex("qtychg")) != 0;
                
                returnVal = new ItemIdAndSequence(responseItemCode, itemSequence, description, quantity, qtyChgAllowed);
            }
        } 
        catch(Throwable t) 
        {
            Log.e("MainActivity", "ERROR getting item code and sequence.", t);
        }
        finally 
        {
            if(results != null) 
                results.close();
        }
        
        return returnVal;
    }
    
    protected static int getNumberOfUnreadItemAlerts(final Context context, String itemCode, int transSeq) 
    {
    	String[] columns = {
    		"_id",
    		"read"
    	};
    	
    	String selection = "responseItemCode=? AND itemSequence=?";
    	
    	String arguments[] = {
    			itemCode,
    			String.valueOf(transSeq)
    	};
    	
    	int numberUnread = 0;
    	
    	Cursor results = null;
    	
    	try {
    		results = context.getContentResolver().query(DBColumnDefs.getInstance(context).getItemAlertsMappingTable().CONTENT_URI, columns, selection, arguments, null);
    		if(results.getCount() > 0) {
    			results.moveToFirst();
    			
    			while(results.isAfterLast() == false) {
    				boolean read = results.getInt(results.getColumnIndex("read")) != 0;
    				if(read == false) {
    					numberUnread++;
    				}
                                
    				results.moveToNext();
    			}
    		}
    	}
        catch(Throwable t) {
            Log.e("MainActivity", "get unread item alerts",t);
        }
    	finally {
    		if(results != null) {
    			results.close();
    		}
    	}
    	
    	return numberUnread;
    }
    

    protected void screenStateMinusOne()
    {
        screenState = screenStateMinusOne;
        screenStateMinusOne = 0;

        if (screenState == 0)
        {
            screenState = SCREEN_STATE_NORMAL;
        }
    }

    protected void activateScanner()
    {
        if (hwScanner != null)
        {
            // Initialize the camera
            byte[] activationFileByteArray = mAppProperties.getHwActivationFile();

            if (activationFileByteArray != null)
            {
                // verify that the ActivationFile file sent from the ME is correct
                if (activationFileByteArray.length != mAppProperties.getActivationFilesize())
                {
                    displayErrorAndEndApp("ERROR - The Activation.bin file sent from the ME to the phone is the wrong size.  The file should be " + mAppProperties.getActivationFilesize() + " bytes but the ME filesize is " + activationFileByteArray.length + ".  Please extract the current Activation.bin file from CMVC and rebuild.");
                }
                else {
                    // If we are running SDK version 6.0.0 or higher and the camera permission has not been granted request it now.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                        Log.i("MainActivity", "Requesting camera permission from user");
                        requestPermissions(new String [] {Manifest.permission.CAMERA}, 1);                
                    } else {
                        hwScanner.activate(mainActivity, activationFileByteArray, mAppProperties.getTotalInactivityTimeoutSecs());
                    }
                }
            }
        }
    }

    protected void displayErrorAndEndApp(final String errorText)
    {
        final Bundle b = new Bundle();
        b.putString("ERROR_TEXT", errorText);
        myShowDialog(8, b);
    }

} // end MainActivity
