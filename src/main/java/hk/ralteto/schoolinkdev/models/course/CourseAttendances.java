package hk.ralteto.schoolinkdev.models.course;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

/**
 * One student's attendance for a lesson, parsed with Gson from /api/getCourseAttendances and sent
 * back by saveCourseAttendances.
 */
public class CourseAttendances {
    /**
     * These four are the only recorded values. The is... checks compare exactly, so any other
     * value makes all four false.
     */
    public static final int FLAG_NORMAL = 0;
    public static final int FLAG_LATE = 1;
    public static final int FLAG_ABSENT = 2;
    public static final int FLAG_EARLY_LEAVE = 3;

    public int userID;
    public String nameEng;
    public String nameChi;
    public String nameSChi;
    public String userPic;

    /**
     * 0 to 3, see the FLAG_ constants; any other value means no record yet.
     */
    public int attendanceFlag;

    /**
     * yyyy-MM-dd HH:mm:ss, or "00-00-00 00:00:00" / null when not recorded.
     */
    public String recordTime;

    /**
     * 1 when the teacher may not change this record.
     */
    public int disabled;

    public String getName() {
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }

    /**
     * The time of day of recordTime, e.g. "08:05".
     */
    public String getRecordTime() {
        return DateTimeHelper.convertToFormat(recordTime, "yyyy-MM-dd HH:mm:ss", "HH:mm");
    }

    /**
     * Each check matches exactly one flag, so at most one of the four is true.
     */
    public boolean isNormal() {
        return attendanceFlag == FLAG_NORMAL;
    }

    public boolean isLate() {
        return attendanceFlag == FLAG_LATE;
    }

    public boolean isAbsent() {
        return attendanceFlag == FLAG_ABSENT;
    }

    public boolean isEarlyLeave() {
        return attendanceFlag == FLAG_EARLY_LEAVE;
    }

    public boolean isDisabled() {
        // Only exactly 1 locks the record; any other value leaves it editable.
        return disabled == 1;
    }
}
