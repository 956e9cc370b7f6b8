/*
 * Lets a signed-in user change their password. validateInput checks the three fields on the UI
 * thread. A background thread then sends the old, new and confirm values through an ApiRequestTask
 * on a single-thread executor and waits for its first result. The reply code goes to the handler,
 * which looks up its text in a map filled by initMessages, shows a toast and, on 200, switches the
 * host to the login view. The confirm listener is unhooked while a request runs and re-hooked only
 * by the handler or by a failed validation, so extra taps do nothing until the reply arrives.
 */
package app.account;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.fragment.app.Fragment;

import com.obtatec.lol.awesome.TextAwesome;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.SharedState;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChangePasswordFragment extends Fragment {

	/**
	 * Host activity, cast to InfoActivity wherever its methods are needed; set in onCreate before
	 * any view work.
	 */
	private Context activity;
	private Resources resources;
	/**
	 * Reply code to toast text, filled by initMessages and read by the handler; any code missing
	 * from it, such as 205, shows confirm_fail instead.
	 */
	private Map<Integer, String> messages = new HashMap<Integer, String>();
	private LinearLayout pwd1Layout;
	private LinearLayout pwd2Layout;
	private LinearLayout pwd3Layout;
	private EditText oldPasswordText;
	private EditText newPasswordText;
	private EditText confirmPasswordText;
	private Button confirmButton;
	/**
	 * These three snapshots are written by validateInput on the UI thread and read later by
	 * ChangePasswordThread.
	 */
	private String oldPassword;
	private String newPassword;
	private String confirmPassword;
	private View rootView;
	
	/**
	 * Only the API task runs here; it is shut down in onDestroy.
	 */
	ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Receives what==1 from ChangePasswordThread with the reply code in arg1, so toasts and view
	 * changes happen on the handler's looper thread and not on the worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				if(messages.containsKey(msg.arg1)){
					ToastUtil.showInfoToast(messages.get(msg.arg1),activity);
					//修改成功后需要重新登录
					if(msg.arg1 == 200){
						((InfoActivity)activity).showLoginInfo(); 
						//关闭键盘
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(
								Context.INPUT_METHOD_SERVICE);
						// All three fields are hidden because any of them may hold the keyboard.
						imm.hideSoftInputFromWindow(oldPasswordText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						imm.hideSoftInputFromWindow(newPasswordText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						imm.hideSoftInputFromWindow(confirmPasswordText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						// Returning here skips the re-hook below, so the confirm button stays
						// inert after a successful change.
						return;
					}
				}else{
					ToastUtil.showInfoToast(resources.getString(
							R.string.confirm_fail),activity);
				}
				// Known failures (201, 202) and unknown codes alike re-arm the button for another
				// try.
				confirmButton.setOnClickListener(confirmClickListener);
			}
		}
	};
	private OnClickListener confirmClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			// Unhooking first means taps during validation or the pending request reach no
			// listener.
			confirmButton.setOnClickListener(null);
			if(validateInput()) {
				new ChangePasswordThread().start();
			}else{
				// Validation failed, no request is pending, so the button is re-armed at once.
				confirmButton.setOnClickListener(this);
			}
		}
	};
	/**
	 * Each editor action moves focus one field down; returning false does not mark the action as
	 * consumed.
	 */
	OnEditorActionListener oldPasswordEditorListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			oldPasswordText.clearFocus();
			newPasswordText.requestFocus();
			return false;
		}
	};
	OnEditorActionListener newPasswordEditorListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			newPasswordText.clearFocus();
			confirmPasswordText.requestFocus();
			return false;
		}
	};
	OnEditorActionListener confirmPasswordEditorListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			confirmPasswordText.clearFocus();
			// Submitting from the last field goes through the same click listener, so the same
			// unhook guard applies.
			confirmButton.performClick();
			return false;
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Null checks cover the case where initViews never bound the fields.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(oldPasswordText!=null) imm.hideSoftInputFromWindow(oldPasswordText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		if(newPasswordText!=null) imm.hideSoftInputFromWindow(newPasswordText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		if(confirmPasswordText!=null) imm.hideSoftInputFromWindow(confirmPasswordText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void initMessages() {
		// 202 reuses the same text as the local old-equals-new check in validateInput.
		messages.put(202, resources.getString(R.string.old_new_same));
		messages.put(201, resources.getString(R.string.old_pwd_false));
		messages.put(200, resources.getString(R.string.confirm_success));
	}
	
	/**
	 * Checks run in order and only the first failure is reported: empty fields first (that field
	 * gets focus), then a length of at least 6 for all three, then new against confirm, then old
	 * against new. Example: "abc12", "abcdef", "abcdef" fails on length even though new and
	 * confirm match.
	 */
	private boolean validateInput() {
		oldPassword = oldPasswordText.getText().toString();
		newPassword = newPasswordText.getText().toString();
		confirmPassword = confirmPasswordText.getText().toString();
		String mainMess = null;
		EditText focusEdit = null;
		if(oldPassword == null || oldPassword.equals("")) {
			mainMess = resources.getString(R.string.old_password_empty);
			focusEdit = oldPasswordText;
		}else if(newPassword == null || newPassword.equals("")) {
			mainMess = resources.getString(R.string.new_password_empty);
			focusEdit = newPasswordText;
		}else if(confirmPassword == null || confirmPassword.equals("")) {
			mainMess = resources.getString(R.string.confirm_password_empty);
			focusEdit = confirmPasswordText;
		}else{
			if(oldPassword.length()<6 || newPassword.length()<6
					|| confirmPassword.length()<6){
				mainMess = resources.getString(R.string.password_least_six);
			}else if(!newPassword.equals(confirmPassword)){
				mainMess = resources.getString(R.string.new_confirm_no_same);
			}else if(oldPassword.equals(newPassword)){
				mainMess = resources.getString(R.string.old_new_same);
			}
		}
		// Focus moves only for an empty field; the later checks leave focus where it is.
		if(focusEdit!=null) {
			focusEdit.requestFocus();
		}
		if(mainMess!=null) {
			ToastUtil.showInfoToast(mainMess, activity);
			return false;
		}
		return true;
	}
	
	/**
	 * Uses getView(), so it must run after onCreateView, which is why onActivityCreated calls it.
	 */
	private void initViews() {
		((InfoActivity)activity).setAppIconAction(false, null);
		pwd1Layout = (LinearLayout) getView().findViewById(R.id.changePWD1FrameLayout);
		pwd2Layout = (LinearLayout) getView().findViewById(R.id.changePWD2FrameLayout);
		pwd3Layout = (LinearLayout) getView().findViewById(R.id.changePWD3FrameLayout);
		TextAwesome oldPasswordImg = (TextAwesome) getView().findViewById(R.id.oldPasswordImg);
		TextAwesome newPasswordImg = (TextAwesome) getView().findViewById(R.id.newPasswordImg);
		TextAwesome confirmPasswordImg = (TextAwesome) getView().findViewById(R.id.confirmPasswordImg);
		oldPasswordText = (EditText) getView().findViewById(R.id.oldPasswordText);
		newPasswordText = (EditText) getView().findViewById(R.id.newPasswordText);
		confirmPasswordText = (EditText) getView().findViewById(R.id.confirmPasswordText);
		confirmButton = (Button) getView().findViewById(R.id.confirmChange);
		LinearLayout pwdLayuot = (LinearLayout) getView().findViewById(R.id.changePWDLayout);
		
		StyleManager.applyDefaultStyle(confirmButton, false);
		StyleManager.applyStrokeBorder(pwd1Layout, null, null, resources);
		StyleManager.applyStrokeBorder(pwd2Layout, null, null, resources);
		StyleManager.applyStrokeBorder(pwd3Layout, null, null, resources);
		// Colors are read once from the first field and applied to all three so they look alike.
		int txtTextColor = StyleManager.getDefaultTextColor(oldPasswordText);
		int txtHintColor = StyleManager.getHintColor(oldPasswordText);
		oldPasswordText.setTextColor(txtTextColor);
		oldPasswordText.setHintTextColor(txtHintColor);
		newPasswordText.setTextColor(txtTextColor);
		newPasswordText.setHintTextColor(txtHintColor);
		confirmPasswordText.setTextColor(txtTextColor);
		confirmPasswordText.setHintTextColor(txtHintColor);
		
		// The map must be filled before any reply can reach the handler; it uses resources set in
		// onCreate.
		initMessages();
		oldPasswordText.setOnEditorActionListener(oldPasswordEditorListener);
		newPasswordText.setOnEditorActionListener(newPasswordEditorListener);
		confirmPasswordText.setOnEditorActionListener(confirmPasswordEditorListener);
		confirmButton.setOnClickListener(confirmClickListener);
	}
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this.getActivity();
		resources = activity.getResources();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		executor.shutdown();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so a later call returns the same view instead of inflating
        // again.
        if(rootView==null) rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        return rootView;
	}
	
	/**
	 * Runs off the UI thread because task.get() blocks until the request finishes.
	 */
	private class ChangePasswordThread extends Thread{
		public void run() {
			List<Object> senddata = new ArrayList<Object>();
			senddata.add(oldPassword);
			senddata.add(newPassword);
			senddata.add(confirmPassword);
			AsyncTask<String,Integer, List<Object>> task = new ApiRequestTask(activity, senddata);
			task.executeOnExecutor(executor, new String[]{"login.php?enc="});
			
			String result = null;
			try {
				// get() waits for the task's result list; its first element is taken as the reply
				// code string.
				result = (String) task.get().get(0);
				// Only "200" logs the user out locally: it clears the logged-in flag and the
				// shared string, unlocks the drawer and saves the account info.
				if(result!=null && result.equals("200")){
					//修改密码成功后自动登出
					MainActivity.isLoggedIn = false;
					SharedState.setSharedSecondString("");
					((InfoActivity)activity).setDrawerLocked(false);
					((InfoActivity)activity).saveAccountInfo();
				}
			} catch (InterruptedException e) {
				// On interruption or task failure, result stays null and maps to the generic
				// failure below.
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			System.out.println("修改密碼回傳 : "+result);
			Message m = handler.obtainMessage(1);
			// A null result, from an exception or an empty reply, or a reply that is no number code
			// maps to 205, which has no text and so shows the generic failure. Example: "201" shows
			// the old-password text.
			m.arg1 = result==null||!result.matches("-?\\d{1,9}")?205:Integer.parseInt(result);
			handler.sendMessage(m);
		}
	}
}
