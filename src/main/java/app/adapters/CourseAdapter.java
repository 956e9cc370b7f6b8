/*
 * Binds a list of course maps to RecyclerView rows that show a title, points and a thumbnail, and
 * opens a course-content fragment when a row is tapped. Thumbnails are looked up in a private
 * SharedPreferences file that maps "sID_position" keys to PNG paths in an app directory. A cached
 * file is shown if the cache was written less than a day ago or no network is connected. Otherwise
 * a ThumbnailLoader thread runs an ApiRequestTask on the adapter's single-thread executor, waits
 * for its Bitmap, saves it, and posts the row position to the handler, which rebinds that row.
 * onCreateViewHolder must run before onBindViewHolder, because it sets the prefs, cache age and
 * network flag that binding reads.
 */
package app.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.account.CourseContentFragment;

public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseViewHolder> {

    // 快取相關
    private SharedPreferences cachePrefs;

    // 存放所有的圖片
    public List<Bitmap> bitmaps = new ArrayList<>();
    // 存放所有圖片的位置
    private List<Integer> positions = new ArrayList<>();

    // 目前Activity、LayoutInflate、課程資料
    private Context context;
    private LayoutInflater inflater;
    /**
     * Each map is read by the keys "Course", "tcount", "sID" and "fkeyid". The list is held by
     * reference, so getItemCount follows any change made to it by the caller.
     */
    private List<Map<String, Object>> courses;

    // 快取相關
    private Long cacheAge;
    private SharedPreferences.Editor prefsEditor;
    /**
     * This is refreshed only in onCreateViewHolder, so rows bound from recycled holders use the
     * value from the last holder creation.
     */
    private boolean networkAvailable;

    private FragmentManager fragmentManager;

    // 只讓縮圖向伺服器要一次資料
    private Map<String, Boolean> loadingKeys = new HashMap<>();

    // 建構子
    public CourseAdapter(Context context, List<Map<String, Object>> courses, RecyclerView recyclerView){
        this.context = context;
        resources = context.getResources();
        // The context must be an InfoActivity; any other Context throws ClassCastException here.
        fragmentManager =  ((InfoActivity)context).getSupportFragmentManager();

        // Inflate一個新的View，讓程式由XML檔製作一個View
        inflater = LayoutInflater.from(context);
        this.courses = courses;

        // 初始化 loadings
        for ( int i = 0; i < courses.size(); i++ ){
            // onBindViewHolder unboxes loadingKeys.get(fkeyid), so each course's key must already
            // be present before binding; here every key starts as false, meaning not loading.
            String fkey = (String)courses.get(i).get("fkeyid");
            loadingKeys.put(fkey, false);
        }
    }

    // 讀取圖片bitmap
    private Bitmap loadBitmap(String filePath){
        // Returns null when the file cannot be opened (the IOException is printed) or when
        // BitmapFactory cannot decode it.
        Bitmap bitmap = null;
        try{
            File file = new File(filePath);
            FileInputStream in = new FileInputStream(file);
            try{
                bitmap = BitmapFactory.decodeStream(in);
            }finally {
                in.close();
            }

        }catch (IOException e){
            e.printStackTrace();
        }
        return bitmap;
    }
    // 儲存圖片bitmap到Cache Data中
    private void saveBitmap(Bitmap bitmap, int positionValue){
        // 包裝Context以取得資料夾
        ContextWrapper cw = new ContextWrapper(context);
        // 圖片快取的設定檔
        cachePrefs = context.getSharedPreferences("image_cache", Context.MODE_PRIVATE);
        prefsEditor = cachePrefs.edit();
        // 要存取的資料夾
        File directory = cw.getDir("course_thumbs", Context.MODE_PRIVATE);
        // The file name joins the course sID with the row position; for example, sID "A7" at
        // position 3 gives "A7_3.png" and the prefs key "A7_3", which is the key onBindViewHolder
        // reads.
        String sid = (String) courses.get(positionValue).get("sID");
        String file = sid + "_" + positionValue + ".png";
        // 存放的圖檔
        File imgFile = new File(directory, file);
        FileOutputStream outStream = null;
        try{
            outStream = new FileOutputStream(imgFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try{
                if (outStream != null) {
                    outStream.close();
                }

                // 存入圖片快取對應的檔名
                prefsEditor.putString(sid + "_" + positionValue, directory.getAbsolutePath() + "/" + file);
                // 存入更新的時間(秒為單位)
                prefsEditor.putLong("update_time", (System.currentTimeMillis()/1000));
                // The path and timestamp are written in finally, after the stream is closed.
                // update_time is one value shared by all thumbnails, so each save resets the age
                // used for every row.
                prefsEditor.apply();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBindViewHolder(CourseViewHolder holder, int position){
        // 課程標題
        String titleValue = (String) courses.get(position).get("Course");
        holder.titleView.setText(titleValue);

        // 點數
        String eventText = (String) courses.get(position).get("tcount");
        holder.pointsView.setText(eventText);

        // 在快取中讀取縮圖，key=sID值_項目編號
        String key = (String) courses.get(position).get("sID") + "_" + position;
        // The empty string is the default when no thumbnail was saved for this sID and position.
        String thumbUri = cachePrefs.getString(key, "");
        Bitmap thumbBitmap = null;
        if(thumbUri.isEmpty() || thumbUri.equals("") ){
            thumbBitmap = null;
        }else{
            // 讀取本機存放的圖片檔
            thumbBitmap = loadBitmap(thumbUri);
        }
        // 背景圖
        if (placeholder == null) {
            // The placeholder drawable is built from the first bound row and reused for all later
            // rows.
            placeholder = StyleManager.getStyleDrawable(holder.background, resources,true);
        }
        holder.background.setBackgroundDrawable(placeholder);

        // 在快取中沒有縮圖，或快取時間超過一天時更新縮圖
        if ((thumbBitmap != null && cacheAge < (60 * 60 * 24)) || (!networkAvailable)) {
            holder.previewView.setImageBitmap(thumbBitmap);
        } else {
            StyleManager.setVideoThumbnail(holder.previewView);

            // 用ID值向伺服器取得縮圖
            String fkEyId = (String) courses.get(position).get("fkeyid");
            // loadingKeys stops a second loader from starting for the same fkeyid while one is
            // running. ThumbnailLoader resets the flag to false when it ends, whether or not a
            // bitmap arrived.
            if (!loadingKeys.get(fkEyId)) {
                loadingKeys.put(fkEyId, true);
                // Only the most recent loader is kept in this field; every loader is also appended
                // to threads.
                loader = new ThumbnailLoader(position, fkEyId);
                threads.add(loader);
                loader.start();
            }
        }
    }

    private ThumbnailLoader loader;
    public Drawable placeholder;
    private Resources resources;

    // 已送出的縮圖請求
    public List<ApiRequestTask> tasks= Collections.synchronizedList(new ArrayList<ApiRequestTask>());
    /**
     * A single-thread scheduled executor, so ApiRequestTasks run one at a time; it is shut down on
     * detach and recreated on attach.
     */
    private volatile ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public List<Thread> threads = new ArrayList<>();

    class CourseViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener{
        LinearLayout background;

        TextView titleView;
        TextView pointsView;
        ImageView previewView;

        public CourseViewHolder(View itemView){
            super(itemView);
            background = ((LinearLayout)itemView.findViewById(R.id.courseItemBackground));
            titleView = (TextView) itemView.findViewById(R.id.courseItemTitle);
            pointsView = (TextView) itemView.findViewById(R.id.courseItemPoint);
            previewView = (ImageView) itemView.findViewById(R.id.courseVideoPre);
            // onClickListener 的設定
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v){
            int pos = this.getAdapterPosition();
            System.out.println("點了第 " + pos + " 個位置");

            // 錯誤處理
            if(pos == -1 ){
                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) when the holder has no
                // current adapter position, and the click is ignored in that case.
                return;
            }
            // 要跳轉到另一個Fragment中
            CourseContentFragment fragment = (CourseContentFragment)
                    CourseAdapter.this.fragmentManager.findFragmentByTag("courseContent");

            // If not exists initialize it.
            if(fragment == null){
                // The fragment already tagged "courseContent" is reused, so repeated taps do not
                // create new instances.
                fragment = new CourseContentFragment();
            }

            // 取得位置目前的 sID + courseName
            String sId = (String) ((Map<String, Object>)(courses.get(pos))).get("sID");
            String title = (String) ((Map<String, Object>)(courses.get(pos))).get("Course");

            try {
                // The title is URL-encoded as UTF-8 before it reaches the fragment, so a space
                // becomes '+'. If encoding fails, the raw title is passed.
                title = URLEncoder.encode(title, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // 將sID與課程名稱傳給CourseContentFragment
            fragment.setGroup(sId, title);

            // Replaces whatever is in contentFragment and tags the fragment, so the
            // findFragmentByTag lookup above finds it next time.
            CourseAdapter.this.fragmentManager.
                    beginTransaction().
                    replace(R.id.contentFragment, fragment, "courseContent").
                    commit();
        }
    }

    /**
     * This Handler is bound to the Looper of the thread that creates the adapter, so
     * notifyItemChanged runs there. ThumbnailLoader puts the row position in arg1.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            int position = msg.arg1;
            notifyItemChanged(position);
        }
    };

    @Override
    public CourseAdapter.CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View itemView = inflater.inflate(R.layout.item_course, parent, false);
        // 快取資料
        cachePrefs = context.getSharedPreferences("image_cache", Context.MODE_PRIVATE);
        // Holds the seconds since the last thumbnail save. With no update_time stored, the value
        // is the full epoch time in seconds, which exceeds one day and forces a reload.
        cacheAge = (System.currentTimeMillis()/1000) - cachePrefs.getLong("update_time", 0);

        // 檢查網路
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        networkAvailable = (info != null && info.isConnectedOrConnecting());

        CourseViewHolder viewHolder = new CourseViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public int getItemCount(){
        return courses.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView){
        super.onAttachedToRecyclerView(recyclerView);
        // Recreates the executor if a previous detach shut it down, so loaders started after
        // reattachment have an executor to run on.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView){
        super.onDetachedFromRecyclerView(recyclerView);
        // shutdown lets queued tasks finish but rejects new ones. A loader that submits after this
        // gets an exception, which run catches, and that loader yields no bitmap.
        executor.shutdown();
    }

    private class ThumbnailLoader extends Thread{
        int position;
        String fkeyId;

        ThumbnailLoader(int position, String fkeyId){
            this.position = position;
            this.fkeyId = fkeyId;
        }

        /**
         * Runs off the main thread: it fetches one thumbnail, stores it in the capped in-memory
         * lists and on disk, then signals the handler.
         */
        public void run(){
            Bitmap bitmap;
            List<Object> args = new ArrayList<>();
            args.add(fkeyId);

            ApiRequestTask task = new ApiRequestTask(context, args);

            bitmap = null;
            List<Object> results;
            try{
                // task.get() blocks this loader thread until the request finishes; the first
                // result is cast to the Bitmap.
                task.executeOnExecutor(executor, "viewmovie.php?enc=");
                tasks.add(task);
                results = task.get();
                bitmap = (Bitmap) results.get(0);

            }catch (InterruptedException e){
                e.printStackTrace();
            }catch (ExecutionException e){
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }

            if(bitmap != null){
                // positions and bitmaps change together under the positions lock, so their indexes
                // stay aligned.
                synchronized (positions){
                    positions.add(position);
                    bitmaps.add(bitmap);

                    // 儲存圖片到快取
                    saveBitmap(bitmap, position);

                    // 只保留30筆資料
                    if(positions.size() > 30){
                        // Keeps at most 30 entries: adding the 31st drops the oldest pair, nulling
                        // its bitmap slot before removal.
                        positions.remove(0);
                        bitmaps.set(0, null);
                        bitmaps.remove(0);
                    }
                    bitmap = null;
                }

                Message msg = handler.obtainMessage(1);
                msg.arg1 = position;
                handler.sendMessage(msg);

            }
            // loading stop
            loadingKeys.put(fkeyId, false);
        }
    }
}
