/*
 * Four start-up cases, each run through the inherited startApp or launch helpers against the
 * inherited backend: a normal start, an automatic login from a saved account file, and two starts
 * the test expects to stop at a dialog, where launch returns null.
 */
package com.obtatec.lol.myactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtatec.lol.AppRun;
import com.obtatec.lol.utils.SharedState;
import com.obtatec_itraining_juguang.lol.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/** The app's start from its launcher; run alone it is the README's start command. */
public class StartTest extends AppRun {

    @Test
    public void startReachesTheHomeGridWithTheBackendsItems() throws Exception {
        InfoActivity info = startApp();
        show(info, "start-screen");
        assertTrue(screen(info).contains("Timetable"));
        assertEquals("Login", ((android.widget.TextView) info.findViewById(R.id.accountButton)).getText().toString());
    }

    @Test
    public void aSavedAccountLogsInByItself() throws Exception {
        // The static strings are set only long enough to serialize a SharedState into info.ser in
        // the app's files directory, then cleared, so the login asserted below must come from the
        // start itself.
        SharedState.setSharedString("amy");
        SharedState.setSharedSecondString("amy123");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "info.ser")))) {
            out.writeObject(new SharedState());
        }
        SharedState.setSharedString("");
        SharedState.setSharedSecondString("");
        InfoActivity info = startApp();
        assertTrue(MainActivity.isLoggedIn);
        assertEquals("amy", ((android.widget.TextView) info.findViewById(R.id.accountButton)).getText().toString());
    }

    @Test
    public void aFailedConfigShowsTheRetryDialog() throws Exception {
        // With the server stopped, the app's requests at start cannot connect.
        backend.stop();
        assertNull(launch());
        assertTrue(dialogShows(R.string.need_reload));
    }

    @Test
    public void aNewerMinimumAppVersionShowsTheForcedUpdateDialog() throws Exception {
        // The backend sends minAppVersion as the second line of style/version.txt; the test
        // expects 2.0 to be newer than the app's own version.
        backend.data.getJSONObject("style").put("minAppVersion", "2.0");
        assertNull(launch());
        assertTrue(dialogShows(R.string.to_play_market));
    }
}
