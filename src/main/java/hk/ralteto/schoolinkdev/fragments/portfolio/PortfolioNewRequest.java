/*
 * Builds and submits the form for a new portfolio activity request, using the row fields, option
 * lists and helpers it inherits from BasePortfolioFormFragment. onActivityCreated picks the user
 * and builds the school-year options, then calls loadSections. onSectionsLoaded fetches the
 * category types from the server and then calls loadRoles. initFormDescriptor lays out the form
 * sections and their rows and binds them to the list through a FormManager. The menu's action
 * button calls submitForm, which reads the form values, validates them in a fixed order and posts
 * a multipart request. On a success reply it shows a dialog and then switches to the portfolio
 * main screen.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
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
import com.quemb.qmbform.descriptor.ImageDelegate;
import com.quemb.qmbform.descriptor.ImageDelegateListener;
import com.quemb.qmbform.descriptor.MultiValueDelegate;
import com.quemb.qmbform.descriptor.OnFormRowValueChangedListener;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BasePortfolioFormFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioApprovalTeacher;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

/**
 * Row descriptors, option lists such as locations, roles, years and approvalTeachers, and the
 * valid flag are fields of the base class, shared between form building, validation and
 * submission.
 */
public class PortfolioNewRequest extends BasePortfolioFormFragment implements
        OnFormRowClickListener, OnFormRowValueChangedListener {

    /**
     * Set in onActivityCreated; needsApproval, canEnterServiceHours and the userID part of the
     * submitted body all read it.
     */
    AppUser appUser;

    /**
     * Remembers which attachment row is waiting for a picture, from its pickImage call until
     * onGetImage delivers the image.
     */
    ImageDelegateListener imageListener;

    @Override
    public void initFormDescriptor() {
        // The base setup runs before this method adds any section to formDescriptor.
        super.initFormDescriptor();

        // Attachments
        sectionAttachments = SectionDescriptor.newInstance("attachments", getString(R.string.portfolio_attachments));
        // A multi-value section lets the user add more attachment rows. The delegate runs for each
        // added row and gives it its own image delegate.
        sectionAttachments.setMultivalueSection(true);
        sectionAttachments.setmMultiValueDelegate(new MultiValueDelegate() {
            @Override
            public void onAddedRow(RowDescriptor row) {
                row.setImageDelegate(new ImageDelegate() {
                    @Override
                    public void pickImage(ImageDelegateListener listener) {
                        // The row's listener is stored before the picture dialog opens, so the
                        // chosen image can be routed back to this row in onGetImage.
                        imageListener = listener;
                        showChoosePictureDialog();
                    }
                });

            }
        });
        formDescriptor.addSection(sectionAttachments);

        // A saved "attachments" value must be a HashMap from row tag to image value, because of
        // the unchecked cast. Each entry restores one image row. Without a saved value, the
        // section starts with a single empty row tagged "attachment".
        if (hasFormValue("attachments")) {
            HashMap<String, String> attachments = (HashMap<String, String>) getFormValue("attachments");
            for (Map.Entry<String, String> entry : attachments.entrySet()) {
                RowDescriptor attachmentRow = RowDescriptor.newInstance(entry.getKey(), "image", getString(R.string.portfolio_choose_picture), new Value<>(entry.getValue()));
                sectionAttachments.addRow(attachmentRow);
            }
        } else {
            RowDescriptor attachmentRow = RowDescriptor.newInstance("attachment", "image", getString(R.string.portfolio_choose_picture));
            sectionAttachments.addRow(attachmentRow);
        }

        // General Information
        sectionGeneral = SectionDescriptor.newInstance("general", getString(R.string.portfolio_general_information));
        formDescriptor.addSection(sectionGeneral);

        // Like the rows below, the row starts from any saved form value for its tag via
        // getValueDescriptor.
        locationRow = RowDescriptor.newInstance("location", "selectorPickerDialog", getString(R.string.portfolio_location), getValueDescriptor("location"));
        locationRow.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(locations);
            }
        });
        locationRow.setRequired(true);
        // An inside-only upload section presets the first location, and an outside-only one
        // presets the second. Those cases need locations to hold at least one or two entries.
        if (this.studentUploadSection.isInside())
            locationRow.setValue(new Value<>(this.locations.get(0)));
        else if (this.studentUploadSection.isOutside())
            locationRow.setValue(new Value<>(this.locations.get(1)));
        // The row can be edited only when the section allows both places. Otherwise the preset
        // location stays fixed.
        if (!this.studentUploadSection.isBoth())
            locationRow.setDisabled(true);
        sectionGeneral.addRow(locationRow);

        programmeNameEngRow = RowDescriptor.newInstance("programmeNameEng", "textViewInline", getString(R.string.portfolio_programme_name_eng), getValueDescriptor("programmeNameEng"));
        sectionGeneral.addRow(programmeNameEngRow);

        programmeNameChiRow = RowDescriptor.newInstance("programmeNameChi", "textViewInline", getString(R.string.portfolio_programme_name_chi), getValueDescriptor("programmeNameChi"));
        sectionGeneral.addRow(programmeNameChiRow);

        organisationRow = RowDescriptor.newInstance("organisation", "textViewInline", getString(R.string.portfolio_organisation), getValueDescriptor("organisation"));
        sectionGeneral.addRow(organisationRow);

        // Optional Information
        sectionOptional = SectionDescriptor.newInstance("optional", getString(R.string.portfolio_optional_information));
        formDescriptor.addSection(sectionOptional);

        descriptionRow = RowDescriptor.newInstance("description", "textViewInline", getString(R.string.portfolio_description), getValueDescriptor("description"));
        sectionOptional.addRow(descriptionRow);

        prizeNameEng = RowDescriptor.newInstance("prizeNameEng", "textViewInline", getString(R.string.portfolio_prizes_name), getValueDescriptor("prizeNameEng"));
        sectionOptional.addRow(prizeNameEng);

        prizeNameChi = RowDescriptor.newInstance("prizeNameChi", "textViewInline", getString(R.string.portfolio_prizes_name_chi), getValueDescriptor("prizeNameChi"));
        sectionOptional.addRow(prizeNameChi);

        // Category
        sectionCategory = SectionDescriptor.newInstance("category", getString(R.string.portfolio_category));
        formDescriptor.addSection(sectionCategory);

        // Adds one checkbox row per category type, tagged with the category name. The form values
        // are therefore keyed by each category's name.
        for (int i = 0; i < categoryTypes.size(); i++) {
            RowDescriptor categoryRow = RowDescriptor.newInstance(categoryTypes.get(i).getName(), "booleanCheck", categoryTypes.get(i).toString(), getValueDescriptor(categoryTypes.get(i).getName()));
            sectionCategory.addRow(categoryRow);
        }

        // Approval Teacher
        if (needsApproval()) {
            // The teacher section exists only when needsApproval is true. That is why validateForm
            // checks "approvalTeacher" only under the same condition.
            sectionApprovalTeacher = SectionDescriptor.newInstance("approvalTeacher", getString(R.string.portfolio_approval_teacher));
            formDescriptor.addSection(sectionApprovalTeacher);

            PortfolioApprovalTeacher found = null;
            // A default ID of -1 or lower skips the search. A default ID with no matching teacher
            // also leaves found as null, so the row starts empty. For example, a default of 12
            // preselects the teacher whose teacherID is 12.
            if (this.studentUploadSection.defaultApprovalTeacherID > -1) {
                for (int i = 0; i < approvalTeachers.size(); i++) {
                    if (approvalTeachers.get(i).teacherID == this.studentUploadSection.defaultApprovalTeacherID) {
                        found = approvalTeachers.get(i);
                        break;
                    }
                }
            }
            approvalTeacher = RowDescriptor.newInstance("approvalTeacher", "selectorPickerDialog", getString(R.string.portfolio_approval_teacher), new Value(found));
            approvalTeacher.setDataSource(new DataSource<SchoolStringOption>() {
                @Override
                public void loadData(DataSourceListener dataSourceListener) {
                    dataSourceListener.onDataSourceLoaded(approvalTeachers);
                }
            });
            approvalTeacher.setRequired(true);
            sectionApprovalTeacher.addRow(approvalTeacher);
        }

        // Roles
        sectionRole = SectionDescriptor.newInstance("participatingRole", getString(R.string.portfolio_participating_role));
        formDescriptor.addSection(sectionRole);

        role = RowDescriptor.newInstance("participatingRole", "selectorPickerDialog", getString(R.string.portfolio_participating_role), getValueDescriptor("participatingRole"));
        role.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(roles);
            }
        });
        role.setRequired(true);
        sectionRole.addRow(role);

        // Date Range
        sectionDates = SectionDescriptor.newInstance("date", getString(R.string.portfolio_start_date));
        formDescriptor.addSection(sectionDates);

        // The start and end pickers both load the same years list built in onActivityCreated.
        startYear = RowDescriptor.newInstance("startSchoolYear", "selectorPickerDialog", getString(R.string.portfolio_start_school_year), getValueDescriptor("startSchoolYear"));
        startYear.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(years);
            }
        });
        startYear.setRequired(true);
        sectionDates.addRow(startYear);

        endYear = RowDescriptor.newInstance("endSchoolYear", "selectorPickerDialog", getString(R.string.portfolio_end_school_year), getValueDescriptor("endSchoolYear"));
        endYear.setDataSource(new DataSource<SchoolStringOption>() {
            @Override
            public void loadData(DataSourceListener dataSourceListener) {
                dataSourceListener.onDataSourceLoaded(years);
            }
        });
        endYear.setRequired(true);
        sectionDates.addRow(endYear);

        // With no saved end date, the row defaults to the current date and time.
        endDate = RowDescriptor.newInstance("endDate", "date", getString(R.string.portfolio_end_date), hasFormValue("endDate") ? getValueDescriptor("endDate") : new Value<>(new Date()));
        endDate.setRequired(true);
        sectionDates.addRow(endDate);

        // Must run after endDate exists, because it writes that row's cell config.
        setDateRange(new Date());

        // The hours row is added only when canEnterServiceHours allows it, so "serviceHours" may
        // be absent from the form values.
        if (canEnterServiceHours()) {
            serviceHours = RowDescriptor.newInstance("serviceHours", "numberInline", getString(R.string.portfolio_service_hours), getValueDescriptor("serviceHours"));
            sectionDates.addRow(serviceHours);
        }

        // The FormManager renders formDescriptor into listView and reports row clicks and value
        // changes back to this fragment.
        formManager = new FormManager();
        formManager.setup(formDescriptor, listView, getActivity());
        formManager.setOnFormRowClickListener(this);
        formManager.setOnFormRowValueChangedListener(this);
    }

    @Override
    public void onSectionsLoaded() {
        // The list is replaced before the fetch, so a repeated load starts from empty rather than
        // appending to old entries.
        this.categoryTypes = new ArrayList<>();
        PortfolioManager.getSlpCategories(new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // On failure loadRoles is not reached, and the user sees the network error dialog.
                hideProgress();
                UIHelpers.showNetworkErrorDialog(getActivity(), null);
            }

            @Override
            public void onResult(JsonElement element) {
                // The reply must be a JSON array. Each element is parsed into a
                // PortfolioCategoryType in array order, and only then is loadRoles called, so
                // roles load after the categories.
                JsonArray jsonList = element.getAsJsonArray();
                for (int i = 0; i < jsonList.size(); i++) {
                    PortfolioCategoryType object = APIHttpClient.parseObject(jsonList.get(i).getAsJsonObject(), PortfolioCategoryType.class);
                    categoryTypes.add(object);
                }
                loadRoles();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A "userID" argument takes precedence over an "appUser" argument. If arguments exist but
        // hold neither key, appUser keeps its current value. With no arguments at all, the default
        // user is used.
        if (getArguments() != null) {
            if (getArguments().containsKey("userID"))
                appUser = AppUser.findUser(getArguments().getInt("userID"));
            else if (getArguments().containsKey("appUser"))
                appUser = (AppUser) getArguments().getSerializable("appUser");
        } else {
            appUser = AppUser.getDefaultUser();
        }

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        years = new ArrayList<>();
        // Produces ten options for the years from six before the current one to three after it.
        // For current year Y, the first option is labelled "Y-6 - Y-5" with value Y-6, and the
        // last is labelled "Y+3 - Y+4" with value Y+3.
        for (int i = currentYear - 6; i < currentYear + 4; i++) {
            String label = String.format("%d - %d", i, i + 1);
            YearStringOption year = new YearStringOption(label, i);
            years.add(year);
        }
        // Runs after appUser and the years list are both set.
        loadSections();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The inflated portfolio menu holds the actionButton item that onOptionsItemSelected turns
        // into submitForm.
        inflater.inflate(R.menu.portfolio, menu);
    }

    @Override
    public void onGetImage(String encodedImage) {
        // Hands the encoded picture to the row that asked for it. Clearing the listener afterwards
        // ties each pick to a single row.
        imageListener.onPickImage(encodedImage);
        imageListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionButton) {
            // The click is still passed on to the superclass after submitting.
            submitForm();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The options menu is shown only while the fragment is resumed. onResume turns it back on.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.portfolio_new_request);
        setHasOptionsMenu(true);
    }

    /**
     * Only the first loaded section's allowStudentInputHours flag is consulted, and it must equal
     * 1. With no sections the result is false.
     */
    public boolean canEnterServiceHours() {
        return this.appUser.canApplyPortfolio()
                && this.sections.size() > 0
                && this.sections.get(0).allowStudentInputHours == 1;
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure. That failure sets valid
     * to false and shows one error dialog. The method never sets valid to true, so the caller must
     * reset it beforehand.
     */
    public void validateForm() {
        // Attachments fail when they are absent or form an empty List.
        if (enteredValues.get("attachments") == null || ((List) enteredValues.get("attachments")).size() == 0) {
            valid = false;
            showNoAttachmentError();
        } else if (enteredValues.get("location") == null) {
            System.out.println("location fail");
            valid = false;
            showNullBlockError();
        } else if (enteredValues.get("startSchoolYear") == null) {
            System.out.println("startyear fail");
            valid = false;
            showNullBlockError();
        } else if (enteredValues.get("endSchoolYear") == null) {
            System.out.println("endyear fail");
            valid = false;
            showNullBlockError();
        } else if (((YearStringOption) enteredValues.get("startSchoolYear")).value > ((YearStringOption) enteredValues.get("endSchoolYear")).value) {
            System.out.println("year fail");
            valid = false;
            showNumberFailError();
        } else if (enteredValues.get("programmeNameEng") == null) {
            System.out.println("activityeng fail");
            valid = false;
            showNullBlockError();
        } else if (enteredValues.get("programmeNameChi") == null) {
            System.out.println("activitychi fail");
            valid = false;
            showNullBlockError();
        } else if (enteredValues.get("organisation") == null) {
            System.out.println("organisat fail");
            valid = false;
            showNullBlockError();
        } else if (enteredValues.get("location") == null) {
            System.out.println("location fail");
            valid = false;
            showNullBlockError();
        } else if (enteredValues.get("participatingRole") == null) {
            System.out.println("role fail");
            valid = false;
            showNullBlockError();
        } else if (needsApproval() && enteredValues.get("approvalTeacher") == null) {
            System.out.println("approval teacher fail");
            valid = false;
            showNullBlockError();
        }

        // The category check runs only after every field passed. It fails when every category's
        // ticked flag is false. For example, with three categories all unticked, the count reaches
        // 3 on the last pass and the error shows. An empty category list never fails.
        if(valid) {
            untickedCategoryCount = 0;
            for(int i = 0; i<categoryTypes.size(); i++) {
                if (categoryTypes.get(i).ticked == false)
                    untickedCategoryCount++;
                if (untickedCategoryCount == categoryTypes.size()) {
                    valid = false;
                    showNullBlockError();
                    System.out.println("category fail");
                }
            }
        }
    }

    public boolean needsApproval() {
        // Only the first loaded section's needApproval flag is consulted, and it must equal 1.
        // With no sections the result is false.
        return this.appUser.canApplyPortfolio()
                && this.sections.size() > 0
                && this.sections.get(0).needApproval == 1;
    }

    public void submitForm() {
        // The values are read once, and both validation and the request body use this snapshot.
        enteredValues = formDescriptor.getFormValues();

        // Validation can only clear the flag, so it starts at true on each submission.
        valid = true;
        validateForm();

        if (valid) {
            showProgress(false);

            MultipartBody.Builder builder = buildMultipartBody(enteredValues);
            // The user's ID is added to the body built from the entered values.
            builder.addFormDataPart("userID", Integer.toString(this.appUser.userID));

            PortfolioManager.createActivity(builder.build(), new AppManager.GetJsonCallback() {
                @Override
                public void onError(Exception e) {
                    System.out.print(e);
                    hideProgress();
                    UIHelpers.showNetworkErrorDialog(getActivity(), null);
                }

                @Override
                public void onResult(JsonElement element) {
                    System.out.println(element);
                    // Navigates away only when the server reports success; a refusal shows an error.
                    if (element != null) {
                        JsonObject object = element.getAsJsonObject();
                        // The "data" member is dropped before logging-free use. The reply must
                        // still hold a boolean "success" member, or reading it throws.
                        object.remove("data");
                        if (object.get("success").getAsBoolean()) {
                            hideProgress();
                            // The fragment switches to PortfolioMainFragment only when the
                            // dialog's runnable runs, not as soon as the reply arrives.
                            UIHelpers.showMessageDialog(
                                    getActivity(),
                                    R.string.portfolio_success,
                                    R.string.portfolio_form_save_success, new Runnable() {
                                        @Override
                                        public void run() {
                                            switchFragment(new PortfolioMainFragment());
                                        }
                                    });
                        } else {
                            hideProgress();
                            // The reply can arrive after the fragment is detached. The isAdded
                            // check keeps getString and getActivity from being used then.
                            if (isAdded()) UIHelpers.showMessageDialog(getActivity(), getString(R.string.error_title), null, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Limits the end-date picker to six years before through four years after startingPoint,
     * matching the span of the school-year options. For example, a starting point in year Y allows
     * dates from year Y-6 to year Y+4.
     */
    protected void setDateRange(Date startingPoint) {
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(startingPoint);
        minDate.add(Calendar.YEAR, -6);

        Calendar maxDate = Calendar.getInstance();
        maxDate.setTime(startingPoint);
        maxDate.add(Calendar.YEAR, 4);

        HashMap<String, Object> dateConfig = createCellConfig();
        dateConfig.put("FORM_DATE_PICKER_MIN_DATE", minDate.getTime());
        dateConfig.put("FORM_DATE_PICKER_MAX_DATE", maxDate.getTime());
        // The limits apply only to the endDate row's cell config.
        endDate.setCellConfig(dateConfig);
    }

    /**
     * Row clicks need no handling here, because the picker and date rows open through the form
     * library itself.
     */
    @Override
    public void onFormRowClick(FormItemDescriptor descriptor) {}
}
