/*
 * Lists the sub-pages of one startup page and opens the tapped row, using the StartupPage model
 * and its own adapter. The parentPageID argument selects the parent: it gives the title, and its
 * sub-pages fill the list. A row with children pushes another StartupPageListFragment, so the tree
 * can be walked to any depth. A page not opened in-app is sent to an ACTION_VIEW intent on its
 * link, and other pages open in a StartupPageFragment.
 */
package hk.ralteto.schoolinkdev.fragments.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.StartupPageAdapter;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.models.StartupPage;

import java.util.List;

public class StartupPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private List<StartupPage> pages;

    private StartupPage currentPage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();

        // Both lookups read the same parentPageID argument.
        currentPage = StartupPage.findPage(getArguments().getInt("parentPageID"));

        pages = StartupPage.findSubPages(bundle.getInt("parentPageID"));
        listView.setAdapter(new StartupPageAdapter(getActivity(), pages));
        listView.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_pages, null);
        listView = view.findViewById(android.R.id.list);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StartupPage page =this.pages.get(position);

        // A page with, say, two sub-pages gives size 2 and takes the first branch; a childless
        // page falls through to the openInApp test.
        List<StartupPage> subPages = StartupPage.findSubPages(page.pageID);

        if (subPages.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("parentPageID", page.pageID);

            Fragment fragment = new StartupPageListFragment();
            fragment.setArguments(bundle);

            pushFragment(fragment);
        } else if (!page.openInApp) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getPageLink()));
            startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("pageID", page.pageID);

            Fragment fragment = new StartupPageFragment();
            fragment.setArguments(bundle);

            pushFragment(fragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on every resume, so the parent's title shows again when this list is back in
        // front.
        setTitle(currentPage.getPageTitle());
    }
}
