/*
 * Posts a neighborhood report to the server off the main thread. If posting throws, it fires Error
 * on the worker; success fires no event. In either case the result text is logged on the main
 * thread.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

class NeighborhoodReportTask extends AsyncTask<Object, Integer, String>
{
	final ServerClient server;
	
	NeighborhoodReportTask(ServerClient server)
	{
		this.server = server;
	};
	
	protected String reportInBackground(Object... params) 
	{
	    try {
	    	// params must hold, in order, the neighborhood set and the client id string. A wrong
	    	// type or fewer than two elements throws, and the generic catch turns that into an
	    	// Error event.
	    	Set<Map<String, String>> neighborhood = (Set<Map<String, String>>)params[0];
	    	String clientID = (String)params[1];
	    	server.postNeighboringTags(neighborhood, clientID);
			return "Done";
		} catch (IOException e) {
	    	synchronized(server.worker) { server.worker.onError(); }
	        return e.toString();
	    } catch (Exception e) {
	    	synchronized(server.worker) { server.worker.onError(); }
	        return e.toString();
	    }
	   
	}

	protected void logResult(String result) 
	{
		server.logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelInfo, result);
	}	
	
	@Override
	protected String doInBackground(Object... params) {
		return reportInBackground(params);
	}

	@Override
	protected void onPostExecute(String result) {
		logResult(result);
	}
}
