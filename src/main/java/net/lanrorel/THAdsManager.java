package net.lanrorel;

public class THAdsManager {

    /** Logs the ad-config client's steps and errors. */
    public static boolean debug = false;
}
