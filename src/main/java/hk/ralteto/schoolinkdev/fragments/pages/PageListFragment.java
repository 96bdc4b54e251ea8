/*
 * Shows the child pages of one parent page as a list and opens the row that is tapped. The
 * parent's ID arrives as the parentPageID argument: the parent page supplies the title and its
 * sub-pages fill the list. A tapped row with children pushes another list of this kind. A page not
 * opened in-app is handed to an ACTION_VIEW intent on its link, and any other page is pushed as a
 * PagesFragment.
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
import hk.ralteto.schoolinkdev.adapters.PagesAdapter;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.models.Pages;

import java.util.List;

public class PageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	private List<Pages> pages;

	private Pages currentPage;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();

		currentPage = Pages.findPage(getArguments().getInt("parentPageID"));

		pages = Pages.findSubPages(bundle.getInt("parentPageID"));
		listView.setAdapter(new PagesAdapter(getActivity(), pages));
		listView.setOnItemClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_pages, null);
		// Looked up here so the list is ready when onActivityCreated attaches the adapter.
		listView = view.findViewById(android.R.id.list);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// pages is the same list given to the adapter, so the row position indexes it directly.
		Pages page = this.pages.get(position);

		List<Pages> subPages = Pages.findSubPages(page.pageID);

		// Sub-pages are checked at tap time, so a page with, say, two children takes this branch,
		// and a childless page falls through to the openInApp test.
		if (subPages.size() > 0) {
			Bundle bundle = new Bundle();
			bundle.putInt("parentPageID", page.pageID);

			Fragment fragment = new PageListFragment();
			fragment.setArguments(bundle);

			pushFragment(fragment);
		}
		else if (!page.openInApp) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getPageLink()));
			startActivity(intent);
		}
		else {
			Bundle bundle = new Bundle();
			bundle.putInt("pageID", page.pageID);

			Fragment fragment = new PagesFragment();
			fragment.setArguments(bundle);

			pushFragment(fragment);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the parent's title is reapplied whenever this screen comes back
		// to the front.
		setTitle(currentPage.getPageTitle());
	}
}
