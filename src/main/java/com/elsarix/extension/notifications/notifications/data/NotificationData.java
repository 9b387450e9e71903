/*
 * Describes one notification, from text, sound and grouping to timing, style and action buttons,
 * and converts it to and from org.json objects. fromJSON lays the keys present in the input over
 * the field defaults and builds the nested NotificationStyleData and NotificationActionData
 * objects through their own fromJSON. toJSONObject writes the same keys back, writing the nested
 * objects through their toJSONObject. The timing helpers compare timestamp with the clock and
 * repeatInterval with NotificationRepeatInterval.REPEAT_NONE. Neither Bitmap field is read from or
 * written to JSON.
 */
package com.elsarix.extension.notifications.notifications.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData
{

    /**
     * Shared defaults for sound, vibrate and lights. They are public and not final, so a change
     * made at runtime affects only instances created afterwards.
     */
    public static String    DEFAULT_SOUND       = "default";
    public static String    DEFAULT_VIBRATE     = "true";
    public static String    DEFAULT_LIGHTS      = "true";



    /**
     * Has no initializer, so id is 0 until it is set directly or read from json.
     */
    public  int     id;
    public  int     repeatInterval  = NotificationRepeatInterval.REPEAT_NONE;

    public  String  icon            = "ic_stat_elsarix_default";
    public  String  alert           = "";
    public  String  title           = "";
    public  String  body            = "";
    public  String  colour          = "#FF000000";
    public  String  largeIconName   = "";

    public  String  sound           = DEFAULT_SOUND;
    public  String  vibrate         = DEFAULT_VIBRATE;
    public  String  lights          = DEFAULT_LIGHTS;

    public  Boolean ongoing         = false;
    public  int     priority        = 0;

    public  int     badge           = -1;
    public  String  groupKey        = "";
    public  String  groupIcon       = "ic_stat_elsarix_default";
    public  String  groupTitle      = "";
    public  String  groupSummary    = "";

    public  Bitmap  largeIconBitmap = null;

    public  String  channelId       = "";

    public  String  backgroundImage = "";
    public  String  backgroundImageTextColour = null;
    public  Bitmap  backgroundImageBitmap = null;

    public  String  payload         = null;


    /**
     * Set to the construction time, so isFuture is false on a fresh instance until a later value
     * is assigned or read from json.
     */
    public  long    timestamp       = System.currentTimeMillis();


    public NotificationStyleData                style = new NotificationStyleData();

    /**
     * Starts empty; fromJSON and addAction only append to it.
     */
    public ArrayList<NotificationActionData>    actions = new ArrayList<>();


    /**
     * Appends an action that carries only a title; its identifier and icon stay empty strings and
     * both of its flags stay false.
     */
    public void addAction(final String title)
    {
        NotificationActionData action = new NotificationActionData();
        action.title = title;
        actions.add( action );
    }


    public NotificationData fromJSON(JSONObject json) throws JSONException
    {

        if (json.has("id"))             { this.id = json.getInt("id"); }

        // timestamp is read as a long in milliseconds, the same unit System.currentTimeMillis
        // gives isFuture.
        if (json.has("timestamp"))      { this.timestamp = json.getLong("timestamp"); }
        if (json.has("repeatInterval")) { this.repeatInterval = json.getInt("repeatInterval"); }

        if (json.has("icon"))           { this.icon = json.getString("icon"); }
        if (json.has("alert"))          { this.alert = json.getString("alert"); }
        if (json.has("title"))          { this.title = json.getString("title"); }
        if (json.has("body"))           { this.body = json.getString("body"); }
        if (json.has("colour"))         { this.colour = json.getString("colour"); }
        if (json.has("largeIconName"))  { this.largeIconName = json.getString("largeIconName"); }

        if (json.has("sound"))          { this.sound = json.getString("sound"); }
        if (json.has("vibrate"))        { this.vibrate = json.getString("vibrate"); }
        if (json.has("lights"))         { this.lights = json.getString("lights"); }

        if (json.has("ongoing"))        { this.ongoing = json.getBoolean("ongoing"); }
        if (json.has("priority"))       { this.priority = json.getInt("priority"); }

        if (json.has("badge"))          { this.badge = json.getInt("badge"); }
        if (json.has("channelId"))      { this.channelId = json.getString("channelId"); }

        if (json.has("backgroundImage"))
        {
            this.backgroundImage = json.getString("backgroundImage");
        }
        if (json.has("backgroundImageTextColour"))
        {
            this.backgroundImageTextColour = json.getString("backgroundImageTextColour");
        }

        if (json.has("groupKey"))       { this.groupKey = json.getString("groupKey"); }
        if (json.has("groupIcon"))      { this.groupIcon = json.getString("groupIcon"); }
        if (json.has("groupTitle"))     { this.groupTitle = json.getString("groupTitle"); }
        if (json.has("groupSummary"))   { this.groupSummary = json.getString("groupSummary"); }

        // A present style key replaces the whole style object rather than merging into the
        // existing one.
        if (json.has("style"))          { this.style = new NotificationStyleData().fromJSON( json.getJSONObject("style") ); }

        if (json.has("payload"))        { this.payload = json.getString("payload"); }

        // Parsed actions are appended after any already in the list, so calling fromJSON twice
        // with the same input leaves each action in the list twice.
        if (json.has("actions"))
        {
            JSONArray array = json.getJSONArray("actions");
            for (int i = 0; i < array.length(); i++)
            {
                this.actions.add(
                        new NotificationActionData().fromJSON(
                                array.getJSONObject(i) ) );
            }
        }

        return this;
    }

    /**
     * Returns the decimal text of id; for example, id 42 gives "42".
     */
    public String idString()
    {
        String id = null;
        try
        {
            id = Integer.toString(this.id);
        }
        catch (Exception e) {}
        return id;
    }


    public boolean isFuture()
    {
        return (timestamp > System.currentTimeMillis());
    }


    /**
     * True for any repeatInterval other than 0, including values outside the constants
     * NotificationRepeatInterval defines.
     */
    public boolean isRepeating()
    {
        return (repeatInterval != NotificationRepeatInterval.REPEAT_NONE);
    }


    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json  = new JSONObject();
        json.put("id", this.id);

        json.put("timestamp", this.timestamp);
        json.put("repeatInterval", this.repeatInterval);
        json.put("icon", this.icon);
        json.put("alert", this.alert);
        json.put("title", this.title);
        json.put("body", this.body);
        json.put("colour", this.colour);
        json.put("largeIconName", this.largeIconName);

        json.put("sound", this.sound);
        json.put("vibrate", this.vibrate);
        json.put("lights", this.lights);

        json.put("ongoing", this.ongoing);
        json.put("priority", this.priority);

        json.put("badge", this.badge);
        json.put("backgroundImage", this.backgroundImage);
        // org.json removes the key when put is given null, so a null backgroundImageTextColour or
        // payload is left out of the output and stays null when fromJSON reads it back.
        json.put("backgroundImageTextColour", this.backgroundImageTextColour);
        json.put("channelId", this.channelId);

        json.put("groupKey", this.groupKey);
        json.put("groupIcon", this.groupIcon);
        json.put("groupTitle", this.groupTitle);
        json.put("groupSummary", this.groupSummary);

        json.put("style", this.style.toJSONObject());

        json.put("payload", this.payload);

        // Actions are written in list order, so fromJSON rebuilds them in the same order.
        JSONArray array = new JSONArray();
        for (int i = 0; i < this.actions.size(); i++)
        {
            array.put( actions.get( i ).toJSONObject() );
        }
        json.put("actions", array);

        return json;
    }

}
