/*
 * Builds the booking menu: three fixed entries, an optional manage-bookings entry, then one entry
 * per booking page. onResume rebuilds the list with setupMenu. loadPendingCount then fetches
 * pending bookings, adds the manage entry and the badge count, and after either outcome calls
 * loadPages, which appends the page titles. The adapter and onItemClick share positions: fixed
 * entries come first, so a page's index is its position minus the number of entries before the
 * pages.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookingManager;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.models.booking.BookingSettings;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class BookingMainFragment extends BaseCommonListFragment {
    /**
     * Display order: timetable, new request, my bookings, the manage entry when added, then page
     * titles.
     */
    private ArrayList<String> menuTitles;
    /**
     * Matches the page titles at the end of menuTitles; onItemClick maps positions back into it.
     */
    private List<BookingPages> pages;

    /**
     * Number of pending bookings from the last result, shown as the badge on position 3.
     */
    private int pendingCount = 0;

    private BookingMainAdapter adapter;

    public class BookingMainAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return menuTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);

                holder = new ViewHolder();
                holder.titleView = (TextView)convertView.findViewById(android.R.id.text1);
                holder.arrowView = (ImageView)convertView.findViewById(R.id.arrow);
                // The badge is attached to the title view once per inflated row and kept in the
                // holder for reuse.
                holder.badgeView = new BadgeView(application, holder.titleView);
                holder.badgeView.setBadgeBackgroundColor(Color.RED);
                holder.badgeView.setTextColor(Color.WHITE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            UIHelpers.setArrowStyle(holder.arrowView, getContext());

            String item = (String)getItem(position);
            holder.titleView.setText(item);

            // Recycled rows may still show a badge, so every other position, and position 3 with
            // no pending bookings, hides it.
            if (position == 3) {
                if (pendingCount > 0) {
                    holder.badgeView.setText("" + pendingCount);
                    holder.badgeView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    holder.badgeView.show();
                } else {
                    holder.badgeView.hide();
                }
            } else {
                holder.badgeView.hide();
            }

            return convertView;
        }
    }

    static class ViewHolder {
        TextView titleView;
        ImageView arrowView;
        BadgeView badgeView;
    }

    public void loadPages() {
        showProgress();
        BookingManager.getBookingPages(new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                pages = BookingPages.findAllPages();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Page titles are appended to menuTitles on the UI thread, after the
                        // manage entry posted before them, so their positions come after it.
                        if (pages.size() > 0) {
                            for (int i = 0; i < pages.size(); i++) {
                                BookingPages page = pages.get(i);
                                menuTitles.add(page.getPageTitle());
                            }
                        }

                        adapter.notifyDataSetChanged();

                        hideProgress();
                    }
                });
            }

            @Override
            public void onFailure() {
                hideProgress();
            }
        });
    }

    public void loadPendingCount() {
        showProgress();
        BookingManager.getPendingBookings(new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement json) {
                if (json != null) {
                    JsonArray array = json.getAsJsonArray();
                    // Counts the array entries; a null result leaves the previous count.
                    pendingCount = array.size();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                // The manage entry is added only when the list holds exactly the
                                // three fixed entries, so it lands at position 3 and is never
                                // added twice.
                                if (menuTitles.size() == 3) {
                                    menuTitles.add(getString(R.string.booking_menu_manage_bookings));
                                }

                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                hideProgress();

                // Pages load after the pending count, on success or error, so the manage entry is
                // posted ahead of the page titles.
                loadPages();
            }

            @Override
            public void onError(Exception e) {
                hideProgress();

                loadPages();
            }
        });
    }

    public void setupMenu() {
        // Resets the menu to the three fixed entries with a fresh adapter, dropping any manage and
        // page entries from an earlier load.
        pages = new ArrayList<>();

        menuTitles = new ArrayList<>();
        menuTitles.add(getString(R.string.booking_menu_timetable));
        menuTitles.add(getString(R.string.booking_menu_new_request));
        menuTitles.add(getString(R.string.booking_menu_my_bookings));

        adapter = new BookingMainAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pages = new ArrayList<>();

        // setupMenu needs listView from the base class; onResume calls it again.
        setupMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks are ignored until the application reports ready.
        if (!application.isReady())
            return;
        
        if (position == 0) {
            pushFragment(new BookingTimetableFragment());
        } else if (position == 1) {
            // The setting picks the web form for multiple bookings or the single-request screen.
            if (BookingSettings.bookingSettings().enableMultipleBooking) {
                pushFragment(new BookingNewFormFragment());
            } else {
                pushFragment(new BookingNewRequestFragment());
            }
        } else if (position == 2) {
            pushFragment(new MyBookingsFragment());
        } else if (position == 3 && menuTitles.size() - pages.size() > 3) {
            // only when the manage entry was added; otherwise position 3 is the first page
            pushFragment(new ManageBookingFragment());
        } else {
            // page entries follow the fixed menu entries
            BookingPages page = pages.get(position - (menuTitles.size() - pages.size()));
            // Example: with the manage entry and two pages menuTitles holds 6 titles, the offset
            // is 4 and position 5 picks pages.get(1). A page with sub-pages opens their list under
            // parentPageID; otherwise the page opens under pageID.
            if (BookingPages.findSubPages(page.pageID).size() > 0) {
                BookingPageListFragment frag = new BookingPageListFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("parentPageID", page.pageID);
                frag.setArguments(bundle);

                pushFragment(frag);
            } else {
                BookingPagesFragment frag = new BookingPagesFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("pageID", page.pageID);
                frag.setArguments(bundle);

                pushFragment(frag);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_booking);

        // Rebuilds the menu on every resume, then reloads the pending count and pages so the badge
        // and titles are current.
        setupMenu();
        loadPendingCount();
    }
}
