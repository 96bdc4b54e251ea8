/*
 * Hosts a web page in a video-capable WebView and bridges it to native features: file and image
 * picking for HTML file inputs, camera and microphone access for the app's web host, audio
 * recording, PDF viewing and link routing. The page reaches the @JavascriptInterface methods
 * through the bridge object registered as "app" in onViewCreated, so onCreateView must run first
 * to set webView and refreshControl. A file input parks its callback in uploadMessageAboveL or
 * uploadMessage; the choose-file dialog, permission results and activity results then carry the
 * user's choice back, and that callback is answered with a Uri or null and cleared. Recording
 * state (recorder, isRecording, pendingRecording, recordingFileName) is shared by startRecording,
 * stopRecording, onPause and the permission callback.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.zxing.ResultPoint;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.R$raw;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.models.sticker.StickerCache;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.sticker.StickerHelper;
import hk.ralteto.schoolinkdev.ui.SwipeRefreshLayout;
import hk.ralteto.schoolinkdev.ui.webview.VideoEnabledWebChromeClient;
import hk.ralteto.schoolinkdev.ui.webview.VideoEnabledWebView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

/**
 * Subclasses customise behaviour through the onPageStarted, onPageFinished, onReceivedTitle and
 * shouldOverrideUrlLoading hooks, which the WebView and chrome clients built here call.
 */
public class BaseWebFragment extends BaseScanCodeFragment {

    /**
     * Request codes passed to requestPermissions, so onRequestPermissionsResult can tell which
     * permission dialog answered.
     */
    public static final int READ_EXTERNAL_STORAGE = 0x1003;
    public static final int CAMERA = 0x1004;
    public static final int RECORD_AUDIO = 0x1005;
    /**
     * Pending callback from onShowFileChooser; every answering path checks this one before
     * uploadMessage.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Pending single-Uri callback set by the openFileChooser overloads of the chrome client.
     */
    private ValueCallback<Uri> uploadMessage;
    public SwipeRefreshLayout refreshControl;

    /**
     * When false, every navigation the page starts is sent to an external viewer; when true, only
     * tel, mailto and office or PDF document links leave the WebView.
     */
    public boolean loadFromLink = false;
    /**
     * Index picked in the choose-file dialog (0 file, 1 camera, 2 gallery), kept so a permission
     * grant can retry the same choice; it stays -1 until a pick, and on API 23 and above -1 takes
     * the camera branch of openFileChooser.
     */
    private int selectedItem = -1;
    private MediaRecorder recorder = null;
    private String recordingFileName = null;
    private boolean isRecording = false;
    /**
     * Bridge handler saved by startRecording while the microphone permission is missing; the
     * permission callback uses it to start recording after a grant.
     */
    private CompletionHandler pendingRecording = null;
    public VideoEnabledWebView webView;
    public VideoEnabledWebChromeClient webChromeClient;

    /**
     * Set by showPdfViewer and cleared only by closePDF, so isShowingPDF reports whether the
     * viewer page was the last thing loaded through this fragment.
     */
    private boolean showingPDF = false;
    protected View loadingView;

    /**
     * Requests the microphone permission as a side effect when it is missing and returns false, so
     * the caller must wait for onRequestPermissionsResult with RECORD_AUDIO to continue.
     */
    private boolean hasRecordingPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO);
            return false;
        } else {
            return true;
        }
    }

    // dsbridge handlers
    @JavascriptInterface
    public void addWASticker(Object msg, CompletionHandler handler) {
        // msg must be the bridge's JSONObject; only JSONException is caught, so a missing
        // identifier or name key ends the method before any intent is sent.
        JSONObject js = (JSONObject) msg;
        try {
            // The pack JSON is cached under the same identifier sent as sticker_pack_id, before
            // the intent is launched.
            StickerCache.setCache(js.getString("identifier"), js.toString());
            Intent intent = new Intent();
            intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
            intent.putExtra("sticker_pack_id", js.getString("identifier"));
            intent.putExtra("sticker_pack_authority", StickerHelper.getProviderAuthority(getContext()));
            intent.putExtra("sticker_pack_name", js.getString("name"));
            try {
                // onActivityResult acts only on request code 0 when the result is OK, but a
                // cancelled result for this request still reaches cancelChooseFile.
                startActivityForResult(intent, 200);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "WhatsApp not installed.", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void askCameraPermission() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA);
    }

    public void askReadExternalStoragePermission() {
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE);
    }

    /**
     * Answers null so the page's file input is released and can be used again; only one callback
     * is answered per call, the array-based one first.
     */
    public void cancelChooseFile() {
        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
    }

    /**
     * Only checks; unlike hasRecordingPermission it never shows the permission dialog.
     */
    public boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only checks; askReadExternalStoragePermission must be called separately to prompt.
     */
    public boolean checkReadExternalStoragePermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only clears the flag; the WebView keeps showing whatever page is loaded.
     */
    public void closePDF() {
        showingPDF = false;
    }

    @JavascriptInterface
    public void disablePullToRefresh(Object msg) {
        // JavaScript interface methods run off the main thread, so the view change is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshControl.setEnabled(false);
            }
        });
    }

    @JavascriptInterface
    public void enablePullToRefresh(Object msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshControl.setEnabled(true);
            }
        });
    }

    public boolean isShowingPDF() {
        return showingPDF;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the fragment is no longer attached, the WebView is left unconfigured.
        if (!isAdded())
            return;

        // Page events go to this fragment's hooks so subclasses can react without replacing the
        // client.
        webView.setWebViewClient(new CommonWebViewClient(this) {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress view and the pull-to-refresh spinner are stopped before the
                // subclass hook runs, then the back button state is refreshed for the new history.
                hideProgress();
                refreshControl.setRefreshing(false);
                BaseWebFragment.this.onPageFinished(view, url);
                checkBackButtonState();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                BaseWebFragment.this.onPageStarted(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When the base client reports true, false is returned and the fragment hook is
                // skipped; otherwise the fragment's shouldOverrideUrlLoading decides.
                if (super.shouldOverrideUrlLoading(view, url)) {
                    return false;
                }
                return BaseWebFragment.this.shouldOverrideUrlLoading(view, url);
            }
        });

        // JavaScript is required for the bridge calls; wide viewport with overview mode fits wide
        // pages to the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Lets page media start without a tap; the setting is only called on API 17 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 (from pickFile) is routed to onGetFile; a cancelled result from any
        // request clears the pending file input.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                onGetFile(data);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            cancelChooseFile();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pull-to-refresh starts disabled and is switched on only when the page calls
        // enablePullToRefresh; a pull reloads the current page.
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        refreshControl = view.findViewById(R.id.refreshControl);
        refreshControl.setEnabled(false);
        refreshControl.setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        webView = view.findViewById(R.id.webView);
        // Inflated without a parent and handed to the chrome client in onViewCreated.
        loadingView = inflater.inflate(R.layout.view_loading_video, null);
        return view;
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the fragment's own teardown.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Resolves the picked Uri to a local path, then picks a branch by the MIME type of the first
     * path: an image type goes through onGetImage, any other type answers the pending callback
     * with a file Uri, and no path or no type cancels the input.
     */
    public void onGetFile(Intent data) {
        Uri uri = data.getData();
        System.out.println("uri: " + uri);
        String[] filePaths = ChatManager.getFilePathAndName(getContext(), uri, true);
        String mimeType = null;
        if (filePaths != null && filePaths.length > 0)
            mimeType = APIHelper.getMimeType(filePaths[0]);

        if (mimeType != null) {
            if (mimeType.startsWith("image")) {
                onGetImage(filePaths[0]);
                return;
            }

            // Array callback first, then the single-Uri one; each is cleared after use so it is
            // answered once.
            if (uploadMessageAboveL != null) {
                Uri[] callbackUri = new Uri[1];
                callbackUri[0] = Uri.fromFile(new File(filePaths[0]));
                uploadMessageAboveL.onReceiveValue(callbackUri);
                uploadMessageAboveL = null;
            } else if(uploadMessage != null){
                uploadMessage.onReceiveValue(Uri.fromFile(new File(filePaths[0])));
                uploadMessage = null;
            }
        } else {
            cancelChooseFile();
        }
    }

    @Override
    public void onGetImage(String path) {
        // Nothing is waiting, for example after the input was already cancelled, so the image is
        // ignored.
        if (uploadMessage == null && uploadMessageAboveL == null)
            return;
        Slog.log("Selected File: " + path);

        if (uploadMessageAboveL != null) {
            Uri[] callbackUri = new Uri[1];
            callbackUri[0] = Uri.fromFile(new File(path));
            uploadMessageAboveL.onReceiveValue(callbackUri);
            uploadMessageAboveL = null;
        } else {
            uploadMessage.onReceiveValue(Uri.fromFile(new File(path)));
            uploadMessage = null;
        }
    }


    /**
     * Shows progress on every navigation; hideProgress runs in the client's onPageFinished.
     */
    public void onPageStarted(WebView view, String url) {
        showProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recording is stopped and released on pause; with recorder null a later stopRecording
        // skips both upload and file delivery, and with isRecording false it plays no stop sound.
        webView.pauseWebView();

        if (recorder != null) {
            isRecording = false;
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                // prepared but not started: the start sound is still playing
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Web camera request held while the OS camera permission dialog is open; granted or denied in
     * onRequestPermissionsResult.
     */
    public PermissionRequest cameraRequest;

    // The app's web host (OAUTH_DOMAIN): only its pages get the camera and microphone, and only it gets recordings.
    private boolean isWebHost(Uri uri) {
        // Compares only hosts, so a different scheme or port on the same host still matches; a
        // null Uri never matches.
        return uri != null && Uri.parse(OAuthManager.buildOAuthUrl(getActivity(), false)).getHost().equals(uri.getHost());
    }

    /**
     * Below API 21 the request is not answered. The origin check comes first, then the OS camera
     * permission; once CAMERA is held every resource the request lists is granted.
     */
    public void onPermissionRequest(PermissionRequest request) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        if (!isWebHost(request.getOrigin())) {
            request.deny();
        } else if (!checkCameraPermission()) {
            cameraRequest = request;
            askCameraPermission();
        } else {
            request.grant(request.getResources());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A storage grant repeats the dialog choice that needed it, using the saved selectedItem.
        if (requestCode == READ_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openFileChooser(selectedItem);
        } else if (requestCode == CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // With no web request waiting, the camera grant came from the chooser's camera option,
            // so that choice is retried.
            if (cameraRequest == null) {
                openFileChooser(selectedItem);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cameraRequest.grant(cameraRequest.getResources());
                    cameraRequest = null;
                }
            }
        } else if (requestCode == RECORD_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingRecording != null) {
            // the recording the page asked for before the grant starts now
            startRecording(null, pendingRecording);
            pendingRecording = null;
        } else if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // refused: the page's camera request and file input are answered, so they can ask again
            if (requestCode == CAMERA && cameraRequest != null) {
                cameraRequest.deny();
                cameraRequest = null;
            }
            cancelChooseFile();
        }
    }

    /**
     * Resumes the WebView paused in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        webView.resumeWebView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history; onViewCreated restores it when a saved bundle is present.
        webView.saveState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers this fragment as the "app" namespace, so page calls such as app.startRecording
        // reach the annotated methods here.
        webView.addJavascriptObject(this, "app");
        View nonVideoLayout = view.findViewById(R.id.nonVideoLayout);
        final ViewGroup videoLayout = view.findViewById(R.id.videoLayout);

        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePath;
                String accept = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String[] types = fileChooserParams.getAcceptTypes();
                    if (types.length > 0) {
                        accept = types[0];
                    }
                }
                showChooserForAcceptType(accept);
                return true;
            }

            // Overloads WebView used for file inputs before onShowFileChooser existed; each stores
            // the single-Uri callback.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
                showChooserForAcceptType(null);
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                showChooserForAcceptType(acceptType);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMessage = uploadMsg;
                showChooserForAcceptType(acceptType);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                BaseWebFragment.this.onPermissionRequest(request);
            }

            private void showChooserForAcceptType(String type) {
                // Audio inputs skip the dialog and only check or ask for the microphone; the
                // recorded file reaches the input when the page calls stopRecording without a web
                // host URL.
                if (type != null && type.contains("audio/")) {
                    hasRecordingPermission();
                } else {
                    showChooseFileDialog();
                }
            }

            // Left empty so the chrome client's default progress handling is replaced.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title change signals a new page, so back button state and the subclass hook
                // are updated here too.
                checkBackButtonState();
                BaseWebFragment.this.onReceivedTitle(view, title);
            }
        };

        webChromeClient.setToggledFullscreenCallback(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void onToggledFullscreen(boolean fullscreen) {
                // Black behind fullscreen video, transparent otherwise, while the activity toggles
                // its own fullscreen mode.
                if (fullscreen) {
                    videoLayout.setBackgroundResource(android.R.color.black);
                } else {
                    videoLayout.setBackgroundResource(android.R.color.transparent);
                }
                UIHelpers.toggleFullscreen(fullscreen, (AppCompatActivity) getActivity());

            }
        });
        webView.setWebChromeClient(webChromeClient);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to an external viewer; if none can open the URL the error
                // is only logged.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });

        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * On API 23 and above, file (0) and gallery (2) need storage permission and anything else
     * needs the camera; when missing, the permission is requested and onRequestPermissionsResult
     * calls back here with selectedItem. Below API 23 permissions come with install, so the switch
     * runs directly and other values do nothing.
     */
    public void openFileChooser(int selection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (selection == 0 || selection == 2) {
                if (checkReadExternalStoragePermission()) {
                    if (selection == 0) {
                        pickFile();
                    } else {
                        pickImage();
                    }
                } else {
                    askReadExternalStoragePermission();
                }
            } else {
                if (checkCameraPermission()) {
                    pickCameraImage();
                } else {
                    askCameraPermission();
                }
            }

        } else {
            switch (selection) {
                case 0:
                    pickFile();
                    break;
                case 1:
                    pickCameraImage();
                    break;
                case 2:
                    pickImage();
            }
        }
    }

    @JavascriptInterface
    public boolean openInBrowser(Object msg) {
        // msg must be a URL string; the true result is returned to the page.
        String url = (String) msg;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
        return true;
    }

    public void pickFile() {
        // Request code 0 ties the result to onGetFile in onActivityResult; EXTRA_LOCAL_ONLY hides
        // documents that would need downloading.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, 0);
    }

    @JavascriptInterface
    public void selectPaymentMessage(Object object) {
        // Looks up the message by messageID and userID and opens the flexible-reply or standard
        // detail screen; any failure, including wrong types in the JSON, is only logged and no
        // screen opens.
        JSONObject jsonObject = (JSONObject) object;
        try {
            int messageID = jsonObject.getInt("messageID");
            int userID = jsonObject.getInt("userID");
            Messages message = Messages.findMessage(messageID, userID);
            if (message != null) {
                Bundle args = new Bundle();
                args.putInt("Message", message.messageID);
                args.putInt("USER", message.userID);
                Fragment fragment;
                if (message.isFlexibleReply) {
                    fragment = new FlexibleMessageDetailFragment();
                } else {
                    fragment = new MessageDetailFragment();
                }
                fragment.setArguments(args);
                pushFragment(fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Not exposed to the page; sets the fragment title and always returns true.
     */
    public boolean setWindowTitle(String title) {
        setTitle(title);
        return true;
    }

    /**
     * Return value follows WebView's rule: true means the app handled the URL and the WebView
     * stays put.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!loadFromLink) {
            // open link directly to browser
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            return true;
        } else {
            if (url.startsWith("tel:")) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                return true;
            }
            if (url.startsWith("mailto:")) {
                MailTo mailTo = MailTo.parse(url);
                startActivity(CommonWebViewClient.createEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc()));
                return true;
            }
            String lower = url.toLowerCase();
            // Case is ignored and the extension must end the URL: a URL ending in Report.PDF or
            // .docx matches, while one ending in .pdf?x=1 does not and loads in the WebView.
            if (lower.matches("^.*\\.(pdf|doc(x?)|ppt(x?)|xls(x?))$")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }

            // False lets the WebView load the URL itself.
            return false;
        }
    }

    /**
     * The item order sets the indices used by openFileChooser: 0 file, 1 camera, 2 gallery.
     * Cancelling the dialog releases the page's file input.
     */
    public void showChooseFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set the dialog title
        builder.setTitle(R.string.chat_attachment_type)
                .setItems(new String[]{
                        getString(R.string.choose_file),
                        getString(R.string.choose_image_camera),
                        getString(R.string.choose_image_gallery)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedItem = which;
                        BaseWebFragment.this.openFileChooser(which);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        BaseWebFragment.this.cancelChooseFile();
                    }
                });
        builder.show();
    }

    public void showPdfViewer(String url) throws UnsupportedEncodingException {
        // The flag is set before loading so isShowingPDF is true while the viewer page loads.
        showingPDF = true;
        String basePdfUrl = OAuthManager.buildOAuthUrl(getActivity(), false) + "/js/pdfjs-2.8/web/viewer.html?file=";
        // The document URL is UTF-8 encoded so its own query and separators stay inside the file
        // parameter, e.g. "a&b" becomes "a%26b".
        url = URLEncoder.encode(url, "utf-8");
        url = basePdfUrl + url;
        webView.loadUrl(url);
    }

    // DsBridge handler
    @JavascriptInterface
    public void startRecording(Object msg, final CompletionHandler handler) {
        // Without the permission the handler waits in pendingRecording and recording starts after
        // a grant; a call while already recording does nothing.
        if (hasRecordingPermission()) {
            if (!isRecording) {
                isRecording = true;
                // A fixed name in the external cache, so each recording replaces the previous
                // file.
                recordingFileName = getActivity().getExternalCacheDir().getAbsolutePath();
                recordingFileName += "/recording.m4a";
                recorder = new MediaRecorder();

                // MediaRecorder needs the source before the output format, and the format before
                // encoder settings and prepare.
                recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setOutputFile(recordingFileName);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
                recorder.setAudioEncodingBitRate(128000);
                recorder.setAudioSamplingRate(44100);

                try {
                    recorder.prepare();
                    // The recorder is prepared but started only when the start sound finishes, so
                    // the cue is not recorded; the handler completes at that point. The null check
                    // covers onPause releasing the recorder during the cue.
                    MediaPlayer mp = MediaPlayer.create(getContext(), R$raw.start_record);
                    mp.setVolume(1.0f, 1.0f);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            handler.complete();
                            if (recorder != null)
                                recorder.start();
                        }
                    });
                    mp.start();
                } catch (IOException e) {
                    Slog.log("prepare() failed");
                }

            }
        } else {
            pendingRecording = handler;
        }
    }

    // DsBridge handler
    @JavascriptInterface
    public void stopRecording(Object msg, final CompletionHandler handler) {
        if (recorder != null) {
            try {
                // stop and release come first so the file is complete before it is uploaded or
                // handed to a file input.
                recorder.stop();
                recorder.release();
                recorder = null;

                // A msg URL on the app's web host receives the recording as multipart field "file"
                // and the JSON reply goes back to the page; any other or missing msg delivers the
                // file to the pending file input instead.
                if (msg != null && isWebHost(Uri.parse((String) msg))) {
                    //send directly to the app's own web host
                    String mime = APIHelper.getMimeType(recordingFileName);
                    File file = new File(recordingFileName);
                    MultipartBody.Builder builder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM);

                    builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(mime), file));
                    Request request = new Request.Builder().url((String) msg)
                            .post(builder.build())
                            .build();
                    APIHttpClient.getHttpClient()
                            .newCall(request)
                            .enqueue(APIHttpClient.okJsonObjectCallback(new APIHttpClient.FutureCallback<JsonObject>() {
                                @Override
                                public void onException(int code, Exception e) {

                                }

                                @Override
                                public void onGetData(int code, JsonObject object) {
                                    handler.complete(object.toString());
                                }
                            }));
                    // The stop sound plays here and isRecording is cleared, so the check after
                    // this block does not play it a second time.
                    if (isRecording) {
                        MediaPlayer mp = MediaPlayer.create(getContext(), R$raw.stop_record);
                        mp.setVolume(1.0f, 1.0f);
                        mp.start();
                        isRecording = false;
                    }
                } else {
                    if (uploadMessageAboveL != null) {
                        Uri[] callbackUri = new Uri[1];
                        callbackUri[0] = Uri.fromFile(new File(recordingFileName));
                        uploadMessageAboveL.onReceiveValue(callbackUri);
                        uploadMessageAboveL = null;
                    } else if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(Uri.fromFile(new File(recordingFileName)));
                        uploadMessage = null;
                    }
                }
            } catch (Exception e) {
                // Any failure, such as stop on a recording that captured nothing, answers the
                // pending file input with null so the page is not left waiting.
                if (uploadMessageAboveL != null) {
                    uploadMessageAboveL.onReceiveValue(null);
                    uploadMessageAboveL = null;
                } else if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
            }
        }

        // Plays the stop cue for paths that did not already, including a call when no recorder
        // exists but isRecording is still set.
        if (isRecording) {
            MediaPlayer mp = MediaPlayer.create(getContext(), R$raw.stop_record);
            mp.start();
            isRecording = false;
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }

    /**
     * Empty hook for subclasses, called by the WebView client after progress is hidden.
     */
    public void onPageFinished(WebView view, String url) {
    }

    /**
     * Empty hook for subclasses, called by the chrome client after the back button state is
     * checked.
     */
    public void onReceivedTitle(WebView view, String title) {
    }

}
