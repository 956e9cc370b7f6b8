/*
 * Shows a list of courses supplied through setCourses in a ListView backed by CoursesAdapter. The
 * adapter is built once the activity is created. When the view is destroyed, every WebView the
 * adapter collected is cleared, stopped and paused, and that list is emptied.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.adapters.CoursesAdapter;

import com.obtatec_itraining_juguang.lol.R;

import java.util.List;
import java.util.Map;

public class CoursesListFragment extends Fragment {
  private ListView coursesList;
  private List<Map<String, Object>> courses;
  private CoursesAdapter adapter;
  private Context activity;

  // 設定課程資料
  public void setCourses(List<Map<String, Object>> courses) {
    this.courses = courses;
  }

  void initViews() {
    // Binds whatever list setCourses stored, which is null if it was never called.
    coursesList = (ListView) getView().findViewById(R.id.coursesGrid);setupAdapter();
  }

  private void setupAdapter() {
    adapter = new CoursesAdapter(activity, courses);
    coursesList.setAdapter(adapter);
  }

  // 下錄完fragment
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initViews();
  }

  // 1. 取得activity
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = getActivity();
  }

  // 2. 初始化view
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Unlike the other course fragments here, this one inflates a new view every time.
    return inflater.inflate(R.layout.fragment_classes_courses, container, false);
  }

  // 釋放WebView資源
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (adapter != null) {
      // Null entries are skipped. WebView.pauseTimers acts on all WebViews in the process, not
      // just this one.
      for (int i = 0; i < adapter.webViews.size(); i++) {
        if (adapter.webViews.get(i) != null) {
          adapter.webViews.get(i).clearView();
          adapter.webViews.get(i).stopLoading();
          adapter.webViews.get(i).pauseTimers();
        }
      }
      adapter.webViews.clear();
    }
  }
}
