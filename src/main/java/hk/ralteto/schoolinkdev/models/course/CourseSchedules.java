/*
 * Stores when each course meets as one ActiveAndroid row per timetable, day and period, keyed by
 * courseScheduleID. The lookups find the course in a given timetable slot, or find a schedule by
 * its id, and getCoursePeriod follows periodID to the stored period.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * When a course meets: one period of one timetable day. Stored by Courses.handleJson.
 */
@Table(name = "CourseSchedules")
public class CourseSchedules extends Model {
    @Column(name = "courseScheduleID", unique = true)
    public int courseScheduleID;

    @Column(name = "courseID")
    public int courseID;

    @Column(name = "timetableID")
    public int timetableID;

    @Column(name = "dayID")
    public int dayID;

    @Column(name = "periodID")
    public int periodID;

    /**
     * Matches all three of timetableID, periodID and dayID. Returns null when no course meets in
     * that slot.
     */
    public static CourseSchedules findSchedule(Timetables timetable, TimetablePeriods period, int dayID) {
        return new Select().from(CourseSchedules.class)
                .where("timetableID = ? AND periodID = ? AND dayID = ?", timetable.timetableID, period.periodID, dayID)
                .executeSingle();
    }

    public static CourseSchedules findSchedule(int courseScheduleID) {
        return new Select().from(CourseSchedules.class).where("courseScheduleID = ?", courseScheduleID).executeSingle();
    }

    /**
     * Matches on periodID alone; the row's dayID is not used in this lookup.
     */
    public TimetablePeriods getCoursePeriod() {
        return new Select().from(TimetablePeriods.class).where("periodID = ?", periodID).executeSingle();
    }
}
