/*
 * Checks the home grid's file and image items, the paged news list, news detail with swiping, and
 * mail pages. Grid items open the HomeDialogFragment in dialogFragmentLayout, looked up by dialog,
 * whose view is checked for the matching layout. News tests reach the inner news list by scrolling
 * the outer grid to its end with showNewsAndMail, and one test adds news to the backend's data
 * before the app starts so a third page exists.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.AppRun;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The home grid, the news and mail tabs, and news detail, from the app's start. */
public class HomeJobsTest extends AppRun {

    /**
     * Unlike DecoderThread.dialog this casts without an instanceof check, so another fragment in
     * that slot throws ClassCastException; an empty slot gives null.
     */
    static HomeDialogFragment dialog(InfoActivity info) {
        return (HomeDialogFragment) info.getSupportFragmentManager().findFragmentById(R.id.dialogFragmentLayout);
    }

    /** Scrolls the home grid down to its news and mail tabs. */
    static void showNewsAndMail(InfoActivity info) throws InterruptedException {
        RecyclerView grid = info.findViewById(R.id.homeLists);
        // The news and mail tabs sit in the grid's last item, so the grid is scrolled there before
        // news rows can show.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        await(() -> shows(info, "Campus news 1"));
    }

    @Test
    public void aFileItemOpensTheDownloadDialog() throws Exception {
        InfoActivity info = startApp();
        click(info, "Timetable");
        await(() -> dialog(info) != null && dialog(info).getView() != null
                && dialog(info).getView().findViewById(R.id.fileLayout).getVisibility() == View.VISIBLE);
        assertTrue(shows(info, "timetable.pdf"));
        tap(info.findViewById(R.id.fileDownload));
        File file = new File(info.getExternalFilesDir(null), "timetable.pdf");
        await(() -> file.length() > 0);
        // The saved file's content, not only its size, is checked against the backend's attachment
        // text.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Attachment"));
    }

    @Test
    public void anImageItemOpensTheImageViewer() throws Exception {
        InfoActivity info = startApp();
        RecyclerView grid = info.findViewById(R.id.homeLists);
        grid.scrollToPosition(2);
        await(() -> withText(grid, "Campus map") != null);
        click(info, "Campus map");
        await(() -> dialog(info) != null && dialog(info).getView() != null
                && dialog(info).getView().findViewById(R.id.dialogImage).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dialog(info).getView().findViewById(R.id.dialogImage).getVisibility());
    }

    @Test
    public void theNewsListLoadsTheNextPageAtItsEnd() throws Exception {
        InfoActivity info = startApp();
        showNewsAndMail(info);
        RecyclerView grid = info.findViewById(R.id.homeLists);
        RecyclerView news = info.findViewById(R.id.newMailContent);
        // Each round scrolls the outer grid 1500 px and waits for 25 rows; at most 6 rounds,
        // ending early once 25 are there.
        for (int i = 0; i < 6 && news.getAdapter().getItemCount() < 25; i++) {
            grid.scrollBy(0, 1500);
            await(() -> news.getAdapter().getItemCount() >= 25);
        }
        assertTrue("news rows: " + news.getAdapter().getItemCount(), news.getAdapter().getItemCount() >= 25);
    }

    @Test
    public void theNewsListEndsWithItsLastPage() throws Exception {
        JSONArray all = backend.data.getJSONArray("news");
        // Ids 26 through 45 add 20 copies of the first news item, renamed to match, so the full
        // list holds 45.
        for (int id = 26; id <= 45; id++) {
            all.put(new JSONObject(all.getJSONObject(0).toString()).put("Id", String.valueOf(id)).put("News", "Campus news " + id));
        }
        InfoActivity info = startApp();
        showNewsAndMail(info);
        RecyclerView grid = info.findViewById(R.id.homeLists);
        RecyclerView news = info.findViewById(R.id.newMailContent);
        for (int i = 0; i < 6 && news.getAdapter().getItemCount() < 45; i++) {
            // The count before each scroll is taken per round so the wait ends on any growth.
            int before = news.getAdapter().getItemCount();
            grid.scrollBy(0, 3000);
            await(() -> news.getAdapter().getItemCount() > before);
        }
        // Pages 2 and 3 came in; the third has no next page, so no "more" footer row follows.
        assertEquals(45, news.getAdapter().getItemCount());
    }

    @Test
    public void aNewsItemOpensItsDetail() throws Exception {
        InfoActivity info = startApp();
        showNewsAndMail(info);
        click(info, "Campus news 3");
        await(() -> info.getSupportFragmentManager().findFragmentById(R.id.newsContentFragment) instanceof NewsContentFragment
                && shows(info, "Campus news 3") && shows(info, "2026-11-03 09:00:00"));
        assertTrue(shows(info, "2026-11-03 09:00:00"));
    }

    @Test
    public void aNewsDetailSwipesToTheNextNewsAfterTheAppReturns() throws Exception {
        InfoActivity info = startApp();
        showNewsAndMail(info);
        click(info, "Campus news 3");
        await(() -> shows(info, "2026-11-03 09:00:00"));
        // The host's part: the user leaves the app and comes back.
        infoController.pause().resume();
        // After resuming, the loading overlay must be gone before touches reach the content.
        await(() -> info.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        Rect area = new Rect();
        info.findViewById(R.id.mainLayout).getGlobalVisibleRect(area);
        long now = SystemClock.uptimeMillis();
        // A 200 px right-to-left swipe through the layout's centre: down at centre x + 100, up 100
        // ms later at centre x - 100, which should move from news 3 to news 4.
        info.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, area.centerX() + 100, area.centerY(), 0));
        info.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, area.centerX() - 100, area.centerY(), 0));
        TextView title = info.findViewById(R.id.newsContentTitle);
        await(() -> title.getText().toString().equals("Campus news 4"));
        assertEquals("Campus news 4", title.getText().toString());
    }

    @Test
    public void aMailOpensItsPage() throws Exception {
        InfoActivity info = startApp();
        showNewsAndMail(info);
        click(info.findViewById(R.id.newsMailTabs), info.getString(R.string.mail));
        awaitDrawn(info, () -> onScreen(info.getWindow().getDecorView(), "Bring a laptop."));
        click(info, "Bring a laptop.");
        await(() -> dialog(info) != null && dialog(info).getView() != null
                && shadowOf((WebView) dialog(info).getView().findViewById(R.id.itemDeps)).getLastLoadedUrl() != null);
        // The mail's page URL is built with check=1, type=1 and the mail's code M001.
        assertEquals("http://127.0.0.1:18080/mailBookstatus.php?check=1&type=1&code=M001",
                shadowOf((WebView) dialog(info).getView().findViewById(R.id.itemDeps)).getLastLoadedUrl());
    }
}
