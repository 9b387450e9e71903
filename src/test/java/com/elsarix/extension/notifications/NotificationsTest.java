/*
 * Drives the notification engine through the entry points its hosts use, and checks the results in
 * Robolectric's shadows. The checks cover posted notifications by tag and id, scheduled alarms,
 * broadcasts, started activities, status events queued on the context, and the store as read back
 * from shared preferences. Each test starts with host, which empties the Notifications singleton
 * and registers the components the engine looks up. It then calls start, which creates a context
 * in the order the AIR runtime uses. Notification data is written as lenient org.json text, with
 * unquoted keys and single-quoted strings.
 */
package com.elsarix.extension.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.notifications.events.NotificationEvent;
import com.elsarix.extension.notifications.notifications.NotificationGenerate;
import com.elsarix.extension.notifications.notifications.NotificationStore;
import com.elsarix.extension.notifications.notifications.Notifications;
import com.elsarix.extension.notifications.notifications.NotificationsConfig;
import com.elsarix.extension.notifications.notifications.receivers.NotificationReceiver;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The notification engine as its hosts start it: AIR through the extension's context and its
 * functions, Android through intents delivered to the manifest's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    private Application app;
    private FREContext context;
    private Map<String, FREFunction> functions;

    /** The host's part: a launcher activity for the app, a home screen with a badge receiver. */
    @Before
    public void host() throws Exception
    {
        // Clears the singleton's cached context, extension context and store by reflection. Each
        // test, and the second call in bootAndLaunchSetStoredAlarmsAgain, then begins like a fresh
        // process that must reload its state from shared preferences.
        for (String name : new String[] { "_context", "_extContext", "_store" })
        {
            Field field = Notifications.class.getDeclaredField( name );
            field.setAccessible( true );
            field.set( Notifications.instance(), null );
        }
        app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf( app.getPackageManager() );
        // air.AppEntry is the launcher activity that tapReportsClearsAndLaunchesTheApp expects a
        // tap to start.
        ComponentName main = new ComponentName( app, "air.AppEntry" );
        pm.addActivityIfNotPresent( main );
        pm.addIntentFilterForActivity( main, filter( Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER ) );
        // A home-screen activity and a receiver for BADGE_COUNT_UPDATE; the badge checks read the
        // broadcasts the engine sends with a badge_count extra.
        ComponentName home = new ComponentName( "home", "home.Launcher" );
        pm.addActivityIfNotPresent( home );
        pm.addIntentFilterForActivity( home, filter( Intent.ACTION_MAIN, Intent.CATEGORY_HOME ) );
        ComponentName badges = new ComponentName( "home", "home.Badges" );
        pm.addReceiverIfNotPresent( badges );
        pm.addIntentFilterForReceiver( badges, new IntentFilter( "android.intent.action.BADGE_COUNT_UPDATE" ) );
    }

    private static IntentFilter filter( String action, String category )
    {
        IntentFilter filter = new IntentFilter( action );
        filter.addCategory( category );
        // CATEGORY_DEFAULT is added because Android resolves implicit activity intents only to
        // filters that carry it.
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        return filter;
    }

    private void start( Intent launch )
    {
        NotificationsExtension extension = new NotificationsExtension();
        extension.initialize();
        context = extension.createContext( "" );
        // Same order as the AIR runtime: the activity is set before getFunctions, which joins the
        // engine and handles the activity's intent as a launch.
        context.setActivity( Robolectric.buildActivity( Activity.class, launch ).setup().get() );
        functions = context.getFunctions();
    }

    private void start()
    {
        start( new Intent( Intent.ACTION_MAIN ) );
    }

    private FREObject call( String name, FREObject... args )
    {
        // An unregistered name makes the map lookup return null and the call throw a
        // NullPointerException, failing the test.
        return functions.get( name ).call( context, args );
    }

    private void process( String json )
    {
        call( "processNotification", FREObject.newObject( json ) );
    }

    private Notification posted( String tag, int id )
    {
        return shadowOf( (NotificationManager) app.getSystemService( NotificationManager.class ) ).getNotification( tag, id );
    }

    private ShadowAlarmManager alarms()
    {
        return shadowOf( app.getSystemService( AlarmManager.class ) );
    }

    private void deliver( PendingIntent intent ) throws Exception
    {
        // send() only queues the broadcast or activity start; idling the main looper runs the
        // receiver before the test asserts.
        intent.send();
        shadowOf( Looper.getMainLooper() ).idle();
    }

    private JSONObject event( String code ) throws Exception
    {
        // Scans from the newest event, so a code reported more than once yields its latest
        // payload.
        for (int i = context.statusEvents.size() - 1; i >= 0; i--)
        {
            if (context.statusEvents.get( i )[0].equals( code )) return new JSONObject( context.statusEvents.get( i )[1] );
        }
        throw new AssertionError( "no event " + code );
    }

    private NotificationStore storeReadBack()
    {
        // A new store reads shared preferences, so these checks see what was saved, not the
        // engine's in-memory lists.
        return new NotificationStore( app );
    }

    private void setState( String key, boolean value )
    {
        // commit() writes synchronously, so the engine's next call reads the new flag.
        PreferenceManager.getDefaultSharedPreferences( app ).edit().putBoolean( key, value ).commit();
    }

    @Test
    public void startJoinsTheEngineAndDeliversQueuedEvents() throws Exception
    {
        // The alarm broadcast reaches the receiver after host emptied the singleton and before any
        // context exists, so its event can only be queued in the store.
        Intent alarm = new Intent( app.getPackageName() + ".NOTIFICATION_DELAYED", Uri.parse( "dtn://4" ), app, NotificationReceiver.class );
        alarm.putExtra( "notification_data", "{id:4, payload:'queued'}" );
        app.sendBroadcast( alarm );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( 1, storeReadBack().getNotificationForDispatch().size() );

        start();

        // start delivers the queued event marked "inactive", empties the queue and leaves this
        // context as the engine's.
        JSONObject queued = event( NotificationEvent.NOTIFICATION );
        assertEquals( "queued", queued.getString( "payload" ) );
        assertEquals( "inactive", queued.getString( "state" ) );
        assertTrue( storeReadBack().getNotificationForDispatch().isEmpty() );
        assertEquals( context, Notifications.instance().extensionContext() );
    }

    @Test
    public void dueNotificationIsPostedStoredAndReported() throws Exception
    {
        start();
        // With no timestamp the notification is due now: it is posted under the single tag with
        // its id, stored, and reported.
        process( "{id:1, title:'Hi', payload:'p1', badge:2}" );

        assertEquals( "Hi", posted( Notifications.NOTIF_TAG_SINGLE, 1 ).extras.getCharSequence( Notification.EXTRA_TITLE ).toString() );
        assertEquals( "Hi", storeReadBack().get( 1 ).title );
        JSONObject event = event( NotificationEvent.NOTIFICATION );
        assertEquals( "1", event.getString( "id" ) );
        assertEquals( "p1", event.getString( "payload" ) );
        // With APPLICATION_ACTIVE never set, the expected state is "background".
        assertEquals( "background", event.getString( "state" ) );
        assertFalse( event.getBoolean( "inactive" ) );
        // The badge value 2 goes out as the first broadcast, in its badge_count extra.
        assertEquals( 2, shadowOf( app ).getBroadcastIntents().get( 0 ).getIntExtra( "badge_count", -1 ) );
    }

    @Test
    public void foregroundAppShowsOnlyWhenAskedTo() throws Exception
    {
        start();
        setState( NotificationsConfig.APPLICATION_ACTIVE, true );
        // While the app is active nothing is posted, but the event still reports "foreground".
        process( "{id:1}" );
        assertNull( posted( Notifications.NOTIF_TAG_SINGLE, 1 ) );
        assertEquals( "foreground", event( NotificationEvent.NOTIFICATION ).getString( "state" ) );

        // Setting SERVICE_NOTIFY_WHEN_ACTIVE makes a notification post even while the app is
        // active.
        setState( NotificationsConfig.SERVICE_NOTIFY_WHEN_ACTIVE, true );
        process( "{id:2}" );
        assertNotNull( posted( Notifications.NOTIF_TAG_SINGLE, 2 ) );
    }

    @Test
    public void futureNotificationSetsAnExactAlarm() throws Exception
    {
        start();
        long at = System.currentTimeMillis() + 60000;
        // A timestamp a minute ahead gives an exact one-shot alarm at that time (interval 0), a
        // stored alarm, and no event until the alarm fires.
        process( "{id:3, timestamp:" + at + "}" );

        assertNull( posted( Notifications.NOTIF_TAG_SINGLE, 3 ) );
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals( at, alarm.getTriggerAtMs() );
        assertEquals( 0, alarm.getIntervalMs() );
        assertEquals( 3, storeReadBack().getAlarms().get( 0 ).id );
        assertTrue( context.statusEvents.isEmpty() );
    }

    @Test
    public void repeatingNotificationIsRolledForwardByWholeIntervals() throws Exception
    {
        start();
        // Worked example: start is 3.5 days ago, and the expected interval for repeatInterval 4 is
        // one day. Rolling forward by whole days lands on start + 4 days, half a day from now, and
        // the stored alarm's timestamp moves there too.
        long day = 86400000L, start = System.currentTimeMillis() - day * 7 / 2;
        process( "{id:5, repeatInterval:4, timestamp:" + start + "}" );

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals( start + 4 * day, alarm.getTriggerAtMs() );
        assertEquals( day, alarm.getIntervalMs() );
        assertEquals( start + 4 * day, storeReadBack().getAlarms().get( 0 ).timestamp );
    }

    @Test
    public void firedAlarmPostsTheNotificationWithoutANewAlarm() throws Exception
    {
        start();
        process( "{id:3, title:'Later', timestamp:" + (System.currentTimeMillis() + 300) + "}" );
        // getNextScheduledAlarm takes the alarm off the shadow's list, so an empty list after
        // delivery means the fired alarm set no new one; the sleep first lets its time pass.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Thread.sleep( 400 );

        deliver( alarm.operation );

        assertNotNull( posted( Notifications.NOTIF_TAG_SINGLE, 3 ) );
        assertTrue( alarms().getScheduledAlarms().isEmpty() );
    }

    @Test
    public void groupGetsASummaryWhileItHasTwoMembers() throws Exception
    {
        start();
        // Both members share group g; the %d in groupTitle and groupSummary is replaced by the
        // member count, here 2.
        String group = ", groupKey:'g', groupTitle:'%d new', groupSummary:'%d messages'}";
        process( "{id:1, title:'one'" + group );
        process( "{id:2, title:'two'" + group );

        // The summary is posted under the group tag with the group key's hashCode as id, and uses
        // the app's icon drawable as its small icon.
        Notification summary = posted( Notifications.NOTIF_TAG_GROUP, "g".hashCode() );
        assertEquals( "2 new", summary.extras.getCharSequence( Notification.EXTRA_TITLE ).toString() );
        assertEquals( "2 messages", summary.extras.getCharSequence( Notification.EXTRA_SUMMARY_TEXT ).toString() );
        assertEquals( R.drawable.icon, summary.getSmallIcon().getResId() );

        // Cancelling 2 leaves one member, so the summary is removed and member 1 now carries
        // FLAG_ONLY_ALERT_ONCE.
        call( "cancelNotification", FREObject.newObject( 2 ) );

        assertNull( posted( Notifications.NOTIF_TAG_GROUP, "g".hashCode() ) );
        assertTrue( (posted( Notifications.NOTIF_TAG_SINGLE, 1 ).flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0 );
        assertNull( posted( Notifications.NOTIF_TAG_SINGLE, 2 ) );
    }

    @Test
    public void lookFollowsTheData() throws Exception
    {
        start();
        process( "{id:1, title:'Hi', colour:'#FF00FF00', largeIconName:'square.png', backgroundImage:'square.png',"
                + " backgroundImageTextColour:'#FFFFFFFF', sound:'default', vibrate:'true', lights:'false',"
                + " style:{type:'inbox', lines:['a','b']},"
                + " actions:[{identifier:'ok', title:'OK', icon:'ic_stat_elsarix_embedded'}, {identifier:'no', title:'No', icon:'none'}]}" );

        Notification n = posted( Notifications.NOTIF_TAG_SINGLE, 1 );
        // #FF00FF00 parses to ARGB 0xFF00FF00; square.png serves as both the large icon and the
        // background image that sets contentView.
        assertEquals( 0xFF00FF00, n.color );
        assertEquals( 2, n.extras.getCharSequenceArray( Notification.EXTRA_TEXT_LINES ).length );
        assertNotNull( n.getLargeIcon() );
        assertNotNull( n.contentView );
        // An action icon names a drawable of the app; one that does not resolve, such as "none",
        // falls back to the system close icon.
        assertEquals( R.drawable.ic_stat_elsarix_embedded, n.actions[0].getIcon().getResId() );
        assertEquals( android.R.drawable.ic_menu_close_clear_cancel, n.actions[1].getIcon().getResId() );

        // From Android 8 a channel carries the sounds, and the support library drops them from a
        // notification that names one: they are read off a notification without a channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder( app, null );
        NotificationGenerate.addSounds( app, Notifications.instance().store().get( 1 ), builder );
        assertEquals( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, builder.build().defaults );
    }

    @Test
    public void iconFallsBackToTheEmbeddedOne() throws Exception
    {
        start();
        // An icon name with no drawable falls back to ic_stat_elsarix_embedded; a text style puts
        // its text in EXTRA_BIG_TEXT.
        process( "{id:1, icon:'missing'}" );
        process( "{id:2, style:{type:'text', text:'long'}}" );

        assertEquals( R.drawable.ic_stat_elsarix_embedded, posted( Notifications.NOTIF_TAG_SINGLE, 1 ).getSmallIcon().getResId() );
        assertEquals( "long", posted( Notifications.NOTIF_TAG_SINGLE, 2 ).extras.getCharSequence( Notification.EXTRA_BIG_TEXT ).toString() );
    }

    @Test
    public void tapReportsClearsAndLaunchesTheApp() throws Exception
    {
        start();
        process( "{id:1, payload:'p1'}" );

        // A tap reports the selection with the id as a string, removes the entry from the store
        // and launches air.AppEntry.
        deliver( posted( Notifications.NOTIF_TAG_SINGLE, 1 ).contentIntent );

        JSONObject event = event( NotificationEvent.NOTIFICATION_SELECTED );
        assertEquals( "1", event.getString( "id" ) );
        assertEquals( "p1", event.getString( "payload" ) );
        assertNull( storeReadBack().get( 1 ) );
        assertEquals( "air.AppEntry", shadowOf( app ).getNextStartedActivity().getComponent().getShortClassName() );

        // An ongoing notification stays in the store after a tap.
        process( "{id:2, ongoing:true}" );
        deliver( posted( Notifications.NOTIF_TAG_SINGLE, 2 ).contentIntent );
        assertNotNull( storeReadBack().get( 2 ) );
    }

    @Test
    public void tapOnASummaryReportsTheGroup() throws Exception
    {
        start();
        process( "{id:1, groupKey:'g'}" );
        process( "{id:2, groupKey:'g'}" );

        // Tapping the summary reports the group with both members and clears the whole group from
        // the store.
        deliver( posted( Notifications.NOTIF_TAG_GROUP, "g".hashCode() ).contentIntent );

        JSONObject event = event( NotificationEvent.GROUP_SELECTED );
        assertEquals( "g", event.getString( "group" ) );
        assertEquals( 2, event.getJSONArray( "notifications" ).length() );
        assertTrue( storeReadBack().getGroup( "g" ).isEmpty() );
    }

    @Test
    public void actionButtonReportsItsIdentifierAndCancels() throws Exception
    {
        start();
        process( "{id:1, actions:[{identifier:'reply', title:'Reply', willLaunchApplication:true, shouldCancelOnAction:true}]}" );

        // The action's identifier comes back in the event's category; with shouldCancelOnAction
        // and willLaunchApplication set, the notification is removed and an activity starts.
        deliver( posted( Notifications.NOTIF_TAG_SINGLE, 1 ).actions[0].actionIntent );

        assertEquals( "reply", event( NotificationEvent.ACTION ).getString( "category" ) );
        assertNull( posted( Notifications.NOTIF_TAG_SINGLE, 1 ) );
        assertNotNull( shadowOf( app ).getNextStartedActivity() );

        // getNextStartedActivity above consumed the earlier start, so null below shows that this
        // action starts nothing. It has no willLaunchApplication and has shouldCancelOnAction
        // false, and its notification stays posted.
        process( "{id:2, actions:[{identifier:'later', shouldCancelOnAction:false}]}" );
        deliver( posted( Notifications.NOTIF_TAG_SINGLE, 2 ).actions[0].actionIntent );
        assertNotNull( posted( Notifications.NOTIF_TAG_SINGLE, 2 ) );
        assertNull( shadowOf( app ).getNextStartedActivity() );
    }

    @Test
    public void swipeRemovesFromTheStore() throws Exception
    {
        start();
        process( "{id:1}" );
        process( "{id:2, groupKey:'g'}" );
        process( "{id:3, groupKey:'g'}" );

        // Swiping a single notification removes its entry; swiping the summary removes every
        // member of the group.
        deliver( posted( Notifications.NOTIF_TAG_SINGLE, 1 ).deleteIntent );
        deliver( posted( Notifications.NOTIF_TAG_GROUP, "g".hashCode() ).deleteIntent );

        assertNull( storeReadBack().get( 1 ) );
        assertTrue( storeReadBack().getGroup( "g" ).isEmpty() );
    }

    @Test
    public void unparsableIdInAnIntentIsIgnored() throws Exception
    {
        start();
        process( "{id:1}" );
        // An id that does not parse as a number must leave the store untouched, and the receiver
        // must throw nothing.
        Intent swipe = new Intent( app.getPackageName() + ".NOTIFICATION_DELETED", Uri.parse( "dtn://x" ), app, NotificationReceiver.class );
        swipe.putExtra( "notification_id", "x" );

        app.sendBroadcast( swipe );
        shadowOf( Looper.getMainLooper() ).idle();

        assertNotNull( storeReadBack().get( 1 ) );
    }

    @Test
    public void launchFromANotificationIsASelection() throws Exception
    {
        Intent launch = new Intent( Intent.ACTION_MAIN );
        // These extras on the launch intent mark a start from a notification; it is reported as a
        // selection with inactive true.
        launch.putExtra( "notification_id", "9" );
        launch.putExtra( "notification_payload", "p9" );
        start( launch );

        JSONObject event = event( NotificationEvent.NOTIFICATION_SELECTED );
        assertEquals( "p9", event.getString( "payload" ) );
        assertTrue( event.getBoolean( "inactive" ) );
    }

    @Test
    public void launchFromAFirebaseMessageBuildsThePayloadFromItsExtras() throws Exception
    {
        Intent launch = new Intent( Intent.ACTION_MAIN );
        // google.message_id becomes the event id; the remaining extras other than from form the
        // payload as a JSON object of strings.
        launch.putExtra( "google.message_id", "m1" );
        launch.putExtra( "from", "sender" );
        launch.putExtra( "score", "12" );
        start( launch );

        JSONObject event = event( NotificationEvent.NOTIFICATION_SELECTED );
        assertEquals( "m1", event.getString( "id" ) );
        assertEquals( "{\"score\":\"12\"}", event.getString( "payload" ) );
    }

    @Test
    public void bootAndLaunchSetStoredAlarmsAgain() throws Exception
    {
        start();
        process( "{id:3, timestamp:" + (System.currentTimeMillis() + 60000) + "}" );
        // The alarm is taken off the shadow's list and host() resets the engine, as after a
        // reboot, so only the stored alarm can set it again.
        alarms().getNextScheduledAlarm();
        host();

        app.sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( 1, alarms().getScheduledAlarms().size() );

        // Taken off again, so the count after start shows that an app launch also sets the stored
        // alarms again.
        alarms().getNextScheduledAlarm();
        start();
        assertEquals( 1, alarms().getScheduledAlarms().size() );
    }

    @Test
    public void cancelNotificationCancelsItsAlarm() throws Exception
    {
        start();
        // With repeatInterval and no timestamp the notification posts now. Cancelling must leave
        // no posted notification, no scheduled alarm and neither stored entry.
        process( "{id:5, repeatInterval:3}" );
        assertNotNull( posted( Notifications.NOTIF_TAG_SINGLE, 5 ) );

        call( "cancelNotification", FREObject.newObject( 5 ) );

        assertNull( posted( Notifications.NOTIF_TAG_SINGLE, 5 ) );
        assertTrue( alarms().getScheduledAlarms().isEmpty() );
        assertTrue( storeReadBack().getAlarms().isEmpty() );
        assertNull( storeReadBack().get( 5 ) );
    }

    @Test
    public void cancelAllClearsEverything() throws Exception
    {
        start();
        process( "{id:1}" );
        process( "{id:2, timestamp:" + (System.currentTimeMillis() + 60000) + "}" );

        // cancelAllNotifications must empty the posted notifications, the scheduled alarms, the
        // stored alarms and the stored notifications.
        call( "cancelAllNotifications" );

        assertTrue( shadowOf( app.getSystemService( NotificationManager.class ) ).getAllNotifications().isEmpty() );
        assertTrue( alarms().getScheduledAlarms().isEmpty() );
        assertTrue( storeReadBack().getAlarms().isEmpty() );
        assertNull( storeReadBack().get( 1 ) );
    }

    @Test
    public void badgeIsSetUnlessNegative() throws Exception
    {
        start();
        // A negative count sends no badge broadcast; 5 is then sent as the last broadcast's
        // badge_count.
        call( "applyBadge", FREObject.newObject( -1 ) );
        assertTrue( shadowOf( app ).getBroadcastIntents().isEmpty() );

        call( "applyBadge", FREObject.newObject( 5 ) );
        List<Intent> sent = shadowOf( app ).getBroadcastIntents();
        assertEquals( 5, sent.get( sent.size() - 1 ).getIntExtra( "badge_count", -1 ) );
    }

    @Test
    public void receiverIsRegistered()
    {
        start();
        // The function answers with a boolean FREObject; it is expected to be true for this app.
        assertTrue( call( "canReceiveNotifications" ).getAsBool() );
    }
}
