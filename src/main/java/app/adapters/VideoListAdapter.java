/*
 * Lists courses as portrait cards, each showing a course name, a count and a thumbnail fetched in
 * the background by the item's fkeyid. A bind looks the position up in the parallel
 * positions/bitmaps cache. On a miss it shows a placeholder and, if the loading map says no loader
 * is running for that key, starts a ThumbnailLoader thread. Loaders run ApiRequestTask on a
 * single-thread executor, store the result under the positions lock with a 30-entry cap, and post
 * to handler, whose notifyItemChanged rebinds the item from the cache. A tap opens
 * CourseContentFragment for the item, and a long press shows an info dialog with the cached
 * thumbnail.
 */
package app.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.account.CourseContentFragment;
import app.account.VideoPlayerFragment;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each map is read for the keys "fkeyid", "tcount", "Course" and "sID".
     */
    private List<Map<String, Object>> items;
    private Context context;

    private FragmentManager fragmentManager;
    private LayoutInflater inflater;
    private Resources resources;
    private boolean clickable;
    /**
     * Holds the one long-press dialog; a new long press cancels the previous dialog before
     * replacing it, and CancelClickListener cancels whichever dialog is current.
     */
    private Dialog dialog;

    /**
     * volatile covers only the field references; keeping the two lists in step relies on
     * synchronized(positions) around every paired add and remove.
     */
    public volatile List<Bitmap> bitmaps = new ArrayList<>();
    public volatile List<Integer> positions = new ArrayList<>(); //存這些圖片分別在第幾個位子
    /**
     * Keyed by fkeyid; onBindViewHolder unboxes the value, so every bound item's key must have
     * been put here by the constructor.
     */
    private Map<String, Boolean> loading = new HashMap<>();
    /**
     * One worker thread, so downloads queued by separate loader threads run one after another.
     */
    private ExecutorService executor = Executors.newSingleThreadScheduledExecutor();// 固定 1 個執行緒

    private ThumbnailLoader currentLoader;

    public List<Thread> threads = new ArrayList<>(); //所有的執行緒
    public List<ApiRequestTask> tasks = new ArrayList<>(); //所有的圖片下載

    /**
     * Set once from items.size() in the constructor, so getItemCount keeps this count even if the
     * list later changes size.
     */
    int itemCount;

    // 構造函數，接收資料列表、Context 和 RecyclerView 作為參數
    public VideoListAdapter(List<Map<String, Object>> items, Context context,RecyclerView recyclerView) {
        this.context = context;
        resources = context.getResources();
        clickable = true;

        // The context must be an InfoActivity; its fragment manager is used later to find the
        // player and course fragments.
        fragmentManager = ((InfoActivity) context).getSupportFragmentManager();
        VideoPlayerFragment fragment = (VideoPlayerFragment) fragmentManager.findFragmentByTag("videoLandscape");

        inflater = LayoutInflater.from(context);



        this.items = items;
        this.itemCount = this.items.size();

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        //以下是直式的
        for(int i=0; i < items.size(); ++i) {
            // Items sharing one fkeyid share one entry, so only one of them can have a loader
            // running at a time.
            loading.put((String) items.get(i).get("fkeyid"), false); //現在沒有生成這個圖片的thread
        }
    }


    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int view_type) {
        // 創建直式的視圖持有者
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_portrait_video, parent, false);
        VideoViewHolder holder = new VideoViewHolder(view);
        System.out.println("直式item開始建立view");
        return holder;
    }


    @Override
    public int getItemCount() {
        return itemCount; // 返回列表中的總項目數
    }

    // 綁定視圖
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        //只有直式布局
        VideoViewHolder portraitHolder = (VideoViewHolder) holder;

        // Holders are reused, so each section's visibility is set on every bind: only the content
        // and otherClass sections are shown.
        portraitHolder.headerLayout.setVisibility(View.GONE);
        portraitHolder.contentLayout.setVisibility(View.VISIBLE);
        portraitHolder.dividerLayout.setVisibility(View.GONE);
        portraitHolder.pointLayout.setVisibility(View.GONE);
        portraitHolder.otherCourseLayout.setVisibility(View.GONE);
        portraitHolder.otherClassLayout.setVisibility(View.VISIBLE);
        // Concatenating "" turns each value into text, so a missing key shows as "null".
        portraitHolder.count.setText(items.get(position).get("tcount")+"");
        portraitHolder.title.setText(items.get(position).get("Course")+"");


        int pos;

        portraitHolder.nowPlay.setVisibility(View.GONE);

        // This unlocked lookup only chooses between the cached path and the download path.
        pos = positions.indexOf(position);
        if(pos != -1) {
            System.out.println("有圖源");
            // The index is looked up again under the positions lock so it still matches bitmaps;
            // if the entry was dropped meanwhile, the image is left as it is.
            synchronized (positions) {
                pos = positions.indexOf(position);
                if(pos != -1 && bitmaps.size() > pos)
                    portraitHolder.thumb.setImageBitmap(bitmaps.get(pos));
            }
        } else { //沒圖源，就去另開thread下
            // Applies the placeholder style and clears the image so a recycled holder does not
            // show another item's thumbnail.
            StyleManager.setVideoThumbnail(portraitHolder.thumb);
            portraitHolder.thumb.setImageBitmap(null);
            String path = (String) items.get(position).get("fkeyid");

            // If a loader is already running for this key, no second thread starts; that loader's
            // message rebinds only the position it was started for.
            if(!loading.get(path)) { //確保沒有執行緒去生成這個圖源
                System.out.println("沒有圖源, 開線程下載");
                loading.put(path, true); //現在有一個thread在生成該圖源
                currentLoader = new ThumbnailLoader(position, path);
                threads.add(currentLoader);
                currentLoader.start();
            }
            else
                System.out.println("沒有圖源, 但已經開線程下載");
        }
    }


    /**
     * Holds the portrait card's views and handles both the tap that opens the course and the long
     * press that shows its details.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        ImageView thumb;
        TextView title;
        TextView count, nowPlay;
        LinearLayout headerLayout, contentLayout;
        LinearLayout dividerLayout;
        FrameLayout pointLayout;
        LinearLayout otherCourseLayout;
        LinearLayout otherClassLayout;



        public VideoViewHolder(View itemView) {
            super(itemView);

            thumb = (ImageView) itemView.findViewById(R.id.img);

            TextView otherCorseUnit, otherCourseTeacher, otherCourseTime, otherCorsePoint;
            otherCorseUnit = (TextView) itemView.findViewById(R.id.otherCorseUnit);
            otherCourseTeacher = (TextView) itemView.findViewById(R.id.otherCourseTeacher);
            otherCourseTime = (TextView) itemView.findViewById(R.id.otherCourseTime);
            otherCorsePoint = (TextView) itemView.findViewById(R.id.otherCorsePoint);

            TextView headerText = (TextView) itemView.findViewById(R.id.headerText);


            title = (TextView) itemView.findViewById(R.id.otherClassTitle);
            nowPlay = (TextView) itemView.findViewById(R.id.nowPlay);
            count = (TextView) itemView.findViewById(R.id.otherClassCount);

            headerLayout = (LinearLayout) itemView.findViewById(R.id.headerLayout);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.contentLayout);
            pointLayout = (FrameLayout) itemView.findViewById(R.id.pointLayout);
            dividerLayout = (LinearLayout) itemView.findViewById(R.id.dividerLayout);

            LinearLayout unitLayout = (LinearLayout) itemView.findViewById(R.id.unitLayout);
            otherClassLayout = (LinearLayout) itemView.findViewById(R.id.otherClassLayout);
            otherCourseLayout = (LinearLayout) itemView.findViewById(R.id.otherCourseLayout);
            LinearLayout forTabletVideo = (LinearLayout) itemView.findViewById(R.id.forTabletVideo);
            FrameLayout cardLayout = (FrameLayout) itemView.findViewById(R.id.cardLayout);



            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition(); // 獲取點擊項目的位置

            System.out.println("點擊了第 " + position + " 個位置的item 可否點選 : " + clickable);
            if(position == -1) return; //位置無效, 直接離開避免錯誤

            clickable = false;
            // sID and the Course name become the two arguments of CourseContentFragment.setGroup.
            String subFolder = (String) items.get(position).get("sID");
            String folder = (String) items.get(position).get("Course");
            try {
                // Encodes the name as UTF-8 URL text, so for example a space becomes "+"; if
                // encoding throws, the unencoded name is passed on.
                folder = URLEncoder.encode(folder, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // An existing fragment tagged "courseContent" is reused and reconfigured by setGroup
            // before replaceFragment shows it in contentFragment.
            CourseContentFragment fragment = (CourseContentFragment) fragmentManager.findFragmentByTag("courseContent");
            if(fragment == null)
                fragment = new CourseContentFragment();
            clickable = true;

            fragment.setGroup(subFolder, folder);

            ((InfoActivity) context).replaceFragment(R.id.contentFragment, fragment,  "courseContent");
        }

        @Override
        public boolean onLongClick(View v) {
            int pos = getAdapterPosition(); // 獲取點擊項目的位置
            if(pos == -1) return false; //位置無效, 直接離開避免錯誤
            View.OnClickListener cliker;
            cliker = new CancelClickListener(pos);

            System.out.println("長點擊了第 " + pos + " 個位置的item");

            final View dialogView = inflater.inflate(R.layout.alertdialog_deduction, null);
            TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialogTitle);
            Button positiveButton = (Button) dialogView.findViewById(R.id.positiveButton);
            Button negativeButton = (Button) dialogView.findViewById(R.id.negativeButton);
            LinearLayout vidroInfo = (LinearLayout) dialogView.findViewById(R.id.vidroInfo);
            FrameLayout pointLayout = (FrameLayout) dialogView.findViewById(R.id.pointLayout);
            LinearLayout dividerButton = (LinearLayout) dialogView.findViewById(R.id.dividerButton);

            TextView commandText = (TextView) dialogView.findViewById(R.id.commandText); //已選擇班級

            TextView videoCourse = (TextView) dialogView.findViewById(R.id.videoCourse);
            TextView videoUnit = (TextView) dialogView.findViewById(R.id.videoUnit);
            TextView videoTeacher = (TextView) dialogView.findViewById(R.id.videoTeacher);
            TextView rateOfProgress = (TextView) dialogView.findViewById(R.id.rateOfProgress);
            TextView videoTime = (TextView) dialogView.findViewById(R.id.videoTime);
            TextView videoPoint = (TextView) dialogView.findViewById(R.id.videoPoint);
            ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.dialogIcon);

            // A VideoPlayerFragment under the tag "videoLandscape" must exist; its video data
            // supplies the class name shown in the dialog.
            VideoPlayerFragment fragment = (VideoPlayerFragment) fragmentManager.findFragmentByTag("videoLandscape");
            Map<String, Object> cItem = fragment.getVideoData();
            commandText.setText(resources.getString(R.string.classes) + " : " + (String) cItem.get("sName") );


            // Cancelling first keeps at most one dialog open.
            if(dialog != null) dialog.cancel();
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Hides the sections and the negative button this course view does not use, so OK is
            // the only button left.
            pointLayout.setVisibility(View.GONE);
            vidroInfo.setVisibility(View.VISIBLE);
            dividerButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);


            // 設定 image size, 寬高比 4:3
            int height = (int) InfoActivity.dpToPx(40, context);
            LinearLayout.LayoutParams cardLayoutParams = (LinearLayout.LayoutParams) dialogIcon.getLayoutParams();
            cardLayoutParams.height = height;
            cardLayoutParams.width = (int) (height / 3.0f * 4.0f);
            dialogIcon.setLayoutParams(cardLayoutParams);

            // Shows the thumbnail only if it is still cached; the size check skips an index that
            // lies past the end of bitmaps.
            int dPos = positions.indexOf(pos);
            if (dPos != -1 && bitmaps.size() > dPos)
                dialogIcon.setImageBitmap(bitmaps.get(dPos));


            System.out.println("長點擊其他課程");
            videoUnit.setVisibility(View.GONE);
            videoTeacher.setVisibility(View.GONE);
            videoTime.setVisibility(View.GONE);
            videoPoint.setVisibility(View.GONE);
            videoCourse.setVisibility(View.GONE);

            dialogTitle.setText(resources.getString(R.string.course_info));

            dialogTitle.setText((String) items.get(pos).get("Course"));
            // Despite the view's name, it shows the video label followed by the item's tcount.
            rateOfProgress.setText(resources.getString(R.string.video) + " : " + items.get(pos).get("tcount"));

            positiveButton.setText(resources.getString(R.string.ok));
            positiveButton.setOnClickListener(cliker);

            dialog.setContentView(dialogView);
            dialog.show();

            return true;
        }

        /**
         * Closes whatever dialog the field currently holds; the pos argument is not stored.
         */
        class CancelClickListener implements View.OnClickListener {
            CancelClickListener(int pos) { }

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        }

    }



    /**
     * Created without a Looper argument, so it runs on the thread that built the adapter; loaders
     * send what=1 with the position in arg1.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                System.out.println("下載完畢,設圖");
                notifyItemChanged(msg.arg1);
            }
        }
    };

    /**
     * One thread per missing thumbnail; its request list holds only the item's fkeyid.
     */
    private class ThumbnailLoader extends Thread {
        int position;
        Bitmap bitmap;
        String path;

        ThumbnailLoader(int pos, String p){
            position = pos;
            path = p;
        }

        public void run() {

            //下載圖片, 向下載圖片class 傳參數
            List<Object> dataItems = new ArrayList<Object>();
            dataItems.add(path);

            ApiRequestTask asyncTask = new ApiRequestTask(context, dataItems);
            // Queues the task on the one-thread executor; get() below blocks this thread until it
            // finishes.
            asyncTask.executeOnExecutor(executor, "viewmovie.php?enc=");
            synchronized (tasks) {
                tasks.add(asyncTask);
            }

            bitmap = null;
            try {
                // The first element of the result is taken as the bitmap; an interrupted or failed
                // task leaves bitmap null, so nothing is cached or posted.
                bitmap = (Bitmap) asyncTask.get().get(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            if(bitmap != null) {

                synchronized (positions) {
                    positions.add(position);//記錄圖源所在的位置
                    bitmaps.add(bitmap); //記錄做好的圖源
                    // Caps the cache at 30 by dropping the oldest pair from the front of both
                    // lists; the 31st thumbnail evicts the first one loaded, and that position
                    // downloads again when rebound.
                    if (positions.size() > 30) { // 超過上限, 舊圖 release
                        positions.remove(0);
                        bitmaps.set(0, null);
                        bitmaps.remove(0);
                    }
                    bitmap = null;
                }

                // 創建消息並發送給主線程
                Message message = handler.obtainMessage(1); // 使用1作為消息的標識符
                message.arg1 = position;
                handler.sendMessage(message);
            }

            // Reset whether or not a bitmap arrived, so a later bind of this key can start a new
            // loader.
            loading.put(path, false);
        }
    }

}
