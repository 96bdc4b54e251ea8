package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * A category an activity can be filed under, parsed with Gson from /rest/SLPCategories. ticked
 * holds the form's checkbox state.
 */
public class PortfolioCategoryType {
    public int categoryID;
    public String nameEng;
    public String nameChi;
    public String nameSChi;
    /**
     * Local form state; false after parsing unless the JSON carries "ticked".
     */
    public boolean ticked;

    public void setTicked(boolean ticked) {
        this.ticked = ticked;
    }

    /**
     * Also the tag of the category's checkbox row, so names must be unique.
     */
    public String getName() {
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }

    @Override
    public String toString() {
        return getName();
    }
}
