// Part of the stand-in for the school's servers (see StandIn): the school's web host
// (web.school.test). POST [/en|/zh_tw|/zh_cn]/oauth/token checks the Basic credentials the app
// makes from its API domain (domain : sha1 of the domain) and issues an access token for that
// school. Each page the app loads checks its token and answers a plain HTML page naming the page
// and the user: the pages' own content belongs to the school's web system and is not rebuilt.
// The school-picker page carries, as a JSON block, the school object the page hands to
// app.selectCustomer; the chat group pages hold a small form (groupName, userIDs[]) that stores
// the group (Chat.saveGroup) and link to chat:onGroupUpdated:<groupID> as the app waits for.
// Files under /files/ (message attachments) need a token too; the PDF viewer and the calendar
// page need none, as in the app. The sticker page carries the school's sticker packs as JSON
// blocks the page hands to app.addWASticker; POST /recording/upload stores a voice recording the
// page has the app upload (app.stopRecording) under /files/recordings/ and answers its record.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class Web {
    /** Access token → the school it was issued for (the token's own domain). */
    static final Map<String, JsonObject> tokens = new LinkedHashMap<>();

    private static final String[][] PAGES = {
            {"/selectCustomer/index", "Choose your school"},
            {"/resetPassword/index", "Reset password"},
            {"/activity/events", "Activities"},
            {"/homework/index", "Homework"},
            {"/leave/index", "Leave application"},
            {"/teacherLeaveReact/index", "Teacher leave"},
            {"/eca/index", "ECA"},
            {"/spe/index", "SPE"},
            {"/parenting/index", "Parenting"},
            {"/sticker/index", "Stickers"},
            {"/attendance/studentRecords", "Student attendance records"},
            {"/attendance/takeAttendance", "Take attendance"},
            {"/attendance/takeAttendanceClassesList", "Take attendance: classes"},
            {"/attendance/generalAttendance", "General attendance"},
            {"/attendance/userGroupAttendance", "User group attendance"},
            {"/attendance/specialDay", "Special day attendance"},
            {"/attendance/studentRecordsClassesList", "Attendance records: classes"},
            {"/attendance/away", "Away"},
            {"/courseActivity/mainMenu", "Course activities"},
            {"/booking/timetable", "Booking timetable"},
            {"/booking/myBookings", "My bookings"},
            {"/booking/manage", "Manage bookings"},
            {"/bookings/new", "New booking"},
            {"/emergency/sentRecords", "Emergencies sent"},
            {"/emergency/acknowledgedRecords", "Emergencies received"},
            {"/stamp/searchStudentStamps", "Search student stamps"},
            {"/stamp/markStamp", "Mark stamps"},
            {"/stamp/exchangeStamps", "Exchange stamps"},
            {"/stamp/myStamps", "My stamps"},
            {"/payment/class", "Class payment"},
            {"/payment/history", "Payment history"},
            {"/portfolio/description", "Self account (Chinese)"},
            {"/portfolio/descriptionEng", "Self account (English)"},
            {"/portfolio/reorderReportSections", "Report section order"},
            {"/portfolio/learningLogbook", "Learning logbook"},
            {"/portfolio/teacherApproval", "Portfolio approval"},
            {"/userComments/form", "Comments"},
            {"/chat/addChatGroup", "New chat group"},
            {"/chat/editChatGroup", "Edit chat group"},
            {"/schedule/mySubstitutions", "My substitutions"},
            {"/messagePayment/index", "Message payment"},
            {"/customPage/index", "School page"},
            {"/aboutSchool/index", "About the school"},
            {"/message/viewResult", "Reply results"},
            {"/message/viewNonReply", "Not replied"},
            {"/message/send", "Send a message"},
    };

    private Web() {
    }

    static void handle(Req r, Store s) throws IOException {
        String path = r.path.replaceFirst("^/(en|zh_tw|zh_cn)(?=/)", "");
        if (path.equals("/oauth/token")) {
            token(r, s);
            return;
        }
        if (path.startsWith("/js/pdfjs-2.8/web/viewer.html")) {
            r.html(200, page("PDF viewer", "File: " + esc(r.need("file"))));
            return;
        }
        if (path.startsWith("/calendar/view")) {
            r.html(200, page("School calendar", "User: " + userName(s, r.p("userID"))));
            return;
        }
        if (path.startsWith("/info/")) {
            r.html(200, page("School information: " + path.substring(6), ""));
            return;
        }
        JsonObject school = tokens.get(r.p("access_token") == null ? "" : r.p("access_token"));
        if (school == null) {
            r.html(401, page("Not signed in", "The access token is missing or unknown."));
            return;
        }
        if (path.startsWith("/files/")) {
            byte[] file = s.files.get(path);
            if (file == null) throw new Req.Refused(404, "no file " + path);
            r.send(200, mime(path), file);
            return;
        }
        if (path.equals("/recording/upload") && r.method.equals("POST")) {
            r.json(200, recording(r, s, school));
            return;
        }
        for (String[] p : PAGES) {
            if (path.equals(p[0]) || path.startsWith(p[0] + "/")) {
                StringBuilder body = new StringBuilder("User: " + userName(s, r.p("userID") != null ? r.p("userID") : r.p("defaultUserID")));
                if (p[0].equals("/selectCustomer/index")) body.append(chooser(s, school));
                if (p[0].equals("/sticker/index")) body.append(stickerPacks(school));
                if (p[0].startsWith("/chat/")) {
                    String group = path.startsWith("/chat/editChatGroup/") ? path.replaceAll("\\D", "") : "";
                    // the form posts back here; the group is stored and the page links to the app
                    if (r.method.equals("POST")) group = Integer.toString(Chat.saveGroup(s, school, group.isEmpty() ? 0 : Integer.parseInt(group), r));
                    body.append("<form method=\"post\"><input name=\"groupName\"> <input name=\"userIDs[]\"> <button>Save</button></form>");
                    body.append("<p><a href=\"chat:onGroupUpdated:").append(esc(group)).append("\">Save</a></p>");
                }
                for (String k : new String[]{"studentUserID", "groupID", "date", "periodTime", "statusID", "messageID", "recordID", "substituteScheduleID"}) {
                    if (r.p(k) != null) body.append("<br>").append(k).append(": ").append(esc(r.p(k)));
                }
                r.html(200, page(p[1], body.toString()));
                return;
            }
        }
        throw new Req.Refused(404, "no page " + path);
    }

    private static void token(Req r, Store s) throws IOException {
        String auth = r.header("Authorization");
        JsonObject school = null;
        if (auth != null && auth.startsWith("Basic ") && "client_credentials".equals(r.p("grant_type"))) {
            String[] cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            if (cred.length == 2 && Store.sha1(cred[0]).equals(cred[1])) school = s.school(cred[0]);
        }
        // the school office can revoke the app's client: setCustomer(domain, "_oauthRevoked", "true")
        if (school != null && school.getAsJsonObject("customer").has("_oauthRevoked")) school = null;
        if (school == null) {
            JsonObject o = new JsonObject();
            o.addProperty("error", "invalid_client");
            r.json(401, o);
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, school);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3600);
        r.json(200, o);
    }

    /** The schools to choose from, as the page hands them to app.selectCustomer. */
    private static String chooser(Store s, JsonObject tokenSchool) {
        StringBuilder sb = new StringBuilder();
        for (JsonObject school : s.where("schools", x -> !x.has("_parentCustomerID"))) {
            JsonObject c = Api.customerInfo(s, school);
            String id = "customer-" + c.get("customerID").getAsString();
            sb.append("<p><button onclick=\"window._dsbridge.call('app.selectCustomer', JSON.stringify({data: JSON.parse(document.getElementById('")
                    .append(id).append("').textContent)}))\">").append(esc(Store.str(c, "domainName"))).append("</button></p>")
                    .append("<script type=\"application/json\" id=\"").append(id).append("\">")
                    .append(c.toString().replace("</", "<\\/")).append("</script>");
        }
        return sb.toString();
    }

    /** The school's sticker packs, each as the JSON block its button hands to app.addWASticker. */
    private static String stickerPacks(JsonObject school) {
        StringBuilder sb = new StringBuilder();
        if (!school.has("stickerPacks")) return "";
        for (JsonElement e : school.getAsJsonArray("stickerPacks")) {
            String id = "sticker-pack-" + e.getAsJsonObject().get("identifier").getAsString();
            sb.append("<p><button onclick=\"window._dsbridge.call('app.addWASticker', JSON.stringify({data: JSON.parse(document.getElementById('")
                    .append(id).append("').textContent), _dscbstub: 'added'}))\">Add to WhatsApp</button></p>")
                    .append("<script type=\"application/json\" id=\"").append(id).append("\">")
                    .append(e.toString().replace("</", "<\\/")).append("</script>");
        }
        return sb.toString();
    }

    /** POST /recording/upload: a voice recording the page has the app upload (part "file"). */
    private static JsonObject recording(Req r, Store s, JsonObject school) {
        if (r.files("file").isEmpty()) throw new Req.Refused(400, "missing file");
        Req.Part part = r.files("file").get(0);
        int id = s.newID();
        String filePath = "/files/recordings/" + id + "/" + part.fileName;
        s.files.put(filePath, part.data);
        JsonObject rec = new JsonObject();
        rec.addProperty("recordingID", id);
        rec.addProperty("fileName", part.fileName);
        rec.addProperty("fileType", part.type);
        rec.addProperty("fileSize", part.data.length);
        rec.addProperty("filePath", filePath);
        rec.addProperty("_customerID", Store.customerID(school));
        s.arr("recordings").add(rec);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("data", Store.pub(rec));
        return o;
    }

    private static String userName(Store s, String userID) {
        try {
            JsonObject u = userID == null ? null : s.user(Integer.parseInt(userID));
            return u == null ? "(none)" : esc(Store.str(u, "nameEng")) + " (" + u.get("userID").getAsInt() + ")";
        } catch (NumberFormatException e) {
            return "(none)";
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1><p>" + body + "</p></body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String mime(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }
}
