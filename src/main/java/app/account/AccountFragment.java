/*
 * Shows the signed-in user's account panel: name, points or title, photo, and rows for changing
 * the password, logging out and viewing payment history. Each background Thread subclass starts an
 * ApiRequestTask on networkExecutor, blocks on get(), and reports back by posting a numbered
 * message to handler, which updates the views on the thread that created it. userInfo is the state
 * they share: UserInfoLoader fills it, showData, PhotoLoader and PointsUpdater read it, and
 * PointsUpdater writes new points into it. Failed loads re-post themselves through codes 151 to
 * 153; user info falls back to a fresh login once maxRetries reloads have failed.
 */
package app.account;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.awesome.TextAwesome;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec.lol.myactivity.MyApplication;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.LoginTask;
import com.obtatec.lol.utils.SharedState;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import io.paperdb.Paper;

import java.io.File;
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

/**
 * Every callback casts context to InfoActivity, so this fragment can only be hosted by that
 * activity.
 */
public class AccountFragment extends Fragment {

    private Context context;
    private Resources resources;
    private View rootView;
    private ProgressBar loadingBar;
    private ImageView userPhotoView;
    private Bitmap photoBitmap;
    private UserInfoLoader userInfoLoader;
    private PointsUpdater pointsUpdater;
    /**
     * clearState interrupts the threads in this list. Only UserInfoLoader instances are added to
     * it, so PhotoLoader, PointsUpdater and LogoutTask threads are not interrupted through it.
     */
    private List<Thread> threads = new ArrayList<>();
    /**
     * Guarded by its own monitor because PhotoLoader threads add to it while clearState, on the UI
     * thread, cancels its tasks.
     */
    private List<ApiRequestTask> photoTasks = new ArrayList<>();
    // maximum number of user info reloads before logging in again
    private int maxRetries = 3;
    /**
     * Counts reloads since the last loadUserInfo. With maxRetries 3, failures one to three each
     * trigger a reload. The fourth consecutive failure resets this to 0 and starts a login
     * instead.
     */
    private int retryCount = 0;
    private FragmentManager fragmentManager;
    /**
     * Written by UserInfoLoader off the UI thread and read by the handler and the other loaders.
     * It holds id, username and truename, plus either points or Title, all as strings.
     */
    private Map<String, Object> userInfo;
    private LinearLayout loginTopLayout;
    private TextAwesome identifyTypeIcon;
    private TextAwesome passwordTypeIcon;
    private TextAwesome logoutTypeIcon;
    private NoAweText identifyTitleText;
    private NoAweText identifyPointText;
    private NoAweText passwordTitleText;
    private NoAweText logoutTitleText;
    private NoAweText trueNameText;
    private NoAweText userNameText;
    private NoAweText payHistoryTitleText;
    private LinearLayout outsideLogoutLayout;
    private LinearLayout outsidePasswordLayout;
    private ImageView payHistoryIcon;
    private LinearLayout outsidePayHistoryLayout;

    /**
     * Each executor runs one task at a time, so API requests queue behind one another on
     * networkExecutor. mainExecutor is used only for the relogin LoginTask.
     */
    private ExecutorService mainExecutor = Executors.newSingleThreadScheduledExecutor();
    private ExecutorService networkExecutor = Executors.newSingleThreadScheduledExecutor();

    // 1: user info loaded, 2: photo loaded, 3: points updated, 4: logged out,
    // 151/152/153: retry photo, user info and points loading
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Thread thread;
            switch (msg.what) {
                case 1 :
                    showData();
                    break;
                case 2 :
                    System.out.println("\u771f\u7684\u9019\u88e123");
                    // PhotoLoader set photoBitmap on its own thread. It is applied here so the
                    // fragment's view and the activity are updated on the handler's thread.
                    userPhotoView.setImageBitmap(photoBitmap);
                    ((InfoActivity) context).setUserBitmap(photoBitmap);
                    break;
                case 3 :
                    // PointsUpdater has already stored the new count in userInfo as a string
                    // before posting 3.
                    identifyPointText.setText((String) userInfo.get("points"));
                    ((InfoActivity) context).setPointText((String) userInfo.get("points"));
                    break;
                // Posted by LogoutTask only after the server answered "200".
                case 4 :
                    ((InfoActivity) context).showLoginInfo();
                    break;
                case 151 :
                    // PhotoLoader posts 151 without delay when no bitmap arrived. A new loader is
                    // started only while the photo is still missing.
                    if (photoBitmap == null) {
                        thread = new PhotoLoader();
                        thread.start();
                    } else {
                        userPhotoView.setImageBitmap(photoBitmap);
                    }
                    break;
                case 152 :
                    System.out.println("\u91cd\u65b0reload : \u6b21\u6578 = " + retryCount);
                    // Example: the initial load fails (0 < 3, reload 1), then fails again (reload
                    // 2), again (reload 3), then a fourth time; 3 < 3 is false, so the else branch
                    // logs in again.
                    if (retryCount < maxRetries) {
                        retryCount++;
                        userInfoLoader = new UserInfoLoader();
                        threads.add(userInfoLoader);
                        userInfoLoader.start();
                    } else {
                        retryCount = 0;
                        // The id and password held in SharedState feed the relogin. The activity's
                        // reloginCallback is set as the task's progress listener before it runs on
                        // mainExecutor.
                        String id = SharedState.getSharedString();
                        String pswd = SharedState.getSharedSecondString();
                        List<String> inputData = new ArrayList<>();
                        inputData.add(id);
                        inputData.add(pswd);
                        LoginTask loginTask = LoginTask.startLogin(inputData, context);
                        loginTask.setProgressListener(((InfoActivity) context).reloginCallback);
                        loginTask.executeOnExecutor(mainExecutor);
                    }
                    break;
                case 153 :
                    // Posted five seconds after a failed PointsUpdater. Each call starts a new
                    // updater thread.
                    startPointsUpdate();
                    break;
            }
        }
    };

    /**
     * Attached in bindViews to the password, logout and pay-history rows. Each branch closes the
     * drawer before acting.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.outsidePassword:
                    ((InfoActivity) context).setDrawerOpen(false);
                    ((InfoActivity) context).removeNewsContentFragment();
                    // The replace is skipped when a ChangePasswordFragment already fills
                    // contentFragment. Otherwise a fragment still registered under the tag "about"
                    // is reused, and a new one is created only when none exists.
                    if (!(fragmentManager.findFragmentById(R.id.contentFragment) instanceof ChangePasswordFragment)) {
                        Fragment fragment = fragmentManager.findFragmentByTag("about");
                        if (fragment == null) {
                            fragment = new ChangePasswordFragment();
                        }
                        ((InfoActivity) context).replaceFragment(R.id.contentFragment, fragment, "about");
                    }
                    ((InfoActivity) context).updateTabSelection(0);
                    break;
                case R.id.outsideLogout:
                    ((InfoActivity) context).setDrawerOpen(false);
                    ((InfoActivity) context).setDrawerLocked(false);
                    // Logout blocks on a network result, so it runs on its own thread instead of
                    // the UI thread.
                    new LogoutTask().start();
                    break;
                case R.id.outsidePayHistory:
                    ((InfoActivity) context).setDrawerOpen(false);
                    ((InfoActivity) context).openPaymentHistory();
                    break;
            }
        }
    };

    /**
     * Drops the cached photo, cancels pending photo requests, interrupts tracked loader threads
     * and removes queued messages 1, 2, 3 and 151. Codes 152 and 153 stay queued, so scheduled
     * retries still fire; onDestroyView removes those separately.
     */
    private void clearState() {
        if (photoBitmap != null) {
            photoBitmap.isRecycled();
            // With the reference cleared, the next showData starts a new PhotoLoader.
            photoBitmap = null;
        }

        // Uses the same lock PhotoLoader holds while registering a task, so a task can't be added
        // halfway through the cancel.
        synchronized (photoTasks) {
            InfoActivity.cancelAsyncTasks(photoTasks);
        }
        InfoActivity.interruptThreads(threads);
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(151);
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete does not
     * remove a directory that still has entries.
     */
    private void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Needs getView(), so it is called from onActivityCreated, after onCreateView has returned the
     * layout. It binds views, wires the clickable rows, sets the fixed labels and finally starts
     * the first user-info load.
     */
    private void bindViews() {
        System.out.println("\u771f\u7684\u9019\u88e14");
        // Kept for the click listener and LogoutTask, which look up and remove fragments through
        // it.
        fragmentManager = getFragmentManager();
        LinearLayout loginBottomLayout = getView().findViewById(R.id.loginBottomLayout);
        loginTopLayout = getView().findViewById(R.id.loginTop);
        loadingBar = getView().findViewById(R.id.loadingBar);
        identifyTypeIcon = getView().findViewById(R.id.identifyType);
        passwordTypeIcon = getView().findViewById(R.id.passwordType);
        logoutTypeIcon = getView().findViewById(R.id.logoutType);
        identifyTitleText = getView().findViewById(R.id.identifyTitle);
        identifyPointText = getView().findViewById(R.id.identifyPoint);
        passwordTitleText = getView().findViewById(R.id.passwordTitle);
        logoutTitleText = getView().findViewById(R.id.logoutTitle);
        trueNameText = getView().findViewById(R.id.trueName);
        userNameText = getView().findViewById(R.id.userName);
        userPhotoView = getView().findViewById(R.id.userPhoto);
        payHistoryIcon = getView().findViewById(R.id.payHistoryIcon);
        payHistoryTitleText = getView().findViewById(R.id.payHistoryTitle);
        outsideLogoutLayout = getView().findViewById(R.id.outsideLogout);
        outsidePasswordLayout = getView().findViewById(R.id.outsidePassword);
        LinearLayout outsideIdentifyLayout = getView().findViewById(R.id.outsideIdentify);
        outsidePayHistoryLayout = getView().findViewById(R.id.outsidePayHistory);

        outsidePasswordLayout.setOnClickListener(clickListener);
        outsideLogoutLayout.setOnClickListener(clickListener);
        outsidePayHistoryLayout.setOnClickListener(clickListener);

        initLabels();
        // Comes last because loadUserInfo shows loadingBar, and the handler later fills the other
        // fields bound above.
        loadUserInfo();
    }

    /**
     * Runs on the handler's thread for message 1. The presence of a points key selects the layout.
     * Points accounts show the points row, and show pay history only when online pay is enabled.
     * Title accounts show the title and hide both the points and pay-history rows.
     */
    private void showData() {
        loadingBar.setVisibility(View.GONE);
        System.out.println("\u958b\u59cbshowData");
        trueNameText.setText((String) userInfo.get("truename"));
        userNameText.setText((String) userInfo.get("username"));
        if (userInfo.containsKey("points")) {
            // Example: with webFunctionMap non-null and its "onlinepay" entry "1", the pay-history
            // row appears; an entry of "0" hides it.
            if (MainActivity.webFunctionMap != null && MainActivity.webFunctionMap.get("onlinepay").equals("1")) {
                outsidePayHistoryLayout.setVisibility(View.VISIBLE);
            } else {
                outsidePayHistoryLayout.setVisibility(View.GONE);
            }
            StyleManager.applyStyle(identifyTypeIcon, null, "tagName_point", false, null);
            identifyTitleText.setText(context.getResources().getString(R.string.points));
            ((InfoActivity) context).setPointText((String) userInfo.get("points"));
            identifyPointText.setText((String) userInfo.get("points"));
            identifyPointText.setVisibility(View.VISIBLE);
        } else {
            outsidePayHistoryLayout.setVisibility(View.GONE);
            StyleManager.applyStyle(identifyTypeIcon, null, "tagName_identify", false, null);
            identifyTitleText.setText((String) userInfo.get("Title"));
            ((InfoActivity) context).setPointText("");
            identifyPointText.setVisibility(View.GONE);
        }

        // The photo is fetched once per load. Because clearState nulls photoBitmap on every
        // loadUserInfo, a reload fetches it again.
        if (photoBitmap == null) {
            new PhotoLoader().start();
        } else {
            userPhotoView.setImageBitmap(photoBitmap);
        }

        ((InfoActivity) context).setLoadingVisible(false);
    }

    /**
     * Applies styles and fixed texts that do not depend on the user's data.
     */
    private void initLabels() {
        StyleManager.applyDefaultStyle(loginTopLayout, true);
        StyleManager.applyDefaultStyle(passwordTypeIcon, false);
        StyleManager.applyDefaultStyle(logoutTypeIcon, false);

        payHistoryIcon.setImageResource(R.drawable.ic_receipt_long_black_24dp);
        passwordTitleText.setText(resources.getString(R.string.change_pwd));
        logoutTitleText.setText(resources.getString(R.string.logout));
        payHistoryTitleText.setText(resources.getString(R.string.pay_history));
    }

    /**
     * Called from LogoutTask's background thread after a successful logout. It empties the
     * image_cache preferences except a cache_clear flag, destroys the default Paper book, and
     * deletes the home_thumbs and course_thumbs app directories.
     */
    public void clearImageCache() {
        SharedPreferences preferences = context.getSharedPreferences("image_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("image_cache");
        // When the edit is applied, clear takes effect before any puts, so cache_clear = 1
        // survives the wipe.
        editor.clear();
        editor.putInt("cache_clear", 1);
        editor.apply();
        Paper.book().destroy();

        ContextWrapper contextWrapper = new ContextWrapper(context);
        // getDir creates the directory if it is missing, so deleteRecursively always receives an
        // existing directory.
        File home = contextWrapper.getDir("home_thumbs", Context.MODE_PRIVATE);
        deleteRecursively(home);

        File course = contextWrapper.getDir("course_thumbs", Context.MODE_PRIVATE);
        deleteRecursively(course);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        System.out.println("\u771f\u7684\u9019\u88e13");
        bindViews();
        Paper.init(context);
    }

    /**
     * Restarts loading from scratch. It resets retries, cancels in-flight work through clearState
     * and shows the spinner. The new UserInfoLoader is tracked in threads so a later clearState
     * can interrupt it.
     */
    public void loadUserInfo() {
        MyApplication.keepServiceAlive();
        retryCount = 0;
        System.out.println("\u771f\u7684\u9019\u88e16");
        clearState();
        loadingBar.setVisibility(View.VISIBLE);
        userInfoLoader = new UserInfoLoader();
        threads.add(userInfoLoader);
        userInfoLoader.start();
        System.out.println("\u771f\u7684\u9019\u88e18");
    }

    /**
     * Only the latest updater is kept in the field, so onDestroyView interrupts just that one.
     */
    public void startPointsUpdate() {
        pointsUpdater = new PointsUpdater();
        pointsUpdater.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here. All later casts to InfoActivity rely on this being the host
        // activity.
        this.context = getActivity();
        this.resources = this.context.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("\u771f\u7684\u9019\u88e11");
        // The inflated layout is cached and returned when the view is recreated, so the fields
        // bound earlier keep referring to the views on screen.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_login, container, false);
        }
        System.out.println("\u771f\u7684\u9019\u88e12");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Besides clearState's work, this stops the running points update and drops pending 152
        // and 153 retries, so none of them fires after the view is gone.
        super.onDestroyView();
        clearState();
        if (pointsUpdater != null) {
            pointsUpdater.interrupt();
        }
        handler.removeMessages(152);
        handler.removeMessages(153);
    }

    @Override
    public void onDestroy() {
        // shutdown lets already-queued requests finish but accepts no new ones.
        super.onDestroy();
        mainExecutor.shutdown();
        networkExecutor.shutdown();
    }

    /**
     * Runs off the UI thread because it blocks on apiTask.get(). It acts only while
     * MainActivity.isLoggedIn is set. Only status "200" clears the caches, the stored credentials
     * and the session id. Any other status or any exception locks the drawer.
     */
    private class LogoutTask extends Thread {
        @Override
        public void run() {
            if (MainActivity.isLoggedIn) {
                System.out.println("\u57f7\u884c\u767b\u51fa\u52d5\u4f5c");
                List<Object> inputData = new ArrayList<>();
                inputData.add(false);
                AsyncTask<String, Integer, List<Object>> apiTask = new ApiRequestTask(context, inputData);
                apiTask.executeOnExecutor(networkExecutor, "login.php?enc=");

                try {
                    List<Object> result = apiTask.get();
                    // The first result element is the server's status code as a string; an empty
                    // or non-string result ends in the generic catch, which locks the drawer.
                    String statusCode = (String) result.get(0);

                    if (statusCode.equals("200")) {
                        System.out.println("\u767b\u51fa\u6210\u529f");
                        clearImageCache();
                        Fragment contentFragment = fragmentManager.findFragmentById(R.id.chlidActivity);
                        if (contentFragment != null) {
                            // commitAllowingStateLoss is used because this commit comes from a
                            // background thread at an arbitrary moment, possibly after the
                            // activity saved its state.
                            fragmentManager.beginTransaction().remove(contentFragment).commitAllowingStateLoss();
                        }
                        MainActivity.isLoggedIn = false;
                        handler.sendEmptyMessage(4);

                        // Blanks the id and password that code 152 would use for a relogin, along
                        // with the stored int and the session id.
                        SharedState.setSharedString("");
                        SharedState.setSharedSecondString("");
                        SharedState.setSharedInt(0);
                        ApiRequestTask.saveSessionId("");
                        ((InfoActivity) context).setDrawerLocked(false);
                        ((InfoActivity) context).saveAccountInfo();
                    } else {
                        System.out.println("\u767b\u51fa\u5931\u6557");
                        ((InfoActivity) context).setDrawerLocked(true);
                    }
                } catch (InterruptedException e) {
                    ((InfoActivity) context).setDrawerLocked(true);
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    ((InfoActivity) context).setDrawerLocked(true);
                    e.printStackTrace();
                } catch (Exception e) {
                    ((InfoActivity) context).setDrawerLocked(true);
                    e.printStackTrace();
                }
            } else {
                System.out.println("\u6c92\u6709\u767b\u5165, \u4e0d\u52d5\u4f5c");
                ((InfoActivity) context).setDrawerLocked(false);
            }
        }
    }

    /**
     * Fetches user info on networkExecutor and blocks for the reply. It posts 1 when parsing
     * yields any entry; otherwise it schedules 152 five seconds later.
     */
    private class UserInfoLoader extends Thread {
        /**
         * Null input returns null. Otherwise id, username and truename are copied, then points is
         * read when Title is missing or JSON null, and Title otherwise. A JSONException stops at
         * the failing key and keeps what was already stored. Example: "" gives an empty map;
         * {"id":"7","username":"a","truename":"b","points":"12"} gives four entries.
         */
        private Map<String, Object> parseUserInfo(String userInfoString) {
            if (userInfoString == null) {
                return null;
            }
            Map<String, Object> tempUserInfo = new HashMap<>();
            JSONObject json_data;
            try {
                json_data = new JSONObject(userInfoString);
                String id = json_data.getString("id");
                tempUserInfo.put("id", id);
                String username = json_data.getString("username");
                tempUserInfo.put("username", username);
                String truename = json_data.getString("truename");
                tempUserInfo.put("truename", truename);

                if (json_data.isNull("Title")) {
                    System.out.println("\u5e33\u865f\u8eab\u5206\u662f\u5b78\u751f");
                    String points = json_data.getString("points");
                    tempUserInfo.put("points", points);
                } else {
                    System.out.println("\u5e33\u865f\u8eab\u5206\u662f\u8001\u5e2b");
                    String Title = json_data.getString("Title");
                    tempUserInfo.put("Title", Title);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return tempUserInfo;
        }

        @Override
        public void run() {
            AsyncTask<String, Integer, List<Object>> apiTask = new ApiRequestTask(context, null);
            apiTask.executeOnExecutor(networkExecutor, "user_info.php?enc=");

            // Unless interrupted, a failure leaves the string "", which parses to an empty map and
            // takes the retry path.
            String userInfoString = "";
            try {
                List<Object> result = apiTask.get();
                userInfoString = (String) result.get(0);
            } catch (InterruptedException e) {
                userInfoString = "";
                e.printStackTrace();
                // An interrupt, such as clearState during a reload, returns without posting
                // anything, so no retry is scheduled.
                return;
            } catch (ExecutionException e) {
                userInfoString = "";
                e.printStackTrace();
            }

            userInfo = parseUserInfo(userInfoString);

            if (userInfo != null && userInfo.size() > 0) {
                handler.sendEmptyMessage(1);
            } else {
                // Removing first keeps at most one pending 152, even if several loaders fail close
                // together.
                handler.removeMessages(152);
                handler.sendEmptyMessageDelayed(152, 5000);
            }
        }
    }

    /**
     * Reads userInfo's id, so it must only run after a successful load. It registers its request
     * for cancellation, blocks for the bitmap, then posts 2 on success or 151 to try again.
     */
    private class PhotoLoader extends Thread {
        @Override
        public void run() {
            System.out.println("\u771f\u7684\u9019\u88e120");
            List<Object> inputData = new ArrayList<>();
            inputData.add((String) userInfo.get("id"));
            ApiRequestTask photoTask = new ApiRequestTask(context, inputData);
            synchronized (photoTasks) {
                // Executing and registering under one lock means clearState either sees the task
                // and cancels it, or runs before the task exists.
                photoTask.executeOnExecutor(networkExecutor, "viewuserphoto.php?enc=");
                photoTasks.add(photoTask);
            }

            System.out.println("\u771f\u7684\u9019\u88e121");
            try {
                List<Object> result = photoTask.get();
                photoBitmap = (Bitmap) result.get(0);
            } catch (CancellationException e) {
                e.printStackTrace();
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("\u771f\u7684\u9019\u88e122");

            // Other failures fall through with photoBitmap still null, which posts 151 and starts
            // another attempt.
            if (photoBitmap != null) {
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessage(151);
            }
        }
    }

    /**
     * Acts only for accounts with a points key. It fetches the current count, parses it as an int
     * and stores it back into userInfo as a string, then posts 3. Example: a reply "120" becomes
     * the points value "120". A failed request or a non-numeric reply schedules 153 five seconds
     * later; an interrupt ends the thread with no retry.
     */
    private class PointsUpdater extends Thread {
        /**
         * -1 marks a failed fetch or parse.
         */
        int newPoints;

        @Override
        public void run() {
            System.out.println("\u66f4\u65b0\u9ede\u6578 : \u958b\u59cb");
            // Title accounts have no points key, so the thread ends without sending a request.
            if (userInfo.containsKey("points")) {
                AsyncTask<String, Integer, List<Object>> pointsTask = new ApiRequestTask(context, null);
                pointsTask.executeOnExecutor(networkExecutor, "query_info.php?enc=");

                try {
                    List<Object> result = pointsTask.get();
                    String pointsString = (String) result.get(0);
                    newPoints = Integer.parseInt(pointsString);
                } catch (InterruptedException e) {
                    newPoints = -1;
                    e.printStackTrace();
                    return;
                } catch (ExecutionException e) {
                    newPoints = -1;
                    e.printStackTrace();
                } catch (Exception e) {
                    newPoints = -1;
                    e.printStackTrace();
                }

                if (newPoints != -1) {
                    userInfo.put("points", String.valueOf(newPoints));
                    handler.sendEmptyMessage(3);
                } else {
                    handler.removeMessages(153);
                    handler.sendEmptyMessageDelayed(153, 5000);
                }
            }
        }
    }
}
