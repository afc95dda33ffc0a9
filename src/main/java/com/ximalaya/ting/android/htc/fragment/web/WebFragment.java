/*
 * Shows a web page inside a WebView, taking its URL and display flags from the fragment arguments,
 * and adds app and version query parameters to URLs not marked as external. The inner Chrome
 * client passes load progress and page titles to the fragment, and it handles page file requests:
 * it keeps the callback in mUploadMessage and offers the gallery or the camera. onActivityResult
 * then compresses the chosen image and answers that callback. The inner view client keeps link
 * navigation inside this fragment through loadPage and switches to the no-network state on errors.
 * Setup runs in onActivityCreated as views, then listeners, then data, because each step reads
 * fields the previous one set.
 */
package com.ximalaya.ting.android.htc.fragment.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.service.DownloadService;
import com.ximalaya.ting.android.framework.util.BitmapUtils;
import com.ximalaya.ting.android.framework.util.SerialInfo;
import com.ximalaya.ting.android.framework.view.dialog.MenuDialog;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.htc.constacts.HTCConstants;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.share.SimpleShareData;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebFragment extends BaseFragment2 implements View.OnClickListener, DownloadListener {
    public static final String BUNDLE_EXTRA = "BundleExtra";
    private static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Value of the WEB_VIEW_TYPE argument that makes initData hide the bottom menu bar.
     */
    public static final int PAGE_ACTIVITY = 8;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the camera result from the
     * gallery result by them.
     */
    private static final int REQ_CAMERA = 1;
    private static final int REQ_CHOOSE = 2;
    public static final String SHARE_COVER_PATH = "share_cover_path";
    public static final String SHOW_SHARE_BTN = "show_share_btn";
    private static final String SHOW_TITLE = "show_title";
    /**
     * The only type showSelectDialog is called with; openCamera and chosePic start their activity
     * only for this value.
     */
    private static final int TYPE_PIC = 1;
    public static final String WEB_TITLE_BAR_VISIBLE = "WEB_TITLE_BAR_VISIBLE";
    public static final String WEB_VIEW_TYPE = "web_view_type";
    /**
     * File URI that openCamera asks the camera to write to; onActivityResult reads it back for
     * REQ_CAMERA.
     */
    private Uri cameraUri;
    private ImageView mBackPage;
    private String mCallbackName;
    private ChromeClient mChromeClient;
    private ImageView mForwardPage;
    private boolean mIsShowShareBtn = false;
    private boolean mIsShowTitleBar = true;
    private ProgressBar mProgressBar;
    private ImageView mRefreshPage;
    private MenuDialog mSelectImgDialog;
    private ImageView mShareBtn;
    private String mShareCoverPath;
    private boolean mShowTitle;
    /**
     * Pending file-chooser callback from the page. While it is non-null, openFileChooser ignores
     * new requests; uploadMsg and the dialog's cancel listener answer it and set it back to null.
     */
    private ValueCallback mUploadMessage;
    private String mUploadSourceType;
    private WebSettings mWebSettings;
    private WebView mWebView;
    private WebViewClient mWebViewClient;
    private String tempFileName;
    /**
     * Compressed image that may be deleted, set only when the compressor reports canDelete;
     * deleteTempImg removes it in onDestroyView.
     */
    private Uri tempImgUri;
    private View title_bar;
    public static final String EXTRA_URL = "ExtraUrl";
    public static final String IS_EXTERNAL_URL = "is_external_url";
    private int type;

    /**
     * Forwards WebView progress and titles to this fragment and routes page file requests into the
     * image menu.
     */
    class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // loadPage resets this to 0 before each new URL.
            WebFragment.this.mProgressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Replaces the raw URL that loadPage set as the title.
            WebFragment.this.setTitle(title);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            // A second request that arrives while one is pending is dropped, so the first callback
            // is still the one answered.
            if (WebFragment.this.mUploadMessage == null) {
                WebFragment.this.mUploadMessage = uploadMsg;
                WebFragment.this.showSelectDialog(TYPE_PIC);
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }
    }

    /**
     * Keeps link navigation inside this fragment and shows the error layout when a load fails.
     */
    class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Non-http starts, such as the about:blank that onDestroyView loads, return before
            // reaching super, as do any starts after the fragment is detached.
            if (!WebFragment.this.isAdded() || url == null || !url.startsWith("http")) {
                return;
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never follows a link by itself. http and https
            // links are reloaded through loadPage, and any other scheme (for example "tel:") is
            // dropped.
            if (WebFragment.this.isAdded() && url != null && url.startsWith("http")) {
                WebFragment.this.loadPage(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Hides the WebView and reports NETWOEKERROR to the base fragment.
            WebFragment.this.showNoNetworkLayout(true);
        }
    }

    @Override
    public int getContainerLayoutId() {
        return R.layout.fra_web;
    }

    /**
     * Leaves SHOW_TITLE unset, so onCreate falls back to showing the title.
     */
    public static WebFragment newInstance(String url) {
        WebFragment fra = new WebFragment();
        Bundle b = new Bundle();
        b.putString(EXTRA_URL, url);
        fra.setArguments(b);
        return fra;
    }

    public static WebFragment newInstance(String url, boolean showTitle) {
        WebFragment fra = new WebFragment();
        Bundle b = new Bundle();
        b.putString(EXTRA_URL, url);
        b.putBoolean(SHOW_TITLE, showTitle);
        fra.setArguments(b);
        return fra;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle transData = getArguments();
        if (transData != null) {
            this.mShowTitle = transData.getBoolean(SHOW_TITLE, true);
        } else {
            this.mShowTitle = true;
        }
        if (transData != null && transData.containsKey(EXTRA_URL)) {
            transData.getString(EXTRA_URL);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initListener();
        initData();
    }

    /**
     * Reads the optional arguments, then builds the final URL, sets up the title and share
     * buttons, and loads the page. Each argument is applied only when its key is present, so the
     * field defaults hold otherwise.
     */
    private void initData() {
        boolean isExternalUrl = false;
        this.tempImgUri = null;
        Bundle transData = getArguments();
        String loadUrl = null;
        if (transData != null) {
            if (transData.containsKey(EXTRA_URL)) {
                loadUrl = transData.getString(EXTRA_URL);
            }
            if (transData.containsKey(WEB_VIEW_TYPE)) {
                this.type = transData.getInt(WEB_VIEW_TYPE);
                if (this.type == PAGE_ACTIVITY) {
                    findViewById(R.id.bottom_menu_bar).setVisibility(View.GONE);
                }
            }
            if (transData.containsKey(WEB_TITLE_BAR_VISIBLE)) {
                // initBarVisible applies this at once, but the visibility line further down
                // overrides it by also requiring mShowTitle.
                this.mIsShowTitleBar = transData.getBoolean(WEB_TITLE_BAR_VISIBLE);
                initBarVisible();
            }
            if (transData.containsKey(IS_EXTERNAL_URL)) {
                isExternalUrl = transData.getBoolean(IS_EXTERNAL_URL, false);
            }
            if (transData.containsKey(SHOW_SHARE_BTN)) {
                this.mIsShowShareBtn = transData.getBoolean(SHOW_SHARE_BTN, false);
            }
            if (transData.containsKey(SHARE_COVER_PATH)) {
                this.mShareCoverPath = transData.getString(SHARE_COVER_PATH);
            }
        }
        if (TextUtils.isEmpty(loadUrl)) {
            loadUrl = "www.ximalaya.com";
        }
        if (!isExternalUrl) {
            // Split off the fragment so the extra query parameters go before it
            int startIdx = loadUrl.lastIndexOf("#");
            String tag = "";
            if (startIdx > 0) {
                tag = loadUrl.substring(startIdx, loadUrl.length());
                loadUrl = loadUrl.substring(0, startIdx);
            }
            if (!loadUrl.contains("?")) {
                loadUrl = (loadUrl + "?app=tingcar") + "&version=" + SerialInfo.getVersionName(getActivity());
            } else {
                Uri uri = null;
                try {
                    uri = Uri.parse(loadUrl);
                } catch (Exception e) {
                }
                Map<String, String> mapParams = null;
                if (uri != null) {
                    mapParams = ToolUtil.getQueryMap(uri.getQuery());
                }
                if (mapParams != null && !mapParams.containsKey("app")) {
                    loadUrl = loadUrl + "&app=tingcar";
                }
                if (mapParams != null && !mapParams.containsKey("version")) {
                    loadUrl = loadUrl + "&version=" + SerialInfo.getVersionName(getActivity());
                }
            }
            loadUrl = loadUrl + tag;
        }
        // The title bar is visible only when both mShowTitle and mIsShowTitleBar are true.
        this.title_bar.setVisibility(this.mShowTitle && this.mIsShowTitleBar ? View.VISIBLE : View.GONE);
        this.mShareBtn = (ImageView) findViewById(R.id.next_img);
        // The share button is shown only while the title bar that contains it is visible.
        if (this.mIsShowShareBtn && this.title_bar.getVisibility() == View.VISIBLE) {
            this.mShareBtn.setImageResource(R.drawable.share_btn_bg_orange);
            this.mShareBtn.setVisibility(View.VISIBLE);
        }
        this.mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleShareData shareData = new SimpleShareData();
                shareData.title = WebFragment.this.mWebView.getTitle();
            }
        });
        loadPage(loadUrl);
    }

    private String checkProtocol(String url) {
        return !url.contains("://") ? "http://" + url : url;
    }

    /**
     * Empty URLs are ignored. Otherwise it stops the current load, resets the progress bar, clears
     * the error state, and shows the full URL as the title until onReceivedTitle replaces it.
     */
    private void loadPage(String url) {
        if (!TextUtils.isEmpty(url)) {
            String fullUrl = checkProtocol(url);
            this.mWebView.stopLoading();
            this.mProgressBar.setProgress(0);
            showNoNetworkLayout(false);
            this.mWebView.loadUrl(fullUrl);
            setTitle(fullUrl);
        }
    }

    /**
     * Reports the state to the base fragment and shows the WebView only when there is no error.
     */
    private void showNoNetworkLayout(boolean show) {
        BaseFragment.LoadCompleteType loadCompleteType;
        if (show) {
            loadCompleteType = BaseFragment.LoadCompleteType.NETWOEKERROR;
        } else {
            loadCompleteType = BaseFragment.LoadCompleteType.OK;
        }
        onPageLoadingCompleted(loadCompleteType);
        this.mWebView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Wires the button clicks and configures the WebView. It must run after initViews, because
     * every view field used here is set there.
     */
    private void initListener() {
        this.title_bar.findViewById(R.id.back_btn).setOnClickListener(this);
        this.mBackPage.setOnClickListener(this);
        this.mForwardPage.setOnClickListener(this);
        this.mRefreshPage.setOnClickListener(this);
        registerListener();
        this.mWebSettings = this.mWebView.getSettings();
        this.mWebSettings.setDomStorageEnabled(true);
        this.mWebSettings.setJavaScriptEnabled(true);
        this.mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        this.mWebSettings.setBlockNetworkLoads(false);
        this.mWebSettings.setAppCacheEnabled(true);
        String appCacheDir = getActivity().getDir("cache", Context.MODE_PRIVATE).getPath();
        this.mWebSettings.setAppCachePath(appCacheDir);
        // 8388608 bytes is 8 × 1024 × 1024, an 8 MiB cache limit.
        this.mWebSettings.setAppCacheMaxSize(8388608L);
        this.mWebSettings.setAllowFileAccess(true);
        this.mChromeClient = new ChromeClient();
        this.mWebViewClient = new WebClient();
        this.mWebView.setWebChromeClient(this.mChromeClient);
        this.mWebView.setWebViewClient(this.mWebViewClient);
        // Links the page serves as downloads arrive at onDownloadStart below.
        this.mWebView.setDownloadListener(this);
    }

    public WebView getWebView() {
        return this.mWebView;
    }

    /**
     * Empty hooks, called from onResume, onPause and onDestroyView, so registration and
     * unregistration stay paired with the lifecycle.
     */
    private void registerListener() {
    }

    private void unRegisterListener() {
    }

    /**
     * Looks up every view field this fragment uses and swaps the title bar's back icon for a close
     * icon.
     */
    @SuppressLint({"NewApi"})
    private void initViews() {
        this.mWebView = (WebView) findViewById(R.id.web_view);
        this.mBackPage = (ImageView) findViewById(R.id.btn_back);
        this.mForwardPage = (ImageView) findViewById(R.id.btn_forward);
        this.mRefreshPage = (ImageView) findViewById(R.id.btn_refresh);
        this.mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        this.title_bar = findViewById(R.id.title_bar);
        ((ImageView) this.title_bar.findViewById(R.id.back_btn)).setImageResource(R.drawable.close_btn_selector);
    }

    private void initBarVisible() {
        if (this.mIsShowTitleBar) {
            this.title_bar.setVisibility(View.VISIBLE);
            return;
        }
        this.title_bar.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        if (this.mWebView != null) {
            this.mWebView.onPause();
        }
        unRegisterListener();
        super.onPause();
    }

    @Override
    public void onResume() {
        this.mWebView.onResume();
        registerListener();
        super.onResume();
    }

    /**
     * Item 0 picks from the gallery and item 1 takes a photo. The dialog is reused if one exists,
     * and its listeners are set again so the click handler sees the current type.
     */
    private void showSelectDialog(final int type) {
        List<String> titles = new ArrayList<>();
        titles.add("从相册选择");
        titles.add("拍照");
        if (this.mSelectImgDialog == null) {
            this.mSelectImgDialog = new MenuDialog(getActivity(), titles);
        } else {
            this.mSelectImgDialog.setSelections(titles);
        }
        this.mSelectImgDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                    case 0:
                        WebFragment.this.chosePic(type);
                        break;
                    case 1:
                        // The camera is opened only while external storage is mounted; otherwise
                        // the user gets a toast.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            WebFragment.this.openCamera(type);
                            break;
                        } else {
                            WebFragment.this.showToastShort("手机没有SD卡");
                            break;
                        }
                }
                WebFragment.this.mSelectImgDialog.dismiss();
                // Dropping the reference makes the next request build a new dialog.
                WebFragment.this.mSelectImgDialog = null;
            }
        });
        this.mSelectImgDialog.setCanceledOnTouchOutside(true);
        // Cancelling by back or an outside touch answers the page with null, which clears the
        // pending callback so a later request is accepted.
        this.mSelectImgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (WebFragment.this.mUploadMessage != null) {
                    WebFragment.this.mUploadMessage.onReceiveValue(null);
                    WebFragment.this.mUploadMessage = null;
                }
            }
        });
        this.mSelectImgDialog.show();
    }

    /**
     * Builds a timestamped .jpg path under the cache directory. It creates missing parent
     * directories or deletes a stale file of the same name, then records the file URI in cameraUri
     * for onActivityResult.
     */
    private void openCamera(int type) {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String imagePath = HTCConstants.CACHE_DIR + File.separator + System.currentTimeMillis() + ".jpg";
        File vFile = new File(imagePath);
        if (!vFile.exists()) {
            File vDirPath = vFile.getParentFile();
            vDirPath.mkdirs();
        } else if (vFile.exists()) {
            vFile.delete();
        }
        this.cameraUri = Uri.fromFile(vFile);
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraUri);
        if (type == TYPE_PIC) {
            startActivityForResult(intentFromCapture, REQ_CAMERA);
        }
    }

    /**
     * Opens a picker over the external image collection; the chosen item's URI comes back through
     * onActivityResult as REQ_CHOOSE.
     */
    private void chosePic(int type) {
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        if (type == TYPE_PIC) {
            startActivityForResult(intentFromGallery, REQ_CHOOSE);
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (isAdded()) {
            try {
                String filename = "";
                // The name is the filename parameter up to the next ";", without its quotes; a header
                // without one leaves the name empty, and the download service names the file from
                // the URL.
                int nameAt = TextUtils.isEmpty(contentDisposition) ? -1 : contentDisposition.indexOf("filename=");
                if (nameAt >= 0) {
                    filename = URLDecoder.decode(contentDisposition.substring(nameAt + 9).split(";")[0].trim().replace("\"", ""), "utf-8");
                }
                Intent intent = new Intent(getActivity().getApplicationContext(), DownloadService.class);
                intent.putExtra("download_url", url);
                intent.putExtra("file_name", filename);
                getActivity().getApplicationContext().startService(intent);
                showToastShort(filename + " 开始下载!");
                // Closes the fragment when the download URL is the current page or there is no
                // history to go back to; otherwise the user stays on the linking page.
                if (url.equals(this.mWebView.getUrl()) || !this.mWebView.canGoBack()) {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == this.mBackPage.getId()) {
            if (this.mWebView.canGoBack()) {
                this.mWebView.goBack();
            }
        } else if (vId == this.mForwardPage.getId()) {
            if (this.mWebView.canGoForward()) {
                this.mWebView.goForward();
            }
        } else if (vId == this.mRefreshPage.getId()) {
            this.mWebView.stopLoading();
            this.mWebView.reload();
        } else if (vId == R.id.back_btn) {
            removeFromStackTop();
        }
    }

    /**
     * Inside MainActivity this pops the top fragment; in any other activity it finishes the
     * activity. It does nothing when the fragment is detached.
     */
    public void removeFromStackTop() {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).getManageFragment().removeTopFragment();
        } else if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onDestroyView() {
        unRegisterListener();
        deleteTempImg();
        if (this.mWebView != null) {
            this.mWebView.loadUrl("about:blank");
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQ_CAMERA) {
            if (this.mUploadMessage != null) {
                if (resultCode == Activity.RESULT_OK) {
                    doCompressAndUpload(this.cameraUri, true);
                } else {
                    // A cancelled capture still answers the page, so its file input is released
                    // for another try.
                    uploadMsg(null);
                }
            }
        } else if (requestCode == REQ_CHOOSE && this.mUploadMessage != null) {
            // The gallery returns a content URI, which is turned into a file URI before
            // compressing.
            // A picked item with no file behind it is answered as none.
            Uri picked = resultCode == Activity.RESULT_OK && intent != null ? getRealUri(intent.getData()) : null;
            if (picked != null) {
                doCompressAndUpload(picked, false);
            } else {
                uploadMsg(null);
            }
        }
    }

    /**
     * Compresses the image, then switches to the UI thread to record the deletable result and
     * answer the page. Nothing is answered if the fragment has been detached by then.
     */
    private void doCompressAndUpload(Uri sourceUri, boolean override) {
        BitmapUtils.compressImage(sourceUri, override, new BitmapUtils.CompressCallback() {
            @Override
            public void onFinished(final Uri result, final boolean canDelete) {
                if (WebFragment.this.isAdded()) {
                    WebFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the latest deletable result is kept, so deleteTempImg removes
                            // that one file.
                            WebFragment.this.tempImgUri = canDelete ? result : null;
                            WebFragment.this.uploadMsg(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Requires mUploadMessage to be set; clearing it afterwards lets openFileChooser accept the
     * next request.
     */
    private void uploadMsg(Uri uri) {
        Logger.d("uploadMsg", String.valueOf(uri));
        this.mUploadMessage.onReceiveValue(uri);
        this.mUploadMessage = null;
    }

    /**
     * Posts a script to the WebView. Example: name "onPic" and path "/x.jpg" load
     * "javascript:nativeCallBack.onPic('/x.jpg')". An empty name sends nothing.
     */
    private void doJsCallback(final String path, final String callbackName) {
        if (!TextUtils.isEmpty(callbackName)) {
            this.mWebView.post(new Runnable() {
                @Override
                public void run() {
                    String loadUrl = "javascript:nativeCallBack." + callbackName + "('" + path + "')";
                    WebFragment.this.mWebView.loadUrl(loadUrl);
                }
            });
        }
    }

    @SuppressLint({"NewApi"})
    private Uri getRealUri(Uri contentUri) {
        String filePath = null;
        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (isKitKat && DocumentsContract.isDocumentUri(getActivity(), contentUri)) {
            // Document ids look like "type:id"; look the id up in the media store
            String wholeID = DocumentsContract.getDocumentId(contentUri);
            // Document ids look like "image:42"; the part after the colon (the whole id when it
            // has none) is the media-store row id.
            String id = wholeID.substring(wholeID.indexOf(':') + 1);
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = "_id=?";
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(column[0]);
                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(columnIndex);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            String[] projection = {MediaStore.Images.Media.DATA};
            // The selection argument is the picked URI itself, so at most its own row is read.
            Cursor cursor = getActivity().getContentResolver().query(contentUri, projection, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // A provider without a DATA column gives index -1, which leaves filePath null.
                if (columnIndex >= 0 && cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }
        // If no row matched, filePath is still null here, and so is the result.
        return filePath == null ? null : Uri.fromFile(new File(filePath));
    }

    /**
     * Deletes the compressed temporary image, if one was recorded, when the view is destroyed.
     */
    private void deleteTempImg() {
        if (this.tempImgUri != null) {
            File file = new File(URI.create(this.tempImgUri.toString()));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Picks a directory in external storage when it is mounted and the app cache otherwise. It
     * creates the named file there if it is missing and returns it, or null if the File cannot be
     * built.
     */
    private File getTempFile(String pathName) {
        File vFileTemp = null;
        File vFileDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? new File(Environment.getExternalStorageDirectory(), ALiPrefConstants.CACHE_DIR) : getActivity().getApplicationContext().getCacheDir();
        if (!vFileDir.exists()) {
            vFileDir.mkdirs();
        } else if (vFileDir.isFile()) {
            vFileDir.deleteOnExit();
            vFileDir.mkdirs();
        }
        try {
            vFileTemp = new File(vFileDir, pathName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vFileTemp != null && !vFileTemp.exists()) {
            try {
                vFileTemp.createNewFile();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return vFileTemp;
    }

    @Override
    public boolean onBackPressed() {
        return onBackPressedFragment();
    }

    /**
     * Steps back in page history and returns true. At the first page it returns false, so the
     * caller handles the back press.
     */
    public boolean onBackPressedFragment() {
        if (this.mWebView != null && this.mWebView.canGoBack()) {
            this.mWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Setup happens in onActivityCreated instead, so these base-class hooks have nothing to do.
     */
    @Override
    protected void initUi(Bundle savedInstanceState) {
    }

    @Override
    protected void loadData() {
    }
}
