// Part of the stand-in for the school's servers (see StandIn): emergencies. It keeps the floors,
// their locations and the situations a user picks from, and the emergency records sent (from the
// app, or by the office side through StandIn.sendEmergency). A record is pushed to the school's
// staff in the FCM form (emergency, recordID, title, content); the app's MQTT service has no
// branch for it and drops it, as its code does.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Emergency {
    private Emergency() {
    }

    static boolean handle(Req r, JsonObject school, Store s) throws IOException {
        JsonObject e = school.getAsJsonObject("emergency");
        if (e == null) return false;
        switch (r.path) {
            case "/api/getEmergencyFloorsSituations": {
                s.user(school, r.i("userID"));
                JsonObject data = new JsonObject();
                data.add("floors", Store.pub(e.get("floors")));
                data.add("situations", Store.pub(e.get("situations")));
                r.ok(data);
                return true;
            }
            case "/api/getEmergencyLocations": {
                int floorID = r.i("floorID");
                JsonArray data = new JsonArray();
                for (JsonElement l : e.getAsJsonArray("locations")) {
                    if (Store.num(l.getAsJsonObject(), "_floorID") == floorID) data.add(Store.pub(l));
                }
                r.ok(data);
                return true;
            }
            case "/api/insertEmergencyRecord": {
                JsonObject user = s.user(school, r.i("userID"));
                if (!Contact.can(school, user, "canSendEmergency")) throw new Req.Refused(403, "may not send emergencies");
                insert(s, user.get("userID").getAsInt(), r.i("locationID"), r.i("situationID"));
                r.ok(new JsonPrimitive(true));
                return true;
            }
            default:
                return false;
        }
    }

    static int insert(Store s, int userID, int locationID, int situationID) {
        JsonObject user = s.user(userID);
        JsonObject school = null;
        for (JsonElement x : s.arr("schools")) {
            if (Store.customerID(x.getAsJsonObject()) == Store.num(user, "_customerID")) school = x.getAsJsonObject();
        }
        JsonObject e = school.getAsJsonObject("emergency");
        JsonObject location = item(e, "locations", "locationID", locationID), situation = item(e, "situations", "situationID", situationID);
        JsonObject record = new JsonObject();
        int id = s.newID();
        record.addProperty("recordID", id);
        record.addProperty("_userID", userID);
        record.addProperty("locationID", locationID);
        record.addProperty("situationID", situationID);
        record.addProperty("createTime", Store.now());
        s.arr("emergencyRecords").add(record);
        List<Integer> staff = new ArrayList<>();
        for (JsonObject u : s.where("users", x -> Store.num(x, "_customerID") == Store.num(user, "_customerID"))) {
            if (Contact.can(school, u, "canSendEmergency") && u.get("userID").getAsInt() != userID) staff.add(u.get("userID").getAsInt());
        }
        StandIn.notify(staff, users -> {
            JsonObject p = new JsonObject();
            p.addProperty("emergency", 1);
            p.addProperty("recordID", Integer.toString(id));
            p.addProperty("title", Store.str(situation, "nameEng"));
            p.addProperty("content", Store.str(location, "nameEng") + " - " + Store.str(user, "nameEng"));
            return p;
        });
        return id;
    }

    private static JsonObject item(JsonObject e, String list, String key, int id) {
        for (JsonElement x : e.getAsJsonArray(list)) {
            if (x.getAsJsonObject().get(key).getAsInt() == id) return x.getAsJsonObject();
        }
        throw new Req.Refused(400, "no " + key + " " + id);
    }
}
