/*
 * When its broadcast arrives, fetches unread news and mail for the saved account and posts one
 * notification per item. onReceive sets up the channel and starts NewsMailSyncThread. That thread
 * restores the account from a serialized file, calls the news_push endpoint and fills newsList and
 * mailList from the response. It then posts message 1 to the handler, which runs showNotifications
 * on the handler's thread and posts one notification for each news entry and each mail entry.
 */
package com.obtatec.lol.utils;

import android.app.NotificationChannel;
import androidx.core.app.NotificationCompat;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmNewsMailReceiver extends BroadcastReceiver {
  private static final String PRIMARY_CHANNEL_ID = "primary_notification_channel";
  private Context context;
  private Resources resources;
  private NotificationManager notificationManager;
  private int notificationId = 0;
  private String title;
  /**
   * Both lists are cleared and refilled by parseNewsMailJson on the sync thread, and read
   * afterwards by showNotifications through the handler.
   */
  private List<Map<String,String>> newsList = new ArrayList<>();
  private List<Map<String,String>> mailList = new ArrayList<>();
  /**
   * Static, so requests from every instance share one worker thread.
   */
  private static ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  /**
   * Bound to the thread that constructs the receiver, so showNotifications runs there and not on
   * the sync thread.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == 1) {
        System.out.println("發送 開始 1");
        showNotifications();
      }
    }
  };

  private void createNotificationChannel() {
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels all of the app's earlier notifications, so only the items from the latest sync stay
    // visible.
    notificationManager.cancelAll();
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(
        PRIMARY_CHANNEL_ID,
        "Notification Setting",
        NotificationManager.IMPORTANCE_HIGH
      );
      notificationChannel.enableLights(true);
      notificationChannel.setLightColor(Color.BLUE);
      notificationChannel.enableVibration(true);
      notificationManager.createNotificationChannel(notificationChannel);
    }
  }

  private void showNotifications() {
    for (int i = 0; i < newsList.size(); i++) {
      // An entry with no Id is stored as an empty string by optString, and parseInt then throws a
      // NumberFormatException, which this method does not catch.
      int newsId = Integer.parseInt(newsList.get(i).get("Id"));
      title = newsList.get(i).get("News");
      // Example: news Id 5 uses request code and notification id 1005, apart from the mail ids.
      notificationId = newsId + 1000;
      Intent notificationIntent = new Intent(context, InfoActivity.class);
      notificationIntent.putExtra("type","news");
      notificationIntent.putExtra("id", newsId);
      notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
      PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        notificationId,
        notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT
      );
      System.out.println("發送消息推播 : "+ title);
      // The update time and a localized suffix are joined and shown as the content info.
      String updatetime = newsList.get(i).get("updatetime") + resources.getString(R.string.push_news_update);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PRIMARY_CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(resources.getString(R.string.no_read_info))
        .setContentText(title)
        .setContentInfo(updatetime)
        .setContentIntent(pendingIntent)
        .setPriority(0)
        .setDefaults(-1)
        .setAutoCancel(true);
      // Posted under newsId + 1000. Mail notifications use the negated mid, so the two never
      // share an id.
      notificationManager.notify(notificationId, builder.build());
    }
    // Each mail opens InfoActivity with its Type and mailcode as extras.
    for (int i = 0; i < mailList.size(); i++) {
      int mId = Integer.parseInt(mailList.get(i).get("mid"));
      title = mailList.get(i).get("title");
      String starttime = mailList.get(i).get("StartTime");
      System.out.println("發送郵寄推播 : "+ title);
      // Example: mid 7 posts as notification -7 and uses -7 as its request code.
      notificationId = -mId;
      Intent notificationIntent = new Intent(context, InfoActivity.class);
      notificationIntent.putExtra("type", "mail");
      notificationIntent.putExtra("mailtype",mailList.get(i).get("Type"));
      notificationIntent.putExtra("mailcode",mailList.get(i).get("mailcode"));
      notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
      // The request code is unique per mail, so FLAG_UPDATE_CURRENT keeps each notification's own
      // extras.
      PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        notificationId,
        notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT
      );
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PRIMARY_CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(resources.getString(R.string.no_read_mail))
        .setContentText(title)
        .setContentInfo(starttime)
        .setContentIntent(pendingIntent)
        .setPriority(0)
        .setDefaults(-1)
        .setAutoCancel(true);
      notificationManager.notify(notificationId, builder.build());
    }
  }

  class NewsMailSyncThread extends Thread {
    private String account, accountToken;
    @SuppressWarnings("unchecked")
    public void run() {
      // Must run before the request is built, because account and accountToken are read from
      // SharedState.
      loadAccountInfo();
      List<Object> params = new ArrayList<Object>();
      params.add(account);
      params.add(accountToken);
      AsyncTask<String, Integer, List<Object>> task = new ApiRequestTask(context, params);
      task.executeOnExecutor(executor, "news_push.php?enc=");
      List<Object> result;
      String jsonString = null;
      try {
        result = task.get();
        jsonString = (String) result.get(0);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // A failed or empty request leaves jsonString null and nothing is posted. When both lists
      // come back empty, the handler is not called either.
      if (jsonString != null) {
        parseNewsMailJson(jsonString);
        if (newsList.size() > 0 || mailList.size() > 0) {
          handler.sendEmptyMessage(1);
        }
      }
    }

    /**
     * When info.ser exists, the deserialized SharedState calls saveToShared, and the static
     * getters are read afterwards. When the file is missing or reading fails, whatever SharedState
     * already holds is used.
     */
    private void loadAccountInfo() {
      try {
        File file = new File(context.getFilesDir(), "info.ser");
        if (file.exists()) {
          System.out.println("有資訊存在");
          FileInputStream fis = new FileInputStream(file);
          ObjectInputStream ois = new ObjectInputStream(fis);
          SharedState info = (SharedState) ois.readObject();
          ois.close();
          info.saveToShared();
        }
        else {
          System.out.println("沒有資訊存在");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      System.out.println("帳號 : "+ SharedState.getSharedString());
      account = SharedState.getSharedString();
      accountToken = SharedState.getSharedSecondString();
    }

    /**
     * Clearing first means a failed parse leaves only the entries read before the error, never
     * stale items from an earlier sync.
     */
    private void parseNewsMailJson(String jsonString) {
      newsList.clear();
      mailList.clear();
      try {
        JSONObject jsonObject = new JSONObject(jsonString);
        // optJSONArray returns null for a missing or non-array key, so either section may be
        // absent without stopping the other.
        JSONArray newsArray = jsonObject.optJSONArray("news");
        if (newsArray != null) {
          for (int i = 0; i < newsArray.length(); i++){
            Map<String,String> map = new HashMap<>();
            // A non-object element makes o null, and the resulting exception ends parsing with the
            // lists as filled so far.
            JSONObject o = newsArray.optJSONObject(i);
            map.put("otype",o.optString("otype"));
            map.put("Id",o.optString("Id"));
            map.put("News",o.optString("News"));
            map.put("updatetime",o.optString("updatetime"));
            newsList.add(map);
          }
        }
        JSONArray mailArray = jsonObject.optJSONArray("mailbook");
        if (mailArray != null) {
          for (int i = 0; i < mailArray.length(); i++){
            Map<String,String> map = new HashMap<>();
            JSONObject o = mailArray.optJSONObject(i);
            map.put("mid",o.optString("mid"));
            map.put("title",o.optString("title"));
            map.put("Content",o.optString("Content"));
            map.put("StartTime",o.optString("StartTime"));
            map.put("EndTime",o.optString("EndTime"));
            map.put("Type",o.optString("Type"));
            map.put("Status",o.optString("Status"));
            map.put("mailcode",o.optString("mailcode"));
            map.put("conetent",o.optString("conetent"));
            map.put("count",o.optString("count"));
            map.put("row_count",o.optString("row_count"));
            mailList.add(map);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    System.out.println("Mail News Broadcast Received!");
    this.context = context;
    resources = context.getResources();
    createNotificationChannel();
    // The sync blocks on the network, so it runs on its own thread instead of inside onReceive.
    NewsMailSyncThread thread = new NewsMailSyncThread();
    thread.start();
  }
}
