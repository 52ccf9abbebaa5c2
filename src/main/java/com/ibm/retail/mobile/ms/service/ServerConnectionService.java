/*
 * Android service that owns a single MobileServerConnection and relays between bound client apps
 * and that connection. Clients bind and send Messages to a Messenger whose handler dispatches on
 * msg.what. Codes 1 and 2 register and unregister the reply Messenger, and 3 starts a connection.
 * The other codes forward status queries, item entry, voids, user data, error reports and
 * callbacks to the connection, and each is ignored when no connection exists. Replies go out
 * through sendToClients to the registered list. The handler and the connection are both created
 * through FactoryImpl, with the base classes as fallbacks.
 */
package com.ibm.retail.mobile.ms.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.ibm.retail.mobile.device.factory.FactoryImpl;
import com.ibm.retail.mobile.device.msg.CallbackPOSBCReplyMsg;
import com.ibm.retail.mobile.ms.util.GlobalState;

import java.util.ArrayList;

public class ServerConnectionService extends Service {
    static final String COPYRIGHT =
            "\n\nLICENSED MATERIALS - PROPERTY OF Example Retail Systems, Inc. (ERS)\n" +
                    "COPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.  All Rights Reserved.\n" +
                    "US Government Users Restricted Rights - Use, duplication or\n" +
                    "disclosure restricted by GSA ADP Schedule Contract with ERS, Inc.\n\n";

    private static final String TAG = ServerConnectionService.class.getSimpleName();
    /**
     * Null before onCreate, after onDestroy, or if even the base connection could not be built.
     * The handler checks for null, so commands arriving in those states are dropped.
     */
    protected MobileServerConnection mServerThread;
    protected boolean serviceActive;

    /**
     * Every access locks the list itself, because sendToClients can be reached from threads other
     * than the handler.
     */
    private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    private final Messenger mMessenger;

    /**
     * mMessenger is final, so the handler must exist at construction. The factory key
     * "serverConnectionIncomingHandler" receives this service as its argument. Any Throwable falls
     * back to a plain IncomingHandler. A no-argument Handler binds to the looper of the thread
     * constructing the service.
     */
    public ServerConnectionService() {
        IncomingHandler ih;
        try {
            FactoryImpl fact = FactoryImpl.getInstance();
            Object[] objects = new Object[1];
            objects[0] = this;
            ih = (IncomingHandler) fact.createObject("serverConnectionIncomingHandler", objects);
            Log.i(TAG, "Created IncomingHandler: " + ih);
        } catch (Throwable t) {
            Log.e(TAG, "Unable to create Incoming Handler", t);
            ih = new IncomingHandler();
        }

        mMessenger = new Messenger(ih);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Creating ServerConnectionService.");
        serviceActive = true;
        try {
            // A base connection is built first so that if the factory throws, mServerThread still
            // holds a usable default, which is then started. If this constructor throws, the outer
            // catch logs and nothing is started.
            mServerThread = new MobileServerConnection(this);
            try {
                FactoryImpl fact = FactoryImpl.getInstance();
                Object[] objects = new Object[1];
                objects[0] = this;
                mServerThread = (MobileServerConnection) fact.createObject("mobileSeverConnection", objects);
            } catch (Throwable t) {
                Log.e(TAG, "Factory could not instantiate MobileServerConnection from mobileclasses.properties.", t);
            }
            mServerThread.start();
        } catch (Throwable t) {
            Log.e(TAG, "ERROR: Unable to create MobileServerConnection", t);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // With START_STICKY the system recreates the service after killing it, and the intent
        // passed on such a restart can be null.
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceActive = false;
        Log.i(TAG, "Destroying ServerConnectionService.");

        // we can't do anything which will block, or we'll make an Android not responding dialog.  so do it in another thread.
        new ServiceDestructionCleanup().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerThread);
        // Clearing the field right after handing the connection to the task makes any later
        // handler commands no-ops.
        mServerThread = null;
    }

    public boolean isServiceActive() {
        return serviceActive;
    }

    class ServiceDestructionCleanup extends AsyncTask<MobileServerConnection, Void, String> {
        @Override
        protected String doInBackground(MobileServerConnection... servers) {
            Log.i("ServiceDestructionCleanup", "Performing cleanup.");

            try {
                // Exceptions from disconnect are swallowed, so cleanup failures are never
                // reported.
                for (MobileServerConnection server : servers) {
                    Log.d("ServiceDestructionCleanup", "Disconnecting connection");
                    server.disconnect(true);
                }
            } catch (Exception ignore) {
            }
            return null;
        }
    }

    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The list is cleared first, so the latest client to register replaces any earlier
                // one.
                case 1:
                    synchronized (mClients) {
                        // For now, we want only one of them
                        mClients.clear();
                        mClients.add(msg.replyTo);
                    }
                    break;
                case 2:
                    synchronized (mClients) {
                        if (mClients.contains(msg.replyTo)) {
                            mClients.remove(msg.replyTo);
                        }
                    }
                    break;
                case 6:
                    if (mServerThread != null)
                        mServerThread.queryStatus();
                    break;
                // Bundle.getBoolean returns false for missing keys, so an empty bundle connects
                // with both flags false.
                case 3:
                    Bundle bundle = msg.getData();
                    boolean enableWiFi = bundle.getBoolean("USER_DATA");
                    boolean disableStaticIp = bundle.getBoolean("USER_DATA2");
                    connectToServer(enableWiFi, disableStaticIp);
                    break;
                case 7:
                    if (mServerThread != null) {
                        bundle = msg.getData();
                        String itemCode = bundle.getString("ITEM_CODE");
                        String symbology = bundle.getString("ITEM_CODE_FORMAT");
                        String scanCategory = bundle.getString("SCAN_CATEGORY");
                        mServerThread.itemEntry(itemCode, symbology, scanCategory);
                    }
                    break;
                case 8:
                    if (mServerThread != null) {
                        bundle = msg.getData();
                        String itemCode = bundle.getString("ITEM_CODE");
                        String itemseq = bundle.getString("ITEMSEQ");
                        mServerThread.voidItem(itemCode, itemseq);
                    }
                    break;
                // The void is offline only when USER_DATA equals "OFFLINE" exactly. A null bundle
                // or any other value gives an online void.
                case 9:
                    if (mServerThread != null) {
                        boolean offline = false;
                        bundle = msg.getData();
                        if (bundle != null) {
                            String userData = bundle.getString("USER_DATA");
                            if (userData != null && userData.equals("OFFLINE")) {
                                offline = true;
                            }
                        }
                        mServerThread.voidTransaction(offline);
                    }
                    break;
                // A present ITEMCODE marks a quantity change: USER_DATA goes through parseQuantity
                // along with ITEMSEQ. Otherwise USER_DATA and ALERT_ID are sent as a user-data
                // reply.
                case 11:
                    if (mServerThread != null) {
                        bundle = msg.getData();
                        String data = bundle.getString("USER_DATA");
                        String alertId = bundle.getString("ALERT_ID");
                        String itemCode = bundle.getString("ITEMCODE");
                        if (itemCode != null) {
                            String qty = mServerThread.parseQuantity(data);
                            String itemSeq = bundle.getString("ITEMSEQ");
                            mServerThread.fireQtyChange(qty, itemSeq, itemCode, true, true);
                        } else {
                            mServerThread.sendUserData(data, alertId);
                        }
                    }
                    break;
                case 110:
                    if (mServerThread != null) {
                        mServerThread.sendUserData("retry_session_not_available", null);
                    }
                    break;
                case 12:
                    if (mServerThread != null) {
                        bundle = msg.getData();
                        String userData = bundle.getString("USER_DATA");
                        String userData2 = bundle.getString("USER_DATA2");
                        // USER_DATA2 is passed as the first argument and USER_DATA as the second.
                        mServerThread.fireErrorReport(userData2, userData);
                    }
                    break;
                case 122:
                    if (mServerThread != null) {
                        // The reply comes from the GlobalState singleton rather than from the
                        // message bundle, so it must be stored there before code 122 is sent.
                        CallbackPOSBCReplyMsg callBackPOSBCReplyMsg = GlobalState.getInstance().getCallBackPOSBCReplyMsg();
                        mServerThread.fireCallbackEvent(callBackPOSBCReplyMsg);
                    }
                    break;
                default:
                    // Unlisted codes reach the default Handler implementation, which does nothing.
                    super.handleMessage(msg);
            }
        }

        public String copyright() {
            return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
        }
    }

    /**
     * Without a connection, code 104 is sent to the clients instead of connecting.
     */
    public void connectToServer(boolean enableWiFi, boolean disableStaticIp) {
        if (mServerThread != null) {
            mServerThread.connect(enableWiFi, disableStaticIp);
        } else {
            sendToClients(Message.obtain(null, 104));
        }
    }

    public void sendToClients(Message msg) {
        // Holding the lock for the whole loop keeps register and unregister requests from
        // interleaving with a broadcast.
        synchronized (mClients) {
            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {
                    mClients.get(i).send(msg);
                } catch (RemoteException e) {
                    // The client is dead. Remove it from the list;
                    // we are going through the list from back to front
                    // so this is safe to do inside the loop.
                    mClients.remove(i);
                }
            }
        }
    }

    /**
     * Provides a copyright statement
     *
     * @return String
     */
    static String copyright() {
        return COPYRIGHT;
    }
}
