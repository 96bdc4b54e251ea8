package hk.ralteto.schoolinkdev;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.selnonor.cwkeagles.LaunchActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/**
 * Runs the app as a user does, under Robolectric, against the stand-in servers (stubs/server):
 * LaunchActivity as the launcher starts it, the screens' own views, and waits that let the app's
 * network calls and the main thread finish their work.
 */
public class AppDriver {
    /**
     * The limit for each wait, in milliseconds.
     */
    private static final long TIMEOUT_MS = 60000;

    public final ActivityController<LaunchActivity> controller;
    public final LaunchActivity activity;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    private AppDriver(ActivityController<LaunchActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the stand-in with its seed data and launches the app on an empty device. */
    public static AppDriver launch() throws Exception {
        StandIn.start();
        StandIn.reset();
        // Done before the activity is built. Cached roots would point into the previous test's
        // data directory.
        forgetFileProviderRoots();
        AppDriver app = new AppDriver(Robolectric.buildActivity(LaunchActivity.class).setup());
        app.settle();
        return app;
    }

    /** Starts LaunchActivity anew on this device with the intent (e.g. a notification's), as the system does. */
    public static AppDriver start(Intent intent) throws Exception {
        forgetFileProviderRoots();
        AppDriver app = new AppDriver(Robolectric.buildActivity(LaunchActivity.class, intent).setup());
        app.settle();
        return app;
    }

    /** FileProvider keeps each authority's roots in a static map, and each test has its own data dir. */
    private static void forgetFileProviderRoots() throws Exception {
        // FileProvider's private field, read by reflection. If it is renamed, getDeclaredField
        // throws and every launch fails.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Launches the app, picks the school, passes its password gate and signs in. */
    public static AppDriver signedIn(String username, String password) throws Exception {
        AppDriver app = launch();
        app.pickSchool("eagles.school.test");
        app.passGate("eagles");
        app.login(username, password);
        return app;
    }

    // ---- waiting ----

    /** Runs the main thread's work until the app's network calls and the main looper are idle. */
    public void settle() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        int quiet = 0;
        // Needs three quiet rounds in a row. A call that finishes can post more work after a round
        // has looked idle.
        while (quiet < 3) {
            if (System.currentTimeMillis() > end) fail("the app did not settle");
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = runStartedServices();
            Dispatcher dispatcher = APIHttpClient.getHttpClient().dispatcher();
            // Busy when a service was started, a call is running or queued on the app's client, or
            // the main looper still has tasks.
            boolean busy = started || dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            // The sleep gives OkHttp's threads time to progress between rounds.
            pause();
        }
    }

    /** Starts the services the app asked for, as the system would: one instance a service. */
    public boolean runStartedServices() {
        boolean started = false;
        // Drains every pending start request; started is true once at least one was taken.
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; started = true) {
            // Intents with no component are skipped, since no class can be built for them.
            if (intent.getComponent() == null) continue; // another app's service (Google Play services'), not on this device
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            // A new instance only when none exists or it stopped itself. Otherwise the running one
            // gets another start, as on a device.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                try {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(intent.getComponent().getClassName(), service);
            }
            // startId grows across all services, so each start has its own id.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        return started;
    }

    /** Runs the main thread's work until the condition holds. */
    public <T> T waitFor(String what, Callable<T> found) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            try {
                T value = found.call();
                // Both null and false mean "not yet"; any other value, true included, is returned.
                if (value != null && !Boolean.FALSE.equals(value)) return value;
            } catch (Exception ignored) {
                // not there yet
            }
            // The check comes after the attempt, so there is always one try even past the
            // deadline.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            pause();
        }
    }

    /** Waits for the screen of the given class in the activity's content frame. */
    public <T extends Fragment> T waitForScreen(final Class<T> type) {
        // The description is built once, from the screen shown when the wait starts.
        return waitFor(type.getSimpleName() + " (shown: " + shown() + ")", () -> type.isInstance(shown()) ? type.cast(shown()) : null);
    }

    private static void pause() {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- what the user sees ----

    /** The screen in the activity's content frame. */
    public Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    /** Texts of the visible text views under a view (a screen, a dialog). */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Invisible and gone views are skipped along with everything under them.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The visible view under root whose text is the given one. */
    public static View withText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        // Matches the whole text exactly and returns the first match, depth first.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the visible view of the activity with the given text. */
    public void tap(String text) {
        // Searches only the activity's window, so views in a dialog's window are not found here.
        View view = waitFor("a view with text \"" + text + "\"", () -> withText(activity.getWindow().getDecorView(), text));
        view.performClick();
        settle();
    }

    /** Taps the view with the given id. */
    public void tap(int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        settle();
    }

    /**
     * Sets the text only: there is no settle and no click. The view must be an EditText.
     */
    public void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The dialog shown last, once it shows. */
    public Dialog dialog() {
        return waitFor("a dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog counts, and only once it is showing.
            return dialog != null && dialog.isShowing() ? dialog : null;
        });
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, …) of the AlertDialog shown last. */
    public void pressDialogButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        settle();
    }

    // ---- the web pages ----

    /** The URL the screen's web view loaded last. */
    public String loadedUrl(WebView webView) {
        return waitFor("a page in the web view", () -> shadowOf(webView).getLastLoadedUrl());
    }

    /** Fetches a page from the stand-in as the web view would. */
    public static String fetch(String url) throws Exception {
        // Uses its own client rather than the app's, so settle's dispatcher count is not affected.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }

    /** Calls the page bridge of the web view as the page's script does: window._dsbridge.call. */
    public String callBridge(WebView webView, String method, Object data) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("_dsbridge");
        // The page script's argument shape: {"data": …}.
        String args = new JSONObject().put("data", data).toString();
        // Invoked by reflection as call(method, args) on the registered object. The result is the
        // bridge's string answer.
        String answer = (String) bridge.getClass().getMethod("call", String.class, String.class).invoke(bridge, method, args);
        settle();
        return answer;
    }

    // ---- signing in ----

    /** On the school picker page, hands the page's data of the school at the domain to the app. */
    public void pickSchool(String domain) throws Exception {
        Fragment picker = waitForScreen(hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment.class);
        WebView webView = picker.getView().findViewById(R.id.webView);
        String page = fetch(loadedUrl(webView));
        // Each school's data sits in its own JSON script block with the id customer-N. DOTALL
        // allows JSON over several lines, and the lazy group keeps the blocks apart.
        Matcher m = Pattern.compile("<script type=\"application/json\" id=\"customer-\\d+\">(.*?)</script>", Pattern.DOTALL).matcher(page);
        while (m.find()) {
            JSONObject school = new JSONObject(m.group(1));
            // optString gives "" when domainName is missing, so such a block never matches.
            if (domain.equals(school.optString("domainName"))) {
                callBridge(webView, "app.selectCustomer", school);
                return;
            }
        }
        fail("no school " + domain + " on the picker page");
    }

    /** The school's password gate. */
    public void passGate(String password) {
        waitForScreen(hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment.class);
        type(R.id.password, password);
        tap(R.id.loginButton);
    }

    /** The login form; where it offers the school's sub-schools, the school itself (item 1). */
    public void login(String username, String password) {
        login(1, username, password);
    }

    /** The login form, with the item of the school spinner (1: the school, 2…: its sub-schools). */
    public void login(int school, String username, String password) {
        waitForScreen(hk.ralteto.schoolinkdev.fragments.login.LoginFragment.class);
        Spinner spinner = activity.findViewById(R.id.selectCustomer);
        // A hidden spinner is left as it is, and the school argument is ignored.
        if (spinner.getVisibility() == View.VISIBLE) spinner.setSelection(school);
        type(R.id.username, username);
        type(R.id.password, password);
        tap(R.id.loginButton);
    }
}
