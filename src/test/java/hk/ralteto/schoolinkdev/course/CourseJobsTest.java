/*
 * Robolectric tests of the Course screens for teachers, students, parents and mentors. The tests
 * cover the timetable pagers, the attendance sheet, the per-course and per-lesson reports, and the
 * web activities page. Marks reach the server through the sheet's save action, or are seeded with
 * StandIn.markCourseAttendance. They are then read back from StandIn.snapshot() by stored(), or
 * from the rows the report screens show. The tests pick their days relative to today with
 * schoolDay, and roboticsMap turns a weekday into the lesson map ID that the marks are keyed by.
 * Failure paths call StandIn.refusePath or failPath, then check that loading ends and what the
 * list keeps.
 */
package hk.ralteto.schoolinkdev.course;

import static hk.ralteto.schoolinkdev.course.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Delete;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.AppDriver;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.fragments.course.CourseAttendanceFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.CoursePagerFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseTimetableFragment;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupStudentSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseReportListItemFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseUnitDetailPagerFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportLessonDetails;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportLessonOverViewFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.SPCoursePagerFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.SPCourseTimetableFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.parent.ParentSelectStudentListFragment;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {
    /** The marks the stand-in stored for a lesson (map on a day): userID → flag. */
    private static Map<Integer, Integer> stored(int mapID, LocalDate day) {
        // stored() reads the courseAttendances array of the snapshot JSON and keeps the entries
        // whose map ID and day match. The calendarID is compared with the ISO date with its
        // hyphens removed, so yyyy-MM-dd becomes yyyyMMdd. A later entry for the same user
        // replaces an earlier one in the map.
        Map<Integer, Integer> marks = new HashMap<>();
        for (JsonElement e : JsonParser.parseString(StandIn.snapshot()).getAsJsonObject().getAsJsonArray("courseAttendances")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("mapID").getAsInt() == mapID && a.get("calendarID").getAsString().equals(day.toString().replace("-", ""))) {
                marks.put(a.get("userID").getAsInt(), a.get("attendanceFlag").getAsInt());
            }
        }
        return marks;
    }

    private static String text(AppDriver app, int id) {
        // This searches the whole activity window, so it finds a view in whichever fragment is on
        // screen.
        return text(app.activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text at an index of each row. */
    private static List<String> titlesAt(List<List<String>> rows, int index) {
        List<String> texts = new ArrayList<>();
        // row.get(index) throws if any row has fewer than index + 1 texts.
        for (List<String> row : rows) texts.add(row.get(index));
        return texts;
    }

    /** Robotics A (teacher 1001, students 1003 and 1004) meets Monday, Wednesday and Friday. */
    private static int roboticsMap(LocalDate day) {
        // Monday (value 1) gives 801 and Wednesday (value 3) gives 802. Every other day, not just
        // Friday, gives 805, so callers pass only Monday, Wednesday or Friday.
        return day.getDayOfWeek().getValue() == 1 ? 801 : day.getDayOfWeek().getValue() == 3 ? 802 : 805;
    }

    @Test
    public void teacherTakesAttendanceOfALessonOnTheDaysTimetable() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openFromMenu(app, "Course");
        app.waitForScreen(CourseMainFragment.class);
        tapRow(app, "Timetable");
        app.waitForScreen(CoursePagerFragment.class);
        // lessons may be marked from a week before to the day itself
        LocalDate day = schoolDay(LocalDate.now(), -1, 1, 3, 5);
        AbsListView lessons = list(dayPage(app, CourseTimetableFragment.class, day).getView());
        tapRow(app, lessons, "Robotics A\nRoom 301");
        CourseAttendanceFragment sheet = app.waitForScreen(CourseAttendanceFragment.class);
        AbsListView grid = list(sheet.getView());
        // Both students start with no mark, shown as "---".
        assertEquals(Arrays.asList(Arrays.asList("Wong Siu Ming", "---"), Arrays.asList("Wong Siu Fong", "---")), rows(grid));
        assertEquals("Total: 2 students", text(app, R.id.totalCount));

        // normalButton, once confirmed, marks every student with one flag. Tapping a row then
        // changes only that student, which leaves one student in each of the tally's first two
        // counts.
        app.tap(R.id.normalButton);
        ok(app);
        tapRow(app, grid, "Wong Siu Fong");
        assertEquals("優異: 1 良好: 1 一般: 0 缺席: 0", text(app, R.id.attendanceStat));
        action(app, R.id.save_attendance);
        assertEquals("Saved", dialogTexts(app).get(0));
        ok(app);
        Map<Integer, Integer> marks = new HashMap<>();
        marks.put(1003, 0);
        marks.put(1004, 1);
        // Student 1003 keeps flag 0 from the mark-all step, and student 1004 has flag 1 after one
        // tap.
        assertEquals(marks, stored(roboticsMap(day), day));
        // reloaded from the server, with the times the marks were taken
        assertTrue(rows(grid).toString(), rows(grid).get(0).get(1).startsWith("Time: "));

        // a failed save keeps what the server has
        StandIn.refusePath("/api/saveCourseAttendances");
        // This tap changes student 1003's mark on the sheet only.
        tapRow(app, grid, "Wong Siu Ming");
        action(app, R.id.save_attendance);
        assertEquals("Failed to Save", dialogTexts(app).get(0));
        ok(app);
        // The tally shows the saved state again, with 1003's tap gone, after the refused save.
        assertEquals("優異: 1 良好: 1 一般: 0 缺席: 0", text(app, R.id.attendanceStat));

        // a lesson out of the marking time is not opened
        back(app);
        // The check is true when 21 days after the lesson day falls past the end date of the
        // active semester.
        boolean nearEnd = day.plusDays(21).isAfter(LocalDate.parse(CourseSemesters.getActiveSemester().endDate));
        // Near the semester end, the search starts 14 days back instead of 14 ahead, so the page
        // still exists. Either way it keeps the lesson's weekday and starts outside the one-week
        // marking window.
        LocalDate later = schoolDay(day.plusDays(nearEnd ? -14 : 14), nearEnd ? -7 : 7, day.getDayOfWeek().getValue());
        tapRow(app, list(dayPage(app, CourseTimetableFragment.class, later).getView()), "Robotics A\nRoom 301");
        assertTrue(dialogTexts(app).toString(), dialogTexts(app).contains("Attendance time limit exceed. Selected Period attendance taking had been disabled"));
        // The pager is still shown, so the sheet was not opened.
        assertTrue(app.shown() instanceof CoursePagerFragment);
    }

    private static String title(AppDriver app) {
        // String.valueOf turns a null toolbar title into the text "null" rather than throwing.
        return String.valueOf(((Toolbar) app.activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void studentSeesTheDaysLessonsWithMarksAndCheckInTimes() throws Exception {
        AppDriver app = AppDriver.signedIn("student", "student123");
        openFromMenu(app, "Course");
        app.waitForScreen(CourseMainFragment.class);
        // The student's menu has two rows; the teacher's also has Mentor groups and Activities.
        assertEquals(Arrays.asList("Timetable", "Attendance report"), titles(list(app)));
        tapRow(app, "Timetable");
        app.waitForScreen(SPCoursePagerFragment.class);
        // a school day of the last week, when the seed's check-in records were taken
        LocalDate day = schoolDay(LocalDate.now().minusDays(1), -1, 1, 2, 3, 4, 5);
        int dow = day.getDayOfWeek().getValue();
        // The odd weekday values 1, 3 and 5 are the Robotics days; values 2 and 4 are the Visual
        // arts days.
        boolean robotics = dow % 2 == 1;
        // Only Robotics lessons get a mark, so the Visual arts row shows no_record.
        if (robotics) StandIn.markCourseAttendance(roboticsMap(day), day.toString(), 1003, 1);
        SPCourseTimetableFragment page = dayPage(app, SPCourseTimetableFragment.class, day);
        AbsListView lessons = list(page.getView());
        // the lesson's period: Robotics P2 (Mon, Wed) or P3 (Fri); Visual arts P3 (Tue) or P1 (Thu)
        int lesson = dow == 4 ? 0 : dow == 1 || dow == 3 ? 1 : 3;
        for (int i = 0; i < 4; i++) {
            List<String> row = rows(lessons).get(i);
            if (i == 2) {
                assertEquals(1, row.size()); // the recess
            } else if (i == lesson) {
                // Index 0 of a lesson row is skipped; the course code and room follow it.
                assertEquals(robotics ? Arrays.asList("ROB101 - Robotics", "Room 301") : Arrays.asList("ART201 - Visual arts", "Art room"), row.subList(1, 3));
                assertEquals(robotics ? R.drawable.tick_green : R.drawable.no_record, image(row(lessons, i), R.id.attendance_mark));
            } else {
                // Rows with no lesson show "-" in place of the course.
                assertEquals("-", row.get(1));
            }
        }
        // The seeded check-in times encode the days since today. For example, a day three days ago
        // expects arrival 07:53 and departure 15:43. A day 8 days ago expects no departure time,
        // so that case shows "-".
        int ago = (int) (LocalDate.now().toEpochDay() - day.toEpochDay());
        assertEquals(Arrays.asList("Arrival", "07:5" + ago, "Departure", ago == 8 ? "-" : "15:4" + ago),
                AppDriver.texts(page.getView().findViewById(R.id.ll_viewbar)));
        // the lessons stay when memory is collected
        System.gc();
        // The list object found before the collection is read again and must still hold the
        // lesson.
        assertEquals(robotics ? "ROB101 - Robotics" : "ART201 - Visual arts", rows(lessons).get(lesson).get(1));

        // a school day whose timetable day is not known: the pager and the day's page still open
        back(app);
        app.waitForScreen(CourseMainFragment.class);
        // This deletes the local TimetableDays row with dayID 3, so the timetable day of a
        // Wednesday is no longer known.
        new Delete().from(TimetableDays.class).where("dayID = ?", 3).execute();
        tapRow(app, "Timetable");
        app.waitForScreen(SPCoursePagerFragment.class);
        pagesReachEndDate(app);
        // No rows are checked: reaching a Wednesday page without an error is the assertion.
        dayPage(app, SPCourseTimetableFragment.class, schoolDay(LocalDate.now(), -1, 3));
    }

    /** Pages reach the semester's last day; a day with no known timetable day has no lessons; marking all before any marks load changes nothing. */
    @Test
    public void teacherPagesAndMarksAllBeforeTheMarksLoad() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openFromMenu(app, "Course");
        app.waitForScreen(CourseMainFragment.class);
        tapRow(app, "Timetable");
        app.waitForScreen(CoursePagerFragment.class);
        pagesReachEndDate(app);
        new Delete().from(TimetableDays.class).where("dayID = ?", 2).execute();
        // dayID 2 was just deleted, so the Tuesday page has an empty adapter.
        assertEquals(0, dayPage(app, CourseTimetableFragment.class, schoolDay(LocalDate.now().minusDays(2), -1, 2)).getListAdapter().getCount());

        StandIn.refusePath("/api/getCourseAttendances");
        tapRow(app, list(dayPage(app, CourseTimetableFragment.class, schoolDay(LocalDate.now(), -1, 1, 3, 5)).getView()), "Robotics A\nRoom 301");
        app.waitForScreen(CourseAttendanceFragment.class);
        app.tap(R.id.normalButton);
        ok(app);
        // All four counts stay at 0: with no students loaded, mark-all has nothing to mark.
        assertEquals("優異: 0 良好: 0 一般: 0 缺席: 0", text(app, R.id.attendanceStat));
    }

    @Test
    public void studentReportShowsAPieForEachCourseAndItsLessons() throws Exception {
        AppDriver app = AppDriver.signedIn("student", "student123");
        openFromMenu(app, "Course");
        app.waitForScreen(CourseMainFragment.class);
        LocalDate day = schoolDay(LocalDate.now().minusDays(1), -1, 1, 3, 5);
        // Student 1003 gets flag 0 on a recent Robotics day, which the report detail shows as
        // tick_green below.
        StandIn.markCourseAttendance(roboticsMap(day), day.toString(), 1003, 0);
        tapRow(app, "Attendance report");
        app.waitForScreen(CourseReportMainFragment.class);
        AbsListView pies = list(app);
        assertEquals(Arrays.asList("ROB101\nRobotics", "ART201\nVisual arts"), titles(pies));
        // the screen resumes twice before the reports load: each course shows once
        CourseReportMainFragment report = (CourseReportMainFragment) app.shown();
        report.loadCourseReports();
        report.loadCourseReports();
        app.settle();
        // The count is 2, one row per course, not 4 after the two extra loads.
        assertEquals(2, list(app).getAdapter().getCount());
        // Visual arts has no marks, so its percentage is 0.00%.
        assertEquals("0.00%", rows(pies).get(1).get(1));
        // The Robotics percentage is kept, so the detail page can be checked against the same
        // value.
        String robotics = rows(pies).get(0).get(1);
        tapRow(app, pies, "ROB101\nRobotics");

        CourseUnitDetailPagerFragment pager = app.waitForScreen(CourseUnitDetailPagerFragment.class);
        idle();
        // The first child fragment's view is the first course's page.
        View page = pager.getChildFragmentManager().getFragments().get(0).getView();
        assertEquals("ROB101\nRobotics", text(page, R.id.title));
        // The total is one, matching the single marked lesson.
        assertEquals("1", text(page, R.id.totalAttendanceHours));
        assertEquals(robotics, text(page, R.id.averagePercentage));
        // On the first page the right arrow shows and the left one does not.
        assertEquals(View.VISIBLE, page.findViewById(R.id.arrow_right).getVisibility());
        assertTrue(page.findViewById(R.id.arrow_left).getVisibility() != View.VISIBLE);
        AbsListView days = list(page);
        // The marked day's row is found by its date, which is the row's first text.
        int marked = titles(days).indexOf(day.toString());
        assertEquals("1", rows(days).get(marked).get(2));
        assertEquals(R.drawable.tick_green, image(row(days, marked), R.id.mark));

        ((ViewPager) pager.getView().findViewById(R.id.pager)).setCurrentItem(1);
        app.settle();
        // The wait repeats until a child fragment with a view has the second course's title;
        // returning null keeps it waiting.
        View next = app.waitFor("the next course's page", () -> {
            for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                if (f.getView() != null && "ART201\nVisual arts".equals(text(f.getView(), R.id.title))) return f.getView();
            }
            return null;
        });
        // On the second page the left arrow is visible.
        assertEquals(View.VISIBLE, next.findViewById(R.id.arrow_left).getVisibility());
    }

    @Test
    public void teacherReportLeadsToALessonsMarks() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openFromMenu(app, "Course");
        app.waitForScreen(CourseMainFragment.class);
        LocalDate day = schoolDay(LocalDate.now().minusDays(1), -1, 1, 3, 5);
        StandIn.markCourseAttendance(roboticsMap(day), day.toString(), 1003, 0);
        // With student 1003 at flag 0 and student 1004 at flag 2, the lesson shows 50% below.
        StandIn.markCourseAttendance(roboticsMap(day), day.toString(), 1004, 2);
        tapRow(app, "Attendance report");
        app.waitForScreen(TeacherCourseReportMainFragment.class);
        List<List<String>> groups = rows(list(app));
        assertEquals(1, groups.size());
        assertEquals(Arrays.asList("Robotics A", "Robotics"), groups.get(0).subList(0, 2));
        // The group's percentage must have the form digits, a dot and two digits, then a percent
        // sign, and must not be 0.00%.
        assertTrue(groups.toString(), groups.get(0).get(2).matches("\\d+\\.\\d\\d%") && !groups.get(0).get(2).equals("0.00%"));

        tapRow(app, "Robotics A");
        app.waitForScreen(TeacherCourseReportLessonOverViewFragment.class);
        // The lesson label is the date plus Period 3 on a Friday, or Period 2 on a Monday or
        // Wednesday.
        String lesson = day + (day.getDayOfWeek().getValue() == 5 ? " Period 3" : " Period 2");
        List<List<String>> lessons = rows(list(app));
        // The lesson row is found by its label at index 1, and its percentage is read at index 2.
        assertEquals("50%", lessons.get(titlesAt(lessons, 1).indexOf(lesson)).get(2));
        tapRow(app, lesson);

        TeacherCourseReportLessonDetails details = app.waitForScreen(TeacherCourseReportLessonDetails.class);
        // The details header shows two decimals, where the overview row above showed "50%".
        assertEquals(day + " 50.00%", text(details.getView(), R.id.date));
        // The wait repeats until the grid has an adapter, then returns the grid.
        AbsListView grid = app.waitFor("the lesson's students", () -> list(details.getView()).getAdapter() != null ? list(details.getView()) : null);
        assertEquals(Arrays.asList("Wong Siu Ming", "Wong Siu Fong"), titles(grid));
        // Flag 0 shows as tick_green and flag 2 as tick_yellow, in the order the students are
        // listed.
        assertEquals(R.drawable.tick_green, image(row(grid, 0), R.id.stateImageView));
        assertEquals(R.drawable.tick_yellow, image(row(grid, 1), R.id.stateImageView));
    }

    @Test
    public void mentorOpensTheCoursesOfAStudentOfTheGroup() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openFromMenu(app, "Course");
        app.waitForScreen(CourseMainFragment.class);
        tapRow(app, "Mentor groups");
        app.waitForScreen(MentorGroupSelectionFragment.class);
        assertEquals(Arrays.asList("Mentor group 5A"), titles(list(app)));
        tapRow(app, "Mentor group 5A");
        app.waitForScreen(MentorGroupStudentSelectionFragment.class);
        // Students are listed by their user names, not by full names.
        assertEquals(Arrays.asList("student", "student2"), titles(list(app)));
        tapRow(app, "student");
        app.waitForScreen(CourseMainFragment.class);
        // The title carries the chosen student's full name, and the menu is the student's two-row
        // menu.
        assertEquals("Courses - Wong Siu Ming", title(app));
        assertEquals(Arrays.asList("Timetable", "Attendance report"), titles(list(app)));
    }

    @Test
    public void parentPicksAChildForTheCourses() throws Exception {
        AppDriver app = AppDriver.signedIn("parent", "parent123");
        openFromMenu(app, "Course");
        // A parent goes to the child list first, not to the course menu.
        app.waitForScreen(ParentSelectStudentListFragment.class);
        assertEquals(Arrays.asList("Wong Siu Ming", "Wong Siu Fong"), titles(list(app)));
        tapRow(app, "Wong Siu Fong");
        app.waitForScreen(CourseMainFragment.class);
        assertEquals("Courses - Wong Siu Fong", title(app));
        assertEquals(Arrays.asList("Timetable", "Attendance report"), titles(list(app)));
        tapRow(app, "Timetable");
        app.waitForScreen(SPCoursePagerFragment.class);
        // The chosen child's name also carries into the timetable's title.
        assertEquals("Timetable - Wong Siu Fong", title(app));
    }

    @Test
    public void teacherCourseMenuOpensTheActivitiesPage() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openFromMenu(app, "Course");
        app.waitForScreen(CourseMainFragment.class);
        // The teacher's menu has the mentor and Activities rows that the student's lacks.
        assertEquals(Arrays.asList("Timetable", "Attendance report", "Mentor groups", "Activities"), titles(list(app)));
        tapRow(app, "Activities");
        webPage(app, "/courseActivity/mainMenu?access_token=", "Course activities", "User: Chan Tai Man (1001)");
    }

    /** The reports end their loading when the server refuses or fails. */
    @Test
    public void reportsStopLoadingWhenTheServerRefusesOrFails() throws Exception {
        AppDriver app = AppDriver.signedIn("teacher", "teacher123");
        openFromMenu(app, "Course");
        app.waitForScreen(CourseMainFragment.class);
        StandIn.refusePath("/api/getAttendanceReportTeacher");
        tapRow(app, "Attendance report");
        app.waitForScreen(TeacherCourseReportMainFragment.class);
        assertFalse(loading(app));
        // After the refusal the screen holds only the no_data text.
        assertEquals(Arrays.asList(app.activity.getString(R.string.no_data)), AppDriver.texts(app.shown().getView()));
        back(app);
        // failPath is used here, where refusePath was used above; the loading must end in both
        // cases.
        StandIn.failPath("/api/getAttendanceReportTeacher");
        tapRow(app, "Attendance report");
        app.waitForScreen(TeacherCourseReportMainFragment.class);
        assertFalse(loading(app));

        back(app);
        tapRow(app, "Mentor groups");
        app.waitForScreen(MentorGroupSelectionFragment.class);
        tapRow(app, "Mentor group 5A");
        app.waitForScreen(MentorGroupStudentSelectionFragment.class);
        tapRow(app, "student");
        app.waitForScreen(CourseMainFragment.class);
        // The student report is reached through the mentor path, and is then made to fail.
        StandIn.failPath("/api/getAttendanceReport");
        tapRow(app, "Attendance report");
        app.waitForScreen(CourseReportMainFragment.class);
        assertFalse(loading(app));
        // The failed load leaves the pie list with no rows.
        assertEquals(0, list(app).getAdapter().getCount());
    }
}
