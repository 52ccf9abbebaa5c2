package com.ibm.retail.mobile.ms.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ibm.retail.mobile.ms.util.GlobalState;

/**
 * Fills every row view itself in setDataInView instead of relying on the from/to mapping alone.
 */
public class ItemListCursorAdapter extends SimpleCursorAdapter {
    
    private static final String TAG = "ItemListCursorAdapter";

    private Context context;
    private int     layout;

    public ItemListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to,0);
        this.context = context;
        this.layout = layout;
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates with the context given to the constructor, not the one passed to this method.
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(layout, parent, false);

        setDataInView(view, cursor);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        setDataInView(view, cursor);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }     

    /**
     * The cursor must include description, price, _id, quantity, alerts, weight, responseItemCode,
     * requestItemCode and itemSequence. A missing one makes getColumnIndex return -1.
     */
    protected void setDataInView(View view, Cursor cursor) {
        String desc = cursor.getString(cursor.getColumnIndex("description"));
        String price = cursor.getString(cursor.getColumnIndex("price"));
        String itemId = cursor.getString(cursor.getColumnIndex("_id"));
        String qty = cursor.getString(cursor.getColumnIndex("quantity"));
        int itemAlerts = cursor.getInt(cursor.getColumnIndex("alerts"));
        String weight = cursor.getString(cursor.getColumnIndex("weight"));
        
        TextView descView = (TextView)view.findViewById(GlobalState.getResId(context, "id", "mob_sh_il_ItemDescription"));
        if(descView != null) descView.setText(desc);

        TextView itemIndexView = (TextView)view.findViewById(GlobalState.getResId(context, "id", "mob_sh_il_ItemCount"));
        // Rows are numbered in reverse. With 5 rows, position 0 shows 5 and position 4 shows 1.
        if(itemIndexView != null) itemIndexView.setText(String.valueOf(cursor.getCount()-cursor.getPosition()));

        TextView itemIdView = (TextView)view.findViewById(GlobalState.getResId(context, "id", "mob_sh_il_ItemId"));
        if(itemIdView != null) itemIdView.setText(itemId);

        TextView priceView = (TextView)view.findViewById(GlobalState.getResId(context, "id", "mob_sh_il_ItemPrice"));
        if(priceView != null) {

            if (price == null) {
                priceView.setText("");
            } else {
                if(price.length() < 11) {
                	// A quantity of "1" or "-1" adds no prefix. Quantity wins over weight. Prices
                	// of 11 or more characters get no prefix and are set to size 19.
                	if (qty!=null && !qty.equals("1") && !qty.equals("-1")) {
                		price  = qty + " " + context.getString(GlobalState.getResId(context, "string","mob_sh_for_string")) + " " + price;
                	} else if (weight!=null && weight.length()>0) {
                		price = weight + " " + context.getString(GlobalState.getResId(context, "string","mob_sh_for_string")) + " " + price;
                	}	               	
                } else {
                    priceView.setTextSize(19);
                }
                priceView.setText(price);
            }
        }


       
        //get itemCode and itemSequenceNum
        String itemCode = cursor.getString(cursor.getColumnIndex("responseItemCode"));
        
        // An empty or null response code falls back to requestItemCode for the unread-alert count.
        if ((itemCode == null || itemCode.length() == 0)) {
            itemCode = cursor.getString(cursor.getColumnIndex("requestItemCode"));
        }
        
        int itemSequenceNum = cursor.getInt(cursor.getColumnIndex("itemSequence"));
        int numberOfUnreadItemAlerts = MainActivity.getNumberOfUnreadItemAlerts(context, itemCode, itemSequenceNum);
        TextView unreadAlertsView = (TextView)view.findViewById(GlobalState.getResId(context, "id", "mob_sh_il_AlertsUnread"));
        ImageView alertButton = (ImageView)view.findViewById(GlobalState.getResId(context, "id", "mob_sh_il_AlertButton"));

        // When alerts is 0, the button and the count are hidden. INVISIBLE keeps the row's layout
        // fixed.
        if(itemAlerts == 0) {
            alertButton.setVisibility(View.INVISIBLE);
            unreadAlertsView.setVisibility(View.INVISIBLE);
        } else {
            alertButton.setVisibility(View.VISIBLE);  
            // The tag carries the row's _id, so code handling the button can find the item.
            alertButton.setTag(String.valueOf(itemId));

            if(numberOfUnreadItemAlerts > 0) {
                unreadAlertsView.setVisibility(View.VISIBLE);
                unreadAlertsView.setText(String.valueOf(numberOfUnreadItemAlerts));
            } else {
                unreadAlertsView.setVisibility(View.INVISIBLE);
            }
        }

    }
    static String copyright() { return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n"; }     

}
