/*
 * Walks the class list, a class's courses, a course's unit grid and the video player, using the
 * test backend's classes and the Intro course's two units. openJavaBasics, openIntroUnits and
 * playFirstIntroUnit build on each other in that order, and openIntroUnits logs in first, so every
 * unit test runs as a member. Checks cover on-screen text, player state, backend points and
 * reports, and files downloaded into external storage.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.obtatec.lol.AppRun;
import com.obtatec.lol.utils.DragImageView;

import org.robolectric.shadows.ShadowDialog;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

import org.junit.Test;

import java.io.File;

/** Classes, class content, course units and the points gate, from the app's start. */
public class ClassesJobsTest extends AppRun {

    @Test
    public void theClassListShowsTheBackendsClasses() throws Exception {
        InfoActivity info = startApp();
        click(info, "Classes");
        await(() -> shows(info, "Java Basics") && shows(info, "Web Design"));
        assertTrue(shows(info, "Web Design"));
    }

    @Test
    public void aClassOpensItsCourses() throws Exception {
        InfoActivity info = startApp();
        openJavaBasics(info);
        await(() -> shows(info, "Intro") && shows(info, "Loops"));
        assertTrue(shows(info, "Loops"));
    }

    @Test
    public void aClassesFreeVideoPlays() throws Exception {
        InfoActivity info = startApp();
        openJavaBasics(info);
        await(() -> shows(info, info.getString(R.string.audit)));
        click(info, info.getString(R.string.audit));
        // A one-element array lets the lambda passed to await store the view it found, since
        // captured locals must be effectively final.
        PlayerView[] video = new PlayerView[1];
        await(() -> (video[0] = info.findViewById(R.id.fragment_video_view)) != null && video[0].getPlayer() != null
                && video[0].getPlayer().getPlaybackState() == Player.STATE_READY);
        assertEquals(Player.STATE_READY, video[0].getPlayer().getPlaybackState());
    }

    @Test
    public void aCourseListsItsUnitsForAMember() throws Exception {
        InfoActivity info = startApp();
        RecyclerView units = openIntroUnits(info);
        await(() -> shows(info, "Hello world"));
        // Two is the unit count openIntroUnits already waited for before returning.
        assertEquals(2, units.getAdapter().getItemCount());
    }

    @Test
    public void leavingAUnitListWhileItLoadsShowsNoLoadFailure() throws Exception {
        InfoActivity info = startApp();
        AccountJobsTest.logIn(info, "amy", "amy123");
        openJavaBasics(info);
        await(() -> shows(info, "Intro"));
        // Backing out of Intro while its units load must not make the helper report a failure.
        assertFalse(leavingWhileLoadingShowsAFailure(info, "Intro"));
    }

    @Test
    public void leavingAClassWhileItLoadsShowsNoLoadFailure() throws Exception {
        InfoActivity info = startApp();
        click(info, "Classes");
        await(() -> shows(info, "Java Basics"));
        assertFalse(leavingWhileLoadingShowsAFailure(info, "Java Basics"));
    }

    /** Opens the class Java Basics from the class list. */
    static void openJavaBasics(InfoActivity info) throws InterruptedException {
        click(info, "Classes");
        await(() -> shows(info, "Java Basics"));
        click(info, "Java Basics");
    }

    /** Opens the units of Java Basics / Intro, logged in as amy. */
    static RecyclerView openIntroUnits(InfoActivity info) throws InterruptedException {
        // Logging in first opens the unit list to a member; the wait below needs exactly 2 units,
        // so a different count in the backend keeps it waiting.
        AccountJobsTest.logIn(info, "amy", "amy123");
        openJavaBasics(info);
        await(() -> shows(info, "Intro"));
        click(info, "Intro");
        RecyclerView[] units = new RecyclerView[1];
        await(() -> (units[0] = info.findViewById(R.id.courseContentGrid)) != null && units[0].getAdapter() != null
                && units[0].getAdapter().getItemCount() == 2);
        return units[0];
    }

    /** Opens the units of Java Basics / Intro and taps the first unit's play button. */
    static void playFirstIntroUnit(InfoActivity info) throws InterruptedException {
        RecyclerView units = openIntroUnits(info);
        // findViewHolderForAdapterPosition returns null until the first row is bound, so the test
        // waits for it.
        await(() -> units.findViewHolderForAdapterPosition(0) != null);
        click(units.findViewHolderForAdapterPosition(0).itemView, info.getString(R.string.watch_video));
    }

    @Test
    public void aUnitThatCostsPointsIsPaidForAfterConfirmingAndPlays() throws Exception {
        InfoActivity info = startApp();
        RecyclerView units = openIntroUnits(info);
        // Scrolling binds position 1 so its view holder exists before its play button is tapped.
        units.scrollToPosition(1);
        await(() -> units.findViewHolderForAdapterPosition(1) != null);
        click(units.findViewHolderForAdapterPosition(1).itemView, info.getString(R.string.watch_video));
        await(() -> dialogShows(R.string.need_point3));
        // OK is tapped inside the latest dialog's decor view, which is the need_point3
        // confirmation.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), info.getString(R.string.ok));
        await(() -> info.isVideoShowing());
        // Payment is checked on the backend: the account, which ExitJobsTest sees at 100 points
        // right after login, drops to 90, so this unit costs 10.
        assertEquals(90, backend.data.getJSONArray("users").getJSONObject(0).getInt("points"));
        assertTrue(info.isVideoShowing());
    }

    @Test
    public void aFreeUnitPlaysAndReportsItsStart() throws Exception {
        InfoActivity info = startApp();
        playFirstIntroUnit(info);
        // A report containing " S " marks that playback started; the test waits until one shows
        // up.
        await(() -> backend.reports.stream().anyMatch(r -> r.contains(" S ")));
        assertTrue(info.isVideoShowing());
        Rect video = new Rect(), tabs = new Rect(), screen = new Rect();
        assertTrue(info.findViewById(R.id.exo_player_view).getGlobalVisibleRect(video));
        info.findViewById(R.id.portraitTabs).getGlobalVisibleRect(tabs);
        info.getWindow().getDecorView().getGlobalVisibleRect(screen);
        // The player must be at least one pixel tall, lie inside the window's visible area, and
        // end above the tab strip.
        assertTrue(video + " on " + screen, video.height() > 0 && screen.contains(video));
        assertTrue(video + " above " + tabs, video.bottom <= tabs.top);
        assertTrue(backend.reports.toString(), backend.reports.stream().anyMatch(r -> r.contains(" S ")));
    }

    @Test
    public void thePlayerListsTheCoursesOtherUnits() throws Exception {
        InfoActivity info = startApp();
        playFirstIntroUnit(info);
        RecyclerView[] others = new RecyclerView[1];
        await(() -> (others[0] = info.findViewById(R.id.portriatOtherVideo)) != null && others[0].getAdapter() != null
                && others[0].getAdapter().getItemCount() >= 2);
        assertTrue(others[0].getAdapter().getItemCount() >= 2);
    }

    @Test
    public void aUnitsAttachmentsShowAndDownload() throws Exception {
        InfoActivity info = startApp();
        playFirstIntroUnit(info);
        await(() -> info.findViewById(R.id.portraitTabs) != null
                && withText(info.findViewById(R.id.portraitTabs), info.getString(R.string.attach_b)) != null);
        // Waiting for the attach_b tab first ensures both attachment tabs exist; attach_a holds
        // the image, attach_b the download.
        click(info.findViewById(R.id.portraitTabs), info.getString(R.string.attach_a));
        awaitDrawn(info, () -> picture(info.findViewById(R.id.portraitViewPager)));
        assertTrue(picture(info.findViewById(R.id.portraitViewPager)));
        click(info.findViewById(R.id.portraitTabs), info.getString(R.string.attach_b));
        awaitDrawn(info, () -> onScreen(info.findViewById(R.id.portraitViewPager), info.getString(R.string.start_download)));
        click(info.findViewById(R.id.portraitViewPager), info.getString(R.string.start_download));
        File[] pdf = new File[1];
        await(() -> {
            // The download lands in the app's external files directory under a name ending in
            // _2.pdf; an empty file does not count as done.
            File[] files = info.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith("_2.pdf"));
            return files != null && files.length > 0 && (pdf[0] = files[0]).length() > 0;
        });
        assertTrue(pdf[0] != null && pdf[0].length() > 0);
    }

    /** Whether an attachment's image view (a DragImageView) under view lies on the screen holding a picture. */
    static boolean picture(View view) {
        // Searches depth first and returns on the first visible DragImageView holding a
        // BitmapDrawable; a non-matching leaf or an empty group gives false.
        if (view instanceof DragImageView && view.getGlobalVisibleRect(new Rect())
                && ((DragImageView) view).getDrawable() instanceof BitmapDrawable) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (picture(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
