/*
 * Keeps three lists in memory: shown notifications, alarms waiting to fire, and event code/data
 * pairs queued for later dispatch. Each is loaded once from its own shared-preferences key in the
 * constructor, and save writes all three back together. For notifications and alarms, put drops
 * any entry with the same id before appending, so a replaced entry moves to the end of its list.
 * Every public mutator saves unless it takes a save flag, which lets a caller combine several
 * changes into one write.
 */
package com.elsarix.extension.notifications.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elsarix.extension.notifications.notifications.data.NotificationData;
import com.elsarix.extension.notifications.notifications.data.NotificationDispatch;
import com.elsarix.extension.notifications.utils.Errors;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shown notifications, the scheduled alarms and the events waiting for an extension context.
 * They are kept in the app's shared preferences, so a receiver started in a new process (on boot or
 * for an alarm) reads them back.
 */
public class NotificationStore
{

	public NotificationStore( Context context )
	{
		_preferences = PreferenceManager.getDefaultSharedPreferences( context );
		_notifications = readList( NotificationsConfig.KEY_NOTIFICATIONDATALIST );
		_alarms = readList( NotificationsConfig.KEY_NOTIFICATIONDATAALARMS );
		try
		{
			// A missing key reads as "[]", giving an empty queue; a malformed entry stops the loop
			// and is logged, and the entries read before it are kept.
			JSONArray array = new JSONArray( _preferences.getString( NotificationsConfig.KEY_NOTIFICATIONDISPATCHLIST, "[]" ) );
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject json = array.getJSONObject( i );
				_dispatches.add( new NotificationDispatch( json.getString( "code" ), json.getString( "data" ) ) );
			}
		}
		catch (JSONException e)
		{
			Errors.handleException( e );
		}
	}


	/**
	 *  - NOTIFICATIONS
	 */


	/**
	 * Replaces a stored notification with the same id.
	 */
	public void add( NotificationData data )
	{
		put( _notifications, data );
		save();
	}

	public NotificationData get( int id )
	{
		for (NotificationData data : _notifications)
		{
			// Returns the first match; entries added through put hold one per id.
			if (data.id == id) return data;
		}
		return null;
	}

	public ArrayList<NotificationData> getGroup( String key )
	{
		ArrayList<NotificationData> group = new ArrayList<>();
		for (NotificationData data : _notifications)
		{
			// Members with no groupKey never match, and a null key matches nothing, so the result
			// is then empty.
			if (data.groupKey != null && data.groupKey.equals( key )) group.add( data );
		}
		return group;
	}

	public void clear( int id )
	{
		clear( id, true );
	}

	/**
	 * A false save lets clearAlarm drop both the notification and the alarm with a single write.
	 */
	public void clear( int id, boolean save )
	{
		_notifications.removeIf( data -> data.id == id );
		if (save) save();
	}

	public void clearGroup( String key )
	{
		// getGroup returns the stored objects themselves, so removeAll drops exactly those members
		// before one save.
		_notifications.removeAll( getGroup( key ) );
		save();
	}

	public void clearAll( boolean save )
	{
		_notifications.clear();
		if (save) save();
	}


	/**
	 *  - ALARMS
	 */


	/**
	 * Replaces a stored alarm with the same id.
	 */
	public void addAlarm( NotificationData data )
	{
		put( _alarms, data );
		save();
	}

	/**
	 * A copy, so the alarms can be processed again while iterating it.
	 */
	public ArrayList<NotificationData> getAlarms()
	{
		return new ArrayList<>( _alarms );
	}

	public void clearAlarm( int id, boolean save, boolean alsoClearNotification )
	{
		_alarms.removeIf( data -> data.id == id );
		// The notification is cleared without its own save, so the single save below writes both
		// changes.
		if (alsoClearNotification) clear( id, false );
		if (save) save();
	}

	public void clearAllAlarms( boolean save )
	{
		_alarms.clear();
		if (save) save();
	}


	/**
	 *  - EVENTS WAITING FOR DISPATCH
	 */


	public void addNotificationForDispatch( String code, String data )
	{
		_dispatches.add( new NotificationDispatch( code, data ) );
		save();
	}

	public ArrayList<NotificationDispatch> getNotificationForDispatch()
	{
		// A copy, so a caller can iterate it while clearNotificationForDispatch empties the queue.
		return new ArrayList<>( _dispatches );
	}

	public void clearNotificationForDispatch()
	{
		_dispatches.clear();
		save();
	}


	/**
	 * Writes the whole store.
	 */
	public void save()
	{
		try
		{
			JSONArray dispatches = new JSONArray();
			for (NotificationDispatch dispatch : _dispatches)
			{
				dispatches.put( new JSONObject().put( "code", dispatch.code ).put( "data", dispatch.data ) );
			}
			// apply() updates the preferences in memory at once and writes to disk in the
			// background; the three keys go in one edit, so they are written together.
			_preferences.edit()
					.putString( NotificationsConfig.KEY_NOTIFICATIONDATALIST, writeList( _notifications ) )
					.putString( NotificationsConfig.KEY_NOTIFICATIONDATAALARMS, writeList( _alarms ) )
					.putString( NotificationsConfig.KEY_NOTIFICATIONDISPATCHLIST, dispatches.toString() )
					.apply();
		}
		catch (JSONException e)
		{
			Errors.handleException( e );
		}
	}


	private static void put( ArrayList<NotificationData> list, NotificationData data )
	{
		// Example: ids [1, 2, 3], then put of id 2 gives [1, 3, 2].
		list.removeIf( stored -> stored.id == data.id );
		list.add( data );
	}

	private ArrayList<NotificationData> readList( String key )
	{
		ArrayList<NotificationData> list = new ArrayList<>();
		try
		{
			// A missing key reads as an empty array; on a parse error the list keeps the items
			// read before it, and the error is only logged.
			JSONArray array = new JSONArray( _preferences.getString( key, "[]" ) );
			for (int i = 0; i < array.length(); i++)
			{
				list.add( new NotificationData().fromJSON( array.getJSONObject( i ) ) );
			}
		}
		catch (JSONException e)
		{
			Errors.handleException( e );
		}
		return list;
	}

	private static String writeList( ArrayList<NotificationData> list ) throws JSONException
	{
		JSONArray array = new JSONArray();
		for (NotificationData data : list)
		{
			array.put( data.toJSONObject() );
		}
		return array.toString();
	}


	private final SharedPreferences _preferences;

	private final ArrayList<NotificationData> _notifications;
	private final ArrayList<NotificationData> _alarms;
	/**
	 * Unlike the two lists, this one is filled in the constructor's own loop rather than by
	 * readList, because dispatches are stored as code/data pairs.
	 */
	private final ArrayList<NotificationDispatch> _dispatches = new ArrayList<>();

}
