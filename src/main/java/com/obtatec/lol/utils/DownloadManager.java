/*
 * Runs file downloads from the server in the background and reports their progress, status and
 * completion to optional listeners. startDownload rejects a request that matches a pending one.
 * Otherwise it puts the params map and a new DownloadTask at the front of two parallel static
 * lists and runs the task on a four-thread pool. Each task encrypts a JSON request, picks http or
 * https for that download, and streams the response into a file under the app's external files
 * directory. When it ends, the task removes itself from both lists, shows a toast and calls the
 * listeners. Lookups by file name depend on the two lists staying index-aligned.
 */
package com.obtatec.lol.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.obtatec_itraining_juguang.lol.R;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

    public enum DownloadStatus {
        //下載進行中
        Downloading,
        //下載完成
        Complete,
        //下載失敗
        Fail
    }

    /**
     * Holds the params map of each download not yet finished. Entry i belongs to downloadTasks
     * entry i, because both lists insert at index 0 together and remove together.
     */
    private static List<Map<String, String>> pendingDownloads = new ArrayList<>();
    /**
     * Tasks in the same order as pendingDownloads, read by index in getTaskStatus.
     */
    private static List<DownloadTask> downloadTasks = new ArrayList<>();
    private static DownloadManager instance;
    public static File downloadDir;
    public static Context appContext;
    public static Resources resources;
    private ProgressListener progressListener;
    private StatusListener statusListener;
    private CompleteListener completeListener;
    /**
     * At most four downloads transfer at once; further tasks wait in the pool's queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Only the most recently started task; earlier tasks are reached through downloadTasks.
     */
    private DownloadTask currentTask;
    private boolean useHttps = false;

    /**
     * Every call resets the static context, resources and download directory, even when the
     * instance already exists. The constructor reads downloadDir, so it has to be assigned before
     * the first construction.
     */
    public static DownloadManager getInstance(Context context) {
        appContext = context;
        resources = context.getResources();
        downloadDir = new File(context.getExternalFilesDir(null).getAbsolutePath());

        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private DownloadManager() {
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }
    }

    /**
     * An inner, non-static class, so each task reads the manager's current listeners and shared
     * useHttps at the moment it uses them.
     */
    public class DownloadTask extends WeakTargetTask<Void, Integer, Void, Context> {
        /**
         * Filled from getContentLength, which is -1 when the server sends no length.
         */
        private int totalSize = 0;
        private int downloadedBytes = 0;
        private File file;
        private Map<String, String> params;
        private String url;
        private String fkeyId;
        private String type;
        private String fileName;
        private String attach;
        private DownloadStatus status;

        /**
         * The "type" entry is a URL path fragment ending in "?enc=" that is later concatenated
         * directly onto baseUrl. Only the attachment type also reads "attach".
         */
        public DownloadTask(Map<String, String> params) {
            super(appContext);
            this.params = params;
            this.fkeyId = params.get("fkeyid");
            this.type = params.get("type");
            this.fileName = params.get("fileName");

            //下載附件需要此參數
            if (type.equals("downloadattchfile.php?enc=")) {
                this.attach = params.get("attach");
            }
        }

        /**
         * "playcourse.php?enc=" sends {"get":{"fkey":…}}, and the attachment type adds "type"
         * taken from attach. Any other type produces only the "os" object.
         */
        private String buildRequestJson() {
            JSONObject json = new JSONObject();
            JSONObject get = new JSONObject();
            JSONObject os = new JSONObject();

            try {
                switch (type) {
                    case "playcourse.php?enc=":
                        get.put("fkey", fkeyId);
                        json.put("get", get);
                        break;

                    case "downloadattchfile.php?enc=":
                        get.put("fkey", fkeyId);
                        get.put("type", attach);
                        json.put("get", get);
                        break;
                }

                os.put("OS", DeviceInfo.osName);
                os.put("VER", DeviceInfo.osVersion);
                os.put("MFGR", DeviceInfo.manufacturer);
                os.put("MOD", DeviceInfo.model);
                os.put("APP", DeviceInfo.appVersion);
                json.put("os", os);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json.toString();
        }

        @Override
        protected Void runInBackground(Context context, Void... voids) {
            // Code 2 makes onProgressUpdate call notifyStatus, which tells a matching status
            // listener that the download is now Downloading.
            status = DownloadStatus.Downloading;
            //通知狀態
            publishProgress(2);

            String encrypted = ApiRequestTask.encrypt(buildRequestJson());
            // For example baseUrl + "playcourse.php?enc=" + ciphertext. The result may still have
            // its scheme switched in download().
            url = ApiRequestTask.baseUrl + type + encrypted;
            download();

            return null;
        }

        private void download() {
            // Trust manager that does not validate certificate chains (never installed)
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };

            try {
                InputStream is;
                String setCookie;
                // The HTTPS decision is re-read for every download. useHttps belongs to the
                // manager and is reset before each decision.
                Paper.init(appContext);
                //依伺服器設定與使用者偏好決定是否使用 https
                Map webFunctionMap = Paper.book("default").read("webFunctionMap", null);
                SharedPreferences configPreferences = appContext.getSharedPreferences("image_cache", Context.MODE_PRIVATE);
                boolean isSslOn = configPreferences.getBoolean("use_https", false);

                useHttps = false;
                if (webFunctionMap != null) {
                    if (((String) webFunctionMap.get("usessl")).equals("1") && isSslOn) {
                        useHttps = true;
                    }
                }
                //使用https下載
                if (useHttps) {
                    System.out.println("即將連到 url = " + url);
                    url = url.replaceFirst("http:", "https:");
                    URL uri = new URL(url);
                    HttpsURLConnection aHttpsURLConnection = (HttpsURLConnection) uri.openConnection();

                    if (!ApiRequestTask.sessionCookie.equals("")) {
                        aHttpsURLConnection.setRequestProperty("cookie", ApiRequestTask.sessionCookie);
                    }
                    aHttpsURLConnection.addRequestProperty("Cache-Control", "no-cache");
                    aHttpsURLConnection.setRequestProperty("Connection", "close");
                    // Allows 5 seconds each for connecting and for reading, so a stalled transfer
                    // fails the task.
                    aHttpsURLConnection.setConnectTimeout(5000);
                    aHttpsURLConnection.setReadTimeout(5000);
                    aHttpsURLConnection.connect();

                    is = aHttpsURLConnection.getInputStream();

                    //取得檔案長度
                    totalSize = aHttpsURLConnection.getContentLength();
                    System.out.println("maxSize = " + totalSize);

                    //傳送開始下載資訊給UI層
                    if (progressListener != null) {
                        // Codes 0 and 1 are published only when a progress listener is set.
                        publishProgress(0);
                    }

                    setCookie = aHttpsURLConnection.getHeaderField("Set-Cookie");

                }
                //使用http下載
                else {
                    System.out.println("即將連到 url = " + url);
                    url = url.replaceFirst("https:", "http:");
                    URL uri = new URL(url);
                    HttpURLConnection aHttpURLConnection = (HttpURLConnection) uri.openConnection();

                    if (!ApiRequestTask.sessionCookie.equals("")) {
                        aHttpURLConnection.setRequestProperty("cookie", ApiRequestTask.sessionCookie);
                    }
                    aHttpURLConnection.addRequestProperty("Cache-Control", "no-cache");
                    aHttpURLConnection.setRequestProperty("Connection", "close");
                    aHttpURLConnection.setConnectTimeout(5000);
                    aHttpURLConnection.setReadTimeout(5000);
                    aHttpURLConnection.connect();


                    is = aHttpURLConnection.getInputStream();

                    // -1 when the length is unknown; the progress listener then receives -1 as its
                    // maximum in onStart.
                    totalSize = aHttpURLConnection.getContentLength();
                    System.out.println("maxSize = " + totalSize);
                    if (progressListener != null) {
                        publishProgress(0);
                    }
                    setCookie = aHttpURLConnection.getHeaderField("Set-Cookie");
                }


                // Same session handling as the auth request. Here a rejected cookie is ignored
                // silently instead of being logged.
                if (setCookie != null) {
                    if (ApiRequestTask.isValidCookie(setCookie)) {
                        ApiRequestTask.setCookieHeader = setCookie;

                        String cookieKey = setCookie.substring(0, setCookie.indexOf(";"));
                        ApiRequestTask.saveSessionId(cookieKey);

                    }
                }
                //建立下載檔案

                file = new File(downloadDir, fileName);

                // fileName comes straight from the params. FileOutputStream replaces any existing
                // file of that name in downloadDir.
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);

                    // Copies in 1 KB chunks and publishes once per chunk when a listener is set,
                    // so a 1 MB file yields about 1024 progress updates.
                    byte[] buf = new byte[1024];

                    int length = 0;
                    while ((length = is.read(buf)) != -1) {
                        fos.write(buf, 0, length);
                        downloadedBytes += length;
                        //更新進度給UI層
                        if (progressListener != null) {
                            publishProgress(1);
                        }
                    }
                } finally {
                    // The nested finally closes the network stream even if closing the file
                    // throws.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } finally {
                        is.close();
                    }
                }
                // Reached only after the whole stream has been copied. Any exception above leaves
                // the status as Fail.
                status = DownloadStatus.Complete;

            } catch (Exception e) {
                status = DownloadStatus.Fail;
                e.printStackTrace();
            }
        }

        public DownloadStatus getDownloadStatus() {
            return status;
        }

        /**
         * Finishes a task: tells the progress listener, reports the final status, and removes the
         * task from both lists. After that, the same file can be started again and isDownloading
         * returns false for it.
         */
        @Override
        protected void handleResult(Context context, Void aVoid) {
            //通知進度感應器結束
            if (progressListener != null) {
                progressListener.onFinish(fkeyId);
            }
            //通知狀態
            notifyStatus();

            //下載結束刪除Tag
            synchronized (pendingDownloads) {
                // Removes both entries under one lock so the parallel lists keep matching indexes.
                // The same params map instance was added in startDownload.
                pendingDownloads.remove(params);
                downloadTasks.remove(this);
            }

            switch (status) {
                case Fail:
                    String msg = resources.getString(R.string.download_failed) + " : " + fileName;
                    ToastUtil.showInfoToast(msg, appContext);
                    break;

                case Complete:
                    msg = resources.getString(R.string.download_completed) + " : " + fileName;
                    ToastUtil.showInfoToast(msg, appContext);
                    //通知完成層(已下載)
                    if (completeListener != null && attach != null) {
                        completeListener.onComplete(file, attach);
                    }
                    break;
            }
        }

        /**
         * 通知狀態感應器Downloading
         */
        private void notifyStatus() {
            // Only the listener whose file name equals this task's file name is told. For example,
            // a listener for "a.pdf" ignores the task for "b.pdf".
            if (statusListener != null && statusListener.getFileName().equals(fileName)) {
                statusListener.onStatusChanged(status);
            }
        }

        /**
         * Turns the codes published from the background work into listener calls: 0 is start, 1 is
         * progress, 2 is a status change.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // 0: 開始下載, 1: 下載進行中, 2: 狀態變更
            switch (progress[0]) {
                //開始下載, 通知進度感應器開始下載
                case 0:
                    if (progressListener != null) {
                        // onStart passes the total size (-1 if unknown), then onProgress(0) sets
                        // the listener's starting point.
                        progressListener.onStart(totalSize, fkeyId);
                        progressListener.onProgress(0, fkeyId);
                    }
                    break;
                case 1:
                    //通知進度感應器下載進行中
                    if (progressListener != null) {
                        // Reads downloadedBytes when the update is handled, so it may be larger
                        // than at the moment code 1 was published.
                        progressListener.onProgress(downloadedBytes, fkeyId);
                    }
                    break;
                case 2:
                    notifyStatus();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns null when no pending entry has this file name. Because entries are removed in
     * handleResult, a finished task reports null afterwards, not Complete or Fail.
     */
    public static DownloadStatus getTaskStatus(String fileName) {
        for (int i = 0; i < pendingDownloads.size(); ++i) {
            if (fileName.equals(pendingDownloads.get(i).get("fileName"))) {
                DownloadTask task = downloadTasks.get(i);
                return task.getDownloadStatus();
            }
        }
        return null;
    }

    /**
     * True only while a task for this file name is still in pendingDownloads.
     */
    public static boolean isDownloading(String fileName) {
        for (int i = 0; i < pendingDownloads.size(); ++i) {
            if (fileName.equals(pendingDownloads.get(i).get("fileName"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A request counts as a duplicate only when fkeyid, type and fileName all match. For example,
     * the same file name with a different type starts a second download.
     */
    public synchronized void startDownload(Map<String, String> params) {
        String fkeyId = params.get("fkeyid");
        String type = params.get("type");
        String fileName = params.get("fileName");

        for (Map<String, String> task : pendingDownloads) {
            String taskFkeyId = task.get("fkeyid");
            String taskType = task.get("type");
            String taskFileName = task.get("fileName");

            if (fkeyId.equals(taskFkeyId) && type.equals(taskType)
                    && fileName.equals(taskFileName)) {
                String msg = resources.getString(R.string.now_download)
                        + " : " + params.get("fileName");
                ToastUtil.showInfoToast(msg, appContext);
                return;
            }
        }

        String msg = resources.getString(R.string.start_download)
                + " : " + params.get("fileName");
        ToastUtil.showInfoToast(msg, appContext);

        // Both lists insert at index 0 so the entries for one download share an index.
        pendingDownloads.add(0, params);
        currentTask = new DownloadTask(params);
        downloadTasks.add(0, currentTask);
        currentTask.executeOnExecutor(executor, null);
    }

    /**
     * Walks backwards so removing a directory entry at i does not shift entries still to be
     * visited. Each map holds "name" and "time", where time is lastModified in milliseconds as a
     * string. Returns null when list() gives null, for example when the directory is missing.
     */
    public List<Map<String, String>> listDownloadedFiles() {
        try {
            List<String> fileNames = new ArrayList<>(Arrays.asList(downloadDir.list()));
            List<Map<String, String>> fileList = new ArrayList<>();
            for (int i = fileNames.size() - 1; i >= 0; i--) {
                File f = new File(downloadDir, fileNames.get(i));
                if (f.isDirectory()) {
                    fileNames.remove(i);
                } else {
                    Map<String, String> fileMap = new HashMap<>();
                    fileMap.put("name", f.getName());
                    fileMap.put("time", String.valueOf(f.lastModified()));
                    fileList.add(fileMap);
                }
            }

            return fileList;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counts regular files only. If listFiles returns null, the directory is recreated when absent
     * and 0 is returned.
     */
    public int countDownloadedFiles() {
        int fileCount = 0;
        File[] files = downloadDir.listFiles();

        if (files == null) {
            if (!downloadDir.exists()) {
                downloadDir.mkdir();
            }
            return 0;
        }

        for (File file : files) {
            if (file.isFile()) {
                ++fileCount;
            }
        }

        return fileCount;
    }

    /**
     * onStart receives the content length, onProgress receives the cumulative bytes written, and
     * onFinish is called when a task ends, whether it succeeded or failed.
     */
    public interface ProgressListener {
        void onFinish(String fkeyId);

        void onProgress(int downloadedBytes, String fkeyId);

        void onStart(int maxSize, String fkeyid);
    }

    public interface StatusListener {
        String getFileName();

        void onStatusChanged(DownloadStatus status);
    }

    public interface CompleteListener {
        void onComplete(File downloadedFile, String attach);
    }

    /**
     * Each listener is a single field on the shared manager, so setting one replaces the previous
     * listener for all tasks, including those already running.
     */
    public void setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
