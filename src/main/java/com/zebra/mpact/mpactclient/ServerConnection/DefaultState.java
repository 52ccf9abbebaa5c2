/*
 * Base for the concrete connection states, holding the behavior they share. A Start event from any
 * of them starts the timer and moves to connecting. Any event a subclass does not handle is
 * ignored, with debug output only, instead of throwing as ServerState would.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

public class DefaultState extends ServerState
{
    protected DefaultState(String name, int ordinal) 
    {
		super(name, ordinal);
	}
	
	@Override
	protected void onStart(ServerConnection context)
	{
		ServerClient server = context.getServer();
		
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.Default");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.Default.Start()");
		
		context.exitState();
		try
		{
		    server.startTimer();
		}
		finally 
		{
			if(context.isDebugging())
                context.getDebugStream().println("EXIT TRANSITION : ServerMap.Default.Start()");
			context.setState(ServerMap.connectingState);
		    context.getState().onEnter(context);
	    }				
	}
	
	/**
	 * Because this override replaces ServerState's, no ServerConnectionException is thrown for
	 * unhandled events in any subclass, and the current state stays unchanged.
	 */
	@Override 
	protected void unhandledTransition(ServerConnection context)
	{
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.Default");
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.Default.Default()");		
		
		if(context.isDebugging())
            context.getDebugStream().println("EXIT TRANSITION : ServerMap.Default.Default()");					
	}
}
