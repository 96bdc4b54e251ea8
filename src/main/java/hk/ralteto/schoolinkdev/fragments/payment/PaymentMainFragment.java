/*
 * Entry screen for payments that either lists users or jumps straight to one payment page. The
 * list shows the default user first, but only when that user may view class payments or make
 * payments, followed by every related user. With more than one name the list is shown. Otherwise
 * the screen switches to the class payment page or to one user's balance page.
 */
package hk.ralteto.schoolinkdev.fragments.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;
import java.util.List;

public class PaymentMainFragment extends BaseCommonListFragment {

	private AppUser currentUser;
	private List<AppUser> relatedUsers;
	private ArrayList<String> userNames;

	public void pushClassPayment() {
		Fragment fragment = new PaymentClassFragment();
		pushFragment(fragment);
	}

	public void pushBalancePayment(AppUser user) {
		Bundle bundle = new Bundle();
		bundle.putInt("userID", user.userID);

		Fragment fragment = new PaymentBalanceFragment();
		fragment.setArguments(bundle);

		pushFragment(fragment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		currentUser = AppUser.getDefaultUser();

		userNames = new ArrayList<>();
		if (currentUser.canViewClassPayment() || currentUser.canMakePayment()) {
			userNames.add(currentUser.getName());
		}

		relatedUsers = AppUser.getRelatedUsers();
		for (AppUser user : relatedUsers) {
			userNames.add(user.getName());
		}

		// Example: a user who may pay and has two related users gives three names and the list. A
		// user with neither right and one related user gives one name and goes straight to that
		// user's balance.
		if (userNames.size() > 1) {
			listView.setAdapter(new CommonListArrowAdapter(getActivity(), userNames));
		}
		else if (currentUser.canViewClassPayment()) {
			switchFragment(new PaymentClassFragment());
		}
		else { // otherwise, show balance payment of the one listed user, else of the current user
			Bundle bundle = new Bundle();
			bundle.putInt("userID", relatedUsers.isEmpty() ? currentUser.userID : relatedUsers.get(0).userID);

			Fragment fragment = new PaymentBalanceFragment();
			fragment.setArguments(bundle);

			switchFragment(fragment);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This is the same condition that left the default user out of the list, so here positions
		// map straight onto relatedUsers. Otherwise row 0 is the default user and related users
		// are shifted by one, so position 2 gives relatedUsers.get(1).
		if (!currentUser.canViewClassPayment() && !currentUser.canMakePayment()) {
			pushBalancePayment(relatedUsers.get(position));
		}
		else {
			if (position == 0) {
				if (currentUser.canViewClassPayment()) {
					pushClassPayment();
				}
				else { // otherwise, show balance payment
					pushBalancePayment(currentUser);
				}
			}
			else {
				pushBalancePayment(relatedUsers.get(position-1));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		setTitle(R.string.menu_account_balance);
	}
}
