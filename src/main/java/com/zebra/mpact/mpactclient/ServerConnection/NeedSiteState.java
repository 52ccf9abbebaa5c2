/*
 * Handles the state reached after configuration, and after LostLocation in OK, when a site is
 * needed. A Locate event with tags starts the site lookup and moves to the site-request state.
 * Error returns to the initial state, and other events behave as in DefaultState.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

final class NeedSiteState extends DefaultState 
{		

	NeedSiteState(String name, int ordinal) 
	{
		super(name, ordinal);
	}
		
	@Override
	protected void locate(ServerConnection context, String[] tags) 
	{
		ServerClient server = context.getServer();
		
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.NEED_SITE");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.NEED_SITE.Locate(String[] tags)");
		
		context.exitState();
		// Moving to the site-request state is in finally, so it happens even if startSiteDetail
		// throws for the given tags.
		try
		{
            server.startSiteDetail(tags);
		}
		finally 
		{
			if(context.isDebugging())
                context.getDebugStream().println("EXIT TRANSITION : ServerMap.NEED_SITE.Locate(String[] tags)");
			context.setState(ServerMap.requestSiteState);
            context.getState().onEnter(context);
	    }						
	};
	
	@Override
	protected void onError(ServerConnection context) 
	{
		if(context.isDebugging())
            context.getDebugStream().println("LEAVING STATE   : ServerMap.NEED_SITE");
		context.getState().leaveState(context);
		if(context.isDebugging())
            context.getDebugStream().println("ENTER TRANSITION: ServerMap.NEED_SITE.Error()");
		
		if(context.isDebugging())
            context.getDebugStream().println("EXIT TRANSITION : ServerMap.NEED_SITE.Error()");
		// No action runs on error; the connection restarts from the initial state.
		context.setState(ServerMap.initState);
        context.getState().onEnter(context);
	};
	
}
