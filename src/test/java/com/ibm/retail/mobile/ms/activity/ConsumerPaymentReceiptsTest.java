/*
 * Inserts rows into the consumer payment receipts table through the content resolver with receipt,
 * then drives the completion, list and detail activities on them. The tests check which activity
 * each one starts, what the detail screen shows depending on receipt age, and that deletion
 * empties the table. Every row gets a tiny PNG for both images and a create_time_millis set back
 * by the given number of minutes.
 */
package com.ibm.retail.mobile.ms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

/**
 * The consumer payment receipt screens on rows of the receipts table (nothing in the app starts them).
 */
@RunWith(RobolectricTestRunner.class)
public class ConsumerPaymentReceiptsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void completeOpensTheOnlyReceiptOrTheList() throws Exception {
		long id = receipt("10.50", 1);
		// The record id travels as an int extra, so the long row id is narrowed here; the check
		// below compares it widened back.
		Intent complete = new Intent(app, ConsumerPaymentCompleteActivity.class).putExtra("EXTRA_RECEIPT_RECORD_ID", (int) id);
		Intent next = clickButton(complete);
		assertEquals(ConsumerPaymentReceiptDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getIntExtra("EXTRA_RECEIPT_RECORD_ID", -1));
		// A second row turns the single-receipt case into the list case, using the same completion
		// intent.
		receipt("3.00", 0);
		assertEquals(ConsumerPaymentReceiptsActivity.class.getName(), clickButton(complete).getComponent().getClassName());
	}

	@Test
	public void receiptsListNewestFirstAndOpenDetail() throws Exception {
		receipt("10.50", 5);
		// This row was made 1 minute ago, against 5 minutes for the other, so it is the newest and
		// must be listed first.
		long newest = receipt("3.00", 1);
		ConsumerPaymentReceiptsActivity activity = Robolectric.buildActivity(ConsumerPaymentReceiptsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Robolectric does not lay out list rows by itself; populateItems creates them, so
		// getChildAt(0) is the first row.
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());
		assertEquals("3.00", ((TextView) list.getChildAt(0).findViewById(R.id.transaction_total)).getText().toString());
		shadowOf(list).performItemClick(0);
		assertEquals(newest, shadowOf(activity).getNextStartedActivity().getIntExtra("EXTRA_RECEIPT_RECORD_ID", -1));
	}

	@Test
	public void youngReceiptShowsBarcodeAndShares() throws Exception {
		ConsumerPaymentReceiptDetailActivity activity = detail(receipt("10.50", 1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.barcode).getVisibility());
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
		assertNull("a receipt with its barcode can't be deleted", toolbar.getMenu().findItem(R.id.delete));
		toolbar.getMenu().performIdentifierAction(R.id.share, 0);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
	}

	@Test
	public void receiptOlderThanMaxAgeHasNoBarcodeAndCanBeDeleted() throws Exception {
		// With a 10-minute limit, a receipt from 11 minutes ago is past it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("mob_sh_pref_consumer_payment_max_retrievable_receipt_age_minutes", 10).commit();
		long id = receipt("10.50", 11);
		ConsumerPaymentReceiptDetailActivity activity = detail(id);
		assertEquals(View.GONE, activity.findViewById(R.id.barcode).getVisibility());
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
		// Deleting asks twice. After the first confirmation and the looper run, the row is gone,
		// as the count of 0 shows; after the second confirmation, the activity is finishing.
		toolbar.getMenu().performIdentifierAction(R.id.delete, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	private Intent clickButton(Intent intent) {
		ConsumerPaymentCompleteActivity activity = Robolectric.buildActivity(ConsumerPaymentCompleteActivity.class, intent).setup().get();
		activity.findViewById(R.id.button).performClick();
		// Each click must finish the completion screen; the intent it started is returned for the
		// caller to check.
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	private ConsumerPaymentReceiptDetailActivity detail(long id) {
		Intent intent = new Intent(app, ConsumerPaymentReceiptDetailActivity.class).putExtra("EXTRA_RECEIPT_RECORD_ID", (int) id);
		ConsumerPaymentReceiptDetailActivity activity = Robolectric.buildActivity(ConsumerPaymentReceiptDetailActivity.class, intent).setup().get();
		// The detail screen must stay open for the given row.
		assertFalse(activity.isFinishing());
		return activity;
	}

	/** Adds a receipt made the given number of minutes ago; returns its row id. */
	private long receipt(String total, int minutesAgo) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues values = new ContentValues();
		values.put("date", "2024-05-01");
		// Only the last digit of the minute count is used, so 11 gives 10:01, and display times
		// can repeat while create_time_millis stays distinct.
		values.put("time", "10:0" + minutesAgo % 10);
		values.put("transaction_total", total);
		values.put("barcode_image", png.toByteArray());
		values.put("receipt_image", png.toByteArray());
		// The 60000L literal keeps the product in long arithmetic; with int arithmetic, any minute
		// count above 35791 would overflow.
		values.put("create_time_millis", System.currentTimeMillis() - minutesAgo * 60000L);
		Uri row = app.getContentResolver().insert(uri(), values);
		assertNotNull(row);
		// The URI of the inserted row ends in its numeric id.
		return Long.parseLong(row.getLastPathSegment());
	}

	private int count() throws Exception {
		// try-with-resources closes the cursor once the count is read.
		try (Cursor c = app.getContentResolver().query(uri(), new String[] { "_id" }, null, null, null)) {
			return c.getCount();
		}
	}

	private Uri uri() throws Exception {
		return DBColumnDefs.getInstance(app).getConsumerPaymentReceiptsTable().CONTENT_URI;
	}
}
