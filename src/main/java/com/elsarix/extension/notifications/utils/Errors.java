/*
 * Logs an exception with its stack trace under the tag "Errors"; a null message shows as "null".
 */
package com.elsarix.extension.notifications.utils;

import android.util.Log;

public class Errors
{

    public static void handleException( Exception e )
    {
        Log.e( "Errors", String.valueOf( e.getMessage() ), e );
    }

}
