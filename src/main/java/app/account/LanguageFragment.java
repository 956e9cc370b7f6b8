/*
 * Shows the language list in a vertical RecyclerView backed by LanguageAdapter, built in
 * onActivityCreated once the fragment's view exists. While it is shown, the host activity's
 * app-icon action swaps the content area to the "more" screen.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.LanguageAdapter;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

public class LanguageFragment extends Fragment{
    private Context activity;
    private FragmentManager fragmentManager;
    private View rootView;
    private LanguageAdapter langAdapter;
    private RecyclerView langRecyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * getView() is non-null only after onCreateView, hence the call from onActivityCreated; the
     * app-icon action is also registered here.
     */
    private void setupList() {
        fragmentManager = getFragmentManager();
        ((InfoActivity)activity).setAppIconAction(true,moreClickListener);
        langRecyclerView = getView().findViewById(R.id.langList);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        langRecyclerView.setLayoutManager(layoutManager);
        langAdapter = new LanguageAdapter(activity, langRecyclerView);
        langRecyclerView.setAdapter(langAdapter);
    }

    View.OnClickListener moreClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            Fragment contentFragment = fragmentManager.findFragmentById(R.id.contentFragment);
            // Nothing happens when the more screen is already shown. Otherwise a fragment tagged
            // "more" is reused before a new one is created, and the tag is kept on replace so
            // later lookups find it.
            if (!(contentFragment instanceof MoreFragment)) {
                Fragment fragment = fragmentManager.findFragmentByTag("more");
                if (fragment == null) {
                    fragment = new MoreFragment();
                }
                fragmentManager.beginTransaction().replace(R.id.contentFragment, fragment,"more").commit();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        activity.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first inflated view is cached and returned again whenever the view is recreated.
        if(rootView==null)
            rootView = inflater.inflate(R.layout.fragment_lang, container, false);
        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter exists only after setupList; its collected radio buttons are cleared when
        // the view is torn down.
        if(langAdapter!=null)
            langAdapter.radioButtons.clear();
    }
}
