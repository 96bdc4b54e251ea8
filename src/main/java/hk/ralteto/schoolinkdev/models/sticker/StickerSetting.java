/*
 * Caches a customer's sticker module name in English, traditional and simplified Chinese.
 * updateObject deletes that customer's row and saves one built from a server response.
 * findByCustomer returns that row, or null if none was saved, and getMenuName localizes it.
 */
package hk.ralteto.schoolinkdev.models.sticker;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "StickerSetting")
public class StickerSetting extends Model implements Serializable {
    @Column
    public int customerID;

    @Column
    public String moduleName;

    @Column
    public String moduleNameChi;

    @Column
    public String moduleNameSChi;

    public static StickerSetting findByCustomer(int customerID) {
        return new Select()
                .from(StickerSetting.class)
                .where("customerID = ?", customerID)
                .executeSingle();
    }

    public static void updateObject(JsonObject res) {
        StickerSetting object = new StickerSetting();
        // customerID and moduleName are read strictly, so a missing one throws here, before the
        // delete, and leaves the existing row in place; the Chinese names go through
        // APIHelper.jsonString.
        object.customerID = res.get("customerID").getAsInt();
        object.moduleName = res.get("moduleName").getAsString();
        object.moduleNameChi = APIHelper.jsonString(res.get("moduleNameChi"));
        object.moduleNameSChi = APIHelper.jsonString(res.get("moduleNameSChi"));
        new Delete()
                .from(StickerSetting.class)
                .where("customerID = ?", object.customerID)
                .execute();
        object.save();
    }

    public String getMenuName() {
        return LanguageHelper.pickLocalizedText(this.moduleName, this.moduleNameChi, this.moduleNameSChi);
    }
}
