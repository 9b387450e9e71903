package example;

import adconfig.AdConfigProxy;

import java.io.File;

import net.blackmod.Config;
import net.lanrorel.THProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Android app's part for the ad-config client, under Robolectric: starts the stand-in
 * for its endpoints with the config file -Dconfig, sets the settings (-DadsId, -Dfpk, -Ddistributor,
 * -Dlicensesite), loads THProcess, waits for its fetch, and prints the requests the stand-in saw
 * and getAdId / getAdInteger for each "ads/name" of -Dkeys.
 */
@RunWith(RobolectricTestRunner.class)
public class AdConfigExample {

  @Test
  public void run() throws Exception {
    AdConfigProxy proxy = new AdConfigProxy(new File(System.getProperty("config", "examples/ads.json")));
    proxy.install();
    Config.FAKEPKNAME = System.getProperty("fpk", "");
    Config.DISTRIBUTORID = System.getProperty("distributor", "");
    Config.LICENSESITE = System.getProperty("licensesite", "");

    THProcess.adsId = System.getProperty("adsId", "");
    for (int i = 0; i < 200 && THProcess.loading; i++) {
      Thread.sleep(50);
    }

    System.out.println("requests:");
    for (AdConfigProxy.Request request : proxy.requests) {
      System.out.println("  " + request.method + " ?" + request.query);
    }
    for (String key : System.getProperty("keys", "").split(",")) {
      String[] parts = key.trim().split("/");
      System.out.println(key.trim() + ": getAdId \"" + THProcess.getAdId(parts[0], parts[1])
          + "\", getAdInteger " + THProcess.getAdInteger(parts[0], parts[1]));
    }
  }
}
