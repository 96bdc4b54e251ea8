// Part of the stand-in for the school's servers (see StandIn): the school calendar, photo albums,
// attendance (settings, check-in records, a teacher's lessons of a day), classes and the course
// module. Course lessons are worked out from the seed's semester: every weekday from its start to
// its end (less "_holidays") is a school day whose calendarID is the date without dashes and whose
// dayID is the weekday (1 = Monday); a course group meets on the schedules of its maps. A lesson
// may be marked from 7 days before to the day itself; reports count what was saved.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Modules {
    private Modules() {
    }

    static boolean handle(Req r, JsonObject school, Store s) throws IOException {
        int customerID = Store.customerID(school);
        switch (r.path) {
            case "/api/getCalendars":
                r.ok(Store.pub(Api.list(school, "calendars")));
                return true;
            case "/api/getFolders":
                r.ok(Store.pub(Api.list(school, "folders")));
                return true;
            case "/api/getAlbums": {
                s.user(school, r.i("userID"));
                int folderID = r.i("folderID", -1);
                r.ok(Store.pubAll(s.where("albums", a -> Store.num(a, "_customerID") == customerID
                        && (folderID < 0 || Store.num(a, "_folderID") == folderID))));
                return true;
            }
            case "/api/getAlbumPhotos": {
                s.user(school, r.i("userID"));
                JsonObject album = s.need("albums", "albumID", r.i("albumID"));
                if (Store.num(album, "_customerID") != customerID) throw new Req.Refused(404, "no album");
                JsonArray data = new JsonArray();
                for (JsonElement photo : Api.list(album, "_photos")) {
                    JsonObject o = new JsonObject();
                    o.addProperty("photoImage", photo.getAsString());
                    data.add(o);
                }
                r.ok(data);
                return true;
            }
            case "/rest/photoAlbums": {
                Map<String, String> album = r.keyed("PhotoAlbums");
                String name = album.get("albumName");
                List<Req.Part> cover = r.files("PhotoAlbums[albumImage]");
                if (name == null || name.trim().isEmpty() || cover.isEmpty()) throw new Req.Refused(400, "album name and cover needed");
                JsonObject a = new JsonObject();
                int id = s.newID();
                a.addProperty("albumID", id);
                a.addProperty("albumName", name.trim());
                a.addProperty("coverImage", "/files/albums/" + id + "/" + cover.get(0).fileName);
                a.addProperty("published", album.containsKey("published") ? Integer.parseInt(album.get("published")) : 0);
                a.addProperty("_customerID", customerID);
                a.addProperty("_folderID", 0);
                a.add("_photos", new JsonArray());
                a.getAsJsonArray("_photos").add(a.get("coverImage"));
                s.files.put(a.get("coverImage").getAsString(), cover.get(0).data);
                s.arr("albums").add(a);
                JsonObject data = new JsonObject();
                data.add("photoAlbums", Store.pub(a));
                r.ok(data);
                return true;
            }
            case "/api/getAttendanceSetting":
            case "/api/getAwayOptions": {
                JsonObject setting = s.user(school, r.i("userID")).getAsJsonObject("_attendance");
                JsonObject data = new JsonObject();
                String[] keys = r.path.equals("/api/getAwayOptions") ? new String[]{"canView"}
                        : new String[]{"takeBySchedule", "takeByClass", "takeByGroup", "takeByUserGroup", "takeBySpecialDay"};
                for (String k : keys) data.addProperty(k, setting != null && Store.flag(setting, k));
                r.ok(data);
                return true;
            }
            case "/api/getCheckInRecords": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                String from = r.need("startDate"), to = r.need("endDate");
                r.ok(Store.pubAll(s.where("checkInRecords", c -> Store.num(c, "_userID") == userID
                        && Store.str(c, "checkInDate").compareTo(from) >= 0 && Store.str(c, "checkInDate").compareTo(to) <= 0)));
                return true;
            }
            case "/api/getLessonsList": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                String date = r.need("date");
                int weekday = day(date).getDayOfWeek().getValue();
                JsonArray data = new JsonArray();
                for (JsonObject l : s.where("lessons", x -> Store.num(x, "_teacherUserID") == userID && Store.num(x, "_weekday") == weekday)) {
                    JsonObject o = Store.pub(l).getAsJsonObject();
                    JsonObject get = new JsonObject();
                    get.addProperty("groupID", l.get("_groupID").getAsInt());
                    get.addProperty("date", date);
                    get.addProperty("periodTime", l.getAsJsonObject("period").get("startTime").getAsString()
                            + "-" + l.getAsJsonObject("period").get("endTime").getAsString());
                    o.add("get", get);
                    data.add(o);
                }
                r.ok(data);
                return true;
            }
            case "/api/getClasses": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                r.ok(Store.pubAll(s.where("classes", c -> Store.num(c, "_customerID") == customerID
                        && Store.ints(c, "_teacherUserIDs").contains(userID))));
                return true;
            }
            case "/api/getClassStudents": {
                int classID = s.need("classes", "classID", r.i("classID")).get("classID").getAsInt();
                List<JsonObject> students = s.where("users", u -> Store.num(u, "_classID") == classID);
                students.sort((a, b) -> Store.str(a, "_classNumber").compareTo(Store.str(b, "_classNumber")));
                JsonArray data = new JsonArray();
                for (JsonObject u : students) {
                    JsonObject o = pick(u, "userID", "nameEng", "nameChi", "nameSChi");
                    o.addProperty("classNumber", Store.str(u, "_classNumber"));
                    data.add(o);
                }
                r.ok(data);
                return true;
            }
            default:
                return course(r, school, s);
        }
    }

    private static boolean course(Req r, JsonObject school, Store s) throws IOException {
        JsonObject course = school.getAsJsonObject("course");
        if (course == null) return false;
        JsonObject semester = course.getAsJsonObject("semester");
        switch (r.path) {
            case "/api/courseGetActiveSemester": {
                JsonObject data = Store.pub(semester).getAsJsonObject();
                JsonArray calendars = new JsonArray();
                for (LocalDate d : schoolDays(semester)) calendars.add(calendar(semester, d));
                data.add("calendars", calendars);
                r.ok(data);
                return true;
            }
            case "/api/getAllCourses":
                r.ok(Store.pub(course.getAsJsonArray("courses")));
                return true;
            case "/api/getCourseSchedules": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                String calendarID = r.need("calendarID");
                LocalDate date = day(calendarID);
                List<Integer> scheduleIDs = new ArrayList<>();
                for (String id : r.all("scheduleIDs[]")) scheduleIDs.add(Integer.parseInt(id));
                JsonArray data = new JsonArray();
                for (JsonElement g : course.getAsJsonArray("groups")) {
                    JsonObject group = g.getAsJsonObject();
                    boolean teaches = Store.num(group, "_teacherUserID") == userID;
                    if (!teaches && !Store.ints(group, "_students").contains(userID)) continue;
                    for (JsonElement m : group.getAsJsonArray("maps")) {
                        JsonObject map = m.getAsJsonObject();
                        int scheduleID = map.get("courseScheduleID").getAsInt();
                        if (!scheduleIDs.contains(scheduleID)) continue;
                        JsonObject o = new JsonObject();
                        o.addProperty("courseScheduleID", scheduleID);
                        o.addProperty("mapID", map.get("mapID").getAsInt());
                        o.addProperty("markAllowed", teaches && !date.isAfter(LocalDate.now()) && !date.isBefore(LocalDate.now().minusDays(7)));
                        o.add("courseGroup", pick(group, "courseGroupName"));
                        o.add("room", pick(group, "roomName"));
                        o.add("courseUnit", pick(courseOf(course, group), "courseUnitCode", "courseUnitName"));
                        JsonObject a = attendance(s, map.get("mapID").getAsInt(), calendarID, userID);
                        if (!teaches && a != null) o.addProperty("attendance", a.get("attendanceFlag").getAsInt());
                        data.add(o);
                    }
                }
                r.ok(data);
                return true;
            }
            case "/api/getCourseAttendances": {
                int mapID = r.i("courseScheduleMapID");
                String calendarID = r.need("calendarID");
                JsonObject group = groupOfMap(course, mapID);
                JsonArray data = new JsonArray();
                for (int userID : Store.ints(group, "_students")) {
                    JsonObject o = pick(s.user(userID), "userID", "nameEng", "nameChi", "nameSChi", "userPic");
                    JsonObject a = attendance(s, mapID, calendarID, userID);
                    o.addProperty("attendanceFlag", a == null ? -1 : a.get("attendanceFlag").getAsInt());
                    o.addProperty("recordTime", a == null ? "00-00-00 00:00:00" : a.get("recordTime").getAsString());
                    o.addProperty("disabled", 0);
                    data.add(o);
                }
                r.ok(data);
                return true;
            }
            case "/api/saveCourseAttendances": {
                int teacher = s.user(school, r.i("teacherUserID")).get("userID").getAsInt();
                int mapID = r.i("courseScheduleMapID");
                String calendarID = r.need("calendarID");
                JsonObject group = groupOfMap(course, mapID);
                if (Store.num(group, "_teacherUserID") != teacher) throw new Req.Refused(403, "not the group's teacher");
                Map<String, String> participants = r.keyed("participants");
                for (Map.Entry<String, String> p : participants.entrySet()) {
                    int userID = Integer.parseInt(p.getKey()), flag = Integer.parseInt(p.getValue());
                    if (!Store.ints(group, "_students").contains(userID) || flag < 0 || flag > 3) {
                        throw new Req.Refused(400, "bad participant " + p.getKey());
                    }
                }
                for (Map.Entry<String, String> p : participants.entrySet()) {
                    mark(s, mapID, calendarID, Integer.parseInt(p.getKey()), Integer.parseInt(p.getValue()));
                }
                r.ok(null);
                return true;
            }
            case "/api/getAttendanceReport":
            case "/api/getAttendanceReportTeacher": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                boolean teacher = r.path.endsWith("Teacher");
                JsonArray groups = new JsonArray();
                for (JsonElement g : course.getAsJsonArray("groups")) {
                    JsonObject group = g.getAsJsonObject();
                    if (teacher ? Store.num(group, "_teacherUserID") == userID : Store.ints(group, "_students").contains(userID)) {
                        groups.add(report(s, course, group, teacher ? -1 : userID));
                    }
                }
                JsonObject data = new JsonObject();
                data.add("courseGroups", groups);
                r.ok(data);
                return true;
            }
            case "/api/getMentorGroups": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                int semesterID = r.i("courseSemesterID");
                JsonArray groups = new JsonArray();
                for (JsonElement g : course.getAsJsonArray("mentorGroups")) {
                    JsonObject group = g.getAsJsonObject();
                    if (Store.num(group, "_teacherUserID") != userID || semesterID != semester.get("courseSemesterID").getAsInt()) continue;
                    JsonObject o = pick(group, "mentorGroupName");
                    JsonArray students = new JsonArray();
                    for (int id : Store.ints(group, "_students")) {
                        students.add(pick(s.user(id), "userID", "userTypeID", "username", "nameEng", "nameChi", "nameSChi", "preferredLanguage"));
                    }
                    o.add("students", students);
                    groups.add(o);
                }
                JsonObject data = new JsonObject();
                data.add("mentorGroups", groups);
                r.ok(data);
                return true;
            }
            default:
                return false;
        }
    }

    /** Stores a student's mark (0-3) for a lesson: a course schedule map on a day (calendarID). */
    static void mark(Store s, int mapID, String calendarID, int userID, int flag) {
        JsonObject a = attendance(s, mapID, calendarID, userID);
        if (a == null) {
            a = new JsonObject();
            a.addProperty("mapID", mapID);
            a.addProperty("calendarID", calendarID);
            a.addProperty("userID", userID);
            s.arr("courseAttendances").add(a);
        }
        a.addProperty("attendanceFlag", flag);
        a.addProperty("recordTime", Store.now());
    }

    /** A group's lessons so far and in the whole semester, with attendance (one student, or all). */
    private static JsonObject report(Store s, JsonObject course, JsonObject group, int studentID) {
        JsonObject semester = course.getAsJsonObject("semester");
        List<Integer> students = studentID < 0 ? Store.ints(group, "_students") : List.of(studentID);
        int total = 0, held = 0, present = 0, punctual = 0, late = 0;
        JsonArray lessons = new JsonArray();
        for (LocalDate d : schoolDays(semester)) {
            for (JsonElement m : group.getAsJsonArray("maps")) {
                JsonObject map = m.getAsJsonObject();
                JsonObject schedule = schedule(course, map.get("courseScheduleID").getAsInt());
                if (Store.num(schedule, "dayID") != d.getDayOfWeek().getValue()) continue;
                total++;
                if (d.isAfter(LocalDate.now())) continue;
                held++;
                String calendarID = d.toString().replace("-", "");
                int here = 0;
                Integer flag = null;
                for (int userID : students) {
                    JsonObject a = attendance(s, map.get("mapID").getAsInt(), calendarID, userID);
                    if (a == null) continue;
                    flag = a.get("attendanceFlag").getAsInt();
                    if (flag == 0) punctual++;
                    if (flag == 1) late++;
                    if (flag != 2) here++;
                }
                present += here;
                JsonObject lesson = new JsonObject();
                lesson.addProperty("date", d.toString());
                lesson.addProperty("periodName", periodName(semester, Store.num(schedule, "periodID")));
                if (studentID < 0) {
                    lesson.addProperty("lessonPercentage", students.isEmpty() ? 0 : 100.0 * here / students.size());
                    lesson.addProperty("mapID", map.get("mapID").getAsString());
                    lesson.addProperty("calendarID", calendarID);
                } else {
                    lesson.add("attendanceFlag", flag == null ? null : new JsonPrimitive(flag));
                }
                lessons.add(lesson);
            }
        }
        int n = Math.max(1, students.size());
        JsonObject o = pick(courseOf(course, group), "courseUnitCode", "courseUnitName");
        o.addProperty("courseGroupName", Store.str(group, "courseGroupName"));
        o.addProperty("currentPercentage", held == 0 ? 0 : 100.0 * present / (held * n));
        o.addProperty("totalPercentage", total == 0 ? 0 : 100.0 * present / (total * n));
        if (studentID < 0) {
            o.add("lessons", lessons);
        } else {
            o.addProperty("punctualCount", punctual);
            o.addProperty("lateCount", late);
            o.addProperty("currentLessonCount", held);
            o.add("courseAttendances", lessons);
        }
        return o;
    }

    static List<LocalDate> schoolDays(JsonObject semester) {
        List<LocalDate> days = new ArrayList<>();
        List<String> holidays = new ArrayList<>();
        if (semester.has("_holidays")) for (JsonElement h : semester.getAsJsonArray("_holidays")) holidays.add(h.getAsString());
        for (LocalDate d = LocalDate.parse(Store.str(semester, "startDate")); !d.isAfter(LocalDate.parse(Store.str(semester, "endDate"))); d = d.plusDays(1)) {
            if (d.getDayOfWeek().getValue() <= 5 && !holidays.contains(d.toString())) days.add(d);
        }
        return days;
    }

    private static JsonObject calendar(JsonObject semester, LocalDate d) {
        JsonObject c = new JsonObject();
        c.addProperty("calendarID", d.toString().replace("-", ""));
        c.addProperty("calendarDate", d.toString());
        for (JsonElement t : semester.getAsJsonArray("timetables")) {
            JsonObject tt = t.getAsJsonObject();
            if (Store.str(tt, "startDate").compareTo(d.toString()) <= 0 && Store.str(tt, "endDate").compareTo(d.toString()) >= 0) {
                c.addProperty("timetableID", tt.get("timetableID").getAsString());
            }
        }
        c.addProperty("dayID", Integer.toString(d.getDayOfWeek().getValue()));
        return c;
    }

    private static String periodName(JsonObject semester, int periodID) {
        for (JsonElement t : semester.getAsJsonArray("timetables")) {
            for (JsonElement day : t.getAsJsonObject().getAsJsonArray("days")) {
                for (JsonElement p : day.getAsJsonObject().getAsJsonArray("periods")) {
                    if (p.getAsJsonObject().get("periodID").getAsInt() == periodID) return Store.str(p.getAsJsonObject(), "periodName");
                }
            }
        }
        return "";
    }

    private static JsonObject schedule(JsonObject course, int courseScheduleID) {
        for (JsonElement c : course.getAsJsonArray("courses")) {
            for (JsonElement sc : c.getAsJsonObject().getAsJsonArray("schedules")) {
                if (sc.getAsJsonObject().get("courseScheduleID").getAsInt() == courseScheduleID) return sc.getAsJsonObject();
            }
        }
        throw new Req.Refused(404, "no course schedule " + courseScheduleID);
    }

    private static JsonObject courseOf(JsonObject course, JsonObject group) {
        for (JsonElement c : course.getAsJsonArray("courses")) {
            if (c.getAsJsonObject().get("courseID").getAsInt() == group.get("_courseID").getAsInt()) return c.getAsJsonObject();
        }
        throw new Req.Refused(404, "no course of group");
    }

    private static JsonObject groupOfMap(JsonObject course, int mapID) {
        for (JsonElement g : course.getAsJsonArray("groups")) {
            for (JsonElement m : g.getAsJsonObject().getAsJsonArray("maps")) {
                if (m.getAsJsonObject().get("mapID").getAsInt() == mapID) return g.getAsJsonObject();
            }
        }
        throw new Req.Refused(404, "no course schedule map " + mapID);
    }

    private static JsonObject attendance(Store s, int mapID, String calendarID, int userID) {
        List<JsonObject> found = s.where("courseAttendances", a -> a.get("mapID").getAsInt() == mapID
                && a.get("calendarID").getAsString().equals(calendarID) && a.get("userID").getAsInt() == userID);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A date given as yyyy-MM-dd or as a calendarID (yyyyMMdd). */
    static LocalDate day(String s) {
        try {
            return LocalDate.parse(s.length() == 8 ? s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6) : s);
        } catch (RuntimeException e) {
            throw new Req.Refused(400, "bad date " + s);
        }
    }

    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.add(k, from.has(k) ? from.get(k) : null);
        return o;
    }
}
