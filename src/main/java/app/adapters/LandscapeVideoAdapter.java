/*
 * Drives a horizontal strip of video thumbnails and the switch from the playing video to another
 * one the user taps. Binding shows a cached poster from the VideoPlayerFragment, or starts a
 * PosterLoadTask that downloads one and stores it back in that fragment's cache. A tap runs a
 * chain of worker threads that talk to the server, each ending by posting a message to the handler
 * on the adapter's thread. The chain goes permission check (PlayPermissionTask), play info
 * (PlayInfoLoader), large cover (BigPosterLoader), play report (PlayReportThread), and finishes in
 * finishSwitch. The workers and the handler share playingPosition, pendingPosition, playInfo and
 * permissionInfo, and each field is written before the message that leads to its being read.
 */
package app.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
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

public class LandscapeVideoAdapter extends RecyclerView.Adapter<LandscapeVideoAdapter.VideoHolder>{
    private Context context;
    private LayoutInflater inflater;

    /**
     * Kept so that a second long press cancels the dialog still open from the first one before
     * building a new one; DismissClickListener closes it through this field.
     */
    private Dialog longPressDialog;
    /**
     * Each is cancelled and rebuilt in the same way. DialogClickListener closes pointDialog and
     * ConfirmClickListener closes confirmDialog, so both read these fields rather than a local
     * dialog.
     */
    private Dialog pointDialog,confirmDialog;

    /**
     * One map per row, looked up by adapter position; the code reads the "fkeyid", "Course",
     * "Unit", "teacher", "scount", "time_log" and "points" keys as strings.
     */
    private List<Map<String, Object>> items;
    private RecyclerView recyclerView;
    private VideoPlayerFragment videoPlayerFragment;
    /**
     * Holds only the most recently started poster thread; earlier ones keep running and are also
     * handed to the fragment through addThread.
     */
    private PosterLoadTask posterTask;

    /**
     * playingPosition decides which row shows the selection layer. pendingPosition is the row
     * tapped in onClick, and it only becomes playingPosition in finishSwitch, once the switch has
     * finished on the server side.
     */
    private int playingPosition, pendingPosition;
    private int itemWidth;
    private int itemHeight;
    /**
     * Captured once from items.size() in the constructor, so getItemCount reports that count
     * rather than the list's current size.
     */
    private int itemCount;

    /**
     * Written by PlayInfoLoader on its worker thread before it posts message 5; the handler's case
     * 6 then reads its "play_id".
     */
    private Map<String, Object> playInfo;

    /**
     * Two single-thread executors, so poster downloads queue up one after another, and all other
     * API calls queue on networkExecutor without waiting behind posters.
     */
    private ExecutorService posterExecutor = Executors.newSingleThreadScheduledExecutor();
    private ExecutorService networkExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Filled by PlayPermissionTask before it posts message 3 or 4. Case 3 reads its "error" text
     * and tryPlay reads "restud", "access" and "movpoints".
     */
    private Map<String, Object> permissionInfo;
    private Resources resources;

    /**
     * The highlighted row starts at the fragment's current index, so the first bind already marks
     * the video that is playing.
     */
    public LandscapeVideoAdapter(List<Map<String, Object>> items, Context context, RecyclerView recyclerView, VideoPlayerFragment vpf){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        resources = context.getResources();

        this.items = items;
        this.itemCount = items.size();
        this.recyclerView = recyclerView;
        this.videoPlayerFragment = vpf;
        playingPosition = vpf.getCurrentIndex();
    }

    /**
     * Must be called before any holder is created, because VideoHolder reads itemHeight and
     * itemWidth when it is built. For height 200, the poster becomes 180 high and 180*4/3 = 240
     * wide, a 4:3 box with 20 px left over for the selection frame.
     */
    public void setItemSize(int height){
        this.itemHeight = height - 20;
        this.itemWidth = (itemHeight * 4) / 3;
    }

    /**
     * Holder sizing is done in the VideoHolder constructor rather than here, so every new holder
     * gets the sizes set by setItemSize.
     */
    @Override
    public LandscapeVideoAdapter.VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_landspace_video, parent, false);
        LandscapeVideoAdapter.VideoHolder vh = new LandscapeVideoAdapter.VideoHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(LandscapeVideoAdapter.VideoHolder holder, int position) {

        // The layer must be set in both branches, because a recycled holder may still show the
        // layer from the row it was bound to before.
        if (position==playingPosition){
            holder.selectLayer.setVisibility(View.VISIBLE);
        }
        else {
            holder.selectLayer.setVisibility(View.GONE);
        }

        System.out.println("並非現正播放, 隱藏透明白底圖");

        // indexOfSort maps an adapter position to a slot in the fragment's poster cache, and -1
        // means no poster is cached for this row yet.
        int w = videoPlayerFragment.indexOfSort(position);
        if (w != -1) {
            System.out.println("有圖源 w = " + w);
            holder.posterView.setImageBitmap(videoPlayerFragment.getBitmapAt(w));
        } else {

            // A placeholder is shown first, so a recycled holder never shows another row's poster
            // while the download is running.
            StyleManager.setVideoThumbnail(holder.posterView);
            String tempKey = (String) items.get(position).get("fkeyid");

            // The watched flag, keyed by fkeyid, blocks a second download when the same row is
            // bound again before the first finishes. PosterLoadTask clears it at its end whether
            // or not it got an image, so a failed load is tried again on a later bind.
            if (!videoPlayerFragment.isWatched(tempKey)) {
                System.out.println("沒有圖源, 開線程下載");
                videoPlayerFragment.putWatched(tempKey, true);
                posterTask = new PosterLoadTask(position, tempKey);
                videoPlayerFragment.addThread(posterTask);
                posterTask.start();
            } else {
                System.out.println("沒有圖源, 但已經開線程下載");
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Posts message 9, which runs checkPermission for position p on the handler's thread, so this
     * can be called from any thread.
     */
    public void requestPlayAt(int p){
        Message msg = handler.obtainMessage(9);
        msg.arg1 = p;
        handler.sendMessage(msg);
    }

    public void notifyLoadFailed(){
        handler.sendEmptyMessage(153);
    }


    /**
     * playingPosition is updated right away, so any rebind that happens before message 8 is
     * handled already highlights nowPlaying. arg1 carries the new row and arg2 the old row.
     */
    public void switchHighlight(int nowPlaying, int lastPlaying){
        playingPosition = nowPlaying;
        Message msg = handler.obtainMessage(8);
        msg.arg1 = nowPlaying;
        msg.arg2 = lastPlaying;
        handler.sendMessage(msg);
    }

    /**
     * Posts message 2, so the row is rebound on the handler's thread and picks up a poster that
     * has just been cached.
     */
    public void refreshItem(int itemIndex){
        Message msg = handler.obtainMessage(2);
        msg.arg1 = itemIndex;
        handler.sendMessage(msg);
    }

    /**
     * Sizes its views from the adapter's item size and handles both tap and long press for its
     * row.
     */
    class VideoHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener{

        private ImageView posterView;
        private LinearLayout selectLayer;

        public VideoHolder(View v){
            super(v);
            posterView = (ImageView) v.findViewById(R.id.itemLandspaceVideoImage);
            // The poster takes the exact item size from setItemSize, and the selection layer and
            // the root view below take the 20 px larger frame.
            ViewGroup.LayoutParams vgLp = posterView.getLayoutParams();
            vgLp.height = itemHeight;
            vgLp.width = itemWidth;

            System.out.println("創造layout : height = " + itemHeight);

            selectLayer = (LinearLayout) v.findViewById(R.id.itemLandspaceNowSelect);
            ViewGroup.LayoutParams selectLayerLp = selectLayer.getLayoutParams();
            // With itemHeight 180 the frame is 200 high and 200*4/3 = 266 wide, the integer
            // division dropping the fraction, so the frame keeps the 4:3 shape of the poster.
            selectLayerLp.height = itemHeight + 20;
            selectLayerLp.width = ((itemHeight + 20) * 4) / 3;

            ViewGroup.LayoutParams vhLp = v.getLayoutParams();
            vhLp.height = itemHeight + 20;
            vhLp.width = ((itemHeight + 20) * 4) / 3;

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v){
            int position = getAdapterPosition();
            System.out.println("點擊了第 "+position + " 個位置");

            // NO_POSITION shows up when the holder is being removed or rebound, and tapping the
            // row that is already playing does nothing.
            if(position != playingPosition &&
                    position != RecyclerView.NO_POSITION){
                pendingPosition = position;
                // If the current video has finished, the switch goes ahead with no prompt. If it
                // is still playing or paused and not loading, a confirm dialog asks first and
                // returns here. While it is loading, the switch goes ahead at once.
                if (videoPlayerFragment.isVideoFinishedFlag()){
                    System.out.println("沒有影片正在播放, 不跳詢問視窗");
                }
                else {
                    if (!videoPlayerFragment.isLoadingFlag()){
                        System.out.println("有影片正在播放或者暫停, 跳出詢問視窗");
                        showConfirmDialog(position);
                        return;
                    }
                    else {
                        System.out.println("已經準備好跳轉");
                    }
                }
                // Starts the permission request, the first step of the switch chain that ends in
                // finishSwitch.
                checkPermission(position);
            }
            else if(position == playingPosition) {
                System.out.println("此item現正播放中");
            }
        }

        /**
         * Shows a read-only info dialog for the pressed row, with a single OK button. Returning
         * true marks the long press as consumed, so onClick is not also fired.
         */
        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            System.out.println("長點擊了第 " + position + " 個位置的item");

            // Returns true even when there is no position, so the press is still consumed and no
            // dialog opens.
            if(position == RecyclerView.NO_POSITION)return true;

            DismissClickListener dismissClickListener = new DismissClickListener(position);

            View v = inflater.inflate(R.layout.alertdialog_deduction, null);

            LinearLayout alertTitleLayout = (LinearLayout) v.findViewById(R.id.dialogTitleLayout);
            LinearLayout alertBottomLayout = (LinearLayout)v.findViewById(R.id.dialogBottomLayout);
            StyleManager.applyDefaultStyle(alertTitleLayout,false);
            StyleManager.applyDefaultStyle(alertBottomLayout,false);

            TextView dialogTitle = (TextView) v.findViewById(R.id.dialogTitle);
            Button btnOK = (Button)v.findViewById(R.id.positiveButton);
            Button btnCancel = (Button)v.findViewById(R.id.negativeButton);
            LinearLayout dialogVidroInfo = (LinearLayout) v.findViewById(R.id.vidroInfo);
            FrameLayout dialogPointLayout = (FrameLayout) v.findViewById(R.id.pointLayout);
            LinearLayout dialogDividerButton = (LinearLayout)v.findViewById(R.id.dividerButton);

            TextView commandText = (TextView) v.findViewById(R.id.commandText);
            TextView videoCourse = (TextView) v.findViewById(R.id.videoCourse);
            TextView videoUnit = (TextView) v.findViewById(R.id.videoUnit);
            TextView videoTeacher = (TextView) v.findViewById(R.id.videoTeacher);
            TextView rateOfProgress = (TextView) v.findViewById(R.id.rateOfProgress);
            TextView videoTime = (TextView) v.findViewById(R.id.videoTime);
            TextView videoPoint = (TextView)v.findViewById(R.id.videoPoint);
            ImageView dialogIcon = (ImageView) v.findViewById(R.id.dialogIcon);

            // The class name comes from the fragment's current video data, not from the pressed
            // row, so it shows the class of the playing video.
            String fullCommand = resources.getString(R.string.classes) + " : "
                    + (String)videoPlayerFragment.getVideoData().get("sName");
            commandText.setText(fullCommand);

            if (longPressDialog != null) longPressDialog.cancel();
            longPressDialog = new Dialog(context);
            longPressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // The layout is shared with the other dialogs. Here the points area, the divider and
            // the cancel button are hidden, and only the video info is shown.
            dialogPointLayout.setVisibility(View.GONE);
            dialogVidroInfo.setVisibility(View.VISIBLE);
            dialogDividerButton.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);

            //調整dialog影片icon長寬
            int adjustHeight = (int)InfoActivity.dpToPx(40,context);
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams)dialogIcon.getLayoutParams();
            lp.height = adjustHeight;
            // Gives a 4:3 icon. For a 40 dp height of 120 px, the width is 120/3*4 = 160 px.
            lp.width = (int)(((double)adjustHeight/3)*4);

            // The playing row uses the fragment's cover bitmap when that is valid, and other rows
            // use their cached poster. With no cached poster the icon keeps the layout's default
            // image.
            if(position == playingPosition){
                if (!videoPlayerFragment.isNowPlayBitmapInvalid()){
                    Bitmap b = videoPlayerFragment.getCoverBitmap();
                    dialogIcon.setImageBitmap(b);
                }
            }
            else {
                int index = videoPlayerFragment.indexOfSort(position);
                if (index == -1)
                    System.out.println("沒有圖icon");
                else {
                    System.out.println("已有圖icon");
                    dialogIcon.setImageBitmap(
                            videoPlayerFragment.getBitmapAt(index));

                }
            }

            System.out.println("長點擊其他單元");
            videoUnit.setVisibility(View.GONE);
            videoPoint.setVisibility(View.GONE);
            videoCourse.setVisibility(View.GONE);

            // A null or empty "Unit" adds nothing to the title. Otherwise it adds " (" plus the
            // unit label, " : ", the value and ")".
            String unitString;
            if (items.get(position).get("Unit")==null ||
                    items.get(position).get("Unit").equals("")) {
                unitString = "";
            }
            else {
                unitString = " (" + resources.getString(R.string.unit) + " : "
                       + (String)items.get(position).get("Unit") + ")";
            }
            // Each field is the localized label, then " : ", then the raw string from the row map.
            // The points field is set even though its view was hidden above.
            dialogTitle.setText((String) items.get(position).get("Course") + unitString);

            String teacherInfo = resources.getString(R.string.teacher) + " : "
                    + (String) items.get(position).get("teacher");
            videoTeacher.setText(teacherInfo);
            String replayMessage = resources.getString(R.string.page_view) + " : "
                    + (String) items.get(position).get("scount");
            rateOfProgress.setText(replayMessage);
            String timeMessage = resources.getString(R.string.time) + " : "
                    + (String) items.get(position).get("time_log");
            videoTime.setText(timeMessage);

            String pointInfo = resources.getString(R.string.points) + " : " +
                    items.get(position).get("points");
            videoPoint.setText(pointInfo);

            btnOK.setText(resources.getString(R.string.ok));
            btnOK.setOnClickListener(dismissClickListener);
            longPressDialog.setContentView(v);
            longPressDialog.show();

            return true;
        }
    }



    /**
     * Handles both buttons of the points dialog from tryPlay. Only OK goes on to fetch play info,
     * and either button closes pointDialog.
     */
    private class DialogClickListener implements View.OnClickListener {

        int position;

        public DialogClickListener(int position){
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            System.out.println("點下了按鍵");
            switch (v.getId()) {

                case R.id.negativeButton:
                    System.out.println("點下了cancel按鍵");
                    break;
                case R.id.positiveButton:
                    System.out.println("點下了ok按鍵");
                    (new PlayInfoLoader(position)).start();
                    break;
            }
            // Runs for both buttons, so cancel simply dismisses the dialog and leaves the current
            // video playing.
            pointDialog.cancel();
        }
    }

    /**
     * Second step of the switch. It asks the server for the play details of the row's video,
     * stores them in the fragment, then hands on to BigPosterLoader through message 5, or reports
     * failure with 0x99.
     */
    private class PlayInfoLoader extends Thread{
        int position;
        PlayInfoLoader(int position){
            this.position = position;
        }
        /**
         * Fields read with getString are required, and one missing field throws JSONException. The
         * exception is caught and returns the map as filled up to that point, so an empty or
         * malformed response gives an empty map.
         */
        Map<String, Object> parsePlayInfo(String json){
            Map<String, Object> info = new HashMap<>();
            try {
                JSONObject objRoot = new JSONObject(json);
                info.put("play_id", objRoot.getString("play_id"));
                JSONObject objGroup = objRoot.getJSONObject("Group");
                info.put("sID", objGroup.getString("sID"));
                info.put("sName", objGroup.getString("sName"));
                info.put("sNameAlisa", objGroup.getString("sNameAlisa"));
                JSONObject objCourse = objRoot.getJSONObject("Course");
                info.put("fkeyid", objCourse.getString("fkeyid"));
                info.put("media", objCourse.getString("media"));
                info.put("Course", objCourse.getString("Course"));
                // optString gives an empty string when the key is absent, so "sub_mp4" and
                // "resolution" are optional, unlike the fields around them.
                info.put("sub_mp4",objCourse.optString("sub_mp4"));
                info.put("Unit", objCourse.getString("Unit"));
                info.put("teacher", objCourse.getString("teacher"));
                info.put("time_log", objCourse.getString("time_log"));
                info.put("q_filename",objCourse.getString("q_filename"));
                info.put("a_filename",objCourse.getString("a_filename"));
                info.put("StudGroup", objCourse.getString("StudGroup"));

                info.put("play_sec", objCourse.getString("play_sec"));
                info.put("resolution",objCourse.optString("resolution"));

                // The "view" object is optional. Without it, the map has no "start_time" or
                // "end_time" keys at all.
                JSONObject objView = objCourse.optJSONObject("view");
                if(objView != null) {
                    info.put("start_time", objView.optString("playtime"));
                    info.put("end_time", objView.optString("endtime"));
                }
            }
            catch (JSONException e){
                e.printStackTrace();
            }
            return info;
        }

        @Override
        public void run(){
            // The request arguments are the row's fkeyid and the number 2, passed to
            // ApiRequestTask along with the endpoint below.
            List<Object> infoNeeded = new ArrayList<Object>();
            infoNeeded.add((String) items.get(position).get("fkeyid"));
            infoNeeded.add(2);
            String response = "";
            AsyncTask<String, Integer, List<Object>> info_task =
                    new ApiRequestTask(context, infoNeeded);
            // get() below blocks this worker thread, not the UI thread, until the task finishes on
            // the single-thread networkExecutor.
            info_task.executeOnExecutor(networkExecutor, "studmovie.php?enc=");
            // Reset first, so an exception on the request leaves playInfo null, and the check
            // below then sends 0x99 instead of using data from an earlier switch.
            playInfo = null;
            try {
                List<Object> resultList = info_task.get();
                response = (String) resultList.get(0);
                 playInfo = parsePlayInfo(response);
            }
            catch (InterruptedException e){
                e.printStackTrace();
            }
            catch (ExecutionException e){
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // Both a null map and an empty map from a failed parse count as failure. On success,
            // setVideoData runs before message 5, so the later steps see the new video's data.
            if(playInfo != null && playInfo.size() > 0){
                videoPlayerFragment.setVideoData(playInfo);
                Message msg = handler.obtainMessage(5);
                msg.arg1 = position;    //播放的位置
                handler.sendMessage(msg);
            }
            else handler.sendEmptyMessage(0x99);
        }
    }

    /**
     * Fourth step of the switch. It sends the play id, a type string and a mode to the server and
     * ignores the reply.
     */
    private class PlayReportThread extends Thread{
        String playId,type;
        int mode;

        PlayReportThread(String type, int mode, String playId){
            this.type = type;
            this.mode = mode;
            this.playId = playId;
        }

        @Override
        public void run(){
            System.out.println("告訴srver要播放了 playid = " + playId);
            List<Object> infoNeeded = new ArrayList<Object>();
            infoNeeded.add(playId);
            infoNeeded.add(type);
            infoNeeded.add(mode);
            AsyncTask<String, Integer, List<Object>> info_task =
                    new ApiRequestTask(context, infoNeeded);
            info_task.executeOnExecutor(networkExecutor, "playflvdurtion.php?enc=");
            // The result is not used, and any exception is only logged.
            try {
                List<Object> resultList = info_task.get();
            }
            catch (InterruptedException e){
                e.printStackTrace();
            }
            catch (ExecutionException e){
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // Sent on success and on failure alike, so the switch always goes on to finishSwitch
            // once the report has been attempted.
            handler.sendEmptyMessage(7);

        }
    }

    /**
     * Third step of the switch. It downloads the large cover of the row's video, using the extra
     * "big" argument, and stores it as the fragment's cover bitmap.
     */
    private class BigPosterLoader extends Thread{

        int position;
        BigPosterLoader(int position){
            this.position = position;
        }

        @Override
        public void run() {
            List<Object> infoNeeded = new ArrayList<Object>();
            infoNeeded.add(items.get(position).get("fkeyid"));
            infoNeeded.add("big");
            Bitmap bitmap = null;
            AsyncTask<String, Integer, List<Object>> info_task =
                    new ApiRequestTask(context, infoNeeded);
            info_task.executeOnExecutor(networkExecutor, "viewmovie.php?enc=");
            try {
                // The first element of the task's result list is cast to a Bitmap. Any exception
                // leaves bitmap null.
                bitmap = (Bitmap)info_task.get().get(0);
            }
            catch (InterruptedException e){
                e.printStackTrace();
            }
            catch (ExecutionException e){
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // A null result leaves the previous cover in place. Message 6 is sent either way, so a
            // missing cover does not stop the switch.
            if (bitmap != null) {
                System.out.println("保存圖片");
                videoPlayerFragment.setCoverBitmap(bitmap);
            }
            else {
                System.out.println("沒拿到圖片");
            }
            handler.sendEmptyMessage(6);
        }
    }

    /**
     * Builds a non-cancelable yes/no dialog that shows two panels. The first is the playing video,
     * read from playingPosition, and the second is the tapped row. Yes is handled by
     * ConfirmClickListener.
     */
    private void showConfirmDialog(int position){
        ConfirmClickListener confirmClickListener = new ConfirmClickListener(position);
        if (confirmDialog != null) confirmDialog.cancel();
        confirmDialog = new Dialog(context);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.alertdialog_deduction, null);

        LinearLayout alertTitleLayout = (LinearLayout) v.findViewById(R.id.dialogTitleLayout);
        LinearLayout alertBottomLayout = (LinearLayout)v.findViewById(R.id.dialogBottomLayout);
        StyleManager.applyDefaultStyle(alertBottomLayout,false);

        Button btnOK = (Button)v.findViewById(R.id.positiveButton);
        Button btnCancel = (Button)v.findViewById(R.id.negativeButton);
        LinearLayout dialogVidroInfo = (LinearLayout) v.findViewById(R.id.vidroInfo);
        FrameLayout dialogPointLayout = (FrameLayout) v.findViewById(R.id.pointLayout);
        LinearLayout dialogDividerButton = (LinearLayout)v.findViewById(R.id.dividerButton);

        LinearLayout secondVideo = (LinearLayout)v.findViewById(R.id.secondVideo);

        // The title bar is hidden here, unlike the other dialogs, because the two subtitles below
        // take its place.
        alertTitleLayout.setVisibility(View.GONE);
        dialogVidroInfo.setVisibility(View.VISIBLE);
        dialogPointLayout.setVisibility(View.GONE);

        //调整dialog影片icon长宽
        int adjustHeight = (int)InfoActivity.dpToPx(60,context);
        // The same 4:3 rule as the long-press icon, at 60 dp. A height of 180 px gives a width of
        // 180/3*4 = 240 px.
        int adjustWidth = (int)(((double)adjustHeight/3)*4);

        TextView textSubTitle = (TextView) v.findViewById(R.id.subTitle);
        TextView commandText = (TextView) v.findViewById(R.id.commandText);
        TextView videoCoures = (TextView) v.findViewById(R.id.videoCourse);
        TextView videoUnit = (TextView) v.findViewById(R.id.videoUnit);
        TextView videoTeacher = (TextView) v.findViewById(R.id.videoTeacher);
        TextView rateOfProgress = (TextView) v.findViewById(R.id.rateOfProgress);
        TextView videoTime = (TextView) v.findViewById(R.id.videoTime);
        TextView videoPoint = (TextView)v.findViewById(R.id.videoPoint);
        ImageView dialogIcon = (ImageView) v.findViewById(R.id.commandBMP);

        TextView textSubTitle2 = (TextView) v.findViewById(R.id.subTitle2);
        TextView commandText2 = (TextView) v.findViewById(R.id.commandText2);
        ImageView dialogIcon2 = (ImageView) v.findViewById(R.id.commandBMP2);
        TextView videoPoint2 = (TextView) v.findViewById(R.id.videoPoint2);
        TextView videoTime2 = (TextView) v.findViewById(R.id.videoTime2);
        TextView rateOfProgress2 = (TextView) v.findViewById(R.id.rateOfProgress2);
        TextView videoTeacher2 = (TextView) v.findViewById(R.id.videoTeacher2);
        TextView videoUnit2 = (TextView)v.findViewById(R.id.videoUnit2);
        TextView videoCourse2 = (TextView)v.findViewById(R.id.videoCourse2);



        textSubTitle.setVisibility(View.VISIBLE);
        dialogIcon.setVisibility(View.VISIBLE);
        videoTeacher.setVisibility(View.GONE);
        rateOfProgress.setVisibility(View.GONE);
        videoTime.setVisibility(View.GONE);
        videoPoint.setVisibility(View.GONE);

        LinearLayout.LayoutParams lp0 =
                (LinearLayout.LayoutParams)dialogIcon.getLayoutParams();
        lp0.height = adjustHeight;
        lp0.width = adjustWidth;
        dialogIcon.setLayoutParams(lp0);

        String str = resources.getString(R.string.reconfirm_video_playing1);
        textSubTitle.setText(str);

        // The first panel's icon is the fragment's cover bitmap, and it is only set while that is
        // valid.
        if (!videoPlayerFragment.isNowPlayBitmapInvalid()){
            Bitmap bitmap = videoPlayerFragment.getCoverBitmap();
            dialogIcon.setImageBitmap(bitmap);
        }

        String message = null;
        message = resources.getString(R.string.classes) + " : "
                + (String)videoPlayerFragment.getVideoData().get("sName");
        commandText.setText(message);
        // Course and unit for the first panel come from the row at playingPosition, while the
        // class name comes from the fragment's video data.
        message = resources.getString(R.string.course) + " : "
                + items.get(playingPosition).get("Course");
        videoCoures.setText(message);
        commandText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.small_text_2));
        videoCoures.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.small_text_2));
        // A null or empty unit hides that line, rather than showing a label with no value.
        if (items.get(playingPosition).get("Unit")==null ||
                items.get(playingPosition).get("Unit").equals("")) {
            videoUnit.setVisibility(View.GONE);
        }
        else {
            videoUnit.setVisibility(View.VISIBLE);
            videoUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.small_text_2));
            message = resources.getString(R.string.unit) + " : "
                    + (String)items.get(playingPosition).get("Unit");
            videoUnit.setText(message);
        }

        secondVideo.setVisibility(View.VISIBLE);
        textSubTitle2.setVisibility(View.VISIBLE);
        dialogIcon2.setVisibility(View.VISIBLE);
        videoTeacher2.setVisibility(View.GONE);
        rateOfProgress2.setVisibility(View.GONE);
        videoTime2.setVisibility(View.GONE);
        videoPoint2.setVisibility(View.GONE);

        LinearLayout.LayoutParams lp =
                (LinearLayout.LayoutParams)dialogIcon2.getLayoutParams();
        lp.height = adjustHeight;
        lp.width = adjustWidth;
        dialogIcon2.setLayoutParams(lp);

        str = resources.getString(R.string.reconfirm_video_playing2);
        textSubTitle2.setText(str);
        // The second panel's icon is set only when the tapped row already has a cached poster.
        int index = videoPlayerFragment.indexOfSort(position);
        if (index != -1) {
            System.out.println("有圖源");
            Bitmap bitmap = videoPlayerFragment.getBitmapAt(index);
            dialogIcon2.setImageBitmap(bitmap);
        }

        // Both panels take the class name from the fragment's current video data, so both show the
        // same class.
        message = resources.getString(R.string.classes) + " : "
                + (String)videoPlayerFragment.getVideoData().get("sName");
        commandText2.setText(message);
        message = resources.getString(R.string.course) + " : "
                + items.get(position).get("Course");
        videoCourse2.setText(message);
        commandText2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.small_text_2));
        videoCourse2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.small_text_2));
        if (items.get(position).get("Unit")==null ||
                items.get(position).get("Unit").equals("")) {
            videoUnit2.setVisibility(View.GONE);
        }
        else {
            videoUnit2.setVisibility(View.VISIBLE);
            message = resources.getString(R.string.unit) + " : "
                    + (String)items.get(position).get("Unit");
            videoUnit2.setText(message);
            videoUnit2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.small_text_2));
        }


        btnOK.setText(resources.getString(R.string.yes));


        btnCancel.setText(resources.getString(R.string.no));


        dialogDividerButton.setVisibility(View.VISIBLE);

        // One listener serves both buttons and tells them apart by view id.
        btnOK.setOnClickListener(confirmClickListener);
        btnCancel.setOnClickListener(confirmClickListener);

        confirmDialog.setContentView(v);
        // Not cancelable, so back or an outside touch cannot close it, and the user must pick yes
        // or no.
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * On yes it shows the loading indicator and hands the target position to the fragment's
     * reportSeek along with this adapter. Both buttons close confirmDialog.
     */
    private class ConfirmClickListener implements View.OnClickListener {

        int position;

        public ConfirmClickListener(int position){
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.positiveButton){
                ((InfoActivity) context).setVideoLoadingVisible(true);
                videoPlayerFragment.reportSeek(position,LandscapeVideoAdapter.this);
            }
            confirmDialog.cancel();
        }
    }

    /**
     * Downloads one row's thumbnail and adds it to the fragment's poster cache, which binding
     * reads through indexOfSort and getBitmapAt.
     */
    private class PosterLoadTask extends Thread{
        int position;
        Bitmap bitmap;
        String fkeyid;

        PosterLoadTask(int position, String fkeyid){
            this.position = position;
            this.fkeyid = fkeyid;
        }

        @Override
        public void run(){
            List<Object> infoNeeded = new ArrayList<Object>();
            infoNeeded.add(fkeyid);

            ApiRequestTask imgLoadTask = new ApiRequestTask(context, infoNeeded);
            // Runs on posterExecutor, so only one thumbnail request is in flight at a time. The
            // task is also registered with the fragment through addAsyncTask.
            imgLoadTask.executeOnExecutor(posterExecutor, "viewmovie.php?enc=");
            videoPlayerFragment.addAsyncTask(imgLoadTask);

            bitmap = null;

            try {

                bitmap = (Bitmap)imgLoadTask.get().get(0);

            }
            catch (InterruptedException e){
                e.printStackTrace();
            }
            catch (ExecutionException e){
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // If the row is the one playing, the poster also becomes the fragment's now-playing
            // bitmap.
            if (bitmap != null) {
                if(position == playingPosition){
                    videoPlayerFragment.setNowPlayBitmap(bitmap);
                }
                System.out.println("置入第 " + position + " 個圖片");
                // The bitmap and its position are appended as a pair, so the same cache index
                // finds both.
                videoPlayerFragment.addBitmap2(bitmap);
                videoPlayerFragment.addSortIndex(position);

                // The bitmap and its index are stored before refreshItem is called, so the rebind
                // finds the poster in the cache.
                videoPlayerFragment.refreshItem(position);

                // Caps the cache. As soon as a 31st entry is added, the pair at index 0 is removed
                // from both lists, which keeps them the same length at 30.
                if (videoPlayerFragment.getSortCount() > 30) {
                    videoPlayerFragment.removeSortIndex(0);
                    videoPlayerFragment.removeBitmapAt(0);
                }

                bitmap = null;
            }
            // Always clears the in-progress flag, so a row whose download failed is fetched again
            // the next time it is bound.
            videoPlayerFragment.putWatched(fkeyid, false);
        }
    }

    /**
     * Picks the next step from permissionInfo. When "restud" is "true" (parseBoolean ignores
     * case), play info is loaded at once. When "access" parses to 3, the points dialog is shown
     * first. In every other case play info is loaded at once.
     */
    private void tryPlay(int position){
        Thread t;

        if (Boolean.parseBoolean((String)permissionInfo.get("restud")))
            t = (new PlayInfoLoader(position));
        else if (Integer.parseInt((String)permissionInfo.get("access")) == 3) {
            ((InfoActivity) context).setVideoLoadingVisible(false);
            // The loading indicator is hidden while the dialog waits, and DialogClickListener then
            // starts PlayInfoLoader if OK is pressed.
            DialogClickListener dcl = new DialogClickListener(position);
            View v = inflater.inflate(R.layout.alertdialog_deduction, null);

            LinearLayout alertTitleLayout = (LinearLayout) v.findViewById(R.id.dialogTitleLayout);
            LinearLayout alertBottomLayout = (LinearLayout)v.findViewById(R.id.dialogBottomLayout);
            StyleManager.applyDefaultStyle(alertTitleLayout,false);
            StyleManager.applyDefaultStyle(alertBottomLayout,false);

            String needPointMessage = resources.getString(R.string.need_point2);

            TextView needOfPoint = (TextView) v.findViewById(R.id.needPoint);
            TextView title = (TextView) v.findViewById(R.id.dialogTitle);
            Button btnOK = (Button)v.findViewById(R.id.positiveButton);
            Button btnCancel = (Button)v.findViewById(R.id.negativeButton);

            SpannableString sstr = new SpannableString(needOfPoint.getText() + " " +
                    (String)permissionInfo.get("movpoints") + " " + needPointMessage);
            // The red span covers just the points value. For "Need 15 points" (14 chars) with
            // message "points", the end is 14 - 6 - 1 = 7 and the start is 7 - 2 = 5, which picks
            // out "15".
            sstr.setSpan(new ForegroundColorSpan(Color.RED),
                    sstr.length() - needPointMessage.length() - 1 -
                            ((String)permissionInfo.get("movpoints")).length(),
                    sstr.length() - needPointMessage.length() - 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            needOfPoint.setText(sstr);


            if (pointDialog != null) pointDialog.cancel();
            pointDialog = new Dialog(context);
            pointDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            title.setText(resources.getString(R.string.need_point3));
            btnOK.setText(resources.getString(R.string.ok));
            btnOK.setOnClickListener(dcl);
            btnCancel.setText(resources.getString(R.string.cancel));
            btnCancel.setOnClickListener(dcl);
            pointDialog.setContentView(v);
            pointDialog.setCancelable(false);
            pointDialog.show();
            return;
        }
        else
            t = (new PlayInfoLoader(position));

        // Only reached on the two direct branches, because the points branch returns after showing
        // its dialog.
        t.start();
    }

    /**
     * Shows the loading indicator and starts PlayPermissionTask, whose reply arrives here as
     * message 3, 4 or 0x99.
     */
    private void checkPermission(int position){    // ->tryPlay
        ((InfoActivity) context).setVideoLoadingVisible(true);
        (new PlayPermissionTask(position)).start();
    }

    /**
     * Created while the adapter is being constructed, so it runs on that thread's Looper. Every
     * view and dialog change requested by the worker threads is done here.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages 4, 5, 6 and 7 move the switch one step forward each, 3 and 0x99 end it with
            // a toast, and 8, 2 and 9 come from the public methods.
            switch (msg.what) {
                case 0x01:
                    System.out.println("是現正播放 : 刷新");
                    notifyItemChanged(playingPosition);
                    break;
                // Any failure in permission or play-info loading ends here. The loading indicator
                // is hidden and a generic switch-failed toast is shown.
                case 0x99:
                    ((InfoActivity) context).setVideoLoadingVisible(false);
                    ToastUtil.showInfoToast(resources.getString(R.string.change_video_fail), context);
                    break;
                // Shows the server's own "error" text, which PlayPermissionTask set before sending
                // this message.
                case 0x03:
                    System.out.println("handler : 0x3");
                    ToastUtil.showInfoToast((String)permissionInfo.get("error"), context);
                    ((InfoActivity) context).setVideoLoadingVisible(false);
                    break;
                case 0x04:
                    System.out.println("handler : 0x4");
                    tryPlay(msg.arg1);

                    break;
                // Reads "play_id" from playInfo, which PlayInfoLoader set before message 5, so
                // this message can only follow a successful play-info load.
                case 0x6:
                    System.out.println("handler : 0x6");
                    (new PlayReportThread("S", 0, (String)playInfo.get("play_id"))).start();
                    break;
                case 0x7:
                    System.out.println("handler : 0x7");
                    finishSwitch();
                    break;
                case 0x5:
                    System.out.println("handler : 0x5");
                    BigPosterLoader bpl = new BigPosterLoader(msg.arg1);
                    bpl.start();
                    break;
                // Visible holders are changed directly. A row whose holder is off screen is marked
                // changed instead, and is rebound later against the already updated
                // playingPosition.
                case 0x08:
                    System.out.println("開始切換位置(landspace) : " + msg.arg1 + "x" + msg.arg2);
                    VideoHolder lastItem = (VideoHolder) recyclerView.
                            findViewHolderForAdapterPosition(msg.arg2);
                    if (lastItem != null) {
                        System.out.println("(Landspace)將第 " + msg.arg2 + "個位置playing取消");
                        lastItem.selectLayer.setVisibility(View.GONE);
                    } else {
                        // The old row is rebound with playingPosition already moved away, so
                        // onBindViewHolder hides its layer.
                        notifyItemChanged(msg.arg2);
                        System.out.println("(1)查無holder 第 " + playingPosition + " 個位置");
                    }
                    VideoHolder nowItem = (VideoHolder) recyclerView.
                            findViewHolderForAdapterPosition(msg.arg1);
                    if (nowItem != null) {
                        System.out.println("(Landspace)將第 " + msg.arg1 + "個位置playing顯示");
                        nowItem.selectLayer.setVisibility(View.VISIBLE);
                    } else {
                        notifyItemChanged(msg.arg1);
                        System.out.println("(2)查無holder 第 " + pendingPosition + " 個位置");
                    }
                    break;
                case 0x2:
                    System.out.println("下載完畢,設圖");
                    notifyItemChanged(msg.arg1);
                    break;
                // Handled here so that requestPlayAt from any thread starts the permission request
                // from the handler's thread.
                case 0x09:
                    checkPermission(msg.arg1);
                    break;
            }
        }
    };

    /**
     * First step of the switch. It asks the server whether the row's video may be played and
     * stores the reply in permissionInfo for tryPlay and for message 3.
     */
    private class PlayPermissionTask extends Thread{
        int position;

        PlayPermissionTask(int position){
            this.position = position;
        }

        private Map<String, Object> parsePermissionInfo(String json){
            Map<String, Object> info = new HashMap<>();
            try {
                JSONObject objRoot = new JSONObject(json);
                info.put("error", objRoot.getString("error"));

                // An absent "restud" defaults to "false" and an absent "movpoints" to "0", while
                // "error" and "access" must be present.
                info.put("restud", objRoot.has("restud")?objRoot.getString("restud"):"false");

                info.put("access", objRoot.getString("access"));
                info.put("movpoints",objRoot.has("movpoints")?objRoot.getString("movpoints"):"0");
                if(objRoot.has("points")){
                    info.put("points", objRoot.getString("points"));
                    Log.d("目前學生點數", objRoot.getString("points") + " 點");
                }
            }
            catch (JSONException e){
                e.printStackTrace();
            }
            return info;
        }

        @Override
        public void run(){

            List<Object> infoNeeded = new ArrayList<Object>();

            // The request arguments are the row's fkeyid and the numbers 3 and 1, sent to the same
            // endpoint as PlayInfoLoader.
            infoNeeded.add((String) items.get(position).get("fkeyid"));
            infoNeeded.add(3);
            infoNeeded.add(1);
            String response = "";
            AsyncTask<String, Integer, List<Object>> info_task =
                    new ApiRequestTask(context, infoNeeded);
            info_task.executeOnExecutor(networkExecutor, "studmovie.php?enc=");
            try {
                List<Object> resultList = info_task.get();
                response = (String) resultList.get(0);
            }
            catch (InterruptedException e){
                e.printStackTrace();
                // An empty response makes the parse below throw at once, which gives an empty map
                // and so the 0x99 failure path.
                response = "";
            }
            catch (ExecutionException e){
                e.printStackTrace();
                response = "";
            }
            catch (Exception e){
                e.printStackTrace();
                response = "";
            }

            // Assigned before the message is sent, so the handler always reads this reply and not
            // an older one.
            permissionInfo = parsePermissionInfo(response);
            if(permissionInfo != null && permissionInfo.size() > 0){
                Message msg = handler.obtainMessage();
                // A non-empty "error" blocks playback. An empty one passes the position on to
                // tryPlay through message 4.
                if (!permissionInfo.get("error").equals("")) {
                    System.out.println("獲取點數訊息有錯誤, 不能播放, 跳出錯誤訊息");
                    msg.what = 0x3;
                }
                else {
                    msg.what = 0x4;
                    msg.arg1 = position;
                }
                handler.sendMessage(msg);
            }
            else handler.sendEmptyMessage(0x99);
        }
    }

    /**
     * Last step of the switch. It hides the loading indicator, restarts the player with the new
     * video data, and commits pendingPosition as the playing row.
     */
    private void finishSwitch(){
        ((InfoActivity) context).setVideoLoadingVisible(false);
        // setNeedIdentify is called before restartVideo, so the flag is already set when the
        // restart runs.
        videoPlayerFragment.setNeedIdentify(true);
        videoPlayerFragment.restartVideo();

        playingPosition = pendingPosition;
        videoPlayerFragment.selectSortItem(playingPosition);
        // If the new row's poster is cached, it becomes the now-playing bitmap. Otherwise the one
        // that BigPosterLoader may have set stays in place.
        int nowSort = videoPlayerFragment.indexOfSort(pendingPosition);

        if (nowSort != -1) {
            System.out.println("有圖源");
            videoPlayerFragment.setNowPlayBitmap(videoPlayerFragment.getBitmapAt(nowSort));
        }
        ((InfoActivity)context).refreshLoginFragment();
    }

    /**
     * Closes the long-press info dialog. The position passed in is not stored.
     */
    private class DismissClickListener implements View.OnClickListener {

        public DismissClickListener(int position){
        }

        @Override
        public void onClick(View v) {
            longPressDialog.cancel();
        }
    }
}
