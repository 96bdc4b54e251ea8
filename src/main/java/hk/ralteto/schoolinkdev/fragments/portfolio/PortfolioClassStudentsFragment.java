/*
 * Lists the students of the class passed in as the "class" argument and opens a portfolio pager
 * for the student who is tapped. onActivityCreated reads the class, shows progress and asks
 * AppManager.loadClassStudents for JSON by classID. Each array element is parsed into a
 * ClassStudents object and added to students, then an adapter is bound on the UI thread.
 * onItemClick builds an AppUser from the chosen student and passes it as "appUser" to
 * PortfolioPagerFragment. onResume uses the class name as the title.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.account.ClassStudents;
import hk.ralteto.schoolinkdev.models.account.Classes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

public class PortfolioClassStudentsFragment extends BaseCommonListFragment {

    /**
     * Set in onActivityCreated and read again in onResume for the title.
     */
    private Classes selectedClass;

    private ObjectListArrowAdapter studentAdapter;
    private ArrayList<ClassStudents> students;

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        // Arguments must exist and hold a Classes under "class". A missing bundle fails here, and
        // a missing entry fails at the classID read below.
        selectedClass = (Classes) bundle.getSerializable("class");

        // A fresh list each time, so row positions match only the latest load.
        students = new ArrayList<ClassStudents>();
        showProgress();
        AppManager.loadClassStudents(selectedClass.classID, new AppManager.GetJsonCallback() {

            @Override
            public void onResult(JsonElement jsonElement) {
                // A null result only hides progress; unlike the class list, no no-data text is set
                // when the list is empty.
                if (jsonElement == null) { hideProgress(); return; }
                JsonArray array = jsonElement.getAsJsonArray();
                for (int i=0; i<array.size(); i++) {
                    JsonObject obj = array.get(i).getAsJsonObject();
                    ClassStudents classStudents = APIHttpClient.parseObject(obj, ClassStudents.class);
                    students.add(classStudents);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        studentAdapter = new ObjectListArrowAdapter(getActivity(), students) {
                            @Override
                            public String formatItem(Object obj) {
                                ClassStudents classStudents = (ClassStudents) obj;
                                // Each row shows the class number, a space, then getName(); for
                                // example, classNumber 5 gives "5 " followed by the name.
                                return classStudents.classNumber + " " + classStudents.getName();
                            }
                        };
                        listView.setAdapter(studentAdapter);
                    }
                });
            }

            @Override
            public void onError(Exception e){
                // A failure is only printed, and the list is left without an adapter.
                e.printStackTrace();
                hideProgress();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ClassStudents classStudents = students.get(position);

        // Only userID and the three name fields are copied; every other AppUser field keeps the
        // value a new AppUser() gives it.
        AppUser appUser = new AppUser();
        appUser.userID = classStudents.userID;
        appUser.nameEng = classStudents.nameEng;
        appUser.nameChi = classStudents.nameChi;
        appUser.nameSChi = classStudents.nameSChi;

        Fragment fragment = new PortfolioPagerFragment();

        Bundle bundle = new Bundle();
        // PortfolioPagerFragment receives the student under the key "appUser".
        bundle.putSerializable("appUser", appUser);
        fragment.setArguments(bundle);

        pushFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is the selected class's own name rather than a string resource.
        setTitle(selectedClass.className);
    }
}
