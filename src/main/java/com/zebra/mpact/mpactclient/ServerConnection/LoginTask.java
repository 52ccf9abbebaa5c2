/*
 * Logs in to the server off the main thread. On success it clears pending status and fires
 * Connected on the worker; otherwise it fires Error. The returned message is logged on the main
 * thread.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;

import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;

import java.io.FileNotFoundException;
import java.io.IOException;

class LoginTask extends AsyncTask<String, Integer, String> 
{	
	final ServerClient server;
	
	LoginTask(ServerClient server) 
	{
		this.server = server;
	};
	
	protected String loginInBackground(String... params) 
	{
	    try {
			server.logIn();				
			// Pending status is cleared only after logIn returns without throwing, so a failed
			// login leaves it in place.
			server.pendingStatus.clear();
			synchronized(server.worker) { server.worker.onConnected(); }
			return "Done";
		} catch (FileNotFoundException e) {
			// A rejected login surfaces as a missing resource
			synchronized(server.worker) { server.worker.onError(); }
	        return "Username and/or Password were not valid";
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
	protected String doInBackground(String... params) {
		return loginInBackground(params);
	}

	@Override
	protected void onPostExecute(String result) {
		logResult(result);
	}
}
