/*
 * Bridges ActionScript calls to the Kiip SDK and reports its results back to ActionScript as
 * status events. getFunctions maps each exposed function name to an inner FREFunction that reads
 * its arguments, then calls a public method on this context, which calls the SDK with a callback.
 * Callbacks and listeners turn each outcome into a status event code with an empty or JSON level,
 * and successful saves and session starts hand the returned poptart to the fragment for display.
 * initKiip must run first, because it installs the shared SDK instance that every other call reads
 * and creates the fragment that shows poptarts. When a poptart dialog appears, its notification
 * and modal parts are wired back to this same object so their events are reported too.
 */
package com.lorlato.extensions.android;

import android.app.Application;
import android.content.DialogInterface;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Modal;
import me.kiip.sdk.Notification;
import me.kiip.sdk.Poptart;

import org.json.JSONStringer;

/**
 * One object is every listener, so onShow and onDismiss overloads are told apart only by parameter
 * type: DialogInterface for the whole poptart, Notification or Modal for its parts.
 */
public class KiipExtensionContext extends FREContext implements
    Kiip.OnContentListener,
    DialogInterface.OnShowListener,
    DialogInterface.OnDismissListener,
    Modal.OnShowListener,
    Modal.OnDismissListener,
    Notification.OnShowListener,
    Notification.OnClickListener,
    Notification.OnDismissListener,
    Modal.VideoListener {

  public static final String TAG = "[KiipExtension]";
  
  /**
   * Null until initKiip runs; onPoptart needs it set, and dispose checks for null.
   */
  private KiipFragmentCompat kfc;

  /**
   * Calling this again builds a new SDK instance and a new fragment, and each replaces the
   * previous one.
   */
  public void initKiip(final String appKey, final String appSecret) {
    Application app = this.getActivity().getApplication();

    // The content listener routes rewards to onContent, and setInstance makes this instance the
    // one Kiip.getInstance() returns in every other method.
    Kiip kiip = Kiip.init(app, appKey, appSecret);
    kiip.setOnContentListener(this);
    Kiip.setInstance(kiip);

    // The fragment's lifecycle methods are called directly, with no saved state, and it is
    // attached to the AIR activity.
    kfc = new KiipFragmentCompat();
    kfc.onCreate(null);
    kfc.onAttach(getActivity());
    // These fire onShow and onDismiss(DialogInterface) for each poptart the fragment shows.
    kfc.setOnShowListener(this);
    kfc.setOnDismissListener(this);
  }
  
  /**
   * The result arrives later through the callback. Success sends MOMENT_SAVED with
   * {"momentId":"level_up"} for id level_up, then shows the poptart. Failure sends
   * SAVE_MOMENT_FAILED with errorMessage and momentId.
   */
  public void saveMoment(final String momentId) {
    Kiip.getInstance().saveMoment(momentId, new Kiip.Callback() {
      @Override
      public void onFailed(Kiip kiip, Exception exception) {
        JSONStringer json = new JSONStringer();

        try {
          json.object();
          json.key("errorMessage");
          json.value(exception.getLocalizedMessage());
          json.key("momentId");
          json.value(momentId);
          json.endObject();
        } catch (Exception exc) {
          // If building the JSON throws, a hand-built string under the same event code still tells
          // ActionScript the save failed, with errorMessage set to the literal parseError.
          dispatchStatusEventAsync("SAVE_MOMENT_FAILED", "{\"momentId\":\"" + momentId + "\",\"errorMessage\":\"parseError\"}");
          return;
        }

        dispatchStatusEventAsync("SAVE_MOMENT_FAILED", json.toString());
      }
      @Override
      public void onFinished(Kiip kiip, Poptart poptart) {
        Log.d(TAG, "Moment saved poptart=" + poptart);

        JSONStringer json = new JSONStringer();

        try {
          json.object();
          json.key("momentId");
          json.value(momentId);
          json.endObject();
        } catch (Exception exc) {
          dispatchStatusEventAsync("SAVE_MOMENT_FAILED", "{\"momentId\":\"" + momentId + "\",\"errorMessage\":\"parseError\"}");
          return;
        }
        
        // The event is dispatched before the poptart is shown, and a JSON error above returns
        // early so no poptart is shown.
        dispatchStatusEventAsync("MOMENT_SAVED", json.toString());
        KiipExtensionContext.this.onPoptart(poptart);
      }
    });
  }

  /**
   * On failure the level also carries the value, so id score with 42.5 gives
   * {"errorMessage":…,"momentId":"score","value":42.5}. The success level and the fallback string
   * carry only momentId.
   */
  public void saveMomentWithValue(final String momentId, final double value) {
    Kiip.getInstance().saveMoment(momentId, value, new Kiip.Callback() {
      @Override
      public void onFailed(Kiip kiip, Exception exception) {
        JSONStringer json = new JSONStringer();

        try {
          json.object();
          json.key("errorMessage");
          json.value(exception.getLocalizedMessage());
          json.key("momentId");
          json.value(momentId);
          json.key("value");
          // JSONStringer rejects NaN and infinite doubles with a JSONException, which sends the
          // parseError fallback instead.
          json.value(value);
          json.endObject();
        } catch (Exception exc) {
          dispatchStatusEventAsync("SAVE_MOMENT_FAILED", "{\"momentId\":\"" + momentId + "\",\"errorMessage\":\"parseError\"}");
          return;
        }

        dispatchStatusEventAsync("SAVE_MOMENT_FAILED", json.toString());
      }
      @Override
      public void onFinished(Kiip kiip, Poptart poptart) {
        Log.d(TAG, "Moment saved poptart=" + poptart);

        JSONStringer json = new JSONStringer();

        try {
          json.object();
          json.key("momentId");
          json.value(momentId);
          json.endObject();
        } catch (Exception exc) {
          // Here a JSON error reports SAVE_MOMENT_FAILED even though the SDK reported success, and
          // the return skips showing the poptart.
          dispatchStatusEventAsync("SAVE_MOMENT_FAILED", "{\"momentId\":\"" + momentId + "\",\"errorMessage\":\"parseError\"}");
          return;
        }

        dispatchStatusEventAsync("MOMENT_SAVED", json.toString());
        KiipExtensionContext.this.onPoptart(poptart);
      }
    });
  }

  /**
   * Success sends SESSION_STARTED with an empty level and then shows any returned poptart; failure
   * sends SESSION_START_FAILED with errorMessage.
   */
  public void startSession() {
    Log.d(TAG, "StartSession.");
    Kiip.getInstance().startSession(new Kiip.Callback() {
      @Override
      public void onFailed(Kiip kiip, Exception exception) {
        JSONStringer json = new JSONStringer();

        try {
          json.object();
          json.key("errorMessage");
          json.value(exception.getLocalizedMessage());
          json.endObject();
        } catch (Exception exc) {
          dispatchStatusEventAsync("SESSION_START_FAILED", "{\"errorMessage\":\"parseError\"}");
          return;
        }

        dispatchStatusEventAsync("SESSION_START_FAILED", json.toString());
      }
      @Override
      public void onFinished(Kiip kiip, Poptart poptart) {
        dispatchStatusEventAsync("SESSION_STARTED", "");
        KiipExtensionContext.this.onPoptart(poptart);
      }
    });
  }
  
  /**
   * Unlike startSession, success only sends SESSION_ENDED; the poptart passed to onFinished is not
   * shown.
   */
  public void endSession() {
    Log.d(TAG, "End Session.");
    Kiip.getInstance().endSession(new Kiip.Callback() {
      @Override
      public void onFailed(Kiip kiip, Exception exception) {
        JSONStringer json = new JSONStringer();

        try {
          json.object();
          json.key("errorMessage");
          json.value(exception.getLocalizedMessage());
          json.endObject();
        } catch (Exception exc) {
          dispatchStatusEventAsync("SESSION_END_FAILED", "{\"errorMessage\":\"parseError\"}");
          return;
        }

        dispatchStatusEventAsync("SESSION_END_FAILED", json.toString());
      }
      @Override
      public void onFinished(Kiip kiip, Poptart poptart) {
        dispatchStatusEventAsync("SESSION_ENDED", "");
      }
    });
  }

  /**
   * These four setters forward straight to the instance installed by initKiip and dispatch no
   * events.
   */
  public void setBirthday(final Date date) {
    Kiip.getInstance().setBirthday(date);
  }
  
  public void setEmail(final String email) {
    Kiip.getInstance().setEmail(email);
  }
  
  public void setGender(final String gender) {
    Kiip.getInstance().setGender(gender);
  }
  
  public void setTestMode(final boolean testMode) {
    Kiip.getInstance().setTestMode(testMode);
  }

  /**
   * Reward content from the SDK becomes a CONTENT_RECEIVED event, e.g.
   * {"contentId":"coins","quantity":5,"transactionId":…,"signature":…}. If building the JSON
   * fails, the reward is only logged and no event is sent.
   */
  @Override
  public void onContent(Kiip kiip, String id, int quantity, String transactionId, String signature) {
    JSONStringer json = new JSONStringer();

    try {
      json.object();
      json.key("contentId");
      json.value(id);
      json.key("quantity");
      json.value(quantity);
      json.key("transactionId");
      json.value(transactionId);
      json.key("signature");
      json.value(signature);
      json.endObject();
    } catch (Exception exc) {
      Log.e(TAG, "Failed parsing content:" + exc.getLocalizedMessage());
      return;
    }

    dispatchStatusEventAsync("CONTENT_RECEIVED", json.toString());
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    dispatchStatusEventAsync("POPTART_DISMISSED", "");
  }

  /**
   * Only the fragment registers this listener, so the cast expects each shown dialog to be a
   * Poptart. The nested listeners are set again for every poptart shown.
   */
  @Override
  public void onShow(DialogInterface dialog) {
    dispatchStatusEventAsync("POPTART_DISPLAYED", "");

    Poptart poptart = (Poptart) dialog;
    Notification notification = poptart.getNotification();
    Modal modal = poptart.getModal();

    // Each part is checked on its own, since either may be absent from a given poptart.
    if (null != notification) {
      notification.setOnShowListener(this);
      notification.setOnClickListener(this);
      notification.setOnDismissListener(this);
    }
    if (null != modal) {
      modal.setOnShowListener(this);
      modal.setOnDismissListener(this);
      modal.setVideoListener(this);
    }
  }

  /**
   * Each of these forwards one event with an empty level, and fires only for parts wired in
   * onShow.
   */
  @Override
  public void onDismiss(Notification notification) {
    dispatchStatusEventAsync("NOTIFICATION_DISMISSED", "");
  }

  @Override
  public void onClick(Notification notification) {
    dispatchStatusEventAsync("NOTIFICATION_CLICKED", "");
  }

  @Override
  public void onShow(Notification notification) {
    dispatchStatusEventAsync("NOTIFICATION_DISPLAYED", "");
  }

  @Override
  public void onDismiss(Modal modal) {
    dispatchStatusEventAsync("MODAL_DISMISSED", "");
  }

  @Override
  public void onShow(Modal modal) {
    dispatchStatusEventAsync("MODAL_DISPLAYED", "");
  }

  /**
   * Video callbacks come from the modal, through the listener set in onShow.
   */
  @Override
  public void onVideoWillPlay() {
    dispatchStatusEventAsync("VIDEO_WILL_SHOW", "");
  }

  @Override
  public void onVideoStopped() {
    dispatchStatusEventAsync("VIDEO_DISMISSED", "");
  }

  /**
   * Called from the success callbacks; it relies on kfc being created by initKiip.
   */
  private void onPoptart(Poptart poptart) {
    kfc.showPoptart(poptart);
  }

  /**
   * The SDK and the fragment keep no listener on a disposed context, and the fragment is detached.
   */
  @Override
  public void dispose() {
    // A context disposed before initKiip has no fragment and no listener was set, so nothing is
    // cleared.
    if (kfc != null) {
      Kiip.getInstance().setOnContentListener(null);
      kfc.setOnShowListener(null);
      kfc.setOnDismissListener(null);
      kfc.onDetach();
    }
  }

  /**
   * The keys are the names ActionScript calls by; a fresh map and fresh function objects are built
   * on each call.
   */
  @Override
  public Map<String, FREFunction> getFunctions() {
    Log.d(TAG, "getting functions...");
    Map<String, FREFunction> ffis = new HashMap<String, FREFunction>();
    ffis.put("ffiInitKiip", new KiipInitFunction());
    ffis.put("ffiSaveMoment", new KiipSaveMomentFunction());
    ffis.put("ffiSaveMomentWithValue", new KiipSaveMomentWithValueFunction());
    ffis.put("ffiStartSession", new KiipStartSessionFunction());
    ffis.put("ffiEndSession", new KiipEndSessionFunction());
    ffis.put("ffiSetBirthday", new KiipSetBirthdayFunction());
    ffis.put("ffiSetEmail", new KiipSetEmailFunction());
    ffis.put("ffiSetGender", new KiipSetGenderFunction());
    ffis.put("ffiSetTestMode", new KiipSetTestModeFunction());
    ffis.put("ffiIsAndroid", new KiipIsAndroidFunction());
    return ffis;
  }

  /**
   * Expects the app key and secret as the first two string arguments. A missing argument or wrong
   * type throws, is logged, and leaves the SDK uninitialized. Every function here returns null, so
   * ActionScript gets no value.
   */
  private class KiipInitFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
      try {
        String appKey = args[0].getAsString();
        String appSecret = args[1].getAsString();
        initKiip(appKey, appSecret);
      } catch (Exception e) {
        // String.valueOf turns a null exception message into the text null.
        Log.e(TAG, String.valueOf(e.getMessage()));
      }

      return null;
    }
  }

  private class KiipSaveMomentFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
      try {
        String momentId = args[0].getAsString();
        saveMoment(momentId);
      } catch (Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()));
      }

      return null;
    }
  }

  private class KiipSaveMomentWithValueFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
      try {
        String momentId = args[0].getAsString();
        // The value comes in as an ActionScript Number, read as a double.
        double value = args[1].getAsDouble();
        saveMomentWithValue(momentId, value);
      } catch (Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()));
      }

      return null;
    }
  }

  private class KiipStartSessionFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
      try {
        startSession();
      } catch (Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()));
      }
      return null;
    }
  }

  private class KiipEndSessionFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
      try {
        endSession();
      } catch (Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()));
      }
      return null;
    }
  }

  private class KiipSetBirthdayFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
      try {
        // ActionScript passes milliseconds since the epoch as a Number. The cast to long drops any
        // fraction, so 1500.7 becomes a Date at 1500 ms.
        final long milliseconds = (long) args[0].getAsDouble();
        Date date = new Date(milliseconds);
        setBirthday(date);
      } catch (Exception e) {
        Log.e(TAG, "Error setting birthday: " + e.getMessage());
      }

      return null;
    }
  }
  
  private class KiipSetEmailFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
      try {
        setEmail(args[0].getAsString());
      } catch(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()));
      }
      
      return null;
    }
  }
  
  private class KiipSetGenderFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
      try {
        setGender(args[0].getAsString());
      } catch(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()));
      }
      
      return null;
    }
  }
  
  private class KiipSetTestModeFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
      try {
        // Test mode is read as an ActionScript Boolean.
        setTestMode(args[0].getAsBool());
      } catch(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()));
      }
      
      return null;
    }
  }

  /**
   * Returns an FREObject holding true. If creating it throws, null is returned instead.
   */
  private class KiipIsAndroidFunction implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
      FREObject obj = null;

      try {
        obj = FREObject.newObject(true);
      } catch (Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()));
      }

      return obj;
    }
  }
}
