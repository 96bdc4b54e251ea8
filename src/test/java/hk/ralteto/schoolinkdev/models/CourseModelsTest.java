/*
 * Loads a semester, with its calendar days and timetables, and a course schedule from JSON. It
 * then walks the chain of lookups from a school date to that day's timetable, its periods and the
 * course booked in each period. The semester has to be loaded before the courses, because a
 * schedule refers to timetable, day and period ids that the semester defines. Period 2 is listed
 * before Period 1 in the JSON, so the test also checks that the periods come back in order.
 */
package hk.ralteto.schoolinkdev.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.Courses;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.models.course.TimetablePeriods;
import hk.ralteto.schoolinkdev.models.course.Timetables;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseModelsTest {

    @Test
    public void aSchoolDayLeadsToItsTimetablePeriodsAndScheduledCourses() {
        // Timetable 1 covers the first part of the semester and timetable 2 the rest. Each
        // calendar entry maps one school date to a timetable and a day in it.
        CourseSemesters.handleJson(JsonParser.parseString("{courseSemesterID: 4, startDate: '2024-09-01', endDate: '2025-01-31',"
                + " calendars: [{calendarID: 11, calendarDate: '2024-09-02', timetableID: 1, dayID: 1},"
                + "  {calendarID: 12, calendarDate: '2024-11-04', timetableID: 2, dayID: 21}],"
                + " timetables: [{timetableID: 1, startDate: '2024-09-01', endDate: '2024-10-31', days: [{dayID: 1, dayName: 'Day 1', periods: ["
                + "   {periodID: 102, periodName: 'Period 2', periodType: 'normal', startTime: '09:10:00', endTime: '09:50:00'},"
                + "   {periodID: 101, periodName: 'Period 1', periodType: 'normal', startTime: '08:30:00', endTime: '09:10:00'}]}]},"
                + "  {timetableID: 2, startDate: '2024-11-01', endDate: '2025-01-31', days: [{dayID: 21, dayName: 'Day 1',"
                + "   periods: [{periodID: 2101, startTime: '08:30:00'}]}]}]}").getAsJsonObject());
        // Course 7 is booked only into timetable 1, day 1, period 102.
        Courses.handleJson(JsonParser.parseString("[{courseID: 7, schedules: [{courseScheduleID: 701, timetableID: 1, dayID: 1, periodID: 102}]}]")
                .getAsJsonArray());

        // The lookups of CourseTimetableFragment.loadTimetable
        SemesterCalendars calendar = SemesterCalendars.findCalendar("2024-09-02");
        // The calendar keeps its ids as strings, so they are parsed before they are compared or
        // passed on.
        assertEquals(11, Integer.parseInt(calendar.calendarID));
        Timetables timetable = Timetables.findTimetables(calendar.calendarDate);
        assertEquals(1, timetable.timetableID);
        TimetableDays day = TimetableDays.findTimetableDays(Integer.parseInt(calendar.timetableID), Integer.parseInt(calendar.dayID));
        assertEquals("Day 1", day.dayName);
        List<TimetablePeriods> periods = TimetablePeriods.findPeriods(day.dayID);
        assertEquals(2, periods.size());
        // Period 101 was given second in the JSON but comes back first.
        assertEquals(101, periods.get(0).periodID);
        // Nothing is booked in period 101, so the lookup gives null rather than a schedule.
        assertNull(CourseSchedules.findSchedule(timetable, periods.get(0), day.dayID));
        CourseSchedules schedule = CourseSchedules.findSchedule(timetable, periods.get(1), day.dayID);
        assertEquals(701, schedule.courseScheduleID);
        // The server's course schedule map points back at the period (CourseAttendanceFragment title)
        assertEquals("Period 2", CourseSchedules.findSchedule(701).getCoursePeriod().periodName);

        // A later date falls in the second timetable; a holiday has no calendar day
        assertEquals(2, Timetables.findTimetables("2024-11-04").timetableID);
        // A date with no calendar entry gives null.
        assertNull(SemesterCalendars.findCalendar("2024-09-07"));
    }
}
