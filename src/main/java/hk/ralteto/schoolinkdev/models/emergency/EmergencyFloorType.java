package hk.ralteto.schoolinkdev.models.emergency;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * An emergency floor choice, parsed with Gson; the picker shows toString().
 */
public class EmergencyFloorType {
    public int floorID;
    public String nameEng;
    public String nameChi;
    public String nameSChi;

    public int getFloorID() {
        return floorID;
    }

    @Override
    public String toString() {
        // The picker text, in the language LanguageHelper picks.
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }
}
