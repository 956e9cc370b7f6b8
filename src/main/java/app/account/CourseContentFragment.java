/*
 * Loads and shows the videos of one course group, either by group id and key or by a single key
 * id. startDownload or reload picks CourseListThread when keyId is null and QrCodeThread
 * otherwise. The chosen thread submits an ApiRequestTask to the single-thread executor, waits for
 * its result, parses the JSON into a list of string maps, and posts message 1, 2 or 153 to the
 * handler. The handler then switches the UI between the list, an error text and the host
 * activity's failure view. clearData cancels tasks, interrupts threads, releases the adapter's
 * images and drawables, and drops pending messages; both reload and onDestroyView call it.
 */
package app.account;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CourseContentAdapter;

import com.obtatec.lol.awesome.NoAweText;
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

public class CourseContentFragment extends Fragment {
  private View rootView;
  /**
   * Only one mode is active at a time: setGroup fills groupId and groupKey and clears keyId, and
   * setKeyId does the reverse. A null keyId is what selects the group request. QrCodeThread also
   * overwrites groupId with the sID from its response, and the menu button reads that value.
   */
  private String groupId, groupKey, keyId;
  private RecyclerView courseGrid;
  private FragmentManager fragmentManager;
  private CourseListThread courseListThread;
  private QrCodeThread qrCodeThread;
  private List<Map<String, Object>> contentList;
  private LinearLayoutManager layoutManager;
  private NoAweText noVideoText;
  // 執行緒與非同步
  private List<ApiRequestTask> runningTasks = new ArrayList<>();
  public List<Thread> threads = new ArrayList<>();
  /**
   * Maps the plain-string server replies 201, 203 and 401 to localized texts. setupView fills it
   * and handler case 2 reads it.
   */
  public Map<String, String> errorMessages = new HashMap<>();
  /**
   * A single worker thread, so this fragment's ApiRequestTasks run one at a time. It is shut down
   * in onDestroy, and a shut-down executor rejects any new task.
   */
  private ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  public CourseContentAdapter contentAdapter;

  private Context activity;
  private Resources resources;

  /**
   * Runs view changes on the thread that created the fragment, because the loader threads must not
   * touch views. Message 1 shows the parsed list, 2 shows the text for the code carried under
   * "result", and 153 hides the spinner and shows the activity's failure view.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 1 :
          showContent();
          break;
        case 2 :
          // startDownload leaves the root view INVISIBLE while loading, so it must be made visible
          // here before the error text can be seen.
          getView().setVisibility(View.VISIBLE);
          ((InfoActivity) activity).setLoadingVisible(false);
          ((InfoActivity) activity).setLoadingFailVisible(false);
          noVideoText.setVisibility(View.VISIBLE);
          courseGrid.setVisibility(View.GONE);
          Bundle bundle = msg.getData();
          String result = bundle.getString("result");
          // The loaders only send codes that have entries, so the lookup finds a text. For
          // example, a reply of "203" shows errorMessages.get("203").
          noVideoText.setText(errorMessages.get(result));
          break;
        // The fragment view stays as it was here, for example still INVISIBLE after startDownload,
        // and the activity's failure view takes its place.
        case 153 : // 網路異常
          ((InfoActivity) activity).setLoadingVisible(false);
          ((InfoActivity) activity).setLoadingFailVisible(true);
          break;
      }
    }
  };

  /**
   * Menu button action. It goes back to ClassesFragment when no group id is known, and otherwise
   * to ClassesContentFragment for groupId. It reuses an instance found by tag before creating a
   * new one.
   */
  private View.OnClickListener classesClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      Fragment fragment;
      String fragmentTag;
      if (groupId == null) {
        fragmentTag = "classes";
        fragment = (ClassesFragment) fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
          fragment = new ClassesFragment();
        }
      } else {
        fragmentTag = "classesContent";
        fragment = (ClassesContentFragment) fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
          fragment = new ClassesContentFragment();
        }
        ((ClassesContentFragment) fragment).setCourseKey(groupId);
      }

      fragmentManager
          .beginTransaction()
          .replace(R.id.contentFragment, fragment, fragmentTag)
          .commit();
    }
  };

  /**
   * Called before a reload and when the view is destroyed. Each list is emptied after its items
   * are cancelled or recycled, so a second call finds nothing left to release.
   */
  private void clearData() {
    // 以下為InfoTask管理機制
    // 1. 回收InfoTasks
    InfoActivity.cancelAsyncTasks(runningTasks);
    // 2. 清空list
    runningTasks.clear();
    // 以下為Thread管理機制(包含Thread與Connection)
    // 1. 將List中的所有Thread執行緒終止
    InfoActivity.interruptThreads(threads);
    // 2. 清空list
    threads.clear();
    // The adapter exists only after message 1 has been handled. After a failed or still-pending
    // first load, only the fragment's own tasks and threads are stopped.
    if (contentAdapter != null) {
      // 以下為InfoTask管理機制
      // 1. 將List中的所有Info(非同步)任務回收
      InfoActivity.cancelAsyncTasks(contentAdapter.requestTasks);
      // 2. 清空list
      contentAdapter.requestTasks.clear();
      // 3. 回收在此頁面使用到的大圖
      InfoActivity.recycleBitmaps(contentAdapter.thumbnails);
      // 4. 清空此list
      contentAdapter.thumbnails.clear();
      // 5. 移除使用在此fragment的資源
      InfoActivity.clearDrawables(contentAdapter.tagDrawables);
      contentAdapter.tagDrawables.clear();
      // 清空此list
      contentAdapter.watchPositions.clear();
      contentAdapter.attachPositions.clear();
      contentAdapter.nowPlayingPositions.clear();
      // Removes the adapter's queued messages with what values 1 through 8 and 153, so none of
      // them is delivered after teardown.
      for (int msgCode = 1; msgCode <= 8; msgCode++) {
        contentAdapter.handler.removeMessages(msgCode);
      }
      contentAdapter.handler.removeMessages(153);
    }

    // Results a loader has already queued are discarded as well, so they cannot change the view
    // after the clear.
    handler.removeMessages(1);
    handler.removeMessages(2);
    // 網路異常
    handler.removeMessages(153);
  }

  /**
   * Needs getView(), so it runs from onActivityCreated, after onCreateView. It registers the error
   * texts, sets up the host's tab, title tag and menu button, and wires the list. Last, it starts
   * the first download with whatever mode setGroup or setKeyId left.
   */
  private void setupView() {
    System.out.println("進入此選單畫面");
    errorMessages.put("201", resources.getString(R.string.no_found_video));
    errorMessages.put("203", resources.getString(R.string.no_add_video));
    errorMessages.put("401", resources.getString(R.string.no_qrcode_function));
    ((InfoActivity) activity).updateTabSelection(2);
    // 方案名稱、方案路徑
    ((InfoActivity) activity).showTag("course_content_Name", "course_content_path");
    // 顯示選單按鈕
    ((InfoActivity) activity).setDialogLayoutVisible(true);
    ((InfoActivity) activity).setAppIconAction(true, classesClickListener);

    fragmentManager = getFragmentManager();
    noVideoText = (NoAweText) getView().findViewById(R.id.noVideoText);
    courseGrid = (RecyclerView) getView().findViewById(R.id.courseContentGrid);
    layoutManager = new LinearLayoutManager(activity);
    // The value 1 equals LinearLayoutManager.VERTICAL.
    layoutManager.setOrientation(1);
    courseGrid.setLayoutManager(layoutManager);
    startDownload();
  }

  /**
   * Builds a new adapter on every successful load. That is why clearData releases the previous
   * adapter's tasks, images and messages before a reload.
   */
  private void showContent() {
    System.out.println("開始顯示資料");
    noVideoText.setVisibility(View.GONE);
    courseGrid.setVisibility(View.VISIBLE);
    contentAdapter = new CourseContentAdapter(activity, contentList, courseGrid);
    courseGrid.setAdapter(contentAdapter);
    getView().setVisibility(View.VISIBLE);
    ((InfoActivity) activity).setLoadingVisible(false);
    ((InfoActivity) activity).setLoadingFailVisible(false);
  }

  /**
   * Chooses the thread the same way startDownload does. Unlike startDownload, it first clears the
   * old run and leaves the fragment view visible while the activity's spinner shows.
   */
  public void reload() {
    clearData();
    ((InfoActivity) activity).setLoadingVisible(true);
    Thread referenceThread;
    if (keyId == null) {
      courseListThread = new CourseListThread();
      threads.add(courseListThread);
      referenceThread = courseListThread;
    } else {
      qrCodeThread = new QrCodeThread();
      threads.add(qrCodeThread);
      referenceThread = qrCodeThread;
    }
    referenceThread.start();
  }

  private class CourseListThread extends Thread {
    /**
     * Builds one map for each element of "mov", copying the course fields plus the group's "sName"
     * and optional "expiry". It returns null only for null input. A JSONException ends parsing and
     * returns the entries made so far, which is an empty list when "Group" or "mov" is missing.
     */
    List<Map<String, Object>> parseCourseList(String jsonResult) {
      if (jsonResult == null) return null;

      List<Map<String, Object>> courseContent = new ArrayList<>();

      try {
        JSONObject jsonObj = new JSONObject(jsonResult);
        // 這個物件記錄方案資料
        JSONObject groupInfo = jsonObj.getJSONObject("Group");
        // 這個array記錄課程資料
        JSONArray courseArray = jsonObj.getJSONArray("mov");
        // 開始解析
        for (int i = 0; i < courseArray.length(); i++) {
          Map<String, Object> courseMap = new HashMap<>();
          JSONObject x = courseArray.getJSONObject(i);

          courseMap.put("teacher", x.getString("teacher"));
          courseMap.put("time_log", x.getString("time_log"));
          courseMap.put("q_filename", x.getString("q_filename"));
          courseMap.put("a_filename", x.getString("a_filename"));
          courseMap.put("points", x.getString("points"));

          courseMap.put("Course", x.getString("Course"));
          courseMap.put("fkeyid", x.getString("fkeyid"));
          courseMap.put("sID", x.getString("sID"));

          courseMap.put("fid", x.getString("fid"));
          courseMap.put("count", x.getString("count"));
          courseMap.put("scount", x.getString("scount"));
          courseMap.put("Unit", x.getString("Unit"));

          courseMap.put("sName", groupInfo.getString("sName"));

          // expiry stays null when the group has no "expiry" key, so anything reading the map must
          // handle a null value.
          String expiry = null;
          if (groupInfo.has("expiry")) {
            expiry = groupInfo.getString("expiry");
          }
          courseMap.put("expiry", expiry);

          // optJSONObject gives null for a missing or non-object "view". In that case start_time
          // and end_time are left out of the map altogether, not set to empty strings.
          JSONObject sView = x.optJSONObject("view");

          if (sView != null) {
            courseMap.put("start_time", sView.optString("playtime"));
            courseMap.put("end_time", sView.optString("endtime"));
          }

          courseContent.add(courseMap);
        }
      } catch (JSONException e1) {
        e1.printStackTrace();
      }

      return courseContent;
    }

    @Override
    public void run() {
      List<Object> args = new ArrayList<>();
      args.add(groupId);
      args.add(groupKey);
      ApiRequestTask task = new ApiRequestTask(activity, args);
      // The request runs on the executor while this thread blocks in task.get(), so the result is
      // handled here in sequence and off the UI thread.
      task.executeOnExecutor(executor, "cloud.php?enc=");
      // Once registered, clearData can cancel the task. A cancelled task makes task.get() throw
      // CancellationException.
      runningTasks.add(task);

      String infoString = null;
      boolean taskIsCancelled = false;
      try {
        List<Object> results = task.get();
        // The first result must be the response body as a String. A wrong type or an empty list
        // lands in the generic catch and leaves infoString null.
        infoString = (String) results.get(0);
      } catch (InterruptedException e) {
        e.printStackTrace();
        taskIsCancelled = true;
      } catch (ExecutionException e) {
        e.printStackTrace();
      } catch (CancellationException e) {
        taskIsCancelled = true;
      } catch (Exception e) {
        e.printStackTrace();
      }

      System.out.println("infoString 回傳 : " + infoString);
      // Server codes are checked before parsing, because they are plain strings and not JSON. A
      // null result means the request failed and falls through to 153, unless clearData cancelled
      // the task or interrupted this thread.
      if (infoString != null) {
        if (infoString.equals("201") || infoString.equals("203") || infoString.equals("401")) {
          //無法觀賞此課程或是無法增加此課程
          Message msg = handler.obtainMessage(2);
          Bundle bundle = new Bundle();
          bundle.putString("result", infoString);
          msg.setData(bundle);
          handler.sendMessage(msg);
          return;
        }
        contentList = parseCourseList(infoString);
        // An empty list, from an empty "mov" array or a parse error, counts as a failure and falls
        // through to 153.
        if (contentList != null && contentList.size() > 0) {
          //顯示資料
          handler.sendEmptyMessage(1);
          return;
        }
      }
      if (taskIsCancelled) {
        return;
      }

      handler.sendEmptyMessage(153);
    }
  }

  /**
   * Loader for key-id mode. It sends keyId followed by the fixed arguments "qrcode" and
   * "needlogin", and parsing the reply also sets groupId.
   */
  private class QrCodeThread extends Thread {
    /**
     * Only the JSONObject constructor can throw here, because every other read uses opt methods
     * that return empty values for missing keys, so only invalid JSON gives an empty list. The
     * first map holds the top-level and "sGroup" fields plus the first course; later courses get
     * new maps with course fields only. For example, with two courses the list holds A (group
     * fields and course 0, whose "sID" replaces the group's) and B (course 1 only).
     */
    List<Map<String, Object>> parseQrCode(String jsonResult) {
      System.out.println("qrcode 認證影片 : " + jsonResult);
      if (jsonResult == null) return null;

      List<Map<String, Object>> courseContent = new ArrayList<>();

      try {
        JSONObject jsonObj = new JSONObject(jsonResult);
        // 這個物件記錄方案資料
        Map<String, Object> map = new HashMap<>();
        map.put("QR_Type", jsonObj.optString("QR_Type"));
        map.put("coursename", jsonObj.optString("coursename"));  //方案名稱
        map.put("unitname", jsonObj.optString("unitname"));
        JSONObject groupInfo = jsonObj.optJSONObject("sGroup");
        // 連線需要這個參數
        groupId = groupInfo.optString("sID");
        map.put("sID", groupId);
        map.put("sName", groupInfo.optString("sName"));
        map.put("starttime", groupInfo.optString("starttime"));
        map.put("endtime", groupInfo.optString("endtime"));
        map.put("sNameAlisa", groupInfo.optString("sNameAlisa"));
        map.put("type", groupInfo.optString("type"));
        map.put("sortID", groupInfo.optString("sortID"));
        map.put("userreq", groupInfo.optString("userreq"));
        map.put("tcount", groupInfo.optString("tcount"));
        // 這個array記錄課程資料
        JSONArray courseArray = jsonObj.optJSONArray("course");
        // 開始解析課程資料
        int i = 0;
        while (i < courseArray.length()) {
          // Index 0 reuses the map that already holds the group fields.
          if (i != 0) {
            map = new HashMap<>();
          }
          JSONObject x = courseArray.optJSONObject(i);

          map.put("sID", x.optString("sID"));        //方案編號

          map.put("fid", x.optString("fid"));          //檔案id
          map.put("Course", x.optString("Course"));     //方案說明(影片名稱)
          map.put("Unit", x.optString("Unit"));

          map.put("time_log", x.optString("time_log"));  //上傳時間
          map.put("teacher", x.optString("teacher"));    //講師

          map.put("fkeyid", x.optString("fkeyid"));    //影片編號
          map.put("file_type", x.optString("file_type"));
          map.put("link_fld", x.optString("link_fld"));

          map.put("q_filename", x.optString("q_filename"));
          map.put("a_filename", x.optString("a_filename"));
          map.put("points", x.optString("points"));
          map.put("deps", x.optString("deps"));

          // 看看是不是有這個資料
          JSONObject sView = x.optJSONObject("view");
          if (sView != null) {
            map.put("start_time", sView.optString("playtime"));
            map.put("end_time", sView.optString("endtime"));
          }

          map.put("count", x.optString("count"));
          map.put("scount", x.optString("scount"));
          map.put("media", x.optString("media"));
          map.put("sub_mp4", x.optString("sub_mp4"));
          courseContent.add(map);
          i++;
        }

        // i is still 0 only when "course" has no elements. The group-only map is then added alone,
        // so valid JSON always gives at least one entry.
        if (i == 0) {
          courseContent.add(map);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      return courseContent;
    }

    @Override
    public void run() {
      List<Object> args = new ArrayList<>();
      args.add(keyId);
      args.add("qrcode");
      args.add("needlogin");
      ApiRequestTask task = new ApiRequestTask(activity, args);
      task.executeOnExecutor(executor, "cloud.php?enc=");
      runningTasks.add(task);

      String infoString = null;
      boolean taskIsCancelled = false;
      try {
        List<Object> results = task.get();
        infoString = (String) results.get(0);
      } catch (InterruptedException e) {
        e.printStackTrace();
        taskIsCancelled = true;
      } catch (ExecutionException e) {
        e.printStackTrace();
      } catch (CancellationException e) {
        taskIsCancelled = true;
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Same outcome rules as CourseListThread: a server code sends message 2, a non-empty list
      // sends 1, and anything else sends 153 unless the task was cancelled or the thread
      // interrupted.
      if (infoString != null) {
        if (infoString.equals("201") || infoString.equals("203") || infoString.equals("401")) {
          //無法觀賞此課程或是無法增加此課程
          Message msg = handler.obtainMessage(2);
          Bundle bundle = new Bundle();
          bundle.putString("result", infoString);
          msg.setData(bundle);
          handler.sendMessage(msg);
          return;
        }
        contentList = parseQrCode(infoString);
        // For valid JSON with no courses, this still shows one row built from the group fields.
        if (contentList != null && contentList.size() > 0) {
          //顯示資料
          handler.sendEmptyMessage(1);
          return;
        }
      }
      if (taskIsCancelled) {
        return;
      }

      handler.sendEmptyMessage(153);
    }
  }

  /**
   * Only stores the values. The next setupView, startDownload or reload uses them.
   */
  public void setGroup(String groupId, String groupKey) {
    this.groupId = groupId;
    this.groupKey = groupKey;
    keyId = null;
  }

  /**
   * Switches to key-id mode and clears the group values. QrCodeThread fills groupId again from its
   * response.
   */
  public void setKeyId(String keyId) {
    System.out.println("設定fkeyid : " + keyId);
    groupId = null;
    groupKey = null;
    this.keyId = keyId;
  }

  /**
   * Hides the view with INVISIBLE, which keeps its layout space, while the activity's spinner
   * shows. The handler makes it visible again on message 1 or 2. Unlike reload, it does not call
   * clearData first.
   */
  public void startDownload() {
    System.out.println("開始下載資料");
    getView().setVisibility(View.INVISIBLE);
    ((InfoActivity) activity).setLoadingVisible(true);
    Thread referenceThread;
    if (keyId == null) {
      courseListThread = new CourseListThread();
      threads.add(courseListThread);
      referenceThread = courseListThread;
    } else {
      qrCodeThread = new QrCodeThread();
      threads.add(qrCodeThread);
      referenceThread = qrCodeThread;
    }
    referenceThread.start();
  }


  // 下錄完fragment
  // 設定view與資訊
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // setupView runs here and not in onCreate, because it needs getView().
    setupView();
  }

  // 取得activity與資源
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = getActivity();
    // activity is kept as a plain Context and cast to InfoActivity wherever a host call is needed,
    // so this fragment works only inside InfoActivity.
    resources = activity.getResources();
  }

  // 初始化view
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is inflated once per instance and returned again whenever onCreateView runs for
    // this instance later.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_course_content, container, false);
    }
    return rootView;
  }

  // 釋放資源
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Stops loading and frees the adapter's resources whenever the view goes away. The executor
    // lives on until onDestroy, so a recreated view can start a new download.
    clearData();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // After shutdown the executor accepts no new task, so no download can start for this instance.
    executor.shutdown();
  }
}
