package com.elsarix.extension.notifications.utils;

import android.util.Log;

public class Logger
{

    /**
     * The message is formatted only when arguments are given, so a message holding a "%" of its
     * own can be logged as it is.
     */
    public static void d( String tag, String message, Object... args )
    {
        Log.d( tag, args.length > 0 ? String.format( message, args ) : message );
    }

}
