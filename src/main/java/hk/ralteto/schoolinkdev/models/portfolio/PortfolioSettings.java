/*
 * Caches a customer's portfolio menu names in the PortfolioSettings table. updateObject builds a
 * row from a server response, whose appMenuName keys fill the mainMenuName columns. It then
 * deletes any existing row for that customerID and saves the new one, keeping one row per customer
 * along this path. findByCustomer reads the row back and getMenuName localizes it.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "PortfolioSettings")
public class PortfolioSettings extends Model implements Serializable {
    @Column
    public int customerID;

    @Column
    public String mainMenuNameEng;

    @Column
    public String mainMenuNameChi;

    @Column
    public String mainMenuNameSChi;

    /**
     * Returns the first row for this customer, or null if none has been saved.
     */
    public static PortfolioSettings findByCustomer(int customerId) {
        return new Select()
                .from(PortfolioSettings.class)
                .where("customerID = ?", customerId)
                .executeSingle();
    }

    public static void updateObject(JsonObject res) {
        PortfolioSettings object = new PortfolioSettings();
        // Read before anything is deleted, so a missing customerID throws here and leaves the
        // stored row untouched.
        object.customerID = res.get("customerID").getAsInt();
        object.mainMenuNameEng = APIHelper.jsonString(res.get("appMenuNameEng"));
        object.mainMenuNameChi = APIHelper.jsonString(res.get("appMenuNameChi"));
        object.mainMenuNameSChi = APIHelper.jsonString(res.get("appMenuNameSChi"));
        Slog.log(object.mainMenuNameEng);
        new Delete()
                .from(PortfolioSettings.class)
                .where("customerID = ?", object.customerID)
                .execute();
        object.save();
    }

    public String getMenuName() {
        return LanguageHelper.pickLocalizedText(this.mainMenuNameEng, this.mainMenuNameChi, this.mainMenuNameSChi);
    }
}
