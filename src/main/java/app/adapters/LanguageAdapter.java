/*
 * Lists the app's supported languages as radio rows, plus one extra last row that shows only a
 * confirm button. selectedIndex starts at the index of the current locale. Taps change
 * selectedIndex, and updateRadios pushes it to the radios registered in radioButtons, one slot per
 * position, or asks the list to rebind positions with no registered radio. Confirming the current
 * language returns to the More page. Confirming another opens a dialog; its OK saves the choice to
 * the "setting" preferences, restarts the app and finishes the activity.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MyApplication;
import com.obtatec.lol.utils.MessageDialog;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;
import app.account.MoreFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

    private android.content.Context context;

    private Resources resources;

    /** 將xml轉成View用的 **/
    private LayoutInflater inflater;

    private FragmentManager fragmentManager;

    /** 應用程式使用的現行語系 **/
    private Locale currentLocale = MyApplication.currentLocale;
    /** 這支應用程式支援的語系(在app可選的語系) **/
    private List<Locale> languages = MyApplication.supportedLocales;

    /**
     * Display labels read by position alongside languages; radioButtons is sized from this list.
     */
    private List<String> languageNames = MyApplication.supportedLabels;

    /** 原本的選項(currentLocale) **/
    private int defaultIndex = languages.indexOf(currentLocale);

    /** 目前RadioButton選到的語言位置 */
    private int selectedIndex = defaultIndex;

    /** 公開存放語言選項的RadioButton的List **/
    public List<RadioButton> radioButtons = new ArrayList<>();
    /** 選項要改變語言前會需要彈出來讓使用者確定的Dialog **/
    private MessageDialog languageDialog;

    public LanguageAdapter(android.content.Context context, RecyclerView t) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        fragmentManager = ((InfoActivity)context).getSupportFragmentManager();

        resources = context.getResources();

        RadioGroup group = new RadioGroup(context);

        // Starts every slot empty. onBindViewHolder fills a slot when that row's radio is bound.
        for (int i = 0; i < languageNames.size(); i++)
            radioButtons.add(null);

    }

    /**
     * Bound to each language row's item view with that row's position, so a tap selects it and
     * updates the radios without a full refresh.
     */
    class RadioClickListener implements View.OnClickListener {

        int position;

        RadioClickListener(int position) {

            this.position = position;
        }

        @Override
        public void onClick(View v) {

            selectedIndex = position;
            updateRadios();
        }
    }

    class RadioCheckListener implements CompoundButton.OnCheckedChangeListener {

        RadioCheckListener(int position) {

        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        }
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout langLayout;
        RadioButton langRadio;
        NoAweText langTitle;

        Button confirmButton;

        public LanguageViewHolder(View itemView) {
            super(itemView);

            langLayout = itemView.findViewById(R.id.langItem);
            langRadio = itemView.findViewById(R.id.langSelectRadio);
            ImageView langIcon = itemView.findViewById(R.id.itemLangIcon);
            langTitle = itemView.findViewById(R.id.itemLangTitle);

            confirmButton = itemView.findViewById(R.id.langConfirmChange);
        }

        @Override
        public void onClick(View v) {

            // -1 means the holder has no position. Index languages.size() is the confirm row,
            // which is not a language.
            int index = getAdapterPosition();

            if (index == -1)
                return;

            if (index == languages.size())
                return;

            selectedIndex = index;
            updateRadios();
            // Rebinds every row after updateRadios, so the check state also comes from
            // onBindViewHolder.
            notifyDataSetChanged();
        }
    }

    /**
     * 依selectedIndex更新各個radio的選取狀態,
     * 尚未綁定radio的item交給RecyclerView重新繪製.
     */
    public void updateRadios() {

        // A bound radio is toggled directly. A position with no registered radio is rebound
        // through notifyItemChanged, and onBindViewHolder sets its check state from selectedIndex.
        for (int i = 0; i < radioButtons.size(); i++) {

            if (i == selectedIndex) {

                if (radioButtons.get(i) != null) {

                    System.out.println("第 " + i + " 個位置的radio 設置為點選");
                    radioButtons.get(i).setChecked(true);
                } else {

                    notifyItemChanged(i);
                }
            } else {

                if (radioButtons.get(i) != null) {

                    System.out.println("第 " + i + " 個位置的radio 設置為不點選");
                    radioButtons.get(i).setChecked(false);
                } else {

                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * 執行onCreate時由此方法填充LanguageViewHolder
     * 要用的子item. (xml畫面)
     *
     * @param p
     * RecyclerView最頂層的ViewGroup.
     * @param i
     * RecyclerView正在create的item.
     */
    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup p, int i) {

        View itemLayout = inflater.inflate(R.layout.item_lang, p, false);
        LanguageViewHolder h;
        h = new LanguageViewHolder(itemLayout);

        return h;
    }

    /**
     * 執行onBind時設定語言選項的名稱與選取狀態,
     * 最後一個item則顯示確認按鈕.
     *
     * @param h
     * LanguageViewHolder.
     * @param position
     * recyclerView正在bind的item.
     */
    @Override
    public void onBindViewHolder(final LanguageViewHolder h, final int position) {

        // Position languages.size() is the extra confirm row added by getItemCount.
        if (position != languages.size()) {

            // Every bind registers the holder's radio and listeners for this position, dropping
            // any slot the recycled holder's radio held before.
            for (int i = 0; i < radioButtons.size(); i++) {
                if (radioButtons.get(i) == h.langRadio)
                    radioButtons.set(i, null);
            }
            System.out.println("註冊第 " + position + " 個位置的radio");
            radioButtons.set(position, h.langRadio);
            h.itemView.setOnClickListener(new RadioClickListener(position));
            h.langRadio.setOnCheckedChangeListener(new RadioCheckListener(position));

            // A recycled holder may last have shown the confirm row, so both visibilities are set
            // on every bind.
            h.confirmButton.setVisibility(View.GONE);
            h.langLayout.setVisibility(View.VISIBLE);

            h.langTitle.setText(languageNames.get(position));

            if (position == selectedIndex) {

                System.out.println("第 " + position + " 個位置的radio 設置為點選");
                h.langRadio.setChecked(true);
            } else {

                System.out.println("第 " + position + " 個位置的radio 設置為不點選");
                h.langRadio.setChecked(false);
            }
        } else {

            StyleManager.applyDefaultStyle(h.confirmButton, false);
            h.confirmButton.setVisibility(View.VISIBLE);
            h.langLayout.setVisibility(View.GONE);
            // Clears any row listener left from an earlier language bind, so on this row only the
            // button responds.
            h.itemView.setOnClickListener(null);
            h.confirmButton.setOnClickListener(itemClickListener);
        }
    }

    /**
     * 確認按鈕被點選時執行.
     * */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            //點選語系還是原本的語系時，回到更多頁面
            if(selectedIndex == defaultIndex){
                Fragment fragment = fragmentManager.findFragmentById(R.id.contentFragment);
                if (!(fragment instanceof MoreFragment)){
                    fragment = fragmentManager.findFragmentByTag("more");

                    if (fragment == null)
                        fragment = new MoreFragment();

                    fragmentManager.beginTransaction().replace(R.id.contentFragment, fragment, "more").commit();
                }
            }else {
                //否則 彈出對話框詢問是否改變語系

                languageDialog = new MessageDialog(context, "common");

                languageDialog.setTitle(resources.getString(R.string.lang_change));
                languageDialog.showContent(resources.getString(R.string.lang_change) + " : " + languageNames.get(selectedIndex));
                languageDialog.setOkButton(resources.getString(R.string.ok), confirmListener);
                languageDialog.setCancelButton(resources.getString(R.string.cancel), cancelListener);
                languageDialog.show();
            }
        }
    };

    MessageDialog.OnClickCallback confirmListener = new MessageDialog.OnClickCallback() {
        @Override
        public void onClick(View view) {

            //儲存使用者選到的語系
            SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);

            // Chinese keeps its country, so zh with TW is saved as "zh_TW". Other languages keep
            // only the language code, so en with US is saved as "en".
            String lang = (languages.get(selectedIndex).getLanguage().equals("zh")) ?
                    languages.get(selectedIndex).getLanguage() + "_" + languages.get(selectedIndex).getCountry()
                    :languages.get(selectedIndex).getLanguage();

            System.out.println("lang : 儲存 " + lang);
            // commit writes synchronously, so the value is saved before the restart below.
            pref.edit().putString("language", lang).commit();

            // Restarting lets the saved language be applied, and finishing this activity removes
            // the screen that showed the old one.
            MyApplication.instance.restartApp();
            ((InfoActivity)context).finish();
        }
    };
    MessageDialog.OnClickCallback cancelListener = new MessageDialog.OnClickCallback() {
        @Override
        public void onClick(View view) {

            languageDialog.dismiss();
        }
    };

    /**
     * 取得語言選項數量, 另加一個確認按鈕的item.
     */
    @Override
    public int getItemCount() {

        // The added 1 is the confirm-button row at position languages.size().
        return languages.size() + 1;
    }
}
