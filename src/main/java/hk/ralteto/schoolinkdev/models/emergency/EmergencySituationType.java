package hk.ralteto.schoolinkdev.models.emergency;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * An emergency situation choice, parsed with Gson; the picker shows toString().
 */
public class EmergencySituationType {
    public int situationID;
    public String nameEng;
    public String nameChi;
    public String nameSChi;

    public int getSituationID() {
        return situationID;
    }

    @Override
    public String toString() {
        // The picker text, in the language LanguageHelper picks.
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }
}
