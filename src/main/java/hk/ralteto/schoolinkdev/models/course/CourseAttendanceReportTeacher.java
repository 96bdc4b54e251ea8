package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;
import java.util.List;

/**
 * Attendance of one course group a teacher teaches, parsed with Gson from the courseGroups of
 * /api/getAttendanceReportTeacher.
 */
public class CourseAttendanceReportTeacher implements Serializable {
    public String courseGroupName;
    public String courseUnitName;
    public double currentPercentage;
    public double totalPercentage;
    /**
     * One entry per lesson of this group; null when the reply omits lessons.
     */
    public List<CourseAttendanceReportTeacherData> lessons;
}
