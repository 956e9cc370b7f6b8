package com.obtatec.lol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import backend.Backend;

import com.obtatec.lol.myactivity.ConnectService;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec.lol.myactivity.MyApplication;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.SharedState;
import androidx.recyclerview.widget.RecyclerView;
import com.obtatec_itraining_juguang.lol.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app from its launcher against the backend replacement, with helpers to look at it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppRun {
    protected Backend backend;

    /** Starts the backend; the app's statics live on between the tests of this process, so they start afresh. */
    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        MainActivity.isLoggedIn = false;
        MainActivity.webFunctionMap = null;
        SharedState.setSharedString("");
        SharedState.setSharedSecondString("");
        SharedState.setSharedInt(0);
        ApiRequestTask.sessionCookie = "";
        MyApplication.serviceBinder = null;
    }

    @After
    public void stopBackend() {
        if (MyApplication.serviceBinder != null) MyApplication.stopService();
        // One process runs one application on a device; here the next test's application adds its labels anew.
        MyApplication.supportedLabels.clear();
        MyApplication.supportedLocales.clear();
        backend.stop();
    }

    /** Lets the app's threads and main looper run until condition holds (or about 30 s pass). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the app run until condition holds, drawing the activity's window between steps as the
     * display does: Robolectric draws no frames, and animations such as the drawer's run on them.
     */
    public static void awaitDrawn(Activity activity, BooleanSupplier condition) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        await(() -> {
            root.draw(new Canvas(frame));
            return condition.getAsBoolean();
        });
    }

    /**
     * Starts MainActivity with its permissions granted and returns where it hands over (null if
     * it does not). The first start unpacks the bundled style package and asks for a restart; the
     * restart is a new start of MainActivity, as MyApplication.restartApp does (without ending this
     * process).
     */
    public static Intent launch() throws InterruptedException {
        // The host's part: binding ConnectService creates it and hands its binder over.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ConnectService.class),
                Robolectric.setupService(ConnectService.class).onBind(null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        final Intent[] next = new Intent[1];
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> (next[0] = shadowOf(first).peekNextStartedActivity()) != null || dialogShows(R.string.update_complete));
        if (next[0] == null && dialogShows(R.string.update_complete)) {
            ShadowDialog.getLatestDialog().dismiss();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            await(() -> (next[0] = shadowOf(main).peekNextStartedActivity()) != null || dialogShows(0));
        }
        return next[0];
    }

    /** The lifecycle of the InfoActivity that startApp started last, for the host's part in it. */
    public static ActivityController<InfoActivity> infoController;

    /** Starts the app and follows it to InfoActivity's home page. */
    public static InfoActivity startApp() throws InterruptedException {
        Intent next = launch();
        assertTrue("MainActivity hands over to InfoActivity", next != null
                && next.getComponent().getClassName().equals(InfoActivity.class.getName()));
        infoController = Robolectric.buildActivity(InfoActivity.class, next).setup();
        InfoActivity info = infoController.get();
        await(() -> screen(info).contains("Welcome video"));
        return info;
    }

    /** Whether the latest dialog shows, with a text holding string resource text (0: any text). */
    public static boolean dialogShows(int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        if (text == 0) return true;
        String wanted = RuntimeEnvironment.getApplication().getString(text);
        for (String shown : texts(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            if (shown.contains(wanted)) return true;
        }
        return false;
    }

    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The visible texts of the activity's window. */
    public static List<String> screen(Activity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    /** Whether a visible text of the activity's window holds part. */
    public static boolean shows(Activity activity, String part) {
        for (String text : screen(activity)) {
            if (text.contains(part)) return true;
        }
        return false;
    }

    /** Prints the visible texts and draws the window to target/name.png. */
    public static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + name + ": " + screen(activity));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + file.getAbsolutePath());
    }

    /** The first visible view under root whose text holds text, or null. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether a visible view under root whose text holds text lies on the screen. */
    public static boolean onScreen(View root, String text) {
        View view = withText(root, text);
        return view != null && view.getGlobalVisibleRect(new Rect());
    }

    /** Taps the first visible view of the activity's window whose text holds text. */
    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /**
     * Taps the first visible view under root whose text holds text, as a finger would: scrolled to,
     * the text must be on the screen, and the tap goes to the list row or the clickable view holding it.
     */
    public static void click(View root, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = withText(root, text);
        assertTrue("no \"" + text + "\" on screen: " + texts(root, new ArrayList<>()), view != null);
        // As a user scrolls a list until the text shows.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                assertTrue("\"" + text + "\" lies off the screen", view.getGlobalVisibleRect(new Rect()));
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        tap(view);
    }

    /** Taps view where it shows on the screen: the tap goes to the clickable view holding it. */
    public static void tap(View view) {
        Rect shown = new Rect();
        assertTrue(view + " lies off the screen", view.getGlobalVisibleRect(shown) && !shown.isEmpty());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue("nothing under " + shown + " takes a tap", view.isClickable());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs action with the process's end intercepted, as restartApp and the crash handler end it:
     * System.exit and Runtime.exit throw instead of ending the test run. Returns whether one ran.
     */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        boolean[] exited = new boolean[1];
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            if (!exited[0]) throw e;
        } finally {
            System.setSecurityManager(before);
        }
        return exited[0];
    }

    /**
     * Taps text while the backend answers slowly and goes to the More tab before the answer, as a
     * user leaving a page that still loads; returns whether the load failure then shows.
     */
    public boolean leavingWhileLoadingShowsAFailure(InfoActivity info, String text) throws InterruptedException {
        backend.delay = 2000;
        click(info, text);
        // A class list row opens its page after 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        click(info, "More");
        backend.delay = 0;
        RecyclerView menu = info.findViewById(R.id.moreList);
        await(() -> menu.getAdapter() != null && menu.getAdapter().getItemCount() > 0);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        return shows(info, info.getString(R.string.load_fail));
    }

    /** Opens the More tab and scrolls its menu to the row showing row; returns that row's text (null if none). */
    public static View showMoreRow(InfoActivity info, String row) throws InterruptedException {
        click(info, "More");
        RecyclerView menu = info.findViewById(R.id.moreList);
        await(() -> menu.getAdapter() != null && menu.getAdapter().getItemCount() > 0);
        for (int i = 0; i < menu.getAdapter().getItemCount() && withText(menu, row) == null; i++) {
            menu.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (withText(menu, row) == null) return null;
        menu.scrollToPosition(menu.getChildAdapterPosition(menu.findContainingItemView(withText(menu, row))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return withText(menu, row);
    }

    /** Opens the More tab and the menu row showing row. */
    public static void openMoreRow(InfoActivity info, String row) throws InterruptedException {
        showMoreRow(info, row);
        click(info, row);
    }

}
