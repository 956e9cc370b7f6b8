/*
 * Builds a skinned dialog from one inflated layout that can show a title, plain text, a class info
 * block, HTML in a WebView, a password field, a framed progress bar and OK and cancel buttons. The
 * constructor finds every view, enables JavaScript and a browser user agent on the WebView, and
 * styles the views through StyleManager using the skin name. Callers set content and buttons
 * through the setters, then call show(), which attaches the layout and displays it. Both buttons
 * share one click listener that dispatches by view id to the stored callbacks. The keyboard's
 * editor action on the password field acts as an OK click.
 */
package com.obtatec.lol.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec_itraining_juguang.lol.R;

import java.util.List;

public class MessageDialog {

    private Resources resources;

    /**
     * Starts at -1, meaning no frame has been drawn yet, so the first valid frame always differs
     * and gets drawn.
     */
    private int currentFrame = -1;

    private Dialog dialog;

    private View contentView;

    private LinearLayout backgroundLayout;

    private NoAweText titleText;

    private NoAweText contentText;

    private NoAweText contentText2;

    private NoAweText cancelButton;

    private NoAweText okButton;

    private NoAweText loadBarText;

    private ImageView loadBar;

    private WebView webView;

    private EditText passwordEdit;

    private LinearLayout webLayout;

    private Context context;

    /**
     * The OK callback receives the password EditText when that field is visible, and the clicked
     * button otherwise.
     */
    public interface OnClickCallback {

        public void onClick(View view);
    }

    private OnClickCallback okListener;

    private OnClickCallback cancelListener;

    /**
     * Hides the keyboard, then clicks OK only when a listener is set; returning false leaves the
     * action unconsumed.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            hideKeyboard();
            if (okButton != null && okListener != null) {
                okButton.performClick();
            }
            return false;
        }
    };

    /**
     * Shared by both buttons; a button gets this listener only when a non-null callback was passed
     * to its setter.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.typeMessageOK:
                    if (okListener != null) {
                        // Passing the EditText lets the callback read the entered password.
                        if (passwordEdit.getVisibility() == View.VISIBLE) {
                            okListener.onClick(passwordEdit);
                        } else {
                            okListener.onClick(v);
                        }
                    }
                    break;
                case R.id.typeMessageCancel:
                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                    break;
            }
        }
    };

    private void hideKeyboard() {
        // 隐藏输入法
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the password field's window token, which matches the only caller, the editor action
        // on that field.
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Percent of progress per frame, computed on the first setProgress call.
     */
    private int progressStep;

    /**
     * Index of the final frame, which is shown only at 100 percent.
     */
    private int lastFrameIndex;

    /**
     * Loaded lazily by the first setProgress call, and never reloaded.
     */
    private List<Drawable> loadingFrames;

    public MessageDialog(Context context, String skinName) {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // A mobile browser user agent string built from the device's Android release, manufacturer
        // and model, for the WebView.
        String useragent = "Mozilla/5.0 (Linux; Android "
                + android.os.Build.VERSION.RELEASE + "; " + manufacturer + " "
                + model + ") AppleWebKit/537.36"
                + " (KHTML, like Gecko) Chrome/35.0.1916.138 Mobile Safari/537.36";

        this.context = context;
        resources = context.getResources();

        dialog = new Dialog(context, R.style.selectorDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflated without a parent; the view is attached to the dialog only when show() is
        // called.
        contentView = LayoutInflater.from(context).inflate(
                R.layout.dialog_type_message, null, false);

        backgroundLayout = (LinearLayout) contentView
                .findViewById(R.id.typeMessageBackground);

        titleText = (NoAweText) contentView.findViewById(R.id.typeMessageTitle);
        contentText = (NoAweText) contentView
                .findViewById(R.id.typeMessageContent);
        contentText2 = (NoAweText) contentView
                .findViewById(R.id.typeMessageContentText2);
        cancelButton = (NoAweText) contentView
                .findViewById(R.id.typeMessageCancel);
        okButton = (NoAweText) contentView.findViewById(R.id.typeMessageOK);
        loadBarText = (NoAweText) contentView
                .findViewById(R.id.typeMessageLoadBarText);
        loadBar = (ImageView) contentView.findViewById(R.id.typeMessageLoadBar);
        passwordEdit = (EditText) contentView
                .findViewById(R.id.typeMessageEditPassword);
        LinearLayout loadingLayout = (LinearLayout) contentView
                .findViewById(R.id.typeMessageLoading);
        webLayout = (LinearLayout) contentView
                .findViewById(R.id.webMessageLayout);
        webView = (WebView) contentView.findViewById(R.id.webMessage);
        WebSettings webSettings = webView.getSettings();

        // Enabled so the HTML passed to showWebMessage can run scripts.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setUserAgentString(useragent);

        applyStyle(skinName);
    }

    /**
     * Derives every asset and tag name from the skin name: skin "blue" gives "blue_title.png" and
     * "tagName_blue_title". One content tag colours all three text views.
     */
    private void applyStyle(String skinName) {
        String backgroundTitlePic = skinName + "_title.png";
        String backgroundPic = skinName + "_background.png";
        String buttonOKPic = skinName + "_button_ok.png";
        String buttonCancelPic = skinName + "_button_cancel.png";

        String tagNameTitle = "tagName_" + skinName + "_title";
        String tagNameOKButton = "tagName_" + skinName + "_button_ok";
        String tagNameCancelButton = "tagName_" + skinName + "_button_cancel";
        String tagNameContent = "tagName_" + skinName + "_content";

        StyleManager.applyTypeMessageBackground(titleText, backgroundTitlePic,
                context, skinName);
        StyleManager.applyTextColorByTag(titleText, null, tagNameTitle);

        StyleManager.applyTypeMessageBackground(backgroundLayout,
                backgroundPic, context, skinName);

        StyleManager.applyTypeMessageBackground(cancelButton,
                buttonCancelPic, context, skinName);
        StyleManager.applyTextColorByTag(cancelButton, null,
                tagNameCancelButton);

        StyleManager.applyTypeMessageBackground(okButton, buttonOKPic, context,
                skinName);
        StyleManager.applyTextColorByTag(okButton, null, tagNameOKButton);

        StyleManager.applyTextColorByTag(contentText2, null, tagNameContent);
        StyleManager.applyTextColorByTag(contentText, null, tagNameContent);
        StyleManager.applyTextColorByTag(loadBarText, null, tagNameContent);

    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * A null label hides the button and removes its click listener. A label with a null listener
     * shows a button that does nothing when clicked.
     */
    public void setCancelButton(String string, OnClickCallback listener) {
        if (string != null) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(string);
            cancelListener = listener;
            if (listener != null) {
                cancelButton.setOnClickListener(buttonClickListener);
            } else {
                cancelButton.setOnClickListener(null);
            }
        } else {
            cancelButton.setVisibility(View.GONE);
            cancelButton.setOnClickListener(null);
        }
    }

    public void setCancelable(boolean flag) {
        dialog.setCancelable(flag);
    }

    /**
     * Hides the web and progress views but leaves contentText2 and the password field as they are.
     */
    public void showContent(CharSequence string) {

        webLayout.setVisibility(View.GONE);
        loadBarText.setVisibility(View.GONE);
        loadBar.setVisibility(View.GONE);
        contentText.setVisibility(View.VISIBLE);
        contentText.setText(string);
    }

    /**
     * Adds one "label : value" line for each non-null, non-empty value, with labels taken from
     * string resources. Only the end time line has no trailing newline. For example, only course
     * "Math" gives "<course label> : Math\n", and all values empty gives an empty text.
     */
    public void showClassInfo(String classInfo, String coursename,
                              String unitname, String teachername, String startime, String endtime) {
        String result = "";
        if (classInfo != null && !classInfo.equals("")) {
            result += resources.getString(R.string.class_name) + " : " + classInfo + "\n";
        }
        if (coursename != null && !coursename.equals("")) {
            result += resources.getString(R.string.course) + " : " + coursename + "\n";
        }
        if (unitname != null && !unitname.equals("")) {
            result += resources.getString(R.string.unit) + " : " + unitname + "\n";
        }
        if (teachername != null && !teachername.equals("")) {
            result += resources.getString(R.string.teacher) + " : " + teachername + "\n";
        }

        if (startime != null && !startime.equals("")) {
            result += resources.getString(R.string.time) + " : " + startime + "\n";
        }

        if (endtime != null && !endtime.equals("")) {
            result += resources.getString(R.string.end_time) + " : " + endtime;
        }

        contentText2.setVisibility(View.VISIBLE);
        contentText2.setText(result);

    }

    public void showWebMessage(String string) {
        loadBarText.setVisibility(View.GONE);
        loadBar.setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);
        // The layout is hidden for null or empty input, but the WebView is still loaded with that
        // input.
        webLayout.setVisibility(string != null && !string.equals("") ? View.VISIBLE
                : View.GONE);

        webView.loadDataWithBaseURL(null, string, "text/html", "utf-8", null);
    }

    /**
     * The editor action listener is attached only while the field is visible, so a hidden field
     * never triggers OK.
     */
    public void showPasswordInput(String hint, boolean visible) {
        if (visible) {
            passwordEdit.setVisibility(View.VISIBLE);
            passwordEdit.setOnEditorActionListener(editorActionListener);
            passwordEdit.setHint(hint);
        } else {
            passwordEdit.setVisibility(View.GONE);
            passwordEdit.setOnEditorActionListener(null);
        }
    }

    /**
     * The first call loads the frames and splits 100 percent across them. With 11 frames,
     * lastFrameIndex is 10 and progressStep is 10, so progress 45 gives frame 4 and progress 99
     * gives frame 9.
     */
    public void setProgress(int progress) {
        contentText.setVisibility(View.GONE);
        loadBarText.setVisibility(View.VISIBLE);
        loadBar.setVisibility(View.VISIBLE);
        if (loadingFrames == null) {
            loadingFrames = StyleManager.loadLoadingFrames(context);
            lastFrameIndex = loadingFrames.size() - 1;
            progressStep = 100 / lastFrameIndex;
        }
        int frameNumber = progress / progressStep;
        // The last frame is kept for exactly 100 percent. Any lower progress that would reach it
        // is held one frame back.
        if (progress == 100) {
            frameNumber = lastFrameIndex;
        } else if (frameNumber >= lastFrameIndex) {
            frameNumber = lastFrameIndex - 1;
        }
        // The drawable is replaced only when the frame changes, so repeated calls within the same
        // step only update the percentage text.
        if (currentFrame != frameNumber) {
            // A negative frame, which comes from negative progress, returns before either the
            // image or the text changes.
            if (frameNumber < 0) {
                return;
            }
            currentFrame = frameNumber;

            loadBar.setImageDrawable(loadingFrames.get(frameNumber));
        }
        loadBarText.setText(progress + " %");
    }

    /**
     * Works like setCancelButton: a null label hides the button, and a null listener leaves the
     * button unclickable.
     */
    public void setOkButton(String string, OnClickCallback listener) {
        if (string != null) {
            okButton.setVisibility(View.VISIBLE);
            okButton.setText(string);
            okListener = listener;
            if (listener != null) {
                okButton.setOnClickListener(buttonClickListener);
            } else {
                okButton.setOnClickListener(null);
            }
        } else {
            okButton.setVisibility(View.GONE);
            okButton.setOnClickListener(null);
        }
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void show() {
        // Attaches the layout on each show, so content set before or after this call appears on
        // the same views.
        dialog.setContentView(contentView);
        dialog.show();
    }
}
