package hk.ralteto.schoolinkdev.models.emergency;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * An emergency location choice, parsed with Gson; the picker shows toString().
 */
public class EmergencyLocationType {
    public int locationID;
    public String nameEng;
    public String nameChi;
    public String nameSChi;

    public int getLocationID() {
        return locationID;
    }

    @Override
    public String toString() {
        // The picker text, in the language LanguageHelper picks.
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }
}
