/*
 * Shows a received file either in a drag-and-zoom image view or, when the fragment is flagged as
 * an attachment, in a download panel with the file name and save folder. The host calls
 * setAttachment before onActivityCreated, and it may call setFile at any time. setFile renders at
 * once if imageView is bound; otherwise it posts message 1, which re-polls every second until
 * setupViews has run. renderFile chooses a branch by file extension. The image branch scales the
 * bitmap to the area left under the landscape video fragment and the tab bar, and retries
 * undecodable images through message 2.
 */
package app.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.utils.BitmapScaler;
import com.obtatec.lol.utils.DownloadManager;
import com.obtatec.lol.utils.DragImageView;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

public class AttachmentFragment extends Fragment{

    /**
     * The extension is compared case-insensitively against these lists in the order pdf, image,
     * text, and the first match decides the branch.
     */
    private String[] pdfExtensions = new String[]{"pdf"};
    private String[] imageExtensions = new String[]{"png", "bmp", "jpeg", "jpg"};
    private String[] textExtensions = new String[]{"txt"};

    /**
     * These are the bounds for the scaled bitmap. They stay 0 until setupViews or renderFile
     * computes them, and renderFile treats any value of 0 or less as unset.
     */
    private int screenHeight,screenWidth;

    private Context context;
    private Resources resources;
    private DragImageView imageView;

    private View contentView;

    private File file;
    /**
     * Counts consecutive failed decodes of the current image. It is capped at 10 in renderFile and
     * reset after a success, after giving up, or when message 1 delivers a newly set file.
     */
    private int retryCount = 0;
    private DownloadManager fileHelper;
    private FragmentManager fragmentManager;
    private VideoPlayerFragment videoFragment;
    private Button downloadButton;
    private Map<String,String> fileInfo;

    //檔案路徑的標籤
    //是否顯示控鍵 & 內容
    private NoAweText commandText;
    private LinearLayout attachLayout;
    private boolean showAttachment = false;

    /**
     * Message 1 comes from setFile and re-posts itself every 1000 ms until imageView is bound.
     * Message 2 is the decode retry from renderFile and renders immediately. onDestroyView removes
     * both kinds of message.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){

                case 1:

                    if(imageView == null){
                        handler.sendEmptyMessageDelayed(1,1000);
                        return;
                    }
                    retryCount = 0;
                    renderFile();
                    break;
                case 2:
                    renderFile();
                    break;
            }
        }
    };

    private int getContentHeight(){
        InfoActivity activity = (InfoActivity)context;

        // Example: main height 1800, video height 600 and a tab dimension of 150 give 1050. The
        // context must be an InfoActivity, and videoFragment must already be set by setupViews.
        int contentHeight = activity.getMainHeight() - (this.videoFragment.getVideoHeight() + resources.getDimensionPixelSize(R.dimen.tab_size));
        return contentHeight;
    }

    private int getContentWidth(){

        InfoActivity activity = (InfoActivity)context;
        return activity.getScreenWidth();
    }

    private  void setupViews(){

        fileHelper = DownloadManager.getInstance(context);
        fragmentManager = getFragmentManager();
        // The fragment under tag "videoLandscape" supplies the video height that getContentHeight
        // subtracts.
        videoFragment = (VideoPlayerFragment)fragmentManager.findFragmentByTag("videoLandscape");

        imageView = (DragImageView) getView().findViewById(R.id.pngview);
        attachLayout = (LinearLayout)getView().findViewById(R.id.downloadAttachLayout);
        commandText = (NoAweText)getView().findViewById(R.id.downloadCommand);
        downloadButton = (Button)getView().findViewById(R.id.downloadButton);

        StyleManager.applyDefaultStyle(downloadButton,false);

        NoAweText scaleText = (NoAweText)getView().findViewById(R.id.pdfScaleText);
        // showAttachment is read only here, so a setAttachment call made after onActivityCreated
        // does not change which panel is shown.
        if(showAttachment){
            //有附檔，所以要顯示下載頁面
            attachLayout.setVisibility(View.VISIBLE);

            if(this.fileInfo != null) {
                //有取得檔案資訊
                String commandTxt = "";
                commandTxt += resources.getString(R.string.filename) + " : " + this.fileInfo.get("fileName");
                // The save location comes from the static DownloadManager.downloadDir, not from
                // fileInfo.
                commandTxt += "\n" + resources.getString(R.string.save_location) + " : " + DownloadManager.downloadDir.getAbsolutePath();
                commandText.setText(commandTxt);
            }
            imageView.setVisibility(View.GONE);
            downloadButton.setOnClickListener(downloadClickListener);

        } else {
            //無附檔，則顯示圖片區域
            attachLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            // The content size is pushed to imageView so that dragging and zooming are bounded by
            // the visible area.
            this.screenWidth = getContentWidth();
            this.screenHeight = getContentHeight();

            System.out.println("觸發更改圖片區域 h = " + screenHeight + ", w = " + screenWidth);
            imageView.setScreen_H(screenHeight);
            imageView.setScreen_W(screenWidth);
        }


    }

    private void renderFile(){

        String fileName = file.getName();
        // The type is everything after the last dot, so "a.b.JPG" gives "JPG", which matches
        // "jpg". For a name without a dot, lastIndexOf gives -1 and the substring starts at 0, so
        // the whole name becomes the type.
        String fileType = fileName.substring(fileName.lastIndexOf('.') + 1);
        System.out.println("開始顯示檔案, 檔案名稱 : " + fileType);
        System.out.println("開始顯示檔案, 檔案路徑 : " + file.getAbsolutePath());

        int i;
        if(file.exists()){

            System.out.println("開始掃描是否為pdf檔案");
            for(i = 0;i < pdfExtensions.length;i++){
                if(fileType.equalsIgnoreCase(pdfExtensions[i])) {
                    System.out.println("偵測到是pdf檔案");
                    // A PDF only hides the image view; this method renders nothing for it.
                    imageView.setVisibility(View.GONE);
                    return;
                }
            }
            System.out.println("並非pdf檔案");

            System.out.println("開始掃描是否為圖片檔案");
            for(i = 0;i < imageExtensions.length;i++){
                if(fileType.equalsIgnoreCase(imageExtensions[i])){
                    System.out.println("偵測到是圖片檔案");
                    imageView.setVisibility(View.VISIBLE);

                    if(this.screenWidth <= 0){
                        this.screenWidth = getContentWidth();
                    }

                    if(this.screenHeight <= 0){
                        this.screenHeight = getContentHeight();
                    }

                    // decodeFile returns null when the file cannot be decoded. In that case
                    // message 2 retries every 2000 ms, up to 10 times (about 20 seconds), and then
                    // the counter resets and the view is left without a bitmap.
                    Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if(bmp == null){
                        if(retryCount < 10) {
                            retryCount += 1;
                            handler.sendEmptyMessageDelayed(2, 2000);
                        } else {
                            retryCount = 0;
                        }
                        return;
                    } else {
                        retryCount = 0;
                    }
                    // The bitmap is scaled to the content area first. Then setup runs before
                    // setImageBitmap, and the scale listener is attached last.
                    bmp = BitmapScaler.scaleBitmap(bmp, this.screenWidth, this.screenHeight);
                    imageView.setup(getActivity(),2);
                    imageView.setImageBitmap(bmp);
                    imageView.setScaleCoefficientListener(scaleListener);
                    return;
                }
            }
            System.out.println("並非圖片檔案");

            System.out.println("開始掃描是否為文字檔案");
            for(i = 0;i < textExtensions.length;i++){
                if(fileType.equalsIgnoreCase(textExtensions[i])) {
                    System.out.println("偵測到是文字檔案");
                    // A text file hides the image view. Reader errors are only printed, and the
                    // method returns either way.
                    imageView.setVisibility(View.GONE);
                    FileReader fReader = null;
                    try {
                        fReader = new FileReader(file);
                        BufferedReader bReader = new BufferedReader(fReader);
                        bReader.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
            System.out.println("並非文字檔案");

        } else {
            // When the file is missing, nothing on screen changes and no retry is scheduled.
            System.out.println("檔案不存在");
        }
    }


    /**
     * Removing pending message 1 before posting collapses repeated early calls into one render.
     * That render reads the file field when it runs, so the latest file wins.
     */
    public void setFile(File src){

        System.out.println("接收檔案");
        this.file = src;
        if(imageView != null) {
            System.out.println("接收檔案完成, show檔案");
            renderFile();
        } else {
            System.out.println("接收檔案完成, 之後在show");
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1,500);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Views are bound here, after onCreate has cached context and resources, which setupViews
        // and the size helpers need.
        this.setupViews();
    }



    View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A download starts only if setAttachment supplied a map; the same map is handed to
            // startDownload.
            if(fileInfo != null) {
                fileHelper.startDownload(fileInfo);
            }
        }
    };

    /**
     * This only stores the values and does not refresh the views, so it must precede
     * onActivityCreated to take effect.
     */
    public void setAttachment(boolean showAttachment,Map<String,String> fileInfo){
        this.showAttachment = showAttachment;
        this.fileInfo = fileInfo;
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Context and resources are cached from the host activity. getContentHeight and
        // getContentWidth cast this context to InfoActivity.
        context = getActivity();
        resources = context.getResources();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The view is inflated once and the same tree is returned whenever the view is recreated,
        // so bound fields stay valid.
        if(contentView == null){
            contentView = inflater.inflate(R.layout.fragment_pdf,container,false);
        }
        return contentView;
    }

    public void onDestroyView(){
        super.onDestroyView();
        // Pending renders are dropped so the handler stops touching views after they are
        // destroyed.
        handler.removeMessages(1);
        handler.removeMessages(2);
    }



    /**
     * This is an empty listener that renderFile attaches to imageView.
     */
    private DragImageView.ScaleCoefficientListener scaleListener = new DragImageView.ScaleCoefficientListener() {

    };

    /**
     * Recomputes the image area after a size change. It acts only in image mode and only once
     * context and imageView exist. A NullPointerException, for example from a videoFragment that
     * was not found, is logged instead of thrown.
     */
    public void updateScreenSize(){
        try {
            if(this.showAttachment){

            } else {

                if(context != null && imageView != null){

                    this.screenWidth = getContentWidth();
                    this.screenHeight = getContentHeight();

                    System.out.println("觸發更改圖片區域 h = " + screenHeight + ", w = " + screenWidth);

                    imageView.setScreen_H(screenHeight);
                    imageView.setScreen_W(screenWidth);
                }
            }
        } catch (NullPointerException e){
            System.err.println("PDF Fragment出現null : " + e.getMessage());
        }

    }
}
