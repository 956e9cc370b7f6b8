/*
 * Shows a vertical list built by MoreAdapter inside the host InfoActivity. The list is set up once
 * the activity exists, and the adapter's background drawable is released when the view is
 * destroyed.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.MoreAdapter;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

public class MoreFragment extends Fragment {

    private RecyclerView moreList;
    private LinearLayoutManager layoutManager;
    private MoreAdapter adapter;
    private Context context;
    private View rootView;

    /**
     * First resets the activity's app-icon action and hides its loading and failure indicators,
     * then binds the list.
     */
    private void setupList() {
        ((InfoActivity) context).setAppIconAction(false, null);

        ((InfoActivity) context).setLoadingVisible(false);
        ((InfoActivity) context).setLoadingFailVisible(false);

        moreList = getView().findViewById(R.id.moreList);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        adapter = new MoreAdapter(context);
        moreList.setLayoutManager(layoutManager);
        moreList.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for setupList, which casts it to InfoActivity.
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached layout is reused when the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_more, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // detach the adapter's background drawable from its callback
        if (adapter != null) {
            // adapter stays null if setupList never ran, so both checks are needed before
            // releasing the drawable.
            if (adapter.moreBackground != null) {
                adapter.moreBackground.setCallback(null);
                adapter.moreBackground = null;
            }
        }
    }
}
