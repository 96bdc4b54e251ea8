/*
 * Keeps the homework module's display name in three languages as one ActiveAndroid row.
 * updateObject replaces the whole table with a fresh row, hwSetting reads that row back, and
 * getName picks the text for the current language.
 */
package hk.ralteto.schoolinkdev.models.homework;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * The homework module's settings: a single row, replaced from the customer info's
 * "homeworkSettings" object.
 */
@Table(name = "HWSettings")
public class HWSetting extends Model {
    @Column(name = "moduleNameEng")
    public String moduleNameEng;

    @Column(name = "moduleNameChi")
    public String moduleNameChi;

    @Column(name = "moduleNameSChi")
    public String moduleNameSChi;

    /**
     * Null until a customer with homework settings has been saved.
     */
    public static HWSetting hwSetting() {
        return new Select().from(HWSetting.class).executeSingle();
    }

    public static void updateObject(JsonObject obj) {
        // A new row rather than an update of the old one, so no value from the previous row is
        // carried over.
        HWSetting setting = new HWSetting();
        setting.moduleNameEng = APIHelper.jsonString(obj.get("moduleNameEng"));
        setting.moduleNameChi = APIHelper.jsonString(obj.get("moduleNameChi"));
        setting.moduleNameSChi = APIHelper.jsonString(obj.get("moduleNameSChi"));
        // Deleting just before the save keeps the table at a single row for hwSetting's
        // executeSingle to read.
        new Delete().from(HWSetting.class).execute();
        setting.save();
    }

    public String getName() {
        return LanguageHelper.pickLocalizedText(moduleNameEng, moduleNameChi, moduleNameSChi);
    }
}
