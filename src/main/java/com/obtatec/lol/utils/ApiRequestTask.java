/*
 * Builds, encrypts and sends requests to the app's PHP web API in the background, then turns each
 * reply into a string, bitmap, file path, map or list of subtitle cues. runInBackground takes the
 * endpoint path name and has buildRequestJson turn this.params into a JSON body with "get"/"post"
 * sections and device info. It encrypts that body with encKey, appends it to the URL and hands the
 * URL to fetchResponse. fetchResponse picks the protocol, sends the shared session cookie and
 * decodes the body according to the path name. Static fields shared by all tasks hold the server
 * address, domain, key and session cookie, and an accepted Set-Cookie reply replaces the cookie
 * and persists it through saveSessionId. A task must be constructed before encrypt or
 * saveSessionId can do their work, because the constructor fills encKey and binds the preferences
 * store.
 */
package com.obtatec.lol.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MyApplication;
import com.obtatec_itraining_juguang.lol.R;

import app.account.VideoPlayerFragment;

import io.paperdb.Paper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP request task for the web API
 */
public class ApiRequestTask extends WeakTargetTask<String, Integer, List<Object>, Context> {
    /**
     * Server root that every request URL starts with; the first constructed task fills it from
     * resources only while it is still null, and all tasks then share it.
     */
    public static String baseUrl;
    /**
     * Host name used when fetchResponse rewrites a playlist segment into an absolute address, and
     * returned to callers of the payment pages; filled lazily like baseUrl.
     */
    public static String domain;
    /**
     * Key passed to CipherUtil by encrypt; it stays null until the first task is constructed.
     */
    public static String encKey;
    /**
     * Current session cookie in "NAME=value" form, sent as the cookie header whenever it is
     * non-empty; volatile because concurrent tasks read it while another task may replace it after
     * a Set-Cookie reply.
     */
    public static volatile String sessionCookie = "";
    /**
     * Full Set-Cookie header from the last accepted first response, handed back unchanged for the
     * payment paths.
     */
    public static volatile String setCookieHeader = "";
    /**
     * Address, including the encrypted query, of the most recently built request across all tasks;
     * each runInBackground call overwrites it.
     */
    public static String requestUrl;
    /**
     * Per-task arguments whose meaning depends on the path name; buildRequestJson and
     * fetchResponse read them by position and cast them, so each endpoint needs its arguments in
     * the expected order and types.
     */
    private List<Object> params;
    private Context context;
    /**
     * Decided once in the constructor; fetchResponse uses it to force the URL scheme to https: or
     * to http:.
     */
    private boolean useHttps = false;
    private Resources resources;
    /**
     * Preferences store where saveSessionId persists the cookie; it is static and rebound by each
     * constructor, so saveSessionId only stores in memory until some task has been created.
     */
    private static SharedPreferences settings;
    private static SharedPreferences.Editor settingsEditor;
    /**
     * Checked by isValidCookie in this order; only the third pattern, a PHPSESSID value followed
     * by a semicolon, affects the result.
     */
    private static final String[] cookiePatterns = new String[]{"domain=",
                                                                "expires=.+[A-Z]{3}",
                                                                "PHPSESSID=\\w+;"};

    /**
     * Decides HTTPS use, binds the preferences store and fills the shared address, domain and key
     * fields while they are still null.
     */
    public ApiRequestTask(Context context, List<Object> params) {
        super(context);
        this.context = context;

        // Paper has to be initialised with a context before a book can be read.
        Paper.init(context);
        try {
            // Map stored earlier under "webFunctionMap" in the "default" book; null when nothing
            // was stored.
            Map<String, Object> webFunctionMap = (Map<String, Object>) Paper.book("default").read("webFunctionMap", null);
            boolean useHttps = context.getSharedPreferences("image_cache", Context.MODE_PRIVATE)
                                      .getBoolean("use_https", false);

            // HTTPS is used only when the stored map says "usessl" is "1" and the local
            // "use_https" flag is also true; a missing "usessl" entry makes equals throw, which
            // the catch below absorbs, leaving useHttps false.
            if (webFunctionMap != null && ((String) webFunctionMap.get("usessl")).equals("1") && useHttps)
                this.useHttps = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rebinding the static store here means saveSessionId writes to this context's "setting"
        // preferences for every task from now on.
        settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        resources = context.getResources();
        // Resources are consulted only while a field is null, so the three values are read once
        // and then reused by every later task.
        if (baseUrl == null)
            baseUrl = resources.getString(R.string.base_url);
        if (domain == null)
            domain = resources.getString(R.string.domain);
        if (encKey == null)
            encKey = resources.getString(R.string.key);
        // params may be null; a few endpoint cases in buildRequestJson test for that, while the
        // others index the list directly.
        this.params = params;
    }

    /**
     * 將請求體數據的json字串依設定的金鑰加密
     *
     * @param encapsulationData json, 請求體數據的json字串
     * @return 加密過後的結果
     */
    public static String encrypt(String encapsulationData) {
        // Produces the string placed after "?enc=" in the URL; it depends on encKey having been
        // filled by a constructor.
        return CipherUtil.encrypt(encapsulationData, encKey);
    }

    /**
     * 生成請求體需要的json字串
     *
     * @param pathName    ?enc後提到的php檔名
     * @param postContent 遞出數據的位置值
     * @return json格式字串
     */
    private String buildRequestJson(String pathName, int postContent) {
        // requestedData collects a "get" and/or "post" object plus an "os" object; an endpoint
        // that adds neither section still sends the device info.
        JSONObject requestedData = new JSONObject();
        JSONObject post = new JSONObject();
        JSONObject osInfo = new JSONObject();
        try {
            // The first switch maps each endpoint file name to a case number; an unknown name
            // keeps -1, reaches the default branch, and only "os" is sent.
            int caseNumber = -1;
            switch (pathName) {
                case "gallery_photo.php?enc=":
                    caseNumber = 5;
                    break;
                case "show_gallery_photo.php?enc=":
                    caseNumber = 4;
                    break;
                case "index.php?enc=":
                    caseNumber = 17;
                    break;
                case "loljs.php?enc=":
                    caseNumber = 23;
                    break;
                case "new_index.php?enc=":
                    caseNumber = 22;
                    break;
                case "login.php?enc=":
                    caseNumber = 1;
                    break;
                case "news_push.php?enc=":
                    caseNumber = 24;
                    break;
                case "user_info.php?enc=":
                    caseNumber = 6;
                    break;
                case "viewmovie.php?enc=":
                    caseNumber = 9;
                    break;
                case "playflvdurtion.php?enc=":
                    caseNumber = 12;
                    break;
                case "news_list.php?enc=":
                    caseNumber = 2;
                    break;
                case "show_news.php?enc=":
                    caseNumber = 3;
                    break;
                case "cloud.php?enc=":
                    caseNumber = 8;
                    break;
                case "cloud_deps.php?enc=":
                    caseNumber = 21;
                    break;
                case "viewfreemovimg.php?enc=":
                    caseNumber = 18;
                    break;
                case "viewuserphoto.php?enc=":
                    caseNumber = 7;
                    break;
                case "studmovie.php?enc=":
                    caseNumber = 10;
                    break;
                case "getID.php?enc=":
                    caseNumber = 13;
                    break;
                case "m/%s.mp4?enc=":
                    caseNumber = 15;
                    break;
                case "m/%s.m3u8?enc=":
                    caseNumber = 14;
                    break;
                case "comp_info.php?enc=":
                    caseNumber = 16;
                    break;
                case "query_info.php?enc=":
                    caseNumber = 11;
                    break;
                case "playcourse.php?enc=":
                    caseNumber = 19;
                    break;
                case "show_mailbook.php?enc=":
                    caseNumber = 20;
                    break;
                case "onlivebroadcasts.php?enc=":
                    caseNumber = 25;
                    break;
                case "view_livebroadcasts.php?enc=":
                    caseNumber = 26;
                    break;
                case "giftCard.php?enc=":
                    caseNumber = 0;
                    break;
                default:
                    break;
            }
            // 依檔名填入參數, 並決定以 get 或 post 送出
            switch (caseNumber) {
                // For login the argument count picks the action: three arguments change the
                // password, with only the first two sent. Two arguments sign in with the device
                // id, and one signs out as a get request. Any other count adds nothing.
                case 1:
                    switch (this.params.size()) {
                        case 3:
                            System.out.println("LOGIN : 修改密碼");
                            post.put("key", "submitchg");
                            post.put("pw1", (String) this.params.get(0));
                            post.put("pw2", (String) this.params.get(1));
                            requestedData.put("post", post);
                            break;
                        case 2:
                            System.out.println("LOGIN : 登入");
                            post.put("key", "login");
                            post.put("username", (String) this.params.get(0));
                            post.put("password", (String) this.params.get(1));
                            post.put("id", DeviceInfo.deviceId);
                            requestedData.put("post", post);
                            break;
                        case 1:
                            System.out.println("LOGIN : 登出");
                            post.put("key", "logout");
                            requestedData.put("get", post);
                            break;
                    }
                    break;
                case 0:
                    // The gift-card check posts the code taken from params[0].
                    post.put("key", "check");
                    post.put("gift_code", (String) this.params.get(0));
                    requestedData.put("post", post);
                    break;
                case 5:
                    // params[0] is an int mode and params[1] the id string. Mode 0 falls through
                    // into mode 1 and ends with t=thumbnail and k=dir. Mode 1 gives k=list, and
                    // mode 2 gives k=list with t=pic. Any other mode sends only the id.
                    String k = "list";
                    post.put("id", (String) this.params.get(1));
                    switch ((int) this.params.get(0)) {
                        case 0:
                            post.put("t", "thumbnail");
                            k = "dir";
                        case 1:
                            post.put("t", "thumbnail");
                            post.put("k", k);
                            break;
                        case 2:
                            post.put("k", "list");
                            post.put("t", "pic");
                            break;
                    }
                    requestedData.put("get", post);
                    break;
                case 4:
                    // Only mode 1 adds the directory id and attaches the post; any other mode
                    // leaves just the "os" block.
                    if ((int) this.params.get(0) == 1) {
                        post.put("dirid", (String) this.params.get(1));
                        post.put("k", "getphoto");
                    } else
                        break;

                    requestedData.put("post", post);
                    break;
                case 3:
                    // params[0] must be an Integer holding the news id.
                    post.put("Id", (Integer) this.params.get(0));
                    requestedData.put("post", post);
                    break;
                case 6:
                    post.put("type", "json");
                    requestedData.put("get", post);
                    break;
                case 7:
                    post.put("id", (String) this.params.get(0));
                    requestedData.put("get", post);
                    break;
                case 8:
                    // cloud: one argument sends the sid as get, two post a course list request,
                    // and three post a playcourse request with params[0] as fkey. A null or empty
                    // list sends nothing.
                    if (this.params == null || this.params.size() <= 0)
                        break;
                    switch (this.params.size()) {
                        case 1:
                            post.put("sid", (String) this.params.get(0));
                            requestedData.put("get", post);
                            break;
                        case 2:
                            post.put("sid", (String) this.params.get(0));
                            post.put("k", "list");
                            post.put("course", (String) this.params.get(1));
                            requestedData.put("post", post);
                            break;
                        case 3:
                            post.put("k", "playcourse");
                            post.put("fkey", (String) this.params.get(0));
                            requestedData.put("post", post);
                            break;
                    }
                    break;
                case 21:
                    // cloud_deps puts params[0] as sid without a cast; a null list attaches
                    // nothing.
                    if (this.params != null)
                        post.put("sid", this.params.get(0));
                    else
                        break;
                    requestedData.put("get", post);
                    break;
                case 9:
                    // postContent chooses which argument holds the movie key; runInBackground
                    // always passes 0.
                    post.put("fkey", (String) this.params.get(postContent));
                    post.put("t", "m");
                    requestedData.put("get", post);
                    break;
                case 18:
                    post.put("fkey", this.params.get(0));
                    post.put("t", this.params.get(1));
                    requestedData.put("get", post);
                    break;
                case 12:
                    post.put("id", (String) this.params.get(0));
                    post.put("action", (String) this.params.get(1));
                    // The duration argument must be an Integer because it is unboxed to int.
                    post.put("durtion", (int) this.params.get(2));
                    requestedData.put("get", post);
                    break;
                case 10:
                    // studmovie branches on the check value in params[1]. A value of 2 sends a get
                    // with t=m. A value of 3 posts with t=m when params[2] is 1, and otherwise
                    // sends a get without t. Other values fill the object but never attach it.
                    post.put("fkey", (String) this.params.get(0));
                    post.put("check", (int) this.params.get(1));
                    switch ((int) this.params.get(1)) {
                        case 2:
                            post.put("t", "m");
                            requestedData.put("get", post);
                            break;
                        case 3:
                            if ((int) this.params.get(2) == 1) {
                                post.put("t", "m");
                                requestedData.put("post", post);
                            } else
                                requestedData.put("get", post);

                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    post.put("t", "7");
                    requestedData.put("get", post);
                    break;
                case 13:
                    post.put("fkey", (String) this.params.get(0));
                    requestedData.put("get", post);
                    break;
                case 14:
                case 15:
                    // Strips the cookie name so only the session value is sent: "PHPSESSID=abc123"
                    // becomes "abc123", and an empty cookie gives an empty session_id.
                    post.put("session_id", sessionCookie.replace("PHPSESSID=", ""));
                    requestedData.put("get", post);
                    break;
                case 16:
                    // comp_info: a null list sends t=right, a params[0] from 1 to 4 sends that
                    // number, and 0 or below or 5 or above attaches nothing.
                    if (this.params == null)
                        post.put("t", "right");
                    else if ((int) this.params.get(0) <= 0 || (int) this.params.get(0) >= 5)
                        break;
                    else
                        post.put("t", (int) this.params.get(0));

                    requestedData.put("get", post);
                    break;
                case 17:
                    post.put("type", "getData");
                    requestedData.put("get", post);
                    break;
                case 19:
                    post.put("session_id", sessionCookie.replace("PHPSESSID=", ""));
                    post.put("fkey", this.params.get(0));
                    post.put("t", "m");
                    requestedData.put("get", post);
                    break;
                case 23:
                    // loljs: one argument sends a get with fkey and qr=1. Two arguments send a get
                    // with fkey only, plus a post carrying checkpwd and the password from
                    // params[1].
                    switch (this.params.size()) {
                        case 1:
                            System.out.println("這裡 : 1");
                            post.put("fkey", this.params.get(0));
                            post.put("qr", 1);
                            requestedData.put("get", post);
                            break;
                        case 2:
                            System.out.println("這裡 : 2");
                            post.put("fkey", this.params.get(0));
                            requestedData.put("get", post);

                            // A fresh object is needed because the previous one is already
                            // attached as "get"; adding keys to it would change that section as
                            // well.
                            post = new JSONObject();
                            post.put("qr", 1);
                            post.put("key", "checkpwd");
                            post.put("pwd", this.params.get(1));

                            requestedData.put("post", post);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    post.put("TYPE", "json");
                    // Turns a page index into the first item number: page 0 gives num 1, page 2
                    // gives 2*20+1 = 41; params[0] must be an Integer.
                    post.put("num", (Integer) this.params.get(0) * 20 + 1);
                    requestedData.put("get", post);
                    break;
                case 24:
                    post.put("key", "checklogin");
                    post.put("username", this.params.get(0));
                    post.put("password", this.params.get(1));
                    requestedData.put("post", post);
                    break;
                case 20:
                    post.put("mid", this.params.get(0));
                    requestedData.put("post", post);
                    break;
                case 25:
                    // The argument count chooses the keys; with zero or more than three arguments
                    // an empty post object is still attached.
                    if (this.params.size() == 1) {
                        post.put("k", this.params.get(0));
                    } else if (this.params.size() == 2) {
                        post.put("key", this.params.get(0));
                        post.put("live_id", this.params.get(1));
                    } else if (this.params.size() == 3) {
                        post.put("key", this.params.get(0));
                        post.put("view_id", this.params.get(1));
                    }

                    requestedData.put("post", post);
                    break;
                case 26:
                    // The view request is sent only when at least one argument exists; otherwise
                    // only "os" goes out.
                    if (this.params.size() > 0)
                        post.put("id", this.params.get(0));
                    else
                        break;
                    requestedData.put("get", post);
                    break;
                case 22:
                    // new_index sends the gift value only when at least one argument exists.
                    if (this.params.size() > 0)
                        post.put("gift", this.params.get(0));
                    else
                        break;
                    requestedData.put("get", post);
                    break;
                default:
                    break;
            }

            // The device description comes from DeviceInfo's static fields and is added to every
            // request, whatever the endpoint.
            osInfo.put("OS", DeviceInfo.osName);
            osInfo.put("VER", DeviceInfo.osVersion);
            osInfo.put("MFGR", DeviceInfo.manufacturer);
            osInfo.put("MOD", DeviceInfo.model);
            osInfo.put("APP", DeviceInfo.appVersion);
            requestedData.put("os", osInfo);
        } catch (JSONException e) {
            // On a JSONException, whatever was put before the failing call is still returned as
            // the body.
            e.printStackTrace();
        }
        return requestedData.toString();
    }

    /**
     * Only the third pattern decides: the header must contain "PHPSESSID=", word characters and a
     * semicolon, and that match must not be "PHPSESSID=deleted;". For example, "PHPSESSID=ab12;
     * path=/" gives true, while "PHPSESSID=deleted; expires=..." gives false. A header without the
     * pair gives false. A true result guarantees the header contains a semicolon, so a caller's
     * indexOf(";") is never -1.
     */
    public static boolean isValidCookie(String cookieSetter)
    {
        boolean isValid = true;
        for(int i=0;i<cookiePatterns.length && isValid; i++)
        {
            // The first two patterns are compiled and matched, but their branches only log or do
            // nothing, so they never change isValid.
            Pattern p = Pattern.compile(cookiePatterns[i]);
            Matcher m = p.matcher(cookieSetter);

            switch(i) {
                case 0:
                    System.out.println("解析 開始判斷domain");
                    break;
                case 2:
                    System.out.println("解析 開始判斷sessionId");
                    if(m.find())
                    {
                        String sessionId = m.group();
                        System.out.println("解析 找到sessionid");
                        if(sessionId.equals("PHPSESSID=deleted;"))
                        {
                            System.out.println("解析 sessionid 異常");
                            isValid = false;
                        }
                        else
                            System.out.println("解析 sessionid 正常");
                    }
                    else
                        isValid = false;
                    break;
            }
        }
        return isValid;
    }
    /**
     * Reads a WebVTT reply into one map per cue. A blank line closes the current cue. Inside a cue
     * the first line is stored as "title" and the second is parsed as the timing line. Each later
     * text line becomes content1, content2 and so on. The reader is closed before the list is
     * returned.
     */
    private ArrayList<Map<String, String>> parseSubtitles(InputStream serverResponseStream) throws IOException, ParseException
    {
        InputStreamReader serverResponseInput = new InputStreamReader(serverResponseStream);
        BufferedReader serverResponseBuffer = new BufferedReader(serverResponseInput);
        String line;
        int column = 0;

        ArrayList<Map<String, String>> subtitles = new ArrayList<>();
        Map<String, String> readyLine = new HashMap<>();

        while((line = serverResponseBuffer.readLine()) != null)
        {
            // The header line is skipped wherever it appears, without advancing the column.
            if(line.equals("WEBVTT"))
            	continue;

            if(line.length() == 0) {
                // Consecutive blank lines do not create empty cues, because an empty map is not
                // added.
                if(readyLine.size() == 0)
                    continue;

                subtitles.add(readyLine);
                readyLine = new HashMap<>();
                column = 0;
                continue;
            }

            switch (column)
            {
                case 0:
                    readyLine.put("title", line);
                    break;
                case 1:
                    //1 -> 00:00:00.500 --> 00:00:01.690 line:0 position:50% size:60%
                    String startTime = null;
                    String endTime = null;

                    // Pass 0 extracts the two times; passes 1 to 3 extract the line, position and
                    // size percentages.
                    for(int i=0; i<4; i++) {
                        String parameterName = null;
                        String parameterValue = "";

                        if (i == 0) {
                            // The pattern needs whitespace after a digit following the arrow. A
                            // timing line with nothing after the end time does not match, so
                            // startTime stays null, the parse below throws, and fetchResponse's
                            // catch ends that attempt.
                            Pattern pattern = Pattern.compile(".*\\s-->\\s.*\\d\\s");
                            Matcher matcher = pattern.matcher(line);
                            if (matcher.find()) {
                                // The fixed offsets assume "HH:MM:SS.mmm --> HH:MM:SS.mmm":
                                // characters 0 to 11 give the start and 17 to 28 the end. With the
                                // example above, the start is "00:00:00.500" and the end is
                                // "00:00:01.690".
                                startTime = matcher.group().substring(0, 12);
                                endTime = matcher.group().substring(17, 29);
                            }
                        } else {
                            if (i == 1)
                                parameterName = "line:";
                            else if (i == 2)
                                parameterName = "position:";
                            else if (i == 3)
                                parameterName = "size:";

                            // Builds a pattern such as "position:\d+%". The stored value drops
                            // both the name and the percent sign, so "position:50%" stores "50"
                            // under "position". A missing setting stores "".
                            Pattern pattern = Pattern.compile(parameterName + "\\d+%");
                            Matcher matcher = pattern.matcher(line);

                            if (matcher.find())
                                parameterValue = matcher.group().substring(parameterName.length(), matcher.group().length() - 1);

                            readyLine.put(parameterName.substring(0, parameterName.length() - 1), parameterValue);
                        }
                    }

                    // Parsed in UTC so getTime is the clock reading in milliseconds from midnight
                    // of the epoch day; "00:00:01.690" gives 1690 when the result is not negative.
                    SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss.SSS");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    /*
                    每個抓到的時間取前12碼(hh:mm:ss.SSS)轉換成毫秒值
                    若結果為負值, 改以時、分、秒乘上轉換比率相加(不含毫秒)
                     */
                    long s, e;
                    s = format.parse(startTime).getTime();
                    e = format.parse(endTime).getTime();
                    // When the start parses negative, both times are rebuilt from the parsed
                    // Date's hour, minute and second getters, dropping milliseconds. The end is
                    // recomputed whenever the start is, whatever its own sign.
                    if(s < 0) {
                        s = format.parse(startTime).getHours() * 60 * 60 * 1000
                                + format.parse(startTime).getMinutes() * 60 * 1000
                                + format.parse(startTime).getSeconds() * 1000;

                        e = format.parse(endTime).getHours() * 60 * 60 * 1000
                                + format.parse(endTime).getMinutes() * 60 * 1000
                                + format.parse(endTime).getSeconds() * 1000;
                    }

                    // Both times are stored as decimal strings of milliseconds, next to the text
                    // fields of the same cue.
                    readyLine.put("startTime", String.valueOf(s));
                    readyLine.put("endTime", String.valueOf(e));
                    break;
                default:
                    // <c.mark></c>
                    line = line.replace("<c.mark>", "").replace("</c>", "");
                    readyLine.put("content" + (column-1), line);
                    break;
            }
            column++;
        }
        // A final cue that is not followed by a blank line is still kept.
        if(readyLine.size() > 0)
            subtitles.add(readyLine);
        serverResponseBuffer.close();
        return subtitles;
    }

    /**
     * Sends one GET with the current session cookie, accepts a new cookie, and converts the body
     * by path name. Image endpoints return a bitmap and the playlist returns a file path. The
     * subtitle source returns 10 after handing cues to the player, the payment pages return a map,
     * and the rest return the body text. Returns null when the attempt throws.
     */
    private Object fetchResponse(String url, String pathName, String encapsulationString, String encapsulationData)
    {
        Object apiResult = null;

        new X509TrustManager() {

            @Override
            public X509Certificate[] getAcceptedIssuers()
            {
                return new X509Certificate[0];
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType)
            {
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType)
            {
            }
        };

        // The loop body runs once; after a caught failure it sleeps five seconds and the method
        // returns apiResult, which is still null.
        for(int i=1;i < 2;++i)
        {
            InputStream serverResponseStream;
            StringBuffer response = new StringBuffer();
            String buffer;

            // Responses are logged in pieces of this many characters: a 7000-character body prints
            // 0–3000, 3000–6000 and then 6000–7000.
            int stringLengthStandard = 3000;
            int stringLength;

            try {
                System.out.println("即將連到 url = " + url);
                // httpsURLConnection
                URLConnection connection;
                // The scheme is forced to match useHttps; both branches send the same cookie,
                // no-cache and close headers with ten-second connect and read timeouts.
                if(useHttps)
                {
                    connection = (HttpsURLConnection) new URL(url.replaceFirst("http:", "https:"))
                            .openConnection();
                    if(!sessionCookie.equals(""))
                        ((HttpsURLConnection) connection).setRequestProperty("cookie", sessionCookie);

                    ((HttpsURLConnection) connection).addRequestProperty("Cache-Control", "no-cache");
                    ((HttpsURLConnection) connection).setRequestProperty("Connection", "close");

                    connection.setConnectTimeout(1000 * 10);
                    connection.setReadTimeout(1000 * 10);
                    connection.connect();
                    serverResponseStream = ((HttpsURLConnection) connection).getInputStream();

                    buffer = ((HttpsURLConnection) connection).getHeaderField("Set-Cookie");
                }
                // httpURLConnection
                else
                {
                    connection = (HttpURLConnection) new URL(url.replaceFirst("https:", "http:"))
                                                                .openConnection();
                    if(!sessionCookie.equals(""))
                        ((HttpURLConnection) connection).setRequestProperty("cookie", sessionCookie);

                    ((HttpURLConnection) connection).addRequestProperty("Cache-Control", "no-cache");
                    ((HttpURLConnection) connection).setRequestProperty("Connection", "close");

                    connection.setConnectTimeout(1000 * 10);
                    connection.setReadTimeout(1000 * 10);
                    connection.connect();
                    serverResponseStream = ((HttpURLConnection) connection).getInputStream();

                    buffer = ((HttpURLConnection) connection).getHeaderField("Set-Cookie");
                }

                // Cuts the header at its first semicolon, so "PHPSESSID=ab12; path=/" becomes
                // "PHPSESSID=ab12". The full header is kept in setCookieHeader for the payment
                // map.
                if(buffer != null && isValidCookie(buffer))
                {
                    setCookieHeader = buffer;
                    //解析get cookie
                    buffer = buffer.substring(0, buffer.indexOf(";"));
                    sessionCookie = buffer;

                    //將sessionCookie儲存起來
                    saveSessionId(sessionCookie);
                }
                // 圖片類
                int caseNumber = -1;
                // A second mapping, separate from buildRequestJson's numbers, picks how the body
                // is decoded; an unlisted path stays -1 and is read as text.
                switch (pathName)
                {
                    case "viewmovie.php?enc=":
                        caseNumber = 1;
                        break;
                    case "viewfreemovimg.php?enc=":
                        caseNumber = 0;
                        break;
                    case "viewuserphoto.php?enc=":
                        caseNumber = 2;
                        break;
                    case "gallery_photo.php?enc=":
                        caseNumber = 3;
                        break;
                    case "getID.php?enc=":
                        caseNumber = 6;
                        break;
                    case "playflvdurtion.php?enc=":
                        caseNumber = 9;
                        break;
                    case "onlinebuy.php?enc=":
                    case "payhistory.php?enc=":
                        caseNumber = 8;
                        break;
                    case "m/%s.m3u8?enc=":
                        caseNumber = 5;
                        break;
                    case "view_livebroadcasts.php?enc=":
                        caseNumber = 4;
                        break;
                    case "login.php?enc=":
                        caseNumber = 10;
                        break;
                }

                switch (caseNumber) {
                    // For viewmovie, exactly two arguments decode the image at full size.
                    // Otherwise it is scaled toward a target, taken from params[2] and params[3]
                    // when four arguments are given and 160x120 otherwise.
                    case 1:
                        //target size 小
                        if (this.params.size() != 2) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A bounds-only decode reads the width and height without pixels but
                            // consumes the stream, which is why the request is sent again below.
                            options.inJustDecodeBounds = true;
                            Bitmap image = BitmapFactory.decodeStream(serverResponseStream, null, options);
                            serverResponseStream.close();

                            Log.d("Image", "width x height (before)= " + options.outWidth + "x" + options.outHeight);
                            int targetWidth;
                            int targetHeight;

                            if(this.params.size() == 4)
                            {
                                targetWidth = (int) this.params.get(2);
                                targetHeight = (int) this.params.get(3);
                            }
                            else
                            {
                                targetWidth = 160;
                                targetHeight = 120;
                            }

                            // Divides the width by the target width and the height by the target
                            // height and keeps the smaller whole quotient. A 640x480 image at
                            // 160x120 gives 4 and 4, so 4; an 800x480 image gives 5 and 4, so 4.
                            // An image smaller than the target gives 0, and the default sampling
                            // is kept.
                            int hieghtRatio = options.outWidth / targetWidth;
                            int widthRatio = options.outHeight / targetHeight;
                            hieghtRatio = (hieghtRatio >= widthRatio) ? widthRatio : hieghtRatio;

                            System.out.println("圖片已確認, 再次連線接收圖片");
                            // Repeats the request with the same cookie and headers to obtain a
                            // fresh stream for the real decode.
                            if(useHttps)
                            {
                                connection = (HttpsURLConnection) new URL(url.replaceFirst("http:", "https:"))
                                        .openConnection();
                                if(!sessionCookie.equals(""))
                                    ((HttpsURLConnection) connection).setRequestProperty("cookie", sessionCookie);
                                ((HttpsURLConnection) connection).addRequestProperty("Cache-Control", "no-cache");
                                ((HttpsURLConnection) connection).setRequestProperty("Connection", "close");

                                connection.connect();
                                serverResponseStream = ((HttpsURLConnection) connection).getInputStream();
                                buffer = ((HttpsURLConnection) connection).getHeaderField("Set-Cookie");
                            }
                            else
                            {
                                connection = (HttpURLConnection) new URL(url.replaceFirst("https:", "http:"))
                                        .openConnection();
                                if(!sessionCookie.equals(""))
                                    ((HttpURLConnection) connection).setRequestProperty("cookie", sessionCookie);
                                ((HttpURLConnection) connection).addRequestProperty("Cache-Control", "no-cache");
                                ((HttpURLConnection) connection).setRequestProperty("Connection", "close");

                                connection.connect();
                                serverResponseStream = ((HttpURLConnection) connection).getInputStream();
                                buffer = ((HttpURLConnection) connection).getHeaderField("Set-Cookie");
                            }

                            // A cookie from the second reply updates sessionCookie through
                            // saveSessionId, while setCookieHeader keeps the one from the first
                            // reply.
                            if (buffer != null && isValidCookie(buffer)) {
                                buffer = buffer.substring(0, buffer.indexOf(";"));
                                saveSessionId(buffer);
                            }

                            options.inJustDecodeBounds = false;
                            if(hieghtRatio == 0) {
                                System.out.println("圖片大小不做更改");
                            }
                            else
                            {
                                System.out.println("圖片大小更改為 : " + hieghtRatio + " 分之1");
                                // An inSampleSize of n makes the decoder return roughly one nth of
                                // each dimension.
                                options.inSampleSize = hieghtRatio;
                            }
                            image = BitmapFactory.decodeStream(serverResponseStream, null, options);
                            serverResponseStream.close();
                            if(image == null)
                                System.out.println("圖片是null");
                            else {
                                System.out.println("圖片大小最後 寬x高 : " + image.getWidth() + "x" + image.getHeight());
                                System.out.println("成功獲取圖片資料");
                            }
                            return image;
                        }
                        //target size 大
                        else {
                            // Two-argument requests are decoded at full resolution from the first
                            // stream, with no second request.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            System.out.println("圖片原封不動");
                            Bitmap image = BitmapFactory.decodeStream(serverResponseStream, null, options);
                            serverResponseStream.close();
                            System.out.println("成功獲取圖片資料");
                            return image;
                        }
                    case 0:
                        // Free-movie images are decoded straight from the stream without measuring
                        // or scaling.
                        Bitmap image = BitmapFactory.decodeStream(serverResponseStream);
                        serverResponseStream.close();
                        System.out.println("成功獲取圖片資料");
                        return image;
                    case 2:
                        // User photos are scaled toward a square of InfoActivity.dpToPx(60) pixels
                        // by the same smaller-quotient rule. If that conversion gave 120, a
                        // 600x400 photo would give 5 and 3 and so decode at a third. A zero
                        // quotient sets inSampleSize to 1, and no cookie is read from the second
                        // reply.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        image = BitmapFactory.decodeStream(serverResponseStream, null, options);
                        serverResponseStream.close();

                        Log.d("Image", "width x height (before)= " + options.outWidth + "x" + options.outHeight);
                        int pixel = 60;
                        int dp = (int) InfoActivity.dpToPx(pixel, this.context);
                        int hieghtRatio = options.outHeight / dp;
                        int widthRatio = options.outWidth / dp;
                        hieghtRatio = (widthRatio < hieghtRatio) ? widthRatio : hieghtRatio;

                        System.out.println("圖片已確認, 再次連線接收圖片");
                        if(useHttps)
                        {
                            connection = (HttpsURLConnection) new URL(url.replaceFirst("http:", "https:"))
                                    .openConnection();
                            if(!sessionCookie.equals(""))
                                ((HttpsURLConnection) connection).setRequestProperty("cookie", sessionCookie);
                            ((HttpsURLConnection) connection).addRequestProperty("Cache-Control", "no-cache");
                            ((HttpsURLConnection) connection).setRequestProperty("Connection", "close");

                            connection.connect();
                            serverResponseStream = ((HttpsURLConnection) connection).getInputStream();
                        }
                        else
                        {
                            connection = (HttpURLConnection) new URL(url.replaceFirst("https:", "http:"))
                                    .openConnection();
                            if(!sessionCookie.equals(""))
                                ((HttpURLConnection) connection).setRequestProperty("cookie", sessionCookie);
                            ((HttpURLConnection) connection).addRequestProperty("Cache-Control", "no-cache");
                            ((HttpURLConnection) connection).setRequestProperty("Connection", "close");

                            connection.connect();
                            serverResponseStream = ((HttpURLConnection) connection).getInputStream();
                        }

                        options.inJustDecodeBounds = false;
                        if(hieghtRatio == 0) {
                            System.out.println("圖片大小不做更改");
                            options.inSampleSize = 1;
                        }
                        else
                        {
                            System.out.println("圖片大小更改為 : " + hieghtRatio + " 分之1");
                            options.inSampleSize = hieghtRatio;
                        }
                        image = BitmapFactory.decodeStream(serverResponseStream, null, options);
                        serverResponseStream.close();
                        if(image == null)
                            System.out.println("圖片是null");
                        else {
                            System.out.println("圖片大小最後 寬x高 : " + image.getWidth() + "x" + image.getHeight());
                            System.out.println("成功獲取圖片資料");
                        }
                        return image;
                    case 3:
                    // Gallery photos and live-broadcast replies are decoded as plain bitmaps at
                    // full size.
                    case 4:
                        System.out.println("返回値是二進位圖片資料");
                        image = BitmapFactory.decodeStream(serverResponseStream);
                        serverResponseStream.close();
                        System.out.println("成功獲取圖片資料");
                        return image;
                    case 5:
                        // For the playlist, the whole body is read before any rewriting.
                        InputStreamReader reader = new InputStreamReader(serverResponseStream);
                        char[] buff = new char[1024];
                        int length;
                        while((length = reader.read(buff)) != -1){
                            response.append(buff, 0, length);
                        }
                        stringLength = response.length() / stringLengthStandard;
                        for(int j=0;j<stringLength;j++)
                            System.out.println("返回値 = " + response.substring(j * stringLengthStandard, (j + 1) * stringLengthStandard));
                        System.out.println("返回値 = " + response.substring(stringLength * stringLengthStandard));
                        reader.close();

                        // 只把第一個符合的片段改為完整網址
                        Pattern pattern = Pattern.compile((String) this.params.get(0) + ".+ts");
                        Matcher matcher = pattern.matcher(response.toString());
                        StringBuffer modifyResponse = new StringBuffer();
                        if(matcher.find()) {
                            matcher.appendReplacement(modifyResponse,
                                                      "http://" + ApiRequestTask.domain + "/m/" + matcher.group() + "?enc=" + encapsulationString);
                        }
                        matcher.appendTail(modifyResponse);
                        String m3u8Response = modifyResponse.toString();

                        // The rewritten playlist is written to data.m3u8 at the external storage
                        // root and that path is returned; every playlist request overwrites the
                        // same file.
                        String path = Environment.getExternalStorageDirectory().getPath() + "/data.m3u8";
                        FileOutputStream fileOutput = new FileOutputStream(path);
                        OutputStreamWriter fileOutputWriter = new OutputStreamWriter(fileOutput);
                        fileOutputWriter.write(m3u8Response);
                        fileOutputWriter.close();
                        serverResponseStream.close();
                        return path;
                    case 6:
                        // Requires the context to be an InfoActivity holding a fragment tagged
                        // "videoLandscape"; the parsed cues go to its setSubtitles and the fixed
                        // value 10 is returned instead of the body.
                        System.out.println("浮水印字串");
                        ((VideoPlayerFragment) ((InfoActivity) this.context).getSupportFragmentManager()
                                .findFragmentByTag("videoLandscape")).setSubtitles(parseSubtitles(serverResponseStream));
                        return 10;
                    case 8:
                        // Payment pages skip reading the body. The caller gets the latest accepted
                        // Set-Cookie header (possibly from another task), the request URL and the
                        // domain.
                        Map<String, String> serverResponse = new HashMap<>();
                        serverResponse.put("cookie", setCookieHeader);
                        serverResponse.put("url", url);
                        serverResponse.put("domain", ApiRequestTask.domain);
                       return serverResponse;
                    case 9:
                        // Falls through into the default branch, so the duration report's reply is
                        // read as text like the other endpoints.
                        System.out.println("影片回報 : "+encapsulationData);
                    default:
                        break;
                }

                // 一般陣列
                response = new StringBuffer();
                InputStreamReader reader = new InputStreamReader(serverResponseStream);
                try {
                    char[] buff = new char[1024];
                    int length;
                    while((length = reader.read(buff)) != -1){
                        response.append(buff, 0, length);
                    }
                } finally {
                    reader.close();
                }

                String responseText = response.toString();
                stringLength = responseText.length() / stringLengthStandard;
                for(int j=0;j<stringLength;j++)
                    System.out.println("返回値 = " + responseText.substring(j * stringLengthStandard, (j + 1) * stringLengthStandard));
                System.out.println("返回値 = " + responseText.substring(stringLength * stringLengthStandard));

                if (pathName.equals("playflvdurtion.php?enc=")){
                	System.out.println("影片回報 得到回傳值 : "+responseText);
				}
                // A logout, meaning the login path with one argument, answered with exactly "200"
                // stops the service through MyApplication.
                if( pathName.equals( "login.php?enc=" ) && ( this.params.size() == 1 && responseText.equals( "200" )) )
                	MyApplication.stopService();
                
                // For the gallery listing, a reply of "null" or an empty body is returned as "".
                if(pathName.equals("show_gallery_photo.php?enc=")) {
                    if (responseText.equals("null") || responseText.equals(""))
                        return "";
                    else
                        return responseText;
                }
                else {
                    return responseText;
                } //target other
            } catch (ConnectException e1) {
                try {
                    Thread.sleep(1000 * 5);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            } catch (Exception e) {
                System.out.println("重新抓檔案 : " + e.getMessage());
                try {
                    Thread.sleep(1000 * 5);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        return apiResult;
    }

    /**
     * Sets the shared cookie and, once a task has bound the preferences store, stores it under
     * "sessionid"; commit writes synchronously on the calling thread.
     */
    public static void saveSessionId(String newSessionId)
    {
        sessionCookie = newSessionId;
        if(settings != null) {
            settingsEditor = settings.edit();
            settingsEditor.putString("sessionid", sessionCookie);
            settingsEditor.commit();
        }
    }

    /**
     * Reads only pathName[0]. The mailBookstatus path fills its URL with params[0] and params[1]
     * and skips the JSON and encryption. The m3u8 and mp4 paths insert params[0] into the file
     * name. The returned list holds [url, result] for comp_info with non-null params and [result]
     * otherwise. For m3u8, mp4 and playcourse the result is the finished URL and nothing is
     * fetched.
     */
    @Override
    protected List<Object> runInBackground(Context context, String... pathName) {
        List<Object> responseObjectAsParams = new ArrayList<>();
        Object result;
        String encapsulationData = null;
        if(!pathName[0].equals("mailBookstatus.php?check=1&type=%s&code=%s"))
            encapsulationData = buildRequestJson(pathName[0], 0);

        String encapsulationString = null;
        // Built in a local: tasks run on several threads at once, and a shared field would mix
        // their addresses.
        String url = (pathName[0].equals("m/%s.m3u8?enc=")) ? baseUrl + String.format("m/%s.m3u8?enc=", (String) this.params.get(0)) :
                                    ((pathName[0].equals("m/%s.mp4?enc=")) ? baseUrl + String.format("m/%s.mp4?enc=", (String) this.params.get(0)) :
                                    ((pathName[0].equals("mailBookstatus.php?check=1&type=%s&code=%s")) ? baseUrl + String.format("mailBookstatus.php?check=1&type=%s&code=%s", (String)this.params.get(0), (String)this.params.get(1)) : baseUrl + pathName[0]));

        // The encrypted body is appended directly, so a path name ending in "?enc=" gets it as
        // that query value.
        if(!pathName[0].equals("mailBookstatus.php?check=1&type=%s&code=%s")) {
            encapsulationString = encrypt(encapsulationData);
            url += encapsulationString;
        }
        // Only records the latest address for other code; the request itself uses the local url.
        ApiRequestTask.requestUrl = url;

        if(pathName[0].equals("comp_info.php?enc=") && this.params != null)
        {
            //補flag
            responseObjectAsParams = new ArrayList<>();
            responseObjectAsParams.add(url);
            result = fetchResponse(url, pathName[0], encapsulationString, encapsulationData);
        }
        else if(pathName[0].equals("m/%s.m3u8?enc=") || pathName[0].equals("playcourse.php?enc=") || pathName[0].equals("m/%s.mp4?enc="))
        {
            //補flag
            responseObjectAsParams = new ArrayList<>();
            // For streaming paths the encrypted URL itself is the result, and nothing is
            // downloaded here.
            result = url;
        }
        else
        {
            if(pathName[0].equals("onlivebroadcasts.php?enc=") && this.params.size() > 1)
                System.out.println(this.params.get(1));
            if(pathName[0].equals("view_livebroadcasts.php?enc=") && this.params.size() > 0)
                System.out.println(this.params.get(0));

            result = fetchResponse(url, pathName[0], encapsulationString, encapsulationData);
        }

        responseObjectAsParams.add(result);
        return responseObjectAsParams;
    }

    /**
     * Replaces the arguments read by later buildRequestJson and fetchResponse calls; the HTTPS
     * choice made in the constructor and the shared static fields are unchanged.
     */
    public void setParams(List<Object> params) {
        this.params = params;
    }
}
