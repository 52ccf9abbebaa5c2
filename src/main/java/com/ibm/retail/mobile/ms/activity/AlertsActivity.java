package com.ibm.retail.mobile.ms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ibm.retail.mobile.device.msg.NotificationPayload;
import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.ibm.retail.mobile.ms.service.ServerConnectionService;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.velderen.amplify.android.activity.WebViewActivity;
import com.velderen.amplify.android.util.Util;

//--------------------------------------------------------------------------
// Source file:        AlertsActivity.java
// 
// Description:        Activity that implements alerts behavior
//                     1. Display alerts
//                     2. Send alert specifics back to server when alert touched
//--------------------------------------------------------------------------

public class AlertsActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    //------------------------------------------------
    // CLASS CONSTANTS
    //------------------------------------------------
    // Tag for logging
    private static final String TAG = "AlertsActivity";

    // Keys for bundle used to pass arguments to Cursor Loader 
    private static final String KEY_URI = "URI";
    private static final String KEY_PROJECTION = "PROJECTION";
    private static final String KEY_SELECTION = "SELECTION";
    private static final String KEY_SELECTION_ARGS = "SELECTION_ARGS";
    private static final String KEY_SORT_ORDER = "SORT_ORDER";

    // Loader id for input Cursor Loader 
    private static final int CURSOR_LOADER_ID = 0;

    // ------------------------------------------------
    // Class Constants - details dialog
    // ------------------------------------------------
    public static final String[] ALERTS_PROJECTION = {
        "groupn", 
        "number",
        "category",
        "image",
        "title",
        "details",
        "read",
        "dtype",
        "rowid",
        "atype"
    };

    /**
     * Used only for item alerts. It has no groupn column, and read comes from the mapping table,
     * so each item keeps its own read state.
     */
    public static final String[] ALERTS_MAPPING_JOIN_PROJECTION = {
        "alerts.category",
        "alerts.image",
        "alerts.title",
        "alerts.details",
        "alerts.number",
        "itoamap.read",
        "alerts.dtype",
        "alerts.atype",
        "alerts.rowid"
    };

    // Screen states
    protected static int SCREEN_STATE_NORMAL = 1;
    protected static int SCREEN_STATE_DETAIL = 2;
    /**
     * Static, so every instance of this activity, including one started for an alert group, reads
     * and writes the same screen state.
     */
    protected static int mScreenState = SCREEN_STATE_NORMAL;


    //------------------------------------------------
    // INSTANCE DATA MEMBERS
    //------------------------------------------------

    // Handler for performing UI operations
    protected Handler mHandler;

    protected Activity mThisActivity;

    // Alert category code from the starting intent, as string and as number (defaults to 2).
    protected String mAlertCategoryString;
    protected int mAlertCategoryInt;

    protected String mAlertGroupName;

    protected String mItemIdWithAlert;
    protected String mItemCode;
    protected int mItemSequenceNum;

    protected DBColumnDefs dbColumnDefs = null;

    //----------------------------------------------------
    // Instance Fields for Mobile Server Service Interface
    //----------------------------------------------------
    protected Intent mServiceIntent;
    // Holds a reference to connection/disconnection to the Mobile Server remote Service.
    protected MobileServerServiceConnection mConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        GlobalState.setLocale("AlertsActivity", this.getBaseContext());

		try
		{
			// If this fails, dbColumnDefs stays null, and the later dereferences of it throw.
			dbColumnDefs = DBColumnDefs.getInstance(getBaseContext());
		}
		catch(Throwable thr)
		{
			Log.e(TAG, "Unable to get DBColumnDefs", thr);
		}

		mThisActivity = this;
		Util.setContentView(this, R.layout.mob_sh_alerts);

		mHandler = new Handler();
		mConnection = new MobileServerServiceConnection();
		mAlertCategoryString = null;
		mAlertCategoryInt = NotificationPayload.NOTIFICATION_CATEGORY_TYPE_ITEM_BASED_VALUE;
		String[] projection;

		// Data URI, projection, and where clause to be passed in argument bundle to 
		// loader to get data for the alerts list
		Uri uri;
		String[] selectionArgs;
		// Input parameter to query to identify the alerts we want 
		String selection;
		String orderBy;

		// If possible, get info on the alerts we're supposed to display
		Bundle extras = this.getIntent().getExtras();
		// Without extras, every key stays null and the category query below is used.
		if (extras != null)
		{
			mItemIdWithAlert = extras.getString("DB_ID");
			mAlertCategoryString = extras.getString("CATEGORY");
			if (mAlertCategoryString != null)
			{
				// Throws NumberFormatException if CATEGORY is not a decimal integer. Without
				// CATEGORY the item-based default stays.
				mAlertCategoryInt = Integer.valueOf(mAlertCategoryString);
			}
			mAlertGroupName = extras.getString("ALERT_GROUP");
		}

		// Determine what query we need to run to get info on alerts to display.
		if (mAlertGroupName != null)
		{
			// Alerts for specific group selected
			uri = dbColumnDefs.getAlertsTable().CONTENT_URI;
			projection = ALERTS_PROJECTION;
			selection = "groupn=?";
			selectionArgs = new String[] {mAlertGroupName};
			orderBy = "rowid DESC";
		} 
		else if (mItemIdWithAlert == null)
		{
			// No item supplied; get alerts for the category
			uri = dbColumnDefs.getAlertsTable().UNION_URI;
			projection = ALERTS_PROJECTION;
			selection = "category=?";
			selectionArgs = new String[] {mAlertCategoryString};
			orderBy = "rowid DESC";
		} 
		else
		{
			// Item ID with alerts was supplied
			uri = dbColumnDefs.getItemAlertsMappingTable().JOIN_URI;
			initializeItemAlerts();
			projection = ALERTS_MAPPING_JOIN_PROJECTION;
			selection = "alerts.category=? AND itoamap.responseItemCode=? AND itoamap.itemSequence=?";
			// Item alerts are always queried with the item-based category, whatever category came
			// in the intent.
			selectionArgs = new String[] {String.valueOf(NotificationPayload.NOTIFICATION_CATEGORY_TYPE_ITEM_BASED_VALUE), mItemCode, String.valueOf(mItemSequenceNum)};
			orderBy = "itoamap.rowid DESC";
		} // end if else else

		// Establish connectivity to mobile server
		mServiceIntent = new Intent(this, ServerConnectionService.class);
		// BIND_AUTO_CREATE starts the service if needed. The messenger arrives later in
		// onServiceConnected, and anything sent before then is dropped by sendToServer.
		bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		Log.i(TAG, TAG + " service bound");

		// Create list adapter, using layouts for items in list
		final String[] from = new String[] {"image", "title"};
		// Order must match from; image goes to the icon view and title to the title view, although
		// setDataInView sets both itself.
		final int[] to = new int[] {GlobalState.getResId(this.getApplication(), "id", "mob_sh_alert_icon"), GlobalState.getResId(this.getApplication(), "id", "mob_sh_alert_Title")};

		AlertListCursorAdapter adapter = new AlertListCursorAdapter(this, 
				GlobalState.getResId(this.getApplication(), "layout", "mob_sh_alerts_list_layout"), null, from, to);
		this.setListAdapter(adapter);

		// Start query to get data for the alerts that we need to display
		Bundle loaderInfo = new Bundle();
		// The keys must match those read in onCreateLoader.
		loaderInfo.putParcelable(KEY_URI, uri);
		loaderInfo.putStringArray(KEY_PROJECTION, projection);
		loaderInfo.putString(KEY_SELECTION, selection);
		loaderInfo.putStringArray(KEY_SELECTION_ARGS, selectionArgs);
		loaderInfo.putString(KEY_SORT_ORDER, orderBy);
		// If a loader with this id already exists, for example after a configuration change, it is
		// reused and this bundle is ignored.
		this.getLoaderManager().initLoader(CURSOR_LOADER_ID, loaderInfo, this);

		// Start listening for item selections
		this.getListView().setOnItemClickListener(new ItemListOnClickListener());

		/*
		 * If preference to keep screen on is set, keep it on for this activity
		 */
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep.screen.on", false))
		{
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		Log.i(TAG, TAG + " onCreate() exit.");

	}

	//-----------------------------------------------------------------------
	// Methods for LoaderCallbacks
	//-----------------------------------------------------------------------

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> result = null;

		if (id == CURSOR_LOADER_ID)
		{
			// The loader runs the query in the background; the result arrives in onLoadFinished.
			result = new CursorLoader(this, (Uri)args.getParcelable(KEY_URI), args.getStringArray(KEY_PROJECTION), 
					args.getString(KEY_SELECTION),
					args.getStringArray(KEY_SELECTION_ARGS),
					args.getString(KEY_SORT_ORDER));
		}

		// Null for any id other than CURSOR_LOADER_ID.
		return result;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		CursorAdapter listAdapter = (CursorAdapter) this.getListAdapter();
		// changeCursor closes the previous cursor, so the adapter never holds two open results.
		listAdapter.changeCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		CursorAdapter listAdapter = (CursorAdapter) this.getListAdapter();
		// Drops the adapter's reference before the loader closes the cursor, so no row is bound
		// from a closed cursor.
		listAdapter.changeCursor(null);
	}

	//-----------------------------------------------------------------------
	// Navigation and lifecycle methods 
	//-----------------------------------------------------------------------


	@Override
	public void onBackPressed() {

		Log.i(TAG, "onBackPressed()");

		// In the detail state, Back returns to the list instead of leaving the activity.
		if (SCREEN_STATE_NORMAL == mScreenState)
		{
			super.onBackPressed();
		} 
		else if (SCREEN_STATE_NORMAL != mScreenState)
		{
			setScreenState(SCREEN_STATE_NORMAL, null);
		}
	}

	/**
	 * This method is the OnClickListener for the Back button.
	 * 
	 * @param view
	 */
	@SuppressWarnings("UnusedDeclaration")
    public void onBackButtonClick(@SuppressWarnings("UnusedParameters") View view) {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		SuperclassActivity.commonOnResume(this, TAG, true);
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
		SuperclassActivity.commonOnPause(this, TAG, this.isFinishing());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i(TAG, "Destroying " + TAG + '.');

		// Pairs with the bindService call in onCreate; every created instance binds exactly once.
		unbindService(mConnection);

		Log.i(TAG, TAG + " destroyed");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Pass an alert picked inside a group on to the original caller
		if (requestCode == 907 && resultCode == Activity.RESULT_OK) {
			Activity parent = this.getParent();
			if (null == parent) {
				this.setResult(resultCode, data);
			} else {
				parent.setResult(resultCode, data);
			}
			this.finish();
		}
	}

	//-----------------------------------------------------------------------
	// Other methods 
	//-----------------------------------------------------------------------

	protected void initializeItemAlerts() {
		MainActivity.ItemIdAndSequence info = MainActivity.getItemInfoByItemId(this.getBaseContext(), 
				this.getContentResolver(), mItemIdWithAlert);
		if (null != info) {
			// If the item is not found, mItemCode stays null and mItemSequenceNum stays 0. Rows
			// then take the non-item paths in setDataInView.
			mItemCode = info.mItemId;
			mItemSequenceNum = info.mItemSequence;
		}
	}

	/**
	 * Get number of unread alerts belonging to group with given name.
	 * 
	 * @param groupName
	 *            Name of group for which we're getting number of unread alerts
	 *            
	 * @return Number of unread alerts in specified group
	 */
	protected int getNumberOfUnreadAlertsInGroup(String groupName) {

		int result = 0;

		if (groupName != null)
		{
			Cursor c = null;
			ContentResolver contentResolver = null;

			try
			{
				// Need only a single column; select the unread alerts of the group.
				String[] projection = new String[] {"_id"};
				// "0" is the read value of an unread alert, matching the check for 1 in
				// setDataInView.
				String[] selectionArgs = new String[] {groupName, "0"};

				// Get the app's content resolver
				contentResolver = this.getContentResolver();

				c = contentResolver.query(
						dbColumnDefs.getAlertsTable().CONTENT_URI,   // Provider to query for alert data
						projection,                                  // Column names to return
						"groupn=? AND read=?", 
						selectionArgs,
						null);                                       // Default sort order


				// Returns 0 for a null group name or a failed query, which makes the group count
				// as read.
				result = c.getCount();

			}
			catch (Throwable thr)
			{
				Log.e(TAG, "getNumberOfUnreadAlertsInGroup() alerts", thr);     
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}
		}
		return result;
	}

	protected void setScreenState(int newScreenState, String details) {

		mScreenState = newScreenState;

		LinearLayout list = (LinearLayout) this.findViewById(GlobalState.getResId(this.getApplication(),"id","mob_sh_alerts_list_layout"));
		// INVISIBLE keeps the list's space in the layout while details are shown.
		if (newScreenState == SCREEN_STATE_NORMAL) 
		{
			list.setVisibility(View.VISIBLE);
		}
		else
		{
			list.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Sends the message to the server.
	 * 
	 * @param msg - Message to be sent to the server
	 */
	public void sendToServer(Message msg) {

		// Messages are dropped without notice while unbound or disconnected; callers get no
		// failure signal.
		if (mConnection.mobileServerMessenger != null && mConnection.mServiceConnected)
		{
			try
			{
				mConnection.mobileServerMessenger.send(msg);
			}
			catch (RemoteException e)
			{
				Log.e(TAG, "ERROR - Sending message to Mobile Server Messenger Service.", e);
			}
		}
	}


	/**
	 * Display a modal dialog using Fragments, posted to the UI handler.
	 * 
	 * @param id
	 *            Dialog's id (2 for yes/no, 5 for OK)
	 * @param args
	 *            Dialog arguments, including the details to display
	 */

	protected void myShowDialog(final int id, final Bundle args) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The post may run after the activity started finishing. Showing a fragment dialog
				// then would act on a finishing activity, so the dialog is skipped.
				if (!isFinishing()) {
					// Only ids 2 and 5 show a dialog; any other id is ignored.
					switch (id) {
					case 2: {
						YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(args);
						dialog.show(AlertsActivity.this.getFragmentManager(), "YesNoDialogFragment");
						break;
					}
					case 5: {
						OkDialogFragment dialog = OkDialogFragment.newInstance(args);
						dialog.show(AlertsActivity.this.getFragmentManager(), "OkDialogFragment");
						break;
					}
					default:
						break;
					} // end switch
				}
			} // end run
		});
	}

	/**
	 * Mobile Server Service Connection object used to bind the remote Mobile Server Service.
	 */
	protected class MobileServerServiceConnection implements ServiceConnection {

		public Messenger mobileServerMessenger;

		/**
		 * Boolean variable that tracks whether or not the App is connected to the remote Mobile Server service.
		 */
		private boolean mServiceConnected = false;

		/**
		 * This function handles a connection to the remote Mobile Server service App. It creates a
		 * new Messenger to pass to the remote server for us to communicate with.
		 * 
		 * @param className
		 *            The name of the class
		 * @param service
		 *            The service
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mobileServerMessenger = new Messenger(service);

			mServiceConnected = true;
			Log.i(TAG, "Service Connected to the MobileServerConnection!");
		}

		/**
		 * This function handles a disconnection to the remote Mobile Server service App. Set the
		 * Mobile Server Messenger variable to null, it no longer exists.
		 * 
		 * @param className
		 *            The name of the class
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mobileServerMessenger = null;
			mServiceConnected = false;
		}
	}

	//---------------------------------------------------------------------------
	// Inner/nested classes 
	//---------------------------------------------------------------------------

	/**
	 * Handles clicks and long clicks on entries of the alerts list.
	 */
	protected class ItemListOnClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		/**
		 * Opens an alert group, or answers the server for the clicked alert, marks it read and shows its details.
		 */
		@Override
		public void onItemClick(AdapterView<?> adapterView, View theView, int arg2, long arg3) {

			ImageView iconImageView = (ImageView)theView.findViewById(
					GlobalState.getResId(AlertsActivity.this.getApplication(), "id", "mob_sh_alert_icon"));

			AlertData alertData = (AlertData)iconImageView.getTag();

			// See if user is trying to go into a group of alerts
			if (alertData.mAlertType.equals("6") && 
					(alertData.mGroupName == null || !alertData.mGroupName.equals(mAlertGroupName)))
			{
				// Alerts for new group specified; go to this activity again with the group specified
				Intent i = new Intent(mThisActivity, AlertsActivity.class);
				i.putExtra("ALERT_GROUP", alertData.mGroupName);
				i.putExtra("CATEGORY", mAlertCategoryString);
				// The nested instance receives the same category, so replies to the server and the
				// fallback query keep the same category.
				AlertsActivity.this.startActivityForResult(i, 907);
			}
			else
			{
				// Reply to server depending on the alert category.  
				String serverResponse;
				// The USER_DATA reply value depends only on the category this screen was opened
				// with, not on the clicked row.
				if (mAlertCategoryInt == NotificationPayload.NOTIFICATION_CATEGORY_TYPE_TRANSACTION_VALUE)
				{
					serverResponse = "11";
				}
				else if (mAlertCategoryInt == NotificationPayload.NOTIFICATION_CATEGORY_TYPE_ADVERTISEMENT_VALUE)
				{
					serverResponse = "15";
				}
				else
				{
					serverResponse = "12";
				} // end if - assign server response
				Bundle data = new Bundle();
				Message outMsg = Message.obtain(null, 11);
				data.putString("USER_DATA", serverResponse);
				data.putString("ALERT_ID", alertData.mAlertMasterKey);
				outMsg.setData(data);
				sendToServer(outMsg);

				// Mark alert as "read" in database, either in the alerts table or in the item-to-alert mapping.
				ContentValues cv = new ContentValues();
				// Non-item alerts are marked read by rowid in the alerts table. Item alerts are
				// marked read in the mapping row for this item code, sequence and alert number.
				if (mItemIdWithAlert == null)
				{
					cv.put("read", Integer.valueOf(1));
					// Update the alert specified by rowid for the current alert 
					String[] selectionArgs = {String.valueOf(alertData.mRowId)};
					int numRows = AlertsActivity.this.getContentResolver().update(dbColumnDefs.getAlertsTable().CONTENT_URI,
							cv,
							"rowid=?",
							selectionArgs);
					// Zero or several updated rows is logged only; the list and the server reply
					// are not affected.
					if (numRows != 1)
					{
						Log.e(TAG, "ERROR: Unable to update alert row " + alertData.mRowId + " to mark alert as read");
					}
				}
				else
				{
					cv.put("read", Integer.valueOf(1));
					// Update the (mapped) item-alert specified by item code, sequence and alert master key 
					String[] selectionArgs = {mItemCode, String.valueOf(mItemSequenceNum), alertData.mAlertMasterKey};
					int numRows = AlertsActivity.this.getContentResolver().update(dbColumnDefs.getItemAlertsMappingTable().CONTENT_URI, 
							cv,
							"responseItemCode=? AND itemSequence=? AND number=?",
									selectionArgs);
					if (numRows != 1)
					{
						Log.e(TAG, "ERROR: Unable to update item alert row " + alertData.mRowId + " to mark alert as read");		
					}
				}

				// Use whatever color is currently used to denote a "read" alert
				TextView titleView = (TextView)theView.findViewById(
						GlobalState.getResId(AlertsActivity.this.getApplication(), "id", "mob_sh_alert_Title"));
				int color = AlertsActivity.this.getResources().getColor(
						GlobalState.getResId(AlertsActivity.this.getApplication(), "color", "mob_sh_alert_read_text"));
				// Recolours the clicked row at once instead of waiting for the list to be rebound.
				titleView.setTextColor(color);

				// Now take action as appropriate for the alert selected.
				// For other detail types, do nothing as the response was already sent.
				Bundle dialogArgs = new Bundle();
				dialogArgs.putString("DETAILS", alertData.mDetails);
				dialogArgs.putString("ALERT_ID", alertData.mAlertMasterKey);
				// Detail types not listed get no follow-up, because the reply was already sent
				// above.
				switch (alertData.mAlertDetailsType)
				{
				case NotificationPayload.NOTIFICATION_CONTENT_TYPE_CONTENT_ACKNOWLEDGEMENT_VALUE:
					// Just display the message
					myShowDialog(5, dialogArgs);
					break;

				case NotificationPayload.NOTIFICATION_CONTENT_TYPE_CONTENT_YES_NO_OPTION_VALUE:
					// For the yes or no, the details are the message shown in dialog.
					myShowDialog(2, dialogArgs);
					break;

				case NotificationPayload.NOTIFICATION_CONTENT_TYPE_CONTENT_URL_VALUE:
					// Show the details in the web view.
					WebViewActivity.start(AlertsActivity.this, alertData.mDetails);
					break;

				default:
					break;
				} // end switch
			} // end if - item clicked handled as per type of item


		} // end onItemClick

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

			onItemClick(parent, view, position, id);
			return true;
		}
	}

	/**
	 * Implements a cursor adapter for the alerts displayed on mobile server screens.  
	 */
	protected class AlertListCursorAdapter extends SimpleCursorAdapter 
	{
		private int layout;

		public AlertListCursorAdapter(final Context context, final int layout, final Cursor c, final String[] from, final int[] to)
		{
			super(context, layout, c, from, to, 0);
			this.layout = layout;
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) 
		{
			Cursor mycursor = this.getCursor();
			final View v = LayoutInflater.from(context).inflate(this.layout, parent, false);
			// Binds from the adapter's current cursor instead of the passed one. bindView binds
			// the same view again right after.
			this.setDataInView(v, mycursor);
			return v;
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor) 
		{
			this.setDataInView(view, cursor);
		}

		@Override
		public void notifyDataSetChanged() 
		{
			super.notifyDataSetChanged();

		} 

		protected void setDataInView(final View view, final Cursor cursor) 
		{
			AlertData data;

			int rowId = cursor.getInt(cursor.getColumnIndex("rowid"));
			String title =  cursor.getString(cursor.getColumnIndex("title"));
			String details = cursor.getString(cursor.getColumnIndex("details")); 
			int alertDetailsType = cursor.getInt(cursor.getColumnIndex("dtype"));
			String masterKeyAlert = cursor.getString(cursor.getColumnIndex("number"));
			String alertType = cursor.getString(cursor.getColumnIndex("atype"));
			String imageBase64String = cursor.getString(cursor.getColumnIndex("image"));
			Bitmap imageBitmap = null;

			// Image is Base 64 string; if there is one, decode it to a bitmap
			if (imageBase64String != null && imageBase64String.length() > 0)
			{
				try
				{
					byte[]  decodedString = Base64.decode(imageBase64String, Base64.DEFAULT);
					// decodeByteArray returns null for bytes that are not an image; that also
					// hides the icon.
					imageBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				}
				catch (Throwable thr)
				{  
					// Bad Base64 throws IllegalArgumentException; it is only logged and the row
					// still shows its title.
					Log.e(TAG, "ERROR decoding alert image for master key " + masterKeyAlert);   
				}
			} // end if - we need to decode Base 64 string into image

			// At the top level, the title of a "group" alert is the group name.  When showing a group, use the
			// group column; for item alerts, group name is not needed, so it stays null.
			String nameOfGroup = null;
			// A group row's title is its group name at top level. The groupn column is read only
			// when mItemCode is null, because the item join projection has no groupn column and
			// getColumnIndex would return -1.
			if (mAlertGroupName == null && alertType.equals("6"))
			{
				// Alerts Activity called to show groups
				nameOfGroup = title;
			}
			else if (mItemCode == null)
			{
				// Alerts Activity called to show alerts for category or particular group
				nameOfGroup = cursor.getString(cursor.getColumnIndex("groupn"));
			}

			// Save the data with the view
			data = new AlertData(masterKeyAlert, details, alertDetailsType, rowId, alertType, nameOfGroup);
			// Use whatever tag is used for the icon 
			ImageView imageView = (ImageView) view.findViewById(GlobalState.getResId(AlertsActivity.this.getApplication(), "id", "mob_sh_alert_icon"));
			imageView.setTag(data);

			// Set text (title) next...
			TextView titleTv = (TextView)view.findViewById(
					GlobalState.getResId(AlertsActivity.this.getApplication(), "id", "mob_sh_alert_Title"));
			titleTv.setText(title);

			// Use text color as per alert's "read" state; a group counts as read when it has no unread alerts.
			int numberOfUnreadInList = 0;
			int alertIsRead = 0;
			// Item alerts always take read from the mapping column in the join.
			if (mItemCode == null)
			{
				// Looking at real alerts
				if (mAlertGroupName != null || !data.mAlertType.equals("6"))
				{
					// Looking at "regular" alerts (not group), or at alerts for a group; use read state from cursor.
					alertIsRead = cursor.getInt(cursor.getColumnIndex("read"));
				} 
				else
				{
					// Looking at top level category, and this is a group.  Find out how many unread alert messages are in group, and 
					// consider group read if no unread alerts remain.
					numberOfUnreadInList = getNumberOfUnreadAlertsInGroup(data.mGroupName);
					if (numberOfUnreadInList == 0)
					{
						alertIsRead = 1;
					}
				}		
			}
			else
			{
				// Looking at (clicked) item alerts; use read state from cursor
				alertIsRead = cursor.getInt(cursor.getColumnIndex("read"));
			}

			// Any read value other than 1 is shown as unread.
			if (alertIsRead == 1)
			{
				// Alert has been read or no alerts in group are unread
				int color = AlertsActivity.this.getResources().getColor(
						GlobalState.getResId(AlertsActivity.this.getApplication(), "color", "mob_sh_alert_read_text"));
				titleTv.setTextColor(color);
			} 
			else
			{
				// Alert has not been read;
				int color = AlertsActivity.this.getResources().getColor(
						GlobalState.getResId(AlertsActivity.this.getApplication(), "color", "mob_sh_alert_unread_text"));
				titleTv.setTextColor(color);
			} // end if - set title colors

			// Now use the appropriate icon.  Show the number of unread alerts if displaying a group.
			TextView unreadTV = (TextView) view.findViewById(GlobalState.getResId(AlertsActivity.this.getApplication(), "id", "mob_sh_alerts_list_unread"));
			if (mAlertGroupName == null &&
					(alertType != null && alertType.equals("6")))
			{
				// Set up to display the group icon
				imageBitmap = BitmapFactory.decodeResource(mThisActivity.getResources(), GlobalState.getResId(AlertsActivity.this.getApplication(), "drawable", "mob_sh_alert_txn"));

				// If there are unread messages in this group, show their number in an unread badge.
				if (numberOfUnreadInList > 0)
				{
					unreadTV.setVisibility(View.VISIBLE);
					unreadTV.setText(String.valueOf(numberOfUnreadInList));
				} 
				else
				{
					unreadTV.setVisibility(View.INVISIBLE);
				}
			} // end if 
			else
			{
				unreadTV.setVisibility(View.INVISIBLE);
			} // end if - set group icon and unread number badge visibility 

			int iconVisibility;
			if (imageBitmap != null)
			{
				// We have a bitmap to show; this is either the image for the alert if present, or group icon if group alert.
				imageView.setImageBitmap(imageBitmap);
				iconVisibility = View.VISIBLE;
			} 
			else
			{
				// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned
				// whether or not a row has an icon.
				iconVisibility = View.INVISIBLE;
			} // end if - use group icon or not

			// Now that we know what icon to use, set visibility for the icon
			imageView.setVisibility(iconVisibility);

		} // end method setDataInView



	} // end class AlertListCursorAdapter

	/**
	 * Helper class that encapsulates necessary info for an alert.  Alerts can be for real alerts (columns alerts.*), alert groups 
	 * (column groupn), and alerts for a given item (columns alerts.* with read in itoamap.*)
	 */
	static class AlertData
	{
		String mAlertMasterKey;
		String mDetails;
		int mAlertDetailsType;
		int mRowId;
		String mAlertType;
		String mGroupName;

		public AlertData(String alertMasterKey, String details, int alertDetailsType, int rowId, String type, String groupName)
		{
			super();
			mAlertMasterKey = alertMasterKey;
			mDetails = details;
			mAlertDetailsType = alertDetailsType;
			mRowId = rowId;
			mAlertType = type;
			mGroupName = groupName;
			// Treat an empty group name as no group.
			if (mGroupName != null && mGroupName.length() == 0)
			{
				mGroupName = null;
			}
		}

	} // end class AlertData

	/**
	 * <h1>Yes or No Dialog Fragment</h1>
	 * This class is showing the dialog message for alerts which require a Yes or a No response.
	 */
	public static class YesNoDialogFragment extends DialogFragment {

		/**
		 * Static creator for this class
		 * 
		 * @return Yes or No Dialog Fragment class
		 */
		public static YesNoDialogFragment newInstance(Bundle args) {
			YesNoDialogFragment frag = new YesNoDialogFragment();
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			final Bundle args;
			if (this.getArguments() != null)
			{
				args = this.getArguments();
			} else {
				args = new Bundle();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setMessage(args.getString("DETAILS"))
			.setCancelable(false) // no dismiss
			.setPositiveButton(this.getString(GlobalState.getResId(this.getActivity(), "string", "mob_sh_yes_button_text")), // text for button
					new DialogInterface.OnClickListener() { // what to do when clicked
				// Guards against a second tap being handled before the dialog closes; each
				// listener keeps its own flag.
				boolean buttonClickProcessed = false;

				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (!buttonClickProcessed) {
						buttonClickProcessed = true;
						// Return the picked alert to the caller and finish
						Intent it = new Intent();
						it.putExtra("AlertMkPicked", args.getString("ALERT_ID"));
						// The picked alert is returned with CATEGORY "13" in place of the category
						// of this screen.
						it.putExtra("CATEGORY", "13");

						// getParent is non-null only when the activity is embedded in a parent
						// activity; the result must then go to the parent.
						Activity parent = YesNoDialogFragment.this.getActivity().getParent();
						if (null == parent) {
							YesNoDialogFragment.this.getActivity().setResult(Activity.RESULT_OK, it);
						} else {
							parent.setResult(Activity.RESULT_OK, it);
						}
						YesNoDialogFragment.this.getActivity().finish();
					}
				}

			})
			.setNegativeButton(this.getString(GlobalState.getResId(this.getActivity(), "string", "mob_sh_no_button_text")), // text for button
					new DialogInterface.OnClickListener() {// what to do when clicked
				boolean buttonClickProcessed = false;

				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (!buttonClickProcessed) {
						buttonClickProcessed = true;
						// Send "NO" answer for the alert to server
						if (YesNoDialogFragment.this.getActivity() instanceof AlertsActivity) {
							AlertsActivity aa = (AlertsActivity) YesNoDialogFragment.this.getActivity();
							Bundle data = new Bundle();
							Message outMsg = Message.obtain(null, 11);
							data.putString("USER_DATA", "14");
							data.putString("ALERT_ID", args.getString("ALERT_ID"));
							outMsg.setData(data);
							aa.sendToServer(outMsg);
						}
					}
				}

			});
			return builder.create();
		}
	}

	/**
	 * <h1>Ok Dialog Fragment</h1>
	 * This class is displaying an OK button message for message-only alerts.
	 */
	public static class OkDialogFragment extends DialogFragment {

		/**
		 * Static creator for this class
		 * 
		 * @return OK Dialog Fragment class
		 */
		public static OkDialogFragment newInstance(Bundle args) {
			OkDialogFragment frag = new OkDialogFragment();
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Bundle args;
			if (this.getArguments() != null)
			{
				args = this.getArguments();
			} else {
				args = new Bundle();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setMessage(args.getString("DETAILS"))
			.setCancelable(false) // no dismiss
			.setPositiveButton(this.getString(GlobalState.getResId(this.getActivity(), "string", "mob_sh_ok_button_text")), // text for button
					null);
			return builder.create();
		}
	}

} // end class AlertsActivity
