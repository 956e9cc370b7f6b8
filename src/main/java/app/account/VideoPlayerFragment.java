/*
 * Plays one course video inside its host activity with ExoPlayer, and reports viewing progress to
 * the server from background threads. setVideoData must be called before the view is created,
 * because onViewCreated runs showVideoScreen, which reads videoData straight away. From there,
 * enterVideoScreen resets the lists and starts OtherUnitsThread; its handler message 4 binds the
 * lists and calls loadVideoSource. CookieCheckThread then fetches the stream address and posts
 * PLAY_STREAM_MESSAGE, which builds the player in initPlayer. Player callbacks drive onVideoReady
 * and onVideoCompleted, which send "S", "P", "E" and "F" reports through ReportThread and a
 * 30-second FixReportThread. Worker threads write shared fields such as unitItems, streamUrl and
 * pointsResult, and hand off to the main-thread handler before views are touched; ScaleController,
 * the pinch-zoom interceptor and SubtitleTask reshape the player for portrait, full, half and
 * corner layouts.
 */
package app.account;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CourseContentAdapter;
import app.adapters.LandscapeVideoAdapter;
import app.adapters.VideoListAdapter2;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.DownloadManager;
import com.obtatec.lol.utils.MessageDialog;
import com.obtatec.lol.utils.MyViewPager;
import com.obtatec.lol.utils.PagerSlidingTabStrip;
import com.obtatec.lol.utils.SharedState;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec.lol.utils.WeakTargetTask;
import com.obtatec_itraining_juguang.lol.R;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.video.VideoListener;


import io.paperdb.Paper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerFragment extends Fragment {
    /**
     * PORTRAIT is set by onCreate and enterVideoScreen, FULL by applyOrientation in landscape, and
     * HALF and CORNER by ScaleController. Of the four, only FULL makes applyScreenModeToActivity
     * ask the activity for fullscreen.
     */
    public enum ScreenMode { HALF, CORNER, FULL, PORTRAIT }

    private View rootView;
    public LinearLayout portraitInfo;
    private ImageView fullscreenButton;
    private ImageView exitVideoImage;
    private MessageDialog errorDialog;
    private MessageDialog ioErrorDialog;
    private TextView titleText;
    TextView scaleText;
    private ImageView stateIcon;
    LinearLayout videoContainer;
    LinearLayout childActivityLayout;
    private LinearLayout caughClickLayout;
    private FrameLayout videoSurfaceContainer;
    private SurfaceHolder surfaceHolder;
    private SurfaceView videoSurface;
    public FrameLayout controlAnchorView;
    private ImageView videoWaitImage;
    private ImageView fabButton;
    private ProgressBar exoLoading;
    private ProgressBar loadingBar;
    private FrameLayout waitLayout;
    private LinearLayout rateList;
    private PlayerView playerView;
    private TextView rate05Text;
    private TextView rate1Text;
    private TextView rate125Text;
    private TextView rate15Text;
    private TextView rate175Text;
    private TextView rate2Text;
    private TextView playbackSpeedText;
    /**
     * Mirrors the text of playbackSpeedText, for example "x 1". speedClickListener splits it on "x
     * " and looks up the old rate view by the remainder, so the initial layout text must contain
     * "x " followed by a rate view's tag.
     */
    private String currentRate;
    MyViewPager viewPager;
    public PagerSlidingTabStrip tabStrip;

    FragmentManager fragmentManager;
    PortraitVideoFragment unitFragment;
    CourseFragment courseFragment;
    AttachmentFragment videoAttachFragment;
    AttachmentFragment audioAttachFragment;
    TabInfoFragment infoFragment;
    TabInfoFragment depsFragment;
    List<Fragment> pageFragments;
    VideoPagerAdapter pagerAdapter;
    public VideoListAdapter2 unitAdapter;
    private LandscapeVideoAdapter recyclerAdapter;

    private Drawable firstTabDrawable;
    private Drawable secondTabDrawable;

    /**
     * Set by onVideoSizeChanged from the decoded frame size; while either is still 0, the sizing
     * code substitutes bitmapWidth and bitmapHeight.
     */
    int videoWidth;
    int videoHeight;
    /**
     * Result of the last fit in applyOrientation or applyZoomSize. Pinch zoom multiplies these
     * values, pan clamping keeps the surface over them, and the HALF layout uses scaledHeight as
     * the offset of the content panels below the video.
     */
    int scaledWidth;
    int scaledHeight;
    /**
     * Placeholder size for the cover image: screen width by defaultHeight, set in reloadVideo and
     * enterVideoScreen.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Portrait player height, computed in onViewCreated as screenWidth / aspectRatio; a 1080 px
     * width with 16:9 gives 607.
     */
    private int defaultHeight;
    /**
     * Replaced in setVideoData by the ratio parsed from the "resolution" entry; landscape sizing
     * in applyVideoSize and the width fallback in applyZoomSize both divide or multiply by it.
     */
    private float aspectRatio = 16f / 9f;

    private int screenWidth;
    private int screenHeight;
    private Resources resources;
    private Context activityContext;

    /**
     * True between STATE_READY and a pause, stop or end; FixReportThread and SubtitleTask read it
     * through isPlayingNow from their own threads.
     */
    private boolean isPlaying = false;
    private boolean isVideoFinished = false;
    /**
     * While false, getCurrentPosition returns savedPosition and getBufferedPosition returns 0
     * instead of asking the player. reloadVideo and replayVideo clear it, and onVideoReady sets it
     * again.
     */
    boolean isStarted = true;
    private boolean hasAttachVisible = false;
    private boolean hasVideoAttach;
    private boolean hasAudioAttach;
    private boolean videoAttachIsImage;
    private boolean audioAttachIsImage;
    /**
     * Once true, onPlayerError stops retrying with the mp4 path and shows the error dialog
     * instead. It is set up front on devices below Lollipop, and after the first player error.
     */
    private boolean useMp4Fallback = false;
    private boolean isLoading = false;
    private boolean quickPlayEnabled = false;
    /**
     * False after the user declines the pay dialog or checkValidTime finds the viewing window
     * closed. stateClickListener then reopens the pay dialog, and controlClickListener opens the
     * class list instead of the course content.
     */
    private boolean canWatch = true;
    /**
     * Chosen in setVideoData by the presence of a "play_id" key. It gates every server report,
     * OtherUnitsThread, checkValidTime, and whether setupAttachments shows the unit and course
     * tabs or the info tabs.
     */
    private boolean needIdentify = true;
    private boolean loadFailed;
    private boolean isErrorShown = false;
    /**
     * Both are volatile because FixReportThread polls them. reportEnabled ends its loop;
     * needFixReport only skips a beat, and is cleared on completion and set again after a seek.
     */
    private volatile boolean reportEnabled = false;
    private volatile boolean needFixReport = false;
    boolean touchInterceptFlag;
    boolean reloadRequested = false;

    public long startPosition;
    /**
     * Resume point in milliseconds. While it is non-zero, isPlayingNow reports false and
     * getCurrentPosition returns it; onVideoReady seeks to it and then clears it.
     */
    int savedPosition = 0;
    int lastDuration = 0;
    private int currentIndex;
    /**
     * Start offset in seconds taken from "play_sec", already reduced by one in setVideoData.
     * initPlayer seeks to playSeconds * 1000 before prepare.
     */
    private int playSeconds;

    public Map<String, Object> videoData;
    private String startTime;
    private String endTime;
    private String streamUrl;
    private String cookie;
    private ScreenMode screenMode;

    private SimpleExoPlayer player;

    public ArrayList<Map<String, String>> subtitles;

    private PointsThread pointsThread;
    private OtherUnitsThread otherUnitsThread;
    private SubtitleTask subtitleTask;
    private FixReportThread fixReportThread;
    /**
     * Filled by other classes through addThread and addAsyncTask; enterVideoScreen interrupts and
     * cancels everything listed before replacing the lists.
     */
    private List<Thread> threads = new ArrayList<>();
    private List<ApiRequestTask> asyncTasks = new ArrayList<>();
    /**
     * Keyed by fkeyid. Message 4 preloads every unit with FALSE, so isWatched can unbox a value
     * for any listed unit.
     */
    private Map<String, Boolean> watchedMap = new HashMap<>();

    /**
     * Each executor has a single thread, so the requests of one purpose (stream address, reports,
     * points, other units, subtitles) run one at a time in submission order.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadScheduledExecutor();
    private ExecutorService reportExecutor = Executors.newSingleThreadScheduledExecutor();
    private ExecutorService pointsExecutor = Executors.newSingleThreadScheduledExecutor();
    private ExecutorService otherUnitsExecutor = Executors.newSingleThreadScheduledExecutor();
    private ExecutorService subtitleExecutor = Executors.newSingleThreadScheduledExecutor();

    private Bitmap coverBitmap;
    private Bitmap nowPlayBitmap;
    /**
     * Parallel to sortIndexes: bitmaps[i] is the cover for the list position stored at
     * sortIndexes[i]. selectSortItem relies on that pairing, so both lists have to be added to and
     * removed from in step.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    private List<Integer> sortIndexes = new ArrayList<>();
    private List<Map<String, Object>> unitItems = new ArrayList<>();
    private List<Map<String, Object>> courseItems = new ArrayList<>();

    private Map<String, Object> pointsResult;
    private String pointsText = "";
    private MessageDialog payDialog;

    /**
     * Pinch-zoom factor; the touch interceptor moves it between 1, 2 and 4.
     */
    public int zoomLevel = 1;
    /**
     * -1 means "not captured yet". computeFocus stores the surface's screen position on the first
     * pinch, and resetZoom clears it again.
     */
    private float touchOffsetX = -1;
    private float touchOffsetY = -1;
    /**
     * Surface position captured at the first zoom step. It is the anchor the pan clamps keep the
     * enlarged surface around, and where level 1 puts the surface back; resetZoom and
     * applyZoomSize reset it to -1.
     */
    float originalX = -1;
    float originalY = -1;
    int[] surfaceLocation = new int[2];
    private Rect visibleRect = new Rect();

    private static final int IO_ERROR_MESSAGE = 9;
    private static final int PLAY_STREAM_MESSAGE = 1;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates the fragment. Worker threads post their results here before any view is touched.
     * Codes used: 1 and 9 come from CookieCheckThread, 4 from OtherUnitsThread and
     * stateClickListener, 5 from the fullscreen button, 6 and 7 from PointsThread, and 8 from
     * VideoInfoThread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case PLAY_STREAM_MESSAGE:
                    // Clears the failure mark left by an earlier IO_ERROR_MESSAGE before the new
                    // player is built.
                    loadFailed = false;
                    loadingBar.setVisibility(View.VISIBLE);
                    initPlayer();
                    break;
                // Runs once the other-units lists are filled. It rebuilds the tabs, now that
                // unitItems and courseItems may have entries, marks every unit as unwatched, and
                // highlights the item the server flagged "now_play". It then rebinds the portrait
                // and landscape lists and finally starts fetching the stream address.
                case 4: {
                    setupAttachments();
                    portraitInfo.setVisibility(View.VISIBLE);
                    System.out.println("開始設定資料");
                    // A duplicate fkeyid simply overwrites the same key, so the map can end up
                    // with fewer entries than unitItems.
                    int size = unitItems.size();
                    for (int i = 0; i < size; i++) {
                        watchedMap.put((String) unitItems.get(i).get("fkeyid"), Boolean.FALSE);
                    }
                    for (int i = 0; i < size; i++) {
                        System.out.println("查詢第 " + i + " 個item");
                        // Only the first item carrying "now_play" is selected; the break stops the
                        // scan there.
                        if (unitItems.get(i).containsKey("now_play")) {
                            System.out.println("第 " + i + " 個 item 當前正在播放, 不設監聽器");
                            selectSortItem(i);
                            break;
                        }
                    }
                    if (unitFragment != null) {
                        System.out.println("設定unit adapter");
                        // An empty list leaves the previous unitAdapter in place rather than
                        // binding a new empty one.
                        if (unitItems.size() != 0) {
                            unitAdapter = unitFragment.setupOtherVideos(unitItems, VideoPlayerFragment.this);
                        }
                    }
                    if (courseFragment != null) {
                        System.out.println("設定course adapter");
                        if (courseItems.size() != 0) {
                            courseFragment.showCourses(courseItems);
                        }
                    }
                    // A new landscape adapter is built each time, with item size HEIGHT, a third
                    // of the portrait screen width as set in initViews.
                    recyclerAdapter = new LandscapeVideoAdapter(unitItems, activityContext, otherVideoList, VideoPlayerFragment.this);
                    recyclerAdapter.setItemSize(HEIGHT);
                    otherVideoList.setAdapter(recyclerAdapter);
                    System.out.println("資料設定完成");
                    // Loading waits until the lists are bound, so highlighting and thumbnails
                    // refer to the same unitItems the player is about to play.
                    loadVideoSource();
                    break;
                }
                // Posted 2 s after the fullscreen button forced an orientation; it hands rotation
                // back to the sensor so later device turns rotate the screen again.
                case 5:
                    ((InfoActivity) activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                // pointsResult carries a non-empty "error" here; PointsThread sends this only in
                // that case.
                case 6:
                    ToastUtil.showInfoToast((String) pointsResult.get("error"), activityContext);
                    ((InfoActivity) activityContext).setVideoLoadingVisible(false);
                    break;
                // Points were accepted, so the video's details are fetched again in the
                // background, which ends in message 8.
                case 7:
                    new VideoInfoThread().start();
                    break;
                // After a successful points purchase, it unlocks orientation, hides the activity
                // spinner, refreshes the page, and closes the content panel when the player is in
                // HALF or CORNER mode.
                case 8:
                    ((InfoActivity) activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    ((InfoActivity) activityContext).setVideoLoadingVisible(false);
                    System.out.println("點擊同個影片");
                    ((InfoActivity) activityContext).refreshVideoPage();
                    if (getScreenMode() == ScreenMode.HALF || getScreenMode() == ScreenMode.CORNER) {
                        ((InfoActivity) activityContext).setContentFragmentVisible(false);
                        ((InfoActivity) activityContext).closeContentFragment();
                    }
                    canWatch = true;
                    // The simulated click runs stateClickListener while the overlay is still in
                    // its old state. That listener acts only when caughClickLayout is visible, so
                    // the hide on the next line has to come after it.
                    stateIcon.performClick();
                    caughClickLayout.setVisibility(View.GONE);
                    break;
                case IO_ERROR_MESSAGE: {
                    System.out.println("我是呼叫這裡嗎 隊的");
                    // The dialog is created once and reused for later I/O failures; only its
                    // content and OK listener are set again.
                    if (ioErrorDialog == null) {
                        ioErrorDialog = new MessageDialog(activityContext, "error");
                        ioErrorDialog.setTitle(resources.getString(R.string.play_video_error));
                    }
                    String content = resources.getString(R.string.error_content) + " : "
                            + resources.getString(R.string.error_content_io);
                    ioErrorDialog.showContent(content);
                    ioErrorDialog.setOkButton(resources.getString(R.string.ok), dialogOkListener);
                    ioErrorDialog.show();
                    // Marks the failure and shows the tap overlay, so tapping the state icon can
                    // trigger a new load.
                    loadFailed = true;
                    loadingBar.setVisibility(View.GONE);
                    caughClickLayout.setVisibility(View.VISIBLE);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * reset=true keeps the thumbnail bitmaps, for switching or restarting a video; false also
     * recycles them, as onDestroy does. In both cases report loops stop, the player and subtitles
     * are torn down, and pending handler messages 1 to 5 are dropped.
     */
    private void releasePlayer(boolean reset) {
        // Both flags drop before the interrupt, so FixReportThread, once woken from its sleep,
        // finds reportEnabled false and leaves its loop instead of sending another beat.
        needFixReport = false;
        reportEnabled = false;
        if (unitAdapter != null && !reset) {
            System.out.println("sort 被釋放了");
            InfoActivity.recycleBitmaps(bitmaps);
            nowPlayBitmap = null;
            bitmaps.clear();
            sortIndexes.clear();
        }
        if (fixReportThread != null) {
            try { fixReportThread.interrupt(); } catch (Exception e) { e.printStackTrace(); }
            fixReportThread = null;
        }
        if (player != null) {
            player.stop();
            // Listeners are removed before release so the stop does not reach
            // onPlaybackStateChanged or onPlayerError for a player that is going away.
            player.removeListener(exoPlayerEventListener);
            player.removeVideoListener(exoPlayerEventListener2);
            player.release();
            player = null;
        }
        if (subtitleTask != null) {
            System.out.println("解除字幕文件");
            if (!subtitleTask.isCancelled()) subtitleTask.cancel(true);
            subtitleTask.clearSubtitles();
            subtitleTask = null;
        }
        // Drops a stream address that arrived for the old video, so it cannot start a player after
        // this release.
        handler.removeMessages(PLAY_STREAM_MESSAGE);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(5);
    }

    private void showPayDialog() {
        payDialog = new MessageDialog(activityContext, "warning");
        payDialog.setTitle(resources.getString(R.string.video_illegal));
        String str1 = resources.getString(R.string.pay_point_to_watch);
        String str2 = resources.getString(R.string.need_point2);
        String str3 = resources.getString(R.string.yes);
        String str4 = resources.getString(R.string.no);
        // Colours only the points figure red. Example: str1 "A", pointsText "10", str2 "B" give "A
        // 10 B" of length 6; the span runs from 6-1-1-2 = 2 to 6-1-1 = 4, covering exactly "10".
        SpannableString spanStr = new SpannableString(str1 + " " + pointsText + " " + str2);
        spanStr.setSpan(new ForegroundColorSpan(Color.RED),
                spanStr.length() - str2.length() - 1 - pointsText.length(),
                spanStr.length() - str2.length() - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        payDialog.showContent(spanStr);
        payDialog.showClassInfo((String) videoData.get("sName"), (String) videoData.get("Course"),
                (String) videoData.get("Unit"), (String) videoData.get("teacher"),
                (String) videoData.get("time_log"), endTime);
        payDialog.setCancelable(false);
        payDialog.setOkButton(str3, payOkListener);
        payDialog.setCancelButton(str4, payCancelListener);
        payDialog.show();
        ((InfoActivity) activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Accepting shows the activity spinner and starts PointsThread, whose result arrives as
     * handler message 6 (error) or 7 (go on).
     */
    MessageDialog.OnClickCallback payOkListener = new MessageDialog.OnClickCallback() {
        @Override
        public void onClick(View view) {
            ((InfoActivity) activityContext).setVideoLoadingVisible(true);
            pointsThread = new PointsThread();
            pointsThread.start();
            payDialog.dismiss();
        }
    };

    MessageDialog.OnClickCallback payCancelListener = new MessageDialog.OnClickCallback() {
        @Override
        public void onClick(View view) {
            // Declining marks the video as not watchable, so the next tap on the state icon opens
            // this dialog again.
            canWatch = false;
            payDialog.dismiss();
        }
    };

    /**
     * CORNER and HALF run setHasOptionsMenu(false) and fall through to FULL, turning the store icon action off.
     * PORTRAIT enables it with controlClickListener.
     */
    private void updateLayoutForScreenMode() {
        switch (screenMode) {
            case CORNER:
            case HALF:
                setHasOptionsMenu(false);
                // falls through
            case FULL:
                ((InfoActivity) activityContext).setStoreIconAction(false, null);
                break;
            case PORTRAIT:
                ((InfoActivity) activityContext).setStoreIconAction(true, controlClickListener);
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the server path for the stream address from the "media" entry and fetches it on a
     * new CookieCheckThread; "hls" asks for the m3u8 path, or the mp4 path below Lollipop. For any
     * other media value it logs and returns without starting a fetch, leaving the loading bar it
     * just showed visible.
     */
    private void loadVideoSource() {
        loadingBar.setVisibility(View.VISIBLE);
        Thread thread;
        switch ((String) videoData.get("media")) {
            case "mp4":
                System.out.println("是mp4文件");
                thread = new CookieCheckThread("playcourse.php?enc=");
                break;
            case "hls":
                System.out.println("這是個m3u8文件 : 加載HLS串流");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    thread = new CookieCheckThread("m/%s.mp4?enc=");
                    // Set at once so that a playback error on these devices goes straight to the
                    // error dialog, with no second mp4 attempt.
                    useMp4Fallback = true;
                } else {
                    thread = new CookieCheckThread("m/%s.m3u8?enc=");
                }
                break;
            default:
                System.out.println("是 " + (String) videoData.get("media") + " 文件");
                return;
        }
        thread.start();
    }

    /**
     * Resumes only if the stored record belongs to this video: the record's fkeyid must equal
     * videoData's, otherwise 0 comes back and playback starts from playSeconds. The returned value
     * is in milliseconds, as written by savePlaybackRecord.
     */
    private int getSavedPosition() {
        int pos = 0;
        if (SharedState.getRecordData().containsKey("fkeyid")) {
            System.out.println("記錄有fkeyid : " + SharedState.getRecordData().get("fkeyid"));
            if (((String) videoData.get("fkeyid")).equals((String) SharedState.getRecordData().get("fkeyid"))) {
                System.out.println("自動拉到記錄所在位置 : " + savedPosition / MILLISECONDS_PER_SECOND + " 秒");
                pos = SharedState.getRecordPosition();
            } else {
                System.out.println("但並非當前影片的");
            }
        }
        return pos;
    }

    /**
     * Looks up the views and sizes the landscape list. It needs playerView from onViewCreated,
     * since the video surface comes from it, and it runs before showVideoScreen, which uses these
     * views.
     */
    private void initViews() {
        LinearLayout main_loading_pro_layout = (LinearLayout) getView().findViewById(R.id.videoLoadingLayout);
        otherVideoList = (RecyclerView) getView().findViewById(R.id.landspaceOtherVideo);
        ViewGroup.LayoutParams recyclerViewLayout = otherVideoList.getLayoutParams();
        // Takes screen width in portrait and screen height otherwise, so HEIGHT is a third of that
        // value; 1080 gives items 360 px tall.
        int width = activityContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? ((InfoActivity) activityContext).getScreenWidth() : ((InfoActivity) activityContext).getScreenHeight();
        HEIGHT = width / 3;
        recyclerViewLayout.height = HEIGHT;
        linearLayoutManager = new LinearLayoutManager(activityContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        otherVideoList.setLayoutManager(linearLayoutManager);
        tabStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.portraitTabs);
        StyleManager.applyDefaultStyle(tabStrip, false);
        int textColorDefault = StyleManager.getDefaultTextColor(tabStrip);
        int color = StyleManager.getTextColor(tabStrip);
        tabStrip.setTextColor(textColorDefault);
        tabStrip.setSelectedTextColor(textColorDefault);
        tabStrip.setIndicatorColor(color);
        tabStrip.setTextSize(resources.getDimensionPixelSize(R.dimen.small_text_2));
        viewPager = (MyViewPager) getView().findViewById(R.id.portraitViewPager);
        scaleText = (TextView) getView().findViewById(R.id.scaleText);
        portraitInfo = (LinearLayout) getView().findViewById(R.id.portraitInfo);
        childActivityLayout = (LinearLayout) getActivity().findViewById(R.id.chlidActivity);
        caughClickLayout = (LinearLayout) getView().findViewById(R.id.caughClick);
        stateIcon = (ImageView) getView().findViewById(R.id.showState);
        videoSurface = (SurfaceView) playerView.getVideoSurfaceView();
        surfaceHolder = videoSurface.getHolder();
        videoSurfaceContainer = (FrameLayout) getView().findViewById(R.id.videoSurfaceContainer);
        videoWaitImage = (ImageView) getView().findViewById(R.id.videoWaitImg);
        titleText = (TextView) getView().findViewById(R.id.videoName);
        waitLayout = (FrameLayout) getView().findViewById(R.id.waitLayout);
        loadingBar = (ProgressBar) getView().findViewById(R.id.loadingBar);
        videoContainer = (LinearLayout) getView().findViewById(R.id.video_container);
        controlAnchorView = (FrameLayout) getView().findViewById(R.id.controlAnchorView);
        exitVideoImage = (ImageView) getView().findViewById(R.id.exitVideoImg);
        StyleManager.applyDefaultStyle(exitVideoImage, false);
        StyleManager.setPlayImage(stateIcon);
        exitVideoImage.setOnClickListener(exitUnitScreen);
    }

    /**
     * Restarts the same videoData. It restores the saved resume point and the cover at the default
     * size, rebuilds the tabs, and fetches a new stream address. isStarted is cleared so position
     * queries return savedPosition until the player is ready again.
     */
    private void reloadVideo() {
        savedPosition = getSavedPosition();
        canWatch = true;
        // Adds " (<unit label> <Unit>)" to the title only when Unit is non-empty; Course "Math"
        // with Unit "3" shows "Math (<unit label> 3)".
        String subLevel = !((String) videoData.get("Unit")).equals("") ? " (" + getResources().getString(R.string.unit) + " " + (String) videoData.get("Unit") + ")" : "";
        titleText.setText((String) videoData.get("Course") + subLevel);
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            videoWaitImage.setImageBitmap(coverBitmap);
        }
        bitmapWidth = screenWidth;
        bitmapHeight = defaultHeight;
        ViewGroup.LayoutParams recyclerLayout4h;
        recyclerLayout4h = videoWaitImage.getLayoutParams();
        recyclerLayout4h.height = bitmapHeight;
        recyclerLayout4h.width = bitmapWidth;
        waitLayout.setVisibility(View.VISIBLE);
        setupAttachments();
        loadVideoSource();
        caughClickLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        isStarted = false;
    }

    private void startOtherUnitsThread() {
        otherUnitsThread = new OtherUnitsThread();
        otherUnitsThread.start();
    }

    /**
     * Builds a fresh player for streamUrl with the session cookie. Any earlier instance loses its
     * listeners and is released first, and the position is set before prepare so playback starts
     * at playSeconds. Every exception is only printed.
     */
    private void initPlayer() {
        try {
            if (player != null) {
                player.removeListener(exoPlayerEventListener);
                player.removeVideoListener(exoPlayerEventListener2);
                player.release();
            }
            // With no address yet, this starts another fetch; when it completes, its
            // PLAY_STREAM_MESSAGE calls initPlayer again.
            if (streamUrl == null || streamUrl.isEmpty()) {
                loadVideoSource();
            }

            DefaultTrackSelector trackSelector = new DefaultTrackSelector(activityContext);
            // setMaxVideoSizeSd caps the selected video track at standard definition.
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd());
            // Connect and read timeouts of 8000 ms each; the final true allows redirects between
            // http and https.
            HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSourceFactory(ExoPlayerLibraryInfo.DEFAULT_USER_AGENT, 8000, 8000, true);
            // The cookie captured by CookieCheckThread goes out with every stream request, tying
            // the stream to the session that fetched its address.
            httpDataSourceFactory.getDefaultRequestProperties().set("Cookie", cookie);
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activityContext, httpDataSourceFactory);
            player = new SimpleExoPlayer.Builder(activityContext)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                    .setTrackSelector(trackSelector)
                    .build();
            player.setHandleAudioBecomingNoisy(true);
            // FixReportThread and SubtitleTask read the position from their own threads.
            player.setThrowsWhenUsingWrongThread(false);
            playerView.setPlayer(player);
            // Rewind and fast-forward buttons jump 5000 ms.
            playerView.setControlDispatcher(new DefaultControlDispatcher(5000L, 5000L));
            fullscreenButton.setOnClickListener(fullscreenClickListener);
            playbackSpeedText.setOnClickListener(rateClickListener);
            rate05Text.setOnClickListener(speedClickListener);
            rate1Text.setOnClickListener(speedClickListener);
            rate125Text.setOnClickListener(speedClickListener);
            rate15Text.setOnClickListener(speedClickListener);
            rate175Text.setOnClickListener(speedClickListener);
            rate2Text.setOnClickListener(speedClickListener);
            // Set before prepare so playback begins as soon as the player reaches STATE_READY.
            player.setPlayWhenReady(true);
            player.addVideoListener(exoPlayerEventListener2);
            player.addListener(exoPlayerEventListener);
            surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
            surfaceHolder.setFormat(PixelFormat.OPAQUE);
            surfaceHolder.setKeepScreenOn(true);
            player.setMediaItem(MediaItem.fromUri(streamUrl));
            // play_sec "31" becomes playSeconds 30 in setVideoData, so the seek goes to 30000 ms.
            if (playSeconds > 0) {
                player.seekTo(playSeconds * 1000L);
            }
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyScreenModeToActivity() {
        switch (screenMode) {
            case CORNER:
            case HALF:
            case PORTRAIT:
                ((InfoActivity) activityContext).setFullscreen(false);
                break;
            case FULL:
                ((InfoActivity) activityContext).setFullscreen(true);
                break;
            default:
                break;
        }
    }

    /**
     * Compares the current time with endTime when the video needs identification. All three values
     * go through "MM-dd HH:mm" and get no year, so only month, day, hour and minute count; now is
     * formatted and reparsed to the same precision. startTime and endTime must be non-null,
     * because only ParseException is caught, and startDate is only logged.
     */
    public void checkValidTime() {
        if (needIdentify) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            try {
                long startDate = sdf.parse(startTime).getTime();
                long endDate = sdf.parse(endTime).getTime();
                long nowDate = sdf.parse(sdf.format(new Date())).getTime();
                System.out.println("開始時間 : " + startDate + ", 結束時間 : " + endDate + ", 現在時間 : " + nowDate);
                // Example: endTime "03-15 18:00" and now "03-15 18:01" make nowDate larger, so
                // watching is blocked and the pay dialog opens.
                if (nowDate > endDate) {
                    canWatch = false;
                    showPayDialog();
                } else {
                    canWatch = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Lays out the player for a new orientation. Portrait while in HALF keeps the half layout and
     * only clears translations. Otherwise the mode becomes PORTRAIT or FULL and the video is
     * fitted into the screen area. Then attachment pages and subtitles are resized and zoom is
     * reset.
     */
    void applyOrientation(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (screenMode == ScreenMode.HALF) {
                childActivityLayout.setTranslationX(0);
                childActivityLayout.setTranslationY(0);
                portraitInfo.setVisibility(View.GONE);
                return;
            }

            screenMode = ScreenMode.PORTRAIT;
            portraitInfo.setVisibility(View.VISIBLE);
            exitVideoImage.setVisibility(View.GONE);
        } else {
            screenMode = ScreenMode.FULL;
            exitVideoImage.setVisibility(View.GONE);

            childActivityLayout.setTranslationX(0);
            childActivityLayout.setTranslationY(0);
        }
        applyScreenModeToActivity();
        updateLayoutForScreenMode();
        screenWidth = ((InfoActivity) activityContext).getScreenWidth();
        // In portrait the available height excludes the three bar heights reported by the
        // activity, so the fit only uses the space under them.
        int fullHeight = screenHeight = ((InfoActivity) activityContext).getScreenHeight();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenHeight = fullHeight - ((InfoActivity) activityContext).getTlHeight() - ((InfoActivity) activityContext).getStHeight() - ((InfoActivity) activityContext).getbiHeight();
        }
        FrameLayout.LayoutParams childActivityParams;
        childActivityParams = (FrameLayout.LayoutParams) childActivityLayout.getLayoutParams();
        childActivityParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        childActivityParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams recyclerLayout;
        recyclerLayout = videoContainer.getLayoutParams();
        recyclerLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        recyclerLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams controlAnchorParams = (FrameLayout.LayoutParams) controlAnchorView.getLayoutParams();
        controlAnchorParams.height = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? ViewGroup.LayoutParams.WRAP_CONTENT : screenHeight;
        controlAnchorParams.gravity = Gravity.CENTER;
        // Before the first frame reports its size, the cover size stands in for the video size.
        if (videoWidth == 0) {
            videoWidth = bitmapWidth;
        }
        if (videoHeight == 0) {
            videoHeight = bitmapHeight;
        }
        System.out.println("螢幕長寬 = " + screenWidth + "x" + screenHeight);
        System.out.println("影片長寬 = " + videoWidth + "x" + videoHeight);
        System.out.println("外層layout長寬 = " + videoContainer.getWidth() + "x" + videoContainer.getHeight());
        if (videoWidth <= screenWidth) {
            System.out.println("影片寬度小於螢幕, 若是橫向則放大到全滿");
        }
        // both directions are always scaled to fill the screen size
        double needScaleFactorWidth = ((double) screenWidth) / ((double) videoWidth);
        double needScaleFactorHeight = ((double) screenHeight) / ((double) videoHeight);
        double needScaleFactor = needScaleFactorWidth < needScaleFactorHeight ? needScaleFactorWidth : needScaleFactorHeight;
        System.out.println("寬度需要縮放 : " + needScaleFactorWidth + " 倍, 高度需要縮放 : " + needScaleFactorHeight + " 倍, 因此決定縮放 : " + needScaleFactor + " 倍");
        int toWidth = (int) (videoWidth * needScaleFactor);
        int toHeight = (int) (videoHeight * needScaleFactor);
        System.out.println("將影片長寬設為 : " + toWidth + " x " + toHeight);
        FrameLayout.LayoutParams surfaceContainerLayout;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            System.out.println("螢幕方向在這裡");
            surfaceContainerLayout = (FrameLayout.LayoutParams) videoSurfaceContainer.getLayoutParams();
            surfaceContainerLayout.height = toHeight;
            surfaceContainerLayout.width = toWidth;
        } else {
            System.out.println("螢幕方向在這裡2");
            surfaceContainerLayout = (FrameLayout.LayoutParams) videoSurfaceContainer.getLayoutParams();
            surfaceContainerLayout.height = toHeight;
            surfaceContainerLayout.width = screenWidth;
        }
        surfaceContainerLayout.gravity = Gravity.CENTER;
        scaledWidth = toWidth;
        scaledHeight = toHeight;
        System.out.println("現在video的高度 = " + scaledHeight);
        this.surfaceHolder.setFixedSize(toWidth, toHeight);
        FrameLayout.LayoutParams playerViewLayout;
        playerViewLayout = (FrameLayout.LayoutParams) playerView.getLayoutParams();
        playerViewLayout.width = toWidth;
        playerViewLayout.height = toHeight;
        // Both attachment fragments must already exist; enterVideoScreen creates them before any
        // resize can run.
        videoAttachFragment.updateScreenSize();
        audioAttachFragment.updateScreenSize();
        System.out.println("videoSurfaceContainer 長寬 : " + this.videoSurfaceContainer.getWidth() + " x " + videoSurfaceContainer.getHeight());
        System.out.println("videoSurface 長寬 : " + playerView.getWidth() + " x " + playerView.getHeight());
        // A running task re-places its shown lines at the new size and rescans on its next pass;
        // otherwise a task is started only when subtitles exist.
        if (subtitleTask != null) {
            System.out.println("重設字幕位置");
            subtitleTask.relayout(toWidth, toHeight);
            subtitleTask.resync = true;
        } else if (subtitles != null && subtitles.size() > 0) {
            subtitleTask = new SubtitleTask(videoSurfaceContainer);
            subtitleTask.executeOnExecutor(subtitleExecutor);
            System.out.println("重設字幕位置 : 但markSet == null");
        }
        resetZoom();
    }

    public void setScreenMode(ScreenMode mode) {
        screenMode = mode;
    }

    /**
     * Builds "label : value" lines for each non-empty field, in the order group, course, unit,
     * teacher. Only the teacher line lacks a trailing newline, so when teacher is empty the text
     * ends with "\n". Example: group "A" and course "B" give "<class> : A\n<course> : B\n".
     */
    public String buildInfoText(String group, String course, String unit, String teacher) {
        String returnText = "";
        if (group != null && !group.equals("")) {
            returnText += resources.getString(R.string.class_name) + " : " + group + "\n";
        }
        if (course != null && !course.equals("")) {
            returnText += resources.getString(R.string.course) + " : " + course + "\n";
        }
        if (unit != null && !unit.equals("")) {
            returnText += resources.getString(R.string.unit) + " : " + unit + "\n";
        }
        if (teacher != null && !teacher.equals("")) {
            returnText += resources.getString(R.string.teacher) + " : " + teacher;
        }
        return returnText;
    }

    public void setSubtitles(ArrayList<Map<String, String>> subtitleMap) {
        subtitles = subtitleMap;
    }

    /**
     * Returns the slot in bitmaps holding the cover for a list position, or -1 when none has been
     * added.
     */
    public synchronized int indexOfSort(Integer position) {
        return sortIndexes.indexOf(position);
    }

    public void showVideoScreen() {
        enterVideoScreen(false);
    }

    public synchronized Bitmap getBitmapAt(int position) {
        return bitmaps.get(position);
    }

    /**
     * Resets the fragment for the current videoData. It tears down the old player, creates the tab
     * fragments once, sizes the cover and controls, and replaces every unit, course, thread and
     * bitmap list with a new empty one bound to fresh adapters. When identification is needed,
     * OtherUnitsThread is started, and its message 4 fills the lists and loads the stream.
     */
    public void enterVideoScreen(boolean isLandscape) {
        ((InfoActivity) activityContext).updateTabSelection(2);
        exitVideoImage.setVisibility(View.GONE);
        // Keeps thumbnails for a moment: the old bitmaps are recycled a few steps later, after the
        // old threads are interrupted.
        releasePlayer(true);
        canWatch = true;
        screenMode = ScreenMode.PORTRAIT;
        updateLayoutForScreenMode();
        fragmentManager = getFragmentManager();
        ((InfoActivity) activityContext).addTouchListener(touchInterceptor);
        if (unitFragment == null) {
            unitFragment = new PortraitVideoFragment();
        }
        if (courseFragment == null) {
            courseFragment = new CourseFragment();
        }
        if (videoAttachFragment == null) {
            Bundle videoAttachArgs = new Bundle();
            videoAttachArgs.putString("type", "F");
            videoAttachFragment = new AttachmentFragment();
            videoAttachFragment.setArguments(videoAttachArgs);
        }
        if (audioAttachFragment == null) {
            Bundle audioAttachArgs = new Bundle();
            audioAttachArgs.putString("type", "A");
            audioAttachFragment = new AttachmentFragment();
            audioAttachFragment.setArguments(audioAttachArgs);
        }
        if (infoFragment == null) {
            infoFragment = new TabInfoFragment();
        }
        if (depsFragment == null) {
            depsFragment = new TabInfoFragment();
        }
        pageFragments = new ArrayList<>();
        setupAttachments();
        scaleController = new ScaleController();
        caughClickLayout.setVisibility(View.GONE);
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            videoWaitImage.setImageBitmap(coverBitmap);
        }
        bitmapWidth = screenWidth;
        bitmapHeight = defaultHeight;
        ViewGroup.LayoutParams videoWaitImageParams;
        videoWaitImageParams = videoWaitImage.getLayoutParams();
        videoWaitImageParams.height = bitmapHeight;
        videoWaitImageParams.width = bitmapWidth;
        // applyControlsLayout must run first, because it sets the landscape or portrait chrome
        // that the size pass below depends on.
        applyControlsLayout(getResources().getConfiguration());
        screenWidth = ((InfoActivity) activityContext).getScreenWidth();
        screenHeight = ((InfoActivity) activityContext).getScreenHeight();
        applyVideoSize(getResources().getConfiguration());
        ((InfoActivity) activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        String base1 = !((String) videoData.get("Unit")).equals("") ? " (" + resources.getString(R.string.unit) + " " + (String) videoData.get("Unit") + ")" : "";
        titleText.setText((String) videoData.get("Course") + base1);
        FrameLayout.LayoutParams layoutParamsWithHeight = (FrameLayout.LayoutParams) controlAnchorView.getLayoutParams();
        layoutParamsWithHeight.height = defaultHeight;
        waitLayout.setVisibility(View.VISIBLE);
        childActivityLayout.setVisibility(View.VISIBLE);
        stateIcon.setOnClickListener(stateClickListener);
        watchedMap.clear();
        // The old threads and tasks are stopped and the bitmaps recycled while the old lists are
        // still referenced; after that the fields point at new lists, so late results cannot land
        // in the new ones.
        InfoActivity.interruptThreads(threads);
        InfoActivity.cancelAsyncTasks(asyncTasks);
        InfoActivity.recycleBitmaps(bitmaps);
        unitItems = new ArrayList<>();
        courseItems = new ArrayList<>();
        threads = new ArrayList<>();
        bitmaps = new ArrayList<>();
        sortIndexes = new ArrayList<>();
        watchedMap = new HashMap<>();
        if (unitFragment != null) {
            System.out.println("設定unit adapter");
            unitAdapter = unitFragment.setupOtherVideos(unitItems, this);
        }
        if (courseFragment != null) {
            System.out.println("設定course adapter");
            courseFragment.showCourses(courseItems);
        }
        recyclerAdapter = new LandscapeVideoAdapter(unitItems, activityContext, otherVideoList, this);
        recyclerAdapter.setItemSize(HEIGHT);
        otherVideoList.setAdapter(recyclerAdapter);
        System.out.println("從這裡進來 5");
        // Entering from landscape stops the current player and subtitles and sends an "E" report,
        // without changing the saved resume record.
        if (isLandscape) {
            savePlaybackRecord(false);
        }
        // Without identification, no unit list is fetched and nothing here loads the stream;
        // stateClickListener posts message 4 for that instead.
        if (needIdentify) {
            startOtherUnitsThread();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen saves the resume point and stops playback through
        // savePlaybackRecord(true).
        stopPlayback();
    }

    /**
     * Unboxes the stored Boolean, so the key must be present; message 4 preloads every listed
     * fkeyid with FALSE.
     */
    public synchronized boolean isWatched(String key) {
        return watchedMap.get(key);
    }

    public synchronized int getSortCount() {
        return sortIndexes.size();
    }

    public boolean isLoadingFlag() {
        return isLoading;
    }

    /**
     * Reports an "E" at the player's current second, and once that request finishes, hands seekTo to the
     * adapter. Without a player, the adapter's failure callback runs instead.
     */
    public void reportSeek(int seekTo, RecyclerView.Adapter seekingAdapter) {
        // Pausing first keeps the reported second where playback actually stopped. ReportThread
        // then waits for the request and 2 s more before calling the adapter.
        if (player != null) {
            player.pause();
            new ReportThread("E", (int) (player.getCurrentPosition() / MILLISECONDS_PER_SECOND), true, seekTo, seekingAdapter).start();
        } else {
            if (seekingAdapter instanceof CourseContentAdapter) {
                ((CourseContentAdapter) seekingAdapter).showRetry();
            } else if (seekingAdapter instanceof LandscapeVideoAdapter) {
                ((LandscapeVideoAdapter) seekingAdapter).notifyLoadFailed();
            } else if (seekingAdapter instanceof VideoListAdapter2) {
                ((VideoListAdapter2) seekingAdapter).notifyChangeFailed();
            }
        }
    }

    public boolean isVideoFinishedFlag() {
        return isVideoFinished;
    }

    /**
     * While started with nothing saved it is the player's current position in ms; otherwise it is
     * savedPosition, the resume point in ms.
     */
    public int getCurrentPosition() {
        int lastPosition;
        synchronized (this) {
            if (isStarted && savedPosition == 0) {
                // Reading the field once into a local keeps the null check and the call on the
                // same instance, even if releasePlayer clears the field meanwhile.
                SimpleExoPlayer current = player;
                if (current != null) {
                    return (int) current.getCurrentPosition();
                }
                return 0;
            }
            lastPosition = savedPosition;
        }
        return (lastPosition != 0) ? lastPosition : 0;
    }

    /**
     * Returns 0 until playback has started, so a pending reload does not show the old buffer.
     */
    public int getBufferedPosition() {
        int position = 0;
        if (isStarted && player != null) {
            position = (int) player.getBufferedPosition();
        }
        return position;
    }

    public Map<String, Object> getVideoData() {
        if (videoData == null) return null;
        return videoData;
    }

    public Bitmap getCoverBitmap() {
        return nowPlayBitmap;
    }

    /**
     * Prefers the unit list entry at currentIndex when that index is inside the list; otherwise
     * falls back to videoData's "Course", and to "" when that is absent.
     */
    public String getCourseName() {
        String courseName = "";
        if (unitItems.size() != 0 && unitItems.size() > currentIndex) {
            courseName = (String) unitItems.get(currentIndex).get("Course");
        } else if (videoData.containsKey("Course") && videoData.get("Course") != null) {
            courseName = (String) videoData.get("Course");
        }
        return courseName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the feature map stored under "webFunctionMap"; it must exist and hold string
        // entries "TAWK" and "quickplay", or the casts and equals calls throw. TAWK other than "0"
        // lets the message button show in portrait, and quickplay "1" shows the speed selector.
        Paper.init(activityContext);
        Map<String, Object> functions = Paper.book("default").read("webFunctionMap", null);
        if (!((String) functions.get("TAWK")).equals("0")) {
            hasAttachVisible = true;
        }
        if (((String) functions.get("quickplay")).equals("1")) {
            quickPlayEnabled = true;
        }
        // The message button lives in the activity layout, not in this fragment's view.
        fabButton = (ImageView) getActivity().findViewById(R.id.message_fab);
        return inflater.inflate(R.layout.fragment_video_player, container, false);
    }

    /**
     * Makes position the playing item. It shows the matching cover if one was loaded, and tells
     * both adapters the old and new positions before currentIndex is overwritten, so they can
     * clear the old highlight.
     */
    public synchronized void selectSortItem(int position) {
        int index = indexOfSort(position);
        if (index != -1) {
            System.out.println("sort 有圖源 第 " + index + " 個位置");
            setNowPlayBitmap(getBitmapAt(index));
        } else {
            System.out.println("sort 沒有圖源 第 " + position + " 個位置");
        }
        for (int i = 0; i < sortIndexes.size(); i++) {
            System.out.println("現在sort裡, 有圖源 第 " + String.valueOf(sortIndexes.get(i)) + " 個位置");
        }
        if (unitAdapter != null) {
            unitAdapter.updatePlaying(position, currentIndex);
        }
        if (recyclerAdapter != null) {
            recyclerAdapter.switchHighlight(position, currentIndex);
        }
        currentIndex = position;
    }

    public synchronized void addBitmap2(Bitmap bitmap) {
        System.out.println("bmp add ");
        bitmaps.add(bitmap);
    }

    public synchronized void addSortIndex(Integer position) {
        System.out.println("sort adapter add " + position);
        sortIndexes.add(position);
    }

    public void setViewPagerScroll(boolean scroll) {
        viewPager.setScroll(scroll);
    }

    /**
     * Tears everything down in order: the player and bitmaps, the unit adapter's pending messages
     * 1 to 7, and the pager. It then sends a final "E" report, restores the content panel heights,
     * forces portrait and clears the fullscreen window flags the landscape mode may have set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer(false);
        ((InfoActivity) activityContext).setVideoLoadingVisible(false);
        if (unitAdapter != null) {
            unitAdapter.handler.removeMessages(1);
            unitAdapter.handler.removeMessages(2);
            unitAdapter.handler.removeMessages(3);
            unitAdapter.handler.removeMessages(4);
            unitAdapter.handler.removeMessages(5);
            unitAdapter.handler.removeMessages(6);
            unitAdapter.handler.removeMessages(7);
            unitAdapter = null;
        }
        if (recyclerAdapter != null) {
            recyclerAdapter = null;
        }
        if (pagerAdapter != null) {
            pagerAdapter.clearFragments();
            pagerAdapter.notifyDataSetChanged();
            viewPager.removeAllViews();
            tabStrip.setViewPager(null);
        }
        // savedPosition is normally current here, because onPause runs savePlaybackRecord before
        // onDestroy; the value is divided down to whole seconds.
        new ReportThread("E", savedPosition / MILLISECONDS_PER_SECOND).start();
        // scaleController is created in enterVideoScreen, which onViewCreated reaches, so it
        // exists by the time the fragment is destroyed.
        scaleController.restoreLayoutForHalf();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((InfoActivity) getActivity()).removeTouchListener(touchInterceptor);
        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
        getActivity().findViewById(R.id.bottomImage1).setVisibility(View.VISIBLE);
        // Clears only the FLAG_FULLSCREEN bit in the existing flags, keeping every other window
        // flag.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setAttributes(attrs);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        ((InfoActivity) activityContext).setLandscapeMode(false);
    }

    public synchronized void addAsyncTask(ApiRequestTask asyncTask) {
        asyncTasks.add(asyncTask);
    }

    public synchronized void addThread(Thread thread) {
        threads.add(thread);
    }

    public void setPointsText(String pointsText) {
        this.pointsText = pointsText;
    }

    public void setCoverBitmap(Bitmap coverBitmap) {
        this.coverBitmap = null;
        this.coverBitmap = coverBitmap;
    }

    /**
     * Sends an "E" report for the current video at the current second, then rebuilds the player in
     * portrait for the same videoData through reloadVideo.
     */
    public void restartVideo() {
        System.out.println("我是呼叫這裡嗎");
        exitVideoImage.setVisibility(View.GONE);
        new ReportThread("E", getCurrentPosition() / MILLISECONDS_PER_SECOND).start();
        releasePlayer(true);
        otherVideoList.setVisibility(View.GONE);
        screenMode = ScreenMode.PORTRAIT;
        updateLayoutForScreenMode();
        reloadVideo();
    }

    public void showFullScreenUi() {
        scaleController.exitCornerScreen();
    }

    public void showHalfScreenUi() {
        scaleController.enterHalfScreen();
    }

    public void showCornerScreenUi(boolean fromUser) {
        scaleController.enterCornerScreen(fromUser);
    }

    /**
     * Keeps a reference to the caller's map and derives the time window, start offset,
     * identification mode and aspect ratio from it. "resolution" must be present as
     * "<width>x<height>" with integers, or parsing throws.
     */
    public void setVideoData(Map<String, Object> data) {
        videoData = new HashMap<>();
        videoData = data;
        Log.d("QR", "data:" + data);
        endTime = (String) data.get("end_time");
        startTime = (String) data.get("start_time");
        String playTimeString = (String) data.get("play_sec");
        // "31" gives 31; null, empty or the text "null" gives 0.
        if (playTimeString != null && !playTimeString.equals("null") && !playTimeString.isEmpty()) {
            playSeconds = Integer.parseInt(playTimeString);
        } else {
            playSeconds = 0;
        }
        // Starts one second earlier: 31 becomes 30, while 0 and 1 stay as they are.
        if (playSeconds > 1) {
            playSeconds = playSeconds - 1;
        }
        // True whenever the key exists, even with a null value; only a map without "play_id" turns
        // identification off.
        if (data.get("play_id") != null || (data.get("play_id") == null && data.containsKey("play_id"))) {
            needIdentify = true;
        } else {
            needIdentify = false;
        }
        if (!data.containsKey("expiry")) {
            String expire_time = (String) data.get("expiry");
        }
        String resolution = (String) data.get("resolution");
        String rWidth = resolution.split("x")[0];
        String rHeight = resolution.split("x")[1];
        int nowScreenWidth = Integer.parseInt(rWidth);
        int nowScreenHeight = Integer.parseInt(rHeight);
        // "1280x720" gives 1280 / 720 = 1.777…, the ratio used for the portrait height and the
        // landscape fit.
        aspectRatio = Float.parseFloat(rWidth) / Float.parseFloat(rHeight);
        System.out.println("影片有效時間 : " + endTime);
        System.out.println("影片開始時間 : " + startTime);
    }

    public void setNeedIdentify(boolean needIdentify) {
        Log.d("Video", "set needIdentify :" + needIdentify);
        this.needIdentify = needIdentify;
    }

    /**
     * Stores the bitmap even when it is null or recycled; the checks above only log.
     * isNowPlayBitmapInvalid later reports and clears such a value.
     */
    public synchronized void setNowPlayBitmap(Bitmap coverBitmap) {
        System.out.println("設定nowplay圖片");
        if (coverBitmap == null) {
            System.out.println("設定的bmp null");
        } else if (coverBitmap.isRecycled()) {
            System.out.println("設定的bmp recycled");
        } else {
            System.out.println("設定的bmp 正常");
        }
        nowPlayBitmap = null;
        nowPlayBitmap = coverBitmap;
    }

    private ScaleController scaleController;

    /**
     * Moves the player between full portrait, HALF (video on top, content panels pushed down by
     * the video height) and CORNER (a small window at the bottom right). The size and position it
     * records when entering CORNER are what exitCornerScreen and the HALF restore go back to;
     * scaleX and scaleY are only logged on the way back.
     */
    public class ScaleController {
        private int oriWidth, oriHeight;
        /**
         * Pixel gap kept between the corner window and the right and bottom edges of the main
         * area.
         */
        private int margin = 50;
        private float scaleX, scaleY;
        private float oriTranslateX, oriTranslateY;
        private float targetTranslateX, targetTranslateY;

        ScaleController() {
        }

        /**
         * Undoes the HALF offsets: both content panels go back to full height with no shift, the
         * activity's loading and failure layouts lose their offset, and the player container fills
         * its parent.
         */
        private void restoreLayoutForHalf() {
            LinearLayout rc = (LinearLayout) getActivity().findViewById(R.id.contentFragment);
            ((FrameLayout.LayoutParams) rc.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
            rc.setTranslationY(0);
            LinearLayout rcl = (LinearLayout) ((InfoActivity) activityContext).findViewById(R.id.newsContentFragment);
            FrameLayout.LayoutParams eslp2;
            eslp2 = (FrameLayout.LayoutParams) rcl.getLayoutParams();
            rcl.setTranslationY(0);
            eslp2.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ((InfoActivity) activityContext).setNonrealLoadingLayout(0, false);
            ((InfoActivity) activityContext).setNonrealFailLayout(0, false);
            FrameLayout.LayoutParams scslp1 = (FrameLayout.LayoutParams) childActivityLayout.getLayoutParams();
            scslp1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            scslp1.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        /**
         * Shows the content panel under the video: the container wraps its content on a black
         * background, then restoreLayoutForHalfCrop sizes the video and pushes the panels below
         * it.
         */
        public void enterHalfScreen() {
            setScreenMode(ScreenMode.HALF);
            applyScreenModeToActivity();
            ((InfoActivity) activityContext).setContentLayoutVisible(true);
            ((InfoActivity) activityContext).addTouchListener(touchInterceptor);
            resetZoom();
            FrameLayout.LayoutParams scslp1 = (FrameLayout.LayoutParams) childActivityLayout.getLayoutParams();
            scslp1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            scslp1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            videoContainer.setBackgroundColor(Color.BLACK);
            ViewGroup.LayoutParams recyclerLayout2;
            recyclerLayout2 = videoContainer.getLayoutParams();
            recyclerLayout2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            recyclerLayout2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            restoreLayoutForHalfCrop();
        }

        /**
         * Sizes the video with the area recorded when CORNER was last entered, then shifts both
         * content panels down by the resulting scaledHeight and shrinks them to the rest of the
         * main height. Example: main height 1800 and scaledHeight 607 give a 607 px shift and 1193
         * px panels. Subtitles restart if there are any.
         */
        void restoreLayoutForHalfCrop() {
            ((InfoActivity) activityContext).addTouchListener(touchInterceptor);
            exitVideoImage.setVisibility(View.GONE);
            resetZoom();
            ((InfoActivity) activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            System.out.println("進入這裡 , 開始放大");
            float currentScaleX = (1 / scaleX);
            float currentScaleY = (1 / scaleY);
            System.out.println("放大 x : " + currentScaleX + " 倍, y : " + currentScaleY + " 倍, 原本縮小 x : " + scaleX + " 倍, y : " + scaleY + " 倍");
            System.out.println("放大結束");
            portraitInfo.setVisibility(View.GONE);
            videoContainer.setBackgroundColor(Color.WHITE);
            FrameLayout.LayoutParams clp2 = (FrameLayout.LayoutParams) controlAnchorView.getLayoutParams();
            clp2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            clp2.gravity = Gravity.CENTER;
            childActivityLayout.setTranslationX(oriTranslateX);
            childActivityLayout.setTranslationY(oriTranslateY);
            applyZoomSize(oriWidth, oriHeight);
            System.out.println("重設video的高度 = " + scaledHeight);
            LinearLayout rc = (LinearLayout) ((InfoActivity) activityContext).findViewById(R.id.contentFragment);
            FrameLayout.LayoutParams eslp1 = (FrameLayout.LayoutParams) rc.getLayoutParams();
            // Must come after applyZoomSize, because that call sets scaledHeight, which is the
            // shift used here.
            rc.setTranslationY(scaledHeight);
            LinearLayout rcl = (LinearLayout) ((InfoActivity) activityContext).findViewById(R.id.newsContentFragment);
            FrameLayout.LayoutParams eslp2 = (FrameLayout.LayoutParams) rcl.getLayoutParams();
            rcl.setTranslationY(scaledHeight);
            ((InfoActivity) activityContext).setNonrealLoadingLayout(scaledHeight, true);
            ((InfoActivity) activityContext).setNonrealFailLayout(scaledHeight, true);
            eslp1.height = ((InfoActivity) activityContext).getMainHeight() - scaledHeight;
            eslp2.height = ((InfoActivity) activityContext).getMainHeight() - scaledHeight;
            playerView.setUseController(true);
            if (subtitleTask == null && subtitles != null && subtitles.size() > 0) {
                subtitleTask = new SubtitleTask(videoSurfaceContainer);
                subtitleTask.executeOnExecutor(subtitleExecutor);
            }
        }

        /**
         * Shrinks the player into a window at the bottom right, or to zero size when not fromUser,
         * in which case the exit view is clicked right away to leave the course screen. Controls,
         * the zoom interceptor and subtitles are turned off while cornered. Example: main width
         * 1080 gives toWidth 432; a 1280x720 video then gives scaleX 0.3375 and toHeight 243.
         */
        public void enterCornerScreen(boolean fromUser) {
            if (screenMode == ScreenMode.CORNER) return;
            screenMode = ScreenMode.CORNER;
            playerView.setUseController(false);
            exitVideoImage.setVisibility(View.VISIBLE);
            ((InfoActivity) activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            applyScreenModeToActivity();
            updateLayoutForScreenMode();
            ((InfoActivity) activityContext).setContentLayoutVisible(true);
            ((InfoActivity) activityContext).removeTouchListener(touchInterceptor);
            resetZoom();
            LinearLayout rc = (LinearLayout) getActivity().findViewById(R.id.contentFragment);
            FrameLayout.LayoutParams eslp1 = (FrameLayout.LayoutParams) rc.getLayoutParams();
            rc.setTranslationY(0);
            eslp1.height = ViewGroup.LayoutParams.MATCH_PARENT;
            LinearLayout rcl = (LinearLayout) ((InfoActivity) activityContext).findViewById(R.id.newsContentFragment);
            FrameLayout.LayoutParams eslp2;
            eslp2 = (FrameLayout.LayoutParams) rcl.getLayoutParams();
            rcl.setTranslationY(0);
            eslp2.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ((InfoActivity) activityContext).setNonrealLoadingLayout(0, false);
            ((InfoActivity) activityContext).setNonrealFailLayout(0, false);
            // Recorded before the shrink; exitCornerScreen and restoreLayoutForHalfCrop restore
            // the player from these values.
            oriWidth = ((InfoActivity) activityContext).getMainWidth();
            oriHeight = ((InfoActivity) activityContext).getMainHeight();
            oriTranslateX = childActivityLayout.getX();
            oriTranslateY = childActivityLayout.getY();
            if (videoHeight == 0) {
                videoWidth = bitmapWidth;
                videoHeight = bitmapHeight;
            }
            int toWidth = (int) (((InfoActivity) activityContext).getMainWidth() / 2.5f);
            System.out.println("開始進行移動 toWidth : " + toWidth + " bmpWidth = " + bitmapWidth);
            if (!fromUser) {
                toWidth = 0;
            }
            System.out.println("開始進行移動 toWidth : " + toWidth);
            float targetWidth = toWidth;
            scaleX = targetWidth / videoWidth;
            int toHeight = 0;
            if (fromUser) {
                toHeight = (int) (videoHeight * scaleX);
            }
            System.out.println("長寬 oriWidth = " + oriWidth + " scaleX = " + scaleX);
            System.out.println("影片畫面畫面長寬 : " + videoWidth + "x" + videoHeight);
            System.out.println("將設定畫面長寬 : " + toWidth + "x" + toHeight);
            float targetHeight = toHeight;
            scaleY = targetHeight / oriHeight;
            // Example: main area 1080x1800 with a 432x243 window gives offsets oriX + 598 and oriY
            // + 1507, putting the window 50 px in from the right and bottom edges.
            targetTranslateX = oriTranslateX + oriWidth - targetWidth - margin;
            targetTranslateY = oriTranslateY + oriHeight - targetHeight - margin;
            portraitInfo.setVisibility(View.GONE);
            FrameLayout.LayoutParams scslp1 = (FrameLayout.LayoutParams) childActivityLayout.getLayoutParams();
            scslp1.width = toWidth;
            scslp1.height = toHeight;
            childActivityLayout.setLayoutParams(scslp1);
            // Translation is relative to where the layout places the view, so only the difference
            // from the recorded position is applied.
            childActivityLayout.setTranslationX(targetTranslateX - oriTranslateX);
            childActivityLayout.setTranslationY(targetTranslateY - oriTranslateY);
            applyZoomSize(toWidth, toHeight);
            if (subtitleTask != null) {
                System.out.println("解除字幕文件");
                if (!subtitleTask.isCancelled()) {
                    subtitleTask.cancel(true);
                    subtitleTask.clearSubtitles();
                }
                subtitleTask = null;
            }
            if (!fromUser) {
                exitVideoImage.performClick();
            }
        }

        /**
         * Returns from HALF or CORNER to full portrait. It drops the content fragment and panel
         * offsets, clears translations, sizes the video back to the recorded area, and re-enables
         * controls, zoom and subtitles.
         */
        public void exitCornerScreen() {
            ((InfoActivity) activityContext).updateTabSelection(2);
            setScreenMode(ScreenMode.PORTRAIT);
            exitVideoImage.setVisibility(View.GONE);
            ((InfoActivity) activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            updateLayoutForScreenMode();
            applyScreenModeToActivity();
            ((InfoActivity) activityContext).removeContentFragment();
            ((InfoActivity) activityContext).setContentLayoutVisible(false);
            ((InfoActivity) activityContext).addTouchListener(touchInterceptor);
            resetZoom();
            LinearLayout rc = (LinearLayout) getActivity().findViewById(R.id.contentFragment);
            ((FrameLayout.LayoutParams) rc.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
            LinearLayout rcl = (LinearLayout) ((InfoActivity) activityContext).findViewById(R.id.newsContentFragment);
            ((FrameLayout.LayoutParams) rcl.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
            ((InfoActivity) activityContext).setNonrealLoadingLayout(0, false);
            ((InfoActivity) activityContext).setNonrealFailLayout(0, false);
            System.out.println("進入這裡 , 開始放大");
            float currentScaleX = (1 / scaleX);
            float currentScaleY = (1 / scaleY);
            System.out.println("放大 x : " + currentScaleX + " 倍, y : " + currentScaleY + " 倍, 原本縮小 x : " + scaleX + " 倍, y : " + scaleY + " 倍");
            System.out.println("放大結束");
            portraitInfo.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams scslp1 = (FrameLayout.LayoutParams) childActivityLayout.getLayoutParams();
            scslp1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            scslp1.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoContainer.setBackgroundColor(Color.WHITE);
            ViewGroup.LayoutParams recyclerLayout2;
            recyclerLayout2 = videoContainer.getLayoutParams();
            recyclerLayout2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            recyclerLayout2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            FrameLayout.LayoutParams clp2;
            clp2 = (FrameLayout.LayoutParams) controlAnchorView.getLayoutParams();
            clp2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            clp2.gravity = Gravity.CENTER;
            childActivityLayout.setTranslationX(0);
            childActivityLayout.setTranslationY(0);
            applyZoomSize(oriWidth, oriHeight);
            playerView.setUseController(true);
            if (subtitleTask == null && subtitles != null && subtitles.size() > 0) {
                subtitleTask = new SubtitleTask(videoSurfaceContainer);
                subtitleTask.executeOnExecutor(subtitleExecutor);
            }
        }

        /**
         * Fits the video into toWidth x toHeight without enlarging it, then copies the result to
         * the surface, player view, surface container and control anchor so all four match.
         * Example: a 1280x720 video into 432x243 gives factor 0.3375 and 432x243; a 640x360 video
         * into 1080x1800 stays 640x360.
         */
        void applyZoomSize(int toWidth, int toHeight) {
            originalX = -1;
            originalY = -1;
            System.out.println("螢幕長寬 = " + toWidth + "x" + toHeight);
            System.out.println("影片長寬 = " + videoWidth + "x" + videoHeight);
            if (videoHeight == 0) {
                videoWidth = bitmapWidth;
                videoHeight = bitmapHeight;
            }
            System.out.println("設置之後影片長寬 = " + videoWidth + "x" + videoHeight);
            System.out.println("外層layout長寬 = " + videoContainer.getWidth() + "x" + videoContainer.getHeight());
            double needScaleFactorWidth = videoWidth > toWidth ? ((double) toWidth) / ((double) videoWidth) : 1;
            if (needScaleFactorWidth == 1) {
                System.out.println("影片寬度小於螢幕, 若是橫向則放大到全滿");
                needScaleFactorWidth = 1;
            }
            double needScaleFactorHeight = videoHeight > toHeight ? ((double) toHeight) / ((double) videoHeight) : 1;
            double needScaleFactor = needScaleFactorWidth < needScaleFactorHeight ? needScaleFactorWidth : needScaleFactorHeight;
            System.out.println("長寬 寬度需要縮放 : " + needScaleFactorWidth + " 倍, 高度需要縮放 : " + needScaleFactorHeight + " 倍, 因此決定縮放 : " + needScaleFactor + " 倍");
            int surfaceWidth = (int) (videoWidth * needScaleFactor);
            int surfaceHeight = (int) (videoHeight * needScaleFactor);
            System.out.println("將影片長寬設為 : " + surfaceWidth + " x " + surfaceHeight);
            FrameLayout.LayoutParams surfaceContainerLayout;
            surfaceContainerLayout = (FrameLayout.LayoutParams) videoSurfaceContainer.getLayoutParams();
            surfaceContainerLayout.height = surfaceHeight;
            surfaceContainerLayout.width = surfaceWidth;
            surfaceContainerLayout.gravity = Gravity.CENTER;
            scaledWidth = surfaceWidth;
            scaledHeight = surfaceHeight;
            surfaceHolder.setFixedSize(surfaceWidth, surfaceHeight);
            // Outside CORNER, a surface narrower than the screen is widened to full width, with
            // height screenWidth / aspectRatio; 1080 at 16:9 gives 607.
            if (screenMode != ScreenMode.CORNER) {
                if (surfaceWidth < screenWidth) {
                    applyOrientation(getResources().getConfiguration());
                    scaledWidth = screenWidth;
                    scaledHeight = (int) (screenWidth / aspectRatio);
                }
            }
            FrameLayout.LayoutParams playerViewLayout;
            playerViewLayout = (FrameLayout.LayoutParams) videoSurface.getLayoutParams();
            playerViewLayout.width = scaledWidth;
            playerViewLayout.height = scaledHeight;
            playerViewLayout = (FrameLayout.LayoutParams) playerView.getLayoutParams();
            playerViewLayout.width = scaledWidth;
            playerViewLayout.height = scaledHeight;
            surfaceContainerLayout = (FrameLayout.LayoutParams) videoSurfaceContainer.getLayoutParams();
            surfaceContainerLayout.width = scaledWidth;
            surfaceContainerLayout.height = scaledHeight;
            FrameLayout.LayoutParams controlParams = (FrameLayout.LayoutParams) controlAnchorView.getLayoutParams();
            controlParams.width = scaledWidth;
            controlParams.height = scaledHeight;
        }
    }

    /**
     * Toggles the speed list, raising it above the player controls when it opens.
     */
    private final View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (rateList.getVisibility() == View.GONE) {
                rateList.setVisibility(View.VISIBLE);
                rateList.bringToFront();
            } else {
                rateList.setVisibility(View.GONE);
            }

        }
    };
    /**
     * Moves the highlight from the previous rate view to the tapped one and applies the tapped
     * view's tag as the speed. Example: currentRate "x 1" finds the view tagged "1" and resets it
     * to white; a tap on tag "1.5" sets speed 1.5 and the label "x 1.5". Tags must parse as
     * floats, and player must exist.
     */
    private final View.OnClickListener speedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            currentRate = currentRate.split("x ")[1];
            TextView current = (TextView) rootView.findViewWithTag(currentRate);
            current.setTextColor(Color.WHITE);

            String rateTag = view.getTag().toString();
            TextView rateText = (TextView) view;
            rateText.setTextColor(Color.parseColor("#2196F3"));

            float value = Float.parseFloat(rateTag);
            PlaybackParameters param = new PlaybackParameters(value);

            player.setPlaybackParameters(param);
            rateList.setVisibility(View.GONE);
            currentRate = "x " + rateTag;
            playbackSpeedText.setText(currentRate);
        }
    };

    /**
     * HALF goes back to full portrait. PORTRAIT and FULL swap the requested orientation based on
     * the current one, and message 5 hands rotation back to the sensor 2 s later. CORNER only
     * notifies the activity.
     */
    private final View.OnClickListener fullscreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((InfoActivity) activityContext).onFullscreenButtonClicked();
            switch (screenMode) {
                case HALF:
                    System.out.println("現在是半畫面");
                    showFullScreenUi();
                    break;
                case PORTRAIT:
                    System.out.println("現在是直式畫面");
                    // falls through
                case FULL: {
                    System.out.println("現在是全畫面");
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        ((InfoActivity) activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        fullscreenButton.setImageResource(R.drawable.exo_controls_fullscreen_enter);
                        ((InfoActivity) activityContext).setBackListener(null);
                    } else {
                        ((InfoActivity) activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        fullscreenButton.setImageResource(R.drawable.exo_controls_fullscreen_exit);
                        ((InfoActivity) activityContext).setBackListener(backListener);
                    }
                    handler.sendEmptyMessageDelayed(5, 2000L);
                    break;
                }
                default:
                    break;
            }
        }
    };

    InfoActivity.BackListener backListener = new InfoActivity.BackListener() {
        @Override
        public void onBack() {
            // Acts only in landscape; the simulated click requests portrait and removes this
            // listener again.
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                fullscreenButton.performClick();
            }
        }
    };

    /**
     * Same lookup as getCourseName, but for the "Unit" entry.
     */
    public String getUnitName() {
        String courseName = "";
        if (unitItems.size() != 0 && unitItems.size() > currentIndex) {
            courseName = (String) unitItems.get(currentIndex).get("Unit");
        } else if (videoData.containsKey("Unit") && videoData.get("Unit") != null) {
            courseName = (String) videoData.get("Unit");
        }
        return courseName;
    }

    public int getVideoHeight() {
        // Falls back to the cover height until a layout pass has fitted the video.
        return scaledHeight == 0 ? bitmapHeight : scaledHeight;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public VideoListAdapter2 getUnitAdapter() {
        return unitAdapter;
    }

    public ScreenMode getScreenMode() {
        return screenMode;
    }

    public boolean isCornerMode() {
        return screenMode == ScreenMode.CORNER;
    }

    /**
     * Clears a null or recycled cover so callers reload it; returns false only for a live bitmap.
     */
    public boolean isNowPlayBitmapInvalid() {
        if (nowPlayBitmap != null && !nowPlayBitmap.isRecycled()) {
            return false;
        }
        nowPlayBitmap = null;
        return true;
    }

    /**
     * Reports false while a resume seek is pending in savedPosition, so FixReportThread reports
     * "P" and SubtitleTask waits until the seek has happened.
     */
    public boolean isPlayingNow() {
        if (savedPosition == 0) {
            return isPlaying;
        }
        return false;
    }

    public synchronized void refreshItem(int position) {
        if (unitAdapter != null) {
            unitAdapter.notifyImageReady(position);
        }
        if (recyclerAdapter != null) {
            recyclerAdapter.refreshItem(position);
        }
    }

    /**
     * Runs on Player.STATE_ENDED. It shows the replay overlay, shows the other-videos strip in
     * landscape only, stops fix reports and reports "F".
     */
    public void onVideoCompleted() {
        // The progress position, not a fixed value, goes into the "F" report, via
        // getCurrentPosition.
        isVideoFinished = true;
        isPlaying = false;
        loadingBar.setVisibility(View.GONE);
        stateIcon.setImageResource(R.drawable.show_state_replay);
        setLoading(true);
        System.out.println("影片播放完畢");
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            otherVideoList.setVisibility(View.VISIBLE);
        } else {
            otherVideoList.setVisibility(View.GONE);
        }
        caughClickLayout.setVisibility(View.VISIBLE);
        needFixReport = false;
        if (subtitleTask != null) {
            subtitleTask.cancel(true);
            subtitleTask.clearSubtitles();
            subtitleTask = null;
        }
        new ReportThread("F", getCurrentPosition() / MILLISECONDS_PER_SECOND).start();
    }

    /**
     * Runs on Player.STATE_READY. It captures startPosition, reports "S" with playSeconds, enables
     * reports and starts FixReportThread.
     */
    public void onVideoReady() {
        // STATE_READY is entered again after each rebuffer or seek, and each entry runs the whole
        // method, including another "S" report with playSeconds and a new FixReportThread.
        isPlaying = true;
        loadingBar.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        System.out.println("影片準備好了 ");
        startPosition = player.getCurrentPosition();
        new ReportThread(PLAYBACK_SUCCESS, playSeconds).start();
        setLoading(false);
        isStarted = true;
        reportEnabled = true;
        needFixReport = true;
        if (isCornerMode()) {
            playerView.setUseController(false);
        } else {
            playerView.setUseController(true);
        }
        Log.d("Video", "影片準備好了checkReport:" + needFixReport + "needIdentify:" + needIdentify);
        fixReportThread = new FixReportThread();
        fixReportThread.start();
        // Applies a pending resume point once and clears it, so the next STATE_READY does not seek
        // again.
        if (savedPosition != 0) {
            System.out.println("影片有記錄  將從 : " + savedPosition / MILLISECONDS_PER_SECOND + " 秒開始播放");
            player.seekTo(savedPosition);
            savedPosition = 0;
        }
        if (subtitleTask == null && !isCornerMode()) {
            if (subtitles != null && subtitles.size() > 0) {
                subtitleTask = new SubtitleTask(videoSurfaceContainer);
                subtitleTask.executeOnExecutor(subtitleExecutor);
            }
        }
        // Stored for savePlaybackRecord, which drops the resume record within the last 60000 ms of
        // this duration.
        lastDuration = (int) player.getDuration();
        reloadRequested = false;
        setLoading(false);
        System.out.println("影片播放確認");
        System.out.println("呼叫影片開始");
        otherVideoList.setVisibility(View.GONE);
        if (savedPosition != 0) {
            if (reloadRequested) {
                return;
            }
            reloadRequested = true;
            isStarted = false;
            System.out.println("有記錄, 顯示loading");
            loadingBar.setVisibility(View.VISIBLE);
            loadVideoSource();
            return;
        }
        System.out.println("影片開始於 " + getCurrentPosition() / MILLISECONDS_PER_SECOND + " 秒");
        player.setPlayWhenReady(true);
    }

    /**
     * The set to null is followed by a remove that shifts later entries down, so the matching
     * removeSortIndex call must use the same position to keep the two lists aligned.
     */
    public synchronized void removeBitmapAt(int position) {
        bitmaps.set(position, null);
        bitmaps.remove(position);
    }

    public synchronized void removeSortIndex(int position) {
        System.out.println("sort adapter remove " + position);
        sortIndexes.remove(position);
    }

    /**
     * Returns to level 1 and clears every captured anchor, so the next pinch measures the surface
     * again.
     */
    void resetZoom() {
        touchOffsetX = -1;
        touchOffsetY = -1;
        scaleText.setVisibility(View.GONE);
        zoomLevel = 1;
        originalX = -1;
        originalY = -1;
        videoSurface.setTranslationX(0);
        videoSurface.setTranslationY(0);
    }

    /**
     * A new frame size hides the cover and stores the size, then re-lays out the player for the
     * current mode: HALF rebuilds the half layout, CORNER is left alone, and other modes run the
     * orientation fit.
     */
    private final VideoListener exoPlayerEventListener2 = new VideoListener() {



        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            System.out.println("影片大小發生改變 w" + width + " h" + height);
            waitLayout.setVisibility(View.GONE);
            videoWidth = width;
            videoHeight = height;
            // Callbacks can arrive after the fragment is detached; resources and layouts are not
            // touched then.
            if (!isAdded()) return;
            switch (screenMode) {
                case CORNER:
                    break;
                case HALF:
                    showHalfScreenUi();
                    break;
                default:
                    applyOrientation(getResources().getConfiguration());
                    break;
            }
        }

    };

    private final Player.EventListener exoPlayerEventListener = new Player.EventListener() {


        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (!useMp4Fallback) {
                releasePlayer(true);
                new CookieCheckThread("m/%s.mp4?enc=").start();
                useMp4Fallback = true;
                return;
            }
            isPlaying = false;
            System.out.println("影片發生錯誤");
            loadingBar.setVisibility(View.GONE);
            if (isErrorShown) return;
            isErrorShown = false;
            stopPlayback();
            loadFailed = true;
            String setName = error.getMessage();
            String errorText = error.getCause().getMessage();
            if (errorDialog == null) {
                errorDialog = new MessageDialog(activityContext, "error");
                errorDialog.setTitle(resources.getString(R.string.play_video_error));
            }
            String setInfo = "";
            // The type line appears only when the exception message is non-empty; the cause's
            // message is always shown.
            if (!setName.equals("")) {
                setInfo += resources.getString(R.string.error_type) + " : " + setName + "\n";
            }
            String contentInfo = resources.getString(R.string.error_content) + " : " + errorText;
            setInfo += contentInfo;
            errorDialog.showContent(setInfo);
            errorDialog.setOkButton(resources.getString(R.string.ok), errorDialogOkListener);
            errorDialog.show();
            error.printStackTrace();
        }


        // Buffering shows the loading bar, ready runs onVideoReady, and ended runs onVideoCompleted.
        @Override
        public void onPlaybackStateChanged(int state) {
            switch (state) {
                case Player.STATE_IDLE:
                    isPlaying = false;
                    // the report thread is created here but never started
                    new ReportThread("E", getCurrentPosition() / MILLISECONDS_PER_SECOND);
                    System.out.println("Player is IDLE");
                    break;
                case Player.STATE_BUFFERING:
                    isVideoFinished = false;
                    isPlaying = false;
                    loadingBar.setVisibility(View.VISIBLE);
                    break;
                case Player.STATE_READY:
                    onVideoReady();
                    break;
                case Player.STATE_ENDED:
                    onVideoCompleted();
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Only a user request sends a report: "S" when playWhenReady is true, "P" otherwise.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                if (playWhenReady) {
                    System.out.println("Play by user");
                    new ReportThread(PLAYBACK_SUCCESS, getCurrentPosition() / MILLISECONDS_PER_SECOND).start();
                    isPlaying = true;
                } else {
                    System.out.println("Pause by user");
                    new ReportThread("P", getCurrentPosition() / MILLISECONDS_PER_SECOND).start();
                    isPlaying = false;
                }
            }
        }












        @Override
        public void onPositionDiscontinuity(int reason) {
            if (reason == 1) {
                System.out.println("影片跳轉確認");
                if (subtitleTask != null) subtitleTask.resync = true;
                needFixReport = true;
                if (caughClickLayout.getVisibility() == View.VISIBLE) {
                    caughClickLayout.setVisibility(View.GONE);
                }
            }
        }




    };

    /**
     * Runs as the store icon action in PORTRAIT. A watchable video opens the course content for
     * its group and URL-encoded course name, for example "A B" becomes "A+B"; otherwise the class
     * list is shown, reusing an existing instance where possible.
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (canWatch) {
                String groupKey = (String) videoData.get("sID");
                String courseName = (String) videoData.get("Course");
                try {
                    courseName = URLEncoder.encode(courseName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Reuses a fragment already registered under the tag, so repeated taps do not
                // stack new instances.
                CourseContentFragment courseContentFragment = (CourseContentFragment) fragmentManager.findFragmentByTag("courseContent");
                if (courseContentFragment == null) {
                    courseContentFragment = new CourseContentFragment();
                }
                courseContentFragment.setGroup(groupKey, courseName);
                ((InfoActivity) activityContext).replaceFragmentInternal(R.id.contentFragment, courseContentFragment, "courseContent", false);
            } else {
                Fragment courseFragment = fragmentManager.findFragmentById(R.id.contentFragment);
                if (
                        courseFragment instanceof ClassesFragment) {
                    ((ClassesFragment) courseFragment).load();
                } else {
                    courseFragment = fragmentManager.findFragmentByTag("classes");
                    if (courseFragment == null) {
                        courseFragment = new ClassesFragment();
                    }
                    ((InfoActivity) activityContext).replaceFragmentInternal(R.id.contentFragment, courseFragment, "classes", false);
                }
                ((InfoActivity) activityContext).updateTabSelection(2);
            }
        }
    };

    /**
     * Acts only while the tap overlay is visible. A finished video replays from the start;
     * otherwise the screen is reset and message 4 binds the lists and loads the stream. A blocked
     * video reopens the pay dialog.
     */
    View.OnClickListener stateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (canWatch) {
                if (caughClickLayout.getVisibility() == View.VISIBLE) {
                    caughClickLayout.setVisibility(View.GONE);
                    if (isVideoFinished) {
                        replayVideo();
                    } else {
                        showVideoScreen();
                        handler.sendEmptyMessage(4);
                    }
                }
            } else {
                showPayDialog();
            }
        }
    };

    /**
     * Pinch and drag handling for the video area. At level 1 only spreading two fingers zooms to
     * 2. At level 2 spreading goes to 4 and pinching back to 1; at 4 pinching goes to 2 and
     * spreading does nothing. While zoomed, one-finger drags pan within the original area. Every
     * event returns true.
     */
    private InfoActivity.TouchInterceptor touchInterceptor = new InfoActivity.TouchInterceptor() {
        int startDistance;
        int endDistance;
        float focusX;
        float focusY;
        float focusRatioX;
        float focusRatioY;
        float lastRawX;
        float lastRawY;
        // Counts moves since the last down; after the fourth, touchInterceptFlag is cleared, which
        // touchListener had set when the control view was touched.
        int moveCount = 0;

        @Override
        public String getFragmentTag() {
            // Lets the activity match this interceptor to the fragment by tag.
            return VideoPlayerFragment.this.getTag();
        }

        @Override
        public boolean handleTouch(MotionEvent event) {
            System.out.println("手勢偵測到點擊事件\u3000我的點擊事件 : " + event.getAction());
            System.out.println("手勢偵測到點擊事件 確認通過");
            int level = zoomLevel;
            // At level 1 only the action codes 261 and 262 and pointer-up matter; down resets the
            // move count, and any other action returns true with nothing done.
            if (level == 1) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    moveCount = 0;
                    touchInterceptFlag = false;
                    event.getX();
                    event.getY();
                    return true;
                }
                if (action != MotionEvent.ACTION_POINTER_UP) {
                    if (action == 261) {
                        System.out.println("第二個按鍵按下");
                        // The pinch focus is measured only here, at level 1, so later steps zoom
                        // around the point captured on the first pinch.
                        computeFocus(event);
                        startDistance = distance(event);
                        return true;
                    }
                    if (action != 262) {
                        return true;
                    }
                    System.out.println("雙手勢彈起一個按鍵2");
                    // A two-finger release compares the finger distance with the distance at the
                    // start; only a larger end distance zooms in.
                    if ((endDistance = distance(event)) <= startDistance) {
                        System.out.println("按鍵為縮小手勢2");
                        return true;
                    }
                    System.out.println("按鍵為放大手勢2");
                    applyZoom(zoomLevel * 2);
                    return true;
                }
                System.out.println("雙手勢彈起一個按鍵");
                if ((endDistance = distance(event)) > startDistance) {
                    System.out.println("按鍵為放大手勢");
                    applyZoom(zoomLevel * 2);
                    return true;
                }
            } else {
                if (level <= 1) {
                    return true;
                }
                // Down records raw coordinates so each move pans by the change since the previous
                // event.
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    moveCount = 0;
                    touchInterceptFlag = false;
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    return true;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    if (++moveCount > 4) {
                        System.out.println("將touch設為false");
                        touchInterceptFlag = false;
                    }
                    int dx = (int) (event.getRawX() - lastRawX);
                    int dy = (int) (event.getRawY() - lastRawY);
                    System.out.println("移動的距離 : " + dx + "," + dy + " translate = " + videoSurface.getTranslationX());
                    // keep the zoomed surface covering the original video area
                    float x = videoSurface.getX();
                    float moveX = dx;
                    // Example: with originalX 0 and a 2160 px surface over a 1080 px area, x stays
                    // between -1080 and 0, so the enlarged surface always covers the original
                    // area.
                    if (x + moveX > originalX) {
                        videoSurface.setX(originalX);
                    } else if (x + videoSurface.getWidth() + moveX < originalX + scaledWidth) {
                        videoSurface.setX(originalX + scaledWidth - videoSurface.getWidth());
                    } else {
                        videoSurface.setTranslationX(videoSurface.getTranslationX() + moveX);
                    }
                    float y = videoSurface.getY();
                    System.out.println("y的高度是 : " + originalY);
                    float moveY = dy;
                    if (y + moveY > originalY) {
                        videoSurface.setY(originalY);
                    } else if (videoSurface.getY() + videoSurface.getHeight() + moveY < originalY + scaledHeight) {
                        videoSurface.setY(originalY + scaledHeight - videoSurface.getHeight());
                    } else {
                        videoSurface.setTranslationY(videoSurface.getTranslationY() + moveY);
                    }
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    return true;
                }
                if (action != MotionEvent.ACTION_POINTER_UP) {
                    if (action == 261) {
                        System.out.println("第二個按鍵按下");
                        startDistance = distance(event);
                        return true;
                    }
                    if (action != 262) {
                        return true;
                    }
                    System.out.println("雙手勢彈起一個按鍵2");
                    if ((endDistance = distance(event)) <= startDistance) {
                        applyZoom(zoomLevel / 2);
                        System.out.println("按鍵為縮小手勢2");
                        return true;
                    }
                    System.out.println("按鍵為放大手勢2");
                    // Only level 2 can go up, to 4; at level 4 a spread does nothing.
                    if (zoomLevel != 2) {
                        return true;
                    }
                    applyZoom(zoomLevel * 2);
                    return true;
                }
                System.out.println("雙手勢彈起一個按鍵");
                if ((endDistance = distance(event)) > startDistance) {
                    System.out.println("按鍵為放大手勢");
                    if (zoomLevel != 2) {
                        return true;
                    }
                    applyZoom(zoomLevel * 2);
                    return true;
                }
                // A pointer-up with a shorter or equal distance halves the level: 4 becomes 2, and
                // 2 becomes 1, which restores the normal size.
                applyZoom(zoomLevel / 2);
            }
            System.out.println("按鍵為縮小手勢");
            return true;
        }

        @Override
        public Rect getTouchBounds() {
            if (controlAnchorView != null) {
                controlAnchorView.getGlobalVisibleRect(visibleRect);
            }
            return visibleRect;
        }

        // Stores the midpoint of the first two pointers and its fraction across the surface.
        // Example: a surface at screen x 0 and 1080 wide with focusX 540 gives focusRatioX 0.5.
        // touchOffsetX and touchOffsetY keep the first measured surface position until resetZoom.
        void computeFocus(MotionEvent event) {
            focusX = (event.getX(1) + event.getX(0)) / 2.0F;
            focusY = (event.getY(1) + event.getY(0)) / 2.0F;
            videoSurface.getLocationOnScreen(surfaceLocation);
            if (touchOffsetX == -1.0F) {
                touchOffsetX = surfaceLocation[0];
                touchOffsetY = surfaceLocation[1];
                System.out.println("初始化 x,y = " + touchOffsetX + "," + touchOffsetY);
            } else {
                System.out.println("初始化已經存在 x,y = " + touchOffsetX + "," + touchOffsetY);
            }
            focusRatioX = (focusX - surfaceLocation[0]) / videoSurface.getWidth();
            focusRatioY = (focusY - surfaceLocation[1]) / videoSurface.getHeight();
        }

        // Euclidean distance between the first two pointers, truncated: offsets 3 and 4 give 5.
        int distance(MotionEvent event) {
            float dx = event.getX(1) - event.getX(0);
            float dy = event.getY(1) - event.getY(0);
            return (int) Math.sqrt(dx * dx + dy * dy);
        }

        // Resizes the surface to level times scaledWidth and scaledHeight. Level 1 puts it back at
        // its original position and size. Higher levels shift it so the pinch focus stays under
        // the fingers. Example: scaled 1080 wide, level 2, touchOffsetX 0, focusX 270, ratio 0.25
        // give left -540 and translateX 270; the point at 25 % lands at -540 + 270 + 540 = 270.
        public void applyZoom(int level) {
            if (level == 1) {
                System.out.println("文字隱藏");
                scaleText.setVisibility(View.GONE);
            } else {
                System.out.println("文字開始顯示");
                scaleText.setVisibility(View.VISIBLE);
                scaleText.setText("x" + level);
            }
            // Captured once per zoom session, at the first step; resetZoom and applyZoomSize clear
            // it for the next session.
            if (originalX == -1.0F && originalY == -1.0F) {
                originalX = videoSurface.getX();
                originalY = videoSurface.getY();
            }
            int zoomWidth = scaledWidth * level;
            int zoomHeight = scaledHeight * level;
            surfaceHolder.setFixedSize(scaledWidth * level, scaledHeight * level);
            FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams) videoSurface.getLayoutParams();
            surfaceParams.width = zoomWidth;
            surfaceParams.height = zoomHeight;
            surfaceParams.gravity = Gravity.CENTER;
            videoSurface.setTranslationX(0.0F);
            videoSurface.setTranslationY(0.0F);
            zoomLevel = level;
            if (level == 1) {
                videoSurface.setX(originalX);
                videoSurface.setY(originalY);
                videoSurface.setTranslationX(0.0F);
                videoSurface.setTranslationY(0.0F);
                // Re-applies the normal orientation sizes, because the zoom wrote its own size
                // into the surface's layout params.
                applyVideoSize(getResources().getConfiguration());
            } else {
                // keep the pinch focus point under the fingers after zooming
                int left = (int) touchOffsetX - (zoomWidth - scaledWidth) / 2;
                int top = (int) touchOffsetY - (zoomHeight - scaledHeight) / 2;
                float translateX = -(left + zoomWidth * focusRatioX - focusX);
                float translateY = -(top + zoomHeight * focusRatioY - focusY);
                videoSurface.setTranslationX(translateX);
                videoSurface.setTranslationY(translateY);
            }
        }
    };

    public int getScaledHeight() {
        return scaledHeight;
    }

    /**
     * Rebuilds the tab pages for the current video in a fixed order: video attachment, audio
     * attachment, then either other units and courses (identification on) or info and explanation
     * (off). Image attachments are downloaded at once and reach downloadListener; others give
     * their fragment the download details instead. At most four pages result.
     */
    public void setupAttachments() {
        System.out.println("進入準備下載附件");
        DownloadManager mngr = DownloadManager.getInstance(activityContext);
        mngr.setCompleteListener(downloadListener);
        pageFragments = new ArrayList<>();
        hasVideoAttach = false;
        hasAudioAttach = false;
        videoAttachIsImage = false;
        audioAttachIsImage = false;
        if (videoData.get("q_filename") != null) {
            // The text "null" and the empty string count as no attachment, the same as a missing
            // entry.
            if (!videoData.get("q_filename").equals("null") && !videoData.get("q_filename").equals("")) {
                System.out.println("look real attach a : " + videoData.get("q_filename"));
                hasVideoAttach = true;
                pageFragments.add(videoAttachFragment);
                // The filename entry is compared whole with each extension, ignoring case, and
                // used as the extension below. Example: Course "Math", Unit "3", q_filename "PNG"
                // gives the file name "Math(3)_1.PNG" and counts as an image.
                videoAttachIsImage = ((String) videoData.get("q_filename")).equalsIgnoreCase("png") ||
                        ((String) videoData.get("q_filename")).equalsIgnoreCase("bmp") ||
                        ((String) videoData.get("q_filename")).equalsIgnoreCase("jpeg") ||
                        ((String) videoData.get("q_filename")).equalsIgnoreCase("jpg");
                Map<String, String> downloadInfo = new HashMap<>();
                downloadInfo.put("fkeyid", (String) videoData.get("fkeyid"));
                String courseName = (String) videoData.get("Course");
                if (videoData.get("Unit") != null && !videoData.get("Unit").equals("")) {
                    courseName = courseName + "(" + (String) videoData.get("Unit") + ")";
                }
                String fileName = courseName + "_1." + (String) videoData.get("q_filename");
                downloadInfo.put("mov", "N");
                downloadInfo.put("type", "downloadattchfile.php?enc=");
                downloadInfo.put("attach", "F");
                downloadInfo.put("fileName", fileName);
                // Images are fetched now and shown when downloadListener hands over the file; any
                // other type is left for the fragment to download on demand.
                if (videoAttachIsImage) {
                    videoAttachFragment.setAttachment(false, null);
                    mngr.startDownload(downloadInfo);
                } else {
                    videoAttachFragment.setAttachment(true, downloadInfo);
                }
            } else {
                System.out.println("look real attach a : null~2");
            }
        } else {
            System.out.println("look real attach a : null~1");
        }
        if (videoData.get("a_filename") != null && !videoData.get("a_filename").equals("null") && !videoData.get("a_filename").equals("")) {
            hasAudioAttach = true;
            pageFragments.add(audioAttachFragment);
            audioAttachIsImage = ((String) videoData.get("a_filename")).equalsIgnoreCase("png") ||
                    ((String) videoData.get("a_filename")).equalsIgnoreCase("bmp") ||
                    ((String) videoData.get("a_filename")).equalsIgnoreCase("jpeg") ||
                    ((String) videoData.get("a_filename")).equalsIgnoreCase("jpg");
            Map<String, String> downloadInfo = new HashMap<>();
            downloadInfo.put("fkeyid", (String) videoData.get("fkeyid"));
            String courseName = (String) videoData.get("Course");
            if (videoData.get("Unit") != null && !videoData.get("Unit").equals("")) {
                courseName = courseName + "(" + (String) videoData.get("Unit") + ")";
            }
            String fileName = courseName + "_2." + (String) videoData.get("a_filename");
            downloadInfo.put("mov", "N");
            downloadInfo.put("type", "downloadattchfile.php?enc=");
            downloadInfo.put("attach", "A");
            downloadInfo.put("fileName", fileName);
            if (audioAttachIsImage) {
                audioAttachFragment.setAttachment(false, null);
                mngr.startDownload(downloadInfo);
            } else {
                audioAttachFragment.setAttachment(true, downloadInfo);
            }
        }
        if (needIdentify) {
            System.out.println("這裡匯入其他");

            if (unitItems.size() > 0) {
                System.out.println("這裡匯入其他單元");
                pageFragments.add(unitFragment);
            }
            if (courseItems.size() > 0) {
                System.out.println("這裡匯入其他課程");
                pageFragments.add(courseFragment);
            }
        } else {
            String group = (String) videoData.get("StudGroup");
            String course = (String) videoData.get("Course");
            String unit = (String) videoData.get("Unit");
            String teacher = (String) videoData.get("teacher");
            String infoText = buildInfoText(group, course, unit, teacher);
            infoFragment.setInfo(infoText, nowPlayBitmap);
            pageFragments.add(infoFragment);
            if (videoData.containsKey("deps") && videoData.get("deps") != null && !videoData.get("deps").equals("")) {
                String deps = (String) videoData.get("deps");
                depsFragment.setExplanation(deps);
                pageFragments.add(depsFragment);
            }
        }
        // INVISIBLE keeps the strip's space in the layout while hiding it.
        if (pageFragments.size() == 0) {
            tabStrip.setVisibility(View.INVISIBLE);
        } else {
            tabStrip.setVisibility(View.VISIBLE);
            System.out.println("原本可儲存上限 : " + viewPager.getOffscreenPageLimit());
            // Four matches the largest number of pages this method adds, so every page stays alive
            // when the user swipes.
            viewPager.setOffscreenPageLimit(4);
            viewPager.setScroll(true);
            // A new adapter is built on each call, reading the attachment flags set just above.
            pagerAdapter = new VideoPagerAdapter((InfoActivity) getActivity(), pageFragments, hasVideoAttach, hasAudioAttach);
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
        }
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    /**
     * Derives tab titles and icons from the fixed page order built by setupAttachments. While
     * titles and icons are produced, it also records which positions hold the two attachment
     * pages; downloadListener reads those positions later.
     */
    public class VideoPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
            implements androidx.viewpager.widget.ViewPager.OnPageChangeListener, PagerSlidingTabStrip.IconProvider {
        private int attachAIndex;
        private int attachBIndex;
        private List<Fragment> fragments;
        private boolean hasAttachA;
        private boolean hasAttachB;

        public VideoPagerAdapter(androidx.appcompat.app.AppCompatActivity activity, List<Fragment> fragments, boolean attachA, boolean attachB) {
            super(activity.getSupportFragmentManager());
            this.fragments = fragments;
            int page = fragments.size();
            this.hasAttachA = attachA;
            this.hasAttachB = attachB;
            // The two tab icons are loaded once and cached on the outer fragment, so later
            // adapters reuse them.
            if (firstTabDrawable == null) {
                firstTabDrawable = StyleManager.loadDefaultImageDrawableById(2001, false);
            }
            firstTabDrawable.getBounds();
            if (secondTabDrawable == null) {
                secondTabDrawable = StyleManager.loadDefaultImageDrawableById(2002, false);
            }
            secondTabDrawable.getBounds();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int state) {

        }

        /**
         * Position 0 is the video attachment if present, else the audio attachment, else the first
         * list or info page. Position 1 is the audio attachment only when both attachments exist.
         * Later positions are named by fragment type, and a TabInfoFragment whose type is not
         * "info" is titled as the explanation.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    if (hasAttachA) {
                        attachAIndex = position;
                        return resources.getString(R.string.attach_a);
                    } else if (hasAttachB) {
                        attachBIndex = position;
                        return resources.getString(R.string.attach_b);
                    } else if (!(fragments.get(0) instanceof TabInfoFragment)) {
                        return resources.getString(R.string.video_list);
                    } else {
                        return resources.getString(R.string.video_info);
                    }
                case 1:
                    if (hasAttachA) {
                        if (hasAttachB) {
                            attachBIndex = position;
                            return resources.getString(R.string.attach_b);
                        } else if (!(fragments.get(1) instanceof TabInfoFragment)) {
                            if (fragments.get(1) instanceof PortraitVideoFragment) {
                                return resources.getString(R.string.other_units);
                            } else if (fragments.get(1) instanceof CourseFragment) {
                                return resources.getString(R.string.other_course);
                            }
                            return "";
                        } else {
                            if (!((TabInfoFragment) fragments.get(1)).getType().equals("info")) {
                                return resources.getString(R.string.video_explan);
                            } else {
                                return resources.getString(R.string.video_info);
                            }

                        }
                    } else {
                        if (!(fragments.get(1) instanceof TabInfoFragment)) {
                            if (fragments.get(1) instanceof PortraitVideoFragment) {
                                return resources.getString(R.string.other_units);
                            } else if (fragments.get(1) instanceof CourseFragment) {
                                return resources.getString(R.string.other_course);
                            }
                            return "";
                        } else {
                            if (!((TabInfoFragment) fragments.get(1)).getType().equals("info")) {
                                return resources.getString(R.string.video_explan);
                            } else {
                                return resources.getString(R.string.video_info);
                            }

                        }
                    }
                case 2:
                    if (!(fragments.get(2) instanceof TabInfoFragment)) {
                        if (fragments.get(2) instanceof PortraitVideoFragment) {
                            return resources.getString(R.string.other_units);
                        } else if (fragments.get(2) instanceof CourseFragment) {
                            return resources.getString(R.string.other_course);
                        }
                        return "";
                    } else {
                        if (!((TabInfoFragment) fragments.get(2)).getType().equals("info")) {
                            return resources.getString(R.string.video_explan);
                        } else {
                            return resources.getString(R.string.video_info);
                        }

                    }
                case 3:
                    if (!(fragments.get(3) instanceof TabInfoFragment)) {
                        if (fragments.get(3) instanceof PortraitVideoFragment) {
                            return resources.getString(R.string.other_units);
                        } else if (fragments.get(3) instanceof CourseFragment) {
                            return resources.getString(R.string.other_course);
                        }
                        return "";
                    } else {
                        if (!((TabInfoFragment) fragments.get(3)).getType().equals("info")) {
                            return resources.getString(R.string.video_explan);
                        } else {
                            return resources.getString(R.string.video_info);
                        }

                    }
            }
            return "";
        }

        public int getAttachAIndex() {
            return attachAIndex;
        }

        public int getAttachBIndex() {
            return attachBIndex;
        }

        /**
         * Only attachment tabs get icons: the video attachment uses the first icon, the audio
         * attachment the second, and everything else returns null.
         */
        @Override
        public Drawable getPageIcon(int position) {
            switch (position) {
                case 0:
                    if (hasAttachA) {
                        attachAIndex = position;
                        return firstTabDrawable;
                    } else if (hasAttachB) {
                        attachBIndex = position;
                        return secondTabDrawable;
                    } else {
                        return null;
                    }
                case 1:
                    if (hasAttachA) {
                        if (hasAttachB) {
                            attachBIndex = position;
                            return secondTabDrawable;
                        }
                        return null;
                    } else {
                        return null;
                    }
            }
            return null;
        }

        @Override
        public int getCount() {
            System.out.println("得到我現在有多少item = " + fragments.size());
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            System.out.println("創第 " + position + " 個fragment");
            // Out-of-range positions return null instead of throwing.
            if (position >= fragments.size() || position < 0) return null;
            try {
                return fragments.get(position);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return (Fragment) super.instantiateItem(container, position);
        }

        /**
         * The list is the same object as the fragment's pageFragments, so clearing it empties
         * both.
         */
        public void clearFragments() {
            fragments.clear();
        }

    }

    private View.OnClickListener exitUnitScreen = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((InfoActivity) activityContext).handleCourseBack();
        }
    };

    MessageDialog.OnClickCallback dialogOkListener = new MessageDialog.OnClickCallback() {

        @Override
        public void onClick(View v) {
            // The listener is removed before dismissing, so the dialog no longer holds this
            // callback while it is reused.
            ioErrorDialog.setOkButton(resources.getString(R.string.ok), null);
            ioErrorDialog.dismiss();
        }
    };

    MessageDialog.OnClickCallback errorDialogOkListener = new MessageDialog.OnClickCallback() {

        @Override
        public void onClick(View v) {
            errorDialog.setOkButton(resources.getString(R.string.ok), null);
            errorDialog.dismiss();
        }
    };

    /**
     * Replays from the start: playSeconds becomes 0, the player stops, and a new stream address is
     * fetched; initPlayer releases the stopped instance when the new address arrives. player must
     * still exist here.
     */
    public void replayVideo() {
        setLoading(false);
        System.out.println("影片重新撥放");
        caughClickLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        isStarted = false;
        isVideoFinished = false;
        player.stop();
        playSeconds = 0;
        loadVideoSource();
    }

    public synchronized void putWatched(String fkeyId, boolean isWatch) {
        watchedMap.put(fkeyId, isWatch);
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Marks that the control view itself was touched; returning false leaves the event to
            // the view's own handling.
            System.out.println("影片touch事件, 告訴上層touchlistener說我觸發事件了");
            touchInterceptFlag = true;
            return false;
        }
    };

    private DownloadManager.CompleteListener downloadListener = new DownloadManager.CompleteListener() {
        @Override
        public void onComplete(File file, String type) {
            Fragment returnFragment;
            switch (type) {
                case "A":
                    if (!audioAttachIsImage) return;
                    System.out.println("進入準備下載附件 設置附件b");
                    // Uses the position recorded while the pager drew its titles, and reuses the
                    // adapter's own fragment instance to hand it the file.
                    int attachBIndex = pagerAdapter.getAttachBIndex();
                    returnFragment = pagerAdapter.getItem(attachBIndex);
                    if (returnFragment == null) return;
                    ((AttachmentFragment) returnFragment).setFile(file);
                    break;
                case "F":
                    if (!videoAttachIsImage) return;
                    System.out.println("進入準備下載附件 設置附件a");
                    int attachAIndex = pagerAdapter.getAttachAIndex();
                    returnFragment = pagerAdapter.getItem(attachAIndex);
                    if (returnFragment == null) return;
                    ((AttachmentFragment) returnFragment).setFile(file);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Sends a heartbeat every FIX_REPORT_HEART_RATE ms while reportEnabled stays true and
     * identification is on. Each beat holds [play_id, "S" or "P", whole seconds]; for example
     * 95400 ms playing gives "S" and 95. releasePlayer ends the loop by clearing the flags and
     * interrupting the sleep.
     */
    class FixReportThread extends Thread {
        ApiRequestTask fixReportTask;
        String playState;
        List<Object> fixReportParams;

        FixReportThread() {
            fixReportParams = new ArrayList<>();
            // play_id is read once, when the thread is created; slots 1 and 2 are overwritten on
            // every beat.
            fixReportParams.add(videoData.get("play_id"));
            fixReportParams.add("");
            fixReportParams.add(0);
        }

        @Override
        public void run() {
            Log.d("Video", "FixReportServer #5:" + videoData.get("play_id") + "fixReport:" + reportEnabled + " needIdentify:" + needIdentify);

            if (needIdentify) {
                while (reportEnabled) {
                    Log.d("Video", "FixReportServer #1:" + videoData.get("play_id"));

                    try {
                        // An interrupt only prints and falls through; the loop condition then
                        // decides whether another beat runs.
                        Thread.sleep(FIX_REPORT_HEART_RATE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (needFixReport) {
                        Log.d("Video", "FixReportServer #2:" + videoData.get("play_id"));

                        // A pending resume point makes isPlayingNow false, so beats report "P"
                        // until the seek has happened.
                        if (isPlayingNow()) {
                            playState = PLAYBACK_SUCCESS;
                            Log.d("Video", "30秒回報一次 : 現在播放狀態 : 播放中, 時間 : " + getCurrentPosition() / MILLISECONDS_PER_SECOND + " 秒");
                        } else {
                            playState = "P";
                            Log.d("Video", "30秒回報一次 : 現在播放狀態 : 暫停中, 時間 : " + getCurrentPosition() / MILLISECONDS_PER_SECOND + " 秒");
                        }
                        fixReportParams.set(1, playState);
                        fixReportParams.set(2, getCurrentPosition() / MILLISECONDS_PER_SECOND);
                        Log.d("Video", "FixReportServer #3:" + videoData.get("play_id"));

                        fixReportTask = new ApiRequestTask(activityContext, fixReportParams);
                        fixReportTask.executeOnExecutor(reportExecutor, "playflvdurtion.php?enc=");
                    } else {
                        System.out.println("30秒回報一次 : 影片已經播放完畢或者正跳轉, 不回報");
                        Log.d("Video", "30秒回報一次 : 影片已經播放完畢或者正跳轉, 不回報");
                    }
                }
            }
        }
    }

    /**
     * Sends one report [play_id, type, seconds] and waits for the request to finish. For an "E"
     * report with a seek target, it then waits 2 s and asks the originating adapter to play
     * seekIndex. The seek step runs even when identification is off and no request was sent.
     */
    class ReportThread extends Thread {
        String reportType;
        int reportPosition;
        boolean reportSeekFlag;
        RecyclerView.Adapter seekAdapter;
        int seekIndex;

        ReportThread(String type, int position) {
            this.reportType = type;
            this.reportPosition = position;
            this.reportSeekFlag = false;
            this.seekAdapter = null;
        }

        ReportThread(String type, int position, boolean seekFlag, int seekTo, RecyclerView.Adapter seekingAdapter) {
            this.reportType = type;
            this.reportPosition = position;
            this.reportSeekFlag = seekFlag;
            this.seekIndex = seekTo;
            this.seekAdapter = seekingAdapter;
        }

        @Override
        public void run() {
            if (needIdentify) {
                List<Object> reportParams = new ArrayList<>();
                reportParams.add(videoData.get("play_id"));
                reportParams.add(reportType);
                reportParams.add(reportPosition);
                ApiRequestTask reportTask = new ApiRequestTask(activityContext, reportParams);
                reportTask.executeOnExecutor(reportExecutor, "playflvdurtion.php?enc=");
                try {
                    // Blocking here keeps the report ahead of the seek request that follows.
                    reportTask.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            if (reportType.equals("E") && reportSeekFlag && seekAdapter != null) {
                setLoading(true);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (seekAdapter instanceof CourseContentAdapter) {
                    ((CourseContentAdapter) seekAdapter).startPlayback(seekIndex);
                } else if (seekAdapter instanceof LandscapeVideoAdapter) {
                    ((LandscapeVideoAdapter) seekAdapter).requestPlayAt(seekIndex);
                } else if (seekAdapter instanceof VideoListAdapter2) {
                    ((VideoListAdapter2) seekAdapter).requestPointCheck(seekIndex);
                }
            }
        }
    }

    /**
     * Asks the server to spend points for this video, with params [fkeyid, 3, 1], and turns the
     * reply into handler message 6 (error) or 7 (go on).
     */
    private class PointsThread extends Thread {
        Map<String, Object> parsePointsJson(String json) {
            Map<String, Object> result = new HashMap<>();
            try {
                JSONObject dataObject = new JSONObject(json);
                // A missing "error" key throws before anything is added; the map stays empty and
                // run posts no message.
                result.put("error", dataObject.getString("error"));
                // "restud" defaults to the text "false" when absent; the other keys use optString,
                // which gives "" for a missing key.
                result.put("restud", dataObject.has("restud") ? dataObject.getString("restud") : "false");
                result.put("access", dataObject.optString("access"));
                if (dataObject.has("movpoints")) {
                    result.put("movpoints", dataObject.optString("movpoints"));
                    result.put("points", dataObject.optString("points"));
                    Log.d("目前學生點數", dataObject.optString("points") + " 點");

                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void run() {
            List<Object> checkPointsParams = new ArrayList<>();
            checkPointsParams.add((String) videoData.get("fkeyid"));
            checkPointsParams.add(3);
            checkPointsParams.add(1);
            ApiRequestTask checkPointsTask = new ApiRequestTask(activityContext, checkPointsParams);
            checkPointsTask.executeOnExecutor(pointsExecutor, "studmovie.php?enc=");
            String result = "";
            try {
                result = (String) checkPointsTask.get().get(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            pointsResult = parsePointsJson(result);
            if (pointsResult != null && pointsResult.size() > 0) {
                Message msg = handler.obtainMessage();
                // "error" is always present in a non-empty result, because it is the first entry
                // parseVideoInfoJson adds.
                if (!pointsResult.get("error").equals("")) {
                    System.out.println("獲取點數訊息有錯誤, 不能播放, 跳出錯誤訊息");
                    msg.what = 6;
                } else {
                    pointsText = (String) pointsResult.get("movpoints");
                    msg.what = 7;
                }
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Fetches the video's details again, with params [fkeyid, 2], after points were accepted; a
     * non-empty result posts message 8.
     */
    private class VideoInfoThread extends Thread {
        Map<String, Object> videoInfo;

        Map<String, Object> parseVideoInfoJson(String json) {
            Map<String, Object> videoInfo = new HashMap<>();
            try {
                // A missing "Group" or "Course" object makes the optString call throw
                // NullPointerException, which is caught, so the map keeps only the entries read
                // before it.
                JSONObject dataObject = new JSONObject(json);
                videoInfo.put("play_id", dataObject.optString("play_id"));
                JSONObject videoGroupObject = dataObject.optJSONObject("Group");
                videoInfo.put("sID", videoGroupObject.optString("sID"));
                videoInfo.put("sName", videoGroupObject.optString("sName"));
                videoInfo.put("sNameAlisa", videoGroupObject.optString("sNameAlisa"));
                JSONObject videoInfoObject = dataObject.optJSONObject("Course");
                videoInfo.put("fkeyid", videoInfoObject.optString("fkeyid"));
                videoInfo.put("media", videoInfoObject.optString("media"));
                videoInfo.put("Course", videoInfoObject.optString("Course"));
                videoInfo.put("Unit", videoInfoObject.optString("Unit"));
                videoInfo.put("teacher", videoInfoObject.optString("teacher"));
                videoInfo.put("time_log", videoInfoObject.optString("time_log"));
                videoInfo.put("q_filename", videoInfoObject.optString("q_filename"));
                videoInfo.put("a_filename", videoInfoObject.optString("a_filename"));
                videoInfo.put("StudGroup", videoInfoObject.optString("StudGroup"));
                videoInfo.put("play_sec", videoInfoObject.optString("play_sec"));
                JSONObject videoViewObject = videoInfoObject.optJSONObject("view");
                if (videoViewObject != null) {
                    videoInfo.put("start_time", videoViewObject.optString("playtime"));
                    videoInfo.put("end_time", videoViewObject.optString("endtime"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return videoInfo;
        }

        @Override
        public void run() {
            List<Object> checkInfoParams = new ArrayList<>();
            checkInfoParams.add((String) videoData.get("fkeyid"));
            checkInfoParams.add(2);
            ApiRequestTask checkInfoTask = new ApiRequestTask(activityContext, checkInfoParams);
            checkInfoTask.executeOnExecutor(pointsExecutor, "studmovie.php?enc=");
            try {
                videoInfo = parseVideoInfoJson((String) checkInfoTask.get().get(0));
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (videoInfo != null && videoInfo.size() > 0) {
                System.out.println("點擊同個影片");
                handler.sendEmptyMessage(8);
            }
        }
    }

    /**
     * Fetches the other units and courses, with params [fkeyid, 3, 2]. It replaces unitItems and
     * courseItems from this thread and then posts message 4 so the main thread binds them. Code
     * 152 has no case in the handler.
     */
    private class OtherUnitsThread extends Thread {
        List<List<Map<String, Object>>> parseOtherUnitsJson(String json) {
            System.out.println("正在抓取其他課程資料 : string = " + json);
            List<List<Map<String, Object>>> result = new ArrayList<>();
            List<Map<String, Object>> resultUnitList;
            resultUnitList = new ArrayList<>();
            try {
                JSONObject dataObject = new JSONObject(json);
                // getString and getInt throw on missing keys, so one incomplete entry stops the
                // parse; the result then holds the units or nothing, and courses are missing.
                JSONArray otherUnitsArray = dataObject.getJSONArray("unitlist");
                for (int i = 0; i < otherUnitsArray.length(); i++) {
                    Map<String, Object> otherUnit = new HashMap<>();
                    JSONObject otherUnitObject = otherUnitsArray.getJSONObject(i);
                    otherUnit.put("sID", otherUnitObject.getString("sID"));
                    otherUnit.put("fid", otherUnitObject.getString("fid"));
                    otherUnit.put("Course", otherUnitObject.getString("Course"));
                    otherUnit.put("Unit", otherUnitObject.getString("Unit"));
                    otherUnit.put("time_log", otherUnitObject.getString("time_log"));
                    otherUnit.put("teacher", otherUnitObject.getString("teacher"));
                    otherUnit.put("fkeyid", otherUnitObject.getString("fkeyid"));
                    otherUnit.put("points", otherUnitObject.getInt("points"));
                    // "now_play" is copied only when present, and message 4 selects the item by
                    // testing for that key.
                    if (otherUnitObject.has("now_play")) {
                        otherUnit.put("now_play", otherUnitObject.getInt("now_play"));
                    }
                    otherUnit.put("scount", otherUnitObject.getString("scount"));
                    otherUnit.put("count", otherUnitObject.getString("count"));
                    resultUnitList.add(otherUnit);
                }

                result.add(resultUnitList);
                List<Map<String, Object>> resultCourseList = new ArrayList<>();
                JSONArray otherCoursesArray = dataObject.getJSONArray("courselist");
                System.out.println("courselist 長度 = " + otherCoursesArray.length());
                for (int i = 0; i < otherCoursesArray.length(); i++) {
                    System.out.println("courselist : " + i);
                    Map<String, Object> otherCourse = new HashMap<>();
                    JSONObject otherCourseObject = otherCoursesArray.getJSONObject(i);
                    otherCourse.put("tcount", otherCourseObject.getString("tcount"));
                    otherCourse.put("fid", otherCourseObject.getString("fid"));
                    otherCourse.put("Course", otherCourseObject.getString("Course"));
                    otherCourse.put("fkeyid", otherCourseObject.getString("fkeyid"));
                    otherCourse.put("sID", otherCourseObject.getString("sID"));
                    resultCourseList.add(otherCourse);
                }
                result.add(resultCourseList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void run() {
            List<Object> getOtherUnitsParams = new ArrayList<>();
            getOtherUnitsParams.add(videoData.get("fkeyid"));
            getOtherUnitsParams.add(3);
            getOtherUnitsParams.add(2);
            ApiRequestTask getOtherUnitsTask = new ApiRequestTask(activityContext, getOtherUnitsParams);
            getOtherUnitsTask.executeOnExecutor(otherUnitsExecutor, "studmovie.php?enc=");
            List<List<Map<String, Object>>> result = null;
            try {
                result = parseOtherUnitsJson((String) getOtherUnitsTask.get().get(0));
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result != null && result.size() > 0) {
                unitItems = result.get(0);
                System.out.println("otherUnit.size = " + unitItems.size());
                // With only the unit list parsed, courseItems keeps the empty list created in
                // enterVideoScreen.
                if (result.size() > 1) {
                    courseItems = result.get(1);
                }
                handler.sendEmptyMessage(4);
            } else {
                handler.sendEmptyMessage(152);
            }
        }
    }

    /**
     * Fetches the stream address from path, copies the static cookie, calls getID.php with the
     * same params and waits, then posts PLAY_STREAM_MESSAGE. An empty address posts
     * IO_ERROR_MESSAGE. If the request throws, streamUrl stays empty and IO_ERROR_MESSAGE is posted.
     */
    class CookieCheckThread extends Thread {
        String path;

        CookieCheckThread(String end) {
            path = end;
        }

        @Override
        public void run() {
            List<Object> getStreamParams = new ArrayList<>();
            getStreamParams.add(videoData.get("fkeyid"));
            ApiRequestTask streamTask = new ApiRequestTask(activityContext, getStreamParams);
            streamTask.executeOnExecutor(singleThreadExecutor, path);
            System.out.println("拿網址1");
            // Cleared first, so a failed request cannot reuse the address of an earlier video.
            streamUrl = null;
            try {
                streamUrl = (String) streamTask.get().get(0);
                cookie = ApiRequestTask.sessionCookie;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (streamUrl != null && !streamUrl.equals("")) {
                System.out.println("拿到網址 : " + streamUrl);
                ApiRequestTask idTask;
                idTask = new ApiRequestTask(activityContext, getStreamParams);
                // The getID.php reply is discarded; get() only makes the play message wait until
                // that call has finished.
                idTask.executeOnExecutor(singleThreadExecutor, "getID.php?enc=");
                try {
                    idTask.get().get(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(PLAY_STREAM_MESSAGE);
            } else {
                System.out.println("拿不到網址");
                handler.sendEmptyMessage(IO_ERROR_MESSAGE);
            }
        }
    }

    /**
     * Overlays timed subtitle lines on the video container. The background loop polls the player
     * position and publishes 0 to show or 1 to hide an entry index. views and used are parallel
     * lists; each view's tag is its Integer entry index, and extra lines carry String tags
     * "index_line". Entries hold startTime and endTime in ms, content1..n, size, position and
     * line.
     */
    class SubtitleTask extends WeakTargetTask<Void, Integer, Void, Context> {
        ArrayList<TextView> views = new ArrayList<>();
        ArrayList<Boolean> used = new ArrayList<>();
        /**
         * Index of the next entry still to be shown; entries before it have started or been
         * skipped.
         */
        int nextIndex = 0;
        volatile boolean resync = false;
        volatile FrameLayout container;

        SubtitleTask(FrameLayout container) {
            super(VideoPlayerFragment.this.activityContext);
            this.container = container;
        }

        /**
         * Removes every shown entry's main view and its extra lines, found by the same tags
         * onProgressUpdate gave them, then forgets all slots.
         */
        void clearSubtitles() {
            for (int i = 0; i < views.size(); i++) {
                if (used.get(i)) {
                    Object tag = views.get(i).getTag();
                    container.removeView(container.findViewWithTag(tag));
                    int line = 2;
                    while (true) {
                        View view = container.findViewWithTag(tag + "_" + line);
                        if (view == null) {
                            break;
                        }
                        container.removeView(view);
                        line++;
                    }
                }
            }
            views.clear();
            used.clear();
        }

        @Override
        protected Void runInBackground(Context context, Void... params) {
            // Each pass sleeps 200 ms, or 500 ms with the stall test, and skips everything while
            // isPlayingNow is false.
            while (!isCancelled()) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!isPlayingNow()) {
                    continue;
                }
                if (resync) {
                    resync = false;
                    nextIndex = 0;
                    int position = getCurrentPosition();
                    // Moves nextIndex to the first entry that has not ended. Example: ends at
                    // 1000, 2500 and 4000 ms with position 3000 give nextIndex 2.
                    while (position >= Integer.parseInt(subtitles.get(nextIndex).get("endTime")) && ++nextIndex < subtitles.size()) {
                    }
                    for (int i = 0; i < views.size(); i++) {
                        int index = (Integer) views.get(i).getTag();
                        // A shown view is kept only when the test holds; otherwise
                        // publishProgress(1) removes it and its slot is freed.
                        if (used.get(i)) {
                            if (Integer.parseInt(subtitles.get(index).get("startTime")) >= getCurrentPosition()
                                    && Integer.parseInt(subtitles.get(index).get("endTime")) < getCurrentPosition()) {
                                if (index > nextIndex) {
                                    index++;
                                    nextIndex = index;
                                }
                            } else {
                                publishProgress(1, index);
                                used.set(i, Boolean.FALSE);
                            }
                        }
                    }
                }
                System.out.println("這裡 ? 5");
                int previous = nextIndex;
                // If the last passed entry starts after the current position, playback has gone
                // backwards, so the next pass rescans from the start.
                if (previous >= 1) {
                    previous--;
                    if (Integer.parseInt(subtitles.get(previous).get("startTime")) > getCurrentPosition()) {
                        resync = true;
                        continue;
                    }
                }
                int before = getCurrentPosition();
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // skip while the playback position is not moving
                if (before == getCurrentPosition()) {
                    continue;
                }
                // Hides each shown entry whose end time has passed.
                for (int i = 0; i < views.size(); i++) {
                    if (used.get(i)) {
                        int index = (Integer) views.get(i).getTag();
                        if (getCurrentPosition() >= Integer.parseInt(subtitles.get(index).get("endTime"))) {
                            System.out.println("清除字幕 " + index
                                    + " ,結束時間 : " + Integer.parseInt(subtitles.get(index).get("endTime"))
                                    + " ,影片時間 : " + getCurrentPosition());
                            used.set(i, Boolean.FALSE);
                            publishProgress(1, index);
                        }
                    }
                }
                if (nextIndex >= subtitles.size()) {
                    continue;
                }
                // Once an entry's start is reached, it is shown if its end is still ahead, and
                // nextIndex moves on either way. Example: start 1000, end 2000 and position 2500
                // skip the entry without showing it.
                if (getCurrentPosition() >= Integer.parseInt(subtitles.get(nextIndex).get("startTime"))) {
                    if (getCurrentPosition() < Integer.parseInt(subtitles.get(nextIndex).get("endTime"))) {
                        System.out.println("即將秀字幕 " + nextIndex + " ,開始時間 : "
                                + Integer.parseInt(subtitles.get(nextIndex).get("startTime"))
                                + " ,影片時間 : " + getCurrentPosition());
                        publishProgress(0, nextIndex);
                    }
                    nextIndex++;
                }
                // drop free slots until only one is left
                synchronized (this) {
                    if (used.indexOf(Boolean.FALSE) != -1) {
                        while (true) {
                            int lastFree = used.lastIndexOf(Boolean.FALSE);
                            int firstFree = used.indexOf(Boolean.FALSE);
                            if (lastFree == firstFree) {
                                break;
                            }
                            used.remove(firstFree);
                            views.remove(firstFree);
                        }
                    }
                }
            }
            System.out.println("字幕thread結束");
            return null;
        }

        /**
         * Returns the view already tagged with this index, else retags a free slot, else creates a
         * new bold TextView; the chosen slot is marked used in each case.
         */
        synchronized TextView obtainView(int index) {
            for (int i = 0; i < views.size(); i++) {
                if (((Integer) views.get(i).getTag()).intValue() == index) {
                    used.set(i, Boolean.TRUE);
                    return views.get(i);
                }
            }
            int free = used.indexOf(Boolean.FALSE);
            if (free == -1) {
                System.out.println("沒有空閒的view, 創建");
                TextView view = new TextView(activityContext);
                view.setTypeface(view.getTypeface(), Typeface.BOLD);
                view.setTag(Integer.valueOf(index));
                views.add(view);
                used.add(Boolean.TRUE);
                return views.get(views.size() - 1);
            }
            System.out.println("有空閒的view, 拿來用");
            used.set(free, Boolean.TRUE);
            views.get(free).setTag(Integer.valueOf(index));
            return views.get(free);
        }

        /**
         * Places an extra line under its anchor: same margins and gravity, shifted down by the
         * anchor's measured height plus 2 px, with the anchor's text size and colours. -2 is
         * WRAP_CONTENT.
         */
        TextView createExtraLine(String text, String tag, TextView anchor) {
            TextView line = new TextView(activityContext);
            FrameLayout.LayoutParams anchorParams = (FrameLayout.LayoutParams) anchor.getLayoutParams();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
            params.topMargin = anchorParams.topMargin + anchor.getMeasuredHeight() + 2;
            params.leftMargin = anchorParams.leftMargin;
            params.gravity = anchorParams.gravity;
            line.setTextSize(0, anchor.getTextSize());
            line.setTypeface(line.getTypeface(), Typeface.BOLD);
            line.setTextColor(anchor.getTextColors());
            line.setTag(tag);
            line.setText(text);
            line.setLayoutParams(params);
            return line;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int action = values[0];
            int line = 2;
            if (action == 0) {
                try {
                    TextView view = obtainView(values[1]);
                    // Adding a view that already has a parent throws IllegalStateException, which
                    // the catch below treats as "entry already shown".
                    container.addView(view, applyLayout(view, null, null));
                    // Extra lines are added for content2, content3 and so on until one is missing.
                    for (; subtitles.get(values[1]).containsKey("content" + line); line++) {
                        container.addView(createExtraLine(subtitles.get(values[1]).get("content" + line),
                                values[1] + "_" + line, view));
                    }
                } catch (IllegalStateException e) {
                    System.out.println("字幕 " + values[1] + " 已存在");
                }
            } else if (action == 1) {
                // The lookup goes through videoSurfaceContainer while removal uses container; each
                // task in this file is built with videoSurfaceContainer, so both refer to the same
                // layout.
                container.removeView(videoSurfaceContainer.findViewWithTag(values[1]));
                while (true) {
                    View view = container.findViewWithTag(values[1] + "_" + line);
                    if (view == null) {
                        return;
                    }
                    container.removeView(view);
                    line++;
                }
            }
        }

        /**
         * Re-applies the size and position of every shown entry for a new video size, then moves
         * each extra line back under its anchor.
         */
        void relayout(int width, int height) {
            for (int i = 0; i < views.size(); i++) {
                if (used.get(i)) {
                    TextView view = views.get(i);
                    applyLayout(view, width, height);
                    int line = 2;
                    while (true) {
                        TextView lineView = (TextView) container.findViewWithTag(view.getTag() + "_" + line);
                        if (lineView == null) {
                            break;
                        }
                        FrameLayout.LayoutParams anchorParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
                        lineView.setTextSize(0, view.getTextSize());
                        params.topMargin = anchorParams.topMargin + view.getMeasuredHeight() + 2 - 0;
                        params.leftMargin = anchorParams.leftMargin;
                        params.gravity = anchorParams.gravity;
                        lineView.setLayoutParams(params);
                        line++;
                    }
                }
            }
        }

        /**
         * Styles one entry's view and returns its layout params. Entry 0 is a single-line marquee
         * at full opacity; others use alpha 150. Text size is a twelfth of the area height, scaled
         * by "size" percent with a 25 px floor. "position" and "line" are percentages of the area
         * at which the text is centred. "size", "position" and "line" must be present, since
         * equals is called on them.
         */
        FrameLayout.LayoutParams applyLayout(TextView view, Integer width, Integer height) {
            int index = (Integer) view.getTag();
            int alpha;
            if (index == 0) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.setHorizontallyScrolling(true);
                view.setSingleLine(true);
                view.setMarqueeRepeatLimit(-1);
                view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                view.setSelected(true);
                alpha = 255;
            } else {
                alpha = 150;
            }
            view.setTextColor(Color.argb(alpha, 255, 255, 255));
            view.setGravity(Gravity.CENTER);
            Integer areaWidth = width == null ? container.getWidth() : width;
            Integer areaHeight = height == null ? container.getHeight() : height;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
            // Example: a 607 px tall area gives 50.58 px; size "80" makes it 40.47 px, while size
            // "40" would give 20.2 and is raised to 25.
            float textSize = areaHeight.intValue() / 12.0F;
            System.out.println("字體大小是 : " + textSize);
            System.out.println("設view 的位置 (framelayout): " + container.getWidth() + "x" + container.getHeight());
            System.out.println("設view 的位置 : " + areaWidth + "x" + areaHeight);
            view.setText("");
            if (subtitles.get(index).containsKey("content1")) {
                view.append(subtitles.get(index).get("content1"));
            }

            String size = subtitles.get(index).get("size");
            if (!size.equals("")) {
                float scaled = Integer.parseInt(size) * textSize / 100.0F;
                textSize = scaled < 25.0F ? 25.0F : scaled;
            }
            view.setTextSize(0, textSize);
            // Measured with unspecified size on both axes, so the width and height below are those
            // of the unwrapped text.
            view.measure(0, 0);
            int textWidth = view.getMeasuredWidth();
            int textHeight = view.getMeasuredHeight();
            System.out.println("字幕寬 : " + textWidth + " 字幕高 : " + textHeight);

            String position = subtitles.get(index).get("position");
            if (position.equals("")) {
                params.gravity = Gravity.CENTER_HORIZONTAL;
                System.out.println("字幕 " + index + " 的寬是 : 置中");
            } else {
                // Example: area 1080 wide, position "50" and text 300 wide give centre 540 and
                // left margin 390. A margin of 0 or less pins the text left, and text running past
                // the right edge pins it right.
                int center = (int) ((float) areaWidth.intValue() * Integer.parseInt(position) / 100.0F);
                int half = (int) (textWidth / 2.0F);
                System.out.println("字幕 " + index + " 的寬是 : 距離左邊 " + Integer.parseInt(position) + "%");
                System.out.println("字幕 " + index + " 的寬是 : " + center);
                System.out.println("字幕 " + index + " 字體寬 : " + textWidth);
                System.out.println("字幕 " + index + " 影片寬 : " + areaWidth);
                int margin = center - half;
                if (margin <= 0) {
                    params.gravity = Gravity.LEFT;
                    System.out.println("字幕 " + index + " 的寬是 : 置左");
                } else if (center + half >= areaWidth.intValue()) {
                    params.gravity = Gravity.RIGHT;
                    System.out.println("字幕 " + index + " 的寬是 : 置右");
                } else {
                    params.leftMargin = margin;
                    System.out.println("字幕 " + index + " 最終寬 : " + margin);
                }
            }

            String line = subtitles.get(index).get("line");
            if (line.equals("")) {
                params.gravity |= Gravity.CENTER_VERTICAL;
                System.out.println("字幕 " + index + " 的高是 : 置中");
            } else {
                // Same rule vertically: line "90" on a 607 px area gives centre 546; a 60 px text
                // ends at 576 and stays inside the area, so its top margin is 516.
                int center = (int) ((float) areaHeight.intValue() * Integer.parseInt(line) / 100.0F);
                int half = (int) (textHeight / 2.0F);
                System.out.println("字幕 " + index + " 的高是 : 距離上面 " + Integer.parseInt(line) + "%");
                System.out.println("字幕 " + index + " 的高是 : " + center);
                System.out.println("字幕 " + index + " 字體高 : " + textHeight);
                System.out.println("字幕 " + index + " 影片高 : " + areaHeight);
                int margin = center - half;
                if (margin <= 0) {
                    params.gravity |= Gravity.TOP;
                    System.out.println("字幕 " + index + " 的高是 : 置上");
                } else if (center + half >= areaHeight.intValue()) {
                    params.gravity |= Gravity.BOTTOM;
                    System.out.println("字幕 " + index + " 的高是 : 置下");
                } else {
                    params.topMargin = margin;
                    System.out.println("字幕 " + index + " 最終高 : " + margin);
                }
            }
            return params;
        }
    }

    /**
     * Keeps the resume point and stops playback, via savePlaybackRecord(true).
     */
    public void stopPlayback() {
        savePlaybackRecord(true);
    }

    /**
     * needSave=true stores the current position as the shared resume record, unless it is 0 or
     * within the last 60000 ms, which clears the record instead. Example: duration 600000 and
     * position 550000 reach 540000, so nothing is kept, while 300000 is saved. Subtitles stop in
     * every case; with a player present, the overlay shows and an "E" report is sent when
     * identification is on.
     */
    public void savePlaybackRecord(boolean needSave) {
        isPlaying = false;
        if (needSave) {
            savedPosition = getCurrentPosition();
            if (savedPosition == 0 || savedPosition >= lastDuration - 60000) {
                System.out.println("影片播放完成, 不再記錄");
                SharedState.setRecording(false);
                SharedState.setRecordPosition(0);
                SharedState.setRecordData(new HashMap<>());
            } else {
                System.out.println("影片播放尚未結束, 記錄");
                SharedState.setRecording(true);
                SharedState.setRecordPosition(savedPosition);
                SharedState.setRecordData(videoData);
            }
            System.out.println("影片停止在 : " + savedPosition / MILLISECONDS_PER_SECOND + " 秒");
        }

        if (subtitleTask != null) {
            System.out.println("解除字幕文件");
            if (!subtitleTask.isCancelled()) subtitleTask.cancel(true);
            subtitleTask.clearSubtitles();
            subtitleTask = null;
        }

        if (player != null) {
            if (player.isPlaying()) player.stop();
            Log.d("Video", "player不等於null, 有觀賞影片 開始回報 " + savedPosition / MILLISECONDS_PER_SECOND);
            caughClickLayout.setVisibility(View.VISIBLE);
            // Only the event listener is removed; the stopped player stays until releasePlayer or
            // initPlayer frees it.
            player.removeListener(exoPlayerEventListener);
            if (needIdentify) {
                new ReportThread("E", savedPosition / MILLISECONDS_PER_SECOND).start();
            }
        } else {
            Log.d("Video", "player等於null, 不回報");
        }
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Sizes the cover, control view, surface container, player view and surface. Portrait uses
     * screenWidth x defaultHeight. Landscape fits aspectRatio into the display: 2340x1080 at 16:9
     * is wider, so 1920x1080, while 1920x1200 is narrower, so 1920x1080 by width.
     */
    void applyVideoSize(Configuration newConfig) {
        if (waitLayout.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams wl;
            ViewGroup.LayoutParams conl;
            wl = (FrameLayout.LayoutParams) waitLayout.getLayoutParams();
            wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
            conl = videoWaitImage.getLayoutParams();
            conl.width = ViewGroup.LayoutParams.MATCH_PARENT;
            conl.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        FrameLayout.LayoutParams controlParams;
        controlParams = (FrameLayout.LayoutParams) controlAnchorView.getLayoutParams();
        FrameLayout.LayoutParams wl;
        ViewGroup.LayoutParams plvl;
        ViewGroup.LayoutParams plsfl;
        wl = (FrameLayout.LayoutParams) videoSurfaceContainer.getLayoutParams();
        plvl = playerView.getLayoutParams();
        plsfl = videoSurface.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            controlParams.width = screenWidth;
            controlParams.height = defaultHeight;
            wl.width = screenWidth;
            wl.height = defaultHeight;
            plsfl.width = plvl.width = screenWidth;
            plsfl.height = plvl.height = defaultHeight;
        } else {
            DisplayMetrics display = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
            int height = display.heightPixels;
            int weight = display.widthPixels;
            if ((float) weight / (float) height > aspectRatio) {
                controlParams.width = (int) (height * aspectRatio);
                controlParams.height = height;
                wl.width = (int) (height * aspectRatio);
                wl.height = height;
                plsfl.width = plvl.width = (int) (height * aspectRatio);
                plsfl.height = plvl.height = height;
            } else {
                controlParams.width = weight;
                controlParams.height = (int) (weight / aspectRatio);
                wl.width = weight;
                wl.height = (int) (weight / aspectRatio);
                plsfl.width = plvl.width = weight;
                plsfl.height = plvl.height = (int) (weight / aspectRatio);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        exoLoading = (ProgressBar) view.findViewById(R.id.exo_loading);
        exoLoading.setVisibility(View.INVISIBLE);
        playerView = (PlayerView) view.findViewById(R.id.exo_player_view);
        rateList = (LinearLayout) view.findViewById(R.id.rate_list);
        rate05Text = (TextView) view.findViewById(R.id.rate0_5);
        rate1Text = (TextView) view.findViewById(R.id.rate1);
        rate125Text = (TextView) view.findViewById(R.id.rate1_25);
        rate15Text = (TextView) view.findViewById(R.id.rate1_5);
        rate175Text = (TextView) view.findViewById(R.id.rate1_75);
        rate2Text = (TextView) view.findViewById(R.id.rate_2);
        playbackSpeedText = (TextView) view.findViewById(R.id.exo_playback_speed);
        if (!quickPlayEnabled) {
            playbackSpeedText.setVisibility(View.GONE);
        }
        currentRate = playbackSpeedText.getText().toString();
        fullscreenButton = (ImageView) view.findViewById(R.id.exo_fullscreen);
        screenWidth = ((InfoActivity) activityContext).getScreenWidth();
        screenHeight = ((InfoActivity) activityContext).getScreenHeight();
        defaultHeight = (int) (screenWidth / aspectRatio);
        initViews();
        showVideoScreen();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.out.println("觸發螢幕方向改變");
        applyControlsLayout(newConfig);
        applyOrientation(newConfig);
        applyVideoSize(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = getActivity();
        resources = activityContext.getResources();
        ((InfoActivity) activityContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        screenMode = ScreenMode.PORTRAIT;
        updateLayoutForScreenMode();
    }

    /**
     * Switches the chrome between landscape (black background, exit-fullscreen icon, no message
     * button or info) and portrait. In portrait the other-videos strip is hidden, and the message
     * button is shown only when the feature flag allowed it.
     */
    void applyControlsLayout(Configuration configuration) {
        controlAnchorView.setOnTouchListener(touchListener);
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fabButton.setVisibility(View.GONE);
            fullscreenButton.setImageResource(R.drawable.exo_controls_fullscreen_exit);
            ((InfoActivity) activityContext).setLandscapeMode(true);
            videoContainer.setBackgroundColor(Color.BLACK);
            portraitInfo.setVisibility(View.GONE);
        } else {
            if (hasAttachVisible) {
                fabButton.setVisibility(View.VISIBLE);
            }
            fullscreenButton.setImageResource(R.drawable.exo_controls_fullscreen_enter);
            otherVideoList.setVisibility(View.GONE);
            videoContainer.setBackgroundColor(Color.WHITE);
            ((InfoActivity) activityContext).setLandscapeMode(false);
            portraitInfo.setVisibility(View.VISIBLE);
        }
    }

    private RecyclerView otherVideoList;
    private LinearLayoutManager linearLayoutManager;

    /**
     * Item size of the landscape list: a third of the portrait screen width, set in initViews.
     */
    private int HEIGHT;

    /**
     * Interval between heartbeat reports, in ms (30 s).
     */
    private static final int FIX_REPORT_HEART_RATE = 30000;

    /**
     * Report code sent on ready, on a user play, and by heartbeats while playing.
     */
    private static final String PLAYBACK_SUCCESS = "S";
    private static final int MILLISECONDS_PER_SECOND = 1000;
}
