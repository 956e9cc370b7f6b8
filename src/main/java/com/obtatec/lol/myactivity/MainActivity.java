/*
 * Runs the app's startup screen: it waits until three runtime permissions are granted, builds
 * encrypted OAuth and registration URLs, checks a remote text file for newer app and style
 * versions, and may download and unzip a style package before loading the style config. It then
 * restores saved credentials, attempts an automatic login, fetches component settings and opens
 * InfoActivity. The slow steps run on plain threads or on one single-thread executor and report
 * back through a main-looper Handler keyed by message codes, so the startup chain reads 8, then 5,
 * 9, 1 and 2, with branches to codes 7, 17, 18 and 153. State is shared through instance fields,
 * the "setting" SharedPreferences, a Paper book and public static fields such as the URLs,
 * webFunctionMap and isLoggedIn.
 */
package com.obtatec.lol.myactivity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.CipherUtil;
import com.obtatec.lol.utils.DeviceInfo;
import com.obtatec.lol.utils.MessageDialog;
import com.obtatec.lol.utils.SharedState;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec.lol.utils.WeakTargetTask;
import com.obtatec_itraining_juguang.lol.R;

import io.paperdb.Paper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends Activity {
    /**
     * Rebuilt on every message 8, because a finished Thread cannot be started again.
     */
    private CheckVersionThread checkVersionThread;
    private TextView fileNameText;
    private ImageView loadFileBar;
    private ImageView mainBackground;
    private SharedPreferences settings;
    /**
     * Read from the preference "loadingAnimPos" with a default of 50, and used only as the layout
     * weight of the status text in initViews.
     */
    private int loadingAnimPos;
    private LoginThread loginThread;
    private ApiRequestTask loginTask;
    private ConfigThread configThread;
    /**
     * The configuration orientation captured in initViews, paired with displayMetrics.
     * getScreenHeight and getScreenWidth compare it with the current orientation to decide whether
     * to swap the measured sides.
     */
    private int orientation;
    private DisplayMetrics displayMetrics;
    private ApiRequestTask compInfoTask;
    private Resources resources;
    /**
     * Locally recorded style version from the preference "style_version". CheckVersionThread
     * reloads it and compares it with the server value.
     */
    private float styleVersion;
    /**
     * Parsed from the first line of the remote version file. It falls back to 0.0 when that line
     * is not a number, and is shown in the new-style dialog.
     */
    private float newStyleVersion;
    /**
     * Base text for the dialog title. The message 16 loop appends animated dots to it. It is
     * volatile because the loop and several callbacks replace it while tasks run.
     */
    private volatile String dialogTitle = "";
    private String loadingDots = "";
    private String appVersion = "";
    /**
     * Keeps loadConfig from starting a second ConfigThread. Only retryCallback resets it to allow
     * another attempt.
     */
    private boolean configStarted = false;
    private MessageDialog backDialog;
    /**
     * True only after an extraction finished with no per-entry error. LoadStyleTask records this
     * in the preference, and DownloadStyleTask clears both the preference and this field. Message
     * 5 re-extracts whenever it is false.
     */
    private boolean styleComplete = false;
    private MessageDialog marketDialog;
    private String permissionMessage = "";
    /**
     * Set the first time the permission dialog is really shown, so that later onResume calls
     * neither post message 18 nor open the dialog again.
     */
    private boolean permissionDialogShown = false;
    /**
     * Sampled once in onCreate. Both CheckVersionThread and ConfigThread switch to their offline
     * paths on it, even if connectivity changes later.
     */
    private boolean networkAvailable;
    /**
     * Component settings keyed by fixed names. ConfigThread fills it from the server or from the
     * Paper cache. It is public static, so it outlives this activity instance.
     */
    public static Map<String, String> webFunctionMap;
    /**
     * The following URLs are rebuilt in onResume once all permissions are granted. Each one embeds
     * the encrypted request string produced by buildEncryptedRequest.
     */
    public static String communityBaseUrl;
    public static String fbOauthUrl;
    public static String googleOauthUrl;
    public static String fbRegistrationUrl;
    public static String googleRegistrationUrl;
    public static String registrationUrl;
    public static String communityUrl;
    /**
     * Both versions are read by CheckVersionThread through StyleManager. Message 5 re-extracts the
     * style when the default version is higher than the local one.
     */
    private float defaultStyleVersion = 0.0f;
    private float localStyleVersion = 0.0f;
    /**
     * Every task (component info, login, download, extract) runs on this one thread in submission
     * order, while the calling threads block on get(). onDestroy shuts it down.
     */
    ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public static Context activityContext = null;
    /**
     * Written by LoginThread off the main thread, hence volatile. It is set true only for login
     * replies "200" or "406".
     */
    public static volatile boolean isLoggedIn = false;
    private String styleVersionUrl;
    private String styleZipUrl;
    private MessageDialog messageDialog;
    private DownloadStyleTask downloadStyleTask;
    private LoadStyleTask loadStyleTask;
    /**
     * Location of a downloaded style zip inside getFilesDir(), assigned in onResume. When this
     * file exists, LoadStyleTask reads it in place of the bundled raw resource. It is deleted at
     * the start of each version check and after a successful extraction.
     */
    private File styleZipFile;
    private String playStoreUrl;
    /**
     * Main-thread dispatcher for every background step, so views and dialogs are only touched
     * here. Each code triggers one stage of the startup chain or one dialog.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted by LoginThread when the login attempt ends, whatever its outcome.
                case 1:
                    MainActivity.this.loadConfig();
                    return;
                // Posted by ConfigThread once a non-empty function map is available. This activity
                // finishes so that back navigation does not return to the startup screen.
                case 2:
                    System.out.println("執行~~~");
                    MainActivity.this.startActivity(new Intent(MainActivity.this, InfoActivity.class));
                    MainActivity.this.finish();
                    return;
                // Decides between parsing the existing style and re-extracting it. Example: the
                // style directory exists, styleComplete is true, default is 1.0 and local is 1.2,
                // so ParseConfigThread runs. With default 1.5 and local 1.2, or with a missing or
                // incomplete directory, control falls through to startLoadStyle.
                case 5:
                    System.out.println("檢查style檔案是否存在");
                    if (!MainActivity.this.styleExists() || !MainActivity.this.styleComplete) {
                        System.out.println("style檔案不存在");
                    } else {
                        System.out.println("style檔案存在");
                        if (!(MainActivity.this.defaultStyleVersion > MainActivity.this.localStyleVersion)) {
                            new ParseConfigThread().start();
                            return;
                        }
                    }
                    MainActivity.this.startLoadStyle();
                    return;
                case 6:
                    ToastUtil.showInfoToast("讀取檔案過程發生錯誤", MainActivity.this);
                    return;
                case 7:
                    MainActivity.this.showNewStyleVersionDialog();
                    return;
                // Starts the version check. onResume posts this with a 500 ms delay.
                case 8:
                    MainActivity.this.checkVersionThread = new CheckVersionThread();
                    MainActivity.this.checkVersionThread.start();
                    return;
                case 9:
                    MainActivity.this.login();
                    return;
                // One tick of the dot animation. The dots cycle "", ".", "..", "..." and then back
                // to empty. For example, a title "Updating" shows "Updating." on the next tick.
                case 16:
                    // animate the trailing dots of the dialog title
                    if (messageDialog != null) {
                        int dotCount = loadingDots.length();
                        if (dotCount == 0) {
                            MainActivity.this.loadingDots = ".";
                        } else if (dotCount == 1) {
                            MainActivity.this.loadingDots = "..";
                        } else if (dotCount == 2) {
                            MainActivity.this.loadingDots = "...";
                        } else if (dotCount == 3) {
                            MainActivity.this.loadingDots = "";
                        }
                        messageDialog.setTitle(dialogTitle + loadingDots);
                    }
                    // Reposts itself every 500 ms. Only removeMessages(16), called by the tasks
                    // when they finish, stops the loop.
                    handler.sendEmptyMessageDelayed(16, 500);
                    return;
                case 17:
                    MainActivity.this.showNewAppVersionDialog();
                    return;
                case 18:
                    MainActivity.this.showPermissionDialog();
                    return;
                // Posted by ConfigThread when no function map could be obtained from the server or
                // the cache.
                case 153:
                    MainActivity.this.showLoadFailDialog();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Clears the guard first, because loadConfig does nothing while configStarted is true.
     * loadConfig then builds a fresh compInfoTask for the new attempt.
     */
    MessageDialog.OnClickCallback retryCallback = new MessageDialog.OnClickCallback() {
        @Override
        public void onClick(View v) {
            MainActivity.this.configStarted = false;
            MainActivity.this.loadConfig();
            MainActivity.this.messageDialog.dismiss();
            MainActivity.this.setLoadingVisible(true);
        }
    };
    MessageDialog.OnClickCallback finishCallback = new MessageDialog.OnClickCallback() {
        @Override
        public void onClick(View v) {
            MainActivity.this.finish();
        }
    };
    /**
     * Handles both buttons of the new-style dialog by view id. Cancel closes the activity. OK
     * switches the dialog to the download title and clears its buttons so the download cannot be
     * started twice, then queues DownloadStyleTask on the executor.
     */
    private MessageDialog.OnClickCallback downloadCallback = new MessageDialog.OnClickCallback() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.typeMessageCancel) {
                MainActivity.this.messageDialog.dismiss();
                MainActivity.this.finish();
            } else if (id == R.id.typeMessageOK) {
                MainActivity.this.dialogTitle = MainActivity.this.resources.getString(R.string.downloading);
                MainActivity.this.messageDialog.setTitle(MainActivity.this.dialogTitle);
                MainActivity.this.messageDialog.setOkButton(null, null);
                MainActivity.this.messageDialog.setCancelButton(null, null);
                MainActivity owner = MainActivity.this;
                MainActivity mainActivity = MainActivity.this;
                owner.downloadStyleTask = mainActivity.new DownloadStyleTask(MainActivity.this);
                MainActivity.this.downloadStyleTask.executeOnExecutor(MainActivity.this.executor, new Void[0]);
            }
        }
    };
    /**
     * Offered after a successful extraction. The app restarts so the newly extracted style is
     * loaded from the start.
     */
    MessageDialog.OnClickCallback restartCallback = new MessageDialog.OnClickCallback() {
        @Override
        public void onClick(View v) {
            MainActivity.this.messageDialog.setOkButton(MainActivity.this.resources.getString(R.string.ok), null);
            MyApplication.instance.restartApp();
            MainActivity.this.finish();
        }
    };
    /**
     * Shared by both buttons of backDialog and told apart by view id. Cancel only hides the
     * dialog, while OK ends the activity and the process.
     */
    MessageDialog.OnClickCallback exitCallback = new MessageDialog.OnClickCallback() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.typeMessageCancel) {
                MainActivity.this.backDialog.dismiss();
            } else if (id == R.id.typeMessageOK) {
                MainActivity.this.finish();
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };
    /**
     * Tries the market: scheme first. If no activity can handle it, it opens playStoreUrl, which
     * is the play_url resource followed by the package name.
     */
    MessageDialog.OnClickCallback marketCallback = new MessageDialog.OnClickCallback() {
        @Override
        public void onClick(View v) {
            MainActivity.this.marketDialog.setOkButton(MainActivity.this.resources.getString(R.string.ok), null);
            MainActivity.this.finish();
            try {
                MainActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + MainActivity.this.getPackageName())));
            } catch (ActivityNotFoundException e2) {
                MainActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(MainActivity.this.playStoreUrl)));
            }
        }
    };

    /**
     * Order matters here: Paper.init must run before ConfigThread uses a Paper book, and initViews
     * assigns resources and the views that initStyle and every later getString rely on. If the
     * package lookup fails, appVersion stays empty and the later app-version comparison is skipped
     * by its catch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(128, 128);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(1);
        activityContext = this;
        Paper.init(this);
        PackageManager packageManager = getPackageManager();
        try {
            this.appVersion = packageManager.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        // The only network check. The result holds for the whole lifetime of this activity.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService("connectivity")).getActiveNetworkInfo();
        this.networkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        startConnectService();
        initViews();
        initStyle();
    }

    /**
     * shutdown stops the executor from accepting new tasks, but lets tasks that were already
     * submitted run to completion.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.executor.shutdown();
    }

    /**
     * Requests only the permissions that are still missing, with request code 0, which
     * onRequestPermissionsResult matches. If all three are granted, no request is made.
     */
    private void checkPermissions() {
        String[] permissions = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
        Set<String> permissionsRequest = new HashSet<>();
        for (int i2 = 0; i2 < permissions.length; i2++) {
            String permission = permissions[i2];
            if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                permissionsRequest.add(permission);
            }
        }
        if (!permissionsRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, (String[]) permissionsRequest.toArray(new String[permissionsRequest.size()]), 0);
        }
    }

    /**
     * Rebuilds permissionMessage from scratch, adding one bullet for each denied permission in the
     * reply, so the text is empty when everything was granted. showPermissionDialog displays the
     * text later, through message 18 from onResume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            this.permissionMessage = "";
            for (int i2 = 0; i2 < grantResults.length; i2++) {
                if (grantResults[i2] != 0) {
                    String permission = permissions[i2];
                    switch (permission) {
                        case "android.permission.READ_PHONE_STATE":
                            this.permissionMessage = this.permissionMessage + "●請允許讀取裝罝資訊\n\n";
                            break;
                        case "android.permission.CAMERA":
                            this.permissionMessage = this.permissionMessage + "●請允許使用相機\n\n";
                            break;
                        case "android.permission.WRITE_EXTERNAL_STORAGE":
                            this.permissionMessage = this.permissionMessage + "●請允許儲存權限\n\n";
                            break;
                        default:
                            break;
                    }
                }
            }
            if (!this.permissionMessage.isEmpty()) {
                System.out.println("not granted");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("#1");
        checkPermissions();
    }

    /**
     * Permission gate: the rest of the startup chain runs only when all three permissions are
     * granted. Before the user answers, permissionMessage is still empty, so showPermissionDialog
     * shows nothing and leaves permissionDialogShown false, which lets a later onResume try again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != 0 || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 || ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
            if (!this.permissionDialogShown) {
                this.handler.sendEmptyMessage(18);
                System.out.println("NO permission");
                return;
            }
            return;
        }
        // DeviceInfo.logDeviceInfo runs before buildEncryptedRequest, which reads DeviceInfo's
        // static fields.
        new DeviceInfo(this).logDeviceInfo(this);
        // enc is the Facebook variant, enc2 the Google variant and enc3 has no platform part. The
        // oauth and cgi registration URLs reuse the first two.
        String enc = buildEncryptedRequest("FB");
        String enc2 = buildEncryptedRequest("GOOGLE");
        String enc3 = buildEncryptedRequest("");
        communityBaseUrl = this.resources.getString(R.string.community_base_url);
        fbOauthUrl = communityBaseUrl + "/cgi/oauth.php?enc=" + enc;
        googleOauthUrl = communityBaseUrl + "/cgi/oauth.php?enc=" + enc2;
        fbRegistrationUrl = communityBaseUrl + "/cgi/user_registration.php?enc=" + enc;
        googleRegistrationUrl = communityBaseUrl + "/cgi/user_registration.php?enc=" + enc2;
        registrationUrl = communityBaseUrl + "/user_registration.php?enc=" + enc3;
        communityUrl = this.resources.getString(R.string.community_base_url);
        // Set before message 8 is posted, because CheckVersionThread and the style tasks use this
        // path.
        this.styleZipFile = new File(getFilesDir(), "style.zip");
        setStatusText(this.resources.getString(R.string.check_update));
        this.handler.sendEmptyMessageDelayed(8, 500);
    }

    /**
     * Builds JSON such as {"get":{"t":"fb"},"os":{...}} for "FB", uses "G" in place of "fb" for
     * "GOOGLE", and sends only the "os" object for any other value. The JSON text is encrypted
     * with the key resource through CipherUtil. If a JSONException occurs, the partly built object
     * is encrypted anyway.
     */
    public String buildEncryptedRequest(String platform) {
        JSONObject json = new JSONObject();
        JSONObject get = new JSONObject();
        JSONObject os = new JSONObject();
        try {
            int platformType = -1;
            // The hash switch is followed by an equals check, so only the exact strings "FB" or
            // "GOOGLE" change platformType from -1.
            switch (platform.hashCode()) {
                case 2236:
                    if (platform.equals("FB")) {
                        platformType = 0;
                        break;
                    }
                    break;
                case 2108052025:
                    if (platform.equals("GOOGLE")) {
                        platformType = 1;
                        break;
                    }
                    break;
            }
            if (platformType == 0) {
                get.put("t", "fb");
                json.put("get", get);
            } else if (platformType == 1) {
                get.put("t", "G");
                json.put("get", get);
            }
            os.put("OS", DeviceInfo.osName);
            os.put("VER", DeviceInfo.osVersion);
            os.put("MFGR", DeviceInfo.manufacturer);
            os.put("MOD", DeviceInfo.model);
            os.put("APP", DeviceInfo.appVersion);
            json.put("os", os);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        if (platform.equals("FB")) {
            System.out.println("FB加密要求字串 : ");
        } else if (platform.equals("GOOGLE")) {
            System.out.println("GOOGLE加密要求字串 : ");
        }
        return CipherUtil.encrypt(json.toString(), this.resources.getString(R.string.key));
    }

    /**
     * Assigns resources, which every other method uses, and reads the persisted startup state. The
     * stored session id is handed to ApiRequestTask before any request is made.
     */
    private void initViews() {
        this.displayMetrics = new DisplayMetrics();
        this.resources = getResources();
        getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        this.playStoreUrl = this.resources.getString(R.string.play_url) + getPackageName();
        this.styleVersionUrl = this.resources.getString(R.string.style_version);
        this.styleZipUrl = this.resources.getString(R.string.style_zip);
        // Only orientation values 1 and 2 are copied. For any other value the field keeps its
        // default of 0.
        switch (getResources().getConfiguration().orientation) {
            case 1:
                this.orientation = 1;
                break;
            case 2:
                this.orientation = 2;
                break;
        }
        this.settings = getSharedPreferences("setting", 0);
        this.styleVersion = this.settings.getFloat("style_version", 0.0f);
        this.loadingAnimPos = this.settings.getInt("loadingAnimPos", 50);
        this.styleComplete = this.settings.getBoolean("styleComplete", false);
        String sessionId = this.settings.getString("sessionid", "");
        ApiRequestTask.saveSessionId(sessionId);
        this.settings.getString("language", "");
        this.mainBackground = (ImageView) findViewById(R.id.mainBackground);
        this.fileNameText = (TextView) findViewById(R.id.fileName);
        this.loadFileBar = (ImageView) findViewById(R.id.loadFileBar);
        ((LinearLayout.LayoutParams) this.fileNameText.getLayoutParams()).weight = (float) this.loadingAnimPos;
    }

    /**
     * Shows or hides the loading bar and the status text together, so they always change
     * visibility as a pair.
     */
    private void setLoadingVisible(boolean show) {
        int visibility;
        ImageView imageView = this.loadFileBar;
        if (show) {
            visibility = 0;
        } else {
            visibility = 8;
        }
        imageView.setVisibility(visibility);
        TextView textView = this.fileNameText;
        if (show) {
            visibility = 0;
        } else {
            visibility = 8;
        }
        textView.setVisibility(visibility);
    }

    /**
     * A non-cancelable dialog: "是" retries through retryCallback and "否" closes the activity.
     */
    private void showLoadFailDialog() {
        setLoadingVisible(false);
        this.messageDialog = new MessageDialog(this, "error");
        this.messageDialog.setTitle(this.resources.getString(R.string.load_fail));
        this.messageDialog.showContent(this.resources.getString(R.string.need_reload) + "?");
        this.messageDialog.setOkButton("是", this.retryCallback);
        this.messageDialog.setCancelButton("否", this.finishCallback);
        this.messageDialog.setCancelable(false);
        this.messageDialog.show();
    }

    /**
     * Does nothing when permissionMessage is empty or the dialog has already been shown. Its only
     * button closes the activity.
     */
    private void showPermissionDialog() {
        String message = this.permissionMessage;
        if (!message.isEmpty() && !this.permissionDialogShown) {
            setStatusText("權限不足");
            this.permissionDialogShown = true;
            setLoadingVisible(false);
            this.messageDialog = new MessageDialog(this, "error");
            this.messageDialog.setTitle("權限不足");
            this.messageDialog.showContent(message);
            this.messageDialog.setOkButton("確定", this.finishCallback);
            this.messageDialog.show();
        }
    }

    /**
     * displayMetrics is captured once. Example: metrics of 1080x1920 captured in portrait give a
     * height of 1080 once the configuration reports another orientation.
     */
    public int getScreenHeight() {
        return this.orientation == getResources().getConfiguration().orientation ? this.displayMetrics.heightPixels : this.displayMetrics.widthPixels;
    }

    public int getScreenWidth() {
        return this.orientation == getResources().getConfiguration().orientation ? this.displayMetrics.widthPixels : this.displayMetrics.heightPixels;
    }

    /**
     * Runs off the main thread and blocks on compInfoTask.get() while the executor performs the
     * request. It then posts 2 on success or 153 on failure.
     */
    private class ConfigThread extends Thread {
        private ConfigThread() {
        }

        @Override
        public void run() {
            if (MainActivity.this.networkAvailable) {
                // Online path: the first element of the task's result list is taken as the reply
                // text. An interrupted or failed task gives "", which fails to parse and yields an
                // empty map.
                MainActivity.this.compInfoTask.executeOnExecutor(MainActivity.this.executor, new String[]{"comp_info.php?enc="});
                String infoResponse;
                try {
                    infoResponse = (String) ((List) MainActivity.this.compInfoTask.get()).get(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    infoResponse = "";
                } catch (ExecutionException e2) {
                    e2.printStackTrace();
                    infoResponse = "";
                }
                MainActivity.webFunctionMap = parseComponentInfo(infoResponse);
                if (MainActivity.webFunctionMap != null) {
                    // A parsed map is cached, so that a later offline start can read it back on
                    // the else branch below.
                    Paper.book("default").write("webFunctionMap", MainActivity.webFunctionMap);
                }
            } else {
                // Offline path: without a cached map, read returns null and message 153 follows.
                MainActivity.webFunctionMap = Paper.book("default").read("webFunctionMap", null);
            }
            // A null map, or an empty map from an unparsable reply, counts as failure.
            if (MainActivity.webFunctionMap == null || MainActivity.webFunctionMap.size() <= 0) {
                MainActivity.this.handler.sendEmptyMessage(153);
                return;
            }
            // Removing pending messages first leaves at most one navigation to InfoActivity
            // queued.
            MainActivity.this.handler.removeMessages(2);
            MainActivity.this.handler.sendEmptyMessageDelayed(2, 500);
        }

        /**
         * Copies a fixed set of keys using optString, so a missing key becomes "". Without the
         * "soical_api" object, the three login flags default to "0". A JSONException on the outer
         * object leaves the map empty, which ConfigThread then treats as failure.
         */
        private Map<String, String> parseComponentInfo(String infoResponse) {
            if (infoResponse == null) {
                return null;
            }
            Map<String, String> map = new HashMap<>();
            try {
                JSONObject jobj = new JSONObject(infoResponse);
                map.put("fb_fan", jobj.optString("fb_fan"));
                map.put("pvivacy", jobj.optString("pvivacy"));
                map.put("legal", jobj.optString("legal"));
                map.put("service", jobj.optString("service"));
                map.put("personal", jobj.optString("personal"));
                map.put("comp_tel", jobj.optString("comp_tel"));
                map.put("comp_email", jobj.optString("comp_email"));
                map.put("comp_fax", jobj.optString("comp_fax"));
                map.put("qa", jobj.optString("qa"));
                map.put("gallery", jobj.optString("gallery"));
                map.put("qr", jobj.optString("qr"));
                map.put("quickplay", jobj.optString("quickplay"));
                map.put("buycvs", jobj.optString("buycvs"));
                map.put("livebroadcasts", jobj.optString("livebroadcasts"));
                map.put("usessl", jobj.optString("usessl"));
                map.put("TAWK", jobj.optString("TAWK"));
                map.put("view_shop", jobj.optString("view_shop"));
                map.put("onlinepay", jobj.optString("onlinepay"));
                JSONObject competencyJObj = jobj.optJSONObject("soical_api");
                if (competencyJObj != null) {
                    map.put("fb", competencyJObj.optString("fb"));
                    map.put("G", competencyJObj.optString("G"));
                    map.put("general", competencyJObj.optString("general"));
                } else {
                    map.put("fb", "0");
                    map.put("G", "0");
                    map.put("general", "0");
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            return map;
        }
    }

    /**
     * Creates a fresh compInfoTask for each allowed run, and posts the loading text before the
     * thread starts.
     */
    public void loadConfig() {
        if (!this.configStarted) {
            this.configStarted = true;
            this.compInfoTask = new ApiRequestTask(this, null);
            setStatusText(this.resources.getString(R.string.loading));
            this.configThread = new ConfigThread();
            this.configThread.start();
        }
    }

    /**
     * Builds a new task and thread on each call. Message 9 calls it after the style config has
     * been parsed.
     */
    public void login() {
        this.loginTask = new ApiRequestTask(this, null);
        this.loginThread = new LoginThread();
        this.loginThread.start();
    }

    /**
     * Restores SharedState from the serialized file info.ser, if it exists, then tries an
     * automatic login with the stored account and password. Read errors are printed and skipped,
     * so the login attempt still follows.
     */
    private class LoginThread extends Thread {
        private LoginThread() {
        }

        @Override
        public void run() {
            try {
                File file = new File(MainActivity.this.getFilesDir(), "info.ser");
                if (file.exists()) {
                    System.out.println("有資訊存在");
                    FileInputStream fileIn = new FileInputStream(file);
                    SharedState state;
                    try {
                        ObjectInputStream in = new ObjectInputStream(fileIn);
                        state = (SharedState) in.readObject();
                        in.close();
                    } finally {
                        fileIn.close();
                    }
                    // Copies the restored values into the shared storage that the getters below
                    // read from.
                    state.saveToShared();
                } else {
                    System.out.println("沒有資訊存在");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e2) {
                e2.printStackTrace();
            } catch (IOException e3) {
                e3.printStackTrace();
            } catch (ClassNotFoundException e4) {
                e4.printStackTrace();
            }
            System.out.println("帳號 : " + SharedState.getSharedString());
            List<Object> account = new ArrayList<>();
            String str = SharedState.getSharedString();
            String pwd = SharedState.getSharedSecondString();
            // When either the account or the password is empty, no request is sent and message 1
            // follows directly.
            if (str.equals("") || pwd.equals("")) {
                System.out.println("無帳號資訊");
            } else {
                System.out.println("曾經有登入成功過");
                account.add(str);
                account.add(pwd);
                // The parameter list is ordered as account, then password, before login.php is
                // queued on the executor.
                MainActivity.this.loginTask.setParams(account);
                MainActivity.this.loginTask.executeOnExecutor(MainActivity.this.executor, new String[]{"login.php?enc="});
                try {
                    // Blocks until the request finishes. Only the codes "200" and "406" mark the
                    // user as logged in.
                    String code = (String) ((List) MainActivity.this.loginTask.get()).get(0);
                    if (code != null && (code.equals("200") || code.equals("406"))) {
                        System.out.println("登入成功 : " + code);
                        MainActivity.isLoggedIn = true;
                    }
                } catch (InterruptedException e5) {
                    e5.printStackTrace();
                } catch (ExecutionException e6) {
                    e6.printStackTrace();
                }
            }
            // Posted whether or not login succeeded, so component loading continues in both cases.
            MainActivity.this.handler.sendEmptyMessage(1);
        }
    }

    /**
     * Extracts the style zip into getFilesDir(): the downloaded styleZipFile if it exists,
     * otherwise the bundled raw style. The old "style" directory is removed first. Success is
     * recorded in the styleComplete preference and reported to the progress dialog.
     */
    public class LoadStyleTask extends WeakTargetTask<Void, Integer, Boolean, Context> {
        public LoadStyleTask(Context context) {
            super(context);
            MainActivity.this.resources.getString(R.string.load_style);
            MainActivity.this.resources.getString(R.string.updating);
        }

        @Override
        protected Boolean runInBackground(Context target, Void... params) {
            // Starts the dot animation on the current dialog title. It is stopped by
            // removeMessages(16) before this method returns.
            MainActivity.this.handler.sendEmptyMessage(16);
            boolean success = false;
            try {
                // A separate first pass counts the entries, so that progress can be shown as a
                // percentage. Example: with 40 entries, the 10th entry gives 10*100/40 = 25.
                int count = countEntries();
                InputStream inputStream = MainActivity.this.styleZipFile.exists() ? new FileInputStream(MainActivity.this.styleZipFile) : MainActivity.this.resources.openRawResource(R.raw.style);
                // Deleting the old tree first prevents files from an older style from mixing with
                // the new ones. The boolean result is not checked.
                deleteRecursively(new File(MainActivity.this.getFilesDir(), "style"));
                ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream));
                int entryIndex = 0;
                boolean noException = true;
                try {
                while (true) {
                    ZipEntry entry = zipIn.getNextEntry();
                    if (entry == null) {
                        break;
                    }
                    entryIndex++;
                    int progress = entryIndex * 100 / count;
                    if (progress < 0) {
                        progress = 0;
                    }
                    publishProgress(new Integer[]{progress});
                    // Entries skipped by the path check below still count toward progress.
                    try {
                        byte[] buffer = new byte[4096];
                        File file = new File(MainActivity.this.getFilesDir(), entry.getName());
                        // skip entries whose path leaves the files directory
                        if (!file.getCanonicalPath().startsWith(MainActivity.this.getFilesDir().getCanonicalPath() + File.separator)) {
                            continue;
                        }
                        // mkdir creates only one level, and file entries are written without
                        // creating their parents, so nested paths depend on their parent
                        // directories coming earlier in the zip.
                        if (entry.isDirectory()) {
                            if (!file.exists()) {
                                file.mkdir();
                            }
                            continue;
                        }
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                        try {
                        while (true) {
                            int len = zipIn.read(buffer);
                            if (len == -1) {
                                break;
                            }
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                        } finally {
                            out.close();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        noException = false;
                    }
                }
                publishProgress(new Integer[]{100});
                } finally {
                    zipIn.close();
                }
                // commit writes synchronously, so the flag is stored before the restart offered in
                // handleResult. An exception before this point leaves the stored flag unchanged
                // and success false.
                MainActivity.this.settings.edit().putBoolean("styleComplete", noException).commit();
                success = noException;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a fully successful extraction reloads the style config from the new files.
            if (success) {
                StyleManager.loadStyleConfig(MainActivity.this);
            }
            MainActivity.this.handler.removeMessages(16);
            return success;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Checked because this task can start from either dialog path, while messageDialog is
            // replaced by each show method.
            if (MainActivity.this.messageDialog != null) {
                MainActivity.this.messageDialog.setProgress(values[0].intValue());
            }
        }

        @Override
        protected void handleResult(Context target, Boolean result) {
            if (result.booleanValue()) {
                if (MainActivity.this.styleZipFile.exists()) {
                    MainActivity.this.styleZipFile.delete();
                }
                MainActivity.this.messageDialog.setTitle(MainActivity.this.resources.getString(R.string.update_complete));
                MainActivity.this.messageDialog.setOkButton(MainActivity.this.resources.getString(R.string.ok), MainActivity.this.restartCallback);
            } else {
                MainActivity.this.messageDialog.setTitle(MainActivity.this.resources.getString(R.string.load_fail));
                MainActivity.this.messageDialog.setOkButton(MainActivity.this.resources.getString(R.string.ok), MainActivity.this.finishCallback);
            }
        }

        /**
         * Chooses its source the same way runInBackground does and opens a separate stream,
         * because a ZipInputStream cannot be rewound.
         */
        int countEntries() throws IOException {
            int entryCount = 0;
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream((MainActivity.this.styleZipFile.exists() ? new FileInputStream(MainActivity.this.styleZipFile) : MainActivity.this.resources.openRawResource(R.raw.style))));
            try {
                while (zis.getNextEntry() != null) {
                    entryCount++;
                }
            } finally {
                zis.close();
            }
            return entryCount;
        }

        /**
         * Deletes depth-first and stops at the first child that cannot be deleted. The result is
         * that of deleting dirPath itself, which is false when dirPath does not exist.
         */
        public boolean deleteRecursively(File dirPath) {
            if (dirPath.isDirectory()) {
                File[] files = dirPath.listFiles();
                for (int i2 = 0; i2 < files.length; i2++) {
                    if (!deleteRecursively(files[i2])) {
                        return false;
                    }
                }
            }
            return dirPath.delete();
        }
    }

    /**
     * Downloads styleZipUrl into styleZipFile on the executor. The HTTPS and HTTP branches differ
     * only in the connection class. On success it queues LoadStyleTask next.
     */
    private class DownloadStyleTask extends WeakTargetTask<Void, Integer, Boolean, Context> {
        public DownloadStyleTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean runInBackground(Context target, Void... params) {
            MainActivity.this.handler.sendEmptyMessage(16);
            try {
                URL downloadUrl = new URL(MainActivity.this.styleZipUrl);
                System.out.println("即將連到 styleurl = " + MainActivity.this.styleZipUrl);
                int nowLen = 0;
                int totalLen = 0;
                // Progress is computed before nowLen is advanced. Example: a length of 4096 bytes
                // read in 1024-byte chunks publishes 0, 25, 50 and 75, then 100 after the loop. An
                // unknown length of -1 publishes only the final 100.
                if (URLUtil.isHttpsUrl(MainActivity.this.styleZipUrl)) {
                    HttpsURLConnection urlConnection = (HttpsURLConnection) downloadUrl.openConnection();
                    urlConnection.addRequestProperty("Cache-Control", "no-cache");
                    urlConnection.setRequestProperty("Connection", "close");
                    urlConnection.connect();
                    InputStream in = null;
                    FileOutputStream fileOutputStream = null;
                    try {
                    in = urlConnection.getInputStream();
                    totalLen = urlConnection.getContentLength();
                    fileOutputStream = new FileOutputStream(MainActivity.this.styleZipFile);
                    byte[] tempByte = new byte[1024];
                    System.out.println("開始下載 : 傳送開始 totalLen = " + urlConnection.getContentLength());
                    while (true) {
                        int readLen = in.read(tempByte);
                        if (readLen == -1) {
                            break;
                        }
                        fileOutputStream.write(tempByte, 0, readLen);
                        System.out.println("開始下載 : nowLen = " + nowLen + ", totalLen = " + totalLen);
                        if (totalLen > 0) {
                            publishProgress(new Integer[]{(int) ((float) nowLen / totalLen * 100.0f)});
                        }
                        nowLen += readLen;
                    }
                    System.out.println("開始下載 : 傳送結束");
                    publishProgress(new Integer[]{100});
                    } finally {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                        urlConnection.disconnect();
                    }
                } else {
                    HttpURLConnection urlConnection2 = (HttpURLConnection) downloadUrl.openConnection();
                    urlConnection2.addRequestProperty("Cache-Control", "no-cache");
                    urlConnection2.setRequestProperty("Connection", "close");
                    urlConnection2.connect();
                    InputStream in2 = null;
                    FileOutputStream fileOutputStream2 = null;
                    try {
                    in2 = urlConnection2.getInputStream();
                    totalLen = urlConnection2.getContentLength();
                    fileOutputStream2 = new FileOutputStream(MainActivity.this.styleZipFile);
                    byte[] tempByte2 = new byte[1024];
                    System.out.println("開始下載 : 傳送開始 totalLen = " + urlConnection2.getContentLength());
                    while (true) {
                        int readLen2 = in2.read(tempByte2);
                        if (readLen2 == -1) {
                            break;
                        }
                        fileOutputStream2.write(tempByte2, 0, readLen2);
                        System.out.println("開始下載 : nowLen = " + nowLen + ", totalLen = " + totalLen);
                        if (totalLen > 0) {
                            publishProgress(new Integer[]{(int) ((float) nowLen / totalLen * 100.0f)});
                        }
                        nowLen += readLen2;
                    }
                    System.out.println("開始下載 : 傳送結束");
                    publishProgress(new Integer[]{100});
                    } finally {
                        if (fileOutputStream2 != null) {
                            fileOutputStream2.close();
                        }
                        if (in2 != null) {
                            in2.close();
                        }
                        urlConnection2.disconnect();
                    }
                }
                // After a new download, the old extraction no longer matches, so the flag is
                // cleared until LoadStyleTask records a complete extraction.
                MainActivity.this.styleComplete = false;
                MainActivity.this.settings.edit().putBoolean("styleComplete", false).apply();
            } catch (Exception e2) {
                e2.printStackTrace();
                MainActivity.this.handler.removeMessages(16);
                return Boolean.FALSE;
            }
            MainActivity.this.handler.removeMessages(16);
            return Boolean.TRUE;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // No null check is needed here, because this task only starts from downloadCallback,
            // after showNewStyleVersionDialog has created messageDialog.
            MainActivity.this.messageDialog.setProgress(values[0].intValue());
        }

        /**
         * Success chains extraction on the same executor under the updating title, which restarts
         * the dot animation. Failure only changes the title, because the dialog's buttons were
         * already cleared by downloadCallback.
         */
        @Override
        protected void handleResult(Context target, Boolean result) {
            super.handleResult(target, result);
            if (result.booleanValue()) {
                System.out.println("開始下載 : 下載成功");
                MainActivity.this.dialogTitle = MainActivity.this.resources.getString(R.string.updating);
                MainActivity.this.messageDialog.setTitle(MainActivity.this.dialogTitle);
                MainActivity owner = MainActivity.this;
                MainActivity mainActivity = MainActivity.this;
                owner.loadStyleTask = mainActivity.new LoadStyleTask(MainActivity.this);
                MainActivity.this.loadStyleTask.executeOnExecutor(MainActivity.this.executor, new Void[0]);
                return;
            }
            System.out.println("開始下載 : 下載失敗");
            MainActivity.this.dialogTitle = MainActivity.this.resources.getString(R.string.download_failed);
            MainActivity.this.messageDialog.setTitle(MainActivity.this.dialogTitle);
        }
    }

    /**
     * Touches a view, so callers use it only on the main thread (onResume, loadConfig and the
     * permission dialog).
     */
    public void setStatusText(String txt) {
        this.fileNameText.setText(txt);
    }

    private void startConnectService() {
        startService(new Intent(this, ConnectService.class));
    }

    /**
     * Fetches the remote version file and routes the startup. It posts 17 for a newer app, 7 for a
     * newer style and 5 otherwise.
     */
    private class CheckVersionThread extends Thread {
        int maxTryCount;
        boolean result;

        private CheckVersionThread() {
            // Allows at most two fetch attempts. result records whether the latest attempt
            // succeeded.
            this.maxTryCount = 2;
            this.result = true;
        }

        @Override
        public void run() {
            // Reads the default and local style versions through StyleManager, stores the current
            // app version in preferences and reloads style_version. A zip left over from an
            // earlier run is deleted so that LoadStyleTask falls back to the bundled style unless
            // a new download happens.
            StyleManager.loadStyleConfig(MainActivity.this);
            MainActivity.this.defaultStyleVersion = StyleManager.readDefaultStyleVersion(MainActivity.this);
            MainActivity.this.localStyleVersion = StyleManager.readStyleVersion(MainActivity.this);
            MainActivity.this.settings.edit().putString("app_version", MainActivity.this.appVersion).apply();
            MainActivity.this.styleVersion = MainActivity.this.settings.getFloat("style_version", 0.0f);
            try {
                if (MainActivity.this.styleZipFile.exists()) {
                    MainActivity.this.styleZipFile.delete();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            float serverAppVersion = 0.0f;
            // first line holds the style version, second line the app version
            String firstLine = "";
            String secondLine = "";
            int count = 0;
            // Trace: count 0 makes the first attempt; a failure sets count to 1 for the second
            // attempt, and another failure sets it to 2, which ends the loop. A successful attempt
            // breaks at once. With no network, no attempt is made at all.
            while (true) {
                int nextCount = count + 1;
                if (count >= this.maxTryCount || !MainActivity.this.networkAvailable) {
                    break;
                }
                try {
                    URL checkTxtUrl = new URL(MainActivity.this.styleVersionUrl);
                    System.out.println("即將連到 styleurl = " + MainActivity.this.styleVersionUrl);
                    if (URLUtil.isHttpsUrl(MainActivity.this.styleVersionUrl)) {
                        HttpsURLConnection urlConnection = (HttpsURLConnection) checkTxtUrl.openConnection();
                        urlConnection.addRequestProperty("Cache-Control", "no-cache");
                        urlConnection.setRequestProperty("Connection", "close");
                        // Five-second connect and read timeouts keep a stalled server from holding
                        // up startup.
                        urlConnection.setConnectTimeout(5000);
                        urlConnection.setReadTimeout(5000);
                        try {
                        urlConnection.connect();
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        try {
                        int lineCount = 0;
                        while (true) {
                            String readLine = br.readLine();
                            if (readLine == null) {
                                break;
                            }
                            System.out.println("ver 字串 : " + readLine);
                            // Only the first two lines are kept. Any further lines are read but
                            // ignored.
                            switch (lineCount) {
                                case 0:
                                    firstLine = readLine;
                                    break;
                                case 1:
                                    secondLine = readLine;
                                    break;
                            }
                            lineCount++;
                        }
                        } finally {
                            br.close();
                        }
                        } finally {
                            urlConnection.disconnect();
                        }
                    } else {
                        HttpURLConnection urlConnection2 = (HttpURLConnection) checkTxtUrl.openConnection();
                        urlConnection2.addRequestProperty("Cache-Control", "no-cache");
                        urlConnection2.setRequestProperty("Connection", "close");
                        urlConnection2.setConnectTimeout(5000);
                        urlConnection2.setReadTimeout(5000);
                        try {
                        urlConnection2.connect();
                        BufferedReader br2 = new BufferedReader(new InputStreamReader(urlConnection2.getInputStream()));
                        try {
                        int lineCount2 = 0;
                        while (true) {
                            String readLine2 = br2.readLine();
                            if (readLine2 == null) {
                                break;
                            }
                            System.out.println("ver 字串 : " + readLine2);
                            switch (lineCount2) {
                                case 0:
                                    firstLine = readLine2;
                                    break;
                                case 1:
                                    secondLine = readLine2;
                                    break;
                            }
                            lineCount2++;
                        }
                        } finally {
                            br2.close();
                        }
                        } finally {
                            urlConnection2.disconnect();
                        }
                    }
                    this.result = true;
                } catch (Exception e3) {
                    e3.printStackTrace();
                    this.result = false;
                }
                if (this.result) {
                    break;
                }
                count = nextCount;
            }
            // Example: appVersion "1.5" and a second line of "1.6" post 17 and end the thread. A
            // value that is not a float, such as "1.2.3", throws, and the thread moves on to the
            // style check. Offline, or with no second line, the server version stays 0.0, so no
            // update is offered.
            try {
                float currentAppVersion = Float.parseFloat(MainActivity.this.appVersion);
                if (MainActivity.this.networkAvailable && !secondLine.isEmpty()) {
                    serverAppVersion = Float.parseFloat(secondLine);
                }
                System.out.println("app版本的比較  原 : " + currentAppVersion + " , 新 : " + serverAppVersion);
                if (currentAppVersion < serverAppVersion) {
                    System.out.println("app版本的比較 進行更新");
                    MainActivity.this.handler.sendEmptyMessage(17);
                    return;
                }
                System.out.println("app版本的比較 不進行更新");
            } catch (Exception e4) {
                System.out.println("app版本的比較 出現錯誤 : " + e4.getMessage());
                e4.printStackTrace();
            }
            System.out.println("app版本的比較 通過");
            // Offline, the style check is skipped and message 5 uses what is already on the
            // device.
            if (!MainActivity.this.networkAvailable) {
                firstLine = null;
            }
            if (firstLine == null || firstLine.equals("")) {
                System.out.println("沒有新版本, 讀取config 1");
                if (!MainActivity.this.styleExists()) {
                    System.out.println("沒有新版本, 讀取config 2");
                    StyleManager.loadStyleConfig(MainActivity.this);
                }
                System.out.println("沒有新版本, 讀取config 3");
                MainActivity.this.handler.sendEmptyMessage(5);
                return;
            }
            System.out.println("找到版本 : " + firstLine + ", now版本 : " + MainActivity.this.styleVersion);
            try {
                MainActivity.this.newStyleVersion = Float.parseFloat(firstLine);
            } catch (NumberFormatException e5) {
                System.err.println("轉換浮點數錯誤 : " + e5.getMessage());
                MainActivity.this.newStyleVersion = 0.0f;
            }
            // A new style must be higher than both the recorded and the default version. Example:
            // recorded 1.0, default 1.1 and server 1.1 post 5, while server 1.2 posts 7. An
            // unparsable line becomes 0.0 and also posts 5.
            if (MainActivity.this.newStyleVersion <= MainActivity.this.styleVersion || MainActivity.this.newStyleVersion <= MainActivity.this.defaultStyleVersion) {
                System.out.println("沒有新版本, 讀取config 1-1");
                if (!MainActivity.this.styleExists()) {
                    System.out.println("沒有新版本, 讀取config 1-2");
                    StyleManager.loadStyleConfig(MainActivity.this);
                }
                System.out.println("沒有新版本, 讀取config 1-3");
                MainActivity.this.handler.sendEmptyMessage(5);
                return;
            }
            StyleManager.loadStyleConfig(MainActivity.this);
            MainActivity.this.handler.sendEmptyMessage(7);
        }
    }

    /**
     * Requires initViews to have run first, because it styles mainBackground and loadFileBar.
     */
    private void initStyle() {
        StyleManager.initScreenStyle(this);
        StyleManager.applyLoadingOrMainBackground(this.mainBackground, this);
        StyleManager.applyLoadingOrMainBackground(this.loadFileBar, this);
        StyleManager.init();
    }

    /**
     * Checks only that the "style" directory exists. Whether it is complete is tracked separately
     * by styleComplete.
     */
    private boolean styleExists() {
        if (new File(getFilesDir(), "style").exists()) {
            return true;
        }
        return false;
    }

    public static void setWebFunctionMap(Map<String, String> serverFunction) {
        webFunctionMap = serverFunction;
    }

    /**
     * Parses the existing style config off the main thread, then posts 9 to start the login step.
     */
    public class ParseConfigThread extends Thread {
        public ParseConfigThread() {
        }

        @Override
        public void run() {
            System.out.println("開始解析config");
            StyleManager.loadStyleConfig(MainActivity.this);
            MainActivity.this.handler.sendEmptyMessage(9);
        }
    }

    /**
     * The cast requires the loading bar's background to be an AnimationDrawable. The dialog can't
     * be cancelled and offers only the download button, whose other branch is handled in
     * downloadCallback.
     */
    private void showNewStyleVersionDialog() {
        ((AnimationDrawable) this.loadFileBar.getBackground()).stop();
        setLoadingVisible(false);
        this.messageDialog = new MessageDialog(this, "common");
        this.dialogTitle = this.resources.getString(R.string.there_is_new_version);
        this.messageDialog.setTitle(this.dialogTitle);
        this.messageDialog.showContent(this.resources.getString(R.string.new_version) + " : " + this.newStyleVersion + "\n" + this.resources.getString(R.string.now_version) + " : " + this.styleVersion);
        this.messageDialog.setOkButton(this.resources.getString(R.string.download_update), this.downloadCallback);
        this.messageDialog.setCancelable(false);
        this.messageDialog.show();
    }

    /**
     * marketDialog is created once and reused, so its title is set only on first creation, while
     * its content and button are set again on every call.
     */
    private void showNewAppVersionDialog() {
        ((AnimationDrawable) this.loadFileBar.getBackground()).stop();
        setLoadingVisible(false);
        if (this.marketDialog == null) {
            this.marketDialog = new MessageDialog(this, "common");
            this.marketDialog.setTitle(this.resources.getString(R.string.there_is_new_version));
        }
        this.marketDialog.setCancelable(false);
        this.marketDialog.showContent(this.resources.getString(R.string.to_play_market));
        this.marketDialog.setOkButton(this.resources.getString(R.string.ok), this.marketCallback);
        this.marketDialog.show();
    }

    /**
     * Opens a non-cancelable progress dialog starting at 0 before queueing LoadStyleTask.
     * handleResult later adds the button that leads either to a restart or to closing the
     * activity.
     */
    private void startLoadStyle() {
        ((AnimationDrawable) this.loadFileBar.getBackground()).stop();
        setLoadingVisible(false);
        this.messageDialog = new MessageDialog(this, "common");
        this.dialogTitle = this.resources.getString(R.string.updating);
        this.messageDialog.setTitle(this.dialogTitle);
        this.messageDialog.setCancelable(false);
        this.messageDialog.setProgress(0);
        this.messageDialog.show();
        this.loadStyleTask = new LoadStyleTask(this);
        this.loadStyleTask.executeOnExecutor(this.executor, new Void[0]);
    }

    /**
     * backDialog is built lazily on the first back press and reused afterwards. Both of its
     * buttons go through exitCallback.
     */
    @Override
    public void onBackPressed() {
        System.out.println("按下返回 : ");
        if (this.backDialog == null) {
            this.backDialog = new MessageDialog(this, "common");
            this.backDialog.setTitle(this.resources.getString(R.string.back));
            this.backDialog.showContent(this.resources.getString(R.string.back_ask));
            this.backDialog.setOkButton(this.resources.getString(R.string.ok), this.exitCallback);
            this.backDialog.setCancelButton(this.resources.getString(R.string.cancel), this.exitCallback);
        }
        this.backDialog.show();
    }
}
