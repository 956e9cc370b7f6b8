/*
 * Drives the app from its launcher through startApp and checks features reached from the home
 * screen: photo albums and the photo viewer, the More menu's Q&A, exchanging a gift code for
 * points, and the broadcast list. Each test taps visible texts with click, then polls with await
 * until the expected text, view, backend value or cache entry appears, and asserts again on the
 * settled state. The backend's data is read to confirm stored effects. In one test that data is
 * edited before startApp, so the app loads the changed value.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.obtatec.lol.AppRun;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

import org.junit.Test;

import java.io.File;

/** Photos, Q&A, gift code exchange, the More menu and broadcasts, from the app's start. */
public class MoreJobsTest extends AppRun {

    @Test
    public void photoAlbumsOpenTheirPhotos() throws Exception {
        InfoActivity info = startApp();
        click(info, "Photo");
        await(() -> shows(info, "Campus") && shows(info, "Graduation"));
        // click asserts when the text is not on screen, so the album row must have loaded before
        // this tap.
        click(info, "Campus");
        await(() -> shows(info, "Gate") && shows(info, "Library"));
        assertTrue(shows(info, "Library"));
    }

    @Test
    public void aPhotoOpensInThePhotoViewer() throws Exception {
        InfoActivity info = startApp();
        click(info, "Photo");
        await(() -> shows(info, "Campus"));
        click(info, "Campus");
        await(() -> shows(info, "Gate"));
        click(info, "Gate");
        // The viewer's view can be absent until the photo opens, so it is checked for null before
        // its visibility is read.
        await(() -> info.findViewById(R.id.dialogImage) != null && info.findViewById(R.id.dialogImage).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, info.findViewById(R.id.dialogImage).getVisibility());
    }

    @Test
    public void theMoreMenuOpensQaAndAbout() throws Exception {
        InfoActivity info = startApp();
        openMoreRow(info, info.getString(R.string.qa));
        await(() -> shows(info, "How do I get points?"));
        assertTrue(shows(info, "Can I watch a unit again?"));
    }

    @Test
    public void aPointsGiftCodeAddsPoints() throws Exception {
        InfoActivity info = startApp();
        AccountJobsTest.logIn(info, "amy", "amy123");
        click(info, "Exchange");
        await(() -> info.findViewById(R.id.exchangeQrcode) != null);
        ((EditText) info.findViewById(R.id.exchangeQrcode)).setText("PNTS-0050-GIFT");
        // Searching only under the content fragment keeps click from hitting another view that
        // holds the same exchange text, such as the entry tapped above.
        click(info.findViewById(R.id.contentFragment), info.getString(R.string.exchange));
        // The wait needs both the stored points and the screen to show 150, so the assertion below
        // runs after the backend saved the change and the app displayed it.
        await(() -> backend.data.optJSONArray("users").optJSONObject(0).optInt("points") == 150 && shows(info, "150"));
        assertEquals(150, backend.data.getJSONArray("users").getJSONObject(0).getInt("points"));
    }

    @Test
    public void theBroadcastListShowsTheBroadcasts() throws Exception {
        InfoActivity info = startApp();
        click(info, "Live");
        await(() -> shows(info, "Java Q&A live") && shows(info, "Web design preview"));
        assertTrue(shows(info, "Web design preview"));
    }

    @Test
    public void leavingTheBroadcastListWhileItLoadsShowsNoLoadFailure() throws Exception {
        InfoActivity info = startApp();
        // The helper slows the backend, taps Live, and switches to More before the answer arrives.
        // The test passes only when no load-failure text shows afterwards.
        assertFalse(leavingWhileLoadingShowsAFailure(info, "Live"));
    }

    @Test
    public void theBroadcastListKeepsAThumbnailWhoseAddressHasFolders() throws Exception {
        // The first live broadcast's thumbnail path gets a folder before the app starts, so the
        // list loads an image whose name holds a slash.
        backend.data.getJSONObject("broadcasts").getJSONArray("live").getJSONObject(0).put("snap", "snaps/l1.png");
        InfoActivity info = startApp();
        click(info, "Live");
        SharedPreferences cache = info.getSharedPreferences("image_cache", Context.MODE_PRIVATE);
        await(() -> cache.contains("snaps/l1.png"));
        // The cache maps the image path to a local file path. File.length is 0 for a missing file,
        // so this checks that the file was written and has content.
        assertTrue(new File(cache.getString("snaps/l1.png", "")).length() > 0);
    }
}
