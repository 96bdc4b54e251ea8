package hk.ralteto.schoolinkdev.course;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the attendance and course job tests do on the screens: the side menu, list rows, day pages. */
public final class Screens {
    private Screens() {
    }

    /** Opens the side menu, taps the row with the title and lets the drawer close on the new screen. */
    public static void openFromMenu(AppDriver app, String title) {
        DrawerLayout drawer = app.activity.findViewById(R.id.drawer_layout);
        ((BaseActionBarActivity) app.activity).toggleDrawer();
        slide(app, drawer, true);
        AbsListView menu = ((MenuListFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.menuFragment)).getListView();
        tapRow(app, menu, title);
        slide(app, drawer, false);
        app.settle();
    }

    /** Runs the drawer's animation frames (Robolectric draws none) until it is open or closed. */
    private static void slide(AppDriver app, DrawerLayout drawer, boolean open) {
        // This is capped at 200 frames of 16 ms, about 3.2 s. Opening waits for isDrawerOpen,
        // while closing waits until the drawer is not visible at all, since it stays visible
        // mid-slide.
        for (int i = 0; i < 200 && (open ? !drawer.isDrawerOpen(Gravity.LEFT) : drawer.isDrawerVisible(Gravity.LEFT)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        app.settle();
    }

    /** The first list or grid under a view. */
    public static AbsListView list(View root) {
        // Only a visible list counts, so a hidden list is skipped and the search goes on through
        // the children.
        if (root instanceof AbsListView && root.getVisibility() == View.VISIBLE) return (AbsListView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                AbsListView found = list(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        // Null when nothing is found; list(app) keeps retrying through waitFor.
        return null;
    }

    /** The list of the screen shown. */
    public static AbsListView list(AppDriver app) {
        return app.waitFor("a list on " + app.shown(), () -> list(app.shown().getView()));
    }

    /** The texts of each row, as the list's adapter draws them. */
    public static List<List<String>> rows(AbsListView list) {
        List<List<String>> rows = new ArrayList<>();
        // A list with no adapter yet gives no rows instead of failing.
        if (list.getAdapter() == null) return rows;
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(AppDriver.texts(row(list, i)));
        return rows;
    }

    /** The first text of each row. */
    public static List<String> titles(AbsListView list) {
        List<String> titles = new ArrayList<>();
        // A row without texts gives "", so indexes still match adapter positions.
        for (List<String> row : rows(list)) titles.add(row.isEmpty() ? "" : row.get(0));
        return titles;
    }

    public static View row(AbsListView list, int position) {
        // This builds a fresh row from the adapter with no view to reuse, so it reflects the
        // adapter's data rather than what is drawn on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row of the list showing the text. */
    public static void tapRow(AppDriver app, AbsListView list, String text) {
        List<List<String>> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // The text must equal one of the row's texts exactly, and the first such row is
            // tapped.
            if (rows.get(i).contains(text)) {
                // The adapter's item id is passed so click listeners see the same id a real tap
                // gives.
                list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
                idle();
                app.settle();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in " + rows);
    }

    /** Runs the main thread's work once before the driver's timed settle (a new screen may take long). */
    public static void idle() {
        // This is one untimed pass over the queued main-thread work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an action of the toolbar (the screen's options menu). */
    public static void action(AppDriver app, int id) {
        // Pending main-thread work runs first so the screen's menu items are on the toolbar.
        idle();
        androidx.appcompat.widget.Toolbar toolbar = app.activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item handled the id, which fails the test.
        org.junit.Assert.assertTrue("no action " + id, toolbar.getMenu().performIdentifierAction(id, 0));
        app.settle();
    }

    /** Taps the row showing the text in the list of the screen shown. */
    public static void tapRow(AppDriver app, String text) {
        tapRow(app, list(app), text);
    }

    /** The back button. */
    public static void back(AppDriver app) {
        app.activity.onBackPressed();
        app.settle();
    }

    /** Whether the app's progress bar shows. */
    public static boolean loading(AppDriver app) {
        return app.activity.findViewById(R.id.mainProgressBar).getVisibility() == View.VISIBLE;
    }

    /** The texts of the dialog shown last. */
    public static List<String> dialogTexts(AppDriver app) {
        Dialog dialog = app.dialog();
        return AppDriver.texts(dialog.getWindow().getDecorView());
    }

    /** Presses OK on the dialog shown last (the app's own dialogs are platform AlertDialogs). */
    public static void ok(AppDriver app) {
        Dialog dialog = app.dialog();
        // Both dialog kinds use the same positive-button constant.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        }
        app.settle();
    }

    /** The URL the web screen shown loaded, checked to open at the stand-in with its token. */
    public static String webPage(AppDriver app, String path, String... expectedOnPage) throws Exception {
        WebView webView = app.waitFor("a web view", () -> (WebView) app.shown().getView().findViewById(R.id.webView));
        String url = app.loadedUrl(webView);
        assertNotNull(url);
        org.junit.Assert.assertTrue(url, url.matches("https://web\\.school\\.test(/en)?" + path.replace("?", "\\?") + ".*"));
        String page = AppDriver.fetch(url);
        for (String text : expectedOnPage) {
            org.junit.Assert.assertTrue(text + " not in " + page, page.contains(text));
        }
        return url;
    }

    /** The drawable resource an image view shows. */
    public static int image(View row, int id) {
        ImageView view = row.findViewById(id);
        // 0 means no drawable. Otherwise this is the resource id the drawable was created from,
        // comparable to R.drawable values.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The first school day (a day of the loaded semester calendar) from the date on, going by
     * step days, on one of the weekdays (1 = Monday).
     */
    public static LocalDate schoolDay(LocalDate from, int step, Integer... weekdays) {
        // The start date itself is checked first, and step may be negative to search backwards.
        for (LocalDate d = from; ; d = d.plusDays(step)) {
            if (Arrays.asList(weekdays).contains(d.getDayOfWeek().getValue()) && SemesterCalendars.findCalendar(d.toString()) != null) {
                return d;
            }
            // The search gives up once it is more than 400 days from the start.
            if (Math.abs(d.toEpochDay() - from.toEpochDay()) > 400) throw new AssertionError("no school day from " + from);
        }
    }

    /** The shown screen's day pager has a page for each day up to its end date. */
    public static void pagesReachEndDate(AppDriver app) throws Exception {
        Fragment host = app.shown();
        int count = ((ViewPager) host.getView().findViewById(R.id.pager)).getAdapter().getCount();
        // getField finds only public fields, so the screen must expose startDate and endDate as
        // public.
        LocalDate start = LocalDate.parse((String) host.getClass().getField("startDate").get(host));
        // The pages span start to end inclusive, so 100 pages from the 1st end on the 100th day.
        org.junit.Assert.assertEquals(host.getClass().getField("endDate").get(host), start.plusDays(count - 1).toString());
    }

    /** Pages the day pager of the shown screen to the date; that day's page. */
    public static <T extends Fragment> T dayPage(AppDriver app, Class<T> type, LocalDate date) throws Exception {
        Fragment host = app.shown();
        String start = (String) host.getClass().getField("startDate").get(host);
        ViewPager pager = host.getView().findViewById(R.id.pager);
        // The day difference from the start is the page index, and paging without smooth scroll
        // needs no animation frames.
        pager.setCurrentItem(DateTimeHelper.getDateDiff(start, date.toString()), false);
        app.settle();
        return app.waitFor("the page of " + date, () -> {
            for (Fragment f : host.getChildFragmentManager().getFragments()) {
                // The pager keeps neighbouring pages alive, so the page is picked by its
                // calendarDate argument, once its view exists.
                if (type.isInstance(f) && date.toString().equals(f.getArguments().getString("calendarDate")) && f.getView() != null) {
                    return type.cast(f);
                }
            }
            return null;
        });
    }
}
