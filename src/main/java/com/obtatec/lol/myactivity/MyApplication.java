/*
 * Application object that sets up process-wide state at start-up. It reads the language list from
 * a raw XML resource, maps each code to a Locale, picks the saved or first language, saves it back
 * and applies it to the base resources, then handles uncaught exceptions itself. Static helpers
 * forward requests to the bound ConnectService through serviceBinder, which serviceConnection
 * fills in once a caller binds with it; until then they retry through messageHandler.
 */
package com.obtatec.lol.myactivity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Xml;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec_itraining_juguang.lol.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;

public class MyApplication extends MultiDexApplication implements Thread.UncaughtExceptionHandler {

    public static MyApplication instance;
    public static ConnectService.KeepAliveBinder serviceBinder = null;
    public static List<Locale> supportedLocales = new ArrayList<>();
    public static List<String> supportedLabels = new ArrayList<>();
    public static String currentLanguageLabel;
    public static String currentLanguageCode;
    public static Locale currentLocale;
    /**
     * Message codes: 1 keeps the session alive, 2 stops it, 3 starts the news-mail alarm and 6
     * starts the broadcast alarm; each is the code its static helper posts while the binder is
     * still null.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    MyApplication.keepServiceAlive();
                    break;
                case 2:
                    MyApplication.stopService();
                    break;
                case 3:
                    MyApplication.startNewsMailChecking();
                    break;
                case 6:
                    MyApplication.startBroadcastChecking();
            }
        }
    };

    public Locale[] allLocales;
    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder ibinder) {
            //Update binder reference
            serviceBinder = (ConnectService.KeepAliveBinder) ibinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            //This is called when the connection with
            //the service has been unexpectedly disconnected,
            //which means that the service has crashed
        }
    };
    /**
     * Language codes read from lang.xml, one per item tag and index-aligned with supportedLabels.
     */
    private List<String> languageCodes = new ArrayList<>();
    SharedPreferences preferences;

    /**
     * Until a binder exists, each helper reposts its own message code with a 5000 ms delay, so the
     * request is retried every five seconds and runs only once the service is bound; this one
     * posts code 1.
     */
    public static void keepServiceAlive() {
        System.out.println("開始 keep service 1");
        if (null == serviceBinder) {
            messageHandler.sendEmptyMessageDelayed(1, 5000);
        } else {
            System.out.println("開始 keep service 2");
            serviceBinder.keepLoggedIn();
        }
    }

    public static void startBroadcastChecking() {
        if (null == serviceBinder) {
            messageHandler.sendEmptyMessageDelayed(6, 5000);
        } else {
            serviceBinder.startBroadcastChecking();
        }
    }

    public static void startNewsMailChecking() {
        System.out.println("開始 startPushService 1");
        if (null == serviceBinder) {
            messageHandler.sendEmptyMessageDelayed(3, 5000);
        } else {
            System.out.println("開始 startPushService 2");
            serviceBinder.startNewsMailChecking();
        }
    }

    public static void stopService() {
        System.out.println("停止 stop service");
        if (null == serviceBinder) {
            messageHandler.sendEmptyMessageDelayed(2, 5000);
        } else {
            serviceBinder.stopConnect2();
        }
    }

    /**
     * Appends to languageCodes and supportedLabels for each item element; any exception is printed
     * and parsing stops, keeping the entries already read.
     */
    public void loadLanguages() {
        InputStream lang = null;
        try {
            Resources res = getResources();
            //讀取raw/lang的內容
            lang = res.openRawResource(R.raw.lang);
            //創建Pull對象，以解析lang.xml
            XmlPullParser xmlParser = Xml.newPullParser();
            //設定xmlParser進行解析工作
            xmlParser.setInput(lang, "UTF-8");
            //取得事件類型
            int eventType = xmlParser.getEventType();

            //開始解析，直到結束(end of document)
            while (eventType != XmlPullParser.END_DOCUMENT) {
                //在開始標籤事件
                if (eventType == XmlPullParser.START_TAG) {
                    //判斷標籤名稱是否為 item
                    if (xmlParser.getName().equals("item")) {
                        //取得value屬性內容，此為語言代碼
                        String code = xmlParser.getAttributeValue(null, "value");
                        // An item without a value attribute still gets an entry so codes and
                        // labels keep the same positions.
                        if (code == null) {
                            code = "";
                        }
                        this.languageCodes.add(code);
                        //取得標籤內容，此為語言名稱
                        String name = xmlParser.nextText();
                        supportedLabels.add(name);
                    }
                }
                //下一個元素
                eventType = xmlParser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether parsing succeeded or not.
            if (lang != null) {
                try {
                    lang.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Relaunches MainActivity in a new task from its stored context, finishes that context when it
     * is an activity, then exits the process; MainActivity.activityContext must be set before this
     * is called.
     */
    public void restartApp() {
        Intent i = new Intent(MainActivity.activityContext, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity.activityContext.startActivity(i);
        if (MainActivity.activityContext instanceof Activity) {
            ((Activity) MainActivity.activityContext).finish();
        }
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("image_cache", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // HTTPS is switched on in the image_cache preferences only on API 21 and above; a
            // failure writing it is printed and start-up continues.
            if (Build.VERSION.SDK_INT < 21) {
                editor.putBoolean("use_https", false);
            } else {
                editor.putBoolean("use_https", true);
            }
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("進入application");
        instance = this;

        this.loadLanguages();
        // From here on an uncaught exception on any thread goes to uncaughtException below.
        Thread.setDefaultUncaughtExceptionHandler(this);
        this.allLocales = Locale.getAvailableLocales();
        // Maps each code to the first available Locale with that language; zh_TW and zh_CN are
        // split into language zh and a country. A code that no available locale matches adds
        // nothing to supportedLocales.
        for (int i = 0; i < this.languageCodes.size(); ++i) {
            String lang = this.languageCodes.get(i);
            String country = "";
            if (lang.equals("zh_TW")) {
                lang = "zh";
                country = "TW";
            }
            if (lang.equals("zh_CN")) {
                lang = "zh";
                country = "CN";
            }

            // For zh, the match only confirms some Chinese locale exists; the value added comes
            // from the country, so zh_TW gives TRADITIONAL_CHINESE and zh_CN or plain zh gives
            // SIMPLIFIED_CHINESE.
            for (Locale thisLocale : allLocales) {
                if (thisLocale.getLanguage().equals(lang)) {
                    if (!lang.equals("zh")) {
                        supportedLocales.add(thisLocale);
                    } else {
                        if (country.equals("TW")) {
                            supportedLocales.add(Locale.TRADITIONAL_CHINESE);
                        } else {
                            supportedLocales.add(Locale.SIMPLIFIED_CHINESE);
                        }
                    }
                    break;
                }
            }
        }
        preferences = this.getSharedPreferences("setting", MODE_PRIVATE);
        // An empty string means no language has been saved yet.
        String crtLang = preferences.getString("language", "");
        System.out.println("lang : 讀取 " + crtLang);

        Locale prefLocale = null;
        // Saved zh_TW and zh_CN map straight to the Chinese constants; any other code takes the
        // first available locale with that language, so a saved en yields whichever English locale
        // getAvailableLocales lists first.
        if (!crtLang.equals("")) {
            if (crtLang.equals("zh_TW")) {
                prefLocale = Locale.TRADITIONAL_CHINESE;
            } else if (crtLang.equals("zh_CN")) {
                prefLocale = Locale.SIMPLIFIED_CHINESE;
            } else {
                for (Locale thisLocale : allLocales) {
                    if (thisLocale.getLanguage().equals(crtLang)) {
                        prefLocale = thisLocale;
                        break;
                    }
                }
            }
        }
        // Falls back to the first supported language when nothing is saved or the saved locale is
        // not in the list; lang.xml needs at least one item that resolves to a locale, since
        // get(0) on an empty list throws.
        if (prefLocale != null) {
            int index = supportedLocales.indexOf(prefLocale);
            if (index != -1) {
                currentLocale = supportedLocales.get(index);
                currentLanguageLabel = supportedLabels.get(index);
            } else {
                currentLocale = supportedLocales.get(0);
                currentLanguageLabel = supportedLabels.get(0);
            }
        } else {
            currentLocale = supportedLocales.get(0);
            currentLanguageLabel = supportedLabels.get(0);
        }
        // The stored code is the bare language except for Chinese, which keeps its country, so
        // TRADITIONAL_CHINESE is saved as zh_TW and read back by the zh_TW branch on the next
        // start.
        currentLanguageCode = currentLocale.getLanguage();
        if (currentLanguageCode.equals("zh"))
            currentLanguageCode += "_" + currentLocale.getCountry();
        System.out.println("displayName : " + currentLanguageCode);
        // commit writes synchronously, so the chosen language is stored before start-up goes on.
        preferences.edit().putString("language", currentLanguageCode).commit();
        // Sets both the JVM default locale and the base resources' configuration so resources load
        // in the chosen language.
        Locale.setDefault(currentLocale);
        Configuration config = new Configuration();
        config.locale = currentLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.getStackTrace();
        try {
            // Wrapped because showing a toast can throw, for example on a thread without a Looper,
            // and the steps below must still run.
            Toast.makeText(getApplicationContext(), "錯誤 : " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        System.out.println("抓到Exception，內容 : " + ex.getMessage());
        ex.printStackTrace();
        // When MainActivity reports a login, a logout request to login.php with a single false
        // parameter is started on its own single-thread executor and the flag is cleared.
        if (MainActivity.isLoggedIn) {
            System.out.println("執行登出動作");
            List<Object> params = new ArrayList<>();
            params.add(false);
            new ApiRequestTask(this, params).executeOnExecutor(Executors.newSingleThreadScheduledExecutor(), "login.php?enc=");
            MainActivity.isLoggedIn = false;
        } else {
            System.out.println("沒有登入, 不動作");
        }
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound,
            // which is caught so the process still exits.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            System.out.println("解除關聯service發生錯誤 " + e.getMessage());
        }
        System.exit(0);
    }

}
