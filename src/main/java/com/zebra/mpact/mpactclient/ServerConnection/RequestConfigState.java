/*
 * Waits for the configuration fetch that connecting started. Configured notifies readiness and
 * moves to need-site, where a Locate can begin. Error restarts from the initial state.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

final class RequestConfigState extends DefaultState 
{	

	RequestConfigState(String name, int ordinal) 
	{
		super(name, ordinal);
	}

	@Override
	protected void onConfigured(ServerConnection context) 
	{
		ServerClient server = context.getServer();
		
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.REQ_CONFIG");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.REQ_CONFIG.Configured()");
		
		context.exitState();
		// notifyReady runs before setState, so the current state is still REQ_CONFIG during the
		// call; the finally block reaches need-site even if it throws.
		try
		{
		    server.notifyReady();
		}
		finally 
		{
			if(context.isDebugging())
                context.getDebugStream().println("EXIT TRANSITION : ServerMap.REQ_CONFIG.Configured()");
			context.setState(ServerMap.needSiteState);
			context.getState().onEnter(context);
	    }	
	};
	
	@Override
	protected void onError(ServerConnection context) 
	{
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.REQ_CONFIG");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.REQ_CONFIG.Error()");
		
		if(context.isDebugging())
            context.getDebugStream().println("EXIT TRANSITION : ServerMap.REQ_CONFIG.Error()");
		// An error here repeats the whole connect sequence from init.
		context.setState(ServerMap.initState);
        context.getState().onEnter(context);
	};	
		
}
