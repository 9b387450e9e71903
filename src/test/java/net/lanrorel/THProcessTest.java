/*
 * Tests the ad-config client against a local proxy that serves a temporary JSON file for its
 * endpoints and records every request. The first setup writes CONFIG to the file, installs the
 * proxy and sets THProcess's package, site and ads id. After that, each test waits for
 * THProcess.loading to clear. The tests cover the GET and POST made while loading, the lookup
 * order in getAdId, number parsing in getAdInteger, and the httpGet and httpPost helpers with
 * headers, cookies and form fields.
 */
package net.lanrorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adconfig.AdConfigProxy;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import net.blackmod.Config;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad-config client against the stand-in for its endpoints. */
@RunWith(RobolectricTestRunner.class)
public class THProcessTest {

  /**
   * Under ads there is a package-specific entry for com.example.game, common admob and unity
   * entries, and action, aboutus and news branches keyed by ads id, site or nothing.
   */
  private static final String CONFIG = "{ads:{"
      + "'com.example.game':{admob:{banner:{id:'pkg-banner'}, priority:'7'}},"
      + "admob:{banner:{id:'common-banner'}, priority:'2'},"
      + "unity:{reward:{id:'common-reward'}, gameid:'g-1', enable:'yes'},"
      + "action:{'ads-1':{link:'store'}},"
      + "aboutus:{'site-a':{email:'team'}},"
      + "news:{text:'hello'}}}";

  /**
   * Static, so the null check on proxy in loadOnce runs the setup only while these are still
   * unset.
   */
  private static File config;
  private static AdConfigProxy proxy;

  /** The app's part: settings and the stand-in in place, then the class loaded and its fetch awaited. */
  @Before
  public void loadOnce() throws Exception {
    if (proxy == null) {
      config = File.createTempFile("ads", ".json");
      Files.write(config.toPath(), new JSONObject(CONFIG).toString().getBytes("UTF-8"));
      proxy = new AdConfigProxy(config);
      proxy.install();
      Config.FAKEPKNAME = "com.example.game";
      Config.LICENSESITE = "site-a";
      THProcess.adsId = "ads-1";
    }
    // Polls up to 200 times at 50 ms, about 10 seconds, for the background fetch; if loading is
    // still set afterwards, the first test's assertFalse fails.
    for (int i = 0; i < 200 && THProcess.loading; i++) {
      Thread.sleep(50);
    }
  }

  @Test
  public void loadingFetchesPostsAndTakesTheAnswer() throws Exception {
    assertFalse(THProcess.loading);
    AdConfigProxy.Request get = proxy.requests.get(0);
    AdConfigProxy.Request post = proxy.requests.get(1);
    assertEquals("GET", get.method);
    assertEquals("id=ads-1", get.query);
    assertEquals("POST", post.method);
    // The POST sends the version, ads id and package, with an empty moder value.
    assertEquals("v=v6&id=ads-1&fpk=com.example.game&moder=", post.query);
    assertEquals(new JSONObject(CONFIG).toString(), THProcess.adsConfig.toString());
  }

  @Test
  public void distributorGetsItsOwnFile() throws Exception {
    // Setting a distributor id and clearing adsConfig makes getAdId fetch again, this time from a
    // file whose path ends in _77.json. The finally block restores the empty id so later tests
    // request the default file.
    Config.DISTRIBUTORID = "77";
    THProcess.adsConfig = null;
    try {
      assertEquals("pkg-banner", THProcess.getAdId("admob", "banner"));
    } finally {
      Config.DISTRIBUTORID = "";
    }
    AdConfigProxy.Request get = proxy.requests.get(proxy.requests.size() - 1);
    assertTrue(get.path, get.path.endsWith("_77.json"));
    assertEquals("id=ads-1", get.query);
  }

  @Test
  public void adIdLooksUpEachBranch() {
    // The package entry wins over the common one: pkg-banner rather than common-banner, and
    // priority 7 rather than 2.
    assertEquals("pkg-banner", THProcess.getAdId("admob", "banner"));
    assertEquals("7", THProcess.getAdId("admob", "priority"));
    assertEquals("store", THProcess.getAdId("action", "link"));
    assertEquals("team", THProcess.getAdId("aboutus", "email"));
    assertEquals("hello", THProcess.getAdId("news", "text"));

    // With a package that has no entry, unity lookups fall back to the common unity branch.
    Config.FAKEPKNAME = "com.example.other";
    try {
      assertEquals("common-reward", THProcess.getAdId("unity", "reward"));
      assertEquals("g-1", THProcess.getAdId("unity", "gameid"));
    } finally {
      Config.FAKEPKNAME = "com.example.game";
    }
  }

  @Test
  public void missingKeyGivesEmpty() {
    // A key missing from an existing branch, or a branch missing entirely, gives "" rather than
    // null.
    assertEquals("", THProcess.getAdId("unity", "banner"));
    assertEquals("", THProcess.getAdId("news", "title"));
    assertEquals("", THProcess.getAdId("missing", "text"));
  }

  @Test
  public void adIntegerIsZeroForANonNumber() {
    // The string "7" parses to 7, while "yes" from the common unity entry gives 0.
    assertEquals(Integer.valueOf(7), THProcess.getAdInteger("admob", "priority"));
    Config.FAKEPKNAME = "";
    try {
      assertEquals(Integer.valueOf(0), THProcess.getAdInteger("unity", "enable"));
    } finally {
      Config.FAKEPKNAME = "com.example.game";
    }
  }

  @Test
  public void httpCallsSendHeadersCookiesAndFields() throws Exception {
    // Saves nothing and sends session=s1 with every request, so the cookie header can be checked.
    CookieJar jar = new CookieJar() {
      @Override
      public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
      }

      @Override
      public List<Cookie> loadForRequest(HttpUrl url) {
        return Collections.singletonList(Cookie.parse(url, "session=s1"));
      }
    };
    // Both JSON objects become request headers; the proxy records header names in lower case, as
    // the lookups below show.
    String body = THProcess.httpGet("https://config.test/file?x=1", jar,
        new JSONObject("{'X-One':'1'}"), new JSONObject("{'X-Two':'2'}"), false);
    assertEquals(new JSONObject(CONFIG).toString(), body);
    AdConfigProxy.Request get = proxy.requests.get(proxy.requests.size() - 1);
    assertEquals("x=1", get.query);
    assertEquals("1", get.headers.get("x-one"));
    assertEquals("2", get.headers.get("x-two"));
    assertEquals("session=s1", get.headers.get("cookie"));

    // The POST result is the ads field value with its surrounding spaces and newline removed.
    assertEquals("padded", THProcess.httpPost("http://config.test/log", null, null, null,
        new JSONObject("{ads:'  padded \\n'}"), false));
  }

  @Test
  public void nonSuccessAnswersGiveEmpty() throws Exception {
    // A POST without an ads field gives "".
    assertEquals("", THProcess.httpPost("http://config.test/log", null, null, null, new JSONObject("{other:'1'}"), false));
    // Moving the config file away makes the GET fail, which yields "". The file is moved back in
    // finally so later tests still find it.
    File moved = new File(config.getPath() + ".away");
    assertTrue(config.renameTo(moved));
    try {
      assertEquals("", THProcess.httpGet("https://config.test/file", null, null, null, false));
    } finally {
      assertTrue(moved.renameTo(config));
    }
  }
}
