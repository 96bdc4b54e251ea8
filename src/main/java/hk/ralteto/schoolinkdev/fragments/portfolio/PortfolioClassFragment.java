/*
 * Lists the default user's classes and opens a student list for the class that is tapped.
 * onActivityCreated shows progress and asks AppManager.loadClasses for JSON. The callback parses
 * each array element into a Classes object and appends it to classList, then posts to the UI
 * thread to hide progress and bind an adapter that shows each class name. onItemClick reads
 * classList by row position and passes the chosen Classes to PortfolioClassStudentsFragment as the
 * serializable "class" argument.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.account.Classes;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

public class PortfolioClassFragment extends BaseCommonListFragment {

    /**
     * Created only once results arrive; until then the list view has no adapter.
     */
    private ObjectListArrowAdapter classAdapter;
    /**
     * Shared by the loader callback and onItemClick, so its order must match the row positions.
     */
    private ArrayList<Classes> classList;

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        AppUser user = AppUser.getDefaultUser();

        // A new list on each activity creation keeps a recreated view from appending to entries it
        // already has.
        classList = new ArrayList<Classes>();
        showProgress();
        AppManager.loadClasses(user.userID, new AppManager.GetJsonCallback() {

            @Override
            public void onResult(JsonElement jsonElement) {
                // A null result only hides progress. Otherwise the result must be a JSON array of
                // objects, because Gson's getAs calls throw on any other shape.
                if (jsonElement == null) { hideProgress(); return; }
                JsonArray array = jsonElement.getAsJsonArray();
                for (int i=0; i<array.size(); i++) {
                    JsonObject obj = array.get(i).getAsJsonObject();
                    Classes classes = APIHttpClient.parseObject(obj, Classes.class);
                    classList.add(classes);
                }

                // Parsing happens in the callback, and view changes are posted with runOnUiThread
                // because the callback may arrive off the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        classAdapter = new ObjectListArrowAdapter(getActivity(), classList) {
                            @Override
                            public String formatItem(Object obj) {
                                Classes classes = (Classes) obj;
                                return classes.className;
                            }
                        };
                        listView.setAdapter(classAdapter);

                        // An empty result still binds the adapter; the empty view's text then
                        // switches to the no-data string.
                        if (classList.size() == 0) {
                            TextView empty = (TextView) emptyView.findViewById(R.id.emptyText);
                            empty.setText(R.string.no_data);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e){
                // A failure is only printed, so the list stays empty and no message is shown.
                e.printStackTrace();
                hideProgress();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes classList directly; for example, tapping the third row picks
        // classList.get(2).
        Classes classes = classList.get(position);

        Bundle bundle = new Bundle();
        bundle.putSerializable("class", classes);

        Fragment fragment = new PortfolioClassStudentsFragment();
        fragment.setArguments(bundle);
        pushFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.portfolio_view_student_records);
    }
}
