package com.zebra.mpact.mpactclient.ServerConnection;

/**
 * <p>
 * SiteTrackerContext class.
 * </p>
 * 
 */
public class SiteTrackerContext extends StateMachineContext {

	/**
	 * <p>
	 * SiteTrackerContext constructor, starting in the LOST state.
	 * </p>
	 * 
	 * @param manager
	 *            a ServerConnectionManager
	 */
	public SiteTrackerContext(ServerConnectionManager manager) {
		this(manager, SiteTrackerMap.LOST);
	}

	/**
	 * <p>
	 * SiteTrackerContext constructor.
	 * </p>
	 * 
	 * @param manager
	 *            a ServerConnectionManager
	 * @param initState
	 *            a SiteTrackerState
	 */
	public SiteTrackerContext(ServerConnectionManager manager, SiteTrackerState initState) {
		// initState becomes the current state; the one-argument constructor passes LOST.
		super(initState);
		tracker = manager;
		
	}

	/**
	 * <p>
	 * Called for ProcessBeacon action.
	 * 
	 * @param id
	 *            a String
	 */
	public void processBeacon(String id) {
		// The name is set for the dispatch so unhandledTransition can report it. It is reset
		// afterwards, but stays set if the handler throws.
		transitionName = "ProcessBeacon";
		getTrackerState().onProcessBeacon(this, id);
		transitionName = "";
	}

	/**
	 * <p>
	 * Called for Start action.
	 * 
	 */
	public void start() {
		getTrackerState().onStart(this);
	}

	public void foundSite() {
		transitionName = "FoundSite";
		getTrackerState().onFoundSite(this);
		transitionName = "";
	}
	
	public void leftSite() {
		transitionName = "LeftSite";
		getTrackerState().onLeftSite(this);
		transitionName = "";
	}

	public void queryServer() {
		transitionName = "QueryServer";
		getTrackerState().onQueryServer(this);
		transitionName = "";
	}

	public void stop() {
		transitionName = "Stop";
		getTrackerState().onStop(this);
		transitionName = "";
	}

	/**
	 * <p>
	 * Answer the current SiteTrackerState for this context.
	 * </p>
	 * 
	 * @return a SiteTrackerState
	 */
	public SiteTrackerState getTrackerState() throws ServerStateException {
		// A null state, as left by exitState, makes any dispatch throw ServerStateException before
		// a handler runs.
		if (state == null) {
			throw new ServerStateException();
		}
		return (SiteTrackerState) state;
	}
	
	protected ServerConnectionManager getTracker() {
		return tracker;
	}
	
	/**
	 * transient, so a deserialized context has no manager.
	 */
	private transient ServerConnectionManager tracker;
}
