/*
 * Shows a user's portfolio years as swipeable tabs, with one list page per year. onCreateView must
 * run first, because the fetch callback uses the pager and tab strip it sets up. onActivityCreated
 * picks the user and asks PortfolioManager for the years. It then stores them in reverse order
 * and, on the UI thread, binds a new adapter and tab strip and selects a page. selectedPage is
 * written by the page-change listener and read on the next load, so a reload on the same instance
 * returns to the last viewed page.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioYear;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class PortfolioPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

	private ViewPager pager;
	private ArrayList<PortfolioYear> portfolioYears;
	private CenterablePageSlidingTabStrip tabStrip;
	private PortfolioListPageAdapter pageAdapter;
	private AppUser appUser;
	/**
	 * -1 means no page has been chosen yet, which makes the next load pick the current year's
	 * page; onPageSelected overwrites it with the real position.
	 */
	private int selectedPage = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Falls back to the default user; a "userID" argument wins over an "appUser" argument when
		// both are present.
		appUser = AppUser.getDefaultUser();
		if (getArguments() != null)
		{
			if (getArguments().containsKey("userID"))
				appUser = AppUser.findUser(getArguments().getInt("userID"));
			else if (getArguments().containsKey("appUser"))
			{
				appUser = (AppUser) getArguments().getSerializable("appUser");
			}
		}

		// Starts an empty list on every load, so pages from an earlier fetch are not kept.
		portfolioYears = new ArrayList<>();

		showProgress();

		// On an error or a refused request the progress indicator is hidden and no pages are shown.
		PortfolioManager.getPortfolioYears(appUser.userID, new AppManager.GetJsonCallback() {
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				hideProgress();
			}

			@Override
			public void onResult(JsonElement result) {
				if (result == null) { hideProgress(); return; }
				JsonArray array = result.getAsJsonArray();

				// Walks the JSON array backwards, so the last element becomes page 0; a response
				// [A, B, C] gives tabs C, B, A.
				for (int i = array.size() - 1; i >= 0; i--)
				{
					PortfolioYear year = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), PortfolioYear.class);
					portfolioYears.add(year);
				}

				// The callback may arrive off the main thread, and the adapter and pager may only
				// be changed on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgress();

						pageAdapter = new PortfolioListPageAdapter(getChildFragmentManager());
						pager.setAdapter(pageAdapter);
						tabStrip.setViewPager(pager);

//						If there is no selectedPage yet, then auto select this year.
						if (selectedPage == -1)
						{
							for(int i = 0; i < portfolioYears.size(); i++)
							{
								// Compares startYear as text with the device clock's year,
								// formatted as four digits. If no year matches, the final loop
								// pass selects the last page, but selectedPage is left at -1.
								if (Integer.toString(portfolioYears.get(i).startYear).equals(new DateTime().toString("yyyy")))
								{
									pager.setCurrentItem(i);
									selectedPage = i;
									// Returning here stops the loop after the first match, so the
									// last-page fallback below is skipped.
									return;
								}
								else if (i == portfolioYears.size() - 1)
								{
									pager.setCurrentItem(i);
								}
							}
						}
//						If there is a page selected, use that
						else
						{
							pager.setCurrentItem(selectedPage);
						}
					}
				});
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout holding the pager and tab strip; registering this fragment as the
		// page listener is what keeps selectedPage in step with swipes and tab taps.
		View view = inflater.inflate(R.layout.fragment_attendance_pager, null);
		pager = (ViewPager) view.findViewById(R.id.pager);
		pager.addOnPageChangeListener(this);
		tabStrip = (CenterablePageSlidingTabStrip) view.findViewById(R.id.tabs);

		return view;
	}

	/**
	 * Reads the enclosing fragment's portfolioYears and appUser directly, so the page count,
	 * titles and page contents all follow that list's order. A list page is built per position,
	 * for the chosen user.
	 */
	private class PortfolioListPageAdapter extends FragmentStatePagerAdapter
	{

		public PortfolioListPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return portfolioYears.size();
		}

		@Override
		public Fragment getItem(int position) {
			return PortfolioListFragment.newInstance(portfolioYears.get(position), appUser);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return portfolioYears.get(position).getName();
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		selectedPage = position;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.portfolio_list);
	}
}
