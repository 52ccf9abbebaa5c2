package com.zebra.mpact.mpactclient.ServerConnection;

//-------------------------
//REQ_SITE_TAGS
//-------------------------
final class RequestSiteTagsState extends DefaultState {
	/**
	 * <p>
	 * RequestSiteTagsState constructor.
	 * </p>
	 * 
	 * @param s
	 *            a String
	 * @param ord
	 *            an int
	 */
	RequestSiteTagsState(java.lang.String s, int ord) {
		super(s, ord);
	}

	/**
	 * <p>
	 * Handles a failed server tag query by leaving this state and
	 * transitioning to the initial state.
	 * </p>
	 * 
	 * @param ctxt
	 *            a ServerConnection
	 */
	@Override
	protected void onError(ServerConnection ctxt) {
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"LEAVING STATE   : ServerMap.REQ_SITE_TAGS");
		}

		ctxt.getState().leaveState(ctxt);
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"ENTER TRANSITION: ServerMap.REQ_SITE_TAGS.Error()");
		}
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"EXIT TRANSITION : ServerMap.REQ_SITE_TAGS.Error()");
		}

		// Any failed tag query restarts from the initial state instead of retrying here.
		ctxt.setState(ServerMap.initState);
		ctxt.getState().onEnter(ctxt);
	}

	/**
	 * <p>
	 * Handles a loss of location by leaving this state and transitioning to
	 * the NEED_SITE state.
	 * </p>
	 * 
	 * @param ctxt
	 *            a ServerConnection
	 */
	@Override
	protected void onLostLocation(ServerConnection ctxt) {
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"LEAVING STATE   : ServerMap.REQ_SITE_TAGS");
		}

		ctxt.getState().leaveState(ctxt);
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"ENTER TRANSITION: ServerMap.REQ_SITE_TAGS.LostLocation()");
		}
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"EXIT TRANSITION : ServerMap.REQ_SITE_TAGS.LostLocation()");
		}

		// Losing location drops back to NEED_SITE without calling the client.
		ctxt.setState(ServerMap.needSiteState);
		ctxt.getState().onEnter(ctxt);
	}

	/**
	 * <p>
	 * Handles received server tags for a site: starts the category fetch for
	 * the site and transitions to the REQ_SITE_CATS state.
	 * </p>
	 * 
	 * @param ctxt
	 *            a ServerConnection
	 */
	@Override
	protected void onReceivedTags(ServerConnection ctxt, String siID) {
		// The client is read before leaving the state and before exitState clears it.
		ServerClient client = ctxt.getServer();
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"LEAVING STATE   : ServerMap.REQ_SITE_TAGS");
		}

		ctxt.getState().leaveState(ctxt);
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"ENTER TRANSITION: ServerMap.REQ_SITE_TAGS.ReceivedTags(String siID)");
		}

		// The current state is cleared while startCategoryFetch runs, as in
		// RequestSiteState.onLocated.
		ctxt.exitState();
		// finally guarantees the move to REQ_SITE_CATS and its onEnter even if startCategoryFetch
		// throws; the exception then propagates.
		try {
			client.startCategoryFetch(siID);
		} finally {
			if (ctxt.isDebugging()) {
				ctxt.getDebugStream().println(
						"EXIT TRANSITION : ServerMap.REQ_SITE_TAGS.ReceivedTags(String siID)");
			}

			ctxt.setState(ServerMap.requestSiteCatsState);
			ctxt.getState().onEnter(ctxt);
		}
	}

}
