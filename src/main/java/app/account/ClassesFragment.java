/*
 * Loads the course list, shows it in a searchable ListView, and opens a course's content fragment
 * when a row is tapped. initViews calls load, and pull-to-refresh calls refresh; both read the
 * Paper cache, the cache age and the network state, then start a ClassesLoader thread. That thread
 * may fetch and parse the list through an ApiRequestTask, then posts a result code to the handler,
 * where the UI work happens. The fields classes, loading, tasks and threads are shared between the
 * UI thread and the loader, and cancelPending clears the tasks and threads before each new load.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.ClassFilterAdapter;

import com.obtatec.lol.awesome.TextAwesome;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//科目 列表
public class ClassesFragment extends Fragment {

    /**
     * Set in onCreate and cast to InfoActivity at every use, so the host activity must be an
     * InfoActivity or a ClassCastException is thrown.
     */
    private Context activity;
    private Resources resources;
    private View rootView;
    //用來接收Threads和AsyncTask的list
    private List<ApiRequestTask> tasks = new ArrayList<>();
    /**
     * Holds only ClassesLoader threads; cancelPending interrupts them and empties the list before
     * each load.
     */
    private List<Thread> threads = new ArrayList<>();

    //設定
    private SharedPreferences cachePrefs;
    /**
     * Used from the loader thread to store update_time in seconds, which the next load or refresh
     * reads back to compute cacheAge.
     */
    private SharedPreferences.Editor prefsEditor;
    //cache 的資料才多舊
    private Long cacheAge;
    //有沒有上網
    private boolean networkConnected;

    //是否正在載入資料
    private boolean loading = false;

    /**
     * Pull-to-refresh runs refresh(), which turns the spinner off at once and relies on the
     * activity's loading indicator instead.
     */
    private SwipeRefreshLayout swipeRefresh;//下拉刷新
    private ClassesLoader loader;
    //執行 雲端資料庫 請求
    private ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    // 此頁面的資料 ， 課程列表
    private List<Map<String, Object>> classes = null;

    private FragmentManager fragmentManager;
    /**
     * Null until the first showAdapter call; the text watcher and the message 2 case both check
     * for null before using it.
     */
    private ClassFilterAdapter adapter;

    //跳轉到書籍內容
    private ListView classesList;
    private LinearLayout searchLayout;
    private TextAwesome searchIcon;
    private EditText searchText;

    /**
     * Caches the activity and its resources here, so they exist before onCreateView and initViews
     * use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = activity.getResources();
        System.out.println("###開始創造");
    }

    /**
     * The inflated view is kept in rootView and handed back when the fragment's view is recreated,
     * so the layout is inflated only once per instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("###調用 classes onCreateView ");
        //沒有緩存 view 時才 inflate
        if (rootView == null) {
            System.out.println("###View null ");
            rootView = inflater.inflate(R.layout.fragment_classes, container, false);
        }

        //資料儲存器 初始化
        Paper.init(activity);
        // The prefs file under this name holds update_time, the second count of the last
        // successful cloud fetch.
        String key = "image_cache";
        cachePrefs = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
        prefsEditor = cachePrefs.edit();
        return rootView;
    }

    /**
     * initViews calls getView(), which is non-null only after onCreateView has returned rootView,
     * so it must run from here or later.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        System.out.println("###調用 ActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // 初始化 view
        initViews();
    }

    /**
     * Cancels the loader, clears loading so that the next load() is not skipped, and drops a
     * pending open (2) or failure (153) message so it cannot touch the torn-down view;
     * cancelPending also removes message 1.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelPending();
        loading = false;
        handler.removeMessages(2);
        handler.removeMessages(153);
        searchText.removeTextChangedListener(searchWatcher);
        // 隱藏鍵盤
        ((InfoActivity) activity).hideImm(rootView);
    }

    /**
     * The executor belongs to the fragment instance, not its view, so it survives view recreation
     * and is shut down only here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    //初始化 view
    private void initViews() {
        //顯示進度條
        System.out.println("###調用 settings");
        ((InfoActivity) activity).setLoadingVisible(true);
        ((InfoActivity) getActivity()).setAppIconAction(false, null);

        ((InfoActivity) activity).showTag("classes_Name", "classes_path");

        //分頁 控制器
        fragmentManager = getFragmentManager();

        // Views are looked up again on every initViews call because rootView may be reused with a
        // new fragment view cycle.
        searchIcon = (TextAwesome) getView().findViewById(R.id.serchClassImg);
        searchLayout = (LinearLayout) getView().findViewById(R.id.serchClassLayout);
        searchText = (EditText) getView().findViewById(R.id.serchClassText);

        classesList = (ListView) getView().findViewById(R.id.classesGrid);
        classesList.setOnItemClickListener(itemClickListener);

        swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeToRefresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        //風格化 搜尋列
        StyleManager.applyStrokeBorder(searchLayout,null, null, resources);
        //風格化搜尋 icon
        StyleManager.applyDefaultStyle(searchIcon, false);
        //獲取搜尋列default, 字 顏色
        int searchFontColor = StyleManager.getDefaultTextColor(searchText);
        //獲取提示字 內容的 默認 顏色
        int searchFontHitColor = StyleManager.getHintColor(searchText);
        //設置 search text 的 字體 顏色
        searchText.setTextColor(searchFontColor);
        searchText.setHintTextColor(searchFontHitColor);
        //加載數據列表
        load();
    }

    // 監聽搜尋列文字更變
    TextWatcher searchWatcher = new TextWatcher() {

        // Filters the adapter on every change. The watcher is attached only in showAdapter and
        // removed during load and refresh, so typing while a load runs does not filter.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 當文字變化 , 搜尋
            String filterKeyword = s.toString();
            if (adapter != null) {
                adapter.filter(filterKeyword);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // 刷新監聽器
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh();
        }
    };
    // 列表點選 監聽器
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        // Shows the loading indicator, hides the keyboard, then posts message 2 with the row
        // position in arg1 after 500 ms; onDestroyView removes it if the view goes first.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // 顯示提示後再開啟下一 fragment
            ((InfoActivity) activity).setLoadingVisible(true);
            // 隱藏鍵盤
            ((InfoActivity) activity).hideImm(view);
            Message message = handler.obtainMessage(2);
            message.arg1 = position;
            handler.sendMessageDelayed(message, 500);
        }
    };

    // handler 消息循環監聽器
     Handler handler = new Handler() {
        // Result codes come from ClassesLoader: 1 means a non-empty list, 152 an empty list and
        // 153 a failed load; code 2 comes from a row tap.
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // 完成載入資料
                case 1:
                    try {
                        //首次加載
                        showAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // 開啟課程內容
                case 2:
                    System.out.println("ClassesContentFragment2＠1");
                    //找到已存在的 contentFragment
                    ClassesContentFragment contentFrag = (ClassesContentFragment) fragmentManager
                            .findFragmentByTag("classesContent");
                    if (contentFrag == null) {
                        System.out.println("ClassesContentFragment2＠2");
                        // 創造一個 contentFrag
                        contentFrag = new ClassesContentFragment();
                    }
                    // 傳送 sid到  下一個書籍主頁 , 因為每一個Fragment 都是可重複使用的
                    if (adapter != null) {
                        System.out.println("ClassesContentFragment2＠3");
                        // 設定Id
                        contentFrag.setCourseKey(adapter.getSid(message.arg1));
                        //下一個接口載入
                        fragmentManager
                                .beginTransaction()
                                .replace(R.id.contentFragment, contentFrag,
                                        "classesContent").commit();
                        // Returning here leaves the loading indicator on; it is hidden below only
                        // when there is no adapter to read a key from.
                        return;
                    }
                    System.out.println("ClassesContentFragment4＠1");
                    ((InfoActivity) activity).setLoadingVisible(false);
                    break;
                // An empty list clears loading and the indicator but builds no adapter and shows
                // no failure view.
                case 152:
                    //找不到課程資訊
                    loading = false;
                    //關閉 progress dialog
                    ((InfoActivity) activity).setLoadingVisible(false);
                    break;
                // A null list that was not cancelled clears loading and shows the activity's
                // failure view.
                case 153:
                    loading = false;
                    //關閉 progress dialog
                    ((InfoActivity) activity).setLoadingVisible(false);
                    //顯示錯誤
                    ((InfoActivity) activity).setLoadingFailVisible(true);
                    break;
            }
        }
    };

    //顯示 搜尋列表
    private void showAdapter() {
        try {
            // Removing the watcher before adding it means it is attached once, even if showAdapter
            // runs more than once.
            searchText.removeTextChangedListener(searchWatcher);
            searchText.addTextChangedListener(searchWatcher);
            getView().setVisibility(View.VISIBLE);
            loading = false;
            //關閉讀取 progress
            ((InfoActivity) activity).setLoadingVisible(false);
            ((InfoActivity) activity).setLoadingFailVisible(false);
            // A new adapter is built over the current classes on every successful load, which
            // drops any earlier filter state in the adapter.
            adapter = new ClassFilterAdapter(activity, classes);
            classesList.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 刷新 Fragment 的所有資料
    public void refresh() {
        // 重設狀態 , 設定 loading 為 true
        loading = true;
        // Unlike load, refresh has no loading guard and keeps the page visible; cancelPending
        // stops a running loader so that this one replaces it.
        searchText.removeTextChangedListener(searchWatcher);
        ((InfoActivity) activity).setLoadingVisible(true);
        cancelPending();

        // Returns null when nothing has been cached yet; ClassesLoader treats null as the no-cache
        // case.
        classes = (List<Map<String, Object>>) Paper.book().read("classesInfoList", null);
        // 取得上次更新時間距離此刻 (秒)
        cacheAge = System.currentTimeMillis() / 1000 - cachePrefs.getLong("update_time", 0);

        // networkConnected is read by ClassesLoader only when there is no cached list, because the
        // age test alone can force a fetch.
        ConnectivityManager connManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        //有沒有開網
        networkConnected = netInfo != null && netInfo.isConnectedOrConnecting();

        //開始繼續更新
        loader = new ClassesLoader();
        // Registered before start so that cancelPending can interrupt it.
        threads.add(loader);
        loader.start();
        //關閉刷新動畫
        swipeRefresh.setRefreshing(false);
    }

    // 首次加載時, 刷新UI 相關資料, 刷新 Fragment 的所有資料
    public void load() {
        // The guard skips a second load while one is running; loading is cleared by showAdapter,
        // the 152 and 153 cases and onDestroyView.
        if (loading) {
            return;
        }
        loading = true;
        // 暫時移除TextWatcher , 忽略文字改變
        searchText.removeTextChangedListener(searchWatcher);
        // 隱藏頁面
        getView().setVisibility(View.INVISIBLE);
        //顯示 loading
        ((InfoActivity) activity).setLoadingVisible(true);
        // Any earlier loader and task are cancelled before the cache is read again, so only the
        // newest loader's result should reach the handler.
        cancelPending();

        // 取得課程列表物件
        classes = (List<Map<String, Object>>) Paper.book().read("classesInfoList", null);
        // 取得上次更新時間距離此刻 (秒)
        cacheAge = System.currentTimeMillis() / 1000 - cachePrefs.getLong("update_time", 0);

        // 檢查網路連線狀態
        ConnectivityManager connManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        //有沒有連上網路
        networkConnected = netInfo != null && netInfo.isConnectedOrConnecting();

        //更新 執行緒開始
        loader = new ClassesLoader();
        threads.add(loader);
        loader.start();
    }

    // 取消待處理的工作
    private void cancelPending() {
        //清空 AsyncTask list
        InfoActivity.cancelAsyncTasks(tasks);
        tasks.clear();
        //清空 Threads
        InfoActivity.interruptThreads(threads);
        threads.clear();
        // 移除待處理handler 資料
        handler.removeMessages(1);
    }

    // 從雲端取得 課程列表
    private class ClassesLoader extends Thread {

        /**
         * && binds tighter than ||, so it fetches when there is no cache and a connection, or when
         * the cache is older than 86400 seconds whatever the network. If update_time was never
         * saved, the default 0 makes cacheAge equal to the current epoch seconds, far above 86400,
         * so the first run always fetches. Otherwise the cached list is used.
         */
        @Override
        public void run() {
            //請求是否被取消
            boolean cancelled = false;
            //沒有快取且有網路, 或快取過期時, 從雲端載入
            if (classes == null && networkConnected
                    || cacheAge > 86400L) {
                // 從 雲端資料庫的課程資料
                AsyncTask<String, Integer, List<Object>> task = new ApiRequestTask(
                        activity, null);
                // 執行 api, 獲取課程資料
                String api = "cloud.php?enc=";
                // Logged-in users get cloud.php and others get cloud_deps.php; both go to the
                // single-thread executor, so requests run one at a time.
                if (MainActivity.isLoggedIn) {
                    task.executeOnExecutor(executor, api);
                } else {
                    api = "cloud_deps.php?enc=";
                    task.executeOnExecutor(executor, api);
                }
                tasks.add((ApiRequestTask) task);
                // task.get() blocks this loader thread until the request ends. A cancel raises
                // CancellationException. Other exceptions leave classes unchanged, so a cached
                // list from before is still shown.
                try {
                    //獲取json 結果
                    String apiRes = (String) task.get().get(0);
                    //解析資料
                    classes = parseClasses(apiRes);
                    //儲存到 Paper
                    Paper.book().write("classesInfoList",classes);
                    // 更新更新時間 的 設定檔
                    prefsEditor.putLong("update_time", System.currentTimeMillis() / 1000);
                    // apply writes the timestamp asynchronously and does not block the loader
                    // thread.
                    prefsEditor.apply();
                } catch (CancellationException e) {
                    //已取消
                    cancelled = true;
                } catch (Exception e) {
                    // 如果有其他出現錯誤, 即顯示錯誤
                    e.printStackTrace();
                }
            }

            // Only these posts reach the UI: a non-empty list sends 1, an empty list sends 152,
            // and null sends 153, unless the request was cancelled, in which case nothing is
            // posted.
            if (classes != null && classes.size() > 0) {
                handler.sendEmptyMessage(1);
            } else if (classes != null && classes.size() == 0) {
                //沒有課程資料
                handler.sendEmptyMessage(152);
            } else {
                //已取消時 不通知
                if (cancelled) {
                    return;
                }
                handler.sendEmptyMessage(153);
            }
        }

        // 解析從 雲端 讀取到的資料
        private List<Map<String, Object>> parseClasses(String json) {
            // Null input and a reply that does not parse whole give null, so run saves nothing
            // and reports a failure (153); a list, possibly empty, comes only from a whole reply.
            if (json == null) {
                return null;
            }
            // This local list shadows the classesList ListView field inside this method.
            List<Map<String, Object>> classesList = new ArrayList<Map<String, Object>>();
            try {
                //json array 解析
                JSONArray jsonArray = new JSONArray(json);
                // Every element must be a JSON object, and getString coerces non-string values to
                // text, so a numeric tcount is stored as a string.
                for (int i = 0; i < jsonArray.length(); i++) {
                    //本課程資料
                    Map<String, Object> aClass = new HashMap<String, Object>();
                    //json 物件
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    // 課程Key
                    aClass.put("sID", jsonObj.getString("sID"));
                    // 課程叫 顯示名稱
                    aClass.put("sName", jsonObj.getString("sName"));
                    // 課程 別名
                    aClass.put("sNameAlisa", jsonObj.getString("sNameAlisa"));

                    // 課程期限
                    if (jsonObj.has("expiry")) {
                        // When the key is present its string form is stored; when it is absent the
                        // map gets a null value, so readers must handle both.
                        String expiryDate = jsonObj.optString("expiry");
                        aClass.put("expiry", expiryDate);
                    } else {
                        aClass.put("expiry", null);
                    }
                    // sID, sName, sNameAlisa and tcount are required. Missing any of them fails
                    // the whole reply.
                    aClass.put("tcount", jsonObj.getString("tcount"));
                    // 把 課程資訊 注入到 classList
                    classesList.add(aClass);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Any malformed element discards the whole list, including rows already parsed.
                return null;
            }
            return classesList;
        }
    }
}
