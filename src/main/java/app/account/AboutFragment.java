/*
 * Shows an info page in a WebView, with its HTML fetched by an ApiRequestTask rather than by the
 * WebView itself. After activity creation, initViews hooks the host's app icon to MoreFragment,
 * copies the session cookie into the WebView and sets it up, then loadPage starts a
 * LoadAboutThread. That thread runs the task on a single-thread executor, blocks for its result,
 * and messages the handler. The handler then either loads the HTML under its base URL or shows the
 * failure view. AboutWebViewClient reveals the page and detaches itself when loading ends, and
 * onDestroy cancels tasks, interrupts threads and destroys the WebView.
 */
package app.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AboutFragment extends Fragment {
    private Context context;
    private View rootView;
    private WebView webView;
    private String htmlContent,baseUrl;
    private int infoId;
    /**
     * Shared by loader threads and onDestroy, and always touched while holding its own lock.
     */
    private List<ApiRequestTask> tasks=new ArrayList<>();
    private List<Thread> threads=new ArrayList<>();
    /**
     * Holds only the latest loader; every started loader is also kept in threads so onDestroy can
     * interrupt all of them.
     */
    private AboutFragment.LoadAboutThread loadThread;//獲取活動網頁資料
    private FragmentManager fragmentManager;


    /**
     * With one worker, request tasks run one at a time in the order submitted; once onDestroy
     * shuts it down, new loaders return without submitting.
     */
    ExecutorService executor = Executors.newSingleThreadScheduledExecutor();


    //處理器
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 1 means the loader set baseUrl and htmlContent before sending it. Code 153
            // means the request produced no HTML.
            switch (msg.what) {
                case 1: //成功 顯示網頁
                    // The base URL lets relative image and link paths in the returned HTML resolve
                    // against the server; the empty last argument is the history URL.
                    webView.loadDataWithBaseURL(baseUrl, htmlContent, "text/html", "UTF-8", "");
                    break;

                case 153://連線失敗
                    //關閉網頁監聽器
                    webView.setWebViewClient(null);
                    ((InfoActivity) context).setLoadingVisible(false);//關閉讀取畫面
                    ((InfoActivity) context).setLoadingFailVisible(true);//顯示連線失敗
                    break;

            }
        }
    };

    //設定視圖
    private void initViews(){
        ((InfoActivity) context).setAppIconAction(true,moreClickListener);
        // The child manager keeps the "more" fragment inside this fragment's own hierarchy.
        fragmentManager = getChildFragmentManager();
        //載入網頁
        webView = (WebView) getView().findViewById(R.id.aboutWebView);
        //設定web
        setupWebView();
        //開始載入網頁
        loadPage();
    }


    private void setupWebView() {
        //設定cookie
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // An empty or missing session cookie is skipped, so nothing is written to the WebView
        // cookie store in that case.
        if (ApiRequestTask.sessionCookie != null && !ApiRequestTask.sessionCookie.equals("")) {
            cookieManager.setCookie(ApiRequestTask.baseUrl, ApiRequestTask.sessionCookie);
        }
        // The sync pushes the cookie to storage on platforms that still rely on CookieSyncManager,
        // before the page is requested.
        CookieSyncManager.getInstance().sync();

        // WebView timers are process-wide and onDestroy pauses them, so a re-created fragment must
        // resume them here.
        webView.resumeTimers();
        webView.setVerticalScrollBarEnabled(false); // 右側滾動條
        webView.setHorizontalScrollBarEnabled(false);//關閉底部滾動條
        //監聽器
        webView.setWebViewClient(new AboutWebViewClient());
        WebSettings settings = webView.getSettings();
        //執行js
        settings.setJavaScriptEnabled(true);
        //支援放大縮小
        settings.setSupportZoom(true);
        //使用者代理
        String userAgent = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 5 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.138 Mobile Safari/537.36";
        settings.setUserAgentString(userAgent);
        // Pinch zoom is enabled, while setDisplayZoomControls(false) hides the on-screen zoom
        // buttons.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        //调整缩放比例（DensityDpi指该设备每一英寸上有多少个物理像素点。）
        DisplayMetrics metrics = new DisplayMetrics();
        ((InfoActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mDensity = metrics.densityDpi;

        // Picks the initial zoom by screen density. For example, 240 dpi (high) gives FAR, 160
        // (medium) gives MEDIUM, 120 (low) gives CLOSE, and 320 (xhigh) or 213 (tv) gives FAR. Any
        // other density, such as 480, keeps the WebView default.
        switch (mDensity) {
            case DisplayMetrics.DENSITY_HIGH:
                settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                break;
            case DisplayMetrics.DENSITY_LOW:
                settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_TV:
                settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
                break;
            default:
                break;
        }
    }


    //讀取網頁 (重新讀取)
    public void reloadPage() {
        //直接更新
        webView.stopLoading();
        // A new client is needed because onPageFinished and the failure path both set the client
        // to null. Unlike loadPage, the fragment stays visible and the old page is not cleared.
        webView.setWebViewClient(new AboutWebViewClient());//開啟網頁監聽器
        ((InfoActivity) context).setLoadingVisible(true);//開啟讀取畫面
        //開啟讀取網頁
        loadThread = new LoadAboutThread();
        // The list grows by one per load until onDestroy interrupts and clears it.
        threads.add(loadThread);
        loadThread.start();
    }

    //設定網頁id
    public void setInfoId(int infoId){
        // Must be called before loadPage runs from onActivityCreated, because the loader reads
        // infoId when it builds its request parameters.
        this.infoId = infoId;
    }

    //讀取網頁
    public void loadPage() {
        // The fragment stays hidden until AboutWebViewClient.onPageFinished succeeds. getView()
        // requires the view to exist already.
        getView().setVisibility(View.INVISIBLE);

        webView.stopLoading();
        webView.clearView();
        webView.setWebViewClient(new AboutWebViewClient());//開啟網頁監聽器
        ((InfoActivity) context).setLoadingVisible(true);//開啟讀取畫面
        //開啟網頁連線
        loadThread = new LoadAboutThread();
        threads.add(loadThread);
        loadThread.start();
    }

    //按下更多
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An existing "more" fragment is reused by tag, so repeated clicks do not stack new
            // instances.
            MoreFragment moreFragment = (MoreFragment) fragmentManager.findFragmentByTag("more");
            if(moreFragment==null){
                moreFragment = new MoreFragment();
            }
            fragmentManager.beginTransaction()
                    .replace(R.id.contentFragment, moreFragment, "more")
                    .commit();
        }
    };

    //讀取網頁資料
    class LoadAboutThread extends Thread {
        @Override
        public void run() {
            //開啟網頁連線工作
            boolean isError = false;
            List<Object> params=new ArrayList<>();
            // infoId is the only request parameter.
            params.add(infoId);
            ApiRequestTask requestTask = new ApiRequestTask(context,params);
            // The shutdown check and the submission share the tasks lock with onDestroy. A loader
            // therefore either submits before shutdown, and its task is then cancelled, or sees
            // the shutdown and exits before the executor can reject it.
            synchronized (tasks) {
                if (executor.isShutdown()) {
                    return;
                }
                // The result list read below holds the base URL at index 0 and the HTML at index
                // 1.
                requestTask.executeOnExecutor(executor, "comp_info.php?enc=");
                tasks.add(requestTask);
            }
            //取得結果
            htmlContent = null;
            try {
                // Blocks this worker thread, not the UI thread, until the task finishes.
                List<Object> result=requestTask.get();
                baseUrl = (String) result.get(0);
                htmlContent = (String) result.get(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                isError = true;
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (CancellationException e1) {
                isError = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            //判斷結果
            if (htmlContent != null) {
                handler.sendEmptyMessage(1);
                return;
            }

            //如果沒有內容則失敗
            if (!isError) {
                handler.sendEmptyMessage(153);
            }
        }
    }

    //網頁View客戶端
    @SuppressLint("JavascriptInterface")
    class AboutWebViewClient extends WebViewClient {
        /**
         * Tracks one page load: reset when a page starts, set by the WebResourceRequest error
         * overload, which the platform calls from API 23 on.
         */
        boolean failed = false;

        @Override
        @SuppressLint("JavascriptInterface")
        public void onPageFinished(WebView google, String url) {
            super.onPageFinished(google, url);

            // Detaching the clients here means the javascript: loads below do not re-enter this
            // callback. It is also why each load installs a fresh client.
            webView.setWebViewClient(null);//關閉網頁監聽器
            webView.setWebChromeClient(null);

            if (failed) {//網頁連結失敗
                System.out.println("網頁結束載入 (失敗) : " + url);
                ((InfoActivity) context).setLoadingFailVisible(true);//開啟連線失敗圖片
            } else {
                System.out.println("網頁結束載入 (成功) : " + url);
                try {
                    // getView() can be null once the view is gone; the exception is caught so the
                    // overlays still update.
                    getView().setVisibility(View.VISIBLE);
                }catch(NullPointerException e){
                    e.printStackTrace();
                }
                ((InfoActivity) context).setLoadingVisible(false);//關閉讀取畫面
                ((InfoActivity) context).setLoadingFailVisible(false);//關閉連線失敗圖片

                //設定網頁大小
                webView.getSettings().setJavaScriptEnabled(true);
                // Both branches run the same script, which stretches every img to full width with
                // automatic height so it fits the WebView width. From API 19 the script is wrapped
                // in an immediately invoked function.
                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){
                    webView.loadUrl("javascript:(function(){" +
                            "var objs = document.getElementsByTagName('img'); " +
                            "for(var i=0;i<objs.length;i++) " +
                            "{ " +
                            "objs[i].style.width = '100%';" +
                            "objs[i].style.height = 'auto';" +
                            "}" +
                            "})()");
                }else {
                    google.loadUrl("javascript:var imgs = document.getElementsByTagName('img');" +
                            "for(var i = 0; i<imgs.length; i++){" +
                            "imgs[i].style.width = '100%';" +
                            "imgs[i].style.height= 'auto';" +
                            "}");
                }

            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            System.out.println("網頁開始載入 : " + url);
            // Reset so an error from a previous page does not mark this one failed.
            failed = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            failed = true;//網頁連結失敗
        }
    }

    //網頁View客戶端
    WebViewClient webViewClient=new WebViewClient(){
        // Unlike AboutWebViewClient, it stays attached after onPageFinished and handles both
        // onReceivedError overloads. URL loads are only logged and then left to the default
        // handling.
        boolean failed;

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (failed) {//網頁連結失敗
                System.out.println("網頁結束載入 (失敗) : " + url);
                ((InfoActivity) context).setLoadingFailVisible(true);//開啟連線失敗圖片
            } else {
                System.out.println("網頁結束載入 (成功) : " + url);
                try {
                    getView().setVisibility(View.VISIBLE);
                }catch(NullPointerException e){
                    e.printStackTrace();
                }
                ((InfoActivity) context).setLoadingVisible(false);//關閉讀取畫面
                ((InfoActivity) context).setLoadingFailVisible(false);//關閉連線失敗圖片
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            System.out.println("網頁開始載入 : " + url);
            failed = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            failed = true;//網頁連結失敗
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            failed = true;//網頁連結失敗
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            System.out.println("監聽到網頁跳轉事件 : " + url);
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    //網頁繪圖客戶端
    WebChromeClient chromeClient=new WebChromeClient(){
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because initViews needs getView(), which exists only after onCreateView.
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every cast of context to InfoActivity assumes the host activity is an InfoActivity.
        context=getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout, and the WebView in it, is cached and returned again if the view is
        // re-created.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_about, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //取消任務/執行緒
        synchronized (tasks) {
            InfoActivity.cancelAsyncTasks(tasks);
            tasks.clear();
            executor.shutdownNow();
        }
        InfoActivity.interruptThreads(threads);
        threads.clear();


        //關閉連線失敗圖片
        ((InfoActivity) context).setLoadingFailVisible(false);

        //清除網頁
        webView.stopLoading();
        // pauseTimers affects every WebView in the process, which is why setupWebView resumes
        // them.
        webView.pauseTimers();
        webView.destroy();

        //清除處理器資料
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(153);
    }
}
