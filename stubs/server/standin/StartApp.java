// The start command's launcher, standing in for the device that would start the app: it starts
// the stand-in servers (StandIn) and the broker, then lets Robolectric, as the launcher would,
// create the application class and hk.selnonor.cwkeagles.LaunchActivity from the manifest. It
// prints the screen shown first and the texts on it, saves a PNG of the window where Robolectric's
// native graphics draw on this machine, and stops what it started. Run by the README's start
// command (mvn -B -q test -Dtest=StartApp); not part of the tests.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.selnonor.cwkeagles.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.start();
        try {
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            // the first screen asks the servers for what it shows: give them a moment
            for (int i = 0; i < 100; i++) {
                // Robolectric's paused main looper runs posted tasks only when it is idled, so
                // this idles it every 30 ms, about 3 s in all. On a device the main looper runs by
                // itself.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
            }
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
            System.out.println("First screen: " + (shown == null ? "none" : shown.getClass().getName()));
            System.out.println("Title: " + activity.getTitle());
            print(activity.getWindow().getDecorView());

            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("standin.dir"), "../../target/start-screen.png").getCanonicalFile();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved: " + png);
        } finally {
            StandIn.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  text: " + ((TextView) view).getText());
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null)
            System.out.println("  page: " + shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
