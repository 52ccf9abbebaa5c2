package com.ibm.retail.mobile.ms.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;

/**
 * Shown when a consumer payment is complete.  Tapping the button opens the
 * receipt list, or the receipt details when there is only one receipt.
 */
public class ConsumerPaymentCompleteActivity extends AppCompatActivity
{
    /**
     * Returns the copyright statement for this source file.
     */
    static String copyright()
    {
        return "\n\nCOPYRIGHT (C) 1996, 2012 Acme Retail Systems Ltd.\n\n";
    }

    /**
     * Extra for the intent used to invoke this activity specifying the
     * consumer payment receipts table record ID.
     */
    public static final String EXTRA_RECEIPT_RECORD_ID = "EXTRA_RECEIPT_RECORD_ID";

    private static final String TAG = "PaymentCompleteActivity";

    /**
     * Wires the only button on this screen. When the layout has no view with this ID, no listener
     * is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mob_sh_consumer_payment_complete);

        View view = findViewById(R.id.button);
        if (view != null)
        {
            view.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        // Stays null when the receipts table can't be resolved. In that case no
                        // receipt screen opens, but the result is still set and the activity still
                        // finishes.
                        Uri contentUri = null;

                        try
                        {
                            //
                            // Get content URI
                            //
                            contentUri =
                                DBColumnDefs.
                                getInstance(ConsumerPaymentCompleteActivity.this).
                                getConsumerPaymentReceiptsTable().CONTENT_URI;
                        }
                        catch (Exception e)
                        {
                            //
                            // Log the failure and carry on without a URI
                            //
                            Log.e(
                                TAG,
                                "Can't determine content URI for ConsumerPaymentReceiptsTable",
                                e);
                        }

                        if (contentUri != null)
                        {
                            // Only the row count matters here, so just the ID column is requested.
                            // The sort order does not affect which screen opens.
                            Cursor cursor =
                                getContentResolver().query(
                                    contentUri,
                                    new String[] { "_id" },
                                    null,
                                    null,
                                    "create_time_millis DESC");
                            if (cursor != null)
                            {
                                // Both zero rows and one row take the else branch. The detail
                                // screen is given this activity's own record ID extra, or -1 when
                                // the caller supplied none.
                                if (cursor.getCount() > 1)
                                {
                                    //
                                    // There is more than one receipt, so go
                                    // to the receipt list activity
                                    //
                                    startActivity(
                                        new Intent(
                                            ConsumerPaymentCompleteActivity.this,
                                            ConsumerPaymentReceiptsActivity.class));
                                }
                                else
                                {
                                    //
                                    // There is only one receipt, so go to the
                                    // receipt details activity
                                    //
                                    int receiptRecordId =
                                        getIntent().getIntExtra(
                                            EXTRA_RECEIPT_RECORD_ID,
                                            -1);
                                    Intent intent = new Intent(
                                        ConsumerPaymentCompleteActivity.this,
                                        ConsumerPaymentReceiptDetailActivity.class);
                                    intent.putExtra(
                                        ConsumerPaymentReceiptDetailActivity.EXTRA_RECEIPT_RECORD_ID,
                                        receiptRecordId);
                                    startActivity(intent);
                                }

                                // Only the count was needed, so the cursor is closed right after
                                // the next screen is started.
                                cursor.close();
                            }
                        }

                        //
                        // Report success to the caller
                        //
                        setResult(RESULT_OK);

                        //
                        // Explicitly finish this activity
                        //
                        finish();
                    }
                });
        }
    }
}
