package com.zebra.mpact.mpactclient.ServerConnection;

/**
 * <p>
 * Abstract SiteTrackerState class.
 * </p>
 * 
 */
public abstract class SiteTrackerState extends NamedState {
	/**
	 * <p>
	 * SiteTrackerState constructor.
	 * </p>
	 * 
	 * @param s
	 *            a String
	 * @param ord
	 *            an int
	 */
	protected SiteTrackerState(String s, int ord) {
		// Start and Reset are no-ops by default. Every other action throws unless a subclass
		// overrides it.
		super(s, ord);
	}

	/**
	 * <p>
	 * Called for Start action.
	 * </p>
	 * 
	 * @param context
	 *            a SiteTrackerContext
	 */
	protected void onStart(SiteTrackerContext context) {
		
	}
	
	/**
	 * <p>
	 * Called for ProcessBeacon action.
	 * </p>
	 * 
	 * @param context
	 *            a SiteTrackerContext
	 * @param beaconString
	 *            a String
	 */
	protected void onProcessBeacon(SiteTrackerContext context, String beaconString) {
		unhandledTransition(context);
	}

	/**
	 * <p>
	 * Called for Reset action; ignored by default.
	 * </p>
	 * 
	 * @param context
	 *            a SiteTrackerContext
	 */
	protected void onReset(SiteTrackerContext context) {
	}

	/**
	 * <p>
	 * Called for FoundSite action.
	 * </p>
	 * 
	 * @param context
	 *            a SiteTrackerContext
	 */
	protected void onFoundSite(SiteTrackerContext context) {
		unhandledTransition(context);
	}

	/**
	 * <p>
	 * Called for LeftSite action.
	 * </p>
	 * 
	 * @param context
	 *            a SiteTrackerContext
	 */
	protected void onLeftSite(SiteTrackerContext context) {
		unhandledTransition(context);
	}

	/**
	 * <p>
	 * Called for QueryServer action.
	 * </p>
	 * 
	 * @param context
	 *            a SiteTrackerContext
	 */
	protected void onQueryServer(SiteTrackerContext context) {
		unhandledTransition(context);
	}

	/**
	 * <p>
	 * Called for Stop action.
	 * </p>
	 * 
	 * @param context
	 *            a SiteTrackerContext
	 */
	protected void onStop(SiteTrackerContext context) {
		unhandledTransition(context);
	}

	/**
	 * <p>
	 * Default transition action that is called as the result of all unhandled
	 * state machine FSM operations.
	 * </p>
	 * 
	 * @param context
	 *            a SiteTrackerContext
	 */
	protected void unhandledTransition(SiteTrackerContext context) {
		// The debug line is printed before throwing, so the log shows the default transition even
		// though the call fails.
		if (context.isDebugging()) {
			context.getDebugStream().println("TRANSITION   : Default");
		}

		// Throws instead of ignoring, leaving the current state unchanged. The message names both
		// parts, e.g. "State: SiteTrackerMap.LOST, Transition: FoundSite".
		throw new ServerConnectionException(
				"State: " + context.getTrackerState().getName() + 
				", Transition: " + context.getTransitionName());
	}
}
