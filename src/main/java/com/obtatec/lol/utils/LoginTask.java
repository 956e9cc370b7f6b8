/*
 * Runs one login attempt in the background. It builds a JSON body from the credentials and the
 * DeviceInfo fields, encrypts it with CipherUtil, appends it to the base URL and reads the reply.
 * A reply of 200 or 406 stores the credentials in SharedState, sets MainActivity.isLoggedIn and
 * publishes the code to the optional ProgressListener. Any other reply publishes its numeric
 * value, or -404. Only one task is kept in the static instance: each start call cancels the
 * previous one before replacing it. Start calls also fill ApiRequestTask's base URL, domain and
 * key from resources if they are unset. The context must be an InfoActivity.
 */
package com.obtatec.lol.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec_itraining_juguang.lol.R;

import io.paperdb.Paper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends WeakTargetTask<Void, Integer, Void, Context> {

	private List<String> credentials;
	private Context context;
	/**
	 * Bounds the loop in runInBackground and is published as the first progress value.
	 */
	private int retryCount = 0;
	private EditText usernameField, passwordField;
	private boolean useHttps = false;

	public interface ProgressListener {
		void onProgress(int returnCode);
		}

	private ProgressListener progressListener;

		private String url;
		private static LoginTask instance = null;

		/**
		 * Returns the new task without running it, so the caller must execute it. The null fields
		 * mean no keyboards are hidden on success.
		 */
		public static LoginTask startLogin(List<String> credentials, Context context) {
			if (instance == null) {
				instance = new LoginTask(context,credentials,null,null);
				} else {
					if (!instance.isCancelled())
					{
						// Cancelling with interrupt lets the old task's loop stop at its
						// isCancelled check instead of logging in alongside the new one.
						instance.cancel(true);
					}
					instance = new LoginTask(context,credentials, null , null);
					}
			// Only unset fields are filled from resources, so values already set elsewhere are
			// kept.
			if (ApiRequestTask.baseUrl == null) ApiRequestTask.baseUrl = context.getResources().getString(R.string.base_url);
				if (ApiRequestTask.domain == null )ApiRequestTask.domain = context.getResources().getString(R.string.domain);
					if (ApiRequestTask.encKey == null )ApiRequestTask.encKey= context.getResources().getString(R.string.key);
			return instance;
			}

	/**
	 * Same as startLogin, but keeps the two fields so their soft keyboards can be hidden once
	 * login succeeds.
	 */
	public static LoginTask startLoginWithFields(List<String> credentials,
			Context context, EditText usernameField, EditText passwordField) {
		if (instance == null) {
			instance = new LoginTask(context, credentials, usernameField, passwordField);
		} else {
			if (!instance.isCancelled()) {
				instance.cancel(true);
			}
			instance = new LoginTask(context, credentials, usernameField, passwordField);
		}
		if (ApiRequestTask.baseUrl == null) ApiRequestTask.baseUrl = context.getResources().getString(R.string.base_url);
		if (ApiRequestTask.domain == null) ApiRequestTask.domain = context.getResources().getString(R.string.domain);
		if (ApiRequestTask.encKey == null) ApiRequestTask.encKey = context.getResources().getString(R.string.key);
		return instance;
	}

		private LoginTask(Context context,
			List<String> credentials,
			EditText usernameField,
			EditText passwordField) {
			super(context);
			this.credentials = credentials;
			this.context = context;
			context.getResources();
			this.usernameField = usernameField;
			this.passwordField = passwordField;
			((InfoActivity)context).onLoginStart();
			// 初始化 Paper
			Paper.init(context);
			// 讀取 useHttps 狀態
			Map<String,String> funcs = Paper.book("default").read("webFunctionMap",null);
			SharedPreferences sharedPrefs = context.getSharedPreferences("image_cache", Context.MODE_PRIVATE);
			boolean savedHttpsState = sharedPrefs.getBoolean("use_https", false);
			// HTTPS is used only when the stored function map exists, its usessl entry is "1" and
			// the saved preference is on. Otherwise plain HTTP is used.
			if (funcs != null && funcs.get("usessl").equals("1") && savedHttpsState) {
				useHttps = true;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Keyboards are hidden only after a successful login. The fields are then cleared so
			// later updates skip this step.
			if(MainActivity.isLoggedIn && (usernameField != null && passwordField != null)){
				((InfoActivity)context).hideImm(usernameField);
				((InfoActivity)context).hideImm(passwordField);
				usernameField=null;
				passwordField=null;
				}

			if (progressListener != null) {
				// values[1] is the response code and values[0] is the retry count, as published by
				// runInBackground.
				progressListener.onProgress(values[1]);
				}
			}

		@Override
		protected Void runInBackground(Context param, Void... params) {
			System.out.println("開始進行登入的動作 times " );
			// retryCount starts at 0 and the bound is 1, so the body runs at most once. A prior
			// cancel or an existing login skips it entirely.
			while (!isCancelled() && !MainActivity.isLoggedIn && retryCount < 1) {
				String responseString = null;
				String values = encryptPayload(buildPayload());
				url = ApiRequestTask.baseUrl + "";
				url += values;
				responseString = requestServer(url);

				if (responseString != null) {
					System.out.println("" + responseString + ""
							+ credentials.get(0));
					// 406 counts as success as well as 200. Both save the credentials and reset
					// the shared int to 0.
					if (responseString.equals("200") || responseString.equals("406")) {
						System.out.println("" + responseString);

						SharedState.setSharedString(credentials.get(0));
						SharedState.setSharedSecondString(credentials.get(1));
						SharedState.setSharedInt(0);
						MainActivity.isLoggedIn = true;
						publishProgress(retryCount, Integer.parseInt(responseString));
						return null;
					} else {
						MainActivity.isLoggedIn = false;
						System.out.println("" + responseString);
					}
					} else {
						MainActivity.isLoggedIn = false;
						System.out.println("" + responseString);
					}
				// Failure is reported only on the first attempt. The nine-digit limit keeps
				// Integer.parseInt within int range: a reply of "500" publishes 500, and the
				// "-404" from requestServer publishes -404.
				if (retryCount == 0) {
					// A reply that is no code, such as an empty body or an error page, counts as a failed request.
					publishProgress(retryCount, responseString.matches("-?\\d{1,9}") ? Integer.parseInt(responseString) : -404);
				}

				retryCount++;
				}
			return null;
			}
		// 向伺服器發送請求並回傳回應內容，失敗時回傳 "-404"
		String requestServer(String url) {
			X509TrustManager tm = new X509TrustManager() {
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
					}
				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) {
					}

				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) {
					}
				};
			InputStream responseInputStream = null;
			StringBuffer responseStringBuffer = null;
			InputStreamReader inputStreamReader = null;
			try {
				System.out.println(""+ url);
				// The scheme is forced to match useHttps, so the base URL may start with either
				// http: or https:.
				if (useHttps)
				{
					url = url.replaceFirst("http:", "https:");
					URL mUrl = new URL(url);
					HttpsURLConnection sCon = (HttpsURLConnection) mUrl .openConnection();
					// An empty sessionCookie means there is no session yet, so no cookie header is
					// sent.
					if(!ApiRequestTask.sessionCookie.equals("")){
						sCon.setRequestProperty("cookie", ApiRequestTask.sessionCookie);
						}
					// Connection: close stops the connection from being reused. The connect and
					// read timeouts are 5 seconds each.
					sCon.setRequestProperty("Connection", "close");
					sCon.setConnectTimeout(5000);
					sCon.setReadTimeout(5000);
					sCon.connect();
					responseInputStream = sCon.getInputStream();
					// 從 Header 中獲取並儲存 session cookie
					String cookieHeader = sCon.getHeaderField("Set-Cookie");
					if (cookieHeader != null && ApiRequestTask.isValidCookie(cookieHeader)) {
						// Only the part before the first semicolon is saved, e.g. "sid=abc;
						// Path=/" gives "sid=abc".
						String sessionId = cookieHeader.substring(0,cookieHeader.indexOf(";"));
						ApiRequestTask.saveSessionId(sessionId);
						}
					} else {
						url = url.replaceFirst("https:", "http:");
						URL mUrl = new URL(url);
						HttpURLConnection sCon = (HttpURLConnection) mUrl.openConnection();
						if(!ApiRequestTask.sessionCookie.equals("")){
							sCon.setRequestProperty("cookie", ApiRequestTask.sessionCookie);
							}
						sCon.setRequestProperty("Connection", "close");
						sCon.setConnectTimeout(5000);
						sCon.setReadTimeout(5000);
						sCon.connect();
						responseInputStream = sCon.getInputStream();
						// 從 Header 中獲取並儲存 session cookie
						String cookieHeader = sCon.getHeaderField("Set-Cookie");
						if (cookieHeader != null && ApiRequestTask.isValidCookie(cookieHeader)){
								String sessionId = cookieHeader.substring(0, cookieHeader.indexOf(";"));
								ApiRequestTask.saveSessionId(sessionId);
								}
						}
					// The body is read in 1024-character chunks until the end of the stream, using
					// the platform default charset.
					responseStringBuffer = new StringBuffer();
					inputStreamReader = new InputStreamReader(responseInputStream);
					char[] buffer = new char[1024];
					int len = 0;
					while ((len = inputStreamReader.read(buffer)) != -1) {
						responseStringBuffer.append(buffer, 0, len);
						}
					inputStreamReader.close();
				} catch (Exception e) {
					System.out.println("GetServerData發生 Exception 錯誤 : "+ e.getMessage());
					}
			// The buffer is created only after a successful connect, so an exception before that
			// returns "-404". An exception during reading returns the partial body instead.
			if (responseStringBuffer != null) {
				return responseStringBuffer.toString();
				}
			return "-404";
			}

		/**
		 * Username and password come from credentials indexes 0 and 1, and device details from
		 * DeviceInfo's static fields. A JSONException is only printed, and the partly filled
		 * object is still returned.
		 */
		String buildPayload() {
			JSONObject post = new JSONObject();
			JSONObject json = new JSONObject();
			JSONObject deviceinfo = new JSONObject();
			try {
				post.put("key", "login");
				post.put("username", credentials.get(0));
				post.put("password", credentials.get(1));
				post.put("", DeviceInfo.deviceId);
				json.put("post", post);
				deviceinfo.put("", DeviceInfo.osName);
				deviceinfo.put("", DeviceInfo.osVersion);
				deviceinfo.put("", DeviceInfo.manufacturer);
				deviceinfo.put("MOD", DeviceInfo.model);
				deviceinfo.put("APP", DeviceInfo.appVersion);
				json.put("", deviceinfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json.toString();
		}

		String encryptPayload(String payload) {
			return CipherUtil.encrypt(payload, ApiRequestTask.encKey);
		}

		/**
		 * The listener is read in onProgressUpdate, so it must be set before the task publishes
		 * progress.
		 */
		public void setProgressListener(ProgressListener progressListener) {
			this.progressListener = progressListener;
			}
		}
