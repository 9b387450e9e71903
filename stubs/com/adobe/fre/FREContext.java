// Stand-in for the Adobe AIR runtime's Java API (FlashRuntimeExtensions): the runtime's part hands
// a context its Activity and reads the status events it dispatches.
package com.adobe.fre;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FREContext
{
    private Activity activity;

    /** Status events in the order dispatched, each { code, level }, for the runtime's part to read. */
    public final List<String[]> statusEvents = new ArrayList<>();

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity()
    {
        return activity;
    }

    /** Called by the runtime's part once it has the Activity the AIR application runs in. */
    public void setActivity( Activity activity )
    {
        this.activity = activity;
    }

    public void dispatchStatusEventAsync( String code, String level )
    {
        Log.i( "FREContext", "status event " + code + " " + level );
        statusEvents.add( new String[] { code, level } );
    }
}
