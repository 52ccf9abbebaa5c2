/*
 * Runs as a sticky Android service that turns beacon detections from the MPact client into
 * location events and relays them over a Messenger to the shopper app. onCreate builds an in-store
 * flag, a store-exit watchdog timer that clears it and a foreground flag, then binds the MPact
 * client. When that binding connects, MyMPactClientConsumer installs the notifier and creates the
 * ParameterManager, which starts or stops the client from defaults, the mobileserver configuration
 * bundle, shared preferences and updates sent by the app. Each detected tag marks the shopper as
 * in store, re-arms the watchdog and enqueues an event; sendLocationEvents flushes the queue once
 * the app has supplied a reply Messenger and enabled location messages, dropping repeats. When the
 * watchdog fires, the queue, delivery history and notification are cleared and parameters reset,
 * while detection time and exit threshold kept in shared preferences let a restarted service
 * resume the in-store state.
 */
package com.ibm.retail.mobile.ms.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.ibm.retail.mobile.device.msg.NRSCLocationMsg;
import com.ibm.retail.mobile.ms.util.GlobalState;
import com.ibm.retail.mobile.ms.util.NRSCConstants;
import com.ibm.retail.si.util.AEFBundle;
import com.ibm.retail.si.util.AEFException;
import com.velderen.amplify.android.util.Constants;
import com.zebra.mpact.mpactclient.MPactBeaconType;
import com.zebra.mpact.mpactclient.MPactCategoryValue;
import com.zebra.mpact.mpactclient.MPactClient;
import com.zebra.mpact.mpactclient.MPactClientConsumer;
import com.zebra.mpact.mpactclient.MPactClientNotifier;
import com.zebra.mpact.mpactclient.MPactProximity;
import com.zebra.mpact.mpactclient.MPactTag;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

/**
 * A service that provides location awareness services to the mobile shopper. The service exists solely to relay
 * location event messages to the mobile shopper Android app.
 */
public class NRSCLocationService extends Service
{
    private static final String TAG = "NRSCLocationService";

    private static final boolean TRACE = false;

    /**
     * Converts minute settings into the millisecond delays that Timer expects; 5 minutes gives
     * 300,000 ms.
     */
    private static final int MILLIS_PER_MINUTE = 60000;

    /**
     * The maximum number of location events that may be enqueued for delivery. Older events are discarded in favor of
     * newer ones.
     */
    private static final int MAX_ENQUEUED_LOCATION_EVENTS = 100;

    /**
     * A timer to regularly log a message for troubleshooting.
     */
    private final Timer mHeartbeatTimer = new Timer("NRSCLocationService:Heartbeat");
    /**
     * Heartbeat interval in minutes; both onCreate branches wait this long before the first log
     * entry and then repeat it every 300,000 ms.
     */
    private static final int mHeartbeatIntervalMinutes = 5;

    /**
     * A queue of location events to be delivered to the mobile shopper Android app.
     */
    private final Deque<LocationEvent> mLocationEvents = new ArrayDeque<>();

    /**
     * The location event delivery mechanism.
     */
    @Nullable
    private Messenger mLocationEventMessenger;

    /**
     * Receives messages from the mobile shopper Android app: runtime parameters, the location event messenger and
     * the app's foreground/background state.
     */
    private final Messenger mInboundMessenger = new Messenger(new InboundMessageHandler(this));

    /**
     * Interface to manage the MPact SDK. The consumer callback interface.
     */
    private final MPactClientConsumer mMPactClientConsumer = new MyMPactClientConsumer();

    /**
     * Interface to manage the MPact SDK. The events notifier.
     */
    private final MPactClientNotifier mMPactClientNotifier = new MyMPactClientNotifier();

    /**
     * Interface to manage the MPact SDK. The object used to start/stop beacon detection.
     */
    @Nullable
    private MPactClient mMPactClient;

    /**
     * The runtime parameter manager.
     */
    private ParameterManager mParameterManager;

    /**
     * If true, then this app currently is in a state indicating in-store shopping. That state is maintained by beacon
     * detections; a watchdog timer times the state out after a period without any.
     */
    private Flag mInStore;

    /**
     * If true, the app is in the foreground.
     */
    private Flag mAppIsForeground;

    /**
     * Times the in-store state out: the runnable built in onCreate clears mInStore when it fires,
     * and each beacon detection restarts it. Its callback runs on the watchdog's own Timer thread,
     * not the main thread. It stays null when the device is below the minimum SDK, which onDestroy
     * checks.
     */
    private WatchdogTimer mStoreExitWatchdogTimer;

    /**
     * The most recently delivered location event.
     */
    @Nullable
    private LocationEvent mMostRecentlyDeliveredLocationEvent;

    /**
     * The location event delivery time history is maintained in the form of a map containing the time (in seconds from
     * System.currentTimeMillis()) of the most recent delivery of each distinct event.
     */
    private Map<LocationEvent, Long> mLocationEventDeliveryTimeSeconds = new HashMap<>();

    /**
     * Clears the location event queue.
     */
    private void clearLocationEvents()
    {
        // Locks the queue because beacon callbacks, the main-thread message handler and the
        // watchdog's timer thread can all reach these collections; the most-recent marker and
        // history map are reset with it so an event seen before a store exit can be delivered
        // again on the next visit.
        synchronized (mLocationEvents)
        {
            mLocationEvents.clear();
            mMostRecentlyDeliveredLocationEvent = null;
            mLocationEventDeliveryTimeSeconds.clear();
        }
    }

    /**
     * Enables bluetooth.
     */
    private void enableBluetooth()
    {
        // Bluetooth is turned on only when parameters exist, neither retailer nor consumer has
        // disabled location, and the location permission is granted; before the MPact client
        // connects mParameterManager is still null, so every call refuses.
        if (null == mParameterManager
            || mParameterManager.isRetailerLocationDisabled()
            || mParameterManager.isConsumerLocationDisabled()
            || ! mParameterManager.isLocationPermissionGranted())
        {
            Log.i(TAG, "Enabling bluetooth is not allowed");
        }
        else
        {
            // getDefaultAdapter returns null on a device without Bluetooth; enable() only requests
            // the change, which the platform completes asynchronously.
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null
                && ! bluetoothAdapter.isEnabled())
            {
                Log.i(TAG, "Enabling bluetooth");
                bluetoothAdapter.enable();
            }
            else
            {
                Log.i(TAG, "Bluetooth is already enabled");
            }
        }
    }

    /**
     * Handles an inbound message from the mobile shopper Android app.
     *
     * @param msg
     *            A message from the mobile shopper Android app.
     *
     * @return true if the message was handled; false, otherwise.
     */
    private boolean handleInboundMessage(final Message msg)
    {
        // Stays false for unrecognized ids, which InboundMessageHandler then passes on to
        // Handler's default handling.
        boolean handled = false;

        switch (msg.what)
        {
            case NRSCConstants.MSG_REMOVE_LOCATION_EVENT_MESSENGER:
                Log.i(TAG, "handleInboundMessage: MSG_REMOVE_LOCATION_EVENT_MESSENGER");
                // Events detected after this stay queued until a new messenger arrives with
                // MSG_SET_LOCATION_EVENT_MESSENGER.
                mLocationEventMessenger = null;
                handled = true;
                break;

            case NRSCConstants.MSG_UPDATE_CONFIGURATION:
                Log.i(TAG, "handleInboundMessage: MSG_UPDATE_CONFIGURATION");
                // An update received before the MPact client connects finds no ParameterManager
                // and is dropped; it is not buffered for later.
                if (null != mParameterManager)
                {
                    mParameterManager.update(msg.getData());
                }
                handled = true;
                break;

            case NRSCConstants.MSG_APP_IS_FOREGROUND:
                Log.i(TAG, "handleInboundMessage: MSG_APP_IS_FOREGROUND");
                // Setting true fires the foreground flag's listener, which tries to enable
                // Bluetooth; repeating the same value does nothing because Flag notifies only on a
                // change.
                mAppIsForeground.set(true);
                removeStartShoppingNotification();
                handled = true;
                break;

            case NRSCConstants.MSG_APP_IS_BACKGROUND:
                Log.i(TAG, "handleInboundMessage: MSG_APP_IS_BACKGROUND");
                mAppIsForeground.set(false);
                handled = true;
                break;

            case NRSCConstants.MSG_SET_LOCATION_EVENT_MESSENGER:
                Log.i(TAG, "handleInboundMessage: MSG_SET_LOCATION_EVENT_MESSENGER = " + msg.replyTo);
                // replyTo carries the app's Messenger; storing it triggers an immediate flush of
                // events queued while no listener existed.
                mLocationEventMessenger = msg.replyTo;
                sendLocationEvents();
                handled = true;
                break;

            default:
                Log.e(TAG, "handleInboundMessage: Unrecognized message Id: " + msg.what);
                break;
        }

        return handled;
    }

    @Override
    @MainThread
    public IBinder onBind(final Intent intent)
    {
        // Clients reach the service only through this Messenger; its Handler is built during
        // service construction, so inbound messages run on the main thread's looper.
        return mInboundMessenger.getBinder();
    }

    @Override
    @MainThread
    public void onCreate()
    {
        Log.i(TAG, "Creating service");
        super.onCreate();

        // Below the minimum SDK nothing else is created: no flags, watchdog, parameters or MPact
        // binding, only a heartbeat that logs the disabled state.
        if (Build.VERSION.SDK_INT < NRSCConstants.LOCATION_MIN_ANDROID_SDK_INT)
        {
            Log.i(TAG, "Device does not meet minimum required Android version; service is disabled");

            // Timer.schedule with a start Date and a period runs with fixed delay: the first entry
            // comes five minutes after creation, then one every five minutes.
            mHeartbeatTimer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    Log.i(TAG, "Service is disabled");
                }
            }, new Date(System.currentTimeMillis() + mHeartbeatIntervalMinutes * MILLIS_PER_MINUTE), mHeartbeatIntervalMinutes * MILLIS_PER_MINUTE);
        }
        else
        {
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Both values were written by earlier runs: the time of the last beacon detection and
            // the last applied store-exit threshold; 0 means never written.
            final long locationTimeMillis = sharedPrefs.getLong("mob_sh_pref_nrsc_location_time_millis", 0);
            final int storeExitThresholdMinutes =
                sharedPrefs.getInt("mob_sh_pref_nrsc_store_exit_threshold_minutes", 0);
            final long storeExitThresholdMillis = storeExitThresholdMinutes * MILLIS_PER_MINUTE;
            final long locationTimeElapsedMillis = System.currentTimeMillis() - locationTimeMillis;
            // Counts as restarted in store only when both stored values exist and the last
            // detection is newer than the threshold. Example: threshold 120 minutes (7,200,000 ms)
            // and last detection 30 minutes ago (1,800,000 ms) gives true; 130 minutes ago gives
            // false.
            final boolean serviceRestartedInStore =
                locationTimeMillis > 0 && storeExitThresholdMinutes > 0
                    && locationTimeElapsedMillis < storeExitThresholdMillis;
            if (serviceRestartedInStore)
            {
                Log.i(TAG, "Service restarted in store");
            }

            // Created before mInStore because mInStore's listener starts it; the runnable reads
            // mInStore only when the timer fires, by which time that field is set.
            mStoreExitWatchdogTimer = new WatchdogTimer("StoreExit", new Runnable() {
                @Override
                public void run()
                {
                    mInStore.set(false);
                }
            });

            // The initial value comes from the restart check and the constructor fires no
            // listener, so a restarted in-store service neither posts the notification nor arms
            // the watchdog here; the block below arms it instead.
            mInStore = new Flag("InStore", serviceRestartedInStore, new Flag.OnChangeListener() {
                @Override
                public void onFlagChanged(final boolean value)
                {
                    if (value)
                    {
                        Log.i(TAG, "Entering store");
                        // mAppIsForeground is assigned further down in onCreate; this listener
                        // runs only from a later set call, after that assignment.
                        if (! mAppIsForeground.get())
                        {
                            postStartShoppingNotification();
                        }
                        // Entering the store arms the watchdog with the current threshold; later
                        // detections only restart it. A threshold below 1 makes setTimeoutMinutes
                        // throw IllegalArgumentException.
                        mStoreExitWatchdogTimer.start(mParameterManager.getStoreExitThresholdMinutes());
                    }
                    else
                    {
                        Log.i(TAG, "Exiting store");
                        // Exiting runs on the watchdog's Timer thread: it drops queued events and
                        // delivery history, removes the prompt, and resets parameters to defaults
                        // and stored preferences, discarding values the app sent with
                        // MSG_UPDATE_CONFIGURATION.
                        clearLocationEvents();
                        removeStartShoppingNotification();
                        mParameterManager.reset();
                    }
                }
            });

            if (serviceRestartedInStore)
            {
                // Arms the watchdog only for the time left before the stored threshold would have
                // expired, rounded down and clamped to at least 1 minute. Example: 7,200,000 −
                // 1,800,000 = 5,400,000 ms gives 90 minutes; 119.5 minutes elapsed gives 0, raised
                // to 1.
                int storeExitTimeoutMinutes = (int) ((storeExitThresholdMillis - locationTimeElapsedMillis) / MILLIS_PER_MINUTE);
                if (storeExitTimeoutMinutes < 1)
                {
                    storeExitTimeoutMinutes = 1;
                }
                mStoreExitWatchdogTimer.start(storeExitTimeoutMinutes);
                // Restores the full threshold after arming so later restart() calls from beacon
                // detections wait the whole period rather than the shortened remainder.
                mStoreExitWatchdogTimer.setTimeoutMinutes(storeExitThresholdMinutes);
            }

            // Starts false; the app reports its state with MSG_APP_IS_FOREGROUND or
            // MSG_APP_IS_BACKGROUND. Only the change to true acts, by trying to enable Bluetooth.
            mAppIsForeground = new Flag("AppIsForeground", false, new Flag.OnChangeListener() {
                @Override
                public void onFlagChanged(final boolean value)
                {
                    if (value)
                    {
                        enableBluetooth();
                    }
                }
            });

            // Further setup (beacon type, notifier, ParameterManager) happens in
            // MyMPactClientConsumer.onMPactClientServiceConnect, not here.
            mMPactClient = MPactClient.getInstanceForApplication(this);
            mMPactClient.bind(mMPactClientConsumer);

            mHeartbeatTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    Log.i(TAG, "Service is running");
                }
            }, new Date(System.currentTimeMillis() + mHeartbeatIntervalMinutes * MILLIS_PER_MINUTE), mHeartbeatIntervalMinutes * MILLIS_PER_MINUTE);
        }
    }

    @Override
    @MainThread
    public void onDestroy()
    {
        Log.i(TAG, "Destroying service");

        try
        {
            // The notifier is cleared before unbinding so no beacon callback reaches a service
            // being torn down; failures are logged and swallowed so the rest of teardown still
            // runs.
            if (null != mMPactClient
                && mMPactClient.isBound(mMPactClientConsumer))
            {
                Log.i(TAG, "Unbinding MPactClient from MPactClientConsumer");
                mMPactClient.setNotifier(null);
                mMPactClient.unBind(mMPactClientConsumer);
            }
        }
        catch (final Throwable ignore)
        {
            Log.e(TAG, "Error unbinding MPactClient from MPactClientConsumer", ignore);
        }

        // Cancelling each Timer ends its background thread and discards its pending tasks,
        // including an armed store-exit countdown, so nothing fires after destruction. The
        // watchdog is null when onCreate took the disabled branch.
        mHeartbeatTimer.cancel();
        if (null != mStoreExitWatchdogTimer)
        {
            mStoreExitWatchdogTimer.mTimer.cancel();
        }

        try
        {
            super.onDestroy();
        }
        catch (final Throwable ignore)
        {
            Log.e(TAG, "Error destroying service", ignore);
        }
    }

    @Override
    @MainThread
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        Log.i(TAG, "Service started(" + intent + ", " + flags + ", " + startId + ")");
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // uses the persisted detection time to resume the in-store state.
        return START_STICKY;
    }

    /**
     * Not called while onUnbind returns false.
     */
    @Override
    @MainThread
    public void onRebind(final Intent intent)
    {
        ;
    }

    @Override
    @MainThread
    public boolean onUnbind(final Intent intent)
    {
        // Returning false tells the system not to call onRebind when clients bind again.
        return false;
    }

    /**
     * Saves the specified location event and attempts to deliver it to the mobile shopper Android app. The event
     * may not be delivered if the recipient has not established a location event listener. Its delivery will be
     * deferred until one is established.
     *
     * @param locationEvent
     *            The location event to be saved and delivered.
     */
    private void postLocationEvent(@NonNull final LocationEvent locationEvent)
    {
        // Equality is by location id, so a second event for an id still waiting in the queue is
        // dropped rather than queued twice.
        synchronized (mLocationEvents)
        {
            if (mLocationEvents.contains(locationEvent))
            {
                Log.i(TAG, "Duplicate of enqueued location event; discarding event");
            }
            else
            {
                // The queue is bounded at 100: add appends at the tail and remove takes the head,
                // so the 101st event evicts the oldest one.
                if (mLocationEvents.size() >= MAX_ENQUEUED_LOCATION_EVENTS)
                {
                    Log.w(TAG, "Location event queue is full; discarding oldest event");
                    mLocationEvents.remove();
                }

                Log.i(TAG, "Posting to location event queue");
                mLocationEvents.add(locationEvent);
            }
        }

        // Called outside the lock; sendLocationEvents takes the same lock itself before walking
        // the queue.
        sendLocationEvents();
    }

    /**
     * Posts a notification prompting the user to start shopping. The notification launches the app when clicked on.
     */
    private void postStartShoppingNotification()
    {
        Log.i(TAG, "Posting 'Start Shopping' notification");

        final String appName =
            GlobalState.myGetString(TAG, this, GlobalState.getResId(this,
                                                                    "string",
                                                                    "mob_sh_app_name"));
        final String packageName = getPackageName();
        final PackageManager packageManager = getPackageManager();

        // The launch intent reopens the app's main activity; CLEAR_TOP with SINGLE_TOP brings an
        // existing instance forward instead of stacking a new one.
        final Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Tapping launches the app and auto-cancel removes the notification; the vibration pattern
        // waits 0 ms, vibrates 300 ms, pauses 100 ms and vibrates 300 ms, and the light blinks
        // white 1000 ms on, 500 ms off.
        final Notification notification = new NotificationCompat.Builder(this)
            .setSmallIcon(GlobalState.getResId(this,
                                               "drawable",
                                               "mob_sh_status_notify_cart"))
            .setTicker(appName)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(appName)
            .setContentText(GlobalState.myGetString(TAG, this, GlobalState.getResId(this,
                                                                                   "string",
                                                                                   "mob_sh_nrsc_notification_start_shopping")))
            .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
            .setAutoCancel(true)
            .setLocalOnly(true)
            .setLights(Color.WHITE, 1000, 500)
            .setVibrate(new long[] {
                0,
                300,
                100,
                300
            }).build();

        final NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The scan-and-shop notification is cancelled first so the shopper sees only this prompt;
        // posting under a fixed id replaces any earlier copy.
        notificationManager.cancel(Constants.SCAN_AND_SHOP_NOTIFICATION);
        notificationManager.notify(NRSCConstants.START_SHOPPING_NOTIFICATION_ID, notification);
    }

    /**
     * Removes the "Start Shopping" notification, if it is active.
     */
    private void removeStartShoppingNotification()
    {
        Log.i(TAG, "Removing Start Shopping notification");

        final NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Both ids are cancelled, matching the pair postStartShoppingNotification manages;
        // cancelling an id that is not shown has no effect.
        notificationManager.cancel(Constants.SCAN_AND_SHOP_NOTIFICATION);
        notificationManager.cancel(NRSCConstants.START_SHOPPING_NOTIFICATION_ID);
    }

    /**
     * Returns the NRSC location service copyright.
     *
     * @return String containing the copyright
     */
    public static String copyright()
    {
        return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Corp.\n\n";
    }

    /**
     * Attempts to send pending location events to the mobile shopper Android app. The events may not be sent if the
     * recipient has not established a location event listener. Their delivery will be deferred until one is established.
     */
    private void sendLocationEvents()
    {
        // This size check runs without the lock; it only decides whether to try, and the loop
        // below re-reads the queue under the lock.
        Log.i(TAG, "Pending location events count is " + mLocationEvents.size());
        if (mLocationEvents.size() > 0)
        {
            final Messenger locationEventMessenger = mLocationEventMessenger;
            // A local copy keeps one messenger for the whole flush even if the field changes
            // meanwhile.
            if (null == locationEventMessenger)
            {
                Log.i(TAG, "No event listener; deferring delivery");
            }
            else if (null != mParameterManager
                     && mParameterManager.getMobileEngineSupportsLocation())
            {
                // Empties the queue head-first; every branch either removes the head or breaks, so
                // the loop ends.
                synchronized (mLocationEvents)
                {
                    LocationEvent locationEvent = mLocationEvents.peek();
                    while (null != locationEvent)
                    {
                        // First rule: an event equal to the last one delivered is dropped, however
                        // long ago that delivery was.
                        if (locationEvent.equals(mMostRecentlyDeliveredLocationEvent))
                        {
                            Log.i(TAG,
                                  "Duplicate of the most recently delivered location event; discarding");
                            mLocationEvents.remove();
                        }
                        else
                        {
                            // Second rule, per-id history in whole seconds. Example: with a 300 s
                            // interval, id A delivered at 1000 s, then B; A again at 1200 s is
                            // dropped (200 < 300), while at 1400 s it is delivered (400 ≥ 300).
                            final long timeSeconds = System.currentTimeMillis() / 1000;
                            final Long lastDeliveryTimeSeconds =
                                mLocationEventDeliveryTimeSeconds.get(locationEvent);

                            if (null != lastDeliveryTimeSeconds
                                && (timeSeconds - lastDeliveryTimeSeconds) < mParameterManager.getMinDupIntervalSeconds())
                            {
                                Log.i(TAG, "Duplicate of a recently delivered location event; discarding");
                                mLocationEvents.remove();
                            }
                            else
                            {
                                Log.i(TAG, "Delivering location event " + locationEvent);

                                try
                                {
                                    // The head is removed only after send succeeds, so an event
                                    // whose delivery fails stays at the front for the next flush.
                                    locationEventMessenger.send(locationEvent.toMessage());
                                    mLocationEvents.remove();

                                    mMostRecentlyDeliveredLocationEvent = locationEvent;
                                    mLocationEventDeliveryTimeSeconds.put(locationEvent, timeSeconds);
                                }
                                catch (final RemoteException e)
                                {
                                    Log.e(TAG, "Error delivering location event; app has terminated", e);
                                    // A RemoteException means the app's process is gone; the
                                    // messenger is dropped and the loop stops, leaving the rest
                                    // queued until MSG_SET_LOCATION_EVENT_MESSENGER supplies a new
                                    // one.
                                    mLocationEventMessenger = null;
                                    break;
                                }
                            }
                        }

                        locationEvent = mLocationEvents.peek();
                    }
                }
            }
            else
            {
                // Delivery also waits until the app sends nrsc.location.msg.supported = true in
                // MSG_UPDATE_CONFIGURATION; it defaults to false and reverts to false on every
                // reset.
                Log.i(TAG, "Mobile Engine has not enabled location messages; deferring delivery");
            }
        }
    }

    /**
     * A location event handler to be passed to MPactClient.
     */
    private class MyMPactClientNotifier implements MPactClientNotifier
    {
        /**
         * The configuration-change callbacks only log; the values themselves are set by
         * ParameterManager.apply.
         */
        @Override
        public void didChangeBeaconType(final MPactBeaconType mPactBeaconType)
        {
            Log.i(TAG, "MyMPactClientNotifier: Beacon type changed to " + mPactBeaconType);
        }

        @Override
        public void didChangeIBeaconUUID(final String s)
        {
            Log.i(TAG, "MyMPactClientNotifier: iBeacon UUID changed to " + s);
        }

        @Override
        public void didChangeProximityRange(final MPactProximity mPactProximity)
        {
            Log.i(TAG, "MyMPactClientNotifier: Proximity range changed to " + mPactProximity);
        }

        @Override
        public void didDetermineClosestTag(final MPactTag mPactTag)
        {
            try
            {
                // Written before the tag is validated, so every detection callback refreshes the
                // timestamp onCreate compares against the store-exit threshold after a restart.
                PreferenceManager.getDefaultSharedPreferences(NRSCLocationService.this)
                    .edit()
                    .putLong("mob_sh_pref_nrsc_location_time_millis",
                             System.currentTimeMillis())
                    .apply();

                Log.i(TAG, "MyMPactClientNotifier: Beacon detected");
                if (null == mPactTag)
                {
                    Log.e(TAG, "MyMPactClientNotifier: MPactTag is null");
                }
                else
                {
                    // Null and empty ids are logged and ignored: no store entry, no watchdog
                    // restart and no event.
                    final String locationId = mPactTag.getTagID();
                    if (null == locationId)
                    {
                        Log.e(TAG, "MyMPactClientNotifier: MPactTag.getTagID() returned null");
                    }
                    else if (locationId.isEmpty())
                    {
                        Log.e(TAG, "MyMPactClientNotifier: MPactTag.getTagID() is empty");
                    }
                    else
                    {
                        Log.i(TAG, "MyMPactClientNotifier: Location id is '" + locationId + "'");
                        // Already in store: push the exit deadline back by a full threshold.
                        // Otherwise setting the flag fires the entry listener, which arms the
                        // watchdog and may post the notification.
                        if (mInStore.get())
                        {
                            mStoreExitWatchdogTimer.restart();
                        }
                        else
                        {
                            mInStore.set(true);
                        }
                        // The event is queued and a delivery attempt made on this callback's
                        // thread.
                        postLocationEvent(new LocationEvent(locationId));
                    }
                }
            }
            catch (Throwable e)
            {
                // Any failure above is logged and swallowed so it does not propagate into the
                // MPact client's callback.
                Log.e(TAG, "MyMPactClientNotifier#didDetermineClosestTag() failed", e);
            }
        }

        @Override
        public void didDetermineState(final int i)
        {
            // The int state logs as INSIDE only for 1; any other value prints OUTSIDE. None of the
            // three overloads changes service state.
            Log.i(TAG,
                  "MyMPactClientNotifier: Determined state: "
                      + (i == 1 ? "INSIDE" : "OUTSIDE"));
        }

        @Override
        public void didDetermineState(final int i,
                                      final MPactCategoryValue mPactCategoryValue)
        {
            Log.i(TAG,
                  "MyMPactClientNotifier: Determined state: "
                      + (i == 1 ? "INSIDE" : "OUTSIDE")
                      + ", category=" + mPactCategoryValue);
        }

        @Override
        public void didDetermineState(final int i,
                                      final Integer major,
                                      final Integer minor)
        {
            Log.i(TAG,
                  "MyMPactClientNotifier: Determined state: "
                      + (i == 1 ? "INSIDE" : "OUTSIDE")
                      + ", major=" + major
                      + ", minor=" + minor);
        }

        @Override
        public void onBLEServiceCrashed()
        {
            // Logged only; no recovery or restart is attempted here.
            Log.e(TAG, "MyMPactClientNotifier: BLE service crashed");
        }

        @Override
        public void onUserDeviceNotSupported()
        {
            Log.w(TAG, "MyMPactClientNotifier: User device not supported");
        }
    }

    /**
     * A bridge between MPactClient and NRSCLocationService.
     */
    private class MyMPactClientConsumer implements MPactClientConsumer
    {
        @Override
        public void onMPactClientServiceConnect()
        {
            try
            {
                // Assert throws an AssertionFailedError if the client is missing; it is caught
                // below like any other failure, skipping the rest of the setup.
                Assert.assertNotNull(mMPactClient);

                Log.i(TAG, "Setting beacon type to iBeacon");
                // Beacon type and notifier are set before ParameterManager is created, because its
                // constructor calls apply, which may start the client; the notifier is then
                // already in place for detections.
                mMPactClient.setBeaconType(MPactBeaconType.iBeacon);

                Log.i(TAG, "Setting notifier to " + mMPactClientNotifier);
                mMPactClient.setNotifier(mMPactClientNotifier);

                // Creating the manager loads defaults, configuration and preferences and applies
                // them; until here configuration messages and enableBluetooth calls are ignored.
                mParameterManager = new ParameterManager();

                // Bluetooth is enabled now only if the app already reported foreground; otherwise
                // the foreground flag's listener does it later.
                if (mAppIsForeground.get())
                {
                    enableBluetooth();
                }
            }
            catch (Throwable e)
            {
                Log.e(TAG, "MyMPactClientConsumer#onMPactClientServiceConnect() failed", e);
            }
        }

        @Override
        public Context getApplicationContext()
        {
            Context context = null;

            try
            {
                // Returns null if the lookup fails, after logging it.
                context = NRSCLocationService.this.getApplicationContext();
            }
            catch (Throwable e)
            {
                Log.e(TAG, "MyMPactClientConsumer#getApplicationContext() failed", e);
            }

            return context;
        }

        @Override
        public void unbindService(final ServiceConnection serviceConnection)
        {
            try
            {
                // Failures are logged and swallowed; bindService below, by contrast, lets
                // exceptions reach its caller.
                NRSCLocationService.this.unbindService(serviceConnection);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "MyMPactClientConsumer#unbindService() failed", e);
            }
        }

        @Override
        public boolean bindService(final Intent intent,
                                   final ServiceConnection serviceConnection,
                                   final int flags)
        {
            // Returns the platform's result: true when the bind request was accepted.
            return NRSCLocationService.this.bindService(intent, serviceConnection, flags);
        }
    }

    /**
     * Encapsulates a runtime parameter manager. Initializes parameters with default values, user preferences,
     * administrator configuration overrides (ie, mobileserver.properties), and retailer overrides.
     */
    private class ParameterManager
    {
        /**
         * Shared preference key through which apply persists the retailer's disable flag and
         * initParams reads it back.
         */
        private final String PREF_RETAILER_LOCATION_DISABLED =
            "mob_sh_pref_nrsc_location_disabled";
        /**
         * Evaluates to true: consumer location is off until the user allows it through the
         * preference.
         */
        private final boolean DEFAULT_CONSUMER_LOCATION_DISABLED = ! false;
        private final boolean DEFAULT_RETAILER_LOCATION_DISABLED = false;
        private final String DEFAULT_LOCATION_PROXIMITY_RANGE = "far";
        private final String DEFAULT_LOCATION_DOMAIN = "";
        /**
         * 120 minutes without detections ends the in-store state unless configuration overrides
         * it.
         */
        private final int DEFAULT_STORE_EXIT_THRESHOLD_MINUTES = 120;
        private final boolean DEFAULT_MOBILE_ENGINE_SUPPORTS_LOCATION = false;
        /**
         * 300 seconds: the minimum gap before the same location id may be delivered again.
         */
        private final int DEFAULT_MIN_DUP_INTERVAL_SECONDS = 5 * 60;

        /**
         * Indicates whether the MPactClient service has been successfully started.
         */
        private final Flag mMPactClientStarted = new Flag("MPactClientStarted", false);

        /**
         * Current parameter values; every read and write synchronizes on
         * mOnSharedPreferenceChangeListener, which serves as this manager's lock.
         */
        private boolean mConsumerLocationDisabled;
        private boolean mRetailerLocationDisabled;
        private String mLocationProximityRange;
        private String mLocationDomain;
        private int mStoreExitThresholdMinutes;
        private boolean mMobileEngineSupportsLocation;
        private int mMinDupIntervalSeconds;

        /**
         * Kept in a field so it stays strongly reachable, since SharedPreferences holds registered
         * listeners only weakly. The same object doubles as the manager's monitor.
         */
        private final OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =
            new MyOnSharedPreferenceChangeListener();

        private class MyOnSharedPreferenceChangeListener implements OnSharedPreferenceChangeListener
        {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                                  final String key)
            {
                // Only the consumer allow-location key is handled; the retailer flag and threshold
                // that apply writes do not pass this check.
                if (key.equals("mob_sh_pref_nrsc_consumer_allow_location"))
                {
                    synchronized (mOnSharedPreferenceChangeListener)
                    {
                        // The stored value is inverted into the disabled flag; the fallback is the
                        // current setting, so removing the key leaves it unchanged.
                        mConsumerLocationDisabled =
                            ! sharedPreferences.getBoolean("mob_sh_pref_nrsc_consumer_allow_location",
                                                           ! mConsumerLocationDisabled);
                        Log.i(TAG,
                              "Preference changed: mob_sh_pref_nrsc_consumer_allow_location = "
                                  + ! mConsumerLocationDisabled);
                        // apply may turn the setting back off when the location permission is
                        // missing, writing false to this same key; the check below reads the
                        // result, so Bluetooth is enabled only when location stays allowed.
                        apply();

                        if (! mConsumerLocationDisabled)
                        {
                            enableBluetooth();
                        }
                    }
                }
            }
        }

        /**
         * Called from onMPactClientServiceConnect. The listener is registered before parameters
         * load, all under the lock, so a change handled on another thread during loading blocks
         * until initParams and apply finish.
         */
        ParameterManager()
        {
            Log.i(TAG, "Initializing runtime parameters");

            final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(NRSCLocationService.this);

            synchronized (mOnSharedPreferenceChangeListener)
            {
                sharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
                initParams();
                apply();
            }
        }

        /**
         * Pushes the current values into the MPact client and persists some of them; it does
         * nothing, not even logging, unless the client exists and is bound.
         */
        private void apply()
        {
            synchronized (mOnSharedPreferenceChangeListener)
            {
                if (null != mMPactClient
                    && mMPactClient.isBound(mMPactClientConsumer))
                {
                    // The UUID and proximity range are set only when they differ from the client's
                    // current values.
                    if (! mMPactClient.getiBeaconUUID().equals(mLocationDomain))
                    {
                        Log.i(TAG, "Setting MPactClient IBeaconUUID to " + mLocationDomain);
                        mMPactClient.setiBeaconUUID(mLocationDomain);
                    }

                    MPactProximity proximity;
                    // Matches the configured string exactly: "immediate", "near" or "far"; any
                    // other text, including different case, falls back to Far.
                    if (mLocationProximityRange.equals("immediate"))
                    {
                        proximity = MPactProximity.Immediate;
                    }
                    else if (mLocationProximityRange.equals("near"))
                    {
                        proximity = MPactProximity.Near;
                    }
                    else if (mLocationProximityRange.equals("far"))
                    {
                        proximity = MPactProximity.Far;
                    }
                    else
                    {
                        Log.w(TAG, "Unrecognized location proximity range; defaulting to 'far'");
                        proximity = MPactProximity.Far;
                    }

                    if (! mMPactClient.getProximityRange().equals(proximity))
                    {
                        Log.i(TAG, "Setting MPactClient ProximityRange to " + proximity);
                        mMPactClient.setProximityRange(proximity);
                    }

                    final SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(NRSCLocationService.this);
                    // Persists the retailer flag and threshold; onCreate reads the threshold after
                    // a restart and initParams reads the retailer flag on every reset.
                    sharedPreferences
                        .edit()
                        .putBoolean(PREF_RETAILER_LOCATION_DISABLED, mRetailerLocationDisabled)
                        .putInt("mob_sh_pref_nrsc_store_exit_threshold_minutes", mStoreExitThresholdMinutes)
                        .apply();

                    /* Automatically disable the consumer location preference if the user has not granted the
                     * location permission already.
                     */

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    {
                        ;
                    }
                    else
                    {
                        // From Android M on, runtime permission applies: if the consumer had
                        // allowed location but ACCESS_COARSE_LOCATION is not granted, the setting
                        // is forced off both in memory and in the preference, so the user must
                        // allow it again.
                        final boolean locationPermissionGranted =
                            ContextCompat.checkSelfPermission(NRSCLocationService.this,
                                                              Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                        if (! mConsumerLocationDisabled
                            && ! locationPermissionGranted)
                        {
                            Log.i(TAG, "App location permission disabled; setting mConsumerLocationDisabled = true");
                            mConsumerLocationDisabled = true;
                            sharedPreferences
                                .edit()
                                .putBoolean("mob_sh_pref_nrsc_consumer_allow_location", false)
                                .apply();
                        }
                    }

                    // Either disable flag stops the client and clears queued events; otherwise the
                    // client is started. mMPactClientStarted makes each transition happen once,
                    // and it flips only after Start or Stop succeeds, so a RemoteException leaves
                    // it unchanged for the next apply to retry.
                    if (mConsumerLocationDisabled
                        || mRetailerLocationDisabled)
                    {
                        if (mMPactClientStarted.get())
                        {
                            try
                            {
                                mMPactClient.Stop();
                                mMPactClientStarted.set(false);
                            }
                            catch (final RemoteException e)
                            {
                                Log.e(TAG, "Error stopping MPactClient", e);
                            }

                            clearLocationEvents();
                        }
                    }
                    else
                    {
                        if (! mMPactClientStarted.get())
                        {
                            try
                            {
                                mMPactClient.Start();
                                mMPactClientStarted.set(true);
                            }
                            catch (final RemoteException e)
                            {
                                Log.e(TAG, "Error starting MPactClient", e);
                            }
                        }
                    }

                    // A new threshold takes effect at once while in store: the watchdog restarts
                    // with the full new period. A value below 1 makes setTimeoutMinutes throw
                    // IllegalArgumentException out of apply.
                    if (mInStore.get())
                    {
                        mStoreExitWatchdogTimer.restart(mStoreExitThresholdMinutes);
                    }

                    Log.i(TAG,
                          "ConsumerLocationDisabled=" + mConsumerLocationDisabled
                              + " LocationDomain=\"" + mLocationDomain + "\""
                              + " LocationPermissionGranted=" + isLocationPermissionGranted()
                              + " LocationProximityRange=" + mLocationProximityRange
                              + " MinDupIntervalSeconds=" + mMinDupIntervalSeconds
                              + " RetailerLocationDisabled=" + mRetailerLocationDisabled
                              + " StoreExitThresholdMinutes=" + mStoreExitThresholdMinutes);
                }
            }
        }

        /**
         * Getters lock the same monitor so callers on other threads see values written under it.
         */
        boolean isConsumerLocationDisabled()
        {
            synchronized (mOnSharedPreferenceChangeListener)
            {
                return mConsumerLocationDisabled;
            }
        }

        /**
         * Not cached: the permission is checked on each call; always true before M, where
         * permissions are granted at install time.
         */
        boolean isLocationPermissionGranted()
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                return true;
            }
            else
            {
                return ContextCompat.checkSelfPermission(NRSCLocationService.this,
                                                         Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
        }

        boolean isRetailerLocationDisabled()
        {
            synchronized (mOnSharedPreferenceChangeListener)
            {
                return mRetailerLocationDisabled;
            }
        }

        String getLocationDomain()
        {
            synchronized (mOnSharedPreferenceChangeListener)
            {
                return mLocationDomain;
            }
        }

        String getLocationProximityRange()
        {
            synchronized (mOnSharedPreferenceChangeListener)
            {
                return mLocationProximityRange;
            }
        }

        int getMinDupIntervalSeconds()
        {
            synchronized (mOnSharedPreferenceChangeListener)
            {
                return mMinDupIntervalSeconds;
            }
        }

        boolean getMobileEngineSupportsLocation()
        {
            synchronized (mOnSharedPreferenceChangeListener)
            {
                return mMobileEngineSupportsLocation;
            }
        }

        int getStoreExitThresholdMinutes()
        {
            synchronized (mOnSharedPreferenceChangeListener)
            {
                return mStoreExitThresholdMinutes;
            }
        }

        /**
         * Layers values: constants first, then the mobileserver configuration bundle, then shared
         * preferences for the two disable flags. mMobileEngineSupportsLocation is only set from
         * its default here, so it is false after every call.
         */
        private void initParams()
        {
            synchronized (mOnSharedPreferenceChangeListener)
            {

                /* Provide default values.
                 */
                mConsumerLocationDisabled = DEFAULT_CONSUMER_LOCATION_DISABLED;
                mRetailerLocationDisabled = DEFAULT_RETAILER_LOCATION_DISABLED;
                mLocationProximityRange = DEFAULT_LOCATION_PROXIMITY_RANGE;
                mLocationDomain = DEFAULT_LOCATION_DOMAIN;
                mStoreExitThresholdMinutes = DEFAULT_STORE_EXIT_THRESHOLD_MINUTES;
                mMobileEngineSupportsLocation = DEFAULT_MOBILE_ENGINE_SUPPORTS_LOCATION;
                mMinDupIntervalSeconds = DEFAULT_MIN_DUP_INTERVAL_SECONDS;

                /* Load administrative overrides in mobileserver.properties.
                 */
                try
                {
                    // Each lookup receives the current value as its second argument; if the bundle
                    // cannot be loaded, the AEFException is logged and the defaults stand.
                    final AEFBundle bundle = new AEFBundle("mobileserver", null);

                    mLocationProximityRange =
                        bundle.getConfigString("nrsc.location.proximity.range",
                                               mLocationProximityRange);
                    mLocationDomain =
                        bundle.getConfigString("nrsc.location.domain",
                                               mLocationDomain);
                    mStoreExitThresholdMinutes =
                        bundle.getConfigInteger("nrsc.store.exit.threshold.minutes",
                                                mStoreExitThresholdMinutes);
                    mMinDupIntervalSeconds =
                        bundle.getConfigInteger("nrsc.location.min.dup.interval.seconds",
                                                mMinDupIntervalSeconds);
                }
                catch (final AEFException ignore)
                {
                    Log.e(TAG, "Can't load mobileserver.properties", ignore);
                }

                /* Load consumer-specific overrides stored in shared preferences.
                 */
                final SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(NRSCLocationService.this);

                // With the preference missing, the fallback is !true = false, so consumer location
                // stays disabled.
                mConsumerLocationDisabled =
                    ! sharedPreferences.getBoolean("mob_sh_pref_nrsc_consumer_allow_location",
                                                   ! DEFAULT_CONSUMER_LOCATION_DISABLED);

                mRetailerLocationDisabled =
                    sharedPreferences.getBoolean(PREF_RETAILER_LOCATION_DISABLED,
                                                 DEFAULT_RETAILER_LOCATION_DISABLED);
            }
        }

        /**
         * Runs on store exit: rebuilds every value from defaults, configuration and preferences,
         * then applies them, so values sent by the app must be sent again.
         */
        void reset()
        {
            Log.i(TAG, "Resetting runtime parameters");

            synchronized (mOnSharedPreferenceChangeListener)
            {
                initParams();
                apply();
            }
        }

        /**
         * Each bundle key is optional and a missing key keeps the current value. The consumer
         * disable flag is never taken from here, only from preferences and the permission check.
         */
        void update(final Bundle bundle)
        {
            Log.i(TAG, "Updating runtime parameters");

            synchronized (mOnSharedPreferenceChangeListener)
            {
                mRetailerLocationDisabled =
                    bundle.getBoolean("nrsc.location.disabled",
                                      mRetailerLocationDisabled);
                mLocationProximityRange =
                    bundle.getString("nrsc.location.proximity.range",
                                     mLocationProximityRange);
                mLocationDomain =
                    bundle.getString("nrsc.location.domain",
                                     mLocationDomain);
                mStoreExitThresholdMinutes =
                    bundle.getInt("nrsc.store.exit.threshold.minutes",
                                  mStoreExitThresholdMinutes);
                mMobileEngineSupportsLocation =
                    bundle.getBoolean("nrsc.location.msg.supported",
                                      mMobileEngineSupportsLocation);
                mMinDupIntervalSeconds =
                    bundle.getInt("nrsc.location.min.dup.interval.seconds",
                                  mMinDupIntervalSeconds);

                // Applied under the same lock as the assignments, so no reader sees a half-updated
                // set.
                apply();
            }
        }
    }

    /**
     * Encapsulates the details of a location event, expressed as a location ID string.
     */
    private static class LocationEvent
    {
        /**
         * The only state; equality, hash and toString all use it, so it is the identity in the
         * queue and in the delivery-time map.
         */
        private final String mLocationId;

        LocationEvent(@NonNull final String locationId)
        {
            mLocationId = locationId;
        }

        @Override
        public String toString()
        {
            return mLocationId;
        }

        Message toMessage()
        {
            // Message.obtain reuses a pooled Message; the event type is always ENTRY, since only
            // detections create events.
            final Message message = Message.obtain();
            message.what = NRSCConstants.MSG_LOCATION_EVENT;

            final Bundle bundle = new Bundle();
            bundle.putString("nrscLocationId", mLocationId);
            bundle.putSerializable("nrscLocationEventType",
                                   NRSCLocationMsg.EventType.ENTRY);

            message.setData(bundle);
            return message;
        }

        @Override
        public boolean equals(final Object o)
        {
            // Requires an exact class match, and ids compare case-sensitively.
            if (this == o)
            {
                return true;
            }

            if (null == o
                || getClass() != o.getClass())
            {
                return false;
            }

            final LocationEvent that = (LocationEvent) o;
            return mLocationId.equals(that.mLocationId);
        }

        @Override
        public int hashCode()
        {
            return mLocationId.hashCode();
        }
    }

    /**
     * Encapsulates a location service inbound message handler. The reference to the location service is weak so that
     * if the service terminates before the handler is notified, the handler will not prevent garbage collection.
     */
    private static class InboundMessageHandler extends Handler
    {
        private WeakReference<NRSCLocationService> locationServiceReference = null;

        InboundMessageHandler(final NRSCLocationService locationService)
        {
            locationServiceReference = new WeakReference<NRSCLocationService>(locationService);
        }

        @Override
        public void handleMessage(final Message msg)
        {
            if (null == msg)
            {
                Log.e(TAG, "handleMessage: message is null");
            }
            else
            {
                // get() returns null once the service has been collected; such messages are logged
                // and dropped.
                final NRSCLocationService locationService = locationServiceReference.get();
                if (null == locationService)
                {
                    Log.e(TAG, "handleMessage: location service is null");
                }
                else if (! locationService.handleInboundMessage(msg))
                {
                    // Unrecognized messages go to Handler's default handleMessage, which does
                    // nothing.
                    super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * A trivial boolean class that allows registration of a change listener.
     */
    private static class Flag
    {
        interface OnChangeListener
        {
            void onFlagChanged(final boolean value);
        }

        private final String mName;
        private boolean mValue;
        private OnChangeListener mOnChangeListener;

        Flag(@NonNull final String name, final boolean value)
        {
            Log.i(TAG, "Initializing flag '" + name + "' to " + value);
            mName = name;
            mValue = value;
        }

        Flag(@NonNull final String name, final boolean value, final OnChangeListener onChangeListener)
        {
            this(name, value);
            setOnChangeListener(onChangeListener);
        }

        /**
         * Sets the flag and notifies the change listener.
         *
         * @param value
         *          The flag value.
         */
        void set(final boolean value)
        {
            // The listener is captured under the lock but called after it is released, and only
            // when the value actually changes; setting the same value twice notifies once.
            OnChangeListener onChangeListener = null;
            synchronized (this)
            {
                if (mValue != value)
                {
                    Log.i(TAG, "Setting flag '" + mName + "' to " + value);
                    mValue = value;
                    onChangeListener = mOnChangeListener;
                }
            }
            if (null != onChangeListener)
            {
                onChangeListener.onFlagChanged(value);
            }
        }

        /**
         * Gets the flag value.
         *
         * @return The flag value.
         */
        boolean get()
        {
            synchronized (this)
            {
                Log.i(TAG, "Flag '" + mName + "' is " + mValue);
                return mValue;
            }
        }

        /**
         * Sets the on-change listener.
         *
         * @param onChangeListener
         *          The listener.
         */
        void setOnChangeListener(final OnChangeListener onChangeListener)
        {
            synchronized (this)
            {
                mOnChangeListener = onChangeListener;
            }
        }
    }

    /**
     * Represents a watchdog timer. The timer is in one of two states: running or stopped. It is in the stopped state
     * when constructed. It is explicitly started by invoking {@link #start()} or {@link #start(int)}. It may be
     * explicitly stopped by invoking {@link #cancel()}. If the timer runs to completion, it transitions to the stopped
     * state and invokes the completion runnable. {@link #restart()} cancels the timer before starting it again.
     */
    private static class WatchdogTimer
    {
        /**
         * One Timer, hence one background thread, per watchdog; the countdown task and the expiry
         * runnable both run on it.
         */
        private final Timer mTimer = new Timer();

        @NonNull
        private final Runnable mRunnable;

        @NonNull
        private final String mName;

        /**
         * The timeout, in minutes.
         */
        private int mTimeoutMinutes;

        /**
         * Non-null while a countdown is pending; cancel uses it to tell whether anything is armed.
         */
        private TimerTask mTimerTask;

        /**
         * Constructs a watchdog timer. The timer is in the stopped state when constructed. It may be started either by a
         * call to {@link #start()} or {@link #start(int)}.
         *
         * @param timeoutMinutes
         *      The timeout, in minutes.
         * @param name
         *      The timer name.
         * @param runnable
         *      The runnable to invoke when the timer expires and transitions to the stopped state. If the timer is in
         *      the stopped state during construction, this runnable will not be invoked until the watchdog transitions
         *      to the running state then to the stopped state.
         */
        WatchdogTimer(final int timeoutMinutes,
                      @NonNull final String name,
                      @NonNull final Runnable runnable)
        {
            // The timeout is validated first, so a value below 1 throws IllegalArgumentException
            // here.
            setTimeoutMinutes(timeoutMinutes);
            mName = name;
            mRunnable = runnable;
        }

        /**
         * Constructs a watchdog timer. The timer is in the stopped state when constructed. The timeout is initialized
         * to zero; a call to {@link #start(int)} is required to set the timeout and start the timer.
         *
         * @param name
         *      The timer name.
         * @param runnable
         *      The runnable to invoke when the timer expires and transitions to the stopped state. If the timer is in
         *      the stopped state during construction, this runnable will not be invoked until the watchdog transitions
         *      to the running state then to the stopped state.
         */
        WatchdogTimer(@NonNull final String name,
                      @NonNull final Runnable runnable)
        {
            // Zero marks "not set"; start() refuses to arm until start(int) or setTimeoutMinutes
            // supplies a value.
            mTimeoutMinutes = 0;
            mName = name;
            mRunnable = runnable;
        }

        /**
         * Starts the timer.
         */
        void start()
        {
            synchronized (this)
            {
                // mTimeoutMinutes is 0 only after the two-argument constructor, because
                // setTimeoutMinutes rejects values below 1.
                if (mTimeoutMinutes == 0)
                {
                    Log.e(TAG, "WatchdogTimer: timeout not set");
                }
                else
                {
                    // On expiry the task forgets itself and purges the Timer before running the
                    // callback, so a later cancel() finds nothing to cancel.
                    mTimerTask = new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            Log.i(TAG, "Watchdog timer '" + mName + "' fired");
                            mTimerTask = null;
                            mTimer.purge();
                            mRunnable.run();
                        }
                    };
                    // The delay is in milliseconds: 120 minutes gives 7,200,000 ms.
                    mTimer.schedule(mTimerTask, mTimeoutMinutes * MILLIS_PER_MINUTE);
                    Log.i(TAG, "Watchdog timer '" + mName + "' armed for " + mTimeoutMinutes + " minutes");
                }
            }
        }

        /**
         * Starts the timer with a specific timeout.
         *
         * @param timeoutMinutes
         *      The timeout, in minutes.
         */
        void start(final int timeoutMinutes)
        {
            synchronized (this)
            {
                // Sets and arms inside one lock so no other thread changes the timeout in between.
                setTimeoutMinutes(timeoutMinutes);
                start();
            }
        }

        /**
         * Restarts the timer.
         */
        void restart()
        {
            synchronized (this)
            {
                // cancel drops any pending countdown first, so the new one starts from now with
                // the full timeout.
                cancel();
                start();
            }
        }

        /**
         * Restarts the timer with a specific timeout.
         *
         * @param timeoutMinutes
         *      The timeout, in minutes.
         */
        void restart(final int timeoutMinutes)
        {
            synchronized (this)
            {
                // The new timeout is stored before restarting, so it also governs later restart()
                // calls.
                setTimeoutMinutes(timeoutMinutes);
                restart();
            }
        }

        /**
         * Cancels the timer.
         */
        void cancel()
        {
            synchronized (this)
            {
                // Does nothing when no countdown is pending.
                if (null != mTimerTask)
                {
                    mTimerTask.cancel();
                    mTimerTask = null;

                    /* Removes cancelled tasks so that they don't accumulate.
                     */
                    mTimer.purge();

                    Log.i(TAG, "Watchdog timer '" + mName + "' canceled");
                }
            }
        }

        /**
         * Gets the timeout.
         *
         * @return
         *      The timeout, in minutes.
         */
        int getTimeoutMinutes()
        {
            synchronized (this)
            {
                return mTimeoutMinutes;
            }
        }

        /**
         * Sets the timeout.
         *
         * @param timeoutMinutes
         *      The timeout, in minutes.
         */
        void setTimeoutMinutes(final int timeoutMinutes)
        {
            synchronized (this)
            {
                // Zero and negatives throw, so mTimeoutMinutes is either 0 from construction or at
                // least 1.
                if (timeoutMinutes < 1)
                {
                    throw new IllegalArgumentException("Watchdog timer '" + mName + "': timeoutMinutes < 1");
                }
                mTimeoutMinutes = timeoutMinutes;
            }
        }
    }
}
