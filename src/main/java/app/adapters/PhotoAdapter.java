/*
 * Shows the photos of one directory as thumbnail rows and opens a photo dialog when a row is
 * tapped. For each uncached row, a PhotoLoadThread runs an ApiRequestTask on a single-thread
 * executor and caches the bitmap under its adapter position in the parallel lists bitmapPositions
 * and bitmaps. It then posts a what 1 message so the handler rebinds that row. Taps are throttled
 * by a what 2 message that re-enables clicks 500 ms later. The dialog gets the titles, the fkeyid
 * list in item order and bitmapProvider, through which it reads the same thumbnail cache.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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

import app.account.HomeDialogFragment;
import app.account.PhotoContentFragment;
import app.account.PhotoFragment;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    private FragmentManager fragmentManager; // Fragment 被用來顯示 Activity 元件的一部分
    private LayoutInflater inflater;
    private List<Map<String, Object>> items;
    private List<Integer> headerIds;
    private List<Integer> footerIds;
    private int headerCount;
    private int footerCount;
    /**
     * Parallel lists: entry i of bitmaps is the unscaled thumbnail for adapter position
     * bitmapPositions.get(i); loader threads change both together under the bitmapPositions lock.
     */
    public List<Bitmap> bitmaps = new ArrayList<>();
    public List<Integer> bitmapPositions = new ArrayList<>();
    /**
     * Keyed by fkeyid: false when idle, true while a download for that photo is running.
     */
    private Map<String, Boolean> loadingFlags = new HashMap<>();
    private PhotoLoadThread currentLoader;
    public List<ApiRequestTask> tasks = new ArrayList<>();
    /**
     * Built once in the constructor in item order, so index i matches item i and entry i of
     * getTitles().
     */
    private List<String> fkeyIds = new ArrayList<>();
    public List<Thread> threads = new ArrayList<>();
    /**
     * One worker thread, so downloads run one at a time in submission order while loader threads
     * wait on them.
     */
    private ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private Context context;
    /**
     * Read and written only in onClick and in the handler, both on the handler's thread.
     */
    private boolean clickEnabled = true;

    /**
     * what 1 refreshes row msg.arg1; what 2 ends the click lock set in onClick; other values are
     * ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) { // 主執行緒中使用,用來接收子執行緒中傳來的通知
            super.handleMessage(msg);
            System.out.println("下載完畢,設圖");
            switch (msg.what) {
                case 1:
                    notifyItemChanged(msg.arg1); // 會讓 onBindViewHolder() 根據 msg.arg1 重新取得每個item對應的 bitmap
                    break;
                case 2:
                    clickEnabled = true;
                    break;
            }
        }
    };

    /**
     * context must be an InfoActivity because it is cast; loadingFlags and fkeyIds reflect the
     * items present at construction.
     */
    public PhotoAdapter(Context context, List<Map<String, Object>> items,
                        final RecyclerView recyclerView, PhotoContentFragment photoContentFragment) {
        this.context = context;
        fragmentManager = ((InfoActivity) context).getSupportFragmentManager();
        inflater = LayoutInflater.from(context);
        this.items = items;
        photoContentFragment.setPhotoLoadListener(listener);
        for (int i = 0; i < items.size(); i++) {
            loadingFlags.put((String) items.get(i).get("fkeyid"), false);
            fkeyIds.add((String) items.get(i).get("fkeyid"));
        }
    }

    /**
     * A null list counts as zero; the stored lists decide in PhotoViewHolder whether a new row
     * gets an explicit height.
     */
    PhotoContentFragment.PhotoLoadListener listener = new PhotoContentFragment.PhotoLoadListener() {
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

    /**
     * Builds a new list on each call from the items' truncate_Title values in item order; an item
     * without that key gives a null entry.
     */
    public List<String> getTitles() {
        List<String> titles = new ArrayList<String>();
        for (int i=0; i<items.size(); i++) {
            titles.add((String)items.get(i).get("truncate_Title"));
        }
        return titles;
    }

    // 取得每個item對應的 bitmap
    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        StyleManager.applyStyle(holder.backgroundLayout, "path_content", "tagName_content", true, null);
        holder.titleView.setText((String) items.get(position).get("truncate_Title"));
        // Row height is twice the thumbnail size, matching the scaled preview below.
        holder.itemView.getLayoutParams().height = PhotoFragment.thumbSize * 2;
        int index;
        Bitmap bitmap = null;
        synchronized (bitmapPositions) {
            // Lookup and read share the lock the loader threads hold, so index and bitmap stay
            // consistent.
            index = bitmapPositions.indexOf(position); // 在調用PhotoAdapter類的onBindViewHolder()方法的位置position
            if (index != -1) bitmap = bitmaps.get(index); // 從 bitmaps 取回 bitmap 用來賦值給 img
        }
        if (index != -1) { // 有資源就直接設置
            System.out.println("有圖源");
            // Scales to a square of twice the thumbnail size, e.g. thumbSize 100 gives 200 by 200,
            // ignoring aspect ratio; the cached original stays as is for bitmapProvider.
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, PhotoFragment.thumbSize * 2, PhotoFragment.thumbSize * 2, false);
            holder.previewImage.setImageBitmap(bitmap2); // 設置圖象的bitmap
        } else { // 沒資源就開線程下載, 線程結束之後, 發通知告訴主線程刷新列表
            // Clears any image left from the row this recycled holder showed before.
            holder.previewImage.setImageBitmap(null);
            System.out.println("沒有圖源, 開線程下載 " + "第 " + position + "個位置");
            String fkeyid = (String) items.get(position).get("fkeyid");
            // The flag is unboxed, so every fkeyid bound here must have been seeded by the
            // constructor.
            if (loadingFlags.get(fkeyid) == false) { // 沒下載的開始下載(避免重複下載)
                loadingFlags.put(fkeyid, true);
                currentLoader = new PhotoLoadThread(position, fkeyid);
                threads.add(currentLoader);
                currentLoader.start(); // 呼叫線程內的 run() 內容
            }
        }
    }

    // 空列表的顯示
    class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        ImageView previewImage;
        FrameLayout backgroundLayout;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            // Until both header and footer lists arrive, new rows get the fixed height explicitly.
            if ((headerIds == null) || (footerIds == null))
                itemView.getLayoutParams().height = PhotoFragment.thumbSize * 2; // 空列表要主動設置高度

            backgroundLayout = itemView.findViewById(R.id.photoItemBackground);
            titleView = itemView.findViewById(R.id.photoItemTitle);
            previewImage = itemView.findViewById(R.id.photoItemPre);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int itemPosition = getAdapterPosition(); // 取得被點擊的item位置
            if (itemPosition == RecyclerView.NO_POSITION) return; // 被點到空列表時返回, 不做事情
            // 取消按連點
            if (!clickEnabled) return;
            clickEnabled = false; // 500ms 內不再處理點擊
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 500);

            // The dialog is told to show the tapped photo by its fkeyid, with mov set to photo.
            Map<String, Object> params = new HashMap<>();
            params.put("mov", "photo");
            params.put("fkeyid", items.get(itemPosition).get("fkeyid"));
            // The fragment already in the dialog container picks the branch: none means reuse by
            // tag or create, configure and insert it; a HomeDialogFragment is reconfigured and
            // rebuilt in place; any other fragment is left alone.
            Fragment photoDialog = fragmentManager.findFragmentById(R.id.dialogFragmentLayout);
            if (photoDialog == null) {
                photoDialog = fragmentManager.findFragmentByTag("homeDialog");
                if (photoDialog == null) photoDialog = new HomeDialogFragment();
                HomeDialogFragment dialog = (HomeDialogFragment) photoDialog;
                dialog.setParams(params);
                dialog.setTitleList(getTitles());
                dialog.setKeyList(fkeyIds);
                dialog.setBitmapProvider(bitmapProvider);
                // commitAllowingStateLoss lets the transaction run even after the activity saved
                // its state, at the cost of losing it if that state is restored.
                fragmentManager.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.dialogFragmentLayout, photoDialog, "homeDialog")
                        .commitAllowingStateLoss();

            }else if (photoDialog instanceof HomeDialogFragment){
                HomeDialogFragment dialog = (HomeDialogFragment)photoDialog;
                dialog.setParams(params);
                dialog.setTitleList(getTitles());
                dialog.setKeyList(fkeyIds);
                dialog.setBitmapProvider(bitmapProvider);
                // A NullPointerException from initViews is printed and the tap ends without
                // further action.
                try {
                    ((HomeDialogFragment) photoDialog).initViews();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 建立 holder 用來管理底下的item的view物件
    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View timeItem = inflater.inflate(R.layout.item_photo , parent, false);
        return new PhotoViewHolder(timeItem);
    }

    @Override
    public int getItemCount() {
        return items.size(); // 此 adapter 真正包含的 item 數量
    }

    // 從外部取得圖片物件並保存在成員變數 bitmap 裡面
    private class PhotoLoadThread extends Thread {
        /**
         * position is the adapter position the result is cached under; fkeyid selects the photo to
         * download.
         */
        int position;
        Bitmap bitmap;
        String fkeyid;

        PhotoLoadThread(int position, String fkeyid) {
            this.position = position;
            this.fkeyid = fkeyid;
        }

        @Override
        public void run() {
            String url = "gallery_photo.php?enc=";

            List<Object> params = new ArrayList<>();
            // The first parameter is 1 here, where DirectoryAdapter passes 0; both values go to
            // ApiRequestTask with the key.
            params.add(1); // item的屬性 mov 為 "photo"
            params.add(fkeyid);

            // ApiRequestTask 是 AsyncTask, 在 executor 上執行, task 物件可呼叫 get() 取得 bitmap
            AsyncTask<String, Integer, List<Object>> task = new ApiRequestTask(context, params);
            // Queued on the single worker; get() below blocks this loader thread until the task
            // finishes.
            task.executeOnExecutor(executor, url);
            synchronized (tasks) {
                tasks.add((ApiRequestTask) task);
            }

            bitmap = null; // 資源清除, 取得bitmap物件
            try {
                List<Object> resultList = task.get();
                // Index 0 of the result list is taken as the bitmap; any exception is printed and
                // leaves bitmap null.
                bitmap = (Bitmap) resultList.get(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                // 同步程式碼塊, 避免多線程同時修改 bitmapPositions 和 bitmaps
                synchronized (bitmapPositions) {
                    bitmapPositions.add(position);
                    bitmaps.add(bitmap); // 更新到 bitmaps 避免讓下個位置 position 重複下載
                    // 清除里部分資源
                    if(bitmapPositions.size() > 100){
                        bitmapPositions.remove(0);
                        bitmaps.set(0, null);
                        bitmaps.remove(0);
                    }

                    bitmap = null;
                }

                // 下載完成時通知主線程刷新該位置, 從 bitmaps 抽出圖片 bitmap 設定到 img
                Message message = handler.obtainMessage(1); // message.what 為 1,
                message.arg1 = position;
                handler.sendMessage(message);

            }
            // Reset on success and failure alike, so a failed row retries on its next bind.
            loadingFlags.put(fkeyid, false);
        }
    }

    /**
     * Gives the dialog read access to the cache, returning null for an uncached or recycled
     * bitmap. Example: with bitmapPositions [3, 7], getBitmap(7) returns bitmaps.get(1) and
     * getBitmap(5) returns null.
     */
    private HomeDialogFragment.BitmapProvider bitmapProvider = new HomeDialogFragment.BitmapProvider() {
        @Override
        public Bitmap getBitmap(int position) {
            int index = bitmapPositions.indexOf(position); // 在調用這個bitmapProvider物件的 onBindViewHolder()位置position的 bitmap
            if (index != -1) {
                if (bitmaps.get(index).isRecycled()) {
                    System.out.println("預覽圖被釋放掉了");
                    return null;
                }
                return bitmaps.get(index);
            }
            else return null;
        }
    };
}
