package com.zebra.mpact.mpactclient.ServerConnection;

/**
 * The FOUND state of the site tracker map.
 */
final class FoundState extends DefaultSiteTrackerState
{
    /**
     * Creates a new state with the specified name and ID.
     *
     * @param name The name of the state.
     * @param id The identifier of the state.
     */
    FoundState(String name, int id)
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
        // Another beacon while FOUND only restarts the refresh timer. The machine stays in FOUND
        // but still runs the full reset, exit and entry sequence.
        ServerConnectionManager tracker = context.getTracker();

        if( context.isDebugging() )
        {
            context.getDebugStream().println("LEAVING STATE   : SiteTrackerMap.FOUND");
        }

        // onReset runs on the state the context holds before exitState is called.
        context.getTrackerState().onReset(context);

        if( context.isDebugging() )
        {
            context.getDebugStream().println("ENTER TRANSITION: SiteTrackerMap.FOUND.ProcessBeacon(String tagName)");
        }

        // The actions run inside try so that the finally block always sets the next state and
        // calls its onStart, even if an action throws; the exception still propagates to the
        // caller.
        context.exitState();
        try
        {
            tracker.startRefreshTimer();
        }
        finally
        {
            if( context.isDebugging() )
            {
                context.getDebugStream().println("EXIT TRANSITION : SiteTrackerMap.FOUND.ProcessBeacon(String tagName)");
            }

            // Reentering FOUND calls onStart again, so entry actions fire on every self-transition
            // as well.
            context.setState(SiteTrackerMap.FOUND);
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
        // This is the same loopback as ProcessBeacon: a repeated FoundSite restarts the refresh
        // timer and keeps FOUND.
        ServerConnectionManager tracker = context.getTracker();

        if( context.isDebugging() )
        {
            context.getDebugStream().println("LEAVING STATE   : SiteTrackerMap.FOUND");
        }

        context.getTrackerState().onReset(context);

        if( context.isDebugging() )
        {
            context.getDebugStream().println("ENTER TRANSITION: SiteTrackerMap.FOUND.FoundSite()");
        }

        context.exitState();
        try
        {
            tracker.startRefreshTimer();
        }
        finally
        {
            if( context.isDebugging() )
            {
                context.getDebugStream().println("EXIT TRANSITION : SiteTrackerMap.FOUND.FoundSite()");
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
            context.getDebugStream().println("LEAVING STATE   : SiteTrackerMap.FOUND");
        }

        context.getTrackerState().onReset(context);

        if( context.isDebugging() )
        {
            context.getDebugStream().println("ENTER TRANSITION: SiteTrackerMap.FOUND.LeftSite()");
        }

        context.exitState();
        try
        {
            // The IDs are cleared and the refresh timer is stopped before handleLostSite is
            // called.
            tracker.clearSiteIds();
            tracker.stopRefreshTimer();
            tracker.handleLostSite();
        }
        finally
        {
            if( context.isDebugging() )
            {
                context.getDebugStream().println("EXIT TRANSITION : SiteTrackerMap.FOUND.LeftSite()");
            }

            // Losing the site sends the machine back to gathering candidates, not to LOST.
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
        ServerConnectionManager tracker = context.getTracker();

        if( context.isDebugging() )
        {
            context.getDebugStream().println("LEAVING STATE   : SiteTrackerMap.FOUND");
        }

        context.getTrackerState().onReset(context);

        if( context.isDebugging() )
        {
            context.getDebugStream().println("ENTER TRANSITION: SiteTrackerMap.FOUND.QueryServer()");
        }

        context.exitState();
        try
        {
            // The current site IDs and refresh timer are dropped so that candidates are gathered
            // again from the start.
            tracker.clearSiteIds();
            tracker.stopRefreshTimer();
        }
        finally
        {
            if( context.isDebugging() )
            {
                context.getDebugStream().println("EXIT TRANSITION : SiteTrackerMap.FOUND.QueryServer()");
            }

            context.setState(SiteTrackerMap.NEED_CANDIDATES);
            context.getTrackerState().onStart(context);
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
            context.getDebugStream().println("LEAVING STATE   : SiteTrackerMap.FOUND");
        }

        context.getTrackerState().onReset(context);

        if( context.isDebugging() )
        {
            context.getDebugStream().println("ENTER TRANSITION: SiteTrackerMap.FOUND.Stop()");
        }

        context.exitState();
        try
        {
            // Unlike LeftSite, Stop does not call handleLostSite.
            tracker.clearSiteIds();
            tracker.stopRefreshTimer();
        }
        finally
        {
            if( context.isDebugging() )
            {
                context.getDebugStream().println("EXIT TRANSITION : SiteTrackerMap.FOUND.Stop()");
            }

            // Stop parks the machine in LOST. From there, only FoundSite or QueryServer moves it
            // to another state.
            context.setState(SiteTrackerMap.LOST);
            context.getTrackerState().onStart(context);
        }
    }
}
