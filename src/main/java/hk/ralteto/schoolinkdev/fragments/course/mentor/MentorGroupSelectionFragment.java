/*
 * Lists the mentor groups of the default user for the active semester and opens a group's student
 * list when one is tapped. Groups are fetched through AppManager.loadMentorGroups, parsed into
 * groups and groupNames in the same order, and the list adapter is set on the UI thread once
 * parsing finishes.
 */
package hk.ralteto.schoolinkdev.fragments.course.mentor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.MentorGroup;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

public class MentorGroupSelectionFragment extends BaseCommonListFragment {
    /**
     * User captured when the fragment's activity is created, compared with the current default
     * user in onResume.
     */
    private AppUser user;
    /**
     * Parallel to groupNames, so a list position indexes both.
     */
    private ArrayList<MentorGroup> groups;
    private ArrayList<String> groupNames;

    public static MentorGroupSelectionFragment newInstance(AppUser user) {
        Bundle bundle = new Bundle();
        bundle.putInt("userID",user.userID);

        MentorGroupSelectionFragment fragment = new MentorGroupSelectionFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        user = AppUser.getDefaultUser();
        groups = new ArrayList<>();
        groupNames = new ArrayList<>();

        AppManager.loadMentorGroups(user.userID, CourseSemesters.getActiveSemester().courseSemesterID, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement element) {
                if(element != null) {
                    // The reply is an object whose mentorGroups array holds one entry per group; a
                    // null element leaves the list without an adapter.
                    JsonArray objects = element.getAsJsonObject().get("mentorGroups").getAsJsonArray();
                    for(int i=0;i<objects.size();i++) {
                        MentorGroup group = APIHttpClient.parseObject(objects.get(i).getAsJsonObject(),MentorGroup.class);
                        groups.add(group);
                        groupNames.add(group.mentorGroupName);
                    }

                    // The callback may run off the main thread, so the adapter is set on the UI
                    // thread after all groups are added.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(new CommonListArrowAdapter(getActivity(),groupNames));
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        pushFragment(MentorGroupStudentSelectionFragment.newInstance(groups.get(position)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title names the user only when the default user has changed since creation, giving
        // the mentor title followed by the captured user's name.
        if(!AppUser.getDefaultUser().equals(user)) {
            setTitle(getString(R.string.course_mentor) + " - " + user.getName());
        } else {
            setTitle(getString(R.string.course_mentor));
        }
    }
}
