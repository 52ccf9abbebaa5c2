/*
 * Handles the connected, ready state. NeighborhoodReport and ClientUpdate are self-transitions:
 * they start a neighbor update or a status sync and stay in OK. Error moves to disconnected, where
 * KeepAlive or ClientUpdate tries a reconnect. LostLocation moves to need-site so a new Locate can
 * find the site. Start and unhandled events behave as in DefaultState.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import java.util.Map;
import java.util.Set;

final class OkState extends DefaultState 
{
	OkState(String name, int ordinal) 
	{
		super(name, ordinal);
	}

    @Override
    protected void onNeighborhoodReport(ServerConnection context, Set<Map<String, String>> neighborhood, String clientID)
    {
        ServerClient server = context.getServer();

        if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.OK");
        context.getState().leaveState(context);
        if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.OK.NeighborHoodReport(Set<Map<String, String>> neighborhood, String clientID)");

        // Even though the target is OK again, the exit, setState and onEnter steps all run, as for
        // any other transition.
        context.exitState();
        try
        {
            // setState in finally returns the machine to OK even if startNeighboringUpdate throws.
            server.startNeighboringUpdate(neighborhood, clientID);
        }
        finally
        {
            if(context.isDebugging())
                context.getDebugStream().println("EXIT TRANSITION : ServerMap.OK.NeighborHoodReport(Set<Map<String, String>> neighborhood, String clientID)");
            context.setState(ServerMap.okState);
            context.getState().onEnter(context);
        }
    };


	@Override
	protected void onClientUpdate(ServerConnection context) 
	{
		ServerClient server = context.getServer();
		
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.OK");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.OK.ClientUpdate()");
		
		context.exitState();
		try
		{
		    // Status sync while connected; the finally block below keeps the machine in OK whether
		    // or not this throws.
		    server.startStatusSync();
		}
		finally 
		{
			if(context.isDebugging())
                context.getDebugStream().println("EXIT TRANSITION : ServerMap.OK.ClientUpdate()");
			context.setState(ServerMap.okState);
		    context.getState().onEnter(context);
	    }		
	};

	
	@Override
	protected void onError(ServerConnection context) 
	{
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.OK");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.OK.Error()");
		
		if(context.isDebugging())
            context.getDebugStream().println("EXIT TRANSITION : ServerMap.OK.Error()");
		// No action runs on error; disconnected waits for the next ClientUpdate or KeepAlive
		// before starting the timer and reconnecting.
		context.setState(ServerMap.disconnectedState);
        context.getState().onEnter(context);
	};
	
	@Override
	protected void onLostLocation(ServerConnection context) 
	{
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.OK");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.OK.LostLocation()");
		
		if(context.isDebugging())
            context.getDebugStream().println("EXIT TRANSITION : ServerMap.OK.LostLocation()");
		// Only the site is dropped. Login and configuration are not redone here, unlike
		// LostLocation in disconnected or reconnecting, which both return to init.
		context.setState(ServerMap.needSiteState);
        context.getState().onEnter(context);
	};		
	
}
