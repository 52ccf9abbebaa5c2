/*
 * Builds the shopping-screen menu as a plain list of localized labels, showing an entry only when
 * the launch intent's extras and, for some entries, the app properties allow it. The transaction
 * alerts entry can also change while the menu is open: a broadcast updates mTxnAlertsEnabled and
 * the whole list is rebuilt. Picking a row returns its label text and finishes.
 */
package com.ibm.retail.mobile.ms.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ibm.retail.mobile.ms.util.AppProperties;
import com.ibm.retail.mobile.ms.util.GlobalState;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of the shopping screen. The entries shown follow the extras MainActivity
 * passes (what the Mobile Server has enabled) and the app properties; the label of
 * the picked entry is returned as MenuEntryPicked.
 */
public class MenuListActivity extends SuperclassActivity {

    private static final String TAG = "MenuListActivity";

    private AppProperties mAppProperties;
    private ArrayAdapter<String> mAdapter;
    private boolean mTxnAlertsEnabled;

    /** Follows MainActivity's broadcast when the transaction alerts get enabled or disabled */
    private final BroadcastReceiver mTxnAlertsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without SHOW_ALERTS counts as alerts disabled.
            mTxnAlertsEnabled = intent.getBooleanExtra("SHOW_ALERTS", false);
            Log.i(TAG, "Transaction alerts enabled = " + mTxnAlertsEnabled);
            fillMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTag(TAG);
        try {
            mAppProperties = AppProperties.getInstance(this);
        } catch (Exception e) {
            Log.e(TAG, "Unable to get app properties", e);
        }
        // Starting state of the alerts entry; the receiver registered below overrides it later.
        mTxnAlertsEnabled = getIntent().getBooleanExtra("TxnAlertsEnabled", false);

        ListView listView = new ListView(this);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The visible, localized label is returned, not a position or id, so the caller
                // must compare it against the same string resources.
                result.putExtra("MenuEntryPicked", mAdapter.getItem(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(listView);
        fillMenu();
        // Paired with unregisterReceiver in onDestroy; the action string must match the one the
        // sender broadcasts.
        registerReceiver(mTxnAlertsReceiver, new IntentFilter("com.tcx.TxnAlertsAction"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mTxnAlertsReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && "true".equalsIgnoreCase(intent.getStringExtra("TERMINATE"))) {
            finish();
        }
    }

    private void fillMenu() {
        // Extras are read from getIntent on every refill, so a broadcast refresh reuses them and
        // only the alerts flag can differ.
        Intent intent = getIntent();
        boolean itemsExist = intent.getBooleanExtra("ItemsExist", false);
        List<String> entries = new ArrayList<String>();
        // The calls below give the display order. Entries gated twice need both checks true:
        // PriceCheckEnabled=true with isPriceCheckInMenu() false hides price check.
        addEntry(entries, "mob_sh_menu_list_price_check",
                intent.getBooleanExtra("PriceCheckEnabled", false) && mAppProperties.isPriceCheckInMenu());
        addEntry(entries, "mob_sh_alerts", mTxnAlertsEnabled && mAppProperties.isTxnAlertsInMenu());
        addEntry(entries, "mob_sh_menu_list_apply_all_coupons",
                intent.getBooleanExtra("ApplyCoupons", false) && mAppProperties.isApplyCouponsInMenu());
        // Remove item is offered only while the transaction has items and removing is enabled.
        addEntry(entries, "mob_sh_menu_list_remove_item", itemsExist && intent.getBooleanExtra("RemoveEnabled", false));
        addEntry(entries, "mob_sh_menu_list_add_customer", intent.getBooleanExtra("AddCustomerEnabled", false));
        addEntry(entries, "mob_sh_menu_list_wifi_printer_info", intent.getBooleanExtra("WiFiPrintingEnabled", false));
        addEntry(entries, "mob_sh_menu_list_request_assistance", intent.getBooleanExtra("RequestAssistanceEnabled", false));
        // Cancel, settings, help, error report and about are shown unconditionally.
        addEntry(entries, "mob_sh_menu_list_cancel_txn", true);
        addEntry(entries, "mob_sh_menu_list_signoff",
                intent.getBooleanExtra("SignoffEnabled", false) && mAppProperties.isSignOffInMenu());
        addEntry(entries, "mob_sh_menu_list_settings", true);
        addEntry(entries, "mob_sh_menu_list_help", true);
        String videoUrl = mAppProperties.getHelpVideoURL();
        // A null or empty help video URL hides the video entry.
        addEntry(entries, "mob_sh_menu_list_instructional_video", videoUrl != null && videoUrl.length() > 0);
        addEntry(entries, "mob_sh_menu_list_error_report", true);
        addEntry(entries, "mob_sh_menu_list_about", true);
        // Clearing first makes each fill replace the list, so a repeated broadcast does not
        // duplicate entries.
        mAdapter.clear();
        mAdapter.addAll(entries);
    }

    /**
     * Resolves the label by resource name through GlobalState, and only for entries that are
     * shown.
     */
    private void addEntry(List<String> entries, String name, boolean shown) {
        if (shown) {
            entries.add(GlobalState.myGetString(TAG, this, GlobalState.getResId(getApplication(), "string", name)));
        }
    }
}
