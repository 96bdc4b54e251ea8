/*
 * Builds the shared parts of the portfolio record forms. It fetches sections, roles and approval
 * teachers from PortfolioManager into public lists, records row edits into formValues, and turns a
 * finished values map into a multipart request body. loadSections fills sections and
 * studentUploadSection, calls the subclass hook onSectionsLoaded, and then chains
 * loadApprovalTeachers for that section. loadRoles rebuilds the form on the UI thread once the
 * roles arrive. buildMultipartBody reads sections, categoryTypes and the location options set up
 * here, so sections must hold at least one entry and categoryTypes must be set before it runs.
 */
package hk.ralteto.schoolinkdev.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioApprovalTeacher;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.joda.time.DateTime;

public abstract class BasePortfolioFormFragment extends BaseFormFragment {
    /**
     * Built in initFormDescriptor with two options whose values, 0 and 1, are what
     * buildMultipartBody maps to InsideSchool and OutsideSchool.
     */
    public List<SchoolStringOption> locations;
    public ArrayList<PortfolioCategoryType> categoryTypes;
    public ArrayList<PortfolioRole> roles;
    public ArrayList<PortfolioSection> sections;
    public ArrayList<PortfolioApprovalTeacher> approvalTeachers;
    public List<YearStringOption> years;
    public PortfolioSection studentUploadSection;
    public Map<String, Object> enteredValues;

    /**
     * Raised once per ticked category each time buildMultipartBody runs; nothing in this class
     * sets it back to zero.
     */
    public int  tickedCategoryCount=  0;
    public int  untickedCategoryCount =  0;

    public SectionDescriptor sectionAttachments, sectionGeneral, sectionOptional, sectionDates, sectionCategory, sectionRole, sectionApprovalTeacher;
    public RowDescriptor locationRow, programmeNameEngRow, programmeNameChiRow, descriptionRow, prizeNameEng, prizeNameChi;
    public RowDescriptor location, startYear, endYear, endDate, serviceHours, role, approvalTeacher;
    public RowDescriptor organisationRow;
    public boolean valid = true;

    /**
     * Called from the result callback of loadSections after sections is filled and before approval
     * teachers are requested; it is not posted to the UI thread.
     */
    public abstract void onSectionsLoaded();

    @Override
    public void initFormDescriptor() {
        // Runs the base setup first. The location list is then rebuilt from scratch, so calling
        // this again, as loadRoles does, leaves exactly two options rather than appending more.
        super.initFormDescriptor();

        locations = new ArrayList<SchoolStringOption>();
        locations.add(new SchoolStringOption(getString(R.string.portfolio_inside), 0));
        locations.add(new SchoolStringOption(getString(R.string.portfolio_outside), 1));
    }


    /**
     * Expects values to hold non-null entries for attachments, programmeNameEng, programmeNameChi,
     * location, startSchoolYear, endSchoolYear and participatingRole, since each is cast or
     * dereferenced without a check; description, organisation, prize names, serviceHours and
     * approvalTeacher become parts only when present.
     */
    public MultipartBody.Builder buildMultipartBody(Map<String, Object> values) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        List<String> attachments = (List<String>) values.get("attachments");

        for (int i = 0; i < attachments.size(); i++) {
            String attachment = attachments.get(i);
            Slog.log("Portfolio: " + attachment);
            // Takes the text after the last dot as the image subtype: "photo.jpg" gives "jpg" and
            // the type "image/jpg". A path with no dot yields the whole string, since lastIndexOf
            // returns -1 and the substring then starts at 0.
            String filetype = attachment.substring(attachment.lastIndexOf('.') + 1); // .gif

            File file;
            // Remote images are not downloaded here; the file sent is the copy found in the
            // Universal Image Loader disk cache for that URL.
            if (attachment.startsWith("http")) {
                file = DiskCacheUtils.findInCache(attachment, ImageLoader.getInstance().getDiskCache());
                Slog.log("Portfolio File Exist: " + file.exists());

            } else
                file = new File(attachment);

            RequestBody fileBody = RequestBody.create(MediaType.parse("image/" + filetype), file);

            // Each file goes under the repeated field attachments[] with a numbered name:
            // Attachment1 for index 0, Attachment2 for index 1, and so on.
            builder.addFormDataPart("attachments[]", "Attachment" + (i + 1), fileBody);
        }


        // Uses the first loaded section, the same one loadSections stores as studentUploadSection.
        builder.addFormDataPart("sectionID", Integer.toString(sections.get(0).sectionID));

        builder.addFormDataPart("activityName", values.get("programmeNameEng").toString());
        builder.addFormDataPart("activityNameChi", values.get("programmeNameChi").toString());


        if (values.get("description") != null)
            builder.addFormDataPart("activityDescriptionChi", values.get("description").toString());
        if (values.get("organisation") != null)
            builder.addFormDataPart("organization", values.get("organisation").toString());
        if (values.get("prizeNameEng") != null)
            builder.addFormDataPart("prizeNameEng", values.get("prizeNameEng").toString());
        if (values.get("prizeNameChi") != null)
            builder.addFormDataPart("prizeNameChi", values.get("prizeNameChi").toString());

        // Maps the option values built in initFormDescriptor: 0 sends InsideSchool, 1 sends
        // OutsideSchool, and any other value sends no location part.
        if (((SchoolStringOption) values.get("location")).value == 0)
            builder.addFormDataPart("location", "InsideSchool");
        else if (((SchoolStringOption) values.get("location")).value == 1)
            builder.addFormDataPart("location", "OutsideSchool");

        builder.addFormDataPart("startYear", Integer.toString(((YearStringOption) values.get("startSchoolYear")).value));
        builder.addFormDataPart("endYear", Integer.toString(((YearStringOption) values.get("endSchoolYear")).value));


        // The end date is sent as a plain yyyy-MM-dd string, built by Joda-Time in its default
        // time zone.
        Date date = (Date) values.get("endDate");
        DateTime value = new DateTime(date);
        String formattedDate = value.toString("yyyy-MM-dd");
        System.out.println(formattedDate);
        // serviceHours is optional. When present it must be a Float, whose toString gives text
        // such as 12.5.
        if(values.get("serviceHours") != null && !values.get("serviceHours").toString().equals(""))
        builder.addFormDataPart("serviceHours", ((Float) values.get("serviceHours")).toString());
        builder.addFormDataPart("endDate", formattedDate);
        builder.addFormDataPart("roleID", Integer.toString(((PortfolioRole) values.get("participatingRole")).roleID));

        if (values.get("approvalTeacher") != null) {

            builder.addFormDataPart("approvalTeacherID", Integer.toString(((PortfolioApprovalTeacher) values.get("approvalTeacher")).teacherID));

        }


        // Only ticked categories become sLPCategories[] parts. The ticked flags are flipped in
        // onValueChanged as the user taps category rows.
        for (int i = 0; i < categoryTypes.size(); ++i) {
            if (categoryTypes.get(i).ticked) {
                tickedCategoryCount++;
                builder.addFormDataPart("sLPCategories[]", Integer.toString(categoryTypes.get(i).categoryID));
            }
        }

        return builder;
    }

    /**
     * Keeps only sections flagged as student upload; if several match, the first one becomes
     * studentUploadSection, the section the request is sent for, while all of them stay in sections.
     */
    public void loadSections() {
        // A fresh list is set before the request, so sections stays empty until the result
        // arrives; a failed request leaves it empty with only a printed stack trace.
        sections = new ArrayList<PortfolioSection>();
        PortfolioManager.getSlpSections(new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onResult(JsonElement json) {
                JsonArray result = json.getAsJsonArray();
                for(int i = 0; i < result.size(); ++i){
                    PortfolioSection section = APIHttpClient.parseObject(result.get(i).getAsJsonObject(), PortfolioSection.class);
                    if(section.isStudentUpload == 1) {
                        sections.add(section);
                        studentUploadSection = sections.get(0);
                    }
                }
                // The hook runs even when no section matched, so subclasses can see an empty list
                // here; teachers are fetched only when a student upload section was found.
                onSectionsLoaded();
                if(studentUploadSection != null)
                    loadApprovalTeachers(studentUploadSection.sectionID);
            }
        });
    }

    public void loadRoles(){
        roles = new ArrayList<PortfolioRole>();

        PortfolioManager.getSlpRoles(new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // On failure the progress indicator is hidden and a network error dialog is shown,
                // unlike the other two loaders, which only print the error.
                hideProgress();
                UIHelpers.showNetworkErrorDialog(getActivity(), null);
            }

            @Override
            public void onResult(JsonElement json) {
                JsonArray result = json.getAsJsonArray();
                for(int i = 0; i < result.size(); ++i){
                    PortfolioRole role = APIHttpClient.parseObject(result.get(i).getAsJsonObject(), PortfolioRole.class);
                    roles.add(role);
                }
                // initFormDescriptor rebuilds the form rows after the roles are read, so it is
                // posted to the UI thread rather than run inside the network callback.
                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initFormDescriptor();
                    }
                });
            }
        });
    }

    public void loadApprovalTeachers(int sectionID){
        // Replaced before each request, so the list is empty until this section's teachers arrive
        // and stays empty if the request fails.
        approvalTeachers = new ArrayList<PortfolioApprovalTeacher>();

        PortfolioManager.getApprovalTeachers(sectionID, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onResult(JsonElement json) {
                System.out.println(json);
                JsonArray result = json.getAsJsonArray();
                for(int i = 0; i < result.size(); ++i){
                    PortfolioApprovalTeacher approvalTeacher = APIHttpClient.parseObject(result.get(i).getAsJsonObject(), PortfolioApprovalTeacher.class);
                    approvalTeachers.add(approvalTeacher);
                }

            }
        });

    }

    public void showNumberFailError() {
        // The empty Runnable means dismissing the dialog triggers nothing further; the two methods
        // below work the same way.
        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_number_fail, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void showNullBlockError() {
        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_have_null_block, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void showNoAttachmentError() {
        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_no_attachment, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Category rows are matched by tag against each category name and toggle that category's
     * ticked flag. Each change flips the flag, so two changes on the same row return it to its
     * first state.
     */
    public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {
        String tag = rowDescriptor.getTag();
        for (int i = 0; i < categoryTypes.size(); ++i) {
            if (tag.equals(categoryTypes.get(i).getName())) {
                categoryTypes.get(i).setTicked(!categoryTypes.get(i).ticked);
            }
        }

        // Any row whose tag contains "attachment" is gathered into one map under the key
        // attachments, keyed by row tag and holding the new value as a String. A null newValue
        // removes that row's entry; for example, rows attachment1 and attachment2 give a map with
        // two entries.
        if(tag.contains("attachment")) {
            HashMap<String, String> attachments;
            if(hasFormValue("attachments")){
                attachments = (HashMap<String, String>) getFormValue("attachments");
            }else{
                attachments = new HashMap<String, String>();
            }
            if(newValue != null) {
                attachments.put(tag, (String)newValue.getValue());
            }else {
                attachments.remove(tag);
            }
            formValues.put("attachments", attachments);
        }else
            formValues.put(rowDescriptor.getTag(), newValue);

    }
}
