/*
 * Displays a server-fetched photo list in a RecyclerView grid whose rows mix items two and three
 * spans wide. A LoadPhotosThread blocks on an ApiRequestTask run on a single-thread executor,
 * parses the JSON reply, and posts message 1 (show the grid) or 153 (show the failure view) to the
 * handler. The span lookup gives each position a span the first time it is asked, closing rows
 * into rowSpans and rowHeights and reporting them to the PhotoLoadListener at the last position.
 * The spacing decoration reads rowSpans to find where rows start. clearPhotos runs before each new
 * load so tasks, threads, bitmaps and queued messages from the previous one are dropped.
 */
package app.account;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.PhotoAdapter;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoContentFragment extends Fragment {

    /**
     * rowSpans holds the item count of each closed row, rowHeights the pixel height computed for
     * that row, and spanSizes the span given to each adapter position, where 0 means not yet
     * assigned.
     */
    private List<Integer> rowSpans, rowHeights, spanSizes; //每一列的資訊
    private GridSpacingDecoration spacingDecoration; //View周圍的間距，和相片間的間距
    private PhotoLoadListener photoLoadListener;
    private GridLayoutManager layoutManager;
    private Context activity;
    private List<Map<String, Object>> photoList;
    private PhotoAdapter photoAdapter;
    private RecyclerView recyclerView;
    private String contentPath;
    private ExecutorService executor;
    private List<ApiRequestTask> loaderTasks;
    private List<Thread> loadThreads;
    private LoadPhotosThread loadThread;
    /**
     * spanCount is how many previewSize-wide columns fit in availableWidth; remainingSpan is what
     * is left of the row being filled and itemsInRow how many items it holds so far.
     */
    private int photoCount, remainingSpan, spanCount, availableWidth, itemsInRow; //這邊是個人設定的值
    private Resources res;
    private FragmentManager fm;
    /**
     * Pixel width of one span unit, read from resources in initViews; every span count is the
     * screen width divided by it.
     */
    public static int previewSize; //設定顯示的資訊
    private static int dividerSize; //所有物件間的間距

    /**
     * The task and thread lists exist from construction because clearPhotos iterates them on the
     * first load.
     */
    public PhotoContentFragment() {
        rowSpans = new ArrayList<>(); //每一列的Span數
        rowHeights = new ArrayList<>();
        spanSizes = new ArrayList<>();
        loaderTasks = new ArrayList<>(); //載入相片的工作
        loadThreads = new ArrayList<>(); //載入相片的緒
        // With a single thread, a new API request queues behind any request still running instead
        // of running alongside it.
        executor = Executors.newSingleThreadScheduledExecutor();//載入相片的執行緒
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        res = this.activity.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vgr, Bundle savedInstanceState){
        // Inflate the layout being viewed
        View v = inflater.inflate(R.layout.fragment_photo_content, vgr, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    // 當目前Fragment要被移除時
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops loading and recycles the adapter's bitmaps while the view is gone; the executor
        // itself lives until onDestroy.
        clearPhotos();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request already queued may still finish, but the executor accepts no new tasks after
        // this.
        executor.shutdown();
    }

    //當螢幕方向被改變時會執行此處
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        recalculateLayout();
    }

    /**
     * Restarts the load for the current contentPath while keeping the view visible, unlike
     * startLoading which hides it until the grid is ready.
     */
    public void reloadPhotos(){
        ((InfoActivity)activity).setLoadingVisible(true);
        clearPhotos();
        // The old adapter comes off the grid, as its bitmaps are recycled and the span lists below
        // are replaced with empty ones.
        recyclerView.setAdapter(null);
        availableWidth = ((InfoActivity)activity).getScreenWidth(); //手機螢幕的寬度
        // Example: a 720 px wide screen with a 120 px previewSize gives 6 spans.
        spanCount = availableWidth / previewSize; //螢幕中有幾個單位欄位數
        remainingSpan = spanCount;
        rowSpans = new ArrayList<>(); //每一列的Span數
        rowHeights = new ArrayList<>();
        spanSizes = new ArrayList<>();
        loadThread = new LoadPhotosThread();
        // Recording the thread lets the next clearPhotos interrupt it if it is still waiting on
        // the request.
        loadThreads.add(loadThread);
        loadThread.start();
    }

    /**
     * Cancels request tasks, interrupts loader threads, clears the adapter's tasks, threads and
     * bitmaps, and drops any show or failure message already queued, so a stopped load cannot
     * later display its result.
     */
    private void clearPhotos() {
        //取消非同步工作
        InfoActivity.cancelAsyncTasks(loaderTasks);
        loaderTasks.clear();
        InfoActivity.interruptThreads(loadThreads);
        loadThreads.clear();

        if (photoAdapter != null) {
            InfoActivity.cancelAsyncTasks(photoAdapter.tasks);
            photoAdapter.tasks.clear();
            InfoActivity.interruptThreads(photoAdapter.threads);
            photoAdapter.threads.clear();
            InfoActivity.recycleBitmaps(photoAdapter.bitmaps);
            photoAdapter.bitmaps.clear();
            photoAdapter.bitmapPositions.clear();
            photoAdapter.handler.removeMessages(1);
        }
        handler.removeMessages(1);
        handler.removeMessages(153);
    }

    //計算每一列的高度
    private int computeRowHeight(int slotSpanSize){
        // Row height is twice one span's width after the dividers are removed; n items have n+1
        // dividers, matching the decoration's left edge plus one right offset per item. Example:
        // width 720, divider 10, 3 items, 6 spans gives (720 - 40) / 6 = 113.3, so 226 px.
        int w = availableWidth - (slotSpanSize + 1) * dividerSize;
        float size = ((float)w / spanCount);
        return (int)(size * 2);
    }

    //計算位置在其所在列中的索引，以及該列的項目數
    private int[] findRowSpan(int position){
        // Returns {index within its row, item count of that row}. A view with no adapter position
        // gets index 1, so the decoration adds no left spacing for it.
        if(position == RecyclerView.NO_POSITION){
            return new int[]{1, 0};
        }
        int span = 0, total;

        int total_row = rowSpans.size();
        // Subtracts each row's item count while the remainder stays non-negative; span counts the
        // rows passed and position ends as the offset into the next row. Example: rowSpans [3, 3]
        // and position 4 leave span 1 and position 1, giving {1, 3}.
        for(int i= 0 ; i< total_row;i++){
            total = position - rowSpans.get(i);
            if(total < 0){
                break;
            }
            span = i + 1; position = total;
        }

        if(span > 0){
                // A position past all recorded rows is measured against the last row's item count.
                if(span == total_row){
                    return new int[]{position, rowSpans.get(span - 1)};
                }
                return new int[]{position, rowSpans.get(span)};
        }
        return new int[]{0, 0};
    }


    //依照螢幕設定重新排列
    private void recalculateLayout(){
        // Recomputes columns for the new width; a rotation from 720 to 1280 px with 120 px
        // previews goes from 6 to 10 spans.
        availableWidth = ((InfoActivity)activity).getScreenWidth();
        spanCount = availableWidth / previewSize;
        remainingSpan = spanCount;
        // Before showPhotos there is no grid yet, and showPhotos builds it with this span count.
        if(photoAdapter == null) return;
        layoutManager.setSpanCount(spanCount);

        // Every span is reset to 0 and the rows emptied, so the lookup rebuilds all rows for the
        // new span count when notifyDataSetChanged lays the grid out again.
        rowSpans.clear();
        rowHeights.clear();
        spanSizes.clear();

        if(photoCount > 0){
            for(int i= 0;i< photoCount;i++){
                spanSizes.add(0);
            }
        }
        // The listener first gets null lists, then the rebuilt lists once the lookup reaches the
        // last position again.
        if(photoLoadListener != null){
            photoLoadListener.onPhotosLoaded(null, null);
        }
        photoAdapter.notifyDataSetChanged();
    }

    //初始化物件
    private void initViews(){
        previewSize = res.getDimensionPixelSize(R.dimen.phtoto_pre_size); //設定列表中的每個元素的大小
        dividerSize = res.getDimensionPixelSize(R.dimen.phtoto_divider_size);

        fm = getFragmentManager();
        ((InfoActivity)activity).showTag("photo_content_Name", "photo_content_path");
        ((InfoActivity)activity).setAppIconAction(true, photoClickListener);

        recyclerView = (RecyclerView) getView().findViewById(R.id.photoContentGrid);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLongClickable(true);

        spacingDecoration = new GridSpacingDecoration(dividerSize);
        recyclerView.addItemDecoration(spacingDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        startLoading();
    }

    /**
     * Runs on the handler once photos are parsed; the layout manager uses the spanCount computed
     * when the load started.
     */
    private void showPhotos(){
        System.out.println("開始顯示資料");
        getView().setVisibility(View.VISIBLE);
        layoutManager = new GridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        ((InfoActivity)this.getActivity()).setLoadingVisible(false);
        ((InfoActivity)this.activity).setLoadingFailVisible(false);
        photoAdapter = new PhotoAdapter(activity, photoList, recyclerView, this);
        // The lookup is set before the adapter so the first layout pass already sizes items
        // through it.
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.setAdapter(photoAdapter);
    }

    public void setContentPath(String contentPath){
        this.contentPath = contentPath;
    }

    public void setPhotoLoadListener(PhotoLoadListener listener){
        this.photoLoadListener = listener;
    }

    // 相片與相片之間的間距
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration{
        private int spacing;

        public GridSpacingDecoration(int spacing){
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state){
            int position = parent.getChildAdapterPosition(view);
            System.out.println("現在設置第 : " + parent.getChildAdapterPosition(view));
            // Every item gets top and right spacing and only a row's first item also gets left
            // spacing, so neighbours are separated by one divider and each row has one at both
            // edges.
            outRect.left = isFirstInRow(position) ? spacing : 0;
            outRect.top = outRect.right = spacing;
        }
    }

    /**
     * Relies on rowSpans, so its answer only covers rows the span lookup has already closed.
     */
    private boolean isFirstInRow(int position){
        return findRowSpan(position)[0] == 0;
    }

    /**
     * Blocking on the task's result happens here, off the thread that owns the views; results
     * reach the UI only through handler messages.
     */
    private class LoadPhotosThread extends Thread{
        @Override
        public void run(){
            List<Object> parList = new ArrayList<>();
            ApiRequestTask loaderTask;
            List<Object> resultList;
            boolean is_cancelled = false;

            // Request parameters are the value 1 followed by the content path set through
            // setContentPath.
            parList.add(1);
            parList.add(contentPath);

            loaderTask = new ApiRequestTask(activity, parList);
            loaderTask.executeOnExecutor(executor, "show_gallery_photo.php?enc=");
            // Added to loaderTasks so clearPhotos can cancel it, which makes get() below throw
            // CancellationException.
            loaderTasks.add(loaderTask);

            try{
                resultList = loaderTask.get();
                // The first result element is the response body; a null body gives a null list and
                // so the failure message.
                photoList = parsePhotoList((String)resultList.get(0));
            }catch (InterruptedException e) {
                e.printStackTrace();
                is_cancelled = true;
            }catch (ExecutionException e) {
                // A failed request leaves photoList as it was and falls through to the checks
                // below.
                e.printStackTrace();
            }catch (CancellationException e){
                //取消時出的錯 不處理
                is_cancelled = true;
            }catch (Exception e){
                e.printStackTrace();
            }

            // A cancelled or interrupted load ends quietly instead of showing the failure view or
            // the previous load's photoList.
            if(is_cancelled) return;
            if(photoList != null && photoList.size() > 0){
                photoCount = photoList.size();
                System.out.println("資料有幾筆 : " + photoCount);
                if (photoCount <= 0) return;
                // Every position starts at span 0 so the lookup assigns it on first request.
                for(int i= 0;i< photoCount;i++){
                    spanSizes.add(0);
                }
                // Message 1 shows the grid and 153 the failure view, both handled on the handler's
                // thread.
                handler.sendEmptyMessage(1);
            } else
            {
                handler.sendEmptyMessage(153);
            }
        }
        /**
         * Builds one map per array element with its fkeyid, Title and truncate_Title strings; a
         * body that is not a JSON array prints the exception and yields an empty list, which run
         * treats as a failure.
         */
        private List<Map<String, Object>> parsePhotoList(String bodyString){
            if(bodyString == null){
                return  null;
            }
            JSONArray jsonArray;
            JSONObject jo;
            Map<String, Object> map;
            List<Map<String, Object>> list = new ArrayList<>();

            try{
                jsonArray = new JSONArray(bodyString);
                for(int i= 0;i< jsonArray.length();i++){
                    jo = jsonArray.optJSONObject(i);
                    map = new HashMap<>();

                    map.put("fkeyid", jo.optString("fkeyid"));
                    map.put("Title", jo.optString("Title"));
                    map.put("truncate_Title", jo.optString("truncate_Title"));

                    list.add(map);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

            return list;
        }
    }


    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment and handleMessage runs there, not on the loader thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    try{
                        // A NullPointerException here, such as getView() returning null once the
                        // view is gone, is printed instead of crashing.
                        showPhotos();
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }
                    break;
                case 153:
                    ((InfoActivity)activity).setLoadingVisible(false);
                    ((InfoActivity)activity).setLoadingFailVisible(true);
                    break;
            }
        }
    };

    /**
     * First load, called from initViews; the view stays invisible until showPhotos shows it.
     */
    private void startLoading() {
        getView().setVisibility(View.INVISIBLE);
        ((InfoActivity)this.activity).setLoadingVisible(true);

        clearPhotos();

        availableWidth = ((InfoActivity)this.activity).getScreenWidth();
        spanCount = availableWidth / previewSize;
        remainingSpan = spanCount;

        // Fresh lists replace the old ones so the new load and its span lookup start from empty
        // rows.
        rowSpans = new ArrayList<>();
        rowHeights = new ArrayList<>();
        spanSizes = new ArrayList<>();
        loadThread = new LoadPhotosThread();
        loadThreads.add(loadThread);
        loadThread.start();
    }

    /**
     * Assigns spans greedily: 3 when exactly 3 spans remain in the row, otherwise 2. The result is
     * cached in spanSizes, so each position is sized once and the row bookkeeping assumes those
     * first calls come in position order. Example with 7 spans: 2 leaves 5, 2 leaves 3, then 3
     * closes a row of 3 items.
     */
    GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            System.out.println("現在設置第 : " + position + " 個長寬");
            int span = spanSizes.get(position);
            if(span == 0){
                System.out.println("設置新的長寬");
                span = (remainingSpan == 3) ? 3 : 2;
                remainingSpan -= span;
                itemsInRow++;
                // A row closes when it is full or at the last photo; a partly filled last row is
                // still recorded with its item count and height.
                if(remainingSpan == 0 || ((position == photoCount-1) && remainingSpan != 0)){
                    remainingSpan = spanCount;
                    rowSpans.add(itemsInRow);

                    rowHeights.add(computeRowHeight(itemsInRow));
                    itemsInRow = 0;
                }
                spanSizes.set(position, span);
                // Reported once the last position is sized, when rowSpans and rowHeights cover
                // every photo.
                if (position == photoCount - 1 && photoLoadListener != null) {
                    photoLoadListener.onPhotosLoaded(rowSpans, rowHeights);
                }
            }
            return span;
        }
    };

    /**
     * Reuses the fragment tagged photo if one exists, otherwise creates one, and swaps it into the
     * content container.
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PhotoFragment photoF = (PhotoFragment) fm.findFragmentByTag("photo");
            if(photoF == null) photoF = new PhotoFragment();

            fm.beginTransaction().
                    replace(R.id.contentFragment, photoF, "photo")
                    .commit();
        }
    };

    /**
     * Receives the item count and height of each row, or null for both when the layout is being
     * rebuilt.
     */
    public interface PhotoLoadListener{
        void onPhotosLoaded(List<Integer> rowSpans, List<Integer> rowHeights);
    }
}
