package com.obtatec.lol.myactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's start from its launcher, against the backend replacement; prints and draws the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts MainActivity with its permissions granted and follows it to InfoActivity. The first
     * start unpacks the bundled style package and asks for a restart; the restart is a new start
     * of MainActivity, as MyApplication.restartApp does (without ending this process).
     */
    static InfoActivity startApp() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        final Intent[] next = new Intent[1];
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> (next[0] = shadowOf(first).peekNextStartedActivity()) != null || updateComplete());
        if (next[0] == null) {
            ShadowDialog.getLatestDialog().dismiss();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            await(() -> (next[0] = shadowOf(main).peekNextStartedActivity()) != null);
        }
        assertTrue("MainActivity hands over to InfoActivity", next[0] != null
                && next[0].getComponent().getClassName().equals(InfoActivity.class.getName()));
        return Robolectric.buildActivity(InfoActivity.class, next[0]).setup().get();
    }

    static boolean updateComplete() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView(), new ArrayList<>())
                .contains(RuntimeEnvironment.getApplication().getString(com.obtatec_itraining_juguang.lol.R.string.update_complete));
    }

    static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + name + ": " + texts(root, new ArrayList<>()));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + file.getAbsolutePath());
    }

    @Test
    public void startReachesTheHomeGridWithTheBackendsItems() throws Exception {
        InfoActivity info = startApp();
        RecyclerView[] grid = new RecyclerView[1];
        await(() -> {
            grid[0] = info.findViewById(com.obtatec_itraining_juguang.lol.R.id.homeLists);
            return grid[0] != null && grid[0].getAdapter() != null && grid[0].getAdapter().getItemCount() > 3;
        });
        show(info, "start-screen");
        assertTrue(texts(info.getWindow().getDecorView(), new ArrayList<>()).contains("Welcome video"));
    }
}
