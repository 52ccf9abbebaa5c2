package com.ibm.retail.mobile.ms.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.velderen.amplify.android.util.Util;

/**
 * This activity presents Payment receipts in a list.  Clicking on an item in
 * the list takes you to the payment receipt details screen for the selected
 * receipt.
 *
 * <p>
 * <strong><code>ConsumerPaymentReceiptsActivity</code></strong>
 */
public class ConsumerPaymentReceiptsActivity extends AppCompatActivity
{
    /**
     * Returns the copyright statement for this source file.
     */
    static String copyright()
    {
        return "\n\nCOPYRIGHT (C) 1996, 2012 Acme Retail Systems Ltd.\n\n";
    }

    /**
     * Columns in the projection returned by
     * {@link android.content.ContentResolver#query(Uri, String[], String, String[], String) ContentResolver.query()}
     * <p>
     * <strong><code>_id</code></strong>
     * <br>
     * Record identifier (aka row identifier).
     * Use {@link Cursor#getInt(int) Cursor.getInt()} to get the value.
     * <p>
     * <strong><code>date</code></strong>
     * <br>
     * The date of the receipt.
     * Use {@link Cursor#getString(int) Cursor.getString()} to get the value.
     * <p>
     * <strong><code>time</code></strong>
     * <br>
     * The time of the receipt.
     * Use {@link Cursor#getString(int) Cursor.getString()} to get the value.
     * <p>
     * <strong><code>transaction_total</code></strong>
     * <br>
     * The transaction total of the receipt.
     * Use {@link Cursor#getString(int) Cursor.getString()} to get the value.
     */
    private static final String[] PROJECTION = {
        BaseColumns._ID,
        "date",
        "time",
        "transaction_total"
    };

    /**
     * Content URI of the consumer payment receipts table
     */
    private Uri mContentUri;

    /**
     * {@link android.widget.CursorAdapter CursorAdapter} that provides the items
     * to display in the list
     */
    private CursorAdapter mCursorAdapter;

    /**
     * {@link android.widget.AdapterView.OnItemClickListener OnItemClickListener}
     * for clicks on items in the list view
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;

    //
    // OVERRIDES OF Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must contain a ListView with android.R.id.list; a missing list or table URI
        // is fatal. The adapter starts without a cursor, and data first arrives in onResume.
        super.onCreate(savedInstanceState);

        try
        {
            //
            // URI of the content provider for the items in the list
            //
            mContentUri = DBColumnDefs.
                getInstance(this).
                getConsumerPaymentReceiptsTable().
                CONTENT_URI;
        }
        catch (Exception e)
        {
            //
            // This is fatal, so throw it
            //
            throw (new RuntimeException("Can't determine content URI", e));
        }

        Util.setContentView(this, R.layout.mob_sh_consumer_payment_receipts);

        ListView listView = (ListView)findViewById(android.R.id.list);

        //
        // Verify we found the ListView
        //
        if (listView == null)
            throw new RuntimeException("Can't find list in layout");

        //
        // Set on 'click' listener for the list items
        //
        listView.setOnItemClickListener(getOnItemClickListener());

        //
        // Connect the cursor to a view set
        //
        listView.setAdapter(getCursorAdapter());
    }

    /**
     * Requerying on every resume picks up receipts deleted on the detail screen. Once the last
     * receipt is gone, this screen finishes itself.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        //
        // Refresh the list each time the activity resumes
        //
        updateList();
    }

    /**
     * {@link CursorAdapter} for the
     * {@link android.widget.ListView ListView}
     */
    protected class MyCursorAdapter
        extends CursorAdapter
    {
        /**
         * Index of the record's row identifier column
         */
        private int mIdColumnIndex = (-1);

        /**
         * Index of the date column
         */
        private int mDateColumnIndex = (-1);

        /**
         * Index of the time column
         */
        private int mTimeColumnIndex = (-1);

        /**
         * Index of the transaction total column
         */
        private int mTransactionTotalColumnIndex = (-1);

        /**
         * Default Constructor
         *
         * @param context
         *     The context the adapter runs in.
         * @param cursor
         *     The {@link Cursor Cursor} that accesses the data.
         */
        MyCursorAdapter(Context context, Cursor cursor)
        {
            // CursorAdapter requires an _id column, which PROJECTION supplies. Flags 0 registers
            // no auto-requery, so the list changes only when updateList swaps the cursor.
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            //
            // Get the view from the layout
            //
            View view = LayoutInflater.from(context).inflate(
                R.layout.mob_sh_consumer_payment_receipts_list_item,
                parent,
                false);

            //
            // Cache the sub-views of interest in the view for future reference
            //
            ViewHolder holder = new ViewHolder();
            // The item layout must hold TextViews with these IDs, because bindView writes to them
            // without null checks.
            holder.setTimestampView((TextView)view.findViewById(R.id.timestamp));
            holder.setTransactionTotalView((TextView)view.findViewById(R.id.transaction_total));

            //
            // Hook up the holder with its view
            //
            view.setTag(holder);

            return (view);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            // Column indices are looked up once, on the first bind, and reused for every later
            // cursor. This depends on every query using the same PROJECTION order.
            if (mIdColumnIndex == (-1))
            {
                //
                // Cache the cursor entry indices for our columns
                //
                mIdColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
                mDateColumnIndex = cursor.getColumnIndex("date");
                mTimeColumnIndex = cursor.getColumnIndex("time");
                mTransactionTotalColumnIndex = cursor.getColumnIndex("transaction_total");
            }

            //
            // Get the holder from the tag
            //
            ViewHolder holder = (ViewHolder)view.getTag();

            //
            // Set the timestamp
            //
            String timestamp = getResources().getString(
                R.string.mob_sh_consumer_payment_receipts_list_item_timestamp,
                cursor.getString(mDateColumnIndex),
                cursor.getString(mTimeColumnIndex));
            holder.getTimestampView().setText(timestamp);

            //
            // Set the transaction total
            //
            holder.getTransactionTotalView().setText(cursor.getString(mTransactionTotalColumnIndex));
        }
    }

    /**
     * <p><strong><code>OnItemClickListener</code></strong>
     */
    private class MyOnItemClickListener
        implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            //
            // Transfer to the payment receipt detail activity
            //
            Intent intent = new Intent(
                ConsumerPaymentReceiptsActivity.this,
                ConsumerPaymentReceiptDetailActivity.class);
            // The id argument is the row's _id value. It is narrowed to int because the detail
            // activity reads an int extra.
            intent.putExtra(
                ConsumerPaymentReceiptDetailActivity.EXTRA_RECEIPT_RECORD_ID,
                (int)id);
            startActivity(intent);
        }
    }

    //
    // HELPER METHODS
    //

    /**
     * Returns the {@link CursorAdapter} used to populate the
     * {@link ListView}, creating it if necessary.
     */
    protected CursorAdapter getCursorAdapter()
    {
        // Created once with a null cursor; updateList supplies the cursor later through
        // changeCursor.
        if (mCursorAdapter == null)
        {
            //
            // A cursor adapter is not set, so create one
            //
            mCursorAdapter = new MyCursorAdapter(this, null);
        }

        return (mCursorAdapter);
    }

    /**
     * Returns the {@link AdapterView.OnItemClickListener OnItemClickListener} for
     * click actions on items in the list.
     *
     * @return The {@code OnItemClickListener}
     */
    protected AdapterView.OnItemClickListener getOnItemClickListener()
    {
        if (mOnItemClickListener == null)
        {
            //
            // Define the on-click listener for the list items
            //
            mOnItemClickListener = new MyOnItemClickListener();
        }

        return (mOnItemClickListener);
    }

    /**
     * Calls for an update of the list by performing a query and providing
     * the {@link android.database.Cursor Cursor} to the cursor adapter.
     */
    protected void updateList()
    {
        //
        // Query the receipts for the list
        //
        Cursor cursor = getContentResolver().query(
            mContentUri,
            PROJECTION,
            null,
            null,
            "create_time_millis DESC"); // Sort

        // A null or empty result finishes the activity. Otherwise changeCursor closes the previous
        // cursor, so each refresh releases the one before it.
        if ((cursor == null) ||
            (cursor.getCount() <= 0))
        {
            //
            // Nothing to display, so finish this activity
            //
            finish();
        }
        else
        {
            //
            // Update the list
            //
            getCursorAdapter().changeCursor(cursor);

            //
            // DO NOT close the cursor because it is used by the CursorAdapter
            //
        }
    }

    //
    // INNER CLASSES
    //

    /**
     * This is a convenience class that contains references to
     * commonly used views used in each row of the {@code ListView}.
     * <p>
     * This reduces the number of view lookups performed by Android.
     *
     * <p>
     * <strong>ViewHolder</strong>
     */
    protected class ViewHolder
    {
        /**
         * Timestamp view
         */
        private TextView mTimestampView;

        /**
         * Retrieves the timestamp view.
         *
         * @return The timestamp view
         */
        TextView getTimestampView()
        {
            return (mTimestampView);
        }

        /**
         * Sets the timestamp view to the specified value.
         *
         * @param timestampView
         *     The timestamp view
         */
        void setTimestampView(TextView timestampView)
        {
            mTimestampView = timestampView;
        }

        /**
         * Transaction total view
         */
        private TextView mTransactionTotalView;

        /**
         * Retrieves the transaction total view.
         *
         * @return The transaction total view
         */
        TextView getTransactionTotalView()
        {
            return (mTransactionTotalView);
        }

        /**
         * Sets the transaction total view to the specified value.
         *
         * @param transactionTotalView
         *     The transaction total view
         */
        void setTransactionTotalView(TextView transactionTotalView)
        {
            mTransactionTotalView = transactionTotalView;
        }
    }
}
