/*
 * Runs the notification engine end to end against Robolectric's shadowed Android services. The
 * package manager is given a launcher, then the extension's context is created and bound to an
 * activity. processNotification is fed one JSON object at a time. The results are read back from
 * the status events queued on the context, the shadow notification manager and the shadow alarm
 * manager. Nothing is asserted; everything goes to standard out.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.notifications.NotificationsExtension;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does the AIR runtime's part for the notifications extension, under Robolectric: starts it from
 * the app's launcher activity, calls processNotification for each NotificationData in the JSON
 * array of the file -Dnotifications, and prints the events and what Android now holds.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsExample {

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Registers air.AppEntry as the app's MAIN/LAUNCHER activity; NotificationsTest expects a
    // tapped notification to start this activity, so it must be present.
    ComponentName launcher = new ComponentName(app, "air.AppEntry");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
    main.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

    FREExtension extension = new NotificationsExtension();
    extension.initialize();
    FREContext context = extension.createContext("");
    // The activity must be set before getFunctions, because NotificationsContext.getFunctions
    // reads getActivity().getIntent() and hands it to NotificationReceiver.handleIntent.
    context.setActivity(Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_MAIN)).setup().get());
    Map<String, FREFunction> functions = context.getFunctions();

    String file = System.getProperty("notifications", "examples/notifications.json");
    // The whole file is read and decoded as UTF-8; a file that is not a JSON array throws here and
    // ends the run.
    JSONArray notifications = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
    for (int i = 0; i < notifications.length(); i++) {
      // Each element is serialised back to a string because ProcessNotificationFunction parses
      // args[0].getAsString() itself; an element it cannot handle is logged through Errors and the
      // loop goes on.
      FREObject json = FREObject.newObject(notifications.getJSONObject(i).toString());
      functions.get("processNotification").call(context, new FREObject[] {json});
    }

    System.out.println("events:");
    for (String[] event : context.statusEvents) {
      System.out.println("  " + event[0] + " " + event[1]);
    }
    System.out.println("posted notifications:");
    for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification n = posted.getNotification();
      System.out.println("  " + posted.getTag() + " " + posted.getId() + ": "
          + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    System.out.println("alarms:");
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      // An interval of 0 marks a one-shot alarm; the data string is the URI of the intent the
      // alarm will send.
      System.out.println("  at " + alarm.getTriggerAtMs() + " every " + alarm.getIntervalMs() + " ms: " + shadowOf(alarm.operation).getSavedIntent().getDataString());
    }
  }
}
