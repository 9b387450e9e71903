/*
 * Holds one notification action button's settings and converts them to and from org.json objects.
 * fromJSON overwrites only the fields whose keys are present and returns the same instance.
 * toJSONObject always writes all five keys, so an object it writes and fromJSON reads back
 * restores every field.
 */
package com.elsarix.extension.notifications.notifications.data;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActionData
{
    public String   identifier              = "";
    public String   icon                    = "";
    public String   title                   = "";
    public boolean  willLaunchApplication   = false;
    public boolean  shouldCancelOnAction    = false;


    /**
     * Keys absent from json leave the current value, so a fresh instance keeps its defaults for
     * them. Returning this allows chaining straight after construction.
     */
    public NotificationActionData fromJSON(JSONObject json) throws JSONException
    {
        if (json.has("identifier"))                 { this.identifier = json.getString("identifier"); }
        if (json.has("icon"))                       { this.icon = json.getString("icon"); }
        if (json.has("title"))                      { this.title =  json.getString("title"); }
        if (json.has("willLaunchApplication"))      { this.willLaunchApplication = json.getBoolean("willLaunchApplication"); }
        if (json.has("shouldCancelOnAction"))       { this.shouldCancelOnAction = json.getBoolean("shouldCancelOnAction"); }
        return this;
    }


    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();

        json.put("identifier", this.identifier);
        json.put("icon", this.icon);
        json.put("title", this.title);
        json.put("willLaunchApplication", this.willLaunchApplication);
        json.put("shouldCancelOnAction", this.shouldCancelOnAction);

        return json;
    }

}
