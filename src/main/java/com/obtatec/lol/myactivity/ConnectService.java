/*
 * Bound service whose binder lets callers keep a session alive and schedule two repeating alarm
 * broadcasts. keepLoggedIn runs the shared SessionKeeperTask on one static single-thread executor,
 * and stopConnect2 cancels that same task. The alarm methods register recurring inexact broadcasts
 * to two receiver classes, each under its own request code. appContext is set in onCreate, so the
 * binder methods need the service to be created before they are called.
 */
package com.obtatec.lol.myactivity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.obtatec.lol.utils.AlarmBroadcastReceiver;
import com.obtatec.lol.utils.AlarmNewsMailReceiver;
import com.obtatec.lol.utils.SessionKeeperTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectService extends Service {

    /**
     * Static and single-threaded, so every task submitted through it by any instance runs one
     * after another.
     */
    private static ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private KeepAliveBinder binder = new KeepAliveBinder();
    private Context appContext;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ConnectService", "onDestroy() executed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ConnectService", "onStartCommand() executed");
        return super.onStartCommand(intent, flags, startId);
    }

    class KeepAliveBinder extends Binder {
        public void keepLoggedIn() {
            System.out.println("保持登入service開始執行 : ");
            AsyncTask task = SessionKeeperTask.getInstance(appContext);
            // A running task is left alone so a second run is not started on top of it; pending
            // and finished states both submit it to the executor.
            switch (task.getStatus()) {
                case RUNNING:
                    System.out.println("保持登入service開始執行 : 3");
                    break;
                case PENDING:
                    System.out.println("保持登入service開始執行 : 1");
                    task.executeOnExecutor(executor, null);
                    break;
                case FINISHED:
                    System.out.println("保持登入service開始執行 : 2");
                    task.executeOnExecutor(executor, null);
                    break;
                default:
                    break;
            }
        }

        public void startBroadcastChecking() {
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(appContext, AlarmBroadcastReceiver.class);
            // Request code 127 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling this
            // again replaces the earlier alarm instead of adding a second.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 127, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // First fires three hours from now and then roughly every three hours; RTC alarms do
            // not wake a sleeping device.
            alarmManager.setInexactRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR * 3,
                    AlarmManager.INTERVAL_HOUR * 3, pendingIntent);
            System.out.println("Broadcast checking service started...");
        }

        public void startNewsMailChecking() {
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(appContext, AlarmNewsMailReceiver.class);
            // Its own request code 124 and receiver keep this six-hourly alarm separate from the
            // three-hourly one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 124, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setInexactRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR * 6,
                    AlarmManager.INTERVAL_HOUR * 6, pendingIntent);
            System.out.println("News Mail checking service started...");
        }

        public void stopConnect2() {
            Log.d("TAG", "stopConnect() executed");
            SessionKeeperTask.getInstance(appContext).cancel(true);
        }
    }

}
