/*
 * Fetches the list of live broadcasts from the server and sets two exact wake-up alarms for each
 * one that has not started yet: a reminder five minutes before the start and a start notice.
 * onReceive starts LiveBroadcastThread, which blocks on an ApiRequestTask and parses the "live"
 * array into liveList. It then posts message 1 to the handler, which runs scheduleAlarms on the
 * handler's thread. scheduleAlarms stores each future broadcast in Paper under its live_id, where
 * AlarmLivePushReceiver reads it when the alarm fires.
 */
package com.obtatec.lol.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import io.paperdb.Paper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
  private Context context;
  /**
   * Filled by LiveBroadcastThread and then read by scheduleAlarms; the handler message is sent
   * only after the assignment, so the list is in place before scheduling starts.
   */
  private List<Map<String, Object>> liveList = new ArrayList<>();
  /**
   * Keyed by live_id, so a broadcast that appears twice in the response keeps only its last entry
   * and gets one pair of alarms.
   */
  private Map<String, Map<String, String>> scheduledBroadcasts = new HashMap<>();
  /**
   * Static, so every receiver instance queues its API requests on the same single worker thread,
   * one request at a time.
   */
  private static ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  /**
   * Built without an explicit Looper, so it is bound to the thread that creates the receiver, and
   * scheduleAlarms runs there rather than on the fetch thread.
   */
  private Handler handler = new Handler() {
    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == 1) {
        scheduleAlarms();
      }
    }
  };

  /**
   * Works in two passes. The first copies future broadcasts into scheduledBroadcasts, and the
   * second persists each one and sets its alarms. Any exception in the first pass stops the loop,
   * but the entries collected so far are still scheduled.
   */
  private void scheduleAlarms() {
    try {
      for (int p = 0; p < liveList.size(); p++) {
        // The id is read from Paper on every pass and written back incremented, so ids keep rising
        // across runs. Past broadcasts use up an id too, even though they are not stored.
        int notificationId = Paper.book().read("maxID", 0);
        Map<String, String> map = new HashMap<>();
        String starttime = liveList.get(p).get("starttime").toString();
        String name = liveList.get(p).get("name").toString();
        String snap = liveList.get(p).get("snap").toString();
        String live_id = liveList.get(p).get("live_id").toString();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();
        Date d = sdf.parse(starttime);
        // The stored start time keeps only the minute and the weekday, in the device's configured
        // locale; the second pass and the notification text both depend on this format.
        SimpleDateFormat formatted = new SimpleDateFormat(
          "yyyy-MM-dd (EEEE) HH:mm",
          context.getResources().getConfiguration().locale
        );
        // Broadcasts that have already started are skipped, so they get no alarms and no Paper
        // entry.
        if (now.before(d)) {
          map.put("name", name);
          map.put("starttime", formatted.format(d));
          map.put("snap", snap);
          map.put("notificationId", String.valueOf(notificationId));
          scheduledBroadcasts.put(live_id, map);
        }
        notificationId++;
        Paper.book().write("maxID", notificationId);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (scheduledBroadcasts.size() > 0) {
      try {
        for (String live_id : scheduledBroadcasts.keySet()) {
          Map<String, String> map = scheduledBroadcasts.get(live_id);
          // AlarmLivePushReceiver reads this map back by live_id to build its notification text
          // and id, so it has to be written before the alarms can fire.
          Paper.book().write(live_id, map);
          AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
          Intent live_intent = new Intent(context, AlarmLivePushReceiver.class);
          String starttime = map.get("starttime");
          SimpleDateFormat fmt = new SimpleDateFormat(
            "yyyy-MM-dd (EEEE) HH:mm",
            context.getResources().getConfiguration().locale
          );
          // The seconds were dropped when the time was formatted, so parsing it back gives the
          // start of the minute. Example: a start of 20:00:45 is stored as 20:00 and reparsed as
          // 20:00:00; adding 30 s puts the notice at 20:00:30.
          Date d = fmt.parse(starttime);
          long starttime_long = d.getTime() + 30 * 1000;
          // Both PendingIntents use request code 0, so the data URI is what keeps the reminder,
          // the notice and each live_id apart as separate alarms.
          live_intent.setData(Uri.parse("remind://"+ live_id));
          PendingIntent remindPendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            live_intent,
            PendingIntent.FLAG_UPDATE_CURRENT
          );
          // Cancelling first replaces any alarm already set for this live_id and scheme, so
          // running the receiver again does not stack duplicates.
          alarmManager.cancel(remindPendingIntent);
          // Example: a notice at 20:00:30 gives a reminder at 19:55:30.
          long remindTime = starttime_long - 5 * 60 * 1000;
          alarmManager.setExact(
            AlarmManager.RTC_WAKEUP,
            remindTime,
            remindPendingIntent
          );
          System.out.println(new Date() +" remind alarm set for "+ new Date(remindTime));
          // Reusing the same Intent with a new scheme gives a second, distinct PendingIntent for
          // the start notice.
          live_intent.setData(Uri.parse("notice://"+ live_id));
          PendingIntent livePendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            live_intent,
            PendingIntent.FLAG_UPDATE_CURRENT
          );
          alarmManager.cancel(livePendingIntent);
          alarmManager.setExact(
            AlarmManager.RTC_WAKEUP,
            starttime_long,
            livePendingIntent
          );
          System.out.println(new Date() +" notify alarm set for "+ new Date(starttime_long));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    System.out.println("Broadcast received "+ new Date());
    // Stored so that the fetch thread and scheduleAlarms, which run after onReceive returns, can
    // reach system services and resources.
    this.context = context;
    context.getResources();
    Paper.init(context);
    // The network call and task.get() block, so they run on a separate thread rather than inside
    // onReceive.
    new LiveBroadcastThread().start();
  }

  private class LiveBroadcastThread extends Thread {
    /**
     * Returns null for null input or for text that is not a JSON array. If an element is not an
     * object, or lacks one of the keys, getString or the cast throws, and the entries parsed
     * before it are returned.
     */
    List<Map<String, Object>> parseLiveList(String jsonString) {
      if (jsonString == null) return null;
      List<Map<String, Object>> list = null;
      JSONArray jsonArray = null;
      try {
        jsonArray = new JSONArray(jsonString);
        list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject jsonObject = (JSONObject) jsonArray.get(i);
          Map<String, Object> map = new HashMap<>();
          map.put("live_id", jsonObject.getString("live_id"));
          map.put("name", jsonObject.getString("name"));
          map.put("YT", jsonObject.getString("YT"));
          map.put("teacher", jsonObject.getString("teacher"));
          map.put("starttime", jsonObject.getString("starttime"));
          map.put("endtime", jsonObject.getString("endtime"));
          map.put("sIDs", jsonObject.getString("sIDs"));
          map.put("snap", jsonObject.getString("snap"));
          map.put("anonymity", jsonObject.getString("anonymity"));
          map.put("status", jsonObject.getString("status"));
          map.put("play", jsonObject.getString("play"));
          list.add(map);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return list;
    }
    public void run() {
      List<Object> params = new ArrayList<Object>();
      AsyncTask<String, Integer, List<Object>> task = new ApiRequestTask(context, params);
      task.executeOnExecutor(executor, "onlivebroadcasts.php?enc=");
      List<Object> result;
      try {
        // Blocks this thread until ApiRequestTask finishes; the first result element is expected
        // to be the response body as a String.
        result = task.get();
        String jsonString = (String) result.get(0);
        if (jsonString == null || jsonString.equals("") || jsonString.isEmpty()) {
          System.out.println("live broadcast service thread returned null json");
          return;
        }
        JSONObject jsonObject = new JSONObject(jsonString);
        // get throws when "live" is missing, and the outer catch then ends the run without
        // scheduling anything.
        Object live = jsonObject.get("live");
        liveList = parseLiveList(live.toString());
        if (liveList == null) {
          System.out.println("live broadcast thread json video list empty");
          return;
        }
        // Hands control back to the handler's thread, where message 1 triggers scheduleAlarms.
        handler.sendEmptyMessage(1);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
