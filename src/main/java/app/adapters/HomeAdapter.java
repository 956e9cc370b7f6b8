/*
 * Drives a RecyclerView whose first rows are news cards and whose final row hosts a tabbed
 * ViewPager of news and mail lists. setData stores the grouped lists and derives the counts that
 * getItemCount, onBindViewHolder and the PagerHolder height math read, so it must run before the
 * list binds. Card covers come from an in-memory map, from PNG files listed in the image_cache
 * preferences, or from a worker thread that fetches through ApiRequestTask and then posts to a
 * main-thread Handler that re-notifies the row. The scroll listener watches the pager row and asks
 * the news page to load more as its bottom nears the visible area, while the pager row grows as
 * its pages report taller content.
 */
package app.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.MyViewPager;
import com.obtatec.lol.utils.PagerSlidingTabStrip;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec_itraining_juguang.lol.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.account.HomeDialogFragment;
import app.account.NewsFragment;
import app.account.NewsMailContentFragment;

// 首页新闻列表 + 新闻/邮件分页的 adapter
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Must be an InfoActivity: the constructor, setData and setupPager all cast it to reach the
     * fragment manager and the main height.
     */
    private Context context;
    private LayoutInflater inflater;
    private FragmentManager fragmentManager;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    private Resources resources;

    /**
     * Connectivity snapshot taken in onCreateViewHolder; onBindViewHolder reads it to decide
     * whether to fall back to cached covers, while onClick checks the network again on each tap.
     */
    private boolean networkConnected;

    /**
     * headerCount sizes the news tab (newsItems), newsCount the card rows (contentGroups index 2)
     * and mailCount the mail rows (contentGroups index 1); countItems sets all of them.
     */
    private int headerCount;
    private int newsCount;
    private int mailCount;
    private int totalContent;               // 收信详情资料的数量

    // file thumbnail
    private SharedPreferences cachePrefs;
    /**
     * Reassigned on each saveThumbnail call; cachePrefs itself is first obtained in
     * onCreateViewHolder, which always runs before a bind can read it.
     */
    private SharedPreferences.Editor cacheEditor;

    // 在线程中产生 bitmap(不占用ui主执行绪)
    private DrawableLoader drawableLoader;
    private ThumbDownloader thumbDownloader;

    /**
     * Positions of "N" rows bound while the shared drawable was still being generated; message 4
     * notifies each of them.
     */
    private List<Integer> pendingPositions = new ArrayList<>();
    /**
     * Highest position that has played the fade-in, so rows only animate the first time they
     * appear while scrolling down.
     */
    private int lastAnimatedPosition = -1;

    // 给RV用的资料
    public List<List<Map<String, Object>>> contentGroups;
    public List<Map<String, Object>> newsItems;
    public List<List<Map<String, Object>>> mailGroups;

    private boolean hasNextPage;
    private int currentPage;

    /**
     * Sizes of the index lists delivered by indexListener, 0 when a list is null.
     */
    private int newsIndexCount;
    private int mailIndexCount;
    private List<Integer> newsIndexes;
    private List<Integer> mailIndexes;
    /**
     * Set on the main thread before a DrawableLoader starts and cleared by that thread when it
     * ends, so at most one generator runs at a time; volatile so the clear is seen by the next
     * bind.
     */
    private volatile boolean loading = false;

    // 记录设定资料后是否已发生过第一次划动
    private int scrollState = 0;
    private boolean pagerAttached;
    /**
     * Visible height of the main area, read from InfoActivity in setData; each pager height is
     * raised to at least this, and the scroll listener compares the news page bottom with it.
     */
    private int contentHeight;
    private int contentCount;
    /**
     * Last top offset of the pager row seen by the scroll listener.
     */
    private float scrollY;

    private Bitmap thumbBitmap;
    /**
     * Seconds since the last thumbnail save, recomputed only when a holder is created;
     * onBindViewHolder treats files younger than 86400 seconds (one day) as fresh.
     */
    private Long fileAgeSeconds;

    /**
     * Parallel lists: thumbs.get(i) is the bitmap downloaded for row thumbIndexes.get(i). Both
     * change together under the thumbIndexes lock, which keeps them aligned for onClick.
     */
    public volatile List<Integer> thumbIndexes = new ArrayList<>();
    public volatile List<Bitmap> thumbs = new ArrayList<>();
    /**
     * Position string to decoded file bitmap, filled by onBindViewHolder; setData does not clear
     * it.
     */
    public Map<String, Bitmap> thumbCache = new HashMap<>();

    // 项目定义的 加载状态map
    public Map<String, Boolean> loadingMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * Each started request and worker thread is appended here and kept.
     */
    public List<ApiRequestTask> tasks = new ArrayList<>();
    public List<Thread> threads = new ArrayList<>();

    /**
     * Cover for "N" rows, generated once by DrawableLoader and then shared by all of them; the tag
     * and play bitmaps below are likewise captured once from the first matching row.
     */
    public Bitmap loadedDrawable;
    public Bitmap imgTagBitmap;
    public Bitmap videoTagBitmap;
    public Bitmap videoPlayIcon;

    // 下载缩图用
    public ExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    // news Fragment
    private NewsMailContentFragment newsFragment;
    private NewsMailContentFragment mailFragment;
    public PagerHolder pagerHolder;

    // recyclerView 没有 visible事件 就用划动事件代替
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        float offsetY;

        @Override
        public void onScrollStateChanged(RecyclerView view, int state) {
            super.onScrollStateChanged(view, state);
        }

        // Serves as a visibility signal for the pager row. The first scroll after setData only
        // flips scrollState; from then on, if the news tab shows and the row top is above the list
        // top, the news page loads more once its bottom (newsHeight + offsetY) drops under
        // contentHeight. Example: newsHeight 3000, offsetY -1300 and contentHeight 1800 give 1700
        // < 1800, so loadMore runs.
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            System.out.println("滑動");

            PagerHolder holder = pagerHolder;
            if (holder != null) {
                // Re-attaches the tab strip on every scroll event while a pager row exists.
                holder.tabStrip.setViewPager(holder.viewPager);

                if (scrollState == 0) {
                    scrollState = 1;
                }
                else {
                    offsetY = holder.itemView.getY();
                    scrollY = offsetY;

                    if (holder.viewPager.getCurrentItem() == 0 && offsetY < 0) {
                        if (holder.getNewsHeight() + offsetY < contentHeight && newsFragment != null) {
                            newsFragment.loadMore();
                        }
                    }
                }
            }
        }
    };

    /**
     * Renders the shared "N" cover off the main thread, stores it in loadedDrawable and posts
     * message 4 so pending rows rebind with it.
     */
    private class DrawableLoader extends Thread {
        View view;
        DrawableLoader(View v, int position) {
            view = v;
        }

        @Override
        public void run() {
            loadedDrawable = StyleManager.getViewBitmap(view);
            // loadedDrawable is written before the message is sent, so the rebind triggered by
            // message 4 finds it non-null and takes the direct-set branch.
            if (loadedDrawable != null) handler.sendEmptyMessage(4);
            // Cleared even when generation yields null, so a later bind of an "N" row can start a
            // new attempt.
            loading = false;
        }
    }

    // 处理Api任务 同时处理 缩图.
    private class ThumbDownloader extends Thread {
        /**
         * Row position the result belongs to; it becomes the thumbnail file name and the
         * thumbIndexes entry.
         */
        int position;
        String fkeyId;
        String type;
        Bitmap bitmap;

        ThumbDownloader(int pos, String id, String t ) {
            position = pos;
            fkeyId = id;
            type = t;
        }

        /**
         * Queues an ApiRequestTask on the shared single-thread executor, then blocks this worker
         * on task.get() until the request ends, so requests run one at a time while each waits in
         * its own thread.
         */
        @Override
        public void run() {
            // 建立 AsyncTask下载
            // 多项参数建立List容器再传入
            List<Object> params = new ArrayList<>();
            params.add(fkeyId);
            params.add(type);

            ApiRequestTask task = new ApiRequestTask(context, params);
            task.executeOnExecutor(executor, "viewfreemovimg.php?enc=");
            tasks.add(task);

            // A failure in get() or a result that is not a Bitmap (ClassCastException, caught
            // below) leaves bitmap null, and then nothing is cached or notified.
            bitmap = null;
            try {
                List<Object> result = task.get();
                bitmap = (Bitmap) result.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                // The lock keeps thumbIndexes and thumbs the same length and aligned while onClick
                // and setData read or clear them.
                synchronized (thumbIndexes) {
                    thumbIndexes.add(position);
                    thumbs.add(bitmap);

                    // Also writes the PNG file and its path into preferences, so a later bind can
                    // load it without the network.
                    saveThumbnail(bitmap, position);

                    // 如果有18笔以上的缩图资讯 就删除最老的组对
                    if (thumbIndexes.size() > 18) {
                        // Example: adding the 19th pair makes the size 19, so the oldest pair is
                        // dropped and 18 remain.
                        thumbIndexes.remove(0);
                        thumbs.remove(0);
                    }
                }
                // notifyItemChanged must run on the main thread, so the position travels to
                // handler as arg1.
                Message msg = handler.obtainMessage(1);
                msg.arg1 = position;
                handler.sendMessage(msg);
            }
            // Reset in every outcome, so a failed download is retried the next time the row binds.
            loadingMap.put(fkeyId, false);
        }
    }

    // 1: 缩图下载完成 / 4: 样式图产生完成 / 5: 重设最后一项
    public Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so every notify here happens on the UI thread as RecyclerView
        // requires.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    System.out.println("下載完畢,設圖");
                    try {
                        notifyItemChanged(msg.arg1);
                    } catch (NullPointerException e) {
                        System.out.println("出現nullpoint : " + e.getMessage());
                    }
                    catch (Exception e) {
                        System.out.println("出現 exception : " + e.getMessage());
                    }
                    break;
                case 5:
                    System.out.println("開始設定高度");
                    // With newsCount 5 this rebinds position 4, the last card before the pager
                    // row.
                    notifyItemChanged(newsCount - 1);
                    break;
                case 4:
                    // 全部设置一次
                    for (Integer pos : pendingPositions) {
                        notifyItemChanged(pos);
                    }
            }
        }
    };

    // 接收新闻与邮件的索引列表
    NewsFragment.OnRowsComputedListener indexListener = new NewsFragment.OnRowsComputedListener() {
        // Keeps the lists from NewsFragment by reference and caches their sizes; ItemHolder uses
        // the null state of both lists to decide whether to fix the card height.
        @Override
        public void onRowsComputed(List<Integer> newsList, List<Integer> mailList) {
            newsIndexes = newsList;

            if (newsIndexes == null) {
                newsIndexCount = 0;
            }
            else {
                newsIndexCount = newsIndexes.size();
            }
            mailIndexes = mailList;

            if (mailIndexes == null) {
                mailIndexCount = 0;
            }
            else {
                mailIndexCount = mailIndexes.size();
            }
        }
    };

    /**
     * Registers the scroll listener on rv and the index listener on fragment, so both can fire
     * before setData has been called.
     */
    public HomeAdapter(Context context, RecyclerView rv, GridLayoutManager layoutManager, NewsFragment fragment) {
        this.context = context;
        resources = context.getResources();
        recyclerView = rv;
        fragmentManager = ((InfoActivity)context).getSupportFragmentManager();
        recyclerView.addOnScrollListener(scrollListener);
        this.layoutManager = layoutManager;
        inflater = LayoutInflater.from(context);
        fragment.setRowsListener(indexListener);
        context.getAssets();
    }

    // 从档案路径读取缩图, 档案不存在则回传 null
    private Bitmap loadBitmapFile(String path) {
        // Returns null for a position never saved (path from the preferences default), a missing
        // file, a read error, or data BitmapFactory cannot decode.
        Bitmap bitmap = null;
        File imageFile = new File(path);

        try (FileInputStream fis = new FileInputStream(imageFile)) {
            bitmap = BitmapFactory.decodeStream(fis);
        }
        catch (FileNotFoundException e) {
            System.out.println("img file doesn't exist");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Writes bitmap as a full-quality PNG named after index in the app-private home_thumbs
     * directory, then records its absolute path under key index and the save time in seconds under
     * update_time. update_time is a single value for all files, so each save refreshes the age of
     * every cached thumbnail.
     */
    private void saveThumbnail(Bitmap bitmap, int index) {
        ContextWrapper cw = new ContextWrapper(context);
        cachePrefs = context.getSharedPreferences("image_cache", Context.MODE_PRIVATE);
        cacheEditor = cachePrefs.edit();

        // app 私有目录 home_thumbs
        File directory = cw.getDir("home_thumbs", Context.MODE_PRIVATE);

        FileOutputStream fos = null;
        String filename = index + ".png";

        File imagePath = new File(directory, filename);

        try {
            fos = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                // If the file could not be opened, nothing was written, so the preference entries
                // are skipped.
                if (fos == null) return;
                fos.close();
                cacheEditor.putString(String.valueOf(index), directory.getAbsolutePath() + "/" + filename);
                cacheEditor.putLong("update_time", System.currentTimeMillis() / 1000);
                cacheEditor.apply();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: after rows 0 to 7 have faded in, rebinding row 3 on scroll-up plays nothing; row 8
     * plays and becomes the new mark.
     */
    private void animateIn(View view, int pos) {
        if (pos > lastAnimatedPosition) {
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            lastAnimatedPosition = pos;
        }
    }

    /**
     * Derives counts from the lists stored by setData: totalContent is the number of children
     * across all mail groups, so groups of sizes 2, 0 and 3 give 5.
     */
    private void countItems() {
        contentCount = layoutManager.getSpanCount();

        totalContent = 0;
        for (int i = 0; i < mailGroups.size(); i++) {
            for (int j = 0; j < mailGroups.get(i).size(); j++) totalContent++;
        }
        System.out.println("contentcount = " + totalContent);

        newsCount = contentGroups.get(2).size();
        mailCount = contentGroups.get(1).size();
        headerCount = newsItems.size();

        for (int i = 0; i < newsCount; i++) {
            // onBindViewHolder unboxes loadingMap.get(fkeyid) directly, so every card needs an
            // entry before binding; each starts as false (not downloading).
            loadingMap.put((String) contentGroups.get(2).get(i).get("fkeyid"), false);
        }
    }

    // 设定资料并重新计算各项数量
    public void setData(List<List<Map<String, Object>>> contentList, List<Map<String, Object>> newsList,
                        List<List<Map<String, Object>>> mailList, int page) {
        // Makes the next first scroll a no-op for the load-more check.
        scrollState = 0;

        currentPage = page;
        // newsList must have a first element whose "nextpage" is an Integer; any value above 0
        // means another page exists and adds one row to the news tab height.
        if (((int)newsList.get(0).get("nextpage")) > 0) {
            hasNextPage = true;
        }
        else hasNextPage = false;

        contentGroups = contentList;
        newsItems = newsList;
        mailGroups = mailList;

        contentHeight = ((InfoActivity)context).getMainHeight();

        // 每次设定新的资料要清空缩图筛选表,还有订阅索引数量
        synchronized (thumbIndexes) {
            thumbIndexes.clear();
            thumbs.clear();
        }
        if (newsIndexes != null) {
            // clear() empties the list object handed over by the listener, not just this
            // reference.
            newsIndexes.clear();
            newsIndexes = null;
        }
        if (mailIndexes != null) {
            mailIndexes.clear();
            mailIndexes = null;
        }
        // Cleared before countItems so the new fkeyids get seeded with false; clearing afterwards
        // would remove those seeds.
        loadingMap.clear();

        // Nothing here notifies the RecyclerView of the new data.
        countItems();
    }

    /**
     * Example: newsCount 5 gives 6 items: positions 0 to 4 are cards and 5 is the pager row.
     */
    @Override
    public int getItemCount() {
        // 新闻内容 + 一个分页 item
        return newsCount + 1;
    }

    @Override
    public int getItemViewType(int pos) {
        // 新闻 0 分页 1
        return (pos < newsCount) ? 0 : 1;
    }

    /**
     * For card rows, sizes the row, shows or hides the title, then picks a cover by "mov". "N"
     * rows get the shared generated drawable and return early; every other value looks for a
     * thumbnail in thumbCache, then in the saved file, and otherwise shows a tag placeholder and
     * starts one download per fkeyid. The final row only re-attaches its tab strip.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemHolder ih;
        PagerHolder ph;

        if (position < newsCount) {
            ih = (ItemHolder) holder;
            ih.itemView.getLayoutParams().height = (NewsFragment.photoSize * 2);

            // set title
            String title = (String) contentGroups.get(2).get(position).get("title");
            // title must be non-null; it may hold HTML, which Html.fromHtml renders.
            if (!title.equals("")) {
                ih.tvTitle.setText(Html.fromHtml(title));
                ih.tvTitle.setVisibility(View.VISIBLE);
            }
            else {
                ih.tvTitle.setVisibility(View.GONE);
            }
            // "mov" 属于 "N" (背景色白色) , "Y"(影片) ,"img"(图片)

            switch ((String) contentGroups.get(2).get(position).get("mov")) {
                case "Y":
                    // Tag images are captured from the first video or image row bound and reused
                    // for every later row.
                    if (videoTagBitmap == null) videoTagBitmap = StyleManager.getViewBitmapByTag(ih.ivCover, null, "tagName_video");
                    if (videoPlayIcon == null) videoPlayIcon = StyleManager.getViewBitmap(ih.ivPlay);

                    ih.ivPlay.setVisibility(View.VISIBLE);
                    ih.ivPlay.setImageBitmap(videoPlayIcon);
                    ih.tvDownload.setVisibility(View.GONE);
                    ih.ivCover.setVisibility(View.VISIBLE);
                    break;
                case "N":
                    ih.ivCover.setBackgroundColor(Color.WHITE);
                    ih.ivPlay.setVisibility(View.GONE);
                    ih.tvDownload.setVisibility(View.GONE);
                    ih.ivCover.setVisibility(View.VISIBLE);

                    // 只启动一个线程产生图 避免计算过量重复
                    if (loadedDrawable == null) {
                        if (!pendingPositions.contains(position)) pendingPositions.add(position);
                        if (!loading) {
                            loading = true;
                            drawableLoader = new DrawableLoader(ih.ivCover, position);
                            threads.add(drawableLoader);
                            drawableLoader.start();
                        }
                    }
                    else {
                        System.out.println("文件drawable = " + loadedDrawable.getWidth() + "x" + loadedDrawable.getHeight()
                                + " : 實際範圍 = " + (NewsFragment.photoSize * 2));
                        ih.ivCover.setImageBitmap(loadedDrawable);
                    }
                    // "N" 不载入缩图也不播放动画
                    return;
                case "img":
                    if (imgTagBitmap == null) imgTagBitmap = StyleManager.getViewBitmapByTag(ih.ivCover, null, "tagName_img");

                    ih.ivPlay.setVisibility(View.GONE);
                    ih.tvDownload.setVisibility(View.GONE);
                    ih.ivCover.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // 去缓存档看有没有缩图
            thumbBitmap = thumbCache.get(String.valueOf(position));
            if (thumbBitmap == null) {
                // cachePrefs was set in onCreateViewHolder; a position never saved makes
                // loadBitmapFile return null.
                thumbBitmap = loadBitmapFile(cachePrefs.getString(String.valueOf(position), ""));
                // Null results are stored too; get then returns null again, so the file is read
                // again on the next bind. The check admits a put at size 30, so the map can reach
                // 31 entries.
                if (thumbCache.size() <= 30) thumbCache.put(String.valueOf(position), thumbBitmap);
            }

            // 缓存缩图未过期或没有网路时 直接使用缓存
            if (thumbBitmap != null && fileAgeSeconds < 86400L || !networkConnected) {
                ih.ivCover.setImageBitmap(thumbBitmap);
                // The field is shared across binds, so it is cleared once handed to the view.
                thumbBitmap = null;
                ih.ivCover.setBackgroundColor(Color.TRANSPARENT);
            }
            else {
                // A black background with the tag icon marks a cover that is still loading or has
                // expired.
                ih.ivCover.setBackgroundColor(Color.BLACK);
                if (contentGroups.get(2).get(position).get("mov").equals("Y")) {
                    ih.ivCover.setImageBitmap(videoTagBitmap);
                }
                else if (contentGroups.get(2).get(position).get("mov").equals("img")) {
                    ih.ivCover.setImageBitmap(imgTagBitmap);
                }

                // Cache miss => Load from source
                String fkeyId = (String) contentGroups.get(2).get(position).get("fkeyid");

                // At most one ThumbDownloader per fkeyid at a time; the worker sets the entry back
                // to false when it ends.
                if (!loadingMap.get(fkeyId)) {
                    loadingMap.put(fkeyId, true);
                    thumbDownloader = new ThumbDownloader(position, fkeyId, "m");
                    threads.add(thumbDownloader);
                    thumbDownloader.start();
                }
            }
        }
        else {
            ph = (PagerHolder) holder;
            // The pager row keeps its fragments; only the tab strip link is refreshed.
            ph.tabStrip.setViewPager(ph.viewPager);
        }
        animateIn(holder.itemView, position);
    }

    /**
     * Besides inflating a card (type 0) or the pager row (type 1), refreshes cachePrefs,
     * fileAgeSeconds and networkConnected, so these snapshots are only as current as the last
     * created holder. With no update_time saved, the default 0 makes the age the full epoch
     * seconds, far past one day.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        cachePrefs = context.getSharedPreferences("image_cache", Context.MODE_PRIVATE);

        switch (viewType) {
            case 0:
                View view = inflater.inflate(R.layout.item_news_viewlist, parent, false);
                viewHolder = new ItemHolder(view);

                break;
            case 1:
                View view2 = inflater.inflate(R.layout.fragment_newsmail, parent, false);
                viewHolder = new PagerHolder(view2);
                break;
            default:
                break;
        }
        fileAgeSeconds = (System.currentTimeMillis() / 1000) - cachePrefs.getLong("update_time", 0);

        // networkConnected check
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        networkConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        return viewHolder;
    }

    private class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView ivCover;
        ImageView ivPlay;

        TextView tvTitle;
        TextView tvDownload;

        public ItemHolder(View view) {
            super(view);
            // Applied only while either index list is null, that is before NewsFragment reported
            // rows or after setData dropped them.
            if (newsIndexes == null || mailIndexes == null) view.getLayoutParams().height = NewsFragment.photoSize * 2;
            ivCover = (ImageView) view.findViewById(R.id.homeImage);
            ivPlay = (ImageView) view.findViewById(R.id.playImage);

            tvTitle = (TextView) view.findViewById(R.id.homeTitle);
            tvDownload = (TextView) view.findViewById(R.id.homeDownload);
            view.setOnClickListener(this);
        }

        /**
         * Reads the position and network state fresh on each tap. If no fragment sits in
         * dialogFragmentLayout, it reuses one tagged homeDialog or creates one, fills it and
         * replaces the container; if a HomeDialogFragment is already shown, it refills it and
         * calls initViews to redraw in place.
         */
        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            Fragment fragment;

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            boolean networkConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

            // NO_POSITION means the holder is not bound to a row, so contentGroups cannot be
            // indexed.
            if (position == RecyclerView.NO_POSITION) return;
            if (!networkConnected) {
                ToastUtil.showInfoToast(context.getResources().getString(R.string.no_internet), context);
                return;
            }

            fragment = fragmentManager.findFragmentById(R.id.dialogFragmentLayout);
            HomeDialogFragment dialogFragment;

            if (fragment == null) {
                fragment = fragmentManager.findFragmentByTag("homeDialog");
                if (fragment == null) fragment = new HomeDialogFragment();

                // homeDialogFragment set param direct to DialogFragment
                dialogFragment = ((HomeDialogFragment) fragment);
                dialogFragment.setParams(contentGroups.get(2).get(position));

                // 先看有没有 已经下载过的缩图(获取Index , 若无缩图 得到-1)
                synchronized (thumbIndexes) {
                    // Maps row position to list index; the same index then reads the bitmap from
                    // thumbs, which is only aligned while the lock is held.
                    int idx = thumbIndexes.indexOf(position);
                    if (idx != -1) {
                        // 内容不是 "N" 才设定缩图
                        if (!((String)contentGroups.get(2).get(position).get("mov")).equals("N")) {
                            dialogFragment.setPreBitmap(thumbs.get(idx));
                        }
                    }
                }

                // commitAllowingStateLoss lets the transaction run even after the activity saved
                // its state, at the cost of it being lost if that state is restored.
                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.dialogFragmentLayout, fragment, "homeDialog")
                        .commitAllowingStateLoss();
            }
            else {
                if (fragment instanceof HomeDialogFragment) {
                    dialogFragment = ((HomeDialogFragment) fragment);
                    dialogFragment.setParams(contentGroups.get(2).get(position));

                    // 先看有没有 已经下载过的缩图(获取Index , 若无缩图 得到-1)
                    synchronized (thumbIndexes) {
                        int idx = thumbIndexes.indexOf(position);
                        if (idx != -1) {
                            // 内容不是 "N" 才设定缩图
                            if (!((String)contentGroups.get(2).get(position).get("mov")).equals("N")) {
                                dialogFragment.setPreBitmap(thumbs.get(idx));
                            }
                        }
                    }

                    try {
                        ((HomeDialogFragment) fragment).initViews();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Holds the final list row: a tab strip and a non-swipeable ViewPager whose height is computed
     * from item counts and later grows as pages report their content.
     */
    public class PagerHolder extends RecyclerView.ViewHolder {
        public class TabPagerAdapter extends FragmentPagerAdapter implements NewsMailContentFragment.ItemHeightListener,
                        ViewPager.OnPageChangeListener {
            /**
             * Same list object as PagerHolder.fragments, so clearFragments empties both.
             */
            private List<NewsMailContentFragment> pageFragments;
            private int newsHeightMax;
            private int mailHeightMax;

            /**
             * Must be created after viewPager, newsHeight and pageHeight are set, since it reads
             * them. Registers itself as every page's height listener and replaces the pager's
             * page-change listeners with itself.
             */
            public TabPagerAdapter(FragmentActivity act, List<NewsMailContentFragment> list) {
                super(act.getSupportFragmentManager());
                pageFragments = list;

                for (NewsMailContentFragment f : pageFragments) {
                    f.setItemHeightListener(this);
                }

                viewPager.clearOnPageChangeListeners();
                viewPager.addOnPageChangeListener(this);

                newsHeightMax = newsHeight;
                mailHeightMax = pageHeight;
            }

            /**
             * Heights only grow: a report whose total with tabHeight does not exceed the stored
             * maximum is ignored. Example: tabHeight 120, newsHeightMax 1920 and newHeight 2000
             * give 2120, which becomes both the maximum and newsHeight and is applied to the row
             * if the news tab is showing. Any type other than "news" is treated as mail.
             */
            @Override
            public void onItemHeight(int newHeight, String type) {
                if (type.equals("news")) {
                    if (tabHeight + newHeight <= newsHeightMax) return;
                    else newsHeightMax = tabHeight + newHeight;

                    newsHeight = newHeight + tabHeight;

                    // Uses the adapter-wide pagerHolder, which is the last PagerHolder created.
                    if (pagerHolder.viewPager.getCurrentItem() != 0) return;
                    else pagerHolder.itemView.getLayoutParams().height = newsHeight;
                }
                else {
                    if (tabHeight + newHeight <= mailHeightMax) return;
                    else mailHeightMax = tabHeight + newHeight;

                    pageHeight = newHeight + tabHeight;

                    if (pagerHolder.viewPager.getCurrentItem() != 1) return;
                    else pagerHolder.itemView.getLayoutParams().height = pageHeight;
                }
            }

            @Override
            public void onPageScrolled(int state, float offsetX, int height) {

            }

            /**
             * Reads the current item instead of pos, then sets the row height to that tab's stored
             * height.
             */
            @Override
            public void onPageSelected(int pos) {
                if (pagerHolder.viewPager.getCurrentItem() == 0) {
                    pagerHolder.itemView.getLayoutParams().height = pagerHolder.getNewsHeight();
                    System.out.println("page選擇 : " + pos + " 將高度設為 : " + pagerHolder.getNewsHeight());
                }
                else {
                    pagerHolder.itemView.getLayoutParams().height = pagerHolder.getPageHeight();
                    System.out.println("page選擇 : " + pos + " 將高度設為 : " + pagerHolder.getPageHeight());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public int getCount() {
                return pageFragments.size();
            }

            /**
             * POSITION_NONE makes the ViewPager drop and re-instantiate every page whenever
             * notifyDataSetChanged is called on it.
             */
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            /**
             * Index 0 is the news tab and 1 the mail tab; other indexes get an empty title.
             */
            @Override
            public CharSequence getPageTitle(int position) {
                String title = "";
                switch (position) {
                    case 0:
                        title = resources.getString(R.string.news);
                        break;
                    case 1:
                        title = resources.getString(R.string.mail);
                        break;
                    default:
                        break;
                }
                System.out.println("得到第 " + position + " 個位置的title : " + title);
                return title;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment createdInstance = (Fragment) super.instantiateItem(container, position);
                return createdInstance;
            }

            @Override
            public Fragment getItem(int position) {
                return pageFragments.get(position);
            }

            public void clearFragments() {
                pageFragments.clear();
            }
        }

        public List<NewsMailContentFragment> fragments;
        public TabPagerAdapter adapter;
        public MyViewPager viewPager;
        public PagerSlidingTabStrip tabStrip;

        // newsHeight , mailHeight
        private int newsHeight;
        private int pageHeight;
        private int tabHeight;

        // pagerHeight
        private int pagerHeight;

        /**
         * Needs setData to have run, since it reads the counts and contentHeight. Example:
         * tabHeight 100, row height 150, headerCount 10 and a next page give newsHeight 100 + 11 ×
         * 150 = 1750, raised to a contentHeight of 1900; pagerHeight is the larger tab height,
         * also floored at contentHeight.
         */
        public PagerHolder(View view) {
            super(view);

            // Publishes this holder to the scroll listener and the height callbacks.
            pagerHolder = this;
            // Tab strip height plus NewsFragment.dividerSize, included in every page height.
            tabHeight = resources.getDimensionPixelSize(R.dimen.tab_size) + NewsFragment.dividerSize;

            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // One row height: the icon, a normal margin on each side and a small margin.
            int newsRowHeight = resources.getDimensionPixelSize(R.dimen.common_icon_size) +
                    resources.getDimensionPixelSize(R.dimen.margin_normal_size) * 2 +
                    resources.getDimensionPixelSize(R.dimen.margin_small_size);
            int mailbookHeight = resources.getDimensionPixelSize(R.dimen.mailbook_child_height);

            int tmpCount = headerCount;
            // A further page adds one row of height to the news tab.
            if (hasNextPage) tmpCount += 1;
            // 计算收信项目总高度
            pageHeight = tabHeight + mailCount * newsRowHeight + totalContent * mailbookHeight;
            // 计算新闻容器项目总高度
            newsHeight = tabHeight + tmpCount * newsRowHeight;

            System.out.println("newsHeight = " + newsHeight + " contentHeight = " + contentHeight);

            System.out.println("郵寄內容共有 " + totalContent + " 封 height = " + pageHeight);

            // 取最大值为 pagerHeight
            pagerHeight = newsHeight > pageHeight ? newsHeight : pageHeight;

            // 避免显示的范围不够大
            if (pagerHeight < contentHeight) pagerHeight = contentHeight;
            System.out.println("最後的pagerHeight = " + pagerHeight);

            if (newsHeight < contentHeight) newsHeight = contentHeight;
            System.out.println("newsHeight2 = " + newsHeight + " contentHeight2 = " + contentHeight);

            if (pageHeight < contentHeight) pageHeight = contentHeight;

            // 默认显示新闻
            lp.height = newsHeight;

            viewPager = (MyViewPager) view.findViewById(R.id.newsMailPager);
            // 停用 viewPager 划动
            viewPager.setScroll(false);

            if (tabStrip == null) tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.newsMailTabs);

            tabStrip.setTextSize(resources.getDimensionPixelSize(R.dimen.small_text_2));
            StyleManager.applyDefaultStyle(tabStrip, false);

            int textColor = StyleManager.getDefaultTextColor(tabStrip);
            int indicatorColor = StyleManager.getTextColor(tabStrip);
            tabStrip.setTextColor(textColor);
            tabStrip.setSelectedTextColor(textColor);
            tabStrip.setIndicatorColor(indicatorColor);

            fragments = new ArrayList<>();
            setupPager();
        }

        /**
         * The news page is always added; the mail page only when contentGroups has a non-empty
         * group at index 1, so the pager has one or two tabs. The outer newsFragment and
         * mailFragment fields are replaced, so the scroll listener's loadMore reaches the newest
         * news page.
         */
        private void setupPager() {
            newsFragment = new NewsMailContentFragment();
            newsFragment.setHasMore(hasNextPage);
            newsFragment.setData(newsItems, "news");
            newsFragment.setPage(currentPage);
            fragments.add(newsFragment);

            if (contentGroups.size() > 1 && contentGroups.get(1).size() != 0) {
                System.out.println("總共有幾封信 : " + contentGroups.get(1).size());

                mailFragment = new NewsMailContentFragment();
                mailFragment.setData(contentGroups.get(1), "mail");
                mailFragment.setGroups(mailGroups);
                fragments.add(mailFragment);
            }

            adapter = new TabPagerAdapter((InfoActivity) context, fragments);
            viewPager.setAdapter(adapter);

            // Set up PagerSlidingTabStrip.
            pagerAttached = true;
            tabStrip.setViewPager(viewPager);
            viewPager.setCurrentItem(0);
        }

        /**
         * Mail tab height after the contentHeight floor and any growth from onItemHeight.
         */
        public int getPageHeight() {
            return pageHeight;
        }

        /**
         * News tab height after the contentHeight floor and any growth from onItemHeight; the
         * scroll listener uses it for the load-more check.
         */
        public int getNewsHeight() {
            return newsHeight;
        }
    }
}
