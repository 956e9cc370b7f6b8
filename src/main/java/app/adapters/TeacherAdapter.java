/*
 * Shows teacher rows with a name, a course line, an HTML introduction in a WebView and a photo
 * downloaded per teacher. Binding looks the photo up by adapter position in the parallel lists
 * bitmapPositions and bitmaps. On a miss, a TeacherPhotoThread guarded by loadingFlags (keyed by
 * u_id) runs an ApiRequestTask on a single-thread executor, waits for it and caches the bitmap. It
 * then posts the position to the handler, which calls notifyItemChanged. webViews records which
 * WebView each position last used. The text colour is read once and reused.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TeacherAdapter extends RecyclerView.Adapter<TeacherAdapter.TeacherViewHolder> {

    private Context context;
    private Resources resources;
    private LayoutInflater inflater;
    private List<Map<String, Object>> items;
    /**
     * Parallel with bitmaps: entry i of bitmaps belongs to position bitmapPositions.get(i); at
     * most 30 pairs are kept.
     */
    private List<Integer> bitmapPositions = new ArrayList<>();
    public  List<Bitmap> bitmaps = new ArrayList<>();
    private Map<String, Boolean> loadingFlags = new HashMap<>();
    /**
     * Holds only running tasks: each thread adds its task before waiting and removes it once get()
     * returns or fails.
     */
    public  List<ApiRequestTask> tasks = new ArrayList<>();
    public  List<Thread>threads = new ArrayList<>();
    private TeacherPhotoThread currentThread;
    private ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * -1 means not read yet; a real colour of -1, opaque white as an ARGB int, would be read again
     * on every bind.
     */
    private int cachedColor = -1;
    /**
     * One slot per item, null until that position is bound; sized in the constructor so
     * set(position, ...) stays in range for those items.
     */
    public  List<WebView>webViews = new ArrayList<>();

    /**
     * Refreshes position msg.arg1 whatever msg.what is.
     */
    public Handler handler = new Handler(){ // 主執行緒中使用
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            notifyItemChanged(msg.arg1);
        }
    };

    /**
     * context must be an InfoActivity because it is cast.
     */
    public TeacherAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.resources = context.getResources(); // 和 activity.getResources() 效果都一樣
        ((InfoActivity) context).getSupportFragmentManager();
        inflater = LayoutInflater.from(context);
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            loadingFlags.put((String) items.get(i).get("u_id"), false);
            webViews.add(null);
        }
    }

    @Override
    public void onBindViewHolder(TeacherViewHolder holder, int position) {
        // Text view text color.
        if(cachedColor == -1) {
            // The colour is taken from the first holder bound and applied to every later name
            // view.
            cachedColor = StyleManager.getDefaultTextColor(holder.nameView);
        }
        // Background of icon and name layout.
        StyleManager.applyBackground(holder.backgroundLayout, resources, true);

        holder.nameView.setTextColor(cachedColor);
        holder.nameView.setText((String)items.get(position).get("truename")); // 設定老師名字
        // The course line is the localized teach label, a colon and tech_course, e.g. Teach and
        // Math give Teach : Math.
        holder.courseView.setText(context.getResources().getString(R.string.teach) + " : " + (String)items.get(position).get("tech_course")); // 設定老師教啥

        int index;
        Bitmap bitmap = null;
        // Lookup and read share the lock that loader threads hold while adding or evicting.
        synchronized (bitmapPositions) {
            index = bitmapPositions.indexOf(position); // 在調用TeacherAdapter類的onBindViewHolder()方法的位置position
            if (index != -1) {
                bitmap = bitmaps.get(index); // 從 bitmaps 取回 bitmap 用來賦值給 img
            }
        }
        if (index != -1) { // 有資源就直接設置
            holder.pictureView.setImageBitmap(bitmap); // 設置照片的bitmap
        } else { // 沒資源就開線程下載，線程結束之後，進而通知主線程刷新列表
            // Clears the photo left from the row this recycled holder showed before.
            holder.pictureView.setImageBitmap(null);
            String uid = (String) items.get(position).get("u_id");
            // The flag is unboxed, so every u_id bound here must have been seeded by the
            // constructor.
            if (loadingFlags.get(uid) == false) { // 沒下載的開始下載(避免重複下載)
                loadingFlags.put(uid, true);
                currentThread = new TeacherPhotoThread(position, uid);
                threads.add(currentThread);
                currentThread.start(); // 呼叫線程內的 run() 內容
            }
        }

        // Overwrites this position's slot; a recycled WebView can sit in several slots until those
        // positions are rebound.
        webViews.set(position, holder.introWebView); // 記錄該 position 所用的 WebView
        // Stops any load still running in the recycled WebView and clears its shown page, history
        // and form data before the new introduction is loaded.
        holder.introWebView.stopLoading();
        holder.introWebView.clearView();
        holder.introWebView.clearHistory();
        holder.introWebView.clearFormData();
        // pauseTimers and resumeTimers act on all WebViews of the app, not just this one; called
        // in this order they leave timers running.
        holder.introWebView.pauseTimers();
        // Match-parent width and wrap-content height let the WebView re-measure to the new HTML
        // instead of keeping the previous row's size.
        holder.introWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        holder.introWebView.resumeTimers();
        // Loads the item's Deps HTML as UTF-8 with empty base and history URLs.
        holder.introWebView.loadDataWithBaseURL("", (String) items.get(position).get("Deps"), "text/html", "UTF-8", "");
    }

    @Override
    public TeacherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View teacherItem = inflater.inflate(R.layout.item_teacher , parent, false);
        return new TeacherViewHolder(teacherItem);
    }

    class TeacherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout backgroundLayout;
        TextView nameView;
        TextView courseView;
        WebView introWebView;
        ImageView pictureView;

        public TeacherViewHolder(View itemView) {
            super(itemView);
            backgroundLayout = itemView.findViewById(R.id.teacherItemBackground);
            courseView = itemView.findViewById(R.id.teach);
            nameView = itemView.findViewById(R.id.teacherName);
            introWebView = itemView.findViewById(R.id.teacherIntroduction);
            introWebView.setVerticalScrollBarEnabled(false); // 垂直滾動條設置隱藏
            introWebView.setHorizontalScrollBarEnabled(false); // 水平滾動條設置隱藏
            // A fully transparent background lets the row background applied in binding show
            // through.
            introWebView.setBackgroundColor(0x00000000);
            WebSettings introSettings = introWebView.getSettings();
            // Single-column layout, JavaScript on, zoom and its controls off, and a fixed desktop
            // browser user agent string.
            introSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            introSettings.setJavaScriptEnabled(true); // 告訴 WebView 啟用 JavaScript 執行。預設情況下禁用 JavaScript
            introSettings.setSupportZoom(false); // 設定WebView不支援縮放
            introSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36");
            introSettings.setBuiltInZoomControls(false); // 設定是否使用內置的縮放機制
            introSettings.setDisplayZoomControls(false); // 控制顯示縮放按鈕(在WebView上+/-)
            pictureView = itemView.findViewById(R.id.teacherPicture);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only logs the position; a tap on a row no longer in the adapter logs NO_POSITION.
            int itemPosition = getAdapterPosition(); // 取得被點擊的item位置
            System.out.println("點了第 "+ itemPosition +" 個位置");
        }
    }

    @Override
    public int getItemCount() {
        return items.size(); // 此 adapter 真正包含的 item 數量
    }

    // 從外部取得圖片物件並保存在成員變數 bitmap 裡面
    private class TeacherPhotoThread extends Thread {
        /**
         * position is the adapter position the photo is cached under; uid selects the teacher.
         */
        int position;
        Bitmap bitmap;
        String uid;

        TeacherPhotoThread(int position, String uid) {
            this.position = position; // 這個position依調用TeacherAdapter類的onBindViewHolder()方法的位置引入
            this.uid = uid;
        }

        @Override
        public void run() {
            String url = "viewuserphoto.php?enc=";

            List<Object> params = new ArrayList<>();
            // Only the teacher's u_id is sent, with a different endpoint path from the photo
            // adapters.
            params.add(this.uid);

            // ApiRequestTask 是 AsyncTask, 在 executor 上執行, task 物件可呼叫 get() 取得 bitmap
            AsyncTask<String, Integer, List<Object>> task = new ApiRequestTask(context, params);
            // Queued on the single worker; get() below blocks this thread until it finishes.
            task.executeOnExecutor(executor, url);
            synchronized (tasks) {
                tasks.add((ApiRequestTask) task);
            }

            // 資源清除
            bitmap = null;
            try {
                List<Object> resultList = task.get();
                // Index 0 of the result list is taken as the bitmap; any exception is printed and
                // leaves bitmap null.
                bitmap = (Bitmap) resultList.get(0);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }catch (ExecutionException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            synchronized (tasks) {
                // Removed whether the task succeeded or failed, so tasks lists only work still in
                // progress.
                tasks.remove(task);
            }
            if (bitmap != null) {
                // 同步程式碼塊, 避免多線程同時修改 bitmapPositions 和 bitmaps
                synchronized (bitmapPositions) {
                    bitmapPositions.add(position);
                    bitmaps.add(bitmap); // 更新到 bitmaps 避免讓下個位置 position 重複下載
                    // 清除里部分資源
                    if(bitmapPositions.size() > 30){
                        bitmapPositions.remove(0);
                        bitmaps.set(0, null);
                        bitmaps.remove(0);
                    }
                }

                bitmap = null;
                // 下載完成時通知主線程刷新該位置, 從 bitmaps 抽出圖片 bitmap 設定到 img
                Message message = handler.obtainMessage(1);
                message.arg1 = position;
                handler.sendMessage(message);
            }
            // Reset on success and failure alike, so a failed photo retries on the next bind.
            loadingFlags.put(uid, false);
        }
    }
}
