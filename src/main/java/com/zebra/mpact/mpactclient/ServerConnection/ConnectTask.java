/*
 * Sends queued status to the server off the main thread. doInBackground calls sendQueuedStatus on
 * the shared server client, success fires no event, and any exception fires Error on the worker.
 * onPostExecute then logs the returned text at info level on the main thread.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;

import java.io.IOException;

class ConnectTask extends AsyncTask<String, Integer, String> 
{
	final ServerClient server;
	
	ConnectTask(ServerClient server) 
	{
		this.server = server;
	};
	
	/**
	 * Returns "Done" on success, or the exception's text; both catch branches behave the same way.
	 */
	protected String connectInBackground(String... params) 
	{
	    try {
	    	server.sendQueuedStatus();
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
	protected String doInBackground(String... params) {
		return connectInBackground(params);
	}

	@Override
	protected void onPostExecute(String result) {
		logResult(result);
	}
}
