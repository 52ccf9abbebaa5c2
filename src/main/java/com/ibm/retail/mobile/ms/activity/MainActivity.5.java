package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.device.MC40ScannerResultsCallback;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.ibm.retail.mobile.ms.widget.NumberPicker;
import com.velderen.amplify.emdk.EMDKDevice;
import java.util.StringTokenizer;

public class MainActivity extends Activity implements 
												View.OnKeyListener,
												DecodeResultListener,
												MC40ScannerResultsCallback,
												LoaderManager.LoaderCallbacks<Cursor> {
	
	protected boolean mIsConnectedToMobileServer;
	
	protected boolean mExiting = false;
	
	protected AppProperties mAppProperties;
	
	protected boolean mShowingSSSDialog = false;
	protected boolean mShowingQtyDialog = false;
	protected boolean mReconnectInProgress;
		
	protected HWScannerSingleton hwScanner;

	protected static int SCREEN_STATE_NORMAL=1;		
	protected static int SCREEN_STATE_PRICECHK = 6;
	
	protected int screenState;
	
	protected int numberOfUnreadTxnAlerts;
	
	protected MainActivity mainActivity;

	private IconContextMenu itemActionsMenu;
	
	
	/**
	 * Called by OS as it prepares each dialog to be displayed
	 * @see android.app.Activity#onCreateDialog(int, Bundle)
	 */		
	@SuppressWarnings("unused")
	public Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog.Builder builder;
		
		Dialog dialog = null;
		String state=null;
		String dialogTitle=null;
		String errorText=null;
		String firstXChars=null;
		int iNumberOfCharsToShow = 50;

		if(args!=null) {
			state = args.getString("STATE");
			errorText = args.getString("ERROR_TEXT"); //using same parm names so we can do this here and use in all dialogs 
			int iEnd = errorText.length();
			if(iEnd>iNumberOfCharsToShow) {
				iEnd = iNumberOfCharsToShow;
			}
			firstXChars = errorText.substring(0, iEnd); 
		}
	    switch (id) {
	    case 14:
			{
		        builder = new AlertDialog.Builder(this);
		        
		        Log.i("MainActivity", "onCreateDialog()-OK_HELP, " + firstXChars);
		        
		        final String ospState = state;
		        
	            builder.setMessage(errorText)
	            .setCancelable(false)
	            .setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
	            		"mob_sh_ok_button_text")), new DialogInterface.OnClickListener() 
	            {
	            	boolean buttonClickProcessed = false;
	                public void onClick(DialogInterface dialog, int id) {
	                	if(buttonClickProcessed == false){
	                		buttonClickProcessed=true;
		                	if ((ospState != null) 
		                		    			&& 
		                		  ((ospState.equals("6"))	|| 
		                			(ospState.equals("3")))) {
		                		MainActivity.this.myRemoveDialog(14);
		                	} 
	                	}
	                	
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }
	            })
	            .setNegativeButton(myGetString(GlobalState.getResId(getApplication(), "string", 
		            		"mob_sh_help_button_text")), new DialogInterface.OnClickListener() {
	            	
	                public void onClick(DialogInterface dialog, int id) {
	                	Intent i = new Intent(mainActivity, HelpActivity.class);
	                	if (ospState != null  && 
	                			(ospState.equalsIgnoreCase(
	                					"3"))) {
	                		i.putExtra("HELP_PAGE", "offline.html");
	                	} else {
	                		i.putExtra("HELP_PAGE", "qrwifi.html");
	                	}	                	
	                	displayHelpScreen(i);
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }
	            });
	            dialog = createNewDialog(builder);
	            if (state != null  && 
            			(state.equalsIgnoreCase(
            					"3"))) {
					dialog.setTitle(mAppProperties.getDisconnectDialogTitle());
            	}
			}
			break;
	    case 3:
			{
		        mShowingSSSDialog = true; 

		        builder = new AlertDialog.Builder(this);
		        
		        Log.i("MainActivity", "onCreateDialog()-SSS_DIALOG, " + firstXChars);
		        
	            builder.setMessage(errorText)
		        		.setCancelable(false)
		        		.setNeutralButton(myGetString(GlobalState.getResId(getApplication(), "string", 
		        				"mob_sh_cancel_button_text")), new DialogInterface.OnClickListener() {
		        	boolean buttonClickProcessed = false;
		            public void onClick(DialogInterface dialog, int id) {
		            	if(buttonClickProcessed == false){
		            		buttonClickProcessed=true;
		            		//user wants to cancel the wait
							sendCancelToMobileServer();
		            	}
		            	
		            }
					
					String copyright() {
						return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
					}
		        });
			dialog = createNewDialog(builder);
			}
			break;
	    case 4:
			{
				mShowingQtyDialog = true;
		        builder = new AlertDialog.Builder(this);
		        String quantity = null;
		        String msgText=null;
		        String titleText=null;
		        
		        Log.i("MainActivity", "onCreateDialog()-QTY_DIALOG, " + firstXChars);
		        
		        if (errorText != null) {
		        	StringTokenizer layoutSt = new StringTokenizer(errorText, "\n\n");
		        	int counter = 0;
		        	while (layoutSt.hasMoreElements()) {
		        		if (counter == 0) {
		        			titleText = (String)layoutSt.nextElement();
		        		} else if (counter == 1) {
		        			msgText = (String)layoutSt.nextElement();
		        		} else {
		        			Log.e("MainActivity", "ERROR - Too many tokens in qty dialog, >" + errorText + "<");
		        			titleText = null;
		        			msgText = errorText;
		        			break;
		        		}
		        		counter++;
		        	}
		        }
		        
		        if (msgText == null) {
		        	titleText = null;
		        	msgText = errorText;
		        }
		        
		        String itemCode=null;
		        String itemSeq=null;
		        String minQty=null;
		        String maxQty=null;
		        if (args != null) {
		        	quantity = args.getString("QUANTITY");
		        	itemCode = args.getString("ITEMCODE");
		        	itemSeq = args.getString("ITEMSEQ");
		        	minQty = args.getString("MINQTY");
		        	maxQty = args.getString("MAXQTY");
		        }
		        
		        if (titleText != null) {
		        	builder.setTitle(titleText);
		        }
				
		        
	            builder.setMessage(msgText);  
	            final NumberPicker numPicker = new NumberPicker(this, null, 0);
	            if (!isValueNull(minQty) && !isValueNull(maxQty)) {
		        	try {
		        		numPicker.setRange(Integer.parseInt(minQty), Integer.parseInt(maxQty));
		        	} catch (Throwable e) {
		        		Log.e("MainActivity", "Invalid min/max minQty=" + minQty + " maxQty=" + maxQty, e);
		        	}
		        }
	            if (!isValueNull(quantity)) {	
		        	try {
		        		numPicker.setCurrent(Integer.parseInt(quantity));	        		
		        	} catch (Throwable e) {
		        		Log.e("MainActivity", "Invalid quantity=" + quantity, e);
		        	}		        	
	            }
	            
	            final String final_itemCode = itemCode;
	            final String final_itemSeq  = itemSeq;
	            final String final_quantity = quantity;
	            
	            builder.setView(numPicker);
	            builder.setCancelable(false)
	            .setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
	            		"mob_sh_ok_button_text")), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	//When we are here, the user has made a valid selection in the qty dialog
	                	//so we can prepare to send the response back to the server
	                	
	                	if (mReconnectInProgress) {
		                	showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", 
		    	            		"mob_sh_comms_reestablished")));
	                	} else {
		                	showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", 
		    	            		"mob_sh_quantity_status")));
	                	}

	                	Bundle bundle;
		                Message msg;
		        		bundle = new Bundle();
		        		msg = Message.obtain(null, 11);
		        		bundle.putString("USER_DATA", "QUANTITY=" + ((TextView)((AlertDialog)dialog).
		        				findViewById(GlobalState.getResId(getApplication(), "id", 
		            		"mob_sh_number_picker_input"))).getText());
		        		if (final_itemCode != null) {
		        			bundle.putString("ITEMCODE", final_itemCode);
		        			bundle.putString("ITEMSEQ", final_itemSeq);
		        		}			         		
		                msg.setData(bundle);
		                sendToServer(msg);
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }
	            })
	            .setNegativeButton(myGetString(GlobalState.getResId(getApplication(), "string", 
	            		"mob_sh_cancel_button_text")), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	//user wants to stop input qty
	                	
	                	if (final_quantity != null) {
	                		myRemoveDialog(4);
	                	} else {
	                		sendCancelToMobileServer();
	                	}
	                	
	                	if (mReconnectInProgress) {
		                	showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", 
		    	            		"mob_sh_comms_reestablished")));
	                	}
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }      
	            });
		    dialog = createNewDialog(builder);
		    }
			break;
	    case 5:
			{
			final String ospState = state;
		    
		    builder = new AlertDialog.Builder(this);
		    
		    Log.i("MainActivity", "onCreateDialog()-OK, " + firstXChars);
		    
            builder.setMessage(errorText).setCancelable(false)
	            .setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
	            		"mob_sh_ok_button_text")), new DialogInterface.OnClickListener() {
	            	boolean buttonClickProcessed = false;
	                public void onClick(DialogInterface dialog, int id) {
	                	if(buttonClickProcessed == false){
	                		buttonClickProcessed=true;
		                	if(ospState!=null&&(ospState.equals("7") 
		                			|| ospState.equals("10"))) {
		                		myRemoveDialog(5);
								if (ospState.equals("10") && !mIsConnectedToMobileServer) {
									Log.i("MainActivity", "Notifying user of disconnect as a result of a STATE_INVALID_MESSAGE_RECEIVED");
									notifyUserOfDisconnect(null, false);
									//reconnect option in case user wants it
									mReconnectInProgress = false;
								}
		                	} else {
				            	Bundle bundle;
				                Message msg;
		                		showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", 
				            		"mob_sh_processing_ok_status")));
				        		bundle = new Bundle();
				        		msg = Message.obtain(null, 11);
				        		bundle.putString("USER_DATA", myGetString(GlobalState.getResId(getApplication(), "string", 
						            		"mob_sh_ok_button_text")));
				                msg.setData(bundle);
				                sendToServer(msg);
					            
		                	}	            	
	                	}
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }
	            });
		    dialog = createNewDialog(builder);
		}
		    break;
	    case 11:
	    	{
	    		if (screenState == SCREEN_STATE_PRICECHK) {
	    			screenState = SCREEN_STATE_NORMAL;
	    		}
	    		
			    builder = new AlertDialog.Builder(this);
			    
			    Log.i("MainActivity", "onCreateDialog()-OK_EQUALS_YES, " + firstXChars);
			    
			    final String final_state = state;
			    

	    		
			    builder.setMessage(errorText).setCancelable(false)
			    .setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
			            		"mob_sh_ok_button_text")), new DialogInterface.OnClickListener() {
			                boolean buttonClickProcessed = false;
				                public void onClick(DialogInterface dialog, int id) {
				                if(buttonClickProcessed == false){
				                   		buttonClickProcessed=true;
				                   		okEqualsYesButtonPressed(final_state);	                		
				                	}
				                }
				                String copyright() {
				                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
				                }
			            });
			    dialog = createNewDialog(builder);    		
	    	}
	    	break;
	    case 2:
	    	{
	    		Log.i("MainActivity", "onCreateDialog()-USER_MESSAGE_DIALOG_YES_NO");
	    		if (screenState == SCREEN_STATE_PRICECHK) {
	    			screenState = SCREEN_STATE_NORMAL;
	    		}
	    		
			    builder = new AlertDialog.Builder(this);
			    
			    Log.i("MainActivity", "onCreateDialog()-YES_NO, " + firstXChars);
			    
			    final String final_state2 = state;
			    
	            builder.setMessage(errorText)
	                   .setCancelable(false)
	                   .setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
	   			            		"mob_sh_yes_button_text")), new DialogInterface.OnClickListener() 
	                   {
	                    	boolean buttonClickProcessed = false;
	                    	public void onClick(DialogInterface dialog, int id) 
	                    	{
	                    		if(buttonClickProcessed == false)
	                    		{
	                    			buttonClickProcessed=true;
	                    			if ("11".equals(final_state2)) {
	                    				if (mReconnectInProgress) {
	                    					myRemoveDialog(2);
	                    				} else {
	                    					sendVoidTxnToMobileServer(true);
	                    				}
	                    			} else {
	                    				yesNoDialogYesButtonPressed();
	                    			}
	                    		}                		
	                    	}
	                    	String copyright() {
	                    		return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                    	}
	                    })
	                    .setNegativeButton(myGetString(GlobalState.getResId(getApplication(), "string", 
	   			            		"mob_sh_no_button_text")), new DialogInterface.OnClickListener() 
	                    {
	                        public void onClick(DialogInterface dialog, int id) 
	                        {	 
	                        if ("11".equals(final_state2)) {
	                        	myRemoveDialog(2);
                			} else {
                				yesNoDialogNoButtonPressed();
                			}
	                        }
	                        String copyright() {
	                        	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                        }      
	                    });
			    
			    dialog = createNewDialog(builder);    		
	    	}
	    	break;

	    case 6:
			{
		        builder = new AlertDialog.Builder(this);
		        
		        final String ospState = state;
		        
                final LayoutInflater factory = LayoutInflater.from(this);
                LinearLayout layout = (LinearLayout) factory.inflate
		          (GlobalState.getResId(getApplication(), "layout",
	            	"mob_sh_checkbox"), null);
                final CheckBox checkBox = (CheckBox)layout.findViewById(GlobalState.getResId(getApplication(), "id", "auto_connect"));
                if (state.equalsIgnoreCase("13")) {
		            builder.setView(layout);                 
                }	
		        Log.i("MainActivity", "onCreateDialog()-OK_CANCEL, " + firstXChars);
		        
	            builder.setMessage(errorText)
		            	.setCancelable(false)
		        		.setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
		        				"mob_sh_ok_button_text")), new DialogInterface.OnClickListener() {
		        	boolean buttonClickProcessed = false;
		            public void onClick(DialogInterface dialog, int id) {	            	
		            	if(buttonClickProcessed == false){
		            		buttonClickProcessed=true;
		            		//Remember the auto-connect choice
		            		if (checkBox.isChecked()) {
		            			mAppProperties.setAutoConnectWiFi(true);
		            		}
		            		if (ospState.equalsIgnoreCase("1")) {
		            			Log.i("MainActivity", "User wants Wifi enabled.");
		            			connectToMobileServer(true, false);
		            		} else if (ospState.equalsIgnoreCase("8")) {
		            			Log.i("MainActivity", "User wants static IP disabled.");
		            			connectToMobileServer(false, true);
		            		} else if (ospState.equalsIgnoreCase("3")) {
		            			connectToMobileServer(false, false);
		            		} else if (ospState.equalsIgnoreCase("13") ) {
		            			Log.i("MainActivity", "Customer is in a store location and is ready to use the app");
		            			connectToMobileServer(false, false);
		            		} else {
		            			Log.e("MainActivity", "Unexpected else() in USER_MESSAGE_DIALOG_OR_CANCEL, state = " + ospState);
		            		}	                		           		

		            	}		            	
		            }
					
					String copyright() {
						return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
					}
		        })
		        .setNegativeButton(myGetString(GlobalState.getResId(getApplication(), "string", 
			            		"mob_sh_cancel_button_text")), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	//user wants to cancel either WIFI establish or static IP take effect
		            	if (checkBox.isChecked()) {
	            			mAppProperties.setAutoConnectWiFi(true);
	            		}
		            	exitApplication();	
		            }
		            String copyright() {
		            	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
		            }      
		        });
		    dialog = createNewDialog(builder);
			}
			break;

	    case 7:
			{
		        builder = new AlertDialog.Builder(this);
		        
		        Log.i("MainActivity", "onCreateDialog()-CANCEL, " + firstXChars);
		        
		        final String ospState = state;
		        
	            builder.setMessage(errorText)
	            		.setCancelable(false)
		        		.setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
		        				"mob_sh_cancel_button_text")), new DialogInterface.OnClickListener() {
		        	boolean buttonClickProcessed = false;
		            public void onClick(DialogInterface dialog, int id) {
		            	if(buttonClickProcessed == false){
		            		buttonClickProcessed=true;
		                	Bundle bundle;
		                	Message msg;
		                	
		                	showProgressDialog(myGetString(GlobalState.getResId(getApplication(), "string", 
		            				"mob_sh_canceling_status")));
			        		bundle = new Bundle();
			        		
			        		if (ospState != null && ospState.equalsIgnoreCase("4")) {
			        			Log.i("MainActivity", "Session unavailable error.");
			        			msg = Message.obtain(null, 110);
			        			
			        		} else {
			        			msg = Message.obtain(null, 11);
			        		}
			        		bundle.putString("USER_DATA", "10");
			                msg.setData(bundle);
			                sendToServer(msg);
		            	}
		            }
					
					String copyright() {
						return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
					}
		        });
		    dialog = createNewDialog(builder);
			}
			break;

	    case 9:
			{
    			final String ospStateFIER = state;
				if(mAppProperties.isShowScanQRButton()){
					if(ospStateFIER!=null&&ospStateFIER.equalsIgnoreCase("3")){
			    		dialogTitle = myGetString(GlobalState.getResId(getApplication(), "string", 
			    				"mob_sh_menu_list_settings"));
					} else {
						dialogTitle = myGetString(GlobalState.getResId(getApplication(), "string", 
		            			"mob_sh_scan_qr_code_button_text"));
					}
				}
				else{
		            	if(mAppProperties.isAssociateRole() ||
		            			(!mAppProperties.isAssociateRole() &&
		            					mAppProperties.isInitialConnection())) {
				    		dialogTitle = myGetString(GlobalState.getResId(getApplication(), "string", 
				    				"mob_sh_menu_list_settings"));
				    	}
			    	
				}
				
			    builder = new AlertDialog.Builder(this);
			    
			    Log.i("MainActivity", "onCreateDialog()-FATAL_INIT_ERROR, " + firstXChars);
			    
	            builder.setMessage(errorText);
	            builder.setCancelable(true);
	            
		        builder.setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
		        		"mob_sh_exit_button_text")), new DialogInterface.OnClickListener() {
	            	
	                public void onClick(DialogInterface dialog, int id) {
	                	exitApplication();
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }
	            });
		        
		        builder.setNeutralButton(myGetString(GlobalState.getResId(getApplication(), "string", 
		        		"mob_sh_retry_button_text")), new DialogInterface.OnClickListener() {
	            	
	                public void onClick(DialogInterface dialog, int id) {
	                	connectToMobileServer(false, false);
	                }
	                String copyright() {
	                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	                }
	            });		        
		        if(dialogTitle != null){
			        final String ospState3 = state;
			        builder.setNegativeButton(dialogTitle, new DialogInterface.OnClickListener() {
		            	
		                public void onClick(DialogInterface dialog, int id) {
		                	if(mAppProperties.isAssociateRole()
		                			|| (ospState3 != null && ospState3.equalsIgnoreCase("3"))) {
		                		displaySettingsScreen();
		                	}
		                	else{
		                		prepareForQrBarcodeWifiInfoScan(myGetString(GlobalState.getResId(getApplication(), "string", 
		                				"mob_sh_scan_security_barcode")));
		                	}
		                }
		                String copyright() {
		                	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
		                }
		            });
		        }
		        
		        dialog = createNewDialog(builder);
			}
            break;	
	    case 8:
			{
		    //Disable the alerts and menu buttons; only the Exit button is offered
		    setAlertsButtonEnabled(false);
		    setMenuButtonEnabled(false);
	    	numberOfUnreadTxnAlerts = 0;
	    	
			// make sure hardware scanner button deactivated
			if (hwScanner != null) {
				hwScanner.deactivate(true);
			}
			    
			    builder = new AlertDialog.Builder(this);
			    
			    Log.i("MainActivity", "onCreateDialog()-SESSION_ENDED, " + firstXChars);
			    
	                builder.setMessage(errorText)
	                .setCancelable(false)
			        		.setPositiveButton(myGetString(GlobalState.getResId(getApplication(), "string", 
			        				"mob_sh_exit_button_text")), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	mExiting = true;
			            	exitApplication();
			            }
			            
			            String copyright() {
			            	return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
			            }
			        });
			    
			    dialog = createNewDialog(builder); 
			    View totalsView = findViewById(R.id.mob_sh_totalsArea); 
			    if(totalsView != null)
			    {
			    	totalsView.setVisibility(View.INVISIBLE);
			    }
			}
			    break;
	    case 13:
	    	{
				Log.i("MainActivity", "onCreateDialog()-USER_MESSAGE_ITEM_ACTIONS_LIST");
				return itemActionsMenu.createMenu(myGetString(GlobalState.getResId(getApplication(), "string", 
			            		"mob_sh_item_context_menu_title")));
	    	}
	    default:
	    	break;
	    }
		
		if (dialog != null) {
			if (mAppProperties.isRunningOnMC40()) {
				final Dialog myDialog = dialog;
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					public void onShow(DialogInterface dialog) {
		            	if (EMDKDevice.isEnabled()) {
		            		// make sure hardware scanner button disabled while dialog is up
							setMC40HwScannerButton(false, 0);
							
							myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									// make sure hardware scanner button enabled when dialog disappears
									setMC40HwScannerButton(true, 0);
								}
							});
		            	}
					}
				});
			}
		}

		return dialog;
	}

	}
