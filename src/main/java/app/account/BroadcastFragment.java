/*
 * Shows one live broadcast. A worker thread fetches the broadcast record from the API, and the
 * main-thread handler then builds the info/chat tabs. It also creates either an embedded YouTube
 * player or a WebView showing the same link, chosen by the "YT" field. Once playback begins, a
 * view heartbeat is sent and repeated every 30 seconds while the server answers "200". Rotation is
 * coordinated between device orientation, the player's fullscreen button and a once-a-second poll
 * of the system auto-rotate setting, through the shared skipOrientationEvent, orientationChanging
 * and landscape flags. The destroyed flag and onDestroy stop handler work after teardown.
 */
package app.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec_itraining_juguang.lol.R;
import com.google.android.material.tabs.TabLayout;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BroadcastFragment extends Fragment {

    private Context activity;
    private ImageView messageFab;
    private RelativeLayout bottomImageLayout;
    FrameLayout tabFrame;
    private FrameLayout facebookContainer;
    private ProgressBar webProgress;
    private WebView facebookWebView;

    /**
     * youtubeLink holds the record's "youtube" field and is used by both player paths. videoId is
     * extracted from it in onReady. viewId comes from the "show" response and identifies this
     * viewing in heartbeats.
     */
    private String youtubeLink, videoId,viewId;
    /**
     * Sent with the "show" request; set only by the one-argument constructor, so it stays null
     * when the no-argument constructor is used.
     */
    private Object broadcastKey;
    /**
     * Filled by LiveInfoLoader on its worker thread and read on the main thread only after message
     * 1 arrives; it stays null when loading fails.
     */
    public Map<String, String> liveInfo;
    private int systemUiFlags = 0;
    /**
     * skipOrientationEvent marks a fullscreen change started by onConfigurationChanged, so the
     * fullscreen listener ignores it once. orientationChanging marks an orientation the listener
     * itself requested, so onConfigurationChanged does not call back into the player.
     * autoRotateLocked records whether sensor orientation has been requested. landscape is the
     * layout state last applied.
     */
    private boolean skipOrientationEvent=false,orientationChanging=false
            ,autoRotateLocked=false,landscape=false,tawkEnabled=false;
    private YouTubePlayer youtubePlayer;
    private YouTubePlayerView youtubePlayerView;
    private Toolbar toolbar;
    private final List<ApiRequestTask> pendingTasks = new ArrayList<ApiRequestTask>();
    private View rootView;
    private TabLayout tabLayout;
    View decorView;
    private boolean chatEnabled;
    /**
     * Set in onDestroy and checked by the handler and reportTask, so late messages from worker
     * threads do nothing.
     */
    private boolean destroyed = false;
    /**
     * Single worker on which each ApiRequestTask here runs, so the show request and heartbeats
     * execute one at a time; shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private BroadcastInfoFragment infoFragment;
    private BroadcastChatFragment chatFragment;
    private LiveInfoLoader liveInfoLoader;
    /**
     * Receives results from LiveInfoLoader: 1 means liveInfo parsed, 152 that the live record
     * could not be parsed, and 153 that the response was empty or the request failed. It also runs
     * the polling and heartbeat runnables.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (destroyed)
                return;
            switch (msg.what) {
                case 1:
                    ((InfoActivity)activity).setLoadingVisible(false);

                    youtubeLink = liveInfo.get("youtube");
                    // setupTabs reads liveInfo and youtubeLink, so both must be set before it
                    // runs.
                    setupTabs();
                    infoFragment.bindBroadcast(liveInfo);
                    break;
                case 152:
                case 153:
                    // No tabs or player are created on failure, so tabLayout stays null and
                    // onConfigurationChanged returns early.
                    chatEnabled = false;
                    ((InfoActivity)activity).setLoadingVisible(false);
                    break;
            }
        }
    };

    private View.OnClickListener fullscreenToggleListener =  new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // Registered as the activity's app-icon action in onCreate: in landscape it forces
            // portrait, otherwise it delegates to a click on the activity's broadcast view.
            if (activity.getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE){
                ((InfoActivity)activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else{
                ((LinearLayout)((InfoActivity)activity).findViewById(R.id.broadcast)).performClick();
            }
        }
    };
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (tabLayout.getSelectedTabPosition() == 0) {
                transaction.replace(R.id.tabFrameLayout, infoFragment, null).commit();
                infoFragment.bindBroadcast(liveInfo);
            } else if (tabLayout.getSelectedTabPosition() == 1) {
                // Chat exists only for YouTube broadcasts. Otherwise selection is bounced back to
                // tab 0, which re-enters this listener and shows the info fragment, and the
                // transaction begun here is never committed.
                if(!liveInfo.get("YT").equals("Y")){
                    tabLayout.selectTab(tabLayout.getTabAt(0));
                    ToastUtil.showInfoToast(getResources().getString(R.string.no_chat), activity);
                }else{
                    transaction.replace(R.id.tabFrameLayout, chatFragment, null).commit();
                    // videoId is set only once onReady has parsed the link, so it is still null if
                    // chat is opened before the player is ready.
                    chatFragment.setVideoId(videoId);
                }
            }
        }
    };
    YouTubePlayerListener playerEventListener = new YouTubePlayerListener() {
        @Override
        public void onReady(YouTubePlayer yPlayer){
            ((InfoActivity)activity).setLoadingVisible(false);
            youtubePlayer = yPlayer;
            //设置播放ui和过滤器
            youtubePlayer.addListener(playerFilter);
            // The WebView container is hidden because the YouTube player owns the screen on this
            // path.
            facebookContainer.setVisibility(View.GONE);
            //利用youtube直播url找到视频id
            Pattern pattern = Pattern
                    .compile("(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200C\u200B2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*");
            Matcher matcher = pattern
                    .matcher(youtubeLink);
            // With no match, nothing is loaded and the heartbeat never starts on this path.
            if (matcher.find()) {
                videoId = matcher.group();
                youtubePlayer.loadVideo(videoId, 0);
                handler.post(reportTask);
            }
        }

        @Override
        public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
            System.out.println(error.toString());
            // The same id is loaded again, and fullscreenListener is attached again on this path.
            if(error == PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST){
                youtubePlayer.loadVideo(videoId, 0);
                youtubePlayerView.addFullScreenListener(fullscreenListener);
            }
        }

        @Override
        public void onVideoDuration(YouTubePlayer youTubePlayer, float v) {
        }

        @Override
        public void onVideoId(YouTubePlayer players, String videoId) {
        }

        @Override
        public void onVideoLoadedFraction(YouTubePlayer youTubePlayer, float v) {
        }

        @Override
        public void onPlaybackRateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackRate playbackQuality) {
        }

        @Override
        public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState playerStates) {
            switch (playerStates) {
                case UNKNOWN:
                    System.out.println("UNKNOWN YOUTUBE STATE");
                    break;
                case UNSTARTED:
                    System.out.println("YOUTUBE UNSTARTED");
                    break;
                case ENDED:
                    System.out.println("YOUTUBE ENDED");
                    break;
                case PAUSED:
                    System.out.println("YOUTUBE PAUSED");
                    break;
                case PLAYING:
                    System.out.println("YOUTUBE IS PLAYING");
                    break;
                case BUFFERING:
                    System.out.println("YOUTUBE BUFFERING");
                    break;
                case VIDEO_CUED:
                    System.out.println("YOUTUBE CUED");
                    break;
            }
        }

        @Override
        public void onCurrentSecond(YouTubePlayer youTubePlayer, float v) {
        }

        @Override
        public void onPlaybackQualityChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackQuality playbackRate) {
        }

        @Override
        public void onApiChange(YouTubePlayer youTubePlayer) {
        }

    };
    private YouTubePlayerTracker playerFilter;
    Runnable accelerometerChecker = new Runnable() {
        @Override
        public void run() {
            // Polls the system auto-rotate setting: when it is on, sensor orientation is
            // requested; when it is off, the current orientation is locked. autoRotateLocked makes
            // each request fire only when the setting changes, not on every tick.
            if (Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                if (!autoRotateLocked) {
                    ((InfoActivity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            autoRotateLocked = true;
                }
            } else {
                if (autoRotateLocked) {
                    ((InfoActivity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                            autoRotateLocked = false;
                }
            }
            // Reschedules itself every second; only the fullscreen listener and onDestroy remove
            // it.
            handler.postDelayed(accelerometerChecker, 1000);
        }
    };
    YouTubePlayerFullScreenListener fullscreenListener = new YouTubePlayerFullScreenListener() {
        @Override
        public void onYouTubePlayerEnterFullScreen() {
            // A false flag means the player's own fullscreen button fired. orientationChanging
            // tells the coming onConfigurationChanged not to call back into the player, and
            // polling pauses for 3 s around the forced rotation. A true flag means
            // onConfigurationChanged caused this event, so the flag is only cleared.
            if(!skipOrientationEvent) {

                orientationChanging = true;
                handler.removeCallbacks(accelerometerChecker);
                ((InfoActivity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                handler.postDelayed(accelerometerChecker, 3000);
            }else{
                skipOrientationEvent = false;
            }
        }
        @Override
        public void onYouTubePlayerExitFullScreen() {
            // Same handshake as entering fullscreen, forcing portrait instead.
            if(!skipOrientationEvent) {
                orientationChanging = true;
                handler.removeCallbacks(accelerometerChecker);
                ((InfoActivity) activity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                handler.postDelayed(accelerometerChecker, 3000);
            }else{
                skipOrientationEvent = false;
            }
        }
    };

    /**
     * Heartbeat driver: each run starts a ViewReporter, which reposts this runnable 30 s later
     * only after a "200" reply, so any failure ends the chain.
     */
    Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            if (!destroyed)
                new ViewReporter().start();
        }
    };

    /**
     * The platform recreates fragments through this constructor; broadcastKey then stays null.
     */
    public BroadcastFragment(){
    }

    public BroadcastFragment(Object broadcastKey){
        this.broadcastKey = broadcastKey;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player exists only after onReady, so before that resuming does nothing here.
        if (youtubePlayer!= null) {
            youtubePlayer.play();
            ((InfoActivity)activity).setLoadingVisible(false);
        }
    }

    public Map<String, String> getLiveInfo(){
        return liveInfo;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // tabLayout is set only by setupTabs after a successful load, so this guard also keeps
        // liveInfo from being read while null.
        if (tabLayout == null)
            return;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        int deviceHeight, deviceWidth;
        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        deviceHeight = displayMetrics.heightPixels;
        deviceWidth = displayMetrics.widthPixels;


        int newOrientation = newConfig.orientation;
        // The portrait branch runs only when leaving the landscape layout and the landscape branch
        // only when entering it, so repeated changes within one orientation do nothing.
        if (newOrientation  == Configuration.ORIENTATION_PORTRAIT && landscape) {
            if(liveInfo.get("YT").equals("Y")) {
                // A rotation not requested by the fullscreen listener is mirrored into the player,
                // and skipOrientationEvent makes the listener ignore the resulting exit event. A
                // requested one only clears orientationChanging.
                if(!orientationChanging) {
                    skipOrientationEvent = true;
                    youtubePlayerView.exitFullScreen();
                }else{
                    orientationChanging = false;
                }
            }else{
                // WebView path: fit a 16:9 box across the width, e.g. width 1080 gives height
                // (int)(1080 / 1.777…) = 607.
                facebookWebView.getLayoutParams().height = (int) (deviceWidth / (16f / 9f));
                facebookContainer.getLayoutParams().height = (int) (deviceWidth / (16f / 9f));
                facebookWebView.getLayoutParams().width = deviceWidth;
                facebookContainer.getLayoutParams().width = deviceWidth;
            }
            bottomImageLayout.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            tabFrame.setVisibility(View.VISIBLE);
            // The chat button returns only when the stored settings enable it, but landscape hides
            // it either way.
            if(tawkEnabled)
                messageFab.setVisibility(View.VISIBLE);
            // Only the layout-stable flag remains, so the status and navigation bars reappear.
            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(systemUiFlags);
            landscape = false;
        } else if (newOrientation == Configuration.ORIENTATION_LANDSCAPE && !landscape) {
            if(liveInfo.get("YT").equals("Y")) {
                if(!orientationChanging) {
                    skipOrientationEvent=true;
                    youtubePlayerView.enterFullScreen();
                }else{
                    orientationChanging = false;
                }
            }else{
                // Width is derived from the height at 16:9, e.g. height 1080 gives 1920, while the
                // container fills the screen width.
                facebookWebView.getLayoutParams().width = (int) (deviceHeight  * (16f / 9f));
                facebookContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                facebookWebView.getLayoutParams().height = deviceHeight;
                facebookContainer.getLayoutParams().height = deviceHeight;
            }
            bottomImageLayout.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            tabFrame.setVisibility(View.GONE);
            messageFab.setVisibility(View.GONE);
            // Immersive sticky fullscreen: both bars are hidden and return only briefly after a
            // swipe from the edge.
            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(systemUiFlags);
            landscape = true;
        }
    }
    /**
     * Performs the "show" request and posts the outcome to handler; it blocks on the task result,
     * so it runs on its own thread rather than the main one.
     */
    private class LiveInfoLoader extends Thread {

        /**
         * Returns null for null input, and also when a key is missing, in which case the exception
         * is caught.
         */
        Map<String, String> parseLiveInfo(String str) {
            Map<String, String> liveInfo = null;
            if(str==null)
                return null;
            else
                liveInfo=new HashMap<String, String>();
            // Malformed JSON also lands in the catch and yields null.
            try {
                JSONObject obj = new JSONObject(str);
                liveInfo.put("live_id", obj.getString("live_id"));
                liveInfo.put("name", obj.getString("name"));
                liveInfo.put("deps", obj.getString("deps"));
                liveInfo.put("youtube", obj.getString("youtube"));
                liveInfo.put("YT", obj.getString("YT"));
                liveInfo.put("teacher", obj.getString("teacher"));
                liveInfo.put("starttime", obj.getString("starttime"));
                liveInfo.put("endtime", obj.getString("endtime"));
                liveInfo.put("sIDs", obj.getString("sIDs"));
                liveInfo.put("snap", obj.getString("snap"));
                liveInfo.put("anonymity", obj.getString("anonymity"));
                liveInfo.put("status", obj.getString("status"));
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
            return liveInfo;
        }
        @Override
        public void run() {
            // The request arguments are the action "show" and the broadcast key; ApiRequestTask
            // turns them into the call.
            List<Object> args = new ArrayList<Object>();
            args.add("show");
            args.add(broadcastKey);
            ApiRequestTask task = new ApiRequestTask(activity, args);
            pendingTasks.add(task);
            String liveJson;
            try {
                task.executeOnExecutor(executor,"onlivebroadcasts.php?enc=");
                // get() blocks this thread until the task on executor finishes; the first result
                // element is the raw response string.
                List<Object> res=task.get();
                liveJson=(String)res.get(0);
                if(liveJson!=null && !liveJson.equals("") && !liveJson.isEmpty()) {
                    JSONObject object = new JSONObject(liveJson);
                    // viewId is set here, before any heartbeat, because reporting starts only
                    // after message 1 has led to a player.
                    viewId=object.get("view_id").toString();
                    String liveInfoStr=object.get("live").toString();
                    // The "live" value is turned back into text with toString and parsed again
                    // into a flat map of string fields.
                    liveInfo=parseLiveInfo(liveInfoStr);
                    if(liveInfo==null){
                        handler.sendEmptyMessage(152);
                    }else{
                        handler.sendEmptyMessage(1);
                    }
                }else
                    handler.sendEmptyMessage(153);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(153);
            }
        }
    }

    private class ViewReporter extends Thread {
        @Override
        public void run() {
            // Arguments: action "update", the viewId from the show response and a constant 0.
            List<Object> args = new ArrayList<Object>();
            args.add("update");
            args.add(viewId);
            args.add(0);
            ApiRequestTask task = new ApiRequestTask(activity, args);
            try {
                task.executeOnExecutor(executor,"onlivebroadcasts.php?enc=");
                List<Object> res=(List<Object>)task.get();
                // Only a first element equal to "200" keeps the heartbeat going; any other status
                // or an exception stops it with no retry.
                String status=res.get(0).toString();
                if(status.equals("200")){
                    System.out.println("Report success");
                    handler.postDelayed(reportTask,30000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Paper must be initialized before the "default" book is read. The stored "webFunctionMap"
        // sets tawkEnabled for any "TAWK" value except "0".
        Paper.init(activity);
        Book book = Paper.book("default");
        Map<String,String> webFunction = book.read("webFunctionMap", null);
        if(!webFunction.get("TAWK").equals("0"))
            tawkEnabled = true;
        ((InfoActivity)activity).setAppIconAction(true,fullscreenToggleListener);
    }

    public void setupFacebookPlayer(){
        // The chat tab is hidden on the WebView path, matching the tab listener, which allows chat
        // only when "YT" is "Y".
        tabLayout.getTabAt(1).view.setVisibility(View.INVISIBLE);
        // Height is 16:9 of the container's current width, e.g. 720 gives 405.
        facebookWebView.getLayoutParams().height = (int) (facebookContainer.getWidth() / (16f / 9f));
        facebookContainer.getLayoutParams().height = (int) (facebookContainer.getWidth() / (16f / 9f));
        facebookWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webProgress.setVisibility(ProgressBar.GONE);
                ((InfoActivity)activity).setLoadingVisible(false);
            }
            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                webProgress.setVisibility(ProgressBar.GONE);
                facebookWebView.loadData("<html>"+activity.getResources().getString(R.string.no_data)+"</html>", "text/html", null);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println(url);
                // On API 22 and lower, links aimed at the Facebook app become a VIEW intent once
                // the app is found installed, with every "intent" substring replaced by "fb". A
                // missing app gives a toast instead.
                if(url.contains("com.facebook.katana") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){//喚起fbAPP
                    try {
                        activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        String realUrl = url.replace("intent","fb");

                        Intent fbAPP = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
                        startActivity(fbAPP);
                        Log.d("MainActivity", "facebookUrl = " + realUrl);
                    } catch (PackageManager.NameNotFoundException e) {
                        ToastUtil.showInfoToast("請先安裝facebook",activity);
                    }
                }else {
                    // Every other URL stays in this WebView; returning true tells the WebView the
                    // navigation was handled here.
                    view.loadUrl(url);
                }
                return true;
            }
        });
        facebookWebView.getSettings().setJavaScriptEnabled(true);
        facebookWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        facebookWebView.getSettings().setDomStorageEnabled(true);
        facebookWebView.getSettings().setDatabaseEnabled(true);
        facebookWebView.getSettings().setAppCacheEnabled(true);
        // Loads the record's "youtube" field directly as a web page.
        facebookWebView.loadUrl(youtubeLink);


        // The heartbeat starts as soon as loading begins, not when the page finishes.
        handler.post(reportTask);
    }

    public void setupYouTubePlayer(){
        playerFilter = new YouTubePlayerTracker();
        // Lets the player view follow this fragment's lifecycle.
        getLifecycle().addObserver(youtubePlayerView);

        youtubePlayerView.setVisibility(View.GONE);
        youtubePlayerView.setVisibility(View.VISIBLE);
        // The actual video load happens in playerEventListener's onReady.
        youtubePlayerView.addYouTubePlayerListener(playerEventListener);
        youtubePlayerView.addFullScreenListener(fullscreenListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_broadcast_content, container, false);
        // The loader's result is handled on the main thread only after this method returns, so the
        // view fields below are set by the time setupTabs runs.
        liveInfoLoader = new LiveInfoLoader();
        liveInfoLoader.start();
        // bottomImageLayout, toolbar and messageFab belong to the host activity and are hidden in
        // landscape.
        bottomImageLayout = ((RelativeLayout)getActivity().findViewById(R.id.bottomImage1));
        toolbar = ((Toolbar) getActivity().findViewById(R.id.toolbar));
        tabFrame = ((FrameLayout) rootView.findViewById(R.id.tabFrameLayout));
        messageFab = (ImageView)getActivity().findViewById(R.id.message_fab);
        decorView = getActivity().getWindow().getDecorView();

        facebookContainer = (FrameLayout) rootView.findViewById(R.id.facebook_player_layout);
        webProgress = (ProgressBar) rootView.findViewById(R.id.fb_progressbar);
        facebookWebView = (WebView) rootView.findViewById(R.id.facebook_player_view);
        youtubePlayerView = (YouTubePlayerView) rootView.findViewById(R.id.youtube_player_view);
        facebookWebView.setBackgroundColor(Color.BLACK);
        return rootView;
    }
    public void setupTabs() {
        tabLayout = (TabLayout) rootView.findViewById(R.id.infoChatTabLayout);
        infoFragment = new BroadcastInfoFragment();
        chatFragment = new BroadcastChatFragment();
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // On API 22 and lower the chat tab is hidden for every broadcast.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            tabLayout.getTabAt(1).view.setVisibility(View.INVISIBLE);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.tabFrameLayout, infoFragment, null).commit();
        // Auto-rotate polling starts only once a broadcast has loaded.
        handler.post(accelerometerChecker);
        // init player
        if(liveInfo.get("YT").equals("Y")) {
            setupYouTubePlayer();
        }else
            setupFacebookPlayer();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set first so that handler messages and reportTask runs still queued do
        // nothing; pending callbacks are also removed.
        destroyed = true;
        executor.shutdown();
        handler.removeCallbacks(reportTask);
        handler.removeCallbacks(accelerometerChecker);
    }
}
