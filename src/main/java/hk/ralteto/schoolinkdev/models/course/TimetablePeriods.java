package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * A period of a timetable day. Stored by CourseSemesters.handleJson.
 */
@Table(name = "TimetablePeriods")
public class TimetablePeriods extends Model {
    @Column(name = "periodID", unique = true)
    public int periodID;

    /**
     * The day the period belongs to; findPeriods selects by it.
     */
    @Column(name = "dayID")
    public int dayID;

    @Column(name = "periodName")
    public String periodName;

    /**
     * "normal" for a lesson; other values (e.g. "break") are shown greyed out.
     */
    @Column(name = "periodType")
    public String periodType;

    /**
     * HH:mm:ss.
     */
    @Column(name = "startTime")
    public String startTime;

    @Column(name = "endTime")
    public String endTime;

    /**
     * The day's periods in time order.
     */
    public static List<TimetablePeriods> findPeriods(int dayID) {
        // startTime is a zero-padded HH:mm:ss string, so sorting the text also sorts by time, e.g.
        // "08:30:00" before "13:05:00".
        return new Select().from(TimetablePeriods.class).where("dayID = ?", dayID).orderBy("startTime ASC").execute();
    }
}
