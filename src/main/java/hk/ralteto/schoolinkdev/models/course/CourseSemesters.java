/*
 * Holds the active course semester and rebuilds it, together with its calendar days, timetables,
 * timetable days and periods, from one JSON object. handleJson empties all five tables and refills
 * them in a single transaction. Each child row gets its parent's id copied from the enclosing
 * loop, so the rows link by id and not by object references. The array helper turns a missing key
 * into an empty loop and is also used by Courses.handleJson.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

/**
 * The active course semester (a single row) together with its school calendar and timetables,
 * all replaced from /api/courseGetActiveSemester.
 */
@Table(name = "CourseSemesters")
public class CourseSemesters extends Model {
    @Column(name = "courseSemesterID")
    public int courseSemesterID;

    /**
     * yyyy-MM-dd.
     */
    @Column(name = "startDate")
    public String startDate;

    @Column(name = "endDate")
    public String endDate;

    /**
     * Null before the semester has been loaded.
     */
    public static CourseSemesters getActiveSemester() {
        // Returns the first row. handleJson deletes every row before saving one, so after a sync
        // there is only one row.
        return new Select().from(CourseSemesters.class).executeSingle();
    }

    /**
     * Replaces the semester, its calendar days ("calendars") and its timetables ("timetables",
     * each with "days", each with "periods") in one transaction; on any failure the old data stays.
     * "courseSemesterID" is required, the other keys are optional.
     */
    public static void handleJson(JsonObject data) {
        // One transaction covers every delete and insert, so the old data stays readable if
        // parsing fails partway.
        ActiveAndroid.beginTransaction();
        try {
            // All five tables are cleared, including rows that belong to earlier semesters, so
            // nothing stale can join the new ids.
            new Delete().from(CourseSemesters.class).execute();
            new Delete().from(SemesterCalendars.class).execute();
            new Delete().from(Timetables.class).execute();
            new Delete().from(TimetableDays.class).execute();
            new Delete().from(TimetablePeriods.class).execute();

            CourseSemesters semester = new CourseSemesters();
            // If courseSemesterID is missing, get returns null and getAsInt throws; the catch
            // below then rolls back everything, including the deletes.
            semester.courseSemesterID = data.get("courseSemesterID").getAsInt();
            semester.startDate = APIHelper.jsonString(data.get("startDate"));
            semester.endDate = APIHelper.jsonString(data.get("endDate"));
            semester.save();

            for (JsonElement element : array(data, "calendars")) {
                JsonObject json = element.getAsJsonObject();
                SemesterCalendars calendar = new SemesterCalendars();
                // The ids are kept as strings through jsonString, not parsed into numbers.
                calendar.calendarID = APIHelper.jsonString(json.get("calendarID"));
                calendar.calendarDate = APIHelper.jsonString(json.get("calendarDate"));
                calendar.timetableID = APIHelper.jsonString(json.get("timetableID"));
                calendar.dayID = APIHelper.jsonString(json.get("dayID"));
                calendar.save();
            }

            for (JsonElement timetableElement : array(data, "timetables")) {
                JsonObject timetableJson = timetableElement.getAsJsonObject();
                Timetables timetable = new Timetables();
                // Like courseSemesterID, timetableID is required: a timetable without it rolls
                // back the whole sync.
                timetable.timetableID = timetableJson.get("timetableID").getAsInt();
                timetable.startDate = APIHelper.jsonString(timetableJson.get("startDate"));
                timetable.endDate = APIHelper.jsonString(timetableJson.get("endDate"));
                timetable.save();

                for (JsonElement dayElement : array(timetableJson, "days")) {
                    JsonObject dayJson = dayElement.getAsJsonObject();
                    TimetableDays day = new TimetableDays();
                    // The day takes its timetableID from the enclosing timetable; a timetableID
                    // inside the day's JSON is never read.
                    day.timetableID = timetable.timetableID;
                    // dayID is required in each day, and periodID in each period below; a missing
                    // one aborts the sync.
                    day.dayID = dayJson.get("dayID").getAsInt();
                    day.dayName = APIHelper.jsonString(dayJson.get("dayName"));
                    day.save();

                    for (JsonElement periodElement : array(dayJson, "periods")) {
                        JsonObject periodJson = periodElement.getAsJsonObject();
                        TimetablePeriods period = new TimetablePeriods();
                        // The period records its day's dayID but not the timetable, so it is tied
                        // to the timetable only through that dayID.
                        period.dayID = day.dayID;
                        period.periodID = periodJson.get("periodID").getAsInt();
                        period.periodName = APIHelper.jsonString(periodJson.get("periodName"));
                        period.periodType = APIHelper.jsonString(periodJson.get("periodType"));
                        period.startTime = APIHelper.jsonString(periodJson.get("startTime"));
                        period.endTime = APIHelper.jsonString(periodJson.get("endTime"));
                        period.save();
                    }
                }
            }

            // Reached only after every row has been saved; without this mark, endTransaction
            // discards all the work.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // The error is only printed, so the caller cannot tell whether the data was replaced.
            e.printStackTrace();
        } finally {
            // In finally so the transaction is closed on every path.
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * The array under key, or an empty one when it is missing or null.
     */
    static JsonArray array(JsonObject json, String key) {
        // get returns null for an absent key; an explicit JSON null gives a JsonNull, which is not
        // an array.
        JsonElement element = json.get(key);
        // A value that is not an array, such as an object, also gives an empty array, so the loop
        // does nothing instead of throwing.
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }
}
