/*
 * Hosts every page of the app as fragments in fixed containers (content, news content, dialog,
 * video layer and drawer) and swaps them with fragment transactions. Bottom tabs are addressed by
 * one index shared by four parallel arrays, and both openTab and updateTabSelection use that
 * index. The three login listener fields lead to onLoggedIn or showLoginInfo, which keep the
 * account button, the drawer lock and the saved account in step with MainActivity.isLoggedIn.
 * dispatchTouchEvent hands each gesture to a registered TouchInterceptor and drags a small video
 * layer, while back goes to the drawer first, then BackHandler, then BackListener, then an exit
 * dialog. Disk and network work runs on one single-thread executor that onDestroy shuts down, and
 * results come back through runOnUiThread.
 */
package com.obtatec.lol.myactivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.account.AboutFragment;
import app.account.AccountFragment;
import app.account.BroadcastFragment;
import app.account.ClassesContentFragment;
import app.account.ClassesFragment;
import app.account.CourseContentFragment;
import app.account.CourseFragment;
import app.account.HomeDialogFragment;
import app.account.LiveBroadcastFragment;
import app.account.MoreFragment;
import app.account.NewsContentFragment;
import app.account.NewsFragment;
import app.account.PhotoContentFragment;
import app.account.PhotoFragment;
import app.account.QaFragment;
import app.account.QrExchangeFragment;
import app.account.VideoPlayerFragment;

import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.LoginTask;
import com.obtatec.lol.utils.MessageDialog;
import com.obtatec.lol.utils.SharedState;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec_itraining_juguang.lol.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 主畫面: the toolbar, the page area (content, news content, video layer and dialog layer with
 * their loading and fail overlays), the bottom tabs and the drawer with the account page. Every
 * page of the app is a fragment shown here.
 */
public class InfoActivity extends AppCompatActivity {

    /** Takes the touches that start inside its bounds before the views under them do. */
    public interface TouchInterceptor {
        String getFragmentTag();

        /**
         * Returning true consumes the event, so dispatchTouchEvent skips the normal view dispatch
         * for it; false lets the views under it get the event as usual.
         */
        boolean handleTouch(MotionEvent event);

        /**
         * Compared against getRawX/getRawY, so the bounds are in screen coordinates; a null result
         * never matches.
         */
        Rect getTouchBounds();
    }

    /** Gets the back key before the activity does. */
    public interface BackHandler {
        /**
         * When set, this is the only back action that runs, unless the drawer is open.
         */
        void onBackRequested();
    }

    /** Gets the back key when no BackHandler is set. */
    public interface BackListener {
        void onBack();
    }

    /**
     * Set in onCreate from MainActivity.webFunctionMap: each flag is true only when its entry is
     * exactly "1", and all three keep their old values when the map is null.
     */
    public static boolean fbLoginEnabled = false;
    public static boolean googleLoginEnabled = false;
    public static boolean generalLoginEnabled = false;

    /**
     * Public so pages can use them: videoLayout is the chlidActivity container of the player, and
     * contentLayout is hidden while a video plays.
     */
    public View videoLayout;
    public View contentLayout;

    /**
     * Four parallel arrays indexed by tab position 0 to 5. tabClickListener, openTab and
     * updateTabSelection all depend on the same position meaning the same tab in every array, so a
     * new tab needs an entry in each array and a case in openTab.
     */
    private static final String[] TAB_TAGS = {"qrtag", "news", "classes", "broadcast", "photo", "more"};
    private static final int[] TAB_IDS = {R.id.qrTab, R.id.newsTab, R.id.classesTab, R.id.broadcast, R.id.photo, R.id.about};
    private static final int[] TAB_ICONS = {R.id.qrCodeAwe, R.id.newsAwe, R.id.classesAwe, R.id.broadcastAwe, R.id.photoAwe, R.id.aboutAwe};
    private static final int[] TAB_LABELS = {R.id.qrCommand, R.id.newsCommand, R.id.classesDisplayText, R.id.broadcastCommand, R.id.photoCommand, R.id.aboutCommand};

    private FragmentManager fragmentManager;
    private DrawerLayout drawerLayout;
    private View toolbar;
    private View bottomBar;
    private View mainLayout;
    private View loadingLayout;
    private View loadFailLayout;
    private View videoLoadingLayout;
    private ImageView appIcon;
    private ImageView storeIcon;
    private TextView pointText;
    private TextView accountButton;
    /**
     * Kept in registration order without duplicates; dispatchTouchEvent searches it from the end,
     * so the most recently added interceptor wins where bounds overlap.
     */
    private final List<TouchInterceptor> touchInterceptors = new ArrayList<>();
    /**
     * Owner of the current gesture, chosen on ACTION_DOWN and cleared on ACTION_UP, ACTION_CANCEL
     * or when that interceptor is removed.
     */
    private TouchInterceptor activeInterceptor;
    private BackHandler backHandler;
    private BackListener backListener;
    private VideoPlayerFragment videoFragment;
    /**
     * The last fragment given to replaceFragmentInternal; hasCourseFragment and
     * getContentSubFragment read it, and closeContentFragment clears it.
     */
    private Fragment courseFragment;
    private Bitmap userBitmap;
    /**
     * Consumed and cleared by loginCallback after a successful login.
     */
    private String pendingQrKey;
    private boolean moveTouchEnabled = true;
    /**
     * Raw screen position of the previous touch event, used to turn each move into a translation
     * delta.
     */
    private float moveLastX, moveLastY;
    private boolean moving = false;
    /**
     * Created on the first back press that reaches the exit prompt, then reused.
     */
    private MessageDialog backDialog;
    /**
     * Runs its tasks one at a time in submission order, so two saveAccountInfo calls never write
     * info.ser at the same time; a payment-history fetch waiting on the network holds up anything
     * queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** LoginTask result of the login dialog: 200 or 406 is a login. */
    public LoginTask.ProgressListener loginCallback = new LoginTask.ProgressListener() {
        @Override
        public void onProgress(int returnCode) {
            setLoadingVisible(false);
            // Both 200 and 406 count as success. The activity then clears the overlay, closes the
            // dialog, releases the back handler and opens any QR course that was waiting for the
            // login.
            if (returnCode == 200 || returnCode == 406) {
                ToastUtil.showInfoToast(getResources().getString(R.string.login_success), InfoActivity.this);
                onLoggedIn();
                // The login page lives in dialogFragmentLayout, so removing whatever fragment is
                // there closes it.
                Fragment dialog = fragmentManager.findFragmentById(R.id.dialogFragmentLayout);
                if (dialog != null) {
                    fragmentManager.beginTransaction().remove(dialog).commitAllowingStateLoss();
                }
                // Clears the back handler, so back falls through to BackListener or the exit
                // dialog again.
                setBackHandler(null);
                // The key is opened once and then cleared, so a later login does not open the
                // course again.
                if (pendingQrKey != null) {
                    openQrCourse(pendingQrKey);
                    pendingQrKey = null;
                }
            } else {
                ToastUtil.showInfoToast(getResources().getString(R.string.login_error), InfoActivity.this);
            }
        }
    };

    /** LoginTask result of the account page's login again with the saved account. */
    public LoginTask.ProgressListener reloginCallback = new LoginTask.ProgressListener() {
        @Override
        public void onProgress(int returnCode) {
            if (returnCode == 200 || returnCode == 406) {
                onLoggedIn();
            } else {
                // On failure the global flag is cleared first, so showLoginInfo takes its
                // logged-out branch: it clears the points, closes the drawer and locks it.
                MainActivity.isLoggedIn = false;
                showLoginInfo();
            }
        }
    };

    /** Result of the social login and sign-up pages. */
    public HomeDialogFragment.ResultListener loginResultListener = new HomeDialogFragment.ResultListener() {
        @Override
        public void onResult(boolean isLogin, String url) {
            if (isLogin) {
                onLoggedIn();
            } else {
                showLoginInfo();
            }
        }
    };

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finds the position of the clicked view's id in TAB_IDS and opens that tab; a view
            // whose id is not in the array does nothing.
            for (int i = 0; i < TAB_IDS.length; i++) {
                if (TAB_IDS[i] == v.getId()) {
                    openTab(i);
                    return;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // The activity is locked to portrait; only the video flow's setFullscreen and
        // setLandscapeMode change the layout, and handleCourseBack sets portrait again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MainActivity.activityContext = this;
        fragmentManager = getSupportFragmentManager();
        // Initialized before the applyDefaultStyle and applyTextColor calls below use it.
        StyleManager.init();
        drawerLayout = findViewById(R.id.drawerLayout);
        toolbar = findViewById(R.id.toolbar);
        bottomBar = findViewById(R.id.bottomImage1);
        mainLayout = findViewById(R.id.mainLayout);
        contentLayout = findViewById(R.id.contentLayout);
        videoLayout = findViewById(R.id.chlidActivity);
        loadingLayout = findViewById(R.id.loadingLayout);
        loadFailLayout = findViewById(R.id.loadFailLayout);
        videoLoadingLayout = findViewById(R.id.videoLoadingLayout);
        appIcon = findViewById(R.id.appIcon);
        storeIcon = findViewById(R.id.storeIcon);
        pointText = findViewById(R.id.pointText);
        accountButton = findViewById(R.id.accountButton);
        StyleManager.applyDefaultStyle(toolbar, true);
        StyleManager.applyDefaultStyle(bottomBar, true);
        // Each tab gets the shared click listener, and its label gets the style's text color;
        // updateTabSelection later replaces that color with blue or dark gray.
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewById(TAB_IDS[i]).setOnClickListener(tabClickListener);
            StyleManager.applyTextColor(findViewById(TAB_LABELS[i]));
        }
        findViewById(R.id.loadFailButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryPage();
            }
        });
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.isLoggedIn) {
                    setDrawerOpen(true);
                } else {
                    showLoginDialog();
                }
            }
        });
        // Reads the server's feature switches for the three login methods.
        Map<String, String> functions = MainActivity.webFunctionMap;
        if (functions != null) {
            fbLoginEnabled = "1".equals(functions.get("fb"));
            googleLoginEnabled = "1".equals(functions.get("G"));
            generalLoginEnabled = "1".equals(functions.get("general"));
        }
        // Puts the account page into the drawer at start; onLoggedIn replaces it with a new one so
        // the user's data loads again.
        fragmentManager.beginTransaction().replace(R.id.drawerFragment, new AccountFragment(), "account").commit();
        // The drawer can be opened only when already logged in. Because this runs on the UI
        // thread, runOnUiThread applies it at once.
        setDrawerLocked(MainActivity.isLoggedIn);
        showLoginInfo();
        // Paired with unbindService in onDestroy.
        bindService(new Intent(this, ConnectService.class), MyApplication.serviceConnection, Context.BIND_AUTO_CREATE);
        MyApplication.startNewsMailChecking();
        MyApplication.startBroadcastChecking();
        // Only on a fresh start: after recreation the fragment manager restores the pages, so
        // opening the news tab and handling the notification again would replace them.
        if (savedInstanceState == null) {
            openTab(1);
            handleNotification(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it and not the one that
        // started the activity.
        setIntent(intent);
        handleNotification(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound, so
            // that case is only logged.
            unbindService(MyApplication.serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Interrupts the running task and drops queued ones, so a save still waiting in the queue
        // is not written.
        executor.shutdownNow();
    }

    /** Opens what a news, mail or broadcast notification points at. */
    private void handleNotification(Intent intent) {
        // A null intent, or one without a "type" extra, opens nothing.
        String type = intent == null ? null : intent.getStringExtra("type");
        if (type == null) return;
        switch (type) {
            case "news":
                NewsContentFragment newsContent = new NewsContentFragment();
                // A missing "id" extra gives news id 0.
                newsContent.setNewsId(intent.getIntExtra("id", 0));
                fragmentManager.beginTransaction().replace(R.id.newsContentFragment, newsContent, "newsContent").commitAllowingStateLoss();
                break;
            case "mail":
                HomeDialogFragment mail = new HomeDialogFragment();
                // A missing mailtype or mailcode extra is formatted into the query as the text
                // "null".
                mail.setUrl(ApiRequestTask.baseUrl + String.format("mailBookstatus.php?check=1&type=%s&code=%s",
                        intent.getStringExtra("mailtype"), intent.getStringExtra("mailcode")));
                Map<String, Object> params = new HashMap<>();
                params.put("mov", "mail");
                mail.setParams(params);
                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.dialogFragmentLayout, mail, "homeDialog").commitAllowingStateLoss();
                break;
            case "broadcast":
                // A broadcast that has started opens its live page directly in the content
                // container and only marks tab 3. Unlike openTab, this path does not remove the
                // news content page, hide the fail overlay or show the content layout.
                if (intent.getBooleanExtra("broadcast_started", false)) {
                    updateTabSelection(3);
                    replaceFragment(R.id.contentFragment, new BroadcastFragment(intent.getStringExtra("live_id")), "broadcastContent");
                } else {
                    openTab(3);
                }
                break;
            default:
                break;
        }
    }

    /** Shows the page of bottom tab index: qr, news, classes, broadcast, photo, more. */
    private void openTab(int index) {
        // Reuses the fragment the manager already holds under the tab's tag and creates one only
        // when there is none. Index 5, or any index outside 0 to 4, gets MoreFragment.
        Fragment fragment = fragmentManager.findFragmentByTag(TAB_TAGS[index]);
        if (fragment == null) {
            switch (index) {
                case 0:
                    fragment = new QrExchangeFragment();
                    break;
                case 1:
                    fragment = new NewsFragment();
                    break;
                case 2:
                    fragment = new ClassesFragment();
                    break;
                case 3:
                    fragment = new LiveBroadcastFragment();
                    break;
                case 4:
                    fragment = new PhotoFragment();
                    break;
                default:
                    fragment = new MoreFragment();
                    break;
            }
        }
        // Opening any tab except index 4 (photo) writes false to the "more" key of the "setting"
        // preferences.
        if (index != 4) {
            getSharedPreferences("setting", MODE_PRIVATE).edit().putBoolean("more", false).apply();
        }
        // The page area is cleared before the new page is shown: the news content page is removed,
        // the fail overlay is hidden, the content layout is made visible and the tab is marked.
        removeNewsContentFragment();
        setLoadingFailVisible(false);
        setContentLayoutVisible(true);
        updateTabSelection(index);
        replaceFragment(R.id.contentFragment, fragment, TAB_TAGS[index]);
    }

    /** Runs the reload of the page that failed to load. */
    private void retryPage() {
        setLoadingFailVisible(false);
        // The news content container is checked first, because a page there sits over the content
        // page; only when it is empty does the content container's page get the retry.
        Fragment page = fragmentManager.findFragmentById(R.id.newsContentFragment);
        if (page == null) page = fragmentManager.findFragmentById(R.id.contentFragment);
        // Each known page type runs its own reload. Any other type, or an empty container, only
        // hides the fail overlay.
        if (page instanceof AboutFragment) ((AboutFragment) page).reloadPage();
        else if (page instanceof ClassesContentFragment) ((ClassesContentFragment) page).reloadContent();
        else if (page instanceof CourseContentFragment) ((CourseContentFragment) page).reload();
        else if (page instanceof NewsContentFragment) ((NewsContentFragment) page).reloadNews();
        else if (page instanceof PhotoContentFragment) ((PhotoContentFragment) page).reloadPhotos();
        else if (page instanceof PhotoFragment) ((PhotoFragment) page).refreshPhotos();
        else if (page instanceof QaFragment) ((QaFragment) page).startLoad();
        else if (page instanceof LiveBroadcastFragment) ((LiveBroadcastFragment) page).refresh();
        else if (page instanceof ClassesFragment) ((ClassesFragment) page).refresh();
    }

    // ---- loading and fail overlays ----

    public void setLoadingVisible(final boolean visible) {
        // Posted through runOnUiThread, so any thread may call it; on the UI thread it runs at
        // once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setLoadingFailVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadFailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                // Showing the fail overlay also hides the loading overlay, so this path never
                // leaves both visible. Hiding it leaves the loading overlay unchanged.
                if (visible) loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    public void setVideoLoadingVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoLoadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** With below set, the loading overlay starts offset px down (under a half-screen video). */
    public void setNonrealLoadingLayout(int offset, boolean below) {
        ((FrameLayout.LayoutParams) loadingLayout.getLayoutParams()).topMargin = below ? offset : 0;
        // The margin is changed in place on the existing params, so requestLayout is needed for it
        // to take effect. For example, offset 600 with below true puts the overlay's top 600 px
        // down; with below false the offset is ignored and the margin is 0.
        loadingLayout.requestLayout();
    }

    /** With below set, the fail overlay starts offset px down (under a half-screen video). */
    public void setNonrealFailLayout(int offset, boolean below) {
        ((FrameLayout.LayoutParams) loadFailLayout.getLayoutParams()).topMargin = below ? offset : 0;
        // Works the same way as setNonrealLoadingLayout, but for the fail overlay.
        loadFailLayout.requestLayout();
    }

    // ---- toolbar and tabs ----

    /** false hides the app icon; true shows it, and a tap runs listener (back to the parent page). */
    public void setAppIconAction(boolean show, View.OnClickListener listener) {
        appIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        // The listener is dropped when the icon is hidden, so a stale listener cannot run later.
        appIcon.setOnClickListener(show ? listener : null);
    }

    public void setStoreIconAction(boolean show, View.OnClickListener listener) {
        storeIcon.setVisibility(show ? View.VISIBLE : View.GONE);
        storeIcon.setOnClickListener(show ? listener : null);
    }

    /** Styles the page area with the style package's entry for the page (its name and path keys). */
    public void showTag(String nameKey, String pathKey) {
        // The content container is styled with the given path key and name key; the meaning of
        // true and null is defined by StyleManager.applyStyle.
        StyleManager.applyStyle(findViewById(R.id.contentFragment), pathKey, nameKey, true, null);
    }

    /** Marks bottom tab index (qr, news, classes, broadcast, photo, more) as the current one. */
    public void updateTabSelection(int index) {
        // Every tab is restyled on each call. For example, index 2 gives the classes icon
        // "tagName_select", a blue label of rgb(25,118,210) and the selected state, while the
        // other five get "tagName" and dark gray. An index outside 0 to 5 leaves every tab
        // unselected.
        for (int i = 0; i < TAB_IDS.length; i++) {
            boolean selected = i == index;
            StyleManager.applyStyle(findViewById(TAB_ICONS[i]), null, selected ? "tagName_select" : "tagName", false, null);
            ((TextView) findViewById(TAB_LABELS[i])).setTextColor(selected ? Color.rgb(25, 118, 210) : Color.DKGRAY);
            findViewById(TAB_IDS[i]).setSelected(selected);
        }
    }

    public void setDialogLayoutVisible(boolean visible) {
        findViewById(R.id.dialogFragmentLayout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // ---- page area ----

    public void replaceFragment(int containerId, Fragment fragment, String tag) {
        // commitAllowingStateLoss also commits after the state has been saved, for example from
        // callbacks that arrive late; the cost is that this change is missing if the activity is
        // later restored from that state.
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(containerId, fragment, tag).commitAllowingStateLoss();
    }

    /**
     * Shows a course page of the class content; a null fragment only forgets the last one. With
     * addToBackStack, back returns to the page before.
     */
    public void replaceFragmentInternal(int containerId, Fragment fragment, String tag, boolean addToBackStack) {
        // Stored before the null check, so passing null only clears the remembered course page.
        courseFragment = fragment;
        if (fragment == null) return;
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(containerId, fragment, tag);
        // With the back-stack entry named by the tag, popping it brings back the page that was
        // replaced.
        if (addToBackStack) transaction.addToBackStack(tag);
        transaction.commitAllowingStateLoss();
    }

    public void removeContentFragment() {
        Fragment fragment = fragmentManager.findFragmentById(R.id.contentFragment);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /** Closes the content page and the course page shown in it. */
    public void closeContentFragment() {
        // Clears the remembered course page as well, so hasCourseFragment and
        // getContentSubFragment stop reporting it.
        removeContentFragment();
        courseFragment = null;
    }

    public void removeNewsContentFragment() {
        Fragment fragment = fragmentManager.findFragmentById(R.id.newsContentFragment);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public void setContentLayoutVisible(boolean visible) {
        contentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setContentFragmentVisible(boolean visible) {
        findViewById(R.id.contentFragment).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Whether the page area shows a class or course page. */
    public boolean hasCourseFragment() {
        // True when a course page is remembered, or when the content container holds one of the
        // three class or course page types.
        Fragment fragment = fragmentManager.findFragmentById(R.id.contentFragment);
        return courseFragment != null || fragment instanceof ClassesContentFragment
                || fragment instanceof CourseContentFragment || fragment instanceof CourseFragment;
    }

    /** The page the user sees inside the content page (a pager page), or the course page. */
    public Fragment getContentSubFragment() {
        // Scans only the fragments this activity's manager holds, in its order, and returns the
        // first that is added, has the user-visible hint set and whose view sits directly inside a
        // ViewPager.
        for (Fragment fragment : fragmentManager.getFragments()) {
            View view = fragment.getView();
            if (fragment.isAdded() && fragment.getUserVisibleHint() && view != null
                    && view.getParent() instanceof ViewPager) {
                return fragment;
            }
        }
        // When no pager page matches, the remembered course page is returned, and that may be
        // null.
        return courseFragment;
    }

    // ---- video layer ----

    /** The player of the video layer; made once, before it is shown. */
    public VideoPlayerFragment getVideoFragment() {
        // Prefers the player the manager holds under "videoLandscape", for example one restored
        // after recreation, then the cached one, and creates a new player only when neither
        // exists.
        Fragment fragment = fragmentManager.findFragmentByTag("videoLandscape");
        if (fragment instanceof VideoPlayerFragment) {
            videoFragment = (VideoPlayerFragment) fragment;
        } else if (videoFragment == null) {
            videoFragment = new VideoPlayerFragment();
        }
        return videoFragment;
    }

    public boolean isVideoShowing() {
        Fragment fragment = fragmentManager.findFragmentByTag("videoLandscape");
        // True only while the player is attached and the video layer itself is visible.
        return fragment != null && fragment.isAdded() && videoLayout.getVisibility() == View.VISIBLE;
    }

    /** Plays the course unit described by data in the video layer. */
    public void setVideoData(Map<String, Object> data) {
        VideoPlayerFragment player = getVideoFragment();
        player.setVideoData(data);
        // The player is configured before it is shown: the loading overlay is hidden, the layer is
        // reset to full size and tab 2 is marked.
        player.setNeedIdentify(true);
        setLoadingVisible(false);
        setupVideoPage();
        videoLayout.setVisibility(View.VISIBLE);
        // A player that is already attached just shows its video screen again; otherwise it is put
        // into the video container under the tag that getVideoFragment and isVideoShowing look up.
        if (player.isAdded()) {
            player.showVideoScreen();
        } else {
            fragmentManager.beginTransaction().replace(R.id.chlidActivity, player, "videoLandscape").commitAllowingStateLoss();
        }
        // The content layout is hidden, so only the video layer shows in the page area.
        setContentLayoutVisible(false);
    }

    /** Closes dialog, then plays data; may be called from any thread. */
    public void setVideoDataWithCallback(final Map<String, Object> data, final MessageDialog dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is dismissed before playback starts, and only when it is still
                // showing.
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                setVideoData(data);
            }
        });
    }

    /** Gets the video layer ready for the player page: full size, in place, no overlays. */
    public void setupVideoPage() {
        setLoadingFailVisible(false);
        // Undoes any small or dragged video layout from earlier playback.
        resetVideoHeight();
        updateTabSelection(2);
    }

    /** After a unit is bought: the points shown change. */
    public void refreshVideoPage() {
        setVideoLoadingVisible(false);
        // Asks the account page to fetch the points again so the toolbar shows the new balance.
        refreshLoginFragment();
    }

    public void resetVideoHeight() {
        // Sets the layer to fill its parent and clears the drag translation, so a small, moved
        // layer is back to full size at its origin.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoLayout.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        videoLayout.setTranslationX(0f);
        videoLayout.setTranslationY(0f);
        videoLayout.setLayoutParams(params);
    }

    /** Whether a small (corner) video layer may be dragged around; off puts it back in place. */
    public void setMoveTouchEnabled(boolean enabled) {
        moveTouchEnabled = enabled;
        // Any drag in progress stops. Turning dragging off also clears the translation left by
        // earlier drags.
        moving = false;
        if (!enabled) {
            videoLayout.setTranslationX(0f);
            videoLayout.setTranslationY(0f);
        }
    }

    public void onFullscreenButtonClicked() {
        setDrawerOpen(false);
        hideKeyboard();
    }

    /** Leaves the player page for the course page under it. */
    public void handleCourseBack() {
        // The player is removed, then landscape and fullscreen are undone and portrait is
        // requested, so the toolbar, the tabs and the drawer lock return to their normal state.
        Fragment player = fragmentManager.findFragmentByTag("videoLandscape");
        if (player != null) {
            fragmentManager.beginTransaction().remove(player).commitAllowingStateLoss();
        }
        setLandscapeMode(false);
        setFullscreen(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentLayoutVisible(true);
        setContentFragmentVisible(true);
        updateTabSelection(2);
    }

    /** Landscape video: the toolbar, the tabs and the message button make room. */
    public void setLandscapeMode(boolean landscape) {
        toolbar.setVisibility(landscape ? View.GONE : View.VISIBLE);
        bottomBar.setVisibility(landscape ? View.GONE : View.VISIBLE);
        if (landscape) findViewById(R.id.message_fab).setVisibility(View.GONE);
        // The drawer is always locked closed in landscape; outside landscape it is unlocked only
        // when the user is logged in.
        drawerLayout.setDrawerLockMode(landscape ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                : (MainActivity.isLoggedIn ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED));
    }

    /** Fullscreen hides the status bar, the toolbar and the tabs. */
    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            // FLAG_FULLSCREEN hides the status bar; the toolbar and tab bar are hidden separately.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        toolbar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        bottomBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
    }

    // ---- touch and back ----

    public void addTouchListener(TouchInterceptor interceptor) {
        // Null and an interceptor that is already registered are ignored, so each one appears in
        // the list at most once.
        if (interceptor != null && !touchInterceptors.contains(interceptor)) touchInterceptors.add(interceptor);
    }

    public void removeTouchListener(TouchInterceptor interceptor) {
        touchInterceptors.remove(interceptor);
        // If the removed interceptor owned the current gesture, the rest of the gesture goes to
        // normal view dispatch.
        if (activeInterceptor == interceptor) activeInterceptor = null;
    }

    public void setBackHandler(BackHandler handler) {
        backHandler = handler;
    }

    public void setBackListener(BackListener listener) {
        backListener = listener;
    }

    /**
     * A gesture that starts inside an interceptor's bounds (the last added wins) goes to it; the
     * rest of the gesture follows it there.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Raw screen coordinates, the same space that getTouchBounds and getGlobalVisibleRect use.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each new gesture picks its owner again, so an owner never carries over from the
            // previous gesture.
            activeInterceptor = null;
            for (int i = touchInterceptors.size() - 1; i >= 0; i--) {
                Rect bounds = touchInterceptors.get(i).getTouchBounds();
                if (bounds != null && bounds.contains(x, y)) {
                    activeInterceptor = touchInterceptors.get(i);
                    break;
                }
            }
            // Dragging starts only when it is enabled, the video layer is narrower than the main
            // layout (the small corner player) and the touch lands inside the layer's visible
            // area.
            moving = moveTouchEnabled && videoLayout.getWidth() < mainLayout.getWidth() && hit(videoLayout, x, y);
            moveLastX = event.getRawX();
            moveLastY = event.getRawY();
        } else if (moving && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Each move adds the distance since the last event. For example, a last raw x of 100
            // and a current raw x of 130 move the layer 30 px to the right.
            videoLayout.setTranslationX(videoLayout.getTranslationX() + event.getRawX() - moveLastX);
            videoLayout.setTranslationY(videoLayout.getTranslationY() + event.getRawY() - moveLastY);
            moveLastX = event.getRawX();
            moveLastY = event.getRawY();
        }
        // The owner is captured before it is cleared, so the ACTION_UP or ACTION_CANCEL that ends
        // the gesture still reaches it.
        TouchInterceptor interceptor = activeInterceptor;
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            activeInterceptor = null;
            moving = false;
        }
        // If the owner consumes the event, the views under it do not get it. Otherwise, and for
        // gestures with no owner, dispatch goes on as normal, even while the video layer is being
        // dragged.
        if (interceptor != null && interceptor.handleTouch(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    private static boolean hit(View view, int x, int y) {
        Rect rect = new Rect();
        // getGlobalVisibleRect returns false for a view that is not visible on screen, so a hidden
        // layer never counts as hit.
        return view.getGlobalVisibleRect(rect) && rect.contains(x, y);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first and only closes.
        if (drawerLayout.isDrawerOpen(findViewById(R.id.drawerFragment))) {
            setDrawerOpen(false);
        } else if (backHandler != null) {
            backHandler.onBackRequested();
        } else if (backListener != null) {
            backListener.onBack();
        } else {
            // The dialog and its title are made once; its content and both buttons are set again
            // on every press that reaches here.
            if (backDialog == null) {
                backDialog = new MessageDialog(this, "warning");
                backDialog.setTitle(getResources().getString(R.string.back));
            }
            backDialog.showContent(getResources().getString(R.string.back_ask));
            MessageDialog.OnClickCallback exitCallback = new MessageDialog.OnClickCallback() {
                @Override
                public void onClick(View v) {
                    backDialog.dismiss();
                    // Both buttons share this callback; only the OK button's id finishes the
                    // activity, and Cancel only closes the dialog.
                    if (v.getId() == R.id.typeMessageOK) finish();
                }
            };
            backDialog.setOkButton(getResources().getString(R.string.ok), exitCallback);
            backDialog.setCancelButton(getResources().getString(R.string.cancel), exitCallback);
            backDialog.show();
        }
    }

    // ---- drawer and account ----

    public void setDrawerOpen(boolean open) {
        View drawer = findViewById(R.id.drawerFragment);
        if (open) drawerLayout.openDrawer(drawer);
        else drawerLayout.closeDrawer(drawer);
    }

    /** true lets the account drawer open; false keeps it closed. May be called from any thread. */
    public void setDrawerLocked(final boolean usable) {
        // Posted to the UI thread so background login callbacks may call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawerLayout.setDrawerLockMode(usable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });
    }

    /** The toolbar's account button: the account when logged in, else the way to log in. */
    public void showLoginInfo() {
        // Logged in: the button shows the account text from SharedState. Logged out: the points
        // and picture are cleared, and the drawer is closed and locked.
        if (MainActivity.isLoggedIn) {
            accountButton.setText(SharedState.getSharedString());
        } else {
            accountButton.setText(getResources().getString(R.string.login));
            pointText.setText("");
            userBitmap = null;
            setDrawerOpen(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void showLoginDialog() {
        // The "mov" value "login" selects the login page inside the shared dialog fragment.
        HomeDialogFragment fragment = new HomeDialogFragment();
        Map<String, Object> params = new HashMap<>();
        params.put("mov", "login");
        fragment.setParams(params);
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.dialogFragmentLayout, fragment, "homeDialog").commitAllowingStateLoss();
    }

    /** A login succeeded: it is saved, and the account page loads the user's data anew. */
    private void onLoggedIn() {
        // The flag is set first so that showLoginInfo takes its logged-in branch. A new
        // AccountFragment then replaces the old one so the user's data loads again.
        MainActivity.isLoggedIn = true;
        saveAccountInfo();
        showLoginInfo();
        setDrawerLocked(true);
        fragmentManager.beginTransaction().replace(R.id.drawerFragment, new AccountFragment(), "account").commitAllowingStateLoss();
    }

    /** Writes the account and the playback record to filesDir/info.ser. May be called from any thread. */
    public void saveAccountInfo() {
        // The state object is created on the calling thread before the task is queued; only the
        // writing happens on the executor thread.
        final SharedState state = new SharedState();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(getFilesDir(), "info.ser");
                // Each save overwrites info.ser, and the stream is closed even on failure; write
                // errors are only logged.
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                    out.writeObject(state);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** The account page loads the user's data and points again. */
    public void refreshLoginFragment() {
        Fragment fragment = fragmentManager.findFragmentByTag("account");
        // Runs only when the account page exists and has its view.
        if (fragment instanceof AccountFragment && fragment.getView() != null) {
            ((AccountFragment) fragment).startPointsUpdate();
        }
    }

    /** A login request starts; may be called from any thread. */
    public void onLoginStart() {
        setLoadingVisible(true);
    }

    public void setUserBitmap(Bitmap bitmap) {
        userBitmap = bitmap;
    }

    public Bitmap getUserBitmap() {
        return userBitmap;
    }

    public void setPointText(String points) {
        // A null value shows an empty text.
        pointText.setText(points == null ? "" : points);
    }

    /** Opens the payment history page in a web view with the session's cookie. */
    public void openPaymentHistory() {
        setLoadingVisible(true);
        final ApiRequestTask task = new ApiRequestTask(this, new ArrayList<Object>());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object page = null;
                try {
                    // Runs the request on the AsyncTask thread pool and blocks this executor
                    // thread, not the UI thread, on get(); the first result element is the page
                    // info, and any exception leaves it null.
                    page = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "payhistory.php?enc=").get().get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Object result = page;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingVisible(false);
                        // Anything other than a Map, including null after a failure, shows the
                        // fail overlay instead of opening the page.
                        if (!(result instanceof Map)) {
                            setLoadingFailVisible(true);
                            return;
                        }
                        Map<?, ?> info = (Map<?, ?>) result;
                        // The response's own cookie is used when present; otherwise the session
                        // cookie is set for the returned domain.
                        String cookie = (String) info.get("cookie");
                        CookieManager.getInstance().setCookie((String) info.get("domain"),
                                cookie != null ? cookie : ApiRequestTask.sessionCookie);
                        // The payment page opens in WebViewActivity with the returned URL.
                        Intent intent = new Intent(InfoActivity.this, WebViewActivity.class);
                        intent.putExtra("url", (String) info.get("url"));
                        startActivity(intent);
                    }
                });
            }
        });
    }

    // ---- QR ----

    /** Opens the QR scan dialog; the QR tab can't open a second one meanwhile. */
    public void showQrDialog() {
        // The QR tab stays unclickable until restoreQrClick runs, which onQrDialogClosed calls.
        findViewById(R.id.qrTab).setClickable(false);
        HomeDialogFragment fragment = new HomeDialogFragment();
        Map<String, Object> params = new HashMap<>();
        params.put("mov", "qr");
        fragment.setParams(params);
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.dialogFragmentLayout, fragment, "homeDialog").commitAllowingStateLoss();
    }

    public void onQrDialogClosed() {
        // Whatever fragment is in the dialog container is removed, then the QR tab becomes
        // clickable again.
        Fragment fragment = fragmentManager.findFragmentById(R.id.dialogFragmentLayout);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        restoreQrClick();
    }

    public void restoreQrClick() {
        findViewById(R.id.qrTab).setClickable(true);
    }

    /** Opens the course whose key a QR code gave. */
    public void openQrCourse(String fkey) {
        // The course opens in the content container on the classes tab, after any news content
        // page is removed.
        CourseContentFragment fragment = new CourseContentFragment();
        fragment.setKeyId(fkey);
        removeNewsContentFragment();
        setContentLayoutVisible(true);
        updateTabSelection(2);
        replaceFragment(R.id.contentFragment, fragment, "courseContent");
    }

    /** The QR course key to open once the user has logged in; null forgets it. */
    public void setPendingUserName(String fkey) {
        // Read by loginCallback, which opens this course after a successful login.
        pendingQrKey = fkey;
    }

    // ---- metrics ----

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public int getMainWidth() {
        // Before layout the width is 0, so the screen width is used instead.
        return mainLayout.getWidth() > 0 ? mainLayout.getWidth() : getScreenWidth();
    }

    /** Height of the area under the toolbar, down to the bottom of the screen (the tabs sit on it). */
    public int getMainHeight() {
        // After layout: the main layout's height plus the tab bar height. Before layout it is
        // estimated, for example a 1920 px screen minus a 63 px status bar minus a 147 px toolbar
        // gives 1710.
        if (mainLayout.getHeight() > 0) return mainLayout.getHeight() + getbiHeight();
        return getScreenHeight() - getStatusBarHeight() - getTlHeight();
    }

    public int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name and returns 0 when it is not
        // found.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /** Toolbar height. */
    public int getTlHeight() {
        // Before layout the height is 0, so 56 dp is used; at density 3 that is 168 px.
        return toolbar.getHeight() > 0 ? toolbar.getHeight() : (int) dpToPx(56, this);
    }

    /** Status bar height. */
    public int getStHeight() {
        return getStatusBarHeight();
    }

    /** Bottom tab bar height. */
    public int getbiHeight() {
        // Uses the same 56 dp fallback as the toolbar before layout.
        return bottomBar.getHeight() > 0 ? bottomBar.getHeight() : (int) dpToPx(56, this);
    }

    public void hideImm(View view) {
        // A null view is ignored.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        // Falls back to the decor view when nothing has focus, so its window token can still be
        // used.
        hideImm(focus != null ? focus : getWindow().getDecorView());
    }

    // ---- helpers for the pages ----

    public static void cancelAsyncTasks(List<ApiRequestTask> tasks) {
        if (tasks == null) return;
        // Loops over a copy, so changes to the list during the loop do not break it; null entries
        // are skipped, and cancel(true) also interrupts a task that is running.
        for (ApiRequestTask task : new ArrayList<>(tasks)) {
            if (task != null) task.cancel(true);
        }
    }

    public static void interruptThreads(List<Thread> threads) {
        if (threads == null) return;
        // Loops over a copy and skips nulls, like cancelAsyncTasks.
        for (Thread thread : new ArrayList<>(threads)) {
            if (thread != null) thread.interrupt();
        }
    }

    public static void recycleBitmaps(List<Bitmap> bitmaps) {
        if (bitmaps == null) return;
        // Skips nulls and bitmaps that are already recycled, so calling this twice on the same
        // list does no harm.
        for (Bitmap bitmap : new ArrayList<>(bitmaps)) {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
    }

    public static void recycleBitmapMap(Map<String, Bitmap> bitmaps) {
        if (bitmaps == null) return;
        // Copies the map's values into a list and recycles them through recycleBitmaps.
        recycleBitmaps(new ArrayList<>(bitmaps.values()));
    }

    public static void clearDrawables(List<Drawable> drawables) {
        if (drawables == null) return;
        // Unlike the other helpers, this one loops over the given list directly; setCallback(null)
        // detaches each drawable from the view that was redrawing it.
        for (Drawable drawable : drawables) {
            if (drawable != null) drawable.setCallback(null);
        }
    }

    /** dp to px with the system's density. */
    public static float dpToPx(float dp) {
        // Uses the system resources' density, not an activity's; at density 2.0, 10 dp gives 20
        // px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                android.content.res.Resources.getSystem().getDisplayMetrics());
    }

    public static float dpToPx(int dp, Context context) {
        // Uses the given context's display metrics, so it matches that context's density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
