/*
 * Lets a web page in the fragment drive an embedded barcode scanner through the
 * @JavascriptInterface methods, which take dsbridge CompletionHandlers. showBarCodeView places the
 * scanner view at page coordinates and, once camera permission is granted, shows and starts it.
 * startScanCode sets up decoding and keeps the handler, and barcodeResult returns the first
 * decoded text to that handler. closeBarCodeView pauses and hides the view, while onPause and
 * onResume follow the fragment lifecycle. The bridge methods post their view work to the UI
 * thread, because JavaScript interface calls arrive on another thread.
 */
package hk.ralteto.schoolinkdev.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

abstract class BaseScanCodeFragment extends BaseImagePickerFragment implements BarcodeCallback {
    protected DecoratedBarcodeView barcodeView;
    /**
     * Set by startScanCode and cleared after one result, so each scan request gets at most one
     * answer.
     */
    private CompletionHandler scanCodeHandler;

    /**
     * Returns true only when the camera permission is already held; otherwise it asks for it with
     * request code 8194.
     */
    private boolean checkCameraScanPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 8194);
            return false;
        }
        return true;
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Decoding is continuous, so frames keep arriving. Without a pending handler they are
        // ignored, and frames with no text leave the handler waiting.
        if (scanCodeHandler != null) {
            if (result.getText() == null) {
                return;
            }
            Slog.log("Code: " + result.getText());
            Slog.log("Code Format: " + result.getBarcodeFormat());
            scanCodeHandler.complete(result.getText());
            // Clearing the handler means later codes seen while the view stays open are dropped
            // until startScanCode is called again.
            scanCodeHandler = null;
        }
    }

    @JavascriptInterface
    public void closeBarCodeView(Object o, final CompletionHandler completionHandler) {
        // Does nothing if no view with id barCodeView was found in onViewCreated.
        if (barcodeView == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                barcodeView.pause();
                barcodeView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the fragment is paused; onResume starts it again.
        if (barcodeView != null)
            barcodeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 8194) {
            // Only a grant for request 8194 shows and starts the scanner; a denial leaves the view
            // as it was.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeView.setVisibility(View.VISIBLE);
                barcodeView.resume();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (barcodeView != null)
            barcodeView.resume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        barcodeView = view.findViewById(R.id.barCodeView);

    }

    @JavascriptInterface
    public void showBarCodeView(final Object params, CompletionHandler handler) {
        if (barcodeView == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // params must be a JSONObject with integer x, y, width and height. A missing
                    // key throws JSONException before any layout value is changed, so the view
                    // keeps its old place.
                    JSONObject object = (JSONObject) params;
                    int left = object.getInt("x");
                    int top = object.getInt("y");
                    int width = object.getInt("width");
                    int height = object.getInt("height");

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    // The cast needs the scanner view's parent to be a FrameLayout.
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) barcodeView.getLayoutParams();

                    // Page values are multiplied by the screen density to get pixels, with
                    // fractions dropped: width 101 at density 2.625 gives 265.125, so 265 pixels.
                    lp.width = (int) (width * displayMetrics.density);
                    lp.height = (int) (height * displayMetrics.density);
                    lp.leftMargin = (int) (left * displayMetrics.density);
                    lp.topMargin = (int) (top * displayMetrics.density);

                    barcodeView.setLayoutParams(lp);

                    barcodeView.getCameraSettings().setFocusMode(CameraSettings.FocusMode.CONTINUOUS);

                    // When permission is missing the view is not shown here;
                    // onRequestPermissionsResult shows and resumes it after the user grants it.
                    if (checkCameraScanPermission()) {
                        barcodeView.setVisibility(View.VISIBLE);
                        barcodeView.resume();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void startScanCode(Object o, final CompletionHandler handler) {
        if (barcodeView == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Replaces any handler from an earlier call that has not yet received a result.
                scanCodeHandler = handler;

                // Only these seven formats are decoded; other symbologies are not recognised.
                List<BarcodeFormat> formats = Arrays.asList(
                        BarcodeFormat.QR_CODE,
                        BarcodeFormat.EAN_13,
                        BarcodeFormat.EAN_8,
                        BarcodeFormat.UPC_E,
                        BarcodeFormat.CODE_39,
                        BarcodeFormat.CODE_93,
                        BarcodeFormat.CODE_128);

                Hashtable<DecodeHintType, Object> decodeHints = new Hashtable<DecodeHintType, Object>();
                // Decoded bytes are read as UTF-8, and TRY_HARDER asks ZXing to spend more effort
                // on each frame.
                decodeHints.put(DecodeHintType.CHARACTER_SET, "utf-8");
                decodeHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

                barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats, decodeHints, "utf-8", 0));

                // Applies any scanner options carried by the hosting activity's intent.
                barcodeView.initializeFromIntent(getActivity().getIntent());

                // Every decoded frame from here on is passed to barcodeResult on this fragment.
                barcodeView.decodeContinuous(BaseScanCodeFragment.this);
            }
        });

    }
}
