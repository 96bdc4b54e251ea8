package hk.ralteto.schoolinkdev.web;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the tests of the web screens share: the side menu, the page's bridge, the system's dialogs. */
final class WebJobs {
    /**
     * Holds the last request answered, so the same request is never answered twice. Being static,
     * it outlives a single test.
     */
    private static ShadowActivity.PermissionsRequest answered;

    private WebJobs() {
    }

    /** Opens the side menu and taps the row with the label. */
    static void menu(AppDriver app, String label) {
        ListView list = ((ListFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.menuFragment)).getListView();
        if (list.getAdapter().getCount() == 0) {
            // the menu is built when the app comes to the front: the user leaves it and comes back
            app.controller.pause().resume();
            app.settle();
        }
        app.activity.toggleDrawer();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppDriver.texts(list.getAdapter().getView(i, null, list)).contains(label)) {
                // Only position and id matter here; no row view is passed.
                list.performItemClick(null, i, i);
                app.settle();
                return;
            }
        }
        throw new AssertionError("no menu row " + label);
    }

    /** Taps the list row showing the text (a row's text takes no tap of its own: the list gets it). */
    static void row(AppDriver app, String text) {
        View view = app.waitFor("a row \"" + text + "\"", () -> AppDriver.withText(app.shown().getView(), text));
        while (!(view.getParent() instanceof ListView)) view = (View) view.getParent();
        ListView list = (ListView) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        app.settle();
    }

    /** The web view of the screen shown. */
    static WebView webView(AppDriver app) {
        return app.shown().getView().findViewById(R.id.webView);
    }

    /** The page the screen's web view loaded, as the stand-in serves it. */
    static String page(AppDriver app) throws Exception {
        return AppDriver.fetch(app.loadedUrl(webView(app)));
    }

    /** The page's asynchronous bridge call: the app answers later to the page's callback (cb). */
    static String callAsync(AppDriver app, WebView webView, String method, Object data, String cb) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("_dsbridge");
        // JSONObject.put drops a null value, so when data is null the args carry only "_dscbstub".
        String args = new JSONObject().put("data", data).put("_dscbstub", cb).toString();
        // The bridge's call method returns its synchronous answer and is reached by name.
        String answer = (String) bridge.getClass().getMethod("call", String.class, String.class).invoke(bridge, method, args);
        app.settle();
        return answer;
    }

    /** The value the app handed the page's callback cb, if the last script it ran was that answer. */
    static Object answer(WebView webView, String cb) throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Matches only when the last script ends by calling the wrapper with cb quoted as JSON. A
        // tail of delete window[n];f(42);}})("shown") gives 42 for cb "shown". Any script run
        // after it hides the answer, and null comes back.
        Matcher m = Pattern.compile("delete window\\[n\\];f\\((.*)\\);\\}\\}\\)\\(" + Pattern.quote(JSONObject.quote(cb)) + "\\)$", Pattern.DOTALL).matcher(js == null ? "" : js);
        return m.find() ? new JSONTokener(m.group(1)).nextValue() : null;
    }

    /** The user answers the app's last permission request: allows it, or dismisses the dialog. */
    static void answerPermissions(AppDriver app, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        // Fails when there is no request or the request was already answered.
        assertTrue("no permission asked", request != null && request != answered);
        answered = request;
        // Dismissing sends empty names and results, while allowing marks every requested
        // permission as granted.
        int[] results = new int[allow ? request.requestedPermissions.length : 0];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Granted at the application level too, so later permission checks see them.
        if (allow) shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
        // as the system answers: through the activity's result, which also ends the pending request
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, allow ? request.requestedPermissions : new String[0])
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Calls Activity's hidden dispatchActivityResult, so a change to its name or parameters
        // breaks every permission answer.
        ReflectionHelpers.callInstanceMethod(Activity.class, app.activity, "dispatchActivityResult", ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "permissions"));
        app.settle();
    }
}
