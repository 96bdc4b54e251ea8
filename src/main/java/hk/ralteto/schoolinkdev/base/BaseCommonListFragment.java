/*
 * Base for list screens: it inflates a shared layout, sends the ListView's item clicks to this
 * fragment's onItemClick, which subclasses implement, and attaches the layout's empty view.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.R;

public abstract class BaseCommonListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	protected ListView listView;

	protected LinearLayout emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_common_list, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = view.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);

		// ListView shows emptyView in place of itself whenever its adapter is empty, including
		// before any adapter is set.
		emptyView = view.findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);
	}

}
