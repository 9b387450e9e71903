/*
 * Names the repeat intervals a notification can carry as int codes, and maps each code to a fixed
 * length in milliseconds through intervalTimeMillis.
 */
package com.elsarix.extension.notifications.notifications.data;

public class NotificationRepeatInterval
{


    public static final int REPEAT_NONE         = 0;
    public static final int REPEAT_SECOND       = 1;
    public static final int REPEAT_MINUTE       = 2;
    public static final int REPEAT_HOUR         = 3;
    public static final int REPEAT_DAY          = 4;
    public static final int REPEAT_WEEKDAY      = 5;
    public static final int REPEAT_MONTH        = 6;
    public static final int REPEAT_QUARTER      = 7;
    public static final int REPEAT_YEAR         = 8;
    public static final int REPEAT_WEEK         = 9;
    public static final int REPEAT_FORTNIGHT    = 10;


    /**
     * Returns 0 for REPEAT_NONE and for any code not listed. Month, quarter and year use fixed
     * lengths of 30, 90 and 365 days.
     */
    public static long intervalTimeMillis(int repeatInterval)
    {
        long ms = 0;
        switch (repeatInterval)
        {
            case REPEAT_SECOND:
                ms = (1000);
                break;
            case REPEAT_MINUTE:
                ms = (60000);
                break;
            case REPEAT_HOUR:
                ms = (3600000);
                break;
            case REPEAT_DAY:
                ms = (86400000);
                break;
            // A weekday repeat uses the same one-day length as REPEAT_DAY.
            case REPEAT_WEEKDAY:
                ms = (86400000);
                break;
            case REPEAT_MONTH:
                // The L suffix makes the product a long; 86400000*30 is 2,592,000,000, which is
                // above the int maximum of 2,147,483,647.
                ms = (86400000L*30);
                break;
            case REPEAT_QUARTER:
                ms = (86400000L*90);
                break;
            case REPEAT_YEAR:
                ms = (86400000L*365);
                break;
            case REPEAT_WEEK:
                // Week and fortnight both fit in int arithmetic, at 604,800,000 and 1,209,600,000.
                ms = (86400000*7);
                break;
            case REPEAT_FORTNIGHT:
                ms = (86400000*14);
                break;
        }
        return ms;
    }

}
