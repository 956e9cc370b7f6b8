/*
 * Binds a list of video rows into a RecyclerView and drives switching playback from the playing
 * row to one the user picks. Row thumbnails download on background threads into a bitmap cache
 * held by the playback fragment, capped at 30 entries and looked up by row position through
 * indexOfSort. Picking a row runs a chain of worker threads, each blocking on an ApiRequestTask
 * and posting a numbered message to the handler. The chain is a point check (9 or direct, then 3,
 * 4 or 153), an optional point dialog, the movie info request (5), a large cover download (6), a
 * play report (7) and finally finishSwitch. Worker threads write the shared fields pointInfo,
 * movieInfo and the controller's cache, and the handler reads them once the message arrives.
 * playingPosition and pendingPosition track the playing row and the chosen one.
 */
package app.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.awesome.TextAwesome;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.VideoPlayerFragment;

/**
 * Adapter whose every row uses the same item_portrait_video layout and is filled from a map keyed
 * by strings such as "fkeyid", "Unit", "teacher", "scount" and "points". It also owns the dialogs
 * and threads that switch playback to a chosen row.
 */
public class VideoListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    private Resources resources;
    /**
     * Fragment that holds the playback state, the row thumbnail cache, the download bookkeeping
     * (isWatched/putWatched) and the current video data. Nearly every lookup and update in this
     * adapter goes through it.
     */
    private VideoPlayerFragment playbackController;

    /**
     * Row data; each map is read by key at bind time and when dialogs or requests are built, so
     * every index used must be within this list.
     */
    private List<Map<String, Object>> items;
    /**
     * Captured once in the constructor, so getItemCount keeps reporting the original size even if
     * the list changes later.
     */
    private int itemCount;
    private RecyclerView recyclerView;

    /**
     * Zero until the first bind measures a card; from then on every row reuses that one height.
     */
    private int cardHeight;
    /**
     * Each dialog is kept so that opening a new one of the same kind first cancels the one still
     * showing.
     */
    private Dialog infoDialog, pointDialog, confirmDialog;
    /**
     * Single-thread executors: requestExecutor queues the point check, movie info, big cover and
     * play report requests one after another, while imageExecutor runs thumbnail downloads one at
     * a time apart from them.
     */
    private ExecutorService requestExecutor = Executors.newSingleThreadScheduledExecutor(),
            imageExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Most recently started thumbnail thread; each one is also handed to the controller through
     * addThread.
     */
    private ImageLoadThread currentImageThread;
    /**
     * playingPosition is the row marked as now playing (-1 for none). pendingPosition is the row
     * chosen for the next switch; finishSwitch copies it into playingPosition.
     */
    private int playingPosition = -1, pendingPosition = -1;
    /**
     * pointInfo is written by PointCheckThread and read by handler case 3 and checkPlayAccess.
     * movieInfo is written by MovieInfoThread and read by handler case 6, so each is read only
     * after the message that follows its write.
     */
    private Map<String, Object> pointInfo, movieInfo;
    private boolean canSelect = true;

    /**
     * The context must be an InfoActivity, because it is cast to that type here and throughout.
     * The starting playing row comes from the controller's current index.
     */
    public VideoListAdapter2 (List<Map<String, Object>> list, Context context, RecyclerView
            recyclerView, VideoPlayerFragment controller) {
        super();
        this.context = context;
        resources = context.getResources();
        canSelect = true;
        ((InfoActivity) context).setupVideoPage();
        playbackController = controller;
        this.inflater = LayoutInflater.from(context);
        items = list;
        this.recyclerView = recyclerView;
        // Snapshot of the row count used by getItemCount and selectByFkeyId.
        itemCount = list.size();
        playingPosition = controller.getCurrentIndex();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not consulted; every row is inflated from the same portrait layout,
        // unattached so RecyclerView can add it.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_portrait_video, parent, false);
        VideoViewHolder viewHolder = new VideoViewHolder(itemView);
        System.out.println("直式item開始建立view");
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Resets the row's section visibility on each bind, because holders are recycled and may carry
     * state from another row. It then fills the texts from the row's map, sizes the content area
     * and sets the thumbnail from the cache or starts its download.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final VideoViewHolder videoHolder = (VideoViewHolder) holder;

        videoHolder.headerLayout.setVisibility(View.GONE);
        videoHolder.contentLayout.setVisibility(View.VISIBLE);
        videoHolder.dividerLayout.setVisibility(View.GONE);
        videoHolder.pointLayout.setVisibility(View.VISIBLE);
        videoHolder.otherCourseLayout.setVisibility(View.VISIBLE);
        videoHolder.otherClassLayout.setVisibility(View.GONE);

        // The unit line is shown only when "Unit" is present and not the empty string; otherwise
        // the whole unit layout is hidden.
        if (items.get(position).get("Unit") != null && !items.get(position).get("Unit").equals("")) {
            videoHolder.unitLayout.setVisibility(View.VISIBLE);
            videoHolder.unitText.setText(" : " + (String) items.get(position).get("Unit"));
        } else {
            videoHolder.unitLayout.setVisibility(View.GONE);
        }
        // A user view count equal to the string "0" shows in red; any other value shows in black.
        videoHolder.watchUserCount.setTextColor(items.get(position).get("scount").equals("0") ?
                Color.RED : Color.BLACK);
        // Every row shows the same user image, taken from the activity.
        videoHolder.watchUserImage.setImageBitmap(((InfoActivity) context).getUserBitmap());
        videoHolder.watchUserCount.setText((String) items.get(position).get("scount"));
        videoHolder.watchOtherCount.setText((String) items.get(position).get("count"));
        videoHolder.teacherText.setText(" : " + (String) items.get(position).get("teacher"));
        videoHolder.timeText.setText(" : " + (String) items.get(position).get("time_log"));
        // Concatenating with "" turns the points value into text whatever its type, so numeric
        // values display too.
        videoHolder.pointText.setText(items.get(position).get("points") + "");

        // Measuring with 0, 0 passes UNSPECIFIED specs, so the card reports its natural height.
        // This happens only on the first bind, and the value is cached for all rows.
        if (cardHeight == 0) {
            videoHolder.contentLayout.measure(0, 0);
            videoHolder.cardLayout.measure(0, 0);
            cardHeight = videoHolder.cardLayout.getMeasuredHeight();
            System.out.println("card : " + videoHolder.cardLayout.getMeasuredHeight() + ", " + "" +
                    "content : " + videoHolder.contentLayout.getMeasuredHeight());
        }
        // The content area is the card height plus one normal margin; for example a 300 px card
        // with a 16 px margin gives 316 px.
        videoHolder.contentLayout.getLayoutParams().height = cardHeight + resources
                .getDimensionPixelSize(R.dimen.margin_normal_size);

        // The now-playing label is shown only on the row equal to playingPosition, so a rebind
        // after playingPosition changes moves the label.
        if (playingPosition == position) {
            videoHolder.nowPlayText.setVisibility(View.VISIBLE);
        } else {
            videoHolder.nowPlayText.setVisibility(View.GONE);
        }

        // indexOfSort maps a row position to its slot in the controller's bitmap cache; -1 means
        // no thumbnail is cached for that row yet.
        int index = playbackController.indexOfSort(position);
        if (index != -1) {
            System.out.println("有圖源");
            videoHolder.courseImage.setImageBitmap(playbackController.getBitmapAt(index));
        } else {
            // Shows the placeholder thumbnail until a download finishes and the row is refreshed.
            StyleManager.setVideoThumbnail(videoHolder.courseImage);

            String fkeyid = (String) items.get(position).get("fkeyid");
            // Starts a download only when isWatched reports none for this fkeyid; the row is
            // marked with putWatched before its thread starts.
            if (!playbackController.isWatched(fkeyid)) {
                System.out.println("沒有圖源, 開線程下載");
                // The row is marked before its thread starts so that a rebind during the download
                // does not start a second one. ImageLoadThread clears the mark when it ends,
                // whether or not it got an image.
                playbackController.putWatched(fkeyid, true);
                currentImageThread = new ImageLoadThread(position, fkeyid);
                // Registers the thread with the controller before it starts.
                playbackController.addThread(currentImageThread);
                currentImageThread.start();
            } else {
                System.out.println("沒有圖源, 但已經開線程下載");
            }
        }
    }

    /**
     * Looks up the row's views once per holder and makes the whole row respond to tap (switch
     * video) and long press (info dialog).
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        TextView teacherText, timeText, pointText, unitText, nowPlayText;
        NoAweText watchOtherCount, watchUserCount;
        ImageView courseImage, watchUserImage, pointImage;
        LinearLayout dividerLayout, otherCourseLayout, otherClassLayout,
                headerLayout, unitLayout, contentLayout;
        FrameLayout pointLayout, cardLayout;

        public VideoViewHolder(View itemView) {
            super(itemView);
            pointImage = (ImageView) itemView.findViewById(R.id.portraitPointImg);
            watchUserImage = (ImageView) itemView.findViewById(R.id.otherCourseWatchUserImg);
            watchUserCount = (NoAweText) itemView.findViewById(R.id.otherCourseWatchUser);
            TextAwesome watchOtherImage = (TextAwesome) itemView.findViewById(R.id
                    .otherCourseWatchOtherImg);
            watchOtherCount = (NoAweText) itemView.findViewById(R.id.otherCourseWatchOther);
            courseImage = (ImageView) itemView.findViewById(R.id.img);
            unitText = (TextView) itemView.findViewById(R.id.otherCorseUnit);
            teacherText = (TextView) itemView.findViewById(R.id.otherCourseTeacher);
            timeText = (TextView) itemView.findViewById(R.id.otherCourseTime);
            pointText = (TextView) itemView.findViewById(R.id.otherCorsePoint);
            TextView headerText = (TextView) itemView.findViewById(R.id.headerText);
            TextView otherClassTitle = (TextView) itemView.findViewById(R.id
                    .otherClassTitle);
            TextView otherClassCount = (TextView) itemView.findViewById(R.id
                    .otherClassCount);
            nowPlayText = (TextView) itemView.findViewById(R.id.nowPlay);
            headerLayout = (LinearLayout) itemView.findViewById(R.id.headerLayout);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.contentLayout);
            pointLayout = (FrameLayout) itemView.findViewById(R.id.pointLayout);
            dividerLayout = (LinearLayout) itemView.findViewById(R.id.dividerLayout);
            unitLayout = (LinearLayout) itemView.findViewById(R.id.unitLayout);
            otherClassLayout = (LinearLayout) itemView.findViewById(R.id.otherClassLayout);
            otherCourseLayout = (LinearLayout) itemView.findViewById(R.id.otherCourseLayout);
            LinearLayout tabletLayout = (LinearLayout) itemView.findViewById(R.id.forTabletVideo);
            cardLayout = (FrameLayout) itemView.findViewById(R.id.cardLayout);

            // Applies the shared style to the points icon once per holder rather than on every
            // bind.
            StyleManager.applyDefaultStyle(pointImage, false);

            // Both listeners are set on the root view, so a tap anywhere on the row counts.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return -1 while the row is being removed or laid out;
            // onItemSelected ignores -1.
            int position = getAdapterPosition();
            onItemSelected(position);
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            DismissListener dismissListener = new DismissListener(position);
            System.out.println("長點擊了第 " + position + " 個位置的item");
            View view = inflater.inflate(R.layout.alertdialog_deduction, null);
            LinearLayout dialogTitleLayout = (LinearLayout) view.findViewById(R
                    .id.dialogTitleLayout);
            LinearLayout dialogBottomLayout = (LinearLayout) view.findViewById(R
                    .id.dialogBottomLayout);
            StyleManager.applyDefaultStyle(dialogTitleLayout, false);
            StyleManager.applyDefaultStyle(dialogBottomLayout, false);
            TextView dialogTitle = (TextView) view.findViewById(R.id.dialogTitle);
            Button positiveButton = (Button) view.findViewById(R
                    .id.positiveButton);
            Button negativeButton = (Button) view.findViewById(R
                    .id.negativeButton);
            LinearLayout vidroInfo = (LinearLayout) view.findViewById(R
                    .id.vidroInfo);
            FrameLayout pointLayout = (FrameLayout) view.findViewById(R
                    .id.pointLayout);
            LinearLayout dividerButton = (LinearLayout) view.findViewById(R
                    .id.dividerButton);
            TextView commandText = (TextView) view.findViewById(R
                    .id.commandText);
            TextView videoCourse = (TextView) view.findViewById(R.id
                    .videoCourse);
            TextView videoUnit = (TextView) view.findViewById(R.id
                    .videoUnit);
            TextView videoTeacher = (TextView) view.findViewById(R.id
                    .videoTeacher);
            TextView rateOfProgress = (TextView) view.findViewById(R.id
                    .rateOfProgress);
            TextView videoTime = (TextView) view.findViewById(R.id
                    .videoTime);
            TextView videoPoint = (TextView) view.findViewById(R.id
                    .videoPoint);
            ImageView commandBMP = (ImageView) view.findViewById(R.id
                    .dialogIcon);

            // The class line comes from the controller's current video data ("sName"), which
            // MovieInfoThread last stored, not from the pressed row's map.
            commandText.setText(resources.getString(R.string.classes) + " : " + (String)
                    playbackController.getVideoData().get("sName"));

            // Any info dialog still open is cancelled so only one shows at a time.
            if (infoDialog != null) {
                infoDialog.cancel();
            }
            infoDialog = new Dialog(context);
            infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Hides the points section, the button divider and the cancel button, leaving a single
            // OK button.
            pointLayout.setVisibility(View.GONE);
            vidroInfo.setVisibility(View.VISIBLE);
            dividerButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);

            // The preview is 40 dp tall with a 4:3 width; at a density of 2 that is 80 px tall and
            // 80 / 3 * 4 = 106.67, truncated to 106 px wide.
            int height = ((int) InfoActivity.dpToPx(40, context));
            LinearLayout.LayoutParams commandBmpLp = (LinearLayout
                    .LayoutParams) commandBMP.getLayoutParams();
            commandBmpLp.height = height;
            commandBmpLp.width = (int) (height / 3f * 4f);

            // The playing row shows the controller's cover bitmap unless the controller reports it
            // invalid. Other rows show their cached thumbnail, or nothing if none is cached.
            if (position == playingPosition) {
                if (!playbackController.isNowPlayBitmapInvalid()) {
                    commandBMP.setImageBitmap(playbackController.getCoverBitmap());
                }
            } else {
                int i = playbackController.indexOfSort(position);
                if (i != -1) {
                    System.out.println("有圖源");
                    commandBMP.setImageBitmap(playbackController.getBitmapAt(i));
                }
            }

            System.out.println("長點擊其他單元");
            // Unit, points and course lines are hidden because the unit is folded into the title
            // below. The points text is still set, but it stays hidden.
            videoUnit.setVisibility(View.GONE);
            videoPoint.setVisibility(View.GONE);
            videoCourse.setVisibility(View.GONE);
            String extend = "";
            // For a unit "A", the title becomes the course name followed by " (<unit label> : A)";
            // with no unit, the suffix stays empty.
            if (items.get(position).get("Unit") != null && !items.get(position)
                    .get("Unit").equals("")) {
                extend = " (" + resources.getString(R.string.unit) + " : " + (String) items.get(position)
                        .get("Unit") + ")";
            }
            dialogTitle.setText((String) items.get(position).get("Course") + extend);
            videoTeacher.setText(resources.getString(R.string.teacher) + " : " + (String) items.get
                    (position).get("teacher"));

            // The page-view line shows the row's "scount", the same value the row shows next to
            // the user image.
            rateOfProgress.setText(resources.getString(R.string.page_view) + " : " + (String) items.get
                    (position).get("scount"));
            videoTime.setText(resources.getString(R.string.time) + " : " + (String) items.get
                    (position).get("time_log"));
            videoPoint.setText(resources.getString(R.string.points) + " : " +
                    items.get(position).get("points"));

            // The single OK button only cancels the dialog through DismissListener.
            positiveButton.setText(resources.getString(R.string.ok));
            positiveButton.setOnClickListener(dismissListener);
            infoDialog.setContentView(view);
            infoDialog.show();
            return true;
        }
    }

    /**
     * Posts message 9 so that fetchPoints, which touches views, runs on the handler's thread even
     * when this is called from elsewhere.
     */
    public void requestPointCheck (int position) {
        Message msg = handler.obtainMessage(9);
        msg.arg1 = position;
        handler.sendMessage(msg);
    }

    /**
     * Starts a switch to the given row unless it is -1 or already playing. If the controller
     * reports the video finished, or the loading flag is set, the point check starts at once.
     * Otherwise the user is asked first with the two-video confirmation dialog.
     */
    public void onItemSelected (int position) {
        System.out.println("點擊了第 " + position + " 個位置的item" + " 可否點選 : " + canSelect);

        if (position != playingPosition && position != -1) {
            canSelect = false;
            // Recorded before any dialog or thread runs, because finishSwitch at the end of the
            // chain reads this field, not a message argument.
            pendingPosition = position;
            if (playbackController.isVideoFinishedFlag()) {
                System.out.println("沒有影片正在播放, 不跳詢問視窗");
                fetchPoints(position);
            } else if (playbackController.isLoadingFlag()) {
                System.out.println("已經準備好跳轉");
                fetchPoints(position);
            } else {
                System.out.println("有影片正在播放或者暫停, 跳出詢問視窗");
                showConfirmDialog(position);
            }
        } else {
            if (position == playingPosition) {
                System.out.println("此item現正播放中");
            }
        }
    }

    /**
     * Changes playingPosition at once, then posts message 8 so the label update happens on the
     * handler's thread. The second argument is the row whose label must be cleared; it shadows the
     * field of the same name.
     */
    public void updatePlaying (int position, int pendingPosition) {
        System.out.println("現在nowPlay = " + playingPosition);
        playingPosition = position;
        System.out.println("更新nowPlay = " + playingPosition);
        Message msg = handler.obtainMessage(8);
        msg.arg1 = position;
        msg.arg2 = pendingPosition;
        handler.sendMessage(msg);
    }

    /**
     * Message 153 hides the loading indicator and shows the change-failed toast.
     */
    public void notifyChangeFailed () {
        handler.sendEmptyMessage(153);
    }

    /**
     * Shows a confirmation dialog that can only be closed with its buttons. It compares the
     * playing video (top panel, read from playingPosition) with the chosen one (bottom panel), so
     * playingPosition must be a valid row index here. Both buttons go to SwitchConfirmListener.
     */
    private void showConfirmDialog (int newPosition) {
        canSelect = true;
        SwitchConfirmListener switchListener = new SwitchConfirmListener(newPosition);
        if (confirmDialog != null) {
            confirmDialog.cancel();
        }
        confirmDialog = new Dialog(context);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.alertdialog_deduction, null);
        LinearLayout dialogTitleLayout = (LinearLayout) view.findViewById(R
                .id.dialogTitleLayout);
        LinearLayout dialogBottomLayout = (LinearLayout) view.findViewById(R
                .id.dialogBottomLayout);
        Button positiveButton = (Button) view.findViewById(R
                .id.positiveButton);
        Button negativeButton = (Button) view.findViewById(R
                .id.negativeButton);
        LinearLayout vidroInfo = (LinearLayout) view.findViewById(R
                .id.vidroInfo);
        FrameLayout pointLayout = (FrameLayout) view.findViewById(R
                .id.pointLayout);
        LinearLayout dividerButton = (LinearLayout) view.findViewById(R
                .id.dividerButton);
        LinearLayout secondVideo = (LinearLayout) view.findViewById(R
                .id.secondVideo);

        // Unlike the other dialogs, this one hides its title bar and styles only the bottom bar.
        dialogTitleLayout.setVisibility(View.GONE);
        StyleManager.applyDefaultStyle(dialogBottomLayout, false);

        vidroInfo.setVisibility(View.VISIBLE);
        pointLayout.setVisibility(View.GONE);

        // Both previews are half of course_video_pre_width tall with a 4:3 width; for 240 px that
        // gives 120 px by 160 px.
        int height = resources.getDimensionPixelSize(R
                .dimen.course_video_pre_width) / 2;
        int width = (int) (height / 3f * 4f);

        TextView subTitle = (TextView) view.findViewById(R.id
                .subTitle);
        TextView commandText = (TextView) view.findViewById(R
                .id.commandText);
        TextView videoCourse = (TextView) view.findViewById(R.id
                .videoCourse);
        TextView videoUnit = (TextView) view.findViewById(R.id
                .videoUnit);
        TextView videoTeacher = (TextView) view.findViewById(R.id
                .videoTeacher);
        TextView rateOfProgress = (TextView) view.findViewById(R.id
                .rateOfProgress);
        TextView videoTime = (TextView) view.findViewById(R.id
                .videoTime);
        TextView videoPoint = (TextView) view.findViewById(R.id
                .videoPoint);
        ImageView commandBMP = (ImageView) view.findViewById(R.id
                .commandBMP);

        TextView subTitle2 = (TextView) view.findViewById(R.id
                .subTitle2);
        TextView commandText2 = (TextView) view.findViewById(R
                .id.commandText2);
        ImageView commandBMP2 = (ImageView) view.findViewById(R.id
                .commandBMP2);
        TextView videoPoint2 = (TextView) view.findViewById(R.id
                .videoPoint2);
        TextView videoTime2 = (TextView) view.findViewById(R.id
                .videoTime2);
        TextView rateOfProgress2 = (TextView) view.findViewById(R.id
                .rateOfProgress2);
        TextView videoTeacher2 = (TextView) view.findViewById(R.id
                .videoTeacher2);
        TextView videoUnit2 = (TextView) view.findViewById(R.id
                .videoUnit2);
        TextView videoCourse2 = (TextView) view.findViewById(R.id
                .videoCourse2);

        subTitle.setVisibility(View.VISIBLE);
        commandBMP.setVisibility(View.VISIBLE);

        // The top panel shows only the class, course and unit lines; teacher, progress, time and
        // points are hidden.
        videoTeacher.setVisibility(View.GONE);
        rateOfProgress.setVisibility(View.GONE);
        videoTime.setVisibility(View.GONE);
        videoPoint.setVisibility(View.GONE);
        ViewGroup.LayoutParams para = commandBMP.getLayoutParams();
        ((LinearLayout.LayoutParams) para).height = height;
        ((LinearLayout.LayoutParams) para).width = width;
        commandBMP.setLayoutParams(para);

        subTitle.setText(resources.getString(R.string.reconfirm_video_playing1));

        // The current cover is shown only when isNowPlayBitmapInvalid() returns false; otherwise the
        // preview stays empty.
        if (!playbackController.isNowPlayBitmapInvalid()) {
            System.out.println("有圖源 第 " + playingPosition + " 個位置");
            commandBMP.setImageBitmap(playbackController.getCoverBitmap());
        } else {
            System.out.println("沒有圖源 第 " + playingPosition + " 個位置");
        }


        // Both panels take the class name from the controller's current video data, so they show
        // the same class.
        commandText.setText(resources.getString(R.string.classes) + " : " + (String)
                playbackController.getVideoData().get("sName"));
        // Course and unit for the top panel are read from the currently playing row.
        videoCourse.setText(resources.getString(R.string.course) +
                " : " + items.get(playingPosition).get("Course"));
        if (items.get(playingPosition).get("Unit") != null && !items.get(playingPosition).get
                ("Unit").equals("")) {
            videoUnit.setVisibility(View.VISIBLE);
            videoUnit.setText(resources.getString(R.string.unit) + " : " + (String) items.get
                    (playingPosition).get("Unit"));
        } else {
            videoUnit.setVisibility(View.GONE);
        }

        // The second panel exists in the layout but is shown only in this dialog.
        secondVideo.setVisibility(View.VISIBLE);

        subTitle2.setVisibility(View.VISIBLE);
        commandBMP2.setVisibility(View.VISIBLE);
        videoTeacher2.setVisibility(View.GONE);
        rateOfProgress2.setVisibility(View.GONE);
        videoTime2.setVisibility(View.GONE);
        videoPoint2.setVisibility(View.GONE);
        para = commandBMP2.getLayoutParams();
        ((LinearLayout.LayoutParams) para).height = height;
        ((LinearLayout.LayoutParams) para).width = width;
        commandBMP2.setLayoutParams(para);

        subTitle2.setText(resources.getString(R.string.reconfirm_video_playing2));

        // The chosen row's preview comes only from the thumbnail cache; if it is not cached, the
        // preview stays empty.
        int i = playbackController.indexOfSort(newPosition);
        if (i != -1) {
            System.out.println("有圖源");
            commandBMP2.setImageBitmap(playbackController.getBitmapAt(i));
        }

        commandText2.setText(resources.getString(R.string.classes) + " : " + (String)
                playbackController.getVideoData().get("sName"));

        videoCourse2.setText(resources.getString(R.string.course) +
                " : " + items.get(newPosition).get("Course"));
        // Same rule as the row's unit line: the unit is shown only when present and not empty.
        if (items.get(newPosition).get("Unit") != null && !items .get(newPosition)
                .get("Unit").equals("")) {
            videoUnit2.setVisibility(View.VISIBLE);
            videoUnit2.setText(resources.getString(R.string.unit) + " : " + (String) items.get
                    (newPosition).get("Unit"));
        } else {
            videoUnit2.setVisibility(View.GONE);
        }

        // Both buttons share one listener, which tells them apart by view id.
        positiveButton.setText(resources.getString(R.string.yes));
        negativeButton.setText(resources.getString(R.string.no));

        dividerButton.setVisibility(View.VISIBLE);
        positiveButton.setOnClickListener(switchListener);
        negativeButton.setOnClickListener(switchListener);

        confirmDialog.setContentView(view);
        // Back and outside taps cannot dismiss the dialog, so every close goes through
        // SwitchConfirmListener.
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * Posts message 2 so the row is refreshed on the handler's thread; the rebind then reads the
     * thumbnail from the cache.
     */
    public void notifyImageReady (int position) {
        Message msg = handler.obtainMessage(2);
        msg.arg1 = position;
        handler.sendMessage(msg);
    }

    /**
     * Selects the first row whose "fkeyid" equals the given id, scanning up to the size captured
     * at construction. If no row matches, nothing happens.
     */
    public void selectByFkeyId (String fkeyid) {
        for (int i = 0; i < itemCount; i++) {
            if (items.get(i).get("fkeyid").equals(fkeyid)) {
                onItemSelected(i);
                return;
            }
        }
    }

    /**
     * Downloads one row's thumbnail. The thread blocks on an ApiRequestTask queued on
     * imageExecutor, so it waits behind any downloads already queued.
     */
    private class ImageLoadThread extends Thread {
        String fkeyid;
        int position;
        Bitmap bmp;

        ImageLoadThread (int position, String fkeyid) {
            this.position = position;
            this.fkeyid = fkeyid;
        }

        @Override
        public void run() {
            List<Object> list = new ArrayList<Object>();
            list.add(fkeyid);

            ApiRequestTask imageTask = new ApiRequestTask(context, list);
            // The first element of the task's result list is cast to the Bitmap for this row's
            // fkeyid.
            imageTask.executeOnExecutor(imageExecutor, "viewmovie.php?enc=");
            // The task is registered with the controller as well as the thread.
            playbackController.addAsyncTask(imageTask);
            bmp = null;
            // Any failure leaves bmp null, so nothing is cached and the row keeps its placeholder.
            try {
                bmp = (Bitmap) imageTask.get().get(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bmp != null) {
                // If this row is playing, its thumbnail also becomes the controller's now-play
                // bitmap.
                if (position == playingPosition) {
                    playbackController.setNowPlayBitmap(bmp);
                }
                System.out.println("置入第 " + position + " 個圖片");
                // The bitmap list and the sort index list change together under the controller's
                // lock, so their slots stay paired. indexOfSort(position) then points at the
                // matching bitmap.
                synchronized (playbackController) {
                    playbackController.addBitmap2(bmp);
                    playbackController.addSortIndex(position);
                    // Asks the controller to refresh this row, so the next bind finds the cached
                    // thumbnail.
                    playbackController.refreshItem(position);
                    // Caps the cache at 30 entries. The 31st add makes the count 31, so slot 0,
                    // the oldest, is dropped from both lists and the count returns to 30.
                    if (playbackController.getSortCount() > 30) {
                        playbackController.removeSortIndex(0);
                        playbackController.removeBitmapAt(0);
                    }
                }
                bmp = null;
            }
            // Clears the in-progress mark in every case, so a failed row starts a new download on
            // its next bind.
            playbackController.putWatched(fkeyid, false);
        }
    }

    /**
     * A Handler created with no Looper argument is tied to the Looper of the thread that builds
     * the adapter. All view and dialog work in the switch chain runs there. Codes: 2 refresh row,
     * 3 point error, 4 access check, 5 cover download, 6 play report, 7 finish, 8 move label, 9
     * point check, 153 failure.
     */
    public Handler handler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    System.out.println("是現正播放 : 刷新");
                    // Rebinds only the playing row.
                    notifyItemChanged(playingPosition);
                    break;
                case 2 :
                    System.out.println("下載完畢,設圖");
                    notifyItemChanged(msg.arg1);
                    break;
                case 3:
                    // Shows the server's "error" text from the point check and hides the loading
                    // indicator, ending the switch attempt.
                    ToastUtil.showInfoToast((String) pointInfo.get("error"), context);
                    ((InfoActivity)context).setVideoLoadingVisible(false);
                    break;
                case 4:
                    // Runs the access decision on this thread because it may show a dialog.
                    checkPlayAccess(msg.arg1);
                    break;
                case 5:
                    // Movie info is stored, so the next step is downloading the chosen video's
                    // large cover.
                    new BigImageSaveThread(msg.arg1).start();
                    break;
                case 6:
                    // Reports a start ("S") with duration 0 for the play_id from the movie info.
                    new PlayReportThread("S", 0, (String) movieInfo.get("play_id")).start();
                    break;
                case 7:
                    // The play report has returned, so the switch is committed.
                    finishSwitch();
                    break;
                case 8:
                    // arg1 is the new playing row and arg2 the one to clear. A visible holder is
                    // changed directly. An off-screen row gets notifyItemChanged instead, and its
                    // next bind uses playingPosition, already updated by updatePlaying.
                    System.out.println("開始切換位置(portrait) : " + msg.arg1 + "x" + msg.arg2);
                    VideoViewHolder holder_old = (VideoViewHolder) recyclerView.findViewHolderForAdapterPosition(msg
                            .arg2);
                    if (holder_old != null) {
                        System.out.println("將第 " + msg.arg2 +"個位置playing取消");
                        holder_old.nowPlayText.setVisibility(View.GONE);
                    } else {
                        System.out.println("(1)查無holder 第 " + playingPosition + " 個位置");
                        notifyItemChanged(msg.arg2);
                    }
                    VideoViewHolder holder_new = (VideoViewHolder) recyclerView.findViewHolderForAdapterPosition(msg
                            .arg1);
                    if (holder_new != null) {
                        System.out.println("將第 " + msg.arg1 +"個位置playing顯示");
                        holder_new.nowPlayText.setVisibility(View.VISIBLE);
                    } else {
                        System.out.println("(2)查無holder 第 " + pendingPosition + " 個位置");
                        notifyItemChanged(msg.arg1);
                    }
                    break;
                case 9 :
                    // Entry point for requestPointCheck: shows loading and starts the point check.
                    fetchPoints(msg.arg1);
                    break;
                case 153:
                    ((InfoActivity) context).setVideoLoadingVisible(false);
                    ToastUtil.showInfoToast(resources.getString(R.string.change_video_fail), context);
                    break;
            }
        }
    };

    private class DismissListener implements View.OnClickListener {
        DismissListener(int position) {

        }

        @Override
        public void onClick(View v) {
            // Closes the info dialog; it is the only action of the info dialog's OK button.
            infoDialog.cancel();
        }
    }

    /**
     * Requests the chosen row's movie data, parses it and stores it on the controller. It then
     * posts 5 to continue the switch, or 153 if nothing was parsed.
     */
    private class MovieInfoThread extends Thread {
        int position;

        MovieInfoThread(int position) {
            this.position = position;
        }

        /**
         * Required keys are read with getString, so a missing one throws JSONException. The
         * exception is caught, and the map is returned with whatever keys were added before it.
         * "sub_mp4" and "resolution" use optString, giving "" when absent. The "view" times are
         * added only if that object exists.
         */
        Map<String, Object> parseMovieInfo (String movieInfoStr) {
            Map<String, Object> list = new HashMap<String, Object>();
            JSONObject obj;
            try {
                obj = new JSONObject(movieInfoStr);
                list.put("play_id", obj.getString("play_id"));
                JSONObject groupObj = obj.getJSONObject("Group");
                list.put("sID", groupObj.getString("sID"));
                list.put("sName", groupObj.getString("sName"));
                list.put("sNameAlisa", groupObj.getString("sNameAlisa"));
                JSONObject courseObj = obj.getJSONObject("Course");
                list.put("fkeyid", courseObj.getString("fkeyid"));
                list.put("media", courseObj.getString("media"));
                list.put("Course", courseObj.getString("Course"));
                list.put("sub_mp4", courseObj.optString("sub_mp4"));
                list.put("Unit", courseObj.getString("Unit"));
                list.put("teacher", courseObj.getString("teacher"));
                list.put("time_log", courseObj.getString("time_log"));
                list.put("q_filename", courseObj.getString("q_filename"));
                list.put("a_filename", courseObj.getString("a_filename"));
                list.put("StudGroup", courseObj.getString("StudGroup"));
                list.put("play_sec", courseObj.getString("play_sec"));
                list.put("resolution", courseObj.optString("resolution"));

                JSONObject view = courseObj.optJSONObject("view");
                if (view != null) {
                    list.put("start_time", view.optString("playtime"));
                    list.put("end_time", view.optString("endtime"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        public void run() {
            List<Object> list = new ArrayList<Object>();
            list.add((String) items.get(position).get("fkeyid"));
            // The request parameters are the row's fkeyid followed by 2.
            list.add(2);
            ApiRequestTask movieTask = new ApiRequestTask(context, list);

            movieTask.executeOnExecutor(requestExecutor, "studmovie.php?enc=");
            // Cleared before the request so that a failed request leaves null and leads to the
            // failure message rather than stale data.
            movieInfo = null;
            try {
                List<Object> response = movieTask.get();
                String JSON = (String) response.get(0);
                movieInfo = parseMovieInfo(JSON);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty map means parsing failed at the first key, "play_id"; that case and null
            // both end in 153.
            if (movieInfo != null && movieInfo.size() > 0) {
                playbackController.setVideoData(movieInfo);
                Message msg = handler.obtainMessage(5);
                msg.arg1 = position;
                handler.sendMessage(msg);
            } else {
                handler.sendEmptyMessage(153);
            }
        }
    }

    /**
     * Asks the server whether the chosen row may be played and at what cost. It stores the parsed
     * answer in pointInfo and posts 3 (server error), 4 (go on to the access check) or 153 (no
     * usable answer).
     */
    private class PointCheckThread extends Thread {
        int position;

        PointCheckThread(int position) {
            this.position = position;
        }

        //点数资料
        private Map<String, Object> parsePointInfo(String pointInfoStr) {
            Map<String, Object> list;
            JSONObject obj;
            if (pointInfoStr != null) {
                list = new HashMap<String, Object>();
            } else {
                return null;
            }
            try {
                obj = new JSONObject(pointInfoStr);
                list.put("error", obj.getString("error"));
                list.put("restud", obj.has("restud") ? obj.getString("restud") : "false");
                list.put("access", obj.getString("access"));
                list.put("movpoints", obj.has("movpoints") ? obj.getString("movpoints") : 0);
                if (obj.has("points")) {
                    list.put("points", obj.getString("points"));
                    Log.d("目前學生點數", obj.getString("points") + " 點");
                } else {
                    list.put("points", 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        public void run() {
            List<Object> list = new ArrayList<Object>();
            list.add((String) items.get(position).get("fkeyid"));
            // Same endpoint as the movie info request, but with parameters fkeyid, 3, 1.
            list.add(3);
            list.add(1);
            ApiRequestTask pointTask = new ApiRequestTask(context, list);
            pointTask.executeOnExecutor(requestExecutor, "studmovie.php?enc=");
            // Starts as "" so that a failed request still parses: new JSONObject("") throws, the
            // map stays empty and the thread posts 153.
            String pointInfoStr = "";
            try {
                List<Object> response = pointTask.get();
                pointInfoStr = (String) response.get(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            pointInfo = parsePointInfo(pointInfoStr);

            if (pointInfo != null && pointInfo.size() > 0) {
                Message msg = handler.obtainMessage();
                // A non-empty "error" string stops the switch with message 3; an empty one passes
                // the row on to the access check with message 4.
                if (!((String) pointInfo.get("error")).equals("")) {
                    System.out.println("獲取點數訊息有錯誤, 不能播放, 跳出錯誤訊息");
                    msg.what = 3;
                } else {
                    msg.what = 4;
                    msg.arg1 = position;
                }
                handler.sendMessage(msg);
            } else {
                handler.sendEmptyMessage(153);
            }
        }
    }

    /**
     * Handles the point-cost dialog. OK continues the switch with the movie info request, Cancel
     * ends it, and both close the dialog.
     */
    private class PointConfirmListener implements View.OnClickListener {
        int position;

        PointConfirmListener (int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            System.out.println("點下了按鍵");
            switch (v.getId()) {
                case R.id.positiveButton:
                    System.out.println("點下了ok按鍵");
                    new MovieInfoThread(position).start();
                    break;
                case R.id.negativeButton:
                    System.out.println("點下了cancel按鍵");
                    break;
            }
            pointDialog.cancel();
        }

    }

    /**
     * Downloads the chosen row's large image ("big") and stores it as the controller's cover. It
     * posts 6 whether or not a bitmap arrived, so a missing cover does not stop the switch.
     */
    private class BigImageSaveThread extends Thread {
        int position;
        Bitmap bmp;

        BigImageSaveThread (int position) {
            this.position = position;
        }

        @Override
        public void run() {
            List<Object> list = new ArrayList<Object>();
            list.add((String) items.get(position).get("fkeyid"));
            list.add("big");

            ApiRequestTask imageTask = new ApiRequestTask(context, list);
            imageTask.executeOnExecutor(requestExecutor, "viewmovie.php?enc=");
            bmp = null;
            try {
                bmp = (Bitmap) imageTask.get().get(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bmp != null) {
                System.out.println("保存圖片");
                playbackController.setCoverBitmap(bmp);
            } else {
                System.out.println("沒拿到圖片");
            }
            handler.sendEmptyMessage(6);
        }
    }

    /**
     * Sends a play report (id, type, duration) and waits for the reply. It posts 7 after any
     * outcome, so a failed report still lets the switch finish.
     */
    private class PlayReportThread extends Thread {
        String playType, playId;
        int duration;

        PlayReportThread (String playType, int duration, String playId) {
            this.playType = playType;
            this.duration = duration;
            this.playId = playId;
        }

        @Override
        public void run() {
            System.out.println("告訴srver要播放了 playid = " + playId);
            List<Object> list = new ArrayList<Object>();
            list.add(playId);
            list.add(playType);
            list.add(duration);

            ApiRequestTask playTask = new ApiRequestTask(context, list);
            playTask.executeOnExecutor(requestExecutor, "playflvdurtion.php?enc=");
            try {
                playTask.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Posted after the wait ends, including when the request threw.
            handler.sendEmptyMessage(7);
        }
    }

    /**
     * Yes shows the loading indicator and hands the chosen row and this adapter to the
     * controller's reportSeek. No only sets canSelect. Either way, the dialog closes.
     */
    private class SwitchConfirmListener implements View.OnClickListener {
        int position;

        SwitchConfirmListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.positiveButton:
                    ((InfoActivity)context).setVideoLoadingVisible(true);
                    playbackController.reportSeek(position, VideoListAdapter2.this);
                    break;
                case R.id.negativeButton:
                    canSelect = true;
                    break;
            }
            confirmDialog.cancel();
        }

    }

    /**
     * Shows the loading indicator before the network check; the steps that follow hide it on
     * error, on failure, before the point dialog, and in finishSwitch.
     */
    private void fetchPoints (int newPosition) {
        ((InfoActivity) context).setVideoLoadingVisible(true);
        new PointCheckThread(newPosition).start();
    }

    /**
     * Boolean.parseBoolean accepts "true" in any letter case, and then the point dialog is
     * skipped. Otherwise "access" must be an integer string. The value 3 asks the user to confirm
     * the point cost, and any other value goes straight to the movie info request.
     */
    private void checkPlayAccess(int position) {
        if (Boolean.parseBoolean((String) pointInfo.get("restud"))) {
            new MovieInfoThread(position).start();
        } else {
            int access = Integer.parseInt((String) pointInfo.get("access"));
            if (access == 3) {
                ((InfoActivity) context).setVideoLoadingVisible(false);
                PointConfirmListener pointListener = new PointConfirmListener(position);
                String needPoint = resources.getString(R.string.need_point2);

                View view = inflater.inflate(R.layout.alertdialog_deduction, null);
                LinearLayout dialogTitleLayout = (LinearLayout) view.findViewById(R.id
                        .dialogTitleLayout);
                LinearLayout dialogBottomLayout = (LinearLayout) view.findViewById(R.id
                        .dialogBottomLayout);
                StyleManager.applyDefaultStyle(dialogTitleLayout, false);
                StyleManager.applyDefaultStyle(dialogBottomLayout, false);

                TextView needPointView = (TextView) view.findViewById(R.id.needPoint);
                TextView dialogTitle = (TextView) view.findViewById(R.id.dialogTitle);
                Button positiveButton = (Button) view.findViewById(R.id.positiveButton);
                Button negativeButton = (Button) view.findViewById(R.id.negativeButton);

                // String.valueOf handles both forms "movpoints" can take: the server's string or
                // the Integer 0 default.
                String movPoints = String.valueOf(pointInfo.get("movpoints"));
                // The red span covers exactly the movPoints characters between the two spaces. For
                // a 4-character label, movPoints "15" and a 6-character suffix, the length is
                // 4+1+2+1+6 = 14, and the span runs from 14-6-1-2 = 5 to 14-6-1 = 7.
                SpannableString string = new SpannableString(needPointView.getText() + " " + movPoints
                        + " " + needPoint);
                // highlight the required point count in red
                string.setSpan(new ForegroundColorSpan(Color.RED), string
                        .length() - needPoint.length() - 1 - movPoints.length(), string.length() -
                        needPoint.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                needPointView.setText(string);

                if (pointDialog !=  null) {
                    pointDialog.cancel();
                }
                // A fresh dialog replaces any point dialog still open, which is cancelled first.
                pointDialog = new Dialog(context);
                pointDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogTitle.setText(resources.getString(R.string.need_point3));
                positiveButton.setText(resources.getString(R.string.ok));
                positiveButton.setOnClickListener(pointListener);
                negativeButton.setText(resources.getString(R.string.cancel));
                negativeButton.setOnClickListener(pointListener);
                pointDialog.setContentView(view);
                // The point dialog can be closed only by its OK or Cancel button.
                pointDialog.setCancelable(false);
                pointDialog.show();
            } else {
                new MovieInfoThread(position).start();
            }
        }
    }

    /**
     * Last step of a switch. It hides loading, restarts playback, commits pendingPosition as the
     * playing row, selects that row on the controller and sets the now-play bitmap from the cached
     * thumbnail if there is one. The row labels are not refreshed here; updatePlaying does that
     * through message 8.
     */
    private void finishSwitch () {
        ((InfoActivity)context).setVideoLoadingVisible(false);
        playbackController.setNeedIdentify(true);
        playbackController.restartVideo();
        // Must run before the indexOfSort lookup below, because later binds and dialogs read
        // playingPosition.
        playingPosition = pendingPosition;
        playbackController.selectSortItem(pendingPosition);
        int index = playbackController.indexOfSort(pendingPosition);
        if (index != -1) {
            System.out.println("有圖源");
            playbackController.setNowPlayBitmap(playbackController.getBitmapAt(index));
        }
        ((InfoActivity) context).refreshLoginFragment();
    }
}
