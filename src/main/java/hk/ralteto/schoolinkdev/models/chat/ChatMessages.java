/*
 * Local store of chat messages from the server. handleJSONArray upserts a batch in one transaction
 * through createOrUpdateMessage. When the server echoes a message the current user sent,
 * createOrUpdateMessage also removes the matching LocalChatMessages row. The unread queries treat
 * any status other than "read" as unread, and markAllRead sets the listed messages to "read".
 * Paging and last-message lookups skip soft-deleted rows and order by lastUpdateTime as text.
 */
package hk.ralteto.schoolinkdev.models.chat;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Set;
import com.activeandroid.query.Update;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "ChatMessages")
public class ChatMessages extends Model implements Serializable {
    @Column(name = "messageID", unique = true)
    public int messageID;

    @Column(name = "groupID")
    public int groupID;

    @Column(name = "userID")
    public int userID;

    @Column(name = "content")
    public String content;

    @Column(name = "attachmentName")
    public String attachmentName;

    @Column(name = "attachmentType")
    public String attachmentType;

    @Column(name = "attachmentPath")
    public String attachmentPath;

    @Column(name = "attachmentThumbPath")
    public String attachmentThumbPath;

    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    /**
     * Soft-delete flag. Deleted rows stay stored and are hidden from getGroupLastMessage and
     * paging, but the unread counts still include them.
     */
    @Column(name = "isDeleted")
    public boolean isDeleted;

    @Column(name = "status")
    public String status;


    /**
     * The count is taken by loading every matching row and using the list size, not by a SQL
     * COUNT.
     */
    public static int countAllUnread() {
        return new Select().from(ChatMessages.class)
                .where("status <> ?", "read")
                .execute()
                .size();
    }

    public static int countUnread(int groupID) {
        return new Select().from(ChatMessages.class)
                .where("groupID = ? AND status <> ?", groupID, "read")
                .execute()
                .size();
    }

    /**
     * Server payloads name the ID either chatMessageID or messageID; chatMessageID is used when it
     * is present.
     */
    public static ChatMessages createOrUpdateMessage(AppUser user, JsonObject jsonObject) {
        String chatMessageIDKey = "messageID";
        if (jsonObject.has("chatMessageID")) {
            chatMessageIDKey = "chatMessageID";
        }

        int messageID = jsonObject.get(chatMessageIDKey).getAsInt();
        ChatMessages obj = new Select().from(ChatMessages.class).where("messageID = ?", messageID).executeSingle();

        if (obj == null) {
            obj = new ChatMessages();
            obj.messageID = messageID;
        }

        obj.groupID = jsonObject.get("groupID").getAsInt();
        obj.userID = jsonObject.get("userID").getAsInt();
        obj.content = APIHelper.jsonString(jsonObject.get("content"));
        obj.attachmentName = APIHelper.jsonString(jsonObject.get("attachmentName"));
        obj.attachmentType = APIHelper.jsonString(jsonObject.get("attachmentType"));
        obj.attachmentPath = APIHelper.jsonString(jsonObject.get("attachmentPath"));
        obj.attachmentThumbPath = APIHelper.jsonString(jsonObject.get("attachmentThumbPath"));
        obj.lastUpdateTime = jsonObject.get("lastUpdateTime").getAsString();
        obj.isDeleted = (APIHelper.jsonInt(jsonObject.get("isDeleted")) == 1);
        obj.status = jsonObject.get("status").getAsString();

        // localID is the id of a LocalChatMessages row. That row is deleted only when localID is
        // non-zero and the sender is the given user, so another user's message with a localID
        // removes nothing. Inside handleJSONArray, the delete and the save share one transaction.
        int localID = APIHelper.jsonInt(jsonObject.get("localID"));
        if (localID != 0 && obj.userID == user.userID) {
            // delete related LocalChatMessages
            new Delete().from(LocalChatMessages.class).where("id = ?", localID).execute();
        }
        obj.save();

        return obj;
    }

    public static ChatMessages getGroupLastMessage(int groupID) {
        return new Select().from(ChatMessages.class)
                .where("isDeleted = 0 AND groupID = ?", groupID)
                .orderBy("lastUpdateTime DESC")
                .executeSingle();
    }

    /**
     * Returns pages of 30 newest-first messages: offset 0 gives the latest 30, offset 30 the 30
     * before those.
     */
    public static List<ChatMessages> getGroupMessagesPaging(int groupId, int offset) {
        return new Select().from(ChatMessages.class)
                .where("isDeleted = 0 AND groupID = ?", groupId)
                .orderBy("lastUpdateTime DESC")
                .limit(30)
                .offset(offset)
                .execute();
    }

    /**
     * Returns the newest stored timestamp, or the fixed default string when the table is empty.
     */
    public static String getLastUpdateTime() {
        ChatMessages obj = new Select().from(ChatMessages.class).orderBy("lastUpdateTime DESC").executeSingle();
        return (obj != null? obj.lastUpdateTime : "2010-01-01 00:00:00");
    }

    public static List<Integer> getUnreadMessageIDs(int groupID) {
        ArrayList<Integer> messageIDs = new ArrayList<Integer>();

        List<ChatMessages> unreadMessages = new Select().from(ChatMessages.class)
                .where("groupID = ? AND status <> ?", groupID, "read")
                .execute();

        for (ChatMessages item:unreadMessages) {
            messageIDs.add(item.messageID);
        }

        return messageIDs;
    }

    public static void handleJSONArray(AppUser user, JsonArray jsonArray) {
        ActiveAndroid.beginTransaction();

        try {
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                createOrUpdateMessage(user, jsonObject);
            }

            ActiveAndroid.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Updates every listed message in a single statement; IDs with no local row are simply not
     * matched.
     */
    public static void markAllRead(List<Integer> messageIDs) {
        String ids = TextUtils.join(",", messageIDs);
        // ids are integers, so they are put into the IN list directly
        new Set(new Update(ChatMessages.class), "status = ?", "read")
                .where("messageID IN (" + ids + ")").execute();
    }

    /**
     * A message with an attachment name is previewed by a resource string: the image text when
     * attachmentType starts with "image", for example "image/png", and the file text otherwise.
     * Without an attachment name, the raw content is returned.
     */
    public String getPreviewMessage(Context context) {
        if (attachmentName != null && !attachmentName.isEmpty()) {
            if (attachmentType.startsWith("image")) {
                return context.getString(R.string.chat_image_message);
            }
            else {
                return context.getString(R.string.chat_file_message);
            }
        }
        else {
            return content;
        }
    }

    /**
     * Returns null when the sender has not been synced into ChatUsers.
     */
    public ChatUsers getUser() {
        return new Select().from(ChatUsers.class).where("userID = ?", userID).executeSingle();
    }

    /**
     * Reformats lastUpdateTime from "yyyy-MM-dd HH:mm:ss" into day, short month and time, dropping
     * the year and seconds.
     */
    public String lastUpdateTimeDisplay() {
        return DateTimeHelper.convertToFormat(lastUpdateTime, "yyyy-MM-dd HH:mm:ss", "dd MMM HH:mm");
    }

    /**
     * Runs the ChatUsers lookup twice. It gives "Name: content" when the sender is known and plain
     * content otherwise.
     */
    public String notificationString() {
        if (getUser() != null) {
            String name = getUser().getName();
            return (name + ": " + content);
        }
        else {
            return content;
        }
    }
}
