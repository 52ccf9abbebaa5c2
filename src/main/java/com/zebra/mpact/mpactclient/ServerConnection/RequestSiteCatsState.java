package com.zebra.mpact.mpactclient.ServerConnection;

//-------------------------
//REQ_SITE_CATS
//-------------------------
final class RequestSiteCatsState extends DefaultState {
	/**
	 * <p>
	 * RequestSiteCatsState constructor.
	 * </p>
	 * 
	 * @param s
	 *            a String
	 * @param ord
	 *            an int
	 */
	RequestSiteCatsState(String s, int ord) {
		super(s, ord);
	}

	/**
	 * <p>
	 * Handles a failed server category query by leaving this state and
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
					"LEAVING STATE   : ServerMap.REQ_SITE_CATS");
		}

		ctxt.getState().leaveState(ctxt);
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"ENTER TRANSITION: ServerMap.REQ_SITE_CATS.Error()");
		}
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"EXIT TRANSITION : ServerMap.REQ_SITE_CATS.Error()");
		}

		// A failed category query restarts the whole sequence from the initial state.
		ctxt.setState(ServerMap.initState);
		// onEnter runs after setState, so entry actions see the new state as current.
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
					"LEAVING STATE   : ServerMap.REQ_SITE_CATS");
		}

		ctxt.getState().leaveState(ctxt);
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"ENTER TRANSITION: ServerMap.REQ_SITE_CATS.LostLocation()");
		}
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"EXIT TRANSITION : ServerMap.REQ_SITE_CATS.LostLocation()");
		}

		ctxt.setState(ServerMap.needSiteState);
		ctxt.getState().onEnter(ctxt);
	}

	/**
	 * Handles received categories: leaves REQ_SITE_CATS and enters the OK state without calling
	 * the client.
	 */
	@Override
	protected void onReceivedCats(ServerConnection ctxt) {
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"LEAVING STATE   : ServerMap.REQ_SITE_CATS");
		}

		// No exitState here; with no client call in between, the context switches states directly.
		ctxt.getState().leaveState(ctxt);
		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"ENTER TRANSITION: ServerMap.REQ_SITE_CATS.ReceivedCats()");
		}

		if (ctxt.isDebugging()) {
			ctxt.getDebugStream().println(
					"EXIT TRANSITION : ServerMap.REQ_SITE_CATS.ReceivedCats()");
		}

		ctxt.setState(ServerMap.okState);
		ctxt.getState().onEnter(ctxt);
	}
}
