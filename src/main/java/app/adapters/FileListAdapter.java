/*
 * Shows the downloaded files as a filterable, sortable RecyclerView list, and opens a tapped file
 * in another app after asking the user to confirm. loadFiles reads the file maps from
 * DownloadManager, caches one icon per extension, reports the file count to the fragment, and
 * sorts the list newest first. Each sort reorders fileList, then reapplies the current filterText
 * to rebuild filteredList, which is what binding, counting and clicks read. A click resolves the
 * name against the download directory, shows a reusable confirm dialog, and openFile picks a MIME
 * type from the extension before launching an ACTION_VIEW intent.
 */
package app.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.DownloadManager;
import com.obtatec.lol.utils.MessageDialog;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec_itraining_juguang.lol.R;
import app.account.FileManagerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    /** 媒體檔案的相關資訊存放的List */
    private List<Map<String, String>> fileList;
    /** 用來記錄檔案名裡的所有副檔名(就是判斷檔案類型用的) */
    private List<String> fileNames;
    /** 應用程式整合的下載檔案管理器 **/
    private DownloadManager fileManager;
    /** 用來通知是否有檔案的listener */
    private FileManagerFragment listener;
    /** 將xml轉成View用的 **/
    private LayoutInflater inflater;
    /** 依檔案類型快取的縮圖 **/
    public Map<String, Bitmap> thumbnails = new HashMap<>();
    /**
     * Created on the first click that finds an existing file, then reused for every later one;
     * each click replaces its content and both button callbacks.
     */
    public MessageDialog dialog;

    private Context context;
    private Resources resources;

    /**
     * Passed to StyleManager.getBitmap when loadFiles builds icons, so it must be set before
     * loadFiles runs, as the constructor does.
     */
    private RecyclerView recyclerView;
    /** 過濾後要顯示的檔案清單 */
    private List<Map<String, String>> filteredList;

    /** 過濾檔案 : 過濾字眼 */
    private String filterText = "";

    /**
     * -1 means "not read yet"; onBindViewHolder fills it from the first bound name view. As a
     * color int, -1 is opaque white, so a white default would be re-read on every bind.
     */
    private int textColor = -1;

    /**
     * FileListAdapter用的建構元.
     *
     * @param context
     * 整個應用程式的context.
     * @param t
     * RecyclerView
     * @param listener
     * 用來通知是否有檔案的listener.
     */
    public FileListAdapter(Context context, RecyclerView t, FileManagerFragment listener) {
        this.context = context;
        this.resources = context.getResources();
        this.listener = listener;
        this.fileManager = DownloadManager.getInstance(context);
        inflater = LayoutInflater.from(context);
        this.recyclerView = t;

        // Runs the first load without notifying, because the adapter is not attached to the list
        // yet.
        loadFiles(false);
    }

    /**
     * 取得filteredList裡的第i個檔案的副檔名.
     *
     */
    public String getFileType(int i) {

        // The extension is the text after the last dot. "a.tar.gz" gives "gz"; "readme" and
        // "notes." both give "other". These are the same keys loadFiles uses for thumbnails, so
        // the icon lookup in onBindViewHolder matches.
        String type = "", name = filteredList.get(i).get("name");
        int dot = name.lastIndexOf(".");

        if (dot == -1 || dot == name.length() - 1)
            type = "other";
        else
            type = filteredList.get(i).get("name").substring(dot + 1);

        return type;
    }

    /**
     * 執行onBind時由此方法設定原本
     * 已經判斷完檔案類型的檔案名和縮圖.
     *
     * @param h
     * FileViewHolder.
     * @param i
     * recyclerView正在bind的item.
     */
    @Override
    public void onBindViewHolder(FileViewHolder h, int i) {

        if (textColor == -1)
            textColor = StyleManager.getDefaultTextColor(h.nameText);

        // If thumbnails has no entry for the type, the map returns null and the icon is set to no
        // bitmap.
        h.typeIcon.setImageBitmap(thumbnails.get(getFileType(i)));
        h.nameText.setText(filteredList.get(i).get("name"));
        h.nameText.setTextColor(textColor);
        h.divider.setVisibility(View.VISIBLE);
    }

    /**
     * 執行onCreate時由此方法填充FileViewHolder
     * 要用的子item. (xml畫面)
     *
     * @param p
     * RecyclerView最頂層的ViewGroup.
     * @param i
     * RecyclerView正在create的item.
     */
    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup p, int i) {

        View itemLayout = inflater.inflate(R.layout.item_file_list, p, false);
        FileViewHolder h;
        h = new FileViewHolder(itemLayout);

        return h;
    }

    /**
     * 過濾檔案清單並重新整理畫面.
     * */
    public void filterByName(String text) {
        applyFilter(text, true);
    }

    /**
     * 過濾檔案清單, allowRefresh為true時重新整理畫面.
     */
    public void applyFilter(String text, boolean allowRefresh) {

        // Stored so that every later sort or reload reapplies the same filter.
        filterText = text;

        // With an empty filter, filteredList is the same object as fileList, so sorting fileList
        // reorders the shown rows directly. A null text throws here.
        if (text.equals(""))
            filteredList = fileList;
        else {

            filteredList = new ArrayList<>();

            for (int i = 0; i < fileList.size(); i++) {
                // A case-sensitive substring match on the name, keeping fileList's order: filter
                // "rep" keeps "report.pdf" but not "Report.pdf".
                if (fileList.get(i).get("name").contains(text))
                    filteredList.add(fileList.get(i));
            }
        }

        if (allowRefresh)
            notifyDataSetChanged();
    }

    /**
     * 依據檔案名稱的第一個字元排序.
     *
     * @param descending
     * true = 由z到a排, false = 由a到z排.
     */
    public void sortByName(boolean allowRefresh, final boolean descending) {

        // Compares only the first character of each name, by char code, so uppercase letters sort
        // before lowercase. Collections.sort is stable, so names sharing a first character keep
        // their previous order. Ascending, "b.txt", "a.mp3", "ab.pdf" become "a.mp3", "ab.pdf",
        // "b.txt". An empty name makes charAt throw.
        Collections.sort(fileList, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> f, Map<String, String> s) {

                char a = f.get("name").charAt(0), b = s.get("name").charAt(0);

                if (descending) {
                    if (a > b)
                        return -1;
                    else if (a == b)
                        return 0;

                    return 1;
                }

                if (a > b)
                    return 1;
                else if (a == b)
                    return 0;

                return -1;
            }
        });

        // fileList was sorted in place, so a filtered list must be rebuilt to pick up the new
        // order.
        applyFilter(filterText, allowRefresh);
    }

    /**
     * 依據檔案產生時間排序.
     *
     * @param newestFirst
     * true = 由新到舊排, false = 由舊到新排.
     */
    public void sortByTime(boolean allowRefresh, final boolean newestFirst) {

        Collections.sort(fileList, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> f, Map<String, String> s) {

                // "time" must hold a decimal long; a missing or non-numeric value throws
                // NumberFormatException and aborts the sort. A larger value is treated as newer.
                long a = Long.parseLong(f.get("time")), b = Long.parseLong(s.get("time"));

                // With newestFirst, a value of 200 sorts before 100; otherwise 100 comes first.
                System.out.println("compare h : r = " + a + " : " + b);

                if (newestFirst) {
                    if (a > b)
                        return -1;
                    else if (a == b)
                        return 0;

                    return 1;
                }

                if (a > b)
                    return 1;
                else if (a == b)
                    return 0;

                return -1;
            }
        });

        applyFilter(filterText, allowRefresh);
    }

    /**
     * 依據檔案類型排序.
     *
     * @param descending
     * true = 由z到a排, false = 由a到z排, 沒有副檔名的檔案排在最後.
     */
    public void sortByType(boolean allowRefresh, final boolean descending) {

        // Files with an extension always come before files without one, in both directions. Among
        // the rest, only the first character of the extension is compared. Ascending, "x.pdf",
        // "y", "z.mp4" become "z.mp4" (m), "x.pdf" (p), "y".
        Collections.sort(fileList, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> f, Map<String, String> s) {

                String frontType = "", backType = "",
                        firstName = f.get("name"),
                        secondName = s.get("name");

                int fd = firstName.lastIndexOf("."),
                        sd = secondName.lastIndexOf(".");

                // The extension is found as in getFileType, but a missing one becomes "" here
                // instead of "other".
                if (fd == -1 || fd == firstName.length() - 1)
                    ;
                else
                    frontType = firstName.substring(fd + 1);

                if (sd == -1 || sd == secondName.length() - 1)
                    ;
                else
                    backType = secondName.substring(sd + 1);

                if (frontType.equals("") && backType.equals(""))
                    return 0;

                else if (!frontType.equals("") && backType.equals(""))
                    return -1;

                else if (frontType.equals("") && !backType.equals(""))
                    return 1;

                // Both extensions are non-empty here, because the three checks above return for
                // every case that has an empty one.
                char a = frontType.charAt(0), b = backType.charAt(0);

                if (descending) {
                    if (a > b)
                        return -1;
                    else if (a == b)
                        return 0;

                    return 1;
                }

                if (a > b)
                    return 1;
                else if (a == b)
                    return 0;

                return -1;
            }
        });

        for (int i = 0; i < fileList.size(); i++) {
        }

        // Goes through filterByName, which always notifies the list, whatever allowRefresh is.
        filterByName(filterText);
    }


    /**
     * 載入或重新載入檔案清單的資料.
     * 是列出已經下載完成好的檔案
     */
    public void loadFiles(boolean allowRefresh) {
        // Each map is expected to hold at least "name" and "time", which the sorts and binding
        // read.
        fileList = fileManager.listDownloadedFiles();

        // Returns before filteredList, the empty-state callback or the sort are touched.
        // filteredList keeps its previous contents, and getItemCount still reports them.
        if (fileList == null)
            return;

        System.out.println("檔案數量 : " + fileList.size());

        // Built with the same index order as fileList, one extension (or "other") per file.
        fileNames = new ArrayList<>();

        for (int i = 0; i < fileList.size(); i++) {

            String name = fileList.get(i).get("name");

            int lastdot = name.lastIndexOf(".");

            String fileType;

            if (lastdot == -1 || lastdot == name.length()-1)
                fileType = "other";
            else
                fileType = fileList.get(i).get("name").substring(lastdot + 1);

            fileNames.add(fileType);

            // Icons are cached per extension and kept across reloads. A type is fetched again only
            // when it is absent or was stored as null.
            if (!thumbnails.containsKey(fileType) || thumbnails.get(fileType) == null) {
                Bitmap bmp = StyleManager.getBitmap(recyclerView, fileType);
                thumbnails.put(fileType, bmp);
            }
        }

        // Reset before any sort, so that sortByTime's reapplied filter rebuilds from the fresh
        // list.
        filteredList = fileList;
        //這段程式碼是判斷有沒有資料 不要隨意改動
        int num = fileManager.countDownloadedFiles();
        // The fragment decides whether to show its empty view from the manager's own count, not
        // from fileList.size().
        listener.setEmptyVisible(num);
        // With a zero count, no sort happens here.
        if (num == 0) {
            if (allowRefresh)
                notifyDataSetChanged();
            return;
        }
        // Reloads always end up newest first and keep the active filterText.
        sortByTime(allowRefresh, true);

        if (allowRefresh)
            notifyDataSetChanged();

    }

    /** 檔案有異動就重新載入資料 **/
    public void reloadFiles() {
        loadFiles(true);
    }

    /**
     * 取得檔案清單裡有多少item.
     */
    @Override
    public int getItemCount() {

        // filteredList stays null when the first load returned early on a null list; that case
        // reports zero items.
        try {
            return filteredList.size();
        } catch (NullPointerException ex) {
            return 0;
        }
    }

    /**
     * 用來管理檔案清單裡item裡所有元件的內部類別.
     */
    class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout cardLayout, divider;
        ImageView typeIcon;
        NoAweText nameText;

        public FileViewHolder(View itemView) {
            super(itemView);

            divider = itemView.findViewById(R.id.fileListDivider);
            cardLayout = itemView.findViewById(R.id.fileChildCardLayout);
            LinearLayout typeLayout = itemView.findViewById(R.id.typeLayout);
            LinearLayout nameLayout = itemView.findViewById(R.id.nameLayout);
            typeIcon = itemView.findViewById(R.id.fileListType);
            nameText = itemView.findViewById(R.id.fileListName);

            StyleManager.applyBackground(cardLayout, resources, true);
            StyleManager.applyDefaultStyle(divider, true);

            itemView.setOnClickListener(this);
        }

        /**
         * 點下檔案時執行.
         *
         * @param v
         * 目前的View.
         */
        @Override
        public void onClick(View v) {

            // getAdapterPosition gives -1 while the holder has no position, for example during a
            // removal, so the click is ignored.
            int index = getAdapterPosition();

            if (index == -1)
                return;

            // Read before the dialog opens; the OK callback uses this captured value when it calls
            // openFile.
            String fileExt = getFileType(index);

            // 抓取 檔案URL 並且 開啟檔案
            File filedir = fileManager.downloadDir;
            // The stored name is used as a path relative to the download directory.
            String url = (String)filteredList.get(index).get("name");
            File file = new File(filedir, url);

            if(file.exists()){
                System.out.println("檔案存在 : " + file.getAbsolutePath());

                if (dialog == null) {
                    dialog = new MessageDialog(context, "common");
                    dialog.setTitle(resources.getString(R.string.open_file));
                }

                dialog.showContent(resources.getString(R.string.file_name) + " : " + file.getName());
                // Each callback first clears its own button callback, then dismisses. The next
                // click sets both callbacks again on the shared dialog.
                dialog.setOkButton(resources.getString(R.string.yes), new MessageDialog.OnClickCallback() {
                    @Override
                    public void onClick(View view) {
                        dialog.setOkButton(resources.getString(R.string.yes), null);
                        dialog.dismiss();
                        openFile(file, fileExt);
                    }
                });
                dialog.setCancelButton(resources.getString(R.string.no), new MessageDialog.OnClickCallback() {
                    @Override
                    public void onClick(View view) {
                        dialog.setCancelButton(resources.getString(R.string.no), null);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                System.out.println("檔案不存在");
                ToastUtil.showInfoToast(resources.getString(R.string.file_no_exist), context);
            }
        }

        /**
         * 依副檔名選擇MIME類型並開啟檔案.
         */
        private void openFile(File file, String fileExt) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The content URI is built on every Android version. If getUriForFile throws, the
                // generic catch below shows the no-app toast.
                Uri fileUri = FileProvider.getUriForFile(context, "com.obtatec_itraining_juguang.lol.provider", file);
                // Before API 24, a plain file URI is used instead of the content URI.
                if (Build.VERSION.SDK_INT<24) {//android7以上才要
                    fileUri = Uri.fromFile(file);
                }
                String mimeType;

                if (fileExt.equalsIgnoreCase("mpg") ||
                        fileExt.equalsIgnoreCase("mp4")) {
                    mimeType = "video/*";
                } else if (fileExt.equalsIgnoreCase("mp3")) {
                    mimeType = "audio/*";
                } else if (fileExt.equalsIgnoreCase("bmp") ||
                        fileExt.equalsIgnoreCase("gif") ||
                        fileExt.equalsIgnoreCase("jpg") ||
                        fileExt.equalsIgnoreCase("png")) {
                    mimeType = "image/*";
                } else if (fileExt.equalsIgnoreCase("txt")) {
                    mimeType = "text/plain";
                } else if (fileExt.equalsIgnoreCase("apk")) {
                    mimeType = "application/vnd.android.package-archive";
                } else if (fileExt.equalsIgnoreCase("pdf")) {
                    mimeType = "application/pdf";
                } else if (fileExt.equalsIgnoreCase("docx") || fileExt.equalsIgnoreCase("doc")) {
                    mimeType = "application/vnd.ms-word";
                } else if (fileExt.equalsIgnoreCase("xlsx") || fileExt.equalsIgnoreCase("xls")) {
                    mimeType = "application/vnd.ms-excel";
                } else if (fileExt.equalsIgnoreCase("pptx") || fileExt.equalsIgnoreCase("ppt")) {
                    mimeType = "application/vnd.ms-powerpoint";
                } else {
                    mimeType = "application/*";
                }

                intent.setDataAndType(fileUri, mimeType);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
                // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ((InfoActivity)context).startActivity(intent);
            } catch (ActivityNotFoundException e) {
                System.out.println("沒有任何程式能夠開啟檔案 ActivityNotFoundException");

                // Retries once with a generic type, using an authority built from the package
                // name. If this second start finds no app either, the no-app toast is shown.
                Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(fileUri, "application/*");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    ((InfoActivity)context).startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    ToastUtil.showInfoToast(context.getResources().getString(R.string.no_app), context);
                }

                e.printStackTrace();
            }catch (Exception e) {
                System.out.println("沒有任何程式能夠開啟檔案 expcetion");
                ToastUtil.showInfoToast(context.getResources().getString(R.string.no_app), context);
                e.printStackTrace();
            }

        }
    }

}
