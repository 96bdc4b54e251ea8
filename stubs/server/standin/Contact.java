// Part of the stand-in for the school's servers (see StandIn): contact records, notes a parent or
// student leaves for the school about a student, which the student's class teachers read and
// mark as read. Submitting needs the submitter's password (403 when wrong) and a student who has
// a class (500 otherwise, as the app expects); the class teachers get a push.
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Contact {
    private Contact() {
    }

    static boolean handle(Req r, JsonObject school, Store s) throws IOException {
        switch (r.path) {
            case "/api/contactGetRecords": {
                JsonObject user = s.user(school, r.i("userID"));
                int userID = user.get("userID").getAsInt();
                r.ok(Store.pubAll(s.where("contactRecords", c -> Store.num(c, "_customerID") == Store.customerID(school)
                        && (s.actsFor(user, Store.num(c, "submitUserID")) || s.actsFor(user, Store.num(c, "relatedUserID"))
                        || teachers(s, Store.num(c, "relatedUserID")).contains(userID)))));
                return true;
            }
            case "/api/contactSubmitRecord": {
                Map<String, String> f = r.keyed("ContactRecords");
                if (f.get("submitUserID") == null || f.get("relatedUserID") == null) throw new Req.Refused(400, "missing user");
                JsonObject user = s.user(school, Integer.parseInt(f.get("submitUserID")));
                JsonObject related = s.user(school, Integer.parseInt(f.get("relatedUserID")));
                String content = f.get("content") == null ? "" : f.get("content").trim();
                if (!Store.passwordOK(user, r.p("password")) || !s.actsFor(user, related.get("userID").getAsInt())
                        || !can(school, user, "canCreateContactRecord")) {
                    throw new Req.Refused(403, "refused");
                }
                if (content.isEmpty()) {
                    r.answer(false, null); // the record fails validation and is not saved
                    return true;
                }
                if (!related.has("_classID")) throw new Req.Refused(500, "the student has no class");
                List<Req.Part> file = r.files("ContactRecords[attachmentFile]");
                r.ok(Store.pub(add(s, school, user, related, content, file.isEmpty() ? null : file.get(0))));
                return true;
            }
            case "/api/contactMarkRecord": {
                JsonObject user = s.user(school, r.i("userID"));
                JsonObject c = s.need("contactRecords", "recordID", r.i("recordID"));
                if (!can(school, user, "canViewContactRecord")
                        || !teachers(s, Store.num(c, "relatedUserID")).contains(user.get("userID").getAsInt())) {
                    throw new Req.Refused(403, "not the student's teacher");
                }
                if (Store.str(c, "readTime").isEmpty()) {
                    c.addProperty("readUserID", user.get("userID").getAsInt());
                    c.addProperty("readTime", Store.now());
                    c.addProperty("lastUpdateTime", Store.now());
                }
                r.ok(Modules.pick(c, "readTime", "readUserID"));
                return true;
            }
            default:
                return false;
        }
    }

    /** Stores a record of a student written by a user; the student's class teachers get a push. */
    static JsonObject add(Store s, JsonObject school, JsonObject user, JsonObject related, String content, Req.Part file) {
        JsonObject c = new JsonObject();
        int id = s.newID();
        c.addProperty("recordID", id);
        c.addProperty("_customerID", Store.customerID(school));
        c.addProperty("submitUserID", user.get("userID").getAsInt());
        c.addProperty("submitUser", Store.str(user, "nameEng"));
        c.addProperty("relatedUserID", related.get("userID").getAsInt());
        c.addProperty("relatedUser", Store.str(related, "nameEng"));
        c.addProperty("content", content);
        c.addProperty("attachmentFile", file == null ? "" : "/files/contact/" + id + "/" + file.fileName);
        if (file != null) s.files.put(c.get("attachmentFile").getAsString(), file.data);
        c.addProperty("lastUpdateTime", Store.now());
        c.addProperty("readUserID", 0);
        c.add("readTime", null);
        s.arr("contactRecords").add(c);
        StandIn.notify(teachers(s, related.get("userID").getAsInt()), users -> {
            JsonObject p = new JsonObject();
            p.addProperty("contactRecordID", id);
            p.addProperty("title", "Contact record: " + Store.str(related, "nameEng"));
            p.addProperty("content", content);
            p.addProperty("action", "newContactRecord");
            return p;
        });
        return c;
    }

    /** The class teachers of a student. */
    static List<Integer> teachers(Store s, int studentID) {
        JsonObject student = s.user(studentID);
        JsonObject c = student == null || !student.has("_classID") ? null : s.find("classes", "classID", student.get("_classID").getAsInt());
        return c == null ? new ArrayList<Integer>() : Store.ints(c, "_teacherUserIDs");
    }

    static boolean can(JsonObject school, JsonObject user, String permission) {
        for (com.google.gson.JsonElement t : Api.list(school, "appUserTypes")) {
            if (t.getAsJsonObject().get("typeID").getAsInt() == user.get("userTypeID").getAsInt()) {
                return Store.num(t.getAsJsonObject(), permission) == 1;
            }
        }
        return false;
    }
}
