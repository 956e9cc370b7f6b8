/*
 * A full-screen overlay fragment whose "mov" entry in its params map selects one panel: login,
 * signup choices, file download, video, embedded web login or signup, QR scanning, a single image,
 * or a swipeable photo gallery. Callers pass params, keys, titles, a URL and listeners through
 * setters before it is attached. onActivityCreated then runs initViews, which looks up every view
 * and configures only the selected panel. Network work runs on plain threads that submit an
 * ApiRequestTask to a single-thread executor, block on its result, and report back by posting
 * numbered messages to uiHandler. uiHandler's switch updates views on the main thread and often
 * removes the fragment. resetState, onDestroyView and onDestroy cancel pending work, release the
 * camera, web view and adapters, shut the executors down, and restore the host activity's
 * orientation, fullscreen and drawer state.
 */
package app.account;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.LoginAdapter;
import app.adapters.PhotoBottomAdapter;

import camera.DialogInfo;

import decoding.CameraManager;
import decoding.DecoderThread;
import decoding.InactivityTimer;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.awesome.TextAwesome;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.AuthTask;
import com.obtatec.lol.utils.BitmapScaler;
import com.obtatec.lol.utils.DownloadManager;
import com.obtatec.lol.utils.DragImageView;
import com.obtatec.lol.utils.FullyLinearLayoutManager;
import com.obtatec.lol.utils.ImageCache;
import com.obtatec.lol.utils.MessageDialog;
import com.obtatec.lol.utils.QRImageView;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec_itraining_juguang.lol.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeDialogFragment extends Fragment implements SurfaceHolder.Callback {

	/**
	 * Static, so every instance shares one dialog. handleDecodedResult replaces it with a fresh
	 * "common" dialog before each QR or gift-code lookup. The worker threads and handler cases 7,
	 * 8, 9, 16, 17 and 18 all act on whichever dialog is current, and it can stay on screen after
	 * this fragment is removed.
	 */
	private static MessageDialog mMessageDialog;
	/**
	 * Set in onCreate from getActivity() and cast to InfoActivity throughout, so only that
	 * activity can host this fragment. Because it is static, the activity of the most recently
	 * created instance is the one every instance uses.
	 */
	private static Context mActivity;
	/**
	 * Static, so the spinner state recorded by setLoginLayoutVisible carries over to the next
	 * instance and decides whether the "login" panel opens with the spinner showing.
	 */
	private static boolean loginLayoutVisible;
	/**
	 * Pixel height of the photo strip, read from a dimension resource in initViews. While the
	 * strip is visible, getTouchBounds subtracts it from the bottom of the touch area so taps on
	 * the strip are not read as swipes.
	 */
	public static int listHeight;

	/**
	 * Mode and item data from the caller. "mov" is read as a String by initViews, resetState,
	 * onConfigurationChanged, onPause, onStop and onDestroyView, so it must be set before any of
	 * them runs. Other keys such as "fkeyid", "filename", "resolution", "HLS", "deps" and "title"
	 * apply to particular modes.
	 */
	private Map<String, Object> params;
	/**
	 * Parallel lists for the gallery: the title of the key at index i in keyList is titleList's
	 * entry at i. currentKey is located by its index in keyList.
	 */
	private List<String> keyList, titleList;
	/**
	 * currentKey names the item being shown or downloaded, and the worker threads read it when
	 * they start. currentUrl is the page the "mail" panel loads, and its value decides whether web
	 * navigation is treated as a social login.
	 */
	private String currentKey, currentUrl;
	/**
	 * Created on the main Looper, so messages posted by worker threads are handled on the UI
	 * thread. The message number selects the action in handleMessage.
	 */
	public Handler uiHandler;

	private SurfaceView surfaceView;
	private BitmapProvider bitmapProvider;
	/**
	 * currentBitmap holds the full-resolution image once it has been fetched. preBitmap holds a
	 * smaller preview shown until the full image arrives. Both are rescaled to screenWidth by
	 * imageHeight before display.
	 */
	private Bitmap currentBitmap, preBitmap;
	private DragImageView dialogImage;
	private Resources resources;
	private ResultListener resultListener;
	private ProgressBar loadingBar, webLoadingBar;
	private LinearLayout backgroundLayout, webLayout, titleLayout, bottomLayout, fileDownloadLayout, loginLayout,
			webContent, webReloadStartLayout, loginLoading, loadingLayout, loadingFailLayout, nonrealWebTitle;
	private FrameLayout fileLayout, scanLayout, videoLayout, qrLayout, waitLayout;
	private TextAwesome fileIcon, nonrealWebCross, fileDownload;
	private NoAweText webTitleText, qrResultTitle;
	private Button downloadText;
	private TextView fileName, filePos, fileTitle, itemDepsText, nonRealLink;
	private TextAwesome backIcon;
	private Button fileCancel, cancelButton;
	/**
	 * rectLeft, rectTop, rectRight and rectBottom hold the scan square in screen pixels, computed
	 * in the "qr" branch. linkColor is the text color applied to links in a scanned non-app
	 * result.
	 */
	private int screenWidth, imageHeight, contentHeight, rectLeft, rectTop, rectRight, rectBottom, linkColor;
	private int statusBarHeight;
	private WebView webView;
	/**
	 * Tasks started by the image, gallery and video threads. resetState cancels and clears them,
	 * which makes a thread blocked in get() receive a CancellationException.
	 */
	private List<ApiRequestTask> pendingTasks = new ArrayList<>();
	private DownloadManager downloadManager;
	private QRImageView sideQrView;
	private ImageView resultBitmap, qrReturnIcon, qrCameraIcon, videoWaitImage;
	private NoAweText resultContent, fbSignUp, googleSignUp, normalSignUp, photoReload;
	private TextView qrCommandText;
	private LinearLayout dividerButton, caughClickLayout, resultLayout, resultExportFrame, resultTitleLayout,
			signupLayout, signupDivider, signupDivider2, signupSelect;
	private boolean userClicked;
	private DecoderThread decoderThread;
	private CameraManager cameraManager;
	private InactivityTimer inactivityTimer;
	private DialogInfo scanner;
	/**
	 * The scan square in screen coordinates. It is filled in the "qr" branch of initViews and
	 * converted to camera coordinates by computeScanRect.
	 */
	private Rect framingRect = new Rect();
	private View rootView;
	private ImageFetchThread imageFetchThread;
	private GalleryPhotoThread galleryPhotoThread;
	private PhotoBottomAdapter photoAdapter;
	public ImageCache imageCache;
	private LoginCheckThread loginCheckThread;
	private RecyclerView loginSelectList, preList;
	private Camera camera = null;
	/**
	 * framingRect mapped into camera preview pixels. getFramingRect returns this value, so it
	 * stays null until openCamera succeeds.
	 */
	private Rect scanRect = null;
	private String qrToken, videoUrl;
	private QrScanThread qrScanThread;
	private LinearLayoutManager preListLayoutManager;
	private FullyLinearLayoutManager loginLayoutManager;
	private FragmentManager fragmentManager;
	/**
	 * True between surfaceCreated and surfaceDestroyed of the scan surface. startScanner uses it
	 * to choose between opening the camera now and waiting for the surface.
	 */
	private boolean surfaceReady = false;
	private LoginAdapter loginAdapter;
	private VideoFragment videoFragment;
	private int videoHeight, videoWidth;
	/**
	 * Reused by getTouchBounds on every call to avoid allocating a new Rect for each touch event.
	 */
	private Rect visibleRect = new Rect();
	private int windowIndex = 0;
	private long positionMs = 0L;
	/**
	 * Reset to false by initViews. surfaceCreated starts the video lookup only while it is false.
	 */
	private boolean playbackStarted = false;
	/**
	 * Set by message 19. A tap on the play image retries the lookup only while it is true.
	 */
	private boolean videoLoadFailed = false;
	private ImageView playImage;
	/**
	 * Built in the "N" branch with the endpoint, key, file name and optional attachment. It is
	 * passed whole to DownloadManager.startDownload.
	 */
	private Map<String, String> downloadParams = new HashMap<>();
	/**
	 * Cached signup terms HTML. It stays empty until a SignupInfoThread fills it, and once filled
	 * it is reused for every later terms dialog.
	 */
	private String signupCondition = "";
	private MessageDialog signupConditionDialog;
	/**
	 * Each single-thread executor runs one kind of request in order. onDestroy shuts them all
	 * down, and any later submit throws RejectedExecutionException, which some threads catch to
	 * end quietly.
	 */
	private ExecutorService signupExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Threads that resetState interrupts and clears. Only the image and gallery fetch threads are
	 * added here.
	 */
	private List<Thread> threads = new ArrayList<>();
	private GiftCodeThread giftCodeThread;
	private ExecutorService loginExecutor = Executors.newSingleThreadScheduledExecutor();
	private SignupInfoThread signupInfoThread;
	private ExecutorService qrExecutor = Executors.newSingleThreadScheduledExecutor();
	private ExecutorService giftCodeExecutor = Executors.newSingleThreadScheduledExecutor();
	private ExecutorService imageExecutor;
	/**
	 * GiftCardThread adds its redeem task here. resetState clears the list without cancelling the
	 * tasks in it.
	 */
	private List<ApiRequestTask> exchangeTasks;
	private ExecutorService videoUrlExecutor;
	private MessageDialog notifyDialog, errorDialog, cameraErrorDialog;
	/**
	 * Filled by GiftCardThread from the redeem reply, and read by handleScanResult through its
	 * first entry only.
	 */
	private List<Map<String, Object>> resultList;

	/**
	 * Creates the remaining executors and the main-thread handler. The fragment can be constructed
	 * before it is attached, but the handler is bound to the main Looper, so it works from the
	 * start.
	 */
	public HomeDialogFragment() {
		imageExecutor = Executors.newSingleThreadScheduledExecutor();
		exchangeTasks = new ArrayList<>();
		videoUrlExecutor = Executors.newSingleThreadScheduledExecutor();
		uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Set only by the exchange-success cases 37 to 41. When it is not null after the
				// switch, handleScanResult opens the content for the exchanged item.
				String scanResult = null;
				switch (msg.what) {
				case 1:
					((InfoActivity) mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					break;
				// Posted by GalleryPhotoThread when a fetch that was not cancelled returned no
				// bitmap. It replaces the spinner with the reload control.
				case 153:
					loadingBar.setVisibility(View.GONE);
					photoReload.setVisibility(View.VISIBLE);
					break;
				// Posted by VideoUrlThread once it has a non-empty URL. The player fragment is
				// created only while videoFragment is null, so a repeated 3 leaves a running
				// player untouched.
				case 3:
					if (videoUrl != null && !videoUrl.isEmpty()) {
						waitLayout.setVisibility(View.GONE);
						caughClickLayout.setVisibility(View.GONE);
						loadingBar.setVisibility(View.GONE);
						if (videoFragment == null) {
							videoFragment = new VideoFragment();
							videoFragment.restoreState(videoUrl, windowIndex, positionMs, "home_dialog");
							fragmentManager.beginTransaction().replace(R.id.videoControll, videoFragment).commit();
						}
					}
					break;
				// The full image is in currentBitmap. In "photo" mode the swipe interceptor is
				// registered again because resetState in loadCurrentPhoto removed it. The image is
				// then scaled to the panel and the drag view reinitialised.
				case 4:
					System.out.println("原圖拿到, 設圖");
					if (((String) params.get("mov")).equals("photo")) {
						((InfoActivity) mActivity).addTouchListener(touchInterceptor);
					}
					loadingBar.setVisibility(View.GONE);
					currentBitmap = BitmapScaler.scaleBitmap(currentBitmap, screenWidth, imageHeight);
					dialogImage.setImageBitmap(currentBitmap);
					dialogImage.init(getActivity(), 3);
					break;
				// Autofocus loop. When a camera exists, focus is requested and queued copies of 5
				// are dropped. In every case the next 5 is scheduled two seconds later, so the
				// loop keeps running until something removes message 5, as resetState does.
				case 5:
					if (camera != null) {
						camera.autoFocus(null);
						uiHandler.removeMessages(5);
					}
					uiHandler.sendEmptyMessageDelayed(5, 2000L);
					break;
				// QR_Type 1 for a logged-in member: the host opens the course for the scanned
				// token, and this dialog is removed.
				case 6:
					System.out.println("跳到這裡來~~");
					((InfoActivity) mActivity).openQrCourse(msg.getData().getString("fkey"));
					fragmentManager.beginTransaction().remove(HomeDialogFragment.this).commit();
					break;
				// QR_Type 1 without login: the scanned token is passed to setPendingUserName, then
				// control falls into case 9 to show the login prompt QrScanThread prepared.
				case 7:
					((InfoActivity) mActivity).setPendingUserName(msg.getData().getString("fkey"));
					// fall through
				case 9:
					mMessageDialog.show();
					fragmentManager.beginTransaction().remove(HomeDialogFragment.this).commit();
					break;
				// Dismisses the shared dialog if one exists and tells the host that the QR dialog
				// has closed.
				case 8:
					if (mMessageDialog != null) {
						mMessageDialog.dismiss();
					}
					((InfoActivity) mActivity).onQrDialogClosed();
					break;
				// Password accepted: startQrScan runs the token lookup again with qrToken.
				case 16:
					startQrScan();
					ToastUtil.showInfoToast(resources.getString(R.string.password_true), mActivity);
					break;
				// Wrong password: the OK button, which passwordCallback had turned into a loading
				// label, gets its callback back so the user can try again.
				case 17:
					mMessageDialog.setOkButton(resources.getString(R.string.ok), passwordCallback);
					ToastUtil.showInfoToast(resources.getString(R.string.password_error), mActivity);
					break;
				// The password request failed or returned an unknown reply. The OK button is
				// restored as in case 17, with a load-failure toast.
				case 18:
					mMessageDialog.setOkButton(resources.getString(R.string.ok), passwordCallback);
					ToastUtil.showInfoToast(resources.getString(R.string.load_fail), mActivity);
					break;
				// No video URL. The error dialog is created once and reused. videoLoadFailed lets
				// a tap on the play image retry, and caughClickLayout is shown to receive that
				// tap.
				case 19:
					if (errorDialog == null) {
						errorDialog = new MessageDialog(mActivity, "error");
						errorDialog.setTitle(resources.getString(R.string.play_video_error));
					}
					String errorContent = resources.getString(R.string.error_content) + " : "
							+ resources.getString(R.string.error_content_io);
					errorDialog.showContent(errorContent);
					errorDialog.setOkButton(resources.getString(R.string.ok), errorDialogCallback);
					errorDialog.show();
					videoLoadFailed = true;
					loadingBar.setVisibility(View.GONE);
					caughClickLayout.setVisibility(View.VISIBLE);
					break;
				// Login confirmed by LoginCheckThread: a success toast, then the dialog closes
				// with the close transition.
				case 20:
					ToastUtil.showInfoToast(resources.getString(R.string.login_success), mActivity);
					fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
							.remove(HomeDialogFragment.this).commit();
					break;
				case 21:
					ToastUtil.showInfoToast(resources.getString(R.string.login_error), mActivity);
					fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
							.remove(HomeDialogFragment.this).commit();
					break;
				// The terms have loaded: they go into the open terms dialog. If they are still
				// empty, another fetch starts, and it posts 22 again at once or after two seconds.
				// Fetching therefore repeats every two seconds until the terms arrive or message
				// 22 is removed.
				case 22:
					if (signupCondition != null && !signupCondition.equals("")) {
						signupConditionDialog.showWebMessage(signupCondition);
					} else {
						signupInfoThread = new SignupInfoThread();
						signupInfoThread.start();
					}
					break;

				// Messages 33, 34 and 35 are redeem failures. 34 shows the server's own message
				// text from the bundle. All three close the dialog.
				case 33:
					ToastUtil.showErrorToast(resources.getString(R.string.exchange_fail), mActivity);
					fragmentManager.beginTransaction().remove(HomeDialogFragment.this).commit();
					break;
				case 34:
					ToastUtil.showErrorToast(msg.getData().getString("show_qr_exchang_msg"), mActivity);
					fragmentManager.beginTransaction().remove(HomeDialogFragment.this).commit();
					break;
				case 35:
					ToastUtil.showErrorToast(resources.getString(R.string.exchange_fail_401), mActivity);
					fragmentManager.beginTransaction().remove(HomeDialogFragment.this).commit();
					break;
				// Messages 37 to 41 are redeem results that toast and close the dialog. They also
				// set scanResult so handleScanResult can open what was redeemed.
				case 37:
					ToastUtil.showErrorToast(resources.getString(R.string.exchange_ok_301), mActivity);
					fragmentManager.beginTransaction().remove(HomeDialogFragment.this).commit();
					scanResult = "301";
					break;
				case 38:
					ToastUtil.showInfoToast(resources.getString(R.string.exchange_ok_201), mActivity);
					fragmentManager.beginTransaction().remove(HomeDialogFragment.this).commit();
					scanResult = "201";
					break;
				case 39:
					ToastUtil.showInfoToast(resources.getString(R.string.exchange_ok_202), mActivity);
					fragmentManager.beginTransaction().remove(HomeDialogFragment.this).commit();
					scanResult = "202";
					break;
				case 40:
					ToastUtil.showInfoToast(resources.getString(R.string.exchange_ok_300), mActivity);
					fragmentManager.beginTransaction().remove(HomeDialogFragment.this).commit();
					scanResult = "300";
					break;
				case 41:
					ToastUtil.showInfoToast(resources.getString(R.string.exchange_ok_200), mActivity);
					fragmentManager.beginTransaction().remove(HomeDialogFragment.this).commit();
					scanResult = "200";
					break;
				default:
					break;
				}
				if (scanResult != null) {
					handleScanResult(scanResult);
				}

			}
		};
	}

	/**
	 * Clears its own OK callback before dismissing. Case 19 attaches the callback again each time
	 * it shows the reused dialog.
	 */
	MessageDialog.OnClickCallback errorDialogCallback = new MessageDialog.OnClickCallback() {
		@Override
		public void onClick(View view) {
			errorDialog.setOkButton(resources.getString(R.string.ok), null);
			errorDialog.dismiss();
		}
	};

	/**
	 * The dialog is built once and reused. It is not cancelable, so the only way out is OK, whose
	 * callback also closes this fragment.
	 */
	private void showCameraError() {
		if (cameraErrorDialog == null) {
			cameraErrorDialog = new MessageDialog(mActivity, "error");
			cameraErrorDialog.setTitle(resources.getString(R.string.camera_error));
			cameraErrorDialog.showContent(resources.getString(R.string.try_after));
		}
		cameraErrorDialog.setOkButton(resources.getString(R.string.ok), cameraErrorCallback);
		cameraErrorDialog.setCancelable(false);
		cameraErrorDialog.show();
	}

	MessageDialog.OnClickCallback cameraErrorCallback = new MessageDialog.OnClickCallback() {
		@Override
		public void onClick(View view) {
			cameraErrorDialog.setOkButton(resources.getString(R.string.ok), null);
			cameraErrorDialog.dismiss();
			fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(HomeDialogFragment.this).commit();
		}
	};

	/**
	 * Shared handler for the dismiss controls. A click on the download entry starts the download
	 * and then falls into the close path, so starting a download also closes the dialog. The
	 * player fragment is removed in its own transaction before this fragment is removed.
	 */
	View.OnClickListener genericClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			userClicked = true;
			switch (view.getId()) {
			case R.id.fileDownloadLayout:
				ToastUtil.showInfoToast(
						resources.getString(R.string.start_download) + " : " + (String) params.get("filename"),
						mActivity);
				downloadManager.setStatusListener(downloadStatusListener);
				downloadManager.startDownload(downloadParams);
				// fall through: close the dialog after starting the download
			case R.id.back:
			case R.id.cancelButton:
			case R.id.downloadText:
			case R.id.fileCancel:
			case R.id.fileLayout:
			case R.id.loginLayout:
			case R.id.nonrealWebCross:
			case R.id.qrCodeReturn:
			case R.id.signupLayout:
			case R.id.videoLayout:
			case R.id.webLayout:
				System.out.println("準備關閉囉");
				if (videoFragment != null) {
					fragmentManager.beginTransaction().remove(videoFragment).commit();
				}
				fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(HomeDialogFragment.this).commit();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Reloads currentUrl with the stored session cookie sent as a request header, the same way the
	 * first load in the "mail" branch does it.
	 */
	View.OnClickListener reloadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Map<String, String> headers = new HashMap<>();
			headers.put("cookie", ApiRequestTask.sessionCookie);
			webView.loadUrl(currentUrl, headers);
		}
	};

	View.OnClickListener reloadPhotoListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			reloadPhoto();
		}
	};

	/**
	 * Plays the scan layer's open animation and builds a new scanner. The camera opens at once if
	 * the surface exists, otherwise when it is created.
	 */
	View.OnClickListener qrScanClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			playScanOpenAnimation();
			startScanner();
		}
	};

	/**
	 * Accepting the terms reuses this fragment. params is replaced by a "mail" map, the URL is
	 * switched to the fb registration page, the host's login listener is attached, and initViews
	 * runs again, which hides the signup panel and shows the web panel.
	 */
	MessageDialog.OnClickCallback fbAgreeCallback = new MessageDialog.OnClickCallback() {

		@Override
		public void onClick(View view) {

			signupConditionDialog.dismiss();
			Map<String, Object> params = new HashMap<>();
			params.put("mov", "mail");
			setParams(params);
			setUrl(MainActivity.fbRegistrationUrl);
			setResultListener(((InfoActivity) mActivity).loginResultListener);
			initViews();
		}
	};

	MessageDialog.OnClickCallback disagreeCallback = new MessageDialog.OnClickCallback() {

		@Override
		public void onClick(View view) {
			signupConditionDialog.dismiss();
		}
	};

	/**
	 * Same flow as fbAgreeCallback, but it switches to the google registration URL.
	 */
	MessageDialog.OnClickCallback googleAgreeCallback = new MessageDialog.OnClickCallback() {

		@Override
		public void onClick(View view) {

			signupConditionDialog.dismiss();
			Map<String, Object> params = new HashMap<>();
			params.put("mov", "mail");
			setParams(params);
			setUrl(MainActivity.googleRegistrationUrl);
			setResultListener(((InfoActivity) mActivity).loginResultListener);
			initViews();
		}
	};

	/**
	 * The terms dialog is created once, and its buttons are rebound on every click, so "agree"
	 * always leads to the provider that was tapped. If the terms are not cached, pending 22
	 * messages are dropped and a new fetch starts. The dialog is shown at once and filled when
	 * message 22 arrives.
	 */
	View.OnClickListener fbSignupClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (signupConditionDialog == null) {
				signupConditionDialog = new MessageDialog(mActivity, "common");
				signupConditionDialog.setTitle(resources.getString(R.string.signup_condition));
			}
			signupConditionDialog.setOkButton(resources.getString(R.string.agree), fbAgreeCallback);
			signupConditionDialog.setCancelButton(resources.getString(R.string.disagree), disagreeCallback);
			if (signupCondition != null && !signupCondition.equals("")) {
				signupConditionDialog.showWebMessage(signupCondition);
			} else {
				uiHandler.removeMessages(22);
				signupInfoThread = new SignupInfoThread();
				signupInfoThread.start();
			}
			signupConditionDialog.show();
		}
	};

	/**
	 * Email signup needs no terms dialog. The fragment is reused in "mail" mode pointed at the
	 * registration URL.
	 */
	View.OnClickListener normalSignupClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Map<String, Object> params = new HashMap<>();
			params.put("mov", "mail");
			setParams(params);
			setUrl(MainActivity.registrationUrl);
			setResultListener(((InfoActivity) mActivity).loginResultListener);
			initViews();
		}
	};

	/**
	 * Same flow as fbSignupClickListener, but it binds googleAgreeCallback to the agree button.
	 */
	View.OnClickListener googleSignupClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (signupConditionDialog == null) {
				signupConditionDialog = new MessageDialog(mActivity, "common");
				signupConditionDialog.setTitle(resources.getString(R.string.signup_condition));
			}
			signupConditionDialog.setOkButton(resources.getString(R.string.agree), googleAgreeCallback);
			signupConditionDialog.setCancelButton(resources.getString(R.string.disagree), disagreeCallback);
			if (signupCondition != null && !signupCondition.equals("")) {
				signupConditionDialog.showWebMessage(signupCondition);
			} else {
				uiHandler.removeMessages(22);
				signupInfoThread = new SignupInfoThread();
				signupInfoThread.start();
			}
			signupConditionDialog.show();
		}
	};

	/**
	 * While the status is Downloading, only the status button is shown, and a tap on it closes the
	 * dialog. Any other status brings back the download and cancel buttons and the divider.
	 */
	DownloadManager.StatusListener downloadStatusListener = new DownloadManager.StatusListener() {

		@Override
		public void onStatusChanged(DownloadManager.DownloadStatus status) {
			switch (status) {
			case Downloading:
				downloadText.setVisibility(View.VISIBLE);
				fileDownloadLayout.setVisibility(View.GONE);
				fileCancel.setVisibility(View.GONE);
				dividerButton.setVisibility(View.GONE);
				downloadText.setText(resources.getString(R.string.downloading));
				downloadText.setOnClickListener(genericClickListener);
				downloadText.setTextColor(Color.BLUE);
				break;

			default:
				downloadText.setVisibility(View.GONE);
				fileDownloadLayout.setVisibility(View.VISIBLE);
				fileCancel.setVisibility(View.VISIBLE);
				dividerButton.setVisibility(View.VISIBLE);
				fileDownloadLayout.setOnClickListener(genericClickListener);
				break;
			}
		}

		@Override
		public String getFileName() {
			return downloadParams.get("fileName");
		}

	};

	View.OnClickListener nonRealLinkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			nonRealLink.performClick();
		}
	};

	/**
	 * Returns early when the driver is already open, so a second surfaceCreated does not reopen
	 * it. The decoder thread is built at most once per scanner. The scan rectangle is computed
	 * after the driver reports its resolution. IOException and RuntimeException both end in the
	 * camera error dialog, which only the success path skips.
	 */
	private void openCamera(SurfaceHolder holder) {
		if (holder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		if (scanner.isOpen()) {
			return;
		}
		try {
			scanner.openDriver(holder);
			if (decoderThread == null) {
				decoderThread = new DecoderThread(((InfoActivity) mActivity), scanner, 768);
			}

			computeScanRect();
			return;
		} catch (IOException ioe) {
			System.out.println("這裡 1111: " + ioe.getMessage());
		} catch (RuntimeException e) {
			System.out.println("這裡  2222 : " + e.getMessage());
		}
		showCameraError();
	}

	/**
	 * Maps framingRect from surface pixels to camera preview pixels. The resolution's x and y are
	 * swapped to match the portrait orientation that the "qr" branch requests. Example: a
	 * resolution of 1920x1080 gives cameraWidth 1080 and cameraHeight 1920. On a 720x1280 surface,
	 * a 480 px square at left 120, top 320 maps to left 180, top 480, width 720, height 720.
	 * Multiplying before dividing keeps integer precision.
	 */
	private void computeScanRect() {
		int cameraWidth = scanner.getCameraResolution().y;
		int cameraHeight = scanner.getCameraResolution().x;
		int left = framingRect.left;
		int top = framingRect.top;
		int width = framingRect.right - left;
		int height = framingRect.bottom - top;

		int surfaceWidth = surfaceView.getWidth();
		int surfaceHeight = surfaceView.getHeight();
		int cameraRectLeft = left * cameraWidth / surfaceWidth;
		int cameraRectTop = top * cameraHeight / surfaceHeight;
		int cameraRectWidth = width * cameraWidth / surfaceWidth;
		int cameraRectHeight = height * cameraHeight / surfaceHeight;
		scanRect = new Rect(cameraRectLeft, cameraRectTop, cameraRectLeft + cameraRectWidth,
				cameraRectTop + cameraRectHeight);
	}

	/**
	 * Builds new camera, timer and scanner helpers on every call, and drops any earlier decoder so
	 * openCamera creates one bound to the new scanner. The camera opens now if the surface already
	 * exists.
	 */
	private void startScanner() {
		cameraManager = new CameraManager(((InfoActivity) mActivity));
		inactivityTimer = new InactivityTimer(((InfoActivity) mActivity));

		scanner = new DialogInfo(mActivity);
		decoderThread = null;

		if (surfaceReady) {
			openCamera(surfaceView.getHolder());
		} else {
			// Wait for surfaceCreated() before opening the camera.
			surfaceView.getHolder().addCallback(new ScanSurfaceCallback());
		}
		cameraManager.start();
	}

	private String extractQrToken(String content) {
		String urlRegex = null;
		if (MainActivity.webFunctionMap.get("qr").equals("1")) {
			String qrCode = "http://" + resources.getString(R.string.hostname) + "/?t=";
			String qrCodess = "https://" + resources.getString(R.string.hostname) + "/?t=";
			if (content.contains(qrCode)) {
				urlRegex = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
				Pattern urlPattern = Pattern.compile(urlRegex);
				Matcher matcher = urlPattern.matcher(content);
				if (matcher.find()) {
					return matcher.group();
				}
			} else if (content.contains(qrCodess)) {
				urlRegex = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
				Pattern urlPattern = Pattern.compile(urlRegex);
				Matcher matcher = urlPattern.matcher(content);
				if (matcher.find()) {
					return matcher.group();
				}
			}

		}
		return null;
	}

	/**
	 * Token links are checked first, so content that contains both markers is classed "qr". The
	 * method returns the literal constants "qr" and "buycvs", or null when neither marker appears.
	 */
	private String classifyQrCode(String content) {
		String qrCode = "http://" + resources.getString(R.string.hostname) + "/?t=";
		String qrCodess = "https://" + resources.getString(R.string.hostname) + "/?t=";
		String cvsCode = "http://" + resources.getString(R.string.hostname) + "/?gift=";
		String cvsCodess = "https://" + resources.getString(R.string.hostname) + "/?gift=";
		if (content.contains(qrCode) || content.contains(qrCodess)) {
			return "qr";
		}
		if (content.contains(cvsCode) || content.contains(cvsCodess)) {
			return "buycvs";
		}
		return null;
	}

	/**
	 * Uses only the first entry of resultList, which GiftCardThread filled before posting the
	 * message that leads here. The "course" value is parsed as a JSON object string. "cloud_id" is
	 * copied under "play_id" as well, and "fkeyid" under "fkey". A parse failure prints the stack
	 * trace and leaves exchangeClassInfo empty.
	 */
	private void handleScanResult(String scanResult) {
		Map<String, Object> params2 = new HashMap<String, Object>();
		params2.put("class", resultList.get(0).get("class"));
		params2.put("points", resultList.get(0).get("points"));
		params2.put("acpoints", resultList.get(0).get("acpoints"));
		params2.put("course", resultList.get(0).get("course"));
		params2.put("start", resultList.get(0).get("start"));
		params2.put("end", resultList.get(0).get("end"));
		Map<String, Object> exchangeClassInfo = new HashMap<String, Object>();
		JSONObject jsonObj = null;

		if (params2.get("course") != null) {
			try {
				jsonObj = new JSONObject((String) params2.get("course"));
				if (jsonObj.has("cloud_id")) {
					exchangeClassInfo.put("cloud_id", jsonObj.optString("cloud_id"));
					exchangeClassInfo.put("play_id", jsonObj.optString("cloud_id"));
				}
				exchangeClassInfo.put("expire", jsonObj.optString("expire"));
				exchangeClassInfo.put("teacher", jsonObj.optString("teacher"));
				exchangeClassInfo.put("Course", jsonObj.optString("Course"));
				exchangeClassInfo.put("Unit", jsonObj.optString("Unit"));
				exchangeClassInfo.put("StudGroup", jsonObj.optString("StudGroup"));
				exchangeClassInfo.put("sID", jsonObj.optString("sID"));
				exchangeClassInfo.put("fkeyid", jsonObj.optString("fkeyid"));
				exchangeClassInfo.put("fkey", jsonObj.optString("fkeyid"));
				exchangeClassInfo.put("q_filename", jsonObj.optString("q_filename"));
				exchangeClassInfo.put("a_filename", jsonObj.optString("a_filename"));
				exchangeClassInfo.put("resolution", jsonObj.optString("resolution"));
				exchangeClassInfo.put("filename", jsonObj.optString("filename"));
				exchangeClassInfo.put("thumb", jsonObj.optString("thumb"));
				exchangeClassInfo.put("HLS", jsonObj.optString("HLS"));
				exchangeClassInfo.put("media", jsonObj.optString("media"));
				exchangeClassInfo.put("sub_mp4", jsonObj.optString("sub_mp4"));

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		FragmentTransaction transaction;
		switch (scanResult) {
		// "201" opens the points exchange fragment in the content container. "202" opens the class
		// list fragment there. Both receive the first result entry's fields.
		case "201":
			System.out.println("cvspointstag");
			ExchangePointsFragment pointFragment = (ExchangePointsFragment) fragmentManager
					.findFragmentByTag("cvspointstag");
			// If a fragment with this tag already exists, nothing is committed, so repeated
			// results do not stack copies.
			if (pointFragment == null) {
				pointFragment = new ExchangePointsFragment();
				pointFragment.readArguments(params2);
				transaction = fragmentManager.beginTransaction().replace(R.id.contentFragment, pointFragment, "cvspointstag");
			} else {
				return;
			}
			transaction.commit();
			break;
		case "202":
			ExchangeClassListFragment classFragment = (ExchangeClassListFragment) fragmentManager
					.findFragmentByTag("cvsclasstag");
			if (classFragment == null) {
				classFragment = new ExchangeClassListFragment();
				classFragment.readArguments(params2);
				transaction = fragmentManager.beginTransaction().replace(R.id.contentFragment, classFragment, "cvsclasstag");
			} else {
				return;
			}
			transaction.commit();
			break;
		// "200" and "300" hand the parsed course fields to the host for playback. "301" and
		// anything else do nothing more here.
		case "200":
		case "300":
			((InfoActivity) mActivity).setVideoData(exchangeClassInfo);
			break;

		default:
			break;
		}

	}

	/**
	 * Looks up the news fragment by container id, then by tag. If neither finds one, the flag is
	 * set on a new instance that was never added. initViews calls this with true and onDestroyView
	 * with false.
	 */
	private void showNewsFragment(boolean visible) {
		Fragment f = fragmentManager.findFragmentById(R.id.newsContentFragment);
		if (f == null || !(f instanceof NewsContentFragment)) {
			f = fragmentManager.findFragmentByTag("newsContent");
			if (f == null) {
				f = new NewsContentFragment();
			}
		}
		((NewsContentFragment) f).setTouchDisabled(visible);
	}

	/**
	 * A horizontal strip of thumbnails for keyList. The adapter receives this fragment so it can
	 * call back into it.
	 */
	private void setupPreList() {
		preListLayoutManager = new LinearLayoutManager(mActivity);
		preListLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		preList.setLayoutManager(preListLayoutManager);

		photoAdapter = new PhotoBottomAdapter(mActivity, keyList, preList, this);
		preList.setAdapter(photoAdapter);
	}

	/**
	 * Applies the theme color only to a non-empty title. An empty string still clears the text.
	 */
	private void setTitleText(String title) {
		if (title != null && !title.equals("")) {
			StyleManager.applyTextColor(webTitleText);
		}
		webTitleText.setText(title);
	}

	/**
	 * The failure panel and the loading panel never show together: making either one visible hides
	 * the other.
	 */
	private void setLoadingFailVisible(boolean visible) {
		if (visible) {
			loadingFailLayout.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
		} else {
			loadingFailLayout.setVisibility(View.GONE);
		}
	}

	private void setLoadingVisible(boolean visible) {
		if (visible) {
			loadingFailLayout.setVisibility(View.GONE);
		}
		loadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setWebReloadVisible(boolean visible) {
		webReloadStartLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * pageFailed is reset when a page starts loading and set by onReceivedError. onPageFinished
	 * reads it to decide between showing the page and showing the reload panel.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		boolean pageFailed = false;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				webLoadingBar.setVisibility(View.VISIBLE);
				System.out.println("監聽到網頁跳轉事件 : " + url);
				if (currentUrl.equals(MainActivity.fbOauthUrl) || currentUrl.equals(MainActivity.googleOauthUrl)
						|| currentUrl.equals(MainActivity.fbRegistrationUrl)
						|| currentUrl.equals(MainActivity.googleRegistrationUrl)) {
					if (!url.contains(MainActivity.fbOauthUrl) && !url.contains(MainActivity.googleOauthUrl)
							&& !url.contains(MainActivity.fbRegistrationUrl) && !url.contains(MainActivity.googleRegistrationUrl)
							&& url.indexOf(MainActivity.communityBaseUrl) == 0
							&& !url.contains(MainActivity.communityBaseUrl + "/cgi")) {
						System.out.println("監聽到網頁跳轉事件 : 已成功登入, 返回");
						// Keeps only the first name=value pair of the cookie, up to the first ";".
						// For example "a=1; b=2" saves "a=1". LoginCheckThread then asks the
						// server whether that session is logged in.
						String cookieStr = CookieManager.getInstance().getCookie(currentUrl);
						System.out.println("監聽到網頁跳轉事件 : 關閉網頁視窗囉 得到cookie = ");
						if (cookieStr != null && !cookieStr.equals("")) {
							int pos = cookieStr.indexOf(";");
							if (pos != -1) {
								cookieStr = cookieStr.substring(0, pos);
							}
							System.out.println("監聽到網頁跳轉事件 : 儲存sessionid = ");
							System.out.println("監聽到網頁跳轉事件 : webview 帶入 session id = ");
							ApiRequestTask.saveSessionId(cookieStr);
						}
						loginCheckThread = new LoginCheckThread();
						loginCheckThread.start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			webLoadingBar.setVisibility(View.VISIBLE);
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			System.out.println("網頁開始載入 : " + url);
			setWebReloadVisible(false);
			webLoadingBar.setVisibility(View.VISIBLE);
			pageFailed = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// A failed load hides the web view and offers the reload panel. A successful load
			// shows the page.
			if (pageFailed) {
				System.out.println("網頁結束載入 (失敗) : " + url);
				setWebReloadVisible(true);
				webView.setVisibility(View.GONE);
				webLoadingBar.setVisibility(View.GONE);
			} else {
				webLoadingBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				System.out.println("網頁結束載入 (成功) : " + url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			System.out.println("網頁發生錯誤");
			pageFailed = true;
		}
	};

	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
		}
	};

	/**
	 * Unregisters itself from the host first, then removes this fragment with the close
	 * transition.
	 */
	InfoActivity.BackHandler backHandler = new InfoActivity.BackHandler() {

		@Override
		public void onBackRequested() {
			((InfoActivity) mActivity).setBackHandler(null);
			fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(HomeDialogFragment.this).commit();
		}
	};

	/**
	 * The view passed in is the password field, which is why it is cast to EditText. The OK button
	 * becomes a loading label with no callback, which blocks resubmission until message 17 or 18
	 * restores it.
	 */
	MessageDialog.OnClickCallback passwordCallback = new MessageDialog.OnClickCallback() {

		@Override
		public void onClick(View view) {
			((InfoActivity) mActivity).hideKeyboard();
			((InfoActivity) mActivity).hideImm(view);
			mMessageDialog.setOkButton(resources.getString(R.string.loading), null);
			String password = ((EditText) view).getText().toString();
			new PasswordCheckThread(password, qrToken).start();
		}

	};
	/**
	 * Hides the keyboard, dismisses the shared dialog and removes this fragment.
	 */
	MessageDialog.OnClickCallback dismissCallback = new MessageDialog.OnClickCallback() {

		@Override
		public void onClick(View view) {
			((InfoActivity) mActivity).hideKeyboard();
			((InfoActivity) mActivity).hideImm(view);
			mMessageDialog.dismiss();
			fragmentManager.beginTransaction().remove(HomeDialogFragment.this).commit();
		}
	};

	MessageDialog.OnClickCallback dismissCallback2 = new MessageDialog.OnClickCallback() {

		@Override
		public void onClick(View view) {
		}
	};

	MessageDialog.OnClickCallback errorDialogCallback3 = new MessageDialog.OnClickCallback() {

		@Override
		public void onClick(View view) {
			notifyDialog.setOkButton(resources.getString(R.string.ok), null);
			notifyDialog.dismiss();
		}
	};

	/**
	 * Replaces this dialog with a login dialog. A fragment tagged "homeDialog2" is reused if one
	 * exists, otherwise a new one is made. It gets "mov" = "login" and is placed in the dialog
	 * container under the tag "homeDialog".
	 */
	MessageDialog.OnClickCallback loginCallback = new MessageDialog.OnClickCallback() {

		@Override
		public void onClick(View view) {
			mMessageDialog.dismiss();
			HomeDialogFragment fragment = (HomeDialogFragment) fragmentManager.findFragmentByTag("homeDialog2");
			if (fragment == null) {
				fragment = new HomeDialogFragment();
			}
			Map<String, Object> params = new HashMap<>();
			params.put("mov", "login");
			fragment.setParams(params);
			fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.replace(R.id.dialogFragmentLayout, fragment, "homeDialog").commit();
		}
	};

	Animation.AnimationListener scanOpenListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			scanLayout.clearAnimation();
		}

	};

	/**
	 * The scan layer is hidden only after the close animation ends, so the animation stays visible
	 * while it plays.
	 */
	Animation.AnimationListener scanCloseListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			scanLayout.clearAnimation();
			scanLayout.setVisibility(View.GONE);
		}

	};

	/**
	 * Detaches itself from the surface, then starts the autofocus loop two seconds later.
	 */
	View.OnClickListener cancelIntroListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			surfaceView.setOnClickListener(null);
			uiHandler.sendEmptyMessageDelayed(5, 2000L);
		}
	};

	public DialogInfo getScanner() {
		return scanner;
	}

	/**
	 * Returns the camera-space scanRect, not the screen-space framingRect. It is null until
	 * openCamera succeeds.
	 */
	public Rect getFramingRect() {
		return scanRect;
	}

	/**
	 * Pauses the camera manager and cancels the inactivity timer.
	 */
	public void pauseScanner() {
		cameraManager.pause();
		inactivityTimer.cancel();
	}

	// Handles a decoded barcode, then shuts the camera down.
	public void onScanResult(Bundle bundle) {
		String resultStr = bundle.getString("result");
		byte[] compressedBitmap = bundle.getByteArray("barcode_bitmap");

		// The barcode image arrives compressed. It is decoded and copied into a mutable RGB_565
		// bitmap, or left null when no bytes were sent.
		Bitmap barcode = (compressedBitmap != null) ? BitmapFactory.decodeByteArray(compressedBitmap, 0,
				compressedBitmap.length, null).copy(Bitmap.Config.RGB_565, true) : null;

		// The result is handled while the scan views are still live. The driver, preview, decoder,
		// manager and timer are stopped afterwards.
		handleDecodedResult(resultStr, barcode);
		scanner.closeDriver();
		scanner.stopPreview();
		if (decoderThread != null) {
			decoderThread.quit();
			decoderThread = null;
		}
		cameraManager.stop();
		inactivityTimer.close();
		scanner.closeDriver();
		// When the surface is gone, this fragment's own SurfaceHolder callback is unregistered.
		if (!surfaceReady) {
			surfaceView.getHolder().removeCallback(HomeDialogFragment.this);
		}
	}

	/**
	 * Called by onDestroyView with the login state and the URL the dialog was opened on, only for
	 * the fb and google login or registration URLs.
	 */
	public interface ResultListener {
		void onResult(boolean isLogin, String url);
	}

	/**
	 * Hides the keyboard and starts a lookup for qrToken. The thread copies the token when it is
	 * constructed, so later changes to qrToken do not affect it.
	 */
	private void startQrScan() {
		System.out.println("連入qrcode");
		((InfoActivity) mActivity).hideKeyboard();
		((InfoActivity) mActivity).hideImm(getView());
		qrScanThread = new QrScanThread(qrToken);
		qrScanThread.start();

	}

	/**
	 * Hides the keyboard and sends the extracted gift code to GiftCodeThread.
	 */
	private void startCvsScan(String content) {

		System.out.println("連入CVS");
		((InfoActivity) mActivity).hideKeyboard();
		((InfoActivity) mActivity).hideImm(getView());
		giftCodeThread = new GiftCodeThread(content);
		giftCodeThread.start();
	}

	private String extractGiftCode(String content) {
		String urlRegex;
		if (MainActivity.webFunctionMap.get("buycvs").equals("1")) {
			String qrCode = "http://" + resources.getString(R.string.hostname) + "/?gift=";
			String qrCodess = "https://" + resources.getString(R.string.hostname) + "/?gift=";
			String giftStr = null;
			if (content.contains(qrCode)) {
				giftStr = content.substring(qrCode.length());
			} else if (content.contains(qrCodess)) {
				giftStr = content.substring(qrCodess.length());
			}
			if (giftStr != null) {
				urlRegex = "[a-zA-Z0-9]+";
				Pattern urlPattern = Pattern.compile(urlRegex);
				Matcher matcher = urlPattern.matcher(giftStr);
				if (matcher.find()) {
					return matcher.group();
				}
			}
		}
		return null;
	}

	/**
	 * Three outcomes. A token link with a UUID starts the QR lookup with a fresh dialog and the
	 * loading panel. A gift link with a code starts the gift-code lookup. Anything else is shown
	 * as a tappable link next to the captured image, and the scan layer closes.
	 */
	private void handleDecodedResult(String resultStr, Bitmap bitmap) {

		String codeType = classifyQrCode(resultStr);
		String eCode = extractQrToken(resultStr);
		String gift_code = extractGiftCode(resultStr);

		Log.d("QR", "TYPE:" + codeType + " gift_code" + gift_code);

		// classifyQrCode returns the literal constants "qr" and "buycvs". Equal string literals
		// are interned in Java, so these == comparisons match them.
		if (codeType == "qr" && eCode != null) {
			mMessageDialog = new MessageDialog(mActivity, "common");
			setLoadingVisible(true);
			System.out.println("真qrcode");
			qrToken = eCode;
			startQrScan();
		} else if (codeType == "buycvs" && gift_code != null) {
			Log.d("QR", "TYPE:" + codeType + " gift_code" + gift_code);
			mMessageDialog = new MessageDialog(mActivity, "common");
			startCvsScan(gift_code);
		} else {
			resultLayout.setVisibility(View.VISIBLE);
			resultBitmap.setImageBitmap(bitmap);
			// The raw text is HTML-escaped before it goes into both the href and the link text, so
			// characters such as < or & in the scanned text appear literally instead of becoming
			// markup.
			String encodedResult = TextUtils.htmlEncode(resultStr);
			String spannedLink = "<a href=\"" + encodedResult + "\">" + encodedResult + "</a>";
			resultContent.setText(Html.fromHtml(spannedLink));
			System.out.println("字串內容 : " + resultContent.getText());
			MovementMethod method = LinkMovementMethod.getInstance();
			resultContent.setMovementMethod(method);

			// Html.fromHtml creates URLSpans. Each one is replaced by a LinkSpan over the same
			// range, so the link is drawn in linkColor without an underline and opens through a
			// VIEW intent. clearSpans on the copy removes the originals first so the two kinds do
			// not stack.
			CharSequence text = resultContent.getText();
			if (text instanceof Spannable) {
				int end = text.length();
				Spannable sp = (Spannable) resultContent.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				style.clearSpans();// should clear old spans
				for (URLSpan url : urls) {
					LinkSpan myURLSpan = new LinkSpan(url.getURL(), linkColor);
					style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				resultContent.setText(style);
			} else {
				resultContent.setText(spannedLink);
			}
			playScanCloseAnimation();
		}
	}

	/**
	 * A link span that opens its URL through a browsable ACTION_VIEW intent and draws in the given
	 * color without an underline. startActivity throws ActivityNotFoundException when no app
	 * handles the intent.
	 */
	class LinkSpan extends ClickableSpan {
		private String url;
		private int color;

		LinkSpan(String url, int color) {
			this.url = url;
			this.color = color;
		}

		@Override
		public void onClick(View widget) {
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			it.addCategory(Intent.CATEGORY_BROWSABLE);
			startActivity(it);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(color);
			ds.setUnderlineText(false);
		}
	}

	/**
	 * The scan layer is made visible before the open animation starts. scanOpenListener clears the
	 * animation when it ends.
	 */
	private void playScanOpenAnimation() {
		scanLayout.setVisibility(View.VISIBLE);
		Animation openAnime = AnimationUtils.loadAnimation(mActivity, R.anim.qrcode_scan_open);
		openAnime.setAnimationListener(scanOpenListener);
		scanLayout.startAnimation(openAnime);
	}

	/**
	 * The close animation runs on a layer that is still visible. scanCloseListener hides the layer
	 * when the animation ends.
	 */
	private void playScanCloseAnimation() {
		Animation closeAnime = AnimationUtils.loadAnimation(mActivity, R.anim.qrcode_scan_close);
		closeAnime.setAnimationListener(scanCloseListener);
		scanLayout.startAnimation(closeAnime);
	}

	/**
	 * These setters only store values. initViews, the gallery and the worker threads read them
	 * later, so they should be set before the fragment is attached or before initViews runs again.
	 */
	public void setKeyList(List<String> keyList) {
		this.keyList = keyList;
	}

	public void setBitmapProvider(BitmapProvider bitmapProvider) {
		this.bitmapProvider = bitmapProvider;
	}

	public void setTitleList(List<String> titleList) {
		this.titleList = titleList;
	}

	public void setCurrentKey(String currentKey) {
		this.currentKey = currentKey;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setUrl(String url) {
		this.currentUrl = url;
	}

	public void setResultListener(ResultListener listener) {
		resultListener = listener;
	}

	/**
	 * Stops work for the previous item before a new one loads. It removes the swipe interceptor,
	 * which case 4 or a cache hit adds back. It cancels tasks, interrupts fetch threads and drops
	 * both bitmaps. It also removes queued messages 1 to 5 and 22 so late results for the old item
	 * are not applied. Message 153 is not removed here; onDestroyView removes it.
	 */
	private void resetState() {
		((InfoActivity) mActivity).removeTouchListener(touchInterceptor);
		InfoActivity.cancelAsyncTasks(pendingTasks);
		pendingTasks.clear();
		exchangeTasks.clear();
		InfoActivity.interruptThreads(threads);
		threads.clear();
		currentBitmap = null;
		// preBitmap is dropped on both branches. The non-video branch also logs when the old
		// preview has not been recycled.
		if (!((String) params.get("mov")).equals("Y")) {
			if (preBitmap != null) {
				if (!preBitmap.isRecycled()) {
					System.out.println("outOf 將preBmp 釋放");
				}
				preBitmap = null;
			}
		} else {
			preBitmap = null;
		}
		uiHandler.removeMessages(1);
		uiHandler.removeMessages(2);
		uiHandler.removeMessages(3);
		uiHandler.removeMessages(4);
		uiHandler.removeMessages(5);
		uiHandler.removeMessages(22);
	}

	/**
	 * Order matters. The selection and title are updated first, then resetState cancels work for
	 * the old photo, then the cache is checked. On a cache hit the image shows at once. On a miss,
	 * a preview comes from bitmapProvider, or from the strip adapter when the provider returns
	 * null, and a GalleryPhotoThread fetches the full image. Without a bitmapProvider no preview
	 * is attempted.
	 */
	public void loadCurrentPhoto() {
		loadingBar.setVisibility(View.VISIBLE);

		dialogImage.setImageBitmap(null);

		int index = keyList.indexOf(currentKey);
		itemDepsText.setText(getTitle(currentKey));
		photoAdapter.setSelectedPosition(index);

		resetState();

		currentBitmap = imageCache.get(currentKey);
		if (currentBitmap != null) {
			if (((String) params.get("mov")).equals("photo")) {
				((InfoActivity) mActivity).addTouchListener(touchInterceptor);
			}
			loadingBar.setVisibility(View.GONE);
			currentBitmap = BitmapScaler.scaleBitmap(currentBitmap, screenWidth, imageHeight);
			dialogImage.setImageBitmap(currentBitmap);
			dialogImage.init(getActivity(), 3);
		} else {
			if (bitmapProvider != null) {
				preBitmap = bitmapProvider.getBitmap(index);
				if (preBitmap != null) {
					preBitmap = BitmapScaler.scaleBitmap(preBitmap, screenWidth, imageHeight);
					dialogImage.setImageBitmap(preBitmap);
					dialogImage.init(getActivity(), 3);
				} else if (photoAdapter != null) {
					preBitmap = photoAdapter.getBitmap(index);
					if (preBitmap != null) {
						preBitmap = BitmapScaler.scaleBitmap(preBitmap, screenWidth, imageHeight);
						dialogImage.setImageBitmap(preBitmap);
						dialogImage.init(getActivity(), 3);
					}
				}
			}
			galleryPhotoThread = new GalleryPhotoThread();
			threads.add(galleryPhotoThread);
			galleryPhotoThread.start();
		}
	}

	/**
	 * Removes the swipe interceptor while the dragged image is past the screen edge and adds it
	 * back when the image returns.
	 */
	private DragImageView.OutScreenListener outScreenListener = new DragImageView.OutScreenListener() {

		@Override
		public void onOutScreen(boolean outOf) {
			if (outOf) {
				((InfoActivity) mActivity).removeTouchListener(touchInterceptor);
			} else {
				((InfoActivity) mActivity).addTouchListener(touchInterceptor);
			}
		}
	};

	/**
	 * Turns single-finger horizontal swipes of more than 50 px into photo changes, and returns
	 * true for every event. A second finger marks the gesture as moved, so a pinch does nothing on
	 * release. Vertical or short movements do nothing. Example: down at x 400 and up at x 300 with
	 * a y change of 20 gives deltaX 100 > 20 and 400 − 300 > 50, so the next photo loads.
	 */
	private InfoActivity.TouchInterceptor touchInterceptor = new InfoActivity.TouchInterceptor() {

		float downX, upX, downY, upY, deltaX, deltaY;
		boolean moved;

		@Override
		public String getFragmentTag() {
			return "homeDialog";
		}

		// The whole visible area of the fragment, minus listHeight at the bottom while the
		// thumbnail strip is shown.
		@Override
		public Rect getTouchBounds() {
			getView().getGlobalVisibleRect(visibleRect);
			if (preList.getVisibility() == View.VISIBLE) {
				visibleRect.bottom -= listHeight;
			}
			return visibleRect;
		}

		@Override
		public boolean handleTouch(MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				moved = false;
				downX = event.getX();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_2_DOWN:
				moved = true;
				break;
			case MotionEvent.ACTION_UP: {
				if (moved) {
					break;
				}
				upX = event.getX();
				upY = event.getY();
				deltaY = Math.abs(upY - downY);
				deltaX = Math.abs(upX - downX);
				if (deltaX > deltaY) {
					int nextIndex = 0;
					if (downX - upX > 50) {
						if (keyList.indexOf(currentKey) < keyList.size() - 1) {
							nextIndex = keyList.indexOf(currentKey) + 1;
						} else if (keyList.indexOf(currentKey) != keyList.size() - 1) {
							break;
						}
						// on the last photo, wrap around to the first one
					} else if (upX - downX > 50) {
						if (keyList.indexOf(currentKey) > 0) {
							nextIndex = keyList.indexOf(currentKey) - 1;
						} else if (keyList.indexOf(currentKey) == 0) {
							nextIndex = keyList.size() - 1;
						} else {
							break;
						}
					} else {
						break;
					}
					currentKey = keyList.get(nextIndex);
					loadCurrentPhoto();
				}
				break;
			}
			default:
				break;
			}
			return true;
		}

	};

	/**
	 * Fetches the signup terms off the UI thread and posts 22: at once when the terms have loaded,
	 * otherwise 2 s later, so that 22 fetches them again.
	 */
	private class SignupInfoThread extends Thread {
		@Override
		public void run() {
			// Runs the request only while no terms are cached.
			if (signupCondition == null || signupCondition.equals("")) {
				ApiRequestTask signupTask = new ApiRequestTask(mActivity, null);
				try {
					// Blocks this thread until the request finishes. The first element of the
					// result list is taken as the terms text.
					signupTask.executeOnExecutor(signupExecutor, new String[] { "show_user_regiser_info.php?enc=" });
					signupCondition = (String) signupTask.get().get(0);
				} catch (RejectedExecutionException e) {
					// Started by message 22 after the dialog closed and shut its executors down.
					return;
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				if (signupCondition != null && !signupCondition.equals("")) {
					uiHandler.sendEmptyMessage(22);
				} else {
					uiHandler.sendEmptyMessageDelayed(22, 2000L);
				}
			}
		}

	};

	/**
	 * Can run more than once on the same view, because the signup callbacks rerun it with new
	 * params, so it looks up every view and rebinds listeners each time. The user-agent string is
	 * built from the device's manufacturer, model and Android release.
	 */
	public void initViews() {

		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		String sVersion = android.os.Build.VERSION.RELEASE;
		String sUserAgent = "Mozilla/5.0 (Linux; Android " + sVersion + "; " + manufacturer + " " + model
				+ ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.138 Mobile Safari/537.36";
		fragmentManager = getFragmentManager();
		playbackStarted = false;
		showNewsFragment(true);
		((InfoActivity) mActivity).hideKeyboard();
		((InfoActivity) mActivity).hideImm(getView());
		listHeight = resources.getDimensionPixelSize(R.dimen.photo_bottom_list_size);
		imageCache = new ImageCache(mActivity);
		((InfoActivity) mActivity).setBackHandler(backHandler);
		((InfoActivity) mActivity).setDrawerLocked(false);
		screenWidth = ((InfoActivity) mActivity).getScreenWidth();
		contentHeight = ((InfoActivity) mActivity).getScreenHeight();
		statusBarHeight = ((InfoActivity) mActivity).getStatusBarHeight();
		// contentHeight excludes the status bar. Every mode sizes its panels from it.
		contentHeight -= statusBarHeight;
		webReloadStartLayout = (LinearLayout) getView().findViewById(R.id.webReloadStartLayout);
		webTitleText = (NoAweText) getView().findViewById(R.id.webTitleText);
		caughClickLayout = (LinearLayout) getView().findViewById(R.id.caughClick);
		signupSelect = (LinearLayout) getView().findViewById(R.id.signupSelect);
		loadingLayout = (LinearLayout) getView().findViewById(R.id.loadingLayout);
		loadingFailLayout = (LinearLayout) getView().findViewById(R.id.loadingFailLayout);
		LinearLayout reloadStartLayout = (LinearLayout) getView().findViewById(R.id.reloadStartLayout);
		nonRealLink = (TextView) getView().findViewById(R.id.nonRealLink);
		resultExportFrame = (LinearLayout) getView().findViewById(R.id.qrCodeResultExportFrame);
		resultTitleLayout = (LinearLayout) getView().findViewById(R.id.qrCodeResultTitleLayout);
		qrCameraIcon = (ImageView) getView().findViewById(R.id.qrCodeCamera);
		qrReturnIcon = (ImageView) getView().findViewById(R.id.qrCodeReturn);
		qrResultTitle = (NoAweText) getView().findViewById(R.id.qrCodeResultTitle);
		scanLayout = (FrameLayout) getView().findViewById(R.id.qrCodeScanLayout);
		resultLayout = (LinearLayout) getView().findViewById(R.id.qrCodeResultLayout);
		resultBitmap = (ImageView) getView().findViewById(R.id.qrCodeResultBitmap);
		resultContent = (NoAweText) getView().findViewById(R.id.qrCodeResultContent);
		qrCommandText = (TextView) getView().findViewById(R.id.qrCommandText);
		qrLayout = (FrameLayout) getView().findViewById(R.id.qrLayout);
		surfaceView = (SurfaceView) getView().findViewById(R.id.qrView);
		sideQrView = (QRImageView) getView().findViewById(R.id.inSideView);
		cancelButton = (Button) getView().findViewById(R.id.cancelButton);
		loginLoading = (LinearLayout) getView().findViewById(R.id.loginLoading);
		photoReload = (NoAweText) getView().findViewById(R.id.photoReload);
		signupDivider = (LinearLayout) getView().findViewById(R.id.signupDivider);
		signupDivider2 = (LinearLayout) getView().findViewById(R.id.signupDivider2);
		loginSelectList = (RecyclerView) getView().findViewById(R.id.loginSelect);
		loginLayout = (LinearLayout) getView().findViewById(R.id.loginLayout);
		preList = (RecyclerView) getView().findViewById(R.id.preList);
		webLayout = (LinearLayout) getView().findViewById(R.id.webLayout);
		webContent = (LinearLayout) getView().findViewById(R.id.webContent);
		FrameLayout videoControl = (FrameLayout) getView().findViewById(R.id.videoControll);
		backgroundLayout = (LinearLayout) getView().findViewById(R.id.backgroundLayout);
		itemDepsText = (TextView) getView().findViewById(R.id.itemDepsNoHtml);
		webLoadingBar = (ProgressBar) getView().findViewById(R.id.webLoadingBar);
		signupLayout = (LinearLayout) getView().findViewById(R.id.signupLayout);
		fbSignUp = (NoAweText) getView().findViewById(R.id.fbSignUp);
		googleSignUp = (NoAweText) getView().findViewById(R.id.googleSignUp);
		normalSignUp = (NoAweText) getView().findViewById(R.id.normalSignUp);
		webLoadingBar.setVisibility(View.VISIBLE);
		webView = (WebView) getView().findViewById(R.id.itemDeps);
		// Loading is stopped, and timers are paused and resumed, so a web view paused by an
		// earlier onDestroyView runs again.
		webView.stopLoading();
		webView.pauseTimers();
		webView.resumeTimers();
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		WebSettings webSettings = webView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUserAgentString(sUserAgent);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		DisplayMetrics metrics = new DisplayMetrics();
		((InfoActivity) mActivity).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Picks a default zoom by screen density. Densities 240, 320 and 213 get FAR, 160 gets
		// MEDIUM and 120 gets CLOSE. Any other density keeps the web view's default.
		int mDensity = metrics.densityDpi;
		if (mDensity == 240) {
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		} else if (mDensity == 160) {
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		} else if (mDensity == 120) {
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		} else if (mDensity == 320 || mDensity == 213) {
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
		dialogImage = (DragImageView) getView().findViewById(R.id.dialogImage);
		loadingBar = (ProgressBar) getView().findViewById(R.id.loadingBar);
		videoWaitImage = (ImageView) getView().findViewById(R.id.videoWaitImg);
		waitLayout = (FrameLayout) getView().findViewById(R.id.waitLayout);
		videoLayout = (FrameLayout) getView().findViewById(R.id.videoLayout);
		playImage = (ImageView) getView().findViewById(R.id.showState);
		StyleManager.setPlayImage(playImage);
		fileLayout = (FrameLayout) getView().findViewById(R.id.fileLayout);
		fileName = (TextView) getView().findViewById(R.id.fileName);
		fileDownload = (TextAwesome) getView().findViewById(R.id.fileDownload);
		filePos = (TextView) getView().findViewById(R.id.filePos);
		fileTitle = (TextView) getView().findViewById(R.id.fileTitle);
		fileCancel = (Button) getView().findViewById(R.id.fileCancel);
		dividerButton = (LinearLayout) getView().findViewById(R.id.dividerButton);
		downloadText = (Button) getView().findViewById(R.id.downloadText);
		titleLayout = (LinearLayout) getView().findViewById(R.id.titleLayout);
		bottomLayout = (LinearLayout) getView().findViewById(R.id.bottomLayout);
		fileIcon = (TextAwesome) getView().findViewById(R.id.fileIcon);
		fileDownloadLayout = (LinearLayout) getView().findViewById(R.id.fileDownloadLayout);
		backIcon = (TextAwesome) getView().findViewById(R.id.back);
		StyleManager.applyDefaultStyle(backIcon, false);
		nonrealWebTitle = (LinearLayout) getView().findViewById(R.id.nonrealWebTitle);
		nonrealWebCross = (TextAwesome) getView().findViewById(R.id.nonrealWebCross);

		setLoadingVisible(false);
		setLoadingFailVisible(false);
		caughClickLayout.setVisibility(View.GONE);

		// Layout params of videoLayout. The "Y", "qr", "img" and "photo" branches write their size
		// into it. "mail" reassigns the variable to webContent's params instead.
		ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();

		String mode = (String) params.get("mov");

		switch (mode) {
		// 登入
		case "login":
			photoReload.setVisibility(View.GONE);
			if (loginLayoutVisible) {
				setLoginLayoutVisible(true, true);
			} else {
				setLoginLayoutVisible(false, true);
			}
			signupLayout.setVisibility(View.GONE);
			qrLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
			loginLayout.setOnClickListener(genericClickListener);
			preList.setVisibility(View.GONE);
			webLayout.setVisibility(View.GONE);
			webContent.setVisibility(View.GONE);
			nonrealWebTitle.setVisibility(View.GONE);
			videoLayout.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			webLoadingBar.setVisibility(View.GONE);
			loginLayoutManager = new FullyLinearLayoutManager(mActivity);
			loginLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			StyleManager.applyDefaultStyle(loginSelectList, false);
			loginSelectList.setItemAnimator(new DefaultItemAnimator());
			loginSelectList.setLayoutManager(loginLayoutManager);
			loginAdapter = new LoginAdapter(mActivity, loginSelectList, this);
			loginSelectList.setLayoutManager(loginLayoutManager);
			loginSelectList.setAdapter(loginAdapter);
			break;

		// 註冊
		case "signup":
			this.photoReload.setVisibility(View.GONE);
			int signupBtnCount = 0;
			if (InfoActivity.fbLoginEnabled) {
				StyleManager.applyDefaultStyle(fbSignUp, false);
				fbSignUp.setOnClickListener(fbSignupClickListener);
				signupBtnCount = 1;
			} else {
				fbSignUp.setVisibility(View.GONE);
			}
			if (InfoActivity.googleLoginEnabled) {
				signupBtnCount++;
				StyleManager.applyDefaultStyle(googleSignUp, false);
				googleSignUp.setOnClickListener(googleSignupClickListener);
			} else {
				googleSignUp.setVisibility(View.GONE);
			}
			StyleManager.applyDefaultStyle(normalSignUp, false);
			normalSignUp.setOnClickListener(normalSignupClickListener);

			if (signupBtnCount == 1) {
				signupDivider.setVisibility(View.GONE);
			} else if (signupBtnCount == 0) {
				signupDivider.setVisibility(View.GONE);
				signupDivider2.setVisibility(View.GONE);
			}

			signupLayout.setVisibility(View.VISIBLE);
			signupLayout.setOnClickListener(genericClickListener);
			qrLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.GONE);
			preList.setVisibility(View.GONE);
			webLayout.setVisibility(View.GONE);
			webContent.setVisibility(View.GONE);
			nonrealWebTitle.setVisibility(View.GONE);
			videoLayout.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			webLoadingBar.setVisibility(View.GONE);
			StyleManager.applyDefaultStyle(signupSelect, false);
			break;

		// 下載檔案
		case "N":
			photoReload.setVisibility(View.GONE);
			currentKey = ((String) params.get("fkeyid"));
			downloadManager = DownloadManager.getInstance(mActivity);
			signupLayout.setVisibility(View.GONE);
			qrLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.GONE);
			preList.setVisibility(View.GONE);
			webLayout.setVisibility(View.GONE);
			webContent.setVisibility(View.GONE);
			backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
			StyleManager.applyDefaultStyle(titleLayout, false);
			StyleManager.applyDefaultStyle(bottomLayout, false);
			StyleManager.applyDefaultStyle(fileIcon, false);
			StyleManager.applyDefaultStyle(fileDownload, false);
			nonrealWebTitle.setVisibility(View.GONE);
			videoLayout.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			fileLayout.setVisibility(View.VISIBLE);
			fileLayout.setOnClickListener(genericClickListener);
			webLoadingBar.setVisibility(View.GONE);
			String fileNameStr = (String) params.get("filename");
			if (params.containsKey("type")) {
				downloadParams.put("type", "downloadattchfile.php?enc=");
				downloadParams.put("attach", (String) params.get("attach"));
			} else {
				downloadParams.put("type", "playcourse.php?enc=");
			}
			downloadParams.put("fkeyid", currentKey);
			downloadParams.put("fileName", fileNameStr);
			// When a download for this file name is already running, the panel opens in the
			// downloading state and reattaches the status listener so later status changes update
			// it.
			if (DownloadManager.isDownloading(fileNameStr)
					&& DownloadManager.getTaskStatus(fileNameStr) == DownloadManager.DownloadStatus.Downloading) {
				downloadText.setVisibility(View.VISIBLE);
				dividerButton.setVisibility(View.GONE);
				fileCancel.setVisibility(View.GONE);
				fileDownloadLayout.setVisibility(View.GONE);
				downloadText.setText(resources.getString(R.string.downloading));
				downloadText.setOnClickListener(genericClickListener);
				downloadText.setTextColor(Color.BLUE);
				downloadManager.setStatusListener(downloadStatusListener);
			} else {
				downloadText.setVisibility(View.GONE);
				fileDownloadLayout.setVisibility(View.VISIBLE);
				fileCancel.setVisibility(View.VISIBLE);
				dividerButton.setVisibility(View.VISIBLE);
				fileDownloadLayout.setOnClickListener(genericClickListener);
			}
			fileCancel.setOnClickListener(genericClickListener);

			new File(DownloadManager.downloadDir, fileNameStr);
			fileName.setText(getResources().getString(R.string.filename) + " : " + fileNameStr);
			filePos.setText(getResources().getString(R.string.save_location) + " : "
					+ DownloadManager.downloadDir.getAbsolutePath());
			fileTitle.setText(getResources().getString(R.string.file_download));
			StyleManager.applyTextColor(fileTitle);
			StyleManager.applyTextColor(fileCancel);
			break;

		// 影片
		case "Y":
			photoReload.setVisibility(View.GONE);
			caughClickLayout.setVisibility(View.GONE);
			((InfoActivity) mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			currentKey = ((String) params.get("fkeyid"));
			signupLayout.setVisibility(View.GONE);
			qrLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.GONE);
			preList.setVisibility(View.GONE);
			backgroundLayout.setBackgroundColor(Color.BLACK);
			backIcon.setOnClickListener(genericClickListener);
			nonrealWebTitle.setVisibility(View.GONE);
			fileLayout.setVisibility(View.GONE);
			videoLayout.setVisibility(View.VISIBLE);
			webLayout.setVisibility(View.GONE);
			webContent.setVisibility(View.GONE);
			layoutParams.width = screenWidth;
			layoutParams.height = contentHeight;
			webView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
			itemDepsText.setVisibility(View.VISIBLE);
			webLoadingBar.setVisibility(View.GONE);
			playImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (caughClickLayout.getVisibility() == View.VISIBLE) {
						caughClickLayout.setVisibility(View.GONE);
						if (videoLoadFailed) {
							startVideoPlayback();
						}
					}
				}
			});
			dialogImage.setVisibility(View.GONE);

			// The first two runs of digits in "resolution" become width and height. For
			// "1280x720", videoWidth is 1280 and videoHeight is 720. A value with fewer numbers
			// leaves the missing field at its earlier value.
			String resolutionStr = (String) params.get("resolution");
			Pattern patternNum = Pattern.compile("\\d+");
			Matcher number = patternNum.matcher(resolutionStr);
			if (number.find()) {
				videoWidth = Integer.parseInt(number.group());
			}
			if (number.find()) {
				videoHeight = Integer.parseInt(number.group());
			}
			itemDepsText.setText((String) params.get("title"));
			// A preview that is still usable becomes the waiting image. A recycled one is dropped.
			if (preBitmap != null) {
				if (!preBitmap.isRecycled()) {
					videoWaitImage.setImageBitmap(preBitmap);
				} else {
					preBitmap = null;
				}
			}
			waitLayout.setVisibility(View.VISIBLE);
			break;

		// 網頁登入/註冊
		case "mail":
			backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
			videoLayout.setVisibility(View.GONE);
			photoReload.setVisibility(View.GONE);
			webLayout.setOnClickListener(genericClickListener);
			signupLayout.setVisibility(View.GONE);
			qrLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.GONE);
			webLayout.setVisibility(View.VISIBLE);
			webContent.setVisibility(View.VISIBLE);
			nonrealWebTitle.setVisibility(View.VISIBLE);
			webView.setVisibility(View.VISIBLE);
			layoutParams = webContent.getLayoutParams();
			layoutParams.width = screenWidth - 100;
			layoutParams.height = contentHeight - 300;
			StyleManager.applyDefaultStyle(nonrealWebCross, false);
			StyleManager.applyDefaultStyle(nonrealWebTitle, false);
			nonrealWebCross.setOnClickListener(genericClickListener);

			if (currentUrl.equals(MainActivity.fbOauthUrl) || currentUrl.equals(MainActivity.googleOauthUrl)) {
				setTitleText(resources.getString(R.string.now_login));
			} else if (currentUrl.equals(MainActivity.fbRegistrationUrl)
					|| currentUrl.equals(MainActivity.googleRegistrationUrl)) {
				setTitleText(resources.getString(R.string.now_signup));
			} else if (currentUrl.equals(MainActivity.registrationUrl)) {
				setTitleText(resources.getString(R.string.sign_up));
			} else {
				setTitleText("");
			}
			// Session cookies are cleared, the stored session cookie is set for currentUrl and
			// synced, and the same cookie is also sent as a header on the first load.
			CookieSyncManager.createInstance(mActivity);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.removeSessionCookie();
			cookieManager.setCookie(currentUrl, ApiRequestTask.sessionCookie);
			CookieSyncManager.getInstance().sync();
			Map<String, String> headers = new HashMap<>();
			headers.put("cookie", ApiRequestTask.sessionCookie);
			webView.loadUrl(currentUrl, headers);
			webReloadStartLayout.setOnClickListener(reloadClickListener);
			break;

		// QR code 掃描
		case "qr":
			((InfoActivity) mActivity).videoLayout.setScrollX(((InfoActivity) mActivity).getScreenWidth());
			((InfoActivity) mActivity).contentLayout.setScrollX(((InfoActivity) mActivity).getScreenWidth());
			photoReload.setVisibility(View.GONE);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			screenWidth = ((InfoActivity) mActivity).getScreenWidth();
			contentHeight = ((InfoActivity) mActivity).getScreenHeight();
			layoutParams.width = screenWidth;
			layoutParams.height = contentHeight;
			signupLayout.setVisibility(View.GONE);
			qrLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
			cancelButton.setOnClickListener(genericClickListener);
			linkColor = StyleManager.getDefaultTextColor(resultContent);
			StyleManager.applyDefaultStyle(resultLayout, true);
			StyleManager.applyDefaultStyle(cancelButton, false);
			StyleManager.applyDefaultStyle(qrReturnIcon, false);
			StyleManager.applyDefaultStyle(qrCameraIcon, false);
			StyleManager.applyTextColor(qrResultTitle);
			StyleManager.applyDefaultStyle(resultTitleLayout, true);
			StyleManager.applyBackground(resultExportFrame, resources, true);

			qrReturnIcon.setOnClickListener(genericClickListener);
			qrCameraIcon.setOnClickListener(qrScanClickListener);
			preList.setVisibility(View.GONE);
			webLayout.setVisibility(View.GONE);
			webContent.setVisibility(View.GONE);
			nonrealWebTitle.setVisibility(View.GONE);
			videoLayout.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			webLoadingBar.setVisibility(View.GONE);
			// The scan square is two thirds of the smaller dimension, centered. Example: 1080 wide
			// by 1800 high gives min(720, 1200) = 720, left 180, right 900, top 540, bottom 1260.
			// The hint text's top margin is then 540 / 2 − 10 = 260, and the cancel button's
			// bottom margin is (1800 − 1260) / 2 − 20 = 250.
			int scanSquareLength = Math.min((int) (screenWidth * 2.0F / 3.0F), (int) (contentHeight * 2.0F / 3.0F));
			rectLeft = (screenWidth - scanSquareLength) / 2;
			rectRight = screenWidth - rectLeft;
			rectTop = (contentHeight - scanSquareLength) / 2;
			rectBottom = contentHeight - rectTop;
			framingRect.top = rectTop;
			framingRect.bottom = rectBottom;
			framingRect.left = rectLeft;
			framingRect.right = rectRight;
			sideQrView.setFrame(framingRect, mActivity);

			FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) qrCommandText.getLayoutParams();
			llp.topMargin = rectTop / 2 - 10;

			llp = (FrameLayout.LayoutParams) cancelButton.getLayoutParams();
			llp.bottomMargin = (contentHeight - rectBottom) / 2 - 20;

			startScanner();
			break;

		// 圖片
		case "img":
			currentKey = ((String) params.get("fkeyid"));
			photoReload.setVisibility(View.GONE);
			((InfoActivity) mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			signupLayout.setVisibility(View.GONE);
			qrLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.GONE);
			preList.setVisibility(View.GONE);
			nonrealWebTitle.setVisibility(View.GONE);
			dialogImage.setVisibility(View.VISIBLE);
			waitLayout.setVisibility(View.GONE);
			backgroundLayout.setBackgroundColor(Color.BLACK);
			backIcon.setOnClickListener(genericClickListener);
			String deps = (String) params.get("deps");
			if (deps == null || deps.equals("")) {
				deps = (String) params.get("title");
			}
			if (deps.charAt(0) == '<') {
				webLoadingBar.setVisibility(View.VISIBLE);
				webLayout.setVisibility(View.VISIBLE);
				webContent.setVisibility(View.VISIBLE);
				webView.setVisibility(View.INVISIBLE);
				itemDepsText.setVisibility(View.GONE);
				imageHeight = contentHeight / 2;
				webView.getLayoutParams().height = imageHeight;
				ViewGroup.LayoutParams linearLayoutParams = webContent.getLayoutParams();
				linearLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				linearLayoutParams.height = imageHeight;
				String dataWithLink = deps.replace("\\", "");
				webView.loadDataWithBaseURL(null, dataWithLink, "text/html", "utf-8", null);
			} else {
				webLoadingBar.setVisibility(View.GONE);
				webLayout.setVisibility(View.GONE);
				webContent.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);
				itemDepsText.setVisibility(View.VISIBLE);
				imageHeight = contentHeight;
				itemDepsText.setText(Html.fromHtml(deps));
			}
			layoutParams.width = screenWidth;
			layoutParams.height = imageHeight;
			fileLayout.setVisibility(View.GONE);
			videoLayout.setVisibility(View.VISIBLE);
			// A preview passed in through setPreBitmap is shown at once. A scaling failure is
			// printed and leaves the image empty until ImageFetchThread posts message 4.
			if (preBitmap != null) {
				try {
					preBitmap = BitmapScaler.scaleBitmap(preBitmap, screenWidth, imageHeight);
					dialogImage.setImageBitmap(preBitmap);
					dialogImage.init(getActivity(), 3);
				} catch (Exception e) {
					System.out.println("exception occ : " + e.getMessage());
				}
			}
			dialogImage.setScreen_H(imageHeight);
			dialogImage.setScreen_W(screenWidth);
			imageFetchThread = new ImageFetchThread("v");
			threads.add(imageFetchThread);
			imageFetchThread.start();
			break;

		// 相簿
		case "photo":
			photoReload.setVisibility(View.GONE);
			currentKey = ((String) params.get("fkeyid"));
			((InfoActivity) mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			signupLayout.setVisibility(View.GONE);
			qrLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.GONE);
			preList.setVisibility(View.VISIBLE);
			preList.setItemAnimator(new DefaultItemAnimator());
			preList.getLayoutParams().height = listHeight;
			loadingBar.setVisibility(View.VISIBLE);
			nonrealWebTitle.setVisibility(View.GONE);
			dialogImage.setVisibility(View.VISIBLE);
			waitLayout.setVisibility(View.GONE);
			backgroundLayout.setBackgroundColor(Color.BLACK);
			webLoadingBar.setVisibility(View.GONE);
			webLayout.setVisibility(View.GONE);
			webContent.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			itemDepsText.setVisibility(View.GONE);
			layoutParams.width = screenWidth;
			layoutParams.height = contentHeight;
			backIcon.setOnClickListener(genericClickListener);
			fileLayout.setVisibility(View.GONE);
			videoLayout.setVisibility(View.VISIBLE);
			imageHeight = contentHeight;
			itemDepsText.setVisibility(View.VISIBLE);
			itemDepsText.setText(getTitle(currentKey));
			dialogImage.setScreen_H(imageHeight);
			dialogImage.setScreen_W(screenWidth);
			dialogImage.setOutScreenListener(outScreenListener);
			photoReload.setOnClickListener(reloadPhotoListener);
			setupPreList();
			loadCurrentPhoto();
			break;

		default:
			break;
		}
	}

	/**
	 * A key that is not in keyList gives an empty title. Otherwise titleList must have an entry at
	 * the key's index.
	 */
	public String getTitle(String key) {
		int index = keyList.indexOf(key);
		if (index < 0) {
			return "";
		}
		return titleList.get(index);
	}

	/**
	 * Returns null when no bitmapProvider is set. Otherwise it passes the key's keyList index,
	 * which is −1 for an unknown key, to the provider.
	 */
	public Bitmap getBitmapForKey(String key) {
		Bitmap bitmap = null;
		if (bitmapProvider != null) {
			int index = keyList.indexOf(key);
			bitmap = bitmapProvider.getBitmap(index);
		}
		return bitmap;
	}

	/**
	 * HLS "0" asks the course endpoint for an MP4 URL. HLS "1" asks for the segmented stream, or
	 * for an MP4 path template below API 21. The literal string "null" means no video. Any
	 * exception, including a missing or non-numeric HLS value, is printed and no lookup starts.
	 */
	private void startVideoPlayback() {
		loadingBar.setVisibility(View.VISIBLE);
		try {
			if (!params.get("HLS").equals("null")) {
				int iHLS = Integer.parseInt((String) params.get("HLS"));
				Thread videoUrlThread = null;
				switch (iHLS) {
				case 0:
					System.out.println("這是個mp4影片");
					videoUrlThread = new VideoUrlThread("playcourse.php?enc=");
					break;
				case 1:
					System.out.println("這是個m3u8影片");
					if (Build.VERSION.SDK_INT < 21) {
						videoUrlThread = new VideoUrlThread("m/%s.mp4?enc=");
					} else {
						videoUrlThread = new VideoUrlThread("m/%s.m3u8?enc=");
					}
					break;
				default:
					break;
				}
				videoUrlThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works before initViews, when loginLoading is still null, but always records the flag for the
	 * next "login" panel. The dark style removes the panel background.
	 */
	public void setLoginLayoutVisible(boolean visible, boolean isDarkStyle) {
		if (loginLoading != null) {
			loginLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (isDarkStyle) {
				loginLoading.setBackgroundResource(0);
			} else {
				loginLoading.setBackgroundResource(R.drawable.style_login_layout);
			}
		}
		loginLayoutVisible = visible;
	}

	/**
	 * Only gallery mode reloads: the retry control is hidden and the current photo is loaded
	 * again.
	 */
	public void reloadPhoto() {
		if (((String) params.get("mov")).equals("photo")) {
			photoReload.setVisibility(View.GONE);
			loadCurrentPhoto();
		}
	}

	/**
	 * The player fragment's pause and stop are forwarded only in video mode. Resume is forwarded
	 * whenever a player exists.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (((String) params.get("mov")).equals("Y")) {
			if (videoFragment != null)
				videoFragment.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (videoFragment != null) {
			videoFragment.onResume();
		}
	}

	/**
	 * Starts the video URL lookup each time the fragment starts, in every mode. startVideoPlayback
	 * returns without a lookup when "HLS" is unusable.
	 */
	@Override
	public void onStart() {
		super.onStart();
		startVideoPlayback();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (((String) params.get("mov")).equals("Y")) {
			if (videoFragment != null)
				videoFragment.onStop();
		}
	}

	/**
	 * initViews runs here, after onCreateView, because it reads views through getView(). A
	 * NullPointerException during setup is printed and leaves the panel partly configured.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			initViews();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the screen size again and re-lays the current mode. rootView must already exist
	 * because the fullscreen button is looked up in it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		contentHeight = ((InfoActivity) mActivity).getScreenHeight();
		screenWidth = ((InfoActivity) mActivity).getScreenWidth();
		ImageView fullscreen = (ImageView) rootView.findViewById(R.id.exo_fullscreen);
		String scanMode = (String) params.get("mov");

		switch (scanMode) {
		// 圖片
		case "img":
			updateOrientation(newConfig);
			String deps = (String) params.get("deps");
			if (deps == null || deps.equals("")) {
				deps = (String) params.get("title");
			}
			if (deps.charAt(0) == '<') {
				imageHeight = contentHeight / 2;
				webView.getLayoutParams().height = imageHeight;
				String dataWithLink = deps.replace("\\", "");
				webView.loadDataWithBaseURL(null, dataWithLink, "text/html", "utf-8", null);
			} else {
				imageHeight = contentHeight;
			}

			if (currentBitmap != null) {
				currentBitmap = BitmapScaler.scaleBitmap(currentBitmap, screenWidth, imageHeight);
				dialogImage.setImageBitmap(currentBitmap);
			} else {
				preBitmap = BitmapScaler.scaleBitmap(preBitmap, screenWidth, imageHeight);
				dialogImage.setImageBitmap(preBitmap);
			}
			dialogImage.setScreen_H(imageHeight);
			dialogImage.setScreen_W(screenWidth);
			dialogImage.init(getActivity(), 3);
			break;

		// 網頁登入/註冊
		case "mail":
			ViewGroup.LayoutParams layoutParams = webContent.getLayoutParams();
			layoutParams.width = screenWidth - 100;
			layoutParams.height = contentHeight - 300;
			break;

		// 影片
		case "Y":
			// Landscape turns on fullscreen. The player parts are updated only once videoFragment
			// exists.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((InfoActivity) mActivity).setFullscreen(true);
				if (videoFragment != null) {
					fullscreen.setImageResource(R.drawable.exo_ic_fullscreen_exit);
					videoFragment.fullscreen = true;
				}
				LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(-1, -1);
				videoLayout.setLayoutParams(videoParams);
			} else {
				if (videoFragment != null) {
					fullscreen.setImageResource(R.drawable.exo_ic_fullscreen_enter);
					videoFragment.fullscreen = false;
				}
				((InfoActivity) mActivity).setFullscreen(false);
			}
			break;
		// The swipe interceptor is added again. The thumbnail strip is hidden in landscape and
		// shown in portrait, and the image is rescaled to the full content height.
		case "photo":
			updateOrientation(newConfig);
			((InfoActivity) mActivity).addTouchListener(touchInterceptor);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				preList.setVisibility(View.GONE);
			} else {
				preList.setVisibility(View.VISIBLE);
			}
			imageHeight = contentHeight;
			if (currentBitmap != null) {
				currentBitmap = BitmapScaler.scaleBitmap(currentBitmap, screenWidth, imageHeight);
				dialogImage.setImageBitmap(currentBitmap);
			} else {
				preBitmap = BitmapScaler.scaleBitmap(preBitmap, screenWidth, imageHeight);
				dialogImage.setImageBitmap(preBitmap);
			}
			dialogImage.setScreen_H(imageHeight);
			dialogImage.setScreen_W(screenWidth);
			dialogImage.init(getActivity(), 3);
			break;
		default:
			break;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * A created surface starts the video lookup unless playbackStarted is set. onScanResult and
	 * onDestroyView unregister this fragment as a callback.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!playbackStarted) {
			startVideoPlayback();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Inflates only once and returns the cached rootView afterwards, so the same views, and the
	 * references initViews stored, survive a view recreation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.dialog_home, container, false);
		}
		return rootView;
	}

	/**
	 * Looks up the scanned token on the server off the UI thread and parses the JSON reply into a
	 * flat map. Then, on the UI thread, it configures the shared message dialog according to
	 * QR_Type.
	 */
	private class QrScanThread extends Thread {

		Map<String, Object> qrResult;
		String token;

		QrScanThread(String token) {
			this.token = token;
		}

		/**
		 * The top-level QR_Type and fkey are written first, then overwritten by the "course"
		 * object's values when it is present, so the course's fkeyid wins as fkey. A JSON error
		 * returns whatever was filled so far, and run treats an empty map as no data.
		 */
		Map<String, Object> parseQrJson(String jsonString) {
			if (jsonString == null) {
				return null;
			}
			Map<String, Object> qrResult = null;
			qrResult = new HashMap<String, Object>();
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(jsonString);
				qrResult.put("QR_Type", jsonObj.optString("QR_Type"));
				qrResult.put("fkey", jsonObj.optString("fkey"));
				if (jsonObj.has("cloud_id")) {
					qrResult.put("cloud_id", jsonObj.optString("cloud_id"));
					qrResult.put("play_id", jsonObj.optString("cloud_id"));
				}
				qrResult.put("QR", jsonObj.optString("QR"));
				JSONObject courseObj = jsonObj.optJSONObject("course");
				if (courseObj != null) {
					qrResult.put("folder_id", courseObj.optString("folder_id"));
					qrResult.put("folder_name", courseObj.optString("folder_name"));
					qrResult.put("folder_order", courseObj.optString("folder_order"));
					qrResult.put("file_type", courseObj.optString("file_type"));
					qrResult.put("filename", courseObj.optString("filename"));
					qrResult.put("sub_dir", courseObj.optString("sub_dir"));
					qrResult.put("ftime", courseObj.optString("ftime"));
					qrResult.put("etime", courseObj.optString("etime"));
					qrResult.put("size", courseObj.optString("size"));
					qrResult.put("Hsize", courseObj.optString("Hsize"));
					qrResult.put("c_time", courseObj.optString("c_time"));
					qrResult.put("Action", courseObj.optString("Action"));
					qrResult.put("teacher", courseObj.optString("teacher"));
					qrResult.put("Course", courseObj.optString("Course"));
					qrResult.put("Unit", courseObj.optString("Unit"));
					qrResult.put("StudGroup", courseObj.optString("StudGroup"));
					qrResult.put("sID", courseObj.optString("sID"));
					qrResult.put("del", courseObj.optString("del"));
					qrResult.put("convert", courseObj.optString("convert"));
					qrResult.put("iphone", courseObj.optString("iphone"));
					qrResult.put("Duration", courseObj.optString("Duration"));
					qrResult.put("resolution", courseObj.optString("resolution"));
					qrResult.put("fps", courseObj.optString("fps"));
					qrResult.put("vtype", courseObj.optString("vtype"));
					qrResult.put("mov", courseObj.optString("mov"));
					qrResult.put("show", courseObj.optString("show"));
					qrResult.put("test", courseObj.optString("test"));
					qrResult.put("fkeyid", courseObj.optString("fkeyid"));
					qrResult.put("fkey", courseObj.optString("fkeyid"));
					qrResult.put("cgsize", courseObj.optString("cgsize"));
					qrResult.put("link_num", courseObj.optString("link_num"));
					qrResult.put("link_fld", courseObj.optString("link_fld"));
					qrResult.put("QR_Type", courseObj.optString("QR_Type"));
					qrResult.put("passwd", courseObj.optString("passwd"));
					qrResult.put("deps", courseObj.optString("deps"));
					qrResult.put("title", courseObj.optString("title"));
					qrResult.put("media", courseObj.optString("media"));
					qrResult.put("sub_mp4", courseObj.optString("sub_mp4"));
					qrResult.put("q_filename", courseObj.optString("q_filename"));
					qrResult.put("a_filename", courseObj.optString("a_filename"));
					qrResult.put("sub_mp4", courseObj.optString("sub_mp4"));

				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return qrResult;
		}

		private void handleQrResult() {
			// A QR_Type that is not numeric counts as 0. 1 requires login, 2 shows class info and
			// then plays or asks for a password, and 3 plays directly. Other values do nothing.
			int type = 0;
			try {
				type = Integer.parseInt((String) qrResult.get("QR_Type"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			Log.d("QR", "掃描完畢 1-1 : " + type);
			Log.d("QR", "掃描完畢 1-1 : " + qrResult);
			switch (type) {
			// Either way the token goes into the message bundle. Only the logged-out path prepares
			// the login prompt that case 7 shows.
			case 1:
				Message msg = null;
				if (MainActivity.isLoggedIn) {
					Bundle bundle = new Bundle();
					bundle.putString("fkey", token);
					msg = uiHandler.obtainMessage(6);
					msg.setData(bundle);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("fkey", token);
					msg = uiHandler.obtainMessage(7);
					msg.setData(bundle);
					mMessageDialog.setTitle(resources.getString(R.string.please_login));
					mMessageDialog.showContent(resources.getString(R.string.only_member_look));
					mMessageDialog.setOkButton(resources.getString(R.string.login), loginCallback);
				}
				uiHandler.sendMessage(msg);
				break;

			case 2:
				mMessageDialog.setTitle(resources.getString(R.string.video_info));
				mMessageDialog.showClassInfo((String) qrResult.get("StudGroup"), (String) qrResult.get("Course"),
						(String) qrResult.get("Unit"), (String) qrResult.get("teacher"), null, null);
				// With a cloud id, the host takes over playback and the dialog. Without one, a
				// password prompt is prepared, and message 9 shows it and removes this fragment.
				boolean hasCloudId = qrResult.containsKey("cloud_id");
				if (hasCloudId) {
					((InfoActivity) mActivity).setVideoDataWithCallback(qrResult, mMessageDialog);
				} else {
					mMessageDialog.setOkButton(resources.getString(R.string.ok), passwordCallback);
					mMessageDialog.showContent(resources.getString(R.string.please_enter_password));
					mMessageDialog.showPasswordInput(resources.getString(R.string.password), true);
					uiHandler.sendEmptyMessage(9);
				}
				break;

			case 3:
				((InfoActivity) mActivity).setVideoDataWithCallback(qrResult, mMessageDialog);
				break;
			}

		}

		@Override
		public void run() {

			// The token is the only request parameter. The password check sends the token plus the
			// password to the same endpoint.
			List<Object> params = new ArrayList<>();
			params.add(token);
			final ApiRequestTask task = new ApiRequestTask(mActivity, params);

			try {
				task.executeOnExecutor(qrExecutor, new String[] { "loljs.php?enc=" });
				qrResult = parseQrJson((String) task.get().get(0));
			} catch (RejectedExecutionException e) {
				// Started by message 16 after the dialog closed and shut its executors down.
				return;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}

			// On an interrupted or failed request qrResult stays null, and the no-data dialog,
			// with OK bound to dismissCallback, is shown.
			mMessageDialog.setCancelable(false);
			if (qrResult != null && qrResult.size() > 0) {
				System.out.println("掃描完畢1");
				((InfoActivity) mActivity).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mMessageDialog.setCancelButton(resources.getString(R.string.cancel), dismissCallback);
						handleQrResult();

					}
				});
			} else {
				System.out.println("掃描完畢2");
				((InfoActivity) mActivity).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mMessageDialog.setTitle(resources.getString(R.string.no_data));
						mMessageDialog.showContent(resources.getString(R.string.no_get_data));
						mMessageDialog.setOkButton(resources.getString(R.string.ok), dismissCallback);
						mMessageDialog.setCancelButton(null, null);
						mMessageDialog.showClassInfo(null, null, null, null, null, null);
						mMessageDialog.show();
					}
				});

			}

		}
	};

	/**
	 * Succeeds only when the first field contains "200" and the second is empty. The result sets
	 * MainActivity.isLoggedIn and posts 20 or 21.
	 */
	private class LoginCheckThread extends Thread {

		@Override
		public void run() {
			// Blocks until the shared AuthTask finishes. An exception leaves result null, which
			// counts as a failed login.
			AsyncTask loginTask = AuthTask.getInstance(mActivity);
			loginTask.executeOnExecutor(loginExecutor, new Void[0]);
			String[] result = null;
			try {
				result = (String[]) loginTask.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			if (result != null && result[0].contains("200") && result[1].equals("")) {
				MainActivity.isLoggedIn = true;
				uiHandler.sendEmptyMessage(20);
			} else {
				MainActivity.isLoggedIn = false;
				uiHandler.sendEmptyMessage(21);
			}
		}

	};

	/**
	 * Sends the scanned code to the server and reads back a gift_code. A non-empty reply starts
	 * GiftCardThread, and anything else shows the no-data dialog.
	 */
	private class GiftCodeThread extends Thread {
		String giftCode = null;
		String content;

		GiftCodeThread(String content) {
			this.content = content;
		}

		/**
		 * Returns null when the key is missing or the JSON is malformed. An empty value also ends
		 * in the no-data dialog because run requires length > 0.
		 */
		String parseGiftCode(String jsonString) {
			String code = null;
			if (jsonString == null) {
				return null;
			}
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				if (jsonObj.has("gift_code")) {
					code = jsonObj.optString("gift_code");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return code;
		}

		@Override
		public void run() {
			List<Object> params = new ArrayList<>();
			params.add(content);
			ApiRequestTask task = new ApiRequestTask(mActivity, params);
			task.executeOnExecutor(giftCodeExecutor, new String[] { "new_index.php?enc=" });
			try {
				giftCode = parseGiftCode((String) task.get().get(0));
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			if (giftCode != null && giftCode.length() > 0) {
				System.out.println("####QR################" + giftCode);
				new GiftCardThread(giftCode).start();
			} else {
				mMessageDialog.setCancelable(false);
				System.out.println("QR掃描完畢2");
				((InfoActivity) mActivity).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mMessageDialog.setTitle(resources.getString(R.string.no_data));
						mMessageDialog.showContent(resources.getString(R.string.no_get_data));
						mMessageDialog.setOkButton(resources.getString(R.string.ok), dismissCallback);
						mMessageDialog.setCancelButton(null, null);
						mMessageDialog.showClassInfo(null, null, null, null, null, null);
						mMessageDialog.show();
					}
				});
			}
		}
	}

	/**
	 * Redeems the gift code and maps the reply's "msg" to a handler message: 200 to 41, 201 to 38,
	 * 202 to 39, 300 to 40, 301 to 37 and 401 to 35. Any other text goes to 34, with the text in
	 * the bundle for the toast.
	 */
	private class GiftCardThread extends Thread {
		String code;

		GiftCardThread(String code) {
			this.code = code;
		}

		/**
		 * getString throws when any of the seven keys is missing. The list is already created at
		 * that point, so it comes back empty, and run then posts message 33. Only malformed JSON
		 * returns null.
		 */
		List<Map<String, Object>> parseGiftCardJson(String jsonString) {
			if (jsonString == null) {
				return null;
			}

			List<Map<String, Object>> qrResult = null;
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(jsonString);
				qrResult = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("msg", jsonObj.getString("msg"));
				map.put("points", jsonObj.getString("points"));
				map.put("acpoints", jsonObj.getString("acpoints"));
				map.put("course", jsonObj.getString("course"));
				map.put("class", jsonObj.getString("class"));
				map.put("start", jsonObj.getString("start"));
				map.put("end", jsonObj.getString("end"));
				qrResult.add(map);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return qrResult;
		}

		@Override
		public void run() {

			List<Object> params = new ArrayList<>();
			params.add(code);
			final ApiRequestTask task = new ApiRequestTask(mActivity, params);
			String result = "";
			boolean cancelled = false;
			try {
				// Started from GiftCodeThread, so the dialog may have closed and shut the
				// executor down meanwhile.
				task.executeOnExecutor(videoUrlExecutor, new String[] { "giftCard.php?enc=" });
				exchangeTasks.add(task);
				result = (String) task.get().get(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
				result = "";
			} catch (ExecutionException e) {
				e.printStackTrace();
				result = "";
			} catch (CancellationException | RejectedExecutionException e) {
				cancelled = true;
			} catch (Exception e) {
				e.printStackTrace();
				result = "";
			}
			// A failed request leaves result as "". A cancel or rejection leaves it as "" with
			// cancelled set, so nothing is posted. A null result parses to null and posts 33. Any
			// other text is parsed, and a usable first entry posts its mapped message.
			if (result == null || !result.equals("")) {
				resultList = parseGiftCardJson(result);
				if (resultList != null && resultList.size() > 0) {
					String showMessage = (String) resultList.get(0).get("msg");
					switch (showMessage) {
					case "200":
						uiHandler.sendEmptyMessage(41);
						break;
					case "201":
						System.out.println("201");
						uiHandler.sendEmptyMessage(38);
						break;
					case "202":
						uiHandler.sendEmptyMessage(39);
						break;
					case "300":
						System.out.println(resources.getString(R.string.exchange_ok_300));
						uiHandler.sendEmptyMessage(40);
						break;
					case "301":
						uiHandler.sendEmptyMessage(37);
						break;
					case "401":
						System.out.println("確認QRcode/兌換代碼@: " + showMessage);
						uiHandler.sendEmptyMessage(35);
						break;
					default:
						System.out.println("確認QRcode/兌換代碼 : " + showMessage);
						Message msg = null;
						Bundle bundle = new Bundle();
						bundle.putString("show_qr_exchang_msg", showMessage);
						msg = uiHandler.obtainMessage(34);
						msg.setData(bundle);
						uiHandler.sendMessage(msg);
						break;
					}
					return;
				}
				if (cancelled) {
					return;
				}
			}
			if (!cancelled) {
				uiHandler.sendEmptyMessage(33);
			}

		}
	}

	public interface BitmapProvider {
		Bitmap getBitmap(int index);
	}

	/**
	 * Fetches the full image for currentKey with the given type. Message 4 is posted only when a
	 * bitmap comes back. A failure leaves currentBitmap as it was and posts nothing.
	 */
	private class ImageFetchThread extends Thread {
		String type;

		ImageFetchThread(String type) {
			this.type = type;
		}

		@Override
		public void run() {
			List<Object> params = new ArrayList<>();
			params.add(currentKey);
			params.add(type);
			ApiRequestTask task = new ApiRequestTask(mActivity, params);
			task.executeOnExecutor(imageExecutor, new String[] { "viewfreemovimg.php?enc=" });
			pendingTasks.add(task);
			try {
				currentBitmap = (Bitmap) task.get().get(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (currentBitmap != null) {
				uiHandler.sendEmptyMessage(4);
			}
		}
	};

	/**
	 * Opens the camera on the first surfaceCreated only. surfaceDestroyed clears the flag, so a
	 * recreated surface opens it again.
	 */
	private class ScanSurfaceCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (!surfaceReady) {
				surfaceReady = true;
				openCamera(holder);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceReady = false;
		}
	}

	/**
	 * Captures currentKey when it starts. A reply for a photo the user has since swiped away from
	 * is cached but not shown, because the main-thread check compares the captured key with the
	 * current one before posting 4. A cancellation from resetState posts nothing, and any other
	 * empty result posts 153 to offer a reload.
	 */
	private class GalleryPhotoThread extends Thread {
		@Override
		public void run() {
			List<Object> params = new ArrayList<>();
			params.add(Integer.valueOf(2));
			final String key = currentKey;
			params.add(key);
			ApiRequestTask task = new ApiRequestTask(mActivity, params);
			task.executeOnExecutor(imageExecutor, new String[] { "gallery_photo.php?enc=" });
			pendingTasks.add(task);
			boolean notCancelled = true;
			Bitmap bitmap = null;
			try {
				bitmap = (Bitmap) task.get().get(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (CancellationException e) {
				notCancelled = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				imageCache.put(key, bitmap);
				final Bitmap fetched = bitmap;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (TextUtils.equals(key, currentKey)) {
							currentBitmap = fetched;
							uiHandler.sendEmptyMessage(4);
						}
					}
				});
			} else if (notCancelled) {
				uiHandler.sendEmptyMessage(153);
			}
		}
	};

	/**
	 * A cancellation returns silently. Any other outcome posts 3 for a non-empty URL, or 19
	 * otherwise, including when an exception left videoUrl null.
	 */
	private class VideoUrlThread extends Thread {
		String path;

		VideoUrlThread(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			List<Object> params = new ArrayList<>();
			params.add(currentKey);
			ApiRequestTask task = new ApiRequestTask(mActivity, params);
			task.executeOnExecutor(videoUrlExecutor, new String[] { path });
			pendingTasks.add(task);
			try {
				videoUrl = (String) task.get().get(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (CancellationException e) {
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (videoUrl == null) {
				System.out.println("拿不到網址");
			} else {
				System.out.println("得到網址了 : " + videoUrl);
			}
			if (videoUrl != null && !videoUrl.equals("")) {
				uiHandler.sendEmptyMessage(3);
			} else {
				uiHandler.sendEmptyMessage(19);
			}
		}
	};

	public interface ResultListenerHolder {
	}

	/**
	 * Sends the token and the typed password to the same endpoint as the QR lookup. "200" leads to
	 * message 16, which reruns the lookup. "401" leads to 17 for a wrong password. Anything else,
	 * including a failed request, leads to 18.
	 */
	private class PasswordCheckThread extends Thread {
		String password, token;

		PasswordCheckThread(String password, String token) {
			this.password = password;
			this.token = token;
		}

		@Override
		public void run() {
			List<Object> params = new ArrayList<>();
			params.add(token);
			params.add(password);
			ApiRequestTask task = new ApiRequestTask(mActivity, params);
			task.executeOnExecutor(qrExecutor, new String[] { "loljs.php?enc=" });
			String result = null;
			try {
				result = (String) task.get().get(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			if (result != null && result.equals("200")) {
				uiHandler.sendEmptyMessage(16);
			} else if (result != null && result.equals("401")) {
				uiHandler.sendEmptyMessage(17);
			} else {
				uiHandler.sendEmptyMessage(18);
			}
		}
	};

	/**
	 * Stores the activity and its resources before onCreateView and onActivityCreated. Every later
	 * callback and worker thread reads them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		resources = mActivity.getResources();
	}

	/**
	 * Executors are shut down only here, after the view teardown. Already queued tasks still run,
	 * but any new submit from a late thread is rejected.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		signupExecutor.shutdown();
		loginExecutor.shutdown();
		qrExecutor.shutdown();
		giftCodeExecutor.shutdown();
		imageExecutor.shutdown();
		videoUrlExecutor.shutdown();
	}

	/**
	 * Undoes what initViews and the scanner set up: pending message 153, the camera chain, the
	 * surface callback, the web view, the gallery adapter's tasks, threads and bitmaps, and the
	 * login adapter's drawables. After that, resetState runs and the host's keyboard, fullscreen,
	 * drawer, back handler, orientation, news touch and side scrolling are restored.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		uiHandler.removeMessages(153);
		if (videoFragment != null) {
			videoFragment = null;
		}
		// Leaving the login panel clears the pending name set by message 7.
		if (((String) params.get("mov")).equals("login")) {
			((InfoActivity) mActivity).setPendingUserName(null);
		}
		if (scanner != null) {
			scanner.closeDriver();
			scanner.stopPreview();
		}
		if (decoderThread != null) {
			decoderThread.quit();
			decoderThread = null;
		}
		if (inactivityTimer != null) {
			inactivityTimer.close();
		}
		if (surfaceView != null) {
			surfaceView.getHolder().removeCallback(this);
		}
		if (cameraManager != null) {
			cameraManager.stop();
			cameraManager.release();
		}
		webView.stopLoading();
		webView.pauseTimers();
		if (photoAdapter != null) {
			InfoActivity.cancelAsyncTasks(photoAdapter.tasks);
			photoAdapter.tasks.clear();
			InfoActivity.interruptThreads(photoAdapter.threads);
			photoAdapter.threads.clear();
			InfoActivity.recycleBitmaps(photoAdapter.bitmaps);
			photoAdapter.bitmaps.clear();
			photoAdapter.handler.removeMessages(1);
		}
		// Each drawable's callback is cleared and its reference dropped, which detaches it from
		// views that are being destroyed.
		if (loginAdapter != null) {
			if (loginAdapter.accountBackground != null) {
				loginAdapter.accountBackground.setCallback(null);
				loginAdapter.accountBackground = null;
			}
			if (loginAdapter.passwordBackground != null) {
				loginAdapter.passwordBackground.setCallback(null);
				loginAdapter.passwordBackground = null;
			}
			if (loginAdapter.loginButtonBackground != null) {
				loginAdapter.loginButtonBackground.setCallback(null);
				loginAdapter.loginButtonBackground = null;
			}
			if (loginAdapter.fbLoginBackground != null) {
				loginAdapter.fbLoginBackground.setCallback(null);
				loginAdapter.fbLoginBackground = null;
			}
		}
		// Only the fb and google login or registration pages report back. The listener learns
		// whether the session logged in, after the keyboard is hidden from the web view's window.
		if (resultListener != null && currentUrl != null && (currentUrl.equals(MainActivity.fbOauthUrl)
				|| currentUrl.equals(MainActivity.googleOauthUrl) || currentUrl.equals(MainActivity.fbRegistrationUrl)
				|| currentUrl.equals(MainActivity.googleRegistrationUrl))) {
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(webView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			if (MainActivity.isLoggedIn) {
				resultListener.onResult(true, currentUrl);
			} else {
				resultListener.onResult(false, currentUrl);
			}
		}
		resetState();
		((InfoActivity) mActivity).hideImm(rootView);
		((InfoActivity) mActivity).setFullscreen(false);
		((InfoActivity) mActivity).setDrawerLocked(true);
		((InfoActivity) mActivity).setBackHandler(null);
		((InfoActivity) mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		showNewsFragment(false);
		((InfoActivity) mActivity).videoLayout.setScrollX(0);
		((InfoActivity) mActivity).contentLayout.setScrollX(0);
		// If a video player is showing, rotation goes back to the sensor, and its full mode also
		// gets fullscreen and the unlocked drawer back. Otherwise a course video fragment only
		// gets sensor rotation back.
		if (((InfoActivity) mActivity).isVideoShowing()) {
			VideoPlayerFragment videoPlayerFragment = ((InfoActivity) mActivity).getVideoFragment();
			if (videoPlayerFragment != null) {
				if (videoPlayerFragment.getScreenMode() == VideoPlayerFragment.ScreenMode.PORTRAIT) {
					((InfoActivity) mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				} else if (videoPlayerFragment.getScreenMode() == VideoPlayerFragment.ScreenMode.FULL) {
					((InfoActivity) mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					((InfoActivity) mActivity).setFullscreen(true);
					((InfoActivity) mActivity).setDrawerLocked(false);
				}
			}
		} else if (((InfoActivity) mActivity).hasCourseFragment()) {
			Fragment fragment = ((InfoActivity) mActivity).getContentSubFragment();
			if (fragment != null && fragment instanceof VideoFragment) {
				((InfoActivity) mActivity).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
		((InfoActivity) mActivity).restoreQrClick();
	}

	/**
	 * Returns the decoder thread typed as a Handler. It is null before openCamera builds it and
	 * after onScanResult or onDestroyView tears it down.
	 */
	public Handler getDecoder() {
		if (decoderThread == null) {
			System.out.println("hander是個null : true");
		} else {
			System.out.println("hander是個null : false");
		}
		return decoderThread;
	}

	/**
	 * Stores the preview bitmap that initViews shows for "img" and "Y" while the full image loads.
	 */
	public void setPreBitmap(Bitmap bitmap) {
		preBitmap = null;
		if (bitmap != null) {
			bitmap.isRecycled();
		}
		preBitmap = bitmap;
	}

	/**
	 * A null configuration falls back to the current resources configuration. Landscape turns host
	 * fullscreen on, and any other orientation turns it off.
	 */
	void updateOrientation(Configuration newConfig) {
		if (newConfig == null) {
			newConfig = getResources().getConfiguration();
		}

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((InfoActivity) mActivity).setFullscreen(true);
		} else {
			((InfoActivity) mActivity).setFullscreen(false);
		}

	}

}
