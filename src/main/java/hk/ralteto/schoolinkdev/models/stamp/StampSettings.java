/*
 * Caches per-customer stamp settings: the menu name and the singular, plural and Chinese names for
 * stamps. updateObject replaces the customer's row with one built from a server response, and
 * findByCustomer reads it back. getMenuItemName fills the stamp placeholders in a menu label with
 * the localized stamp name.
 */
package hk.ralteto.schoolinkdev.models.stamp;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "StampSettings")
public class StampSettings extends Model implements Serializable {
    @Column
    public int customerID;

    @Column
    public String mainMenuNameEng;

    @Column
    public String mainMenuNameChi;

    @Column
    public String mainMenuNameSChi;

    @Column
    public String stampNameEng;

    @Column
    public String stampNameEngPlural;

    @Column
    public String stampNameChi;

    @Column
    public String stampNameSChi;

    public static StampSettings findByCustomer(int customerID) {
        return new Select()
                .from(StampSettings.class)
                .where("customerID = ?", customerID)
                .executeSingle();
    }

    public static void updateObject(JsonObject res) {
        StampSettings object = new StampSettings();
        object.customerID = res.get("customerID").getAsInt();
        // customerID and mainMenuNameEng are read strictly, so if either is missing the method
        // throws before the delete and keeps the old row; the other fields go through
        // APIHelper.jsonString.
        object.mainMenuNameEng = res.get("mainMenuNameEng").getAsString();
        object.mainMenuNameChi = APIHelper.jsonString(res.get("mainMenuNameChi"));
        object.mainMenuNameSChi = APIHelper.jsonString(res.get("mainMenuNameSChi"));
        object.stampNameEng = APIHelper.jsonString(res.get("stampNameEng"));
        object.stampNameEngPlural = APIHelper.jsonString(res.get("stampNameEngPlural"));
        object.stampNameChi = APIHelper.jsonString(res.get("stampNameChi"));
        object.stampNameSChi = APIHelper.jsonString(res.get("stampNameSChi"));
        new Delete()
                .from(StampSettings.class)
                .where("customerID = ?", object.customerID)
                .execute();
        object.save();
    }

    /**
     * Replaces every occurrence of each placeholder, and neither token contains the other, so the
     * order of the two calls does not matter. For example, "My {{stamps}}" with stampNameEngPlural
     * "Stars" becomes "My Stars" when pickLocalizedText picks the English argument. originalName
     * must not be null.
     */
    public String getMenuItemName(String originalName) {
        String name = originalName.replace("{{stamp}}", this.getStampName(false));
        name = name.replace("{{stamps}}", this.getStampName(true));
        return name;
    }

    public String getMenuName() {
        return LanguageHelper.pickLocalizedText(this.mainMenuNameEng, this.mainMenuNameChi, this.mainMenuNameSChi);
    }

    /**
     * Only the English name has a plural; the Chinese variants serve both forms.
     */
    public String getStampName(boolean isPlural) {
        return LanguageHelper.pickLocalizedText(isPlural ? this.stampNameEngPlural : this.stampNameEng, this.stampNameChi, this.stampNameSChi);
    }
}
