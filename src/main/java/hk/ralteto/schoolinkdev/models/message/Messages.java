/*
 * Stores and queries one school-message row per recipient user in a local SQLite table through
 * ActiveAndroid, and turns server JSON into those rows. handleMultipleMessages runs a whole batch
 * in one transaction: messages whose status is Completed go to handleSingleMessage, which inserts
 * or updates one row for each recipient found by messageID and userID, and all others are deleted
 * locally. The static query helpers count unread rows, fetch single rows, or return unexecuted
 * From queries that the getMessagesFrom* helpers narrow further by marked IDs, reply state or a
 * title/body search. Instance methods then read a loaded row for display: localized title, body
 * and sender, formatted dates, expiry checks and reply-state checks.
 */
package hk.ralteto.schoolinkdev.models.message;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;

@Table(name = "Messages")
public class Messages extends Model implements Serializable {
    public static final String REPLY_FREE_TEXT = "freeText";
    public static final String REPLY_MULTIPLE_CHOICE = "multipleChoice";
    public static final String REPLY_NUMBER = "number";
    /**
     * Only STATUS_COMPLETED is compared in this class: handleMultipleMessages saves a message with
     * that status and deletes the local rows for any other status.
     */
    public static final String STATUS_COMPLETED = "Completed";
    public static final String STATUS_DELETED = "Deleted";
    /**
     * Together with messageID this identifies a row; one server message becomes several rows, one
     * per recipient user listed in its messageStatus array.
     */
    @Column(name = "userID")
    public int userID;
    @Column(name = "messageID")
    public int messageID;
    @Column(name = "hasQuestions")
    public boolean hasQuestions;
    /**
     * The column carries a unique constraint, so no two stored rows can hold the same statusID;
     * the value comes from each per-user status entry, not from the shared message.
     */
    @Column(name = "statusID", unique = true)
    public int statusID;
    @Column(name = "messageTypeID")
    public int messageTypeID;
    @Column(name = "title")
    public String title;
    @Column(name = "body")
    public String body;
    @Column(name = "bodyEng")
    public String bodyEng;
    @Column(name = "isRead")
    public boolean isRead;
    /**
     * Filled from the server's completionTime field, not from a field named sentTime.
     */
    @Column(name = "sentTime")
    public String sentTime;
    @Column(name = "expiryDate")
    public String expiryDate;
    /**
     * Kept apart from expiryDate: isActualExpired checks this value, while isExpired and
     * isEditable check expiryDate.
     */
    @Column(name = "actualExpiryDate")
    public String actualExpiryDate;
    @Column(name = "isImportant")
    public boolean isImportant;
    @Column(name = "referenceNumber")
    public String referenceNumber;
    @Column(name = "isSimpleReply")
    public boolean isSimpleReply;
    @Column(name = "isFlexibleReply")
    public boolean isFlexibleReply;
    /**
     * Twenty fixed attachment slots; filePathN pairs with originalFileNameN, and each is copied
     * from the JSON key of the same name.
     */
    @Column(name = "filePath1")
    public String filePath1;
    @Column(name = "filePath2")
    public String filePath2;
    @Column(name = "filePath3")
    public String filePath3;
    @Column(name = "filePath4")
    public String filePath4;
    @Column(name = "filePath5")
    public String filePath5;
    @Column(name = "filePath6")
    public String filePath6;
    @Column(name = "filePath7")
    public String filePath7;
    @Column(name = "filePath8")
    public String filePath8;
    @Column(name = "filePath9")
    public String filePath9;
    @Column(name = "filePath10")
    public String filePath10;
    @Column(name = "filePath11")
    public String filePath11;
    @Column(name = "filePath12")
    public String filePath12;
    @Column(name = "filePath13")
    public String filePath13;
    @Column(name = "filePath14")
    public String filePath14;
    @Column(name = "filePath15")
    public String filePath15;
    @Column(name = "filePath16")
    public String filePath16;
    @Column(name = "filePath17")
    public String filePath17;
    @Column(name = "filePath18")
    public String filePath18;
    @Column(name = "filePath19")
    public String filePath19;
    @Column(name = "filePath20")
    public String filePath20;
    @Column(name = "originalFileName1")
    public String originalFileName1;
    @Column(name = "originalFileName2")
    public String originalFileName2;
    @Column(name = "originalFileName3")
    public String originalFileName3;
    @Column(name = "originalFileName4")
    public String originalFileName4;
    @Column(name = "originalFileName5")
    public String originalFileName5;
    @Column(name = "originalFileName6")
    public String originalFileName6;
    @Column(name = "originalFileName7")
    public String originalFileName7;
    @Column(name = "originalFileName8")
    public String originalFileName8;
    @Column(name = "originalFileName9")
    public String originalFileName9;
    @Column(name = "originalFileName10")
    public String originalFileName10;
    @Column(name = "originalFileName11")
    public String originalFileName11;
    @Column(name = "originalFileName12")
    public String originalFileName12;
    @Column(name = "originalFileName13")
    public String originalFileName13;
    @Column(name = "originalFileName14")
    public String originalFileName14;
    @Column(name = "originalFileName15")
    public String originalFileName15;
    @Column(name = "originalFileName16")
    public String originalFileName16;
    @Column(name = "originalFileName17")
    public String originalFileName17;
    @Column(name = "originalFileName18")
    public String originalFileName18;
    @Column(name = "originalFileName19")
    public String originalFileName19;
    @Column(name = "originalFileName20")
    public String originalFileName20;
    /**
     * Reply slot 1: a type, a title, a numeric range used by number replies and up to five choice
     * options; slots 2 to 5 repeat the same layout with a numbered prefix.
     */
    @Column(name = "replyType")
    public String replyType;
    @Column(name = "replyTitle")
    public String replyTitle;
    @Column(name = "replyNumberStart")
    public int replyNumberStart;
    @Column(name = "replyNumberEnd")
    public int replyNumberEnd;
    @Column(name = "replyOption1")
    public String replyOption1;
    @Column(name = "replyOption2")
    public String replyOption2;
    @Column(name = "replyOption3")
    public String replyOption3;
    @Column(name = "replyOption4")
    public String replyOption4;
    @Column(name = "replyOption5")
    public String replyOption5;
    /**
     * The user's answers to reply slots 1 to 5, taken from the per-user status entry, so each
     * recipient row holds its own answers.
     */
    @Column(name = "userReply")
    public String userReply;
    @Column(name = "userReply2")
    public String userReply2;
    @Column(name = "userReply3")
    public String userReply3;
    @Column(name = "userReply4")
    public String userReply4;
    @Column(name = "userReply5")
    public String userReply5;
    @Column(name = "reply2Type")
    public String reply2Type;
    @Column(name = "reply2Title")
    public String reply2Title;
    @Column(name = "reply2NumberStart")
    public int reply2NumberStart;
    @Column(name = "reply2NumberEnd")
    public int reply2NumberEnd;
    @Column(name = "reply2Option1")
    public String reply2Option1;
    @Column(name = "reply2Option2")
    public String reply2Option2;
    @Column(name = "reply2Option3")
    public String reply2Option3;
    @Column(name = "reply2Option4")
    public String reply2Option4;
    @Column(name = "reply2Option5")
    public String reply2Option5;
    @Column(name = "reply3Type")
    public String reply3Type;
    @Column(name = "reply3Title")
    public String reply3Title;
    @Column(name = "reply3NumberStart")
    public int reply3NumberStart;
    @Column(name = "reply3NumberEnd")
    public int reply3NumberEnd;
    @Column(name = "reply3Option1")
    public String reply3Option1;
    @Column(name = "reply3Option2")
    public String reply3Option2;
    @Column(name = "reply3Option3")
    public String reply3Option3;
    @Column(name = "reply3Option4")
    public String reply3Option4;
    @Column(name = "reply3Option5")
    public String reply3Option5;
    @Column(name = "reply4Type")
    public String reply4Type;
    @Column(name = "reply4Title")
    public String reply4Title;
    @Column(name = "reply4NumberStart")
    public int reply4NumberStart;
    @Column(name = "reply4NumberEnd")
    public int reply4NumberEnd;
    @Column(name = "reply4Option1")
    public String reply4Option1;
    @Column(name = "reply4Option2")
    public String reply4Option2;
    @Column(name = "reply4Option3")
    public String reply4Option3;
    @Column(name = "reply4Option4")
    public String reply4Option4;
    @Column(name = "reply4Option5")
    public String reply4Option5;
    @Column(name = "reply5Type")
    public String reply5Type;
    @Column(name = "reply5Title")
    public String reply5Title;
    @Column(name = "reply5NumberStart")
    public int reply5NumberStart;
    @Column(name = "reply5NumberEnd")
    public int reply5NumberEnd;
    @Column(name = "reply5Option1")
    public String reply5Option1;
    @Column(name = "reply5Option2")
    public String reply5Option2;
    @Column(name = "reply5Option3")
    public String reply5Option3;
    @Column(name = "reply5Option4")
    public String reply5Option4;
    @Column(name = "reply5Option5")
    public String reply5Option5;
    /**
     * An empty string marks a message not yet replied to; the replied and not-replied filters and
     * hasSimpleReplied all test this field.
     */
    @Column(name = "replyTime")
    public String replyTime;
    @Column(name = "senderNameEng")
    public String senderNameEng;
    @Column(name = "senderNameChi")
    public String senderNameChi;
    @Column(name = "senderNameSChi")
    public String senderNameSChi;
    @Column(name = "isHomework")
    public boolean isHomework;
    /**
     * Per-user status timestamp; getLastUpdateTime returns the newest one for a user.
     */
    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;
    @Column(name = "sentToGroups")
    public String sentToGroups;
    @Column(name = "shareLink")
    public String shareLink;
    /**
     * When set, isEditable allows changes only while the message is not yet expired.
     */
    @Column(name = "modifyBeforeDeadline")
    public boolean modifyBeforeDeadline;

    /**
     * Returns the number of stored rows for this user and message; a positive result means the
     * message is already stored for that user.
     */
    public static int checkMessageWithUser(int userID, int messageID) {
        return new Select().from(Messages.class)
                .where("userID = ? AND messageID = ?", userID, messageID).count(); }

    /**
     * Counts unread rows for one user, limited to the message type IDs of that user's type, which
     * are inserted into the IN list as a comma-separated string.
     */
    public static int countAllUnreadMessage(AppUser user) {
        return new Select().from(Messages.class)
                .where("isRead = 0 AND userID = ? AND messageTypeID IN (" + user.getUserType().messageTypes + ")", user.userID).count(); }

    /**
     * Both arguments are comma-separated ID lists placed directly into the IN clauses, so each
     * must hold at least one ID to form a valid list.
     */
    public static int countAllUnreadMessageForParent(String messageTypes, String userIDs) {
        return new Select().from(Messages.class)
                .where("isRead = 0 AND userID IN (" + userIDs + ") AND messageTypeID IN (" + messageTypes + ")").count(); }

    /**
     * Sums countAllUnreadMessage over every app user whose tab is not hidden, so hidden users'
     * unread rows add nothing to the total.
     */
    public static int countAllUnreadMessages() {
        int count = 0;
        List<AppUser> users = AppUser.getAllUsers();
        for (AppUser user : users) {
            if (!user.hideUserTab()) {
                count = count + countAllUnreadMessage(user); } }
        return count; }

    /**
     * Counts unread rows of one type across all stored users.
     */
    public static int countUnreadMessage(int messageTypeID) {
        return new Select().from(Messages.class)
                .where("isRead = 0 AND messageTypeID = ?", messageTypeID).count(); }

    public static int countUnreadMessage(int messageTypeID, int userID) {
        return new Select().from(Messages.class)
                .where("isRead = 0 AND messageTypeID = ? AND userID = ?", messageTypeID, userID).count(); }

    /**
     * Same count as above, but over a comma-separated list of user IDs.
     */
    public static int countUnreadMessage(int messageTypeID, String userIDs) {
        return new Select().from(Messages.class)
                .where("isRead = 0 AND messageTypeID = ? AND userID IN (" + userIDs + ")", messageTypeID).count(); }

    /**
     * Returns the single row with this status ID, or null if none is stored.
     */
    public static Messages findByStatus(int statusID) {
        return new Select().from(Messages.class)
                .where("statusID = ?", statusID).executeSingle(); }

    /**
     * Lookup key used by handleSingleMessage to decide between updating an existing row and
     * creating a new one; returns null when the pair is not stored.
     */
    public static Messages findMessage(int messageID, int userID) {
        return new Select().from(Messages.class)
                .where("messageID = ? AND userID = ?", messageID, userID).executeSingle(); }

    /**
     * Returns the row of this message for each listed user who has it, so the list can be empty or
     * hold one row per recipient.
     */
    public static List<Messages> findMessageByUserIDs(int messageID, String userIDs) {
        return new Select().from(Messages.class)
                .where("messageID = ? AND userID IN (" + userIDs + ")", messageID).execute(); }

    /**
     * Unread rows of every user and type, with the highest statusID first.
     */
    public static List<Messages> getAllUnreadMessages() {
        return new Select().from(Messages.class)
                .where("isRead = 0").orderBy("statusID DESC").execute(); }

    /**
     * Returns the query unexecuted, so callers can pass it to the getMessagesFrom* filters and add
     * ordering or limits before running it.
     */
    public static From getByUserID(int messageTypeID, int userID) {
        return new Select().from(Messages.class)
                .where("messageTypeID = ? AND userID = ?", messageTypeID, userID); }

    public static From getByUserIDs(int messageTypeID, String userIDs) {
        return new Select().from(Messages.class)
                .where("messageTypeID = ? AND userID IN ( " + userIDs + " )", messageTypeID); }

    /**
     * columns is used as the SELECT list, so rows built from this query fill only those fields.
     */
    public static From getByUserIDsAndColumns(int messageTypeID, String userIDs, String columns) {
        return new Select(columns).from(Messages.class)
                .where("messageTypeID = ? AND userID IN ( " + userIDs + " )", messageTypeID);
    }

    /**
     * Ordering is by text, which matches time order only while every stored value has the same
     * fixed-width date-time layout. With no stored row for the user, a fixed fallback timestamp
     * string in that layout is returned instead.
     */
    public static String getLastUpdateTime(int userID) {
        Messages message = new Select().from(Messages.class).where("userID = ?", userID).orderBy("lastUpdateTime DESC").executeSingle();
        return (message != null) ? message.lastUpdateTime : "2010-01-01 00:00:00";
    }

    /**
     * Narrows the query to the comma-separated marked message IDs and, when filteringText is
     * non-empty, to rows whose title or body contains it; for example "art" becomes the pattern
     * "%art%" and matches a title "Sports Party". Any % or _ in the text also acts as a LIKE
     * wildcard.
     */
    public static From getMessagesFromMarkedMessage(From queryFrom, String markedMessageIDs, String filteringText) {
        if (filteringText != null && filteringText.length() > 0) {
            return queryFrom.where("messageID IN (" +  markedMessageIDs + ") AND (title LIKE ? OR body LIKE ?)", "%" + filteringText + "%", "%" + filteringText + "%");
        }
        return queryFrom.where("messageID IN (" +  markedMessageIDs + ")"); }

    /**
     * With a null or empty filter the query is returned as is; otherwise only rows whose title or
     * body contains the text are kept.
     */
    public static From getMessagesFromMessageType(From queryFrom, String filteringText) {
        if (filteringText != null && filteringText.length() > 0) {
            return queryFrom.where("(title LIKE ? OR body LIKE ?)", "%" + filteringText + "%", "%" + filteringText + "%");
        }
        return queryFrom; }

    /**
     * Keeps rows that expect a reply (questions or a simple reply) and whose replyTime equals the
     * empty string. Under SQL rules a NULL replyTime matches neither this filter nor the replied
     * one.
     */
    public static From getMessagesFromNotRepliedMessage(From queryFrom, String filteringText) {
        if (filteringText != null && filteringText.length() > 0) {
            return queryFrom.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime = ? AND (title LIKE ? OR body LIKE ?)", "", "%" + filteringText + "%", "%" + filteringText + "%");
        }
        return queryFrom.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime = ?", ""); }

    /**
     * The opposite of the not-replied filter: rows that expect a reply and have a non-empty
     * replyTime.
     */
    public static From getMessagesFromRepliedMessage(From queryFrom, String filteringText) {
        if (filteringText != null && filteringText.length() > 0) {
            return queryFrom.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ? AND (title LIKE ? OR body LIKE ?)", "", "%" + filteringText + "%", "%" + filteringText + "%");
        }
        return queryFrom.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ?", ""); }

    /**
     * Like getMessagesFromRepliedMessage, but also leaves out the comma-separated IDs in
     * notInMarkedMessageIDs, so the marked rows are not listed a second time.
     */
    public static From getMessagesFromRepliedMessageNotIn(From queryFrom, String filteringText, String notInMarkedMessageIDs) {
        if (filteringText != null && filteringText.length() > 0) {
            return queryFrom.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ? AND (title LIKE ? OR body LIKE ?) AND messageID NOT IN (" + notInMarkedMessageIDs + ")", "", "%" + filteringText + "%", "%" + filteringText + "%");
        }
        return queryFrom.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ? AND messageID NOT IN (" + notInMarkedMessageIDs + ")", ""); }

    /**
     * Returns the matching rows as a raw List, while countUnreadMessage with the same arguments
     * only counts them.
     */
    public static List getUnreadMessage(int messageTypeID, String userIDs) {
        return new Select().from(Messages.class)
                .where("isRead = 0 AND messageTypeID = ? AND userID IN (" + userIDs + ")", messageTypeID).execute(); }

    /**
     * All deletes and saves of the batch share one transaction: only when the loop finishes is it
     * marked successful, so an exception on any entry, such as a missing message or status field,
     * is printed and endTransaction rolls back every change of the batch.
     */
    public static void handleMultipleMessages(int userID, JsonArray messagesJson) {
        ActiveAndroid.beginTransaction();
        try {
            for (int msgIndex = 0; msgIndex < messagesJson.size(); msgIndex++) {
                JsonObject messageAndStatusJson = messagesJson.get(msgIndex).getAsJsonObject();
                JsonObject messageJson = messageAndStatusJson.getAsJsonObject("message");
                JsonArray messageStatusJson = messageAndStatusJson.getAsJsonArray("messageStatus");
                JsonObject senderJson = null;
                // The sender object is optional; without it senderJson stays null and
                // handleSingleMessage leaves the sender names of the rows unchanged.
                if (messageAndStatusJson.has("sender")) {
                    senderJson = messageAndStatusJson.get("sender").getAsJsonObject();
                }
                if (messageJson.get("status").getAsString().equals(STATUS_COMPLETED)) {
                    handleSingleMessage(messageJson, messageStatusJson, senderJson);
                } else {
                    int markDeleteMsgID = messageJson.get("messageID").getAsInt();
                    new Delete().from(Messages.class).where("messageID = ?", markDeleteMsgID).execute();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Upserts one row per entry of messageStatusJson: message-level fields are copied to every
     * recipient's row, while read state, statusID, answers, replyTime and lastUpdateTime come from
     * that recipient's own status entry. An empty status array stores nothing. The required fields
     * messageID, appUserID, read, statusID, messageTypeID, title and body are read with getAs*
     * calls, so their absence throws out of this method to the caller's transaction.
     */
    public static void handleSingleMessage(JsonObject messageJson, JsonArray messageStatusJson, JsonObject senderJson) throws JSONException {
        int messageID = messageJson.get("messageID").getAsInt();

        for (int statusIndex = 0; statusIndex < messageStatusJson.size(); statusIndex++) {
            JsonObject statusJson = messageStatusJson.get(statusIndex).getAsJsonObject();
            int userID = statusJson.get("appUserID").getAsInt();
            boolean isRead = statusJson.get("read").getAsInt() == 1;
            boolean isImportant = APIHelper.jsonInt(messageJson.get("important")) == 1;
            boolean isSimpleReply = APIHelper.jsonInt(messageJson.get("isSimpleReply")) == 1;

            // Reuses the stored row for this message and user when there is one, so a repeated
            // sync overwrites the fields instead of adding a second row.
            Messages message = findMessage(messageID, userID);
            if (message == null) {
                message = new Messages();
            }
            message.userID = userID;
            message.messageID = messageID;
            message.statusID = statusJson.get("statusID").getAsInt();
            message.messageTypeID = messageJson.get("messageTypeID").getAsInt();
            message.title = messageJson.get("title").getAsString();
            message.body = messageJson.get("body").getAsString();
            message.bodyEng = APIHelper.jsonString(messageJson.get("bodyEng"));
            message.isRead = isRead;
            message.sentTime = APIHelper.jsonString(messageJson.get("completionTime"));
            message.expiryDate = APIHelper.jsonString(messageJson.get("expiryDate"));
            message.actualExpiryDate = APIHelper.jsonString(messageJson.get("actualExpiryDate"));
            message.isImportant = isImportant;

            message.referenceNumber = APIHelper.jsonString(messageJson.get("referenceNumber"));
            message.isSimpleReply = isSimpleReply;

            message.filePath1 = APIHelper.jsonString(messageJson.get("filePath1"));
            message.filePath2 = APIHelper.jsonString(messageJson.get("filePath2"));
            message.filePath3 = APIHelper.jsonString(messageJson.get("filePath3"));
            message.filePath4 = APIHelper.jsonString(messageJson.get("filePath4"));
            message.filePath5 = APIHelper.jsonString(messageJson.get("filePath5"));
            message.filePath6 = APIHelper.jsonString(messageJson.get("filePath6"));
            message.filePath7 = APIHelper.jsonString(messageJson.get("filePath7"));
            message.filePath8 = APIHelper.jsonString(messageJson.get("filePath8"));
            message.filePath9 = APIHelper.jsonString(messageJson.get("filePath9"));
            message.filePath10 = APIHelper.jsonString(messageJson.get("filePath10"));
            message.filePath11 = APIHelper.jsonString(messageJson.get("filePath11"));
            message.filePath12 = APIHelper.jsonString(messageJson.get("filePath12"));
            message.filePath13 = APIHelper.jsonString(messageJson.get("filePath13"));
            message.filePath14 = APIHelper.jsonString(messageJson.get("filePath14"));
            message.filePath15 = APIHelper.jsonString(messageJson.get("filePath15"));
            message.filePath16 = APIHelper.jsonString(messageJson.get("filePath16"));
            message.filePath17 = APIHelper.jsonString(messageJson.get("filePath17"));
            message.filePath18 = APIHelper.jsonString(messageJson.get("filePath18"));
            message.filePath19 = APIHelper.jsonString(messageJson.get("filePath19"));
            message.filePath20 = APIHelper.jsonString(messageJson.get("filePath20"));

            message.originalFileName1 = APIHelper.jsonString(messageJson.get("originalFileName1"));
            message.originalFileName2 = APIHelper.jsonString(messageJson.get("originalFileName2"));
            message.originalFileName3 = APIHelper.jsonString(messageJson.get("originalFileName3"));
            message.originalFileName4 = APIHelper.jsonString(messageJson.get("originalFileName4"));
            message.originalFileName5 = APIHelper.jsonString(messageJson.get("originalFileName5"));
            message.originalFileName6 = APIHelper.jsonString(messageJson.get("originalFileName6"));
            message.originalFileName7 = APIHelper.jsonString(messageJson.get("originalFileName7"));
            message.originalFileName8 = APIHelper.jsonString(messageJson.get("originalFileName8"));
            message.originalFileName9 = APIHelper.jsonString(messageJson.get("originalFileName9"));
            message.originalFileName10 = APIHelper.jsonString(messageJson.get("originalFileName10"));
            message.originalFileName11 = APIHelper.jsonString(messageJson.get("originalFileName11"));
            message.originalFileName12 = APIHelper.jsonString(messageJson.get("originalFileName12"));
            message.originalFileName13 = APIHelper.jsonString(messageJson.get("originalFileName13"));
            message.originalFileName14 = APIHelper.jsonString(messageJson.get("originalFileName14"));
            message.originalFileName15 = APIHelper.jsonString(messageJson.get("originalFileName15"));
            message.originalFileName16 = APIHelper.jsonString(messageJson.get("originalFileName16"));
            message.originalFileName17 = APIHelper.jsonString(messageJson.get("originalFileName17"));
            message.originalFileName18 = APIHelper.jsonString(messageJson.get("originalFileName18"));
            message.originalFileName19 = APIHelper.jsonString(messageJson.get("originalFileName19"));
            message.originalFileName20 = APIHelper.jsonString(messageJson.get("originalFileName20"));

            message.replyType = APIHelper.jsonString(messageJson.get("replyType"));
            message.replyTitle = APIHelper.jsonString(messageJson.get("replyTitle"));
            message.replyNumberStart = APIHelper.jsonInt(messageJson.get("replyNumberStart"));
            message.replyNumberEnd = APIHelper.jsonInt(messageJson.get("replyNumberEnd"));
            message.replyOption1 = APIHelper.jsonString(messageJson.get("replyOption1"));
            message.replyOption2 = APIHelper.jsonString(messageJson.get("replyOption2"));
            message.replyOption3 = APIHelper.jsonString(messageJson.get("replyOption3"));
            message.replyOption4 = APIHelper.jsonString(messageJson.get("replyOption4"));
            message.replyOption5 = APIHelper.jsonString(messageJson.get("replyOption5"));

            message.reply2Type = APIHelper.jsonString(messageJson.get("reply2Type"));
            message.reply2Title = APIHelper.jsonString(messageJson.get("reply2Title"));
            message.reply2NumberStart = APIHelper.jsonInt(messageJson.get("reply2NumberStart"));
            message.reply2NumberEnd = APIHelper.jsonInt(messageJson.get("reply2NumberEnd"));
            message.reply2Option1 = APIHelper.jsonString(messageJson.get("reply2Option1"));
            message.reply2Option2 = APIHelper.jsonString(messageJson.get("reply2Option2"));
            message.reply2Option3 = APIHelper.jsonString(messageJson.get("reply2Option3"));
            message.reply2Option4 = APIHelper.jsonString(messageJson.get("reply2Option4"));
            message.reply2Option5 = APIHelper.jsonString(messageJson.get("reply2Option5"));

            message.reply3Type = APIHelper.jsonString(messageJson.get("reply3Type"));
            message.reply3Title = APIHelper.jsonString(messageJson.get("reply3Title"));
            message.reply3NumberStart = APIHelper.jsonInt(messageJson.get("reply3NumberStart"));
            message.reply3NumberEnd = APIHelper.jsonInt(messageJson.get("reply3NumberEnd"));
            message.reply3Option1 = APIHelper.jsonString(messageJson.get("reply3Option1"));
            message.reply3Option2 = APIHelper.jsonString(messageJson.get("reply3Option2"));
            message.reply3Option3 = APIHelper.jsonString(messageJson.get("reply3Option3"));
            message.reply3Option4 = APIHelper.jsonString(messageJson.get("reply3Option4"));
            message.reply3Option5 = APIHelper.jsonString(messageJson.get("reply3Option5"));

            message.reply4Type = APIHelper.jsonString(messageJson.get("reply4Type"));
            message.reply4Title = APIHelper.jsonString(messageJson.get("reply4Title"));
            message.reply4NumberStart = APIHelper.jsonInt(messageJson.get("reply4NumberStart"));
            message.reply4NumberEnd = APIHelper.jsonInt(messageJson.get("reply4NumberEnd"));
            message.reply4Option1 = APIHelper.jsonString(messageJson.get("reply4Option1"));
            message.reply4Option2 = APIHelper.jsonString(messageJson.get("reply4Option2"));
            message.reply4Option3 = APIHelper.jsonString(messageJson.get("reply4Option3"));
            message.reply4Option4 = APIHelper.jsonString(messageJson.get("reply4Option4"));
            message.reply4Option5 = APIHelper.jsonString(messageJson.get("reply4Option5"));

            message.reply5Type = APIHelper.jsonString(messageJson.get("reply5Type"));
            message.reply5Title = APIHelper.jsonString(messageJson.get("reply5Title"));
            message.reply5NumberStart = APIHelper.jsonInt(messageJson.get("reply5NumberStart"));
            message.reply5NumberEnd = APIHelper.jsonInt(messageJson.get("reply5NumberEnd"));
            message.reply5Option1 = APIHelper.jsonString(messageJson.get("reply5Option1"));
            message.reply5Option2 = APIHelper.jsonString(messageJson.get("reply5Option2"));
            message.reply5Option3 = APIHelper.jsonString(messageJson.get("reply5Option3"));
            message.reply5Option4 = APIHelper.jsonString(messageJson.get("reply5Option4"));
            message.reply5Option5 = APIHelper.jsonString(messageJson.get("reply5Option5"));

            message.userReply = APIHelper.jsonString(statusJson.get("userReply"));
            message.userReply2 = APIHelper.jsonString(statusJson.get("userReply2"));
            message.userReply3 = APIHelper.jsonString(statusJson.get("userReply3"));
            message.userReply4 = APIHelper.jsonString(statusJson.get("userReply4"));
            message.userReply5 = APIHelper.jsonString(statusJson.get("userReply5"));
            message.lastUpdateTime = APIHelper.jsonString(statusJson.get("lastUpdateTime"));
            // Only a present sender object overwrites the names, so an updated row keeps earlier
            // names and a new row keeps its default values.
            if (senderJson != null) {
                message.senderNameEng = APIHelper.jsonString(senderJson.get("senderNameEng"));
                message.senderNameChi = APIHelper.jsonString(senderJson.get("senderNameChi"));
                message.senderNameSChi = APIHelper.jsonString(senderJson.get("senderNameSChi"));
            }
            // The server sends these flags as integers; only the value 1 counts as true, so 0, 2
            // or any other number maps to false.
            message.isFlexibleReply = APIHelper.jsonInt(messageJson.get("isFlexibleReply")) == 1;
            message.isHomework = APIHelper.jsonInt(messageJson.get("isHomework")) == 1;
            message.hasQuestions = APIHelper.jsonInt(messageJson.get("hasQuestions")) == 1;
            message.replyTime = APIHelper.jsonString(statusJson.get("replyTime"));
            message.sentToGroups = APIHelper.jsonString(messageJson.get("sentToGroups"));
            message.shareLink = APIHelper.jsonString(messageJson.get("shareLink"));
            message.modifyBeforeDeadline = APIHelper.jsonInt(messageJson.get("modifyBeforeDeadline")) == 1;
            // A failed save is printed and skipped, so the loop goes on with the remaining
            // recipients and the outer transaction is still committed.
            try {
                message.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds each ID as a parameter instead of placing it in the SQL: every run of non-comma
     * characters becomes "?" and the split parts are passed as arguments. For "12,34" the clause
     * is "userID IN (?,?)" with arguments "12" and "34"; placeholders and arguments match in
     * number only when the string has no empty entries.
     */
    public static void removeAllUserMessages(String userIDs) {
        new Delete().from(Messages.class).where("userID IN (" + userIDs.replaceAll("[^,]+", "?") + ")", (Object[]) userIDs.split(",")).execute(); }

    /**
     * Deletes this user's rows whose type is in neither the teacher type's nor the student type's
     * message-type list, leaving only types those two user types still cover.
     */
    public static void removeNonExistingMessages(AppUser user, AppUserTypes teacherType, AppUserTypes studentType) {
        new Delete().from(Messages.class)
                .where("userID = ? AND messageTypeID NOT IN (" + teacherType.messageTypes + ") AND messageTypeID NOT IN (" + studentType.messageTypes + ")", user.userID).execute(); }


    /**
     * Counts stored rows sharing this messageID, one per recipient user stored on the device,
     * including this row itself.
     */
    public int countRecipients() {
        return new Select().from(Messages.class).where("messageID = ?", messageID).count(); }

    /**
     * Parses actualExpiryDate through DateTimeHelper; isActualExpired treats a null result as no
     * usable date.
     */
    public DateTime getActualExpired() {
        return DateTimeHelper.getFormattedDateTime(actualExpiryDate); }

    /**
     * Returns the path unchanged when non-empty and the word "None" for a null or empty path.
     */
    public String getAttachment(String filePath) {
        if (filePath != null && !filePath.equals("")) {
            return filePath;
        }
        return "None"; }

    /**
     * lang is only checked for being null or empty and is not passed on; an all-zero timestamp
     * string also yields an empty result instead of a formatted date.
     */
    public String getExpiryDate(String lang) {
        if (lang == null || lang.isEmpty() || expiryDate.equals("0000-00-00 00:00:00")) { return ""; }
        return DateTimeHelper.formattedDate(expiryDate); }

    public DateTime getExpiryDateTime() {
        return DateTimeHelper.getFormattedDateTime(expiryDate); }

    /**
     * bodyEng is the first candidate when it is non-empty and body otherwise, with body as the
     * other two candidates, so the text shown depends on the choice pickLocalizedText makes before
     * it is turned into HTML.
     */
    public String getHTML() {
        String message = (LanguageHelper.isNonEmpty(bodyEng)) ? bodyEng : body;
        return UIHelpers.getHTML(LanguageHelper.pickLocalizedText(message, body, body)); }

    /**
     * Looks up the type row by this message's messageTypeID; the result is null when no such type
     * is stored.
     */
    public MessageTypes getMessageType() {
        return new Select().from(MessageTypes.class)
                .where("messageTypeID = ?", messageTypeID).executeSingle(); }

    /**
     * Falls back to "admin" as the English name when senderNameEng is empty, and offers the
     * Chinese and simplified Chinese names as the other localized choices.
     */
    public String getSenderName() {
        String senderName = (LanguageHelper.isNonEmpty(senderNameEng)) ? senderNameEng : "admin";
        return LanguageHelper.pickLocalizedText(senderName, senderNameChi, senderNameSChi); }

    /**
     * An empty sentTime gives an empty string instead of a formatted date.
     */
    public String getSentTime() {
        if (!sentTime.isEmpty()) { return DateTimeHelper.formattedDate(sentTime); }
        return ""; }

    /**
     * A title spanning several lines is split on \n or \r\n; the first line is the first choice
     * and the second line serves for both other choices, so "Notice\r\nAviso" yields either
     * "Notice" or "Aviso", and any third line is dropped. A single-line title is returned whole.
     */
    public String getTitle() {
        String[] titleSplittedByLine = title.split("\\r?\\n");
        if (titleSplittedByLine.length > 1) {
            return LanguageHelper.pickLocalizedText(titleSplittedByLine[0], titleSplittedByLine[1], titleSplittedByLine[1]);
        }
        return title; }

    /**
     * A reply slot counts as present when its type string is non-empty; hasReplyField2 to
     * hasReplyField5 apply the same test to the other slots.
     */
    public boolean hasReplyField1() {
        return !replyType.equals(""); }

    public boolean hasReplyField2() {
        return !reply2Type.equals("");
    }

    public boolean hasReplyField3() {
        return !reply3Type.equals("");
    }

    public boolean hasReplyField4() {
        return !reply4Type.equals("");
    }

    public boolean hasReplyField5() {
        return !reply5Type.equals("");
    }

    /**
     * Flexible-reply messages rely on the hasQuestions flag alone; other messages have reply
     * fields when any of the five slot types is non-empty.
     */
    public boolean hasReplyFields() {
        if (this.isFlexibleReply == true) {
            return this.hasQuestions == true;
        } else {
            return !replyType.equals("") || !reply2Type.equals("") || !reply3Type.equals("") || !reply4Type.equals("") || !reply5Type.equals(""); }
    }

    /**
     * True once a reply time is recorded; both null and empty count as not replied.
     */
    public boolean hasSimpleReplied() {
        return replyTime != null && !replyTime.isEmpty();
    }

    /**
     * For flexible replies the recorded reply time decides; otherwise any non-empty answer among
     * the five userReply fields counts.
     */
    public boolean hasUserReplies() {
        if (isFlexibleReply == true) {
            return replyTime != null && !replyTime.isEmpty();
        } else {
            return !userReply.equals("") || !userReply2.equals("") || !userReply3.equals("") || !userReply4.equals("") || !userReply5.equals(""); }

    }

    /**
     * Uses actualExpiryDate when it is present and parses, and otherwise falls back to isExpired.
     * The moment of expiry already counts as expired, since only a time strictly after now is not
     * expired.
     */
    public boolean isActualExpired() {
        if (actualExpiryDate == null || getActualExpired() == null) { return isExpired(); }
        return !getActualExpired().isAfterNow(); };

    /**
     * Edits are allowed only for messages flagged modifyBeforeDeadline whose expiryDate has not
     * passed; actualExpiryDate plays no part here.
     */
    public boolean isEditable() {
        return modifyBeforeDeadline && !isExpired(); }

    /**
     * A null or unparseable expiryDate means the message never expires; otherwise it is expired
     * once that time is no longer after now.
     */
    public boolean isExpired() {
        if (expiryDate == null || getExpiryDateTime() == null) return false;
        return !getExpiryDateTime().isAfterNow();
    }

    /**
     * Saves at once, so the unread counts, which all filter on isRead = 0, stop including this row
     * right away.
     */
    public void markAsRead() {
        this.isRead = true;
        this.save();
    }
}
