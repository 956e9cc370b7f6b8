/*
 * Hosts a list of other videos below a progress bar. initViews, run after the view exists, shows
 * the bar and finds the RecyclerView. A caller then passes the video data and a
 * VideoPlayerFragment to setupOtherVideos, which hides the bar and attaches a vertical
 * VideoListAdapter2.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.VideoListAdapter2;

import com.obtatec_itraining_juguang.lol.R;

import java.util.List;
import java.util.Map;

public class PortraitVideoFragment extends Fragment {
    private View rootView;
    private ProgressBar loadingBar;
    private RecyclerView videoList;
    private LinearLayoutManager layoutManager;
    private VideoListAdapter2 adapter;
    private Context context;


    private void initViews(){
        loadingBar=(ProgressBar)getView().findViewById(R.id.loadingBar);
        loadingBar.setVisibility(View.VISIBLE);
        //設定listview
        videoList=(RecyclerView)getView().findViewById(R.id.portriatOtherVideo);

    }

    //生成其他影片列表
    public VideoListAdapter2 setupOtherVideos(List<Map<String,Object>> data, VideoPlayerFragment videoFragment) {
        System.out.println("設定其他影片資料");
        // Returns null when called before initViews has run, since loadingBar is still unset;
        // callers must handle that and call again later.
        if(loadingBar==null)return null;
        System.out.println("設定其他影片資料2");
        loadingBar.setVisibility(View.GONE);
        // Each call builds a new layout manager and adapter, replacing any earlier ones. The
        // adapter is returned so the caller can keep working with it.
        layoutManager=new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        System.out.println("設定其他影片資料3");

        videoList.setLayoutManager(layoutManager);
        adapter = new VideoListAdapter2(data, context, videoList, videoFragment);
        videoList.setAdapter(adapter);
        System.out.println("設定其他影片資料4");


        return adapter;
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
        // The inflated layout is cached and reused if the view is re-created.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_portrait_video, container, false);
        }
        return rootView;
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("portFragment關閉");

    }
}
