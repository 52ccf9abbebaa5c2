/*
 * Acts as the context of the connection state machine. Each public event method records the event
 * name, passes the call to the current shared state object, and clears the name afterward. States
 * reach the server client through getServer and switch the current state through the context, so
 * transitions are decided by the state classes.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import java.util.Map;
import java.util.Set;

public class ServerConnection extends StateMachineContext
{
    /**
     * transient leaves the client out of default Java serialization of the context.
     */
    private transient ServerClient server;

    public ServerConnection(ServerClient server)
	{
		// New connections start in the shared initial state.
		this(server, com.zebra.mpact.mpactclient.ServerConnection.ServerMap.initState);
	}
	
	public ServerConnection(ServerClient server, ServerState initState) 
	{
		super(initState);
		this.server = server;
	}
	
	public void onLocated(String siteId)
	{
		// The name is set before dispatch because ServerState.unhandledTransition reads it for its
		// exception message. It is reset to empty afterwards, though an exception from the handler
		// skips the reset.
		transitionName = "Located";
		getState().onLocated(this, siteId);
		transitionName = "";
	}

	public void onNeighborhoodReport(Set<Map<String, String>> neighborhood, String clientID)
	{
		transitionName = "NeighborHoodReport";
		getState().onNeighborhoodReport(this, neighborhood, clientID);
		transitionName = "";
	}
			
	public void locate(String[] tags) 
	{
		transitionName = "Locate";
		getState().locate(this, tags);
		transitionName = "";
	}

	public void onReceivedTags(String xml) 
	{
		transitionName = "ReceivedTags";
		getState().onReceivedTags(this, xml);
		transitionName = "";
	}

	/**
	 * Runs the current state's onEnter without setting a transition name; none of the state
	 * classes here override onEnter, so for them it does nothing.
	 */
	public void enter()
    {      
        getState().onEnter(this);
    }

	public void onClientUpdate()
	{
		transitionName = "ClientUpdate";
		getState().onClientUpdate(this);
		transitionName = "";
	}
			
	public void onConfigured()
	{
		transitionName = "Configured";
		getState().onConfigured(this);
		transitionName = "";
	}	
	
	public void onConnected()
	{
		transitionName = "Connected";
		getState().onConnected(this);
		transitionName = "";
	}	
	
	public void onError()
	{
		transitionName = "Error";
		getState().onError(this);
		transitionName = "";
	}
	
	public void onKeepAlive() 
	{
		transitionName = "KeepAlive";
		getState().onKeepAlive(this);
		transitionName = "";
	}

	public void onLostLocation() 
	{
		transitionName = "LostLocation";
		getState().onLostLocation(this);
		transitionName = "";
	}

	public void onNullResponse() 
	{
		transitionName = "NullResponse";
		getState().onNullResponse(this);
		transitionName = "";
	}
	
	public void onReceivedCats() 
	{
		transitionName = "ReceivedCats";
		getState().onReceivedCats(this);
		transitionName = "";		
	}

	public void onStart() 
	{
		transitionName = "Start";
		getState().onStart(this);
		transitionName = "";
	}

	/**
	 * Throws ServerStateException instead of returning null, so every event method fails at once
	 * when no state is set.
	 */
	public ServerState getState() throws ServerStateException
	{
		if(state == null)
			throw new ServerStateException();
		else
			return (ServerState)state;
	} 
	
	protected ServerClient getServer()
	{
		return server;
	}
}
