/*
 * Drives the Kiip extension the way the AIR runtime would. It builds the extension, creates a
 * context bound to a Robolectric activity, calls the context's registered functions by name with
 * FREObject arguments, and reads back the status events the context records. createContext gives
 * each test a fresh context. Tests call ffiInitKiip first, since save and session outcomes depend
 * on the key and secret given there. Events are checked by code and, where present, by the JSON in
 * their second element.
 */
package com.lorlato.extensions.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.kiip.sdk.Kiip;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The Kiip extension as the AIR runtime drives it: functions by name, results as status events. */
@RunWith(RobolectricTestRunner.class)
public class KiipExtensionTest {

  /**
   * The order in which events are expected after one saved moment. The init test compares against
   * this list element by element, so reordering it breaks that test.
   */
  private static final String[] POPTART_EVENTS = {
      "POPTART_DISPLAYED", "NOTIFICATION_DISPLAYED", "NOTIFICATION_CLICKED", "NOTIFICATION_DISMISSED",
      "MODAL_DISPLAYED", "VIDEO_WILL_SHOW", "VIDEO_DISMISSED", "CONTENT_RECEIVED", "MODAL_DISMISSED",
      "POPTART_DISMISSED"};

  /**
   * Its statusEvents list holds one two-element array per event, with the code first and the
   * payload second.
   */
  private FREContext context;

  @Before
  public void createContext() {
    KiipExtension extension = new KiipExtension();
    extension.initialize();
    context = extension.createContext("");
    // setup() takes the activity through its creation lifecycle, so the context gets a live
    // activity.
    context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
  }

  /**
   * Wraps each argument by runtime type: String and Boolean map to matching FREObjects, and
   * anything else is cast to Number and sent as a double, so 1500 arrives as 1500.0. Any other
   * type throws ClassCastException, and an unregistered name throws NullPointerException at the
   * lookup.
   */
  private FREObject call(String name, Object... args) {
    FREObject[] objects = new FREObject[args.length];
    for (int i = 0; i < args.length; i++) {
      objects[i] = args[i] instanceof String ? FREObject.newObject((String) args[i])
          : args[i] instanceof Boolean ? FREObject.newObject((Boolean) args[i])
          : FREObject.newObject(((Number) args[i]).doubleValue());
    }
    return context.getFunctions().get(name).call(context, objects);
  }

  /**
   * Collects event codes in the order they were recorded.
   */
  private List<String> codes() {
    List<String> codes = new ArrayList<>();
    for (String[] event : context.statusEvents) {
      codes.add(event[0]);
    }
    return codes;
  }

  /**
   * Parses the payload of the first event with the given code, and fails with the list of codes
   * actually seen when there is none.
   */
  private JSONObject payload(String code) throws Exception {
    for (String[] event : context.statusEvents) {
      if (event[0].equals(code)) {
        return new JSONObject(event[1]);
      }
    }
    throw new AssertionError("no " + code + " in " + codes());
  }

  @Test
  public void initMakesTheContextTheContentAndPoptartListener() throws Exception {
    call("ffiInitKiip", "key", "secret");
    // A single saved moment produces MOMENT_SAVED followed by the whole poptart sequence,
    // including CONTENT_RECEIVED, which shows init registered the context as both listeners.
    call("ffiSaveMoment", "level-1");

    List<String> expected = new ArrayList<>();
    expected.add("MOMENT_SAVED");
    expected.addAll(Arrays.asList(POPTART_EVENTS));
    assertEquals(expected, codes());
  }

  @Test
  public void savedMomentIsReportedAndRewarded() throws Exception {
    call("ffiInitKiip", "key", "secret");
    call("ffiSaveMoment", "level-1");

    assertEquals("level-1", payload("MOMENT_SAVED").getString("momentId"));
    JSONObject content = payload("CONTENT_RECEIVED");
    assertEquals("level-1", content.getString("contentId"));
    assertEquals(1, content.getInt("quantity"));
    // The reward carries a non-empty transaction id and a signature of exactly 64 lowercase hex
    // characters.
    assertTrue(content.getString("transactionId").length() > 0);
    assertTrue(content.getString("signature").matches("[0-9a-f]{64}"));
  }

  @Test
  public void momentWithValueIsRewardedByItsValue() throws Exception {
    call("ffiInitKiip", "key", "secret");
    call("ffiSaveMomentWithValue", "score", 4.6);

    assertEquals("score", payload("MOMENT_SAVED").getString("momentId"));
    // A value of 4.6 gives a quantity of 5, so the value is not truncated, which would give 4.
    assertEquals(5, payload("CONTENT_RECEIVED").getInt("quantity"));
  }

  @Test
  public void failedMomentsCarryTheReasonAndTheirArguments() throws Exception {
    // The empty secret makes the later save fail, and the failure payload still carries the moment
    // id and the value passed in.
    call("ffiInitKiip", "key", "");
    call("ffiSaveMomentWithValue", "score", 4.5);
    JSONObject withValue = payload("SAVE_MOMENT_FAILED");
    assertEquals("app key or secret is empty", withValue.getString("errorMessage"));
    assertEquals("score", withValue.getString("momentId"));
    assertEquals(4.5, withValue.getDouble("value"), 0);

    // Clearing the events isolates the second case, and re-initialising with a valid key means
    // only the empty moment id can cause the failure.
    context.statusEvents.clear();
    call("ffiInitKiip", "key", "secret");
    call("ffiSaveMoment", "");
    JSONObject withoutValue = payload("SAVE_MOMENT_FAILED");
    assertEquals("moment id is empty", withoutValue.getString("errorMessage"));
    assertEquals("", withoutValue.getString("momentId"));
    // Without a value the payload has no value key, and the failure is the only event recorded,
    // with no poptart events.
    assertFalse(withoutValue.has("value"));
    assertEquals(1, context.statusEvents.size());
  }

  @Test
  public void startSessionReportsItsOutcome() throws Exception {
    call("ffiInitKiip", "key", "secret");
    call("ffiStartSession");
    // Success is reported with an empty payload string rather than JSON, and as exactly one event.
    assertArrayEquals(new String[] {"SESSION_STARTED", ""}, context.statusEvents.get(0));
    assertEquals(1, context.statusEvents.size());

    // Calling init again on the same context replaces the key, so the empty key now makes the
    // session start fail.
    call("ffiInitKiip", "", "secret");
    call("ffiStartSession");
    assertEquals("app key or secret is empty", payload("SESSION_START_FAILED").getString("errorMessage"));
  }

  @Test
  public void endSessionReportsItsOutcome() throws Exception {
    call("ffiInitKiip", "key", "secret");
    call("ffiEndSession");
    assertArrayEquals(new String[] {"SESSION_ENDED", ""}, context.statusEvents.get(0));

    call("ffiInitKiip", "", "");
    call("ffiEndSession");
    assertEquals("app key or secret is empty", payload("SESSION_END_FAILED").getString("errorMessage"));
  }

  @Test
  public void userDetailsAreHandedToTheSdk() {
    call("ffiInitKiip", "key", "secret");
    // 1500.9 arrives as a double, and the birthday is 1500 ms after the epoch, so the fraction is
    // dropped.
    call("ffiSetBirthday", 1500.9);
    call("ffiSetEmail", "player@example.org");
    call("ffiSetGender", "female");
    call("ffiSetTestMode", true);

    Kiip kiip = Kiip.getInstance();
    assertEquals(1500L, kiip.getBirthday().getTime());
    assertEquals("player@example.org", kiip.getEmail());
    assertEquals("female", kiip.getGender());
    assertTrue(kiip.getTestMode());
  }

  @Test
  public void isAndroidReturnsTrue() {
    assertTrue(call("ffiIsAndroid").getAsBool());
  }

  @Test
  public void missingArgumentIsLoggedAndReturnsNull() {
    call("ffiInitKiip", "key", "secret");
    // With the second argument missing, the function returns null and records no event; the error
    // is logged instead.
    assertNull(call("ffiSaveMomentWithValue", "score"));

    assertTrue(context.statusEvents.isEmpty());
    // The last entry under the context's tag is the one checked, because earlier calls may also
    // have logged under it.
    ShadowLog.LogItem last = ShadowLog.getLogsForTag(KiipExtensionContext.TAG).get(
        ShadowLog.getLogsForTag(KiipExtensionContext.TAG).size() - 1);
    assertEquals(Log.ERROR, last.type);
    assertTrue(last.msg.contains("out of bounds"));
  }
}
