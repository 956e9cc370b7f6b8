/*
 * Shows a list of directories, each row with a title and a preview thumbnail, and opens the
 * directory's content fragment when a row is tapped. Binding a row looks up its thumbnail in the
 * parallel lists bitmapPositions and bitmaps. On a miss it starts a DirectoryLoadThread, which
 * runs an ApiRequestTask on a single-thread executor and blocks on its result. A finished download
 * is cached under the row's adapter position and posted to the handler, whose notifyItemChanged
 * makes the next bind find it. loadingFlags, keyed by dirid, stops a second download of the same
 * directory from starting while one is running.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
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

import app.account.PhotoContentFragment;
import app.account.PhotoFragment;

public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.DirectoryViewHolder> {

    private FragmentManager fragmentManager;
    private LayoutInflater inflater;
    private List<Map<String, Object>> items;
    private List<Integer> headerIds;
    private List<Integer> footerIds;
    private int headerCount;
    private int footerCount;
    /**
     * bitmaps and bitmapPositions are parallel: entry i of bitmaps is the thumbnail for adapter
     * position bitmapPositions.get(i), and loader threads change both together inside synchronized
     * (bitmapPositions).
     */
    public List<Bitmap> bitmaps = new ArrayList<>();;
    public List<Integer> bitmapPositions = new ArrayList<>();; // 紀錄每個 item 在列表的位置
    /**
     * Every item's dirid is seeded to false by the constructor, set true when its load starts and
     * reset to false when that thread ends.
     */
    private Map<String, Boolean> loadingFlags = new HashMap<>();; // 用來標記"下載狀態" 的 hashmap, <item的"網址編碼id", value:boolean(true代表下載中,false代表未在下載)>
    private DirectoryLoadThread currentLoader;
    public List<ApiRequestTask> tasks = new ArrayList<>();
    /**
     * Each loader thread started is appended here and this class never removes it; tasks likewise
     * collects each ApiRequestTask.
     */
    public List<Thread> threads = new ArrayList<>(); //用來加入新創的下載圖的線程
    /**
     * One worker thread, so the download tasks run one after another in submission order while
     * their loader threads wait in get().
     */
    private ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private Context context;

    /**
     * The no-argument Handler is tied to the looper of the thread that builds the adapter, so
     * loader threads hand the refresh of position msg.arg1 back to that thread; msg.what is not
     * checked.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) { // 主執行緒中使用,用來接收子執行緒中傳來的通知
            super.handleMessage(msg);
            System.out.println("下載完畢,設圖");
            notifyItemChanged(msg.arg1); // 會讓 onBindViewHolder() 根據 msg.arg1 重新取得每個item對應的 bitmap
        }
    };

    /**
     * context must be an InfoActivity, since it is cast to reach the fragment manager; registering
     * the listener lets photoFragment deliver header and footer lists later.
     */
    public DirectoryAdapter(Context context, List<Map<String, Object>> items, RecyclerView recyclerView, PhotoFragment photoFragment) {
        this.context = context;
        fragmentManager = ((InfoActivity) context).getSupportFragmentManager();
        inflater = LayoutInflater.from(context);
        this.items = items;
        photoFragment.setListener(listener);
        for (int i = 0; i < items.size(); i++) {
            loadingFlags.put((String) items.get(i).get("dirid"), false);
        }
    }

    /**
     * A null list counts as zero; the stored lists also decide in DirectoryViewHolder whether a
     * new row gets an explicit height.
     */
    PhotoFragment.OnPhotosLoadedListener listener = new PhotoFragment.OnPhotosLoadedListener() {
        @Override
        public void onPhotosLoaded(List<Integer> headerList, List<Integer> footerList) {
            headerIds = headerList;
            if (headerIds == null) headerCount = 0;
            else headerCount = headerIds.size();
            footerIds = footerList;
            if (footerIds == null) footerCount = 0;
            else footerCount = footerIds.size();
        }
    };

    // 取得每個item對應的 bitmap
    @Override
    public void onBindViewHolder(DirectoryViewHolder holder, int position) {
        holder.titleView.setText((String)items.get(position).get("truncate_Title"));
        StyleManager.applyStyle(holder.backgroundLayout, "path_item", "tagName_item", true, null);
        // Row height is twice the thumbnail size, e.g. a thumbSize of 100 gives 200 pixels.
        holder.itemView.getLayoutParams().height = PhotoFragment.thumbSize * 2;
        // 在調用DirectoryAdapter類的onBindViewHolder()方法的位置position
        int index;
        Bitmap bitmap = null;
        // Lookup and read share the lock that loader threads hold while adding or evicting, so the
        // index cannot go stale between indexOf and get.
        synchronized (bitmapPositions) {
            index = bitmapPositions.indexOf(position);
            if (index != -1) bitmap = bitmaps.get(index); // 從 bitmaps 取回 bitmap 用來賦值給 img
        }
        // 有資源就直接設置
        if (index != -1) {
            System.out.println("有圖源");
            holder.previewImage.setImageBitmap(bitmap); // 設置圖象的bitmap
        }
        else { // 沒資源就開線程下載，線程結束之後，進而通知主線程刷新列表
            // A recycled holder may still show another row's image, so it is cleared until the
            // download result arrives.
            holder.previewImage.setImageBitmap(null);
            System.out.println("沒有圖源, 開線程下載 " + "第 " + position + "個位置");
            String dirid = (String)items.get(position).get("dirid");
            // The flag is unboxed, so every dirid bound here must have been put in loadingFlags by
            // the constructor.
            if (loadingFlags.get(dirid) == false) { // 沒下載的開始下載(避免重複下載)
                loadingFlags.put(dirid, true);
                currentLoader = new DirectoryLoadThread(position, dirid);
                threads.add(currentLoader);
                currentLoader.start(); // 呼叫線程內的 run() 內容
            }
        }
    }

    @Override
    public DirectoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View timeItem = inflater.inflate(R.layout.item_photo , parent, false);
        return new DirectoryViewHolder(timeItem);
    }

    // 空列表的顯示
    class DirectoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        ImageView previewImage;
        FrameLayout backgroundLayout;

        public DirectoryViewHolder(View itemView) {
            super(itemView);

            // Until onPhotosLoaded has delivered both lists, new rows get the same fixed height
            // that binding sets.
            if ((headerIds == null) || (footerIds == null))
                itemView.getLayoutParams().height = PhotoFragment.thumbSize * 2; // 空列表要主動設置高度

            titleView = itemView.findViewById(R.id.photoItemTitle);
            previewImage = itemView.findViewById(R.id.photoItemPre);
            backgroundLayout = itemView.findViewById(R.id.photoItemBackground);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int itemPosition = getAdapterPosition(); // 取得被點擊的item位置
            if (itemPosition == RecyclerView.NO_POSITION) return; // 被點到空列表時返回, 不做事情

            // Reuses a content fragment already registered under the tag, so repeated taps update
            // one instance.
            PhotoContentFragment photoContentFragment = (PhotoContentFragment) fragmentManager.findFragmentByTag("photoContent");
            if (photoContentFragment == null) {
                photoContentFragment = new PhotoContentFragment();
            }

            photoContentFragment.setContentPath((String)items.get(itemPosition).get("dirid"));

            // The content path is set before the transaction so the fragment has it when shown in
            // contentFragment.
            fragmentManager.beginTransaction().
                    replace(R.id.contentFragment, photoContentFragment, "photoContent")
                    .commit();
        }
    }

    @Override
    public int getItemCount() {
        return items.size(); // 此 adapter 真正包含的 item 數量
    }

    // 從外部取得圖片物件並保存在成員變數 bitmap 裡面, position 為圖片列表 item 的位置
    private class DirectoryLoadThread extends Thread {
        /**
         * position is the adapter position the result is cached under; dirId selects which preview
         * to download.
         */
        int position;
        Bitmap bitmap;
        String dirId;

        DirectoryLoadThread(int position, String dirId) {
            this.position = position;
            this.dirId = dirId;
        }

        @Override
        public void run() {
            String url = "gallery_photo.php?enc=";

            List<Object> params = new ArrayList<>();
            params.add(0); // item的屬性 mov 決定使用 "gallery_time.php" or "gallery_photo.php"
            params.add(dirId);

            // ApiRequestTask 是 AsyncTask, 在 executor 上執行, task 物件可呼叫 get() 取得 bitmap
            AsyncTask<String, Integer, List<Object>> task = new ApiRequestTask(context, params);
            // The task is queued on the adapter's single worker; get() below then blocks this
            // loader thread, not the main thread, until it finishes.
            task.executeOnExecutor(executor, url);
            synchronized (tasks) {
                tasks.add((ApiRequestTask) task);
            }

            bitmap = null; // 資源清除, 取得bitmap物件
            try {
                List<Object> resultList = task.get();
                // The bitmap is taken from index 0 of the task's result list; any exception,
                // including a failed cast, is printed and leaves bitmap null.
                bitmap = (Bitmap) resultList.get(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                synchronized (bitmapPositions) {
                    bitmapPositions.add(position); // 這裡這個position會帶入上方的ViewHolder, 是為了寫入 index
                    bitmaps.add(bitmap); // 更新到 bitmaps 避免讓下個位置 position 重複下載
                    // Keeps at most 100 cached thumbnails: the 101st add makes the size 101, so
                    // the oldest pair at index 0 is dropped from both lists, leaving 100.
                    if(bitmapPositions.size() > 100){
                        bitmapPositions.remove(0); // 只保留一百張圖的空間, 防止爆掉
                        bitmaps.set(0, null);
                        bitmaps.remove(0);
                    }
                    bitmap = null;
                }

                // Only a successful download posts a refresh, with what 1 and the position in
                // arg1.
                Message message = handler.obtainMessage(1);
                message.arg1 = position;
                handler.sendMessage(message);
            }
            // Cleared whether or not a bitmap arrived, so a failed row starts a new download the
            // next time it is bound.
            loadingFlags.put(dirId, false);
        }
    }
}
