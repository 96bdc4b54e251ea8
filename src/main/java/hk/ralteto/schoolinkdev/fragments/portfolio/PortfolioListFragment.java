/*
 * Shows one year of a user's portfolio as a flat list in which each section header is followed by
 * that section's records. onActivityCreated resolves the year and user from the arguments and
 * fetches the records; its callback then calls loadSections, whose callback picks the
 * student-upload section and runs buildAdapter on the UI thread. buildAdapter reads both lists, so
 * records must be complete before sections arrive, and the chained callbacks ensure that order.
 * Tapping a record row copies every field of the matching record into a bundle and pushes an edit
 * page. Record rows show an approval badge only when the student-upload section needs approval.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRecord;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioYear;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class PortfolioListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Filled by loadSections in server order; buildAdapter, isApprovalNeeded and, through it,
     * getView all read it.
     */
    public List<PortfolioSection> sections;
    /**
     * Filled by the activities callback in onActivityCreated before loadSections is called. It is
     * also searched on each tap to find the full record behind a row.
     */
    public List<PortfolioRecord> records;
    private ListView listView;
    private PortfolioListAdapter adapter = null;
    private PortfolioYear portfolioYear;
    private AppUser appUser;
    /**
     * ID of the first section whose isStudentUpload is 1. It stays at the int default 0 when no
     * such section exists. It is also sent to the edit page as "mainSectionID".
     */
    public int studentUploadSectionID;

    /**
     * Stores the year under "year" and the user under "appUser". onActivityCreated reads these
     * back, but a "userID" int argument, when present, takes precedence over "appUser".
     */
    public static PortfolioListFragment newInstance(PortfolioYear year, AppUser appUser) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("year", year);
        bundle.putSerializable("appUser", appUser);
        PortfolioListFragment fragment = new PortfolioListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Replaces the section list and asks for sections again. On a null result nothing happens, so
     * the progress indicator stays on screen; an error hides it.
     */
    public void loadSections() {
        // A fresh list is made before the request, so sections from an earlier call are discarded
        // rather than duplicated.
        sections = new ArrayList<>();
        PortfolioManager.getSlpSections(new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement element) {
                if(element != null) {
                    System.out.println(element);
                    // Gson's getAsJsonArray throws if the reply is not an array, so the reply must
                    // be a JSON array of section objects.
                    JsonArray sectionJson = element.getAsJsonArray();
                    for(int i = 0; i < sectionJson.size(); i++) {
                        PortfolioSection section = APIHttpClient.parseObject(sectionJson.get(i).getAsJsonObject(), PortfolioSection.class);
                        sections.add(section);
                    }
                    // Each element is parsed a second time, and the loop stops at the first match.
                    // For sections flagged 0, 1, 1, the ID of the second section is kept.
                    for(int i = 0; i < sectionJson.size(); i++) {
                        PortfolioSection onlineSection = APIHttpClient.parseObject(sectionJson.get(i).getAsJsonObject(), PortfolioSection.class);
                        if(onlineSection.isStudentUpload == 1) {
                            studentUploadSectionID = onlineSection.sectionID;
                            break;
                        }
                    }
                    // The callback's thread is not assumed; hiding progress and attaching the
                    // adapter are posted to the UI thread because both touch views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            buildAdapter();
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                hideProgress();
            }
        });
    }

    /**
     * Returns true only when the section whose ID equals studentUploadSectionID has needApproval
     * 1. With no student-upload section the ID is 0, so only a section with ID 0 could match.
     * getView calls this for every record row, so the section list is scanned once per row.
     */
    public boolean isApprovalNeeded() {
        for(int i = 0; i < sections.size(); i++) {
            PortfolioSection sec = sections.get(i);
            if(sec.sectionID == studentUploadSectionID && sec.needApproval == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new adapter each time, so nothing from an earlier build is kept. Records whose
     * sectionID matches no section never appear. For example, sections [5, 7] and records in
     * sections [7, 5, 5] give: header 5, record, record, header 7, record.
     */
    public void buildAdapter() {
        adapter = new PortfolioListAdapter();
        for(int i = 0; i < sections.size(); i++) {
            PortfolioSection sectionData = sections.get(i);
            // view type 1: section header
            adapter.addItem(new PortfolioObject(
                    1,
                    sectionData.sectionID,
                    -1,
                    sectionData.getName(),
                    ""));
            for(int j = 0; j < records.size(); j++) {
                PortfolioRecord recordData = records.get(j);
                if(sectionData.sectionID == recordData.sectionID) {
                    // view type 0: record row
                    adapter.addItem(new PortfolioObject(
                            0,
                            recordData.sectionID,
                            recordData.activityID,
                            recordData.getName(),
                            recordData.approvalStatus));
                }
            }
        }
        // listView comes from onCreateView, so this needs the view to exist before the data
        // arrives.
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With arguments, a "userID" int is looked up through AppUser.findUser and wins over a
        // serialized "appUser". Without arguments, the default user is used and portfolioYear
        // stays unset.
        if(getArguments() != null) {
            portfolioYear = (PortfolioYear) getArguments().getSerializable("year");
            if(getArguments().containsKey("userID")) {
                int userID = getArguments().getInt("userID");
                appUser = AppUser.findUser(userID);
            } else if(getArguments().containsKey("appUser")) {
                appUser = (AppUser)getArguments().getSerializable("appUser");
            }
        } else {
            appUser = AppUser.getDefaultUser();
        }
        // load records first, then sections
        showProgress(false);
        records = new ArrayList<>();
        // Records are requested for the resolved user and the year's startYear. Sections are
        // requested only after this reply is parsed.
        PortfolioManager.getUserPortfolioActivities(appUser.userID, portfolioYear.startYear, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement element) {
                System.out.println(element);
                // A null element (no records delivered) ends the loading like an error.
                if (element == null) { hideProgress(); return; }
                JsonArray recordJson = element.getAsJsonArray();
                for(int i = 0; i < recordJson.size(); i++) {
                    PortfolioRecord record = APIHttpClient.parseObject(recordJson.get(i).getAsJsonObject(), PortfolioRecord.class);
                    records.add(record);
                }
                loadSections();
            }
            @Override
            public void onError(Exception e) {
                hideProgress();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent; the returned view is attached by the fragment
        // machinery.
        View mainView = inflater.inflate(R.layout.list_common_no_padding, null);
        listView = (ListView) mainView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        // An empty StateListDrawable draws nothing, so tapped rows show no selection highlight.
        listView.setSelector(new StateListDrawable());
        return mainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter does not override getItemViewType, so BaseAdapter reports 0 for every
        // position and header rows pass this check too. A header then opens nothing unless some
        // record's activityID is -1.
        int viewType = adapter.getItemViewType(position);
        if (viewType == 0) {
            PortfolioObject item = (PortfolioObject)adapter.getItem(position);
            for(int i = 0; i < records.size(); i++) {
                // item.activityID, the third PortfolioObject argument, is -1 for headers. If
                // several records share that activityID, one edit page is pushed for each.
                if(item.activityID == records.get(i).activityID) {
                    PortfolioRecord record = records.get(i);
                    Bundle bundle = new Bundle();
                    // Every value is sent as a string, for example an activityID of 42 becomes
                    // "42".
                    bundle.putString("activityID", record.activityID + "");
                    bundle.putString("sectionID", record.sectionID + "");
                    bundle.putString("activityName", record.activityName);
                    bundle.putString("activityNameChi", record.activityNameChi);
                    bundle.putString("activityDescription", record.activityDescription);
                    bundle.putString("activityDescriptionChi", record.activityDescriptionChi);
                    bundle.putString("prizeNameEng", record.prizeNameEng);
                    bundle.putString("prizeNameChi", record.prizeNameChi);
                    bundle.putString("location", record.location);
                    bundle.putString("startYear", record.startYear + "");
                    // endDate and serviceHours are dereferenced only when non-null, so for a
                    // record without them those keys are simply absent from the bundle.
                    if(record.endDate != null) bundle.putString("endDate", record.endDate.toString());
                    bundle.putString("endYear", record.endYear + "");
                    if(record.serviceHours != null) bundle.putString("serviceHours", record.serviceHours.toString());
                    bundle.putString("roleID", record.roleID + "");
                    bundle.putString("approvalTeacherID", record.approvalTeacherID + "");
                    bundle.putString("approvalStatus", record.approvalStatus);
                    bundle.putString("organization", record.organization);
                    // This is the student-upload section's ID, not the record's own section, which
                    // is passed separately as "sectionID".
                    bundle.putString("mainSectionID", studentUploadSectionID + "");
                    // The attachments are copied into a new list that is empty when the record has
                    // none, so the "attachments" key is always present.
                    ArrayList<String> attachments = new ArrayList<>();
                    if(record.attachments != null) {
                        attachments.addAll(record.attachments);
                    }
                    bundle.putStringArrayList("attachments", attachments);
                    // then go to edit request page
                    Fragment editRecordFragment = new PortfolioEditRequest();
                    editRecordFragment.setArguments(bundle);
                    pushFragment(editRecordFragment);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Slog.log("PortfolioListFragment: onResume()");
    }

    /**
     * Caches a row's views together with the type the row was built for. container and badge are
     * set only for record rows and stay null on header rows.
     */
    static class ViewHolder {
        int viewType;
        TextView title;
        BadgeView badge;
        RelativeLayout container;
    }

    /**
     * Holds the flat header-and-record rows in display order, and getItemId returns the position.
     */
    public class PortfolioListAdapter extends BaseAdapter {
        private ArrayList<PortfolioObject> items = new ArrayList<>();

        /**
         * Every addition notifies observers, so buildAdapter triggers one notification per row.
         */
        public void addItem(PortfolioObject item) {
            items.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cellView = convertView;
            // Rows are inflated through the host activity's inflater, so getActivity must be
            // non-null while the list draws.
            LayoutInflater vi = getActivity().getLayoutInflater();
            PortfolioObject item = (PortfolioObject)getItem(position);
            ViewHolder viewHolder;
            // A row is inflated as either an item or a header, depending on its view type.
            if(cellView == null) {   // cannot reuse any view, so inflate new cell view and add subviews
                viewHolder = new ViewHolder();
                viewHolder.viewType = item.getViewType();

                // Type 0 inflates a record row with a white-text badge attached to its container,
                // and type 1 inflates a section header.
                switch(item.getViewType()) {
                    case 0: {
                        cellView = vi.inflate(R.layout.portfolio_listview_item, parent, false);
                        viewHolder.title = (TextView) cellView.findViewById(R.id.recordTitle);
                        viewHolder.container = (RelativeLayout) cellView.findViewById(R.id.listitem_container);
                        viewHolder.badge = new BadgeView(application, viewHolder.container);
                        viewHolder.badge.setTextColor(Color.WHITE);
                        break;
                    }
                    case 1: {
                        cellView = vi.inflate(R.layout.portfolio_listview_header, parent, false);
                        viewHolder.title = (TextView) cellView.findViewById(R.id.sectionTitle);
                        break;
                    }
                }
                cellView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) cellView.getTag();
            }

            // A recycled view may have the other layout, because getViewTypeCount is not
            // overridden and every row is offered the same scrap views. When that happens the row
            // is inflated again, with a holder of its own, so its layout matches.
            if(viewHolder.viewType != item.getViewType()) {
                viewHolder = new ViewHolder();
                switch(item.getViewType()) {
                    case 0: {
                        cellView = vi.inflate(R.layout.portfolio_listview_item, parent, false);
                        viewHolder.title = (TextView) cellView.findViewById(R.id.recordTitle);
                        viewHolder.container = (RelativeLayout) cellView.findViewById(R.id.listitem_container);
                        viewHolder.badge = new BadgeView(application, viewHolder.container);
                        viewHolder.badge.setTextColor(Color.WHITE);
                        break;
                    }
                    case 1: {
                        cellView = vi.inflate(R.layout.portfolio_listview_header, parent, false);
                        viewHolder.title = (TextView) cellView.findViewById(R.id.sectionTitle);
                        break;
                    }
                }
                cellView.setTag(viewHolder);
            }

            // update view data
            viewHolder.viewType = item.getViewType();
            if(viewHolder.viewType == 0) {
                if(isApprovalNeeded()) {
                    // "pendingApproval" and "rejected" both show the pending label in one colour
                    // pair, and "approved" shows the approved label in another. Any other status
                    // hides the badge.
                    switch(item.getApprovalStatus()) {
                        case "pendingApproval":
                        case "rejected": {
                            viewHolder.badge.setBadgeBackgroundColor(UIHelpers.getColorFromString("#FCE0DF"));
                            viewHolder.badge.setText(getString(R.string.portfolio_pending_approval));
                            viewHolder.badge.setTextColor(UIHelpers.getColorFromString("#F36C68"));
                            viewHolder.badge.show();
                            break;
                        }
                        case "approved": {
                            viewHolder.badge.setBadgeBackgroundColor(UIHelpers.getColorFromString("#DDF5F1"));
                            viewHolder.badge.setText(getString(R.string.portfolio_approved));
                            viewHolder.badge.setTextColor(UIHelpers.getColorFromString("#48A091"));
                            viewHolder.badge.show();
                            break;
                        }
                        default: {
                            viewHolder.badge.hide();
                            break;
                        }
                    }
                } else {
                    // The badge is hidden explicitly because a recycled record row may still show
                    // a badge from the row it last displayed.
                    viewHolder.badge.hide();
                    // invisible
                }
            }
            // Headers and records both show their title; a recycled row always has its title
            // replaced.
            viewHolder.title.setText(item.getTitle());
            return cellView;
        }
    };
}
