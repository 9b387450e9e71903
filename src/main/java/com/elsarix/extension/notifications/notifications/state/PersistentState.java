package com.elsarix.extension.notifications.notifications.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Flags the app keeps in its shared preferences, such as whether it is in the foreground.
 */
public class PersistentState
{

    public static PersistentState getState( Context context )
    {
        return new PersistentState( PreferenceManager.getDefaultSharedPreferences( context ) );
    }


    /**
     * False when the key was never set.
     */
    public boolean getBoolean( String key )
    {
        return _preferences.getBoolean( key, false );
    }


    private PersistentState( SharedPreferences preferences )
    {
        _preferences = preferences;
    }

    private final SharedPreferences _preferences;
}
