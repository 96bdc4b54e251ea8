/*
 * Builds and submits an emergency alert form. onActivityCreated picks the default user and calls
 * loadFormData, which fetches floors and situations and then, on the UI thread, builds a form with
 * a floor picker and a situation picker backed by those lists. Picking a floor triggers
 * onFloorChanged, which drops any earlier location row, fetches that floor's locations, and
 * inserts a location picker between the two. The menu action reads the location and situation
 * choices and sends them with the user id; a missing choice surfaces as a message dialog.
 */
package hk.ralteto.schoolinkdev.fragments.emergency;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseFormFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.EmergencyManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.emergency.EmergencyFloorType;
import hk.ralteto.schoolinkdev.models.emergency.EmergencyLocationType;
import hk.ralteto.schoolinkdev.models.emergency.EmergencySituationType;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SendEmergencyFragment extends BaseFormFragment implements OnFormRowClickListener, OnFormRowValueChangedListener{
    /**
     * Shared by initFormDescriptor and onFloorChanged, which add and remove rows on it.
     */
    private SectionDescriptor section;
    AppUser user;
    /**
     * These backing lists are read by the pickers' data sources at load time, so they must be
     * filled before a picker opens.
     */
    private List<EmergencyFloorType> floors;
    private List<EmergencySituationType> situations;
    private List<EmergencyLocationType> locations;
    private RowDescriptor floorRow;
    /**
     * Stays null until a floor's locations have loaded, and is reset to null whenever the floor
     * changes.
     */
    private RowDescriptor locationRow;
    private RowDescriptor situationRow;

    /**
     * Runs from loadFormData's success path once floors and situations are filled. Each data
     * source reads its field when the picker loads, not when the row is built.
     */
    public void initFormDescriptor() {
        super.initFormDescriptor();
        System.out.println("it works");
        this.section = SectionDescriptor.newInstance("emergency", getString(R.string.menu_emergency));

        this.formDescriptor.addSection(this.section);

        this.floorRow = RowDescriptor.newInstance("floor", "selectorPickerDialog", getString(R.string.emergency_location), getValueDescriptor("floor"));
        this.floorRow.setDataSource(new DataSource<EmergencyFloorType>() {
            public void loadData(DataSourceListener sourceListener) {
                sourceListener.onDataSourceLoaded(SendEmergencyFragment.this.floors);
            }
        });
        // Both pickers are marked required.
        this.floorRow.setRequired(true);
        this.section.addRow(this.floorRow);

        this.situationRow = RowDescriptor.newInstance("situation", "selectorPickerDialog", getString(R.string.emergency_situation), getValueDescriptor("situation"));
        this.situationRow.setDataSource(new DataSource<EmergencySituationType>() {
            public void loadData(DataSourceListener sourceListener) {
                sourceListener.onDataSourceLoaded(SendEmergencyFragment.this.situations);
            }
        });
        this.situationRow.setRequired(true);
        this.section.addRow(this.situationRow);

        // The form is bound to the inherited list view, with this fragment as the row-click and
        // value-change listener; onValueChanged depends on this registration.
        this.formManager = new FormManager();
        this.formManager.setup(this.formDescriptor, this.listView, getActivity(), false);
        this.formManager.setOnFormRowClickListener(this);
        this.formManager.setOnFormRowValueChangedListener(this);
    }

    @Override
    public void onFormRowClick(FormItemDescriptor formItemDescriptor) {

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The user must be set before loadFormData, because the request uses user.userID.
        this.user = AppUser.getDefaultUser();
        loadFormData();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.emergency, menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Form values are keyed by row tag. If no location row exists yet, or no choice was made,
        // get() returns null and the id getter throws a NullPointerException, which is caught and
        // shown as a missing-field dialog.
        if (item.getItemId() == R.id.actionButton) {
            Map<String, Object> formResult = this.formDescriptor.getFormValues();
            try {
                int locationID = ((EmergencyLocationType) formResult.get("location")).getLocationID();
                int situationID = ((EmergencySituationType) formResult.get("situation")).getSituationID();
                // The numeric id is turned into a string by concatenation, so 42 becomes "42".
                sendEmergency(this.user.userID + "", locationID, situationID);
            }catch(NullPointerException ex){ showNullBlockError(); }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        // The options menu is enabled only while resumed and disabled again on pause.
        setHasOptionsMenu(false);
    }

    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_emergency);
        setHasOptionsMenu(true);
    }

    public void onValueChanged(RowDescriptor item, Value<?> oldValue, Value<?> newValue) {
        String tag = item.getTag();

        // Floor and situation changes are stored with setFormValue; location changes are not
        // passed through here.
        if(!tag.equals("location"))
            setFormValue(tag, newValue);

        // The floor is stored first, then onFloorChanged reads it back through getFormValues.
        if(tag.equals("floor")) {
            onFloorChanged(item, newValue);
        }
    }

    public void loadFormData() {
        // The progress indicator stays up until the form is built, or until the error path hides
        // it.
        showProgress();
        EmergencyManager.getEmergencyFloorsSituations(this.user.userID, new AppManager.GetJsonCallback() {
            public void onResult(JsonElement json) {
                System.out.println(json);
                SendEmergencyFragment.this.floors = new ArrayList();
                SendEmergencyFragment.this.situations = new ArrayList();

                // The response must be an object with "floors" and "situations" arrays. Each
                // element is parsed into its model type by APIHttpClient.parseObject.
                JsonArray floorsElement = json.getAsJsonObject().get("floors").getAsJsonArray();
                for (int i = 0; i < floorsElement.size(); i++) {
                    EmergencyFloorType floor = APIHttpClient.parseObject(floorsElement.get(i).getAsJsonObject(), EmergencyFloorType.class);
                    SendEmergencyFragment.this.floors.add(floor);
                }

                JsonArray situationsElement = json.getAsJsonObject().get("situations").getAsJsonArray();
                for (int i = 0; i < situationsElement.size(); i++) {
                    EmergencySituationType situation = APIHttpClient.parseObject(situationsElement.get(i).getAsJsonObject(), EmergencySituationType.class);
                    SendEmergencyFragment.this.situations.add(situation);
                }

                // Building the form creates views, so it is posted to the UI thread, and progress
                // is hidden only after that.
                SendEmergencyFragment.this.runOnUiThread(new Runnable() {
                    public void run() {
                        SendEmergencyFragment.this.initFormDescriptor();
                        SendEmergencyFragment.this.hideProgress();
                    }
                });
            }

            // On failure the progress indicator is hidden and the network error is shown.
            public void onError(Exception e) {
                SendEmergencyFragment.this.hideProgress();
                UIHelpers.showNetworkErrorDialog(SendEmergencyFragment.this.getActivity(), null);
            }
        });
    }

    public void sendEmergency(String userid, int locationID, int situationID) {
        EmergencyManager.insertEmergencyRecord(userid, locationID, situationID, new AppManager.GetJsonCallback() {
            public void onResult(JsonElement element) {
                Slog.log(element + "");
                // The success dialog appears only when "data" is true, and confirming it replaces
                // the screen with MainFragment. On false, no dialog is shown.
                if (element.getAsJsonObject().get("data").getAsBoolean())
                    UIHelpers.showMessageDialog(SendEmergencyFragment.this.getActivity(), R.string.menu_emergency, R.string.emergency_sending_successful, new Runnable() {
                        public void run() {
                            SendEmergencyFragment.this.switchFragment(new MainFragment());
                        }
                    });
            }

            // Send errors show the network error.
            public void onError(Exception e) {
                UIHelpers.showNetworkErrorDialog(SendEmergencyFragment.this.getActivity(), null);
            }
        });
    }


    /**
     * The dialog's callback is empty, so confirming it only dismisses it.
     */
    public void showNullBlockError(){
        UIHelpers.showMessageDialog(getActivity(), R.string.menu_emergency, R.string.emergency_have_null_block, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void onFloorChanged(RowDescriptor item, Value<?> value){
        // An earlier location row is cleared and removed, so a location from the previous floor
        // cannot be submitted.
        if(this.locationRow != null) {
            this.locationRow.setValue(new Value(""));
            this.section.removeRow(this.locationRow);
            this.locationRow = null;
        }

        Map<String, Object> formResult = this.formDescriptor.getFormValues();

        // The chosen floor's id selects which locations are fetched.
        EmergencyManager.getEmergencyLocations(((EmergencyFloorType) formResult.get("floor")).getFloorID(), new AppManager.GetJsonCallback() {
            public void onResult(JsonElement element) {
                // This response is a bare array of location objects, unlike the object returned by
                // the floors-and-situations call.
                JsonArray results = element.getAsJsonArray();
                SendEmergencyFragment.this.locations = new ArrayList();
                for(int i = 0; i < results.size(); i++){
                    EmergencyLocationType location = APIHttpClient.parseObject(results.get(i).getAsJsonObject(), EmergencyLocationType.class);
                    SendEmergencyFragment.this.locations.add(location);
                }

                // The new row is created on the UI thread because adding it changes the form's
                // views.
                SendEmergencyFragment.this.runOnUiThread(new Runnable() {
                    public void run() {
                        SendEmergencyFragment.this.locationRow = RowDescriptor.newInstance("location", "selectorPickerDialog", SendEmergencyFragment.this.getString(R.string.emergency_classroom), SendEmergencyFragment.this.getValueDescriptor("location"));
                        SendEmergencyFragment.this.locationRow.setDataSource(new DataSource<EmergencySituationType>() {
                            public void loadData(DataSourceListener sourceListener) {
                                sourceListener.onDataSourceLoaded(SendEmergencyFragment.this.locations);
                            }
                        });

                        SendEmergencyFragment.this.locationRow.setRequired(true);
                        // Index 1 places the location picker after the floor row (index 0) and
                        // before the situation row.
                        SendEmergencyFragment.this.section.addRow(SendEmergencyFragment.this.locationRow, 1);
                    }
                });
            }

            // On failure no location row is added, so sending stops at the null check; the
            // network error is shown.
            public void onError(Exception e) {
                UIHelpers.showNetworkErrorDialog(SendEmergencyFragment.this.getActivity(), null);
            }
        });
    }
}
