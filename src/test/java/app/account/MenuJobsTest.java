/*
 * Opens secondary features: the contact page from the More menu, the file manager after a
 * download, the trial video from the home grid, and the social login and sign-up rows of the login
 * dialog. The file manager test first downloads the same timetable.pdf as HomeJobsTest, then goes
 * back and opens the manager, so its listing rests on that download. The two web pages are checked
 * only by the URL prefix their WebView last loaded.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.AppRun;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

/** Customer service, the file manager, the trial video and social login, from the app's start. */
public class MenuJobsTest extends AppRun {

    @Test
    public void customerServiceShowsTheCompanysContacts() throws Exception {
        InfoActivity info = startApp();
        openMoreRow(info, info.getString(R.string.contact_us));
        await(() -> shows(info, "02-2345-6789"));
        assertTrue(shows(info, "service@example.com"));
    }

    @Test
    public void theFileManagerListsADownloadedFile() throws Exception {
        InfoActivity info = startApp();
        click(info, "Timetable");
        // isShown is true only when the layout and all its ancestors are visible, so this waits
        // for the download dialog to be on screen.
        await(() -> info.findViewById(R.id.fileDownloadLayout) != null && info.findViewById(R.id.fileDownloadLayout).isShown());
        tap(info.findViewById(R.id.fileDownload));
        java.io.File file = new java.io.File(info.getExternalFilesDir(null), "timetable.pdf");
        await(() -> file.length() > 0);
        // Back closes the download dialog so the More menu can be reached.
        info.onBackPressed();
        openMoreRow(info, info.getString(R.string.file_manager));
        await(() -> shows(info, "timetable"));
        assertTrue(shows(info, "timetable"));
    }

    @Test
    public void theTrialVideoOpensInTheVideoDialog() throws Exception {
        InfoActivity info = startApp();
        click(info, "Welcome video");
        await(() -> info.findViewById(R.id.videoLayout) != null && info.findViewById(R.id.videoLayout).getVisibility() == View.VISIBLE
                && info.findViewById(R.id.fragment_video_view) != null);
        assertEquals(View.VISIBLE, info.findViewById(R.id.videoLayout).getVisibility());
    }

    @Test
    public void facebookLoginOpensTheOauthPage() throws Exception {
        InfoActivity info = startApp();
        click(info, info.getString(R.string.login));
        RecyclerView[] rows = new RecyclerView[1];
        // Waiting until adapter position 2 is bound ensures the rows are laid out before one is
        // clicked by the fb_login text.
        await(() -> (rows[0] = info.findViewById(R.id.loginSelect)) != null && rows[0].getAdapter() != null
                && rows[0].findViewHolderForAdapterPosition(2) != null);
        click(rows[0], info.getString(R.string.fb_login));
        WebView[] page = new WebView[1];
        await(() -> (page[0] = info.findViewById(R.id.itemDeps)) != null && shadowOf(page[0]).getLastLoadedUrl() != null);
        // Only the page and the start of its enc parameter are compared.
        assertTrue(shadowOf(page[0]).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/community/cgi/oauth.php?enc="));
    }

    @Test
    public void signUpOpensTheRegistrationPage() throws Exception {
        InfoActivity info = startApp();
        click(info, info.getString(R.string.login));
        String signUp = info.getString(R.string.sign_up);
        RecyclerView[] rows = new RecyclerView[1];
        await(() -> (rows[0] = info.findViewById(R.id.loginSelect)) != null && withText(rows[0], signUp) != null);
        // texts gathers the list's texts into the new list; the sign-up label must appear there
        // exactly once.
        assertEquals(1, Collections.frequency(texts(rows[0], new ArrayList<>()), signUp));
        int[] button = new int[2], link = new int[2];
        // The last adapter row's login button is the lowest button in the list.
        View lastButton = rows[0].findViewHolderForAdapterPosition(rows[0].getAdapter().getItemCount() - 1).itemView.findViewById(R.id.loginBtnType);
        lastButton.getLocationOnScreen(button);
        withText(rows[0], signUp).getLocationOnScreen(link);
        // The link's top must be at or below the button's bottom edge, its top y plus its height,
        // so the link sits under the last login button.
        assertTrue(link[1] >= button[1] + lastButton.getHeight());
        click(rows[0], signUp);
        await(() -> info.findViewById(R.id.normalSignUp).isShown());
        // Scoped to signupLayout so the tap hits the form's sign-up button rather than the link
        // with the same text in the list.
        click(info.findViewById(R.id.signupLayout), info.getString(R.string.sign_up));
        WebView[] page = new WebView[1];
        await(() -> (page[0] = info.findViewById(R.id.itemDeps)) != null && shadowOf(page[0]).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page[0]).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/community/user_registration.php?enc="));
    }
}
