/*
 * Lists the students of one mentor group by username and, on a tap, opens CourseMainFragment for
 * that student. The group arrives serialized in the arguments, studentNames is built in the same
 * order as its students, and the tapped student's fields are copied into a new AppUser passed
 * under the appUser key.
 */
package hk.ralteto.schoolinkdev.fragments.course.mentor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.MentorGroup;

import java.util.ArrayList;

public class MentorGroupStudentSelectionFragment extends BaseCommonListFragment {

    private MentorGroup mentorGroup;
    /**
     * Same order as mentorGroup.students, so a list position picks the matching student.
     */
    private ArrayList<String> studentNames;

    public static MentorGroupStudentSelectionFragment newInstance(MentorGroup mentorGroup) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("mentorGroup",mentorGroup);

        MentorGroupStudentSelectionFragment fragment = new MentorGroupStudentSelectionFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mentorGroup = (MentorGroup)getArguments().getSerializable("mentorGroup");
        studentNames = new ArrayList<>();

        for(int i=0;i<mentorGroup.students.size();i++) {
            MentorGroup.MentorUsers user = mentorGroup.students.get(i);
            studentNames.add(user.username);
        }

        listView.setAdapter(new CommonListArrowAdapter(getActivity(),studentNames));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fragment fragment = new CourseMainFragment();
        Bundle bundle = new Bundle();
        MentorGroup.MentorUsers user = mentorGroup.students.get(position);
        // Only the id, user type, three names and preferred language are copied; no other AppUser
        // field is set here.
        AppUser appUser = new AppUser();
        appUser.userID = user.userID;
        appUser.userTypeID = user.userTypeID;
        appUser.nameEng = user.nameEng;
        appUser.nameChi = user.nameChi;
        appUser.nameSChi = user.nameSChi;
        appUser.preferredLanguage = user.preferredLanguage;
        // The student travels to the next screen serialized in its arguments.
        bundle.putSerializable("appUser",appUser);
        fragment.setArguments(bundle);
        pushFragment(fragment);
    }
}
