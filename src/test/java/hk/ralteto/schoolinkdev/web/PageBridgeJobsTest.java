/*
 * Calls the web pages' bridge object "app" on the app's web screens as the school's pages would,
 * and checks what the app does in response: files opened in a viewer or handed to an app,
 * recording and upload, camera and microphone grants by page origin, the barcode scanner overlay,
 * sticker packs served through the app's content provider, payment calls and the page's file
 * input. `WebJobs` opens menu entries and makes asynchronous bridge calls whose answers are read
 * back by key. The device's side (microphone, camera decoder, gallery and other installed apps) is
 * played by the test through Robolectric shadows and reflection. `download` and `read` compare the
 * server's bytes with what the app serves.
 */
package hk.ralteto.schoolinkdev.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.webkit.PermissionRequest;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.R$raw;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandIn;

/** The page bridge (object "app") as the school's pages call it, on the app's web screens. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeJobsTest {

    /**
     * A new OkHttp client fetches the server's bytes independently of the app. try-with-resources
     * closes the response once the body is read.
     */
    private static byte[] download(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().bytes();
        }
    }

    private static byte[] read(AppDriver app, Uri uri) throws Exception {
        // Going through the activity's `ContentResolver` reads content URIs the way another app
        // would, through the app's provider.
        try (InputStream in = app.activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void openFileShowsPdfsInTheViewerAndHandsOtherFilesToAnApp() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        WebJobs.menu(app, "ECA");
        WebView webView = WebJobs.webView(app);
        // Waiting for the first page to load means the bridge is in place before it is called.
        app.loadedUrl(webView);

        String pdf = "https://eagles.school.test/files/messages/5001/sports-day.pdf";
        app.callBridge(webView, "app.openFileWeb", new JSONObject().put("url", pdf).put("fileName", "Sports day.pdf"));
        String viewer = app.loadedUrl(webView);
        // The PDF address is URL-encoded into the pdf.js viewer's `file` parameter; ":" becomes
        // %3A and "/" becomes %2F.
        assertEquals("https://web.school.test/js/pdfjs-2.8/web/viewer.html?file=https%3A%2F%2Feagles.school.test%2Ffiles%2Fmessages%2F5001%2Fsports-day.pdf", viewer);
        assertTrue(AppDriver.fetch(viewer).contains("PDF viewer"));
        // The `fileName` argument becomes the action bar title.
        assertEquals("Sports day.pdf", String.valueOf(app.activity.getSupportActionBar().getTitle()));

        String photo = "https://eagles.school.test/files/images/photo-sports-1.png";
        app.callBridge(webView, "app.openFileWeb", new JSONObject().put("url", photo).put("fileName", "photo.png"));
        // A non-PDF file is not loaded in the WebView; an `ACTION_VIEW` intent is started instead.
        Intent view = app.waitFor("the photo handed to a viewer", () -> shadowOf(app.activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The intent carries a content URI from the app's provider rather than the remote address,
        // and its bytes must equal the server's.
        assertEquals("content", view.getData().getScheme());
        assertArrayEquals(download(photo), read(app, view.getData()));
    }

    @Test
    public void recordingIsUploadedToTheAddressThePageGives() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        // the device's part: its beeps play for 200 ms
        for (int beep : new int[]{R$raw.start_record, R$raw.stop_record}) {
            // `ShadowMediaPlayer` needs media info registered for each data source; each beep is
            // given a 200 ms duration.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.activity.getPackageName() + "/" + beep), new ShadowMediaPlayer.MediaInfo(200, 0));
        }
        WebJobs.menu(app, "ECA");
        WebView webView = WebJobs.webView(app);
        // Takes the hex run after `access_token=`. If the URL had no token, `replaceAll` would
        // leave the whole URL unchanged.
        String token = app.loadedUrl(webView).replaceAll(".*access_token=([0-9a-f]+).*", "$1");

        // the first recording asks for the microphone; it starts once the user allows it
        WebJobs.callAsync(app, webView, "app.startRecording", null, "started");
        WebJobs.answerPermissions(app, true);
        // The start call has not answered yet: the answer waits on the start beep.
        assertNull(WebJobs.answer(webView, "started"));
        // Advancing the main looper 250 ms passes the 200 ms beep, after which the start call
        // answers with no value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("undefined", WebJobs.answer(webView, "started"));

        // the device's part: the microphone fills the file the recorder was given
        BaseWebFragment screen = (BaseWebFragment) app.shown();
        // `recorder` is private, so reflection reads the `MediaRecorder` the screen created, and
        // its shadow gives the output path.
        java.lang.reflect.Field field = BaseWebFragment.class.getDeclaredField("recorder");
        field.setAccessible(true);
        File file = new File(shadowOf((MediaRecorder) field.get(screen)).getOutputPath());
        assertEquals(new File(app.activity.getExternalCacheDir(), "recording.m4a").getCanonicalPath(), file.getCanonicalPath());
        byte[] sound = "....ftypM4A recorded voice".getBytes("UTF-8");
        // The bytes written stand for what the microphone recorded, so the uploaded file can be
        // compared byte for byte.
        Files.write(file.toPath(), sound);

        // The upload goes to the address the page passes, which carries the token taken from the
        // page's own URL.
        WebJobs.callAsync(app, webView, "app.stopRecording", "https://web.school.test/en/recording/upload?access_token=" + token, "uploaded");
        // The answer is JSON whose `data` object describes the stored recording.
        JSONObject record = new JSONObject((String) app.waitFor("the upload's answer", () -> WebJobs.answer(webView, "uploaded"))).getJSONObject("data");
        assertEquals("recording.m4a", record.getString("fileName"));
        // sent as the type the device gives .m4a files
        assertEquals(MimeTypeMap.getSingleton().getMimeTypeFromExtension("m4a"), record.getString("fileType"));
        // `filePath` is relative to the school's host.
        assertArrayEquals(sound, download("https://eagles.school.test" + record.getString("filePath")));
        // The server's snapshot now holds a recording with the returned ID.
        assertTrue(StandIn.snapshot().contains("\"recordingID\":" + record.getInt("recordingID")));
    }

    @Test
    public void onlyTheAppsOwnPagesGetTheCameraAndMicrophone() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        WebJobs.menu(app, "ECA");
        WebView webView = WebJobs.webView(app);
        List<String> answers = new ArrayList<>();
        // the user refuses the camera to the app's own page, which is told so
        askCamera(webView, "https://web.school.test/", answers);
        // The user refuses the permission dialog, so the app's own page is denied first.
        WebJobs.answerPermissions(app, false);
        // From here on the app holds CAMERA. The other origin is still denied while the app's own
        // page is granted, and the list keeps the answers in call order.
        shadowOf(app.activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        for (String origin : new String[]{"https://elsewhere.test/", "https://web.school.test/"}) {
            askCamera(webView, origin, answers);
        }
        assertEquals(List.of("https://web.school.test/ denied", "https://elsewhere.test/ denied", "https://web.school.test/ granted"), answers);
    }

    private static void askCamera(WebView webView, String origin, List<String> answers) {
        // The request goes straight to the WebView's chrome client, and `grant` or `deny` record
        // which answer the app gave.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answers.add(origin + " granted"); }
            public void deny() { answers.add(origin + " denied"); }
        });
    }

    @Test
    public void scanViewShowsWhereThePageAsksAndAnswersTheScannedTextOnce() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        WebJobs.menu(app, "ECA");
        WebView webView = WebJobs.webView(app);
        app.loadedUrl(webView);
        DecoratedBarcodeView scanner = app.shown().getView().findViewById(R.id.barCodeView);
        // The page gives the rectangle in CSS pixels, and the app scales it by the display
        // density. At density 2, x = 10 gives a left margin of 20.
        float density = app.activity.getResources().getDisplayMetrics().density;

        WebJobs.callAsync(app, webView, "app.showBarCodeView", new JSONObject().put("x", 10).put("y", 20).put("width", 300).put("height", 150), "shown");
        // The scanner stays hidden until the camera permission is answered.
        assertEquals(View.GONE, scanner.getVisibility());
        WebJobs.answerPermissions(app, true);
        assertEquals(View.VISIBLE, scanner.getVisibility());
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) scanner.getLayoutParams();
        // The `(int)` casts match the app truncating each scaled value.
        assertArrayEquals(new int[]{(int) (10 * density), (int) (20 * density), (int) (300 * density), (int) (150 * density)},
                new int[]{at.leftMargin, at.topMargin, at.width, at.height});

        WebJobs.callAsync(app, webView, "app.startScanCode", null, "scanned");
        // the camera's part: the library reads two codes
        scan(app, scanner, "ECA-2024-07");
        // The first scanned text is returned to the page as the call's answer.
        assertEquals("ECA-2024-07", WebJobs.answer(webView, "scanned"));
        String answered = shadowOf(webView).getLastEvaluatedJavascript();
        scan(app, scanner, "ECA-2024-08");
        // The second scan evaluates no further JavaScript, so the page is answered only once per
        // `startScanCode`.
        assertEquals(answered, shadowOf(webView).getLastEvaluatedJavascript());

        WebJobs.callAsync(app, webView, "app.closeBarCodeView", null, "closed");
        assertEquals(View.GONE, scanner.getVisibility());
    }

    /** What zxing's decoder does with a code it read: hands it to the scanner view's result handler. */
    private static void scan(AppDriver app, DecoratedBarcodeView scanner, String text) throws Exception {
        // `resultHandler` is private to the barcode view's class, so reflection gets it. The
        // lookup uses the runtime class, so a subclass that does not declare the field would fail
        // with `NoSuchFieldException`.
        java.lang.reflect.Field field = scanner.getBarcodeView().getClass().getDeclaredField("resultHandler");
        field.setAccessible(true);
        // The `Result` has no raw bytes or points, and the `BarcodeResult` has no source image;
        // only the text and format are given.
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        // Sending `zxing_decode_succeeded` with the result is the message the library's decoder
        // posts, and `settle` lets the main looper handle it.
        Message.obtain((android.os.Handler) field.get(scanner.getBarcodeView()), com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        app.settle();
    }

    @Test
    public void stickerPackIsAddedAndServedToWhatsApp() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        WebJobs.menu(app, "Stickers");
        WebView webView = WebJobs.webView(app);
        // The pack's JSON sits in a script block with a known id. `DOTALL` lets it span lines, and
        // the lazy group stops at the first closing tag.
        Matcher block = Pattern.compile("<script type=\"application/json\" id=\"sticker-pack-eagles-1\">(.*?)</script>", Pattern.DOTALL).matcher(WebJobs.page(app));
        assertTrue(block.find());
        JSONObject pack = new JSONObject(block.group(1));

        // without WhatsApp the user is told so
        shadowOf(app.activity.getApplication()).checkActivities(true);
        WebJobs.callAsync(app, webView, "app.addWASticker", pack, "added");
        assertEquals("WhatsApp not installed.", ShadowToast.getTextOfLatestToast());

        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.AddStickerPackActivity");
        IntentFilter filter = new IntentFilter("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        // The intent filter needs the default category for an implicit intent to resolve to the
        // registered activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(whatsApp);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(whatsApp, filter);
        WebJobs.callAsync(app, webView, "app.addWASticker", pack, "added");
        // The pack's id and name go as extras, and `sticker_pack_authority` names the provider
        // that serves it.
        Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("eagles-1", intent.getStringExtra("sticker_pack_id"));
        assertEquals("Eagles", intent.getStringExtra("sticker_pack_name"));
        String authority = intent.getStringExtra("sticker_pack_authority");

        // WhatsApp reads the pack through the app's provider
        Uri base = Uri.parse("content://" + authority);
        // The provider answers metadata, sticker-list and asset paths, each ending in the pack id.
        try (Cursor metadata = app.activity.getContentResolver().query(Uri.withAppendedPath(base, "metadata/eagles-1"), null, null, null, null)) {
            assertTrue(metadata.moveToFirst());
            assertEquals("Eagles Primary School", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_publisher")));
            assertEquals("tray.png", metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_icon")));
            assertEquals("1", metadata.getString(metadata.getColumnIndexOrThrow("image_data_version")));
            // 0 tells the reading app that it may cache the stickers.
            assertEquals(0, metadata.getInt(metadata.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers")));
        }
        try (Cursor stickers = app.activity.getContentResolver().query(Uri.withAppendedPath(base, "stickers/eagles-1"), null, null, null, null)) {
            // The pack has three stickers. The first row's emoji are joined with commas.
            assertEquals(3, stickers.getCount());
            stickers.moveToFirst();
            assertEquals("01.webp", stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
            assertEquals("😀,👍", stickers.getString(stickers.getColumnIndexOrThrow("sticker_emoji")));
        }
        Uri sticker = Uri.withAppendedPath(base, "stickers_asset/eagles-1/01.webp");
        // Assets are served with the type their extension gives, and their bytes match the
        // server's files.
        assertEquals("image/webp", app.activity.getContentResolver().getType(sticker));
        assertArrayEquals(download("https://eagles.school.test/files/stickers/eagles-1/01.webp"), read(app, sticker));
        assertArrayEquals(download("https://eagles.school.test/files/stickers/eagles-1/tray.png"), read(app, Uri.withAppendedPath(base, "stickers_asset/eagles-1/tray.png")));
        // a file not in the pack: the provider opens nothing
        assertNull(app.activity.getContentResolver().openInputStream(Uri.withAppendedPath(base, "stickers_asset/eagles-1/99.webp")));
    }

    /** Payment goes through the payment apps, which are not on this device: nothing is paid. */
    @Test
    public void paymentCallsAnswerUnpaid() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        WebJobs.menu(app, "Canteen order");
        WebView webView = WebJobs.webView(app);
        app.loadedUrl(webView);

        WebJobs.callAsync(app, webView, "app.makePaymentAlipay", new JSONObject().put("orderSpec", "out_trade_no=\"C-1002-1\"&total_fee=\"35.00\"").put("signedString", "c2lnbmVk"), "alipay");
        JSONObject alipay = new JSONObject((String) app.waitFor("Alipay's answer", () -> WebJobs.answer(webView, "alipay")));
        // The Alipay call still answers, but with a resultStatus other than 9000.
        assertNotEquals("9000", alipay.getString("resultStatus"));

        WebJobs.callAsync(app, webView, "app.makePaymentBocAlipay", new JSONObject().put("orderString", "out_trade_no=\"C-1002-2\""), "boc");
        JSONObject boc = new JSONObject((String) app.waitFor("BOC Alipay's answer", () -> WebJobs.answer(webView, "boc")));
        // The BOC Alipay call answers the same way, with a resultStatus other than 9000.
        assertNotEquals("9000", boc.getString("resultStatus"));

        WebJobs.callAsync(app, webView, "app.makePaymentBocWechat", new JSONObject().put("appid", "wx1").put("partnerid", "1900000109")
                .put("prepayid", "wx201410272009395522657a690389285100").put("noncestr", "5K8264ILTKCH16CQ").put("timestamp", "1412000000")
                .put("package", "Sign=WXPay").put("sign", "C380BEC2BFD727A4B6845133519F3AD6"), "wechat");
        // The WeChat call leaves its answer key unset; no answer reaches the page.
        assertNull(WebJobs.answer(webView, "wechat"));
    }

    @Test
    public void fileInputGetsAnImagePickedFromTheGallery() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        WebJobs.menu(app, "ECA");
        WebView webView = WebJobs.webView(app);
        app.loadedUrl(webView);
        List<Uri[]> answers = new ArrayList<>();
        // Each value the app returns to the file input is recorded; a null entry means the input
        // was answered empty.
        ValueCallback<Uri[]> input = answers::add;

        // the user taps the page's file input, picks the gallery, then dismisses the storage question: the input is answered empty
        chooseFrom(app, webView, input, 2);
        WebJobs.answerPermissions(app, false);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        chooseFrom(app, webView, input, 2);
        // Two permission prompts come in turn, and both are allowed before the gallery opens.
        WebJobs.answerPermissions(app, true);
        WebJobs.answerPermissions(app, true);
        // the gallery's part: the user picks a picture
        File picture = new File(app.activity.getExternalFilesDir(null), "class-photo.png");
        Files.write(picture.toPath(), download("https://eagles.school.test/files/images/photo-sports-1.png"));
        Intent gallery = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // The gallery's result is a file URI, delivered to the same intent the app started.
        shadowOf(app.activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Waits for the second answer, so the first, null one is not mistaken for it.
        Uri[] chosen = app.waitFor("the picture in the file input", () -> answers.size() > 1 ? answers.get(1) : null);
        assertEquals(1, chosen.length);
        // The answered URI's path must hold the same bytes as the picked picture.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(chosen[0].getPath()).toPath()));

        // a picked file whose type cannot be told answers the input empty
        chooseFrom(app, webView, input, 0);
        Intent files = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // A file named "notes" has no extension to tell its type from. The input is answered at
        // once with null, making a third entry.
        shadowOf(app.activity).receiveResult(files, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.activity.getCacheDir(), "notes"))));
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    private static void chooseFrom(AppDriver app, WebView webView, ValueCallback<Uri[]> input, int item) {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Calls the app's chrome client the way the WebView does when a page's file input is
        // tapped. The parameters ask for one image, without capture, and give no intent of their
        // own.
        chrome.onShowFileChooser(webView, input, new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        });
        app.settle();
        // The app answers with a choice dialog, and `clickOnItem` picks the entry at the given
        // index.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        shadowOf(dialog).clickOnItem(item);
        // Settling lets the picked entry start its permission prompt or picker before the caller
        // goes on.
        app.settle();
    }
}
