package hk.ralteto.schoolinkdev.portfolio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.ListFragment;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.robolectric.shadows.ShadowActivity;

/** What the tests of the portfolio, albums and contact records do on the app's list screens. */
public final class Screens {
    /** A 1×1 PNG, the picture the user picks in the gallery. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * Holds only static helpers.
     */
    private Screens() {
    }

    /** The start year of the school year (September to August), as the school counts it. */
    public static int schoolYear() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.MONTH) >= Calendar.SEPTEMBER ? c.get(Calendar.YEAR) : c.get(Calendar.YEAR) - 1;
    }

    /** Opens the side menu and taps its row with the title; the drawer closes on the new screen. */
    public static void openMenu(AppDriver app, String title) {
        DrawerLayout drawer = app.activity.findViewById(R.id.drawer_layout);
        // false means no animation, so a single settle is enough.
        drawer.openDrawer(Gravity.LEFT, false);
        app.settle();
        tapRow(app, ((ListFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.menuFragment)).getListView(), title);
        drawer.closeDrawer(Gravity.LEFT, false);
        app.settle();
    }

    /** The list (android.R.id.list) of the screen shown, once it has rows. */
    public static AdapterView<?> list(AppDriver app) {
        return list(app, android.R.id.list);
    }

    /** The list or grid with the id on the screen shown, once it has rows. */
    public static AdapterView<?> list(AppDriver app, int id) {
        // waitFor retries until the lambda returns non-null. A list found before its adapter has
        // rows is skipped.
        return app.waitFor("a list with rows on " + app.shown(), () -> {
            AdapterView<?> list = app.shown().getView().findViewById(id);
            return list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null;
        });
    }

    /** The texts of each row of a list, as its adapter draws them. */
    public static List<List<String>> rows(AdapterView<?> list) {
        List<List<String>> rows = new ArrayList<>();
        // Each row is drawn into a fresh view, so no earlier row's content can leak into it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(AppDriver.texts(list.getAdapter().getView(i, null, (ViewGroup) list)));
        return rows;
    }

    /** The position of the last row showing the text, once there is one. */
    public static int indexOf(AppDriver app, AdapterView<?> list, String text) {
        return app.waitFor("a row \"" + text + "\"", () -> {
            // When several rows show the text, the last one wins.
            Integer found = null;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (AppDriver.texts(list.getAdapter().getView(i, null, (ViewGroup) list)).contains(text)) found = i;
            }
            return found;
        });
    }

    /** A row (a form cell) showing the text. */
    public static View row(AppDriver app, AdapterView<?> list, String text) {
        // The row is drawn anew by the adapter, not taken from the list on screen.
        return list.getAdapter().getView(indexOf(app, list, text), null, (ViewGroup) list);
    }

    public static void tapRow(AppDriver app, AdapterView<?> list, String text) {
        int i = indexOf(app, list, text);
        // The adapter's id is passed so that listeners reading the id get the real one.
        list.performItemClick(list.getAdapter().getView(i, null, (ViewGroup) list), i, list.getAdapter().getItemId(i));
        app.settle();
    }

    /** Taps an item of the toolbar's menu. */
    public static void action(AppDriver app, int id) {
        Toolbar toolbar = app.activity.findViewById(R.id.toolbar);
        // Waits until the screen has put the item into the toolbar's menu.
        app.waitFor("menu item " + app.activity.getResources().getResourceEntryName(id), () -> toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
        app.settle();
    }

    /** The texts of the dialog shown. */
    public static List<String> dialogTexts(AppDriver app) {
        return AppDriver.texts(app.dialog().getWindow().getDecorView());
    }

    /** The text field of the dialog shown (a password prompt). */
    public static android.widget.EditText field(AppDriver app) {
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(app.dialog().getWindow().getDecorView());
        // A breadth-first search. With no EditText in the dialog, remove() on the emptied queue
        // throws.
        while (!(views.peek() instanceof android.widget.EditText)) {
            View view = views.remove();
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
        }
        return (android.widget.EditText) views.peek();
    }

    /** Taps an item of the list dialog shown (a chooser or a picker). */
    public static void choose(AppDriver app, String item) {
        Dialog dialog = app.dialog();
        // Only platform and AppCompat AlertDialogs are handled; any other dialog throws
        // ClassCastException.
        AdapterView<?> list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their toString().
            if (String.valueOf(list.getAdapter().getItem(i)).equals(item)) {
                // No view is passed, and the position doubles as the id.
                list.performItemClick(null, i, i);
                app.settle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + dialogTexts(app));
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, …) of the dialog shown. */
    public static void press(AppDriver app, int which) {
        Dialog dialog = app.dialog();
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        app.settle();
    }

    /**
     * Taps the view that offers a picture, chooses the gallery and picks a small picture there:
     * the gallery's answer comes back to the screen as the system returns it.
     */
    public static void pickPicture(AppDriver app, View trigger, String fileName) throws Exception {
        // The permission is granted first, so tapping goes straight to the chooser.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        trigger.performClick();
        app.settle();
        choose(app, "Gallery");
        // The gallery intent the app started for a result.
        ShadowActivity.IntentForResult gallery = app.waitFor("the gallery", () -> shadowOf(app.activity).getNextStartedActivityForResult());
        File picture = new File(app.activity.getCacheDir(), fileName);
        // The file is written to the cache dir so that the returned file URI points at a real
        // picture.
        Files.write(picture.toPath(), PNG);
        // The result is returned with the original intent, so it reaches the request that asked
        // for it.
        shadowOf(app.activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        app.settle();
    }

    public static void back(AppDriver app) {
        // Back pops the current screen.
        app.activity.onBackPressed();
        app.settle();
    }
}
