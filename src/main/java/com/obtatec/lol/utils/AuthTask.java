/*
 * Sends one authentication request to the server and returns the response's status line and body.
 * getInstance builds a new task on every call and fills ApiRequestTask's static baseUrl, domain
 * and encKey from string resources when they are still null. The constructor fixes http or https
 * once, from the stored "webFunctionMap" and the "use_https" preference. runInBackground encrypts
 * a device-info JSON into the auth URL and hands it to requestAuth, which sends the shared session
 * cookie, stores an accepted Set-Cookie back into ApiRequestTask, and reads the whole response.
 */
package com.obtatec.lol.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtatec_itraining_juguang.lol.R;

import io.paperdb.Paper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTask extends WeakTargetTask<Void, Boolean, String[], Context> {
    /**
     * Overwritten on every getInstance call, so it only ever refers to the most recently created
     * task.
     */
    private static AuthTask instance;
    /**
     * Decided once in the constructor, so a preference change does not affect a task that already
     * exists.
     */
    private boolean useHttps = false;

    /**
     * Reads ApiRequestTask.encKey at call time, so the key filled in by getInstance (or set
     * elsewhere) is the one used.
     */
    String encrypt(String str) {
        return CipherUtil.encrypt(str, ApiRequestTask.encKey);
    }

    private String authUrl;

    /**
     * Always returns a new task. The static fields are filled only when null, so values already
     * set elsewhere are kept.
     */
    public static AuthTask getInstance(Context context) {
        instance = new AuthTask(context);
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

    private AuthTask(Context context) {
        super(context);
        Paper.init(context);
        //依伺服器設定與使用者偏好決定是否使用 https
        Map webFunctionMap = Paper.book("default").read("webFunctionMap", null);
        SharedPreferences configPreferences = context.getSharedPreferences("image_cache", Context.MODE_PRIVATE);
        boolean isSslOn = configPreferences.getBoolean("use_https", false);

        if (webFunctionMap != null) {
            // Both conditions are required: the server-side flag must be the string "1" and the
            // user preference must be true.
            if (((String) webFunctionMap.get("usessl")).equals("1") && isSslOn) {
                useHttps = true;
            }
        }

    }

    @Override
    protected String[] runInBackground(Context context, Void... voids) {
        // Rebuilt on each run; the encrypted payload is appended directly after "enc=".
        authUrl = ApiRequestTask.baseUrl + "auth.php?enc=";
        authUrl += encrypt(buildAuthJson());

        return requestAuth(authUrl);
    }

    /**
     * Produces {"os":{"OS":…,"VER":…,"MFGR":…,"MOD":…,"APP":…}}. On a JSONException, whatever was
     * already put is returned.
     */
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
    protected void onProgressUpdate(Boolean... progress) {
        super.onProgressUpdate(progress);
    }

    /**
     * 向伺服器要求驗證身份，取得session，
     * 並儲存 session ID。
     *
     * @return String[0]:狀態列, String[1]:body
     */
    String[] requestAuth(String url) {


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


        // Defaults to two empty strings, so on any failure the caller gets {"", ""} or a partly
        // filled array, never null.
        String[] returnArr = new String[]{"", ""};
        StringBuffer xml = new StringBuffer();
        try {
            InputStream is;
            String setCookie;
            HttpURLConnection connection;
            //使用https對伺服器進行認證
            if (useHttps) {
                url = url.replaceFirst("http:", "https:");
                URL uri = new URL(url);
                HttpsURLConnection aHttpsURLConnection = (HttpsURLConnection) uri.openConnection();
                connection = aHttpsURLConnection;

                // An empty sessionCookie means no cookie header is sent on this request.
                if (!ApiRequestTask.sessionCookie.equals("")) {

                    aHttpsURLConnection.setRequestProperty("cookie", ApiRequestTask.sessionCookie);
                }
                aHttpsURLConnection.setRequestProperty("Connection", "close");

                // Allows 10 seconds each for connecting and for waiting on data.
                aHttpsURLConnection.setConnectTimeout(10000);
                aHttpsURLConnection.setReadTimeout(10000);
                aHttpsURLConnection.connect();

                //得到網頁
                is = aHttpsURLConnection.getInputStream();

                for (Map.Entry<String, List<String>> entry : aHttpsURLConnection.getHeaderFields().entrySet()) {
                    //不輸出 cookie 內容
                    Object value = "Set-Cookie".equalsIgnoreCase(entry.getKey()) ? "(hidden)" : entry.getValue();
                    System.out.println("Key : " + entry.getKey()
                            + " ,Value : " + value);
                    // HttpURLConnection lists the status line under a null key, so a value such as
                    // "HTTP/1.1 200 OK" ends up in returnArr[0].
                    if (entry.getKey() == null || entry.getKey().equals("null")) {
                        returnArr[0] = entry.getValue().get(0);
                    }
                }
                // When several Set-Cookie headers arrive, getHeaderField returns only the last
                // one.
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
                aHttpURLConnection.setConnectTimeout(10000);
                aHttpURLConnection.setReadTimeout(10000);
                aHttpURLConnection.connect();

                //得到網頁
                is = aHttpURLConnection.getInputStream();

                for (Map.Entry<String, List<String>> entry : aHttpURLConnection.getHeaderFields().entrySet()) {
                    //不輸出 cookie 內容
                    Object value = "Set-Cookie".equalsIgnoreCase(entry.getKey()) ? "(hidden)" : entry.getValue();
                    System.out.println("Key : " + entry.getKey()
                            + " ,Value : " + value);
                    if (entry.getKey() == null || entry.getKey().equals("null")) {
                        returnArr[0] = entry.getValue().get(0);
                    }
                }
                setCookie = aHttpURLConnection.getHeaderField("Set-Cookie");
            }


            if (setCookie != null) {
                if (ApiRequestTask.isValidCookie(setCookie)) {
                    ApiRequestTask.setCookieHeader = setCookie;

                    // Keeps the text before the first ';', for example "SID=abc; path=/" gives
                    // "SID=abc".
                    String cookieKey = setCookie.substring(0, setCookie.indexOf(";"));
                    ApiRequestTask.saveSessionId(cookieKey);

                } else {
                    System.out.println("不儲存 sessionID, 這是不正常的cookie");
                }
            }
            // Reads the body one char at a time with the platform default charset. The finally
            // block closes the reader and drops the connection even if reading fails.
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            try {
                int c;
                while ((c = in.read()) != -1) {
                    xml.append((char) c);
                }
                returnArr[1] = xml.toString();
            } finally {
                in.close();
                connection.disconnect();
            }
        } catch (Exception ex) {
            // Failures are only logged, and the method still returns whatever returnArr holds at
            // this point.
            System.out.println("GetServerData發生 Exception 錯誤 : " + ex.getMessage());
        }
        return returnArr;
    }

}
