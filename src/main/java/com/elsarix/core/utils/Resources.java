package com.elsarix.core.utils;

/**
 * Looks resources up by name on the R class of a package, so code packaged apart from the app can
 * use the app's resources.
 */
public class Resources
{

    public static boolean hasResource( String packageName, String type, String name )
    {
        return getResourceIdByName( packageName, type, name ) != 0;
    }


    /**
     * The id of packageName.R.type.name, or 0 when there is no such resource.
     */
    public static int getResourceIdByName( String packageName, String type, String name )
    {
        try
        {
            return Class.forName( packageName + ".R$" + type ).getField( name ).getInt( null );
        }
        catch (Exception e)
        {
            return 0;
        }
    }

}
