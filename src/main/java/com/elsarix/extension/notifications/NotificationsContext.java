package com.elsarix.extension.notifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.notifications.notifications.Notifications;
import com.elsarix.extension.notifications.notifications.data.NotificationData;
import com.elsarix.extension.notifications.notifications.receivers.NotificationReceiver;
import com.elsarix.extension.notifications.utils.Errors;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The AIR side of the notification engine: its events go to ActionScript as status events, and its
 * public methods are the functions ActionScript calls.
 */
public class NotificationsContext extends FREContext implements IExtensionContext
{

	@Override
	public void dispatchEvent( String code, String data )
	{
		dispatchStatusEventAsync( code, data );
	}


	/**
	 * The runtime asks for the functions as it creates the context, with the activity known: the
	 * engine gets this context then, and the activity's intent is handled as an app launch
	 * (queued events delivered, a launch from a notification selected, stored alarms restored).
	 */
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Notifications.instance().setExtensionContext( this );
		NotificationReceiver.handleIntent( getActivity(), getActivity().getIntent() );

		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put( "processNotification", new ProcessNotificationFunction() );
		functions.put( "cancelNotification", new CancelNotificationFunction() );
		functions.put( "cancelAllNotifications", new CancelAllNotificationsFunction() );
		functions.put( "applyBadge", new ApplyBadgeFunction() );
		functions.put( "canReceiveNotifications", new CanReceiveNotificationsFunction() );
		return functions;
	}


	@Override
	public void dispose()
	{
		if (Notifications.instance().extensionContext() == this)
		{
			Notifications.instance().setExtensionContext( null );
		}
	}


	/**
	 * Like every function below, this reports any exception, a missing argument's included, and
	 * returns null to ActionScript.
	 */
	private class ProcessNotificationFunction implements FREFunction
	{
		@Override
		public FREObject call( FREContext context, FREObject[] args )
		{
			try
			{
				NotificationData data = new NotificationData().fromJSON( new JSONObject( args[0].getAsString() ) );
				Notifications.instance().processNotification( data );
			}
			catch (Exception e)
			{
				Errors.handleException( e );
			}
			return null;
		}
	}

	/**
	 * Cancels the stored notification with this id, so its group is rebuilt; an id that is not
	 * stored still has its posted notification and alarm cancelled.
	 */
	private class CancelNotificationFunction implements FREFunction
	{
		@Override
		public FREObject call( FREContext context, FREObject[] args )
		{
			try
			{
				int id = (int) args[0].getAsDouble();
				NotificationData data = Notifications.instance().store().get( id );
				if (data == null)
				{
					data = new NotificationData();
					data.id = id;
				}
				Notifications.instance().cancelNotification( data );
			}
			catch (Exception e)
			{
				Errors.handleException( e );
			}
			return null;
		}
	}

	private class CancelAllNotificationsFunction implements FREFunction
	{
		@Override
		public FREObject call( FREContext context, FREObject[] args )
		{
			Notifications.instance().cancelAllNotifications();
			return null;
		}
	}

	private class ApplyBadgeFunction implements FREFunction
	{
		@Override
		public FREObject call( FREContext context, FREObject[] args )
		{
			try
			{
				Notifications.applyBadge( getActivity(), (int) args[0].getAsDouble() );
			}
			catch (Exception e)
			{
				Errors.handleException( e );
			}
			return null;
		}
	}

	private class CanReceiveNotificationsFunction implements FREFunction
	{
		@Override
		public FREObject call( FREContext context, FREObject[] args )
		{
			try
			{
				return FREObject.newObject( NotificationReceiver.canReceiveNotifications( getActivity() ) );
			}
			catch (Exception e)
			{
				Errors.handleException( e );
				return null;
			}
		}
	}

}
