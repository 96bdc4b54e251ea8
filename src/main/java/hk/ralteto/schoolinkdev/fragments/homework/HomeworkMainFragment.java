package hk.ralteto.schoolinkdev.fragments.homework;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the users whose homework can be opened, or goes straight to the homework of the one user
 * that would be listed.
 */
public class HomeworkMainFragment extends BaseCommonListFragment {
    private List<AppUser> relatedUsers;
    private AppUser defaultUser;
    private ArrayList<String> userNames;

    public void openHomeworkFor(AppUser appUser) {
        Bundle args = new Bundle();
        args.putInt("userID", appUser.userID);
        HomeworkWebFragment homeworkFragment = new HomeworkWebFragment();
        homeworkFragment.setArguments(args);

        pushFragment(homeworkFragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        defaultUser = AppUser.getDefaultUser();
        userNames = new ArrayList<>();
        // The default user is listed only if they can submit or manage homework.
        if (defaultUser.canSubmitHomework() || defaultUser.canManageHomework()) {
            userNames.add(defaultUser.getName());
        }

        // Only related users that are listed, so list rows map to this list
        relatedUsers = new ArrayList<>();
        // A related user is listed only if they can submit homework; managing alone is not enough.
        for (AppUser appUser : AppUser.getRelatedUsers()) {
            if (appUser.canSubmitHomework()) {
                relatedUsers.add(appUser);
                userNames.add(appUser.getName());
            }
        }

        // With one name or none, the list is skipped and that user's homework opens: the only
        // listed related user, else the default user.
        if (userNames.size() > 1) {
            listView.setAdapter(new CommonListArrowAdapter(getActivity(), userNames));
        } else {
            Bundle args = new Bundle();
            args.putInt("userID", relatedUsers.size() == 1 ? relatedUsers.get(0).userID : defaultUser.userID);
            HomeworkWebFragment homeworkFragment = new HomeworkWebFragment();
            homeworkFragment.setArguments(args);

            // Switched rather than pushed, so no list screen sits underneath to go back to.
            switchFragment(homeworkFragment);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The default user takes the first row when they have homework access
        if (defaultUser.canSubmitHomework() || defaultUser.canManageHomework()) {
            // Row indexes shift by one when the default user occupies row 0. For example, row 2
            // maps to relatedUsers.get(1).
            if (i == 0) {
                openHomeworkFor(defaultUser);
            } else {
                openHomeworkFor(relatedUsers.get(i-1));
            }
        } else {
            openHomeworkFor(relatedUsers.get(i));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(HWSetting.hwSetting().getName());
    }
}
