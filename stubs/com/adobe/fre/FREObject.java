// Stand-in for the Adobe AIR runtime's Java API (FlashRuntimeExtensions): an ActionScript value
// that crosses into Java, here a plain String, Number or Boolean.
package com.adobe.fre;

public class FREObject
{
    private final Object value;

    private FREObject( Object value )
    {
        this.value = value;
    }

    public static FREObject newObject( boolean value )
    {
        return new FREObject( value );
    }

    public static FREObject newObject( double value )
    {
        return new FREObject( value );
    }

    public static FREObject newObject( String value )
    {
        return new FREObject( value );
    }

    /** Throws ClassCastException when the value is not a String, as the runtime refuses the type. */
    public String getAsString()
    {
        return (String) value;
    }

    public double getAsDouble()
    {
        return ((Number) value).doubleValue();
    }

    public boolean getAsBool()
    {
        return (Boolean) value;
    }
}
