package net.blackmod;

/**
 * Settings of the ad-config client, set by the app before it loads THProcess.
 */
public class Config {

    /** The package name the ad config knows this app by. */
    public static String FAKEPKNAME = "";

    /** The distributor whose own config file is fetched; "" for the common one. */
    public static String DISTRIBUTORID = "";

    /** The site whose entry of the "aboutus" section is read. */
    public static String LICENSESITE = "";

    public static String getPackageName() {
        return FAKEPKNAME;
    }
}
