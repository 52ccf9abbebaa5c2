/*
 * Handles the connecting state. Connected starts the configuration fetch, stops the timer and
 * moves to the config-request state, while Error returns to the initial state. Every other event
 * goes to DefaultState: Start re-enters connecting, and the rest are ignored.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

final class ConnectingState extends DefaultState 
{	

	ConnectingState(String name, int ordinal) 
	{
		super(name, ordinal);
	}

	@Override
	protected void onConnected(ServerConnection context) 
	{
		ServerClient server = context.getServer();
		
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.CONNECTING");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.CONNECTING.Connected()");
		
		context.exitState();
		// setState sits in finally, so the machine reaches the config-request state even if
		// startConfigFetch or stopTimer throws; the exception still propagates after onEnter runs.
		try
		{
		    server.startConfigFetch();
		    server.stopTimer();
		}
		finally 
		{
			if(context.isDebugging())
                context.getDebugStream().println("EXIT TRANSITION : ServerMap.CONNECTING.Connected()");
			context.setState(ServerMap.requestConfigState);
		    context.getState().onEnter(context);
	    }						
	};
	
	@Override
	protected void onError(ServerConnection context) 
	{
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.CONNECTING");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.CONNECTING.Error()");
		
		if(context.isDebugging())
            context.getDebugStream().println("EXIT TRANSITION : ServerMap.CONNECTING.Error()");
		// No action runs on error; the machine drops back to init, where the next ClientUpdate or
		// KeepAlive starts the timer again.
		context.setState(ServerMap.initState);
        context.getState().onEnter(context);
	};								
}
