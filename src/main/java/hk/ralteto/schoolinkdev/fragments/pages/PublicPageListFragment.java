/*
 * Lists the pages from Pages.findAllPages(true) as the top level of the page tree, drawn over the
 * app background. A tapped row with sub-pages pushes a PageListFragment for it, and a page not
 * opened in-app goes to an ACTION_VIEW intent on its link. Any other page opens in a
 * PagesFragment. It sets no title of its own.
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
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.Pages;

import java.util.List;

public class PublicPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	private List<Pages> pages;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pages = Pages.findAllPages(true);
		listView.setAdapter(new PagesAdapter(getActivity(), pages));
		listView.setOnItemClickListener(this);
		UIHelpers.setAppBackground(getActivity(), listView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the layout; listView is looked up later in onViewCreated.
		return inflater.inflate(R.layout.list_pages, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Pages page = this.pages.get(position);

		List<Pages> subPages = Pages.findSubPages(page.pageID);
		// The sub-page check runs at tap time, so the branch follows the page data as it stands
		// then, not as it stood when the list was built.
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// onViewCreated runs before onActivityCreated, so listView is already set when the adapter
		// is attached there.
		listView = view.findViewById(android.R.id.list);
	}
}
