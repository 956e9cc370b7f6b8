/*
 * Loads a Q&A list from the server and shows it in an animated expandable list. reloadQa first
 * cancels earlier tasks and pending messages, hides the view and starts a QaLoadThread. That
 * thread submits an ApiRequestTask to a single-thread executor, blocks for the JSON, and parses it
 * into maps. It then posts message 1, where the handler builds the adapter and reveals the list,
 * or 153, which shows the failure view. onDestroy cancels tasks and shuts the executor down.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.adapters.QaExpandableAdapter;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.AnimatedExpandableListView;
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

public class QaFragment extends Fragment {
    private View rootView;
    private Context context;
    private AnimatedExpandableListView listView;
    private FragmentManager fragmentManager;
    /**
     * Written by the loader thread and read by the handler when message 1 arrives.
     */
    private List<Map<String, String>> qaList;
    private QaExpandableAdapter qaAdapter;
    private QaLoadThread loadThread;
    //用來存放async task
    private List<ApiRequestTask> tasks=new ArrayList<>();
    private List<Thread> threads=new ArrayList<>();
    //列隊
    private ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    //處理器
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: //成功
                    // A new adapter is built on every successful load, so the list always reflects
                    // the latest result.
                    qaAdapter=new QaExpandableAdapter(context,qaList);
                    listView.setAdapter(qaAdapter);
                    getView().setVisibility(View.VISIBLE);
                    ((InfoActivity) context).setLoadingVisible(false);
                    break;

                case 153://連線失敗
                    System.out.println("顯示錯誤訊息");
                    ((InfoActivity) context).setLoadingVisible(false);//隱藏讀取畫面
                    ((InfoActivity) context).setLoadingFailVisible(true);//顯示連線失敗
                    break;

            }
        }
    };

    private class QaLoadThread extends Thread{
        @Override
        public void run() {
            //執行async
            System.out.println("讀取QA中");
            // The question request carries no parameters.
            List<Object> params=null;
            ApiRequestTask requestTask = new ApiRequestTask(context,params);
            // Submitted first, then recorded under the tasks lock so cancelTasks can reach it.
            requestTask.executeOnExecutor(executor, "qustion.php?enc=");
            synchronized (tasks) {
                tasks.add(requestTask);
            }
            boolean isError=false;

            //取得結果
            try {
                // Index 0 of the result holds the raw JSON array text.
                List<Object> result = requestTask.get();
                //解析json字串
                qaList=parseQaJson((String)result.get(0));
            } catch (InterruptedException e) {
                e.printStackTrace();
                qaList=null;
            } catch (ExecutionException e) {
                e.printStackTrace();
                qaList=null;
            }catch (CancellationException e1){
                isError=true;
            } catch (Exception e) {
                e.printStackTrace();
                qaList=null;
            }

            System.out.println("讀取QA中 : 完畢");

            //沒有資料
            if(qaList==null||qaList.size()<=0){
                if(!isError) {
                    System.out.println("讀取QA中 : 失敗");
                    handler.sendEmptyMessage(153);
                }
                return;
            }

            //成功
            System.out.println("讀取QA中 : 成功 size = "+qaList.size());
            handler.sendEmptyMessage(1);
        }

        //解析討論區json
        List<Map<String, String>> parseQaJson(final String rawdata) {
            //解析json字串
            List<Map<String, String>> newData = null;
            // Null input returns null, which the caller treats as a failed load.
            if (rawdata == null) return null;

            newData = new ArrayList<>();
            JSONArray arr = null;
            JSONObject obj = null;
            try {
                arr = new JSONArray(rawdata);
                // Each element must carry all seven keys. On a missing key, getString throws and
                // parsing stops, keeping only the complete items before it. For example, if the
                // third item lacks "Status", the first two are returned.
                for (int idx = 0; idx < arr.length(); ++idx) {
                    Map<String, String> item = new HashMap<>();
                    obj = arr.getJSONObject(idx);
                    item.put("Id", obj.getString("Id"));
                    item.put("Title", obj.getString("Title"));
                    item.put("cont", obj.getString("cont"));
                    item.put("StartTime", obj.getString("StartTime"));
                    item.put("EndTime", obj.getString("EndTime"));
                    item.put("updatetime", obj.getString("updatetime"));
                    item.put("Status", obj.getString("Status"));

                    newData.add(item);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return newData;
        }
    }

    //取消任務
    private void cancelTasks(){
        //cancel
        synchronized (tasks) {
            // Cancelled tasks make their blocked threads hit CancellationException, and removing
            // queued messages stops results already posted from being shown.
            InfoActivity.cancelAsyncTasks(tasks);
            tasks.clear();
        }
        handler.removeMessages(1);
        handler.removeMessages(153);
    }

    //點擊list開闔
    private ExpandableListView.OnGroupClickListener groupClickListener=new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Toggles with animation. Returning true consumes the click so the list's default
            // expand or collapse does not also run.
            if(listView.isGroupExpanded(groupPosition)){
                listView.collapseGroupWithAnimation(groupPosition);
            }else{
                listView.expandGroupWithAnimation(groupPosition);
            }

            return true;
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //開啟新的功能 : 更多
            MoreFragment moreFragment = (MoreFragment) fragmentManager.findFragmentByTag("more");
            // An existing "more" fragment is reused by tag instead of creating another.
            if(moreFragment==null){
                moreFragment = new MoreFragment();
            }
            fragmentManager.beginTransaction()
                    .replace(R.id.contentFragment, moreFragment, "more")
                    .commit();
        }
    };

    //初始化view
    private void initViews(){
        fragmentManager = getChildFragmentManager();
        ((InfoActivity) context).setAppIconAction(true,moreClickListener);
        //設定ListView
        listView=(AnimatedExpandableListView) getView().findViewById(R.id.qaAnimateListView);
        listView.setOnGroupClickListener(groupClickListener);
        ((InfoActivity) context).getScreenWidth();
        //重置
        reloadQa();
    }

    //開始讀取
    public void startLoad(){
        //開始讀取主題ＱＡ
        ((InfoActivity) context).setLoadingVisible(true);//顯示讀取畫面
        loadThread = new QaLoadThread();
        threads.add(loadThread);
        loadThread.start();
    }

    //重置討論區

    public void reloadQa(){
        //取消任務
        cancelTasks();

        // Hidden until message 1 makes the view visible again.
        getView().setVisibility(View.INVISIBLE);

        ((InfoActivity) context).setLoadingVisible(true);//顯示讀取畫面

        loadThread = new QaLoadThread();
        threads.add(loadThread);
        loadThread.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_qa, container, false);
        }
        return rootView;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        //取消任務
        cancelTasks();
        // Shut down after cancelling, so no further task can be submitted to this executor.
        executor.shutdownNow();

    }


}
