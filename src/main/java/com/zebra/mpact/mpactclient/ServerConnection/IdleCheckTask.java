package com.zebra.mpact.mpactclient.ServerConnection;

import java.util.Date;
import java.util.TimerTask;

/**
 * startRefreshTimer runs this every 60 s, so LeftSite fires 20 to 21 minutes after the last
 * activity. It fires again each minute while activity stays stale.
 */
class IdleCheckTask extends TimerTask
{
	final ServerConnectionManager tracker;
	
	IdleCheckTask(ServerConnectionManager inTracker) 
	{
		super();
		tracker = inTracker;
	}
	
	@Override
	public void run() 
	{
		// Fire the LeftSite transition if the activity time has not been
		// refreshed for twenty minutes.
		Date now = new Date();
		if (now.getTime() - tracker.lastActivity > 1200000L) {
			// Generate LeftSite transition.
			synchronized (tracker.stateMachine) {
				// Locks stateMachine like the manager's own calls, so timer transitions never
				// interleave with them.
				tracker.stateMachine.leftSite();
			}
		}
	}
}
