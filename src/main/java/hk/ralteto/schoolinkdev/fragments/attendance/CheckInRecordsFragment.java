/*
 * Shows one month of a student's check-in and check-out times as a table, with buttons to step
 * back and forward by month. monthOffset is shared by the month label and the request: each click
 * changes it, relabels, shows progress and reloads. onStudentSelected sets userID and reloads the
 * same month. loadRecords fetches and parses the records on the callback, then renderRecords
 * rebuilds the table on the UI thread from the records list, which each load replaces whole.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseRecordsFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.CheckInRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CheckInRecordsFragment extends BaseRecordsFragment implements View.OnClickListener {
    private TableLayout tableLayout;
    private Button prevButton;
    private Button nextButton;
    private TextView monthText;
    private String yearText;
    /**
     * Replaced by a new list on each result; an empty list from a null response still renders the
     * header row alone.
     */
    private List<CheckInRecords> records;
    /**
     * Stays 0 until a student is selected; a position of -1 keeps the previous value.
     */
    private int userID;

    /**
     * Months away from the current one: 0 is this month, -1 last month, 1 next month.
     */
    private int monthOffset = 0;

    @Override
    public void onStudentSelected(int position) {
        // -1 leaves userID unchanged, but the records are still reloaded for the last student.
        if (position != -1) {
            userID = userIds.get(position);
        }

        loadRecords();
    }

    /**
     * Appends one three-column row, centred at 16dp; renderRecords also uses it for the header
     * row.
     */
    public void addRecordRow(String date, String goToSchool, String leaveSchool) {
        TableRow tableRow = new TableRow(getActivity());
        tableRow.setPadding(10, 10, 10, 10);

        TextView dateView = new TextView(getActivity());
        dateView.setText(date);
        dateView.setGravity(Gravity.CENTER);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        TextView goToSchoolView = new TextView(getActivity());
        goToSchoolView.setText(goToSchool);
        goToSchoolView.setGravity(Gravity.CENTER);
        goToSchoolView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        TextView leaveSchoolView = new TextView(getActivity());
        leaveSchoolView.setText(leaveSchool);
        leaveSchoolView.setGravity(Gravity.CENTER);
        leaveSchoolView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        tableRow.addView(dateView);
        tableRow.addView(goToSchoolView);
        tableRow.addView(leaveSchoolView);
        tableLayout.addView(tableRow, new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void renderRecords() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears old rows so switching month or student never stacks tables.
                tableLayout.removeAllViews();

                // The header row is added again after each clear, so it is always the first row.
                addRecordRow(getString(R.string.attendance_record_date), getString(R.string.attendance_go_to_school_time), getString(R.string.attendance_leave_school_time));

                for (CheckInRecords rec : records) {
                    addRecordRow(rec.checkInDate, rec.checkInTime, rec.checkOutTime);
                    hideProgress();
                }
            }
        });
    }

    public void loadRecords() {
        Calendar cal = Calendar.getInstance();
        // Calendar.add carries into the year, so an offset of -1 in January asks for December of
        // the previous year.
        cal.add(Calendar.MONTH, monthOffset);

        AppManager.loadCheckInRecords(userID, cal, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement json) {
                records = new ArrayList<>();

                // A null result gives an empty list, so the table drops back to its header instead
                // of keeping the last month.
                if (json != null) {
                    JsonArray array = json.getAsJsonArray();
                    if (array.size() > 0) {
                        for (int i = 0; i < array.size(); i++) {
                            JsonObject obj = array.get(i).getAsJsonObject();
                            CheckInRecords record = APIHttpClient.parseObject(obj, CheckInRecords.class);
                            records.add(record);
                        }
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        renderRecords();
                    }
                });

                // Progress is hidden whether or not any record came back.
                hideProgress();
            }

            @Override
            public void onError(Exception e) {
                // On failure the spinner is hidden and the table keeps what it showed before.
                hideProgress();
            }
        });
    }

    public void updateMonthLabel() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, monthOffset);

        String month = String.format("%02d", cal.get(Calendar.MONTH) + 1);
        // yearText holds the year of the shown month; an offset of -2 in February gives December
        // of the previous year.
        yearText = Integer.toString(cal.get(Calendar.YEAR));

        // Uses the short English month name, so the label reads "Dec" followed by the year
        // whatever the device locale.
        monthText.setText(String.format("%s %s", cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US), yearText));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No load starts here; loadRecords runs only from onStudentSelected or onClick.
        updateMonthLabel();
        showProgress();
    }

    @Override
    public void onClick(View view) {
        // Both buttons follow the same order: change the offset, relabel, show progress, then
        // reload. The label therefore already names the month being fetched.
        if (view.getId() == R.id.prevButton) {
            monthOffset--;

            updateMonthLabel();
            showProgress();
            loadRecords();
        } else if (view.getId() == R.id.nextButton) {
            monthOffset++;

            updateMonthLabel();
            showProgress();
            loadRecords();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attendance, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_attendance_record);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These lookups run before onActivityCreated, which needs monthText for updateMonthLabel.
        tableLayout = view.findViewById(R.id.tableLayout);

        prevButton = view.findViewById(R.id.prevButton);
        prevButton.setOnClickListener(this);

        nextButton = view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);

        monthText = view.findViewById(R.id.monthText);
    }
}
