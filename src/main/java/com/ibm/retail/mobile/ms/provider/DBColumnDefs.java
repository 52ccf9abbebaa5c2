package com.ibm.retail.mobile.ms.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.ibm.retail.mobile.device.DeviceException;

/*
 * This class should be installed by the database provider to communicate
 * with the applications service to publicly display where items are in the database. DBColumnDefs class will assign the correct provider based on application
 * passed into it, DBColumnDefs will search through the providers located in the applications context to find the correct provider dynamically.
 */
public final class DBColumnDefs 
{
	private static final String TAG = DBColumnDefs.class.getSimpleName();
	
	protected String authority = null;
	protected ItemsTable itemsTable;
	protected AlertsTable alertsTable;
	protected ItemAlertsMappingTable itemAlertsMappingTable;
	protected ItemCouponMappingTable itemCouponMappingTable;
	protected ItemLinkedItemMappingTable itemLinkedItemMappingTable;
	protected ConsumerPaymentReceiptsTable consumerPaymentReceiptsTable;
	
	//This class is a singleton. Please use getInstance() to access it
	private static DBColumnDefs instance = null;

	/*
	 * Constructor. Finds the authority of a provider that is set with the name of the class. This way the App can use any provider it desires
	 * instead of just what is said in the service.
	 * 	@param Context application context
	 */
	private DBColumnDefs(Context context) throws DeviceException, NameNotFoundException
	{
		// Only providers declared by this application's own package are searched, not those of
		// other installed packages.
		final PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		final PackageInfo providerPackageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
		final ProviderInfo[] providers = providerPackageInfo.providers;
		String providerClassName = getProviderName();
		Log.i(TAG, "providerClassName=" + providerClassName);
		// The first provider whose class name matches wins. The match ignores case, and any later
		// matches are skipped.
		for(int idx = 0; idx < providers.length; idx++)
		{
			Log.i(TAG, providers[idx].toString());
			String providerName = providers[idx].name;
			Log.i(TAG, "package provider name=" + providerName);
			if(providerClassName.equalsIgnoreCase(providerName))
			{
				authority = providers[idx].authority;
				Log.i(TAG, "package provider authority = " + authority);
				break;
			}
		}
		
		// No matching provider means no instance is stored, so the next getInstance call searches
		// again.
		if (authority == null)
		{
			throw new DeviceException("Unable to retrieve provider authority");
		}
			
		// The tables must be built after the authority is found, because each table's URI fields
		// read getAuthority() when the table object is constructed.
		itemsTable = new ItemsTable();
		alertsTable = new AlertsTable();
		itemAlertsMappingTable = new ItemAlertsMappingTable();
		itemCouponMappingTable = new ItemCouponMappingTable();
		itemLinkedItemMappingTable = new ItemLinkedItemMappingTable();
		consumerPaymentReceiptsTable = new ConsumerPaymentReceiptsTable();
	}
	
	// Singleton DBColumnDef instance
	public static DBColumnDefs getInstance(Context context) throws DeviceException, NameNotFoundException
	{
		// Only the first context passed in is used. Later calls return the same instance whatever
		// context they pass.
		if (instance == null)
		{
			synchronized (DBColumnDefs.class)
			{
				if (instance == null)
				{
					instance = new DBColumnDefs(context);
				}
			}
		}
		return instance;
	}
	
    /**
     * ProviderInfo.name holds a fully qualified class name, so the canonical name of DBProvider is
     * compared against it.
     */
    public String getProviderName()
	{
		return DBProvider.class.getCanonicalName();
	}

	/**
	 * Reads the provider authority assigned by the service. 
	 * @return provider authority assigned by the service.
	 */
	public String getAuthority() 
	{
		return authority;
	}

	/**
	 *  Sets the provider authority assigned by the service. 
	 * @param authority string 
	 */
	public void setAuthority( String authority ) 
	{
		// This changes only what getAuthority returns. URIs already built in the table objects
		// keep the authority they were created with.
		this.authority = authority;
	}

	/** 
	 * Returns the {@link ItemsTable}
	 * @return ItemsTable
	 */
	public ItemsTable getItemsTable() 
	{
		return itemsTable;
	}

	/** 
	 * Returns the {@link AlertsTable}
	 * @return AlertsTable
	 */
	public AlertsTable getAlertsTable() 
	{
		return alertsTable;
	}

	/**
	 * Returns the {@link ItemAlertsMappingTable}
	 * @return ItemAlertsMappingTable
	 */
	public ItemAlertsMappingTable getItemAlertsMappingTable() 
	{
		return itemAlertsMappingTable;
	}

	/**
	 * Returns the {@link ItemCouponMappingTable}
	 * @return ItemCouponMappingTable
	 */
	public ItemCouponMappingTable getItemCouponMappingTable() 
	{
		return itemCouponMappingTable;
	}

	/** 
	 * Returns the {@link ItemLinkedItemMappingTable}
	 * @return ItemLinkedItemMappingTable
	 */
	public ItemLinkedItemMappingTable getItemLinkedItemMappingTable()
	{
		return itemLinkedItemMappingTable;
	}

	/**
	 * Returns the {@link ConsumerPaymentReceiptsTable}
	 * @return ConsumerPaymentReceiptsTable
	 */
	public ConsumerPaymentReceiptsTable getConsumerPaymentReceiptsTable()
	{
		return consumerPaymentReceiptsTable;
	}

	/**
	 * 
	 * Table definitions for table items.
	 *
	 */
	public class ItemsTable implements BaseColumns 
	{
		public final Uri CONTENT_URI = Uri.parse("content://" + getAuthority() + "/" + "items");
		/**
		 * The "_id" column comes from BaseColumns._ID.
		 */
		public static final String DEFAULT_SORT_ORDER = "_id DESC";
		//For use in search requests to order by creation time. Since all items are created in an instant, the most accurate and
		//reliable way to sort this by creation order is <code>_id ASC</code>.
		public static final String ASCENDING_SORT_ORDER = "_id ASC";
		public static final String REQ_ITEM_CODE = "requestItemCode";
		public static final String RESP_ITEM_CODE = "responseItemCode";
		public static final String DESCRIPTION = "description";
		public static final String QUANTITY = "quantity";
		public static final String PRICE = "price";
		public static final String ITEM_SEQUENCE = "itemSequence";
		public static final String OFFLINE_FLAG = "offline";
		public static final String SYMBOLOGY = "symbology";
		public static final String WEIGHT = "weight";
		public static final String REG_PRICE = "regprice";
		public static final String ITEM_SAVINGS = "itemSavings";
		public static final String QTY_REQD = "qtyReqd";
		public static final String QTY_CHG = "qtychg";
		public static final String ALERTS_EXIST = "alerts"; //Does this item contain alerts

		/**
		 * Only this table has a protected constructor, so other classes in this package can also
		 * create it through a DBColumnDefs instance. The other tables can only be created here.
		 */
		protected ItemsTable()
		{
		}

		String copyright()
		{
			return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Works Ltd.\n\n";
		}
	};
	
	/**
	 *	 
	 *  Table definitions for table alerts.
	 */
	public class AlertsTable implements BaseColumns 
	{
		public final Uri CONTENT_URI = Uri.parse("content://" + getAuthority() + "/" + "alerts");
		/**
		 * The authority is shared, so all three URIs differ only in their last path segment.
		 */
		public final Uri UNION_URI = Uri.parse("content://" + getAuthority() + "/" + "itocun");
		public final Uri AD_ALERT_URI = Uri.parse("content://" + getAuthority() + "/" + "adalerts");
		public static final String DEFAULT_SORT_ORDER = "rowid ASC";
		public static final String ROWID = "rowid";
		public static final String ALERT_NUMBER = "number";
		public static final String ALERT_TYPE = "atype";
		public static final String DETAILS_TYPE = "dtype";
		public static final String ALERT_TITLE = "title";
		public static final String ALERT_DETAILS = "details";
		public static final String ALERT_CATEGORY = "category";
		public static final String ALERT_READ = "read";
		public static final String GROUPING_NAME = "groupn";
		public static final String ALERT_IMAGE = "image";

		private AlertsTable()
		{
		}

		String copyright()
		{
			return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Works Ltd.\n\n";
		}
	};
	
	/**
	 *  Table definitions for table itemAlertsMapping.
	 */
	public class ItemAlertsMappingTable implements BaseColumns 
	{
		public final Uri CONTENT_URI = Uri.parse("content://" + getAuthority() + "/" + "itoamap");
		public final Uri JOIN_URI = Uri.parse("content://" + getAuthority() + "/" + "itoa_map_join");
		public static final String DEFAULT_SORT_ORDER = "rowid DESC";
		public static final String ROWID = "rowid";
		/**
		 * This is the same column name as ItemsTable.RESP_ITEM_CODE, and ITEM_SEQUENCE matches
		 * ItemsTable.ITEM_SEQUENCE. Together they pair mapping rows with item rows.
		 */
		public static final String ITEM_CODE = "responseItemCode";
		public static final String ITEM_SEQUENCE = "itemSequence";
		public static final String ALERT_READ = "read";
		public static final String ALERT_NUMBER = "number";

		private ItemAlertsMappingTable()
		{
		}

		String copyright()
		{
			return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Works Ltd.\n\n";
		}
	};
	
	/**
	 *  Table definitions for table itemCouponMapping.
	 */
	public class ItemCouponMappingTable implements BaseColumns 
	{
		public final Uri CONTENT_URI = Uri.parse("content://" + getAuthority() + "/" + "itocmap");
		/**
		 * Unlike ROWID below, this sorts on the BaseColumns "_id" column.
		 */
		public static final String DEFAULT_SORT_ORDER = "_id DESC";
		public static final String ROWID = "rowid";
		public static final String ITEM_CODE = "responseItemCode";
		public static final String ITEM_SEQUENCE = "itemSequence";
		public static final String QUANTITY = "quantity";
		/**
		 * Here "price" and "description" are the same column names ItemsTable uses for PRICE and
		 * DESCRIPTION.
		 */
		public static final String COUPON_PRICE = "price";
		public static final String COUPON_DESCRIPTION = "description";

		private ItemCouponMappingTable()
		{
		}

		String copyright()
		{
			return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Works Ltd.\n\n";
		}
	};
	
	/**
	 *  Table definitions for table itemLinkedMapping.
	 */
	public class ItemLinkedItemMappingTable implements BaseColumns 
	{
		/**
		 * This table has the same column names as ItemCouponMappingTable and differs only in the
		 * path segment "itolimap".
		 */
		public final Uri CONTENT_URI = Uri.parse("content://" + getAuthority() + "/" + "itolimap");
		public static final String DEFAULT_SORT_ORDER = "_id DESC";
		public static final String ROWID = "rowid";
		public static final String ITEM_CODE = "responseItemCode";
		public static final String ITEM_SEQUENCE = "itemSequence";
		public static final String QUANTITY = "quantity";
		public static final String ITEM_PRICE = "price";
		public static final String ITEM_DESCRIPTION = "description";

		private ItemLinkedItemMappingTable()
		{
		}

		String copyright()
		{
			return "\n\nCOPYRIGHT (C) 1996, 2012 Northwind Retail Works Ltd.\n\n";
		}
	};

	/**
	 *  Table definitions for table cpreceipts, the consumer payment receipts
	 *  (_id, date, time, transaction_total, barcode_image, receipt_image, create_time_millis).
	 */
	public class ConsumerPaymentReceiptsTable implements BaseColumns 
	{
		/**
		 * No column constants are defined here; only BaseColumns._ID and _COUNT are inherited.
		 */
		public final Uri CONTENT_URI = Uri.parse("content://" + getAuthority() + "/" + "cpreceipts");

		private ConsumerPaymentReceiptsTable()
		{
		}
	};

	static String copyright() {
		return "\n\n"
				+ "COPYRIGHT (C) 1996, 2012 Northwind Retail Works Ltd."
				+ "\n\n";
	}

}
