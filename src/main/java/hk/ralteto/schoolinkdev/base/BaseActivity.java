/*
 * Base class for the app's activities: subclasses supply fragment navigation and a progress
 * indicator, and this class builds file opening and downloading on them. openFile routes a URL to
 * an in-app PDF viewer, or to downloadLocalFile, which uses OkHttp into the cache directory and
 * then FileProvider. A non-http URI goes straight to a viewer intent. downloadFile queues system
 * DownloadManager jobs, tracks their ids in downloadList and registers one of two completion
 * receivers. When storage permission is missing, the pending URL and name are saved, and
 * onRequestPermissionsResult replays them through openFile in download-only mode.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.pdf.PdfReaderFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

// This is the base activity class where basic functions shared between activities go here
public abstract class BaseActivity extends AppCompatActivity {
    private static final int REQUEST_PAYMENT_CODE = 0x2001;

    /**
     * openFile asks getContent whether the current screen can show a PDF itself, and uses
     * pushContent to add a reader when it cannot.
     */
    protected abstract Fragment getContent();
    public abstract void addContent(Fragment fragment);
    public abstract void switchContent(Fragment fragment);
    public abstract void pushContent(Fragment fragment);
    public abstract void popContent();

    /**
     * Downloads start progress as non-cancelable; the completion receivers or the OkHttp callbacks
     * hide it again.
     */
    public abstract void showProgress(boolean cancelable);
    public abstract void hideProgress();

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; as a final int with
     * a constant initialiser it can serve as a case label.
     */
    public final int REQUEST_WRITE_EXTERNAL = 0x2011;

    /**
     * The file whose opening waited on the permission prompt. A later prompt overwrites it, and
     * both fields are cleared after a granted retry.
     */
    private String openingFileUrl = null;
    private String openingFileName = null;

    // Ids of the downloads still in progress
    private ArrayList<Long> downloadList = new ArrayList<>();

    /**
     * Unregisters itself on the first completion broadcast, so it only handles one download per
     * registration. It ends the progress and opens the downloaded file.
     */
    BroadcastReceiver attachmentDownloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                unregisterReceiver(attachmentDownloadCompleteReceiver);

                final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // downloadId is a long, so it boxes to Long and remove(Object) deletes by value,
                // not by index; an intent without the extra yields 0.
                downloadList.remove(downloadId);
                hideProgress();
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Batch receiver that stays registered until downloadList is empty. With two queued ids, the
     * first completion leaves one pending and does nothing more. The second empties the list,
     * unregisters the receiver, hides progress and shows the completion dialog.
     */
    BroadcastReceiver photosDownloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadList.contains(downloadId)) {
                    downloadList.remove(downloadId);
                }

                if (downloadList.size() == 0) {
                    unregisterReceiver(photosDownloadCompleteReceiver);
                    hideProgress();
                    UIHelpers.showMessageDialog(BaseActivity.this, R.string.download_photo, R.string.download_complete, null);
                }
            }
        }
    };

    /**
     * Returns true when write access is already granted. Otherwise it shows a toast on the UI
     * thread, saves url and filename for the retry, starts the request and returns false, so
     * callers must not go on.
     */
    public boolean checkFilePermission(final String url, final String filename) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseActivity.this, "Please allow write access to download the attachment.", Toast.LENGTH_LONG).show();
                }
            });
            openingFileUrl = url;
            openingFileName = filename;
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_EXTERNAL);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Both paths are resolved canonically, which collapses ".." and symlinks, and the target must
     * start with the base plus a separator. With base /data/cache, "a.pdf" passes.
     * "../cache2/a.pdf" resolves to /data/cache2/a.pdf and fails although it shares the prefix,
     * and "." resolves to the base itself and fails too. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, String name) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = new File(baseDir, name).getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * URLs not starting with "http" are ignored. title serves both as the notification title and
     * as the file name in the public Downloads directory.
     */
    public void downloadFile(String url, String title) {
        if (url.startsWith("http")) {
            // A name that would resolve outside Downloads is rejected before any receiver or
            // permission work happens.
            if (!isInsideDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), title)) {
                return;
            }
            // If permission is missing, the request is made and this call returns without
            // queueing; the file is fetched and opened once permission is granted.
            if (checkFilePermission(url, title)) {
                // A lone download opens its file when done; one that joins a pending download makes
                // a batch, which ends with the completion dialog.
                if (downloadList.size() > 0) {
                    registerReceiver(photosDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                } else {
                    registerReceiver(attachmentDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }

                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                        .setTitle(title).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);

                long downloadId = downloadManager.enqueue(request);
                // The id is recorded so that whichever receiver was registered above can match the
                // completion against downloadList.
                downloadList.add(downloadId);
                showProgress(false);
            }
        }
    }

    /**
     * Fetches the URL asynchronously with a new OkHttp client, writes the body to filename in the
     * cache directory and opens it through a FileProvider content URI. Non-http URLs are ignored.
     * The callbacks run on OkHttp's worker threads, not the main thread.
     */
    public void downloadLocalFile(final String url, final String filename) {
        if (url.startsWith("http")) {
            showProgress(false);

            OkHttpClient httpClient = new OkHttpClient.Builder().build();

            Request downloadRequest = new Request.Builder()
                    .url(url)
                    .build();

            httpClient.newCall(downloadRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    hideProgress();
                    UIHelpers.showNetworkErrorDialog(BaseActivity.this, null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    File cacheDir = getCacheDir();
                    // A name escaping the cache directory is refused, and the response is closed
                    // so its connection is released.
                    if (!isInsideDirectory(cacheDir, filename)) {
                        response.close();
                        hideProgress();
                        return;
                    }
                    File downloadedFile = new File(cacheDir, filename);
                    // Okio.sink opens a plain FileOutputStream, so an existing file with the same
                    // name is replaced.
                    BufferedSink sink = Okio.buffer(Okio.sink(downloadedFile));
                    sink.writeAll(response.body().source());
                    sink.close();

                    hideProgress();

                    // The authority is the package name plus ".provider". It must match a provider
                    // whose paths cover the cache directory, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri contentUri = FileProvider.getUriForFile(BaseActivity.this, getPackageName() + ".provider", downloadedFile);
                    grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent attachmentFile = new Intent(Intent.ACTION_VIEW);
                    attachmentFile.setData(contentUri);
                    attachmentFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    attachmentFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(attachmentFile);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Only REQUEST_WRITE_EXTERNAL is handled. On a grant, the saved file is replayed through
     * openFile with downloadOnly true, so even a PDF goes to downloadLocalFile rather than the
     * viewer. A denial leaves the saved pair in place.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (openingFileUrl != null && openingFileName != null) {
                        openFile(openingFileUrl, openingFileName, true);
                        openingFileUrl = null;
                        openingFileName = null;
                    }
                }
                break;
        }
    }

    /**
     * Routes by URL. An http URL containing ".pdf" anywhere, compared in lower case, opens in the
     * in-app viewer unless downloadOnly is set. Any other http URL is downloaded to the cache and
     * opened. Anything else is parsed as a local URI and opened directly. For example,
     * ".../Notice.PDF" lowercases to contain ".pdf" and reaches the viewer.
     */
    public void openFile(String url, String filename, boolean downloadOnly) {
        if (url.startsWith("http")) {
            if (!downloadOnly && url.toLowerCase().contains(".pdf")) {
                Fragment content = getContent();
                // A web-based screen already in front shows the PDF itself; otherwise a
                // PdfReaderFragment is pushed.
                if (content instanceof BaseWebFragment) {
                    try {
                        ((BaseWebFragment) content).setTitle(filename);
                        ((BaseWebFragment) content).showPdfViewer(url);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    pushContent(PdfReaderFragment.newInstance(url, filename));
                }
            } else {
                downloadLocalFile(url, filename);
            }
        } else {
            openDownloadedAttachment(this, Uri.parse(url));
        }
    }

    /**
     * file: URIs are rewritten to content URIs through the same FileProvider authority, and other
     * schemes pass through unchanged. A null URI does nothing, and a missing viewer app is
     * silently ignored.
     */
    private void openDownloadedAttachment(final Context context, final Uri attachmentUri) {
        if (attachmentUri != null) {
            Uri contentUri;
            Intent openAttachmentIntent;
            if ("file".equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            } else {
                contentUri = attachmentUri;
            }

            openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setData(contentUri);
            openAttachmentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openAttachmentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {

            }
        }
    }

    /**
     * Opens the file only when the query finds the row, its status is STATUS_SUCCESSFUL and a
     * local URI is present, so a failed or removed download ends without any message. The cursor
     * is closed on both paths.
     */
    private void openDownloadedAttachment(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri));
            }
        }
        cursor.close();
    }
}
