/*
 * Lists a teacher's classes in a vertical RecyclerView through TeacherAdapter. setClasses must run
 * before onActivityCreated, where setupList creates the adapter from the stored list.
 * onDestroyView stops the work the adapter started: it cancels its tasks, interrupts its threads,
 * recycles its bitmaps, drops pending handler message 1 and tears down its WebViews.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.TeacherAdapter;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

import java.util.List;
import java.util.Map;

public class TeacherClassesFragment extends Fragment {

  private Context context;
  private RecyclerView classesList;
  private LinearLayoutManager layoutManager;
  private TeacherAdapter adapter;
  private List<Map<String, Object>> classes;

  private void setupList() {
    classesList = getView().findViewById(R.id.classesTeacherList);
    layoutManager = new LinearLayoutManager(context);
    DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
    classesList.setItemAnimator(defaultItemAnimator);
    classesList.setLayoutManager(layoutManager);
    setupAdapter();
  }

  private void setupAdapter() {
    adapter = new TeacherAdapter(context, classes);
    classesList.setAdapter(adapter);
  }

  public void setClasses(List<Map<String, Object>> classes) {
    // Only the reference is stored. A call after the adapter exists does not change what is shown.
    this.classes = classes;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);
    setupList();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.context = getActivity();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_classes_teacher, container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The adapter is null when the view is destroyed before onActivityCreated ran.
    if (adapter != null) {
      InfoActivity.cancelAsyncTasks(adapter.tasks);
      adapter.tasks.clear();
      InfoActivity.interruptThreads(adapter.threads);
      adapter.threads.clear();
      InfoActivity.recycleBitmaps(adapter.bitmaps);
      adapter.bitmaps.clear();
      adapter.handler.removeMessages(1);
      // Each WebView is cleared, stopped, has its timers paused and is destroyed. pauseTimers acts
      // on every WebView in the process, not just this one.
      for (int i = 0; i < adapter.webViews.size(); i++) {
        if (adapter.webViews.get(i) != null) {
          adapter.webViews.get(i).clearView();
          adapter.webViews.get(i).stopLoading();
          adapter.webViews.get(i).pauseTimers();
          adapter.webViews.get(i).destroy();
        }
      }
      // Emptying the lists keeps a later teardown from touching views already destroyed.
      adapter.webViews.clear();
    }
  }
}
