package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * A teacher who can approve records of a section, parsed with Gson from
 * /api/getPortfolioApprovalTeachers; the picker shows toString().
 */
public class PortfolioApprovalTeacher {
    public int teacherID;
    public String nameEng;
    public String nameChi;
    public String nameSChi;

    @Override
    public String toString() {
        // The picker text, in the language LanguageHelper picks.
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }
}
