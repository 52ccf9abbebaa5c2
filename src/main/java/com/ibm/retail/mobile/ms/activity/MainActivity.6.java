package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.ibm.retail.mobile.ScanProcessorImpl;
import com.ibm.retail.mobile.ms.device.MC40Device;
import com.ibm.retail.mobile.ms.device.MC40ScannerResultsCallback;
import com.ibm.retail.mobile.ms.service.MobileServerConnection;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.velderen.amplify.android.activity.WebViewActivity;

public class MainActivity extends Activity implements View.OnKeyListener, DecodeResultListener, MC40ScannerResultsCallback,  
	LoaderManager.LoaderCallbacks<Cursor> {

    protected int itemEntryState;
    
    // MC40 Devices
    protected MC40Device mc40BcastReceiver;
    protected ProgressDialog mc40ProgressDialog;
    protected int numberOfUnreadTxnAlerts;
    
    protected static int SCREEN_STATE_NORMAL = 1;
    protected static int SCREEN_STATE_RECEIPT = 2;
    protected static int SCREEN_STATE_KEYPAD = 3;
    protected static int SCREEN_STATE_PRICECHK = 6;
	protected static int SCREEN_STATE_WIFI_PRINTER_INFO = 13;

    protected int screenState;
    
    protected int screenStateMinusOne;
    protected boolean mExiting = false;
    protected boolean mIsConnectedToMobileServer;
    protected boolean mReconnectInProgress;
    protected AppProperties mAppProperties;
    protected String decoderVersion;
    protected SharedPreferences mPrefs;
    
    private final ResumedRunner mResumedRunner;
    
    protected void okEqualsYesButtonPressed(final String mAppName) {
		if (mAppName != null && mAppName.equals("9")) {
			exitApplication();
		} else if (mReconnectInProgress) {
			showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_comms_reestablished")));
		} else {
			showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_processing_ok_status")));
		}
		sendButtonPressToMobileServer("7");
	}
    
    protected void yesNoDialogYesButtonPressed() {
		if (mReconnectInProgress) {
			showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_comms_reestablished")));
		} else {
			showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_processing_yes_status")));
		}
		sendButtonPressToMobileServer("7");
	}
    
    protected void yesNoDialogNoButtonPressed() {

		if (mReconnectInProgress) {
			showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_comms_reestablished")));
		} else {
			showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_processing_no_status")));
		}
		
		// Change screenState to normal
		if (screenState == SCREEN_STATE_WIFI_PRINTER_INFO) {
			screenState = SCREEN_STATE_NORMAL;
		}
		if (mExiting) {
			mExiting = false;
		}
		sendButtonPressToMobileServer("8");
	}
 
    public boolean isIntentAvailable(final Context context, final String action, final String packageName, final String className) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(packageName, className));
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
    @Override
    public void onMC40ScanResult(Intent mIntent) {
     	boolean mForceIgnoreFirstEnter = true;
    	if(mc40ProgressDialog != null) {
    	    mc40ProgressDialog.dismiss();
            mc40ProgressDialog = null;
    		screenStateMinusOne();
    	} else {
    		Log.i("MainActivity", "Received EMDK scanner data due to the hardware button being pushed");
    		
    		// Only accept scanner data in the screen states that allow scanning
    		if (screenState != SCREEN_STATE_NORMAL && screenState != SCREEN_STATE_PRICECHK && screenState != SCREEN_STATE_KEYPAD && screenState != SCREEN_STATE_WIFI_PRINTER_INFO) {
    		    Log.i("MainActivity", "Ignoring EMDK scanner data due to invalid state, screenState="   +
                        screenState);          
    			mForceIgnoreFirstEnter = false;
    		} else {
    		    if (screenState == SCREEN_STATE_KEYPAD) {
    		        hideKeypad();
    		    }
                if (screenState == SCREEN_STATE_PRICECHK || screenState == SCREEN_STATE_KEYPAD) {  
                    screenStateMinusOne();
                }
    		}
    	    
		}
    	
    	if (mForceIgnoreFirstEnter) {
    		String mRawData = mIntent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
    		String mSymbology = mIntent.getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");
    		// Item entry state 5 expects the wifi security QR code, whose content is not logged
    		Log.i("MainActivity", "EMDK ScannerSymbology = " + mSymbology + " data >"
                    + (itemEntryState == 5 ? "<hidden>" : mRawData) + "<");
    		String mMsSymbology = mapMotorolaMC40BarcodeSymbology(mSymbology, mRawData);
    		
    		String mScanProcessorBarcodeCategory = null;
            processBarcodeData(mMsSymbology, mRawData, mScanProcessorBarcodeCategory);
    	}
    }
    
    protected void setMC40HwScannerButton(boolean mEnable, int mTimeInSec) {
        if (mAppProperties.isRunningOnMC40()){
        	boolean mIsReceiptShowing = (screenState == SCREEN_STATE_RECEIPT) ? true : false;
        	if(mIsReceiptShowing){
        		mEnable = false;
        	}
            
            Log.i("MainActivity", "Set EMDK HW Scanner Button, enable=" + mEnable + " screenState=" + screenState);
            MC40Device.setScannerHardware("MainActivity", getApplication(), mEnable, mTimeInSec);
        }
    }
    
    protected String mapMotorolaMC40BarcodeSymbology(String mSymbology, String mData) {
    	String retval = "0";
    	if (mSymbology != null &&  mData != null) {
	    	int indx = mSymbology.indexOf("LABEL-TYPE-");
	    	if(indx != -1) { 
	    		if (mSymbology.length() > "LABEL-TYPE-".length()) {
		    		
		    		String mSubString = mSymbology.substring(indx + "LABEL-TYPE-".length());
		    		if(mSubString.equals("UPCA")) {
		    			retval = mData.length() > 12 ? "20" : "1";
		    		}  else if(mSubString.equals("UPCE0") || mSubString.equals("UPCE1") ) {
		    			retval = mData.length() > 8 ? "21" : "2";
		    		} else if(mSubString.equals("EAN8")) {
		    			retval = mData.length() > 8 ? "22" : "8";
		    		} else if(mSubString.equals("EAN13")) {
		    			retval = mData.length() > 13 ? "23" : "9";
		    		} else if(mSubString.equals("CODE39")) {	    			
		    			retval = "11";//CODE39
		    		} else if(mSubString.equals("CODE93")) {
		    			retval = "19"; 
		    		} else if(mSubString.equals("PDF417")) {
		    			retval = "13"; 
		    		} else if(mSubString.equals("CODABAR")) {
		    			retval = "18"; 
		    		} else if(mSubString.equals("MAXICODE")) {
		    			retval = "26"; 
		    		} else if(mSubString.equals("MSI")) {
		    			retval = "27"; 
		    		} else if(mSubString.equals("CODE128")) {
		    			retval = "12";// CODE128
		    		} else if(mSubString.equals("EAN128")) {
		    			retval = "15";
		    		} else if(mSubString.equals("I2OF5") || mSubString.equals("Interleaved 2of5") ) {
		    			retval = "10"; 
		    		} else if(mSubString.equals("QRCODE")) {
		    			retval = "16"; 
		    		} else if ((mAppProperties.isRssExpanSymbologyEnabled()) &&
		    			(mSubString.startsWith("GS1-DATABAR-EXP") || mSubString.startsWith("GS1 DataBar Expanded"))) {
		    		    			retval = "29";
		    		} else if (mSubString.startsWith("GS1-DATABAR") || mSubString.startsWith("GS1 DATABAR")) {
						retval = "14";
	    			} else {
		    			Log.e("MainActivity", "ERROR: UNKNOWN EMDK Scanner Symbology (" + mSymbology + ")");
		    		}
		    		
	    		} else {
	    			Log.e("MainActivity", "ERROR: EMDK Scanner Symbology (" + mSymbology + ") missing symbology type");
	    		}
	    	} else {
	    		Log.e("MainActivity", "ERROR: EMDK Scanner Symbology (" + mSymbology + ") missing prefix LABEL-TYPE-");
	    	}
    	} else {
    		Log.e("MainActivity", "Either EMDK scanner symbology or data is null...Symbology = " +  mSymbology + " data >" + mData + "<");
		}
	    return retval;
    }
    
    protected MC40Device createRetailDevice() {
		return new MC40Device(getApplicationContext());
	}
    
    protected void addBarcodeReceiverMC40(){
        if ( mc40BcastReceiver == null) {
        	mc40BcastReceiver = createRetailDevice();
        	mc40BcastReceiver.setOnMC40ScanResultCallback(this);
        }
    }
    
    protected void removeBarcodeReceiverMC40(){
        if (mc40BcastReceiver != null) {
             mc40BcastReceiver.close();
        	 mc40BcastReceiver = null;
        }
    }
	
	// Implementation of DecodeResultListener.onHSMDecodeResult() interface method.
    @Override
    public void onHSMDecodeResult( HSMDecodeResult[] rawResults)
    {
    	boolean isBarcodeRead = true;
    	screenStateMinusOne();
    	String mMsSymbology = null;
    	String mScannedData = null;
    
        if (rawResults != null && rawResults.length > 0 )
        {
            if (rawResults.length > 1) {
            	Log.e("MainActivity", "Received multiple barcodes");
            }

            mScannedData = rawResults[0].getBarcodeData();          
            mMsSymbology = mapHoneywellBarcodeSymbology(rawResults); 
        }
        else {
        	Log.e("MainActivity", "Barcode read not successful.");
        	isBarcodeRead = false;
        }
        
        if (isBarcodeRead) {
            HSMDecoder.getInstance(this).enableDecoding(false);  
            if (decoderVersion == null) {
	            decoderVersion = HSMDecoder.getInstance(this).getDecoderVersion();
	        	decoderVersion = decoderVersion.replace("\r\n", " ");
            }
            
            Log.i("MainActivity", "Scanned data, symbology = " + mMsSymbology + ", data="
                    + (itemEntryState == 5 ? "<hidden>" : mScannedData) + " version=" + decoderVersion);
            final String barcodeSymbology = mMsSymbology;
            final String scannedData = mScannedData;
            mResumedRunner.addRunnable(new Runnable() {
				@Override
				public void run() {
					processBarcodeData(barcodeSymbology, scannedData, decoderVersion);
				}
            });
        }
    }
    
    protected String mapHoneywellBarcodeSymbology(HSMDecodeResult[] rawResults ){
    	String mHwSymbology =  rawResults[0].getSymbology();
    	String retval;
    	if ( mHwSymbology.equals("UPC/EAN/JAN")) {
    		int mModifier = rawResults[0].getModifierId();
    		switch(mModifier) {
    		case 65:  retval = "1"; break;
    		case 66: 
    		case 67:  retval = "2"; break;
    		case 68:  retval = "8"; break;
    		case 69:  retval = "9"; break;
    		case 48:  retval = "20"; break;
    		case 49:
    		case 50:  retval = "21"; break;
    		case 51:  retval = "22"; break;
    		case 52:  retval = "23"; break;
    		case 97:  retval = "20"; break;
    		case 98: 
    		case 99:  retval = "21"; break;
    		case 100: retval = "22"; break;
    		case 101: retval = "23"; break;
    		default: 
    			Log.e("MainActivity", "Unable to determine symbology=" + mHwSymbology + " data=" + rawResults[0].getBarcodeData() + " modifier=" + mModifier);
    		  	retval = "1"; // UPC-A
    			break; 
    		}
    	} else if (mHwSymbology.equals("Code 39")) {
    		retval = "11"; // Code 39
    	} else if (mHwSymbology.equals("Code 93")) {
    	    retval = "19"; // Code 93
    	} else if (mHwSymbology.equals("PDF417")) {
    	    retval = "13"; // PDF 417
    	} else if (mHwSymbology.equals("Codabar")) {
    	    retval = "18"; // Codabar
    	} else if (mHwSymbology.equals("OCR-A")) {
    	    retval = "24"; // OCR-A
    	} else if (mHwSymbology.equals("OCR-B")) {
    	    retval = "25"; // OCR-B
    	} else if (mHwSymbology.equals("MaxiCode")) {
    	    retval = "26"; // MaxiCode
    	} else if (mHwSymbology.equals("MSI Plessey")) {
    	    retval = "27"; // MSI
    	} else if (mHwSymbology.equals("Code 128")) {
    	    retval = rawResults[0].getCodeId() == 'I'? "15" : "12"; // EAN 128 or Code 128
    	} else if (mHwSymbology.equals("Interleaved 2 of 5")) {
    	    retval = "10"; // Interleaved 2 of 5
    	} else if (mHwSymbology.equals("Straight 2 of 5") || mHwSymbology.equals("Straight 2 of 5(with three bar start/stop codes)")) {
    	    retval = "17"; // Straight 2 of 5
    	} else if (mHwSymbology.equals("QR code")) {
    	    retval = "16"; // QR Code
    	} else if ( mAppProperties.isRssExpanSymbologyEnabled() && mHwSymbology.startsWith("RSS Expanded")) {
    	    retval = "29"; // RSS Expanded
    	} else if (mHwSymbology.startsWith("RSS")) {
    	    retval = "14"; // RSS
    	} else {
			Log.e("MainActivity", "ERROR: Setting symbology to unknown, Honeywell symbology=" + mHwSymbology + " data=" + rawResults[0].getBarcodeData()); 
    	    retval = "0"; // Unknown
    	}
    	
    	return retval;
    }
    
    public void processBarcodeData(String mScannedBarcodeSymbology, String mScannedData, String mScanProcessorBarcodeCategory) {
        
        mScannedData = mScannedData.replaceAll("\\x1d", "^]");
        
        // Item entry state 5 expects the wifi security QR code, whose content is not logged
        Log.i("MainActivity", "Scanned data, symbology = " + mScannedBarcodeSymbology + ", data="
                + (itemEntryState == 5 ? "<hidden>" : mScannedData) + " version=" + mScanProcessorBarcodeCategory);      
        
        if(itemEntryState == 5) {
            if (mScannedBarcodeSymbology.equals("16")) { //16 = QR Code
	            setItemEntryState(1);
	            setScanAndKeypadButtonEnabled(false, false);
	            SharedPreferences.Editor editor = mPrefs.edit();
	            editor.putString("mob_sh_pref_wifi_security_info", mScannedData);
	            editor.commit();
	            mAppProperties.setMeAddress(null);
	            MobileServerConnection.saveQRStartTimestamp(this);
	            mAppProperties.setSsid(null);
	            connectToMobileServer(false, false);
            } else {
                final Bundle mBundle = new Bundle();
                mBundle.putString("ERROR_TEXT", myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_security_barcode_not_qr")));
                mBundle.putString("STATE", "6");
                // barcode is not a security QR code
                myShowDialog(14, mBundle);
            }	    
        } else {       
        
	        String mBarcodeCategory;
	        
	        try {
	        	if (screenState != SCREEN_STATE_WIFI_PRINTER_INFO) {
	            mBarcodeCategory = ScanProcessorImpl.getInstance().getLabelCategory(mScannedBarcodeSymbology, mScannedData);
	        	} else {
	        		mBarcodeCategory = "ipaddress";
	        	}
	        } catch (final Throwable mErr) {
	            if (mScannedData.length() > 20) {
	            	String mShortData = mScannedData.substring(0,19) + "...";
	            }
	            Log.e("MainActivity", "ERROR getting barcode category, symbology=" + mScannedBarcodeSymbology + " data=" + mScannedData, mErr);      
	            mBarcodeCategory = "item";
	        }
        
	        boolean mIsProperBarcodeCategory = false;
			if (mIsConnectedToMobileServer ) {
				mIsProperBarcodeCategory = true;
			} else if ("item".equals(mBarcodeCategory) ||
		        		"long_barcode".equals(mBarcodeCategory) ||
                        "loyaltyCard".equals(mBarcodeCategory) || 
                        "ipaddress".equals(mBarcodeCategory)) {
				mIsProperBarcodeCategory = true;	
			}
	        
	        if (mIsProperBarcodeCategory) {
                if (screenState == SCREEN_STATE_WIFI_PRINTER_INFO) {
                	screenState = SCREEN_STATE_NORMAL;
                }
                sendScanOrTextData(mScannedData, mScannedBarcodeSymbology, mBarcodeCategory, false);
            } else {
    			displayOkDialogThenDismiss(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_offline_barcode_invalid")));
            } 
        }
    }
    
    /*
     * This method is called when the sub-Activity returns control to this Activity.
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i("MainActivity", "onActivityResult...requestCode = " + requestCode + " resultCode = " + resultCode);
     
        if (requestCode == 909 || requestCode == 906) {
                screenStateMinusOne();
                if (requestCode == 909) {
	                 boolean isStoreIdModified = false;
	                 if (resultCode == Activity.RESULT_OK && data != null) {
	    	            isStoreIdModified = data.getBooleanExtra("AdvancedPrefs", false);
	    	         }
	                 
	                 if (isStoreIdModified) {
	                     if (!mIsConnectedToMobileServer) {
	                         setItemEntryState(1);
	                         connectToMobileServer(false, false);
	                     }
	                     else if (resultCode == Activity.RESULT_OK) {
	                    	 displayErrorAndEndApp("You must restart app. to use the changes you made to the advanced settings.");
	                     } 
	                 }
                }
        } else if (requestCode == 901) {
            //a menu item was picked
            screenStateMinusOne();
            if (resultCode != RESULT_OK) {
   	            return;
   	        } 
            final String mWhichMenuItemPicked = data.getStringExtra("MenuEntryPicked");
            Log.i("MainActivity", "Menu entry picked = " + mWhichMenuItemPicked);
            if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_signoff")))) {
                sendSignoffToMobileServer();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_add_customer")))) {
                sendAddCustomerToMobileServer();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_apply_all_coupons")))) {
                sendApplyCouponsMobileServer();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_cancel_txn")))) {
                cancelTransaction(false);
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_settings")))) {
                displaySettingsScreen();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_error_report")))) {
                captureErrorReport();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_about")))) {
                displayAboutScreen();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_help")))) {
                final Intent intent = new Intent(this, HelpActivity.class);
                displayHelpScreen(intent);
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_instructional_video")))) {
                try {
                	WebViewActivity.start(this, mAppProperties.getHelpVideoURL());
                } catch (Throwable mErr) {
                	displayOkDialogThenDismiss(getString(GlobalState.getResId(getApplication(), "string", "mob_sh_url_invalid")) + mAppProperties.getHelpVideoURL());
                }
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_price_check")))) {
            	onPriceCheck();
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_alerts")))) {
    			invokeAlertsActivity(null, true);
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_remove_item")))) {
                if(screenState == SCREEN_STATE_RECEIPT) {
                	screenState = SCREEN_STATE_RECEIPT;
                	onBackPressed();
                }
                setItemEntryState(4);
    	        showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_start_remove")));
                sendButtonPressToMobileServer("3");
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_wifi_printer_info")))) {
            	// call sendButtonPressToMobileServer with "20"
            	if(SCREEN_STATE_NORMAL !=  screenState) {
            		onBackPressed();
            	}
            	screenState = MainActivity.SCREEN_STATE_WIFI_PRINTER_INFO;
                setItemEntryState(1);
    	        showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_processing")));
                sendButtonPressToMobileServer("20");
            } else if (mWhichMenuItemPicked.equalsIgnoreCase(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_menu_list_request_assistance")))) {
				new RequestAssistanceDialogFragment().show(getFragmentManager(), "RequestAssistanceDialog");
            } else {
                Log.e("MainActivity", "ERROR: Unknown menu list entry picked = " + mWhichMenuItemPicked);
            }
        } else if (requestCode == 903) {
        	//when coming back from the home alert screen, get the count and update the number
        	initializeTxnAlerts();
        	TextView txView = (TextView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_alerts_txn_unread"));
			if ( txView != null) {		
				if (numberOfUnreadTxnAlerts > 0) {
					txView.setText(String.valueOf(numberOfUnreadTxnAlerts));
				} else {
					txView.setVisibility(View.INVISIBLE);
				}
			}
        } else if (requestCode == 902) {	
			// back from the alerts of the current item, update its unread count
			final LinearLayout ll = (LinearLayout) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_Item")); 
			String barCode = (String)ll.getTag();
			
			if (barCode != null) {
				
				int nItemCnt = getNumberOfUnreadItemAlerts(barCode);
				TextView mAlertTextView = (TextView) findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_cur_item_alert_unread"));

				if (nItemCnt > 0) {
					mAlertTextView.setVisibility(View.VISIBLE);
					mAlertTextView.setText(String.valueOf(nItemCnt));
				} else {
					mAlertTextView.setVisibility(View.INVISIBLE);
				}
			}
			
			handleAlertItemBuy(resultCode, data);

        } else if (requestCode == 905) {
            handleAlertItemBuy(resultCode, data);
        } else if (requestCode == 908) {
			screenStateMinusOne();        	
        } else if (requestCode == 912) {
			// result of the HtmlActivity dialog
			screenStateMinusOne();
			int aDialog = 0;
			int aButton = 0;
			if (resultCode == Activity.RESULT_OK && data != null) {
				aDialog = data.getIntExtra("HTML_BUTTON_INFO", 0);
				aButton = data.getIntExtra("HTML_BUTTON_PRESSED", 0);
				Log.i("MainActivity", "REQ_CODE_HTML, aDialog=" + aDialog + " buttonPressed=" + aButton);
			}
			switch (aDialog) {
			case 11:
				okEqualsYesButtonPressed(null);
				break;
			case 2:
				if (aButton == 1) {
					yesNoDialogYesButtonPressed();
				} else {
					yesNoDialogNoButtonPressed();
				}
				break;
			case 16:
				break;
			default:
				Log.e("MainActivity", "ERROR: Unexpected result returned from HtmlActivity, aDialog=" + aDialog + " buttonPressed=" + aButton);
				break;
			}
        } else if (requestCode == 913) {
        	showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", "mob_sh_processing")));
			Log.d("MainActivity", "requestCode == Constants.REQ_CODE_CALLBACK");
			
			// callback message to the mobile server
			Message msg = Message.obtain(null, 122);
			sendToServer(msg);
		}
    }
}
