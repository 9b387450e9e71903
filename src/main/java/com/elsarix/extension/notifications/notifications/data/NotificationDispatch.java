package com.elsarix.extension.notifications.notifications.data;

/**
 * An event held back until an extension context exists to dispatch it.
 */
public class NotificationDispatch
{
    public String code;
    public String data;

    public NotificationDispatch( String code, String data )
    {
        this.code = code;
        this.data = data;
    }
}
