/*
 * Lets the user type or scan an exchange code, redeems it with the server, and then goes to video
 * playback or to a points or class-list page. A confirm tap validates the text and classifies it
 * by pattern as a QR code or a store code. It then starts a worker thread that runs one
 * ApiRequestTask on the single-thread executor and blocks on its result. The store-code thread
 * turns the reply into a numeric code for resultHandler, which shows toasts, restores the confirm
 * button or opens a result page; the QR thread passes a type 3 result straight to InfoActivity.
 * Running tasks and queued codes are dropped whenever the view is rebuilt or destroyed.
 */
package app.account;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.MessageDialog;
import com.obtatec.lol.utils.ToastUtil;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class QrExchangeFragment extends Fragment {
    private Context context;
    private Resources resources;
    private FragmentManager fragmentManager;
    private View rootView;
    private LinearLayout cameraScanLayout;
    private EditText exchangeCodeInput;
    private Button confirmButton;
    /**
     * Set by the confirm path and read later by the worker threads; codeType holds "qr", "buycvs"
     * or null.
     */
    private String exchangeCode, codeType;
    /**
     * Guarded by synchronizing on the list itself, both where the threads add their tasks and
     * where clearPendingState cancels and empties it.
     */
    private List<ApiRequestTask> runningTasks = new ArrayList<>();
    /**
     * GiftCardThread writes this before it sends any code from 6 to 9, which is why openResultPage
     * can read entry 0.
     */
    private List<Map<String, Object>> courseInfo;
    /**
     * Raw msg value from the server, shown as the error text for code 2.
     */
    private String resultMessage;
    /**
     * Created anew on each QR confirm and handed to InfoActivity with a type 3 result.
     */
    private MessageDialog commonDialog;
    /**
     * With a single thread, request tasks run one after another.
     */
    ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Bound to the looper of the thread that builds the fragment; the worker threads only send
     * codes, and all view changes happen here.
     */
    Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean closeActivity = false;
            String showMsg = null;
            String nextPage = null;
            // Codes 1, 2, 3 and 5 end the attempt with an error toast and a restored button. Codes
            // 6 to 9 show an info toast and open the page named by the server's msg value. Code 4
            // is never sent, and unlisted codes do nothing.
            switch (msg.what) {
                case 1:
                    showMsg = resources.getString(R.string.exchange_fail);
                    closeActivity = true;
                    break;
                case 2:
                    showMsg = resultMessage;
                    closeActivity = true;
                    break;
                case 3:
                    showMsg = resources.getString(R.string.exchange_fail_401);
                    closeActivity = true;
                    break;
                case 5:
                    showMsg = resources.getString(R.string.exchange_ok_301);
                    closeActivity = true;
                    break;
                case 6:
                    ToastUtil.showInfoToast(resources.getString(R.string.exchange_ok_201), context);
                    nextPage = "201";
                    break;
                case 7:
                    ToastUtil.showInfoToast(resources.getString(R.string.exchange_ok_202), context);
                    nextPage = "202";
                    break;
                case 8:
                    ToastUtil.showInfoToast(resources.getString(R.string.exchange_ok_300), context);
                    nextPage = "300";
                    break;
                case 9:
                    ToastUtil.showInfoToast(resources.getString(R.string.exchange_ok_200), context);
                    nextPage = "200";
                    break;
            }

            // This is the only place the button is re-armed. After codes 6 to 9 it keeps the
            // in-progress label with no listener until initViews runs again.
            if (closeActivity) {
                ToastUtil.showErrorToast(showMsg, context);
                confirmButton.setText(resources.getString(R.string.exchange));
                confirmButton.setOnClickListener(confirmClickListener);
            } else if (nextPage != null) {
                openResultPage(nextPage);
            }
        }
    };
    /**
     * Scanning is left entirely to the activity's QR dialog.
     */
    private final View.OnClickListener cameraScanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((InfoActivity) context).showQrDialog();
        }
    };
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is removed before validation so repeat taps cannot start a second
            // request. Each path below either starts a thread, which leaves it removed, or puts it
            // back.
            confirmButton.setText(resources.getString(R.string.exchangeing));
            confirmButton.setOnClickListener(null);
            if (validateInput()) {
                QrFetchThread qrFetchThread;
                // codeType is the field that detectCodeType set during validateInput, so it has
                // meaning only after that call returned true.
                if (codeType == "qr") {
                    commonDialog = new MessageDialog(context, "common");
                    System.out.println("確認QRcode");
                    qrFetchThread = new QrFetchThread();
                    qrFetchThread.start();
                    return;
                } else if (codeType == "buycvs") {
                    System.out.println("確認兌換代碼  ");
                    GiftCardThread giftCardFetchThread = new GiftCardThread();
                    giftCardFetchThread.start();
                    return;
                }
            }
            // Reached when validation fails; this is the listener itself, so the button goes back
            // to its first state.
            confirmButton.setOnClickListener(this);
            confirmButton.setText(resources.getString(R.string.exchange));
        }
    };
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The Done key submits through the same click path. Returning false lets the default
            // IME handling run as well.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                exchangeCodeInput.clearFocus();
                confirmButton.performClick();
            }
            return false;
        }
    };

    public QrExchangeFragment() {
    }

    /**
     * Returns 1 or 2 for a recognised and enabled code, -1 or -2 when that kind is switched off in
     * MainActivity.webFunctionMap, and 0 when neither pattern occurs. find matches anywhere in the
     * text, so "x abcd-12EF-zz99 y" counts as a store code. The QR pattern is tried first and
     * accepts only lowercase hex in 8-4-4-4-12 groups. An uppercase id of that shape falls through
     * to the store pattern, which matches part of it.
     */
    private int detectCodeType(String qrcode) {
        codeType = null;
        Pattern qrcodePattern = Pattern.compile("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
        Pattern cvscodePattern = Pattern.compile("[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}");
        Matcher qrcodeMather = qrcodePattern.matcher(qrcode);
        Matcher cvscodeMather = cvscodePattern.matcher(qrcode);
        if (qrcodeMather.find()) {
            if (MainActivity.webFunctionMap.get("qr").equals("1")) {
                codeType = "qr";
                return 1;
            }
            return -1;
        } else if (cvscodeMather.find()) {
            if (MainActivity.webFunctionMap.get("buycvs").equals("1")) {
                codeType = "buycvs";
                return 2;
            }
            return -2;
        } else {
            return 0;
        }
    }

    /**
     * Copies the input into exchangeCode. On any failure it toasts the reason and refocuses the
     * input. It returns true only when detectCodeType has set codeType.
     */
    private boolean validateInput() {
        exchangeCode = exchangeCodeInput.getText().toString();
        String _msg = null;
        if (exchangeCode == null || exchangeCode.equals("")) {
            _msg = resources.getString(R.string.confirm_exchange_format_empty);
            exchangeCodeInput.requestFocus();
        }
        if (_msg != null) {
            ToastUtil.showErrorToast(_msg, context);
            return false;
        }
        // This local shadows the codeType field: it holds the numeric result, while the field was
        // set inside detectCodeType.
        int codeType = detectCodeType(exchangeCode);
        if (codeType > 0) {
            return true;
        }
        switch (codeType) {
            case 0:
                _msg = resources.getString(R.string.confirm_exchange_format_error);
                break;
            case -1:
                _msg = resources.getString(R.string.norent_qr);
                break;
            case -2:
                _msg = resources.getString(R.string.norent_buycvs);
                break;
        }
        if (_msg != null) {
            ToastUtil.showErrorToast(_msg, context);
        }
        exchangeCodeInput.requestFocus();
        return false;
    }

    /**
     * Tasks are cancelled under the same lock the threads use to add them. Removing codes 1 to 9
     * drops results already queued, so a reply that lands while the view is rebuilt or torn down
     * neither toasts nor navigates.
     */
    private void clearPendingState() {
        synchronized (runningTasks) {
            InfoActivity.cancelAsyncTasks(runningTasks);
            runningTasks.clear();
        }
        resultHandler.removeMessages(1);
        resultHandler.removeMessages(2);
        resultHandler.removeMessages(3);
        resultHandler.removeMessages(5);
        resultHandler.removeMessages(6);
        resultHandler.removeMessages(7);
        resultHandler.removeMessages(8);
        resultHandler.removeMessages(9);
    }

    /**
     * Turns off the activity's custom back action for this screen. getView is non-null because
     * this runs from onActivityCreated, after onCreateView.
     */
    private void initViews() {
        ((InfoActivity) context).setAppIconAction(false, null);
        cameraScanLayout = getView().findViewById(R.id.cameraScanLayout);
        exchangeCodeInput = getView().findViewById(R.id.exchangeQrcode);
        confirmButton = getView().findViewById(R.id.confirmExchange);
        // Runs before the listeners are attached, so a rebuilt view starts with no pending request
        // or queued result.
        clearPendingState();
        exchangeCodeInput.setOnEditorActionListener(editorActionListener);
        cameraScanLayout.setOnClickListener(cameraScanClickListener);
        confirmButton.setOnClickListener(confirmClickListener);
    }

    /**
     * Reached only from codes 6 to 9, which are sent only after courseInfo is checked to hold an
     * entry. The parameter shadows the codeType field and holds the server msg, e.g. "201".
     * otherHashmap copies six reply fields for the points and class-list pages. courseHashmap,
     * filled from the course field, is what playback receives.
     */
    private void openResultPage(String codeType) {
        Map<String, Object> courseHashmap = new HashMap<>();
        Map<String, Object> otherHashmap = new HashMap<>();
        otherHashmap.put("class", courseInfo.get(0).get("class"));
        otherHashmap.put("points", courseInfo.get(0).get("points"));
        otherHashmap.put("acpoints", courseInfo.get(0).get("acpoints"));
        otherHashmap.put("course", courseInfo.get(0).get("course"));
        otherHashmap.put("start", courseInfo.get(0).get("start"));
        otherHashmap.put("end", courseInfo.get(0).get("end"));

        try {
            if (otherHashmap.get("course") != null) {
                // course was stored as a string, so it is parsed again here. If it is not a JSON
                // object, the constructor throws before any put, and setVideoData still gets an
                // empty map.
                JSONObject QrcodeJson = new JSONObject((String) otherHashmap.get("course"));
                Log.d("Video", "QR course data :" + ((String) otherHashmap.get("course")));
                if (QrcodeJson.has("cloud_id")) {
                    courseHashmap.put("cloud_id", QrcodeJson.optString("cloud_id"));
                    // play_id mirrors cloud_id, as parseQrJson does.
                    courseHashmap.put("play_id", QrcodeJson.optString("cloud_id"));
                }
                courseHashmap.put("expiry", QrcodeJson.optString("expiry"));
                courseHashmap.put("teacher", QrcodeJson.optString("teacher"));
                courseHashmap.put("Course", QrcodeJson.optString("Course"));
                courseHashmap.put("Unit", QrcodeJson.optString("Unit"));
                courseHashmap.put("StudGroup", QrcodeJson.optString("StudGroup"));
                courseHashmap.put("sID", QrcodeJson.optString("sID"));
                courseHashmap.put("fkeyid", QrcodeJson.optString("fkeyid"));
                // fkey is filled from fkeyid, not from a fkey field.
                courseHashmap.put("fkey", QrcodeJson.optString("fkeyid"));
                courseHashmap.put("q_filename", QrcodeJson.optString("q_filename"));
                courseHashmap.put("a_filename", QrcodeJson.optString("a_filename"));
                courseHashmap.put("resolution", QrcodeJson.optString("resolution"));
                courseHashmap.put("filename", QrcodeJson.optString("filename"));
                courseHashmap.put("thumb", QrcodeJson.optString("thumb"));
                courseHashmap.put("HLS", QrcodeJson.optString("HLS"));
                courseHashmap.put("media", QrcodeJson.optString("media"));
                courseHashmap.put("sub_mp4", QrcodeJson.optString("sub_mp4"));
                courseHashmap.put("play_sec", QrcodeJson.optString("play_sec"));
                courseHashmap.put("resolution", QrcodeJson.optString("resolution"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 200 and 300 go to playback through the activity; 201 and 202 swap a fragment into
        // contentFragment. A fragment already present under the same tag is kept as it is and gets
        // none of the new data.
        switch (codeType) {
            case "200":
            case "300":
                ((InfoActivity) context).setVideoData(courseHashmap);
                break;
            case "201":
                System.out.println("cvspointstag");
                ExchangePointsFragment exchangePointsFragment = (ExchangePointsFragment) fragmentManager.findFragmentByTag("cvspointstag");
                if (exchangePointsFragment == null) {
                    exchangePointsFragment = new ExchangePointsFragment();
                    exchangePointsFragment.readArguments(otherHashmap);
                    fragmentManager.beginTransaction().replace(R.id.contentFragment, exchangePointsFragment, "cvspointstag").commit();
                }
                break;
            case "202":
                ExchangeClassListFragment exchangeClassListFragment = (ExchangeClassListFragment) fragmentManager.findFragmentByTag("cvsclasstag");
                if (exchangeClassListFragment == null) {
                    exchangeClassListFragment = new ExchangeClassListFragment();
                    exchangeClassListFragment.readArguments(otherHashmap);
                    fragmentManager.beginTransaction().replace(R.id.contentFragment, exchangeClassListFragment, "cvsclasstag").commit();
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        codeType = null;
        context = getActivity();
        // Captured once so the handler and worker threads can use them later without going back to
        // the fragment.
        resources = context.getResources();
        fragmentManager = getFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view outlives onDestroyView, so a rebuilt view reuses the same widgets;
        // initViews then finds them again and re-arms their listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_qrcode_home, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops requests and queued results before the view goes away, then hides the keyboard if
        // the input was ever found.
        clearPendingState();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
        if (exchangeCodeInput != null)
            imm.hideSoftInputFromWindow(exchangeCodeInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks already submitted still run, but no new ones are accepted.
        executor.shutdown();
    }

    /**
     * Runs on its own thread so apiRequestTask.get can block without freezing the UI. The first
     * entry of the reply is parsed into qrData. A null or empty map becomes code 1, and anything
     * else goes to handleQrResult.
     */
    private class QrFetchThread extends Thread {
        Map<String, Object> qrData;

        @Override
        public void run() {
            List<Object> postDatas = new ArrayList<>();
            postDatas.add(exchangeCode);
            ApiRequestTask apiRequestTask = new ApiRequestTask(context, postDatas);
            apiRequestTask.executeOnExecutor(executor, new String[]{"loljs.php?enc="});
            synchronized (runningTasks) {
                runningTasks.add(apiRequestTask);
            }
            String qrJsonStr = null;
            boolean cancelled = false;
            try {
                // An interrupted or failed request is only logged. qrData then stays null and
                // code 1 is sent unless the request was cancelled.
                qrJsonStr = (String) apiRequestTask.get().get(0);
                qrData = parseQrJson(qrJsonStr);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (CancellationException e) {
                cancelled = true;
            }
            if (qrData != null && qrData.size() > 0) {
                handleQrResult();
            } else if (!cancelled) {
                resultHandler.sendEmptyMessage(1);
            }
            System.out.println("確認QRcode/兌換代碼 : " + qrJsonStr);
        }

        private void handleQrResult() {
            // QR_Type must be a decimal integer string. Anything else, including the empty string
            // that optString gives for a missing key, fails with code 1, as does every type but 3,
            // the one passed on to the activity.
            int qrcode_type;
            try {
                qrcode_type = Integer.parseInt((String) qrData.get("QR_Type"));
            } catch (NumberFormatException e) {
                resultHandler.sendEmptyMessage(1);
                return;
            }
            Log.d("QR", "qrcodeData: " + qrData);
            // This call runs on the worker thread, not through resultHandler, and nothing on this
            // path re-arms the confirm button.
            if (qrcode_type == 3) {
                ((InfoActivity) context).setVideoDataWithCallback(qrData, commonDialog);
            } else {
                resultHandler.sendEmptyMessage(1);
            }
        }

        /**
         * Returns null only for null input. optString and optJSONObject never throw, so only the
         * constructor can, and malformed JSON gives an empty map that run turns into code 1.
         * Course keys overwrite the top-level ones. With a course present, a top-level QR_Type "3"
         * and no course QR_Type becomes "" and fails in handleQrResult.
         */
        Map<String, Object> parseQrJson(String json) {
            if (json == null) return null;
            JSONObject jsonObject;
            Map<String, Object> qrHashmap = new HashMap<>();
            try {
                jsonObject = new JSONObject(json);
                qrHashmap.put("QR_Type", jsonObject.optString("QR_Type"));
                qrHashmap.put("fkey", jsonObject.optString("fkey"));
                if (jsonObject.has("cloud_id")) {
                    qrHashmap.put("cloud_id", jsonObject.optString("cloud_id"));
                    qrHashmap.put("play_id", jsonObject.optString("cloud_id"));
                }
                qrHashmap.put("QR", jsonObject.optString("QR"));

                // null when course is missing or not an object, which leaves only the top-level
                // keys.
                JSONObject courseJson = jsonObject.optJSONObject("course");
                if (null != courseJson) {
                    qrHashmap.put("folder_id", courseJson.optString("folder_id"));
                    qrHashmap.put("folder_name", courseJson.optString("folder_name"));
                    qrHashmap.put("folder_order", courseJson.optString("folder_order"));
                    qrHashmap.put("file_type", courseJson.optString("file_type"));
                    qrHashmap.put("filename", courseJson.optString("filename"));
                    qrHashmap.put("sub_dir", courseJson.optString("sub_dir"));
                    qrHashmap.put("ftime", courseJson.optString("ftime"));
                    qrHashmap.put("etime", courseJson.optString("etime"));
                    qrHashmap.put("size", courseJson.optString("size"));
                    qrHashmap.put("Hsize", courseJson.optString("Hsize"));
                    qrHashmap.put("c_time", courseJson.optString("c_time"));
                    qrHashmap.put("Action", courseJson.optString("Action"));
                    qrHashmap.put("teacher", courseJson.optString("teacher"));
                    qrHashmap.put("Course", courseJson.optString("Course"));
                    qrHashmap.put("Unit", courseJson.optString("Unit"));
                    qrHashmap.put("StudGroup", courseJson.optString("StudGroup"));
                    qrHashmap.put("sID", courseJson.optString("sID"));
                    qrHashmap.put("del", courseJson.optString("del"));
                    qrHashmap.put("convert", courseJson.optString("convert"));
                    qrHashmap.put("iphone", courseJson.optString("iphone"));
                    qrHashmap.put("Duration", courseJson.optString("Duration"));
                    qrHashmap.put("resolution", courseJson.optString("resolution"));
                    qrHashmap.put("fps", courseJson.optString("fps"));
                    qrHashmap.put("vtype", courseJson.optString("vtype"));
                    qrHashmap.put("mov", courseJson.optString("mov"));
                    qrHashmap.put("show", courseJson.optString("show"));
                    qrHashmap.put("test", courseJson.optString("test"));
                    qrHashmap.put("fkeyid", courseJson.optString("fkeyid"));
                    qrHashmap.put("fkey", courseJson.optString("fkeyid"));
                    qrHashmap.put("cgsize", courseJson.optString("cgsize"));
                    qrHashmap.put("link_num", courseJson.optString("link_num"));
                    qrHashmap.put("link_fld", courseJson.optString("link_fld"));
                    qrHashmap.put("QR_Type", courseJson.optString("QR_Type"));
                    qrHashmap.put("passwd", courseJson.optString("passwd"));
                    qrHashmap.put("deps", courseJson.optString("deps"));
                    qrHashmap.put("title", courseJson.optString("title"));
                    qrHashmap.put("media", courseJson.optString("media"));
                    qrHashmap.put("sub_mp4", courseJson.optString("sub_mp4"));
                    qrHashmap.put("q_filename", courseJson.optString("q_filename"));
                    qrHashmap.put("a_filename", courseJson.optString("a_filename"));
                    qrHashmap.put("sub_mp4", courseJson.optString("sub_mp4"));
                    qrHashmap.put("play_sec", courseJson.optString("play_sec"));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return qrHashmap;
        }
    }

    private class GiftCardThread extends Thread {
        /**
         * getString throws if any of the seven keys is missing, and the map is added only after
         * all seven succeed. A reply missing one key gives an empty list, and unparsable text
         * gives null; run turns both into code 1.
         */
        List<Map<String, Object>> parseGiftCardJson(String json) {
            if (json == null) return null;
            JSONObject jsonObject;
            List<Map<String, Object>> gift_cardDataList = null;
            Map<String, Object> gift_cardHashmap;
            try {
                jsonObject = new JSONObject(json);
                gift_cardDataList = new ArrayList<>();
                gift_cardHashmap = new HashMap<>();
                gift_cardHashmap.put("msg", jsonObject.getString("msg"));
                gift_cardHashmap.put("points", jsonObject.getString("points"));
                gift_cardHashmap.put("acpoints", jsonObject.getString("acpoints"));
                gift_cardHashmap.put("course", jsonObject.getString("course"));
                gift_cardHashmap.put("class", jsonObject.getString("class"));
                gift_cardHashmap.put("start", jsonObject.getString("start"));
                gift_cardHashmap.put("end", jsonObject.getString("end"));
                gift_cardDataList.add(gift_cardHashmap);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return gift_cardDataList;
        }

        @Override
        public void run() {
            List<Object> postDatas = new ArrayList<>();
            postDatas.add(exchangeCode);
            ApiRequestTask apiRequestTask = new ApiRequestTask(context, postDatas);
            apiRequestTask.executeOnExecutor(executor, new String[]{"giftCard.php?enc="});
            synchronized (runningTasks) {
                runningTasks.add(apiRequestTask);
            }
            // Stays "" when get throws, which leads to the final else and sends code 1 unless
            // cancelled.
            String resultHtmlStr = "";
            boolean cancelled = false;
            try {
                resultHtmlStr = (String) apiRequestTask.get().get(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (CancellationException e) {
                cancelled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty string means get threw, so only null or non-empty replies are parsed; null
            // parses to null and also ends in code 1.
            if (resultHtmlStr == null || !resultHtmlStr.equals("")) {
                courseInfo = parseGiftCardJson(resultHtmlStr);
                if (courseInfo != null && courseInfo.size() > 0) {
                    String msg = (String) courseInfo.get(0).get("msg");
                    resultMessage = msg;
                    // msg picks the handler code: 200 gives 9, 201 gives 6, 202 gives 7, 300 gives
                    // 8, 301 gives 5, 401 gives 3. Any other value gives 2, which shows the msg
                    // text itself, e.g. "500".
                    switch (msg) {
                        case "200":
                            resultHandler.sendEmptyMessage(9);
                            break;
                        case "201":
                            System.out.println("201");
                            resultHandler.sendEmptyMessage(6);
                            break;
                        case "202":
                            resultHandler.sendEmptyMessage(7);
                            break;
                        case "300":
                            System.out.println(resources.getString(R.string.exchange_ok_300));
                            resultHandler.sendEmptyMessage(8);
                            break;
                        case "301":
                            resultHandler.sendEmptyMessage(5);
                            break;
                        case "401":
                            System.out.println("確認QRcode/兌換代碼@: " + msg);
                            resultHandler.sendEmptyMessage(3);
                            break;
                        default:
                            System.out.println("確認QRcode/兌換代碼 : " + msg);
                            resultHandler.sendEmptyMessage(2);
                            break;
                    }
                } else {
                    if (cancelled) {
                        return;
                    }
                    resultHandler.sendEmptyMessage(1);
                }
            } else if (!cancelled) {
                resultHandler.sendEmptyMessage(1);
            }
        }
    }

}
