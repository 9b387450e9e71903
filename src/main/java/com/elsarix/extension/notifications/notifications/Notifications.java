/*
 * Posts, groups, schedules and cancels local notifications through one shared instance. That
 * instance must get a Context, directly or through setExtensionContext, before anything else,
 * because the methods use _context and _store. processNotification is the main path: it builds a
 * Notification from NotificationData and records the data in the store. It then posts it under the
 * single tag, rebuilds the group summary from the store's entries for the same group key,
 * schedules an alarm for future or repeating items, and reports the notification to the extension
 * context or queues it. PendingIntents aimed at NotificationReceiver carry the id and options back
 * on tap, dismiss, action or alarm, and cancelling undoes these steps.
 */
package com.elsarix.extension.notifications.notifications;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.core.utils.Resources;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.elsarix.extension.notifications.notifications.data.NotificationActionData;
import com.elsarix.extension.notifications.notifications.data.NotificationData;
import com.elsarix.extension.notifications.notifications.data.NotificationRepeatInterval;
import com.elsarix.extension.notifications.notifications.receivers.NotificationReceiver;
import com.elsarix.extension.notifications.notifications.state.PersistentState;
import com.elsarix.extension.notifications.utils.Errors;
import com.elsarix.extension.notifications.utils.Logger;

import java.util.ArrayList;

public class Notifications
{


	/**
	 * Singles and group summaries are posted under different tags, so a summary id from idForGroup
	 * cannot replace a single notification that has the same numeric id.
	 */
	public static final String NOTIF_TAG_SINGLE = "_dt_single";
	public static final String NOTIF_TAG_GROUP  = "_dt_group";



	/**
	 * Returns the eagerly created singleton, which has no context until setContext or
	 * setExtensionContext is called.
	 */
	public static Notifications instance()
	{
		return _instance;
	}



	public void setContext( Context context )
	{
		try {
			// The application context is kept so the singleton does not hold an Activity. The
			// store is created only on the first usable context, and a failure, including a null
			// argument, is swallowed and leaves both fields unchanged.
			_context = context.getApplicationContext();
			if (_store == null && _context != null)
			{
				_store = new NotificationStore( _context );
			}
		}
		catch (Throwable e) {
		}
	}


	public void setExtensionContext( IExtensionContext extContext )
	{
		_extContext = extContext;
		// Falls back to the activity only when no context was set, so a context from an earlier
		// setContext is kept.
		if (_context == null)
		{
			setContext( _extContext.getActivity() );
		}
	}


	public static void applyBadge( Context context, int badge )
	{
		// Negative counts are ignored, and any exception from the badge library is swallowed so
		// badging never stops the caller.
		if (badge >= 0)
		{
			try
			{
				ShortcutBadger.applyCount( context, badge );
			}
			catch (Exception e)
			{
			}
		}

	}


	/**
	 *  - DATA
	 */


	public NotificationStore store()
	{
		return _store;
	}

	public IExtensionContext extensionContext()
	{
		return _extContext;
	}




	/**
	 *  - CREATION
	 */


	@SuppressWarnings( "deprecation" )
	private Notification createNotification( NotificationData data, boolean isFirst )
	{
		// Builds the platform notification for one item. Any exception is reported through Errors
		// and gives null, which processNotification treats as nothing to store, post or schedule.
		Logger.d( TAG, "createNotification( [%s], %b )", data.alert, isFirst );

		Notification n;

		try
		{
			NotificationReceiver.checkActions( _context );

			// Tap and dismiss intents share the id and URI and differ only in action, which is
			// enough for the system to keep them as separate PendingIntents.
			PendingIntent pi = createIntent( Integer.toString( data.id ), NotificationReceiver.NOTIFICATION_SELECTED, data.ongoing,  data.payload );
			PendingIntent pd = createIntent( Integer.toString( data.id ), NotificationReceiver.NOTIFICATION_DELETED,  data.ongoing,  data.payload );

			// Get icon resource ID for the notification
			int iconId;

			// Small icon fallback order: the item's own drawable, then the app's default status
			// icon, then the embedded icon on Lollipop and later, else the app icon.
			if (Resources.hasResource( _context.getPackageName(), "drawable", data.icon )) {
				Logger.d( TAG, "Using custom icon: %s", data.icon );
				iconId = Resources.getResourceIdByName( _context.getPackageName(), "drawable", data.icon );
			}
			else if (Resources.hasResource( _context.getPackageName(), "drawable", "ic_stat_elsarix_default" ))
			{
				Logger.d( TAG, "Using default icon resource: ic_stat_elsarix_default" );
				iconId = Resources.getResourceIdByName( _context.getPackageName(), "drawable", "ic_stat_elsarix_default" );
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				// The embedded icon is only used for Lollipop and above
				Logger.d( TAG, "Using embedded icon resource: ic_stat_elsarix_embedded" );
				iconId = Resources.getResourceIdByName( _context.getPackageName(), "drawable", "ic_stat_elsarix_embedded" );
			}
			else
			{
				Logger.d( TAG, "Using application icon" );
				iconId = Resources.getResourceIdByName( _context.getPackageName(), "drawable", "icon" );
			}

			String channelId = NotificationGenerate.getChannel( _context, data.channelId );

			// Title, body and ticker are parsed as HTML. setOnlyAlertOnce(!isFirst) lets a re-post
			// of the same id, such as when a group shrinks back to one, update without alerting
			// again.
			NotificationCompat.Builder builder = new NotificationCompat.Builder( _context, channelId )
					.setTicker( Html.fromHtml( data.alert ) )
					.setContentTitle( Html.fromHtml( data.title ) )
					.setContentText( Html.fromHtml( data.body ) )
					.setSmallIcon( iconId )
					.setWhen( data.timestamp )
					.setContentIntent( pi )
					.setDeleteIntent( pd )
					.setOnlyAlertOnce( !isFirst )
					.setOngoing( data.ongoing )
					.setAutoCancel( !data.ongoing )
					.setPriority( data.priority )
					;

			NotificationGenerate.addColour( _context, data, builder );

			if (data.groupKey != null && data.groupKey.length() > 0)
			{
				builder.setGroup( data.groupKey );
			}

			NotificationGenerate.addBackgroundImage( _context, data, builder );

			// An unknown or missing style type sets no style, and the notification keeps the plain
			// content text.
			if (data.style != null && data.style.type != null)
			{
				if (data.style.type.equals( "inbox" ))
				{
					NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
					style.setBigContentTitle( data.title );
					if (data.style.text != null)
					{
						style.setSummaryText( data.style.text );
					}
					if (data.style.lines != null)
					{
						for (String line : data.style.lines)
						{
							style.addLine( line );
						}
					}
					builder.setStyle( style );
				}
				else if (data.style.type.equals( "text" ))
				{
					NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
					style.setBigContentTitle( data.title );
					if (data.style.text != null)
					{
						style.bigText( data.style.text );
					}
					builder.setStyle( style );
				}
				else if (data.style.type.equals( "image" ))
				{
					NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
					style.setBigContentTitle( data.title );
					if (data.style.imageBitmap != null)
					{
						style.bigPicture( data.style.imageBitmap );
					}
					else if (data.style.image != null)
					{
						// A named image is loaded only when no bitmap was supplied; if loading
						// fails, the style is still set without a picture.
						Bitmap bitmap = NotificationGenerate.getAssetImage( _context, data.style.image, false );
						if (bitmap != null)
						{
							style.bigPicture( bitmap );
						}
					}
					builder.setStyle( style );
				}
			}

			// A supplied bitmap wins over an asset name, and an error while resizing it leaves the
			// notification without a large icon.
			if (data.largeIconBitmap != null)
			{
				try
				{
					Bitmap largeIcon = NotificationGenerate.adjustBitmapForIcon( _context, data.largeIconBitmap );
					builder.setLargeIcon(largeIcon);
				}
				catch (Exception e)
				{
				}
			}
			else if (data.largeIconName != null && data.largeIconName.length() > 0)
			{
				Bitmap bitmap = NotificationGenerate.getAssetImage( _context, data.largeIconName, true );
				if (bitmap != null)
				{
					builder.setLargeIcon( bitmap );
				}
			}

			// Sounds are added only on the first post, so later updates stay quiet.
			if (isFirst)
			{
				NotificationGenerate.addSounds( _context, data, builder );
			}

			//
			// Actions
			//

			for (int i = 0; i < data.actions.size(); i++)
			{
				NotificationActionData action = data.actions.get( i );

				Logger.d( TAG, "adding action[%d]: (%s) %s", i, action.icon, action.title );

				// An action whose drawable is missing falls back to a system close icon.
				int actionIconId = android.R.drawable.ic_menu_close_clear_cancel;
				if (Resources.hasResource( _context.getPackageName(), "drawable", action.icon ))
				{
					actionIconId = Resources.getResourceIdByName( _context.getPackageName(), "drawable", action.icon );
				}
				// Each action intent carries its identifier in the URI path, so two actions on one
				// notification get separate PendingIntents instead of overwriting each other's
				// extras.
				PendingIntent actionIntent = createIntent( Integer.toString( data.id ), NotificationReceiver.NOTIFICATION_ACTION, data.ongoing,  data.payload, null, action.identifier, action.willLaunchApplication, action.shouldCancelOnAction );
				builder.addAction( actionIconId, action.title, actionIntent );
			}

			n = builder.build();

		}
		catch (Exception e)
		{
			n = null;
			Errors.handleException( e );
		}
		return n;
	}


	private PendingIntent createIntent( String id, String action, Boolean ongoing, String payload )
	{
		// Tap and dismiss intents default to launching the app and cancelling on action, with no
		// group key or identifier.
		return createIntent( id, action, ongoing, payload, null, null, true, true );
	}
	private PendingIntent createIntent( String id, String action, Boolean ongoing, String payload, String groupKey )
	{
		return createIntent( id, action, ongoing, payload, groupKey, null, true, true );
	}
	private PendingIntent createIntent( String id, String action, Boolean ongoing, String payload, String groupKey, String identifier, boolean willLaunch, boolean shouldCancel )
	{
		// The action identifier is appended as a path so each action gets a distinct intent
		Uri uri = Uri.parse( NotificationReceiver.NOTIFICATION_DATASCHEME + "://" + id + (identifier != null ? ("/" + identifier) : "" ) );
		Intent intent = new Intent( _context, NotificationReceiver.class );
		intent.setAction( action  );
		intent.putExtra( NotificationReceiver.EXTRA_ID, id );
		intent.putExtra( NotificationReceiver.EXTRA_ONGOING, ongoing );
		intent.putExtra( NotificationReceiver.EXTRA_LAUNCHAPP, willLaunch );
		intent.putExtra( NotificationReceiver.EXTRA_CANCELONACTION, shouldCancel );
		if (payload != null)
		{
			intent.putExtra( NotificationReceiver.EXTRA_PAYLOAD, payload );
		}
		if (groupKey != null)
		{
			intent.putExtra( NotificationReceiver.EXTRA_GROUPKEY, groupKey );
		}
		if (identifier != null)
		{
			intent.putExtra( NotificationReceiver.EXTRA_IDENTIFIER, identifier );
		}
		// The data URI makes intents that differ in id or action identifier unequal under
		// Intent.filterEquals, which ignores extras. For example, id "42" with identifier "reply"
		// gives the path "//42/reply".
		intent.setData( uri );
		intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );

		// The request code is the numeric id, so id must be a decimal integer string or parseInt
		// throws. FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
		return PendingIntent.getBroadcast( _context, Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT );
    }



    /**
     * The cancel paths rebuild this intent with the same id, action and URI, so
     * AlarmManager.cancel matches the scheduled one even if the JSON extra has changed.
     */
    private PendingIntent createDelayedIntent( String id, String data )
    {
        Uri uri = Uri.parse( NotificationReceiver.NOTIFICATION_DATASCHEME + "://" + id );
        Intent intent = new Intent(_context, NotificationReceiver.class);
        intent.setAction( NotificationReceiver.NOTIFICATION_DELAYED );
        intent.putExtra( NotificationReceiver.EXTRA_ID, id );
        intent.putExtra( NotificationReceiver.EXTRA_DATA, data );
        intent.setData( uri );

        return PendingIntent.getBroadcast(_context, Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }







	/**
	 * Builds the inbox-style summary with one line per member title. It takes the icon, channel,
	 * colour, priority and sound from the item that triggered it.
	 */
	private Notification createGroupNotification( int groupId, NotificationData data, ArrayList<NotificationData> list, boolean isFirst )
	{
		Logger.d( TAG, "createGroupNotification( [%s], [%d] )", data.alert, list.size() );
		Notification n;

		try
		{
			NotificationReceiver.checkActions( _context );

            // Every "%d" in groupTitle and groupSummary becomes the member count; for example, "%d
            // new messages" with 3 members gives "3 new messages". Without a groupTitle, the title
            // is "3 new notifications".
            String groupTitle;
            if (data.groupTitle != null) {
                groupTitle = data.groupTitle.replace("%d", Integer.toString(list.size()));
            } else {
                groupTitle = Integer.toString(list.size()) + " new notifications";
            }

            String groupSummary = null;
			if (data.groupSummary != null)
			{
				groupSummary = data.groupSummary.replace("%d", Integer.toString(list.size()));
			}

			// Get icon resource ID for the notification
			int iconId;

			// Icon fallback order: group icon, then the item's icon, then the app icon; the
			// default and embedded icons used for singles are not tried here.
			if (Resources.hasResource(_context.getPackageName(), "drawable", data.groupIcon))
			{
				Logger.d( TAG, "Using group icon: %s", data.groupIcon );
				iconId = Resources.getResourceIdByName( _context.getPackageName(), "drawable", data.groupIcon );
			}
			else if (Resources.hasResource(_context.getPackageName(), "drawable", data.icon))
			{
				Logger.d( TAG, "Using custom icon: %s", data.icon );
				iconId = Resources.getResourceIdByName( _context.getPackageName(), "drawable", data.icon );
			}
			else
			{
				Logger.d( TAG, "Using default icon" );
				iconId = Resources.getResourceIdByName( _context.getPackageName(), "drawable", "icon" );
			}

			// Group intents carry the group key instead of a payload and are never marked ongoing.
			PendingIntent pi = createIntent( Integer.toString( groupId ), NotificationReceiver.NOTIFICATION_SELECTED, false,  null, data.groupKey );
			PendingIntent pd = createIntent( Integer.toString( groupId ), NotificationReceiver.NOTIFICATION_DELETED,  false,  null, data.groupKey );
			String channelId = NotificationGenerate.getChannel( _context, data.channelId );

			NotificationCompat.Builder builder = new NotificationCompat.Builder( _context, channelId )
					.setTicker( groupTitle )
					.setContentTitle( groupTitle )
					.setSmallIcon( iconId )
					.setWhen( data.timestamp )
					.setContentIntent( pi )
					.setDeleteIntent( pd )
					.setOnlyAlertOnce( !isFirst )
					.setOngoing( data.ongoing )
					.setAutoCancel( !data.ongoing )
					.setPriority( data.priority )
					.setNumber( list.size() )
                    ;

			NotificationGenerate.addColour( _context, data, builder );

			// Marking this as the group summary lets Android bundle the posted singles that share
			// the key under it.
			if (data.groupKey != null && data.groupKey.length() > 0)
			{
				builder.setGroup( data.groupKey );
				builder.setGroupSummary( true );
			}

			NotificationGenerate.addBackgroundImage( _context, data, builder );

			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			style.setBigContentTitle(groupTitle);
			for (NotificationData d : list) {
				style.addLine(d.title);
			}
			if (groupSummary != null) {
				style.setSummaryText(groupSummary);
				builder.setContentText(groupSummary);
			}
			builder.setStyle(style);

			// Sounds are always added here, but setOnlyAlertOnce keeps a re-post of the same
			// summary quiet when isFirst is false.
			NotificationGenerate.addSounds( _context, data, builder );

			n = builder.build();
		}
		catch (Exception e)
		{
			n = null;
		}

		return n;
	}

	/**
	 * Equal keys always hash to the same id, so re-posting a group updates its existing summary
	 * instead of adding another.
	 */
	private int idForGroup( String key )
	{
		return key.hashCode();
	}




	/**
	 *  - PROCESS
	 */


	public void processNotification( NotificationData data )
	{
		// Direct calls count as not coming from an alarm, so future or repeating items get
		// scheduled.
		processNotification( data, false );
	}
	public void processNotification( NotificationData data, boolean fromAlarm )
	{
		Logger.d( TAG, "processNotification( [%d] )", data.id );

		NotificationManagerCompat manager = NotificationManagerCompat.from( _context );
		if (manager != null)
		{
			// Posting happens when notify-when-active is on or the app is not active, so
			// notifications are held back only while the app is active with that option off.
			boolean isNotifyActive 		= PersistentState.getState( _context ).getBoolean( NotificationsConfig.SERVICE_NOTIFY_WHEN_ACTIVE );
			boolean isApplicationActive = PersistentState.getState( _context ).getBoolean( NotificationsConfig.APPLICATION_ACTIVE );
			Notification n = createNotification( data, true );
			if (n != null)
			{
				// The item is stored before posting so that processGroupNotification below finds
				// it in its group list.
				_store.add( data );

				// Future items are not shown now; they are only stored and, through processAlarm,
				// scheduled.
				if (!data.isFuture())
				{
					// Are we creating the notification?
					//
					if (isNotifyActive || (!isNotifyActive && !isApplicationActive))
					{
						applyBadge( _context, data.badge );

						manager.notify( NOTIF_TAG_SINGLE, data.id, n );

						processGroupNotification( data );
					}
				}

				// A call coming from an alarm skips processAlarm, so the delivered alarm is not
				// scheduled a second time.
				if (!fromAlarm)
				{
					processAlarm( data );
				}
			}


			// The event is sent even when creation failed or posting was held back. Without an
			// extension context it is queued in the store with state "inactive".
			if (!data.isFuture())
			{
				String state;
				if (isApplicationActive)
				{
					state = "foreground";
				}
				else
				{
					state = "background";
				}

				if (_extContext != null)
				{
					_extContext.dispatchEvent(
							NotificationsConfig.EVENT_NOTIFICATION,
							NotificationsConfig.formatForEvent( data.idString(), data.payload, state, false )
					);
				}
				else
				{
					instance().store().addNotificationForDispatch( NotificationsConfig.EVENT_NOTIFICATION, NotificationsConfig.formatForEvent( data.idString(), data.payload, "inactive", false ) );
				}
			}
		}
	}


	@SuppressLint("NewApi")
	public void processAlarm( NotificationData data )
	{
		Logger.d( TAG, "processAlarm( [%d] )", data.id );

		AlarmManager am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		if (am != null)
		{
			// Only future or repeating items get an alarm, so a one-off item whose time has passed
			// is skipped.
			if (data.timestamp > System.currentTimeMillis() || data.repeatInterval != 0)
			{
				long interval = NotificationRepeatInterval.intervalTimeMillis( data.repeatInterval );
				if (interval > 0)
				{
					// A past repeating item moves forward in whole intervals until it is in the
					// future; for example, now-90min with a 1-hour interval becomes now-30min,
					// then now+30min. This changes data.timestamp before it is serialised and
					// stored.
					while (data.timestamp < System.currentTimeMillis())
					{
						data.timestamp += interval;
					}
				}

				try
				{
					Logger.d( TAG, "Adding alarm: %d [%d]", data.timestamp, interval );

					PendingIntent pi = createDelayedIntent( Integer.toString( data.id ), data.toJSONObject().toString() );
					// One-off alarms use setExact on KitKat and later, where set may be deferred;
					// repeating alarms use setRepeating with the computed interval.
					if (data.repeatInterval == 0)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						{
							am.setExact( AlarmManager.RTC_WAKEUP, data.timestamp, pi );
						}
						else
						{
							am.set( AlarmManager.RTC_WAKEUP, data.timestamp, pi );
						}
					}
					else
					{
						am.setRepeating( AlarmManager.RTC_WAKEUP, data.timestamp, interval, pi );
					}

					// The alarm is recorded only after scheduling succeeds, which lets
					// cancelAllNotifications find it later.
					_store.addAlarm( data );
				}
				catch (Exception e)
				{
					Errors.handleException( e );
				}
			}
		}
	}



	/**
	 *  - GROUPS
	 */



	public void processGroupNotification( NotificationData data )
	{
		// Defaults isFirst to true, so a new summary alerts.
		processGroupNotification( data, true );
	}

	public void processGroupNotification( NotificationData data, boolean isFirst )
	{
		NotificationManagerCompat manager = NotificationManagerCompat.from( _context );
		// Items without a group key are left alone.
		if (manager != null && (data.groupKey != null && data.groupKey.length() > 0))
		{
			Logger.d( TAG, "processGroupNotification( [%s], %b )", data.groupKey, isFirst );

			ArrayList<NotificationData> list = _store.getGroup( data.groupKey );
			Logger.d( TAG, "processGroupNotification(): list.size() = %d", list.size() );
			for (NotificationData d : list) {
				Logger.d( TAG, "processGroupNotification(): id = %d",  d.id);
			}

			// Two or more members get a summary; a single member loses its summary and is posted
			// again on its own; an empty group gets no change here.
			if (list.size() > 1)
			{
				// Below Lollipop the individual notifications are cancelled so only the
				// group summary is shown
				//
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				{
					Logger.d( TAG, "processGroupNotification(): SDK_INT < 21 : cancelling for old versions " );
					for (NotificationData d : list)
					{
						manager.cancel( NOTIF_TAG_SINGLE, d.id );
					}
				}

				int groupId = idForGroup( data.groupKey );
				Notification n = createGroupNotification( groupId, data, list, isFirst );
				manager.notify( NOTIF_TAG_GROUP, groupId, n );
			}
			else if (list.size() == 1)
			{
				// The summary is cancelled under the same hashed id it was posted with, and the
				// remaining item is posted again as a single.
				manager.cancel( NOTIF_TAG_GROUP, idForGroup( data.groupKey ) );

				NotificationData d = list.get( 0 );
				Notification n = createNotification( d, isFirst );
				manager.notify( NOTIF_TAG_SINGLE, d.id, n );
			}
		}
	}






	/**
	 *  - CANCELLING NOTIFICATIONS
	 */



	/**
	 * Cancels all of the notifications and any scheduled alarms
	 */
	public void cancelAllNotifications()
	{
		Logger.d( TAG, "cancelAllNotifications()" );
		try
		{
			NotificationManagerCompat manager = NotificationManagerCompat.from( _context );
			manager.cancelAll();

			// Each stored alarm is cancelled with a rebuilt delayed intent that matches the
			// scheduled one by id, action and URI; the PendingIntent itself is then cancelled too.
			ArrayList<NotificationData> alarms = Notifications.instance().store().getAlarms();
			for (NotificationData data : alarms)
			{
                // Cancelling any scheduled alarms
                //
                PendingIntent pi = createDelayedIntent( Integer.toString( data.id ), data.toJSONObject().toString() );
                AlarmManager am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
                am.cancel( pi );
                pi.cancel();
			}

			// The store is cleared only after every alarm is cancelled; an exception part-way
			// leaves all stored entries in place.
			instance().store().clearAllAlarms( false );
			instance().store().clearAll( true );
		}
		catch( Exception e )
		{
			Errors.handleException( e );
		}
	}



	/**
	 * Removes one item's posted single, alarm and stored data, then rebuilds its group from what
	 * remains, without alerting.
	 */
	public void cancelNotification( NotificationData data )
    {
        Logger.d( TAG, "cancelNotification( %s )", data.toString() );

		try
		{
			NotificationManagerCompat manager = NotificationManagerCompat.from( _context );
			manager.cancel( NOTIF_TAG_SINGLE, data.id );

			PendingIntent pi = createDelayedIntent( Integer.toString( data.id ), data.toJSONObject().toString() );
			AlarmManager am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
			am.cancel( pi );
            pi.cancel();


			instance().store().clearAlarm( data.id, true, false );
			instance().store().clear( data.id, true );
			processGroupNotification( data, false );
		}
		catch( Exception e )
		{
			Errors.handleException( e );
		}
	}






	/**
	 * Private, so the eager _instance is the only object.
	 */
	private Notifications()
    {
	}




	/**
	 * Application context from setContext; null until one is given.
	 */
	private Context      	_context    	= null;


	/** interaction with the air code */
	private IExtensionContext _extContext = null;



	/**
	 * Created once, on the first non-null context in setContext, and handed out through store().
	 */
	private NotificationStore _store;

    private static Notifications  		_instance = new Notifications();

	private final static String TAG = Notifications.class.getSimpleName();
}
