package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * A section of the student learning profile, parsed with Gson from /rest/SLPSections. The int
 * flags mean true when 1.
 */
public class PortfolioSection {
    public static final String LOCATION_INSIDE = "InsideSchool";
    public static final String LOCATION_OUTSIDE = "OutsideSchool";

    public int sectionID;
    public String nameEng;
    public String nameChi;
    public String nameSChi;
    public int isStudentUpload;
    public int needApproval;
    public int allowStudentInputHours;

    /**
     * -1 when the section names no default approval teacher.
     */
    public int defaultApprovalTeacherID = -1;

    /**
     * Where the section's activities take place: "InsideSchool", "OutsideSchool", or anything
     * else (e.g. "Both") to let the student choose.
     */
    public String locationType;

    public String getName() {
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }

    public boolean isInside() {
        // Comparing from the constant means a null locationType gives false instead of throwing.
        return LOCATION_INSIDE.equals(locationType);
    }

    public boolean isOutside() {
        return LOCATION_OUTSIDE.equals(locationType);
    }

    public boolean isBoth() {
        // A null or unknown locationType counts as both, so the student is given the choice.
        return !isInside() && !isOutside();
    }
}
