/*
 * Handles the state reached after an error in OK or a failed reconnect. ClientUpdate or KeepAlive
 * starts the timer and moves to reconnecting, whose Connected event resyncs status and returns to
 * OK. LostLocation drops back to the initial state, which needs a full connect and config fetch
 * again. Start and unhandled events behave as in DefaultState.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

final class DisconnectedState extends DefaultState 
{
	DisconnectedState(String name, int ordinal) 
	{
		super(name, ordinal);
	}

	@Override
	protected void onClientUpdate(ServerConnection context) 
	{
		ServerClient server = context.getServer();
		
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.DISCONNECTED");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.DISCONNECTED.ClientUpdate()");
		
		context.exitState();
		// Because setState is in finally, an exception from startTimer still leaves the machine in
		// reconnecting before the exception propagates.
		try
		{
		    server.startTimer();
		}
		finally 
		{
			if(context.isDebugging())
                context.getDebugStream().println("EXIT TRANSITION : ServerMap.DISCONNECTED.ClientUpdate()");
			context.setState(ServerMap.reconnectingState);
		    context.getState().onEnter(context);
	    }						
	};
	
	@Override
	protected void onKeepAlive(ServerConnection context) 
	{
		ServerClient server = context.getServer();
		
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.DISCONNECTED");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.DISCONNECTED.KeepAlive()");
		
		context.exitState();
		// Same path as ClientUpdate: either event begins a reconnect attempt.
		try
		{
		    server.startTimer();
		}
		finally 
		{
			if(context.isDebugging())
                context.getDebugStream().println("EXIT TRANSITION : ServerMap.DISCONNECTED.KeepAlive()");
			context.setState(ServerMap.reconnectingState);
		    context.getState().onEnter(context);
	    }						
	};
	
	@Override
	protected void onLostLocation(ServerConnection context) 
	{
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.DISCONNECTED");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.DISCONNECTED.LostLocation()");
		
		if(context.isDebugging())
            context.getDebugStream().println("EXIT TRANSITION : ServerMap.DISCONNECTED.LostLocation()");
		// No timer starts here; recovery begins when the initial state gets its next ClientUpdate
		// or KeepAlive.
		context.setState(ServerMap.initState);
        context.getState().onEnter(context);
	};		
	
}
