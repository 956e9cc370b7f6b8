/*
 * Checks the background jobs the app starts through its bound service: the session keep-alive,
 * news and mail push, and broadcast reminders. alarmFor polls Robolectric's alarm manager for the
 * PendingIntent scheduled for a receiver class. Tests fire that PendingIntent with send instead of
 * waiting for its time. notificationTexts flattens every posted notification to "title: text", so
 * tests can match on substrings. The backend records the names it authenticated and serves the
 * news and broadcast data the notifications come from.
 */
package app.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obtatec.lol.AppRun;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.AlarmBroadcastReceiver;
import com.obtatec.lol.utils.AlarmLivePushReceiver;
import com.obtatec.lol.utils.AlarmNewsMailReceiver;
import com.obtatec.lol.utils.SessionKeeperTask;
import com.obtatec_itraining_juguang.lol.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** What the bound ConnectService runs from the app's start: keep-alive, news/mail push, live reminders. */
public class ServiceJobsTest extends AppRun {

    /** The alarm scheduled for receiver, once it is set. */
    static PendingIntent alarmFor(Class<?> receiver) throws InterruptedException {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        PendingIntent[] found = new PendingIntent[1];
        await(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                // Alarms without an operation, and operations with no saved intent, are skipped.
                // When several alarms match, the last one in the list is kept.
                Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
                if (intent != null && receiver.getName().equals(intent.getComponent().getClassName())) found[0] = alarm.operation;
            }
            return found[0] != null;
        });
        // await gives up after about 30 s even when nothing matched, so this assertion names the
        // receiver that had no alarm.
        assertTrue("no alarm for " + receiver.getSimpleName(), found[0] != null);
        return found[0];
    }

    static List<String> notificationTexts() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // String concatenation turns a missing title or text into the word "null", so such a
        // notification still yields an entry.
        return shadowOf(manager).getAllNotifications().stream()
                .map(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT))
                .collect(Collectors.toList());
    }

    @Test
    public void theSessionIsKeptAliveUntilLogout() throws Exception {
        InfoActivity info = startApp();
        AccountJobsTest.logIn(info, "amy", "amy123");
        // The keeper asks every 50 s.
        BooleanSupplier kept = () -> backend.auths.contains("amy");
        // Up to three awaits of about 30 s each give the keeper, which asks every 50 s, time for
        // at least one request.
        for (int i = 0; i < 3 && !kept.getAsBoolean(); i++) await(kept);
        assertTrue(backend.auths.toString(), kept.getAsBoolean());
        // The keeper is fetched before logout, so the test holds the instance that logout must
        // cancel.
        SessionKeeperTask keeper = SessionKeeperTask.getInstance(info);
        AccountJobsTest.openAccount(info);
        click(info, info.getString(R.string.logout));
        await(keeper::isCancelled);
        assertTrue(keeper.isCancelled());
    }

    @Test
    public void newsAndMailPushBecomeNotifications() throws Exception {
        InfoActivity info = startApp();
        AccountJobsTest.logIn(info, "amy", "amy123");
        // Sending the PendingIntent runs the receiver at once instead of at its scheduled time.
        alarmFor(AlarmNewsMailReceiver.class).send();
        await(() -> notificationTexts().stream().anyMatch(t -> t.contains("Campus news 1"))
                && notificationTexts().stream().anyMatch(t -> t.startsWith(info.getString(R.string.no_read_mail))));
        assertTrue(notificationTexts().toString(), notificationTexts().stream().anyMatch(t -> t.contains("Campus news 1")));
        assertTrue(notificationTexts().stream().anyMatch(t -> t.startsWith(info.getString(R.string.no_read_mail))));
    }

    @Test
    public void aBroadcastLaterTodayIsReminded() throws Exception {
        // A start time three hours ahead, written as yyyy-MM-dd HH:mm:ss in the default locale,
        // makes the second live broadcast one that starts later.
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 3 * 3600_000L));
        backend.data.getJSONObject("broadcasts").getJSONArray("live").getJSONObject(1).put("starttime", later);
        InfoActivity info = startApp();
        // Firing the broadcast alarm lets the app read the broadcast list and schedule its
        // notices.
        alarmFor(AlarmBroadcastReceiver.class).send();
        // Robolectric keeps the Intent a PendingIntent was made from, not a copy, so the notice
        // alarm made from the same Intent stands in for the reminder here.
        alarmFor(AlarmLivePushReceiver.class).send();
        await(() -> notificationTexts().stream().anyMatch(t -> t.contains("Web design preview")));
        assertTrue(notificationTexts().toString(), notificationTexts().stream().anyMatch(t -> t.contains("Web design preview")));
    }
}
