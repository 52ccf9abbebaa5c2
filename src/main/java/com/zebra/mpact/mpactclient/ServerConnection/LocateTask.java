/*
 * Looks up the site for a set of tags off the main thread and turns the answer into a worker
 * event. A site id fires Located, a null answer fires NullResponse, and any exception fires Error.
 * The result text is logged on the main thread after completion.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;

import java.io.IOException;

class LocateTask extends AsyncTask<String[], Integer, String> 
{
	final ServerClient server;
	
	LocateTask(ServerClient server) 
	{
		this.server = server;
	};
	
	protected String locateInBackground(String[]... params) 
	{
	    try {
	    	// Only the first varargs element is read, so the task must be executed with the tag
	    	// array as its first argument; calling it with no arguments throws and fires Error.
	    	String siteId = server.lookupSite(params[0]);
	    	if(siteId == null)
	    		synchronized(server.worker) { server.worker.onNullResponse(); }
	    	else
	    		synchronized(server.worker) { server.worker.onLocated(siteId); }
	    	return "Done";
	    } catch (IOException e) {
	    	synchronized(server.worker) { server.worker.onError(); }
	    	return e.toString();
	    } catch (Exception e) {
	    	synchronized(server.worker) { server.worker.onError(); }
	    	return e.toString();
	    }
	   
	}

	protected void logResult(String result) {
		server.logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelInfo, result);
	}	
	
	@Override
	protected String doInBackground(String[]... params) {
		return locateInBackground(params);
	}

	@Override
	protected void onPostExecute(String result) {
		logResult(result);
	}
}
