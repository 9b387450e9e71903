/*
 * Builds the JSON strings sent with each status event. Single-notification events carry id,
 * payload, state, inactive and an optional category, and one overload adds a timestamp. Group
 * selection carries the group key and its members. The overloads that catch a JSONException return
 * "{}" rather than throwing.
 */
package com.elsarix.extension.notifications.events;

import com.elsarix.extension.notifications.notifications.data.NotificationData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event codes sent to ActionScript, and their JSON payloads.
 */
public class NotificationEvent
{

    /**
     * These codes are the first element of each status event; NotificationsTest finds events by
     * them.
     */
    public static final String NOTIFICATION          = "notification:notification";
    public static final String NOTIFICATION_SELECTED = "notification:notification:selected";
    public static final String ACTION                = "notification:action";
    public static final String GROUP_SELECTED        = "notification:group:selected";


    /**
     * The shorter overloads delegate down with a null category, which event() then leaves out of
     * the JSON.
     */
    public static String formatForEvent( String id, String payload, String state, boolean inactive )
    {
        return formatForEvent( id, payload, state, inactive, null );
    }


    public static String formatForEvent( String id, String payload, String state, boolean inactive, String category )
    {
        return event( id, payload, state, inactive, category ).toString();
    }


    public static String formatForEvent( String id, String payload, String state, boolean inactive, String category, long timestamp )
    {
        try
        {
            // Adds timestamp as a JSON number beside the common keys built by event().
            return event( id, payload, state, inactive, category ).put( "timestamp", timestamp ).toString();
        }
        catch (JSONException e)
        {
            return "{}";
        }
    }


    /**
     * The group's members are written as NotificationData.toJSONObject writes them.
     */
    public static String formatForGroupSelectedEvent( String group, ArrayList<NotificationData> list, String state, boolean inactive )
    {
        try
        {
            JSONArray notifications = new JSONArray();
            for (NotificationData data : list)
            {
                // A member whose toJSONObject throws turns the whole payload into "{}", not into a
                // partial list.
                notifications.put( data.toJSONObject() );
            }
            JSONObject json = new JSONObject();
            json.put( "group", group );
            json.put( "notifications", notifications );
            json.put( "state", state );
            json.put( "inactive", inactive );
            return json.toString();
        }
        catch (JSONException e)
        {
            return "{}";
        }
    }


    /**
     * A null payload or category leaves its key out.
     */
    private static JSONObject event( String id, String payload, String state, boolean inactive, String category )
    {
        JSONObject json = new JSONObject();
        // On a JSONException, the keys put so far are kept and the object is still returned.
        try
        {
            json.put( "id", id );
            json.put( "payload", payload );
            json.put( "state", state );
            json.put( "inactive", inactive );
            json.put( "category", category );
        }
        catch (JSONException e)
        {
        }
        return json;
    }

}
