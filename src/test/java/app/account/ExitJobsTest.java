/*
 * Exercises paths that end the process: the default uncaught exception handler, called on the main
 * thread and on a worker, and the language change confirmation. Each ending action is wrapped in
 * AppRun's exits. Backend session state is read directly over HTTP with the app's session cookie,
 * and the language test then replays application startup to see that the saved choice takes
 * effect.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.obtatec.lol.AppRun;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec.lol.myactivity.MyApplication;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec_itraining_juguang.lol.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The crash handler and the language change, which end the process, from the app's start. */
public class ExitJobsTest extends AppRun {

    /** What the backend says of the app's session: its points, or "0" when it is not logged in. */
    static String sessionPoints() throws Exception {
        // The request goes straight to the local test backend with ApiRequestTask's cookie, so it
        // sees the session as the server holds it, apart from the UI.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080/query_info.php").openConnection();
        connection.setRequestProperty("cookie", ApiRequestTask.sessionCookie);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void anUncaughtExceptionLogsOutAndEndsTheProcess() throws Exception {
        InfoActivity info = startApp();
        AccountJobsTest.logIn(info, "amy", "amy123");
        // 100 confirms the session is live before the crash.
        assertEquals("100", sessionPoints());
        assertTrue(exits(() -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("crash"))));
        // A failed request counts as not yet, so the wait goes on until the backend answers 0.
        await(() -> {
            try {
                return "0".equals(sessionPoints());
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("0", sessionPoints());
    }

    @Test
    public void anUncaughtExceptionOnAWorkerThreadEndsTheProcessToo() throws Exception {
        InfoActivity info = startApp();
        AccountJobsTest.logIn(info, "amy", "amy123");
        // A worker thread has no Looper, so the handler's toast cannot show there.
        assertTrue(exits(() -> {
            // The handler is called from a fresh thread; a SecurityException raised inside it is
            // caught so the thread finishes and join returns.
            Thread worker = new Thread(() -> {
                try {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
                } catch (SecurityException ended) {
                }
            });
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    @Test
    public void choosingALanguageRestartsTheAppInIt() throws Exception {
        InfoActivity info = startApp();
        openMoreRow(info, "English");
        await(() -> shows(info, "繁體中文"));
        click(info, "繁體中文");
        click(info, "Lang Confirm Change");
        await(() -> dialogShows(R.string.lang_change));
        assertTrue(exits(() -> click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), info.getString(R.string.ok))));
        // The choice is saved in the "setting" preferences as language zh_TW before the restart.
        assertEquals("zh_TW", info.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("language", ""));
        boolean restarted = false;
        // Every started activity intent is drained; restarted becomes true if any of them targets
        // MainActivity.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            restarted |= next.getComponent().getClassName().equals(MainActivity.class.getName());
        }
        assertTrue(restarted);
        // Running the application's onCreate again replays startup, which reads the saved language
        // and sets MyApplication.currentLocale.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(Locale.TRADITIONAL_CHINESE, MyApplication.currentLocale);
        InfoActivity again = startApp();
        // The More menu's language row names the language in force.
        assertTrue(showMoreRow(again, "繁體中文") != null);
    }
}
