/*
 * An ActiveAndroid table of the named days of each timetable cycle, looked up by the pair of
 * timetableID and dayID.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * A day of a timetable cycle, e.g. "Day 3". Stored by CourseSemesters.handleJson.
 */
@Table(name = "TimetableDays")
public class TimetableDays extends Model {
    @Column(name = "timetableID")
    public int timetableID;

    @Column(name = "dayID")
    public int dayID;

    @Column(name = "dayName")
    public String dayName;

    /**
     * Null when no row matches; executeSingle takes only the first row if the same pair is stored
     * more than once.
     */
    public static TimetableDays findTimetableDays(int timetableID, int dayID) {
        return new Select().from(TimetableDays.class).where("timetableID = ? AND dayID = ?", timetableID, dayID).executeSingle();
    }
}
