/*
 * Fills a student picker spinner from the app's users and reports each pick to a subclass through
 * onStudentSelected, passing the spinner position. onViewCreated finds the spinner, and
 * onActivityCreated, which runs after it, builds the parallel userIds and userNames lists and
 * wires up the adapter.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecordsFragment extends BaseFragment {

    /**
     * Kept in step with userNames, so a spinner position indexes both: position 2 shows
     * userNames.get(2) and refers to userIds.get(2).
     */
    protected List<Integer> userIds = new ArrayList<>();
    protected List<String> userNames = new ArrayList<>();
    protected Spinner studentSpinner;

    public abstract void onStudentSelected(int position);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppUser defaultUser = AppUser.getDefaultUser();
        List<AppUser> users = AppUser.getRelatedUsers();
        // The default user is added last, after the related users, unless hideUserTab returns
        // true.
        if (!defaultUser.hideUserTab())
            users.add(defaultUser);
        // A view made again (e.g. back from the back stack) lists the users afresh.
        userIds.clear();
        userNames.clear();
        for (AppUser user : users) {
            userIds.add(user.userID);
            userNames.add(user.getName());
        }
        ArrayAdapter<String> userNameAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, userNames);
        userNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        studentSpinner.setAdapter(userNameAdapter);
        studentSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                onStudentSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Starts on the first user in the list.
        studentSpinner.setSelection(0);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before onActivityCreated, which sets the adapter on this spinner.
        studentSpinner = view.findViewById(R.id.selectStudent);


    }
}
