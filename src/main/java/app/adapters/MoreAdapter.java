/*
 * Shows a "more" menu: first the optional entries that MainActivity.webFunctionMap turns on, then
 * About, then three fixed rows for file manager, language and an app/style version line. titles
 * and tags are parallel lists built once in the constructor, and the fixed rows are found by their
 * offset from titles.size(). Clicks open fragments in the hosting InfoActivity's
 * R.id.contentFragment container, reusing a fragment found by its tag when one exists, or switch
 * the activity to its photo tab. The context must be an InfoActivity, since the constructor and
 * click handlers cast it.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec.lol.myactivity.MyApplication;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.account.AboutFragment;
import app.account.CustomerServiceFragment;
import app.account.FileManagerFragment;
import app.account.LanguageFragment;
import app.account.QaFragment;

//低方功能項目Adapter
public class MoreAdapter extends RecyclerView.Adapter<MoreAdapter.MoreViewHolder> {

    /**
     * titles and tags are parallel: index i holds the label and style tag of row i, and About is
     * always the last entry, so neither list is ever empty.
     */
    private List<String> titles = new ArrayList<>();
    private List<String> tags = new ArrayList<>();
    private LayoutInflater inflater;
    private Resources resources;
    private FragmentManager fragmentManager;
    /**
     * These labels are kept so openItem can tell which row was tapped by comparing its title text.
     */
    private String photoLabel;
    private String privacyPolicyLabel;
    private String copyrightLabel;
    private String termsLabel;
    private String personalDataLabel;
    private String qaLabel;
    private String contactLabel;
    private String aboutLabel;
    /**
     * Loaded from the first bound holder and then set on every row.
     */
    public Drawable moreBackground;
    private String appVersion = "";
    /**
     * The float is turned into text, so the default 0f shows as "0.0".
     */
    private String styleVersion = "";
    private Context context;

    public MoreAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        fragmentManager = ((InfoActivity) context).getSupportFragmentManager();
        SharedPreferences prefs = ((InfoActivity) context).getSharedPreferences("setting", Context.MODE_PRIVATE);
        appVersion = prefs.getString("app_version", "0.0");
        styleVersion = String.valueOf(prefs.getFloat("style_version", 0f));
        loadItems();
    }
    //載入
    private void loadItems() {
        photoLabel = resources.getString(R.string.photo);
        privacyPolicyLabel = resources.getString(R.string.privacy_policy);
        copyrightLabel = resources.getString(R.string.copyright);
        termsLabel = resources.getString(R.string.term_of_service);
        personalDataLabel = resources.getString(R.string.personal_data);
        qaLabel = resources.getString(R.string.qa);
        contactLabel = resources.getString(R.string.contact_us);
        aboutLabel = resources.getString(R.string.about);
        // Every key read below must be present: Integer.parseInt(null) throws
        // NumberFormatException, and a null "comp_*" value would fail on equals.
        Map<String,String> functionMap = MainActivity.webFunctionMap;
        // The gallery turns on for any positive value; the other switches turn on only for exactly
        // 1.
        if (Integer.parseInt(functionMap.get("gallery")) > 0) {
            titles.add(photoLabel);
            tags.add("tagName_gallery");
            System.out.println("gallery");
        }
        if (Integer.parseInt(functionMap.get("pvivacy")) == 1) {
            titles.add(privacyPolicyLabel);
            tags.add("tagName_privacy_policy");
            System.out.println("pvivacy");
        }
        if (Integer.parseInt(functionMap.get("legal")) == 1) {
            titles.add(copyrightLabel);
            tags.add("tagName_copyright");
            System.out.println("legal");
        }
        if (Integer.parseInt(functionMap.get("service")) == 1) {
            titles.add(termsLabel);
            tags.add("tagName_term_of_service");
            System.out.println("service");
        }
        if (Integer.parseInt(functionMap.get("personal")) == 1) {
            titles.add(personalDataLabel);
            tags.add("tagName_personal_data_protection");
            System.out.println("personal");
        }
        if (Integer.parseInt(functionMap.get("qa")) == 1) {
            titles.add(qaLabel);
            tags.add("tagName_qa");
            System.out.println("qa");
        }
        // Contact shows when any of phone, email or fax is not the text "null".
        if (!functionMap.get("comp_tel").equals("null") || !functionMap.get("comp_email").equals("null") || !functionMap.get("comp_fax").equals("null")) {
            titles.add(contactLabel);
            tags.add("tagName_contact_us");
            System.out.println("contact");
        }
        // With only the gallery and privacy on, titles is [photo, privacy, about], giving rows 0
        // to 2, then 3 file manager, 4 language and 5 version, for 6 rows in all.
        titles.add(aboutLabel);
        tags.add("tagName_about_us");
        System.out.println("about");
    }
    //ViewHolder
    class MoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout itemLayout;
        ImageView iconView;
        NoAweText titleView;

        public MoreViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.moreItem);
            iconView = view.findViewById(R.id.item_more_icon);
            titleView = view.findViewById(R.id.item_more_title);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // -1 is RecyclerView.NO_POSITION, returned while the holder is not bound to a row.
            int pos = getAdapterPosition();
            // Clicks on the version row (titles.size() + 2) do nothing. Position 0 is the gallery
            // row when the gallery is on.
            if (pos != -1 && pos != titles.size() + 2) {//最後一項是APP與STYLE版本號
                // tags.get(0) is safe because About is always in the list.
                if (pos == 0 && tags.get(0).equals("tagName_gallery")) {                    //第一項是照片集
                    openPhotoGallery();
                } else if (pos == titles.size() + 1) {    //語言顯示項目
                    // With one language or none there is nothing to pick, so the tap is ignored.
                    if (MyApplication.supportedLabels.size() <= 1) {
                        //只有一個語言顯示項目
                        return;
                    }
                    // An existing fragment with the "selectLang" tag is reused; otherwise a new
                    // LanguageFragment is made.
                    Fragment dialog = fragmentManager.findFragmentByTag("selectLang");
                    if (dialog == null) {
                        dialog = new LanguageFragment();
                    }
                    fragmentManager.beginTransaction().replace(R.id.contentFragment, dialog, "selectLang").commit();
                } else if (pos == titles.size()) {        //檔案管理項目
                    openFileManager();
                } else {                        //其他資訊頁面項目
                    openItem(pos);
                }
            }
        }

        /**
         * Opens the gallery by clicking the activity's photo view, stores "more" = true in the
         * "setting" preferences, then calls updateTabSelection(5).
         */
        private void openPhotoGallery() {
            //開啟照片集
            InfoActivity activity = (InfoActivity) context;
            ((LinearLayout) activity.findViewById(R.id.photo)).performClick();
            activity.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                    .putBoolean("more", true).apply();
            activity.updateTabSelection(5);
        }

        //開啟各項目的內容，type: 1 (Privacy Policy), 2 (Copyright), 3 (Terms of Service), 4 (Personal Data Protection), 5 (About)
        private void openItem(int pos) {
            // Rows from titles.size() on are the fixed rows, which onClick handles separately.
            if (pos >= titles.size()) {
                return;                                //檔案管理、語言與版本號項目不在此處理
            }
            if (titles.get(pos).equals(qaLabel)) {    //開啟QA
                Fragment qaFragment = fragmentManager.findFragmentByTag("qa");
                if (qaFragment == null) {
                    qaFragment = new QaFragment();
                }
                fragmentManager.beginTransaction().replace(R.id.contentFragment, qaFragment, "qa").commit();
            } else if (titles.get(pos).equals(contactLabel)) {    //開啟聯絡我們
                Fragment customerServiceFragment = fragmentManager.findFragmentByTag(
                        "comp");
                if (customerServiceFragment == null) {
                    customerServiceFragment = new CustomerServiceFragment();
                }
                fragmentManager.beginTransaction().replace(R.id.contentFragment, customerServiceFragment, "comp").commit();
            } else {                                    //其他狀況都先開啟about,再去模擬設定type選項及呼叫開啟特殊功能的內容
                AboutFragment aboutFragment = (AboutFragment) fragmentManager.findFragmentByTag("about");
                if (aboutFragment == null) {
                    aboutFragment = new AboutFragment();
                }
                // type stays -1 if the title matches none of the labels; the gallery never reaches
                // here because onClick handles row 0 first.
                int type = -1;
                if (titles.get(pos).equals(privacyPolicyLabel)) {
                    type = 1;
                } else if (titles.get(pos).equals(copyrightLabel)) {
                    type = 2;
                } else if (titles.get(pos).equals(termsLabel)) {
                    type = 3;
                } else if (titles.get(pos).equals(personalDataLabel)) {
                    type = 4;
                } else if (titles.get(pos).equals(aboutLabel)) {
                    type = 5;
                }
                // The info id is set before the transaction, whether the fragment is new or
                // reused.
                aboutFragment.setInfoId(type);
                fragmentManager.beginTransaction().replace(R.id.contentFragment, aboutFragment, "about").commit();
            }
        }

        //開啟檔案管理
        private void openFileManager() {
            // If the container already shows a FileManagerFragment, it is refreshed in place and
            // not replaced.
            Fragment f = fragmentManager.findFragmentById(R.id.contentFragment);
            Fragment fileManagerFragment;
            if (f == null) {
                fileManagerFragment = fragmentManager.findFragmentByTag("fileManager");
                if (fileManagerFragment == null) {
                    fileManagerFragment = new FileManagerFragment();
                }
            } else if (f instanceof FileManagerFragment) {
                //若focus在File Manager 則重新刷新
                ((FileManagerFragment) f).refreshAdapter();
                return;
            } else {
                fileManagerFragment = fragmentManager.findFragmentByTag("fileManager");
                if (fileManagerFragment == null) {
                    fileManagerFragment = new FileManagerFragment();
                }
            }
            // commitAllowingStateLoss lets this commit run even after the activity has saved its
            // state, unlike the plain commit used for the other rows.
            fragmentManager.beginTransaction().replace(R.id.contentFragment, fileManagerFragment, "fileManager").commitAllowingStateLoss();
        }
    }

    @Override
    public void onBindViewHolder(MoreViewHolder holder, int position) {
        // The photoLabel text set here is always overwritten, since each branch below sets the
        // title.
        if (moreBackground == null) {
            moreBackground = StyleManager.getStyleDrawable(holder.itemLayout, resources, true);
            holder.titleView.setText(photoLabel);
        }
        holder.itemLayout.setBackgroundDrawable(moreBackground);
        // The gallery check comes first, and the fixed rows are then matched by offset from
        // titles.size().
        if (position == 0 && tags.get(0).equals("tagName_gallery")) {            //第一項是照片集
            holder.iconView.setImageResource(R.drawable.more_gallery);
            holder.titleView.setText(titles.get(0));
        } else if (position == titles.size()) {    //檔案管理項目
            StyleManager.applyStyle(holder.iconView, null, "tagName_fileManager", false, null);
            holder.titleView.setText(resources.getString(R.string.file_manager));
        } else if (position == titles.size() + 1) {        //語言顯示項目
            StyleManager.applyStyle(holder.iconView, null, "tagName_lang", false, null);
            holder.titleView.setText(MyApplication.currentLanguageLabel);
        } else if (position == titles.size() + 2) {    //APP版本號與STYLE版本號
            holder.iconView.setImageResource(R.drawable.ic_info_foreground);
            // Two lines: the app version label and its value, then the style version label and its
            // value after a colon.
            String t = resources.getString(R.string.app_version_string) + " " + appVersion
                    + "\n" + resources.getString(R.string.style_version_string) + ":" + styleVersion;
            holder.titleView.setText(t);
        } else {             //其餘項目
            // Each other row gets the icon style named by its tag, through the same index as its
            // title.
            StyleManager.applyStyle(holder.iconView, null, tags.get(position), false, null);
            holder.titleView.setText(titles.get(position));
        }
    }

    @Override
    public MoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_more, parent, false);
        MoreViewHolder holder = new MoreViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        // The three fixed rows are added to the titles list: file manager, language and version.
        return titles.size() + 3;
    }
}
