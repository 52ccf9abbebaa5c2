/*
 * Shows one stored item, chosen by the DB_ID intent extra, together with the coupons and linked
 * items mapped to it. onCreate sets the layout, gets the column definitions, then calls
 * displayItemDetails. That method queries the item row directly, fills the description, code,
 * price, regular price and savings views, and stores the row's item code and sequence number in
 * fields. Those two fields become the where arguments of two CursorLoaders. Their callbacks bind
 * each result into a list view, or hide the list and its header when it is empty. Neither loader
 * starts unless the item row was found.
 */
package com.ibm.retail.mobile.ms.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ibm.retail.mobile.ms.core.R;
import com.ibm.retail.mobile.ms.provider.DBColumnDefs;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.velderen.amplify.android.util.Util;

public class ItemDetailsActivity extends SuperclassActivity {
    // String used for logging purposes
    private static final String TAG = "ItemDetailsActivity";
    /**
     * Loader ids must differ, because initLoader reuses any existing loader with the same id and
     * only swaps in the new callbacks.
     */
    private static final int LOADERID_COUPONS     = 0;  //coupon loader id
    private static final int LOADERID_LINKED_ITEMS = 1;  //linked items loader id

    /**
     * Both lists read description and price. "_id" must stay in each projection because
     * SimpleCursorAdapter, as a CursorAdapter, requires an _id column in its cursor.
     */
    public static final String[] COUPON_PROJECTION = new String[] {
         
        "_id","responseItemCode","itemSequence","description","price"

    }; 
    
    public static final String[] LINKED_ITEM_PROJECTION = new String[] {
         
         "_id","responseItemCode","itemSequence","description","price"

     };

    // Column definitions holder object
    protected DBColumnDefs dbColumnDefs;
    /**
     * Stays null until displayItemDetails reads a matching row. Both loader blocks test it, so
     * null means no coupon or linked-item query is made.
     */
    protected String        itemCode   = null;
    /**
     * Sequence number of the same row; it is converted with String.valueOf to become the second
     * where argument of both loaders.
     */
    protected int           itemSequenceNum;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass is set up first so that setTag and the layout call below act on an
        // initialised activity.
        super.onCreate(savedInstanceState);
        setTag(TAG);        
        GlobalState.setLocale(TAG, getBaseContext());        
        Util.setContentView(this,R.layout.mob_sh_item_details);
        
        // Get DBColumnDefs
        try {
            // On failure dbColumnDefs stays null. The query in displayItemDetails then throws
            // inside its try block and is only logged, itemCode stays null, and both lists are
            // hidden.
            dbColumnDefs = DBColumnDefs.getInstance(getBaseContext());
        } catch(Throwable t) {
            Log.e(TAG, "Unable to get DBColumnDefs", t);
        }
        
        String dbId = null;
        
        //Get database id from intent
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // finish() does not return early. dbId stays null, and displayItemDetails does nothing
            // for a null id, so the method runs on without touching any views.
            finish();
        } else {
            dbId =  extras.getString("DB_ID");
        }
        
        //display item details in UI
        displayItemDetails(dbId);
        
        // Ensure the screen is displayed when the Keep Screen On option is specified.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is off by default, so the flag is added only when the user has turned it
        // on; it lasts as long as this window.
        if (sharedPreferences.getBoolean("keep.screen.on",false)) {                    
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);            
        }
        
        Log.i(TAG, "AlertsActivity onCreate() exit.");
    }

    /**
     * Only a TERMINATE extra equal to "true", in any case, has an effect, and it closes the
     * screen. Any other new intent is ignored: the shown item is not reloaded and getIntent keeps
     * the old intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                String terminateInd = extras.getString("TERMINATE");
                
                if(terminateInd != null && terminateInd.equalsIgnoreCase("true")) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The public void signature with a View argument matches what an android:onClick layout
     * attribute needs, so a layout button can give the same result as the hardware back key.
     */
    public void onBackButtonClick(View view) {
        onBackPressed();
    }

    /**
     * This method displays Item details UI.
     * 
     * @param dbId as item id
     */
    protected void displayItemDetails(String dbId) {
        
        // A null id leaves every view as the layout defined it and starts no loader.
        if(dbId != null) {

            // Declared outside the try so the finally block can close it even when reading a
            // column throws.
            Cursor cursor = null;
            try {
                // Runs on the calling thread, not through a loader, and matches the single row
                // whose _id equals dbId. MainActivity.ITEM_PROJECTION must include every column
                // read below, because getColumnIndex returns -1 for a missing column and the next
                // getString then throws into the catch.
                cursor = getContentResolver().query(dbColumnDefs.getItemsTable().CONTENT_URI,
                                                    MainActivity.ITEM_PROJECTION,
                                                    "_id=?", new String[] {dbId}, null);
                                          
                // When no row matches, nothing is filled in and itemCode stays null, so the code
                // further down hides both lists.
                if(cursor.getCount()>0) {
                    cursor.moveToFirst();
                    itemCode = cursor.getString(cursor.getColumnIndex("responseItemCode"));
                    itemSequenceNum =  cursor.getInt(cursor.getColumnIndex("itemSequence"));
                    // Each view id is resolved through GlobalState.getResId from a name string
                    // rather than a generated R.id constant. The description keeps its space when
                    // empty (INVISIBLE), while the sections below collapse (GONE).
                    TextView descView = (TextView)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_Desc"));
                    String desc = cursor.getString(cursor.getColumnIndex("description"));
                    if(desc != null && desc.length() > 0) {
                        descView.setText(desc);  
                        descView.setVisibility(View.VISIBLE);
                    } else {
                        descView.setVisibility(View.INVISIBLE);
                    }

                    LinearLayout upc_layout = (LinearLayout)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_upc_layout"));   
                    // The code section shows the same responseItemCode value that was stored in
                    // itemCode above.
                    String upc = cursor.getString(cursor.getColumnIndex("responseItemCode"));
                    if(upc != null && upc.length() > 0) {
                        TextView upcView = (TextView)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_upc"));
                        upcView.setText(upc);
                        upc_layout.setVisibility(View.VISIBLE);
                    } else {
                        upc_layout.setVisibility(View.GONE);
                    }

                    // A quantity of "1" or an empty string is treated as none, so only counts such
                    // as "2" or "3" prefix the price.
                    String qty = cursor.getString(cursor.getColumnIndex("quantity"));     
                    // Only populate quantity if we have one.
                    if (qty != null && (qty.length() == 0 || qty.equalsIgnoreCase("1"))) {
                        qty = null;
                    }
                    
                    // Weight is only used as a price prefix when no quantity is left after the
                    // filter above.
                    String weight = cursor.getString(cursor.getColumnIndex("weight"));
                    if (weight!= null && weight.length()== 0 ) {
                        weight = null;
                    }
                    
                    LinearLayout price_layout = (LinearLayout)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_price_layout"));
                    String price = cursor.getString(cursor.getColumnIndex("price"));
                    if(price != null && price.length() > 0) {
                        TextView priceView = (TextView)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_price_amt"));
                        // Short prices get the larger text size and an optional prefix. For
                        // example, qty "2" and price "$5.00" (length 5) become "2 <for-string>
                        // $5.00" at size 22. A price of 11 or more characters is shown at size 19
                        // with no prefix.
                        if(price.length() < 11) {
                            priceView.setTextSize(22);
 
                            if (qty != null) {
                                price = qty + " "+getString(GlobalState.getResId(getApplication(), "string","mob_sh_for_string")) + " " + price;
                            } else if (weight != null) {
                                price = weight + " "+getString(GlobalState.getResId(getApplication(), "string","mob_sh_for_string")) + " " + price;
                            }
                            
                        } else {
                            priceView.setTextSize(19);
                        }
                        priceView.setText(price);
                        price_layout.setVisibility(View.VISIBLE);
                    } else {
                        price_layout.setVisibility(View.GONE);
                    }
                                                            
                    LinearLayout regPrice_layout = (LinearLayout)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_regPrice_layout"));
                    // The column name is lowercase "regprice". The section is shown only for a
                    // non-empty value.
                    String regPrice = cursor.getString(cursor.getColumnIndex("regprice"));
                    if(regPrice != null && regPrice.length() > 0) {
                        TextView regPriceView = (TextView)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_regPrice_amt"));
                        regPriceView.setText(regPrice);
                        regPrice_layout.setVisibility(View.VISIBLE);
                    } else {
                        regPrice_layout.setVisibility(View.GONE);
                    }
                                        
                    LinearLayout savings_layout = (LinearLayout)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_savings_layout"));
                    String savings = cursor.getString(cursor.getColumnIndex("itemSavings"));
                    // The savings section is hidden when the value is null or exactly "0.00". Any
                    // other text, such as "1.50", is shown as read.
                    if(savings != null && !savings.equalsIgnoreCase("0.00")) {
                        TextView savingsView = (TextView)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_savings_amt"));
                        savingsView.setText(savings);;
                        savings_layout.setVisibility(View.VISIBLE);
                    } else {
                        savings_layout.setVisibility(View.GONE);
                    }
                      
                    
                }
                
            }
            catch(Throwable t) {
                // Any failure while reading the row is logged and swallowed. Views set before the
                // failure keep their new state, and the rest keep their layout state.
                Log.e(TAG, "displayItemDetails()",t);
            } finally {
                // The cursor comes straight from the resolver rather than a loader, so it must be
                // closed here whether or not the row was read.
                if(cursor!=null){
                    cursor.close();
                }
            }
            
            //load itemcoupon list
            if (itemCode!=null){
                // The callbacks run later and read itemCode and itemSequenceNum from the fields at
                // that time. The query selects coupon-mapping rows with the same code and
                // sequence, newest _id first.
                getLoaderManager().initLoader(LOADERID_COUPONS, null, new LoaderManager.LoaderCallbacks<Cursor>(){
                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        CursorLoader loader = null;
                        String where = "responseItemCode=? AND itemSequence=?";
                        String[] whereArgs = new String[] {itemCode, String.valueOf(itemSequenceNum)};
                        loader = new CursorLoader(ItemDetailsActivity.this, 
                                                  dbColumnDefs.getItemCouponMappingTable().CONTENT_URI, 
                                                  COUPON_PROJECTION, where, whereArgs, "_id DESC");
                        return loader;
                    }
                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {  
                       ListView couponListView = (ListView)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_coupon_list"));
                       TextView couponListViewHeader = (TextView)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_coupon_header"));        
                            
                       // A non-empty result binds description and price into each
                       // mob_sh_coupon_details row and shows the list with its header. An empty
                       // result hides both.
                       if(cursor.getCount() > 0) {
                           String[] fromArray = new String[] {"description", "price"};
                           int[] toArray = new int[] {GlobalState.getResId(getApplication(),"id", "mob_sh_id_coupon_desc"), 
                                                      GlobalState.getResId(getApplication(),"id", "mob_sh_id_coupon_amt")};

                           SimpleCursorAdapter adapter = new SimpleCursorAdapter(ItemDetailsActivity.this, 
                                                                                 GlobalState.getResId(getApplication(),"layout", "mob_sh_coupon_details"), 
                                                                                 cursor, fromArray, toArray, 0);
                           couponListView.setVisibility(View.VISIBLE);
                           couponListView.setAdapter(adapter);
                           couponListViewHeader.setVisibility(View.VISIBLE);                    
                       } else {
                           couponListView.setVisibility(View.GONE);
                           couponListViewHeader.setVisibility(View.GONE);;
                           
                       }
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> arg0) {
                        // Detaching the cursor on reset keeps the list from holding a cursor the
                        // loader is releasing. The adapter is null if no load ever had rows,
                        // because setAdapter only runs for a non-empty result.
                        @SuppressWarnings("resource")
			ListView couponListView = (ListView)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_coupon_list"));
                        SimpleCursorAdapter adapter = ((SimpleCursorAdapter)couponListView.getAdapter());
                        
                        if(adapter != null) {
                            adapter.changeCursor(null);
                        }

                    }});
            }else{
                   // Without an item code there is nothing to match, so the coupon list and its
                   // header are hidden rather than left in their layout state.
                   findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_coupon_list")).setVisibility(View.GONE);;
                   findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_coupon_header")).setVisibility(View.GONE);;
            }

            //Load ItemLinkedItem list
            if (itemCode!=null){
                // Same pattern as the coupon loader, but against the linked-item mapping table,
                // under its own loader id and with the mob_sh_lnkditms_details row layout.
                getLoaderManager().initLoader(LOADERID_LINKED_ITEMS, null, new LoaderManager.LoaderCallbacks<Cursor>(){
                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        CursorLoader loader = null;
                        String where = "responseItemCode=? AND itemSequence=?";
                        String[] whereArgs = new String[] {itemCode, String.valueOf(itemSequenceNum)};
                        loader = new CursorLoader(ItemDetailsActivity.this, 
                                                  dbColumnDefs.getItemLinkedItemMappingTable().CONTENT_URI, 
                                                  ItemDetailsActivity.LINKED_ITEM_PROJECTION, where, whereArgs, "_id DESC");
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {  
                       ListView linkedItemListView = (ListView)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_linkedItem_list"));
                       TextView linkedItemListViewHeader = (TextView)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_linkedItem_header"));        
                            
                       // A non-empty result shows the linked-item list and header with a new
                       // adapter. An empty result hides both, and any earlier adapter stays on the
                       // hidden list.
                       if(cursor.getCount() > 0) {
                           String[] fromArray = new String[] {"description", "price"};
                           int[] toArray = new int[] {GlobalState.getResId(getApplication(),"id", "mob_sh_id_linkedItem_desc"), 
                                                      GlobalState.getResId(getApplication(),"id", "mob_sh_id_linkedItem_amt")};

                           SimpleCursorAdapter adapter = new SimpleCursorAdapter(ItemDetailsActivity.this, 
                                                                                 GlobalState.getResId(getApplication(),"layout", "mob_sh_lnkditms_details"), 
                                                                                 cursor, fromArray, toArray, 0);
                           linkedItemListView.setVisibility(View.VISIBLE);
                           linkedItemListView.setAdapter(adapter);
                           linkedItemListViewHeader.setVisibility(View.VISIBLE);                    
                       } else {
                           linkedItemListView.setVisibility(View.GONE);
                           linkedItemListViewHeader.setVisibility(View.GONE);                           
                       }

                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> arg0) {
                        // As with coupons, the adapter exists only if some load had rows, so the
                        // null check covers lists that were never filled.
                        @SuppressWarnings("resource")
			ListView linkedItemListView = (ListView)findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_linkedItem_list"));
                        SimpleCursorAdapter adapter = ((SimpleCursorAdapter)linkedItemListView.getAdapter());
                        
                        if(adapter != null) {
                            adapter.changeCursor(null);
                        }
                    }});
            } else{
                // When no item row was found, the linked-item list and its header are hidden the
                // same way as the coupon list.
                findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_linkedItem_list")).setVisibility(View.GONE);
                findViewById(GlobalState.getResId(getApplication(), "id", "mob_sh_id_linkedItem_header")).setVisibility(View.GONE);
            }
            
        }
    }
    /**
     * Returns a fixed notice string, with blank lines on each side of the text.
     */
    static String copyright() { return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n"; }     

}
