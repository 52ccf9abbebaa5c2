/*
 * Handles a reconnect attempt after the connection dropped from OK. Connected resyncs status,
 * stops the timer and returns straight to OK without fetching configuration again. Error goes back
 * to disconnected, forming a retry loop driven by ClientUpdate or KeepAlive. LostLocation drops to
 * the initial state.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

final class ReconnectingState extends DefaultState 
{

	ReconnectingState(String name, int ordinal) 
	{
		super(name, ordinal);
	}

	@Override
	protected void onConnected(ServerConnection context) 
	{
		ServerClient server = context.getServer();
		
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.RECONNECTING");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.RECONNECTING.Connected()");
		
		context.exitState();
		// startStatusSync runs before stopTimer, so if it throws, stopTimer is skipped; the
		// finally block still moves the machine to OK.
		try
		{
		    server.startStatusSync();
		    server.stopTimer();
		}
		finally 
		{
			if(context.isDebugging())
                context.getDebugStream().println("EXIT TRANSITION : ServerMap.RECONNECTING.Connected()");
			context.setState(ServerMap.okState);
		    context.getState().onEnter(context);
	    }						
	};
	
	@Override
	protected void onError(ServerConnection context) 
	{
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.RECONNECTING");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.RECONNECTING.Error()");
		
		if(context.isDebugging())
            context.getDebugStream().println("EXIT TRANSITION : ServerMap.RECONNECTING.Error()");
		// Each failed attempt returns to disconnected rather than init, so the next trigger
		// retries the reconnect instead of running a full connect.
		context.setState(ServerMap.disconnectedState);
        context.getState().onEnter(context);
	};
	
	@Override
	protected void onLostLocation(ServerConnection context) 
	{
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.RECONNECTING");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.RECONNECTING.LostLocation()");
		
		if(context.isDebugging())
            context.getDebugStream().println("EXIT TRANSITION : ServerMap.RECONNECTING.LostLocation()");
		context.setState(ServerMap.initState);
        context.getState().onEnter(context);
	};		
	
}
