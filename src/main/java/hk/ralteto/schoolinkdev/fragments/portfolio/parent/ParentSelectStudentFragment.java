/*
 * Lists the related users of the signed-in account and opens a PortfolioMainFragment for the one
 * tapped, passing its userID. onCreateView supplies the list view. onActivityCreated then takes a
 * snapshot of the related users and attaches the adapter and click listener. The adapter and the
 * click handler both index that same snapshot by position, so row N always maps to users.get(N).
 */
package hk.ralteto.schoolinkdev.fragments.portfolio.parent;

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
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;

/**
 * Displays the related AppUsers to pick a portfolio from
 */
public class ParentSelectStudentFragment extends BaseFragment  implements AdapterView.OnItemClickListener
{
	private ListView listView;
	private ArrayList<AppUser> users;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The snapshot is taken once per activity creation; later changes to the related users do
		// not show until this runs again.
		users = (ArrayList<AppUser>) AppUser.getRelatedUsers();

		listView.setOnItemClickListener(this);

		listView.setAdapter(new UserAdapter());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_parentselectstudentlist, container, false);

		listView = (ListView) view.findViewById(android.R.id.list);

		return view;
	}

	private class UserAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row IDs are just positions, since the adapter has no stable user key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			// Row views are inflated once and then recycled. The ViewHolder stored as the tag
			// caches their child views, so findViewById runs only for new rows.
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView.findViewById(android.R.id.text1);
				viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

				convertView.setBackgroundResource(R.drawable.listitem_background);
				convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder) convertView.getTag();

			// The arrow is styled on every call, so recycled rows get the style too.
			UIHelpers.setArrowStyle(viewHolder.arrow, getContext());

			AppUser user = (AppUser) getItem(position);
			// The name is set only for a non-null user.
			if (user != null)
			{
				viewHolder.title.setText(user.getName());
			}
			return convertView;
		}
	}

	/**
	 * Static so it holds no reference to the fragment; it only caches a row's title and arrow
	 * views.
	 */
	static class ViewHolder
	{
		TextView title;
		ImageView arrow;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Re-checks that the tapped user is still among the current related users before opening
		// their portfolio. The check relies on AppUser equality, and a tap on a user no longer
		// related does nothing.
		if (AppUser.getRelatedUsers().contains(users.get(position)))
		{
			Fragment fragment = new PortfolioMainFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("userID", users.get(position).userID);
			fragment.setArguments(bundle);

			pushFragment(fragment);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.menu_portfolio);
	}
}
