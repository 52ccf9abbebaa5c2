/*
 * Holds one shared instance of each connection state, each with a display name and an ordinal from
 * 0 to 9 in declaration order. All ServerConnection objects use these same instances, so a state
 * must keep no per-connection data and work only through the context passed to it.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

//*****************
//
//   ServerMap
//
//*****************

abstract class ServerMap
{
	//Singleton instances of states
	public static final InitState initState = new InitState("ServerMap.INIT", 0);
	public static final ConnectingState connectingState = new ConnectingState("ServerMap.CONNECTING", 1);
	public static final RequestConfigState requestConfigState = new RequestConfigState("ServerMap.REQ_CONFIG", 2);
	public static final NeedSiteState needSiteState = new NeedSiteState("ServerMap.NEED_SITE", 3);
	public static final RequestSiteState requestSiteState = new RequestSiteState("ServerMap.REQ_SITE", 4);
	public static final RequestSiteTagsState requestSiteTagsState = new RequestSiteTagsState("ServerMap.REQ_SITE_TAGS", 5);
	public static final RequestSiteCatsState requestSiteCatsState = new RequestSiteCatsState("ServerMap.REQ_SITE_CATS", 6);
	public static final OkState okState = new OkState("ServerMap.OK", 7);
	public static final DisconnectedState disconnectedState = new DisconnectedState("ServerMap.DISCONNECTED", 8);
	public static final ReconnectingState reconnectingState = new ReconnectingState("ServerMap.RECONNECTING", 9);
}
