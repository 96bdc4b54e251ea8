package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;
import java.util.List;

/**
 * A student's attendance in one course unit, parsed with Gson from the courseGroups of
 * /api/getAttendanceReport.
 */
public class CourseAttendanceReport implements Serializable {
    public String courseUnitCode;
    public String courseUnitName;
    /**
     * The counts and percentages are kept as sent; nothing here derives one from another.
     */
    public int punctualCount;
    public int currentLessonCount;
    public double currentPercentage;
    public double totalPercentage;
    /**
     * Null when the reply omits courseAttendances.
     */
    public List<CourseAttendanceReportData> courseAttendances;
}
