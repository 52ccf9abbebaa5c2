package com.ibm.retail.mobile.ms.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.velderen.amplify.android.util.Util;

import java.io.File;
import java.io.FileOutputStream;

/**
 * This activity presents a detailed look at a particular receipt.
 */
public class ConsumerPaymentReceiptDetailActivity extends AppCompatActivity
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

    private static final String TAG = "ReceiptDetailActivity";

    /**
     * Columns read from the consumer payment receipts table: date, time,
     * transaction total, barcode image, receipt image and creation time.
     */
    private static final String[] PROJECTION = {
        "date",
        "time",
        "transaction_total",
        "barcode_image",
        "receipt_image",
        "create_time_millis"
    };

    /**
     * Comes from the launching intent and defaults to -1. The query in onCreate and the delete
     * action both match on this ID.
     */
    private int mReceiptRecordId;

    private DBColumnDefs mDBColumnDefs;

    /**
     * Kept after the cursor is closed so the share action can write these bytes to a file.
     */
    private byte[] mReceiptImageBytes;

    /**
     * Used both for the expiry check and for the shared file name.
     */
    private long mCreateTimeMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Uri contentUri = null;

        // Failing to resolve the table URI is rethrown unchecked, so the activity stops instead of
        // showing an empty screen.
        try
        {
            mDBColumnDefs = DBColumnDefs.getInstance(this);

            contentUri = mDBColumnDefs.getConsumerPaymentReceiptsTable().CONTENT_URI;
        }
        catch (Exception e)
        {
            //
            // This is fatal, so throw it
            //
            throw (new RuntimeException("Can't determine content URI", e));
        }

        mReceiptRecordId = getIntent().getIntExtra(
            EXTRA_RECEIPT_RECORD_ID,
            -1);

        //
        // Query the receipt record
        //
        Cursor cursor = getContentResolver().query(
            contentUri,
            PROJECTION,
            BaseColumns._ID + "=?",
            new String[] { String.valueOf(mReceiptRecordId) },
            "create_time_millis DESC"); // Sort

        // moveToFirst returns false for an empty result. A null cursor and an ID matching no row
        // therefore both reach the else branch.
        if (cursor != null && cursor.moveToFirst())
        {
            //
            // Get the default shared preferences
            //
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            //
            // Find out when the receipt was created
            //
            mCreateTimeMillis =
                cursor.getLong(
                    cursor.getColumnIndex("create_time_millis"));

            //
            // Determine whether the receipt is available for retrieval,
            // and for display
            //
            long receiptExpirationTimeMillis = mCreateTimeMillis +
                (sharedPreferences.getInt(
                    "mob_sh_pref_consumer_payment_max_retrievable_receipt_age_minutes",
                    1440)
                        * 1000L * 60);
            // The retention age is stored in minutes and defaults to 1440. For example, 1440 *
            // 1000L * 60 = 86,400,000 ms, so the receipt stays available for 24 hours after
            // creation. The 1000L makes the product a long. At the exact expiry millisecond the
            // receipt still counts as available.
            boolean isReceiptAvailable = (System.currentTimeMillis() <= receiptExpirationTimeMillis);

            //
            // Get the rest of the things we need for the display and actions
            //
            String date = cursor.getString(
                cursor.getColumnIndex("date"));
            String time = cursor.getString(
                cursor.getColumnIndex("time"));
            // The barcode of an expired receipt is never read. The barcode bitmap is then null,
            // which hides the barcode and enables the delete action below.
            byte[] barcodeImageBytes = (isReceiptAvailable == false)
                ? null
                : cursor.getBlob(cursor.getColumnIndex("barcode_image"));
            mReceiptImageBytes = cursor.getBlob(
                cursor.getColumnIndex("receipt_image"));

            // Every column has been read by this point; the cursor is not used after closing.
            cursor.close();

            Bitmap barcodeBitmap = (barcodeImageBytes == null)
                ? null
                : BitmapFactory.decodeByteArray(barcodeImageBytes, 0, barcodeImageBytes.length);
            // The receipt image is decoded whether or not the receipt has expired. decodeByteArray
            // returns null for bytes it cannot decode, which leaves the receipt view unset.
            Bitmap receiptBitmap =
                BitmapFactory.decodeByteArray(mReceiptImageBytes, 0, mReceiptImageBytes.length);

            //
            // Finally!  We can display the receipt details!
            //

            Util.setContentView(this, R.layout.mob_sh_consumer_payment_receipt_detail);

            //
            // Set the title
            //
            TextView tv = (TextView)findViewById(R.id.title);
            if (tv != null)
            {
                tv.setText(
                    getResources().getString(
                        R.string.mob_sh_consumer_payment_receipt_detail_title,
                        date,
                        time));
            }

            //
            // Set up the action bar
            //
            Toolbar actionBar = (Toolbar)findViewById(R.id.action_bar);
            if (actionBar != null)
            {
                actionBar.inflateMenu(R.menu.mob_sh_receipt_detail);
                // The delete and share items come from this menu. Which items are removed or wired
                // depends on whether the barcode bitmap exists.
                Menu menu = actionBar.getMenu();

                //
                // Set up action methods in the menu
                //
                if (barcodeBitmap != null)
                {
                    //
                    // The barcode is still available, so the receipt
                    // can't be deleted
                    //
                    menu.removeItem(R.id.delete);
                }
                else
                {
                    //
                    // Delete
                    //
                    MenuItem deleteButton = menu.findItem(R.id.delete);
                    if (deleteButton != null)
                    {
                        deleteButton.setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener()
                            {
                                @Override
                                public boolean onMenuItemClick(MenuItem item)
                                {
                                    // The confirmation can't be dismissed with Back or by touching
                                    // outside. The user must answer Yes or No, and No just closes
                                    // the dialog.
                                    AlertDialog alertDialog = new AlertDialog.Builder(
                                        ConsumerPaymentReceiptDetailActivity.this)
                                        .setTitle(R.string.mob_sh_consumer_payment_receipt_detail_delete_confirmation_dialog_title)
                                        .setMessage(R.string.mob_sh_consumer_payment_receipt_detail_delete_confirmation_dialog_message)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.mob_sh_yes_button_text,
                                            new DialogInterface.OnClickListener() {
                                                // Deletes the row by the ID this activity was opened
                                                // with. The table URI is resolved again from the
                                                // column definitions cached in onCreate.
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i)
                                                {
                                                    //
                                                    // Delete the record (aka the receipt)
                                                    //
                                                    getContentResolver().delete(
                                                        mDBColumnDefs.
                                                            getConsumerPaymentReceiptsTable().
                                                            CONTENT_URI,
                                                        BaseColumns._ID + "=?",
                                                        new String[] { String.valueOf(mReceiptRecordId) });

                                                    //
                                                    // Notify the user
                                                    //
                                                    AlertDialog alertDialog = new AlertDialog.Builder(
                                                        ConsumerPaymentReceiptDetailActivity.this)
                                                        .setTitle(R.string.mob_sh_consumer_payment_receipt_detail_delete_complete_dialog_title)
                                                        .setMessage(R.string.mob_sh_consumer_payment_receipt_detail_delete_complete_dialog_message)
                                                        .setCancelable(false)
                                                        .setPositiveButton(R.string.mob_sh_ok_button_text,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    //
                                                                    // Can't go back to the deleted receipt, so
                                                                    // finish this activity
                                                                    //
                                                                    finish();
                                                                }
                                                            })
                                                        .create();

                                                    // Like the confirmation, this dialog closes only
                                                    // through its button, so finish() is always reached
                                                    // after a delete.
                                                    alertDialog.setCanceledOnTouchOutside(false);

                                                    alertDialog.show();
                                                }
                                            })
                                        .setNegativeButton(R.string.mob_sh_no_button_text,
                                            null)
                                        .create();

                                    alertDialog.setCanceledOnTouchOutside(false);

                                    alertDialog.show();

                                    return true;
                                }
                            });
                    }
                }

                //
                // Share
                //
                MenuItem shareButton = menu.findItem(R.id.share);
                if (shareButton != null)
                {
                    shareButton.setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                // Each tap writes a fresh cache file. A null result means the file
                                // or the FileProvider authority could not be obtained, and nothing
                                // is shared.
                                Uri receiptUri = getReceiptUri();
                                if (receiptUri != null)
                                {
                                    String subject = getResources().getString(
                                        R.string.mob_sh_consumer_payment_receipt_detail_share_subject,
                                        date,
                                        time);

                                    //
                                    // Create an intent
                                    //
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_STREAM, receiptUri);
                                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    // The type is declared as image/png to match the .png
                                    // extension given to the file in getReceiptUri.
                                    intent.setType("image/png");

                                    //
                                    // Start the share activity
                                    //
                                    startActivity(intent);
                                }

                                return true;
                            }
                        });
                }
            }

            // The barcode is shown only while the receipt is unexpired and its barcode bytes
            // decode.
            if (barcodeBitmap != null)
            {
                //
                // Set the barcode
                //
                ImageView iv = (ImageView)findViewById(R.id.barcode);
                if (iv != null)
                    iv.setImageBitmap(barcodeBitmap);
            }
            else
            {
                //
                // No barcode
                //
                View view = findViewById(R.id.barcode);
                if (view != null)
                    view.setVisibility(View.GONE);

                //
                // The divider looks silly without a barcode
                //
                view = findViewById(R.id.divider);
                if (view != null)
                    view.setVisibility(View.GONE);
            }

            if (receiptBitmap != null)
            {
                //
                // Set the receipt
                //
                ImageView iv = (ImageView)findViewById(R.id.receipt);
                if (iv != null)
                    iv.setImageBitmap(receiptBitmap);
            }
        }
        else
        {
            if (cursor != null)
                cursor.close();

            // Reached for a -1 ID, for a row deleted since the list was shown, or for a null
            // cursor. No content view has been set at this point.
            Log.wtf(TAG, "Record not found");

            //
            // For some reason there is no record, so finish
            //
            finish();
        }
    }

    /**
     * Returns the authority of this app's FileProvider.
     *
     * @return The authority, or <i>NULL</i> if none is found or an error
     * occurs.
     */
    private String getFileProviderAuthority()
    {
        String result = null;

        try
        {
            //
            // Get the content provider for this app
            //
            String packageName = this.getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                packageName,
                PackageManager.GET_PROVIDERS);
            // Matches by exact class name. Only a provider declared with the support-library
            // FileProvider class is found, and the first match wins.
            for (ProviderInfo pi : packageInfo.providers)
            {
                if (pi.name.equals("android.support.v4.content.FileProvider"))
                {
                    result = pi.authority;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while looking up the package or its providers results in null.
            Log.e(
                TAG,
                "Can't get file provider authority: " + e.getMessage(),
                e);
        }

        return (result);
    }

    /**
     * Gets a URI to a file containing the receipt image bytes.
     * First the directory to contain the file is created, then the
     * bytes are written to the file.  The URI is produced by calling
     * FileProvider#getUriForFile().
     *
     * @return The URI of the file holding the receipt image bytes.  If an
     * error occurs, <i>NULL</i> is returned.  Note that the URI is NOT
     * checked for validity before returning it.
     */
    private Uri getReceiptUri()
    {
        Uri result = null;

        //
        // Directory holding the shared receipt image
        //
        File sharedReceiptDirectoryFile =
            new File(
                getCacheDir(),
                "mob_sh_shared_receipt");
        // The directory lives under the app cache directory. A plain file already at this path
        // makes sharing return null.
        if (! sharedReceiptDirectoryFile.exists())
        {
            //
            // Create directory if it does not exist
            //
            if (! sharedReceiptDirectoryFile.mkdirs())
            {
                Log.e(
                    TAG,
                    "Can't create directory '" +
                        sharedReceiptDirectoryFile.getPath() +
                        "'");
                return (result);
            }
        }
        else if (! sharedReceiptDirectoryFile.isDirectory())
        {
            Log.wtf(
                TAG,
                "Path exists but is not a directory!");
            return (result);
        }

        //
        // For each file in the directory ...
        //
        for (File file : sharedReceiptDirectoryFile.listFiles())
        {
            //
            // Get rid of the file so we don't accumulate a bunch
            // of old, unwanted, shared receipt images
            //
            if (! file.delete())
                Log.w(TAG, "Failed to delete shared receipt file");
        }

        //
        // Generate a file with a name that includes the time the
        // receipt was created
        //
        String sharedReceiptImageFilename =
            getResources().getString(
                R.string.mob_sh_consumer_payment_receipt_detail_share_file_basename,
                (mCreateTimeMillis / 1000)) + // Seconds, not milliseconds
                    ".png";

        //
        // Create the file reference
        //
        File file = new File(
            sharedReceiptDirectoryFile,
            sharedReceiptImageFilename);

        // The file name embeds the creation time in seconds. For example, 1,700,000,000,123 ms
        // becomes 1,700,000,000 in the basename string, followed by ".png".
        try
        {
            String authority = getFileProviderAuthority();
            // Without a FileProvider authority no file is written and null is returned.
            if (authority != null)
            {
                FileOutputStream fos = new FileOutputStream(file);

                //
                // Arrange for the file to be deleted when the VM exits
                //
                file.deleteOnExit();

                //
                // Write the image to the file
                //
                fos.write(mReceiptImageBytes);
                // The stream is closed before the URI is handed out, so a receiver reads the
                // complete image.
                fos.close();

                //
                // Resolve the FILE URI to a URI that can be used
                // by an activity to read the file content
                //
                result = FileProvider.getUriForFile(
                    this,
                    authority,
                    file);
            }
        }
        catch (Exception e)
        {
            Log.e(
                TAG,
                "Can't write image to file " +
                    file.getPath() +
                    ": " +
                    e.getMessage(),
                e);
        }

        return (result);
    }
}
