package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;

/**
 * A lesson of a course group on one calendar day, parsed with Gson from /api/getCourseSchedules.
 */
public class CourseScheduleMap implements Serializable {
    public int mapID;
    public int courseScheduleID;
    /**
     * Nested objects as sent; either one is null when the reply omits it.
     */
    public CourseGroup courseGroup;
    public CourseRoom room;

    public CourseGroup getCourseGroup() {
        return courseGroup;
    }

    /**
     * Returns the single room field; null when the reply has no room.
     */
    public CourseRoom getCourseRooms() {
        return room;
    }

    public static class CourseGroup implements Serializable {
        public String courseGroupName;
    }

    public static class CourseRoom implements Serializable {
        public String roomName;
    }
}
