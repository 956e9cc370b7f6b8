package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtatec.lol.AppRun;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

/** The crash handler: an uncaught exception logs the session out and ends the process. */
public class CrashJobTest extends AppRun {

    /** Stands in for the process's end: System.exit throws instead of ending the test run. */
    static class ExitCaught extends SecurityException {
        ExitCaught() {
            super("exit");
        }
    }

    /** What the backend says of the app's session: its points, or "0" when it is not logged in. */
    static String sessionPoints() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080/query_info.php").openConnection();
        connection.setRequestProperty("cookie", ApiRequestTask.sessionCookie);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void anUncaughtExceptionLogsOutAndEndsTheProcess() throws Exception {
        InfoActivity info = startApp();
        AccountJobsTest.logIn(info, "amy", "amy123");
        assertEquals("100", sessionPoints());
        boolean[] exited = new boolean[1];
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new ExitCaught();
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } catch (ExitCaught expected) {
            // the process would end here
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(exited[0]);
        await(() -> {
            try {
                return "0".equals(sessionPoints());
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("0", sessionPoints());
    }
}
