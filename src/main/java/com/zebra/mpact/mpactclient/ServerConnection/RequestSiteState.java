package com.zebra.mpact.mpactclient.ServerConnection;

//-------------------------
//REQ_SITE
//-------------------------
final class RequestSiteState extends DefaultState {
	/**
	 * <p>
	 * RequestSiteState constructor.
	 * </p>
	 * 
	 * @param s
	 *            a String
	 * @param ord
	 *            an int
	 */
	RequestSiteState(String s, int ord) {
		super(s, ord);
	}

	/**
	 * <p>
	 * Handles a failed server site query by leaving this state and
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
					"LEAVING STATE   : ServerMap.REQ_SITE");
		}

		ctxt.getState().leaveState(ctxt);
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"ENTER TRANSITION: ServerMap.REQ_SITE.Error()");
		}
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"EXIT TRANSITION : ServerMap.REQ_SITE.Error()");
		}

		ctxt.setState(ServerMap.initState);
		ctxt.getState().onEnter(ctxt);
	}

	/**
	 * <p>
	 * Handles a successful server site query: starts the tag fetch for the
	 * located site and transitions to the REQ_SITE_TAGS state.
	 * </p>
	 * 
	 * @param ctxt
	 *            a ServerConnection
	 */
	@Override
	protected void onLocated(ServerConnection ctxt, String siID) {
		ServerClient client = ctxt.getServer();
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"LEAVING STATE   : ServerMap.REQ_SITE");
		}

		ctxt.getState().leaveState(ctxt);
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"ENTER TRANSITION: ServerMap.REQ_SITE.Located(String siID)");
		}

		// exitState clears the current state for the whole of startTagFetch, so the machine has no
		// current state while the client runs.
		ctxt.exitState();
		// The finally block makes the move to REQ_SITE_TAGS and its onEnter happen even when
		// startTagFetch throws. The exception still reaches the caller afterwards.
		try {
			client.startTagFetch(siID);
		} finally {
			if (ctxt.isDebugging()) {
				ctxt.getDebugStream().println(
						"EXIT TRANSITION : ServerMap.REQ_SITE.Located(String siID)");
			}

			// exitState already saved REQ_SITE in previousState, and setState keeps it there
			// because the state is null.
			ctxt.setState(ServerMap.requestSiteTagsState);
			ctxt.getState().onEnter(ctxt);
		}
	}

	/**
	 * <p>
	 * Handles an empty server site response: calls notifyReady() on the
	 * server client and transitions to the NEED_SITE state.
	 * </p>
	 * 
	 * @param ctxt
	 *            a ServerConnection
	 */
	@Override
	protected void onNullResponse(ServerConnection ctxt) {
		ServerClient client = ctxt.getServer();
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"LEAVING STATE   : ServerMap.REQ_SITE");
		}

		ctxt.getState().leaveState(ctxt);
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"ENTER TRANSITION: ServerMap.REQ_SITE.NullResponse()");
		}

		// Same pattern as onLocated: there is no current state during notifyReady, and NEED_SITE
		// is entered whether or not it throws.
		ctxt.exitState();
		try {
			client.notifyReady();
		} finally {
			if (ctxt.isDebugging()) {
				ctxt.getDebugStream().println(
						"EXIT TRANSITION : ServerMap.REQ_SITE.NullResponse()");
			}

			ctxt.setState(ServerMap.needSiteState);
			ctxt.getState().onEnter(ctxt);
		}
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
					"LEAVING STATE   : ServerMap.REQ_SITE");
		}

		// No client call here, so the state stays set and leaveState and setState switch directly.
		ctxt.getState().leaveState(ctxt);
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"ENTER TRANSITION: ServerMap.REQ_SITE.LostLocation()");
		}
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"EXIT TRANSITION : ServerMap.REQ_SITE.LostLocation()");
		}

		ctxt.setState(ServerMap.needSiteState);
		ctxt.getState().onEnter(ctxt);
	}
}
