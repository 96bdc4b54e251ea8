/*
 * Lists the child pages of the page whose ID arrives in the "parentPageID" argument, titled with
 * that parent page's title. Tapping a child that has children of its own pushes another instance
 * of this list for that child. Tapping any other child pushes the content screen for that page.
 * onCreateView supplies the ListView, and onActivityCreated loads the pages and attaches the
 * adapter, which reads subPages by position.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;

import java.util.List;

public class PortfolioPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    private List<PortfolioPages> subPages;
    private PortfolioPages parentPage;

    /**
     * Set in onCreateView, which the fragment lifecycle runs before onActivityCreated uses it.
     */
    private ListView listView;

    public PortfolioPageListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        // Both lookups use the same "parentPageID" argument. One gives the page that supplies the
        // title, the other gives the rows to show.
        this.parentPage = PortfolioPages.findPage(getArguments().getInt("parentPageID"));
        this.subPages = PortfolioPages.findSubPages(args.getInt("parentPageID"));


        // The adapter is attached only after subPages is loaded, because getCount and getView read
        // it.
        listView.setAdapter(new PagesAdapter());
        listView.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_pages, null);
        this.listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position indexes subPages directly, since getItem and getItemId carry no
        // page data.
        PortfolioPages selected = subPages.get(position);
        // A child that has children opens another list level; otherwise its content page opens.
        if (PortfolioPages.findSubPages(selected.pageID).size() > 0) {
            Bundle args = new Bundle();
            // A nested list receives its page under "parentPageID". A content page receives it
            // under "pageID" below.
            args.putInt("parentPageID", selected.pageID);

            PortfolioPageListFragment fragment = new PortfolioPageListFragment();
            fragment.setArguments(args);
            pushFragment(fragment);

        } else {
            Bundle args = new Bundle();
            args.putInt("pageID", selected.pageID);

            PortfolioPagesFragment fragment = new PortfolioPagesFragment();
            fragment.setArguments(args);
            pushFragment(fragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so it is restored when the user returns to this list
        // level.
        setTitle(this.parentPage.getPageTitle());
    }

    public class PagesAdapter extends BaseAdapter {
        public PagesAdapter() {
        }

        @Override
        public int getCount() {
            return subPages.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns only the position, and every item ID is 0. The click handler looks the page
            // up in subPages instead.
            return position;
        }

        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row view is inflated only when none is recycled. The holder is kept as the
            // view's tag so reused rows skip the findViewById calls.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_pages, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(android.R.id.text1);
                viewHolder.categoryIcon = (ImageView) convertView.findViewById(R.id.categoryIcon);
                viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Styling and content are applied on every bind, because a recycled view may have
            // shown another page.
            UIHelpers.setArrowStyle(viewHolder.arrow, getContext());
            PortfolioPages current = subPages.get(position);
            viewHolder.title.setText(current.getPageTitle());
            viewHolder.categoryIcon.setImageResource(R.drawable.ic_subpage);

            return convertView;
        }
    }

    static class ViewHolder {
        TextView title;
        ImageView categoryIcon;
        ImageView arrow;
    }
}
