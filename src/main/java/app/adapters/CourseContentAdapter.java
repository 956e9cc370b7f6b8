/*
 * Lists a course's videos and drives the steps from a tap on a row to the video player.
 * onBindViewHolder fills each row from its map and starts background threads for missing
 * thumbnails and tag drawables. Each worker thread blocks on an ApiRequestTask and reports back to
 * the handler with a message code. The handler runs the playback chain: request points, check
 * access, fetch play info, report the start, attach a cover image, then open the player.
 * pointsInfo, playInfo, selectedPosition and the thumbnail cache are shared between the worker
 * threads and the handler. The context must be an InfoActivity, because almost every step casts it
 * to one.
 */
package app.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.awesome.TextAwesome;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.HomeDialogFragment;
import app.account.VideoPlayerFragment;

/**
 * Each item is a map of string keys such as "fkeyid", "Course", "Unit" and "scount". "fkeyid"
 * identifies a video, and the adapter compares it against the player's current video data.
 */
public class CourseContentAdapter extends RecyclerView.Adapter<CourseContentAdapter.CourseViewHolder> {
	private Map<String, Object> playInfo;
	private Map<String, Object> pointsInfo;
	/**
	 * Holds the bitmap from PreviewLoadThread only between the download and the hand-off to the
	 * player; it is cleared right after.
	 */
	private Bitmap previewBitmap;//缩略图缓存
	/**
	 * Parallel to thumbnailPositions: thumbnails[i] is the picture for adapter position
	 * thumbnailPositions[i]. Both lists change together inside synchronized(thumbnailPositions).
	 */
	public List<Bitmap> thumbnails = new ArrayList<Bitmap>();
	private List<Integer> thumbnailPositions = new ArrayList<Integer>();//用position跟map比较
	/**
	 * Each worker thread adds its task here. The CancellationException branches in the worker
	 * threads are the path they take when a listed task is cancelled.
	 */
	public List<ApiRequestTask> requestTasks = Collections.synchronizedList(new ArrayList<ApiRequestTask>());
	/**
	 * Each executor is single-threaded, so requests of one kind run one at a time in the order
	 * they were submitted.
	 */
	private ExecutorService thumbExecutor = Executors.newSingleThreadScheduledExecutor();
	private ExecutorService previewExecutor = Executors.newSingleThreadScheduledExecutor();
	//shared by the points, play info and play duration requests
	private ExecutorService requestExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Per-fkeyid flag, set true while a ThumbnailThread runs for that video, so rebinding the same
	 * row does not start a second download.
	 */
	private Map<String, Boolean> thumbnailLoading = new HashMap<String, Boolean>();
	/**
	 * Adapter position of the last tapped row, read by message 7. -1 means no row has been tapped.
	 */
	public int selectedPosition = -1;
	/**
	 * Three slots: 0 is the "watch" button background, 1 is the "now playing" background, 2 is the
	 * attachment background. The constructor fills them with null so set(index) works.
	 */
	public List<Drawable> tagDrawables = new ArrayList<Drawable>();
	/**
	 * Rows that bound before the matching tag drawable was ready. Message 9 refreshes exactly
	 * these rows once it loads.
	 */
	public List<Integer> watchPositions = new ArrayList<Integer>();
	public List<Integer> nowPlayingPositions = new ArrayList<Integer>();
	public List<Integer> attachPositions = new ArrayList<Integer>();
	//map of loading flag of drawable
	public Map<Integer, Boolean> tagLoading = new HashMap<Integer, Boolean>();
	public TagDrawableThread tagThread;
	
	private Context context;
	private Resources resources;
	private FragmentManager fragmentManager;
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	private VideoPlayerFragment playerHost;
	private Dialog confirmDialog;
	private Dialog pointDialog;
	private View dialogView;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter, so every
	 * case below runs there and may touch views and dialogs.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			// A thumbnail was just cached for adapter position arg1; redraw only that row.
			case 1:
				notifyItemChanged(msg.arg1);
				break;
			// Sent by PointsRequestThread when the server's "error" field is non-empty. The toast
			// shows that text.
			case 2:
				//获取点数信息有错误, 不能播放
				((InfoActivity) context).setLoadingVisible(false);
				ToastUtil.showInfoToast((String) pointsInfo.get("error"), context);
				break;
			case 3:
				//检查是否可以播放
				checkAccess(msg.arg1);
				break;
			case 4:
				//上傳告知這個影片要播放了
				new PlayDurationThread("S", 0, (String) playInfo.get("play_id")).start();
				break;
			case 5:
				//點擊同個影片
				((InfoActivity) context).setLoadingVisible(false);
				System.out.println("點擊同個影片");
				((InfoActivity) context).setMoveTouchEnabled(false);
				((InfoActivity) context).resetVideoHeight();
				((InfoActivity) context).refreshLoginFragment();
				break;
			case 6:
				//點擊同個課程不同影片, 直接切換
				System.out.println("點擊同個課程不同影片");
				((InfoActivity) context).setMoveTouchEnabled(false);
				((InfoActivity) context).resetVideoHeight();
				// With no unit adapter there is nothing to switch, so the message is dropped after
				// the screen reset.
				if(playerHost.getUnitAdapter() == null) return;
				playerHost.getUnitAdapter().selectByFkeyId((String) items.get(msg.arg1).get("fkeyid"));
				break;
			// Sent by PreviewLoadThread after it has set the cover bitmap, whether or not the
			// download succeeded.
			case 8:
				openVideoPlayer();
				break;
			case 9:
				//tag drawable loaded, refresh the rows waiting for it
				switch(msg.arg1) {
				// arg1 is the tagDrawables index that finished loading; only rows recorded for
				// that index are redrawn.
				case 2:
					for(int i : attachPositions) {
						notifyItemChanged(i);
					}
					break;
				case 1:
					for(int i : nowPlayingPositions) {
						notifyItemChanged(i);
					}
					break;
				case 0:
					for(int i : watchPositions) {
						notifyItemChanged(i);
					}
					break;
				}
				break;
			case 16:
				//request the points before playing
				requestPoints(msg.arg1);
				break;
			case 153:
				//出現斷線與可重試的畫面
				((InfoActivity) context).setLoadingVisible(false);
				((InfoActivity) context).setLoadingFailVisible(true);
				break;
			case 7:
				//秒數傳完, 塞圖
				int result7;
				// Looks up the tapped row in the cache and moves its bitmap to the player as the
				// cover. The entry is removed so the cache never holds a bitmap the player now
				// uses.
				synchronized (thumbnailPositions) {
					result7 = thumbnailPositions.indexOf(selectedPosition);
					if(result7 != -1) {
						if(thumbnails.size() != 0) {
							if(thumbnails.size() > result7) {
								playerHost.setCoverBitmap((Bitmap) thumbnails.get(result7));
								thumbnails.remove(result7);
								thumbnailPositions.remove(result7);
							}
						}
					}
				}
				// A cache hit opens the player at once. When no row was tapped, the player also
				// opens without a cover. Otherwise the preview is downloaded first, and message 8
				// opens the player afterwards.
				if(result7 != -1) {
					openVideoPlayer();
				} else {
					if(selectedPosition == -1) {
						openVideoPlayer();
					} else {
						new PreviewLoadThread(selectedPosition, (String) items.get(selectedPosition).get("fkeyid")).start();
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Shown when another video is playing or paused: the upper half describes the current video,
	 * the lower half the tapped one. Only the "yes" button continues, through
	 * ConfirmClickListener.
	 */
	private void showConfirmDialog(int position) {
		ConfirmClickListener ccl = new ConfirmClickListener(position);
		// Only one confirm dialog exists at a time; a dialog still open is cancelled before a new
		// one replaces the field.
		if(confirmDialog != null) confirmDialog.cancel();
		confirmDialog = new Dialog(context);
		confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogView = inflater.inflate(R.layout.alertdialog_deduction, null);	
		LinearLayout titleLayout = (LinearLayout) dialogView.findViewById(R.id.dialogTitleLayout);
		LinearLayout bottomLayout = (LinearLayout) dialogView.findViewById(R.id.dialogBottomLayout);
		Button positiveButton = (Button) dialogView.findViewById(R.id.positiveButton);
		Button negativeButton = (Button) dialogView.findViewById(R.id.negativeButton);
		LinearLayout vidroInfo = (LinearLayout) dialogView.findViewById(R.id.vidroInfo);
		FrameLayout pointLayout = (FrameLayout) dialogView.findViewById(R.id.pointLayout);
		LinearLayout dividerButton = (LinearLayout) dialogView.findViewById(R.id.dividerButton);
		LinearLayout secondVideo = (LinearLayout) dialogView.findViewById(R.id.secondVideo);
		
		StyleManager.applyDefaultStyle(titleLayout, false);
		StyleManager.applyDefaultStyle(bottomLayout, false);
		
		titleLayout.setVisibility(View.GONE);
		vidroInfo.setVisibility(View.VISIBLE);
		pointLayout.setVisibility(View.GONE);
		// Both preview images get a 4:3 size at half the layout's preview width; for example, a
		// width of 300 px gives h = 150 and w = 200.
		int h = resources.getDimensionPixelSize(R.dimen.course_video_pre_width);
		h = h / 2;
		int w = (int) (h / 3f * 4f);
		
		TextView subTitle1 = (TextView) dialogView.findViewById(R.id.subTitle);
		TextView commandText1 = (TextView) dialogView.findViewById(R.id.commandText);
		TextView videoCourse1 = (TextView) dialogView.findViewById(R.id.videoCourse);
		TextView videoUnit1 = (TextView) dialogView.findViewById(R.id.videoUnit);
		TextView videoTeacher1 = (TextView) dialogView.findViewById(R.id.videoTeacher);
		TextView rateOfProgress1 = (TextView) dialogView.findViewById(R.id.rateOfProgress);
		TextView videoTime1 = (TextView) dialogView.findViewById(R.id.videoTime);
		TextView videoPoint1 = (TextView) dialogView.findViewById(R.id.videoPoint);
		ImageView commandBMP1 = (ImageView) dialogView.findViewById(R.id.commandBMP);
		
		TextView subTitle2 = (TextView) dialogView.findViewById(R.id.subTitle2);
		TextView commandText2 = (TextView) dialogView.findViewById(R.id.commandText2);
		ImageView commandBMP2 = (ImageView) dialogView.findViewById(R.id.commandBMP2);
		TextView videoPoint2 = (TextView) dialogView.findViewById(R.id.videoPoint2);
		TextView videoTime2 = (TextView) dialogView.findViewById(R.id.videoTime2);
		TextView rateOfProgress2 = (TextView) dialogView.findViewById(R.id.rateOfProgress2);
		TextView videoTeacher2 = (TextView) dialogView.findViewById(R.id.videoTeacher2);
		TextView videoUnit2 = (TextView) dialogView.findViewById(R.id.videoUnit2);
		TextView videoCourse2 = (TextView) dialogView.findViewById(R.id.videoCourse2);
		
		subTitle1.setVisibility(View.VISIBLE);
		commandBMP1.setVisibility(View.VISIBLE);
		
		videoTeacher1.setVisibility(View.GONE);
		rateOfProgress1.setVisibility(View.GONE);
		videoTime1.setVisibility(View.GONE);
		videoPoint1.setVisibility(View.GONE);
		
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) commandBMP1.getLayoutParams();
		llp.height = h;
		llp.width = w;
		commandBMP1.setLayoutParams(llp);
		
		subTitle1.setText(resources.getString(R.string.reconfirm_video_playing1));
		commandBMP1.setImageBitmap(playerHost.getCoverBitmap());
		
		String sName = "";
		
		// The class name comes from "sName", falling back to "StudGroup". The literal string
		// "null" counts as missing, so either key can leave the label empty.
		if(playerHost.videoData.containsKey("sName") && playerHost.videoData.get("sName") != null && !playerHost.videoData.get("sName").equals("null")) {
			sName = (String) playerHost.videoData.get("sName");
			System.out.println("尋找這裡的班別 : sName" + sName);
		} else if(playerHost.videoData.containsKey("StudGroup") && playerHost.videoData.get("StudGroup") != null && !playerHost.videoData.get("StudGroup").equals("null")) {
			sName = (String) playerHost.videoData.get("StudGroup");
			System.out.println("尋找這裡的班別 : StudGroup" + sName);
		}
		
		if(sName != null && !sName.equals("")) {
			commandText1.setText(resources.getString(R.string.class_name) + " : " + sName);
		} else {
			commandText1.setText("");
		}
		
		videoCourse1.setText(resources.getString(R.string.course) + " : " + playerHost.getCourseName());
		
		String unit = playerHost.getUnitName();
		if(unit != null && !unit.equals("")) {
			videoUnit1.setVisibility(View.VISIBLE);
			videoUnit1.setText(resources.getString(R.string.unit) + " : " + unit);
		} else {
			videoUnit1.setVisibility(View.GONE);
		}
		
		secondVideo.setVisibility(View.VISIBLE);
		subTitle2.setVisibility(View.VISIBLE);
		commandBMP2.setVisibility(View.VISIBLE);
		
		videoTeacher2.setVisibility(View.GONE);
		rateOfProgress2.setVisibility(View.GONE);
		videoTime2.setVisibility(View.GONE);
		videoPoint2.setVisibility(View.GONE);
		
		LinearLayout.LayoutParams llp2 = (LinearLayout.LayoutParams) commandBMP2.getLayoutParams();
		llp2.height = h;
		llp2.width = w;
		commandBMP2.setLayoutParams(llp2);
		
		subTitle2.setText(resources.getString(R.string.reconfirm_video_playing2));
		
		// The tapped row's thumbnail is used only if it is already cached; on a miss the second
		// image keeps whatever the layout gives it.
		synchronized (thumbnailPositions) {
			int cacheIndex = thumbnailPositions.indexOf(position);
			if(cacheIndex != -1 && thumbnails.size() > cacheIndex) {
				commandBMP2.setImageBitmap(thumbnails.get(cacheIndex));
			}
		}
		commandText2.setText(resources.getString(R.string.class_name) + " : " + (String) items.get(0).get("sName"));
		videoCourse2.setText(resources.getString(R.string.course) + " : " + items.get(position).get("Course"));
		if(items.get(position).get("Unit") != null && !items.get(position).get("Unit").equals("")) {
			videoUnit2.setVisibility(View.VISIBLE);
			videoUnit2.setText(resources.getString(R.string.unit) + " : " + (String)items.get(position).get("Unit"));
		} else {
			videoUnit2.setVisibility(View.GONE);
		}
		
		positiveButton.setText(resources.getString(R.string.yes));
		negativeButton.setText(resources.getString(R.string.no));
		
		dividerButton.setVisibility(View.VISIBLE);
		
		positiveButton.setOnClickListener(ccl);
		negativeButton.setOnClickListener(ccl);
		
		confirmDialog.setContentView(dialogView);
		// Not cancelable, so the dialog closes only through its two buttons, which both cancel it.
		confirmDialog.setCancelable(false);
		confirmDialog.show();
	}
	/**
	 * Runs on message 3 after pointsInfo is parsed. A repeat viewing ("restud" true) or an access
	 * value of "1" or "2" goes straight to the play info request. Anything else shows a dialog
	 * whose OK button still requests play info.
	 */
	private void checkAccess(int position) {
		 // Boolean.parseBoolean is true only for "true" in any letter case, so the default "false"
		 // and any other text fail this part.
		 if(Boolean.parseBoolean((String) pointsInfo.get("restud")) || ((String) pointsInfo.get("access")).equals("1") || ((String) pointsInfo.get("access")).equals("2")) {
			 new PlayInfoThread(position).start();
		} else {
			((InfoActivity) context).setLoadingVisible(false);
			PointDialogClickListener sdcl = new PointDialogClickListener(position);
			//提示點數不足
			dialogView = inflater.inflate(R.layout.alertdialog_deduction, null);
			String point = resources.getString(R.string.need_point2);
			LinearLayout titleLayout = (LinearLayout) dialogView.findViewById(R.id.dialogTitleLayout);
			LinearLayout bottomLayout = (LinearLayout) dialogView.findViewById(R.id.dialogBottomLayout);
			TextView needPoint = (TextView) dialogView.findViewById(R.id.needPoint);
			TextView dialogTitle = (TextView) dialogView.findViewById(R.id.dialogTitle);
			ImageView dialogIcon = (ImageView) dialogView.findViewById(R.id.dialogIcon);
			Button button1 = (Button) dialogView.findViewById(R.id.positiveButton);
			Button button2 = (Button) dialogView.findViewById(R.id.negativeButton);
			
			StyleManager.applyDefaultStyle(titleLayout, false);
			StyleManager.applyDefaultStyle(bottomLayout, false);
			
			// The text is the label, a space, the point count, a space and the unit. For example,
			// "Need", "30" and "pts" give "Need 30 pts" of length 11.
			SpannableString ss = new SpannableString(needPoint.getText() + " " + (String) pointsInfo.get("movpoints") + " " + point);
			// The span covers only the number: start = 11 - 3 - 1 - 2 = 5 and end = 11 - 3 - 1 =
			// 7, which colours "30" red.
			ss.setSpan(new ForegroundColorSpan(Color.RED), ss.length() - point.length() - 1 - ((String) pointsInfo.get("movpoints")).length(), ss.length() - point.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			needPoint.setText(ss);
			
			if(pointDialog != null) pointDialog.cancel();
			pointDialog = new Dialog(context);
			pointDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			dialogIcon.setVisibility(View.GONE);
			dialogTitle.setText(resources.getString(R.string.need_point3));
			button1.setText(resources.getString(R.string.ok));
			button1.setOnClickListener(sdcl);
			button2.setText(resources.getString(R.string.cancel));
			button2.setOnClickListener(sdcl);
			
			pointDialog.setContentView(dialogView);
			pointDialog.setCancelable(false);
			pointDialog.show();
		}
	}
	/**
	 * First step of the chain: replaces the activity's content fragment, shows the loading view,
	 * and starts the points request whose result arrives as message 2, 3 or 153.
	 */
	private void requestPoints(int position) {
		((InfoActivity) context).replaceFragmentInternal(0, null, null, false);
		((InfoActivity) context).setLoadingVisible(true);
		new PointsRequestThread(position).start();
	}
	/**
	 * Last step of the chain, reached through message 7 or 8. It takes the child container back to
	 * full size at the origin, then shows the player fragment.
	 */
	private void openVideoPlayer() {
		//開啟影片
		((InfoActivity) context).setLoadingVisible(false);
		((InfoActivity) context).removeContentFragment();
		LinearLayout chlidActivity = (LinearLayout) ((InfoActivity) context).findViewById(R.id.chlidActivity);
		chlidActivity.setTranslationX(0f);
		chlidActivity.setTranslationY(0f);
		FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) chlidActivity.getLayoutParams();
		llp.width = FrameLayout.LayoutParams.MATCH_PARENT;
		llp.height = FrameLayout.LayoutParams.MATCH_PARENT;
		((InfoActivity) context).setMoveTouchEnabled(false);
		
		// pointsInfo must already be set here, which holds when this is reached through the points
		// request.
		playerHost.setPointsText((String) pointsInfo.get("movpoints"));
		
		System.out.println("這裡選擇岔路");
		playerHost.setNeedIdentify(true);
		// If the video area is already visible, the existing player only switches screens.
		// Otherwise the player fragment is put into the child container under the tag
		// "videoLandscape".
		if(((InfoActivity) context).isVideoShowing()) {
			System.out.println("這裡選擇岔路1");
			playerHost.showVideoScreen();
		} else {
			System.out.println("這裡選擇岔路2");
			fragmentManager.beginTransaction()
				.replace(R.id.chlidActivity, playerHost, "videoLandscape").commit();
		}
		((InfoActivity) context).setContentLayoutVisible(false);
		
		((InfoActivity) context).refreshLoginFragment();
	}
	/**
	 * Starts the chain at requestPoints through message 16, so callers on any thread end up on the
	 * handler's thread.
	 */
	public void startPlayback(int position) {
		System.out.println("回傳開始囉");
		Message msg = handler.obtainMessage(16);
		msg.arg1 = position;
		handler.sendMessage(msg);
	}
	/**
	 * Posts message 153, which hides the loading view and shows the retry screen.
	 */
	public void showRetry() {
		handler.sendEmptyMessage(153);
	}
	
	/**
	 * The context must be an InfoActivity. Its fragment manager and video fragment are taken once
	 * here, and setPlayerHost can swap the fragment later.
	 */
	public CourseContentAdapter(Context context, List<Map<String, Object>> itemList, RecyclerView rv) {
		this.context = context;
		resources = context.getResources();
		fragmentManager = ((InfoActivity) context).getSupportFragmentManager();
		inflater = LayoutInflater.from(context);
		items = itemList;
		// Every fkeyid in the initial list starts as "not loading"; onBindViewHolder unboxes this
		// flag for each row.
		for(int i = 0; i < itemList.size(); i++) {
			thumbnailLoading.put((String) itemList.get(i).get("fkeyid"), false);
		}
		playerHost = ((InfoActivity) context).getVideoFragment();
		// Three loading flags and three null drawables match tagDrawables slots 0 to 2.
		tagLoading.put(0, false);tagLoading.put(1, false);tagLoading.put(2, false);
		tagDrawables.add(null);tagDrawables.add(null);tagDrawables.add(null);
	}
	
	public void setPlayerHost(VideoPlayerFragment playerHost) {
		this.playerHost = playerHost;
	}
	
	@Override
	public int getItemCount() {
		System.out.println("總共有幾個item = " + items.size());
		return items.size();
	}

	@Override
	public void onBindViewHolder(final CourseViewHolder holder, final int position) {
		StyleManager.applyBackground(holder.backgroundLayout, resources, true);
		boolean nowPlaying = false;
		if(playerHost.getVideoData() != null) {
			System.out.println("這裡4-1");
			if(playerHost.getVideoData().get("fkeyid").equals(items.get(position).get("fkeyid"))) {
				nowPlaying = true;
			}
		}
		System.out.println("這裡4-2");
		//把到期開始結束時間都注入進去
		if(!items.get(position).containsKey("expiry") || items.get(position).get("expiry") == null || "null".equals(items.get(position).get("expiry"))) {
			holder.expiryLayout.setVisibility(View.GONE);
		} else {
			holder.expiryLayout.setVisibility(View.VISIBLE);
			holder.expiryText.setText(" : " + items.get(position).get("expiry"));
		}
		if(!items.get(position).containsKey("start_time") || items.get(position).get("start_time") == null) {
			holder.startTimeLayout.setVisibility(View.GONE);
		} else {
			holder.startTimeLayout.setVisibility(View.VISIBLE);
			holder.startTimeText.setText(" : " + items.get(position).get("start_time"));
		}
		if(!items.get(position).containsKey("end_time") || items.get(position).get("end_time") == null) {
			holder.endTimeLayout.setVisibility(View.GONE);
		} else {
			holder.endTimeLayout.setVisibility(View.VISIBLE);
			holder.endTimeText.setText(" : " + items.get(position).get("end_time"));
		}
		
		String tagName = "tagName";
		// The now-playing row uses tag slot 1 and "tagName_playing"; other rows use slot 0 and
		// "tagName". Until the drawable arrives, the position is recorded so message 9 can redraw
		// it.
		if(nowPlaying) {
			holder.nowPlayLayout.setVisibility(View.VISIBLE);
			
			tagName = "tagName_playing";
			if(tagDrawables.get(1) != null) {
				holder.startButton.setBackgroundDrawable(tagDrawables.get(1));
			} else {
				if(!tagLoading.get(1)) {
					if(!nowPlayingPositions.contains(position)) nowPlayingPositions.add(position);
					tagThread = new TagDrawableThread(holder.startButton, tagName, 1);
					tagThread.start();
				}
			}
		} else {
			holder.nowPlayLayout.setVisibility(View.GONE);
			holder.startButton.setVisibility(View.VISIBLE);
			tagName = "tagName";
			if(tagDrawables.get(0) != null) {
				holder.startButton.setBackgroundDrawable(tagDrawables.get(0));
			} else {
				if(!tagLoading.get(0)) {
					if(!watchPositions.contains(position)) watchPositions.add(position);
					tagThread = new TagDrawableThread(holder.startButton, tagName, 0);
					tagThread.start();
				}
			}
		}
		holder.startButton.setText(resources.getString(nowPlaying?R.string.now_play:R.string.watch_video));
		StyleManager.applyTextColorByTag(holder.startButton, null, tagName);
		holder.titleText.setText((String)items.get(position).get("Course"));
		holder.timeText.setText((String)items.get(position).get("time_log"));
		StyleManager.applyDefaultStyle(holder.pointImage, false);
		holder.pointText.setText((String)items.get(position).get("points"));
		// A zero in "scount" is drawn in red, any other count in black. The value is cast to
		// String, so a non-String would fail here.
		if(((String) items.get(position).get("scount")).equals("0")) {
			holder.watchUserText.setTextColor(Color.RED);
		} else {
			holder.watchUserText.setTextColor(Color.BLACK);
		}
		holder.watchUserText.setText((String)items.get(position).get("scount"));
		holder.watchUserImage.setImageBitmap(((InfoActivity) context).getUserBitmap());
		holder.watchOtherText.setText((String)items.get(position).get("count"));
		// The attachment label is hidden when its filename is "null" or empty. Both attachment
		// labels share tag slot 2.
		if(((String)items.get(position).get("q_filename")).equals("null") || ((String)items.get(position).get("q_filename")).equals("")) {
			holder.attachAText.setVisibility(View.GONE);
		} else {
			if(tagDrawables.get(2) != null) {
				holder.attachAText.setBackgroundDrawable(tagDrawables.get(2));
			} else {
				if(!tagLoading.get(2)) {
					attachPositions.add(position);
					tagThread = new TagDrawableThread(holder.attachAText, null, 2);
					tagThread.start();
				}
			}
			holder.attachAText.setVisibility(View.VISIBLE);
			StyleManager.applyTextColor(holder.attachAText);
		}
		if(((String)items.get(position).get("a_filename")).equals("null") || ((String)items.get(position).get("a_filename")).equals("")) {
			holder.attachBText.setVisibility(View.GONE);
		} else {
			if(tagDrawables.get(2) != null) {
				holder.attachBText.setBackgroundDrawable(tagDrawables.get(2));
			} else {
				if(!tagLoading.get(2)) {
					if(!attachPositions.contains(position)) attachPositions.add(position);
					tagThread = new TagDrawableThread(holder.attachBText, null, 2);
					tagThread.start();
				}
			}
			holder.attachBText.setVisibility(View.VISIBLE);
			StyleManager.applyTextColor(holder.attachBText);
		}
		if(items.get(position).get("Unit") != null && !items.get(position).get("Unit").equals("")) {
			holder.checkLayout.setVisibility(View.VISIBLE);
			holder.unitText.setText(" : " + (String)items.get(position).get("Unit"));
		} else {
			holder.checkLayout.setVisibility(View.GONE);
		}
		holder.teacherText.setText(" : " + (String)items.get(position).get("teacher"));
		
		int result;
		Bitmap cachedThumb = null;
		// Reads the index and bitmap in one locked block, because ThumbnailThread may trim the
		// lists between two separate reads.
		synchronized (thumbnailPositions) {
			result = thumbnailPositions.indexOf(position);
			if(result != -1 && thumbnails.size() > result) cachedThumb = thumbnails.get(result);
		}
		// A cache hit whose index is outside thumbnails leaves the image as it was.
		if(result != -1) {
			System.out.println("有圖源");
			if(cachedThumb != null) {
				holder.previewImage.setImageBitmap(cachedThumb);
			}
			
		} else {
			StyleManager.setVideoThumbnail(holder.previewImage);
			String fkeyId = (String) items.get(position).get("fkeyid");
			// A miss shows the default thumbnail and downloads only if no download for this fkeyid
			// is running; the thread clears the flag when it ends.
			if(!thumbnailLoading.get(fkeyId)) {
				System.out.println("沒有圖源, 開線程下載");
				thumbnailLoading.put(fkeyId, true);
				new ThumbnailThread(position, fkeyId).start();
			} else {
				System.out.println("沒有圖源, 但已經開線程下載");
			}
		}
		
	}

	@Override
	public CourseViewHolder onCreateViewHolder(ViewGroup viewGroup, int arg1) {
		View v = inflater.inflate(R.layout.item_course_content, viewGroup, false);
		return new CourseViewHolder(v);
	}
	
	/**
	 * Looks up the row's views once. The start button, preview image and both attachment labels
	 * send their clicks to onClick below.
	 */
	class CourseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		LinearLayout backgroundLayout;
		ImageView pointImage;
		LinearLayout expiryLayout;
		LinearLayout startTimeLayout;
		LinearLayout endTimeLayout;
		NoAweText expiryText;
		NoAweText startTimeText;
		NoAweText endTimeText;
		NoAweText watchUserText;
		NoAweText watchOtherText;
		ImageView watchUserImage;
		TextView titleText;
		TextView timeText;
		TextView pointText;
		TextView teacherText;
		TextView unitText;
		ImageView previewImage;
		NoAweText startButton;
		NoAweText attachAText;
		NoAweText attachBText;
		LinearLayout checkLayout;
		LinearLayout nowPlayLayout;
		TextAwesome watchOtherImage;
		FrameLayout imgStartLayout;
		public CourseViewHolder(View itemView) {
			super(itemView);
			backgroundLayout = (LinearLayout)itemView.findViewById(R.id.courseContentItemBackground);
			pointImage = (ImageView) itemView.findViewById(R.id.pointImg);
			expiryLayout = (LinearLayout) itemView.findViewById(R.id.courseContentexpiryLayout);
			startTimeLayout = (LinearLayout) itemView.findViewById(R.id.courseContentStartTimeLayout);
			endTimeLayout = (LinearLayout) itemView.findViewById(R.id.courseContentEndTimeLayout);
			expiryText = (NoAweText) itemView.findViewById(R.id.courseContentexpiry);
			startTimeText = (NoAweText) itemView.findViewById(R.id.courseContentStartTime);
			endTimeText = (NoAweText) itemView.findViewById(R.id.courseContentEndTime);
			watchUserText = (NoAweText) itemView.findViewById(R.id.courseContentWatchUser);
			watchOtherText = (NoAweText) itemView.findViewById(R.id.courseContentWatchOther);
			watchOtherImage = (TextAwesome) itemView.findViewById(R.id.courseContentWatchOtherImg);
			watchUserImage = (ImageView) itemView.findViewById(R.id.courseContentWatchUserImg);
			titleText = (TextView) itemView.findViewById(R.id.courseContentTitle);
			timeText = (TextView) itemView.findViewById(R.id.courseContentTime);
			pointText = (TextView) itemView.findViewById(R.id.courseContentPoint);
			teacherText = (TextView) itemView.findViewById(R.id.courseContentTeacher);
			unitText = (TextView) itemView.findViewById(R.id.courseContentUnit);
			previewImage = (ImageView) itemView.findViewById(R.id.courseContentVideoPre);
			checkLayout = (LinearLayout) itemView.findViewById(R.id.courseContentCheck);
			startButton = (NoAweText) itemView.findViewById(R.id.courseContentStart);
			nowPlayLayout = (LinearLayout) itemView.findViewById(R.id.nowPlay);
			imgStartLayout = (FrameLayout) itemView.findViewById(R.id.imgStart);
			attachAText = (NoAweText) itemView.findViewById(R.id.attachAText);
			attachBText = (NoAweText) itemView.findViewById(R.id.attachBText);
			startButton.setOnClickListener(this);
			previewImage.setOnClickListener(this);
			attachAText.setOnClickListener(this);
			attachBText.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			// -1 means the holder is not bound to a row, for example during removal, so the click
			// is ignored.
			if(position == -1) return;
			switch(v.getId()) {
			case R.id.courseContentVideoPre:
			case R.id.courseContentStart:
				selectedPosition = position;
				// Decides whether to interrupt a video already on screen before the points
				// request. The same course switches unit at once. A finished video, or one still
				// loading, goes on without asking. A playing or paused video brings up the confirm
				// dialog.
				if(((InfoActivity) context).isVideoShowing()) {
					// "Same course" compares the "Course" titles, not the fkeyids.
					if(playerHost.getVideoData().get("Course").equals(items.get(position).get("Course"))) {
						Message msg = handler.obtainMessage(6);
						msg.arg1 = position;
						System.out.println("點擊同個課程不同影片");
						handler.sendMessage(msg);
						break;
					}
					if(playerHost.isVideoFinishedFlag()) {
						System.out.println("沒有影片正在播放, 不跳詢問視窗");
					} else if(!playerHost.isLoadingFlag()) {
						System.out.println("有影片正在播放或者暫停, 跳出詢問視窗");
						showConfirmDialog(position);
						break;
					} else {
						System.out.println("已經準備好, 不跳詢問視窗");
					}
				}
				// Reached when no video is on screen, or when no confirmation is needed.
				requestPoints(position);
				break;
			case R.id.attachAText:
			case R.id.attachBText:
				String filename = "";
				String fkeyId = "";
				Map<String, Object> params;
				// The download name is Course, then "(Unit)" if present, then "_1." or "_2." and
				// the stored filename. For example, "Math", "U1" and "pdf" give "Math(U1)_1.pdf".
				fkeyId = (String) items.get(position).get("fkeyid");
				filename = (String) items.get(position).get("Course");
				if(items.get(position).get("Unit") != null && !items.get(position).get("Unit").equals("")) {
					filename += "(" + (String) items.get(position).get("Unit") + ")";
				}
				
				params = new HashMap<String, Object>();
				params.put("fkeyid", fkeyId);
				params.put("mov", "N");
				params.put("type", "downloadattchfile.php?enc=");
				
				// attachAText sends attach "F" with q_filename; attachBText sends "A" with
				// a_filename.
				if(v.getId() == R.id.attachAText) {
					params.put("attach", "F");
					filename += "_1.";
					filename += (String) items.get(position).get("q_filename");
				} else {
					params.put("attach", "A");
					filename += "_2.";
					filename += (String) items.get(position).get("a_filename");
				}
				params.put("filename", filename);
				
				//更新對話窗
				Fragment fragment = fragmentManager.findFragmentById(R.id.dialogFragmentLayout);
				// An empty dialog container gets the fragment tagged "homeDialog", or a new one,
				// with the params set before the replace. commitAllowingStateLoss lets it run even
				// after the activity state is saved.
				if(fragment == null) {
					fragment = fragmentManager.findFragmentByTag("homeDialog");
					if(fragment == null) {
						fragment = new HomeDialogFragment();
					}
					((HomeDialogFragment) fragment).setParams(params);
					fragmentManager.beginTransaction()
						.setTransition(4097)
						.replace(R.id.dialogFragmentLayout, fragment, "homeDialog")
						.commitAllowingStateLoss();
				} else {
					// A HomeDialogFragment already shown is reused: new params, then initViews. A
					// NullPointerException from initViews is only printed.
					if(fragment instanceof HomeDialogFragment) {
						((HomeDialogFragment) fragment).setParams(params);
						try{
							((HomeDialogFragment) fragment).initViews();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
		}
		
	}
	/**
	 * Downloads the "big" preview for one video on thumbExecutor and caches it by adapter
	 * position. The thread blocks on task.get(), which is why the work runs off the handler's
	 * thread.
	 */
	private class ThumbnailThread extends Thread {
		int position;
		String fkeyId;
		Bitmap bitmap;
		ThumbnailThread(int position, String fkeyId) {
			this.position = position;
			this.fkeyId = fkeyId;
		}
		@Override
		public void run() {
			List<Object> postParams = new ArrayList<Object>();
			
			postParams.add(fkeyId);
			postParams.add("big");
			AsyncTask<String, Integer, List<Object>> task = new ApiRequestTask(context, postParams);
			// The request is built from the fkeyid and "big"; the first element of the task's
			// result list is taken as the Bitmap.
			task.executeOnExecutor(thumbExecutor, "viewmovie.php?enc=");
			requestTasks.add((ApiRequestTask) task);
			
			bitmap = null;
			try {
				// Any failure leaves bitmap null, so nothing is cached and the row is not redrawn.
				bitmap = (Bitmap)task.get().get(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			requestTasks.remove(task);
			if(bitmap != null) {
				synchronized (thumbnailPositions) {
					thumbnailPositions.add(position);
					thumbnails.add(bitmap);
					// The cache holds at most 15 pictures; the 16th insert drops the oldest
					// position and bitmap together.
					if(thumbnailPositions.size() > 15) {
						thumbnailPositions.remove(0);
						thumbnails.remove(0);
					}
				}
				bitmap = null;
				
				Message msg = handler.obtainMessage(1);
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
			// Cleared on success and failure alike, so a failed download is tried again the next
			// time the row binds.
			thumbnailLoading.put(fkeyId, false);
		}
	}
	/**
	 * Fetches the play info for one video on requestExecutor and stores it in the shared playInfo
	 * field. It then sends message 4 for a new video, message 5 for the one already loaded, or
	 * message 153 on failure.
	 */
	private class PlayInfoThread extends Thread {
		int position;
		PlayInfoThread(int position) {
			this.position = position;
		}
		/**
		 * A null response returns null. Malformed JSON returns an empty map. A missing "Group" or
		 * "Course" object throws a NullPointerException that is caught, so the map keeps only the
		 * keys put before it.
		 */
		Map<String, Object> parsePlayInfo(String data) {
			if(data == null) return null;
			Map<String, Object> result = new HashMap<String, Object>();
			try {
				JSONObject jsRoot = new JSONObject(data);
				result.put("play_id", jsRoot.optString("play_id"));
				JSONObject jsGroup = jsRoot.optJSONObject("Group");
				result.put("sID", jsGroup.optString("sID"));
				result.put("sName", jsGroup.optString("sName"));
				result.put("sNameAlisa", jsGroup.optString("sNameAlisa"));
				JSONObject jsCourse = jsRoot.optJSONObject("Course");
				result.put("fkeyid", jsCourse.optString("fkeyid"));
				result.put("media", jsCourse.optString("media"));
				result.put("Course", jsCourse.optString("Course"));
				result.put("sub_mp4", jsCourse.optString("sub_mp4"));
				result.put("Unit", jsCourse.optString("Unit"));
				result.put("teacher", jsCourse.optString("teacher"));
				result.put("time_log", jsCourse.optString("time_log"));
				result.put("q_filename", jsCourse.optString("q_filename"));
				result.put("a_filename", jsCourse.optString("a_filename"));
				result.put("StudGroup", jsCourse.optString("StudGroup"));
				result.put("play_sec", jsCourse.optString("play_sec"));
				result.put("resolution", jsCourse.optString("resolution"));
				result.put("HLS", jsCourse.optString("HLS"));
				result.put("type", jsCourse.optString("type"));
				JSONObject jsView = jsCourse.optJSONObject("view");
				if(jsView != null) {
					result.put("start_time", jsView.optString("playtime"));
					result.put("end_time", jsView.optString("endtime"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		public void run() {
			// The request carries the fkeyid and the number 2; PointsRequestThread uses the same
			// endpoint with 3 and 1.
			List<Object> postParams = new ArrayList<Object>();
			
			postParams.add((String) items.get(position).get("fkeyid"));
			postParams.add(2);
			AsyncTask<String, Integer, List<Object>> task = new ApiRequestTask(context, postParams);
			task.executeOnExecutor(requestExecutor, "studmovie.php?enc=");
			requestTasks.add((ApiRequestTask) task);
			
			// A cancelled request leaves cancelled true and sends no message, so the retry screen
			// appears only for other failures.
			boolean cancelled = false;
			try {
				playInfo = parsePlayInfo((String) task.get().get(0));
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (CancellationException e) {
				cancelled = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An empty map, from unparseable data, counts as failure just like null.
			if(playInfo == null || playInfo.size() <= 0) {
				if(!cancelled) {
					handler.sendEmptyMessage(153);
				}
			} else {
				Message msg = handler.obtainMessage(4);
				// Matching fkeyids mean the tapped video is already loaded: message 5 only resets
				// the screen, and the player's video data is left untouched.
				if(playerHost.getVideoData() != null && playerHost.getVideoData().get("fkeyid").equals(playInfo.get("fkeyid"))) {
					System.out.println("點擊同個影片");
					msg.what = 5;
				}
				// Only a different video replaces the player's data before message 4 reports the
				// start of playback.
				if(msg.what == 4) playerHost.setVideoData(playInfo);
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * Asks the server for the point and access state of one video before playback and stores it in
	 * pointsInfo. It answers with message 2 for a server error, 3 to check access, or 153 for a
	 * failed request.
	 */
	private class PointsRequestThread extends Thread {
		int position;
		PointsRequestThread(int position) {
			this.position = position;
		}
		/**
		 * A missing "error" key makes getString throw, which leaves an empty map and so the retry
		 * screen. A missing "restud" becomes "false".
		 */
		Map<String, Object> parsePoints(String data) {
			if(data == null) return null;
			Map<String, Object> result = new HashMap<String, Object>();
			try {
				JSONObject jsRoot = new JSONObject(data);
				result.put("error", jsRoot.getString("error"));
				result.put("restud", jsRoot.has("restud")?jsRoot.getString("restud"):"false");
				result.put("access", jsRoot.optString("access"));
				result.put("movpoints", jsRoot.optString("movpoints"));
				result.put("points", jsRoot.optString("points"));
				Log.d("目前學生點數", jsRoot.optString("points") + " 點");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		public void run() {
			List<Object> postParams = new ArrayList<Object>();
			
			postParams.add((String) items.get(position).get("fkeyid"));
			postParams.add(3);
			postParams.add((int)1);
			AsyncTask<String, Integer, List<Object>> task = new ApiRequestTask(context, postParams);
			task.executeOnExecutor(requestExecutor, "studmovie.php?enc=");
			requestTasks.add((ApiRequestTask) task);
			String result = "";
			//stays false only when the request was cancelled
			boolean finished = false;
			try {
				result = (String) task.get().get(0);
				finished = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
				result = "";
				finished = true;
			} catch (ExecutionException e) {
				e.printStackTrace();
				result = "";
				finished = true;
			} catch (CancellationException e) {
			} catch (Exception e) {
				e.printStackTrace();
				result = "";
				finished = true;
			}
			
			// On any failure, result is the empty string; new JSONObject("") throws, so
			// parsePoints returns an empty map and the size check below catches it.
			pointsInfo = parsePoints(result);
			if(pointsInfo == null || pointsInfo.size() <= 0) {
				if(finished) {
					System.out.println("回傳開始囉 end~2");
					handler.sendEmptyMessage(153);
				} else {
					System.out.println("回傳開始囉 end~3");
				}
			} else {
				System.out.println("回傳開始囉 end~1");
				Message msg = handler.obtainMessage();
				// Any non-empty "error" text stops the chain and is shown as a toast; an empty one
				// continues to checkAccess with the row's position.
				if(!pointsInfo.get("error").equals("")) {
					System.out.println("獲取點數訊息有錯誤, 不能播放, 跳出錯誤訊息");
					msg.what = 2;
				} else {
					msg.what = 3;
					msg.arg1 = position;
				}
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * Loads one tag background through StyleManager on its own thread and stores it in
	 * tagDrawables[tagIndex]. It then sends message 9 so the rows recorded for that slot redraw.
	 */
	private class TagDrawableThread extends Thread {
		String tagName;
		int tagIndex;
		View tagView;
		TagDrawableThread(View tagView, String tagName, int tagIndex) {
			this.tagName = tagName;
			this.tagIndex = tagIndex;
			this.tagView = tagView;
		}
		@Override
		public void run() {
			// The list write comes from this worker thread; readers in onBindViewHolder see null
			// until it lands and keep the placeholder.
			tagDrawables.set(tagIndex, StyleManager.loadImageDrawable(tagView, null, tagName, false));
			tagLoading.put(tagIndex, false);
			// A null result sends no message, so the waiting rows stay on their current
			// background.
			if(tagDrawables.get(tagIndex) != null) {
				Message msg = handler.obtainMessage(9);
				msg.arg1 = tagIndex;
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * Reports a play event to the server for a play_id. The handler starts it with type "S" and
	 * duration 0 once play info is ready.
	 */
	private class PlayDurationThread extends Thread {
		String type;
		int durtion;
		String playid;
		PlayDurationThread(String type, int durtion, String playid) {
			this.type = type;
			this.durtion = durtion;
			this.playid = playid;
		}
		@Override
		public void run() {
			System.out.println("告訴srver要播放了 playid = " + playid);
			List<Object> postParams = new ArrayList<Object>();
			
			postParams.add(playid);
			postParams.add(type);
			postParams.add(durtion);
			
			AsyncTask<String, Integer, List<Object>> task = new ApiRequestTask(context, postParams);
			task.executeOnExecutor(requestExecutor, "playflvdurtion.php?enc=");
			requestTasks.add((ApiRequestTask) task);
			try {
				task.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Sent whether or not the report succeeded, so a failed report never blocks opening
			// the player.
			handler.sendEmptyMessage(7);//to open video
		}
	}
	/**
	 * Downloads the tapped video's preview when the cache has none. It hands the result, or null
	 * after a failure, to the player as the cover, then opens the player through message 8.
	 */
	private class PreviewLoadThread extends Thread {
		String fkeyId;
		PreviewLoadThread(int position, String fkeyId) {
			this.fkeyId = fkeyId;
		}
		@Override
		public void run() {
			List<Object> postParams = new ArrayList<Object>();
			
			postParams.add(fkeyId);
			postParams.add("big");
			AsyncTask<String, Integer, List<Object>> task = new ApiRequestTask(context, postParams);
			task.executeOnExecutor(previewExecutor, "viewmovie.php?enc=");
			requestTasks.add((ApiRequestTask) task);
			try {
				previewBitmap = (Bitmap)task.get().get(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Always reached, so a failed download sets a null cover.
			playerHost.setCoverBitmap(previewBitmap);
			previewBitmap = null;
			handler.sendEmptyMessage(8);
		}
	}
	/**
	 * Buttons of the confirm dialog; position is the tapped row.
	 */
	private class ConfirmClickListener implements View.OnClickListener {
		int position;
		ConfirmClickListener(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// "Yes" shows the loading view and passes the position and this adapter to reportSeek;
			// "no" only closes the dialog.
			if(v.getId() == R.id.positiveButton) {
				((InfoActivity) context).setLoadingVisible(true);
				playerHost.reportSeek(position, CourseContentAdapter.this);
			}
			// Reached for both buttons, so either one closes the dialog.
			confirmDialog.cancel();
		}
	}
	/**
	 * Buttons of the low-points dialog: cancel only closes it, OK requests play info for the
	 * stored position and then closes it.
	 */
	private class PointDialogClickListener implements View.OnClickListener {
		int position;
		PointDialogClickListener(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.negativeButton:
				System.out.println("點下了cancel按鍵");
				pointDialog.cancel();
				break;
			case R.id.positiveButton:
				System.out.println("點下了ok按鍵");
				//取得播放資訊
				new PlayInfoThread(position).start();
				break;
			}
			// Runs after either case, so OK also closes the dialog.
			pointDialog.cancel();
		}
	}
}
