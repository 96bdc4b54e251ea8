/*
 * Lists a user's course attendance reports as a grid of two-slice pie charts and opens a swipeable
 * detail view when one is tapped. onCreateView creates the grid and the reports list, and
 * onActivityCreated picks the user and the two slice colours. onResume sets the title and calls
 * loadCourseReports, so the grid reloads on every resume. The load parses each course group on the
 * UI thread into a report and a chart item, in the same order, so a grid index is also an index
 * into reports, which onItemClick hands to CourseUnitDetailPagerFragment.
 */
package hk.ralteto.schoolinkdev.fragments.course.report;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReport;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.ChartItem;
import hk.ralteto.schoolinkdev.ui.PieChartItem;

import java.util.ArrayList;
import java.util.List;

public class CourseReportMainFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private GridView reportGrid;

    /**
     * Kept in step with reports: entry i of each comes from the same course group.
     */
    private ArrayList<ChartItem> chartItems = new ArrayList<>();
    private ArrayList<CourseAttendanceReport> reports;
    private AppUser user;

    /**
     * Present-slice colour first, then a tint of it for the remainder; set in onActivityCreated,
     * so buildPieData depends on that having run.
     */
    private int[] colors;

    private PieData buildPieData(int presentCount, int lateCount, int totalCount) {
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        // Avoid an empty chart when there are no lessons yet
        if (totalCount == 0) totalCount = 1;

        // Two slices, present and then the rest of the lessons. With 8 present out of 10 the
        // slices are 8 and 2; with no lessons the total becomes 1 and the slices are 0 and 1, so
        // the whole chart takes the second colour.
        entries.add(new PieEntry(presentCount, ""));
        entries.add(new PieEntry(totalCount - presentCount, ""));

        PieDataSet ds = new PieDataSet(entries, "");
        ds.setSliceSpace(0f);
        ds.setColors(colors);

        return new PieData(ds);
    }

    public void loadCourseReports() {
        showProgress();

        // Empties both lists and installs an adapter over the empty chart list first, so the grid
        // shows nothing while the request runs.
        reports.clear();
        chartItems.clear();

        reportGrid.setAdapter(new ChartDataAdapter(getActivity(), chartItems));

        AppManager.loadAttendanceReport(user.userID, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement jsonElement) {
                // A null result or an object with no members only hides progress. A non-empty
                // object is expected to hold a "courseGroups" array.
                if (jsonElement != null && jsonElement.getAsJsonObject().size() > 0) {
                    Log.d("getCourseReport", jsonElement.toString());
                    JsonArray array = jsonElement.getAsJsonObject().get("courseGroups").getAsJsonArray();

                    // The callback may run off the main thread, so the lists the grid reads, the
                    // adapter swap and progress hiding are posted to the UI thread. The lists are
                    // cleared there too, so a load started again by onResume replaces them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reports.clear();
                            chartItems.clear();
                            for (int i = 0; i < array.size(); i++) {
                                JsonObject item = array.get(i).getAsJsonObject();
                                CourseAttendanceReport report = APIHttpClient.parseObject(item, CourseAttendanceReport.class);
                                reports.add(report);

                                // The pie counts come straight from the JSON group rather than
                                // from the parsed report, and the group object itself is handed to
                                // the chart item.
                                chartItems.add(new PieChartItem(buildPieData(item.get("punctualCount").getAsInt(),
                                        item.get("lateCount").getAsInt(), item.get("currentLessonCount").getAsInt()), getActivity(), item));
                            }
                            reportGrid.setAdapter(new ChartDataAdapter(getActivity(), chartItems));
                            hideProgress();
                        }
                    });
                } else {
                    hideProgress();
                }
            }

            @Override
            public void onError(Exception error) {
                // On error the lists and grid stay as cleared at the start of the load.
                hideProgress();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments the screen shows the default user.
        if (getArguments() != null) {
            user = (AppUser) getArguments().getSerializable("appUser");
        } else {
            user = AppUser.getDefaultUser();
        }

        colors = new int[] {
                UIHelpers.getArrowColor(getContext()),
                UIHelpers.getTintColor(UIHelpers.getArrowColor(getContext()), 4)
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_report_main, container, false);
        reportGrid = (GridView) view.findViewById(R.id.attendanceReportGrid);
        reportGrid.setOnItemClickListener(this);

        reports = new ArrayList<CourseAttendanceReport>();

        return view;
    }

    /**
     * Each chart item builds its own cell view. Only one view type is declared, and adapter views
     * require getItemViewType to stay below getViewTypeCount, so each item's getItemType is
     * expected to return 0.
     */
    private class ChartDataAdapter extends ArrayAdapter<ChartItem> {

        public ChartDataAdapter(Context context, List<ChartItem> objects) {
            super(context, 0, objects);
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getItemType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getItem(position).getView(position, convertView, getContext());
            view.setBackgroundColor(Color.WHITE);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i indexes both the grid and reports, since both lists are filled in the same loop.
        pushFragment(CourseUnitDetailPagerFragment.newInstance(user.userID, i, reports));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user's name is added to the title only when the shown user is not the default one.
        if (AppUser.getDefaultUser().userID == user.userID) {
            setTitle(R.string.course_attendance);
        } else {
            setTitle(getString(R.string.course_attendance) + " - " + user.getName());
        }

        // Runs on every resume, including on return from the detail pager, so the data is fetched
        // again each time.
        loadCourseReports();
    }
}
