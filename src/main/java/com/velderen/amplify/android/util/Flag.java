package com.velderen.amplify.android.util;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Flag is a utility class that can track boolean state in a thread-safe manner.
 * In addition, {@link OnChangeListener}s may be attached to detect state changes,
 * and threads may block waiting for the flag to become either {@code true} or
 * {@code false}.
 * <p>
 * Listeners are notified from the calling thread: when <i>setting</i> the flag, before
 * {@link #set(boolean)} returns, and when <i>adding</i> a listener, with the current value
 * before {@link #addOnChangeListener} returns.
 * </p>
 * <p>
 * {@link OnChangeListener}s may be registered directly, using 
 * {@link #addOnChangeListener(OnChangeListener)} and {@link #removeOnChangeListener(OnChangeListener)},
 * or via {@link WeakReference} using {@link #addOnChangeListener(WeakReference)}. Weakly referenced
 * listeners that have been garbage collected are dropped automatically.
 * </p>
 */
public class Flag {
    private static final String TAG = "Flag";
    private static final boolean DEBUG = true;
    
    /**
     * An OnChangeListener is notified of change events.
     */
    public static interface OnChangeListener {
        
        /**
         * Callback invoked on flag changes.
         * @param flag current flag value
         */
        public void onFlagChanged(boolean flag);
    }

    /**
     * Strong listeners live in a set, so adding one twice keeps a single entry. Weak references
     * live in a list guarded by its own lock.
     */
    private final Collection<OnChangeListener> mOnChangeListeners = new HashSet<OnChangeListener>();

    private final List<WeakReference<OnChangeListener>> mWeakOnChangeListeners = new ArrayList<WeakReference<OnChangeListener>>();

    /**
     * Separate monitors let waiters for true and waiters for false be woken independently. set()
     * notifies only the one that matches the new value.
     */
    private final Object mTrueMonitor = new Object();
    private final Object mFalseMonitor = new Object();

    /**
     * Volatile, so get(), is() and waitFor() see the latest value without taking the instance lock
     * that set() holds.
     */
    private volatile boolean mValue;
    
    private final String mName;
    
    /**
     * @param name flag name (for reporting)
     */
    public Flag(String name) {
        this(name, false);
    }
    
    /**
     * @param initialValue initial flag state
     */
    public Flag(boolean initialValue) {
        this("flag", initialValue);
    }
    
    /**
     * Constructor
     * @param name a name for reporting
     * @param initialValue initial flag state
     */
    public Flag(String name, boolean initialValue) {
        mName = name;
        mValue = initialValue;
        if (DEBUG) Log.i(TAG, mName + ": initialed to " + initialValue);
    }

    /**
     * Constructor; equivalent to {@code Flag(false)}
     */
    public Flag() {
        this(false);
    }

    /**
     * Add an OnChangeListener; the listener is called once with the current state.
     * @param listener the OnChangeListener to add
     */
    public void addOnChangeListener(OnChangeListener listener) {
        if (DEBUG) Log.v(TAG, mName + ": addOnChangeListener(" + listener + ") invoked");
        
        // A concurrent set() cannot run its strong-listener loop until this block ends. A listener
        // added a second time is still called again here.
        synchronized (mOnChangeListeners) {
            mOnChangeListeners.add(listener);

            // Notify immediately
            try {
                listener.onFlagChanged(mValue);  
            } catch (Exception e) {
                Log.w(TAG, mName + ": listener failed: " + e.getMessage(), e);
            }
        }

        if (DEBUG) Log.v(TAG, mName + ": addOnChangeListener(" + listener + ") returning");
    }
    
    /**
     * Remove an OnChangeListener
     * @param listener the OnChangeListener to remove
     */
    public void removeOnChangeListener(OnChangeListener listener) {
        if (DEBUG) Log.v(TAG, mName + ": removeOnChangeListener(" + listener + ") invoked");
        
        synchronized (mOnChangeListeners) {
            mOnChangeListeners.remove(listener);
        }
        
        synchronized (mWeakOnChangeListeners) {
            Iterator<WeakReference<OnChangeListener>> removeIterator = mWeakOnChangeListeners.iterator();
            while (removeIterator.hasNext()) {
                WeakReference<OnChangeListener> weakListener = removeIterator.next();
                OnChangeListener referredListener = weakListener.get();
                // Removes every weak reference whose listener equals the argument, not just the
                // first. References whose listener was collected are pruned too.
                if ((referredListener == null) || referredListener.equals(listener)) {
                    removeIterator.remove();
                }
            }
        }

        if (DEBUG) Log.v(TAG, mName + ": removeOnChangeListener(" + listener + ") returning");
    }
    
    /**
     * Add a WeakReference&lt;OnChangeListener&gt;; the referred listener is called once with
     * the current state. Adding an already-added reference, or one whose listener is already
     * collected, has no effect.
     * @param listener a WeakReference&lt;OnChangeListener&gt; about to be added
     */
    public void addOnChangeListener(WeakReference<OnChangeListener> listener) {
        if (DEBUG) Log.v(TAG, mName + ": addOnChangeListener(" + listener + ") invoked");
        
        synchronized (mWeakOnChangeListeners) {

            // Dereferenced once into a local, so the listener cannot be collected between the null
            // check and the callback.
            OnChangeListener referredListener = listener.get();
            
            // contains() compares WeakReference objects by identity. Two distinct references to
            // the same listener are both added and both notified.
            if ((referredListener != null) && !mWeakOnChangeListeners.contains(listener)) {
                mWeakOnChangeListeners.add(listener);
                
             // Notify immediately
                try {
                    referredListener.onFlagChanged(mValue);  
                } catch (Exception e) {
                    Log.w(TAG, mName + ": listener failed: " + e.getMessage(), e);
                }
            } 
        }

        if (DEBUG) Log.v(TAG, mName + ": addOnChangeListener(" + listener + ") returning");
    }

    /**
     * Set the current state. Listeners will be notified of state changes
     * in the calling thread before this method returns, unless {@code flag}
     * is the same as the current state of the flag.
     * @param flag the new flag value
     */
    public synchronized void set(boolean flag) {
        if (DEBUG) Log.v(TAG, mName + ": set(" + flag + ") invoked");
        
        // Setting the current value again does nothing: no wakeups and no callbacks.
        if (flag != mValue) {
            // Must be written before entering a monitor. A waiter checks mValue while holding that
            // monitor, so it either sees the new value or is already waiting when notifyAll runs.
            mValue = flag;

            if (flag) {
                synchronized (mTrueMonitor) {
                    mTrueMonitor.notifyAll();
                }
            } else {
                synchronized (mFalseMonitor) {
                    mFalseMonitor.notifyAll();
                }
            }
            
            synchronized (mOnChangeListeners) {
                // Iterates a copy, so a callback may add or remove listeners on the same thread
                // without a ConcurrentModificationException. The method is synchronized, so
                // callbacks from successive set() calls arrive in order.
                for (OnChangeListener listener : new ArrayList<OnChangeListener>(mOnChangeListeners)) {
                    // A listener's Exception is logged and swallowed, so the remaining listeners
                    // still run; Errors propagate.
                    try {
                        listener.onFlagChanged(mValue);
                    } catch (Exception e) {
                        Log.w(TAG, mName + ": listener failed: " + e.getMessage(), e);
                    }
                }
            }
            
            synchronized (mWeakOnChangeListeners) {
                
                // Iterating a copy lets collected references be removed from the live list inside
                // the loop.
                ListIterator<WeakReference<OnChangeListener>> iterator = new ArrayList<WeakReference<OnChangeListener>>(mWeakOnChangeListeners).listIterator();
                while (iterator.hasNext()) {
                    final WeakReference<OnChangeListener> reference = iterator.next();
                    final OnChangeListener listener = reference.get();
                    if (listener == null) {
                        mWeakOnChangeListeners.remove(reference);
                    } else {
                        try {
                            listener.onFlagChanged(mValue);
                        } catch (Exception e) {
                            Log.w(TAG, mName + ": listener failed: " + e.getMessage(), e);
                        }
                    }
                }
            }
        }
        
        if (DEBUG) Log.v(TAG, mName + ": set(" + flag + ") returning");
    }
    
    /**
     * Return the current flag setting.
     * @return flag value
     */
    public boolean get() {
        boolean result = mValue;
        if (DEBUG) Log.v(TAG, mName + ": get() returning " + result);
        return result;
    }

    /**
     * Test the value of the flag against the specified value.
     * @param value the value to test for
     * @return {@code true} if current flag value is the same as {@code value}
     */
    public boolean is(boolean value) {
        boolean result = mValue == value;
        if (DEBUG) Log.v(TAG, mName + ": is(" + value + ") returning " + result);
        return result;
    }
    
    /**
     * Block until the flag changes to the specified state. If the flag is already
     * in that state, then this method returns immediately.
     * <p>
     * The flag may change again before the calling thread continues running.
     * </p>
     * @param flag the state for which to wait
     */
    public void waitFor(boolean flag) {
        waitFor(flag, 0L);
    }

    /**
     * Block until the flag changes to the specified state, or until a timeout elapses.
     * If the flag is already in that state, then this method returns immediately.
     * <p>
     * The flag may change again before the calling thread continues running.
     * </p>
     * @param flag the state for which to wait
     * @param timeoutMillis timeout in milliseconds, or 0 for no timeout.
     * @throws IllegalArgumentException if {@code timeoutMillis} is negative
     */
    public void waitFor(boolean flag, long timeoutMillis) {
        if (DEBUG) Log.v(TAG, mName + ": waitFor(" + flag + ", " + timeoutMillis + ") invoked");
        
        if (timeoutMillis < 0L)
            throw new IllegalArgumentException("timeoutMillis is negative");

        // start time of the wait, used to compute the remaining time
        long startTimeMillis = 0L;
        if (timeoutMillis > 0L)
            startTimeMillis = System.currentTimeMillis();

        // Only set() calls to the requested value notify this monitor.
        final Object monitor = flag ? mTrueMonitor : mFalseMonitor;
            
        synchronized (monitor) {

            long timeRemaining = timeoutMillis;

            // Re-checks after every wakeup to cover spurious wakeups and a flag that flips back
            // before this thread reacquires the monitor.
            while (mValue != flag) {

                if (timeoutMillis != 0L) {
                    // Recomputed after each wakeup: with a 500 ms timeout and 200 ms elapsed, the
                    // next wait is 300 ms. Without a timeout timeRemaining stays 0, which wait()
                    // treats as no limit.
                    timeRemaining = timeoutMillis - (System.currentTimeMillis() - startTimeMillis);
                    if (timeRemaining <= 0L) {
                        Log.w(TAG, mName + ": waitFor(" + flag + ", " + timeoutMillis + ") timed out");
                        return;
                    }
                }

                try {
                    monitor.wait(timeRemaining);
                } catch (InterruptedException e) {
                    Log.w(TAG, mName + ": waitFor(" + flag + ", " + timeoutMillis + ") interrupted; aborting");
                    // Restores the interrupt status for the caller. The return does not report an
                    // interrupt or a timeout, so callers must check get() afterwards.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
