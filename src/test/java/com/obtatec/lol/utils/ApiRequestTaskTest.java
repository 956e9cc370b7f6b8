/*
 * Runs requests through ApiRequestTask as the app does and checks the last reply object of each:
 * JSON text, page HTML, a status string or a Bitmap. The login test also checks that the backend
 * session lasts across separate tasks until logout.
 */
package com.obtatec.lol.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.obtatec.lol.AppRun;
import com.obtatec.lol.myactivity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/** One request of each kind through the app's own ApiRequestTask and LoginTask against the backend replacement. */
public class ApiRequestTaskTest extends AppRun {

    /**
     * Builds a task with the params as a new list, or null when none are given, runs it for the
     * path on a fresh single-thread executor, blocks in get until it ends, and returns the result
     * list's last element.
     */
    static Object request(String path, Object... params) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiRequestTask task = new ApiRequestTask(context, params.length == 0 ? null : new ArrayList<>(Arrays.asList(params)));
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), path);
        List<Object> result = task.get();
        return result.get(result.size() - 1);
    }

    @Test
    public void eachKindOfReplyComesBackAsTheAppReadsIt() throws Exception {
        JSONObject company = new JSONObject((String) request("comp_info.php?enc="));
        assertEquals("1", company.getString("qa"));
        assertTrue(((String) request("comp_info.php?enc=", 1)).contains("Privacy policy"));
        assertEquals("401", request("user_info.php?enc="));
        assertTrue(request("view_livebroadcasts.php?enc=", "s1") instanceof Bitmap);
    }

    @Test
    public void loginTaskLogsInAndTheSessionCarriesTheUser() throws Exception {
        LoginTask login = LoginTask.startLogin(new ArrayList<>(Arrays.asList("amy", "amy123")), startApp());
        login.executeOnExecutor(Executors.newSingleThreadExecutor());
        login.get();
        assertTrue(MainActivity.isLoggedIn);
        assertEquals("100", request("query_info.php?enc="));
        assertTrue(((String) request("user_info.php?enc=")).contains("Amy Chen"));
        // Afterwards user_info.php is expected to answer 401 again, which the backend does only
        // once the session's account is blank, as its logout branch leaves it.
        assertEquals("200", request("login.php?enc=", false));
        assertEquals("401", request("user_info.php?enc="));
    }
}
