/*
 * Static helpers that act as a user on the app driven by AppDriver: they find the ListView of the
 * fragment AppDriver reports as shown, build its rows straight from the adapter, find a row by its
 * first text, and click rows, dialog list items, date and time pickers and toolbar items. Every
 * action is followed by app.settle so the next step sees its effects, and lookups that may come
 * later go through app.waitFor. The dialog helpers act on whatever app.dialog returns. page checks
 * a web screen's loaded URL after removing the host prefix and the token value, then fetches the
 * page so a test can check its content.
 */
package hk.ralteto.schoolinkdev.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What a user does on the side menu, list menus, forms and dialogs of the issue-15 screens. */
final class Screens {
    private Screens() {
    }

    /** Opens the side menu (it fills as it opens) and taps its row with the title. */
    static void openMenu(AppDriver app, String title) {
        DrawerLayout drawer = app.activity.findViewById(R.id.drawer_layout);
        // Opening and closing without animation lets a single settle finish the drawer's move; the
        // menu row is tapped in the menu fragment's own list, not in the shown screen's list.
        drawer.openDrawer(Gravity.LEFT, false);
        app.settle();
        MenuListFragment menu = (MenuListFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.menuFragment);
        tapRow(app, (ListView) menu.getView().findViewById(android.R.id.list), title);
        drawer.closeDrawer(Gravity.LEFT, false);
        app.settle();
    }

    /** The rows of the list of the screen shown, as the adapter draws them. */
    static List<View> rows(AppDriver app) {
        return rows(list(app));
    }

    static List<String> rowTexts(AppDriver app) {
        List<String> texts = new ArrayList<>();
        // All texts of a row are joined with single spaces, so a title plus count reads as "Manage
        // bookings 1".
        for (View row : rows(app)) texts.add(String.join(" ", AppDriver.texts(row)));
        return texts;
    }

    private static ListView list(AppDriver app) {
        return app.shown().getView().findViewById(android.R.id.list);
    }

    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter gives no rows; passing a null convertView makes the adapter build
        // new row views, separate from the ones the ListView shows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            row.setVisibility(View.VISIBLE);
            rows.add(row);
        }
        return rows;
    }

    /** Taps the row of the shown screen's list that starts with the text. */
    static void tapRow(AppDriver app, String text) {
        tapRow(app, list(app), text);
    }

    private static void tapRow(AppDriver app, ListView list, String text) {
        // Waits until some row's first text equals the text, then clicks the first such row with
        // its position and the adapter's item ID; the match is on the first text only, so "Manage
        // bookings" finds the row "Manage bookings 3".
        List<View> rows = app.waitFor("a row " + text, () -> {
            List<View> r = rows(list);
            for (View row : r) if (starts(row, text)) return r;
            return null;
        });
        for (int i = 0; i < rows.size(); i++) {
            if (starts(rows.get(i), text)) {
                list.performItemClick(rows.get(i), i, list.getAdapter().getItemId(i));
                app.settle();
                return;
            }
        }
    }

    private static boolean starts(View row, String text) {
        List<String> texts = AppDriver.texts(row);
        // A row with no texts never matches; the first text must equal the label exactly.
        return !texts.isEmpty() && texts.get(0).equals(text);
    }

    /** The form cell (row) with the label, as the form draws it; waits for it. */
    static View cell(AppDriver app, String label) {
        return app.waitFor("a form row " + label, () -> {
            // Only ViewGroup rows count as form cells, so a plain single-view row with the same
            // text is not taken.
            for (View row : rows(app)) if (row instanceof ViewGroup && starts(row, label)) return row;
            return null;
        });
    }

    static boolean hasCell(AppDriver app, String label) {
        // Checks once with no waiting, so a row that has not arrived yet reads as absent.
        for (View row : rows(app)) if (row instanceof ViewGroup && starts(row, label)) return true;
        return false;
    }

    /** Taps a picker row and chooses the item in its list dialog. */
    static void pick(AppDriver app, String label, String item) {
        cell(app, label).performClick();
        app.settle();
        AlertDialog dialog = (AlertDialog) app.dialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared through String.valueOf, so an item matches when its string form
            // equals the shown text; if none matches, the test fails with the dialog still open.
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                app.settle();
                return;
            }
        }
        fail("no item " + item + " in " + label);
    }

    static void type(AppDriver app, String label, String text) {
        ViewGroup row = (ViewGroup) cell(app, label);
        ((EditText) row.getChildAt(1)).setText(text);
        app.settle();
    }

    /** Taps a switch or check row. */
    static void toggle(AppDriver app, String label) {
        cell(app, label).performClick();
        app.settle();
    }

    static void date(AppDriver app, String label, LocalDate day) {
        cell(app, label).performClick();
        DatePickerDialog dialog = (DatePickerDialog) app.dialog();
        // DatePickerDialog counts months from 0, so March (month value 3) is passed as 2.
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    static void time(AppDriver app, String label, int hour, int minute) {
        cell(app, label).performClick();
        TimePickerDialog dialog = (TimePickerDialog) app.dialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    /** Taps a toolbar action of the screen shown. */
    static void action(AppDriver app, int id) {
        Toolbar toolbar = app.activity.findViewById(R.id.toolbar);
        // The item must both exist and be visible before it is clicked, because screens add or
        // show their actions after they load.
        app.waitFor("the toolbar action", () -> toolbar.getMenu().findItem(id) != null && toolbar.getMenu().findItem(id).isVisible());
        shadowOf(app.activity).clickMenuItem(id);
        app.settle();
    }

    /** The texts of the dialog shown, then its button pressed. */
    static List<String> answer(AppDriver app, int which) {
        Dialog dialog = app.dialog();
        // The texts are read before the button click, which closes the dialog.
        List<String> texts = AppDriver.texts(dialog.getWindow().getDecorView());
        ((AlertDialog) dialog).getButton(which).performClick();
        app.settle();
        return texts;
    }

    static String title(AppDriver app) {
        Toolbar toolbar = app.activity.findViewById(R.id.toolbar);
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(toolbar.getTitle());
    }

    /** The page a web screen of the given class loaded, fetched from the stand-in. */
    static String page(AppDriver app, Class<? extends Fragment> screen, String path) throws Exception {
        Fragment shown = app.waitForScreen(screen);
        String url = app.loadedUrl(shown.getView().findViewById(R.id.webView));
        // The fixed host prefix is removed and any token value becomes T, so an expected path
        // reads like "/booking/timetable?access_token=T&userID=1001"; the query order must match
        // exactly.
        assertEquals(path, url.replaceFirst("^https://web\\.school\\.test/en", "").replaceAll("access_token=\\w+", "access_token=T"));
        return AppDriver.fetch(url);
    }

    static WebView webView(Fragment screen) {
        return screen.getView().findViewById(R.id.webView);
    }

    static void noDialog() {
        // Only the most recent dialog is checked; the test fails if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) fail("a dialog shows: " + AppDriver.texts(dialog.getWindow().getDecorView()));
    }
}
