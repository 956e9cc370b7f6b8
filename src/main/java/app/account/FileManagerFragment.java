/*
 * Shows a list of files in a vertical RecyclerView backed by FileListAdapter, with a sort popup
 * and a name search box above it. onCreate stores the activity as context along with its
 * resources, and onCreateView inflates the layout once and then reuses it. onActivityCreated runs
 * initViews and then bindListeners, so every view lookup happens after the view exists. Choosing a
 * sort option flips or resets a per-option direction flag and asks the adapter to reorder, while
 * typing in the search box asks the adapter to filter. The host is cast to InfoActivity
 * throughout, so the fragment only works inside that activity.
 */
package app.account;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.FileListAdapter;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.awesome.TextAwesome;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.DownloadManager;
import com.obtatec.lol.utils.SpinnerPopup;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileManagerFragment extends Fragment {

    private Context context;
    private View rootView;
    private Resources resources;
    private FragmentManager fragmentManager;


    private ImageView sortArrowImage;
    private NoAweText noFileText;
    private NoAweText sortSpinnerText;
    private NoAweText sortLabel;
    private NoAweText typeSortText;
    private NoAweText nameSortText;
    private RecyclerView fileList;

    private TextAwesome searchIcon;
    private LinearLayout searchLayout;
    private FrameLayout titleCardLayout;

    private LinearLayout typeSortLayout,nameSortLayout;
    private EditText searchText;

    private String sortOptions[];
    private List<String> sortNames;
    /**
     * Holds one direction flag per sort option, where true shows the arrow from sortArrow(true).
     * The three entries line up with the three cases in applySortOption.
     */
    private List<Boolean> sortChecked;
    private SpinnerPopup<String> sortPopup;
    /**
     * Position in sortNames of the option chosen last. The click handler compares it with the
     * clicked position to decide whether to flip the direction or start fresh.
     */
    private int selectedSortIndex = 0; // 目前選到哪個排序選項

    private DownloadManager fileManagerHelper;
    private LinearLayoutManager layoutManager;
    private FileListAdapter fileListAdapter;

    private void initViews() {

        // 排序狀態初始化
        sortChecked = new ArrayList<Boolean>();
        // Three flags are added, one for each case in applySortOption. The loop in
        // sortItemClickListener walks this list, so its size limits which options can ever flip.
        sortChecked.add(true);
        sortChecked.add(true);
        sortChecked.add(true);
        selectedSortIndex = 0;
        fileManagerHelper = DownloadManager.getInstance(context);
        fileManagerHelper.countDownloadedFiles();

        // This is the manager that holds this fragment, so moreClickListener swaps MoreFragment
        // into R.id.contentFragment in its place.
        fragmentManager = getParentFragmentManager();
        ((InfoActivity) context).setAppIconAction(true, moreClickListener);

        ((InfoActivity) context).setLoadingVisible(false);
        ((InfoActivity) context).setLoadingFailVisible(false);

        // getView() is usable here only because initViews runs from onActivityCreated, after
        // onCreateView has returned rootView.
        sortArrowImage = (ImageView) getView().findViewById(R.id.textRightCommand);
        noFileText = (NoAweText) getView().findViewById(R.id.noFileText);

        typeSortText = (NoAweText) getView().findViewById(R.id.fileListTypeSort);
        nameSortText = (NoAweText) getView().findViewById(R.id.fileListNameSort);

        titleCardLayout = (FrameLayout) getView().findViewById(R.id.fileTitleCardLayout);

        searchIcon = (TextAwesome) getView().findViewById(R.id.serchFileImg);
        searchLayout = (LinearLayout) getView().findViewById(R.id.serchFileLayout);

        sortSpinnerText = (NoAweText) getView().findViewById(R.id.sortSelectSpinner);
        sortLabel = (NoAweText) getView().findViewById(R.id.sortSelectText);
        searchText = (EditText) getView().findViewById(R.id.serchFileText);
        fileList = (RecyclerView) getView().findViewById(R.id.fileList);

        typeSortLayout = (LinearLayout) getView().findViewById(R.id.fileListTypeSortLayout);
        nameSortLayout = (LinearLayout) getView().findViewById(R.id.fileListNameSortLayout);

        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        fileList.setLayoutManager(layoutManager);
        // The adapter is created here but is attached to the RecyclerView only in bindListeners.
        fileListAdapter = new FileListAdapter(context,fileList,this);

        fileList.setItemAnimator(new DefaultItemAnimator());
        sortLabel.setText(resources.getString(R.string.sort) + "-");
        sortOptions = resources.getStringArray(R.array.sort_spinner);
        // The list positions are the positions the popup reports and applySortOption switches on.
        // The order of R.array.sort_spinner therefore decides which item sorts by time, by name or
        // by type.
        sortNames = Arrays.asList(sortOptions);
        // The label starts on option 0 with the up arrow, matching selectedSortIndex 0 and all
        // flags set to true.
        sortSpinnerText.setText(sortNames.get(0) + sortArrow(true) + " ");

        sortArrowImage.setOnClickListener(sortClickListener);
        sortLabel.setOnClickListener(sortClickListener);
        sortSpinnerText.setOnClickListener(sortClickListener);

        sortPopup = new SpinnerPopup<String>(context, sortNames, sortItemClickListener);
        sortPopup.setOnDismissListener(popupDismissListener);
        ((InfoActivity)context).showTag("file_list_Name","file_list_path");

        StyleManager.applyStrokeBorder(searchLayout, null, null, resources);
        StyleManager.applyDefaultStyle(searchIcon, false);
        StyleManager.applyBackground(titleCardLayout, resources, true);
        StyleManager.applyTextColor(typeSortText);
        StyleManager.applyTextColor(nameSortText);

        int hintColor = StyleManager.getHintColor(searchText);
        int defaultColor = StyleManager.getDefaultTextColor(searchText);

        searchText.setHintTextColor(hintColor);
        searchText.setTextColor(defaultColor);
    }

    /**
     * true gives the up arrow U+2191 and false gives the down arrow U+2193.
     */
    public static String sortArrow(boolean isDescend) {
        return isDescend ? "\u2191" : "\u2193";
    }

    private void setSortArrow(int drawableId) {
        sortArrowImage.setImageResource(drawableId);
    }

    private void bindListeners() {
        ((InfoActivity) context).setLoadingVisible(false);
        ((InfoActivity) context).setLoadingFailVisible(false);

        int typeLayoutWidth = typeSortLayout.getWidth();
        int nameLayoutWidth = nameSortLayout.getWidth();

        fileList.setAdapter(fileListAdapter);
        // Removing the watcher before adding it keeps it registered at most once, because the same
        // EditText survives when rootView is reused.
        searchText.removeTextChangedListener(searchTextWatcher);
        searchText.addTextChangedListener(searchTextWatcher);
    }

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Reuses the fragment already tagged "more" if the manager holds one, and otherwise
            // makes a new one. It is then put back under the same tag.
            MoreFragment moreFragment = (MoreFragment) fragmentManager.findFragmentByTag("more");
            if (moreFragment == null) {
                moreFragment = new MoreFragment();
            }
            fragmentManager.beginTransaction().replace(R.id.contentFragment, moreFragment, "more").commit();
        }
    };
    private PopupWindow.OnDismissListener popupDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Runs however the popup closes, including the dismiss call in sortItemClickListener.
            setSortArrow(R.drawable.icon_down);
        }
    };
    // 排序設定的點選事件
    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.textRightCommand:
                case R.id.sortSelectSpinner:
                case R.id.sortSelectText:
                    // Width is the label width plus the arrow width plus one normal margin. For
                    // example, 200 px + 40 px + 16 px gives 256 px.
                    sortPopup.setWidth(sortSpinnerText.getWidth() + sortArrowImage.getWidth() + resources.getDimensionPixelSize(R.dimen.margin_normal_size));
                    sortPopup.showAsDropDown(sortSpinnerText);
                    // popupDismissListener switches this icon back to the down arrow.
                    setSortArrow(R.drawable.icon_up);
                    break;
            }
        }
    };

    // 排序設定 下拉選單裡按選項會觸發的事件
    private AdapterView.OnItemClickListener sortItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            sortPopup.dismiss();

            // Example: with selectedSortIndex 1 and all flags true, clicking position 1 flips flag
            // 1 to false while flags 0 and 2 stay true. Clicking position 2 next sets every flag
            // back to true, so a newly chosen option always starts at true.
            for (int i = 0; i < sortChecked.size(); i++) {
                if (i == position && selectedSortIndex == position)
                    sortChecked.set(i, !sortChecked.get(i));
                else
                    sortChecked.set(i, true);
            }

            sortSpinnerText.setText(sortNames.get(position) + sortArrow(sortChecked.get(position)) + " ");
            // Stored after the loop so that the loop compares against the previous choice.
            selectedSortIndex = position;

            sortPopup.setSelection(sortChecked, position);

            applySortOption(position, sortChecked.get(position));
        }
    };
    // 依被選中的排序選項排序
    private void applySortOption(int position, boolean aDescend) {
        // Every case passes true first and the chosen direction second. A position outside 0 to 2
        // matches no case and leaves the order unchanged.
        switch (position) {
            case 0:
                fileListAdapter.sortByTime(true, aDescend);
                break;
            case 1:
                fileListAdapter.sortByName(true, aDescend);
                break;
            case 2:
                fileListAdapter.sortByType(true, aDescend);
                break;
        }
    }

    // 監聽 搜尋文字框
    TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters on the whole current text rather than the changed range. The null check
            // skips filtering if the adapter has not been built.
            String text = s.toString();
            if(fileListAdapter!=null){
                fileListAdapter.filterByName(text);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Zero hides the list and shows the no-file text. Any other value, including a negative one,
     * shows the list.
     */
    public void setEmptyVisible(int size){

        if(size == 0){
            noFileText.setVisibility(View.VISIBLE);
            fileList.setVisibility(View.GONE);
        }else{
            noFileText.setVisibility(View.GONE);
            fileList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does the same reload as refreshAdapter, but first hides the activity's loading and failure
     * indicators.
     */
    public void clearAdapter() {
        ((InfoActivity) context).setLoadingVisible(false);
        ((InfoActivity) context).setLoadingFailVisible(false);

        if(fileListAdapter!=null){
            fileListAdapter.reloadFiles();
        }
    }

    public void refreshAdapter(){

        if(fileListAdapter!=null){
            fileListAdapter.reloadFiles();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews has to run first, because bindListeners uses fileList, fileListAdapter and
        // searchText, which initViews assigns.
        initViews();
        bindListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context and resources are set here, before onActivityCreated, and initViews depends on
        // both of them.
        context = getActivity();
        resources = context.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept and returned on later calls, so the views found in initViews
        // stay the same objects when the view is recreated.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.fragment_file_manager, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Recycles the thumbnail bitmaps through InfoActivity, clears the map and drops it, then
        // closes any open adapter dialog.
        if(fileListAdapter!=null){
            InfoActivity.recycleBitmapMap(fileListAdapter.thumbnails);
            fileListAdapter.thumbnails.clear();
            fileListAdapter.thumbnails = null;
            if (fileListAdapter.dialog != null)
                fileListAdapter.dialog.dismiss();
        }
        // No null check is made here, so initViews must have run before the view is destroyed.
        searchText.removeTextChangedListener(searchTextWatcher);

        ((InfoActivity) context).hideImm(rootView);
    }

}
