/*
 * Checks that notification data survives a write-then-read cycle through JSON and that each repeat
 * interval constant maps to a fixed number of milliseconds. The first test parses a fully
 * populated object, writes it out, reads it back and compares both written forms before
 * spot-checking nested style and action fields. The second test checks interval lengths, including
 * the fallback for an unknown code.
 */
package com.elsarix.extension.notifications.notifications.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class NotificationDataTest
{
    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception
    {
        // The input uses lenient JSON (unquoted keys, single quotes), which org.json accepts, and
        // fills every field, including a nested style object and an actions array, so the readers
        // for all nested parts are exercised.
        NotificationData data = new NotificationData().fromJSON( new JSONObject(
                "{id:7, timestamp:5, repeatInterval:9, title:'T', body:'B', colour:'#FF112233', ongoing:true,"
                + " badge:3, groupKey:'g', channelId:'c', backgroundImage:'bg.png', payload:'p',"
                + " style:{type:'inbox', text:'s', lines:['a','b'], image:'i.png'},"
                + " actions:[{identifier:'ok', icon:'ic', title:'OK', willLaunchApplication:true, shouldCancelOnAction:true}]}" ) );

        JSONObject written = data.toJSONObject();
        NotificationData read = new NotificationData().fromJSON( written );

        // Comparing the first and second written forms shows that reading what was written loses
        // nothing, even where the writer normalises values.
        assertEquals( written.toString(), read.toJSONObject().toString() );
        assertEquals( 7, read.id );
        assertEquals( "b", read.style.lines.get( 1 ) );
        assertEquals( "i.png", read.style.image );
        assertTrue( read.actions.get( 0 ).willLaunchApplication );
        assertEquals( "ok", read.actions.get( 0 ).identifier );
        // The input has no backgroundImageTextColour, and it is still null after two passes rather
        // than given a default.
        assertNull( read.backgroundImageTextColour );
        // Round-tripping an empty object leaves style non-null with a null type, since reading
        // type would otherwise throw.
        assertNull( new NotificationData().fromJSON( new NotificationData().toJSONObject() ).style.type );
    }

    @Test
    public void intervalsAreFixedLengths()
    {
        // One day in milliseconds: 24 × 60 × 60 × 1000.
        long day = 86400000L;
        assertEquals( 1000, NotificationRepeatInterval.intervalTimeMillis( NotificationRepeatInterval.REPEAT_SECOND ) );
        // A weekday interval counts as one plain day.
        assertEquals( day, NotificationRepeatInterval.intervalTimeMillis( NotificationRepeatInterval.REPEAT_WEEKDAY ) );
        // Months and years are fixed multiples of a day, not calendar lengths: a month is 30 × 86
        // 400 000 = 2 592 000 000 ms, and a year is always 365 days.
        assertEquals( 30 * day, NotificationRepeatInterval.intervalTimeMillis( NotificationRepeatInterval.REPEAT_MONTH ) );
        assertEquals( 14 * day, NotificationRepeatInterval.intervalTimeMillis( NotificationRepeatInterval.REPEAT_FORTNIGHT ) );
        assertEquals( 365 * day, NotificationRepeatInterval.intervalTimeMillis( NotificationRepeatInterval.REPEAT_YEAR ) );
        // An unknown code such as 42 yields 0 rather than an exception.
        assertEquals( 0, NotificationRepeatInterval.intervalTimeMillis( 42 ) );
    }
}
