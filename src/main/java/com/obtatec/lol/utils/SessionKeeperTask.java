/*
 * Keeps the login session alive by repeating the auth request in a loop until the task is
 * cancelled, sleeping intervalSeconds between rounds. getInstance reuses the existing task unless
 * it has been cancelled, and fills ApiRequestTask's baseUrl, domain and encKey from resources when
 * they are null. The constructor fixes http or https once. Each round encrypts device info into
 * the auth URL, sends the shared session cookie, stores an accepted Set-Cookie as the new session
 * ID, and drains the response.
 */
package com.obtatec.lol.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtatec_itraining_juguang.lol.R;

import io.paperdb.Paper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionKeeperTask extends WeakTargetTask<Void, Boolean, Void, Context> {

    private static SessionKeeperTask instance;
    /**
     * volatile so a change made on another thread is picked up at the next sleep. The sleep lasts
     * intervalSeconds × 1000 ms, so the default 50 gives 50000 ms.
     */
    volatile int intervalSeconds = 50;
    private boolean useHttps = false;

    String encrypt(String str) {
        return CipherUtil.encrypt(str, ApiRequestTask.encKey);
    }

    private String url;

    /**
     * Returns the same instance while it is not cancelled, including one that has already been
     * started. A cancelled instance is replaced with a fresh task.
     */
    public static SessionKeeperTask getInstance(Context context) {

        if (instance == null) {
            instance = new SessionKeeperTask(context);
        } else if (instance.isCancelled()) {
            instance = new SessionKeeperTask(context);
        }

        //尚未設定時自資源讀取 baseUrl、domain 與金鑰
        if (ApiRequestTask.baseUrl == null) {
            ApiRequestTask.baseUrl = context.getResources().getString(R.string.base_url);
        }
        if (ApiRequestTask.domain == null) {
            ApiRequestTask.domain = context.getResources().getString(R.string.domain);
        }
        if (ApiRequestTask.encKey == null) {
            ApiRequestTask.encKey = context.getResources().getString(R.string.key);
        }

        return instance;
    }

    private SessionKeeperTask(Context context) {
        super(context);
        Paper.init(context);
        //依伺服器設定與使用者偏好決定是否使用 https
        Map webFunctionMap = Paper.book("default").read("webFunctionMap", null);
        SharedPreferences configPreferences = context.getSharedPreferences("image_cache", Context.MODE_PRIVATE);
        boolean isSslOn = configPreferences.getBoolean("use_https", false);

        if (webFunctionMap != null) {
            if (((String) webFunctionMap.get("usessl")).equals("1") && isSslOn) {
                useHttps = true;
            }
        }

    }

    @Override
    protected Void runInBackground(Context context, Void... voids) {

        // Cancellation is checked once per round. If the sleep is interrupted, the exception is
        // only printed and the loop re-checks isCancelled before sending again.
        while (!this.isCancelled()) {
            System.out.println("保持登入執行中");
            // Rebuilt each round, so a changed baseUrl or encKey takes effect on the next request.
            url = ApiRequestTask.baseUrl + "auth.php?enc=";
            url += encrypt(buildAuthJson());
            // The returned body is discarded; only the cookie it stores in ApiRequestTask matters
            // here.
            requestSession(url);

            try {
                Thread.sleep(intervalSeconds * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    String buildAuthJson() {
        JSONObject json = new JSONObject();
        JSONObject os = new JSONObject();

        try {
            os.put("OS", DeviceInfo.osName);
            os.put("VER", DeviceInfo.osVersion);
            os.put("MFGR", DeviceInfo.manufacturer);
            os.put("MOD", DeviceInfo.model);
            os.put("APP", DeviceInfo.appVersion);
            json.put("os", os);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        System.out.println("保持登入被取消了");
    }

    @Override
    protected void onProgressUpdate(Boolean... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * 向伺服器索求session，以保持登入狀態，
     * 並儲存 session ID。
     */
    String requestSession(String url) {

        // Trust manager that does not validate certificate chains (never installed)
        new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        StringBuffer xml = new StringBuffer();
        InputStream is = null;
        HttpURLConnection connection = null;
        try {
            String setCookie;
            //使用https對伺服器進行認證
            if (useHttps) {
                url = url.replaceFirst("http:", "https:");
                URL uri = new URL(url);
                HttpsURLConnection aHttpsURLConnection = (HttpsURLConnection) uri.openConnection();
                connection = aHttpsURLConnection;


                if (!ApiRequestTask.sessionCookie.equals("")) {

                    aHttpsURLConnection.setRequestProperty("cookie", ApiRequestTask.sessionCookie);
                }
                aHttpsURLConnection.setRequestProperty("Connection", "close");

                // 2-second timeouts keep a failed round short compared with the 50-second
                // interval.
                aHttpsURLConnection.setConnectTimeout(2000);
                aHttpsURLConnection.setReadTimeout(2000);
                aHttpsURLConnection.connect();

                //得到網頁
                is = aHttpsURLConnection.getInputStream();

                setCookie = aHttpsURLConnection.getHeaderField("Set-Cookie");
            }
            //使用http對伺服器進行認證
            else {
                url = url.replaceFirst("https:", "http:");
                URL uri = new URL(url);
                HttpURLConnection aHttpURLConnection = (HttpURLConnection) uri.openConnection();
                connection = aHttpURLConnection;

                if (!ApiRequestTask.sessionCookie.equals("")) {


                    aHttpURLConnection.setRequestProperty("cookie", ApiRequestTask.sessionCookie);
                }
                aHttpURLConnection.setRequestProperty("Connection", "close");
                aHttpURLConnection.setConnectTimeout(2000);
                aHttpURLConnection.setReadTimeout(2000);
                aHttpURLConnection.connect();

                //得到網頁
                is = aHttpURLConnection.getInputStream();

                setCookie = aHttpURLConnection.getHeaderField("Set-Cookie");
            }

            // A Set-Cookie that passes isValidCookie replaces the shared header, and its part
            // before the first ';' is saved as the session ID.
            if (setCookie != null) {
                if (ApiRequestTask.isValidCookie(setCookie)) {
                    ApiRequestTask.setCookieHeader = setCookie;

                    String cookieKey = setCookie.substring(0, setCookie.indexOf(";"));
                    ApiRequestTask.saveSessionId(cookieKey);

                } else {
                    System.out.println("不儲存 sessionID, 這是不正常的cookie");
                }
            }
            // Reads the body only to drain the stream, one char at a time.
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            int c;
            while ((c = in.read()) != -1) {
                xml.append((char) c);
            }
            in.close();
        } catch (Exception ex) {
            System.out.println("GetServerData發生 Exception 錯誤 : " + ex.getMessage());
        } finally {
            // Also covers the path where an exception skips in.close(), and drops the connection
            // in every case.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Returns the body read so far, or an empty string if the request failed before any data
        // arrived.
        return xml.toString();
    }
}
