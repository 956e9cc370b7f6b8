package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;


import com.obtatec.lol.AppRun;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.WebViewActivity;
import com.obtatec.lol.utils.AlarmNewsMailReceiver;
import com.obtatec.lol.utils.SharedState;
import com.obtatec_itraining_juguang.lol.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

/** Style update, pay history, news push, About and a broadcast, from the app's start. */
public class OtherJobsTest extends AppRun {

    @Test
    public void aNewerStyleVersionIsDownloadedAndUnpacked() throws Exception {
        backend.data.getJSONObject("style").put("version", "2.0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        org.robolectric.Robolectric.buildActivity(com.obtatec.lol.myactivity.MainActivity.class).setup();
        await(() -> dialogShows(R.string.there_is_new_version));
        ShadowDialog.getLatestDialog().findViewById(R.id.typeMessageOK).performClick();
        await(() -> dialogShows(R.string.update_complete));
        File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "style/config.xml");
        assertTrue(new String(Files.readAllBytes(config.toPath())).contains("<version>2.0</version>"));
    }

    @Test
    public void thePayHistoryOpensInTheWebView() throws Exception {
        InfoActivity info = startApp();
        AccountJobsTest.logIn(info, "amy", "amy123");
        info.setDrawerOpen(true);
        await(() -> info.findViewById(R.id.outsidePayHistory) != null && info.findViewById(R.id.outsidePayHistory).isShown());
        info.findViewById(R.id.outsidePayHistory).performClick();
        Intent[] web = new Intent[1];
        await(() -> {
            for (Intent next; (next = shadowOf(info).getNextStartedActivity()) != null; ) {
                if (next.getComponent().getClassName().equals(WebViewActivity.class.getName())) web[0] = next;
            }
            return web[0] != null;
        });
        assertEquals(WebViewActivity.class.getName(), web[0].getComponent().getClassName());
        assertTrue(web[0].getStringExtra("url").startsWith("http://127.0.0.1:18080/payhistory.php?enc="));
    }

    @Test
    public void newsAndMailPushBecomeNotifications() throws Exception {
        SharedState.setSharedString("amy");
        SharedState.setSharedSecondString("amy123");
        Context context = RuntimeEnvironment.getApplication();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), "info.ser")))) {
            out.writeObject(new SharedState());
        }
        new AlarmNewsMailReceiver().onReceive(context, new Intent());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getAllNotifications().size() >= 27);
        assertEquals(27, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void aboutShowsTheCompanyPage() throws Exception {
        InfoActivity info = startApp();
        openMoreRow(info, info.getString(R.string.about));
        WebView[] page = new WebView[1];
        await(() -> (page[0] = info.findViewById(R.id.aboutWebView)) != null && shadowOf(page[0]).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page[0]).getLastLoadDataWithBaseURL().data.contains("About: an e-learning school."));
    }

    @Test
    public void aBroadcastShowsItsInformation() throws Exception {
        InfoActivity info = startApp();
        click(info, "Live");
        await(() -> shows(info, "Java Q&A live"));
        click(info, "Java Q&A live");
        await(() -> shows(info, "Mr Lee"));
        assertTrue(shows(info, "Mr Lee"));
    }
}
