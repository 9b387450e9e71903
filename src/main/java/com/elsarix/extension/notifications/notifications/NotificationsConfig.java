/*
 * Holds the shared storage keys and event names for the notification code, and passes
 * event-payload formatting on to NotificationEvent. Notifications reads APPLICATION_ACTIVE and
 * SERVICE_NOTIFY_WHEN_ACTIVE as boolean flags from PersistentState, and EVENT_NOTIFICATION names
 * the event it dispatches or queues.
 */
package com.elsarix.extension.notifications.notifications;

import com.elsarix.extension.notifications.events.NotificationEvent;
import com.elsarix.extension.notifications.notifications.data.NotificationData;

import java.util.ArrayList;

public class NotificationsConfig
{

    public static final boolean DISPATCH_ON_PROCESS = true;


    // The root URI scheme for this app for the Intent's
    public static final String NOTIFICATION_DATASCHEME = "dtn";




	/**
	 * STORAGE
	 */

	public static final String TOKEN                   				= "__dtn_ps_token";
	/**
	 * Every key shares the "__dtn_" prefix; renaming a key changes the stored entry it names, so
	 * values saved under the old name are no longer read.
	 */
	public static final String SENT_TOKEN_TO_SERVER                 = "__dtn_sentTokenToServer";

	public static final String APPLICATION_ACTIVE                   = "__dtn_ps_application_state";


	public static final String SERVICE_TYPE							= "__dtn_ps_service_type";
	public static final String SERVICE_ID                          	= "__dtn_ps_service_id";
	public static final String SERVICE_TOKEN			 			= "__dtn_ps_service_token";
	public static final String SERVICE_KEY                 			= "__dtn_ps_service_key";
	public static final String SERVICE_CATEGORIES            	  	= "__dtn_ps_service_categories";
	public static final String SERVICE_NOTIFY_WHEN_ACTIVE     		= "__dtn_ps_service_notify_when_active";


	public static final String KEY_NOTIFICATIONDATALIST             = "__dtn_notificationdata_list";
	public static final String KEY_NOTIFICATIONDATAALARMS           = "__dtn_notificationdata_alarms";
	public static final String KEY_NOTIFICATIONDISPATCHLIST         = "__dtn_notificationdispatch_list";




	/**
	 * EVENTS
	 */

	public static final String EVENT_NOTIFICATION          = NotificationEvent.NOTIFICATION;
	/**
	 * Event names are taken from NotificationEvent, so both classes use the same strings.
	 */
	public static final String EVENT_NOTIFICATION_SELECTED = NotificationEvent.NOTIFICATION_SELECTED;
	public static final String EVENT_ACTION                = NotificationEvent.ACTION;

	public static final String EVENT_GROUP_SELECTED        = NotificationEvent.GROUP_SELECTED;


    /**
     * The formatForEvent overloads only delegate; each adds one more field, first a category and
     * then a timestamp, to the same NotificationEvent formatter.
     */
    public static String formatForEvent( String id, String payload, String state, boolean inactive )
    {
        return NotificationEvent.formatForEvent( id, payload, state, inactive );
    }


    public static String formatForEvent( String id, String payload, String state, boolean inactive, String category )
    {
        return NotificationEvent.formatForEvent( id, payload, state, inactive, category );
    }


    public static String formatForEvent( String id, String payload, String state, boolean inactive, String category, long timestamp )
    {
        return NotificationEvent.formatForEvent( id, payload, state, inactive, category, timestamp );
    }


    /**
     * Builds the group-selection payload from the group key and its member list, again by
     * delegating to NotificationEvent.
     */
    public static String formatForGroupSelectedEvent( String group, ArrayList<NotificationData> list, String state, boolean inactive )
    {
        return NotificationEvent.formatForGroupSelectedEvent( group, list, state, inactive  );
    }

}
