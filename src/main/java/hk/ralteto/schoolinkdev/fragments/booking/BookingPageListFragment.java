/*
 * Lists the child booking pages of one parent page and lets the user walk down the page tree.
 * onCreateView inflates the layout and keeps the ListView. onActivityCreated, which runs after it,
 * reads the parentPageID argument, looks up the parent page and its children in BookingPages, and
 * attaches the adapter. A tapped row with children of its own pushes a new instance of this
 * fragment for that row. A row without children pushes BookingPagesFragment to show the page
 * itself. The adapter and the click handler both index the shared subPages field, so row positions
 * and list positions always agree.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;

import java.util.List;

/**
 * Lists the booking sub pages of the page given by the "parentPageID" argument.
 */
public class BookingPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    /**
     * Assigned in onCreateView, so it is already set when onActivityCreated attaches the adapter.
     */
    private ListView listView;
    /**
     * Children of parentPage in display order; both getView and onItemClick use a row position as
     * an index into this list.
     */
    private List<BookingPages> subPages;
    /**
     * Kept only so onResume can put its title in the action bar.
     */
    private BookingPages parentPage;

    public BookingPageListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments must carry parentPageID; if no arguments were set, args is null and the
        // next line throws.
        Bundle args = getArguments();
        parentPage = BookingPages.findPage(args.getInt("parentPageID"));
        subPages = BookingPages.findSubPages(args.getInt("parentPageID"));

        listView.setAdapter(new PagesAdapter());
        listView.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_pages, null);
        listView = (ListView) view.findViewById(android.R.id.list);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position is the same index the adapter used to draw the row.
        BookingPages pages = subPages.get(position);

        // Any child of the tapped page opens another level of this list, otherwise the page
        // itself is shown.
        List<BookingPages> subPages = BookingPages.findSubPages(pages.pageID);
        // This checks the local list of the tapped page's children, not the field; the new
        // fragment looks the children up again from its argument.
        if (subPages.size() > 0) {
            Bundle bundle = new Bundle();
            // The key must match the one onActivityCreated reads.
            bundle.putInt("parentPageID", pages.pageID);

            Fragment fragment = new BookingPageListFragment();
            fragment.setArguments(bundle);

            pushFragment(fragment);
        } else {
            Bundle bundle = new Bundle();
            // BookingPagesFragment reads its page from this "pageID" key.
            bundle.putInt("pageID", pages.pageID);

            Fragment fragment = new BookingPagesFragment();
            fragment.setArguments(bundle);

            pushFragment(fragment);
        }
    }

    /**
     * Caches a row's child views on the row itself, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView title;
        ImageView icon;
        ImageView arrow;
    }

    public class PagesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return subPages.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            ViewHolder holder;
            View view;

            // A null convertView means no recycled row is available, so a new row is inflated and
            // its holder built once.
            if (convertView == null) {

                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.listitem_pages, viewGroup, false);

                holder = new ViewHolder();

                // Item title
                holder.title = (TextView) view.findViewById(android.R.id.text1);

                holder.icon = (ImageView) view.findViewById(R.id.categoryIcon);
                holder.arrow = (ImageView) view.findViewById(R.id.arrow);

                // The tag carries the holder, so the recycled branch below can retrieve it.
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // This runs on every bind, so recycled rows get the arrow style as well.
            UIHelpers.setArrowStyle(holder.arrow, getContext());
            BookingPages page = subPages.get(position);
            holder.title.setText(page.getPageTitle());
            // Every row gets the same subpage icon, whether or not the page has children.
            holder.icon.setImageResource(R.drawable.ic_subpage);

            return view;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the parent's title comes back when the user returns from a
        // fragment pushed above this one.
        setTitle(parentPage.getPageTitle());
    }
}
