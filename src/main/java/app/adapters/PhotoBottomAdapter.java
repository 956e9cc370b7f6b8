/*
 * Shows a grid or strip of photo thumbnails, one per path, and fetches missing ones on background
 * threads. A bind checks three sources in order: the adapter's own cache, held in the parallel
 * lists positions and bitmaps; the fragment's getBitmapForKey; and finally a new PhotoLoader
 * thread. The loading map keeps this to at most one loader per path. Each loader runs an
 * ApiRequestTask on a single-thread executor and waits for its result. It then appends the bitmap
 * to the cache under the positions lock and posts a message, which the handler turns into
 * notifyItemChanged so the item rebinds from the cache.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.account.HomeDialogFragment;

public class PhotoBottomAdapter extends RecyclerView.Adapter<PhotoBottomAdapter.PhotoViewHolder> {

    private HomeDialogFragment listener;
    private Context context;
    private LayoutInflater inflater;

    private List<String> paths = new ArrayList<>();
    /**
     * Paired index-for-index with positions: bitmaps[i] is the thumbnail for adapter position
     * positions[i], and both lists change together inside synchronized(positions).
     */
    public List<Bitmap> bitmaps = new ArrayList<>();
    private List<Integer> positions = new ArrayList<>(); //存這些圖片分別在第幾個位子

    private Map<String, Boolean> loading = new HashMap<>(); // path --> 是否正在下載
    public List<ApiRequestTask> tasks = new ArrayList<>();
    public List<Thread> threads = new ArrayList<>();
    private PhotoLoader currentLoader;
    /**
     * -1 means nothing has been selected yet; setSelectedPosition uses it to tell the first
     * selection from later ones.
     */
    private int selectedPos = -1;

    private RecyclerView recyclerView;

    /**
     * With only one worker thread, downloads started by separate loader threads still run one
     * after another.
     */
    private ExecutorService executor = Executors.newSingleThreadScheduledExecutor();// 固定 1 個執行緒


    public PhotoBottomAdapter(Context context, List<String> paths, RecyclerView recyclerView, HomeDialogFragment listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.paths = paths;
        this.recyclerView = recyclerView;
        this.listener = listener;

        // Every path must be a key here, since onBindViewHolder unboxes loading.get(path) for any
        // bound position.
        for(int i=0; i < paths.size(); ++i)
            loading.put(paths.get(i), false); //現在沒在下, 所有的thread都沒在下圖片
    }

    /**
     * Returns null when the position was never loaded or has been dropped after the cache passed
     * 100 entries.
     */
    public Bitmap getBitmap(int pos) {
        int bPos = positions.indexOf(pos);
        if(bPos != -1)
            return bitmaps.get(bPos);
        else return null;
    }


    class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumb;
        LinearLayout selectedLayout;
        public PhotoViewHolder(@NonNull View itemView) {
            super(itemView);

            // 獲取 itemView 的 LayoutParams 對象
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            // 設置寬度和高度
            layoutParams.width = layoutParams.height = HomeDialogFragment.listHeight;

            thumb = (ImageView) itemView.findViewById(R.id.photoBottomPre);
            selectedLayout = (LinearLayout) itemView.findViewById(R.id.nowSelect);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            int position = getAdapterPosition(); // 獲取點擊項目的位置
            if(position == -1) return; //位置無效, 直接離開避免錯誤

            // Hands the tapped path to the fragment and has it load that photo; the highlight
            // itself only moves through setSelectedPosition.
            listener.setCurrentKey(paths.get(position));
            listener.loadCurrentPhoto();
        }
    }

    @NonNull
    @Override
    public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_photo_bottom, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
        int pos;

        // Holders are recycled, so the overlay must also be hidden explicitly on every
        // non-selected position.
        if(position == selectedPos) {
            holder.selectedLayout.setVisibility(View.VISIBLE);
        }else {
            holder.selectedLayout.setVisibility(View.GONE);
        }

        Bitmap cached = null;
        // indexOf and get run under one lock so a loader's eviction cannot shift the indices
        // between the two calls.
        synchronized (positions) {
            pos = positions.indexOf(position);
            if(pos != -1) cached = bitmaps.get(pos);
        }
        if(pos != -1) {
            System.out.println("有圖源");
            holder.thumb.setImageBitmap(cached);
        } else { //沒圖源，就去另開thread下
            String path = paths.get(position);
            Bitmap bitmap = ((HomeDialogFragment)listener).getBitmapForKey(path);
            if(bitmap != null){
                holder.thumb.setImageBitmap(bitmap);
            } else {
                // Clears a recycled holder's old image so another position's thumbnail is not
                // shown while this one downloads.
                holder.thumb.setImageBitmap(null);
                System.out.println("沒有圖源, 開線程下載 第 " + position + "個位置");
                if(!loading.get(path)) { //確保沒有執行緒去生成這個圖源
                    loading.put(path, true); //現在有一個thread在下這圖片了
                    currentLoader = new PhotoLoader(position, path);
                    threads.add(currentLoader);
                    currentLoader.start();
                }
            }
        }

    }

    /**
     * Created without a Looper argument, so it runs on the thread that built the adapter; loaders
     * send what=1 with the position in arg1, and the rebind then finds the bitmap in the cache.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                notifyItemChanged(msg.arg1);
            }
        }
    };


    public void setSelectedPosition(int position) {
        int preSelectedPos = selectedPos;
        selectedPos = position;

        if(preSelectedPos == -1) { // 第一次開啟, 捲軸直接偏移
            recyclerView.getLayoutManager().scrollToPosition(position);
            notifyItemChanged(position);
        }else {
            // 捲動捲軸, 更新高亮
            int scrollPos;
            // Leaves some context beyond the new item: moving from 4 to 5 scrolls to 7, moving
            // from 5 to 4 scrolls to 3, and the clamp below keeps the target within 0 to size-1.
            if(position > preSelectedPos) scrollPos = position + 2;
            else scrollPos = position - 1;

            if(scrollPos < 0) scrollPos = 0;
            else if(scrollPos >= paths.size()) scrollPos = paths.size() - 1;

            System.out.println("滑到scrollPos = " + scrollPos + " 的位置 , 現在選擇的是 " + position);
            recyclerView.getLayoutManager().scrollToPosition(scrollPos);
            // Both positions are rebound so the new one gains the highlight and the old one loses
            // it.
            notifyItemChanged(position);
            notifyItemChanged(preSelectedPos);
        }
    }

    @Override
    public int getItemCount() {  return paths.size(); }


    private class PhotoLoader extends Thread {
        int position;
        Bitmap bitmap;
        String path;
        PhotoLoader(int pos, String p){
            position = pos;
            path = p;
        }

        public void run() {

            //下載圖片, 向下載圖片class 傳參數
            List<Object> dataItems = new ArrayList<Object>();
            dataItems.add(1);
            dataItems.add(path);

            ApiRequestTask asyncTask = new ApiRequestTask(PhotoBottomAdapter.this.context, dataItems);
            // Queues the task on the one-thread executor; get() below blocks this loader thread
            // until the task finishes.
            asyncTask.executeOnExecutor(executor, "gallery_photo.php?enc=");
            synchronized (tasks) {
                tasks.add(asyncTask);
            }

            bitmap = null;
            try {
                // The first element of the task's result is taken as the bitmap; any exception
                // leaves bitmap null, so nothing is cached or posted.
                bitmap = (Bitmap) asyncTask.get().get(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }


            if(bitmap != null) {

                synchronized (positions) {
                    positions.add(position);//記錄圖源所在的位置
                    bitmaps.add(bitmap); //記錄做好的圖源
                    // Caps the cache at 100 by dropping the oldest pair from the front of both
                    // lists; adding the 101st thumbnail removes the first one loaded, which
                    // downloads again if its position is rebound.
                    if (positions.size() > 100) { // 超過上限, 舊圖 release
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

            // Reset whether or not the download succeeded, so a later bind of this path can try
            // again.
            loading.put(path, false);
        }
    }

}
