package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * A timetable in force from startDate to endDate (yyyy-MM-dd). Stored by
 * CourseSemesters.handleJson.
 */
@Table(name = "Timetables")
public class Timetables extends Model {
    @Column(name = "timetableID", unique = true)
    public int timetableID;

    @Column(name = "startDate")
    public String startDate;

    @Column(name = "endDate")
    public String endDate;

    /**
     * The timetable in force on calendarDate, or null.
     */
    public static Timetables findTimetables(String calendarDate) {
        // yyyy-MM-dd strings compare as dates, so this text test covers the whole range, both ends
        // included. Where ranges overlap, the one that starts latest wins.
        return new Select().from(Timetables.class)
                .where("startDate <= ? AND endDate >= ?", calendarDate, calendarDate)
                .orderBy("startDate DESC")
                .executeSingle();
    }
}
