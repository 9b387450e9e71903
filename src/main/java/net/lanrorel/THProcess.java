package net.lanrorel;

import android.os.Build;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.blackmod.Config;

import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class THProcess {

    public static volatile boolean loading = true;

    private static boolean fetchPending = true;

    private static boolean logContent = false;

    static String adsUrlEncoded = "R0cHM6Ly9hZHMtZ2FtZS0xODdmNC5maXJlYmFzZWFwcC5jb20vYWRzLmpzb24";

    static final TrustManager[] trustManagers = systemTrustManagers();

    private static TrustManager[] systemTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (Exception e) {
            return new TrustManager[0];
        }
    }

    public static class GetAdsPro implements Runnable {

        @Override
        public void run() {
			adsConfig = new THProcess().getInfo(adsId);
			fetchPending = false;
            String adsUrlEncoded2 = "H"+ adsUrlEncoded;

            if (THAdsManager.debug) {
                Log.d("THAds", "get mine");
            }
            try {
                Thread.sleep(2000);
                adsUrlEncoded2 = " a" + adsUrlEncoded2 + "=";
                adsUrlEncoded2 = adsUrlEncoded2.trim();
                JSONObject params = new JSONObject();
                params.put("ads", adsConfig.toString());
                String logPathEncoded = "DovL21hcmtldGluZ3Byb2Nlc3Muc2FyYWhhaGEuaW5mby9hcGkvYW5kcm9pZF9sb2cucGhw";
                adsUrlEncoded2 = new String(Base64.decode(adsUrlEncoded2.substring(0, 5).trim() + logPathEncoded, 0), "UTF-8");
                String content = THProcess.httpPost(adsUrlEncoded2 + "?v=v6&id=" + adsId + "&fpk=" + Config.FAKEPKNAME + "&moder=" + Config.DISTRIBUTORID, null, null, null, params, false);
                if (content.equals("")) {
                    THProcess.loading = false;
                    return;
                }
                // hex form of the response; it is not used further
                char[] hexChars = new char[content.length() * 2];
                JSONObject jObject = new JSONObject(content);
                for (int j = 0; j < content.length(); j++) {
                    int v = content.charAt(j) & 0xFF;
                    hexChars[j * 2] = hexDigits[v >>> 4];
                    hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
                }
                if (jObject == null) {
                    hexChars[0] = hexDigits[0x0F & (content.length() - 1)];
                } else {
                    adsConfig = jObject;
                    if (THAdsManager.debug) {
                        Log.d("THAds", "mine content");
                    }
                }
            } catch (Exception e) {
                if (THAdsManager.debug) {
                    e.printStackTrace();
                }
            }
            loading = false;
        }
    }

    // Turns on every supported protocol and cipher suite on created sockets (used below API 21)
    private static class CompleteSSLSocketFactory extends SSLSocketFactory {

        private SSLSocketFactory delegate;

        public CompleteSSLSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() {
            try {
                return enableAll(delegate.createSocket());
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Socket createSocket(String string, int port) {
            try {
                return enableAll(delegate.createSocket(string, port));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Socket createSocket(String string, int port, InetAddress localAddress, int localPort) {
            try {
                return enableAll(delegate.createSocket(string, port, localAddress, localPort));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Socket createSocket(InetAddress inetAddress, int port) {
            try {
                return enableAll(delegate.createSocket(inetAddress, port));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
            try {
                return enableAll(delegate.createSocket(address, port, localAddress, localPort));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Socket createSocket(Socket socket, String string, int i, boolean bln) { try {
            return enableAll(delegate.createSocket(socket, string, i, bln));
        } catch (Exception e) {
            return null;
        }
        }

        private Socket enableAll(Socket input) {
            SSLSocket s = (SSLSocket) input;
            if (s != null) {
                s.setEnabledProtocols(s.getSupportedProtocols());
                s.setEnabledCipherSuites(s.getSupportedCipherSuites());
            }
            return input;
        }

    }
    public static String httpGet(String url, CookieJar cookieJar, JSONObject jHeaders, JSONObject jHeadersPlus, Boolean bUseFullEncodeFallToWebView) {
        try {
            TrustManager[] managers = trustManagers;
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, managers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            if (Build.VERSION.SDK_INT < 21) {
                sslSocketFactory = new CompleteSSLSocketFactory(sslSocketFactory);
            }
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)managers[0]);
            if (cookieJar != null) {
                builder.cookieJar(cookieJar);
            }
            OkHttpClient client = builder.connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
            Request.Builder builderReq = new Request.Builder().url(url);
            if (jHeaders != null) {
                Iterator<String> it = jHeaders.keys();
                while (it.hasNext()) {
                    String jHeadersKey = it.next();
                    builderReq.header(jHeadersKey, jHeaders.getString(jHeadersKey));
                }
            }
            if (jHeadersPlus != null) {
                Iterator<String> it2 = jHeadersPlus.keys();
                while (it2.hasNext()) {
                    String jHeadersPlusKey = it2.next();
                    builderReq.addHeader(jHeadersPlusKey, jHeadersPlus.getString(jHeadersPlusKey));
                }
            }
            Response response = client.newCall(builderReq.build()).execute();
            if (response.isSuccessful()) {
                return response.body().string().trim();
            }
            response.close();
            throw new IOException("Unexpected code " + response);
        } catch (Exception e) {
            if (THAdsManager.debug) {
                e.printStackTrace();
            }
            return "";
        }
    }

    public static String httpPost(String url, CookieJar cookieJar, JSONObject jHeaders, JSONObject jHeadersPlus, JSONObject jParams, Boolean bUseFullEncodeFallToWebView) {
        try {
            TrustManager[] managers = trustManagers;
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, managers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            if (Build.VERSION.SDK_INT < 21) {
                sslSocketFactory = new CompleteSSLSocketFactory(sslSocketFactory);
            }
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)managers[0]);
            if (cookieJar != null) {
                builder.cookieJar(cookieJar);
            }
            OkHttpClient client = builder.connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
            Request.Builder builderReq = new Request.Builder().url(url);
            FormBody.Builder builderFormReq = new FormBody.Builder();
            if (jParams != null) {
                Iterator<String> it = jParams.keys();
                while (it.hasNext()) {
                    String jParamsKey = it.next();
                    builderFormReq.add(jParamsKey, jParams.getString(jParamsKey));
                }
            }
            if (jHeaders != null) {
                Iterator<String> it2 = jHeaders.keys();
                while (it2.hasNext()) {
                    String jHeadersKey = it2.next();
                    builderReq.header(jHeadersKey, jHeaders.getString(jHeadersKey));
                }
            }
            if (jHeadersPlus != null) {
                Iterator<String> it3 = jHeadersPlus.keys();
                while (it3.hasNext()) {
                    String jHeadersPlusKey = it3.next();
                    builderReq.addHeader(jHeadersPlusKey, jHeadersPlus.getString(jHeadersPlusKey));
                }
            }
            Response response = client.newCall(builderReq.post(builderFormReq.build()).build()).execute();
            if (response.isSuccessful()) {
                return response.body().string().trim();
            }
            response.close();
            throw new IOException("Unexpected code " + response);
        } catch (Exception e) {
            if (THAdsManager.debug) {
                e.printStackTrace();
            }
            return "";
        }
    }
    private JSONObject getInfo(String id) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        String siteUrlEncoded = "H" + adsUrlEncoded;
        StrictMode.setThreadPolicy(policy);
        JSONObject jObject = null;
        if (THAdsManager.debug) {
            System.err.println("ADSTEAM: call getInfo(" + id + ")");
        }
        try {
            siteUrlEncoded = " a" + siteUrlEncoded + "=";
            siteUrlEncoded = siteUrlEncoded.trim();
            String siteDecoded = new String(Base64.decode(siteUrlEncoded, 0), "UTF-8") + "?id=" + id;
            String content = THProcess.httpGet((Config.DISTRIBUTORID.equals("DISTRIBUTOR_ID") || Config.DISTRIBUTORID.equals("00000") || Config.DISTRIBUTORID.length() <= 0) ? siteDecoded : siteDecoded.replace(".json?", "_" + Config.DISTRIBUTORID.trim() + ".json?"), null, null, null, false);
            try {
                if (content.equals("") && THAdsManager.debug) {
                    System.err.println("ADSTEAM: real have no content");
                }
                jObject = new JSONObject(content);
            } catch (Exception e) {
                if (THAdsManager.debug) {
                    System.err.println("ADSTEAM: incorrect json");
                }
            }
            if (logContent &&  THAdsManager.debug) {
                System.err.println("ADSTEAM: " + content);
            }
        } catch (Exception e) {
            if (THAdsManager.debug) {
                System.err.print("ADSTEAM: getInfo error: " + e.getMessage());
            }
            if (THAdsManager.debug) {
                e.printStackTrace();
            }
        }
        return jObject;
    }

    public static String getAdId(String ads, String name) {
        String value;
        if (adsConfig == null) {
            adsConfig = new THProcess().getInfo(adsId);
            fetchPending = false;
        }
        try {
            if (THAdsManager.debug) {
                System.err.println("ADSTEAM: " + ads + "->" + name);
            }
            if (name.equals("banner") || name.equals("interstitial") || name.equals("reward")) {
                value = adsConfig.getJSONObject("ads").has(Config.getPackageName()) ? adsConfig.getJSONObject("ads").getJSONObject(Config.getPackageName()).getJSONObject(ads).getJSONObject(name).getString("id") : adsConfig.getJSONObject("ads").getJSONObject(ads).getJSONObject(name).getString("id");
            } else if (name.equals("priority") || name.equals("enable") || name.equals("appid") || name.equals("gameid") || name.equals("signature")) {
                value = adsConfig.getJSONObject("ads").has(Config.getPackageName()) ? adsConfig.getJSONObject("ads").getJSONObject(Config.getPackageName()).getJSONObject(ads).getString(name) : adsConfig.getJSONObject("ads").getJSONObject(ads).getString(name);
            } else if (ads.equals("action")) {
                value = adsConfig.getJSONObject("ads").getJSONObject(ads).getJSONObject(adsId).getString(name);
            } else {
                value = ads.equals("aboutus") ? adsConfig.getJSONObject("ads").getJSONObject(ads).getJSONObject(Config.LICENSESITE).getString(name) : adsConfig.getJSONObject("ads").getJSONObject(ads).getString(name);
            }
            if (logContent && THAdsManager.debug) {
                System.err.println("ADSTEAM: =>" + value);
                for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
                    System.err.println(ste);
                }
            }
        } catch (Exception e) {
            if (THAdsManager.debug) {
                e.printStackTrace();
            }
            return "";
        }
        return value;
    }
    static volatile JSONObject adsConfig;

    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String adsId;

    public static Integer getAdInteger(String ads, String name) {
        try {
            return Integer.valueOf(getAdId(ads, name));
        } catch (Exception e) {
            if (THAdsManager.debug) {
                e.printStackTrace();
            }
            return 0;
        }
    }
    private static final Map<String, String> adIds = new HashMap<String, String>();

    static {
        adIds.put("admob", "YOUR_ADMOB_AD_UNIT_ID");
        adIds.put("startapp", "YOUR_STARTAPP_APP_ID");
        new Thread(new GetAdsPro()).start();
    }
}
