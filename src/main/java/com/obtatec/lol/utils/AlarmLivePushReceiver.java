/*
 * Turns a fired broadcast alarm into a notification. The data URI carries the alarm kind ("remind"
 * or "notice") and a live_id. The live_id is used to load the map that AlarmBroadcastReceiver
 * stored in Paper, giving the name, the start time, the snap value and the notification id.
 * onReceive sets the title, text and flag fields and calls showNotification. That method posts a
 * plain notification at once, then starts BitmapFetchThread, which fetches an image and posts
 * again under the same id with the image as the large icon.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlarmLivePushReceiver extends BroadcastReceiver {
  /**
   * Static, so image requests from all instances run one at a time on one worker thread.
   */
  private static final ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  private static final String PRIMARY_CHANNEL_ID = "primary_notification_channel";
  private Context context;
  private NotificationManager notificationManager;
  private String snapUrl;
  private int notificationId = 0;
  /**
   * Passed to InfoActivity so it can tell a started broadcast (notice) from an upcoming one
   * (remind).
   */
  private boolean broadcastStarted = false;
  private String title, text;
  private String liveId;

  private void createNotificationChannel() {
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels every notification this app has already posted before the channel is set up, so each
    // alarm leaves only its own notification showing.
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

  /**
   * Reads title, text, broadcastStarted and liveId from the fields at call time, so the image
   * re-post made from BitmapFetchThread carries the same content as the first post.
   */
  private NotificationCompat.Builder buildNotification() {
    Intent notificationIntent = new Intent(context, InfoActivity.class);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PRIMARY_CHANNEL_ID);
    try {
      notificationIntent.putExtra("type", "broadcast");
      notificationIntent.putExtra("broadcast_started", broadcastStarted);
      notificationIntent.putExtra("live_id", liveId);
      notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
      // Using notificationId as the request code gives each broadcast its own PendingIntent, so
      // FLAG_UPDATE_CURRENT does not overwrite the extras of another broadcast's notification.
      PendingIntent pendingIntent = PendingIntent.getActivity(
        context,
        notificationId,
        notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT
      );
      builder.setContentTitle(title);
      builder.setContentText(text);
      builder.setSmallIcon(R.mipmap.ic_launcher);
      builder.setContentIntent(pendingIntent);
      builder.setAutoCancel(true);
      // 1 is the high priority level and -1 turns on every default (sound, vibration, lights).
      builder.setPriority(1);
      builder.setDefaults(-1);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return builder;
  }

  private void showNotification() {
    NotificationCompat.Builder builder = buildNotification();
    // The text-only notification is shown first, so the user sees it even when the image request
    // fails or returns nothing.
    notificationManager.notify(notificationId, builder.build());
    BitmapFetchThread thread = new BitmapFetchThread(snapUrl, notificationId);
    thread.start();
  }

  /**
   * Posting under the same id replaces the earlier notification in place; a null bitmap leaves the
   * text-only one showing.
   */
  public void showNotificationWithImage(Bitmap bitmap, int notificationId) {
    if (bitmap != null) {
      NotificationCompat.Builder builder = buildNotification();
      builder.setLargeIcon(bitmap);
      notificationManager.notify(notificationId, builder.build());
    }
  }

  private class BitmapFetchThread extends Thread {
    /**
     * showNotification passes snapUrl here, and run sends it as the only request parameter.
     */
    String liveId;
    int notificationId;
    Bitmap bitmap;

    BitmapFetchThread (String liveId, int notificationId) {
      this.liveId = liveId;
      this.notificationId = notificationId;
    }
    public void run() {
      List<Object> params = new ArrayList<Object>();
      params.add(liveId);
      AsyncTask<String, Integer, List<Object>> task = new ApiRequestTask(context, params);
      task.executeOnExecutor(executor, "view_livebroadcasts.php?enc=");
      bitmap = null;
      try {
        // Blocks until the request finishes; the first result is cast to Bitmap, and on any
        // failure bitmap stays null.
        List<Object> result = task.get();
        bitmap = (Bitmap) result.get(0);
      } catch (Exception e) {
        e.printStackTrace();
      }
      showNotificationWithImage(bitmap, notificationId);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    this.context = context;
    Resources resources = context.getResources();
    createNotificationChannel();
    Paper.init(context);
    try {
      String type = intent.getDataString().split("://")[0];
      liveId = intent.getDataString().split("//")[1];
      // When there is no stored map for this liveId, nothing is shown.
      Map<String, String> map = Paper.book().read(liveId);
      System.out.println(new Date() +" "+ intent.getDataString());
      if (map != null) {
        snapUrl = map.get("snap");
        // Reuses the id assigned at scheduling time, so the reminder and the later notice for one
        // broadcast replace each other instead of stacking.
        notificationId = Integer.parseInt(Objects.requireNonNull(map.get("notificationId")));
        if (type.equals("remind")) {
          title = resources.getString(R.string.broadcast_soon) + map.get("name");
          text = resources.getString(R.string.five_mins) + map.get("starttime");
          broadcastStarted = false;
          showNotification();
          System.out.println(new Date() +" remind notification received");
        }
        if (type.equals("notice")) {
          title = resources.getString(R.string.broadcast_start) + map.get("name");
          text = map.get("starttime");
          broadcastStarted = true;
          showNotification();
          System.out.println(new Date() +" started notification received");
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
