/*
 * Receives the extension's notification broadcasts, along with app launch and device boot intents,
 * and turns them into events for the extension context. When no context is attached, it queues
 * those events in the notification store instead. handleIntent first prefixes the four action
 * names with the package name through checkActions, then compares the intent's action against each
 * one. The selection, action and deletion handlers read ids, payloads and group keys from the
 * intent extras and clear the matching store entries. An ACTION_MAIN launch flushes the queued
 * events when a context exists, and both launch and boot pass the stored alarms back to
 * processAlarm.
 */
package com.elsarix.extension.notifications.notifications.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.elsarix.core.utils.DebugUtil;
import com.elsarix.extension.notifications.notifications.Notifications;
import com.elsarix.extension.notifications.notifications.NotificationsConfig;
import com.elsarix.extension.notifications.notifications.data.NotificationData;
import com.elsarix.extension.notifications.notifications.data.NotificationDispatch;
import com.elsarix.extension.notifications.notifications.state.PersistentState;
import com.elsarix.extension.notifications.utils.Errors;
import com.elsarix.extension.notifications.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver
{
    public static String TAG = NotificationReceiver.class.getSimpleName();



    /**
     * Scheme of the data URI used when canReceiveNotifications probes for a registered receiver.
     */
    public static String    NOTIFICATION_DATASCHEME = "dtn";
    /**
     * These start as bare names and checkActions replaces them with package-prefixed names;
     * handleIntent and canReceiveNotifications both call checkActions before using them.
     */
    public static String    NOTIFICATION_SELECTED   = "NOTIFICATION_SELECTED";
    public static String    NOTIFICATION_DELETED    = "NOTIFICATION_DELETED";
    public static String    NOTIFICATION_ACTION     = "NOTIFICATION_ACTION";
    public static String    NOTIFICATION_DELAYED    = "NOTIFICATION_DELAYED";


    /**
     * Carries a NotificationData as JSON text, which processNotificationDelayed parses back with
     * fromJSON.
     */
    public  static  final String    EXTRA_DATA   = "notification_data";



    public static final String EXTRA_ONGOING        = "notification_ongoing";
    public static final String EXTRA_CANCELONACTION = "notification_cancelonaction";
    public static final String EXTRA_LAUNCHAPP      = "notification_launchapp";

    public static final String EXTRA_GROUPKEY       = "notification_groupkey";
    public static final String EXTRA_PAYLOAD        = "notification_payload";
    public static final String EXTRA_ID             = "notification_id";
    public static final String EXTRA_IDENTIFIER     = "notification_identifier";


    /**
     * Check if the notification receiver actions can be received
     */
    public static boolean canReceiveNotifications(Context context)
    {
        // The action names must be prefixed before the probe intent is built, or the query would
        // look for the bare name.
        checkActions(context);
        Intent intent   = new Intent();
        intent.setAction( NOTIFICATION_SELECTED );
        intent.setData( Uri.parse( NOTIFICATION_DATASCHEME+"://0" ) );
        return (context.getPackageManager().queryBroadcastReceivers(intent, 0).size() > 0);
    }



    /**
     * Prefix the names of the base actions with the application package name
     */
    public static void checkActions(Context context)
    {
        // Each name is rebuilt from its literal, not from the current field, so repeated calls
        // keep a single prefix; for example, package com.example.app gives
        // com.example.app.NOTIFICATION_SELECTED.
        NOTIFICATION_SELECTED   = getNotificationAction(context, "NOTIFICATION_SELECTED");
        NOTIFICATION_DELETED    = getNotificationAction(context, "NOTIFICATION_DELETED");
        NOTIFICATION_ACTION     = getNotificationAction(context, "NOTIFICATION_ACTION");
        NOTIFICATION_DELAYED    = getNotificationAction(context, "NOTIFICATION_DELAYED");
    }


    private static String getNotificationAction(Context context, String value)
    {
        return (context.getPackageName() + "." + value);
    }



    /**
     * Process the given intent and handle actions appropriately
     */
    public static void handleIntent(Context context, Intent intent)
    {
        Logger.d(TAG, "handleIntent(): action = " + intent.getAction() );
        Logger.d(TAG, "%s", DebugUtil.bundleToString( intent.getExtras() ) );

        checkActions(context);
        // Hands this context to the Notifications singleton before any handler below runs.
        Notifications.instance().setContext( context );

        try
        {
            // These checks are separate if statements rather than else-if, but each compares a
            // different action string, so at most one branch runs. Any exception from a branch is
            // passed to Errors.handleException.
            if ( NOTIFICATION_SELECTED.equals( intent.getAction() ) )
            {
                processNotificationSelection( context, intent, false );
            }


            if ( NOTIFICATION_ACTION.equals( intent.getAction() ) )
            {
                processNotificationAction( context, intent );
            }


            if ( NOTIFICATION_DELETED.equals( intent.getAction() ) )
            {
                processNotificationDeletion( context, intent );
            }


            if ( Intent.ACTION_MAIN.equals( intent.getAction() ) )
            {
                // A launch intent that carries notification extras counts as a selection, with
                // launched set to true.
                if (isNotification( intent ))
                {
                    processNotificationSelection( context, intent, true );
                }

                // Queued events are flushed only when an extension context exists; otherwise they
                // stay in the store.
                if (Notifications.instance().extensionContext() != null)
                {
                    for (NotificationDispatch dispatch : Notifications.instance().store().getNotificationForDispatch())
                    {
                        Notifications.instance().extensionContext().dispatchEvent(dispatch.code, dispatch.data);
                    }
                    // Cleared after the loop, so every queued event is dispatched before it is
                    // removed.
                    Notifications.instance().store().clearNotificationForDispatch();
                }

                restoreAlarmNotifications( context, intent );
            }


            if ( NOTIFICATION_DELAYED.equals( intent.getAction() ) )
            {
                processNotificationDelayed(context, intent);
            }


            // After a reboot the stored alarms are passed back to processAlarm, the same step an
            // ACTION_MAIN launch takes.
            if ( Intent.ACTION_BOOT_COMPLETED.equals( intent.getAction() ) )
            {
                restoreAlarmNotifications( context, intent );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
    }



    /**
     * True if any of the id, payload or group key extras, or the google.message_id key, is
     * present; the data URI is only logged.
     */
    private static boolean isNotification(Intent intent)
    {
        Logger.d(TAG, "isNotification(): %s", intent.getDataString());
        return ( intent.hasExtra(EXTRA_ID) ||
        intent.hasExtra(EXTRA_PAYLOAD) ||
        intent.hasExtra(EXTRA_GROUPKEY) ||
                intent.hasExtra("google.message_id") );
    }



    private static void launchMainApplication(Context context)
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
        // REORDER_TO_FRONT brings an already running instance of that activity to the front
        // instead of starting another copy.
        intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        context.startActivity( intent );
    }
    
    
    
    private static void processNotificationAction(Context context, Intent intent)
    {
        PersistentState state = PersistentState.getState( context );
        // The foreground or background state sent in events comes from this stored flag, not from
        // a live check.
        boolean applicationActive = state.getBoolean(NotificationsConfig.APPLICATION_ACTIVE);

        String id = intent.getStringExtra(EXTRA_ID);

        String payload = intent.getStringExtra( EXTRA_PAYLOAD );
        String identifier = intent.getStringExtra( EXTRA_IDENTIFIER );
        Boolean ongoing = intent.getBooleanExtra( EXTRA_ONGOING, false );
        Boolean launchApp = intent.getBooleanExtra(EXTRA_LAUNCHAPP, false);
        // cancelOnAction defaults to true, so an intent without that extra cancels the
        // notification unless it is ongoing.
        Boolean cancelOnAction = intent.getBooleanExtra(EXTRA_CANCELONACTION, true);

        if (Notifications.instance().extensionContext() != null)
        {
            Notifications.instance().extensionContext().dispatchEvent(
                    NotificationsConfig.EVENT_ACTION,
                    NotificationsConfig.formatForEvent(
                            id,
                            payload,
                            applicationActive ? "foreground" : "background",
                            false,
                            identifier
                    )
            );
        }
        else
        {
            // Without an extension context, the event is queued with state inactive and waits for
            // an ACTION_MAIN intent handled while a context exists.
            Notifications.instance().store().addNotificationForDispatch(
                    NotificationsConfig.EVENT_ACTION,
                    NotificationsConfig.formatForEvent(
                            id,
                            payload,
                            "inactive",
                            false,
                            identifier
                    )
            );
        }

        // Ongoing notifications are never cancelled here. cancel only hits a notification posted
        // with tag NOTIF_TAG_SINGLE and this id. A missing or non-numeric id makes parseInt throw,
        // silently skipping both cancel and store clear.
        if (cancelOnAction && (!ongoing))
        {
            Logger.d(TAG, "processNotificationAction( ): cancelling notification");
            try
            {
                NotificationManagerCompat.from(context).cancel(Notifications.NOTIF_TAG_SINGLE, Integer.parseInt(id));
                Notifications.instance().store().clear(Integer.parseInt(id));
            }
            catch (Exception e) {}
        }

        // launchApp defaults to false, so the app starts only when the action asked for it.
        if (launchApp)
        {
            launchMainApplication( context );
        }
    }


    private static void processNotificationDelayed(Context context, Intent intent)
    {
        try
        {
            // Invalid JSON throws here and goes to Errors.handleException, so processNotification
            // is skipped.
            String data = intent.getStringExtra(NotificationReceiver.EXTRA_DATA);
            NotificationData notification = new NotificationData().fromJSON( new JSONObject( data ) );
            Notifications.instance().processNotification( notification, true );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
    }


    private static void processNotificationDeletion(Context context, Intent intent)
    {
        // A group key takes precedence over an id. Without a group key, the id extra must parse as
        // an int; a missing or non-numeric id leaves the store untouched.
        if (intent.hasExtra( EXTRA_GROUPKEY ))
        {
            String groupKey = intent.getStringExtra( EXTRA_GROUPKEY );
            Notifications.instance().store().clearGroup( groupKey );
        }
        else
        {
            String id = intent.getStringExtra( EXTRA_ID );
            try
            {
                Notifications.instance().store().clear( Integer.parseInt( id ) );
            }
            catch (Exception e) {}
        }
    }


    private static void processNotificationSelection(Context context, Intent intent, boolean launched)
    {
        PersistentState state = PersistentState.getState( context );
        boolean applicationActive = state.getBoolean(NotificationsConfig.APPLICATION_ACTIVE);
        Logger.d(TAG, "processNotificationSelection(): applicationActive=%b", applicationActive);

        // Handle group selections
        if (intent.hasExtra(EXTRA_GROUPKEY))
        {
            String groupKey = intent.getStringExtra( EXTRA_GROUPKEY );

            // The group's entries are read before clearGroup runs at the end of this branch, so
            // the event carries them.
            ArrayList<NotificationData> dataGroup = Notifications.instance().store().getGroup( groupKey );

            if (Notifications.instance().extensionContext() != null)
            {
                Notifications.instance().extensionContext().dispatchEvent(
                        NotificationsConfig.EVENT_GROUP_SELECTED,
                        NotificationsConfig.formatForGroupSelectedEvent(
                                groupKey,
                                dataGroup,
                                applicationActive ? "foreground" : "background",
                                launched
                        )
                );
            }
            else
            {
                // Queued events pass launched as true whatever the argument, because they are
                // dispatched from the ACTION_MAIN branch.
                Notifications.instance().store().addNotificationForDispatch(
                        NotificationsConfig.EVENT_GROUP_SELECTED,
                        NotificationsConfig.formatForGroupSelectedEvent(
                                groupKey,
                                dataGroup,
                                applicationActive ? "foreground" : "background",
                                true
                        )
                );
            }

            Notifications.instance().store().clearGroup( groupKey );
        }

        // Handle firebase notifications
        else if (intent.hasExtra("google.message_id"))
        {
            String messageID = intent.getStringExtra("google.message_id");
            // Stays {} if building the JSON below throws.
            String payload = "{}";
            try
            {
                Bundle data = intent.getExtras();
                JSONObject json = new JSONObject();
                for (String key : data.keySet())
                {
                    // Every extra except the four message metadata keys goes into the payload. A
                    // value that put rejects is skipped on its own without dropping the rest.
                    if (!key.equals("google.message_id") && !key.equals("google.sent_time") && !key.equals("from") && !key.equals("collapse_key"))
                    {
                        try
                        {
                            // JSONObject.wrap turns collections, arrays and maps into their JSON
                            // forms, and returns null for values it cannot wrap.
                            json.put(key, JSONObject.wrap(data.get(key)));
                        }
                        catch(JSONException e)
                        {}
                    }
                }
                payload = json.toString();
            }
            catch (Exception e) {}

            if (Notifications.instance().extensionContext() != null)
            {
                Notifications.instance().extensionContext().dispatchEvent(
                        NotificationsConfig.EVENT_NOTIFICATION_SELECTED,
                        NotificationsConfig.formatForEvent(
                                messageID,
                                payload,
                                applicationActive ? "foreground" : "background",
                                launched
                        )
                );
            }
            else
            {
                Notifications.instance().store().addNotificationForDispatch(
                        NotificationsConfig.EVENT_NOTIFICATION_SELECTED,
                        NotificationsConfig.formatForEvent(
                                messageID,
                                payload,
                                applicationActive ? "foreground" : "background",
                                true
                        )
                );
            }
        }

            // Handle single notifications
        else
        {
            String id = intent.getStringExtra(EXTRA_ID);

            String payload = intent.getStringExtra( EXTRA_PAYLOAD );
            Boolean ongoing = intent.getBooleanExtra( EXTRA_ONGOING, false );

            if (Notifications.instance().extensionContext() != null)
            {
                Notifications.instance().extensionContext().dispatchEvent(
                        NotificationsConfig.EVENT_NOTIFICATION_SELECTED,
                        NotificationsConfig.formatForEvent(
                                id,
                                payload,
                                applicationActive ? "foreground" : "background",
                                launched
                        )
                );
            }
            else
            {
                Notifications.instance().store().addNotificationForDispatch(
                        NotificationsConfig.EVENT_NOTIFICATION_SELECTED,
                        NotificationsConfig.formatForEvent(
                                id,
                                payload,
                                applicationActive ? "foreground" : "background",
                                true
                        )
                );
            }

            try
            {
                // The stored data is fetched before clear because it is passed to
                // processGroupNotification afterwards. A missing or non-numeric id throws and
                // skips all three steps.
                NotificationData data = Notifications.instance().store().get( Integer.parseInt(id) );

                // Ongoing notifications keep their store entry after selection.
                if (!ongoing)
                {
                    Notifications.instance().store().clear( Integer.parseInt( id ) );
                }

                Notifications.instance().processGroupNotification(data, true);
            }
            catch (Exception e) {}
        }

        // Every selection branch ends by bringing the app to the front.
        launchMainApplication( context );

    }



    private static void restoreAlarmNotifications(Context context, Intent intent)
    {
        Logger.d( TAG, "restoreAlarmNotifications()");

        // Each stored alarm goes back through processAlarm in the order the store returns them.
        for (NotificationData data: Notifications.instance().store().getAlarms())
        {
            Notifications.instance().processAlarm( data );
        }

    }




    /**
     * Every broadcast goes straight to handleIntent, which does its own action matching.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.d(TAG, "onReceive");
        handleIntent( context, intent );
    }



}
