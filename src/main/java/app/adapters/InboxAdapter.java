/*
 * Drives a RecyclerView in one of two modes chosen by the mode string. In "news" mode it shows one
 * row per news map, plus a footer row when a footer view is set. In "mail" mode each group becomes
 * a title row followed by one row per mail, and typeList records that flattened order so positions
 * can be mapped back to a group and mail index. Icons load on background threads into a shared
 * twelve-slot bitmaps list guarded by loadingFlags; a loader that gets an image posts message 1 to
 * the main-thread handler, which refreshes the list so the next bind can draw the cached bitmap.
 * Row clicks reach the hosting activity's FragmentManager to open a news page or a home dialog.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MyApplication;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.account.HomeDialogFragment;
import app.account.NewsContentFragment;
import app.account.NewsMailContentFragment;

public class InboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * In news mode each map supplies the keys "Id", "otype", "News", "updatetime" and "count"; in
     * mail mode there is one map per group, with "mid", "title" and "StartTime".
     */
    private List<Map<String, Object>> items = new ArrayList<>();  // 代表信件標題 或是 NEWS
    /**
     * Index i holds the parsed id of items[i]. The same list is passed to NewsContentFragment on a
     * click so the page knows every id.
     */
    private List<Integer> newsIds = new ArrayList<>();    // NEWS 封包用，不管新聞或信件都要取得ID
    /**
     * Filled only in mail mode, with one entry per adapter position: 2 for a group title and 3 for
     * a mail row.
     */
    private List<Integer> typeList = new ArrayList<>();   // 設定這個變數 item生成時比較好判別
    private List<Integer> mailCounts = new ArrayList<>();
    /**
     * Every loader thread started from onBindViewHolder is appended here.
     */
    public List<Thread> loaderThreads = new ArrayList<>();
    /**
     * Slots 0-4 hold the news type icons for otype 1-5, slots 5-9 the mail type icons (post,
     * t-cat, e-can, hct, tjoin), slot 10 the news "new" badge and slot 11 the mail title label.
     */
    public List<Bitmap> bitmaps = new ArrayList<>();
    public List<String> tagNames = new ArrayList<>();
    /**
     * True while a loader for that slot is running, so a slot starts at most one loader at a time;
     * the loader sets it back to false when it ends.
     */
    public Map<Integer, Boolean> loadingFlags = new HashMap<>();
    private Resources resources;   // 設定RES資源目錄
    private LayoutInflater inflater; // 將XML資源轉換成View

    public FooterHolder footerHolder;
    private String mode;
    /**
     * In news mode this is also the position of the footer row. In mail mode it is the number of
     * groups.
     */
    private int count; // 原本資料數量
    private View footerView;
    private FragmentManager fragmentManager;   // FRAGMENT管理

    private TagImageLoader currentTagLoader;  // 當前的TAGLOADING執行緒
    private ViewImageLoader currentViewLoader; // 單一VIEW IMAGE 執行序

    // 透過 handler 回報 執行緒，圖片獲取成功 並通知 adapter 更新
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler runs on the main looper, so notifyDataSetChanged runs on the UI thread
            // even when a loader thread sent the message. Messages with any other what value are
            // ignored.
            if (msg.what == 1)
                notifyDataSetChanged();
        }
    };
    /**
     * mailGroups.get(g) is the list of mail maps for group g, in the same order as items. Each map
     * holds "conetent", "mailcode" and "Type".
     */
    private List<List<Map<String, Object>>> mailGroups;

    // 建構子
    public InboxAdapter(Context context, final NewsMailContentFragment fragment,
                        List<Map<String, Object>> items,
                        List<List<Map<String, Object>>> mailGroup,
                        final String mode, final RecyclerView rv) {
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
        context.getAssets();

        this.items = items;
        count = items.size();

        this.mailGroups = mailGroup;
        // The context must be an InfoActivity; any other context fails this cast with a
        // ClassCastException.
        fragmentManager = ((InfoActivity) context).getSupportFragmentManager(); // 拿管理者

        this.mode = mode;
        // 把最初的資料 轉存到 List<Integer> newsIds 裡面
        String seed = null;

        // buildTypeList reads count and mailGroups, so both must be assigned before this switch
        // runs.
        switch (mode) {
            case "news":
                seed = "Id";
                break;
            case "mail":
                seed = "mid";
                buildTypeList();
                break;
        }
        // Every item must hold its id as a decimal string under the chosen key, or Integer.valueOf
        // throws NumberFormatException.
        for (int i = 0; i < count; i++)
            newsIds.add(Integer.valueOf((String) items.get(i).get(seed)));

        // Creates all twelve bitmap slots up front so the loaders can call bitmaps.set without
        // going out of bounds.
        for (int i = 0; i < 12; i++) {
            bitmaps.add(null);
            loadingFlags.put(i, false); //新增...12個空位

        }
    }

    /**
     * 根據 pos 計算在typeList 裡面的位置
     * 第二種 ITEM MAIL CONTENT 型態 在 typeList 位置為 pos 值
     * @return int [] 長度為2 ， [0] 存第幾個 list，[1] 存在第幾個
     */
    private int[] locateMail(int pos) {
        int[] _pos = new int[2];
        for (int i = 0; i < typeList.size(); i++)
            System.out.println("pos = " + pos + " typeList.get(" + i + ") = " + typeList.get(i));

        // Counts the runs of mail rows that start right after a title (first) and the offset
        // inside the current run (second). Example: typeList [2,3,3,2,3] with pos 4 gives first 2
        // and second 0, so the result is [1,0]; pos 2 gives [0,1].
        int first = 0, second = 0, last = 0;
        for (int i = 0; i <= pos; i++) {
            switch (typeList.get(i)) {
                case 2:
                    last = 2;
                    break;
                case 3:
                    if (last == 2) {
                        first++;
                        System.out.println("first~~ + 1 = " + first);
                        second = 0;
                    } else
                        second++;
                    last = 3;
                    break;
            }
        }
        // first counts groups from one, so subtracting one gives the index into mailGroups.
        _pos[0] = first - 1;
        _pos[1] = second;

        return _pos;
    }

    /**
     * 產生對照表
     * - 2 代表MailTitle
     * - 3 代表 MailContent
     */
    private void buildTypeList() {

        // Example: mailGroups with sizes 2 and 1 give typeList [2,3,3,2,3] and mailCounts [2,1].
        for (int i = 0; i < count; i++) {
            typeList.add(2);
            int num = 0;
            for (int j = 0; j < mailGroups.get(i).size(); j++) {
                typeList.add(3);
                num++;
            }
            mailCounts.add(num);
        }

    }

    /**
     * 提供更新資料, 僅限最新消息讀信功能
     *
     * @param _items 更新後的資料
     */

    public void updateData(final List<Map<String, Object>> _items) {
        // _items may be items itself (the news tab passes its own list), so it is copied first.
        List<Map<String, Object>> copy = new ArrayList<>(_items);
        // Clearing before adding means the rows come only from the new data. Only the "Id" key is
        // read below, so this path fits news mode.
        items.clear();
        items.addAll(copy);
        count = _items.size(); // 更新數量，此數量沒包含封底
        newsIds.clear();
        for (int i = 0; i < count; i++)
            newsIds.add(Integer.valueOf((String) _items.get(i).get("Id")));
        // notifyDataSetChanged throws IllegalStateException while the RecyclerView is computing a
        // layout or scrolling. In that case the refresh is retried through handler message 1 after
        // 1000 ms.
        try {
            notifyDataSetChanged();
        } catch (IllegalStateException e) {
            System.err.println("現在不准更新, 設定1秒後更新 : " + e.getMessage());
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    public void setFooterView(final View footerView) {
        this.footerView = footerView;
    }

    @Override
    public int getItemCount() {
        // In news mode the footer adds one extra row only when setFooterView has been given a
        // view.
        if (mode.equals("news")) {
            if (footerView != null) return items.size() + 1; //加底線
            else return items.size(); // 不加底線
        } else
            return typeList.size();
    }

    @Override
    public int getItemViewType(final int position) {
        if (mode.equals("news")) {
            // With no footer, getItemCount stops at count, so no position ever reaches 4 and every
            // row is type 1.
            if (position == count)
                return 4;
            else
                return 1;
        } else
            return typeList.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        int tagNum = 0;
        // tagNum starts at 0. A mail Type that matches no case below therefore uses slot 0 with a
        // null tag.
        if (mode.equals("news")) {
            if (holder instanceof FooterHolder) return; // 結尾就直接回去
            NewsHolder h = (NewsHolder) holder;

            StyleManager.applyBackground(h.newsLayout, resources, true);
            String tag;
            int t = 0;
            // otype must be a decimal string. Values 1-5 choose both the icon name prefix and the
            // slot t; any other value clears the icon.
            int otype = Integer.valueOf((String) items.get(pos).get("otype"));
            switch (otype) {
                case 1:
                    tag = "top_";
                    t = 0;
                    break;
                case 2:
                    tag = "important_";
                    t = 1;
                    break;
                case 3:
                    tag = "system_";
                    t = 2;
                    break;
                case 4:
                    tag = "class_";
                    t = 3;
                    break;
                case 5:
                    tag = "common_";
                    t = 4;
                    break;
                default:
                    tag = "";
                    t = -1;
                    break;
            }
            // Example: otype 2 gives "important_" followed by the current language code and
            // ".png", stored in slot 1.
            tag += MyApplication.currentLanguageCode + ".png";
            if (t < 0) {
                h.typeIcon.setImageBitmap(null);
            } else if (bitmaps.get(t) == null) {
                // While the bitmap is missing, the icon is left unset for this bind. The loader's
                // refresh message makes the list rebind, and that bind takes the else branch.
                if (!loadingFlags.get(t)) {
                    loadingFlags.put(t, true);
                    System.out.println("開始下載圖片 tagName = " + tag);
                    currentTagLoader = new TagImageLoader(tag, t);
                    loaderThreads.add(currentTagLoader);
                    currentTagLoader.start();
                }
            } else {
                h.typeIcon.setImageBitmap(bitmaps.get(t));
            }
            // The "new" badge shares slot 10 across all news rows. It loads through
            // ViewImageLoader with a null tag, using this row's newIcon view.
            if (bitmaps.get(10) == null) {
                if (!loadingFlags.get(10)) {
                    loadingFlags.put(10, true);  // 確保只執行一次 於bindView
                    currentViewLoader = new ViewImageLoader(h.newIcon, null, 10);
                    loaderThreads.add(currentViewLoader);   // 記錄所有LOADER
                    currentViewLoader.start();
                }
            } else {
                h.newIcon.setImageBitmap(bitmaps.get(10));
            }

            h.contentText.setText(Html.fromHtml((String) items.get(pos).get("News")));


            h.timeText.setText((String) items.get(pos).get("updatetime"));

            // 依 count 決定是否顯示 new 圖示
            if (((String) items.get(pos).get("count")).equals("null") || Integer.parseInt((String) items.get(pos).get("count")) <= -1) {
                // The badge shows when "count" is the text "null" or a number no greater than -1.
                // Any other non-numeric text makes parseInt throw.
                h.newIcon.setVisibility(View.VISIBLE);
            } else {
                h.newIcon.setVisibility(View.GONE);
            }

        } else {
            switch (typeList.get(pos)) {
                case 2:
                    MailTitleHolder h1 = (MailTitleHolder) holder;
                    StyleManager.applyBackground(h1.groupLayout, resources, true);
                    // A title's group index is the number of titles at or before pos, minus one.
                    // Example: typeList [2,3,3,2,3] at pos 3 gives group 1.
                    int group = -1;
                    for (int i = 0; i <= pos; i++)
                        if (typeList.get(i) == 2) group++;
                    h1.titleText.setText((String) items.get(group).get("title"));
                    h1.timeText.setText((String) items.get(group).get("StartTime"));
                    StyleManager.applyTextColor(h1.timeText);
                    if (bitmaps.get(11) == null) {
                        if (!loadingFlags.get(11)) {
                            loadingFlags.put(11, true);
                            currentViewLoader = new ViewImageLoader(h1.labelIcon, null, 11);
                            loaderThreads.add(currentViewLoader);
                            currentViewLoader.start();
                        }
                    } else {
                        h1.labelIcon.setImageBitmap(bitmaps.get(11));
                    }

                    break;

                case 3:
                    // FRAGMENT_MAIL_CONTENT 功能
                    MailContentHolder h = (MailContentHolder) holder;
                    StyleManager.applyBackground(h.itemLayout, resources, true);



                    // 根據 pos 找到正確位置
                    int first, second;
                    // Turns the flat position into a group index and a mail index within
                    // mailGroups.
                    int[] places = locateMail(pos);
                    first = places[0];
                    second = places[1];
                    System.out.println("pos = " + pos + " mailContent長度 : " + mailGroups.size() + " 尋找第 " + first + " 的 " + second);

                    Map<String, Object> map = mailGroups.get(first).get(second);

                    // 設定內容
                    h.contentText.setText((String) map.get("conetent"));  // 內容1
                    h.codeText.setText((String) map.get("mailcode"));     // 內容2

                    // 根據 MAIL TYPE 設置IMAGEVIEW
                    String tag = null;


                    // Each known Type string picks the tag name passed to the loader and its
                    // bitmap slot, from 5 to 9.
                    switch ((String) map.get("Type")) {
                        case "hct":
                            tag = "tagName_hct";
                            tagNum = 8;
                            break;
                        case "post":
                            tag = "tagName_post";
                            tagNum = 5;
                            break;
                        case "tjoin":
                            tag = "tagName_tjoin";
                            tagNum = 9;
                            break;
                        case "t-cat":
                            tag = "tagName_tcat";
                            tagNum = 6;
                            break;
                        case "e-can":
                            tag = "tagName_ecan";
                            tagNum = 7;
                            break;

                    }
                    // Same lazy pattern as the news icons: start one loader per slot, then draw
                    // the cached bitmap on a later bind.
                    if (bitmaps.get(tagNum) == null) {
                        if (!loadingFlags.get(tagNum)) {
                            loadingFlags.put(tagNum, true);
                            currentViewLoader = new ViewImageLoader(h.typeIcon, tag, tagNum);
                            loaderThreads.add(currentViewLoader);
                            currentViewLoader.start();
                        }
                    } else {
                        h.typeIcon.setImageBitmap(bitmaps.get(tagNum));
                    }


            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder h = null;
        // The view type values match getItemViewType and typeList: 1 news row, 2 mail title, 3
        // mail row, 4 footer. Any other value returns null.
        switch (viewType) {
            case 1:
                System.out.println("創第 1 種View");
                View v = inflater.inflate(R.layout.item_news, parent, false);
                h = new NewsHolder(v);
                break;
            case 2:
                System.out.println("創第 2 種View");
                View view1 = inflater.inflate(R.layout.item_news_mail, parent, false);
                h = new MailTitleHolder(view1);
                break;
            case 3:
                System.out.println("創第 3 種View");
                View view2 = inflater.inflate(R.layout.item_mail_content, parent, false);
                h = new MailContentHolder(view2);
                break;
            case 4:
                // The footer wraps the view from setFooterView, and the holder is kept in the
                // public footerHolder field.
                footerHolder = new FooterHolder(footerView);
                h = footerHolder;
                break;
        }
        return h;
    }

    /////// FOOTER 封底使用 ///////
    public class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View v) {
            super(v);
        }
    }


    // 內部類別
    // View 載入LOADER
    private class ViewImageLoader extends Thread {
        String tagName;
        int position;
        View view;

        ViewImageLoader(final View v, final String tagName, final int p) {
            this.tagName = tagName;
            this.position = p;
            this.view = v;
        }

        @Override
        public void run() {
            // Runs off the UI thread. The slot is filled with whatever getViewBitmapByTag returns,
            // which may be null.
            bitmaps.set(position, StyleManager.getViewBitmapByTag(view, null, tagName));
            // The flag is cleared even when the result is null, so a later bind starts a new
            // loader for this slot.
            loadingFlags.put(position, false);
            if (bitmaps.get(position) != null) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    // TAG LOADER
    private class TagImageLoader extends Thread {
        String tagName;
        int position;
        View view;

        TagImageLoader(final String tagName, final int p) // 自定義 TAG 圖片
        {

            this.tagName = tagName;
            this.position = p;
            this.view = view;

        }

        @Override
        public void run() {

            // Loads the news type icon by its file name, such as "top_" plus the language code and
            // ".png", into the slot given to the constructor.
            bitmaps.set(position, StyleManager.loadNewsIcon(tagName));
            loadingFlags.put(position, false);
            if (bitmaps.get(position) != null) {
                handler.sendEmptyMessage(1);
            }

        }
    }


    /**
     * 自訂義內部ViewHolder類別
     */
    private class NewsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        FrameLayout newsLayout;
        ImageView typeIcon, newIcon;
        TextView timeText;
        TextView contentText;

        NewsHolder(View v) {   // 建構子 
            super(v);
            newsLayout = v.findViewById(R.id.newItemLayout);
            typeIcon = v.findViewById(R.id.newsType);
            contentText = v.findViewById(R.id.newsContent);
            newIcon = v.findViewById(R.id.newsNew);
            timeText = v.findViewById(R.id.newsTime);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) when the holder has no
            // current position, for example during a pending data change; the check below ignores
            // that click.
            int pos = getAdapterPosition();
            System.out.println("點了第 " + pos + " 個位置");
            if (pos == -1) return;

            // 啟動新聞分頁
            Fragment f = fragmentManager.findFragmentById(R.id.newsContentFragment);
            // With no fragment in the container, one is reused by the tag "newsContent" or
            // created, filled with the clicked id, and put in the container. An existing
            // NewsContentFragment is updated in place instead.
            if (f == null) {
                Fragment ff = fragmentManager.findFragmentByTag("newsContent");
                if (ff == null)
                    ff = new NewsContentFragment();
                NewsContentFragment f1 = (NewsContentFragment) ff;
                f1.setNewsId(newsIds.get(pos));
                f1.setNewsIds(newsIds);
                // 4097 is FragmentTransaction.TRANSIT_FRAGMENT_OPEN. commitAllowingStateLoss lets
                // the commit go through after the activity has saved its state, at the cost of
                // that change being lost if the state is restored.
                fragmentManager.beginTransaction()
                        .setTransition(4097)
                        .replace(R.id.newsContentFragment, ff, "newsContent")
                        .commitAllowingStateLoss();
            } else if ((f instanceof NewsContentFragment)) {
                NewsContentFragment f2 = (NewsContentFragment) f;
                f2.setNewsId(newsIds.get(pos));
                f2.setNewsIds(newsIds);
                // A NullPointerException from initViews is caught and printed, so the click does
                // not crash the app.
                try {
                    ((NewsContentFragment) f).initViews();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }


        }
    }

    // ViewHolder 內部類別
    private class MailTitleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout groupLayout;
        private ImageView labelIcon;
        private TextView titleText, timeText;

        MailTitleHolder(View v) {   // 建構子
            super(v);
            groupLayout = v.findViewById(R.id.mailItemGroup);
            labelIcon = v.findViewById(R.id.mailLabel);
            titleText = v.findViewById(R.id.mailTitle);
            timeText = v.findViewById(R.id.mailTime);
            Space space = v.findViewById(R.id.space);
            v.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Title rows only log the clicked position; they open nothing.
            int pos = getAdapterPosition();
            System.out.println("點了第 " + pos + " 個位置");
        }
    }

    private class MailContentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout itemLayout;
        ImageView typeIcon; // 顯示信件的類型
        TextView contentText, codeText; // 顯示郵件內容和編號

        MailContentHolder(View v) {   // 建構子
            super(v);
            itemLayout = v.findViewById(R.id.mailItemChild);
            codeText = v.findViewById(R.id.mailcode);
            contentText = v.findViewById(R.id.mailContent);
            typeIcon = v.findViewById(R.id.mailType);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // 記錄畫面位置
            int pos = getAdapterPosition();
            System.out.println("點了第 " + pos + " 個位置");
            if (pos == -1) return;
            // 傳入API + PARAM 並執行
            // 1. 手動找到 Param Code , type 資料

            int[] p = locateMail(pos);  // 計算 第幾個 +第幾個欄位
            // Uses the same position mapping as onBindViewHolder, so the click reads the same mail
            // map that the row displays.
            Map<String, Object> m = mailGroups.get(p[0]).get(p[1]);
            // The mail's Type and mailcode go into the query string, and the extra param mov=mail
            // goes to the dialog.
            String url = ApiRequestTask.baseUrl + String.format("mailBookstatus.php?check=1&type=%s&code=%s", (String) m.get("Type"), (String) m.get("mailcode"));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("mov", "mail");
            // 先判斷是否有HOME DIALOG FRAGMENT
            Fragment f = fragmentManager.findFragmentById(R.id.dialogFragmentLayout);
            // Same open-or-update pattern as the news click, but using the dialog container and
            // the "homeDialog" tag with HomeDialogFragment.
            if (f == null) {
                Fragment ff = fragmentManager.findFragmentByTag("homeDialog");
                if (ff == null)
                    ff = new HomeDialogFragment();
                HomeDialogFragment f1 = (HomeDialogFragment) ff;
                f1.setUrl(url);
                f1.setParams(params);
                fragmentManager.beginTransaction()
                        .setTransition(4097)
                        .replace(R.id.dialogFragmentLayout, ff, "homeDialog")
                        .commitAllowingStateLoss();
            } else if ((f instanceof HomeDialogFragment)) {
                HomeDialogFragment f2 = (HomeDialogFragment) f;
                f2.setUrl(url);
                f2.setParams(params);
                try {
                    ((HomeDialogFragment) f).initViews();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
