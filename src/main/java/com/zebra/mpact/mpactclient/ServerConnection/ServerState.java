/*
 * Defines every event a connection state can receive, with a default for each, so a subclass
 * overrides only the events it reacts to. ServerConnection calls these methods with itself as the
 * context. A transition reads the server from that context and changes the current state through
 * it.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import java.util.Map;
import java.util.Set;

public abstract class ServerState extends NamedState 
{
	protected ServerState(String name, int ordinal) 
	{
		super(name, ordinal);
	}

	//Default transitions: entering and leaving do nothing, everything else is unhandled
	protected void onEnter(ServerConnection context) {};
	protected void onLocated(ServerConnection context, String siteId) { unhandledTransition(context); }
	protected void onNeighborhoodReport(ServerConnection context, Set<Map<String, String>> neighborhood, String clientId) { unhandledTransition(context); }
	protected void locate(ServerConnection context, String[] tags) { unhandledTransition(context); }
	protected void leaveState(ServerConnection context) { };

	protected void onReceivedTags(ServerConnection context, String xml) {unhandledTransition(context);}
	protected void onClientUpdate(ServerConnection context) {unhandledTransition(context);}
	protected void onConfigured(ServerConnection context) {unhandledTransition(context);}
	protected void onConnected(ServerConnection context) { unhandledTransition(context); }
	protected void onError(ServerConnection context) {unhandledTransition(context);}
	protected void onKeepAlive(ServerConnection context) {unhandledTransition(context);}
	protected void onLostLocation(ServerConnection context) {unhandledTransition(context);}
	protected void onNullResponse(ServerConnection context) {unhandledTransition(context);}
	protected void onReceivedCats(ServerConnection context) {unhandledTransition(context);}
	protected void onStart(ServerConnection context) {unhandledTransition(context);}
	
	/**
	 * Builds its message from the current state's name and the event name that ServerConnection
	 * stored just before dispatch; for example, an unhandled Located event yields "Transition:
	 * Located". DefaultState replaces this method with a debug-only version that throws nothing.
	 */
	protected void unhandledTransition(ServerConnection context)
	{
		if(context.isDebugging())
            context.getDebugStream().println("TRANSITION   : Default");
		throw new ServerConnectionException("State: " + context.getState().getName() + ", Transition: " + context.getTransitionName());
	};
}
