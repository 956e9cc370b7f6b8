/*
 * Shows one news item and lets the user swipe to its neighbours. Once the activity exists,
 * initViews finds the views, sets up a WebView and loads the id given to setNewsId. Each load runs
 * on a NewsLoader thread. That thread submits an ApiRequestTask to the fragment's executor, waits
 * for its response and parses the JSON into newsData. It then posts message 1 or 153 to the
 * handler, which binds the fields or shows the failure view. After each successful load, a touch
 * interceptor is registered with the host activity; it turns horizontal swipes into loads of the
 * neighbouring id in newsIds. The host must be an InfoActivity, since the callbacks cast to it.
 */
package app.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MyApplication;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsContentFragment extends Fragment {
	private View rootView;
	private FrameLayout mainLayout;
	/**
	 * Loader threads add requests to this list while onPause cancels and clears it on the main
	 * thread, so both sides synchronize on the list itself.
	 */
	private List<ApiRequestTask> pendingTasks = new ArrayList<>();
	private TextView titleView;
	private TextView timeView;
	private WebView contentWebView;
	private List<Thread> threads = new ArrayList<>();
	/**
	 * Id of the item on screen. A swipe passes the new id straight to the loader, and this field
	 * only changes when that load succeeds, so a failed load keeps the old id.
	 */
	private Integer newsId;
	/**
	 * Holds the item's fields under the keys News, Content, otype, StartTime, updatetime, url and
	 * enurl. The loader thread writes it before posting message 1, and the main thread reads it
	 * afterwards.
	 */
	private Map<String, Object> newsData;
	private List<Integer> newsIds;
	private boolean touchDisabled = false;
	private LinearLayout divider;
	private TextView modifiedTimeView;
	private Button detailButton;
	private ImageView typeImage;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private FragmentManager fragmentManager;
	/**
	 * Reused by getTouchBounds so each touch does not allocate a new Rect.
	 */
	private Rect visibleRect = new Rect();
	private NewsLoader loadTask;
	private Context activity;
	private ExecutorService executor;
	private InfoActivity.TouchInterceptor touchListener;
	/**
	 * Set by onPause, so that onResume reloads only after a real pause and not on the first
	 * resume.
	 */
	private boolean paused = false;
	
	public NewsContentFragment() {
		// Uses a single worker thread, so requests from successive loads run one at a time.
		this.executor = Executors.newSingleThreadScheduledExecutor();
	}
	
	/**
	 * Show listeners make the arrow visible as the slide-in starts and only clear the finished
	 * animation. Hide listeners keep the arrow drawn until the slide-out ends and then make it
	 * invisible, so the arrow stays on screen while the slide-out animation plays.
	 */
	Animation.AnimationListener leftArrowShowListener = new Animation.AnimationListener(){

		@Override
		public void onAnimationEnd(Animation arg0) {
			
			leftArrow.clearAnimation();
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			leftArrow.setVisibility(View.VISIBLE);
		}
	  };
	  
  Animation.AnimationListener rightArrowHideListener = new Animation.AnimationListener(){

	@Override
	public void onAnimationEnd(Animation arg0) {
		
		rightArrow.clearAnimation();
		rightArrow.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
		
	}

	@Override
	public void onAnimationStart(Animation arg0) {
		
	}
}; 

  Animation.AnimationListener leftArrowHideListener = new Animation.AnimationListener(){

		@Override
		public void onAnimationEnd(Animation arg0) {
			
			leftArrow.clearAnimation();
			leftArrow.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			
		}
  };

  Animation.AnimationListener rightArrowShowListener = new Animation.AnimationListener(){

		@Override
		public void onAnimationEnd(Animation arg0) {
			
			rightArrow.clearAnimation();
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			rightArrow.setVisibility(View.VISIBLE);
			
		}
};
  
  /**
   * Opens newsData's url in a HomeDialogFragment inside dialogFragmentLayout. If the container is
   * empty, the fragment tagged homeDialog is reused or a new one is made, and it replaces the
   * container's contents. If the container already holds a HomeDialogFragment, its params and url
   * are updated and initViews rebuilds it in place. Any other fragment there is left untouched.
   */
  View.OnClickListener detailClickListener = new View.OnClickListener(){
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.newsContentDetail:
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("mov", "mail");
				Fragment detailFragment = fragmentManager.findFragmentById(R.id.dialogFragmentLayout);
						if(detailFragment == null){
							HomeDialogFragment homeDialogFragment;
							Fragment tmp = fragmentManager.findFragmentByTag("homeDialog");
							if(tmp != null){
								homeDialogFragment = (HomeDialogFragment)tmp;
							} else {
								homeDialogFragment = new HomeDialogFragment();
							}
							homeDialogFragment.setParams(params);
							homeDialogFragment.setUrl((String)newsData.get("url"));
							// 4097: fragment open transition
							fragmentManager.beginTransaction().setTransition(4097)
	                        .replace(R.id.dialogFragmentLayout,homeDialogFragment,"homeDialog"
	                          ).commitAllowingStateLoss();
						} else {
							if(detailFragment instanceof HomeDialogFragment){
								((HomeDialogFragment)detailFragment).setParams(params);
								((HomeDialogFragment)detailFragment).setUrl((String)newsData.get("url"));
								// A NullPointerException from initViews is printed and swallowed,
								// so it does not escape the click handler.
								try{
									((HomeDialogFragment)detailFragment).initViews();
								} catch(NullPointerException e){
									e.printStackTrace();
								}
							}
						}
				break;
		}		
	}
  };
  
	/**
	 * Installed as the app icon action by initViews and onResume. It hides the loading view and
	 * removes this fragment.
	 */
	View.OnClickListener overlayClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			((InfoActivity)activity).setLoadingVisible(false);
			fragmentManager.beginTransaction().remove(NewsContentFragment.this).commit();
		}
		   
	  };
	
	   /**
	    * Brings loader results back to the looper of the thread that built the handler, so views
	    * are touched there. Message 1 binds newsData and message 153 reports a failed load.
	    */
	   Handler handler = new Handler() {
		   @Override
		    public void handleMessage(Message msg) {
				 super.handleMessage(msg);
				 switch(msg.what){
				 	case 1:
				 		bindContent();
				 		break;	
				 	case 153:
				 		// loading the news failed
				 		contentWebView.setWebViewClient(null);
				 		((InfoActivity)activity).setLoadingVisible(false);
				 		((InfoActivity)activity).setLoadingFailVisible(true);
				 		break;
				 }
		   }
		};
	
	/**
	 * An arrow shows only where a neighbour exists. With ids [7, 9, 12] and newsId 9, both arrows
	 * slide in; with newsId 12, the right one stays hidden. If newsId is absent, indexOf gives -1
	 * and both arrows show.
	 */
	void showArrows(){
		if(newsIds.indexOf(newsId) == (newsIds.size() -1)){
			rightArrow.setVisibility(View.INVISIBLE);
		} else {
			rightArrow.setVisibility(View.VISIBLE);
			Animation rightArrowShowAnimation = AnimationUtils.loadAnimation(activity, R.anim.news_content_arrow_in_right);
			rightArrowShowAnimation.setAnimationListener(rightArrowShowListener);
			rightArrow.startAnimation(rightArrowShowAnimation);
		}
		if(newsIds.indexOf(newsId) == 0){
			leftArrow.setVisibility(View.INVISIBLE);
		} else {
			leftArrow.setVisibility(View.VISIBLE);
			Animation leftArrowShowAnimation = AnimationUtils.loadAnimation(activity, R.anim.news_content_arrow_in_left);
			leftArrowShowAnimation.setAnimationListener(leftArrowShowListener);
			leftArrow.startAnimation(leftArrowShowAnimation);			
		}
	}
	
	/**
	 * Only arrows that are currently visible are animated out, so a hidden arrow is never flashed.
	 */
	void hideArrows(){
		if(rightArrow.getVisibility() == View.VISIBLE){
			Animation rightArrowAnimation = AnimationUtils.loadAnimation(activity, R.anim.news_content_arrow_out_right);
			rightArrowAnimation.setAnimationListener(rightArrowHideListener);
			rightArrow.startAnimation(rightArrowAnimation);
		}
		if(leftArrow.getVisibility() == View.VISIBLE){
			Animation leftArrowAnimation = AnimationUtils.loadAnimation(activity, R.anim.news_content_arrow_out_left);
			leftArrowAnimation.setAnimationListener(leftArrowHideListener);
			leftArrow.startAnimation(leftArrowAnimation);
		}
	}
	
	/**
	 * Runs on the handler after message 1. It reveals the fragment, which initViews had made
	 * invisible, and fills it from newsData.
	 */
	private void bindContent(){
		((InfoActivity)activity).setLoadingVisible(false);
		((InfoActivity)activity).setLoadingFailVisible(false);
		getView().setVisibility(View.VISIBLE);
		updateDetailButton();
		String imageFileName = "";
		// otype goes through Integer.valueOf, so a non-numeric value throws NumberFormatException
		// here.
		switch(Integer.valueOf((String)newsData.get("otype"))){
			case 1:
				imageFileName = "top_";
				break;
			case 2:
				imageFileName = "important_";
				break;
			case 3:
				imageFileName = "system_";
				break;
			case 4:
				imageFileName = "class_";
				break;
			case 5:
				imageFileName = "common_";
				break;
			default:
				imageFileName = MyApplication.currentLanguageLabel;
		}
		// The icon name is a type prefix plus the language code. For example, otype "2" with code
		// "en" gives "important_en.png". An unknown type uses currentLanguageLabel as the prefix
		// instead.
		imageFileName += (MyApplication.currentLanguageCode + ".png");
		
		StyleManager.setHomeIcon(typeImage, imageFileName);
		StyleManager.applyDefaultStyle(divider, false);
		
		titleView.setText(Html.fromHtml((String)newsData.get("News")));
		timeView.setText((String)newsData.get("StartTime"));
		modifiedTimeView.setText((String)newsData.get("updatetime"));
		System.out.println("text = " + (String)newsData.get("Content"));
		System.out.println("內容url = " + (String)newsData.get("Content"));
		
		// loadNews paused the timers; they are resumed here just before the HTML body is loaded
		// with an empty base URL.
		contentWebView.resumeTimers();
		contentWebView.loadDataWithBaseURL("", (String)newsData.get("Content"), "text/html", "UTF-8", "");
	}
	
	/**
	 * The button shows only when url is present and non-empty. Otherwise it is GONE, so it takes
	 * no layout space.
	 */
	private void updateDetailButton(){
		boolean isDetailButtonVisible = false;
		if(newsData.get("url") != null && !((String)newsData.get("url")).equals("")){
			isDetailButtonVisible = true;
		}
		if(isDetailButtonVisible)detailButton.setVisibility(View.VISIBLE);
		else detailButton.setVisibility(View.GONE);
	}
	
	/**
	 * Installs a fresh NewsWebViewClient first, so the coming page gets its images rescaled. It
	 * then clears the old page and pauses timers until bindContent resumes them. The id is not
	 * stored yet; the loader stores it only on success.
	 */
	private void loadNews(Integer newsId){
		contentWebView.setWebViewClient(new NewsWebViewClient());
		contentWebView.stopLoading();
		contentWebView.clearView();
		contentWebView.clearHistory();
		contentWebView.clearFormData();
		contentWebView.pauseTimers();
		contentWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		((InfoActivity)activity).setLoadingVisible(true);
		loadTask = new NewsLoader(newsId);
		threads.add(loadTask);
		loadTask.start();
	}
	
	/**
	 * Unlike loadNews, this reuses the current newsId and leaves the WebView's page and timers as
	 * they are.
	 */
	public void reloadNews(){
		contentWebView.setWebViewClient(new NewsWebViewClient());
		((InfoActivity)activity).setLoadingVisible(true);
		loadTask = new NewsLoader(newsId);
		threads.add(loadTask);
		loadTask.start();
	}

	public void setNewsId(int newsId){
		this.newsId = newsId;
	}
	
	public void setNewsIds(List<Integer> newsIds){
		this.newsIds = newsIds;
	}
	
	public void setTouchDisabled(boolean disable){
		this.touchDisabled = disable;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }
    
    /**
     * Reads views through getView, so onCreateView must already have run. The fragment stays
     * invisible until bindContent shows it. mainLayout comes from the activity's layout and later
     * bounds the touch area.
     */
    public void initViews(){
    	getView().setVisibility(View.INVISIBLE);
    	((InfoActivity)activity).setAppIconAction(true, overlayClickListener);
    	fragmentManager = getFragmentManager();
    	   	
	   	LinearLayout contentLayout = (LinearLayout)getView().findViewById(R.id.newsContentLayout);
	   	NoAweText noDataView = (NoAweText)getView().findViewById(R.id.noNewsContentData); 
	   	mainLayout = (FrameLayout)getActivity().findViewById(R.id.mainLayout);
	   	titleView = (TextView)getView().findViewById(R.id.newsContentTitle);
	   	timeView = (TextView)getView().findViewById(R.id.newsContentTime);
	   	contentWebView = (WebView)getView().findViewById(R.id.newsContentText);	
	   	contentWebView.setVerticalScrollBarEnabled(false);
	   	contentWebView.setHorizontalScrollBarEnabled(false);
	   	WebSettings webSettings = contentWebView.getSettings();
	    webSettings.setLoadWithOverviewMode(true);
	    // JavaScript must be on for the image-scaling script that NewsWebViewClient injects.
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setSupportZoom(true);
	    webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36"); 
	    webSettings.setBuiltInZoomControls(false);
	    webSettings.setDisplayZoomControls(false);

	   	divider = (LinearLayout)getView().findViewById(R.id.news_content_divider);
	   	modifiedTimeView = (TextView)getView().findViewById(R.id.newsModifiedTime);
	   	detailButton = (Button)getView().findViewById(R.id.newsContentDetail);
	   	typeImage = (ImageView)getView().findViewById(R.id.newsType);
	   	leftArrow = (ImageView)getView().findViewById(R.id.newsLeftArrow);
	   	rightArrow = (ImageView)getView().findViewById(R.id.newsRightArrow);
	   	StyleManager.applyDefaultStyle(rightArrow, false);
	   	StyleManager.applyDefaultStyle(leftArrow, false);
	   	detailButton.setOnClickListener(detailClickListener);
	    loadNews(newsId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {	
        // The inflated view is cached and returned on later calls, so the same view tree survives
        // view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_news_content, container, false);
        } 
        return rootView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	// The activity is cached here; every later cast to InfoActivity relies on it.
    	activity = getActivity(); 
    	// Keeps the down coordinates in its own fields until the matching up event arrives.
    	touchListener = new InfoActivity.TouchInterceptor(){
    		float downX;
    		float upX;
    		float downY;
    		float upY;
    		float deltaX;
    		float deltaY;
    		@Override
    		public String getFragmentTag() {
    			return getTag();
    		}
    		// horizontal swipes switch to the previous or next news item
    		@Override
    		public boolean handleTouch(MotionEvent ev) {
    			// While disabled, the event is reported as not handled and no gesture is tracked.
    			if(touchDisabled)
    				return false;
    			switch(ev.getAction()){
	    			case MotionEvent.ACTION_DOWN:
	    				showArrows();
	    				downX = ev.getX();
	    				downY = ev.getY();
	    				break;
	    			case MotionEvent.ACTION_UP:
	    				hideArrows();
	    				upX = ev.getX();
	    				upY = ev.getY();
	    	    		deltaX = Math.abs(upX - downX);
	    	    		deltaY = Math.abs(upY - downY);
	    	    		// A swipe counts only when horizontal travel exceeds vertical travel and
	    	    		// 50 px. For example, down x=300 and up x=200 with a 20 px vertical change
	    	    		// gives deltaX 100 > 20 and 300-200 > 50, so the next id loads unless this
	    	    		// is the last one.
	    	    		if(deltaX > deltaY){
	    	    			if(downX - upX > 50){
	    	    				if(newsIds.indexOf(newsId) < (newsIds.size() - 1)){
	    	    					loadNews(newsIds.get(newsIds.indexOf(newsId) + 1));
	    	    				}
	    	    			} else if(upX - downX > 50){
	    	    				if(newsIds.indexOf(newsId) > 0){
	    	    					loadNews(newsIds.get(newsIds.indexOf(newsId) - 1));
	    	    				}
	    	    			}
	    	    		}
	    				break;
    			}
    			// Every action other than a disabled touch is reported as handled.
    			return true;
    		}
    		
    		@Override
    		public Rect getTouchBounds() {
    			// Until initViews has found mainLayout, this returns the last (initially empty)
    			// rect.
    			if(mainLayout != null)
    			mainLayout.getGlobalVisibleRect(visibleRect);
    			return visibleRect;
    		}
    	};
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	// Cancelling the pending requests makes a waiting loader see CancellationException, so it
    	// posts no failure. Removing messages 1 and 153 drops a result that was queued before the
    	// pause.
    	contentWebView.stopLoading();
    	contentWebView.pauseTimers();
    	synchronized(pendingTasks){
    		InfoActivity.cancelAsyncTasks(pendingTasks);
    		pendingTasks.clear();
    	}
    	((InfoActivity)activity).removeTouchListener(touchListener);
    	((InfoActivity)activity).setAppIconAction(false, null);
    	handler.removeMessages(1);
    	handler.removeMessages(153);
    	paused = true;
    }

    // After a pause the app icon action is set again and the news loads again, as onPause
    // cancelled its load; the loader adds the swipe listener back and bindContent resumes the
    // WebView timers.
    @Override
    public void onResume(){
    	super.onResume();
    	if(paused){
    		paused = false;
    		((InfoActivity)activity).setAppIconAction(true, overlayClickListener);
    		reloadNews();
    	}
    }

    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Stops the executor from taking new requests once the fragment is destroyed.
    	executor.shutdown();
    }
    
	@SuppressLint("JavascriptInterface")
    class NewsWebViewClient extends WebViewClient{
	       
	    @SuppressLint("JavascriptInterface") 
		@Override  
	      public void onPageFinished(WebView view, String url) {  
	        super.onPageFinished(view, url);
	        contentWebView.setWebViewClient(null);
	        contentWebView.setWebChromeClient(null);
	        contentWebView.getSettings().setJavaScriptEnabled(true);
	        // scale all images to the page width
	        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){ 
	            contentWebView.loadUrl("javascript:(function()" + "{" +"var objs = document.getElementsByTagName('img'); " + "for(var i=0;i<objs.length;i++) " + "{ " + "objs[i].style.width = '100%';" + "objs[i].style.height = 'auto';"  + "}" + "})()"); 
	        } else { 
	            view.loadUrl("javascript:var imgs = document.getElementsByTagName('img');"
	                            +"for(var i = 0; i<imgs.length; i++){" +"imgs[i].style.width = '100%';" 
	                            + "imgs[i].style.height= 'auto';"+"}"); 
	        }
	      }
	}
    
	/**
	 * Runs one load per thread. It blocks on the request result, so the wait stays off the main
	 * thread.
	 */
	private class NewsLoader extends Thread {
		
		int newsId;	
		Map<String, Object> result;
		
		NewsLoader(int newsId){
			this.newsId = newsId;
		}

		/**
		 * Returns null for null input, malformed JSON or any missing key, because getString throws
		 * JSONException. For example, an empty response string yields null. On success all seven
		 * values are stored as strings.
		 */
		Map<String, Object> parseNews(String jsonContent) {
			JSONObject jsonObject;
			Map<String, Object> result = null;
			if (jsonContent == null) {
				return null;
			}
			final String tag_1 = "News";
			final String tag_2 = "Content";
			final String tag_3 = "otype";
			final String tag_4 = "StartTime";
			final String tag_5 = "updatetime";
			final String tag_6 = "url";
			final String tag_7 = "enurl";
			try {
				jsonObject = new JSONObject(jsonContent);
				result = new HashMap<String, Object>();
				result.put("News", jsonObject.getString(tag_1));
				result.put("Content", jsonObject.getString(tag_2));
				result.put("otype", jsonObject.getString(tag_3));
				result.put("StartTime", jsonObject.getString(tag_4));
				result.put("updatetime", jsonObject.getString(tag_5));
				result.put("url", jsonObject.getString(tag_6));
				result.put("enurl", jsonObject.getString(tag_7));
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}

			return result;
		}
		
		@Override
    	public void run(){
			// Removes the swipe listener first, so no swipe starts another load while this one is
			// running. The item's id goes with the request as an attached parameter.
			String resStr = "";
			((InfoActivity) activity).removeTouchListener(touchListener);
			List<Object> attachParams = new ArrayList<>();
			attachParams.add(newsId);
			ApiRequestTask task = new ApiRequestTask(activity, attachParams);
			task.executeOnExecutor(executor,
							new String[] { "show_news.php?enc=" });
			synchronized(pendingTasks){
				pendingTasks.add(task);
			}
			boolean isCancelled = false;
			try {
				// The response text is the first element of the task's result list.
				resStr = (String) task.get().get(0);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (ExecutionException e1) {
				e1.printStackTrace();
			} catch (CancellationException e1) {
				// A cancelled request comes from onPause, so no failure view should be shown for
				// it.
				isCancelled = true;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		
			System.out.println("得到的newsContent : " + resStr);
			result = parseNews(resStr);
			// Interrupted and failed requests leave resStr empty, so parsing fails and 153 is
			// sent. On success, newsData and newsId are set before message 1, so bindContent sees
			// them. Swiping is restored only after a successful load.
			if(result == null || result.size() <= 0){
				if(isCancelled == false)
					handler.sendEmptyMessage(153);
			} else {
				newsData = result;
				setNewsId(newsId);
				handler.sendEmptyMessage(1);
				((InfoActivity) activity).addTouchListener(touchListener);
			}     

    	}
	}
	
}
