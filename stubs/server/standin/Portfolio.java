// Part of the stand-in for the school's servers (see StandIn): the student learning profile
// (portfolio): sections, categories, roles, years, pages, approval teachers and each student's
// activity records, which the app creates, edits and deletes. A record in a section that needs
// approval waits for its approval teacher ("pendingApproval"); an approved record can't change.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Arrays;

final class Portfolio {
    private Portfolio() {
    }

    static boolean handle(Req r, JsonObject school, Store s) throws IOException {
        JsonObject p = school.getAsJsonObject("portfolio");
        if (p == null) return false;
        int customerID = Store.customerID(school);
        if (r.path.startsWith("/rest/SLPActivities/")) {
            JsonObject a = s.need("portfolioActivities", "activityID", number(r.path.substring(20)));
            if (r.method.equals("DELETE")) {
                if (!Store.str(a, "approvalStatus").equals("approved")) s.arr("portfolioActivities").remove(a);
                r.answer(!Store.str(a, "approvalStatus").equals("approved"), null);
                return true;
            }
            throw new Req.Refused(405, r.method);
        }
        switch (r.path) {
            case "/rest/SLPSections":
                r.ok(wrap("sLPSections", p.get("sections")));
                return true;
            case "/rest/SLPCategories":
                r.ok(wrap("sLPCategories", p.get("categories")));
                return true;
            case "/rest/SLPRoles":
                r.ok(wrap("sLPRoles", p.get("roles")));
                return true;
            case "/rest/SLPCategoryMap": {
                JsonObject a = s.need("portfolioActivities", "activityID", Messages.filterValue(r, "activityID"));
                JsonArray map = new JsonArray();
                for (int id : Store.ints(a, "_categories")) {
                    JsonObject o = new JsonObject();
                    o.addProperty("categoryID", id);
                    map.add(o);
                }
                r.ok(wrap("sLPCategoryMap", map));
                return true;
            }
            case "/api/getPortfolioRecordCount": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                JsonObject data = new JsonObject();
                data.addProperty("isApprovalTeacher", Store.ints(p, "_approvalTeachers").contains(userID));
                data.addProperty("pendingApprovalRecordCount", s.where("portfolioActivities", a -> Store.num(a, "approvalTeacherID") == userID
                        && Store.str(a, "approvalStatus").equals("pendingApproval")).size());
                r.ok(data);
                return true;
            }
            case "/api/getPortfolioTemplates":
                s.user(school, r.i("userID"));
                r.ok(Store.pub(p.get("templates")));
                return true;
            case "/api/getPortfolioPages":
                r.ok(Store.pub(p.get("pages")));
                return true;
            case "/api/getPortfolioYears": {
                s.user(school, r.i("userID"));
                r.ok(Store.pub(p.get("years")));
                return true;
            }
            case "/api/getPortfolioActivities": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt(), year = r.i("year");
                r.ok(Store.pubAll(s.where("portfolioActivities", a -> Store.num(a, "_userID") == userID
                        && Store.num(a, "startYear") == year)));
                return true;
            }
            case "/api/getPortfolioApprovalTeachers": {
                section(p, r.i("sectionID"));
                JsonArray teachers = new JsonArray();
                for (int id : Store.ints(p, "_approvalTeachers")) {
                    JsonObject t = Modules.pick(s.user(id), "nameEng", "nameChi", "nameSChi");
                    t.addProperty("teacherID", id);
                    teachers.add(t);
                }
                r.ok(teachers);
                return true;
            }
            case "/api/createPortfolioActivity":
            case "/api/updatePortfolioActivity": {
                JsonObject user = s.user(school, r.i("userID"));
                boolean create = r.path.equals("/api/createPortfolioActivity");
                JsonObject a;
                if (create) {
                    a = new JsonObject();
                    a.addProperty("activityID", s.newID());
                    a.addProperty("_userID", user.get("userID").getAsInt());
                    a.addProperty("_customerID", customerID);
                } else {
                    a = s.need("portfolioActivities", "activityID", r.i("activityID"));
                    if (Store.num(a, "_userID") != user.get("userID").getAsInt()) throw new Req.Refused(403, "not your record");
                    if (Store.str(a, "approvalStatus").equals("approved")) throw new Req.Refused(403, "approved already");
                }
                fill(r, p, a, s);
                if (create) s.arr("portfolioActivities").add(a);
                r.ok(Store.pub(a));
                return true;
            }
            default:
                return false;
        }
    }

    private static void fill(Req r, JsonObject p, JsonObject a, Store s) {
        JsonObject section = section(p, r.i("sectionID"));
        String name = r.need("activityName").trim(), location = r.p("location");
        if (location == null) location = Store.str(section, "locationType");
        int startYear = r.i("startYear"), endYear = r.i("endYear"), roleID = r.i("roleID");
        if (name.isEmpty() || !Arrays.asList("InsideSchool", "OutsideSchool").contains(location) || startYear > endYear
                || (!Store.str(section, "locationType").equals("Both") && !Store.str(section, "locationType").equals(location))) {
            throw new Req.Refused(400, "bad activity");
        }
        boolean roleKnown = false;
        for (JsonElement role : p.getAsJsonArray("roles")) roleKnown |= role.getAsJsonObject().get("roleID").getAsInt() == roleID;
        if (!roleKnown) throw new Req.Refused(400, "no role " + roleID);
        a.addProperty("sectionID", section.get("sectionID").getAsInt());
        a.addProperty("activityName", name);
        a.addProperty("activityNameChi", r.need("activityNameChi"));
        for (String k : new String[]{"activityDescription", "activityDescriptionChi", "organization", "prizeNameEng", "prizeNameChi"}) {
            a.addProperty(k, r.p(k) == null ? "" : r.p(k));
        }
        a.addProperty("location", location);
        a.addProperty("startYear", startYear);
        a.addProperty("endYear", endYear);
        a.addProperty("roleID", roleID);
        a.addProperty("endDate", r.need("endDate"));
        a.add("serviceHours", r.p("serviceHours") == null ? null : new com.google.gson.JsonPrimitive(Float.parseFloat(r.p("serviceHours"))));
        int teacher = r.i("approvalTeacherID", Store.num(section, "defaultApprovalTeacherID"));
        if (Store.num(section, "needApproval") == 1) {
            if (!Store.ints(p, "_approvalTeachers").contains(teacher)) throw new Req.Refused(400, "approval teacher needed");
            a.addProperty("approvalTeacherID", teacher);
            a.addProperty("approvalStatus", "pendingApproval");
        } else {
            a.addProperty("approvalTeacherID", -1);
            a.addProperty("approvalStatus", "");
        }
        JsonArray categories = new JsonArray();
        for (String c : r.all("sLPCategories[]")) categories.add(Integer.parseInt(c));
        a.add("_categories", categories);
        if (!r.files("attachments[]").isEmpty() || !a.has("attachments")) {
            JsonArray files = new JsonArray();
            for (Req.Part f : r.files("attachments[]")) {
                String path = "/files/portfolio/" + a.get("activityID").getAsInt() + "/" + f.fileName;
                s.files.put(path, f.data);
                files.add(path);
            }
            a.add("attachments", files);
        }
    }

    private static JsonObject section(JsonObject p, int sectionID) {
        for (JsonElement e : p.getAsJsonArray("sections")) {
            if (e.getAsJsonObject().get("sectionID").getAsInt() == sectionID) return e.getAsJsonObject();
        }
        throw new Req.Refused(400, "no section " + sectionID);
    }

    private static JsonObject wrap(String key, JsonElement list) {
        JsonObject o = new JsonObject();
        o.add(key, Store.pub(list));
        return o;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.replace("/", ""));
        } catch (NumberFormatException e) {
            throw new Req.Refused(404, "no activity " + s);
        }
    }
}
