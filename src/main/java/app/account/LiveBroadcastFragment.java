/*
 * Lists live broadcasts in a two-column grid, filtered by a group spinner or by the all-videos and
 * previews buttons, and opens a playable one in a BroadcastFragment. Each load goes through
 * loadBroadcasts or refresh. clearData stops earlier work, then a LiveFetchThread runs an
 * ApiRequestTask on a single-thread executor, waits for it, fills groupList and liveList, and
 * posts a code to handler, which updates the views on the main thread. The loading flag makes
 * loadBroadcasts ignore calls while a fetch is pending; handler codes and onDestroyView reset it.
 * selectedPosition is -1 for all videos, 0 for previews, and the spinner position for a group.
 */
package app.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.LiveVideoAdapter;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec_itraining_juguang.lol.R;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveBroadcastFragment extends Fragment implements AdapterView.OnItemSelectedListener, LiveVideoAdapter.OnItemClickListener {

  private View rootView;
  private RecyclerView liveGrid; // RecyclerView 用於顯示直播視頻
  private String unselectedColor;
  private String selectedColor;
  private Button allVideosButton;
  private Button previewsButton;
  private Spinner groupSpinner;
  private ArrayList<String> liveNames;
  private ArrayAdapter liveAdapter;
  private NoAweText noLiveText;
  private Context context;
  private Resources resources;
  private int selectedPosition;
  private Object selectedGroupId;
  private boolean loading = false;

  private List<Map<String, Object>> liveList;
  private List<Map<String, Object>> groupList;
  private LiveFetchThread liveFetchThread;
  private final List<Thread> threads = new ArrayList<>();
  private final List<ApiRequestTask> asyncTasks = new ArrayList<>();
  public static int cardHeight;
  private ExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  // 1：顯示資料；152：無資料；153：載入失敗
  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // For code 1, the loading flag is reset inside showData rather than here.
      switch (msg.what) {
        case 1:
          liveGrid.setVisibility(View.VISIBLE);
          noLiveText.setVisibility(View.INVISIBLE);
          showData();

          break;
        // Code 152 comes when getLiveList returned null; it shows the no-data text and ends the
        // loading state.
        case 152:
          liveGrid.setVisibility(View.INVISIBLE);
          loading = false;
          noLiveText.setVisibility(View.VISIBLE);
          noLiveText.setText(resources.getString(R.string.no_data));
          ((InfoActivity) context).setLoadingVisible(false);
          break;
        // Code 153 covers an empty response or any other error during the fetch, and swaps the
        // loading indicator for the failure view.
        case 153:
          noLiveText.setVisibility(View.GONE);
          loading = false;
          ((InfoActivity) context).setLoadingVisible(false);
          ((InfoActivity) context).setLoadingFailVisible(true);
          break;
      }
    }
  };

  /**
   * Cancelling the tasks before interrupting the threads makes a LiveFetchThread waiting on get()
   * end through its quiet catch instead of posting. Removing pending codes 1 and 153 keeps an
   * older result from reaching the screen after a new load starts.
   */
  private void clearData() {

    if (liveList != null) {
      liveList.clear();
      // The shown adapter holds this list, so it hears of the change.
      if (liveGrid.getAdapter() != null) liveGrid.getAdapter().notifyDataSetChanged();
    }
    InfoActivity.cancelAsyncTasks(asyncTasks);
    asyncTasks.clear();
    InfoActivity.interruptThreads(threads);
    threads.clear();
    handler.removeMessages(1);
    handler.removeMessages(153);
  }

  private void initViews() {
    unselectedColor = "#F7F7F7";
    selectedColor = "#DAF4FF";
    liveGrid = rootView.findViewById(R.id.liveVideosGrid);
    liveGrid.setLayoutManager(new GridLayoutManager(context, 2));
    allVideosButton = rootView.findViewById(R.id.allVideosButton);
    previewsButton = rootView.findViewById(R.id.previewsButton);

    String previewsText = resources.getString(R.string.star) + resources.getString(R.string.notice);
    previewsButton.setText(previewsText);

    allVideosButton.setOnClickListener(allVideosClick);
    previewsButton.setOnClickListener(previewsClick);

    allVideosButton.setBackgroundColor(Color.parseColor(selectedColor));
    previewsButton.setBackgroundColor(Color.parseColor(unselectedColor));

    groupSpinner = rootView.findViewById(R.id.liveGroupSpinner);
    groupSpinner.setOnItemSelectedListener(this);

    noLiveText = rootView.findViewById(R.id.noDataText);
    liveNames = new ArrayList<>();
    // -1 selects the all-videos mode that the first load uses.
    selectedPosition = -1;
    ((InfoActivity) context).setAppIconAction(false, null);

    noLiveText.setVisibility(View.GONE);
    loadBroadcasts();
  }

  private void showData() {
    System.out.println("開始顯示資料");
    loading = false;
    FragmentActivity activity = getActivity();
    Objects.requireNonNull(activity);
    ((InfoActivity) activity).setLoadingVisible(false);
    ((InfoActivity) context).setLoadingFailVisible(false);
    // The spinner is filled once per view. Its entry 0 is a placeholder, so spinner position p
    // maps to groupList index p - 1.
    if (liveAdapter == null) {
      liveNames.add(0, "-- " + resources.getString(R.string.class_name) + " --");
      for (int i = 0; i < groupList.size(); i++) {
        liveNames.add(Objects.requireNonNull(groupList.get(i).get("sName")).toString());
      }
      liveAdapter =
          new ArrayAdapter<>(
              context, android.R.layout.simple_spinner_item, liveNames);
      liveAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      groupSpinner.setAdapter(liveAdapter);
    }
    // 以兩欄、16:9 比例計算卡片高度
    cardHeight = (int) (((float) (liveGrid.getWidth() / 2.0)) / (16f / 9f));
    // A new adapter is built on every load, around the liveList that clearData later empties.
    LiveVideoAdapter adapter = new LiveVideoAdapter(context, liveList, liveGrid.getWidth());
    adapter.setOnItemClickListener(this);
    liveGrid.setAdapter(adapter);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_broadcast, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle saveInstance) {

    super.onViewCreated(view, saveInstance);
    rootView = view;
    initViews();
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Position 0 is the placeholder, and the buttons move the spinner back to it. With -1 or 0
    // stored, only the button highlight is made to match the mode. If a group had been chosen,
    // this acts as a click on the all-videos button, which reloads.
    if (position == 0) {
      if (selectedPosition == -1) {
        allVideosButton.setBackgroundColor(Color.parseColor(selectedColor));
        previewsButton.setBackgroundColor(Color.parseColor(unselectedColor));
      } else if (selectedPosition == 0) {
        allVideosButton.setBackgroundColor(Color.parseColor(unselectedColor));
        previewsButton.setBackgroundColor(Color.parseColor(selectedColor));
      } else allVideosButton.performClick();
    } else {
      selectedPosition = position;
      // For example, spinner position 3 reads sID from groupList index 2.
      selectedGroupId = groupList.get(position - 1).get("sID");
      allVideosButton.setBackgroundColor(Color.parseColor(unselectedColor));
      previewsButton.setBackgroundColor(Color.parseColor(unselectedColor));
      // If a fetch is still pending, loadBroadcasts returns at once, so the new group is used only
      // by the next load.
      loadBroadcasts();
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  private final View.OnClickListener allVideosClick =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // -1 together with a null group id makes LiveFetchThread send no id parameter.
          selectedPosition = -1;
          v.setBackgroundColor(Color.parseColor(selectedColor));
          previewsButton.setBackgroundColor(Color.parseColor(unselectedColor));
          groupSpinner.setSelection(0);
          selectedGroupId = null;
          loadBroadcasts();
        }
      };
  private final View.OnClickListener previewsClick =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Position 0 is >= 0, so run sends "notice" as the id parameter.
          selectedPosition = 0;
          v.setBackgroundColor(Color.parseColor(selectedColor));
          allVideosButton.setBackgroundColor(Color.parseColor(unselectedColor));
          groupSpinner.setSelection(0);
          selectedGroupId = "notice";
          loadBroadcasts();
        }
      };

  @Override
  public void onItemClick(View view, int position) {
    // play is kept as a string by getLiveList, so it is compared with the text "true".
    if (liveList.get(position).get("play").equals("true")) {
      Object selectedVideoId = liveList.get(position).get("live_id");
      groupSpinner.getSelectedItem();
      BroadcastFragment broadcastFragment = new BroadcastFragment(selectedVideoId);
      getFragmentManager().beginTransaction().replace(R.id.contentFragment, broadcastFragment, null).commit();
    } else {
      ToastUtil.showInfoToast(resources.getString(R.string.no_add_video), context);
    }
  }

  /**
   * As an inner class, this thread reads selectedPosition and selectedGroupId and writes groupList
   * and liveList off the main thread; the handler message is what hands them to the UI.
   */
  private class LiveFetchThread extends Thread {
    /**
     * dataList is created only after the array parses, so text that is not a JSON array gives
     * null. An element missing a key stops the loop and returns only the elements before it.
     */
    List<Map<String, Object>> getLiveGroup(String jsonData) {
      if (jsonData == null) return null;
      JSONArray jsonArray = null;
      List<Map<String, Object>> dataList = null;
      try {
        jsonArray = new JSONArray(jsonData);
        dataList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject jsonObject = (JSONObject) jsonArray.get(i);
          Map<String, Object> dataMap = new HashMap<>();

          dataMap.put("sID", jsonObject.getString("sID"));
          dataMap.put("sName", jsonObject.getString("sName"));
          dataMap.put("Scode", jsonObject.getString("Scode"));

          dataList.add(dataMap);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return dataList;
    }

    /**
     * Every value is kept as a string. The keys name, teacher, starttime, endtime and YT match
     * those that bindBroadcast reads.
     */
    List<Map<String, Object>> getLiveList(String jsonData) {
      if (jsonData == null) return null;
      JSONArray jsonArray = null;
      List<Map<String, Object>> dataList = null;
      try {

        jsonArray = new JSONArray(jsonData);
        dataList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject jsonObject = (JSONObject) jsonArray.get(i);
          Map<String, Object> dataMap = new HashMap<>();

          dataMap.put("live_id", jsonObject.getString("live_id"));
          dataMap.put("name", jsonObject.getString("name"));
          dataMap.put("YT", jsonObject.getString("YT"));
          dataMap.put("teacher", jsonObject.getString("teacher"));
          dataMap.put("starttime", jsonObject.getString("starttime"));
          dataMap.put("endtime", jsonObject.getString("endtime"));
          dataMap.put("sIDs", jsonObject.getString("sIDs"));
          dataMap.put("snap", jsonObject.getString("snap"));
          dataMap.put("anonymity", jsonObject.getString("anonymity"));
          dataMap.put("status", jsonObject.getString("status"));
          dataMap.put("play", jsonObject.getString("play"));

          dataList.add(dataMap);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return dataList;
    }

    @Override
    public void run() {
      List<Object> idParam = new ArrayList<>();
      // An id is sent only in the previews or group modes; the all-videos mode sends an empty
      // list.
      if (selectedPosition >= 0 && selectedGroupId != null) idParam.add(selectedGroupId);
      ApiRequestTask asyncTask = new ApiRequestTask(context, idParam);
      asyncTask.executeOnExecutor(executor, "onlivebroadcasts.php?enc=");
      // Registering the task lets a later clearData cancel it.
      asyncTasks.add(asyncTask);
      JSONObject jsonObject;
      try {
        // Blocks this background thread, not the UI thread. A cancelled task or an interrupted
        // wait ends quietly; other failures end in the last catch and post 153.
        List<Object> stringList = asyncTask.get();
        String response = (String) stringList.get(0);
        if (response != null && !response.equals("") && !response.isEmpty()) {
          jsonObject = new JSONObject(response);
          Object group = jsonObject.get("live_group");
          groupList = getLiveGroup(group.toString());
          Object object = jsonObject.get("live");
          liveList = getLiveList(object.toString());
          // An empty array still gives a non-null list, so code 1 shows an empty grid rather than
          // the no-data text.
          if (liveList == null) handler.sendEmptyMessage(152);
          else handler.sendEmptyMessage(1);
        } else {
          handler.sendEmptyMessage(153);
        }
      } catch (CancellationException | InterruptedException e) {
        // clearData stopped this fetch; the screen no longer waits for it.
      } catch (Exception e) {
        e.printStackTrace();
        handler.sendEmptyMessage(153);
      }
    }
  }

  /**
   * Unlike loadBroadcasts, this skips the loading guard and leaves the grid visible, so it
   * restarts even while a fetch is pending.
   */
  public void refresh() {
    loading = true;
    ((InfoActivity) context).setLoadingVisible(true);
    clearData();
    liveFetchThread = new LiveFetchThread();
    threads.add(liveFetchThread);
    liveFetchThread.start();
  }

  public void loadBroadcasts() {
    if (loading) return;
    liveGrid.setVisibility(View.INVISIBLE);
    loading = true;

    ((InfoActivity) context).setLoadingVisible(true);

    clearData();
    liveFetchThread = new LiveFetchThread();
    threads.add(liveFetchThread);
    liveFetchThread.start();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Stops the pending fetch so no handler code touches views that are gone. Resetting loading
    // lets the next view's initViews start a load.
    clearData();
    loading = false;
    // A new view gets a new spinner, which showData fills again.
    liveAdapter = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // shutdown refuses new tasks, and this executor is created only once per instance, so the
    // fragment cannot load again after onDestroy.
    executor.shutdown();
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Stores the activity in context and initialises Paper with it in one step.
    Paper.init(this.context = getActivity());
    resources = getResources();
  }
}
