/*
 * A tab page inside the news and mail fragment that lists items in a RecyclerView through
 * InboxAdapter and, for the "news" category, pages in more rows. The host sets list, category,
 * groups, page and hasMore through setters before onActivityCreated builds the list. loadMore
 * starts a NewsLoadThread, which sends the next-page request on a single-thread executor, blocks
 * for the result, parses the JSON rows into maps and passes them to handler, which appends them
 * and updates the footer. Height changes reported by the layout manager are forwarded with the
 * category to the registered ItemHeightListener.
 */
package app.account;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.InboxAdapter;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.FullyLinearLayoutManager;
import com.obtatec_itraining_juguang.lol.R;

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

/*
* 這個fragment是在的tab的
* 消息與郵件fragment內的
* 內容fragment
* */
public class NewsMailContentFragment extends Fragment {

    /**
     * Receives the heights forwarded by heightListener; while it is null, height reports are
     * dropped.
     */
    ItemHeightListener itemClickListener;

    /**
     * Holds the last page loaded; each request asks for page + 1.
     */
    int page;
    /**
     * Written by parseNews on the worker thread and copied into hasMore after a non-empty load.
     */
    boolean hasNextPage;
    String category;
    View rootView;
    Context context;
    RecyclerView recyclerView;

    DefaultItemAnimator animator = new DefaultItemAnimator();
    Rect rect = new Rect();

    LinearLayoutManager layoutManager;

    InboxAdapter adapter;

    public List<List<Map<String,Object>>> newsGroups;
    List<Map<String,Object>> newsList;

    private NewsLoadThread loadThread;
    /**
     * Decides whether loadMore does anything and which footer message 1 sets.
     */
    private boolean hasMore = false;

    /**
     * Every request task and loader thread that is started is appended to these lists.
     */
    private List<ApiRequestTask> loadTasks = new ArrayList<>();
    private List<Thread> threads = new ArrayList<>();

    private View loadMoreView;
    /**
     * Guards against overlapping loads. loadMore sets it, and message 9 or a successful worker run
     * clears it.
     */
    private boolean loading = false;

    /**
     * Being single-threaded, the executor runs requests one after another; onDestroy shuts it
     * down.
     */
    private ExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private void initRecyclerView(){

        recyclerView = getView().findViewById(R.id.newMailContent);

        /*
        使用自定義的fulllyLinearLayout Manager
        來解決recyclerView的子項目的高度之自動調整問題
        * */
        layoutManager = new FullyLinearLayoutManager(context);
        ((FullyLinearLayoutManager)layoutManager).setHeightListener(heightListener);
        // Example: category "news" with a first row whose otype is "0" hides the list. This
        // requires a non-null category and a non-empty newsList, since get(0) is called.
        if(category.equals("news") && newsList.get(0).get("otype").equals("0")){
            recyclerView.setVisibility(View.INVISIBLE);
        }
        adapter = new InboxAdapter(context,this,newsList,newsGroups,category,recyclerView);

        // Only news pages get the scroll listener and a footer. The footer view is inflated only
        // if hasMore is already true at this point.
        if(category.equals("news")) {

            recyclerView.addOnScrollListener(scrollListener);
            if(hasMore) {
                loadMoreView = LayoutInflater.from(context).inflate(R.layout.item_loadmore, null, false);
                adapter.setFooterView(loadMoreView);
            }
        }

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The caller's list itself is stored, so rows appended by message 1 also appear in it.
     */
    public void setData(List<Map<String,Object>> newsList,String category){
        this.category = category;
        this.newsList = newsList;
        int a = newsList.size();

    }

    public void setHasMore(boolean hasMore){
        this.hasMore = hasMore;
    }

    public void setItemHeightListener(ItemHeightListener listener){
        this.itemClickListener = listener;
    }



    /**
     * Message 1 appends the loaded rows and shows or removes the footer according to hasMore.
     * Message 9 clears loading so that a later loadMore can try again.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){

                case 1:
                    newsList.addAll((List<Map<String,Object>>) msg.obj);
                    if(hasMore) {
                        adapter.setFooterView(loadMoreView);
                    } else {
                        adapter.setFooterView(null);
                    }
                    adapter.updateData(newsList);
                    break;
                case 9:
                    loading = false;
                    break;
            }
        }
    };


    public NewsMailContentFragment(){

    }

    public interface  ItemHeightListener{
        public void onItemHeight(int height,String category);
    }

    /**
     * Returns quietly when no further page is known or a load is already running; otherwise it
     * marks the load as running and starts a new worker thread.
     */
    public void loadMore(){

        if(!hasMore){
            return;
        }
        /*
        確定要開始load更多新聞
        * */
        if(loading){
            return;
        } else {
            loading = true;
        }

        loadThread = new NewsLoadThread();
        threads.add(loadThread);
        loadThread.start();
    }

    private class NewsLoadThread extends Thread{

        /**
         * Malformed JSON returns null. A missing "rows" array throws NullPointerException after
         * results is created, so the caller gets an empty list. Missing row fields become ""
         * through optString. Example: a nextpage of 3 sets hasNextPage to true, while 0 or a
         * missing value sets it to false.
         */
        private List<Map<String,Object>> parseNews(String json){

            List<Map<String,Object>> results = null;
            try {

                JSONObject mainObj = new JSONObject(json);
                results = new ArrayList<>();
                // hasNextPage follows the nextpage value of the latest response.
                hasNextPage = mainObj.optInt("nextpage") > 0;
                JSONArray rowArray = mainObj.optJSONArray("rows");
                for(int i = 0;i < rowArray.length();i++){
                    JSONObject rowObj = rowArray.optJSONObject(i);
                    Map<String,Object> data = new HashMap<>();
                    data.put("otype",rowObj.optString("otype"));
                    data.put("Id",rowObj.optString("Id"));
                    data.put("News",rowObj.optString("News"));
                    data.put("updatetime",rowObj.optString("updatetime"));
                    data.put("count",rowObj.optString("count"));
                    results.add(data);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e){
                e.printStackTrace();
            }

            return results;
        }

        public void run(){

            // The only request parameter is the next page number; for page 2 it sends 3.
            String target = "news_list.php?enc=";

            List<Object> params = new ArrayList<>();
            params.add(page + 1);//下一頁

            ApiRequestTask task = new ApiRequestTask(context,params);
            // task.get() blocks this worker thread, not the UI thread, until the request finishes.
            // The first element of the result is taken as the JSON text.
            task.executeOnExecutor(executor,target);
            loadTasks.add(task);

            String json = "";
            List<Map<String,Object>> loadData = null;
            try {
                json =  (String)task.get().get(0);
                loadData = parseNews(json);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

            // A null or empty result is treated as the end of the list. Message 9 only resets
            // loading, while page and hasMore stay as they were, so a later loadMore requests the
            // same page again.
            if(loadData == null || loadData.size() <= 0){
                // null表示以及沒有更多新聞啦
                handler.sendEmptyMessage(9);
            } else {
                // page, hasMore and loading are changed on this worker thread. The rows go to the
                // handler with message 1, which adds them to newsList (the adapter's list) on the
                // UI thread and refreshes the adapter, so a layout never sees rows it was not told of.
                page = page + 1;
                hasMore = hasNextPage;
                loading = false;
                System.out.println("原本有 : " + loadData.size() + " 個item");
                handler.obtainMessage(1, loadData).sendToTarget();
            }

        }
    }

    public void setGroups(List<List<Map<String,Object>>> newsGroups){

        this.newsGroups = newsGroups;
    }

    /**
     * Example: setPage(1) makes the next request ask for page 2.
     */
    public void setPage(int newPage){
        this.page = newPage;
    }

    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        initRecyclerView();
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.context = getActivity();
    }


    /**
     * The view is inflated once and reused when the fragment's view is recreated.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_newsmailcontent,container,false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView(){

        super.onDestroyView();

        //將thread與圖片回收
        if(adapter != null){
            ((InfoActivity)context).interruptThreads(adapter.loaderThreads);
            adapter.loaderThreads.clear();
            ((InfoActivity)context).recycleBitmaps(this.adapter.bitmaps);
            adapter.bitmaps.clear();
            adapter.loadingFlags.clear();
            adapter.tagNames.clear();
        }

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // After shutdown, a request that is already queued may still run, but no new task is
        // accepted.
        executor.shutdown();
    }

    FullyLinearLayoutManager.HeightListener heightListener = new FullyLinearLayoutManager.HeightListener() {
        @Override
        public void onHeightChanged(int height) {
            if(itemClickListener != null){
                System.out.println("設定item 高度 : " + height);
                itemClickListener.onItemHeight(height,category);
            }
        }
    };




    /**
     * This listener only logs scroll distances; it does not start loadMore.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            System.out.println("lastVisible dy = "  + dy);
        }
    };


}
