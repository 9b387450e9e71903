package com.elsarix.extension.notifications.notifications.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The expanded look of a notification: type "inbox" (lines), "text" (text) or "image" (image, an
 * asset path, or imageBitmap). A null type means no expanded style. The bitmap is not written.
 */
public class NotificationStyleData
{
    public String               type        = null;
    public String               text        = null;
    public ArrayList<String>    lines       = null;
    public String               image       = null;
    public Bitmap               imageBitmap = null;


    /**
     * Only keys present in the JSON overwrite fields, so absent keys keep their defaults.
     */
    public NotificationStyleData fromJSON( JSONObject json ) throws JSONException
    {
        if (json.has("type"))       { this.type = json.getString("type"); }
        if (json.has("text"))       { this.text = json.getString("text"); }
        if (json.has("image"))      { this.image = json.getString("image"); }
        if (json.has("lines"))
        {
            JSONArray array = json.getJSONArray("lines");
            this.lines = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
            {
                this.lines.add( array.getString(i) );
            }
        }
        return this;
    }


    /**
     * Null fields are left out, so they stay null after fromJSON.
     */
    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("type", this.type);
        json.put("text", this.text);
        json.put("image", this.image);
        if (this.lines != null)
        {
            json.put("lines", new JSONArray( this.lines ));
        }
        return json;
    }

}
