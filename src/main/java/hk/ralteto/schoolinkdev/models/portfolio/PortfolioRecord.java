package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.List;

/**
 * One activity of a student's learning profile, parsed with Gson from
 * /api/getPortfolioActivities.
 */
public class PortfolioRecord {
    public int activityID;
    public int sectionID;
    public int roleID;
    public int approvalTeacherID;
    public int startYear;
    public int endYear;
    public String activityName;
    public String activityNameChi;
    public String activityDescription;
    public String activityDescriptionChi;
    public String prizeNameEng;
    public String prizeNameChi;
    public String organization;

    /**
     * "InsideSchool" or "OutsideSchool".
     */
    public String location;

    /**
     * "pendingApproval", "rejected" or "approved".
     */
    public String approvalStatus;

    /**
     * yyyy-MM-dd, or null.
     */
    public String endDate;

    /**
     * Null when no hours were given.
     */
    public Float serviceHours;

    /**
     * Relative paths of the attached files, or null.
     */
    public List<String> attachments;

    public String getName() {
        return LanguageHelper.pickLocalizedText(activityName, activityNameChi, activityNameChi);
    }
}
