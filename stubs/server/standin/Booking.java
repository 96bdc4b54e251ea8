// Part of the stand-in for the school's servers (see StandIn): resource booking. It keeps the
// booking semester (end date, cycle days), resource types, resources, periods, information pages
// and the bookings made. From a BookingRequestForm it works out the dates asked for (one day,
// consecutive days, or weekly / cycle-day repeats up to the semester's end or a given date) and
// the resources free at that time; saving books them, confirmed at once (resultCode 0) or, for a
// type that needs approval, pending (resultCode 1) until the office replies (StandIn.replyBooking).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class Booking {
    private Booking() {
    }

    static boolean handle(Req r, JsonObject school, Store s) throws IOException {
        JsonObject b = school.getAsJsonObject("booking");
        if (b == null) return false;
        switch (r.path) {
            case "/api/getBookingPages":
                r.ok(Store.pub(b.get("pages")));
                return true;
            case "/api/getPendingBookings": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                // only approvers (of some resource type) manage bookings: others get success:false
                boolean approver = false;
                for (JsonElement t : b.getAsJsonArray("resourceTypes")) approver |= Store.ints(t.getAsJsonObject(), "_approvers").contains(userID);
                if (!approver) {
                    r.answer(false, null);
                    return true;
                }
                JsonArray data = new JsonArray();
                for (JsonObject k : s.where("bookings", x -> Store.str(x, "status").equals("pending"))) {
                    if (Store.ints(type(b, Store.num(resource(b, Store.num(k, "resourceID")), "_resourceTypeID")), "_approvers").contains(userID)) {
                        data.add(Store.pub(k));
                    }
                }
                r.ok(data);
                return true;
            }
            case "/api/getBookingSemester":
                r.ok(Store.pub(b.get("semester")));
                return true;
            case "/api/getBookingTimetableDays": {
                JsonArray data = new JsonArray();
                for (LocalDate d : days(b, LocalDate.now(), endDate(b))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("calendarDate", d.toString());
                    o.addProperty("cycleDayKey", cycleDay(b, d));
                    data.add(o);
                }
                r.ok(data);
                return true;
            }
            case "/api/getBookableResourceTypes": {
                JsonObject user = s.user(school, r.i("userID"));
                if (!Contact.can(school, user, "canBookResources")) throw new Req.Refused(403, "may not book");
                r.ok(Api.forUser(b, "resourceTypes", user));
                return true;
            }
            case "/api/getBookingResources": {
                int typeID = type(b, r.i("resourceTypeID")).get("resourceTypeID").getAsInt();
                JsonArray data = new JsonArray();
                for (JsonElement e : b.getAsJsonArray("resources")) {
                    if (Store.num(e.getAsJsonObject(), "_resourceTypeID") == typeID) data.add(Store.pub(e));
                }
                r.ok(data);
                return true;
            }
            case "/api/getBookingPeriods": {
                LocalDate date = Modules.day(r.need("calendarDate"));
                int resourceID = r.i("resourceID", -1);
                JsonArray data = new JsonArray();
                for (JsonElement e : b.getAsJsonArray("periods")) {
                    JsonObject p = e.getAsJsonObject();
                    if (resourceID <= 0 || free(s, resourceID, date, Store.str(p, "startTime"), Store.str(p, "endTime")) == null) data.add(Store.pub(p));
                }
                r.ok(data);
                return true;
            }
            case "/api/getBookableResources": {
                JsonObject user = s.user(school, r.i("userID"));
                JsonObject form = form(r);
                JsonArray data = new JsonArray();
                for (LocalDate d : dates(b, form)) data.add(bookable(s, b, user, form, d));
                r.ok(data);
                return true;
            }
            case "/api/saveBookingRequests":
                save(r, school, b, s);
                return true;
            default:
                return false;
        }
    }

    /** The office approves or rejects a pending booking. */
    static void reply(Store s, int bookingID, boolean approved) {
        JsonObject k = s.find("bookings", "bookingID", bookingID);
        if (k == null) throw new IllegalArgumentException("no booking " + bookingID);
        k.addProperty("status", approved ? "approved" : "rejected");
        JsonObject p = new JsonObject();
        p.addProperty("booking", bookingID);
        p.addProperty("action", approved ? "approvedBooking" : "rejectedBooking");
        StandIn.notify(List.of(Store.num(k, "_userID")), users -> p);
    }

    private static void save(Req r, JsonObject school, JsonObject b, Store s) throws IOException {
        JsonObject user = s.user(school, r.i("userID"));
        JsonObject form = form(r);
        JsonObject chosen;
        try {
            chosen = JsonParser.parseString(r.need("selectedResources")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Req.Refused(400, "bad selectedResources");
        }
        JsonObject type = type(b, Store.num(form, "resourceTypeID"));
        String[] time = times(b, form);
        List<JsonObject> made = new ArrayList<>();
        for (LocalDate d : dates(b, form)) {
            JsonObject pick = chosen.has(d.toString()) ? chosen.getAsJsonObject(d.toString()) : null;
            if (pick == null) continue;
            JsonObject resource = resource(b, Store.num(pick, "resourceID"));
            if (Store.num(resource, "_resourceTypeID") != type.get("resourceTypeID").getAsInt()
                    || free(s, resource.get("resourceID").getAsInt(), d, time[0], time[1]) != null) {
                r.answer(false, null);
                return;
            }
            JsonObject k = new JsonObject();
            k.addProperty("bookingID", s.newID());
            k.addProperty("_userID", user.get("userID").getAsInt());
            k.addProperty("resourceID", resource.get("resourceID").getAsInt());
            k.addProperty("resourceName", Store.str(resource, "resourceName"));
            k.addProperty("calendarDate", d.toString());
            k.addProperty("startTime", time[0]);
            k.addProperty("endTime", time[1]);
            for (String f : new String[]{"bookingPurpose", "remarks", "destination"}) k.addProperty(f, Store.str(form, f));
            k.addProperty("bookedPerson", Store.str(user, "nameEng"));
            k.addProperty("status", Store.flag(type, "_needApproval") ? "pending" : "approved");
            made.add(k);
        }
        if (made.isEmpty()) throw new Req.Refused(400, "no resource chosen");
        for (JsonObject k : made) s.arr("bookings").add(k);
        if (Store.flag(type, "_needApproval")) {
            JsonObject p = new JsonObject();
            p.addProperty("booking", made.get(0).get("bookingID").getAsInt());
            p.addProperty("action", "newBooking");
            StandIn.notify(Store.ints(type, "_approvers"), users -> p);
        }
        JsonObject data = new JsonObject();
        data.addProperty("resultCode", Store.flag(type, "_needApproval") ? 1 : 0);
        JsonArray ids = new JsonArray();
        for (JsonObject k : made) ids.add(k.get("bookingID"));
        data.add("bookingIDs", ids);
        r.ok(data);
    }

    private static JsonObject bookable(Store s, JsonObject b, JsonObject user, JsonObject form, LocalDate d) {
        String[] time = times(b, form);
        int typeID = Store.num(form, "resourceTypeID"), wanted = Store.num(form, "resourceID");
        JsonObject o = new JsonObject();
        o.addProperty("calendarDate", d.toString());
        o.addProperty("bookedBefore", !s.where("bookings", k -> Store.num(k, "_userID") == user.get("userID").getAsInt()
                && Store.str(k, "calendarDate").equals(d.toString()) && !Store.str(k, "status").equals("rejected")
                && Store.num(resource(b, Store.num(k, "resourceID")), "_resourceTypeID") == typeID).isEmpty());
        JsonObject taken = wanted > 0 ? free(s, wanted, d, time[0], time[1]) : null;
        o.addProperty("bookedPerson", taken == null ? "" : Store.str(taken, "bookedPerson"));
        JsonArray available = new JsonArray();
        for (JsonElement e : b.getAsJsonArray("resources")) {
            JsonObject res = e.getAsJsonObject();
            int id = res.get("resourceID").getAsInt();
            if (Store.num(res, "_resourceTypeID") == typeID && (wanted <= 0 || wanted == id) && free(s, id, d, time[0], time[1]) == null) {
                available.add(Store.pub(res));
            }
        }
        o.add("availableResources", available);
        return o;
    }

    /** The booking that holds the resource at that time, or null when it is free. */
    private static JsonObject free(Store s, int resourceID, LocalDate d, String start, String end) {
        for (JsonObject k : s.where("bookings", x -> Store.num(x, "resourceID") == resourceID && Store.str(x, "calendarDate").equals(d.toString())
                && !Store.str(x, "status").equals("rejected"))) {
            if (Store.str(k, "startTime").compareTo(end) < 0 && start.compareTo(Store.str(k, "endTime")) < 0) return k;
        }
        return null;
    }

    /** Start and end time of the request: from its periods (timeType 1) or its times. */
    private static String[] times(JsonObject b, JsonObject form) {
        if (Store.num(form, "timeType") == 1) {
            JsonObject start = null, end = null;
            for (JsonElement e : b.getAsJsonArray("periods")) {
                if (e.getAsJsonObject().get("periodID").getAsInt() == Store.num(form, "startPeriodID")) start = e.getAsJsonObject();
                if (e.getAsJsonObject().get("periodID").getAsInt() == Store.num(form, "endPeriodID")) end = e.getAsJsonObject();
            }
            if (start == null || end == null) throw new Req.Refused(400, "unknown period");
            return new String[]{Store.str(start, "startTime"), Store.str(end, "endTime")};
        }
        String start = Store.str(form, "startTime"), end = Store.str(form, "endTime");
        if (start.isEmpty() || start.compareTo(end) >= 0) throw new Req.Refused(400, "bad time");
        return new String[]{start, end};
    }

    private static List<LocalDate> dates(JsonObject b, JsonObject form) {
        LocalDate first = Modules.day(Store.str(form, "calendarDate"));
        List<LocalDate> out = new ArrayList<>();
        if (Store.flag(form, "isConsecutive")) {
            for (int i = 0; i < Math.max(1, Store.num(form, "consecutiveDays")); i++) out.add(first.plusDays(i));
        } else if (Store.flag(form, "isRecurring")) {
            LocalDate until = "specificDate".equals(Store.str(form, "repeatUntil")) ? Modules.day(Store.str(form, "repeatEndDate")) : endDate(b);
            List<String> weekdays = Arrays.asList(Store.str(form, "weekDayTypes").split(","));
            List<String> cycle = Arrays.asList(Store.str(form, "cycleDays").split(","));
            for (LocalDate d : days(b, first, until)) {
                String weekday = d.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH);
                if (weekdays.contains(weekday) || cycle.contains(cycleDay(b, d))) out.add(d);
            }
        } else {
            out.add(first);
        }
        return out;
    }

    /** School days (Monday to Friday) from one date to another. */
    private static List<LocalDate> days(JsonObject b, LocalDate from, LocalDate to) {
        List<LocalDate> out = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY) out.add(d);
        }
        return out;
    }

    /** The cycle day of a school day: the cycle runs on from the semester's "_cycleStart". */
    private static String cycleDay(JsonObject b, LocalDate d) {
        JsonObject semester = b.getAsJsonObject("semester");
        JsonArray cycle = semester.getAsJsonArray("cycleDays");
        LocalDate start = Modules.day(Store.str(semester, "_cycleStart"));
        int n = d.isBefore(start) ? 0 : days(b, start, d).size() - 1;
        return cycle.get(n % cycle.size()).getAsJsonObject().get("cycleDayKey").getAsString();
    }

    private static LocalDate endDate(JsonObject b) {
        return Modules.day(Store.str(b.getAsJsonObject("semester"), "endDate"));
    }

    private static JsonObject form(Req r) {
        try {
            return JsonParser.parseString(r.need("bookingRequestForm")).getAsJsonObject();
        } catch (IllegalStateException | com.google.gson.JsonParseException e) {
            throw new Req.Refused(400, "bad bookingRequestForm");
        }
    }

    private static JsonObject type(JsonObject b, int typeID) {
        for (JsonElement e : b.getAsJsonArray("resourceTypes")) {
            if (e.getAsJsonObject().get("resourceTypeID").getAsInt() == typeID) return e.getAsJsonObject();
        }
        throw new Req.Refused(400, "no resource type " + typeID);
    }

    private static JsonObject resource(JsonObject b, int resourceID) {
        for (JsonElement e : b.getAsJsonArray("resources")) {
            if (e.getAsJsonObject().get("resourceID").getAsInt() == resourceID) return e.getAsJsonObject();
        }
        throw new Req.Refused(400, "no resource " + resourceID);
    }
}
