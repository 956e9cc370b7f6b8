/*
 * Shows the YouTube live chat for one video in a WebView inside InfoActivity. The video id arrives
 * through setVideoId before the fragment is created, or is restored from saved state in onCreate.
 * It is read only when onViewCreated builds the chat URL. onCreate also gives the activity a back
 * action that walks the WebView history and then hands control to the activity's broadcast
 * control. A load error sends the user back to the first chat tab with a toast.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec_itraining_juguang.lol.R;
import com.google.android.material.tabs.TabLayout;

public class BroadcastChatFragment extends Fragment {

    WebView webView;
    Context context;
    ProgressBar progressBar;
    String videoId;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    private View.OnClickListener backClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // History is used up first, so each back press leaves one chat page until none is
            // left, and only then does control go to the activity.
            if(webView.canGoBack()){
                webView.goBack();
            }else{
                // Leaving the chat means clicking the activity's broadcast layout, so that
                // control's own listener decides where the user lands; context must be an
                // InfoActivity or the cast throws.
                LinearLayout broadcastBtn = (LinearLayout)((InfoActivity) context).findViewById(R.id.broadcast);
                broadcastBtn.performClick();
            }


        }
    };


    public BroadcastChatFragment(){
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.chatProgressBar);
        webView = (WebView) view.findViewById(R.id.chatWebView);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This callback can also fire for failed sub-resources, not only the main page, so
                // any such failure switches to tab 0 and shows the toast.
                TabLayout chatTabLayout = ((Activity) context).findViewById(R.id.infoChatTabLayout);
                TabLayout.Tab tab = chatTabLayout.getTabAt(0);
                chatTabLayout.selectTab(tab);
                ToastUtil.showInfoToast(getResources().getString(R.string.no_chat),context);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // Each load goes to the network instead of the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.143 Safari/537.36");
        webView.loadUrl("https://www.youtube.com/live_chat?v="+videoId+"&embed_domain=localhost");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_broadcast_chat, container, false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // An id given through setVideoId takes priority; the saved one is used only after
        // recreation, when the new instance has none.
        if (videoId == null && savedInstanceState != null) {
            videoId = savedInstanceState.getString("videoId");
        }
        // Outside InfoActivity the cast throws, the exception is only printed, and the fragment
        // gets no back action.
        try {
            ((InfoActivity)context).setAppIconAction(true,backClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("videoId", videoId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


}
