/*
 * Plays one video with ExoPlayer inside its host activity, switches between a portrait layout and
 * a landscape full-screen layout, and offers a playback-speed menu. The caller sets the video data
 * and type with setVideoData, or sets a known address and position with restoreState, before
 * onCreateView runs. For "free_video", onCreateView starts a background fetch of the stream
 * address using entry 0's fkeyid and reads the width and height from that entry's resolution text.
 * Lifecycle callbacks chosen by SDK level build the player in initializePlayer and tear it down in
 * releasePlayer, and the saved play flag, window and position carry playback across a rebuild. On
 * a player error the listener makes one more fetch with an mp4 endpoint, and the fetch thread
 * passes each address it gets to the player on the UI thread.
 */
package app.account;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.PagerSlidingTabStrip;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec_itraining_juguang.lol.R;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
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
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.PlayerView;


import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class VideoFragment extends Fragment {
    /**
     * Read and flipped only by fullscreenClickListener, which uses it to decide whether the next
     * tap enters or leaves full screen.
     */
    public boolean fullscreen = false;//現在影片是否全螢幕
    /**
     * Set in onCreateView when the TAWK switch is not "0"; when true, leaving full screen shows
     * messageFab again.
     */
    private boolean tawkEnabled=false;
    private ImageView messageFab;

    /**
     * Stays false unless restoreState runs with no player, a free video with a known size is
     * initialized, or a released player had been playing.
     */
    private boolean playWhenReady = false;

    /**
     * Set when the first fetch already uses the mp4 endpoint (below Lollipop) or after the single
     * retry, so onPlayerError starts at most one extra fetch.
     */
    private boolean errorRetried = false;
    private DefaultControlDispatcher controlDispatcher;
    /**
     * speedLabel must read "x " followed by a rate that matches a rate view's tag, for example "x
     * 1", because rateClickListener splits it on "x " and looks up that tag.
     */
    private String videoType, videoUrl, speedLabel;
    /**
     * windowIndex and positionMs are saved by releasePlayer and passed to seekTo in
     * initializePlayer; both are zero on the first build.
     */
    private int windowIndex = 0;
    private long positionMs = 0;
    /**
     * Zero means the size is unknown, and initializePlayer then skips auto-play and the fixed
     * aspect ratio.
     */
    private float videoWidth = 0, videoHeight = 0;
    private SimpleExoPlayer player;
    private AspectRatioFrameLayout aspectRatioLayout;
    private PlayerView playerView;
    public ImageView fullscreenButton;
    private TextView titleView,playbackSpeedView;
    public ProgressBar loadingView;
    private View rootView;
    private List<Map<String, Object>> videoData;
    /**
     * A single worker thread, so ApiRequestTask requests run one after another, never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private TextView rate05View, rate1View, rate125View, rate15View, rate175View, rate2View;
    private LinearLayout rateList;
    /**
     * Must be called before onCreateView, which calls videoType.equals and reads entry 0 of videoData. Only
     * entry 0 is ever read.
     */
    public void setVideoData(List<Map<String, Object>> videoData, String videoType){
        this.videoType = videoType;
        this.videoData = videoData;
        System.out.println("VIDEO DATA " + this.videoData.toString());
    }
    /**
     * Sets playWhenReady to true if no player exists yet; otherwise it keeps the live player's
     * flag. A videoUrl set here lets initializePlayer load it without a fetch.
     */
    public void restoreState(String videoUrl, int currentWindow, long playbackPosition, String videoType){
        playWhenReady = player == null ? true : player.getPlayWhenReady();
        this.videoType = videoType;
        this.videoUrl = videoUrl;
        windowIndex = currentWindow;
        positionMs = playbackPosition;
    }

    /**
     * Takes the first run of digits as the width and the second as the height; "1280x720" gives
     * 1280 and 720. If only one number is found, the height stays 0.
     */
    private void parseVideoResolution(){
        String resolution = (String) videoData.get(0).get("resolution");
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(resolution);
        if (matcher.find()) {
            videoWidth = Float.parseFloat(matcher.group());
        }
        if (matcher.find()) {
            videoHeight = Float.parseFloat(matcher.group());
        }
    }
    /**
     * An "hls" value of 1 picks the m3u8 endpoint on Lollipop and above, or the mp4 endpoint below
     * it; any other number picks playcourse.php. A value that is not a number makes parseInt
     * throw.
     */
    private void startPlayback(){
        UrlFetchThread getVideoAddressThread;
        if(Integer.parseInt((String)videoData.get(0).get("hls")) == 1){
            System.out.println("這是個m3u8影片");
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                getVideoAddressThread = new UrlFetchThread("m/%s.mp4?enc=");
                errorRetried = true;
            } else{
                getVideoAddressThread = new UrlFetchThread("m/%s.m3u8?enc=");
            }
        } else{
            System.out.println("這是個mp4影片");
            getVideoAddressThread = new UrlFetchThread("playcourse.php?enc=");
        }
        // The fetch runs on its own thread because it blocks on the task result. videoUrl is
        // written from that thread, which then hands it to the player on the UI thread.
        getVideoAddressThread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fetch starts before the views exist. If it finishes first, initializePlayer loads
        // videoUrl. If the player is built first, the fetch thread hands it the address.
        if(videoType.equals("free_video")){
            startPlayback();
            parseVideoResolution();
        }
        Paper.init(getContext());
        // The map holds feature switches as strings. A TAWK value other than "0" enables the
        // message button, and a quickplay value other than "1" hides the speed control.
        Map<String, String> functionMap = Paper.book("default").read("webFunctionMap", null);
        if(!functionMap.get("TAWK").equals("0")){
            tawkEnabled=true;
        }
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_exoplayer, container, false);
        // The message button belongs to the host activity's layout, not this fragment's.
        messageFab=getActivity().findViewById(R.id.message_fab);
        titleView = rootView.findViewById(R.id.auditTitle);
        playerView = rootView.findViewById(R.id.fragment_video_view);
        playbackSpeedView = rootView.findViewById(R.id.exo_playback_speed);
        // The first label comes from the layout text, so that text must follow the "x <rate>" form
        // that rateClickListener splits.
        speedLabel = playbackSpeedView.getText().toString();
        if(!functionMap.get("quickplay").equals("1")){
            playbackSpeedView.setVisibility(View.GONE);
        }
        aspectRatioLayout = rootView.findViewById(R.id.fragment_video_layout);
        rateList = rootView.findViewById(R.id.rate_list);
        rate05View = rootView.findViewById(R.id.rate0_5);
        rate1View = rootView.findViewById(R.id.rate1);
        rate125View = rootView.findViewById(R.id.rate1_25);
        rate15View = rootView.findViewById(R.id.rate1_5);
        rate175View = rootView.findViewById(R.id.rate1_75);
        rate2View = rootView.findViewById(R.id.rate_2);
        fullscreenButton = rootView.findViewById(R.id.exo_fullscreen);
        loadingView = rootView.findViewById(R.id.exo_loading);

        // Sets the rewind and fast-forward steps to 5000 ms each.
        controlDispatcher = new DefaultControlDispatcher(5000L, 5000L);
        return rootView;
    }
    /**
     * For "free_video" it also hides or restores the activity's toolbar, bottom image, tab strip,
     * title and message button, and resizes the video frame. Other types only switch the
     * orientation and the icon.
     */
    final private View.OnClickListener fullscreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(videoType.equals("free_video")){//免費教室
                Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
                RelativeLayout bottomImageView = getActivity().findViewById(R.id.bottomImage1);
                PagerSlidingTabStrip slidingTabStrip= getActivity().findViewById(R.id.classesContentTabs);

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // The metrics are read before the orientation request takes effect. On a 1080x2280
                // portrait screen, entering full screen sets the height to 1080, the short side of
                // the coming landscape screen. Leaving from landscape also reads 1080 as
                // srcHeight.
                int srcWidth = metrics.widthPixels;
                int srcHeight = metrics.heightPixels;

                View decorView = getActivity().getWindow().getDecorView();
                int uiOptions;
                if(fullscreen){//顯示
                    if(tawkEnabled){
                        messageFab.setVisibility(View.VISIBLE);
                    }
                    fullscreenButton.setImageResource(R.drawable.exo_ic_fullscreen_enter);
                    titleView.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.VISIBLE);
                    bottomImageView.setVisibility(View.VISIBLE);
                    slidingTabStrip.setVisibility(View.VISIBLE);
                    // For a 1280x720 video this ratio is about 1.78, so the fit mode gives the
                    // frame a 16:9 shape inside the given height.
                    aspectRatioLayout.setAspectRatio(videoWidth / videoHeight);
                    aspectRatioLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    // Only LAYOUT_STABLE remains, which drops the hide-navigation, fullscreen and
                    // immersive flags set when entering.
                    uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)aspectRatioLayout.getLayoutParams();
                    params.gravity = Gravity.CENTER;
                    params.height=srcHeight;
                    aspectRatioLayout.setLayoutParams(params);
                    fullscreen = false;
                }else{
                    messageFab.setVisibility(View.GONE);
                    fullscreenButton.setImageResource(R.drawable.exo_ic_fullscreen_exit);
                    titleView.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                    bottomImageView.setVisibility(View.GONE);
                    slidingTabStrip.setVisibility(View.GONE);
                    Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    // With immersive sticky, the status and navigation bars stay hidden and show
                    // only briefly after a swipe from the edge.
                    uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)aspectRatioLayout.getLayoutParams();
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    params.height = srcWidth;
                    aspectRatioLayout.setLayoutParams(params);
                    fullscreen = true;
                }
                // Applies whichever flag set the chosen branch built.
                decorView.setSystemUiVisibility(uiOptions);
            }else{
                boolean fullscreenState = fullscreen;
                ImageView fullscreenButton = VideoFragment.this.fullscreenButton;
                if(fullscreenState){
                    fullscreenButton.setImageResource(R.drawable.exo_ic_fullscreen_enter);
                    Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    fullscreen = false;
                }else{
                    fullscreenButton.setImageResource(R.drawable.exo_ic_fullscreen_exit);
                    Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    fullscreen = true;
                }
            }
        }
    };

    /**
     * bringToFront draws the speed list above its siblings, such as the player view, when it
     * opens.
     */
    final private View.OnClickListener rateListToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(rateList.getVisibility() == View.GONE){
                rateList.setVisibility(View.VISIBLE);
                rateList.bringToFront();
            }else{
                rateList.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Each rate view's tag is its rate as text. With speedLabel "x 1" and a tap on the view tagged
     * "1.5", the "1" view turns white, the tapped view turns blue, the player runs at 1.5, and the
     * label becomes "x 1.5".
     */
    final private View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Strips the "x " prefix so the old rate can find its view by tag.
            speedLabel = speedLabel.split("x ")[1];
            TextView lastRateView = rootView.findViewWithTag(speedLabel);
            lastRateView.setTextColor(Color.WHITE);
            String rateString = v.getTag().toString();
            ((TextView) v).setTextColor(Color.parseColor("#2196F3"));
            float rate = Float.parseFloat(rateString);
            PlaybackParameters param = new PlaybackParameters(rate);
            player.setPlaybackParameters(param);
            rateList.setVisibility(View.GONE);
            speedLabel = "x " + rateString;
            playbackSpeedView.setText(speedLabel);
        }
    };
    /**
     * Holds the endpoint pattern that is sent with the video's fkeyid. The thread blocks on get(),
     * so it must not run on the UI thread.
     */
    private class UrlFetchThread extends Thread{
        String url;
        UrlFetchThread(String url){
            this.url = url;
        }
        @Override
        public void run() {

            List<Object> apiValues = new ArrayList<>();
            apiValues.add(videoData.get(0).get("fkeyid"));
            AsyncTask<String, Integer, List<Object>> getVideoUrlTask = new ApiRequestTask(getActivity(), apiValues);
            getVideoUrlTask.executeOnExecutor(executor, url);
            try{
                // The address is the first element of the task result. If the task throws,
                // videoUrl keeps its earlier value.
                videoUrl = (String) (getVideoUrlTask.get().get(0));
            } catch (Exception e){
                e.printStackTrace();
            }
            if(videoUrl == null){
                System.out.println("拿不到網址");
            } else{
                System.out.println("得到網址了 : " + videoUrl);
                // The address is handed to the player on the UI thread, whether it is the first
                // address or the fallback after an error.
                final String address = videoUrl;
                // Does nothing once the fragment is detached, because getActivity then returns
                // null.
                if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A released player is skipped; the next initializePlayer loads videoUrl
                        // instead.
                        if(player == null) return;
                        player.setMediaItem(MediaItem.fromUri(address));
                        player.prepare();
                    }
                });
            }
        }
    }

    /**
     * Builds a new player each time it is called and wires the view, controls and listeners to it.
     * Any exception is printed and swallowed, so the fragment stays up without playback.
     */
    public void initializePlayer(){
        try{
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(rootView.getContext());
            // Limits track selection to standard-definition video sizes.
            trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd());
            // Sets 8000 ms connect and read timeouts and allows redirects across http and https.
            DefaultHttpDataSourceFactory upstreamFactory = new DefaultHttpDataSourceFactory(ExoPlayerLibraryInfo.DEFAULT_USER_AGENT, 8000, 8000, true);
            DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(rootView.getContext(), upstreamFactory);
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(defaultDataSourceFactory);
            player = new SimpleExoPlayer.Builder(rootView.getContext())
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setTrackSelector(trackSelector)
                    .build();
            playerView.setPlayer(player);
            playerView.setControlDispatcher(controlDispatcher);

            // A free video with a known size auto-plays and gets a fixed aspect ratio. For other
            // videos the controller stays on screen, because a timeout of 0 disables auto-hide and
            // touches no longer hide it.
            if(videoType.equals("free_video") && videoHeight != 0 && videoWidth != 0){
                playWhenReady = true;
                titleView.setVisibility(View.VISIBLE);
                titleView.setText((String) videoData.get(0).get("title"));
                aspectRatioLayout.setAspectRatio(videoWidth / videoHeight);
                aspectRatioLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            } else{
                playerView.setControllerShowTimeoutMs(0);
                playerView.setControllerHideOnTouch(false);
            }
            // The type "fullscreen_landscape_fragment" has no full-screen toggle.
            if(videoType.equals("fullscreen_landscape_fragment")){
                fullscreenButton.setVisibility(View.GONE);
            }

            // Until the free video's fetch ends there is no address; UrlFetchThread sets it then.
            if(videoUrl != null) player.setMediaItem(MediaItem.fromUri(videoUrl));
            player.setPlayWhenReady(playWhenReady);

            // Restores the saved position, or 0 in window 0 on the first build.
            player.seekTo(windowIndex, positionMs);
            player.addListener(playerListener);
            playbackSpeedView.setOnClickListener(rateListToggleListener);
            rate05View.setOnClickListener(rateClickListener);
            rate1View.setOnClickListener(rateClickListener);
            rate125View.setOnClickListener(rateClickListener);
            rate15View.setOnClickListener(rateClickListener);
            rate175View.setOnClickListener(rateClickListener);
            rate2View.setOnClickListener(rateClickListener);
            fullscreenButton.setOnClickListener(fullscreenClickListener);

            player.prepare();
            // Later visibility of the spinner is driven by onPlaybackStateChanged.
            loadingView.setVisibility(View.GONE);//準備好了就把轉圈圈關掉
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saves the play flag, position and window so the next initializePlayer resumes from the same
     * point. Setting player to null lets onResume rebuild it.
     */
    private void releasePlayer(){
        // A second call does nothing because player is already null.
        if(player != null){
            playWhenReady = player.getPlayWhenReady();
            positionMs = player.getCurrentPosition();
            windowIndex = player.getCurrentWindowIndex();
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        boolean hideOnTouch = true;
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            playerView.showController();
            hideOnTouch = false;
            playerView.setControllerShowTimeoutMs(0);
        }else{
            playerView.setControllerShowTimeoutMs(5000);
        }
        playerView.setControllerHideOnTouch(hideOnTouch);
    }
    /**
     * The player is created and released in paired callbacks chosen by Util.SDK_INT against 24: below 24
     * it uses onResume and onPause, and at 24 or above it uses onStart and onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(Util.SDK_INT < 24){
            releasePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // K0 also rebuilds the player whenever it is null, regardless of Util.SDK_INT.
        if(Util.SDK_INT < 24 || player == null){
            initializePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(Util.SDK_INT >= 24){
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(Util.SDK_INT >= 24){
            releasePlayer();
        }
    }
    /**
     * Only player errors and playback state changes are handled; the other callbacks keep their defaults.
     */
    private final Player.EventListener playerListener = new Player.EventListener() {

















        // Shows a message, then makes one attempt with the mp4 endpoint of the video data's key;
        // the home dialog's video has no video data. errorRetried stops any further attempts.
        @Override
        public void onPlayerError(ExoPlaybackException playbackError) {
            // The toast uses getResources, so this needs the fragment to still be attached.
            System.out.println("影片發生錯誤: " + playbackError.toString());
            ToastUtil.showInfoToast(getResources().getString(R.string.play_video_error), getContext());
            if(!errorRetried && videoData != null){
                new UrlFetchThread("m/%s.mp4?enc=").start();
                errorRetried = true;
            }
        }



        @Override
        public void onPlaybackStateChanged(int state) {
            // The spinner is visible only while the player is buffering, and hidden in the idle,
            // ready and ended states.
            loadingView.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
        }


    };
}
