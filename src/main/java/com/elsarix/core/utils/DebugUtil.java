/*
 * Turns a Bundle into a readable string for log output.
 */
package com.elsarix.core.utils;

import android.os.Bundle;

public class DebugUtil
{

    /**
     * The bundle's entries as "{key=value, ...}", or "null" for no bundle.
     */
    public static String bundleToString( Bundle bundle )
    {
        if (bundle == null)
        {
            return "null";
        }
        StringBuilder text = new StringBuilder( "{" );
        for (String key : bundle.keySet())
        {
            // A length above 1 means an entry already follows the brace, so separators fall only
            // between entries: a=1 and b=null give "{a=1, b=null}".
            if (text.length() > 1)
            {
                text.append( ", " );
            }
            text.append( key ).append( "=" ).append( bundle.get( key ) );
        }
        return text.append( "}" ).toString();
    }

}
