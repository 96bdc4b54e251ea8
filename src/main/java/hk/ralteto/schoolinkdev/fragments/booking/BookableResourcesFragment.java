/*
 * Lets the user pick one resource per date for a booking request and submit it. onActivityCreated
 * takes the request form from the arguments or saved state and asks the server which resources are
 * free on each date. It then builds the form on the UI thread in initFormDescriptor, where each
 * date becomes a picker row fed by its own resource list and dates with none are disabled. The
 * confirm menu item validates the rows, asks for confirmation and sends the chosen resource IDs in
 * confirmBooking. confirmable carries whether that item is shown across pause and resume.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quemb.qmbform.FormManager;
import com.quemb.qmbform.descriptor.DataSource;
import com.quemb.qmbform.descriptor.DataSourceListener;
import com.quemb.qmbform.descriptor.FormItemDescriptor;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.RowValidationError;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;
import com.quemb.qmbform.interfaces.MultiValueListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFormFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookingManager;
import hk.ralteto.schoolinkdev.models.booking.BookableDates;
import hk.ralteto.schoolinkdev.models.booking.BookingRequestForm;
import hk.ralteto.schoolinkdev.models.booking.BookingResources;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookableResourcesFragment extends BaseFormFragment implements MultiValueListener {
    /**
     * Holds one row per bookable date; confirmBooking reads its rows back.
     */
    private SectionDescriptor resourcesSection;
    /**
     * Filled from the server in onActivityCreated; initFormDescriptor needs it before it runs.
     */
    private List<BookableDates> bookableDates;
    /**
     * Set only by initFormDescriptor and false until then, so onResume keeps the confirm item
     * hidden before data arrives.
     */
    private boolean confirmable;

    /**
     * Stored in the arguments and saved state under "form"; its JSON is sent with both the lookup
     * and the save.
     */
    protected BookingRequestForm bookingRequest;

    @Override
    public HashMap<String, Object> createCellConfig() {
        HashMap<String, Object> cellConfig = super.createCellConfig();
        // Registering this fragment makes the form call onDeleteButtonClicked for the multi-value
        // rows.
        cellConfig.put("FORM_MULTI_VALUE_LISTENER", this);
        cellConfig.put("FORM_COLOR_LABEL", Color.BLACK);
        cellConfig.put("FORM_COLOR_LABEL_DISABLED", Color.WHITE);
        return cellConfig;
    }

    @Override
    public void initFormDescriptor() {
        super.initFormDescriptor();

        // A multi-value section that cannot add values, so the user can only change or remove the
        // rows built below.
        resourcesSection = SectionDescriptor.newInstance("selectedDates", getString(R.string.booking_selected_dates));
        resourcesSection.setMultivalueSection(true);
        resourcesSection.setCanAddValue(false);
        formDescriptor.addSection(resourcesSection);

        boolean allAvailable = true;
        boolean isBookable = true;

        // check whether any date was booked before and whether any unbooked date still has resources
        for (int i = 0; i < bookableDates.size(); i++) {
            BookableDates date = bookableDates.get(i);
            // Example: one date booked before and one free date with two resources give
            // allAvailable false and isBookable false, so the warning dialog shows and the confirm
            // item is enabled.
            if (date.bookedBefore) {
                allAvailable = false;
            } else if (date.availableResources.size() > 0) {
                isBookable = false;
            }
        }

        for (int i = 0; i < bookableDates.size(); i++) {
            final BookableDates date = bookableDates.get(i);
            // The tag is the raw calendar date; confirmBooking uses it as the key for that date's
            // choice.
            RowDescriptor row = RowDescriptor.newInstance(date.calendarDate, "selectorPickerDialog", date.calendarDate);
            // The picker offers only this date's resources, reached through the final local.
            row.setDataSource(new DataSource() {
                @Override
                public void loadData(DataSourceListener listener) {
                    listener.onDataSourceLoaded(date.availableResources);
                }
            });

            HashMap<String, Object> config = createCellConfig();
            config.put("BACKGROUND_COLOR", Color.WHITE);
            // Dates with nothing free are disabled and not required, so validation passes over
            // them and confirmBooking leaves them out; they get a translucent red background.
            if (date.availableResources.size() == 0) {
                row.setRequired(false);
                row.setDisabled(true);
                if (date.bookedBefore) {
                    row.setTitle(String.format("%s (%s) \n%s", date.calendarDateDisplay(), date.bookedPerson, getString(R.string.booking_booked)));
                } else {
                    row.setTitle(String.format("%s\n%s", date.calendarDateDisplay(), getString(R.string.booking_not_bookable)));
                }

                config.put("BACKGROUND_COLOR", 0x99FF0000);
            } else {
                row.setRequired(true);
                // A resourceID other than -1 means one resource was already chosen, so the title
                // reports availability; otherwise the user is prompted to pick.
                if (bookingRequest.resourceID != -1) {
                    if (!date.bookedBefore)
                        row.setTitle(String.format("%s\n%s", date.calendarDateDisplay(), getString(R.string.booking_available)));
                    else {
                        row.setTitle(String.format("%s (%s) \n%s", date.calendarDateDisplay(), date.bookedPerson, getString(R.string.booking_booked)));

                        // Translucent yellow marks a date booked before that still offers a
                        // resource.
                        config.put("BACKGROUND_COLOR", 0x99F7DD89);
                    }
                } else {
                    row.setTitle(String.format("%s\n%s", date.calendarDateDisplay(), getString(R.string.booking_press_to_select)));
                }

                // The first resource is preselected, so a required row is valid unless the user
                // removes its value.
                row.setValue(new Value<>(date.availableResources.get(0)));
            }

            resourcesSection.addRow(row, config);
        }

        formManager = new FormManager();
        // The form is set up only after every row has been added.
        formManager.setup(formDescriptor, listView, getActivity());

        if (!allAvailable) {
            UIHelpers.showMessageDialog(getActivity(), R.string.booking_not_all_avail_title, R.string.booking_not_all_avail_message, null);
        }

        if (!isBookable) {
            setHasOptionsMenu(true);
        }
        // The item shows only when some date not booked before has a resource; dates that are all
        // booked before, or an empty list, leave it hidden.
        confirmable = !isBookable;
    }

    public void confirmBooking() {
        UIHelpers.showConfirmDialog(getActivity(), R.string.booking_confirm, R.string.booking_confirm_message, new Runnable() {
            @Override
            public void run() {
                showProgress(false);

                JsonObject data = new JsonObject();

                // Adds one entry per enabled row, keyed by its date tag, as {"<tag>":
                // {"resourceID": 7}}.
                for (RowDescriptor row : resourcesSection.getRows()) {
                    if (row.getDisabled())
                        continue;

                    // Enabled rows are required and were validated before this dialog, so each
                    // should hold a BookingResources value.
                    BookingResources rsc = (BookingResources)row.getValue().getValue();

                    JsonObject json = new JsonObject();
                    json.addProperty("resourceID", rsc.resourceID);
                    data.add(row.getTag(), json);
                }

                BookingManager.saveBookingRequests(bookingRequest.toJson(), data.toString(), new AppManager.GetJsonCallback() {
                    @Override
                    public void onResult(JsonElement json) {
                        hideProgress();

                        boolean shouldShowError = false;
                        if (json != null) {
                            JsonObject jsonObj = json.getAsJsonObject();
                            // success true with resultCode 0 means booked; any other resultCode is
                            // still a success but shows the pending message. Both return to
                            // BookingMainFragment.
                            if (jsonObj.get("success").getAsBoolean()) {
                                jsonObj = jsonObj.get("data").getAsJsonObject();
                                int resultCode = jsonObj.get("resultCode").getAsInt();
                                if (resultCode == 0) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.booking_success, R.string.booking_success_message, new Runnable() {
                                        @Override
                                        public void run() {
                                            switchFragment(new BookingMainFragment());
                                        }
                                    });
                                } else {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.booking_success, R.string.booking_pending_message, new Runnable() {
                                        @Override
                                        public void run() {
                                            switchFragment(new BookingMainFragment());
                                        }
                                    });
                                }
                            } else {
                                // success false and a null response both end in the failure dialog
                                // below.
                                shouldShowError = true;
                            }
                        } else {
                            shouldShowError = true;
                        }

                        if (shouldShowError) {
                            UIHelpers.showMessageDialog(getActivity(), R.string.booking_failed, R.string.booking_failed_message, null);
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        hideProgress();

                        UIHelpers.showMessageDialog(getActivity(), R.string.booking_failed, R.string.booking_failed_message, null);
                    }
                });
            }
        });
    }

    public boolean validateSelection() {
        // Only the first failing row is reported, named by its date tag.
        List<RowValidationError> errors = formDescriptor.getFormValidation(getActivity()).getRowValidationErrors();
        if (errors.size() > 0) {
            FormItemDescriptor descriptor = errors.get(0).getRowDescriptor();
            UIHelpers.showMessageDialog(getActivity(), getString(R.string.error_title), String.format(getString(R.string.booking_error_select_resource), descriptor.getTag()), null);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() must be non-null here; saved state, read next, takes precedence over the
        // arguments.
        if (getArguments().containsKey("form")) {
            bookingRequest = (BookingRequestForm)getArguments().getSerializable("form");
        }
        if (savedInstanceState != null) {
            bookingRequest = (BookingRequestForm)savedInstanceState.getSerializable("form");
        }

        // Without a form nothing is requested and no rows are built.
        if (bookingRequest != null) {
            showProgress(false);
            bookableDates = new ArrayList<>();
            BookingManager.getBookableResources(bookingRequest.toJson(), new AppManager.GetJsonCallback() {
                @Override
                public void onResult(JsonElement json) {
                    hideProgress();

                    // A null result (a refused request) leaves the screen as an error does.
                    if (json == null || json.isJsonNull()) return;
                    // Cleared before the refill, so a repeated result does not duplicate dates.
                    bookableDates.clear();
                    JsonArray array = json.getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        JsonObject obj = array.get(i).getAsJsonObject();
                        BookableDates bookableDate = APIHttpClient.parseObject(obj, BookableDates.class);
                        bookableDates.add(bookableDate);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The form is built on the UI thread because it sets up the list view
                            // and may enable the options menu.
                            initFormDescriptor();
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    // On error the form is not built, so confirmable keeps its earlier value.
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.booking, menu);

        MenuItem btnMenuItem = menu.findItem(R.id.actionButton);
        btnMenuItem.setTitle(R.string.booking_confirm);
    }

    @Override
    public void onDeleteButtonClicked(RowDescriptor rowDescriptor, final Runnable completionBlock) {
        // A row with no value is removed at once; a row with a value goes to a confirm dialog that
        // is handed the completion block.
        if (rowDescriptor.getValue() == null) {
            completionBlock.run();
        } else {
            UIHelpers.showConfirmDialog(getActivity(), getString(R.string.confirm_delete_title), String.format(getString(R.string.confirm_delete_message_parameter), rowDescriptor.getTag()), completionBlock);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The event is consumed whether or not validation passes; a failed validation shows its
        // dialog and sends nothing.
        if (item.getItemId() == R.id.actionButton) {
            if (validateSelection()) {
                confirmBooking();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the confirm action while paused; onResume shows it again when the form has it.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.booking_confirm_booking);
        // Brings back the item hidden in onPause, only if the form enabled it.
        setHasOptionsMenu(confirmable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onActivityCreated, ahead of the arguments.
        outState.putSerializable("form", bookingRequest);
    }
}
