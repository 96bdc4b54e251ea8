package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads /api/getAllCourses: each course with the "schedules" it meets at.
 */
public class Courses {
    /**
     * Replaces every CourseSchedules row in one transaction; on any failure the old rows stay.
     * Each course carries "courseID" and "schedules" [{courseScheduleID, timetableID, dayID,
     * periodID}].
     */
    public static void handleJson(JsonArray courses) {
        ActiveAndroid.beginTransaction();
        try {
            // Deletes every schedule, including those of courses absent from the reply. An empty
            // array leaves the table empty.
            new Delete().from(CourseSchedules.class).execute();
            for (int i = 0; i < courses.size(); i++) {
                JsonObject course = courses.get(i).getAsJsonObject();
                // Required: a course without courseID throws here and rolls back the whole batch.
                int courseID = course.get("courseID").getAsInt();
                // A course without schedules adds nothing, and that is not an error.
                for (JsonElement element : CourseSemesters.array(course, "schedules")) {
                    JsonObject json = element.getAsJsonObject();
                    CourseSchedules schedule = new CourseSchedules();
                    schedule.courseID = courseID;
                    schedule.courseScheduleID = json.get("courseScheduleID").getAsInt();
                    schedule.timetableID = json.get("timetableID").getAsInt();
                    schedule.dayID = json.get("dayID").getAsInt();
                    schedule.periodID = json.get("periodID").getAsInt();
                    schedule.save();
                }
            }
            // Reached only when every schedule was saved. On any exception the delete is undone as
            // well.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
