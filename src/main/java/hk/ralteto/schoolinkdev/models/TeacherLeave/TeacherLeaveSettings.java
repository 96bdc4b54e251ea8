/*
 * Stores the teacher leave module's name in three languages as a one-row ActiveAndroid table.
 * updateObject replaces whatever row exists with values read from a server JSON object.
 * teacherLeaveSettings reads the first row back, or null before anything has been saved. getName
 * returns the name for the current language.
 */
package hk.ralteto.schoolinkdev.models.TeacherLeave;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

@Table(name = "TeacherLeaveSettings")
public class TeacherLeaveSettings extends Model implements Serializable {
    @Column(name = "moduleNameEng")
    public String moduleNameEng;

    @Column(name = "moduleNameChi")
    public String moduleNameChi;

    @Column(name = "moduleNameSChi")
    public String moduleNameSChi;

    public static TeacherLeaveSettings teacherLeaveSettings() {
        return new Select().from(TeacherLeaveSettings.class).executeSingle();
    }

    /**
     * The new object is filled before the delete runs. A missing key makes getAsString fail on the
     * null element, so the old row stays in place.
     */
    public static void updateObject(JsonObject obj) {
        TeacherLeaveSettings setting = new TeacherLeaveSettings();
        setting.moduleNameEng = obj.get("moduleNameEng").getAsString();
        setting.moduleNameChi = obj.get("moduleNameChi").getAsString();
        setting.moduleNameSChi = obj.get("moduleNameSChi").getAsString();
        new Delete().from(TeacherLeaveSettings.class).execute();
        setting.save();
    }

    public String getName() {
        return LanguageHelper.pickLocalizedText(moduleNameEng, moduleNameChi, moduleNameSChi);
    }
}
