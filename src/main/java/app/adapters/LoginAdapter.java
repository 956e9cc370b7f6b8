/*
 * Builds a login form in a RecyclerView: row 0 holds the account and password inputs, row 1 the
 * account-login button, and optional rows 2 and 3 hold third-party login buttons, chosen from
 * InfoActivity flags in the constructor. Tapping the account button checks the inputs, disables
 * the button and starts a worker thread that runs a LoginTask on a static single-thread executor
 * and waits for it. The other buttons hand a "mov" parameter map, a URL and a result listener to
 * the HomeDialogFragment callback and then call its initViews. Icon and button backgrounds load on
 * their own threads into a five-slot cache, and a message to uiHandler rebinds every row once a
 * drawable arrives. The same handler restores the login button when the login thread finishes.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.awesome.TextAwesome;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec.lol.utils.LoginTask;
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

import app.account.HomeDialogFragment;

//會員資料頁面 - 登入Adapter
public class LoginAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Drawable accountBackground;
    public Drawable passwordBackground;
    public Drawable loginButtonBackground;
    public Drawable fbLoginBackground;
    /**
     * Row view types in display order, with position i showing type itemTypes.get(i): both
     * third-party logins on gives [0, 1, 2, 3], only Google gives [0, 1, 2], neither gives [0, 1].
     */
    private List<Integer> itemTypes = new ArrayList<>();
    private RecyclerView recyclerView;
    private Context context;
    private Resources resources;
    private LayoutInflater inflater;
    private ExecutorService backgroundExecutor;
    private static ExecutorService sharedExecutor;
    /**
     * Set on the first bind of row 0, so the saved account and password are written into the
     * inputs only once.
     */
    private boolean savedCredentialsApplied = false;
    private HomeDialogFragment mainCallback;
    /**
     * Static, so it holds the most recently started task across all adapter instances.
     */
    private static LoginTask loginTask;
    /**
     * Both stay empty strings unless the constructor reads them from SharedState.
     */
    private String savedAccount = "", savedPassword = "";
    /**
     * The holder whose button login disabled; message 2 to uiHandler restores this holder's
     * button.
     */
    private ButtonViewHolder currentButtonHolder;
    /**
     * These three hold 1 when the matching InfoActivity flag was set at construction, else 0.
     */
    int googleEnabled = 0;
    int fbEnabled = 0;
    int registerEnabled = 0;
    /**
     * -1 means the color has not been read yet; a read value of 0 is kept but never applied, so
     * the input keeps its layout color.
     */
    int accountHintColor = -1;
    int passwordHintColor = -1;
    int accountTextColor = -1;
    int passwordTextColor = -1;
    /**
     * Five cached drawables, null until loaded: 0 account icon, 1 password icon, 2 account-login
     * button, 3 Facebook button, 4 Google button.
     */
    public List<Drawable> itemBackgrounds = new ArrayList<>();
    /**
     * Keyed 0 to 4 like itemBackgrounds; true while a load for that slot is running, so a rebind
     * does not start a second one.
     */
    public Map<Integer, Boolean> loadingFlags = new HashMap<>();
    //帳號欄位ViewHolder
    private class AccountViewHolder extends RecyclerView.ViewHolder {
        /**
         * The frames get stroke borders and the icons get cached backgrounds in onBindViewHolder;
         * login reads the two inputs.
         */
        LinearLayout passwordFrame, accountFrame;
        EditText accountInput, passwordInput;
        TextAwesome accountIcon, passwordIcon;

        public AccountViewHolder(View itemView) {
            super(itemView);
            passwordFrame = itemView.findViewById(R.id.passwordFrameLayout);
            accountFrame = itemView.findViewById(R.id.accountFrameLayout);
            accountInput = itemView.findViewById(R.id.account);
            passwordInput = itemView.findViewById(R.id.password);
            accountIcon = itemView.findViewById(R.id.loginEnterAccount);
            passwordIcon = itemView.findViewById(R.id.loginEnterPassword);
        }
    }
    //按鈕ViewHolder
    private class ButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        NoAweText clickToRegisterText;
        Button loginButton;
        LinearLayout dividerLayout;

        public ButtonViewHolder(View itemView, int viewType) {
            super(itemView);
            clickToRegisterText = itemView.findViewById(R.id.clickToRegist);
            loginButton = itemView.findViewById(R.id.loginBtnType);
            dividerLayout = itemView.findViewById(R.id.loginEnterDivider);
            // The view type is passed to the listener so one layout can act as account, Facebook
            // or Google login.
            loginButton.setOnClickListener(new ButtonClickListener(viewType));
            clickToRegisterText.setOnClickListener(this);
        }

        public class ButtonClickListener implements View.OnClickListener{
            /**
             * Equals the row's view type: 1, 2 or 3.
             */
            int buttonType;

            //構造函式
            ButtonClickListener(int buttonType){
                this.buttonType = buttonType;
            }

            @Override
            public void onClick(View v) {
                System.out.println("點選事件 : " + buttonType);
                switch (buttonType) {
                    case 1: //Account ID Login
                        // Row 0 always has view type 0, so its holder is the form with the inputs
                        // to check.
                        AccountViewHolder accountHolder = (AccountViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
                        login(accountHolder, ButtonViewHolder.this);
                        break;
                    case 2: //Facebook或Google Login
                        // Row 2 serves Facebook whenever it is enabled and Google otherwise, which
                        // matches the label set for position 2 in onBindViewHolder.
                        if (fbEnabled == 1) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("mov", "mail");
                            mainCallback.setParams(params);
                            mainCallback.setUrl(MainActivity.fbOauthUrl);
                        } else {
                            Map<String, Object> params = new HashMap<>();
                            params.put("mov", "mail");
                            mainCallback.setParams(params);
                            mainCallback.setUrl(MainActivity.googleOauthUrl);
                        }
                        // The context must be an InfoActivity or this cast throws
                        // ClassCastException; params, URL and listener are all set before
                        // initViews is called.
                        mainCallback.setResultListener(((InfoActivity) context).loginResultListener);
                        mainCallback.initViews();
                        break;
                    case 3: //Google Login
                        Map<String, Object> params = new HashMap<>();
                        params.put("mov", "mail");
                        mainCallback.setParams(params);
                        mainCallback.setUrl(MainActivity.googleOauthUrl);
                        mainCallback.setResultListener(((InfoActivity) context).loginResultListener);
                        mainCallback.initViews();
                        break;
                }
            }
        }

        //註冊點擊事件
        @Override
        public void onClick(View v) {
            // Registration sends "mov" = "signup" and sets no URL, unlike the login buttons.
            Map<String, Object> params = new HashMap<>();
            params.put("mov", "signup");
            mainCallback.setParams(params);
            mainCallback.initViews();
        }
    }
    //圖片載入中Thread
    private class ImageLoadThread extends Thread {
        View targetView;
        String tagName;
        int position;

        //構造函式
        ImageLoadThread(View targetView, String tagName, int position) {
            this.targetView = targetView;
            this.tagName = tagName;
            this.position = position;
        }

        @Override
        public void run() {
            // StyleManager.loadImageDrawable runs on this worker thread, and its result, possibly
            // null, goes straight into the shared slot.
            itemBackgrounds.set(position, StyleManager.loadImageDrawable(targetView, null, tagName, false));
            if (itemBackgrounds.get(position) != null)
                System.out.println("pos = " + position + " tagName = " + tagName + "等於null,沒得到圖片");
            else
                System.out.println("pos = " + position + " tagName = " + tagName + "不等於null,得到圖片");
            // The flag is cleared before the refresh. If the drawable came back null, no refresh
            // is sent, so only a later rebind tries the slot again.
            loadingFlags.put(position, false);
            if (itemBackgrounds.get(position) == null)
                return;
            // The handler does not read arg1; it rebinds every row, and the rebind finds the
            // filled slot and applies it.
            Message m = uiHandler.obtainMessage(1);
            m.arg1 = position;
            uiHandler.sendMessage(m);
        }
    }
    //若圖片没加載出來顯示null 則再問圖一次
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 comes from ImageLoadThread; what 2 comes from LoginThread after the login
            // task ends.
            switch (msg.what) {
                case 1: //更新狀況
                    notifyDataSetChanged();
                    break;
                case 2: //登入結束
                    try {
                        currentButtonHolder.loginButton.setText(resources.getString(R.string.login));
                        // A new type-1 listener is needed because login set the button's listener
                        // to null.
                        currentButtonHolder.loginButton.setOnClickListener(currentButtonHolder.new ButtonClickListener(1));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    //構造函式
    public LoginAdapter(Context context, RecyclerView recyclerView, HomeDialogFragment mainCallback) {
        // A single thread shared by every instance, so login tasks run one at a time in submission order.
        if (sharedExecutor == null)
            sharedExecutor = Executors.newSingleThreadScheduledExecutor();
        this.backgroundExecutor = sharedExecutor;
        this.context = context;
        resources = context.getResources();
        ((InfoActivity) context).getSupportFragmentManager();
        // The callback receives the params, URL and listener for every button and the register
        // text.
        this.mainCallback = mainCallback;
        inflater = LayoutInflater.from(context);
        // Kept so a type-1 click can fetch the account row's holder by adapter position.
        this.recyclerView = recyclerView;
        //讀取已儲存的帳號密碼
        if (savedAccount.equals("") && savedPassword.equals("") && SharedState.getSharedInt() == 0) {
            // Both fields start empty, so this runs only when SharedState.getSharedInt() is 0;
            // otherwise the inputs get empty strings on the first bind.
            savedAccount = SharedState.getSharedString();
            savedPassword = SharedState.getSharedSecondString();
        }
        //5個ItemView的背景Drawable
        itemBackgrounds.add(null); itemBackgrounds.add(null); itemBackgrounds.add(null);
        // One null slot for each of the five backgrounds, so set(position, …) in ImageLoadThread
        // never goes past the end of the list.
        itemBackgrounds.add(null); itemBackgrounds.add(null);
        //5個ItemView,是否正載入中的控制旗標
        loadingFlags.put(0, false); loadingFlags.put(1, false); loadingFlags.put(2, false);
        loadingFlags.put(3, false); loadingFlags.put(4, false);
        //判斷是否開啟第三方登入
        if (InfoActivity.googleLoginEnabled)
            googleEnabled = 1;
        if (InfoActivity.fbLoginEnabled)
            fbEnabled = 1;
        //判斷是否開啟一般登入功能
        if (InfoActivity.generalLoginEnabled) {
            System.out.println("####可使用者註冊~~");
            // registerEnabled decides whether the divider and register text show under the last
            // button row.
            registerEnabled = 1;
        }
        //第一區塊放置帳號與密碼
        itemTypes.add(0);
        //第二區塊放置帳號登入
        itemTypes.add(1);
        //第三區塊放置FaceBook或Google登入
        if (fbEnabled == 1 || (fbEnabled != 1&& googleEnabled == 1))
            itemTypes.add(2);
        //第四區塊放置Google登入
        if (fbEnabled == 1 && googleEnabled == 1)
            itemTypes.add(3);
    }
    //帳號密碼登入
    public void login(AccountViewHolder holder, ButtonViewHolder buttonHolder) {
        // Either empty field shows a toast and returns before the button changes, so the button
        // stays active.
        EditText accountInput = holder.accountInput;
        EditText passwordInput = holder.passwordInput;
        if (accountInput.getText().toString().equals("")){
            ToastUtil.showInfoToast(resources.getString(R.string.account_empty), context);
            return;
        }
        if (passwordInput.getText().toString().equals("")){
            ToastUtil.showInfoToast(resources.getString(R.string.password_empty), context);
            return;
        }
        // The listener is cleared so further taps do nothing until message 2 puts a new one back.
        currentButtonHolder = buttonHolder;
        buttonHolder.loginButton.setText(resources.getString(R.string.now_login));
        buttonHolder.loginButton.setOnClickListener(null);
        new LoginThread(holder.accountInput, holder.passwordInput).start();
    }
    //帳號密碼登入Thread
    private class LoginThread extends Thread {
        EditText accountInput, passwordInput;
        LoginThread(EditText accountInput, EditText passwordInput) {
            this.accountInput = accountInput;
            this.passwordInput = passwordInput;
        }

        public void run() {
            List<String> params = new ArrayList<>();
            params.add(accountInput.getText().toString());
            params.add(passwordInput.getText().toString());
            // The list holds the account first and the password second.
            loginTask = LoginTask.startLoginWithFields(params, context, accountInput, passwordInput);
            loginTask.setProgressListener(((InfoActivity) context).loginCallback);
            // Every task goes to the one shared thread, and get blocks only this worker thread
            // until the task finishes.
            loginTask.executeOnExecutor(backgroundExecutor);
            try {
                loginTask.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // Sent once get returns or throws one of the two caught exceptions, so the button
            // comes back after a failed login too.
            uiHandler.sendEmptyMessage(2);
        }
    }
    //佈局數量
    @Override
    public int getItemCount() {
        return itemTypes.size();
    }
    //佈局型別
    @Override
    public int getItemViewType(int position) {
        return itemTypes.get(position);
    }
    //基本佈局
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The branches test the position rather than the view type, which works because itemTypes
        // always lists types 0 to 3 in order.
        if (position == 0) {
            AccountViewHolder accountHolder = (AccountViewHolder) holder;
            // If either saved value is null, the row keeps its layout styling, saved values and
            // default icons.
            if (savedAccount != null && savedPassword != null ) {
                StyleManager.applyStrokeBorder(accountHolder.passwordFrame, null, null, resources);
                StyleManager.applyStrokeBorder(accountHolder.accountFrame, null, null, resources);
                // Colors are read once from the first bound inputs and reused: with a hint color
                // of 0, setHintTextColor is skipped and the field stays 0, so it is not read
                // again.
                if (accountHintColor == -1) {
                    accountHintColor = StyleManager.getHintColor(accountHolder.accountInput);
                }
                if (accountTextColor == -1) {
                    accountTextColor = StyleManager.getDefaultTextColor(accountHolder.accountInput);
                }
                if (accountHintColor != 0) {
                    accountHolder.accountInput.setHintTextColor(accountHintColor);
                }
                if (accountTextColor != 0) {
                    accountHolder.accountInput.setTextColor(accountTextColor);
                }
                if (passwordHintColor == -1) {
                    passwordHintColor = StyleManager.getHintColor(accountHolder.passwordInput);
                }
                if (passwordTextColor == -1) {
                    passwordTextColor = StyleManager.getDefaultTextColor(accountHolder.passwordInput);
                }
                if (passwordHintColor != 0) {
                    accountHolder.passwordInput.setHintTextColor(passwordHintColor);
                }
                if (passwordTextColor != 0) {
                    accountHolder.passwordInput.setTextColor(passwordTextColor);
                }
                // The saved values are filled in only on the first bind, so rebinds triggered by
                // icon loads keep what the user typed.
                if (!savedCredentialsApplied) {
                    savedCredentialsApplied = true;
                    accountHolder.accountInput.setText(savedAccount);
                    accountHolder.passwordInput.setText(savedPassword);
                }
                //點選小圖示設定
                if (itemBackgrounds.get(0) == null) {
                    if (loadingFlags.get(0) == false) {
                        loadingFlags.put(0, true);
                        new ImageLoadThread(accountHolder.accountIcon, null, 0).start();
                    }
                } else {
                    // The icon's text is cleared so only the loaded image shows.
                    accountHolder.accountIcon.setText("");
                    // setBackground exists from API 16; older versions use the deprecated
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT > 15)
                        accountHolder.accountIcon.setBackground(itemBackgrounds.get(0));
                    else
                        accountHolder.accountIcon.setBackgroundDrawable(itemBackgrounds.get(0));
                }
                // Same pattern for the password icon in slot 1.
                if (itemBackgrounds.get(1) == null) {
                    if (loadingFlags.get(1) == false) {
                        loadingFlags.put(1, true);
                        new ImageLoadThread(accountHolder.passwordIcon, null, 1).start();
                    }
                } else {
                    accountHolder.passwordIcon.setText("");
                    if (Build.VERSION.SDK_INT > 15)
                        accountHolder.passwordIcon.setBackground(itemBackgrounds.get(1));
                    else
                        accountHolder.passwordIcon.setBackgroundDrawable(itemBackgrounds.get(1));
                }
            }
        } else {
            // Every position other than 0 is one of the three button types, which share this
            // holder.
            ButtonViewHolder buttonHolder = (ButtonViewHolder) holder;
            System.out.println("現在在這1");
            if (position == 1) {
                System.out.println("現在在這2");
                // The label is set on every bind, so a rebind during a login replaces the
                // "now_login" text with the login label.
                buttonHolder.loginButton.setText(resources.getString(R.string.login));
                StyleManager.applyTextColorByTag(buttonHolder.loginButton, null, "tagName_login");
                if (itemBackgrounds.get(2) == null) {
                    if (loadingFlags.get(2) == false) {
                        loadingFlags.put(2, true);
                        new ImageLoadThread(buttonHolder.loginButton, "tagName_login", 2).start();
                    }
                } else {
                    if (Build.VERSION.SDK_INT > 15)
                        buttonHolder.loginButton.setBackground(itemBackgrounds.get(2));
                    else
                        buttonHolder.loginButton.setBackgroundDrawable(itemBackgrounds.get(2));
                }
                // The register text appears under the last button row only: row 1 when neither
                // third-party login is on, row 2 when exactly one is, row 3 when both are.
                if (registerEnabled == 0) {
                    buttonHolder.dividerLayout.setVisibility(View.GONE);
                    buttonHolder.clickToRegisterText.setVisibility(View.GONE);
                } else {
                    // When registration is on but this row is not the last, visibility is left as
                    // the layout sets it.
                    if (fbEnabled == 0 && googleEnabled == 0) {
                        buttonHolder.dividerLayout.setVisibility(View.VISIBLE);
                        buttonHolder.clickToRegisterText.setVisibility(View.VISIBLE);
                        StyleManager.applyTextColor(buttonHolder.clickToRegisterText);
                    }
                }
            } else if (position == 2) {
                System.out.println("現在在這3");
                if (fbEnabled == 1) {
                    buttonHolder.loginButton.setText(resources.getString(R.string.fb_login));
                } else {
                    buttonHolder.loginButton.setText(resources.getString(R.string.google_login));
                }
                StyleManager.applyTextColorByTag(buttonHolder.loginButton, null, fbEnabled == 1 ? "tagName_only_fb_login" : "tagName_only_google_login");
                // Google uses slot 4 and Facebook slot 3; with only Google on, row 2 shares slot 4
                // with the row-3 Google button, which exists only when Facebook is also on.
                int useIndex = 4;
                if (fbEnabled == 1) {
                    useIndex = 3;
                }
                if (itemBackgrounds.get(useIndex) == null) {
                    if (loadingFlags.get(useIndex) == false) {
                        loadingFlags.put(useIndex, true);
                        new ImageLoadThread(buttonHolder.loginButton, fbEnabled == 1 ? "tagName_only_fb_login" : "tagName_only_google_login", useIndex).start();
                    }
                } else {
                    if (Build.VERSION.SDK_INT > 15)
                        buttonHolder.loginButton.setBackground(itemBackgrounds.get(useIndex));
                    else
                        buttonHolder.loginButton.setBackgroundDrawable(itemBackgrounds.get(useIndex));
                }
                if (registerEnabled == 0) {
                    buttonHolder.dividerLayout.setVisibility(View.GONE);
                    buttonHolder.clickToRegisterText.setVisibility(View.GONE);
                } else {
                    // Row 2 is last when exactly one provider is on: Facebook 1 with Google 0
                    // shows the text, while both on leaves it to row 3.
                    if ((fbEnabled == 1 && googleEnabled == 0) || (fbEnabled == 0 && googleEnabled == 1)) {
                        buttonHolder.dividerLayout.setVisibility(View.VISIBLE);
                        buttonHolder.clickToRegisterText.setVisibility(View.VISIBLE);
                        StyleManager.applyTextColor(buttonHolder.clickToRegisterText);
                    }
                }
            } else if (position == 3) {
                System.out.println("現在在這4");
                buttonHolder.loginButton.setText(resources.getString(R.string.google_login));
                StyleManager.applyTextColorByTag(buttonHolder.loginButton, null,"tagName_only_google_login");
                // Row 3 exists only when both providers are on, so it is always last and shows the
                // register text whenever registration is on.
                if (itemBackgrounds.get(4) == null) {
                    if (loadingFlags.get(4) == false) {
                        loadingFlags.put(4, true);
                        new ImageLoadThread(buttonHolder.loginButton, "tagName_only_google_login", 4).start();
                    }
                } else {
                    if (Build.VERSION.SDK_INT > 15)
                        buttonHolder.loginButton.setBackground(itemBackgrounds.get(4));
                    else
                        buttonHolder.loginButton.setBackgroundDrawable(itemBackgrounds.get(4));
                }
                if (registerEnabled == 0) {
                    buttonHolder.dividerLayout.setVisibility(View.GONE);
                    buttonHolder.clickToRegisterText.setVisibility(View.GONE);
                } else {
                    buttonHolder.dividerLayout.setVisibility(View.VISIBLE);
                    buttonHolder.clickToRegisterText.setVisibility(View.VISIBLE);
                    StyleManager.applyTextColor(buttonHolder.clickToRegisterText);
                }
            }
        }
    }
    //加載佈局
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        // Type 0 inflates the form layout; types 1 to 3 share the button layout, and the type goes
        // to the holder to select the click action.
        switch (viewType) {
            case 0: //帳號密碼欄位
                View loginEnterTypeFirst = inflater.inflate(R.layout.item_loginenter_type1, parent, false);
                vh = new AccountViewHolder(loginEnterTypeFirst);
                break;
            case 1: //帳號登入
            case 2: //FB或Google登入
            case 3: //Google登入
                View loginEnterTypeSecond = inflater.inflate(R.layout.item_loginenter_type2, parent, false);
                vh = new ButtonViewHolder(loginEnterTypeSecond, viewType);
                break;
        }
        return vh;
    }
}
