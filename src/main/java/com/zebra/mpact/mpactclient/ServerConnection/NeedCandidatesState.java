package com.zebra.mpact.mpactclient.ServerConnection;

/**
 * The NEED_CANDIDATES state of the site tracker map.
 */
final class NeedCandidatesState extends DefaultSiteTrackerState
{
    /**
     * Creates a new state with the specified name and ID.
     *
     * @param name The name of the state.
     * @param id The identifier of the state.
     */
    NeedCandidatesState(String name, int id)
    {
        super(name, id);
    }

    /**
     * Responds to the ProcessBeacon event.
     *
     * @param context The context within which this state exists.
     * @param tagId The tag name from the beacon.
     */
    @Override
    protected void onProcessBeacon(SiteTrackerContext context, String tagId)
    {
        // The first beacon records its tag ID, starts the idle timer and moves to LOST, where
        // later beacons keep adding IDs.
        ServerConnectionManager tracker = context.getTracker();

        if( context.isDebugging() )
        {
            context.getDebugStream().println("LEAVING STATE   : SiteTrackerMap.NEED_CANDIDATES");
        }

        context.getTrackerState().onReset(context);

        if( context.isDebugging() )
        {
            context.getDebugStream().println("ENTER TRANSITION: SiteTrackerMap.NEED_CANDIDATES.ProcessBeacon(String tagName)");
        }

        context.exitState();
        try
        {
            tracker.addSiteId(tagId);
            // While LOST, the events FoundSite, LeftSite and Stop all stop this timer.
            tracker.startIdleTimer();
        }
        finally
        {
            if( context.isDebugging() )
            {
                context.getDebugStream().println("EXIT TRANSITION : SiteTrackerMap.NEED_CANDIDATES.ProcessBeacon(String tagName)");
            }

            context.setState(SiteTrackerMap.LOST);
            context.getTrackerState().onStart(context);
        }
    }

    /**
     * Responds to the FoundSite event.
     *
     * @param context The context within which this state exists.
     */
    @Override
    protected void onFoundSite(SiteTrackerContext context)
    {
        ServerConnectionManager tracker = context.getTracker();

        if( context.isDebugging() )
        {
            context.getDebugStream().println("LEAVING STATE   : SiteTrackerMap.NEED_CANDIDATES");
        }

        context.getTrackerState().onReset(context);

        if( context.isDebugging() )
        {
            context.getDebugStream().println("ENTER TRANSITION: SiteTrackerMap.NEED_CANDIDATES.FoundSite()");
        }

        context.exitState();
        try
        {
            // These are the same actions as FoundSite in LOST: drop the collected IDs and switch
            // to the refresh timer.
            tracker.clearSiteIds();
            tracker.startRefreshTimer();
            tracker.stopIdleTimer();
        }
        finally
        {
            if( context.isDebugging() )
            {
                context.getDebugStream().println("EXIT TRANSITION : SiteTrackerMap.NEED_CANDIDATES.FoundSite()");
            }

            context.setState(SiteTrackerMap.FOUND);
            context.getTrackerState().onStart(context);
        }
    }

    /**
     * Responds to the LeftSite event.
     *
     * @param context The context within which this state exists.
     */
    @Override
    protected void onLeftSite(SiteTrackerContext context)
    {
        ServerConnectionManager tracker = context.getTracker();

        if( context.isDebugging() )
        {
            context.getDebugStream().println("LEAVING STATE   : SiteTrackerMap.NEED_CANDIDATES");
        }

        context.getTrackerState().onReset(context);

        if( context.isDebugging() )
        {
            context.getDebugStream().println("ENTER TRANSITION: SiteTrackerMap.NEED_CANDIDATES.LeftSite()");
        }

        context.exitState();
        try
        {
            // Only the IDs are cleared here; no timer is touched.
            tracker.clearSiteIds();
        }
        finally
        {
            if( context.isDebugging() )
            {
                context.getDebugStream().println("EXIT TRANSITION : SiteTrackerMap.NEED_CANDIDATES.LeftSite()");
            }

            context.setState(SiteTrackerMap.NEED_CANDIDATES);
            context.getTrackerState().onStart(context);
        }
    }

    /**
     * Responds to the QueryServer event.
     *
     * @param context The context within which this state exists.
     */
    @Override
    protected void onQueryServer(SiteTrackerContext context)
    {
        // Unlike every other event, neither onReset nor onStart is called, so no reset or entry
        // hook fires.
        if( context.isDebugging() )
        {
            context.getDebugStream().println("LEAVING STATE   : SiteTrackerMap.NEED_CANDIDATES");
        }

        //
        // No state change and no action in this case; only the trace is written.
        //

        if( context.isDebugging() )
        {
            context.getDebugStream().println("ENTER TRANSITION: SiteTrackerMap.NEED_CANDIDATES.QueryServer()");
        }

        if( context.isDebugging() )
        {
            context.getDebugStream().println("EXIT TRANSITION : SiteTrackerMap.NEED_CANDIDATES.QueryServer()");
        }
    }

    /**
     * Responds to the Stop event.
     *
     * @param context The context within which this state exists.
     */
    @Override
    protected void onStop(SiteTrackerContext context)
    {
        ServerConnectionManager tracker = context.getTracker();

        if( context.isDebugging() )
        {
            context.getDebugStream().println("LEAVING STATE   : SiteTrackerMap.NEED_CANDIDATES");
        }

        context.getTrackerState().onReset(context);

        if( context.isDebugging() )
        {
            context.getDebugStream().println("ENTER TRANSITION: SiteTrackerMap.NEED_CANDIDATES.Stop()");
        }

        context.exitState();
        try
        {
            // Stop leads to LOST from this state too, so LOST is where the machine rests after any
            // Stop.
            tracker.clearSiteIds();
            tracker.stopIdleTimer();
        }
        finally
        {
            if( context.isDebugging() )
            {
                context.getDebugStream().println("EXIT TRANSITION : SiteTrackerMap.NEED_CANDIDATES.Stop()");
            }

            // A fresh start from LOST needs FoundSite or QueryServer; beacons alone keep it in
            // LOST.
            context.setState(SiteTrackerMap.LOST);
            context.getTrackerState().onStart(context);
        }
    }
}
