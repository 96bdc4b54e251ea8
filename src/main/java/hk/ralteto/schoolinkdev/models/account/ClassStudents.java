package hk.ralteto.schoolinkdev.models.account;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * A student of a class, parsed with Gson from /api/getClassStudents.
 */
public class ClassStudents {
    public int userID;
    /**
     * Kept as the text sent, so it compares as a string: "10" sorts before "2".
     */
    public String classNumber;
    public String nameEng;
    public String nameChi;
    public String nameSChi;

    public String getName() {
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }
}
