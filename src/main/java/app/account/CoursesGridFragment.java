/*
 * Shows a list of courses handed in from outside in a vertical RecyclerView backed by
 * CourseAdapter. setCourses must store the data before onActivityCreated, because initViews builds
 * the adapter from that list at that point. setupAdapter can be called again to rebuild the
 * adapter after new data is set. When the view is destroyed, the adapter's tasks, threads, images
 * and pending messages are released.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CourseAdapter;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

import java.util.List;
import java.util.Map;

public class CoursesGridFragment extends Fragment {
  private View rootView;
  private RecyclerView courseGrid;
  private LinearLayoutManager layoutManager;
  private Context activity;
  private List<Map<String, Object>> courses;
  private CourseAdapter adapter;

  // 設定課程資料
  public void setCourses(List<Map<String, Object>> courses) {
    this.courses = courses;
  }

  void initViews() {
    getFragmentManager();
    courseGrid = (RecyclerView) getView().findViewById(R.id.courseGrid);
    layoutManager = new LinearLayoutManager(activity);
    courseGrid.setItemAnimator(new DefaultItemAnimator());
    courseGrid.setLayoutManager(layoutManager);
    setupAdapter();
  }

  public void setupAdapter() {
    adapter = new CourseAdapter(activity, courses, courseGrid);
    courseGrid.setAdapter(adapter);
  }

  // 下錄完fragment
  // 初始化資訊
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initViews();
  }

  // 取得activity
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = getActivity();
  }

  // 初始化view
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is inflated once per instance and reused when onCreateView runs again.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_classes_course, container, false);
    }
    return rootView;
  }

  // 釋放資源
  @Override
  public void onDestroyView() {
    // Releases what the adapter started in this order: tasks, threads, bitmaps, then its pending
    // message 1. Each list is emptied afterwards. It also clears the placeholder drawable's
    // callback and drops the drawable. The adapter object itself stays referenced by this
    // fragment.
    super.onDestroyView();
    if (adapter != null) {
      Log.d("release", "開始釋放小圖資源 " + adapter.bitmaps.size());
      InfoActivity.cancelAsyncTasks(adapter.tasks);
      adapter.tasks.clear();
      InfoActivity.interruptThreads(adapter.threads);
      adapter.threads.clear();
      InfoActivity.recycleBitmaps(adapter.bitmaps);
      adapter.bitmaps.clear();
      adapter.handler.removeMessages(1);
      if (adapter.placeholder != null) {
        adapter.placeholder.setCallback(null);
        adapter.placeholder = null;
      }
    }
  }
}
