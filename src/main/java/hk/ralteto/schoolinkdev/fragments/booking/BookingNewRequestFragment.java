/*
 * Builds a booking-request form whose rows change with the user's choices and hands the finished
 * request to the next screen. onActivityCreated fetches the semester, then the timetable days,
 * then the bookable resource types, and only then calls initFormDescriptor to build the base rows.
 * onValueChanged stores each new value and then routes it to a handler. Each handler removes the
 * rows or sections it added earlier, which are tracked in fields, and then rebuilds them from the
 * stored values. onRowRemoved drops the stored value of any row the form manager reports as
 * removed. submitRequest reads the final values into a BookingRequestForm and pushes
 * BookableResourcesFragment with it. createCellConfig and applyFirstBookableDate read
 * semesters.endDate, so they can only run after the semester has loaded.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.OnFormRowClickListener;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.OnFormRowChangeListener;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.RowValidationError;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFormFragment;
import hk.ralteto.schoolinkdev.helpers.DateHelper;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookingManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.booking.BookingPeriods;
import hk.ralteto.schoolinkdev.models.booking.BookingRecurringRequests;
import hk.ralteto.schoolinkdev.models.booking.BookingRequestForm;
import hk.ralteto.schoolinkdev.models.booking.BookingRequests;
import hk.ralteto.schoolinkdev.models.booking.BookingResourceTypes;
import hk.ralteto.schoolinkdev.models.booking.BookingResources;
import hk.ralteto.schoolinkdev.models.booking.BookingSemesters;
import hk.ralteto.schoolinkdev.models.booking.BookingTimetableDays;
import hk.ralteto.schoolinkdev.models.booking.NumberOption;
import hk.ralteto.schoolinkdev.models.booking.StringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.joda.time.DateTime;

/**
 * Registers itself with the FormManager as the click, row-change and value-change listener, and
 * passes itself to every cell as the multi-value listener through createCellConfig.
 */
public class BookingNewRequestFragment extends BaseFormFragment implements OnFormRowClickListener, OnFormRowValueChangedListener, OnFormRowChangeListener, MultiValueListener {
    /**
     * Holds the options for the resource picker and is shared with that row's data source. It is
     * cleared and refilled on each resource-type change, and its first entry is always a synthetic
     * "any" resource with resourceID -1.
     */
    ArrayList<BookingResources> resources;
    private RowDescriptor purposeRow;
    private RowDescriptor remarksRow;
    /**
     * Created in initFormDescriptor before any handler runs. applyFirstBookableDate,
     * updateTimeSection and loadBookingPeriods all read or write it directly.
     */
    private RowDescriptor calendarDateRow;
    /**
     * Exists only while the chosen resource type has scheduleType "both"; otherwise it stays null.
     */
    private RowDescriptor timeTypeRow;

    /**
     * recurringSection holds the isRecurring switch plus the optional repeatUntil and
     * repeatEndDate rows. recurringDaysSection is a separate section with one check per weekday or
     * cycle day.
     */
    private SectionDescriptor recurringSection;
    private RowDescriptor recurringRow;
    private SectionDescriptor recurringDaysSection;
    private RowDescriptor repeatUntilRow;
    private RowDescriptor repeatEndDateRow;

    /**
     * consecutiveSection is built only for "consecutive" resource types whose resource allows more
     * than one booking day. consecutiveDaysRow is added to it only while the switch is on.
     */
    private SectionDescriptor consecutiveSection;
    private RowDescriptor consecutiveRow;
    private RowDescriptor consecutiveDaysRow;

    /**
     * Null until the first fetch succeeds. When it is already set, onActivityCreated rebuilds the
     * form straight away and skips the fetch chain.
     */
    private BookingSemesters semesters;
    private ArrayList<BookingResourceTypes> resourceTypes;
    private ArrayList<BookingTimetableDays> timetableDays;
    /**
     * These keys serve as the tags and titles of the weekday check rows and as the values joined
     * into weekDayTypes on submit.
     */
    private List<String> weekDayKeys = DateHelper.getWeekDayKeys();

    /**
     * With a null resource the first bookable date is today. The calendar row's value and its
     * picker minimum both become that date, and the maximum becomes the semester end date parsed
     * as yyyy-MM-dd. For example, a resource first bookable three days ahead moves the selected
     * date to that day and blocks earlier days.
     */
    protected void applyFirstBookableDate(BookingResources rs) {
        Date firstBookableDate = rs != null ? rs.getFirstBookableDate() : new Date();

        calendarDateRow.setValue(new Value<>(firstBookableDate));
        HashMap<String, Object> config = this.createCellConfig();
        config.put("FORM_DATE_PICKER_MIN_DATE", firstBookableDate);
        config.put("FORM_DATE_PICKER_MAX_DATE", DateTimeHelper.getFormattedDateTime(semesters.endDate, "yyyy-MM-dd").toDate());
        calendarDateRow.setCellConfig(config);
    }

    /**
     * Always removes any old days row first, so toggling the switch never stacks rows. A new row
     * is added only when the switch is true and a resource is stored. newValue must hold a
     * non-null Boolean, because it is unboxed.
     */
    public void updateConsecutiveDays(final RowDescriptor row, Value<?> newValue) {
        if (consecutiveDaysRow != null) {
            consecutiveSection.removeRow(consecutiveDaysRow);
            consecutiveDaysRow = null;
        }

        if ((Boolean)newValue.getValue() && hasFormValue("resourceID")) {
            consecutiveDaysRow = RowDescriptor.newInstance("consecutiveDays", "selectorPickerDialog", getString(R.string.booking_consecutive_days), this.getValueDescriptor("consecutiveDays"));
            consecutiveDaysRow.setDataSource(new DataSource(){
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    // The resource is read when the picker loads, not when the row is built, so
                    // the options follow whichever resource is stored at that moment.
                    BookingResources rs = (BookingResources)BookingNewRequestFragment.this.getValueDescriptor("resourceID").getValue();
                    ArrayList<NumberOption> options = new ArrayList<>();
                    // Offers one option per day up to maxBookingDays. For example, 3 gives "1
                    // Day", "2 Days" and "3 Days" with values 1, 2 and 3.
                    for (int i = 1; i <= rs.maxBookingDays; i++) {
                        String optionTitle = String.format((i == 1 ? "%d Day" : "%d Days"), i);
                        options.add(new NumberOption(optionTitle, i));
                    }
                    dataSourceListener.onDataSourceLoaded(options);
                }
            });
            consecutiveDaysRow.setRequired(true);
            consecutiveSection.addRow(consecutiveDaysRow);
        }
    }

    /**
     * Tears down the day section and both repeat rows before rebuilding anything, so turning the
     * switch off leaves only the switch itself. Rebuilding needs a stored resourceTypeID, because
     * its repeatMode selects the kind of day checks.
     */
    public void updateRecurringSettings(final RowDescriptor row, Value<?> newValue) {
        if (recurringDaysSection != null) {
            this.formDescriptor.removeSection(recurringDaysSection);
            recurringDaysSection = null;
        }

        if (repeatUntilRow != null) {
            recurringSection.removeRow(repeatUntilRow);
            repeatUntilRow = null;
        }
        if (repeatEndDateRow != null) {
            recurringSection.removeRow(repeatEndDateRow);
            repeatEndDateRow = null;
        }

        if ((Boolean)newValue.getValue()) {
            repeatUntilRow = RowDescriptor.newInstance("repeatUntil", "selectorPickerDialog", getString(R.string.booking_repeat_until), this.getValueDescriptor("repeatUntil"));
            repeatUntilRow.setDataSource(new DataSource(){
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(BookingRecurringRequests.untilTypes(getActivity()));
                }
            });
            repeatUntilRow.setRequired(true);
            recurringSection.addRow(repeatUntilRow);

            BookingResourceTypes rt = (BookingResourceTypes)this.getValueDescriptor("resourceTypeID").getValue();
            // "recurring" gives one check per weekday key, "cycleDay" gives one check per semester
            // cycle day, and any other mode adds no day section. Each check reuses its stored tick
            // or defaults to false.
            if (rt.repeatMode.equals("recurring")) {
                recurringDaysSection = SectionDescriptor.newInstance("recurringWeekDays", getString(R.string.booking_recurring_weekdays));
                this.formDescriptor.addSection(recurringDaysSection);
                for (int i = 0; i < weekDayKeys.size(); i++) {
                    String weekDayKey = weekDayKeys.get(i);
                    RowDescriptor rd = RowDescriptor.newInstance(weekDayKey, "booleanCheck", weekDayKey, hasFormValue(weekDayKey) ? this.getValueDescriptor(weekDayKey) : new Value<>(false));
                    recurringDaysSection.addRow(rd);
                }
            }
            else if (rt.repeatMode.equals("cycleDay")) {
                recurringDaysSection = SectionDescriptor.newInstance("recurringCycleDays", getString(R.string.booking_recurring_cycledays));
                this.formDescriptor.addSection(recurringDaysSection);
                // Load cycle day settings
                for (int i = 0; i < semesters.cycleDays.size(); i++) {
                    BookingSemesters.BookingCycleDay cd = semesters.cycleDays.get(i);
                    Value<?> v = hasFormValue(cd.cycleDayKey) ? this.getValueDescriptor(cd.cycleDayKey) : new Value<>(false);
                    RowDescriptor rd = RowDescriptor.newInstance(cd.cycleDayKey, "booleanCheck", cd.cycleDayName, v);
                    recurringDaysSection.addRow(rd);
                }
            }

            // Replays the stored repeatUntil choice so the end-date row comes back after a
            // rebuild.
            if (this.hasFormValue("repeatUntil")) {
                this.updateRepeatEndDate(repeatUntilRow, this.getValueDescriptor("repeatUntil"));
            }
        }
    }

    /**
     * Adds the end-date row only for the "specificDate" option; for other options any previous
     * end-date row is simply removed. newValue must hold a StringOption.
     */
    public void updateRepeatEndDate(RowDescriptor row, Value<?> newValue) {
        if (repeatEndDateRow != null) {
            recurringSection.removeRow(repeatEndDateRow);
            repeatEndDateRow = null;
        }

        StringOption op = (StringOption)newValue.getValue();
        if (op.value.equals("specificDate")) {
            HashMap<String, Object> config = this.createCellConfig();
            // The default end date is today, or the resource's first bookable date when a resource
            // is stored. The picker minimum is raised to that date only in the second case;
            // otherwise createCellConfig's minimum of now applies.
            Date fromDate = new Date();
            if (hasFormValue("resourceID")) {
                BookingResources rs = (BookingResources) this.getValueDescriptor("resourceID").getValue();
                fromDate = rs.getFirstBookableDate();
                config.put("FORM_DATE_PICKER_MIN_DATE", fromDate);
            }

            // Keeps a stored end date if one exists, so choosing "specificDate" again does not
            // overwrite the user's date.
            repeatEndDateRow = RowDescriptor.newInstance("repeatEndDate", "date", getString(R.string.booking_end_date), hasFormValue("repeatEndDate") ? this.getValueDescriptor("repeatEndDate") : new Value<>(fromDate));
            recurringSection.addRow(repeatEndDateRow);
            repeatEndDateRow.setCellConfig(config);
        }
    }

    /**
     * Sets the general footer from both sets of remarks, resets the calendar date to this
     * resource's first bookable date, and rebuilds the consecutive section. It reads the stored
     * resourceTypeID, so a type must already be chosen.
     */
    public void onResourceChanged(final RowDescriptor row, Value<?> newValue) {
        BookingResources newRs = (BookingResources)newValue.getValue();
        BookingResourceTypes newRt = (BookingResourceTypes)this.getValueDescriptor("resourceTypeID").getValue();

        // Both remarks are joined with a blank line between them. For example, type "Bring ID" and
        // resource "Closes 6pm" give "Bring ID\n\nCloses 6pm". Without resource remarks the footer
        // is the type remarks alone, which may be null.
        if (newRs.remarks != null) {
            if (newRt.remarks != null) {
                generalSection.setFooterTitle(newRt.remarks + "\n\n" + newRs.remarks);
            }
            else {
                generalSection.setFooterTitle(newRs.remarks);
            }
        }
        else {
            generalSection.setFooterTitle(newRt.remarks);
        }

        applyFirstBookableDate(newRs);

        if (consecutiveSection != null) {
            this.formDescriptor.removeSection(consecutiveSection);
            consecutiveSection = null;
        }

        // Only "consecutive" types get this section, and only when the resource allows more than
        // one day. For example, maxBookingDays 1 leaves the section absent.
        if (newRt.repeatMode.equals("consecutive")) {
            if (newRs.maxBookingDays > 1) {
                consecutiveSection = SectionDescriptor.newInstance("consecutiveSetting", getString(R.string.booking_consecutive_settings));
                this.formDescriptor.addSection(consecutiveSection);

                consecutiveRow = RowDescriptor.newInstance("isConsecutive", "booleanSwitch", getString(R.string.booking_is_consecutive), hasFormValue("isConsecutive") ? getValueDescriptor("isConsecutive") : new Value<>(false));
                consecutiveSection.addRow(consecutiveRow);
            }

            // Only a built consecutive section (maxBookingDays over 1) takes the stored switch
            // value; updateConsecutiveDays adds its rows to that section.
            if (consecutiveSection != null && this.hasFormValue("isConsecutive")) {
                this.updateConsecutiveDays(row, this.getValueDescriptor("isConsecutive"));
            }
        }
    }

    /**
     * The resource row is inserted at index 1, just below the resource-type row. The destination
     * row is inserted at index 2, just below the resource row.
     */
    SectionDescriptor generalSection;
    RowDescriptor resourceRow;
    RowDescriptor destinationRow;
    /**
     * Clears the resource and destination rows, sets the footer and whether remarks are required,
     * and starts an asynchronous fetch of this type's resources. While that runs, the method
     * rebuilds the time-type row, resets the calendar date, refreshes the time rows and rebuilds
     * the recurring section. Any consecutive section is dropped until a resource is chosen again.
     */
    public void onResourceTypeChanged(final RowDescriptor row, Value<?> newValue) {
        final BookingResourceTypes newRt = (BookingResourceTypes)newValue.getValue();
        if (resourceRow != null) {
            generalSection.removeRow(resourceRow);
            resourceRow = null;
        }
        if (destinationRow != null) {
            generalSection.removeRow(destinationRow);
            destinationRow = null;
        }

        generalSection.setFooterTitle(newRt.remarks);
        // Remarks become required only when remarksField is exactly 1; any other value makes them
        // optional.
        remarksRow.setRequired(newRt.remarksField == 1);

        showProgress(false);
        BookingManager.getBookingResources(newRt.resourceTypeID, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement result) {
                // Refills the shared list in place rather than replacing it, because existing data
                // sources hold a reference to this same list.
                resources.clear();

                BookingResources bookingAnyItem = new BookingResources();
                bookingAnyItem.resourceID = -1;
                // The "any" entry is titled with the type's name through the booking_any format
                // string.
                bookingAnyItem.resourceName = String.format(getString(R.string.booking_any), newRt.getName());
                resources.add(bookingAnyItem);

                // A failed request leaves only the "any" entry.
                JsonArray arr = result != null ? result.getAsJsonArray() : new JsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject resultEntry = arr.get(i).getAsJsonObject();
                    BookingResources rs = APIHttpClient.parseObject(resultEntry, BookingResources.class);
                    resources.add(rs);
                }

                hideProgress();

                // The rows are built on the UI thread because this callback does not run there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resourceRow = RowDescriptor.newInstance("resourceID", "selectorPickerDialog", getString(R.string.booking_resource), getValueDescriptor("resourceID"));
                        resourceRow.setRequired(true);
                        generalSection.addRow(resourceRow, 1);

                        resourceRow.setDataSource(new DataSource() {
                            @Override
                            public void loadData(DataSourceListener dataSourceListener) {
                                dataSourceListener.onDataSourceLoaded(resources);
                            }
                        });

                        if (newRt.hasDestinationField()) {
                            destinationRow = RowDescriptor.newInstance("destination", "textInline", getString(R.string.booking_destination), getValueDescriptor("destination"));
                            generalSection.addRow(destinationRow, 2);
                        }

                        // Replays the stored resource so its remarks, first bookable date and
                        // consecutive section follow the new resource list.
                        if (hasFormValue("resourceID")) {
                            BookingNewRequestFragment.this.onResourceChanged(row, getValueDescriptor("resourceID"));
                        }
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                // An error is handled like an empty result, so the resource row still appears with
                // only the "any" entry.
                onResult(null);
            }
        });

        if (timeTypeRow != null) {
            dateTimeSection.removeRow(timeTypeRow);
            timeTypeRow = null;
        }

        // Only types that allow both schedules ask the user to pick periods or clock times. The
        // other schedule types fix the choice in updateTimeSection and submitRequest.
        if (newRt.scheduleType.equals("both")) {
            timeTypeRow = RowDescriptor.newInstance("timeType", "selectorPickerDialog", getString(R.string.booking_time_type), getValueDescriptor("timeType"));
            timeTypeRow.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(BookingRequests.timeTypes(getActivity()));
                }
            });
            timeTypeRow.setRequired(true);
            dateTimeSection.addRow(timeTypeRow);
        }

        // Resets the calendar date to today with the semester bounds until a resource supplies its
        // own first bookable date.
        applyFirstBookableDate(null);

        updateTimeSection(row, newValue);

        // Recurring Settings
        if (recurringSection != null) {
            this.formDescriptor.removeSection(recurringSection);
            recurringSection = null;
        }

        if (recurringDaysSection != null) {
            this.formDescriptor.removeSection(recurringDaysSection);
            recurringDaysSection = null;
        }

        if (consecutiveSection != null) {
            this.formDescriptor.removeSection(consecutiveSection);
            consecutiveSection = null;
        }

        // The recurring switch appears only for "recurring" and "cycleDay" types. A stored switch
        // value is replayed so its dependent rows return.
        if (newRt.repeatMode.equals("recurring") || newRt.repeatMode.equals("cycleDay")) {
            recurringSection = SectionDescriptor.newInstance("recurringSetting", getString(R.string.booking_recurring_settings));
            this.formDescriptor.addSection(recurringSection);

            recurringRow = RowDescriptor.newInstance("isRecurring", "booleanSwitch", getString(R.string.booking_is_recurring), hasFormValue("isRecurring") ? getValueDescriptor("isRecurring") : new Value<>(false));
            recurringSection.addRow(recurringRow);

            if (this.hasFormValue("isRecurring")) {
                this.updateRecurringSettings(row, this.getValueDescriptor("isRecurring"));
            }
        }
    }

    /**
     * Period rows and clock-time rows exclude each other; removeTimeRows clears all four before
     * either kind is added.
     */
    private RowDescriptor startPeriodRow, endPeriodRow, startTimeRow, endTimeRow;
    private SectionDescriptor dateTimeSection;
    /**
     * Always removes the time and period rows first. It adds nothing when no type is stored, when
     * the calendar date is null, or, for "both", when no time type has been picked. "byTime" adds
     * clock rows, "byPeriod" fetches periods, and "both" follows the picked NumberOption.
     */
    public void updateTimeSection(final RowDescriptor row, Value<?> newValue) {
        this.removeTimeRows();

        if (!this.hasFormValue("resourceTypeID")) {
            return;
        }

        BookingResourceTypes rt = (BookingResourceTypes)this.getValueDescriptor("resourceTypeID").getValue();
        Date calendarDate = (Date)calendarDateRow.getValue().getValue();

        if (calendarDate != null) {
            if (rt.scheduleType.equals("both")) {
                if (this.timeTypeRow.getValue() == null) return;
                // The picked option's value is compared with the BookingRequests constants to
                // choose periods or clock times.
                int timeOptionType = (int)((NumberOption) this.timeTypeRow.getValue().getValue()).value;
                if (timeOptionType == BookingRequests.TIME_TYPE_PERIODS) {
                    this.loadBookingPeriods();
                }
                else if (timeOptionType == BookingRequests.TIME_TYPE_TIMES) {
                    this.addTimeRows();
                }
            }
            else if (rt.scheduleType.equals("byTime")) {
                this.addTimeRows();
            }
            else if (rt.scheduleType.equals("byPeriod")) {
                this.loadBookingPeriods();
            }
        }
    }

    /**
     * Reports only the first validation error and returns false whenever any error exists. An
     * empty purpose always wins: it shows the no-purpose message even when the first error is on
     * another row.
     */
    public boolean validateForm() {
        List<RowValidationError> rves = this.formDescriptor.getFormValidation(getActivity()).getRowValidationErrors();
        if (rves.size() > 0) {
            RowValidationError rve = rves.get(0);
            FormItemDescriptor descriptor = rve.getRowDescriptor();

            if (purposeRow.getValue() == null || ((String)purposeRow.getValue().getValue()).isEmpty()) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_purpose, null);
            }
            else if (descriptor.getTag().equals("destination") && destinationRow != null && (destinationRow.getValue() == null || ((String) destinationRow.getValue().getValue()).isEmpty())) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_destination, null);
            }
            else if (descriptor.getTag().equals("remarks") && remarksRow != null && (remarksRow.getValue() == null || ((String) remarksRow.getValue().getValue()).isEmpty())) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_remarks, null);
            }
            else if (descriptor.getTag().equals("recurringWeekDays")) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_weekdays, null);
            }
            else if (descriptor.getTag().equals("recurringCycleDays")) {
                UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_cycledays, null);
            }
            else {
                // Any other error gets the general message, filled in with the failing item's
                // title.
                UIHelpers.showMessageDialog(getActivity(), getString(R.string.error_title), String.format(getString(R.string.booking_error_general), descriptor.getTitle()), null);
            }

            return false;
        }

        return true;
    }

    /**
     * Supplies the defaults for every row's cell config: earliest date now, latest date the
     * semester end, 1-hour and 5-minute picker steps, and this fragment as the multi-value
     * listener. Callers override the minimum date where a later one applies. It needs semesters to
     * be loaded.
     */
    @Override
    public HashMap<String, Object> createCellConfig() {
        HashMap<String, Object> config = super.createCellConfig();

        config.put("FORM_DATE_PICKER_MIN_DATE", new Date());
        config.put("FORM_DATE_PICKER_MAX_DATE", DateTimeHelper.getFormattedDateTime(semesters.endDate, "yyyy-MM-dd").toDate());
        config.put("FORM_TIME_PICKER_HOUR_INTERVAL", 1);
        config.put("FORM_TIME_PICKER_MINUTE_INTERVAL", 5);
        config.put("FORM_MULTI_VALUE_LISTENER", this);

        return config;
    }

    @Override
    public void initFormDescriptor() {
        super.initFormDescriptor();

        // Setup General Information
        generalSection = SectionDescriptor.newInstance("general", getString(R.string.booking_general_information));
        this.formDescriptor.addSection(generalSection);

        RowDescriptor resourceTypeRow = RowDescriptor.newInstance("resourceTypeID", "selectorPickerDialog", getString(R.string.booking_resource_type), getValueDescriptor("resourceTypeID"));
        resourceTypeRow.setDataSource(new DataSource<BookingResourceTypes>() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(resourceTypes);
            }
        });
        resourceTypeRow.setRequired(true);
        generalSection.addRow(resourceTypeRow);

        purposeRow = RowDescriptor.newInstance("bookingPurpose", "textInline", getString(R.string.booking_purpose), getValueDescriptor("bookingPurpose"));
        purposeRow.setRequired(true);
        generalSection.addRow(purposeRow);

        remarksRow = RowDescriptor.newInstance("remarks", "textViewInline", getString(R.string.booking_remarks), getValueDescriptor("remarks"));
        generalSection.addRow(remarksRow);

        dateTimeSection = SectionDescriptor.newInstance("datetime", getString(R.string.booking_date_settings));
        this.formDescriptor.addSection(dateTimeSection);

        // Starts from a stored calendar date or today. applyFirstBookableDate then sets the value
        // to today and applies the date bounds.
        calendarDateRow = RowDescriptor.newInstance("calendarDate", "date", getString(R.string.booking_calendar_date), hasFormValue("calendarDate") ? getValueDescriptor("calendarDate") : new Value<>(new Date()));
        calendarDateRow.setRequired(true);

        applyFirstBookableDate(null);

        dateTimeSection.addRow(calendarDateRow);

        formManager = new FormManager();
        formManager.setup(formDescriptor, listView, getActivity(), false);
        formManager.setOnFormRowClickListener(this);
        formManager.setOnFormRowChangeListener(this);
        formManager.setOnFormRowValueChangedListener(this);

        if (this.hasFormValue("resourceTypeID")) {
            this.onResourceTypeChanged(resourceTypeRow, this.getValueDescriptor("resourceTypeID"));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (semesters != null) {
            initFormDescriptor();
        } else {
            showProgress(false);
            resourceTypes = new ArrayList<>();
            resources = new ArrayList<>();
            timetableDays = new ArrayList<>();

            // Load Calendar Semesters
            BookingManager.getBookingSemester(new AppManager.GetJsonCallback() {
                @Override
                public void onResult(JsonElement result) {
                    if (result == null) {
                        hideProgress();
                        return;
                    }
                    JsonObject resultEntry = result.getAsJsonObject();
                    semesters = APIHttpClient.parseObject(resultEntry, BookingSemesters.class);

                    BookingManager.getBookingTimetableDays(new AppManager.GetJsonCallback() {
                        @Override
                        public void onResult(JsonElement result) {
                            if (result == null) {
                                hideProgress();
                                return;
                            }
                            timetableDays.clear();
                            JsonArray arr = result.getAsJsonArray();
                            for (int i = 0; i < arr.size(); i++) {
                                JsonObject resultEntry = arr.get(i).getAsJsonObject();
                                BookingTimetableDays td = APIHttpClient.parseObject(resultEntry, BookingTimetableDays.class);
                                timetableDays.add(td);
                            }

                            // Loading resource types is the last step; its callback builds the
                            // form.
                            loadResourceTypes();
                        }

                        @Override
                        public void onError(Exception ex) {
                            hideProgress();
                        }
                    });
                }

                @Override
                public void onError(Exception ex) {
                    ex.printStackTrace();
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.booking, menu);

        MenuItem item = menu.findItem(R.id.actionButton);
        item.setTitle(R.string.booking_next);
    }

    @Override
    public void onDeleteButtonClicked(final RowDescriptor row, final Runnable completion) {
        if (row.getValue() == null) {
            completion.run();
        }
        else {
            UIHelpers.showConfirmDialog(getActivity(), getString(R.string.confirm_delete_title), String.format(getString(R.string.confirm_delete_message_parameter), (String)row.getValue().getValue()), completion);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.actionButton) {
            if (this.validateForm()) {
                this.submitRequest();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.booking_menu_new_request);
        setHasOptionsMenu(true);
    }

    @Override
    public void onRowAdded(RowDescriptor row, SectionDescriptor section) {
        if (section.getTag().equals("recurringWeekDays")) {
            scrollToLastRow();
        }
    }

    @Override
    public void onRowChanged(RowDescriptor row, SectionDescriptor section) {
        if (row.getTag().equals("isRecurring")) {
            scrollToLastRow();
        }
    }

    @Override
    public void onRowRemoved(RowDescriptor row, SectionDescriptor section) {
        if (this.hasFormValue(row.getTag())) {
            this.formValues.remove(row.getTag());
        }
    }

    @Override
    public void onValueChanged(RowDescriptor row, Value<?> oldValue, Value<?> newValue) {
        String tag = row.getTag();
        this.setFormValue(tag, newValue);

        if (tag.equals("resourceTypeID")) {
            this.onResourceTypeChanged(row, newValue);
        } else if (tag.equals("resourceID")) {
            this.onResourceChanged(row, newValue);
        }
        else if (tag.equals("calendarDate")) {
            this.updateTimeSection(row, newValue);
        }
        else if (tag.equals("timeType")) {
            this.updateTimeSection(row, newValue);
        }
        else if (tag.equals("isRecurring")) {
            this.updateRecurringSettings(row, newValue);
        }
        else if (tag.equals("isConsecutive")) {
            this.updateConsecutiveDays(row, newValue);
        }
        else if (tag.equals("repeatUntil")) {
            this.updateRepeatEndDate(row, newValue);
        }
    }

    /**
     * Posts the calendar date as yyyy-MM-dd, plus the resource-type and resource IDs when they are
     * stored. Choosing the "any" resource sends resourceID -1. The calendar row must hold a
     * non-null Date.
     */
    public void loadBookingPeriods() {
        showProgress(false);

        Date calendarDate = (Date)this.calendarDateRow.getValue().getValue();
        DateTime dt = new DateTime(calendarDate);
        String date = dt.toString("yyyy-MM-dd");

        FormBody.Builder params = new FormBody.Builder();
        params.add("calendarDate", date);

        if (this.hasFormValue("resourceTypeID")) {
            BookingResourceTypes rt = (BookingResourceTypes) this.getValueDescriptor("resourceTypeID").getValue();
            params.add("resourceTypeID", Integer.toString(rt.resourceTypeID));
        }

        if (this.hasFormValue("resourceID")) {
            BookingResources rs = (BookingResources) this.getValueDescriptor("resourceID").getValue();
            params.add("resourceID", Integer.toString(rs.resourceID));
        }

        BookingManager.getBookingPeriods(params.build(), new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement result) {
                hideProgress();
                // A null result ends the call silently after hiding the progress, and so does
                // onError below.
                if (result == null) return;
                final JsonArray arr = result.getAsJsonArray();
                // An empty list shows the no-period message and adds no rows. Otherwise the period
                // rows are added on the UI thread.
                if (arr.size() == 0) {
                    UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_error_no_period, null);
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addPeriodRows(arr);
                        }
                    });
                }
            }

            @Override
            public void onError(Exception ex) {
                hideProgress();
            }
        });
    }

    /**
     * Removes all time and period rows first, so repeated calls never duplicate rows. Stored times
     * are reused; otherwise both rows default to the current time.
     */
    public void addTimeRows() {
        removeTimeRows();

        startTimeRow = RowDescriptor.newInstance("startTime", "time", getString(R.string.booking_start_time), hasFormValue("startTime") ? getValueDescriptor("startTime") : new Value<>(new Date()));
        startTimeRow.setRequired(true);
        dateTimeSection.addRow(startTimeRow);

        endTimeRow = RowDescriptor.newInstance("endTime", "time", getString(R.string.booking_end_time), this.hasFormValue("endTime") ? getValueDescriptor("endTime") : new Value<>(new Date()));
        endTimeRow.setRequired(true);
        dateTimeSection.addRow(endTimeRow);
    }

    public void removeTimeRows() {
        if (startPeriodRow != null) {
            dateTimeSection.removeRow(startPeriodRow);
            startPeriodRow = null;
        }
        if (endPeriodRow != null) {
            dateTimeSection.removeRow(endPeriodRow);
            endPeriodRow = null;
        }
        if (startTimeRow != null) {
            dateTimeSection.removeRow(startTimeRow);
            startTimeRow = null;
        }
        if (endTimeRow != null) {
            dateTimeSection.removeRow(endTimeRow);
            endTimeRow = null;
        }
    }

    /**
     * Parses the periods once, and both the start and end pickers offer that same list. An empty
     * array adds no rows.
     */
    public void addPeriodRows(JsonArray arr) {
        if (arr.size() > 0) {
            final ArrayList<BookingPeriods> periods = new ArrayList<>();

            for (int i = 0; i < arr.size(); i++) {
                JsonObject o = arr.get(i).getAsJsonObject();
                BookingPeriods p = APIHttpClient.parseObject(o, BookingPeriods.class);
                periods.add(p);
            }

            startPeriodRow = RowDescriptor.newInstance("startPeriodID", "selectorPickerDialog", getString(R.string.booking_start_period), getValueDescriptor("startPeriodID"));
            startPeriodRow.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(periods);
                }
            });
            startPeriodRow.setRequired(true);
            dateTimeSection.addRow(startPeriodRow);

            endPeriodRow = RowDescriptor.newInstance("endPeriodID", "selectorPickerDialog", getString(R.string.booking_end_period), getValueDescriptor("endPeriodID"));
            endPeriodRow.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(periods);
                }
            });
            endPeriodRow.setRequired(true);
            dateTimeSection.addRow(endPeriodRow);
        }
    }

    /**
     * Fetches the resource types bookable by the default user's ID, replaces the list in place,
     * and then builds the form on the UI thread. A null result or an error only hides the
     * progress.
     */
    public void loadResourceTypes() {
        BookingManager.getBookableResourceTypes(AppUser.getDefaultUser().userID, new AppManager.GetJsonCallback() {
            @Override
            public void onResult(JsonElement result) {
                if (result == null) {
                    hideProgress();
                    return;
                }
                resourceTypes.clear();
                JsonArray arr = result.getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject resultEntry = arr.get(i).getAsJsonObject();
                    BookingResourceTypes rt = APIHttpClient.parseObject(resultEntry, BookingResourceTypes.class);
                    resourceTypes.add(rt);
                }

                hideProgress();

                runOnUiThread(new Runnable() {
                    public void run() {
                        initFormDescriptor();
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                hideProgress();
            }
        });
    }

    @Override
    public void onFormRowClick(FormItemDescriptor descriptor) {

    }

    /**
     * Posting defers the scroll to a later pass on the UI thread, after the current row change
     * returns. The target is three items before the end; for example, an adapter count of 20
     * scrolls to position 17.
     */
    protected void scrollToLastRow() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(listView.getAdapter().getCount() - 3);
            }
        });
    }

    /**
     * Reads the values keyed by tag and copies them into a BookingRequestForm. A resource type and
     * a resource must be selected, because their fields are read without null checks; validateForm
     * marks both rows as required.
     */
    public void submitRequest() {
        Map<String, Object> keyValues = this.formDescriptor.getFormValues();

        BookingResourceTypes rt = (BookingResourceTypes) keyValues.get("resourceTypeID");
        BookingResources rs = (BookingResources)keyValues.get("resourceID");

        BookingRequestForm params = new BookingRequestForm();

        params.bookingPurpose = (String)keyValues.get("bookingPurpose");
        params.destination = (String)keyValues.get("destination");
        params.remarks = (String)keyValues.get("remarks");
        params.resourceTypeID = rt.resourceTypeID;
        params.resourceID = rs.resourceID;

        DateTime dt = new DateTime(keyValues.get("calendarDate"));
        params.calendarDate = dt.toString("yyyy-MM-dd");

        // "both" takes the user's time type, while "byPeriod" and "byTime" fix it to the matching
        // constant.
        if (rt.scheduleType.equals("both")) {
            params.timeType = (int)((NumberOption)keyValues.get("timeType")).value;
        }
        else if (rt.scheduleType.equals("byPeriod")) {
            params.timeType = BookingRequests.TIME_TYPE_PERIODS;
        }
        else if (rt.scheduleType.equals("byTime")) {
            params.timeType = BookingRequests.TIME_TYPE_TIMES;
        }

        // Both times are always formatted with the seconds forced to zero; for example, 14:37
        // becomes "14:37:00". When no time row exists, Joda's DateTime treats the null value as
        // now, so the current time is sent.
        DateTime stime = new DateTime(keyValues.get("startTime"));
        DateTime etime = new DateTime(keyValues.get("endTime"));
        params.startTime = stime.toString("HH:mm:00");
        params.endTime = etime.toString("HH:mm:00");

        BookingPeriods sp = (BookingPeriods)keyValues.get("startPeriodID");
        BookingPeriods ep = (BookingPeriods)keyValues.get("endPeriodID");
        // The end period is read only when a start period exists; both period rows are required,
        // so they are filled together.
        if (sp != null) {
            params.startPeriodID = sp.periodID;
            params.endPeriodID = ep.periodID;
        }

        // Both flags start false and are set only for the repeat mode that matches the type.
        params.isRecurring = false;
        params.isConsecutive = false;

        if (rt.repeatMode.equals("recurring") || rt.repeatMode.equals("cycleDay")) {
            params.isRecurring = (boolean) keyValues.get("isRecurring");
            if (params.isRecurring) {
                // Any exception while reading the ticks leaves weekDayTypes as an empty string.
                try {
                    if (rt.repeatMode.equals("recurring")) {
                        List<String> tickedDays = new ArrayList<>();
                        for (int i = 0; i < weekDayKeys.size(); i++) {
                            String weekDayKey = weekDayKeys.get(i);
                            if (hasFormValue(weekDayKey) && (boolean) this.getValueDescriptor(weekDayKey).getValue()) {
                                tickedDays.add(weekDayKey);
                            }
                        }

                        // Joins the ticked keys in weekDayKeys order, not the order they were
                        // ticked. For example, ticked keys k1 and k3 give "k1,k3".
                        params.weekDayTypes = TextUtils.join(",", tickedDays);
                    }
                    else if (rt.repeatMode.equals("cycleDay")) {
                        List<String> tickedDays = new ArrayList<>();
                        for (int i = 0; i < semesters.cycleDays.size(); i++) {
                            BookingSemesters.BookingCycleDay cd = semesters.cycleDays.get(i);
                            if (hasFormValue(cd.cycleDayKey) && (boolean) this.getValueDescriptor(cd.cycleDayKey).getValue()) {
                                tickedDays.add(cd.cycleDayKey);
                            }
                        }

                        params.cycleDays = TextUtils.join(",", tickedDays);
                    }
                } catch (Exception ex) {
                    params.weekDayTypes = "";
                    ex.printStackTrace();
                }

                StringOption repeatUntil = (StringOption) keyValues.get("repeatUntil");
                params.repeatUntil = repeatUntil.value;

                // When no end date is stored, Joda's DateTime uses now, so today's date is sent.
                DateTime rdt = new DateTime(keyValues.get("repeatEndDate"));
                params.repeatEndDate = rdt.toString("yyyy-MM-dd");
            }
        }
        else if (rt.repeatMode.equals("consecutive")) {
            // Mirrors onResourceChanged: the switch exists only when maxBookingDays is above 1, so
            // it is read only in that case.
            if (rs.maxBookingDays > 1) {
                params.isConsecutive = (boolean)keyValues.get("isConsecutive");
                if (params.isConsecutive) {
                    params.consecutiveDays = (int) ((NumberOption) keyValues.get("consecutiveDays")).value;
                }
            }
        }

        // The request is not sent here. It travels as the serializable "form" argument to
        // BookableResourcesFragment, which is pushed next.
        Bundle bundle = new Bundle();
        bundle.putSerializable("form", params);

        BookableResourcesFragment fragment = new BookableResourcesFragment();
        fragment.setArguments(bundle);

        pushFragment(fragment);
    }
}
