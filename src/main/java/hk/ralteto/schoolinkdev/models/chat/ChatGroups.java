/*
 * Keeps the local chat group list in step with the server. handleJSONArray compares stored
 * groupIDs with those in the server array and deletes groups the server no longer lists. It then
 * upserts every received group through createOrUpdateGroup and deletes ChatMessages whose group is
 * not in the array, all in one transaction. getAllGroups returns groups with pinned ones first,
 * then by sortOrder and most recent lastUpdateTime. isAdmin and lastMessageTimeDisplay serve the
 * group views.
 */
package hk.ralteto.schoolinkdev.models.chat;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "ChatGroups")
public class ChatGroups extends Model implements Serializable {
    @Column(name = "groupID", unique = true)
    public int groupID;

    @Column(name = "groupName")
    public String groupName;

    @Column(name = "groupType")
    public String groupType;

    @Column(name = "status")
    public String status;

    @Column(name = "sortOrder")
    public int sortOrder;

    @Column(name = "isPinTop")
    public boolean isPinTop;

    @Column(name = "adminUsers")
    public String adminUsers;

    @Column(name = "unReadCount")
    public int unReadCount;

    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    @Column(name = "groupImage")
    public String groupImage;

    @Column(name = "lastMessageTime")
    public String lastMessageTime;

    /**
     * Upserts keyed on groupID. unReadCount is never read from the JSON; it is set to 0 only for a
     * new row, so an existing row keeps its stored count.
     */
    public static ChatGroups createOrUpdateGroup(JsonObject jsonObject) {
        ChatGroups obj = new Select().from(ChatGroups.class).where("groupID = ?", jsonObject.get("groupID").getAsInt()).executeSingle();

        if (obj == null) {
            obj = new ChatGroups();
            obj.unReadCount = 0;
        }

        obj.groupID = jsonObject.get("groupID").getAsInt();
        obj.groupName = jsonObject.get("groupName").getAsString();
        obj.groupType = jsonObject.get("groupType").getAsString();
        // groupImage and lastMessageTime may arrive as JSON null and are stored as empty strings.
        // The other keys must be present and non-null, or the call throws.
        obj.groupImage = jsonObject.get("groupImage").isJsonNull()? "" : jsonObject.get("groupImage").getAsString();
        obj.status = jsonObject.get("status").getAsString();
        obj.sortOrder = jsonObject.get("sortOrder").getAsInt();
        obj.lastUpdateTime = jsonObject.get("lastUpdateTime").getAsString();
        obj.lastMessageTime = jsonObject.get("lastMessageTime").isJsonNull()? "" : jsonObject.get("lastMessageTime").getAsString();
        // isPinTop is not sent by the server; it is derived from groupType and is true only for
        // "pinTopGroup".
        obj.isPinTop = obj.groupType.equals("pinTopGroup")? true : false;
        obj.adminUsers = jsonObject.get("adminUsers").getAsString();
        obj.save();

        return obj;
    }

    public static List<ChatGroups> getAllGroups() {
        // isPinTop DESC lists pinned groups first. lastUpdateTime is a text column, so it is
        // compared as a string.
        return new Select().from(ChatGroups.class).orderBy("isPinTop DESC, sortOrder ASC, lastUpdateTime DESC").execute();
    }

    public static List<ChatGroups> getAllGroups(String keyword) {
        // The keyword is wrapped in % for a substring match, so an empty keyword matches every
        // group, and any % or _ inside the keyword act as wildcards.
        return new Select().from(ChatGroups.class).where("groupName LIKE ?", "%" + keyword + "%").orderBy("isPinTop DESC, sortOrder ASC, lastUpdateTime DESC").execute();
    }

    public static ChatGroups getGroup(int groupID) {
        return new Select().from(ChatGroups.class).where("groupID = ?", groupID).executeSingle();
    }

    public static void handleJSONArray(JsonArray jsonArray) {
        List<ChatGroups> groups = getAllGroups();

        ArrayList<Integer> localGroupIDs = new ArrayList<Integer>();
        ArrayList<Integer> onlineGroupIDs = new ArrayList<Integer>();
        ArrayList<Integer> disableGroupIDs = new ArrayList<Integer>();
        ArrayList<Integer> newGroupIDs = new ArrayList<Integer>();

        for (ChatGroups item:groups) {
            localGroupIDs.add(item.groupID);
            disableGroupIDs.add(item.groupID);
        }

        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
            int groupID = jsonObject.get("groupID").getAsInt();
            onlineGroupIDs.add(groupID);
            newGroupIDs.add(groupID);
        }

        // Worked example: stored groups {1,2,3} and server groups {2,4} give disableGroupIDs {1,3}
        // and newGroupIDs {4}. An empty server array leaves disableGroupIDs holding every stored
        // group, so all of them are deleted.
        if (jsonArray.size() > 0) {
            disableGroupIDs.removeAll(onlineGroupIDs);
            newGroupIDs.removeAll(localGroupIDs);
        }
        else {
            newGroupIDs.clear();
        }

        ActiveAndroid.beginTransaction();
        try {

            if (disableGroupIDs.size() > 0) {
                String strGroupIDs = TextUtils.join(",", disableGroupIDs);

                // The IDs are ints, so they are joined straight into the IN list.
                new Delete().from(ChatGroups.class).where("groupID IN (" + strGroupIDs + ")").execute();
            }

            ArrayList<Integer> keepGroupIDs = new ArrayList<Integer>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                ChatGroups obj = createOrUpdateGroup(jsonObject);
                keepGroupIDs.add(obj.groupID);
            }

            // Messages are kept only for groups present in the server array; an empty array
            // deletes every message.
            if (keepGroupIDs.size() > 0) {
                String strGroupIDs = TextUtils.join(",", keepGroupIDs);

                new Delete().from(ChatMessages.class).where("groupID NOT IN (" + strGroupIDs + ")").execute();
            }
            else {
                new Delete().from(ChatMessages.class).execute();
            }

            ActiveAndroid.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            ActiveAndroid.endTransaction();
        }

        localGroupIDs.clear();
        onlineGroupIDs.clear();
        disableGroupIDs.clear();
        newGroupIDs.clear();
    }

    /**
     * adminUsers holds comma-separated user IDs. Padding both strings with commas makes the match
     * whole-ID only: with "12,5", user 5 matches ",5," but user 2 does not match inside 12. Spaces
     * after the commas would stop any match.
     */
    public boolean isAdmin(int userID) {
        String paddedAdminUsers = "," + adminUsers + ",";
        String userIDStr = "," + Integer.toString(userID) + ",";

        return paddedAdminUsers.contains(userIDStr);
    }

    /**
     * Formats lastUpdateTime, not lastMessageTime, as abbreviated relative time against the
     * current clock, in whole-minute steps.
     */
    public String lastMessageTimeDisplay() {
        Date now = new Date();
        CharSequence result = DateUtils.getRelativeTimeSpanString(DateTimeHelper.getFormattedDateTime(lastUpdateTime).toDate().getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);

        return result.toString();
    }
}
