/*
 * Fetches a gallery list with a server request on a background thread and shows it in a
 * RecyclerView grid whose rows are packed from 2- and 3-span cells. loadPhotosIfIdle or
 * refreshPhotos cancels earlier work, computes the span count from screen width and thumbnail
 * size, and starts a PhotoLoadThread. The thread parses the JSON reply and posts a message whose
 * what code makes the handler show the grid, a no-data text or the activity's failure view. During
 * layout the span size lookup fixes each cell's span and records per-row item counts and widths.
 * The spacing decoration and the OnPhotosLoadedListener read those row records.
 */
package app.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec_itraining_juguang.lol.R;

import app.adapters.DirectoryAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFragment extends Fragment {

    private Context activity;
    private Resources resources;
    private RecyclerView photoGrid;
    private GridLayoutManager gridLayoutManager;

    private DirectoryAdapter adapter;

    private List<Map<String, Object>> photoList;//檔案總列表

    private int spanCount;//有多少格位
    private int remainingSpan;//剩餘的格寬
    private int currentRowCount;//當前這一行已放入的筆數

    private OnPhotosLoadedListener listener;
    private List<Integer> rowCounts = new ArrayList<Integer>();//紀錄每一行的資料幾筆
    private List<Integer> rowWidths = new ArrayList<Integer>();//每一行的資料長度

    /**
     * Span per item, indexed by adapter position; 0 means not yet assigned, so getSpanSize chooses
     * a size the first time a position is asked and reuses it afterwards.
     */
    private List<Integer> spanSizes = new ArrayList<Integer>();
    private PhotoSpacingDecoration decoration;
    private int availableWidth;


    private NoAweText noDataText;

    /**
     * Pixel gap between cells, read from resources in initViews; computeRowWidth and the
     * decoration both depend on it.
     */
    private static int dividerSize;
    /**
     * Every started PhotoLoadThread, interrupted and emptied by clearTasks.
     */
    private List<Thread> threads = new ArrayList<Thread>();

    private PhotoLoadThread loadThread;
    /**
     * Set from the start of a load until its result is handled; loadPhotosIfIdle returns early
     * while it is true, refreshPhotos does not check it.
     */
    private boolean loading = false;
    private List<ApiRequestTask> tasks = new ArrayList<ApiRequestTask>();
    private ExecutorService executor = Executors
            .newSingleThreadScheduledExecutor();
    /**
     * Target thumbnail width in pixels; availableWidth / thumbSize gives the span count, e.g. 1080
     * / 270 = 4 spans.
     */
    public static int thumbSize;//圖片大小
    private int photoCount;//多少筆


    /**
     * Gets the per-row item counts and widths once the last position has its span, and null, null
     * when recalculateLayout discards the old rows.
     */
    public interface OnPhotosLoadedListener {
        void onPhotosLoaded(List<Integer> heights, List<Integer> widths);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        View view = getView();

        // resources is set in onCreate, which runs earlier; thumbSize must be read here before
        // loadPhotosIfIdle divides by it.
        thumbSize = resources.getDimensionPixelSize(R.dimen.phtoto_pre_size);

        dividerSize = resources.getDimensionPixelSize(R.dimen.phtoto_divider_size);

        ((InfoActivity) activity).showTag("photo_Name",
                "photo_path");

        SharedPreferences prefs = activity.getSharedPreferences("setting",
                Context.MODE_PRIVATE);
        // The stored "more" flag decides whether the activity's app icon acts as a button that
        // forwards clicks to the about view.
        boolean more = prefs.getBoolean("more", false);

        if (more) {
            ((InfoActivity) activity).setAppIconAction(true, moreClickListener);
        }else{
            ((InfoActivity) activity).setAppIconAction(false, null);
        }

        noDataText = view.findViewById(R.id.noDataText);
        noDataText.setVisibility(View.GONE);
        photoGrid = view.findViewById(R.id.photoGrid);
        photoGrid.setHasFixedSize(true);// 提升效能
        photoGrid.setLongClickable(true);

        // 增加間距
        decoration = new PhotoSpacingDecoration(dividerSize);
        photoGrid.addItemDecoration(decoration);

        // 增加動畫
        photoGrid.setItemAnimator(new DefaultItemAnimator());

        // 顯示所有相片
        loadPhotosIfIdle();

    }

    /**
     * Forwards the click by calling performClick on the activity's about view, so that view's own
     * handler runs.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((LinearLayout) (((InfoActivity) activity)
                    .findViewById(R.id.about))).performClick();
        }
    };

    /** 設定相片並顯示 */
    private void showPhotos() {
        System.out.println("開始顯示資料");
        // loading is cleared before the grid is built, so loadPhotosIfIdle may start another load
        // from here on.
        loading = false;

        gridLayoutManager = new GridLayoutManager(activity, spanCount);
        photoGrid.setLayoutManager(gridLayoutManager);

        // The root was hidden in loadPhotosIfIdle and becomes visible only once data is ready.
        getView().setVisibility(View.VISIBLE);
        ((InfoActivity) getActivity()).setLoadingVisible(false);
        ((InfoActivity) activity).setLoadingFailVisible(false);

        // 安裝adapter
        adapter = new DirectoryAdapter(activity, photoList, photoGrid, this);

        // The lookup is installed before setAdapter so the first layout pass already gets per-item
        // spans.
        GridLayoutManager.SpanSizeLookup lookup = spanSizeLookup;
        gridLayoutManager.setSpanSizeLookup(lookup);

        photoGrid.setAdapter(adapter);
    }


    /**
     * Recomputes spans from the new screen width so every row is packed again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);// 通知容器configuration有改變
        recalculateLayout();
    }

    /** 當視圖大小改變時（例如：從縱向轉爲橫向等），則需要從新配置layout */
    private void recalculateLayout() {
        // 根據可用寬度和目標縮圖大小計算theoretical columnCount
        availableWidth = ((InfoActivity) activity).getScreenWidth();
        // Integer division drops leftover width smaller than one thumbnail, e.g. 1000 / 300 gives
        // 3 spans.
        spanCount = availableWidth / thumbSize;
        remainingSpan = spanCount;
        currentRowCount = 0;
        if (gridLayoutManager != null) {
            gridLayoutManager.setSpanCount(spanCount);
        }

        // Row records are emptied and every item's span goes back to 0, so the next layout pass
        // repacks all items with the new span count.
        rowCounts.clear();
        rowWidths.clear();
        spanSizes.clear();
        if (photoCount > 0) {
            for (int i = 0; i < photoCount; i++) {
                spanSizes.add(0);
            }
        }

        //加入重新布局的callback
        if (listener != null) {
            // null, null tells the listener that the earlier row data no longer applies.
            listener.onPhotosLoaded(null, null);
        }

        // adapter is null until showPhotos has run; the exception that follows is caught and
        // printed.
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Packs rows greedily: a cell takes 3 spans only when exactly 3 remain, otherwise 2. With
     * spanCount 7 the spans are 2 (5 left), 2 (3 left), 3 (0 left), closing a 3-item row. With
     * spanCount 6 they are 2, 2, 2. The last position closes its row even if spans remain.
     */
    GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

        // 返回指定位置的項目所占用的span大小
        @Override
        public int getSpanSize(int position) {
            System.out.println("現在設置第 : " + position + " 個長寬");
            // spanSizes is empty between the start of a load and its result; 0 is returned then.
            if (spanSizes.size() == 0)
                return 0;
            int size = spanSizes.get(position);

            // A size is computed once per position and stored, because remainingSpan and
            // currentRowCount are running totals. Asking again would count the item into a row
            // twice, and the first requests must arrive in position order.
            if (size == 0) {
                System.out.println("設置新的長寬");
                boolean useThree = remainingSpan == 3;
                size = useThree ? 3 : 2;
                remainingSpan -= size;
                currentRowCount++;

                if (remainingSpan == 0 || position == photoCount - 1) {//該行已塞滿 或 已是最後一筆
                    remainingSpan = spanCount;//重置可用空間
                    rowCounts.add(currentRowCount);
                    // The row's pixel width is stored at the same index as its item count.
                    rowWidths.add(computeRowWidth(currentRowCount));
                    currentRowCount = 0;//重置row
                }
                spanSizes.set(position, size);

                // The full row data goes to the listener only after the last item's span is set.
                if (position == photoCount - 1) {//塞最後一筆資料
                    if (listener != null) {
                        listener.onPhotosLoaded(rowCounts, rowWidths);
                    }
                }
            }
            return size;

        }
    };

    /** 依該行圖片數量計算圖片可用的寬度 */
    private int computeRowWidth(int rowCount) {
        int count;
        int width;

        // Gaps are one more than the item count, matching the decoration's left gap on a row's
        // first cell and right gap on every cell.
        count = rowCount + 1;// 間距數量

        width = dividerSize * count;// 間距總寬

        // The remaining width is split per span and two spans' worth is kept. With width 1080,
        // spanCount 6, divider 8 and 3 items: (1080 - 32) / 6 * 2 = 349 after the int cast.
        return (int) ((float) (availableWidth - width) / (spanCount) * 2);

    }

    /**
     * Finds where the position lies in its row by examining the row counts for each row. Index 0
     * of the returned array holds the offset of the position within its row and index 1 the item
     * count of that row.
     */
    private int[] findRowBounds(int position) {
        // Subtracts each recorded row's count from position until the result would drop below 0;
        // what is left is the offset within the row. With rowCounts [3, 3, 2] and position 4: 4 -
        // 3 = 1, then 1 - 3 < 0, so it returns offset 1 and count 3.
        int startPosition = position;
        int endPosition = position;
        if (startPosition != -1) {
            int rowCountIndex = 0;
            int rowCount = rowCounts.size();
            for (int i = 0; i < rowCount; i++) {
                int currentRowCount = rowCounts.get(i);
                startPosition = position - currentRowCount;
                if (startPosition < 0) {
                    break;
                }
                position = startPosition;
                rowCountIndex++;
            }

            // A position in the first row, -1, or any position while no rows are recorded gives
            // {0, 0}, so it is treated as a row start.
            if (rowCountIndex > 0) {
                // A position past every recorded row, in the row still being packed, gets the last
                // recorded row's count.
                if (rowCountIndex == rowCount) {
                    endPosition = rowCounts.get(rowCountIndex - 1);
                } else {
                    endPosition = rowCounts.get(rowCountIndex);
                }
                return new int[] { position, endPosition };
            }
        }
        return new int[] { 0, 0 };
    }

    /** Used to determine if the position is the first item of its row. */
    private boolean isRowStart(int position) {
        int[] cellBounds = findRowBounds(position);
        return cellBounds[0] == 0;
    }

    private class PhotoSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public PhotoSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        // cell 繪製邊界之間的距離
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // getChildAdapterPosition returns -1 for a view that has no adapter position, and
            // findRowBounds maps that to a row start.
            int itemPosition = parent.getChildAdapterPosition(view);
            System.out.println("現在設置第 : " + parent.getChildAdapterPosition(view));

            // Only a row's first cell gets a left gap, giving rowCount + 1 gaps per row as
            // computeRowWidth assumes; rows are separated by each cell's top gap.
            outRect.left = isRowStart(itemPosition) ? spacing : 0;
            outRect.right = spacing;
            outRect.top = spacing;
        }
    }

    /** 執行緒 取得照片 */
    private class PhotoLoadThread extends Thread {
        // Filled on this thread and handed to the main thread through the result message.
        private List<Map<String, Object>> loadedList;
        /**
         * One 0 per loaded item, later installed as spanSizes so every position starts unassigned.
         */
        private List<Integer> loadedSizes = new ArrayList<Integer>();

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            List<Object> parameters = new ArrayList<Object>();
            parameters.add(0);

            ApiRequestTask task = new ApiRequestTask(activity, parameters);
            String[] myurls = new String[] { "show_gallery_photo.php?enc=" };

            // The request runs on the executor; it is added to tasks so clearTasks can cancel it,
            // and task.get below blocks this thread until it ends.
            task.executeOnExecutor(executor, myurls);
            tasks.add(task);
            String getData = "";
            // Any failure, including cancel or interrupt, is only printed, and getData stays the
            // empty string, which leads to code 152.
            try {
                List<Object> getStrings = (List<Object>) task.get();
                getData = (String) getStrings.get(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Codes the handler reads: 1 for a non-empty parsed list, 152 for an empty reply
            // string, 153 for a null reply, unparseable JSON or an empty array.
            int what = 153;//初始為無資料

            if (getData != null && getData.equals("")) {
                what = 152;
            } else {
                //資料初始化
                loadedList = parsePhotoList(getData);

                if (loadedList != null && loadedList.size() > 0) {

                    int loadedCount = loadedList.size();
                    System.out.println("資料有幾筆 : " + loadedCount);

                    if (loadedCount > 0) {
                        for (int i = 0; i < loadedCount; i++) {
                            loadedSizes.add(0);
                        }
                        what = 1;
                    }
                }

            }

            // The thread itself goes in msg.obj so the handler can ignore a thread that is no
            // longer loadThread.
            handler.obtainMessage(what, this).sendToTarget();

        }

        /** 分析json資料 */
        List<Map<String, Object>> parsePhotoList(String jsonStr) {

            // Each array element must be an object carrying all eight keys; a missing key throws
            // JSONException and the items parsed before it are returned.
            List<Map<String, Object>> tempList = null;// 暫存解析結果

            if (jsonStr == null) {
                return null;
            }

            JSONArray categories;
            try {
                categories = new JSONArray(jsonStr);
                tempList = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject jsonObject = (JSONObject) categories.get(i);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("Title", jsonObject.getString("Title"));
                    map.put("DEPS", jsonObject.getString("DEPS"));
                    map.put("dirid", jsonObject.getString("dirid"));
                    map.put("limit", jsonObject.getString("limit"));
                    map.put("anonymity", jsonObject.getString("anonymity"));
                    map.put("truncate_Title", jsonObject.getString("truncate_Title"));
                    map.put("con", jsonObject.getString("con"));
                    map.put("dir", jsonObject.getString("dir"));


                    tempList.add(map);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return tempList;

        }

    }

    /** 當相片列表載入後觸發 */
    public void setListener(OnPhotosLoadedListener listener) {
        // recalculateLayout also calls this listener, with nulls.
        this.listener = listener;
    }

    /**
     * The handler is bound to the looper of the thread that creates the fragment; the load thread
     * posts to it so view changes happen there.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A result from a load that has since been replaced is ignored.
            if (msg.obj instanceof PhotoLoadThread && msg.obj != loadThread) {
                return;
            }

            switch (msg.what) {
                case 1:
                    try {
                        PhotoLoadThread result = (PhotoLoadThread) msg.obj;
                        // The thread's list and zeroed sizes become the fragment's state;
                        // photoCount must match the list so the lookup detects the last position.
                        photoList = result.loadedList;
                        spanSizes = result.loadedSizes;
                        photoCount = photoList.size();
                        noDataText.setVisibility(View.GONE);
                        showPhotos();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 152:
                    // An empty reply shows the no-data text and hides the grid.
                    loading = false;

                    try {
                        getView().setVisibility(View.VISIBLE);
                        noDataText.setVisibility(View.VISIBLE);
                        noDataText.setText(resources.getString(R.string.no_data));
                        photoGrid.setVisibility(View.GONE);

                        ((InfoActivity) activity)
                                .setLoadingVisible(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // Unlike 152, this case shows the activity's failure view and leaves the root
                // view's visibility unchanged.
                case 153:
                    noDataText.setVisibility(View.GONE);

                    loading = false;
                    ((InfoActivity) activity).setLoadingVisible(false);
                    ((InfoActivity) activity).setLoadingFailVisible(true);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Starts a new load even while one is running: clearTasks cancels the old load and loadThread
     * is replaced, so the old thread's late message fails the msg.obj check. Unlike
     * loadPhotosIfIdle, it leaves the root view visible.
     */
    public void refreshPhotos() {
        this.loading = true;
        ((InfoActivity) activity).setLoadingVisible(true);
        clearTasks();

        // 根據可用寬度和目標縮圖大小計算theoretical columnCount
        availableWidth = ((InfoActivity) activity).getScreenWidth();
        spanCount = availableWidth / thumbSize;
        remainingSpan = spanCount;

        // New lists are made instead of clearing, so a listener that kept the earlier row lists
        // still holds the earlier data.
        rowCounts = new ArrayList<Integer>();
        rowWidths = new ArrayList<Integer>();
        spanSizes = new ArrayList<Integer>();

        loadThread = new PhotoLoadThread();
        threads.add(loadThread);
        loadThread.start();
    }

    /** 如果現在沒有載入相片，則將相片列表重新載入 */
    public void loadPhotosIfIdle() {
        // Returns at once while a load is running, so repeated calls never start parallel threads.
        if (loading) {
            return;
        }

        // The root stays invisible until showPhotos or the 152 branch shows it.
        getView().setVisibility(View.INVISIBLE);
        loading = true;
        ((InfoActivity) activity).setLoadingVisible(true);
        clearTasks();

        // 根據可用寬度和目標縮圖大小計算theoretical columnCount
        availableWidth = ((InfoActivity) activity).getScreenWidth();
        spanCount = availableWidth / thumbSize;
        remainingSpan = spanCount;

        rowCounts = new ArrayList<Integer>();
        rowWidths = new ArrayList<Integer>();
        spanSizes = new ArrayList<Integer>();
        // 進行檔案取得作業
        loadThread = new PhotoLoadThread();
        threads.add(loadThread);
        loadThread.start();
    }

    /**
     * Cancels this fragment's request tasks and load threads, then the adapter's own tasks and
     * threads, recycles the adapter's bitmaps and drops pending messages. Nothing from an earlier
     * load keeps running or reaches the views.
     */
    private void clearTasks() {

        /* 移除局部執行緒工作 */
        //清除任務列表中的工作
        InfoActivity.cancelAsyncTasks(tasks);
        tasks.clear();

        //清除執行緒
        InfoActivity.interruptThreads(threads);
        threads.clear();

        // adapter is created only in showPhotos, so it is null before the first successful load.
        if (adapter != null) {
            InfoActivity.cancelAsyncTasks(adapter.tasks);
            adapter.tasks.clear();

            InfoActivity.interruptThreads(adapter.threads);
            adapter.threads.clear();

            InfoActivity.recycleBitmaps(adapter.bitmaps);
            adapter.bitmaps.clear();
            adapter.bitmapPositions.clear();
            adapter.handler.removeMessages(1);
        }

        // Pending 1, 152 and 153 messages are dropped so a cancelled load's result never reaches
        // the views.
        handler.removeMessages(1);
        handler.removeMessages(152);
        handler.removeMessages(153);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity and resources are set before the view exists, so initViews and the load methods
        // can use them.
        activity = getActivity();
        resources = activity.getResources();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Work is cancelled with the view, and loading is cleared so the next view's initViews can
        // start a load.
        clearTasks();
        loading = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The executor serves every load of this fragment, so it is shut down only when the
        // fragment itself is destroyed.
        executor.shutdownNow();
    }

}
