/*
 * Builds the portfolio menu list for the logged-in user, or for another user when a "userID"
 * argument is given, and opens the matching screen when a row is tapped. onActivityCreated chains
 * three requests (sections, record count, templates) and then calls buildMenu, which appends
 * labels and fetches portfolio pages before setting the final adapter. The fields menuItems,
 * pageList and reportOrderExists are shared between these callbacks, the tap handler and the inner
 * adapter. onItemClick dispatches by comparing the tapped label with string resources, and treats
 * any unmatched row as a portfolio page found by its offset from the end of the fixed entries.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PortfolioMainFragment extends BaseCommonListFragment implements Serializable {
    /**
     * Row labels in display order: fixed entries first, then page titles. Row position and label
     * text are the only link between a tap and its action.
     */
    private ArrayList<String> menuItems;
    /**
     * Pages whose titles come last in menuItems; it stays empty when the pages request fails,
     * which keeps the page offset in onItemClick at zero.
     */
    List<PortfolioPages> pageList;
    /**
     * viewUser is null unless a "userID" argument was passed; null means the login user's own
     * portfolio is shown.
     */
    public AppUser viewUser, loginUser;
    SharedPreferences preferences;
    /**
     * Set by the templates callback just before buildMenu is posted, so buildMenu reads the result
     * of that request.
     */
    boolean reportOrderExists = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The argument is optional; without it viewUser keeps its null default.
        if (this.getArguments() != null && this.getArguments().containsKey("userID")) {
            viewUser = AppUser.findUser(this.getArguments().getInt("userID"));
        }

        loginUser = AppUser.getDefaultUser();

        // buildMenu and showPageList only append, so both lists start empty here.
        menuItems = new ArrayList<>();
        pageList = new ArrayList<>();

        PortfolioManager.getSlpSections(new AppManager.GetJsonCallback() {
            @Override
            public void onResult(final JsonElement response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops at the first section with isStudentUpload == 1; for sections
                        // flagged 0, 1, 0 the loop breaks at the second with canCreateActivity
                        // true.
                        JsonArray sectionElement = response.getAsJsonArray();
                        boolean canCreateActivity = false;
                        for (int i = 0; i < sectionElement.size(); i++) {
                            JsonObject sectionJson = sectionElement.get(i).getAsJsonObject();
                            PortfolioSection section = APIHttpClient.parseObject(sectionJson, PortfolioSection.class);
                            if (section.isStudentUpload == 1) {
                                canCreateActivity = true;
                                break;
                            }
                        }

                        // Final copies let the nested anonymous callbacks capture these values.
                        final boolean CAN_CREATE_ACTIVITY = canCreateActivity;
                        // Record count and approval rights are requested for loginUser, even when
                        // another user is being viewed.
                        PortfolioManager.getRecordCount(loginUser.userID, new AppManager.GetJsonCallback() {
                            @Override
                            public void onResult(JsonElement response) {
                                JsonObject responseObject = response.getAsJsonObject();
                                final boolean CAN_APPROVE_RECORDS = responseObject.get("isApprovalTeacher").getAsBoolean();
                                final int PENDING_RECORD_COUNT = responseObject.get("pendingApprovalRecordCount").getAsInt();

                                // The report order entry is shown only when the templates request succeeds.
                                PortfolioManager.getPortfolioTemplates(loginUser.userID, new AppManager.GetJsonCallback() {
                                    @Override
                                    public void onResult(JsonElement response) {
                                        // Both branches build the same menu; only this flag
                                        // differs, deciding whether the report order row is added.
                                        reportOrderExists = true;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                buildMenu(CAN_CREATE_ACTIVITY, CAN_APPROVE_RECORDS, PENDING_RECORD_COUNT);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(Exception error) {
                                        reportOrderExists = false;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                buildMenu(CAN_CREATE_ACTIVITY, CAN_APPROVE_RECORDS, PENDING_RECORD_COUNT);
                                            }
                                        });
                                    }
                                });
                            }

                            // On failure only the stack trace is printed; buildMenu is not reached
                            // and the list gets no adapter.
                            @Override
                            public void onError(Exception error) {
                                error.printStackTrace();
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Entries are appended in a fixed order: own entries, viewed user's entries, report order,
     * student records, approvals. When both users can apply, "view record" and the self-account
     * labels appear twice; onItemClick matches by text, so both rows act alike.
     */
    public void buildMenu(boolean canCreateActivity, boolean canApproveRecords, final int pendingCount) {


        CustomerInfo customerInfo = application.getCustomerInfo();

        // The new request entry needs all three: the user can apply, some section allows student
        // upload, and the customer shows it to students.
        if (loginUser.canApplyPortfolio()) {
            menuItems.add(getString(R.string.portfolio_view_record));
            if (canCreateActivity) {
                if (customerInfo.portfolioCreateActivityShowToStudentsInApp) {
                    menuItems.add(getString(R.string.portfolio_new_request));
                }
            }
            //If the logged-in user can see Student Learning Logbook menu item.
            if (customerInfo.displayStudentLearningLogs) {
                menuItems.add(getString(R.string.portfolio_view_learning_logbook));
            }
            if (customerInfo.portfolioStudentDescriptionsShowToStudentsInApp) {
                menuItems.add(getString(R.string.portfolio_self_account_chi));
            }
            if (customerInfo.portfolioStudentDescriptionsEngShowToStudentsInApp) {
                menuItems.add(getString(R.string.portfolio_self_account_eng));
            }
        }
        // Entries for a viewed user leave out new request and the learning logbook.
        if (viewUser != null)
            if (viewUser.canApplyPortfolio()) {
                menuItems.add(getString(R.string.portfolio_view_record));
                if (customerInfo.portfolioStudentDescriptionsShowToStudentsInApp) {
                    menuItems.add(getString(R.string.portfolio_self_account_chi));
                }
                if (customerInfo.portfolioStudentDescriptionsEngShowToStudentsInApp) {
                    menuItems.add(getString(R.string.portfolio_self_account_eng));
                }
            }

        if (reportOrderExists) {
            menuItems.add(getString(R.string.portfolio_manage_report_order));
        }

        // Depends only on loginUser's rights, not on viewUser.
        if (loginUser.canManagePortfolio()) {
            menuItems.add(getString(R.string.portfolio_view_student_records));
        }

        if (canApproveRecords)
            menuItems.add(getString(R.string.portfolio_approve_student_records));

        // On success, showPageList first sets a CommonListArrowAdapter, which this
        // PortfolioMainAdapter then replaces so the pending badge can show. On failure, page
        // titles are not appended. Both set the adapter on the UI thread.
        PortfolioManager.getPortfolioPages(new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                // Pages are read back from local storage after the fetch completes, replacing the
                // empty list set in onActivityCreated.
                pageList = PortfolioPages.findAllPages();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPageList();
                        listView.setAdapter(new PortfolioMainAdapter(pendingCount));
                    }
                });
            }

            @Override
            public void onFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // pageList stays empty here, so every row is a fixed entry.
                        listView.setAdapter(new PortfolioMainAdapter(pendingCount));
                    }
                });
            }
        });
    }


    /**
     * All three open methods build the same bundle: viewUserID is the viewed user, or the login
     * user when none is set, and loginUserID is always the login user.
     */
    public void openManageReportOrder() {
        Fragment pushFragment = new ManageReportOrderFragment();
        Bundle bundle = new Bundle();

        if (viewUser != null) {
            bundle.putInt("viewUserID", viewUser.userID);
            bundle.putInt("loginUserID", loginUser.userID);
        } else {
            bundle.putInt("viewUserID", loginUser.userID);
            bundle.putInt("loginUserID", loginUser.userID);
        }

        pushFragment.setArguments(bundle);
        pushFragment(pushFragment);

    }


    /**
     * Same argument rule as openManageReportOrder, pushing the Chinese self-account view.
     */
    public void openSelfAccountChi() {
        Fragment pushFragment = new SelfAccountViewFragment();
        Bundle bundle = new Bundle();

        if (viewUser != null) {
            bundle.putInt("viewUserID", viewUser.userID);
            bundle.putInt("loginUserID", loginUser.userID);
        } else {
            bundle.putInt("viewUserID", loginUser.userID);
            bundle.putInt("loginUserID", loginUser.userID);
        }

        pushFragment.setArguments(bundle);
        pushFragment(pushFragment);
    }

    /**
     * Same argument rule again, pushing the English self-account view.
     */
    public void openSelfAccountEng() {
        Fragment pushFragment = new SelfAccountViewEngFragment();
        Bundle bundle = new Bundle();

        if (viewUser != null) {
            bundle.putInt("viewUserID", viewUser.userID);
            bundle.putInt("loginUserID", loginUser.userID);
        } else {
            bundle.putInt("viewUserID", loginUser.userID);
            bundle.putInt("loginUserID", loginUser.userID);
        }

        pushFragment.setArguments(bundle);
        pushFragment(pushFragment);
    }


    /**
     * Appends each page title after the fixed entries; the adapter set here is replaced straight
     * away by the caller with PortfolioMainAdapter.
     */
    public void showPageList() {

        // The loop would do nothing on an empty list anyway; the check only skips it.
        if (pageList.size() > 0) {

            for (int i = 0; i < pageList.size(); i++) {
                PortfolioPages page = pageList.get(i);
                menuItems.add(page.getPageTitle());
            }
        }
        listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // When the application disallows actions, taps are ignored.
        if (application.isActionAllowed()) {
            if (menuItems.get(position).equals(getString(R.string.portfolio_new_request))) {
                // The stored "prizesList" is removed before the new request screen opens, so it
                // starts without a stored list; commit writes synchronously.
                preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                preferences.edit().remove("prizesList").commit();
                pushFragment(new PortfolioNewRequest());
            } else if (menuItems.get(position).equals(getString(R.string.portfolio_view_record))) {
                Fragment fragment = new PortfolioPagerFragment();
                // The record pager only receives a userID when another user is viewed; otherwise
                // it gets no arguments.
                if (viewUser != null) {
                    Bundle args = new Bundle();
                    args.putInt("userID", viewUser.userID);
                    fragment.setArguments(args);
                }
                pushFragment(fragment);
            } else if (menuItems.get(position).equals(getString(R.string.portfolio_self_account_chi))) {
                openSelfAccountChi();
            } else if (menuItems.get(position).equals(getString(R.string.portfolio_self_account_eng))) {
                openSelfAccountEng();
            } else if (menuItems.get(position).equals(getString(R.string.portfolio_view_student_records))) {
                pushFragment(new PortfolioClassFragment());
            } else if (menuItems.get(position).equals(getString(R.string.portfolio_manage_report_order))) {
                openManageReportOrder();
            } else if (menuItems.get(position).equals(getString(R.string.portfolio_view_learning_logbook))) {
                pushFragment(new PortfolioLearningLogbookFragment());
            } else if (menuItems.get(position).equals(getString(R.string.portfolio_approve_student_records))) {
                pushFragment(new PortfolioTeacherApprovalFragment());
            } else {
                // Portfolio pages are appended after the fixed menu entries.
                PortfolioPages pageObject = pageList.get(position - (menuItems.size() - pageList.size()));

                // A page with sub-pages opens a list keyed by parentPageID; a leaf page opens its
                // content keyed by pageID.
                List<PortfolioPages> subPageList = PortfolioPages.findSubPages(pageObject.pageID);
                if (subPageList.size() > 0) {
                    Fragment fragment = new PortfolioPageListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("parentPageID", pageObject.pageID);
                    fragment.setArguments(bundle);
                    pushFragment(fragment);

                } else {
                    Fragment fragment = new PortfolioPagesFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("pageID", pageObject.pageID);
                    fragment.setArguments(bundle);
                    pushFragment(fragment);
                }
            }

        }
    }

    /**
     * Caches a row's views in the row's tag so recycled rows skip the lookups.
     */
    class ViewHolder {
        TextView textView;
        ImageView arrowView;
        BadgeView badgeView;
    }

    /**
     * Reads menuItems of the enclosing fragment directly, so its count follows that list;
     * pendingCount is fixed when the adapter is built.
     */
    public class PortfolioMainAdapter extends BaseAdapter {
        private int pendingCount;

        public PortfolioMainAdapter(int pendingCount) {
            this.pendingCount = pendingCount;
        }

        @Override
        public int getCount() {
            return menuItems.size();

        }

        @Override
        public Object getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final String menuItem = menuItems.get(position);

            // The badge is made when a row view is first inflated and set on every bind, so a
            // recycled row shows the badge of the item it now shows.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.listitem_common_arrow, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                // The badge is attached to the row's text view and built with the application
                // context.
                holder.badgeView = new BadgeView(application, holder.textView);
                holder.badgeView.setBadgeBackgroundColor(Color.RED);
                holder.badgeView.setTextColor(Color.WHITE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Only the approval row shows a badge, and only for a positive count: 3 shows "3", 0
            // hides it.
            if (menuItem.equals(getString(R.string.portfolio_approve_student_records))) {
                if (pendingCount > 0) {
                    holder.badgeView.setText(Integer.toString(pendingCount));
                    holder.badgeView.show();
                } else {
                    holder.badgeView.hide();
                }
            } else {
                holder.badgeView.hide();
            }

            // Arrow styling is applied on every bind, whether the row is new or recycled.
            UIHelpers.setArrowStyle(holder.arrowView, getContext());


            // The text is set on every bind too, so recycled rows always show the correct label.
            holder.textView.setText(menuItem);

            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu name comes from the customer's portfolio settings, falling back to the default
        // portfolio string when none are stored.
        PortfolioSettings settings = PortfolioSettings.findByCustomer(application.getCustomerInfo().customerID);
        String menuName;
        if (settings != null) {
            menuName = settings.getMenuName();
        } else {
            menuName = getString(R.string.menu_portfolio);
        }
        // When another user is viewed, their name is appended after " - " to the title.
        if (viewUser == null)
            setTitle(menuName);
        else
            setTitle(menuName + " - " + viewUser.getName());
    }
}
