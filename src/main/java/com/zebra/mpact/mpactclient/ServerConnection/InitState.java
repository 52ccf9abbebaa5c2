/*
 * Handles the starting state of any connection built with the one-argument ServerConnection
 * constructor. Either ClientUpdate or KeepAlive starts the timer and moves to connecting, which is
 * also what a Start event does through DefaultState. Errors in connecting, config request and
 * need-site route back here.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

final class InitState extends DefaultState 
{
	InitState(String name, int ordinal) 
	{
		super(name, ordinal);
	}

	@Override
	protected void onClientUpdate(ServerConnection context) 
	{
		ServerClient server = context.getServer();
		
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.INIT");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.INIT.ClientUpdate()");
		
		context.exitState();
		// setState runs in finally, so the machine reaches connecting even if startTimer throws,
		// and connecting's onEnter runs before the exception leaves this method.
		try
		{
		    server.startTimer();
		}
		finally 
		{
			if(context.isDebugging())
                context.getDebugStream().println("EXIT TRANSITION : ServerMap.INIT.ClientUpdate()");
			context.setState(ServerMap.connectingState);
		    context.getState().onEnter(context);
	    }						
	};
	
	@Override
	protected void onKeepAlive(ServerConnection context) 
	{
		ServerClient server = context.getServer();
		
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.INIT");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.INIT.KeepAlive()");
		
		context.exitState();
		try
		{
		    server.startTimer();
		}
		finally 
		{
			if(context.isDebugging())
                context.getDebugStream().println("EXIT TRANSITION : ServerMap.INIT.KeepAlive()");
			context.setState(ServerMap.connectingState);
		    context.getState().onEnter(context);
	    }						
	};
}
