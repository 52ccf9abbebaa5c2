/*
 * Runs a ContentProvider over one local SQLite database that holds scanned items, alerts, the
 * item-to-alert, item-to-coupon and item-to-linked-item mappings, and payment receipts. The
 * onCreate method builds the URI matcher from the authority that DBColumnDefs supplies. query,
 * insert, update and delete each switch on the matched code to choose a table, and they notify the
 * content resolver after a write. An insert on the item-to-alert mapping path first strips the
 * alert fields off the values, inserts the alert row through the content resolver, and then sets
 * the alerts flag on the matching item rows through update. Alert queries build raw SQL that
 * selects rowid as _id, because the alerts table's _id is not its key.
 */
package com.ibm.retail.mobile.ms.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.ibm.retail.mobile.device.msg.NotificationPayload;

import java.util.HashMap;

/**
* DBProvider provides access to a database of items, alerts, and mapping objects.
*/
public class DBProvider extends ContentProvider
{

    /**
     * Supplies the URI authority and the content URIs of each table; onCreate must set it before
     * the matcher is built, and insert and updateItemsTableAlertField read it later.
     */
    protected DBColumnDefs dbColumnDefs;

    private static final String TAG = "DBProvider";

    public static final String ITEMS_TABLE_NAME = "items";

    /**
     * Table names; each one also serves as the URI path segment that the matcher registers for
     * that table.
     */
    public static final String ITEM_TO_ALERTS_MAPPING_TABLE_NAME = "itoamap";
    public static final String ITEM_TO_COUPONS_MAPPING_TABLE_NAME = "itocmap";
    public static final String ITEM_TO_LINKED_ITEM_MAPPING_TABLE_NAME = "itolimap";
    public static final String ALERTS_TABLE_NAME = "alerts";
    /**
     * URI path only, with no table behind it: a query on this path returns the union of single
     * alerts and grouped alerts built in query.
     */
    public static final String ALERTS_TABLE_ALERT_TYPE_UNION = "itocun";
    /**
     * URI path only: a query on this path joins itoamap with alerts on the alert number.
     */
    public static final String ITEM_TO_ALERTS_MAPPING_JOIN = "itoa_map_join";
    public static final String CONSUMER_PAYMENT_RECEIPTS_TABLE_NAME = "cpreceipts";

    /**
     * Starts with a space and ends with "where ", so the caller must append a condition; the join
     * branch of query appends the caller's where, or "1" to match every row.
     */
    public static final String ITEM_TO_ALERTS_QUERY = " from itoamap INNER JOIN alerts ON (alerts.number=itoamap.number) where ";

    // The database that lies underneath this content provider
    public static final String DATABASE_NAME = "mob_sh_ms.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which drops and rebuilds every
     * table, so all stored rows are lost.
     */
    private static final int DATABASE_VERSION = 16;
    private DatabaseHelper mOpenHelper;

    // Projection maps for the different tables
    private static HashMap<String, String> itemsProjectionMap;
    /**
     * These maps are static, but each onCreate replaces them. SQLiteQueryBuilder uses them to map
     * requested column names to real ones, so only the listed columns can be projected.
     */
    private static HashMap<String, String> alertsProjectionMap;
    private static HashMap<String, String> itemToAlertProjectionMap;
    private static HashMap<String, String> itemToCouponProjectionMap;
    private static HashMap<String, String> itemToLinkedItemProjectionMap;

    // The incoming URI matcher.
    private UriMatcher sUriMatcher;

    // Constants to assist incoming URI match handling.
    private static final int ITEMS = 0;
    /**
     * Match codes returned by sUriMatcher; query, insert, update and delete each switch on them.
     */
    private static final int ITEM_ID = 1;
    private static final int ALERTS = 2;
    private static final int ITEM_TO_ALERTS_MAPPING = 4;
    private static final int ALERTS_MAPPING_JOIN = 6;
    private static final int ITEM_TO_COUPONS_MAPPING = 8;
    private static final int ALERTS_TABLE_UNION = 9;
    private static final int ITEM_TO_LINKED_ITEM_MAPPING = 10;
    private static final int CONSUMER_PAYMENT_RECEIPTS = 11;

    /**
     * Opens the database file with the fixed name and version. Its create and upgrade steps both
     * end in an empty schema.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {

        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {

            // Each table is dropped before it is created, so that onUpgrade can reuse this method
            // on a database that already has tables.
            Log.i(TAG, "DBHelper onCreate.");

            db.execSQL("DROP TABLE IF EXISTS " + ITEMS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ALERTS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ITEM_TO_ALERTS_MAPPING_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ITEM_TO_COUPONS_MAPPING_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ITEM_TO_LINKED_ITEM_MAPPING_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + CONSUMER_PAYMENT_RECEIPTS_TABLE_NAME);

            // _id INTEGER PRIMARY KEY makes _id an alias of rowid, so the row id that insert
            // returns equals _id.
            db
                .execSQL("CREATE TABLE "
                    + ITEMS_TABLE_NAME
                    + " (_id INTEGER PRIMARY KEY,"
                    + "itemSequence INTEGER,requestItemCode TEXT,"
                    + "responseItemCode TEXT,description TEXT,"
                    + "quantity TEXT,price TEXT,regprice TEXT,itemSavings TEXT,"
                    + "weight TEXT,symbology TEXT,offline INTEGER,alerts INTEGER," +
                    "qtychg INTEGER,qtyReqd INTEGER" + ");");

            // The key is number, not _id, so a second alert with the same number fails the
            // constraint; _id is an ordinary column here, so queries expose rowid as _id instead.
            db
                .execSQL("CREATE TABLE "
                    + ALERTS_TABLE_NAME
                    + " (_id INTEGER,number TEXT,category INTEGER,atype TEXT,groupn TEXT,read INTEGER,dtype TEXT,image TEXT,title TEXT,details TEXT, PRIMARY KEY (number) );");

            // The composite key allows only one mapping row for each item code, sequence and alert
            // number.
            db
                .execSQL("CREATE TABLE "
                    + ITEM_TO_ALERTS_MAPPING_TABLE_NAME
                    + " (_id INTEGER,responseItemCode TEXT,itemSequence INTEGER,read INTEGER,number TEXT, PRIMARY KEY (responseItemCode, itemSequence, number) );");

            // create item to coupon mapping table
            db.execSQL("CREATE TABLE " + ITEM_TO_COUPONS_MAPPING_TABLE_NAME + " (_id INTEGER PRIMARY KEY," + "responseItemCode TEXT," + "itemSequence INTEGER,"
                + "description TEXT," + "price TEXT," + "quantity TEXT" + ");");

            // create item to linked item mapping table
            db.execSQL("CREATE TABLE " + ITEM_TO_LINKED_ITEM_MAPPING_TABLE_NAME + " (_id INTEGER PRIMARY KEY," + "responseItemCode TEXT," + "itemSequence INTEGER,"
                + "description TEXT," + "price TEXT," + "quantity TEXT" + ");");

            // create consumer payment receipts table
            db.execSQL("CREATE TABLE " + CONSUMER_PAYMENT_RECEIPTS_TABLE_NAME + " (_id INTEGER PRIMARY KEY," + "date TEXT," + "time TEXT,"
                + "transaction_total TEXT," + "barcode_image BLOB," + "receipt_image BLOB," + "create_time_millis INTEGER" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

            // No migration is done: onCreate drops and recreates every table, whatever the old
            // version was.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

            onCreate(db);
        }

        static String copyright()
        {
            return "\n\nCOPYRIGHT (C) 1996, 2012 Acme Retail Software Ltd.\n\n";
        }
    }

    static String copyright()
    {
        return "\n\nCOPYRIGHT (C) 1996, 2012 Acme Retail Software Ltd.\n\n";
    }

    @Override
    public boolean onCreate()
    {
        // Only the helper object is created here; the database file is opened later, on the first
        // call to getReadableDatabase or getWritableDatabase.
        mOpenHelper = new DatabaseHelper(getContext());

        // Get the column definitions
        try
        {
            dbColumnDefs = DBColumnDefs.getInstance(this.getContext());

        }
        catch (Throwable t)
        {
            // A failure is only logged, and execution goes on to read the authority from
            // dbColumnDefs.
            Log.e(TAG, "Unable to get DBColumnDefs", t);
        }

        // authority is used repeatedly here on
        String sColumnDefsAuthority = dbColumnDefs.getAuthority();

        // Create and initialize URI matcher.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "items/#" matches only a numeric last segment, e.g. items/7 gives ITEM_ID, while
        // items/abc gives NO_MATCH.
        sUriMatcher.addURI(sColumnDefsAuthority, ITEMS_TABLE_NAME, ITEMS);
        sUriMatcher.addURI(sColumnDefsAuthority, ITEMS_TABLE_NAME + "/#", ITEM_ID);
        sUriMatcher.addURI(sColumnDefsAuthority, ALERTS_TABLE_NAME, ALERTS);
        sUriMatcher.addURI(sColumnDefsAuthority, ITEM_TO_ALERTS_MAPPING_TABLE_NAME, ITEM_TO_ALERTS_MAPPING);
        sUriMatcher.addURI(sColumnDefsAuthority, ITEM_TO_ALERTS_MAPPING_JOIN, ALERTS_MAPPING_JOIN);
        sUriMatcher.addURI(sColumnDefsAuthority, ITEM_TO_COUPONS_MAPPING_TABLE_NAME, ITEM_TO_COUPONS_MAPPING);
        sUriMatcher.addURI(sColumnDefsAuthority, ITEM_TO_LINKED_ITEM_MAPPING_TABLE_NAME, ITEM_TO_LINKED_ITEM_MAPPING);
        sUriMatcher.addURI(sColumnDefsAuthority, ALERTS_TABLE_ALERT_TYPE_UNION, ALERTS_TABLE_UNION);
        sUriMatcher.addURI(sColumnDefsAuthority, CONSUMER_PAYMENT_RECEIPTS_TABLE_NAME, CONSUMER_PAYMENT_RECEIPTS);

        // Identity mappings: each column name maps to itself, and a requested column that is not
        // listed makes SQLiteQueryBuilder reject the projection.
        itemsProjectionMap = new HashMap<String, String>();
        itemsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        itemsProjectionMap.put("itemSequence", "itemSequence");
        itemsProjectionMap.put("requestItemCode", "requestItemCode");
        itemsProjectionMap.put("responseItemCode", "responseItemCode");
        itemsProjectionMap.put("description", "description");
        itemsProjectionMap.put("price", "price");
        itemsProjectionMap.put("regprice", "regprice");
        itemsProjectionMap.put("itemSavings", "itemSavings");
        itemsProjectionMap.put("quantity", "quantity");
        itemsProjectionMap.put("weight", "weight");
        itemsProjectionMap.put("alerts", "alerts");
        itemsProjectionMap.put("offline", "offline");
        itemsProjectionMap.put("symbology", "symbology");

        itemsProjectionMap.put("qtychg", "qtychg");
        itemsProjectionMap.put("qtyReqd", "qtyReqd");

        // Lists rowid as well, because in the alerts table _id is not an alias of rowid.
        alertsProjectionMap = new HashMap<String, String>();
        alertsProjectionMap.put("rowid", "rowid");
        alertsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        alertsProjectionMap.put("number", "number");
        alertsProjectionMap.put("category", "category");
        alertsProjectionMap.put("image", "image");
        alertsProjectionMap.put("title", "title");
        alertsProjectionMap.put("details", "details");
        alertsProjectionMap.put("read", "read");
        alertsProjectionMap.put("dtype", "dtype");
        alertsProjectionMap.put("atype", "atype");
        alertsProjectionMap.put("groupn", "groupn");

        itemToAlertProjectionMap = new HashMap<String, String>();
        itemToAlertProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        itemToAlertProjectionMap.put("responseItemCode", "responseItemCode");
        itemToAlertProjectionMap.put("itemSequence", "itemSequence");
        itemToAlertProjectionMap.put("number", "number");
        itemToAlertProjectionMap.put("read", "read");

        itemToCouponProjectionMap = new HashMap<String, String>();
        itemToCouponProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        itemToCouponProjectionMap.put("rowid", "rowid");
        itemToCouponProjectionMap.put("responseItemCode", "responseItemCode");
        itemToCouponProjectionMap.put("itemSequence", "itemSequence");
        itemToCouponProjectionMap.put("description", "description");
        itemToCouponProjectionMap.put("price", "price");
        itemToCouponProjectionMap.put("quantity", "quantity");

        itemToLinkedItemProjectionMap = new HashMap<String, String>();
        itemToLinkedItemProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
        itemToLinkedItemProjectionMap.put("rowid", "rowid");
        itemToLinkedItemProjectionMap.put("responseItemCode", "responseItemCode");
        itemToLinkedItemProjectionMap.put("itemSequence", "itemSequence");
        itemToLinkedItemProjectionMap.put("description", "description");
        itemToLinkedItemProjectionMap.put("price", "price");
        itemToLinkedItemProjectionMap.put("quantity", "quantity");

        // Returning true tells the system the provider loaded.
        return true;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    /**
     * The matched URI picks either a SQLiteQueryBuilder setup (items, item by id, coupon,
     * linked-item and item-to-alert mappings, receipts) or one of three raw SQL paths (alerts,
     * alert-mapping join, alert union). The cursor is then registered for change notices on the
     * incoming URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String order = null;
        // These flags route to the raw SQL paths further down; qb is left unconfigured for them.
        boolean alertUri = false;
        boolean itemAlertMapJoin = false;
        boolean alertUnion = false;

        // If the incoming URI matches the general items URI pattern, then we will perform a general items
        // query against the database. Otherwise, if the incoming URI matches a specific item record URI, then
        // we will perform a item record ID query against the database.
        switch (sUriMatcher.match(uri))
        {

            case ITEMS:
                qb.setTables(ITEMS_TABLE_NAME);
                qb.setProjectionMap(itemsProjectionMap);
                // Newest rows first by default, since _id follows rowid and grows with each
                // insert.
                order = "_id DESC";
                break;

            case ITEM_ID:
                qb.setTables(ITEMS_TABLE_NAME);
                qb.setProjectionMap(itemsProjectionMap);
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                order = "_id DESC";
                break;

            case ALERTS_TABLE_UNION:
                alertUnion = true;
                break;

            case ALERTS:
                alertUri = true;
                break;

            case ITEM_TO_COUPONS_MAPPING:
                qb.setTables(ITEM_TO_COUPONS_MAPPING_TABLE_NAME);
                qb.setProjectionMap(itemToCouponProjectionMap);
                order = "_id DESC";
                break;

            case ITEM_TO_LINKED_ITEM_MAPPING:
                qb.setTables(ITEM_TO_LINKED_ITEM_MAPPING_TABLE_NAME);
                qb.setProjectionMap(itemToLinkedItemProjectionMap);
                order = "_id DESC";
                break;

            case ITEM_TO_ALERTS_MAPPING:
                qb.setTables(ITEM_TO_ALERTS_MAPPING_TABLE_NAME);
                qb.setProjectionMap(itemToAlertProjectionMap);
                // This table has no INTEGER PRIMARY KEY alias, so the order uses rowid.
                order = "rowid DESC";
                break;

            case ALERTS_MAPPING_JOIN:
                itemAlertMapJoin = true;
                break;

            // No projection map is set, so any projection the caller asks for is passed through
            // unchanged.
            case CONSUMER_PAYMENT_RECEIPTS:
                qb.setTables(CONSUMER_PAYMENT_RECEIPTS_TABLE_NAME);
                order = "create_time_millis DESC";
                break;

            // Unmatched URIs, including the ones registered only for insert, delete or update, end
            // here.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        // The caller's sortOrder overrides the per-table default when it is not null or empty.
        if (TextUtils.isEmpty(sortOrder))
        {
            orderBy = order;
        }
        else
        {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c;
        // orderBy is not used on this path: sortOrder is appended only when it is not null, so
        // with no sortOrder the SQL has no ORDER BY at all.
        if (alertUri)
        {
            // check the passed in projection and add the id
            String pView = "SELECT rowid as " + BaseColumns._ID;
            // A null projection becomes "*", giving e.g. SELECT rowid as _id, * from alerts.
            if (null == projection)
            {
                projection = new String[] { "*" };
            }
            for (int i = 0; i < projection.length; ++i)
            {
                pView += ", " + projection[i];
            }
            pView += " from " + ALERTS_TABLE_NAME;
            if (null != where)
            {
                pView += " where " + where;
            }
            if (null != sortOrder)
            {
                pView += " order by " + sortOrder;
            }
            // whereArgs bind to any ? placeholders in the caller's where text.
            c = db.rawQuery(pView, whereArgs);
        }
        else if (itemAlertMapJoin)
        {
            // The rowid is qualified with itoamap because both joined tables have a rowid.
            String pView = "SELECT " + ITEM_TO_ALERTS_MAPPING_TABLE_NAME + ".rowid as " + BaseColumns._ID;
            if (null == projection)
            {
                projection = new String[] { "*" };
            }
            for (int i = 0; i < projection.length; ++i)
            {
                pView += ", " + projection[i];
            }
            // sortOrder is appended as given, with no default applied. E.g. projection ["title"]
            // with where "responseItemCode=?" gives SELECT itoamap.rowid as _id, title from
            // itoamap INNER JOIN alerts ON (alerts.number=itoamap.number) where responseItemCode=?
            // order by <sortOrder>.
            pView += ITEM_TO_ALERTS_QUERY + (null != where ? where : "1") + " order by " + sortOrder;
            c = db.rawQuery(pView, whereArgs);
        }
        else if (alertUnion)
        {
            // STRATEGY: query on two SELECT's, one for single alerts and one for group alerts
            // select rowid as _id, title from alerts where atype<>6 union
            // select rowid as _id, groupn AS title from alerts where atype=6 group by groupn
            String pView = "SELECT rowid as " + BaseColumns._ID + ", ";
            // Pass 0 builds the select of single alerts and pass 1 builds the grouped select. With
            // projection ["title","read"] and where "read=?" the result is SELECT rowid as _id,
            // title, read from alerts where atype<>6 AND read=? UNION SELECT rowid as _id, groupn
            // AS title, read from alerts where atype=6 AND read=? GROUP BY groupn.
            for (int j = 0; j < 2; j++)
            {
                if (j == 0)
                {
                    pView += "title";
                }
                else
                {
                    pView += " UNION SELECT rowid as " + BaseColumns._ID + ", " + "groupn" + " AS " + "title";
                }
                // The projection is dereferenced here with no null check, so a caller on this path
                // passes a projection array.
                for (int i = 0; i < projection.length; ++i)
                {
                    // "title" is skipped because each half already selects it, once as title and
                    // once as groupn aliased to title.
                    if (!projection[i].equals("title"))
                    {
                        // title is already selected
                        pView += ", " + projection[i];
                    }
                }
                pView += " from " + ALERTS_TABLE_NAME;
                if (j == 0)
                {
                    pView += " where " + "atype" + "<>" + 6 + (null != where ? " AND " + where : "");
                }
                else
                {
                    pView += " where " + "atype" + "=" + 6 + (null != where ? " AND " + where : "");
                    // Rows with atype 6 collapse to one row for each groupn value, so a group is
                    // listed once under its group name.
                    pView += " GROUP BY " + "groupn";
                }
            }
            // An ORDER BY after the second select orders the whole union.
            if (null != sortOrder)
            {
                pView += " order by " + sortOrder;
            }
            // The where text appears in both halves, so each ? appears twice and needs its
            // argument twice.
            if (null != whereArgs)
            {
                whereArgs = fillOutWhereArgs(whereArgs);
            }
            c = db.rawQuery(pView, whereArgs);
        }
        else
        {
            // The builder applies the table, the projection map, any appended _id condition and
            // the chosen order.
            c = qb.query(db, projection, where, whereArgs, null, null, orderBy);
        }

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(this.getContext().getContentResolver(), uri);
        // The cursor is returned open; the caller must close it.
        return c;
    }

    /**
     * Repeats the where arguments so both halves of the union query get them
     */
    private String[] fillOutWhereArgs(String[] whereArgs)
    {
        // Doubles the array so that the second half repeats the first in the same order, e.g.
        // ["a","b"] becomes ["a","b","a","b"].
        String[] argArray = new String[whereArgs.length * 2];
        for (int i = 0; i < argArray.length; ++i)
        {
            if (i < whereArgs.length)
            {
                argArray[i] = whereArgs[i];
            }
            else
            {
                argArray[i] = whereArgs[i - whereArgs.length];
            }
        }
        return argArray;
    }

    /**
     * Inserts into the matched table after filling in defaults. It returns the new row's URI and
     * throws SQLException when the insert yields no positive row id. A mapping insert also creates
     * the linked alert and flags the item.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        Uri resultUri;
        String table;
        String nullColumnHack;

        // alertValues stays null except on the mapping path, and the post-insert alert steps below
        // depend on that.
        ContentValues values = null;
        ContentValues alertValues = null;

        switch (sUriMatcher.match(uri))
        {

            case ITEMS:
            // An insert on the item-by-id URI is treated like a plain item insert; the id segment
            // is ignored.
            case ITEM_ID:
                values = fillUnsetItemValues(initialValues);
                // nullColumnHack names the column that SQLite sets to NULL if the values turn out
                // empty, so the INSERT stays valid.
                nullColumnHack = "requestItemCode";
                table = ITEMS_TABLE_NAME;
                resultUri = dbColumnDefs.getItemsTable().CONTENT_URI;
                break;

            case ALERTS:
                values = fillUnsetAlertValues(initialValues);
                nullColumnHack = "title";
                table = ALERTS_TABLE_NAME;
                resultUri = dbColumnDefs.getAlertsTable().CONTENT_URI;
                break;

            case ITEM_TO_ALERTS_MAPPING:
                // This call removes the alert-only keys from initialValues itself, so the caller's
                // object changes and the mapping row keeps only the remaining keys, number among
                // them. It throws when number is missing, before anything is written.
                alertValues = getAlertValues(initialValues);
                values = initialValues;
                nullColumnHack = "number";
                table = ITEM_TO_ALERTS_MAPPING_TABLE_NAME;
                resultUri = dbColumnDefs.getItemAlertsMappingTable().CONTENT_URI;
                break;

            case ITEM_TO_COUPONS_MAPPING:
                values = fillUnsetCouponValues(initialValues);
                nullColumnHack = "responseItemCode";
                table = ITEM_TO_COUPONS_MAPPING_TABLE_NAME;
                resultUri = dbColumnDefs.getItemCouponMappingTable().CONTENT_URI;
                break;

            case ITEM_TO_LINKED_ITEM_MAPPING:
                values = fillUnsetLinkedItemValues(initialValues);
                nullColumnHack = "responseItemCode";
                table = ITEM_TO_LINKED_ITEM_MAPPING_TABLE_NAME;
                resultUri = dbColumnDefs.getItemLinkedItemMappingTable().CONTENT_URI;
                break;

            case CONSUMER_PAYMENT_RECEIPTS:
                // Receipt values are inserted as given, with no defaults.
                values = initialValues;
                nullColumnHack = "date";
                table = CONSUMER_PAYMENT_RECEIPTS_TABLE_NAME;
                resultUri = dbColumnDefs.getConsumerPaymentReceiptsTable().CONTENT_URI;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // SQLiteDatabase.insert returns -1 on failure rather than throwing, and that value falls
        // through to the SQLException below.
        long rowId = db.insert(table, nullColumnHack, values);

        if (rowId > 0)
        {
            // e.g. row id 12 gives <content URI>/12, which becomes the notified and returned URI.
            Uri rowUri = ContentUris.withAppendedId(resultUri, rowId);
            getContext().getContentResolver().notifyChange(rowUri, null);

            // we should notify the alert URI if we have inserted an alert
            if (sUriMatcher.match(uri) == ALERTS)
            {
                // Observers of the union URI are told too, since a new alert changes that derived
                // result.
                getContext().getContentResolver().notifyChange(dbColumnDefs.getAlertsTable().UNION_URI, null);
            }

            if (null != alertValues)
            {
                try
                {
                    // The alert goes through the content resolver rather than this database
                    // handle, so it takes whatever insert path the alerts content URI resolves to.
                    getContext().getContentResolver().insert(dbColumnDefs.getAlertsTable().CONTENT_URI, alertValues);
                    // only notify for ADs
                    Integer category = alertValues.getAsInteger("category");
                    // category is always set by getAlertValues, which defaults it to the
                    // item-based value, so only advertisement alerts reach this notify.
                    if (category.intValue() == NotificationPayload.NOTIFICATION_CATEGORY_TYPE_ADVERTISEMENT_VALUE)
                    {
                        getContext().getContentResolver().notifyChange(dbColumnDefs.getAlertsTable().AD_ALERT_URI, null);
                    }
                }
                catch (SQLiteConstraintException sce)
                {
                    // A failing alert insert, for example one whose number is already present, is
                    // only logged; the mapping row stays inserted and the steps below still run.
                    if (Log.isLoggable(TAG, Log.DEBUG))
                    {
                        Log.d(TAG, "Unable to insert alert row with alert number " + alertValues.getAsString("number"));
                    }
                }
                catch (SQLException se)
                {
                    if (Log.isLoggable(TAG, Log.DEBUG))
                    {
                        Log.d(TAG, "Unable to insert alert row with alert number " + alertValues.getAsString("number"));
                    }
                }

                // The join URI is notified because the join result now includes the new mapping.
                getContext().getContentResolver().notifyChange(dbColumnDefs.getItemAlertsMappingTable().JOIN_URI, null);
                // Sets alerts=1 on every item row whose responseItemCode matches the mapping's
                // code.
                updateItemsTableAlertField(values.getAsString("responseItemCode"), true);
            }
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Deletes the rows that match the where clause in the matched table, notifies observers of the
     * URI even when nothing was deleted, and returns the number of rows removed.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri))
        {

            case ITEM_TO_ALERTS_MAPPING:
                count = db.delete(ITEM_TO_ALERTS_MAPPING_TABLE_NAME, where, whereArgs);
                break;

            case ITEM_TO_COUPONS_MAPPING:
                count = db.delete(ITEM_TO_COUPONS_MAPPING_TABLE_NAME, where, whereArgs);
                break;

            case ITEM_TO_LINKED_ITEM_MAPPING:
                count = db.delete(ITEM_TO_LINKED_ITEM_MAPPING_TABLE_NAME, where, whereArgs);
                break;

            case ITEMS:
                // A null where deletes every row of the table.
                count = db.delete(ITEMS_TABLE_NAME, where, whereArgs);
                break;

            case ITEM_ID:
                String itemId = uri.getPathSegments().get(1);
                // The id is combined with the caller's where, e.g. where "qtychg=?" on items/7
                // gives _id=7 AND (qtychg=?).
                count = db.delete(ITEMS_TABLE_NAME, BaseColumns._ID
                    + "="
                    + itemId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case ALERTS:
                count = db.delete(ALERTS_TABLE_NAME, where, whereArgs);
                break;

            case CONSUMER_PAYMENT_RECEIPTS:
                count = db.delete(CONSUMER_PAYMENT_RECEIPTS_TABLE_NAME, where, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("DBProvider delete(): Unknown URI " + uri);
        }

        // Observers are notified on the exact URI given, not on the derived union or join URIs.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Updates the rows matching where in the matched table and returns the count. Receipts, the
     * join and the union have no case here, so their URIs throw IllegalArgumentException.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri))
        {

            case ITEM_TO_ALERTS_MAPPING:
                count = db.update(ITEM_TO_ALERTS_MAPPING_TABLE_NAME, values, where, whereArgs);
                break;

            case ITEM_TO_COUPONS_MAPPING:
                count = db.update(ITEM_TO_COUPONS_MAPPING_TABLE_NAME, values, where, whereArgs);
                break;

            case ITEM_TO_LINKED_ITEM_MAPPING:
                count = db.update(ITEM_TO_LINKED_ITEM_MAPPING_TABLE_NAME, values, where, whereArgs);
                break;

            case ITEMS:
                count = db.update(ITEMS_TABLE_NAME, values, where, whereArgs);
                break;

            case ITEM_ID:
                String itemId = uri.getPathSegments().get(1);
                // Same id-plus-where composition as in delete, e.g. _id=7 AND (alerts=0).
                count = db.update(ITEMS_TABLE_NAME, values, BaseColumns._ID
                    + "="
                    + itemId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            case ALERTS:
                count = db.update(ALERTS_TABLE_NAME, values, where, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The notice fires even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Assigns default values to the load/setup content values
     * 
     * @param values new values from the insert
     * @return the filled in values
     */
    protected ContentValues fillUnsetItemValues(ContentValues values)
    {
        // Defaults go into a copy, so the caller's values are left unchanged.
        ContentValues nValues = new ContentValues(values);

        // Make sure that the fields are all set
        if (!nValues.containsKey("itemSequence"))
        {
            // itemSequence, alerts, offline, qtychg and qtyReqd get defaults only when the key is
            // absent, so an explicit null stays null; the text fields below are also replaced when
            // their value is null.
            nValues.put("itemSequence", "");
        }
        if (!nValues.containsKey("requestItemCode")
            || nValues.getAsString("requestItemCode") == null)
        {
            nValues.put("requestItemCode", "");
        }
        if (!nValues.containsKey("responseItemCode")
            || nValues.getAsString("responseItemCode") == null)
        {
            nValues.put("responseItemCode", "");
        }
        if (!nValues.containsKey("description") || nValues.getAsString("description") == null)
        {
            nValues.put("description", "");
        }
        if (!nValues.containsKey("quantity") || nValues.getAsString("quantity") == null)
        {
            nValues.put("quantity", "");
        }
        if (!nValues.containsKey("price") || nValues.getAsString("price") == null)
        {
            nValues.put("price", "");
        }
        if (!nValues.containsKey("itemSavings") || nValues.getAsString("itemSavings") == null)
        {
            nValues.put("itemSavings", "");
        }
        if (!nValues.containsKey("weight") || nValues.getAsString("weight") == null)
        {
            nValues.put("weight", "");
        }
        // regprice is not defaulted here, so an item inserted without it stores NULL in that
        // column.
        if (!nValues.containsKey("alerts"))
        {
            nValues.put("alerts", Integer.valueOf(0));
        }
        if (!nValues.containsKey("offline"))
        {
            nValues.put("offline", Integer.valueOf(0));
        }
        if (!nValues.containsKey("symbology") || nValues.getAsString("symbology") == null)
        {
            nValues.put("symbology", "");
        }

        if (!nValues.containsKey("qtychg"))
        {
            // N.B. the qtychg is default not changed
            nValues.put("qtychg", Integer.valueOf(0));
        }
        if (!nValues.containsKey("qtyReqd"))
        {
            // N.B. the qtyReqd is default not required
            nValues.put("qtyReqd", Integer.valueOf(0));
        }

        return nValues;
    }

    /**
     * Assigns default values to the alert content values
     * 
     * @param values new values from the insert
     * @return the filled in values
     */
    protected ContentValues fillUnsetAlertValues(ContentValues values)
    {
        // Defaults go into a copy. image and groupn are replaced when absent or null, while read
        // and atype are replaced only when absent.
        ContentValues nValues = new ContentValues(values);

        // Make sure that the fields are all set

        if (!nValues.containsKey("image") || nValues.getAsString("image") == null)
        {
            nValues.put("image", "");
        }
        if (!nValues.containsKey("read"))
        {
            nValues.put("read", Integer.valueOf(0));
        }

        if (!nValues.containsKey("atype"))
        {
            nValues.put("atype", "");
        }
        if (!nValues.containsKey("groupn") || nValues.getAsString("groupn") == null)
        {
            nValues.put("groupn", "");
        }

        return nValues;
    }

    /**
     * Assigns default values to the coupon content values
     * 
     * @param values new values from the insert
     * @return the filled in values
     */
    protected ContentValues fillUnsetCouponValues(ContentValues values)
    {
        // Only absent keys get defaults; a key that is present with a null value is kept.
        ContentValues nValues = new ContentValues(values);

        // Make sure that the fields are all set
        if (!nValues.containsKey("itemSequence"))
        {
            nValues.put("itemSequence", "");
        }
        if (!nValues.containsKey("responseItemCode"))
        {
            nValues.put("responseItemCode", "");
        }
        if (!nValues.containsKey("description"))
        {
            nValues.put("description", "");
        }
        if (!nValues.containsKey("quantity"))
        {
            nValues.put("quantity", "");
        }
        if (!nValues.containsKey("price"))
        {
            nValues.put("price", "");
        }

        return nValues;
    }

    /**
     * Assigns default values to the linked item content values
     * 
     * @param values new values from the insert
     * @return the filled in values
     */
    protected ContentValues fillUnsetLinkedItemValues(ContentValues values)
    {
        // Same defaults as the coupon values: each of the five columns is added as "" only when
        // its key is absent.
        ContentValues nValues = new ContentValues(values);

        // Make sure that the fields are all set
        if (!nValues.containsKey("itemSequence"))
        {
            nValues.put("itemSequence", "");
        }
        if (!nValues.containsKey("responseItemCode"))
        {
            nValues.put("responseItemCode", "");
        }
        if (!nValues.containsKey("description"))
        {
            nValues.put("description", "");
        }
        if (!nValues.containsKey("quantity"))
        {
            nValues.put("quantity", "");
        }
        if (!nValues.containsKey("price"))
        {
            nValues.put("price", "");
        }

        return nValues;
    }

    /**
     * Update the alert column in the items table (for this itemCode) when an alert is associated with it
     * 
     * @param itemCode - the code for the item to update
     * @param hasAlert - true if this item has an associated alert; false otherwise
     */
    protected void updateItemsTableAlertField(String itemCode, boolean hasAlert)
    {
        // Matches by code alone, so every item row with that responseItemCode is updated, whatever
        // its itemSequence.
        String selectionClause = "responseItemCode=?";
        String[] args = { itemCode };

        ContentValues alertContentValues = new ContentValues();
        // Stored as 1 or 0 in the INTEGER alerts column.
        alertContentValues.put("alerts", hasAlert ? 1 : 0);

        // Goes through the content resolver, so it reaches whichever provider serves the items
        // content URI and its update sends a notice there.
        getContext().getContentResolver().update(dbColumnDefs.getItemsTable().CONTENT_URI, alertContentValues, selectionClause, args);
    }

    /**
     * Builds an alert {@link ContentValues} from the given values. Returns the alert content values and the item values
     * are removed of the alert fields
     * 
     * @param values item values
     * @return content values for the alert
     */
    protected ContentValues getAlertValues(ContentValues values)
    {
        // Each alert field is moved out of values and into alertValues; a missing or null field
        // becomes "" in the result.
        ContentValues alertValues = new ContentValues();
        // Set up the alert values
        String title = null;
        // Removal matters: the mapping table has no title, details, dtype, image, category, atype
        // or groupn columns, so these keys must not reach its insert.
        if (values.containsKey("title"))
        {
            title = values.getAsString("title");
            values.remove("title");
        }
        if (title != null)
        {
            alertValues.put("title", title);
        }
        else
        {
            alertValues.put("title", "");
        }

        String details = null;
        if (values.containsKey("details"))
        {
            details = values.getAsString("details");
            values.remove("details");
        }
        if (details != null)
        {
            alertValues.put("details", details);
        }
        else
        {
            alertValues.put("details", "");
        }

        String dtype = null;
        if (values.containsKey("dtype"))
        {
            dtype = values.getAsString("dtype");
            values.remove("dtype");
        }
        if (dtype != null)
        {
            alertValues.put("dtype", dtype);
        }
        else
        {
            alertValues.put("dtype", "");
        }

        String image = null;
        if (values.containsKey("image"))
        {
            image = values.getAsString("image");
            values.remove("image");
        }
        if (image != null)
        {
            alertValues.put("image", image);
        }
        else
        {
            alertValues.put("image", "");
        }

        // Unlike the text fields, a missing category gets the item-based category value rather
        // than an empty value.
        Integer category = null;
        if (values.containsKey("category"))
        {
            category = values.getAsInteger("category");
            values.remove("category");
        }
        if (category != null)
        {
            alertValues.put("category", category);
        }
        else
        {
            alertValues.put("category", Integer.valueOf(NotificationPayload.NOTIFICATION_CATEGORY_TYPE_ITEM_BASED_VALUE));
        }

        String atype = null;
        if (values.containsKey("atype"))
        {
            atype = values.getAsString("atype");
            values.remove("atype");
        }
        if (atype != null)
        {
            alertValues.put("atype", atype);
        }
        else
        {
            alertValues.put("atype", "");
        }

        String groupn = null;
        if (values.containsKey("groupn"))
        {
            groupn = values.getAsString("groupn");
            values.remove("groupn");
        }
        if (groupn != null)
        {
            alertValues.put("groupn", groupn);
        }
        else
        {
            alertValues.put("groupn", "");
        }

        // number is copied but not removed, because the mapping row needs it too as part of its
        // key.
        String alertNumber = values.getAsString("number");
        // Thrown before any insert, so a mapping without an alert number writes nothing at all.
        if (alertNumber == null)
            throw new IllegalArgumentException("ALERT missing Alert Number");
        alertValues.put("number", alertNumber);

        return alertValues;
    }
}
