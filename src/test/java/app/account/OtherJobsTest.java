/*
 * Covers features outside the account screens: a style package update offered by MainActivity, the
 * pay-history link, the About page, and broadcast pages for a YouTube stream and for one shown as
 * a web page. Most tests go through startApp and tap visible texts. The update test builds
 * MainActivity itself after changing the backend's style version, then follows the update dialogs.
 * Started activities are read from Robolectric's record of intents, and WebView loads from its
 * shadow. A proxy YouTubePlayer is handed to the broadcast fragment's listener, so the page acts
 * as if the player became ready.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;


import com.obtatec.lol.AppRun;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.WebViewActivity;
import com.obtatec_itraining_juguang.lol.R;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

/** Style update, pay history, news push, About and a broadcast, from the app's start. */
public class OtherJobsTest extends AppRun {

    @Test
    public void aNewerStyleVersionIsDownloadedAndUnpacked() throws Exception {
        // The version set here is the one the final check looks for in the unpacked config.xml.
        backend.data.getJSONObject("style").put("version", "2.0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        // The activity is built directly rather than through launch, so the test can act on the
        // new-version dialog itself.
        org.robolectric.Robolectric.buildActivity(com.obtatec.lol.myactivity.MainActivity.class).setup();
        await(() -> dialogShows(R.string.there_is_new_version));
        // The download button is searched in the latest dialog's own window, because a dialog's
        // views are not under the activity's decor view.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.download_update));
        await(() -> dialogShows(R.string.update_complete));
        // The unpacked package lands under the app's files directory, and its config.xml must
        // carry the new version.
        File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "style/config.xml");
        assertTrue(new String(Files.readAllBytes(config.toPath())).contains("<version>2.0</version>"));
    }

    @Test
    public void thePayHistoryOpensInTheWebView() throws Exception {
        InfoActivity info = startApp();
        AccountJobsTest.logIn(info, "amy", "amy123");
        AccountJobsTest.openAccount(info);
        await(() -> shows(info, info.getString(R.string.pay_history)));
        click(info, info.getString(R.string.pay_history));
        // A one-slot array lets the await lambda store what it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] web = new Intent[1];
        await(() -> {
            // Every started activity is drained from the queue, and only a WebViewActivity intent
            // is kept, so other activities started on the way do not end the search.
            for (Intent next; (next = shadowOf(info).getNextStartedActivity()) != null; ) {
                if (next.getComponent().getClassName().equals(WebViewActivity.class.getName())) web[0] = next;
            }
            return web[0] != null;
        });
        assertEquals(WebViewActivity.class.getName(), web[0].getComponent().getClassName());
        // Only the page and the presence of an enc parameter are checked, not that parameter's
        // value.
        assertTrue(web[0].getStringExtra("url").startsWith("http://127.0.0.1:18080/payhistory.php?enc="));
    }

    @Test
    public void aboutShowsTheCompanyPage() throws Exception {
        InfoActivity info = startApp();
        openMoreRow(info, info.getString(R.string.about));
        WebView[] page = new WebView[1];
        // The About content arrives through loadDataWithBaseURL, not by url, so the page text is
        // read from the shadow's last such call.
        await(() -> (page[0] = info.findViewById(R.id.aboutWebView)) != null && shadowOf(page[0]).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page[0]).getLastLoadDataWithBaseURL().data.contains("About: an e-learning school."));
    }

    @Test
    public void aBroadcastShowsItsInformationAndItsChat() throws Exception {
        InfoActivity info = startApp();
        click(info, "Live");
        await(() -> shows(info, "Java Q&A live"));
        click(info, "Java Q&A live");
        await(() -> shows(info, "Mr Lee"));
        assertTrue(shows(info, "Mr Lee"));
        // The fragment in the content container is the broadcast page opened by the tap. The proxy
        // answers false to every boolean method and null to all others, so a method returning
        // another primitive type would throw on unboxing.
        BroadcastFragment broadcast = (BroadcastFragment) info.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
        // The host's part: the YouTube player gets ready and hands over a player.
        broadcast.playerEventListener.onReady((YouTubePlayer) Proxy.newProxyInstance(YouTubePlayer.class.getClassLoader(),
                new Class<?>[] {YouTubePlayer.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
        // With the player ready, tapping the chat tab makes the chat WebView load a live-chat url
        // built from the broadcast's video id and an embed domain.
        click(info, info.getString(R.string.live_chat));
        WebView[] chat = new WebView[1];
        await(() -> (chat[0] = info.findViewById(R.id.chatWebView)) != null && shadowOf(chat[0]).getLastLoadedUrl() != null);
        assertEquals("https://www.youtube.com/live_chat?v=abcdefghijk&embed_domain=localhost", shadowOf(chat[0]).getLastLoadedUrl());
    }

    @Test
    public void aBroadcastOutsideYouTubeShowsItsPage() throws Exception {
        InfoActivity info = startApp();
        click(info, "Live");
        await(() -> shows(info, "Drawing class live"));
        click(info, "Drawing class live");
        WebView[] player = new WebView[1];
        // This broadcast is not on YouTube, so it is shown in the facebook_player_view WebView,
        // which loads its page from the backend, and the host's name still shows.
        await(() -> (player[0] = info.findViewById(R.id.facebook_player_view)) != null && shadowOf(player[0]).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:18080/community/live/l3", shadowOf(player[0]).getLastLoadedUrl());
        assertTrue(shows(info, "Ms Wu"));
    }
}
