/*
 * Shows a home screen built from three chained loads (home info, news, then mailbook contents),
 * each taken from a Paper cache or requested over the network, in a RecyclerView whose grid spans
 * are worked out on the fly. setupViews runs from onActivityCreated, after the view and
 * preferences exist. It builds the layout managers and adapter and calls loadData; refreshData
 * repeats the load after a swipe and can bypass the home cache. Each loader is a background thread
 * that, when its data must be fetched, blocks on an ApiRequestTask run on a single-thread
 * executor, then posts a message to handler, which starts the next loader or calls showContent,
 * while message 153 shows the failure state. The loading flag keeps loads from overlapping, and
 * clearState drops pending messages, threads, tasks and adapter data before each load and when the
 * view is destroyed.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.HomeAdapter;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec_itraining_juguang.lol.R;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
    /**
     * Pixel sizes read from dimension resources in setupViews. photoSize divides the screen width
     * into grid columns, and dividerSize is the spacing used by the decoration and calcRowSpan.
     * Because they are static, the last fragment to run setupViews sets them for every user.
     */
    public static int dividerSize;
    public static int photoSize;

    /**
     * columns is screenWidth / photoSize. remainingColumns and rowItemCount are running counters
     * for the row that spanSizeLookup is filling. listCount is the number of viewlist items,
     * homeInfo.get(2), and is set by HomeLoader.
     */
    private int screenWidth, rowItemCount, columns, remainingColumns, listCount;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    private NewsLoader newsLoader;
    private MailLoader mailLoader;
    private Context context;
    private Resources resources;
    private HomeAdapter adapter;
    private HomeLoader homeLoader;
    private PhotoItemDecoration photoDecoration;
    private RecyclerView recyclerView;
    /**
     * homeInfo is the parsed home response: index 0 holds one map of plugin flags, index 1 the
     * mailbooks, index 2 the viewlist items shown in the grid. mailContent holds one parsed list
     * per mailbook, appended in mailbook order.
     */
    private List<List<Map<String, Object>>> homeInfo, mailContent;
    private List<Map<String, Object>> newsList;
    private List<Object> newsParams;
    /**
     * Filled by spanSizeLookup: itemRowNums holds the item count of each finished row, rowWidths
     * the calcRowSpan value of that row, and spanSizes the cached span of each position, where 0
     * means not yet computed.
     */
    private List<Integer> itemRowNums = new ArrayList<>(), rowWidths = new ArrayList<>(), spanSizes = new ArrayList<>();
    /**
     * Loader threads and request tasks of the current load, kept so clearState can interrupt and
     * cancel them. asyncTasks is locked because loader threads add to it while clearState empties
     * it.
     */
    private List<Thread> threads = new ArrayList<>();
    private List<ApiRequestTask> asyncTasks = new ArrayList<>();
    /**
     * Set when loadData or refreshData starts a load and cleared by showContent or message 153.
     * While it is set, a second load request is ignored.
     */
    private boolean loading = false;
    private int newsPage = 0;
    /**
     * Seconds since the stored update_time, taken once when a load starts and shared by all three
     * loaders. With no stored time it equals the current epoch seconds, so everything is
     * refetched.
     */
    private Long updateAge;
    private OnRowsComputedListener rowsListener;
    private ExecutorService executor;
    /**
     * Set by the swipe-refresh listener. refreshData consumes it by dropping homeInfo, so
     * HomeLoader has to request the home data again.
     */
    public boolean forceRefresh = false;
    private SwipeRefreshLayout swipeRefresh;

    public NewsFragment() {
        // A single worker thread runs every ApiRequestTask of this fragment, so home, news and
        // mailbook requests execute one at a time, in the order they were submitted.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 實例化context
        context = this.getActivity();
        // 實例化系統資源
        resources = context.getResources();
        // 指定該Fragment會參與應用程式Options選單的產生或終止
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("沒找到 新開view");
        // Inflate the layout for this fragment
        View homeRetView = inflater.inflate(R.layout.fragment_news, container, false);
        //調用paper的局部api
        Paper.init(context);
        //初始化緩存文件
        prefs = context.getSharedPreferences("image_cache", Context.MODE_PRIVATE);
        // The editor is kept and reused by the loader threads to store update_time and
        // cache_clear. apply publishes the in-memory values at once, so a loader that starts later
        // in the same load reads the reset cache_clear.
        prefsEditor = prefs.edit();
        //返回主頁動作
        return homeRetView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView and onViewCreated, so setupViews can rely on getView(), prefs
        // and Paper.init having run.
        super.onActivityCreated(savedInstanceState);
        //倒入布局
        setupViews();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.newsBackground);
        // A pull to refresh marks the load as forced. When offline, it only shows a toast and
        // undoes the flag; otherwise refreshData reloads with the home cache bypassed.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //刷新,resfresh and add data to adapter
                forceRefresh = true;
                //如果network出錯
                if (!isNetworkAvailable()){
                    //顯示連接失敗
                    ToastUtil.showInfoToast(resources.getString(R.string.no_internet), context);
                    // No load starts on this path, so the spinner is stopped here.
                    swipeRefresh.setRefreshing(false);
                    //取消強制刷新
                    forceRefresh = false;
                }else {
                    //刷新頁面
                    refreshData();
                }
            }
        });
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Runs while adapter and recyclerView are still set, because clearState reaches into both.
        clearState();

        recyclerView.clearOnScrollListeners();

        if (adapter != null) {
            // Tears down the pager held by the adapter: page listeners, the tab strip and the
            // pager's fragments are released before the references are nulled.
            if (adapter.pagerHolder != null) {
                System.out.println("清理");
                adapter.pagerHolder.viewPager.clearOnPageChangeListeners();
                adapter.pagerHolder.tabStrip.setViewPager(null);
                adapter.pagerHolder.tabStrip.removeAllViews();
                adapter.pagerHolder.tabStrip = null;
                adapter.pagerHolder.adapter.clearFragments();
                adapter.pagerHolder.adapter = null;

                adapter.pagerHolder = null;
            }
            // Each bitmap is recycled only while it is still live and is then dropped, so recycle
            // is not called on a bitmap a second time.
            if (adapter.loadedDrawable != null) {
                if (!adapter.loadedDrawable.isRecycled()) {
                    adapter.loadedDrawable.recycle();
                }
                adapter.loadedDrawable = null;
            }
            if (adapter.imgTagBitmap != null) {
                if (!adapter.imgTagBitmap.isRecycled()) {
                    adapter.imgTagBitmap.recycle();
                }
                adapter.imgTagBitmap = null;
            }
            if (adapter.videoTagBitmap != null) {
                if (!adapter.videoTagBitmap.isRecycled()) {
                    adapter.videoTagBitmap.recycle();
                }
                adapter.videoTagBitmap = null;
            }
            if (adapter.videoPlayIcon != null) {
                if (!adapter.videoPlayIcon.isRecycled()) {
                    adapter.videoPlayIcon.recycle();
                }
                adapter.videoPlayIcon = null;
            }
        }
        // Detaches the adapter so the RecyclerView no longer holds it or its views once the view
        // is gone.
        recyclerView.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After shutdown, a new executeOnExecutor throws RejectedExecutionException, which
        // MailLoader treats as a signal to stop without posting a message.
        executor.shutdown();
    }

    /**
     * Called once spanSizeLookup has sized the last viewlist item. The lists passed are the
     * fragment's own itemRowNums and rowWidths fields.
     */
    public interface OnRowsComputedListener {
        void onRowsComputed(List<Integer> itemRowNums, List<Integer> rowWidths);
    }

    public void setRowsListener(OnRowsComputedListener listener) {
        this.rowsListener = listener;
    }


    /**
     * Starts a load that prefers cached data. It is skipped while another load runs; otherwise it
     * clears earlier work, resets the row lists and starts HomeLoader, which chains to NewsLoader
     * and MailLoader through handler.
     */
    public void loadData() {
        System.out.println("uploadData~~~~~");
        if (loading) {
            return;
        }

        loading = true;
        System.out.println("uploadData~~~~~2");
        ((InfoActivity) getActivity()).setLoadingVisible(true);

        clearState();

        mailContent = new ArrayList<>();
        itemRowNums = new ArrayList<>();
        rowWidths = new ArrayList<>();

        // Null when nothing is cached yet, which makes HomeLoader request the home data if the
        // network is up.
        homeInfo = Paper.book().read("homeInfoData");

        // A missing update_time reads as 0, so the age becomes the current epoch seconds and is
        // far over the one-day limit.
        updateAge = System.currentTimeMillis() / 1000 - prefs.getLong("update_time", 0);

        homeLoader = new HomeLoader();
        threads.add(homeLoader);
        homeLoader.start();
    }

    /**
     * Reload after a swipe. Unlike loadData, it also clears the adapter's thumbnail cache and
     * recomputes columns from the current screen width. It needs setupViews to have run, because
     * adapter and gridLayoutManager are used directly.
     */
    public void refreshData() {
        if (loading) {
            return;
        }

        loading = true;
        ((InfoActivity) getActivity()).setLoadingVisible(true);
        adapter.thumbCache.clear();
        clearState();
        //get windows size
        screenWidth = ((InfoActivity) context).getScreenWidth();
        // Example: a 1080 px screen with a photoSize of 180 gives 6 columns; integer division
        // drops any remainder.
        columns = screenWidth / photoSize;
        remainingColumns = columns;
        rowItemCount = 0;
        gridLayoutManager.setSpanCount(columns);

        mailContent = new ArrayList<>();
        itemRowNums = new ArrayList<>();
        rowWidths = new ArrayList<>();

        //是否需要强制更新
        if (forceRefresh){
            // A null homeInfo meets HomeLoader's fetch condition (the listener has already checked
            // the network), so the home data is requested even when the cache is fresh. News and
            // mailbooks are still read from their caches first.
            homeInfo = null;
            forceRefresh = false;
        }
        else {
            homeInfo = Paper.book().read("homeInfoData");
        }

        updateAge = System.currentTimeMillis() / 1000 - prefs.getLong("update_time", 0);

        homeLoader = new NewsFragment.HomeLoader();
        threads.add(homeLoader);
        homeLoader.start();
        // Only the swipe spinner stops here; the activity's loading indicator stays on until
        // showContent or message 153.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * The grid manager and adapter must exist before loadData runs, because clearState uses them
     * without null checks.
     */
    private void setupViews() {
        //缓存图片尺寸
        photoSize = resources.getDimensionPixelSize(R.dimen.phtoto_pre_size);
        //缓存分割尺寸
        dividerSize = resources.getDimensionPixelSize(R.dimen.phtoto_divider_size);

        //顯示標籤
        ((InfoActivity) context).showTag("home_Name", "home_path");
        //隱藏主icon
        ((InfoActivity) context).setAppIconAction(false, null);
        //開啟loading icon
        ((InfoActivity) context).setLoadingVisible(true);
        getFragmentManager();

        recyclerView = getView().findViewById(R.id.homeLists);
        recyclerView.clearOnScrollListeners();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLongClickable(true);

        photoDecoration = new PhotoItemDecoration(dividerSize);
        recyclerView.addItemDecoration(photoDecoration);

        screenWidth = ((InfoActivity) context).getScreenWidth();
        columns = screenWidth / photoSize;
        remainingColumns = columns;

        gridLayoutManager = new GridLayoutManager(context, columns);
        // Used instead of the grid when there are no viewlist items; see showContent.
        linearLayoutManager = new LinearLayoutManager(context);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new HomeAdapter(context, recyclerView, gridLayoutManager, this);

        //開始用戶拿取信息
        loadData();
    }

    /**
     * No active network gives null info and counts as unavailable. A connection still being set up
     * counts as available.
     */
    private boolean isNetworkAvailable() {
        //系统的网络服务
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取网络连接信息
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Last step of the chain, run through handler. It shows the view, hides both indicators,
     * installs the span lookup, hands all data to the adapter and picks the layout manager.
     * Exceptions are only printed, and loading is cleared either way, so a failed display does not
     * block the next load.
     */
    private void showContent() {
        System.out.println("開始顯示介面");
        try {
            View view = getView();
            view.setVisibility(View.VISIBLE);
            ((InfoActivity) getActivity()).setLoadingVisible(false);
            ((InfoActivity) context).setLoadingFailVisible(false);
            gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
            adapter.setData(homeInfo, newsList, mailContent, newsPage);
            // With no viewlist items the linear manager is used, so spanSizeLookup is not
            // consulted.
            if (homeInfo.get(2).size() == 0) {
                recyclerView.setLayoutManager(linearLayoutManager);
            } else {
                recyclerView.setLayoutManager(gridLayoutManager);
            }
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loading = false;
    }

    /**
     * Cancels everything an earlier load could still deliver: handler messages, the span lookup,
     * loader threads, request tasks, and the adapter's messages, tasks, threads, thumbnails and
     * data lists. It requires gridLayoutManager and recyclerView to be set.
     */
    private void clearState() {
        // These are all the message codes handler acts on, so no step of an earlier load can run
        // after this.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(153);

        gridLayoutManager.setSpanSizeLookup(null);

        InfoActivity.interruptThreads(threads);
        threads.clear();

        synchronized (asyncTasks) {
            InfoActivity.cancelAsyncTasks(asyncTasks);
            asyncTasks.clear();
        }

        if (adapter != null) {
            recyclerView.setAdapter(null);

            adapter.handler.removeMessages(1);
            adapter.handler.removeMessages(2);
            adapter.handler.removeMessages(5);

            if (adapter.contentGroups != null) {
                adapter.contentGroups.clear();
            }
            if (adapter.mailGroups != null) {
                adapter.mailGroups.clear();
            }
            if (adapter.newsItems != null) {
                adapter.newsItems.clear();
            }
            adapter.thumbIndexes.clear();

            InfoActivity.cancelAsyncTasks(adapter.tasks);
            adapter.tasks.clear();
            InfoActivity.interruptThreads(adapter.threads);
            adapter.threads.clear();

            InfoActivity.recycleBitmaps(adapter.thumbs);
            adapter.thumbs.clear();
            adapter.thumbCache.clear();

            if (adapter.pagerHolder != null) {
                adapter.pagerHolder.adapter.clearFragments();
            }
        }
    }

    /**
     * Locates a position within the finished rows by subtracting each row's item count in turn,
     * and returns {position within its row, item count of that row}. Example: itemRowNums [3, 2,
     * 4] and index 4 give 4 - 3 = 1, then 1 - 2 < 0 stops at row 1, so the result is {1, 2}. A
     * position past the last row returns the leftover and the last row's count.
     */
    private int[] findRowOffset(int index) {
        int itemRowNumsSize = itemRowNums.size();
        System.out.println("itemRowNum = " + itemRowNums.size());
        int rowOffset = index, row;
        for (row = 0; row < itemRowNumsSize; row++) {
            rowOffset = index - itemRowNums.get(row);
            if (rowOffset < 0) {
                break;
            }
            index = rowOffset;
        }
        int[] rowOffsets = new int[2];
        rowOffsets[0] = index;
        if (row == itemRowNumsSize) {
            rowOffsets[1] = itemRowNums.get(row - 1);
        } else {
            rowOffsets[1] = itemRowNums.get(row);
        }
        return rowOffsets;
    }

    /**
     * The value stored per row in rowWidths: the screen width minus rowItem + 1 dividers, split
     * per column, doubled and truncated. Example: 1080 px, divider 8, 3 items, 6 columns gives
     * (1080 - 32) / 6 * 2 = 349.33, stored as 349.
     */
    private int calcRowSpan(int rowItem) {
        return (int) ((float) (screenWidth - dividerSize * (rowItem + 1)) / columns * 2);
    }

    /**
     * True when the position is first in its row. Only rows that spanSizeLookup has already closed
     * are counted.
     */
    private boolean isRowStart(int index) {
        return findRowOffset(index)[0] == 0;
    }

    /**
     * Each grid cell gets spacing on the right and bottom, and on the left only at the start of a
     * row, so neighbouring cells share one gap. Positions at or past listCount get no side
     * spacing.
     */
    private class PhotoItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public PhotoItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect rect, @NonNull View drawee, @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            int index = parent.getChildAdapterPosition(drawee);
            if (index < listCount) {
                if (index != 0) {
                    boolean rowStart = false;
                    try {
                        // Only this exception type is caught; when the row lookup throws it, the
                        // cell gets no left spacing.
                        rowStart = isRowStart(index);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // do nothing
                    }
                    if (!rowStart) {
                        rect.left = 0;
                    } else {
                        rect.left = spacing;
                    }
                } else {
                    rect.left = spacing;
                }
                rect.right = spacing;
            } else {
                rect.left = 0;
                rect.right = 0;
            }
            rect.top = 0;
            rect.bottom = spacing;
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the fragment. Loader threads post to it, so each next step and all view work run
     * there. Message 1 starts NewsLoader, 2 starts MailLoader (or shows content when there are no
     * mailbooks), 3 shows content, and 153 shows the failure state.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Cached news is read first; NewsLoader requests it only when it is missing,
                    // stale, or the cache is marked for clearing.
                    newsList = Paper.book().read("newsData");
                    newsLoader = new NewsLoader(newsPage);
                    threads.add(newsLoader);
                    newsLoader.start();
                    break;
                case 2:
                    if (homeInfo.get(1).size() == 0) {
                        showContent();
                    } else {
                        // Paper returns null when nothing is cached, which is what lets MailLoader
                        // fetch. The empty list set in loadData is replaced here.
                        mailContent = Paper.book().read("mailContentData");
                        mailLoader = new MailLoader();
                        threads.add(mailLoader);
                        mailLoader.start();
                    }
                    break;
                case 3:
                    showContent();
                    break;
                case 153:
                    ((InfoActivity) context).setLoadingVisible(false);
                    ((InfoActivity) context).setLoadingFailVisible(true);
                    // Releases the flag so a new load can start after a failure.
                    loading = false;
            }
        }
    };

    /**
     * Computes a position's span the first time the layout asks, caches it in spanSizes and builds
     * the row lists as it goes. Because remainingColumns is a running counter, rows come out right
     * only if uncomputed positions are asked for in increasing order.
     */
    GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int index) {
            // With no span table yet, the lookup returns 0.
            if (spanSizes.size() == 0) {
                return 0;
            }
            int spanSize = spanSizes.get(index);
            if (spanSize == 0) {
                if (index < listCount) {
                    System.out.println("設置新的長寬");
                    String mov = ((String) homeInfo.get(2).get(index).get("mov"));
                    // The value of mov picks the width. N takes 2 columns. Y takes 4 when exactly
                    // 4 remain in the row, otherwise 3. img takes 3 when exactly 3 remain,
                    // otherwise 2. Any other value keeps 0. Example with 6 columns: N uses 2,
                    // leaving 4; a following Y fills those 4 and closes a row of 2 items; the next
                    // img starts a new row.
                    switch (mov) {
                        case "N": //一般文件枚舉
                            spanSize = 2;
                            break;
                        case "Y": //Video枚舉
                            if (remainingColumns == 4)
                                spanSize = 4;
                            else spanSize = 3;
                            break;
                        case "img": //photo枚舉
                            if (remainingColumns == 3)
                                spanSize = 3;
                            else spanSize = 2;
                            break;
                    }
                    remainingColumns -= spanSize;
                    rowItemCount++;
                    // A row closes only when it is filled exactly or the last viewlist item is
                    // reached. Its item count and width are then recorded and the counters reset.
                    if (remainingColumns == 0 || index == listCount - 1) {
                        remainingColumns = columns;
                        itemRowNums.add(rowItemCount);
                        rowWidths.add(calcRowSpan(rowItemCount));
                        rowItemCount = 0;
                    }
                } else {
                    // The position after the viewlist items spans the full width.
                    spanSize = columns;
                }
                // The cached span lets later calls skip the computation. After the last viewlist
                // item the row lists are complete and are passed to rowsListener.
                if (spanSizes.size() > index) {
                    spanSizes.set(index, spanSize);
                    if (index == listCount - 1) {
                        if (rowsListener != null) {
                            rowsListener.onRowsComputed(itemRowNums, rowWidths);
                        }
                    }
                } else {
                    return spanSize;
                }
                return spanSize;
            } else {
                return spanSize;
            }
        }
    };

    /**
     * Fetches the home data when there is no cached copy and the network is up, when the data is
     * more than a day old, or when cache_clear is 1; otherwise it keeps the cached homeInfo. It
     * then builds spanSizes and posts 1, or posts 153.
     */
    private class HomeLoader extends Thread {
        @Override
        public synchronized void run() {
            int clearCache = prefs.getInt("cache_clear", 0);
            //檢查有沒有Main home Info緩存
            //檢查網路是否能連接
            //超過時間
            boolean isError = false;
            // 60 * 60 * 24 is one day in seconds, compared with updateAge.
            if ((homeInfo == null && isNetworkAvailable()) || updateAge > 60 * 60 * 24 || clearCache == 1) {
                ApiRequestTask task = new ApiRequestTask(context, null);
                // task.get() below blocks this thread until the executor's single thread has run
                // the request.
                task.executeOnExecutor(executor, "index.php?enc=");
                synchronized (asyncTasks) {
                    asyncTasks.add(task);
                }
                try {
                    homeInfo = parseHome((String) task.get().get(0));
                    // Only a result with all three sections is cached and timestamped, and
                    // cache_clear is reset to 0.
                    if (homeInfo != null && homeInfo.size() > 2) {
                        prefsEditor.putLong("update_time", System.currentTimeMillis() / 1000);
                        prefsEditor.putInt("cache_clear", 0);
                        prefsEditor.apply();
                        Paper.book().write("homeInfoData", homeInfo);
                    }
                } catch (CancellationException e) {
                    // Cancellation comes from clearState. Marking it as an error suppresses
                    // message 153, so a replaced load shows no failure.
                    isError = true;
                } catch (InterruptedException e) {
                    // Interrupted by clearState: the thread exits without posting anything.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (homeInfo != null && homeInfo.size() > 2) {
                listCount = homeInfo.get(2).size();
                if (listCount > 0) {
                    // One slot per viewlist item plus one for the position after them, all set to
                    // 0, meaning not yet computed.
                    spanSizes = new ArrayList<>();
                    for (int i = 0; i < listCount + 1; i++) {
                        spanSizes.add(0);
                    }
                }
                //視頻頁面載入
                handler.sendEmptyMessage(1);
            }
            else if (!isError) {
                // Reached when no usable home data exists from either cache or network, unless the
                // request was cancelled.
                handler.sendEmptyMessage(153);
            }
        }

        /**
         * Builds the result in a fixed order: plugin flags together with the mobile value, then
         * mailbooks, then viewlist items; a missing array gives an empty list. A missing plugin
         * object throws NullPointerException at its first use, and malformed JSON throws
         * JSONException. Both are caught and leave fewer than three sections, which HomeLoader
         * rejects. Null input returns null.
         */
        private List<List<Map<String, Object>>> parseHome(String data) {
            if (data == null) {
                return null;
            }
            List<List<Map<String, Object>>> homeInfo = new ArrayList<>();
            try {
                JSONObject home = new JSONObject(data);
                JSONObject plugin = home.optJSONObject("plugin");

                List<Map<String, Object>> plugIns = new ArrayList<>();
                Map<String, Object> plugInDict = new HashMap<>();
                plugInDict.put("userreg", plugin.optString("userreg"));
                plugInDict.put("onlinepay", plugin.optString("onlinepay"));
                plugInDict.put("videomark", plugin.optString("videomark"));
                plugInDict.put("mobile", home.optString("mobile"));
                plugIns.add(plugInDict);
                homeInfo.add(plugIns);

                List<Map<String, Object>> emails = new ArrayList<>();
                JSONArray mailbooks = home.optJSONArray("mailbook");
                if (mailbooks != null) {
                    for (int i = 0; i < mailbooks.length(); i++) {
                        JSONObject mailbook = mailbooks.optJSONObject(i);
                        Map<String, Object> mailbookDict = new HashMap<>();
                        mailbookDict.put("mid", mailbook.optString("mid"));
                        mailbookDict.put("title", mailbook.optString("title"));
                        mailbookDict.put("Content", mailbook.optString("Content"));
                        mailbookDict.put("StartTime", mailbook.optString("StartTime"));
                        mailbookDict.put("EndTime", mailbook.optString("EndTime"));
                        mailbookDict.put("Type", mailbook.optString("Type"));
                        mailbookDict.put("Status", mailbook.optString("Status"));
                        mailbookDict.put("mailcode", mailbook.optString("mailcode"));
                        mailbookDict.put("conetent", mailbook.optString("conetent"));
                        mailbookDict.put("count", mailbook.optString("count"));
                        mailbookDict.put("row_count", mailbook.optString("row_count"));
                        emails.add(mailbookDict);
                    }
                }
                homeInfo.add(emails);

                List<Map<String, Object>> viewLists = new ArrayList<>();
                JSONArray viewlist = home.optJSONArray("viewlist");
                if (viewlist != null) {
                    for (int i = 0; i < viewlist.length(); i++) {
                        JSONObject viewListItem = viewlist.optJSONObject(i);
                        Map<String, Object> viewListItemDict = new HashMap<>();
                        viewListItemDict.put("folder_id", viewListItem.optString("folder_id"));
                        viewListItemDict.put("otype", viewListItem.optString("otype"));
                        viewListItemDict.put("title", viewListItem.optString("title"));
                        viewListItemDict.put("deps", viewListItem.optString("deps"));
                        viewListItemDict.put("sortID", viewListItem.optString("sortID"));
                        viewListItemDict.put("filename", viewListItem.optString("filename"));
                        viewListItemDict.put("convert", viewListItem.optString("convert"));
                        viewListItemDict.put("iphone", viewListItem.optString("iphone"));
                        viewListItemDict.put("Duration", viewListItem.optString("Duration"));
                        viewListItemDict.put("resolution", viewListItem.optString("resolution"));
                        viewListItemDict.put("fps", viewListItem.optString("fps"));
                        viewListItemDict.put("vtype", viewListItem.optString("vtype"));
                        viewListItemDict.put("mov", viewListItem.optString("mov"));
                        viewListItemDict.put("fkeyid", viewListItem.optString("fkeyid"));
                        viewListItemDict.put("HLS", viewListItem.optString("HLS"));
                        viewListItemDict.put("sub_mp4", viewListItem.optString("sub_mp4"));
                        viewLists.add(viewListItemDict);
                    }
                }
                homeInfo.add(viewLists);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
            return homeInfo;
        }
    }

    private class NewsLoader extends Thread {
        /**
         * The argument is not stored; run sends the fragment's newsPage field as the request
         * parameter.
         */
        NewsLoader(int newsPage) {

        }

        /**
         * Turns the news response into one map per row and copies the top-level nextpage into
         * every map. Without a rows array it returns a single row whose fields are all zero, so
         * the list is non-empty and the chain goes on. Malformed JSON returns null, and so does
         * null input.
         */
        private List<Map<String, Object>> parseNews(String data) {
            if (data == null) {
                return null;
            }
            List<Map<String, Object>> newsData = null;
            try {
                JSONObject news = new JSONObject(data);
                newsData = new ArrayList<>();
                int nextPage = news.optInt("nextpage");
                JSONArray rows = news.optJSONArray("rows");
                if (rows != null) {
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.optJSONObject(i);
                        Map<String, Object> rowMap = new HashMap<>();
                        rowMap.put("otype", row.optString("otype"));
                        rowMap.put("Id", row.optString("Id"));
                        rowMap.put("News", row.optString("News"));
                        rowMap.put("updatetime", row.optString("updatetime"));
                        rowMap.put("count", row.optString("count"));
                        rowMap.put("nextpage", nextPage);
                        newsData.add(rowMap);
                    }
                } else {
                    Map<String, Object> rowMap = new HashMap<>();
                    rowMap.put("otype", "0");
                    rowMap.put("Id", "0");
                    rowMap.put("News", "0");
                    rowMap.put("updatetime", "0");
                    rowMap.put("count", "0");
                    rowMap.put("nextpage", 0);
                    newsData.add(rowMap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
            return newsData;
        }

        @Override
        public void run() {
            int clearCache = prefs.getInt("cache_clear", 0);
            boolean isError = false;
            // Same freshness rule as in HomeLoader, applied to newsList. updateAge was taken when
            // the load started, so a stale load refetches here as well.
            if ((newsList == null && isNetworkAvailable()) || updateAge > 60 * 60 * 24 || clearCache == 1) {
                newsParams = new ArrayList<>();
                newsParams.add(newsPage);
                ApiRequestTask task = new ApiRequestTask(context, newsParams);
                task.executeOnExecutor(executor, "news_list.php?enc=");
                synchronized (asyncTasks) {
                    asyncTasks.add(task);
                }
                try {
                    // Unlike in HomeLoader, the result is written and timestamped whatever
                    // parseNews returns; the size check below decides between success and failure.
                    newsList = parseNews((String) task.get().get(0));
                    Paper.book().write("newsData", newsList);
                    prefsEditor.putLong("update_time", System.currentTimeMillis() / 1000);
                    prefsEditor.putInt("cache_clear", 0);
                    prefsEditor.apply();
                } catch (InterruptedException e) {
                    return;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (CancellationException e) {
                    isError = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A non-empty list posts 2. An empty or null list posts 153 unless the request was
            // cancelled; an interrupt has already returned without posting.
            if (newsList != null && newsList.size() > 0) {
                handler.sendEmptyMessage(2);
            } else if (!isError) {
                handler.sendEmptyMessage(153);
            }
        }
    }

    /**
     * Fetches the contents of each mailbook listed in homeInfo.get(1), one blocking request at a
     * time, then posts 3 on success or 153 otherwise.
     */
    private class MailLoader extends Thread {
        //抓取信息
        @Override
        public void run() {
            int clearCache = prefs.getInt("cache_clear", 0);
            boolean isError = false;
            if ((mailContent == null && isNetworkAvailable()) || updateAge > 60 * 60 * 24 || clearCache == 1) {
                //設置空
                mailContent = new ArrayList<>();
                for (int i = 0; i < homeInfo.get(1).size(); i++) {
                    List<Object> params = new ArrayList<>();
                    params.add(homeInfo.get(1).get(i).get("mid"));
                    ApiRequestTask task = new ApiRequestTask(context, params);
                    try {
                        // Between two mailbooks the fragment may have been destroyed and its
                        // executor shut down.
                        task.executeOnExecutor(executor, "show_mailbook.php?enc=");
                        synchronized (asyncTasks) {
                            asyncTasks.add(task);
                        }
                        mailContent.add(parseMails((String) task.get().get(0)));
                        Paper.book().write("mailContentData", mailContent);
                        prefsEditor.putLong("update_time", System.currentTimeMillis() / 1000);
                        prefsEditor.putInt("cache_clear", 0);
                        prefsEditor.apply();
                    } catch (InterruptedException | CancellationException | RejectedExecutionException e) {
                        // An interrupt, a cancellation or a shut-down executor means the load was
                        // abandoned, so the run ends without posting any message.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any other failure marks the whole run as failed, but the remaining
                        // mailbooks are still fetched.
                        isError = true;
                    }
                }
            }
            // One failed mailbook, or no content at all, ends in 153 even when other mailbooks
            // succeeded.
            if (mailContent == null || mailContent.size() == 0 || isError) {
                handler.sendEmptyMessage(153);
            } else {
                handler.sendEmptyMessage(3);
            }
        }
        //讀取信息
        List<Map<String, Object>> parseMails(String data) {
            // Parses one mailbook response, a top-level JSON array, into one map per entry.
            // Malformed JSON is printed and gives an empty list. Null input returns null, which
            // MailLoader appends as that mailbook's entry.
            if (data == null) {
                return null;
            }
            List<Map<String, Object>> mails = new ArrayList<>();
            try {
                JSONArray mailbooks = new JSONArray(data);
                for (int i = 0; i < mailbooks.length(); i++) {
                    JSONObject mailbook = mailbooks.optJSONObject(i);
                    Map<String, Object> mailbookDict = new HashMap<>();
                    mailbookDict.put("mid", mailbook.optString("mid"));
                    mailbookDict.put("title", mailbook.optString("title"));
                    mailbookDict.put("Content", mailbook.optString("Content"));
                    mailbookDict.put("StartTime", mailbook.optString("StartTime"));
                    mailbookDict.put("EndTime", mailbook.optString("EndTime"));
                    mailbookDict.put("Type", mailbook.optString("Type"));
                    mailbookDict.put("Status", mailbook.optString("Status"));
                    mailbookDict.put("mailcode", mailbook.optString("mailcode"));
                    mailbookDict.put("conetent", mailbook.optString("conetent"));
                    mailbookDict.put("mc_id", mailbook.optString("mc_id"));
                    mailbookDict.put("url", mailbook.optString("url"));
                    mails.add(mailbookDict);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mails;
        }
    }
}
