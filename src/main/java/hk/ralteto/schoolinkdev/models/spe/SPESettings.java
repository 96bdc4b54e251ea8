/*
 * Keeps a single SPESettings row holding the module name in English, traditional and simplified
 * Chinese. updateObject replaces the whole table with the row from a server response. speSettings
 * returns that row, or null before the first update, and getName localizes it.
 */
package hk.ralteto.schoolinkdev.models.spe;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "SPESettings")
public class SPESettings extends Model implements Serializable {

    @Column
    public String moduleNameEng;

    @Column
    public String moduleNameChi;

    @Column
    public String moduleNameSChi;

    public static SPESettings speSettings() {
        return new Select().from(SPESettings.class).executeSingle();
    }

    public static void updateObject(JsonObject res) {
        SPESettings object = new SPESettings();
        // Each key is read strictly; a missing key throws before the delete below, so the existing
        // row survives.
        object.moduleNameEng = res.get("moduleNameEng").getAsString();
        object.moduleNameChi = res.get("moduleNameChi").getAsString();
        object.moduleNameSChi = res.get("moduleNameSChi").getAsString();

        // Deletes every row, not one customer's, which keeps the table to a single row.
        new Delete()
                .from(SPESettings.class)
                .execute();
        object.save();
    }

    public String getName() {
        return LanguageHelper.pickLocalizedText(this.moduleNameEng, this.moduleNameChi, this.moduleNameSChi);
    }
}
