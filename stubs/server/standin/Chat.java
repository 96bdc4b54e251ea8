// Part of the stand-in for the school's servers (see StandIn): chat. It keeps the chat groups
// (members, admins), their messages and who has read each one. A message a member writes (from
// the app, with an optional attachment, or by the office side through StandIn.sendChatMessage)
// goes to the group's MQTT topic /chatMessages/<key>/<groupID> and, as a "chat" push, to the
// other members' devices. Each member sees "status" "read" once it has read the message.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Chat {
    private Chat() {
    }

    static boolean handle(Req r, JsonObject school, Store s) throws IOException {
        switch (r.path) {
            case "/api/getChatGroups": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                r.ok(Store.pubAll(s.where("chatGroups", g -> Store.ints(g, "_members").contains(userID))));
                return true;
            }
            case "/api/getChatUsers": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                List<Integer> seen = new ArrayList<>();
                JsonArray data = new JsonArray();
                for (JsonObject g : s.where("chatGroups", x -> Store.ints(x, "_members").contains(userID))) {
                    for (int id : Store.ints(g, "_members")) {
                        if (seen.contains(id)) continue;
                        seen.add(id);
                        JsonObject u = Modules.pick(s.user(id), "userID", "nameEng", "nameChi", "nameSChi", "userPic");
                        u.addProperty("isAdmin", s.where("chatGroups", x -> admins(x).contains(id)).isEmpty() ? 0 : 1);
                        data.add(u);
                    }
                }
                r.ok(data);
                return true;
            }
            case "/api/getChatMessages": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                JsonObject group = member(s, r.i("groupID"), userID);
                r.ok(forUser(s.where("chatMessages", m -> Store.num(m, "groupID") == group.get("groupID").getAsInt()), userID));
                return true;
            }
            case "/api/getPendingChatMessages": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                String since = r.p("lastUpdateTime") == null ? "" : r.p("lastUpdateTime");
                List<Integer> groups = new ArrayList<>();
                for (JsonObject g : s.where("chatGroups", x -> Store.ints(x, "_members").contains(userID))) groups.add(g.get("groupID").getAsInt());
                r.ok(forUser(s.where("chatMessages", m -> groups.contains(Store.num(m, "groupID"))
                        && Store.str(m, "lastUpdateTime").compareTo(since) > 0), userID));
                return true;
            }
            case "/api/markChatMessagesRead": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                int groupID = member(s, r.i("groupID"), userID).get("groupID").getAsInt();
                for (String id : r.all("messageIDs[]")) {
                    JsonObject m = s.find("chatMessages", "chatMessageID", Integer.parseInt(id));
                    if (m != null && Store.num(m, "groupID") == groupID && !Store.ints(m, "_readBy").contains(userID)) {
                        m.getAsJsonArray("_readBy").add(userID);
                    }
                }
                r.ok(null);
                return true;
            }
            case "/api/createChatMessage": {
                int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
                member(s, r.i("groupID"), userID);
                List<Req.Part> file = r.files("attachment");
                String content = r.p("content") == null ? "" : r.p("content");
                if (content.trim().isEmpty() && file.isEmpty()) throw new Req.Refused(400, "empty message");
                JsonObject m = add(s, userID, r.i("groupID"), content, file.isEmpty() ? null : file.get(0), r.i("localID", 0));
                JsonObject out = forUser(List.of(m), userID).get(0).getAsJsonObject();
                out.addProperty("localID", r.i("localID", 0));
                r.ok(out);
                return true;
            }
            default:
                return false;
        }
    }

    /** Stores a member's message and sends it to the group's topic and to the other members. */
    static JsonObject add(Store s, int userID, int groupID, String content, Req.Part file, int localID) {
        JsonObject group = s.find("chatGroups", "groupID", groupID);
        if (group == null || !Store.ints(group, "_members").contains(userID)) throw new IllegalArgumentException("not in group " + groupID);
        JsonObject m = new JsonObject();
        int id = s.newID();
        m.addProperty("chatMessageID", id);
        m.addProperty("groupID", groupID);
        m.addProperty("userID", userID);
        m.addProperty("content", content);
        String path = file == null ? "" : "/files/chat/" + id + "/" + file.fileName;
        if (file != null) s.files.put(path, file.data);
        m.addProperty("attachmentName", file == null ? "" : file.fileName);
        m.addProperty("attachmentType", file == null ? "" : file.type);
        m.addProperty("attachmentPath", path);
        m.addProperty("attachmentThumbPath", file != null && file.type.startsWith("image") ? path : "");
        m.addProperty("lastUpdateTime", Store.now());
        m.addProperty("isDeleted", 0);
        JsonArray readBy = new JsonArray();
        readBy.add(userID);
        m.add("_readBy", readBy);
        s.arr("chatMessages").add(m);
        group.addProperty("lastMessageTime", m.get("lastUpdateTime").getAsString());
        group.addProperty("lastUpdateTime", m.get("lastUpdateTime").getAsString());

        JsonObject published = Store.pub(m).getAsJsonObject();
        published.addProperty("status", "unread");
        JsonObject school = null;
        for (JsonElement x : s.arr("schools")) {
            if (Store.customerID(x.getAsJsonObject()) == Store.num(group, "_customerID")) school = x.getAsJsonObject();
        }
        StandIn.chatTopic(school, groupID, published);
        List<Integer> others = new ArrayList<>(Store.ints(group, "_members"));
        others.remove(Integer.valueOf(userID));
        StandIn.notify(others, users -> {
            JsonObject p = published.deepCopy();
            p.addProperty("chat", 1);
            return p;
        });
        return m;
    }

    /**
     * The web system's group form: a new group (groupID 0) with the user as its admin and member,
     * or an admin's change; the form's userIDs[] join the group.
     */
    static int saveGroup(Store s, JsonObject school, int groupID, Req r) {
        int userID = s.user(school, r.i("userID")).get("userID").getAsInt();
        JsonObject g = groupID == 0 ? new JsonObject() : s.need("chatGroups", "groupID", groupID);
        if (groupID == 0) {
            groupID = s.newID();
            g.addProperty("groupID", groupID);
            g.addProperty("_customerID", Store.customerID(school));
            g.addProperty("groupType", "normal");
            g.add("groupImage", JsonNull.INSTANCE);
            g.addProperty("status", "active");
            g.addProperty("sortOrder", 3);
            g.add("lastMessageTime", JsonNull.INSTANCE);
            g.addProperty("adminUsers", Integer.toString(userID));
            g.add("_members", new JsonArray());
            g.getAsJsonArray("_members").add(userID);
            s.arr("chatGroups").add(g);
        } else if (!admins(g).contains(userID)) {
            throw new Req.Refused(403, "not an admin of group " + groupID);
        }
        g.addProperty("groupName", r.need("groupName"));
        for (String id : r.all("userIDs[]")) {
            int member = s.user(school, Integer.parseInt(id)).get("userID").getAsInt();
            if (!Store.ints(g, "_members").contains(member)) g.getAsJsonArray("_members").add(member);
        }
        g.addProperty("lastUpdateTime", Store.now());
        return groupID;
    }

    private static JsonArray forUser(List<JsonObject> messages, int userID) {
        JsonArray out = new JsonArray();
        for (JsonObject m : messages) {
            JsonObject o = Store.pub(m).getAsJsonObject();
            o.addProperty("status", Store.ints(m, "_readBy").contains(userID) ? "read" : "unread");
            out.add(o);
        }
        return out;
    }

    private static JsonObject member(Store s, int groupID, int userID) {
        JsonObject g = s.need("chatGroups", "groupID", groupID);
        if (!Store.ints(g, "_members").contains(userID)) throw new Req.Refused(403, "not in group " + groupID);
        return g;
    }

    private static List<Integer> admins(JsonObject group) {
        List<Integer> out = new ArrayList<>();
        for (String id : Store.str(group, "adminUsers").split(",")) {
            if (!id.trim().isEmpty()) out.add(Integer.parseInt(id.trim()));
        }
        return out;
    }
}
