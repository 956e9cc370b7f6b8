/*
 * Binds live-broadcast maps ("name", "status", "play", "starttime", "snap") to RecyclerView cards
 * and finds each card's snapshot in stages. It looks first in an in-memory map keyed by position,
 * then in a PNG file whose path the "image_cache" preferences store under the snap URL. Failing
 * both, a background thread fetches the image through ApiRequestTask on a single-thread executor.
 * A successful fetch fills the memory and disk caches, then posts the position to a main-looper
 * handler that calls notifyItemChanged, so the card is bound again and finds the bitmap in memory.
 * shownFlags, keyed by name, marks cards whose image was already settled, so later binds start no
 * new loads for them.
 */
package app.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import app.account.LiveBroadcastFragment;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LiveVideoAdapter extends RecyclerView.Adapter<LiveVideoAdapter.ViewHolder> {


    public interface OnItemClickListener {
        void onItemClick(View view , int position);
    }

    private final LayoutInflater inflater;
    private final List<Map<String, Object>> items;

    private final Context context;

    private SharedPreferences prefs;

    /**
     * Filled with false for every item name in the constructor; items that share a name share one
     * flag.
     */
    private Map<String, Boolean> shownFlags = new HashMap<String, Boolean>();
    /**
     * Holds the flag of whichever item was bound last.
     */
    private boolean shown = false;
    /**
     * Highest position faded in so far; only larger positions animate, so rows seen again while
     * scrolling back appear without fading.
     */
    private int lastAnimatedPosition = -1;


    public LiveVideoAdapter(Context context , List<Map<String, Object>> items , int ImgWidth){
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
        for (int i = 0;i < items.size();i++){
            shownFlags.put((String) items.get(i).get("name"),false);
        }
    }

    /**
     * Looks up the path that saveBitmapToCache stored under the URL. With no entry the path is "",
     * opening fails with FileNotFoundException and null is returned. decodeStream can also yield
     * null.
     */
    private Bitmap loadCachedBitmap(String imgUrl){
        Bitmap cachedImage = null;

        prefs = context.getSharedPreferences("image_cache",Context.MODE_PRIVATE);
        String path = prefs.getString(imgUrl,"");
        File f = new File(path);
        try (FileInputStream in = new FileInputStream(f)) {
             cachedImage = BitmapFactory.decodeStream(in);

        } catch (FileNotFoundException e) {
            System.out.println("img file doesn't exist");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cachedImage;
     }

    /**
     * Writes the bitmap as PNG into the app-private "live_thumbs" directory, using the URL as a
     * relative file name. It then records the absolute path under the URL, plus the time in
     * seconds. The preferences are written only after the stream closes without an IOException.
     */
    private void saveBitmapToCache(Bitmap bm , String imgUrl){

        ContextWrapper cw = new ContextWrapper(context);

        prefs = context.getSharedPreferences("image_cache",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        File directory = cw.getDir("live_thumbs", Context.MODE_PRIVATE);

        File mypath = new File(directory, imgUrl);
        // A name whose canonical path leaves the directory, such as one containing "../", is
        // rejected, and nothing is written.
        if (!isInsideDirectory(directory, mypath))
            return;
        // Slashes in the URL become nested subdirectories, which are created here before the
        // stream opens.
        mypath.getParentFile().mkdirs();

        FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mypath);
                // 使用compress方法进行画面压缩
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                try {
                    fos.close();
                    editor.putString(imgUrl,directory.getAbsolutePath()+"/"+imgUrl);
                    editor.putLong("update_time",System.currentTimeMillis() /1000);
                    editor.apply();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                }
            }

    }

    /**
     * The separator is appended so that a sibling such as "live_thumbs2" fails the prefix test.
     * Canonical paths resolve ".." and links, and any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String basePath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.item_live_video_list , parent , false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override

    public void onBindViewHolder(ViewHolder holder, int position) {

        // These reads sit outside the try, so a missing key throws a NullPointerException out of
        // the bind.
        String name = items.get(position).get("name").toString();
        String status = items.get(position).get("status").toString();
        String play = items.get(position).get("play").toString();
        String startTime = items.get(position).get("starttime").toString();
        String snapUrl = items.get(position).get("snap").toString();

        //将数据保存在itemViews中

        holder.title.setText(name);
        holder.videoImage.getLayoutParams().height = LiveBroadcastFragment.cardHeight ;

        // Only the exact value "Y" shows the live label.
        if(!status.equals("Y"))
            holder.nowLiveLabel.setVisibility(View.INVISIBLE);
        else
            holder.nowLiveLabel.setVisibility(View.VISIBLE);

        // Only the exact string "true" shows the play icon.
        if(!play.equals("true")) {
            holder.playImage.setImageBitmap(StyleManager.getViewBitmap(holder.playImage));
            holder.playImage.setVisibility(View.INVISIBLE);
        } else {
            holder.playImage.setVisibility(View.VISIBLE);
        }

        try {
            // starttime must match "yyyy-MM-dd HH:mm:ss". A ParseException jumps to the outer
            // catch, skipping the date label and all image handling for this bind, while the
            // animation still runs.
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault()).parse(startTime);
            Date now = new Date();

            // A start time still in the future turns the live label into a green notice with the
            // blue outline background.
            if(now.before(d)){

                String star = context.getResources().getString(R.string.star);
                String notice = context.getResources().getString(R.string.notice);
                String noticeLabel = star + notice;
                holder.nowLiveLabel.setText(noticeLabel);
                holder.nowLiveLabel.setTextColor(Color.parseColor("#4CAF50"));
                holder.nowLiveLabel.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.out_blue ,null));
            }

            holder.premiereDate.setVisibility(View.VISIBLE);
            // Re-formats the start time with the weekday name in the configured locale and without
            // seconds.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd (EEEE) HH:mm",context.getResources().getConfiguration().locale);
            startTime = sdf.format(d);
            holder.premiereDate.setText(startTime);

            try {
                // An unknown name makes get return null and unboxing throw; the catch then leaves
                // shown at the previous bind's value.
                shown = shownFlags.get(name);
            }catch (Exception e){
                e.printStackTrace();
            }

            // First-time path: memory, then disk, then the placeholder for an empty URL, else a
            // background load. Only the load branch leaves the flag false, so the rebind triggered
            // by the handler finds the memory entry and sets it.
            if(!shown) {

                if (bitmapCache.get(position) != null) {

                    holder.videoImage.setImageBitmap(bitmapCache.get(position));
                    shownFlags.put(name, true);

                } else {

                    Bitmap cachedBitmap = loadCachedBitmap(snapUrl);
                    if (cachedBitmap != null) {
                        holder.videoImage.setImageBitmap(cachedBitmap);
                        shownFlags.put(name, true);
                    } else if (snapUrl.equals("") || snapUrl.isEmpty()) {

                        // The calendar placeholder appears only for upcoming broadcasts, but the
                        // flag is set either way, so no fetch is tried for an empty URL.
                        if (now.before(d))
                            holder.videoImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.calendar_drawable ,null));

                        shownFlags.put(name, true);

                    } else {

                        // Each miss starts its own thread. The thread blocks on the task result
                        // while the executor runs the requests one at a time.
                        Thread itemThread = new ImageLoadThread(position, snapUrl);
                        loadThreads.add(itemThread);
                        itemThread.start();

                    }
                }
            } else if (bitmapCache.get(position) != null) {
                // Already-settled cards are redrawn from memory, the placeholder or disk. The disk
                // read can return null, which leaves the image empty.
                holder.videoImage.setImageBitmap(bitmapCache.get(position));
            } else if (snapUrl.isEmpty() && now.before(d)) {
                holder.videoImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.calendar_drawable ,null));
            } else {
                holder.videoImage.setImageBitmap(loadCachedBitmap(snapUrl));
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        animateItemIn(holder.itemView, position);
    }


    private void animateItemIn(View itemView, int position) {
        if (position > lastAnimatedPosition) {
            // Uses the platform fade_in animation.
            Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            itemView.startAnimation(anim);
            lastAnimatedPosition = position;
        }
    }

    private OnItemClickListener listener;
    private class ImageLoadThread extends Thread{

        Bitmap bitmap = null;
        int position;
        String snapUrl;


        ImageLoadThread(int position ,String snapUrl){
            this.position = position;
            this.snapUrl = snapUrl;
        }

        @Override
        public void run() {

            // The snap URL is the only argument; the endpoint path goes to the executor call.
            List<Object> api_args = new ArrayList<>();
            String snap = snapUrl;
            api_args.add(snap);

            AsyncTask<String, Integer, List<Object>> task = new ApiRequestTask(context , api_args);

                task.executeOnExecutor(executor,"view_livebroadcasts.php?enc=");
                tasks.add((ApiRequestTask) task);

                try {
                    // The first result element must be a Bitmap. A failed cast, an interruption or
                    // an empty list leaves bitmap null, so nothing is cached or posted.
                    List<Object> i = task.get();
                    bitmap = (Bitmap) i.get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (bitmap != null) {

                    // Keyed by position, so a rebind shows whatever bitmap was stored for that
                    // index.
                    bitmapCache.put(position, bitmap);
                    saveBitmapToCache(bitmap, snap);

                    // With entries for positions 0 to 29 the size reaches 30, so size - 30 = 0 and
                    // key 0 is removed, leaving 29 entries.
                    if (bitmapCache.size() >= 30)
                        bitmapCache.remove(bitmapCache.size() - 30); //maximum size for bitmap cache

                    bitmap = null;
                    // The view must change on the main thread, so the position travels in arg1 to
                    // the main-looper handler.
                    Message message = handler.obtainMessage(1);
                    message.arg1 = position;
                    handler.sendMessage(message);
                }

            }
        }

    public void setOnItemClickListener (OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView videoImage;
        NoAweText title;
        NoAweText premiereDate;
        ImageView playImage;
        NoAweText nowLiveLabel ;

        /**
         * Registers the holder itself as the card's click listener.
         */
        ViewHolder(View view) {

            super(view);
            title = (NoAweText) view.findViewById(R.id.videoTitle);
            playImage = view.findViewById(R.id.playImage);
            nowLiveLabel = view.findViewById(R.id.nowLive);
            premiereDate = view.findViewById(R.id.premeireDate);
            videoImage = view.findViewById(R.id.videoImage);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored until a listener is set. getAdapterPosition can be
            // RecyclerView.NO_POSITION if the item was removed before the click is handled.
            if (listener != null)
                listener.onItemClick(v, getAdapterPosition());
        }


    }

    /**
     * One worker thread, so image requests run strictly one after another.
     */
    public ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Synchronized because load threads write it while the main thread reads it during binds.
     */
    public Map<Integer, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
    public List<ApiRequestTask> tasks = Collections.synchronizedList(new ArrayList<ApiRequestTask>());
    public List<Thread> loadThreads = new ArrayList<>();


    /**
     * Bound to the main looper so that notifyItemChanged runs on the UI thread whichever thread
     * sent the message.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            notifyItemChanged(msg.arg1);
        }
    };
}
