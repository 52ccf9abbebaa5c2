/*
 * Singleton that connects the app to NRSCLocationService through two Messengers. Outbound requests
 * go into a queue that is drained once a binding supplies the service's Messenger. If the service
 * is unbound or a send fails, the manager binds again, and onServiceConnected flushes the queue.
 * Inbound location events arrive on the main looper and fan out to the registered listeners.
 * Adding the first listener hands the service the inbound Messenger, and removing the last
 * withdraws it. Activity lifecycle callbacks report foreground and background changes, with a
 * one-second delay that smooths over switches between activities.
 */
package com.ibm.retail.mobile.ms.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ibm.retail.mobile.ms.NRSCApplication;
import com.ibm.retail.mobile.ms.service.NRSCLocationService;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Provides access to NRSC location services.
 */
public class NRSCLocationManager {

	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static NRSCLocationManager mInstance;

	/**
	 * Translates message codes into names for logs only. The get override falls back to the key's
	 * text, so an unknown code such as 7 is logged as "7" instead of null.
	 */
	private static final Map<Integer, String> mMessageNameMap = new HashMap<Integer, String>() {
		{
			put(NRSCConstants.MSG_LOCATION_EVENT, "MSG_LOCATION_EVENT");
			put(NRSCConstants.MSG_SET_LOCATION_EVENT_MESSENGER, "MSG_SET_LOCATION_EVENT_MESSENGER");
			put(NRSCConstants.MSG_REMOVE_LOCATION_EVENT_MESSENGER, "MSG_REMOVE_LOCATION_EVENT_MESSENGER");
			put(NRSCConstants.MSG_UPDATE_CONFIGURATION, "MSG_UPDATE_CONFIGURATION");
			put(NRSCConstants.MSG_APP_IS_FOREGROUND, "MSG_APP_IS_FOREGROUND");
			put(NRSCConstants.MSG_APP_IS_BACKGROUND, "MSG_APP_IS_BACKGROUND");
		}

		@Override
		@NonNull
		public String get(@NonNull Object key) {
			String value = super.get(key);
			if (value == null) {
				return key.toString();
			}
			return value;
		}
	};

	private static final String TAG = "NRSCLocationManager";

	/**
	 * Copy-on-write iteration lets listeners add or remove themselves during dispatch without a
	 * ConcurrentModificationException, and the set ignores a listener that is added twice.
	 */
	private final Set<LocationListener> mLocationListeners = new CopyOnWriteArraySet<>();

	/**
	 * Passed to the service as replyTo so the service can post location events back to this
	 * manager.
	 */
	private final Messenger mInboundMessenger;
	/**
	 * Null until onServiceConnected runs. It is reset to null on disconnect or after a failed
	 * send, and a null value makes sendPendingMessages bind again.
	 */
	private Messenger mOutboundMessenger;
	/**
	 * Guarded by synchronizing on the queue itself. The head message is removed only after it has
	 * been sent successfully.
	 */
	private final Deque<Message> mOutboundMessageQueue = new ArrayDeque<Message>();
	private final ServiceConnection mServiceConnection = new NRSCLocationServiceConnection();

	/**
	 * Requires NRSCApplication to already exist. The service is started here, while the binding
	 * happens later on the first flush.
	 */
	private NRSCLocationManager() {
		mInboundMessenger = new Messenger(new InboundMessageHandler(this));
		mOutboundMessenger = null;

		MyActivityLifecycleCallbacks activityCallbacks = new MyActivityLifecycleCallbacks();
		NRSCApplication app = NRSCApplication.getInstance();
		app.registerActivityLifecycleCallbacks(activityCallbacks);

		Log.i(TAG, "Starting NRSCLocationService");
		getContext().startService(new Intent(getContext(), NRSCLocationService.class));
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two managers, each of which would
	 * register lifecycle callbacks and start the service.
	 */
	public static synchronized NRSCLocationManager getInstance() {
		if (mInstance == null) {
			mInstance = new NRSCLocationManager();
		}
		return mInstance;
	}

	public static String copyright() {
		return "\n\nCOPYRIGHT (C) 1996, 2012 Example Vendor Corp.\n\n";
	}

	private static Context getContext() {
		return NRSCApplication.getContext();
	}

	/**
	 * Return <code>true</code> if the message was handled, <code>false</code>
	 * if it should be passed on to the platform.
	 *
	 * @param message A non-<code>null</code> message
	 */
	private boolean handleInboundMessage(Message message) {
		// Handle our messages
		boolean handled = true;
		// Only location events are consumed here; any other code returns false and is passed to
		// Handler's default handling.
		switch (message.what) {
		case NRSCConstants.MSG_LOCATION_EVENT:
			Log.i(TAG, "handleInboundMessage: MSG_LOCATION_EVENT");
			// Every listener receives the same data Bundle, and a listener that throws is logged
			// and skipped.
			for (LocationListener locationListener : mLocationListeners) {
				try {
					locationListener.onLocationEvent(message.getData());
				} catch (Exception ex) {
					// Don't allow one listener to break others
					Log.e(TAG, "A LocationListener failed", ex);
				}
			}
			break;
		default:
			Log.d(TAG, "handleInboundMessage: Unrecognized message Id: " + message.what);
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * The configuration Bundle travels as the message data and waits in the queue if the service
	 * is not yet connected.
	 */
	public void updateConfiguration(Bundle props) {
		Message message = Message.obtain();
		message.what = NRSCConstants.MSG_UPDATE_CONFIGURATION;
		message.setData(props);
		sendMessage(message);
	}

	/**
	 * Adds a listener to receive location events.
	 *
	 * @param listener A {@link LocationListener}
	 */
	public void addLocationListener(LocationListener listener) {
		Log.i(TAG, "Adding LocationListener: " + listener);
		mLocationListeners.add(listener);
		// A size of one after the add triggers a request that carries mInboundMessenger, so the
		// service learns where to send events.
		if (mLocationListeners.size() == 1) {
			Message message = Message.obtain();
			message.what = NRSCConstants.MSG_SET_LOCATION_EVENT_MESSENGER;
			message.replyTo = mInboundMessenger;
			sendMessage(message);
		}
	}

	/**
	 * Removes a listener from receiving location events.
	 *
	 * @param listener A {@link LocationListener}
	 */
	public void removeLocationListener(LocationListener listener) {
		Log.i(TAG, "Removing LocationListener: " + listener);
		// Returns before removing, so no remove request is sent when nothing is registered.
		if (mLocationListeners.isEmpty()) {
			return;
		}
		mLocationListeners.remove(listener);
		// Removing the last listener withdraws the messenger. Removing an unknown listener while
		// others remain sends nothing.
		if (mLocationListeners.isEmpty()) {
			Message message = Message.obtain();
			message.what = NRSCConstants.MSG_REMOVE_LOCATION_EVENT_MESSENGER;
			sendMessage(message);
		}
	}

	private void sendMessage(Message message) {
		synchronized (mOutboundMessageQueue) {
			Log.i(TAG, "Enqueuing service message " + mMessageNameMap.get(message.what));
			// A set/remove messenger request supersedes any such request
			// that is already enqueued and not yet sent
			if (message.what == NRSCConstants.MSG_SET_LOCATION_EVENT_MESSENGER
			 || message.what == NRSCConstants.MSG_REMOVE_LOCATION_EVENT_MESSENGER) {
				// Need to check if there are existing messages already enqueued
				for (Message queuedMessage : mOutboundMessageQueue) {
					// Only the first queued set or remove request is rewritten. For example, if a
					// SET is still queued when a REMOVE arrives, that entry becomes a REMOVE with
					// a null replyTo in the same queue position, so only the latest intent is
					// sent.
					if (queuedMessage.what == NRSCConstants.MSG_SET_LOCATION_EVENT_MESSENGER
					 || queuedMessage.what == NRSCConstants.MSG_REMOVE_LOCATION_EVENT_MESSENGER) {
						Log.i(TAG, "Superseding already enqueued message " + mMessageNameMap.get(queuedMessage.what));
						queuedMessage.what = message.what;
						queuedMessage.replyTo = message.replyTo;
						message = null;
						break;
					}
				}
			}
			// A null message here means the request was merged into a queued entry and must not be
			// added.
			if (message != null) {
				mOutboundMessageQueue.add(message);
			}
		}
		// Called after the lock is released; sendPendingMessages takes the lock again itself.
		sendPendingMessages();
	}

	private void sendPendingMessages() {
		Log.i(TAG, "Pending message count: " + mOutboundMessageQueue.size());
		if (mOutboundMessageQueue.isEmpty()) {
			return;
		}
		// While unbound, BIND_AUTO_CREATE binds and creates the service if needed, and the queue
		// is drained later from onServiceConnected.
		if (mOutboundMessenger == null) {
			// Start the location service and set up to send additional messages
			Log.i(TAG, "Connecting to location service");
			Intent intent = new Intent(getContext(), NRSCLocationService.class);
			getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			synchronized (mOutboundMessageQueue) {
				// Peeking before removing keeps a failed message at the head, so it is retried
				// first and order is preserved.
				Message message = mOutboundMessageQueue.peek();
				while (message != null) {
					Log.d(TAG, "Sending message to location service; " + "message id = " + mMessageNameMap.get(message.what));
					try {
						mOutboundMessenger.send(message);
						mOutboundMessageQueue.remove();
					} catch (RemoteException rx) {
						// send() failed; keep the message queued and rebind to the service
						Log.w(TAG, "Service is not running; creating");
						// Clearing the messenger and rebinding leaves the unsent messages queued
						// for the next onServiceConnected.
						mOutboundMessenger = null;
						Intent intent = new Intent(getContext(), NRSCLocationService.class);
						getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
						return;
					}
					message = mOutboundMessageQueue.peek();
				}
			}
		}
	}

	/**
	 * Static, and holding only a weak reference, so the handler does not keep the manager alive.
	 * Because it uses the main looper, listener callbacks always run on the main thread.
	 */
	private static class InboundMessageHandler extends Handler {
		private WeakReference<NRSCLocationManager> locationManagerReference = null;

		InboundMessageHandler(NRSCLocationManager locationManager) {
			super(Looper.getMainLooper());
			locationManagerReference = new WeakReference<>(locationManager);
		}

		@Override
		public void handleMessage(Message message) {
			if (message == null) {
				Log.e(TAG, "handleMessage: message is null");
				return;
			}
			// If the manager has been collected, the message is logged and dropped.
			NRSCLocationManager locationManager = locationManagerReference.get();
			if (locationManager == null) {
				Log.e(TAG, "handleMessage: location service is null");
				return;
			}
			// At this point, we have a valid NRSCLocationManager. If it
			// returns false, we'll instruct the platform to handle the message.
			if (!locationManager.handleInboundMessage(message)) {
				super.handleMessage(message);
			}
		}
	}

	public interface LocationListener {
		public void onLocationEvent(Bundle props);
	}

	private class NRSCLocationServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.i(TAG,"Service connected");
			// Wraps the service binder as the outbound Messenger and immediately flushes whatever
			// was queued while unbound.
			mOutboundMessenger = new Messenger(binder);
			sendPendingMessages();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "Service disconnected");
			// The next sendMessage call sees null and binds again.
			mOutboundMessenger = null;
		}
	}

	/**
	 * Tracks whether any activity is resumed and sends only transitions. For example, if activity
	 * A pauses at 0 ms and B resumes at 300 ms, mIsPaused is false when the check runs at 1000 ms,
	 * so no background message is sent, and B's resume sends nothing because the app is still
	 * foreground.
	 */
	private class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		private Handler mHandler = new Handler(Looper.getMainLooper());
		/**
		 * With these starting values, the first resume sends MSG_APP_IS_FOREGROUND.
		 */
		private boolean mIsPaused = true;
		private boolean mAppIsForeground = false;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			mIsPaused = false;
			if (!mAppIsForeground) {
				mAppIsForeground = true;
				Message message = Message.obtain();
				message.what = NRSCConstants.MSG_APP_IS_FOREGROUND;
				sendMessage(message);
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			mIsPaused = true;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The delayed check runs on the main looper, the same thread that delivers the
					// lifecycle callbacks, so the flags are read in order with the resume and
					// pause updates.
					if (mIsPaused) {
						mAppIsForeground = false;
						Message message = Message.obtain();
						message.what = NRSCConstants.MSG_APP_IS_BACKGROUND;
						sendMessage(message);
					}
				}
			}, 1000);
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
