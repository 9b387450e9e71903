package com.elsarix.extension.notifications.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.RemoteViews;

import com.elsarix.core.utils.Resources;
import com.elsarix.extension.notifications.notifications.data.NotificationData;
import com.elsarix.extension.notifications.utils.Errors;

import java.io.InputStream;

/**
 * The parts of a notification's look that Notifications adds to its builders.
 */
public class NotificationGenerate
{

	public static final String DEFAULT_CHANNEL_ID   = "elsarix_notifications";
	public static final String DEFAULT_CHANNEL_NAME = "Notifications";


	/**
	 * The given channel, else the default one, created on Android 8 and later when missing.
	 */
	public static String getChannel( Context context, String channelId )
	{
		if (channelId != null && channelId.length() > 0)
		{
			return channelId;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
			if (manager.getNotificationChannel( DEFAULT_CHANNEL_ID ) == null)
			{
				manager.createNotificationChannel( new NotificationChannel( DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT ) );
			}
		}
		return DEFAULT_CHANNEL_ID;
	}


	/**
	 * data.colour is #RRGGBB or #AARRGGBB; one that does not parse leaves the colour unset.
	 */
	public static void addColour( Context context, NotificationData data, NotificationCompat.Builder builder )
	{
		try
		{
			builder.setColor( Color.parseColor( data.colour ) );
		}
		catch (Exception e)
		{
			Errors.handleException( e );
		}
	}


	/**
	 * Shows the background bitmap, or else the background asset image, behind the title and body,
	 * in backgroundImageTextColour when given. Without an image nothing changes.
	 */
	public static void addBackgroundImage( Context context, NotificationData data, NotificationCompat.Builder builder )
	{
		Bitmap bitmap = data.backgroundImageBitmap;
		if (bitmap == null && data.backgroundImage != null && data.backgroundImage.length() > 0)
		{
			bitmap = getAssetImage( context, data.backgroundImage, false );
		}
		if (bitmap == null)
		{
			return;
		}
		String packageName = context.getPackageName();
		int titleId = Resources.getResourceIdByName( packageName, "id", "elsarix_background_title" );
		int bodyId  = Resources.getResourceIdByName( packageName, "id", "elsarix_background_body" );

		RemoteViews views = new RemoteViews( packageName, Resources.getResourceIdByName( packageName, "layout", "elsarix_notification_background" ) );
		views.setImageViewBitmap( Resources.getResourceIdByName( packageName, "id", "elsarix_background_image" ), bitmap );
		views.setTextViewText( titleId, Html.fromHtml( data.title ) );
		views.setTextViewText( bodyId, Html.fromHtml( data.body ) );
		if (data.backgroundImageTextColour != null)
		{
			try
			{
				int colour = Color.parseColor( data.backgroundImageTextColour );
				views.setTextColor( titleId, colour );
				views.setTextColor( bodyId, colour );
			}
			catch (Exception e)
			{
				Errors.handleException( e );
			}
		}
		builder.setCustomContentView( views );
	}


	/**
	 * An image from the app's assets, scaled for a large icon when forIcon; null when missing.
	 */
	public static Bitmap getAssetImage( Context context, String path, boolean forIcon )
	{
		try (InputStream stream = context.getAssets().open( path ))
		{
			Bitmap bitmap = BitmapFactory.decodeStream( stream );
			return (forIcon && bitmap != null) ? adjustBitmapForIcon( context, bitmap ) : bitmap;
		}
		catch (Exception e)
		{
			return null;
		}
	}


	/**
	 * Scales the bitmap to the system's large-icon size.
	 */
	public static Bitmap adjustBitmapForIcon( Context context, Bitmap bitmap )
	{
		android.content.res.Resources res = context.getResources();
		int width  = res.getDimensionPixelSize( android.R.dimen.notification_large_icon_width );
		int height = res.getDimensionPixelSize( android.R.dimen.notification_large_icon_height );
		return Bitmap.createScaledBitmap( bitmap, width, height, true );
	}


	/**
	 * Sound "default" is the system sound, any other name a raw resource of the app; vibrate and
	 * lights "true" use the system's defaults.
	 */
	public static void addSounds( Context context, NotificationData data, NotificationCompat.Builder builder )
	{
		int defaults = 0;
		if (NotificationData.DEFAULT_SOUND.equals( data.sound ))
		{
			defaults |= Notification.DEFAULT_SOUND;
		}
		else if (Resources.hasResource( context.getPackageName(), "raw", data.sound ))
		{
			int soundId = Resources.getResourceIdByName( context.getPackageName(), "raw", data.sound );
			builder.setSound( Uri.parse( "android.resource://" + context.getPackageName() + "/" + soundId ) );
		}
		if ("true".equals( data.vibrate ))
		{
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		if ("true".equals( data.lights ))
		{
			defaults |= Notification.DEFAULT_LIGHTS;
		}
		builder.setDefaults( defaults );
	}

}
