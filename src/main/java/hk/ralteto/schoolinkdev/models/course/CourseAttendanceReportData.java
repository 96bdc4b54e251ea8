package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;

/**
 * One lesson of a CourseAttendanceReport.
 */
public class CourseAttendanceReportData implements Serializable {
    /**
     * Kept as the text sent; no date format is applied here.
     */
    public String date;
    public String periodName;

    /**
     * 0 to 3 as in CourseAttendances, or null when not recorded.
     */
    public Integer attendanceFlag;
}
