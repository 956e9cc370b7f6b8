/*
 * Shows a vertical list of courses in a RecyclerView. The layout is inflated once and kept in
 * rootView. After the activity is created, the views are looked up and the progress bar is shown.
 * A caller later passes the course data to showCourses, which hides the bar and attaches a
 * VideoListAdapter.
 */
package app.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtatec_itraining_juguang.lol.R;

import app.adapters.VideoListAdapter;

import java.util.List;
import java.util.Map;

public class CourseFragment extends Fragment {


    /**
     * Host activity captured in onCreate; used as the Context for the layout manager and the
     * adapter.
     */
    private Context activity;

    private VideoListAdapter courseAdapter;
    private RecyclerView courseList;
    private LinearLayoutManager layoutManager;
    private ProgressBar loadingBar;

    /** 初始化 ui */
    private void initViews() {
        // getView returns the root built by onCreateView, so that must have run first; the loading
        // bar stays visible until showCourses is called.
        View view = getView();
        courseList = view
                .findViewById(R.id.portriatOtherCourse);
        loadingBar = view.findViewById(R.id.loadingBar);
        loadingBar.setVisibility(View.VISIBLE);

    }

    /**
     * Views are looked up here rather than in onCreateView, so showCourses has nothing to fill
     * before this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        System.out.println("又設定了一次2");
        initViews();
    }

    /** 顯示課程列表 */
    @SuppressLint("WrongConstant")
    public void showCourses(List<Map<String, Object>> courseArray) {

        // loadingBar is set only in initViews, so null means the views are not ready and the
        // passed list is not shown.
        if (loadingBar == null) {
            return;
        }
        loadingBar.setVisibility(View.GONE);

        // A new layout manager and adapter are made on every call, replacing whatever list was
        // shown before.
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        courseList.setLayoutManager(layoutManager);
        courseAdapter = new VideoListAdapter(courseArray, activity,
                courseList);

        // 安裝adapter
        courseList.setAdapter(courseAdapter);

    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        System.out.println("又設定了一次");
        // The inflated view is cached, so every later call returns the same rootView instead of
        // inflating again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_portrait_course,
                    container, false);
        }
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
