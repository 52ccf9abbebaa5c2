package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.device.MC40ScannerResultsCallback;
import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.ibm.retail.si.util.AEFBundle;
import com.ibm.retail.si.util.AEFException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.json.JSONObject;

public
class MainActivity extends Activity implements View.OnKeyListener,
		DecodeResultListener, MC40ScannerResultsCallback,
		LoaderManager.LoaderCallbacks<Cursor> {
	protected class MobileServerServiceConnection implements ServiceConnection {
		// the IPC Messenger
		public Messenger mobileServerMessenger;

		//boolean to be set on service connect.
		private boolean mServiceConnected = false;

		public MobileServerServiceConnection() {}

		public void onServiceConnected(ComponentName className, IBinder service) {
			String LOG_TAG = "MainActivity";
			mobileServerMessenger = new Messenger(service);
			try {
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mConnection.mobileServerMessenger.send(msg);
				// register for callbacks.
				Message msg2 = Message.obtain(null, 6);
				mConnection.mobileServerMessenger.send(msg2);
			} catch (Exception e) {
				Log.e(LOG_TAG, "ERROR - onServiceConnected ", e);
			}

			mServiceConnected = true;
			Log.i(LOG_TAG, "Service Connected to the MobileServerConnection!");
		}

		public void onServiceDisconnected(ComponentName className) {
			mobileServerMessenger = null;
			mServiceConnected = false;
		}
		
		String copyright()
		{
		    return "\n\nLICENSED MATERIALS - PROPERTY OF Northwind Retail Group Ltd. (NRG)\n" +
		           "COPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.  All Rights Reserved.\n" +
		           "US Government Users Restricted Rights - Use, duplication or\n" +
		           "disclosure restricted by GSA ADP Schedule Contract with NRG Ltd.\n\n";
		}
	}

	/**
	 * onClick listener for clicking on the Current Item. Invoked when clicking
	 * on the Current Item text area or it's related image area.
	 */
	private class CurrentItemClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			TextView xvoid = (TextView) findViewById(GlobalState
					.getResId(getApplicationContext(), "id", "mob_sh_main_item_exception_text"));
			if (isOnline()) {
				LinearLayout parentLayout = (LinearLayout) view
						.findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_main_Item"));
				currentListViewItem = (String) parentLayout.getTag();
				if (currentListViewItem != null) {
					myShowDialog(13);
				}
			} else {
				displayOkDialogThenDismiss(myGetString(GlobalState
						.getResId(getApplication(), "string", "mob_sh_item_offline_item_actions")));
			}
		}
		
		//-------------------------------------------------------------------------
		//  Copyright
		//-------------------------------------------------------------------------
		String copyright()
		{
		    return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.\n\n";
		}
	}

	/**
	 * onClick listener for clicking on the advertising image. Invoked when
	 * clicking on that image.
	 */
	private class AdvertisingClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			onAlertsButtonClick(view);
		}
		
		//-------------------------------------------------------------------------
		//  Copyright
		//-------------------------------------------------------------------------
		String copyright()
		{
		    return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.\n\n";
		}
	}

	/**
	 * onClick listener for item actions menu.
	 */
	private class ItemActionsMenuOnClickListener implements
			IconContextMenu.IconContextMenuOnClickListener {
		@Override
		public void onClick(int menuId) {
			if (!handleContextItemSelected(menuId)) {
				Log.e("MainActivity", "ERROR: onClick not handled...menuId = " + menuId);
			}
		}
		
		//-------------------------------------------------------------------------
		//  Copyright
		//-------------------------------------------------------------------------
		String copyright()
		{
		    return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.\n\n";
		}
	}

	public static class RequestAssistanceDialogFragment
			extends DialogFragment {
		public static final String TAG = "RequestAssistanceDialog";

		private MainActivity mMainActivity;
		private boolean		 mButtonClicked;
		private Dialog   	 mDialog;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mMainActivity = (MainActivity) activity;
		}
		
		@Override
		public void onResume() {
			super.onResume();
			
			final AlertDialog alertDialog = (AlertDialog) getDialog();
			try {
                @SuppressWarnings("deprecation")
                AEFBundle bundle = new AEFBundle("mobileserver", null);
                if (bundle.getConfigBoolean("request.assistance.demo.mode", false)) {
                	EditText editText;
                	editText = (EditText) alertDialog.findViewById(R.id.location);
                	editText.setText("Near the refrigerators");
                	editText = (EditText) alertDialog.findViewById(R.id.message);
                	editText.setText("Where can I find microwave ovens?");                	
                }
            } catch (AEFException aefe) {
                Log.e(TAG, "Can't read 'request.assistance.demo.mode' value from [*]mobileserver.properties", aefe);
            }
			
			Button saveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mButtonClicked) {
						mButtonClicked = true;
						alertDialog.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

						// Build the message text
						StringBuilder sb = new StringBuilder();
						Editable text = ((EditText) alertDialog.findViewById(R.id.message)).getText();
						if (text != null) {
							sb.append(text.toString().trim());
						}
						text = ((EditText) alertDialog.findViewById(R.id.location)).getText();
						if (text != null && !text.toString().trim().isEmpty()) {
							sb.append(" @");
							sb.append(text.toString());
						}
						String msg = sb.toString();

						// If we have a message to send, then send it
						if (!msg.isEmpty()) {
							// Send the message in the background
							new AsyncTask<String, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(String... args) {
									HttpURLConnection connection = null;
									try {
										JSONObject jsonObject = new JSONObject();
										jsonObject.put("msg", args[0]);    // From the first arg
										jsonObject.put("from", mMainActivity.mAppProperties.getDeviceId());
										jsonObject.put("id", mMainActivity.mAppProperties.getNextElevateMsgId());
										jsonObject.put("callDirection", false);
										jsonObject.put("importance", "low");
										jsonObject.put("type", "customer_help");
										Log.i(TAG, "Request Assistance: message=" + jsonObject.toString(2).replace("\\/", "/"));

										byte[] message = jsonObject.toString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8);
										String elvBase = mMainActivity.mAppProperties.getMeAddress();
										URL url = new URL("http://" + elvBase + ":8080/elevate_comm/post_notification");
										connection = (HttpURLConnection) url.openConnection();
										connection.setDoOutput(true);
										connection.setFixedLengthStreamingMode(message.length);
										connection.setRequestMethod("POST");
										connection.setRequestProperty("Content-Type", "application/json");
										connection.setConnectTimeout(10000);

										// Send the message
										connection.connect();
										OutputStream os = connection.getOutputStream();
										os.write(message);
										os.flush();
										Log.i(TAG, "Request Assistance: wrote message");

										// See if we're successful
										int code = connection.getResponseCode();
										String msg = connection.getResponseMessage();
										InputStream is = (code == 200) ? connection.getInputStream() : connection.getErrorStream();
										BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
										StringBuilder body = new StringBuilder();
										char[] buf = new char[1024];
										for (int len; (len = br.read(buf, 0, buf.length)) != -1; ) {
											body.append(buf, 0, len);
										}
										Log.i(TAG, "Request Assistance response: code=" + code + ", message=" + msg + ", body=" + body.toString());
										return (code != 200) ? false : true;			// Successful
									}
									catch (Exception e) {
										Log.e(TAG, "Request Assistance: Send failed: " + e.getMessage());
										return false;
									}
									finally {
										if (connection != null) {
											connection.disconnect();
										}
									}
								}

								@Override
								protected void onPostExecute(Boolean result) {
									super.onPostExecute(result);
									dismiss();
									if (mMainActivity.mDialogBeingDisplayed == mDialog) {
										mMainActivity.mDialogBeingDisplayed = null;
									}
									if (result) {
										OkDialogFragment.newInstance(R.string.mob_sh_request_assistance_sent)
												.show(getFragmentManager(), OkDialogFragment.TAG);

									} else {
										OkDialogFragment.newInstance(R.string.mob_sh_request_assistance_not_sent)
												.show(getFragmentManager(), OkDialogFragment.TAG);
									}
								}
							}.execute(msg);
						} else {
							dismiss();
							if (mMainActivity.mDialogBeingDisplayed == mDialog) {
								mMainActivity.mDialogBeingDisplayed = null;
							}
						}
					}
				}
			});
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Inflate the layout to use as dialog or embedded fragment
			View layout = View.inflate(getActivity(), R.layout.mob_sh_request_assistance, null);
			final ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.progress_bar);

			// Define the dialog.
			setCancelable(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(layout)
				   .setPositiveButton(R.string.mob_sh_send_button_text, null)			// Don't want auto-dismiss
				   .setNegativeButton(getString(GlobalState.getResId(getActivity(), "string", "mob_sh_cancel_button_text")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (!mButtonClicked) {
									mButtonClicked = true;
									dialog.cancel();
									if (mMainActivity.mDialogBeingDisplayed == mDialog) {
										mMainActivity.mDialogBeingDisplayed = null;
									}
								}
							}
						});
			mDialog = mMainActivity.createNewDialog(builder);
			return mDialog;
		}
		
		//-------------------------------------------------------------------------
		//  Copyright
		//-------------------------------------------------------------------------
		String copyright()
		{
		    return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.\n\n";
		}
	}

	public static class OkDialogFragment
			extends DialogFragment {
		private static final String TAG = "OkDialogFragment";
		private static final String ARG_MESSAGE_RESID = "ARG_MESSAGE_RESID";
		private static final String ARG_MESSAGE = "ARG_MESSAGE";
		private MainActivity mMainActivity;
		private Dialog mDialog;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mMainActivity = (MainActivity) activity;
		}

		/**
		 * Return a new instance of the dialog pre-initialized with the message
		 *
		 * @param message The message to be displayed in the dialog
		 * @return Initialized instance of the fragment
		 */
		public static OkDialogFragment newInstance(String message) {
			OkDialogFragment fragment = new OkDialogFragment();

			Bundle args = new Bundle();
			args.putString(ARG_MESSAGE, message);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Return a new instance of the dialog pre-initialized with the resource id
		 * of a message.
		 *
		 * @param messageResId The resource id of the message to be displayed in
		 *						the dialog
		 * @return Initialized instance of the fragment
		 */
		public static OkDialogFragment newInstance(int messageResId) {
			OkDialogFragment fragment = new OkDialogFragment();

			Bundle args = new Bundle();
			args.putInt(ARG_MESSAGE_RESID, messageResId);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Get this fragment's arguments.
			Bundle args = getArguments();

			setCancelable(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Use a message resource id when passed to this fragment
			int messageResId = args.getInt(ARG_MESSAGE_RESID, 0);
			if (messageResId != 0) {
				builder.setMessage(messageResId);               // Message from res/values/strings.xml

				// Use passed-in message
			} else {
				String message = args.getString(ARG_MESSAGE);
				if (message != null) {
					builder.setMessage(message);
				}
			}

			builder.setPositiveButton(R.string.mob_sh_ok_button_text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (mMainActivity.mDialogBeingDisplayed == mDialog) {
								mMainActivity.mDialogBeingDisplayed = null;
							}
						}
					});

			mDialog = mMainActivity.createNewDialog(builder);
			return mDialog;
		}

		String copyright() {
			return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.\n\n";
		}
	}

	/**
	 * DialogBufferingHandler buffers Messages that include a dialog Id to show
	 * when the mainActivity Activity is paused. These messages are displayed
	 * when the mainActivity Activity is resumed.
	 */
	public class DialogBufferingHandler extends Handler {
		// this messageBuffer is used when we are paused
		final Vector<Message> messageBuffer = new Vector<Message>();

		// used to indicate that the Activity.onPause has been called
		private boolean mIsPaused;

		protected Activity mainActivity;

		public void resume() {
			mIsPaused = false;

			// only interested in saving the last dialog to show...
			Message msg = null;
			while (messageBuffer.size() > 0) {
				msg = messageBuffer.remove(0);
			}

			if (msg != null) {
				sendMessage(msg);
			}
		}

		public final void pause() {
			mIsPaused = true;
		}

		/**
		 * processMessage
		 * 
		 * @param msg
		 *            - the message
		 */
		protected final void processMessage(Message msg) {
			if (mainActivity != null) {
				int whichDialog = msg.arg1;
				boolean dismissFirst = msg.arg2 == 1;
				Bundle args = (Bundle) msg.obj;

				if (dismissFirst) {
					removeDialog(whichDialog);
				}
				if (args == null) {
					showDialog(whichDialog);
				} else {
					showDialog(whichDialog, args);
				}
			}
		}

		@Override
		public final void handleMessage(Message msg) {
			if (mIsPaused) {
				Log.d("MainActivity", "DialogBufferingHandler: buffering dialog");
				Message msgWrapper = new Message();
				msgWrapper.copyFrom(msg);
				messageBuffer.add(msgWrapper);
			} else {
				Log.d("MainActivity", "DialogBufferingHandler: showing dialog");
				processMessage(msg);
			}
		}

		protected void setActivity(Activity activity) {
			this.mainActivity = activity;
		}
	}

	/**
	 * ItemAlertData class contains alert information for an item.
	 */
	static class ItemAlertData {
		/** Does the item have received alerts? */
		boolean mHasAlerts;

		/** Alert database id for the item */
		int mDatabaseId;

		int mNumUnreadAlerts;

		public ItemAlertData(boolean hasAlerts, int databaseId,
				int numUnreadAlerts) {
			this.mHasAlerts = hasAlerts;
			this.mDatabaseId = databaseId;
			this.mNumUnreadAlerts = numUnreadAlerts;
		}
		
		//-------------------------------------------------------------------------
		//  Copyright
		//-------------------------------------------------------------------------
		static String copyright()
		{
		    return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.\n\n";
		}
	}

	/**
	 * ItemIdAndSequence class contains itemId and sequence number to associate
	 * with each item in the items list.
	 */
	static class ItemIdAndSequence {
		String mItemId;
		int mItemSequence;
		String mItemDescription;
		String mItemQuantity;
		boolean mQtyChgAllowed;

		public ItemIdAndSequence(String itemId, int sequence,
				String itemDescription, String itemQuantity, boolean isQtyChgAllowed) {
			this.mItemId = itemId;
			this.mItemSequence = sequence;
			this.mItemDescription = itemDescription;
			this.mItemQuantity = itemQuantity;
			this.mQtyChgAllowed = isQtyChgAllowed;
		}
		
		//-------------------------------------------------------------------------
		//  Copyright
		//-------------------------------------------------------------------------
		static String copyright()
		{
		    return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.\n\n";
		}
	}

	protected void displayItemExceptionFields(String message) {
		TextView Price = (TextView) findViewById(GlobalState.getResId(
				getApplication(), "id", "mob_sh_main_itemPrice"));
		Price.setText("");
		findViewById(GlobalState.getResId(getApplication(), "id",
				"mob_sh_main_ItemAlertButton")).setVisibility(View.INVISIBLE);
		findViewById(
				GlobalState.getResId(getApplication(), "id",
						"mob_sh_main_ItemImage")).setVisibility(View.VISIBLE);
		TextView savings = (TextView) findViewById(GlobalState.getResId(
				getApplication(), "id", "mob_sh_main_ItemSavingsValue"));
		savings.setText("");
		savings.setVisibility(View.VISIBLE);

		TextView exception = (TextView) findViewById(GlobalState.getResId(
				getApplicationContext(), "id", "mob_sh_main_item_exception_text"));
		exception.setText(message);
		if (message.equals(mAppProperties.getDisconnectItemInfo())) {
			exception.setSingleLine(false);
		}
		TextView xvoid = (TextView) findViewById(GlobalState.getResId(
				getApplicationContext(), "id", "mob_sh_main_item_void_text"));
		if (xvoid.getVisibility() != View.VISIBLE) {
			exception.setVisibility(View.VISIBLE);
		} else {
			exception.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true if the app requires the permission named by 'permission' from
	 * the manifest, false otherwise.
	 */
	protected boolean usesPermission(String permission) {
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] requestedPermissions = pInfo.requestedPermissions;
			if (requestedPermissions != null) {
				for (String p : requestedPermissions) {
					if (p.equals(permission)) {
						return true;
					}
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MainActivity", "Can't determine if app uses permission " + permission + ": " + e.getMessage(), e);
		}
		return false;
	}

	protected MainActivity mainActivity = null;

	protected AppProperties mAppProperties;
	protected String currentListViewItem;
	protected Dialog mDialogBeingDisplayed;
	protected MobileServerServiceConnection mConnection;

	// A Messenger for the MobileServer to communicate with this session.
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	static String copyright() {
		return "\n\nLICENSED MATERIALS - PROPERTY OF Northwind Retail Group Ltd. (NRG)\n" +
		       "COPYRIGHT (C) 1996, 2012 Northwind Retail Group Ltd.  All Rights Reserved.\n" +
		       "US Government Users Restricted Rights - Use, duplication or\n" +
		       "disclosure restricted by GSA ADP Schedule Contract with NRG Ltd.\n\n";
	}
}
