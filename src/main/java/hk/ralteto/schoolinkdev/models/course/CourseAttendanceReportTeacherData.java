package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;

/**
 * One lesson of a CourseAttendanceReportTeacher; mapID and calendarID are text holding numbers.
 */
public class CourseAttendanceReportTeacherData implements Serializable {
    public String date;
    public String periodName;
    public double lessonPercentage;
    /**
     * Parse these before numeric use. A value that is not a number throws NumberFormatException.
     */
    public String mapID;
    public String calendarID;
}
