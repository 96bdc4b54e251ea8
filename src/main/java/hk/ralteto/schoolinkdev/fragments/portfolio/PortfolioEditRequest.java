/*
 * Lets a user view and edit one existing portfolio activity request, then save or delete it
 * through PortfolioManager. onCreate copies the launch arguments into fields and seeds the
 * attachments form value, and onActivityCreated fills the start and end school-year option lists
 * before calling loadSections. After that, onSectionsLoaded fetches category types,
 * loadCategoryRecords fetches this activity's category links, and loadRoles is then called.
 * initFormDescriptor turns those fields and lists into form sections and rows, disabling them when
 * isEditable is false. The save menu item runs validateForm and posts a multipart update, the
 * delete item confirms and deletes, and editability, approval and service-hour rules all depend on
 * the first loaded section matching sectionId.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BasePortfolioFormFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioApprovalTeacher;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryRecord;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

/**
 * Listens to its own form through the row click and value-change listener interfaces, which
 * initFormDescriptor registers on the FormManager.
 */
public class PortfolioEditRequest extends BasePortfolioFormFragment implements OnFormRowClickListener, OnFormRowValueChangedListener {

	AppUser user;
	String activityId;
	String sectionId;
	/**
	 * Reset to true by submitForm before each validation. validateForm clears it on the first
	 * failed check.
	 */
	boolean isValid = true;
	String programmeNameEng;
	String programmeNameChiText;
	String descriptionText;
	String prizeNameEngText;
	String prizeNameChiText;
	String locationText;
	String startYearText;
	String endYearText;
	String organisationText;
	String endDateText;
	/**
	 * Holds the parsed roleID argument, or -1 when none was passed. initFormDescriptor uses it to
	 * pick the preselected role.
	 */
	int roleId;
	/**
	 * Set only when roleId matches an entry in roles. It then holds that entry's position in the
	 * list.
	 */
	int roleIndex;
	/**
	 * Holds the parsed approvalTeacherID argument, or -1 when absent, which skips the teacher
	 * lookup in initFormDescriptor.
	 */
	int approvalTeacherId;
	String approvalStatus;
	Date endDateValue;
	String serviceHoursText;
	PortfolioRole selectedRole;
	/**
	 * Snapshot of the form values taken at the start of submitForm. validateForm reads it and the
	 * multipart body is built from it.
	 */
	Map<String, Object> submittedValues;
	/**
	 * Holds the listener of the image row waiting for a picture, from pickImage until onGetImage
	 * hands it a path.
	 */
	ImageDelegateListener imageListener;
	ArrayList<String> attachmentPaths;
	private List<PortfolioCategoryRecord> categoryRecords;
	private List<YearStringOption> startYearOptions;
	private List<YearStringOption> endYearOptions;
	/**
	 * Scratch flag for the category loop in initFormDescriptor. It is reset for each category type
	 * and tells whether that type already got a ticked row.
	 */
	boolean categoryTicked = false;
	/**
	 * Parsed from the mainSectionID argument. The edit menu is inflated only when it equals
	 * sectionId.
	 */
	int mainSectionId = -1;

	/**
	 * True only when the user can apply for portfolios, at least one section is loaded, the first
	 * section's ID equals sectionId and that section has needApproval set to 1. sectionId must
	 * parse as an integer, or parseInt throws.
	 */
	public boolean isApprovalRequired() {
		return user.canApplyPortfolio() && sections.size() > 0 && sections.get(0).sectionID == Integer.parseInt(sectionId) && sections.get(0).needApproval == 1;
	}
	/**
	 * Validates the current form values and, if they pass, sends the update. Progress is shown
	 * before the request. On success a dialog is shown on the UI thread and dismissing it pops
	 * this screen.
	 */
	public void submitForm() {
		submittedValues = formDescriptor.getFormValues();

		isValid = true;
		validateForm();

		if (isValid) {
			showProgress(false);
			MultipartBody.Builder builder = buildMultipartBody(submittedValues);
			// userID and activityID are appended to the fields built from the form values, so the
			// server knows which record to update.
			builder.addFormDataPart("userID", Integer.toString(user.userID));
			builder.addFormDataPart("activityID", activityId);

			PortfolioManager.updatePortfolioActivity(builder.build(), new AppManager.GetJsonCallback() {
				@Override
				public void onResult(JsonElement jsonElement) {
					if (jsonElement != null) {
						System.out.println(jsonElement);
						JsonObject jsonObject = jsonElement.getAsJsonObject();
						// The response must be an object with a boolean "success" member. A false
						// value leads to the error dialog below.
						if (jsonObject.get("success").getAsBoolean()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hideProgress();
									UIHelpers.showMessageDialog(
											getActivity(),
											R.string.portfolio_success,
											R.string.portfolio_form_save_success, new Runnable() {
												@Override
												public void run() {
													popFragment();
												}
											});
								}
							});
						} else {
							hideProgress();
							// isAdded guards getString and getActivity, which need the fragment to
							// still be attached.
							if (isAdded()) UIHelpers.showMessageDialog(getActivity(), getString(R.string.error_title), null, null);
						}
					}
				}
				@Override
				public void onError(Exception e) {
					hideProgress();
					UIHelpers.showNetworkErrorDialog(getActivity(), null);
				}
			});
		}
	}

	/**
	 * The picker allows six years before and four years after the given date. For example,
	 * 2021-03-15 allows 2015-03-15 to 2025-03-15. The config goes on the endDate row, so that row
	 * must be created before this is called.
	 */
	protected void setDatePickerRange(Date dateTime) {
		Calendar minDate = Calendar.getInstance();
		minDate.setTime(dateTime);
		minDate.add(Calendar.YEAR, -6);
		Calendar maxDate = Calendar.getInstance();
		maxDate.setTime(dateTime);
		maxDate.add(Calendar.YEAR, 4);

		HashMap<String, Object> cellConfig = createCellConfig();
		cellConfig.put("FORM_DATE_PICKER_MIN_DATE", minDate.getTime());
		cellConfig.put("FORM_DATE_PICKER_MAX_DATE", maxDate.getTime());

		endDate.setCellConfig(cellConfig);
	}

	/**
	 * Uses the same user and first-section gate as isApprovalRequired, but checks
	 * allowStudentInputHours instead of needApproval.
	 */
	public boolean canInputServiceHours() {
		return user.canApplyPortfolio() && sections.size() > 0 && sections.get(0).sectionID == Integer.parseInt(sectionId) && sections.get(0).allowStudentInputHours == 1;
	}

	@Override
	public void initFormDescriptor() {

		// The base setup runs first, and only then are sections added to formDescriptor.
		super.initFormDescriptor();

		// The inside option has value 0 and the outside option has value 1. The location row below
		// picks between them by list position.
		locations = new ArrayList<>();
		locations.add(new SchoolStringOption(getString(R.string.portfolio_inside), 0));
		locations.add(new SchoolStringOption(getString(R.string.portfolio_outside), 1));

		sectionAttachments = SectionDescriptor.newInstance("attachments", getString(R.string.portfolio_attachments));
		// A multi-value section lets the user add more image rows. Each added row gets a delegate
		// that stores its listener and opens the picture chooser, and onGetImage later answers
		// that listener.
		sectionAttachments.setMultivalueSection(true);
		sectionAttachments.setmMultiValueDelegate(new MultiValueDelegate() {
			@Override
			public void onAddedRow(RowDescriptor rowDescriptor) {
				rowDescriptor.setImageDelegate(new ImageDelegate() {
					@Override
					public void pickImage(ImageDelegateListener imageDelegateListener) {
						imageListener = imageDelegateListener;
						showChoosePictureDialog();
					}
				});
			}
		});

		formDescriptor.addSection(sectionAttachments);
		// onCreate stores attachments as keys attachment1..N mapped to absolute URLs, so two paths
		// give rows keyed "attachment1" and "attachment2". HashMap iteration order decides the row
		// order. An empty or missing map gives one blank row keyed "attachment".
		if (hasFormValue("attachments")) {
			HashMap<String, String> values = (HashMap<String, String>) getFormValue("attachments");
			if (values.size()>0) {
				for (Map.Entry<String, String> entry : values.entrySet()) {
					RowDescriptor rowDescriptor = RowDescriptor.newInstance(entry.getKey(), "image",
							getString(R.string.portfolio_choose_picture), new Value(entry.getValue()));
					addRowWithEditability(sectionAttachments, rowDescriptor);
				}
			} else {
				RowDescriptor rowDescriptor = RowDescriptor.newInstance("attachment", "image",
						getString(R.string.portfolio_choose_picture));
				addRowWithEditability(sectionAttachments, rowDescriptor);
			}
		} else {
			RowDescriptor rowDescriptor = RowDescriptor.newInstance("attachment", "image",
					getString(R.string.portfolio_choose_picture));
			addRowWithEditability(sectionAttachments, rowDescriptor);
		}

		sectionGeneral = SectionDescriptor.newInstance("general", getString(R.string.portfolio_general_information));
		formDescriptor.addSection(sectionGeneral);

		// The exact values "InsideSchool" and "OutsideSchool" map to option values 0 and 1 of the
		// locations list; any other or missing location leaves the row empty.
		if ("InsideSchool".equals(locationText)) {
            locationRow = RowDescriptor.newInstance("location", "selectorPickerDialog",
					getString(R.string.portfolio_location), new Value(locations.get(0)));
        } else if ("OutsideSchool".equals(locationText)) {
            locationRow = RowDescriptor.newInstance("location", "selectorPickerDialog",
					getString(R.string.portfolio_location), new Value(locations.get(1)));
        } else {
			locationRow = RowDescriptor.newInstance("location", "selectorPickerDialog",
					getString(R.string.portfolio_location));
		}
		locationRow.setDataSource(new DataSource<SchoolStringOption>() {
			@Override
			public void loadData(DataSourceListener listener) {
				listener.onDataSourceLoaded(locations);
			}
		});
		// The location picker is locked when the upload section does not allow both locations, and
		// also whenever the form is not editable.
		if (studentUploadSection != null) {
			if (!studentUploadSection.isBoth()) {
				locationRow.setDisabled(true);
			}
		}
		if (!isEditable()) {
			locationRow.setDisabled(true);
		}
		sectionGeneral.addRow(locationRow);

		programmeNameEngRow = RowDescriptor.newInstance("programmeNameEng", "textViewInline",
				getString(R.string.portfolio_programme_name_eng), new Value(programmeNameEng));
		if (!isEditable()) {
			programmeNameEngRow.setDisabled(true);
		}
		sectionGeneral.addRow(programmeNameEngRow);

		this.programmeNameChiRow = RowDescriptor.newInstance("programmeNameChi", "textViewInline",
				getString(R.string.portfolio_programme_name_chi), new Value(programmeNameChiText));
		if (!isEditable()) {
			programmeNameChiRow.setDisabled(true);
		}
		sectionGeneral.addRow(programmeNameChiRow);

		organisationRow = RowDescriptor.newInstance("organisation", "textViewInline",
				getString(R.string.portfolio_organisation), new Value(organisationText));
		if (!isEditable()) {
			organisationRow.setDisabled(true);
		}
		sectionGeneral.addRow(organisationRow);

		sectionOptional = SectionDescriptor.newInstance("optional", getString(R.string.portfolio_optional_information));
		formDescriptor.addSection(sectionOptional);

		descriptionRow = RowDescriptor.newInstance("description", "textViewInline",
				getString(R.string.portfolio_description), new Value(descriptionText));
		if (!isEditable()) {
			descriptionRow.setDisabled(true);
		}
		sectionOptional.addRow(descriptionRow);

		prizeNameEng = RowDescriptor.newInstance("prizeNameEng", "textViewInline",
				getString(R.string.portfolio_prizes_name), new Value(prizeNameEngText));
		if (!isEditable()) {
			prizeNameEng.setDisabled(true);
		}
		sectionOptional.addRow(prizeNameEng);

		prizeNameChi = RowDescriptor.newInstance("prizeNameChi", "textViewInline",
				getString(R.string.portfolio_prizes_name_chi), new Value(prizeNameChiText));
		if (!isEditable()) {
			prizeNameChi.setDisabled(true);
		}
		sectionOptional.addRow(prizeNameChi);

		sectionCategory = SectionDescriptor.newInstance("category", getString(R.string.portfolio_category));
		formDescriptor.addSection(sectionCategory);

		// For each category type, the records list is searched for the same categoryID. A match
		// marks the type as ticked and adds a checked row; otherwise an unchecked row is added.
		// Rows are keyed by the type's name, and validateForm reads the types' ticked flags.
		for (int i = 0; i < categoryTypes.size(); i++) {
			categoryTicked = false;
			for (int j = 0; j < categoryRecords.size(); j++) {
				if (categoryTypes.get(i).categoryID == categoryRecords.get(j).categoryID) {
					categoryTypes.get(i).ticked = true;
					RowDescriptor rowDescriptor = RowDescriptor.newInstance(categoryTypes.get(i).getName(), "booleanCheck",
							categoryTypes.get(i).toString(), new Value(true));
					if (!isEditable()) {
						rowDescriptor.setDisabled(true);
					}
					sectionCategory.addRow(rowDescriptor);
					categoryTicked = true;
					break;
				}
			}
			if (!categoryTicked) {
				RowDescriptor rowDescriptor = RowDescriptor.newInstance(categoryTypes.get(i).getName(), "booleanCheck",
						categoryTypes.get(i).toString(), new Value(false));
				if (!isEditable()) {
					rowDescriptor.setDisabled(true);
				}
				sectionCategory.addRow(rowDescriptor);
			}
		}

		// The approval teacher section exists only when approval is required, and its row is then
		// required. validateForm checks it under the same condition.
		if (isApprovalRequired()) {
			sectionApprovalTeacher = SectionDescriptor.newInstance(
					"approvalTeacher", getString(R.string.portfolio_approval_teacher));
			formDescriptor.addSection(sectionApprovalTeacher);

			PortfolioApprovalTeacher selectedApprovalTeacher = null;
			// An approvalTeacherId with no match in approvalTeachers leaves the row's value null.
			if (approvalTeacherId > -1) {
				for (int i = 0; i < approvalTeachers.size(); i++) {
					if (approvalTeachers.get(i).teacherID == approvalTeacherId) {
						selectedApprovalTeacher = approvalTeachers.get(i);

						break;
					}
				}
			}
			approvalTeacher = RowDescriptor.newInstance("approvalTeacher", "selectorPickerDialog",
					getString(R.string.portfolio_approval_teacher),
					new Value(selectedApprovalTeacher));
			approvalTeacher.setDataSource(new DataSource<SchoolStringOption>() {
				@Override
				public void loadData(DataSourceListener listener) {
					listener.onDataSourceLoaded(approvalTeachers);
				}
			});
			approvalTeacher.setRequired(true);
			if (!isEditable()) {
				approvalTeacher.setDisabled(true);
			}
			sectionApprovalTeacher.addRow(approvalTeacher);
		}

		sectionRole = SectionDescriptor.newInstance("participatingRole", getString(R.string.portfolio_participating_role));
		formDescriptor.addSection(sectionRole);

		// roleId -1 means no role was passed. selectedRole stays as it was when no role matches.
		if (roleId > -1) {
			for (int i = 0; i < roles.size(); i++) {
				if (roles.get(i).roleID == roleId) {
					roleIndex = i;

					selectedRole = roles.get(i);
					break;
				}
			}
		}
		// selectedRole may still be null here, which leaves the required role picker empty.
		role = RowDescriptor.newInstance("participatingRole", "selectorPickerDialog",
				getString(R.string.portfolio_participating_role), new Value(selectedRole));
		role.setDataSource(new DataSource<SchoolStringOption>() {
			@Override
			public void loadData(DataSourceListener listener) {
				listener.onDataSourceLoaded(roles);
			}
		});
		role.setRequired(true);
		if (!isEditable()) {
			role.setDisabled(true);
		}
		sectionRole.addRow(role);

		sectionDates = SectionDescriptor.newInstance("date", getString(R.string.portfolio_start_date));
		formDescriptor.addSection(sectionDates);

		// startYearText must be numeric. The label spans two years, so 2022 gives "2022 - 2023".
		int startYearNumber = Integer.parseInt(startYearText);
		String startYearName = startYearNumber + " - " + (startYearNumber + 1);
		YearStringOption startYearOption = new YearStringOption(startYearName, startYearNumber);
		startYear = RowDescriptor.newInstance("startSchoolYear", "selectorPickerDialog",
				getString(R.string.portfolio_start_school_year), new Value(startYearOption));
		startYear.setDataSource(new DataSource<SchoolStringOption>() {
			@Override
			public void loadData(DataSourceListener listener) {
				listener.onDataSourceLoaded(startYearOptions);
			}
		});
		startYear.setRequired(true);
		if (!isEditable()) {
			startYear.setDisabled(true);
		}
		sectionDates.addRow(startYear);

		// endYearText must also be numeric. Its option label is built the same way, so 2023 gives
		// "2023 - 2024".
		int endYearNumber = Integer.parseInt(endYearText);
		String endYearName = endYearNumber + " - " + (endYearNumber + 1);
		YearStringOption endYearOption = new YearStringOption(endYearName, endYearNumber);
		endYear = RowDescriptor.newInstance("endSchoolYear", "selectorPickerDialog",
				getString(R.string.portfolio_end_school_year), new Value(endYearOption));
		endYear.setDataSource(new DataSource<SchoolStringOption>() {
			@Override
			public void loadData(DataSourceListener listener) {
				listener.onDataSourceLoaded(endYearOptions);
			}
		});
		endYear.setRequired(true);
		if (!isEditable()) {
			endYear.setDisabled(true);
		}
		sectionDates.addRow(endYear);

		// endDateValue is null when the endDate argument was missing or failed to parse, so the
		// row then starts empty.
		endDate = RowDescriptor.newInstance("endDate", "date",
				getString(R.string.portfolio_end_date), new Value(endDateValue));
		endDate.setRequired(true);
		if (!isEditable()) {
			endDate.setDisabled(true);
		}
		sectionDates.addRow(endDate);

		// The date picker range is set only when a parsed end date exists. It must come after
		// endDate is created because the config is written onto that row.
		if (endDateValue != null) {
			setDatePickerRange(endDateValue);
		}

		// Non-empty hours text is parsed as a float, so "2.5" becomes 2.5. Empty text keeps the
		// empty string as the row value. A non-numeric string would make parseFloat throw.
		if (canInputServiceHours()) {
			Value value = null;
			if (!serviceHoursText.isEmpty()) {
				float hours = Float.parseFloat(serviceHoursText);
				value = new Value(hours);
			} else {
				value = new Value(serviceHoursText);
			}
			serviceHours = RowDescriptor.newInstance("serviceHours", "numberInline",
					getString(R.string.portfolio_service_hours), value);
			sectionDates.addRow(serviceHours);
			if (!isEditable()) {
				serviceHours.setDisabled(true);
			}
		}

		// The FormManager binds the descriptor to listView. A non-null formManager is also what
		// onResume uses to tell that the form is built.
		formManager = new FormManager();
		formManager.setup(formDescriptor, listView, getActivity());
		formManager.setOnFormRowClickListener(this);
		formManager.setOnFormRowValueChangedListener(this);

		hideProgress();

        // Turns the menu on once the form is built; onResume turns it back on after onPause.
        setHasOptionsMenu(true);
	}

	/**
	 * Sets the disabled flag in both directions, so a row always matches the current editability
	 * before it is added to the section.
	 */
	public void addRowWithEditability(SectionDescriptor section, RowDescriptor row) {
		if (!isEditable()) {
			row.setDisabled(true);
		} else {
			row.setDisabled(false);
		}
		section.addRow(row);
	}

	/**
	 * Row clicks need no handling here. Value edits are delivered through the value-change
	 * listener instead.
	 */
	@Override
	public void onFormRowClick(FormItemDescriptor descriptor) {
	}

	/**
	 * The checks run in a fixed order and stop at the first failure, which shows one error dialog.
	 * Attachments are read as a list of strings, and a null or empty list fails first.
	 */
	public void validateForm() {
		if (submittedValues.get("attachments") == null ||  ((List<String>)submittedValues.get("attachments")).size()==0) {
			isValid = false;
			showNoAttachmentError();
		} else if (submittedValues.get("location") == null) {
			System.out.println("location fail");
			isValid = false;
			showNullBlockError();
		} else if (submittedValues.get("startSchoolYear") == null) {
			System.out.println("startyear fail");
			isValid = false;
			showNullBlockError();
		} else if (submittedValues.get("endSchoolYear") == null) {
			System.out.println("endyear fail");
			isValid = false;
			showNullBlockError();
		} else if (((YearStringOption) submittedValues.get("startSchoolYear")).value > ((YearStringOption) submittedValues.get("endSchoolYear")).value) {
			System.out.println("year fail");
			isValid = false;
			showNumberFailError();
		} else if (submittedValues.get("programmeNameEng") == null) {
			System.out.println("activityeng fail");
			isValid = false;
			showNullBlockError();
		} else if (submittedValues.get("programmeNameChi") == null) {
			System.out.println("activitychi fail");
			isValid = false;
			showNullBlockError();
		} else if (submittedValues.get("organisation") == null) {
			System.out.println("organisat fail");
			isValid = false;
			showNullBlockError();
		} else if (submittedValues.get("location") == null) {
			System.out.println("location fail");
			isValid = false;
			showNullBlockError();
		} else if (submittedValues.get("participatingRole") == null){
			System.out.println("role fail");
			isValid = false;
			showNullBlockError();
		} else if (isApprovalRequired() && submittedValues.get("approvalTeacher") == null) {
			System.out.println("approval teacher fail");
			isValid = false;
			showNullBlockError();
		}

		// The category check runs only after every field check has passed, so at most one error
		// dialog is shown.
		if (isValid) {
			// Fails when no category is ticked
			untickedCategoryCount = 0;
			// untickedCategoryCount counts unticked types. The check fails only once every type
			// is unticked. If there are no category types, the loop never runs and the form stays
			// valid.
			for (int i = 0; i < categoryTypes.size(); i++) {
				if (categoryTypes.get(i).ticked == false) {
					untickedCategoryCount += 1;
				}
				// With three types all unticked, the count reaches 3 only on the last pass, so the
				// error is shown once.
				if (untickedCategoryCount == categoryTypes.size()) {
					isValid = false;
					showNullBlockError();
					System.out.println("category fail");
				}
			}
		}
	}

	@Override
	public void onSectionsLoaded() {
		// categoryTypes is replaced before the fetch. Each array element is parsed into a category
		// type, and then loadCategoryRecords is called on the UI thread, which continues the
		// loading chain.
		categoryTypes = new ArrayList<>();
		PortfolioManager.getSlpCategories(new AppManager.GetJsonCallback() {
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				hideProgress();
				UIHelpers.showNetworkErrorDialog(getActivity(), null);
			}

			@Override
			public void onResult(JsonElement jsonElement) {
				JsonArray jsonArray = jsonElement.getAsJsonArray();
				for (int i = 0; i < jsonArray.size(); i++) {
					JsonObject object = jsonArray.get(i).getAsJsonObject();
					PortfolioCategoryType category = APIHttpClient.parseObject(object, PortfolioCategoryType.class);
					categoryTypes.add(category);
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadCategoryRecords();
					}
				});
			}
		});
	}

	/**
	 * The option lists are cleared first so that repeated calls do not duplicate entries. Each
	 * list gets ten school years, from six before to three after the given year. For example, 2022
	 * gives "2016 - 2017" through "2025 - 2026". loadSections then starts the loading chain.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		startYearOptions.clear();
		endYearOptions.clear();
		int startYearNumber = Integer.parseInt(startYearText);
		int endYearNumber = Integer.parseInt(endYearText);
		for (int y = startYearNumber - 6; y < startYearNumber+4; y++) {
			String startYearName = String.format("%d - %d", y, y+1);
			YearStringOption option = new YearStringOption(startYearName, y);
			startYearOptions.add(option);
		}
		for (int y = endYearNumber - 6; y < endYearNumber+4; y++) {
			String endYearName = String.format("%d - %d", y, y+1);
			YearStringOption option = new YearStringOption(endYearName, y);
			endYearOptions.add(option);
		}
		loadSections();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each value is copied from the launch arguments. startYear, endYear and mainSectionID
		// must be numeric strings, and attachments must be a non-null list, because each is parsed
		// or iterated without a null check.
		user = AppUser.getDefaultUser();
		Bundle bundle = getArguments();
		if (bundle != null) {
			activityId = bundle.getString("activityID");
			sectionId = bundle.getString("sectionID");
			programmeNameEng = bundle.getString("activityName");
			programmeNameChiText = bundle.getString("activityNameChi");
			descriptionText = bundle.getString("activityDescriptionChi");
			prizeNameEngText = bundle.getString("prizeNameEng");
			prizeNameChiText = bundle.getString("prizeNameChi");
			locationText = bundle.getString("location");
			startYearText = bundle.getString("startYear");
			endYearText = bundle.getString("endYear");
			endDateText = bundle.getString("endDate");
			// A missing approvalTeacherID or roleID becomes -1, which initFormDescriptor treats as
			// no selection.
			if (bundle.getString("approvalTeacherID") != null) {
				approvalTeacherId = Integer.parseInt(bundle.getString("approvalTeacherID"));
			} else {
				approvalTeacherId = -1;
			}
			approvalStatus = bundle.getString("approvalStatus");
			if (bundle.getString("roleID") != null) {
				roleId = Integer.parseInt(bundle.getString("roleID"));
			} else {
				roleId = -1;
			}
			organisationText = bundle.getString("organization");
			mainSectionId = Integer.parseInt(bundle.getString("mainSectionID"));

			attachmentPaths = bundle.getStringArrayList("attachments");
			if (bundle.getString("serviceHours") != null) {
				serviceHoursText = bundle.getString("serviceHours");
			} else {
				serviceHoursText = "";
			}
			// Relative attachment paths become absolute URLs keyed attachment1, attachment2 and so
			// on. initFormDescriptor turns these into image rows.
			HashMap<String, String> mappings = new HashMap<>();
			for (int i = 0; i < attachmentPaths.size(); i++) {
				mappings.put("attachment"+(1+i), APIHttpClient.getAbsoluteUrl(attachmentPaths.get(i)));
			}
			formValues.put("attachments", mappings);
		}

		// The end date is expected as yyyy-MM-dd, such as "2023-06-30". On a parse failure
		// endDateValue stays null, so the end date row starts empty and no picker range is set.
		if (endDateText != null) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			try {
				endDateValue = formatter.parse(endDateText);
			} catch (ParseException e) {
				System.out.println(e);
			}
		}

		// These lists are created here, and onActivityCreated fills them from startYearText and
		// endYearText.
		startYearOptions = new ArrayList<>();
		endYearOptions = new ArrayList<>();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (isEditable()) {
			System.out.println("section: " + mainSectionId +  " Integer.parseInt(sectionID): " + Integer.parseInt(sectionId));
			if (mainSectionId == Integer.parseInt(sectionId)) {
				inflater.inflate(R.menu.edit_portfolio, menu);
			}
		}
	}

	@Override
	public void onGetImage(String path) {
		imageListener.onPickImage(path);
		imageListener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.saveButton) {
			submitForm();
		} else if (item.getItemId() == R.id.deleteButton) {
			confirmDelete();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hiding the menu while paused keeps its items from acting on a screen that is not
		// showing.
		setHasOptionsMenu(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.portfolio_edit_request);
		// Turns the menu back on after onPause, once the form has been built.
		setHasOptionsMenu(formManager != null);
	}

	/**
	 * Only the confirm button calls deleteActivity. Cancel just dismisses the dialog.
	 */
	protected void confirmDelete() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(R.string.portfolio_confirm_delete_text);
		dialog.setTitle(R.string.portfolio_delete);
		dialog.setPositiveButton(R.string.portfolio_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteActivity(activityId);
			}
		});
		dialog.setNegativeButton(R.string.portfolio_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.create().show();
	}

	/**
	 * The activity ID is sent as a path segment, so 42 becomes "/42". On success, dismissing the
	 * message dialog switches to PortfolioMainFragment, and a response without success shows
	 * nothing.
	 */
	public void deleteActivity(String activityId) {
		showProgress(false);

		PortfolioManager.deleteSlpActivity("/"+activityId, new AppManager.GetJsonCallback() {
			@Override
			public void onResult(JsonElement jsonElement) {
				JsonObject responseStatus = jsonElement.getAsJsonObject();
				if (responseStatus.get("success").getAsBoolean()) {
					UIHelpers.showMessageDialog(getActivity(), R.string.portfolio_success, R.string.portfolio_delete_success, new Runnable() {
						@Override
						public void run() {
							switchFragment(new PortfolioMainFragment());
						}
					});
				}
			}
			@Override
			public void onError(Exception e) {}
		});

		hideProgress();

	}

	/**
	 * When approval is required, editability depends only on approvalStatus, which must be
	 * non-null. Otherwise the same user and first-section checks as in isApprovalRequired apply,
	 * without the needApproval condition.
	 */
	public boolean isEditable() {
		// Requests that need approval stay editable until they are approved
		if (isApprovalRequired()) {
			Slog.log(approvalStatus);
			return (!approvalStatus.equals("approved"));
		} else {
			return user.canApplyPortfolio() && sections.size() > 0
					&& sections.get(0).sectionID == Integer.parseInt(sectionId);
		}
	}

	/**
	 * Fetches the category links for this activity with a filter on activityID. The ID is inserted
	 * unquoted, so 42 gives "value" :42. After the records are parsed, loadRoles runs on the UI
	 * thread as the next step of the chain.
	 */
	public void loadCategoryRecords() {
		categoryRecords = new ArrayList<>();

		PortfolioManager.getSlpCategoryMap("?filter=[{\"property\": \"activityID\", \"value\" :" + activityId + ", \"operator\": \"==\"}]",
				new AppManager.GetJsonCallback() {
					@Override
					public void onResult(JsonElement jsonElement) {
						System.out.println(jsonElement);

						JsonArray jsonArray = jsonElement.getAsJsonArray();
						for (int i = 0; i < jsonArray.size(); i++) {
							JsonObject object = jsonArray.get(i).getAsJsonObject();
							PortfolioCategoryRecord categoryRecord = APIHttpClient.parseObject(object, PortfolioCategoryRecord.class);
							categoryRecords.add(categoryRecord);
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadRoles();
							}
						});
					}

					@Override
					public void onError(Exception e) {
						hideProgress();
						UIHelpers.showNetworkErrorDialog(getActivity(), null);
					}
				});
	}
}
