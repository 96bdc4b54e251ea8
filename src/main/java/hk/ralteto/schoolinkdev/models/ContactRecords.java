/*
 * Keeps the contact records from the server in the ContactRecords table and answers list and count
 * queries split by read state. handleJsonArray replaces the whole table with a server response
 * inside one transaction, saving each entry through handleJsonObject. A record counts as read when
 * readTime is neither null nor empty; the read query, the unread query and isRead all apply that
 * rule, so every record falls in exactly one of the two lists.
 */
package hk.ralteto.schoolinkdev.models;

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

import java.util.List;

@Table(name = "ContactRecords")
public class ContactRecords extends Model {
    /**
     * Unique, yet handleJsonObject never looks an existing row up, which is why handleJsonArray
     * empties the table before saving.
     */
    @Column(name = "recordID", unique = true)
    public int recordID;

    @Column(name = "submitUserID", notNull = true)
    public int submitUserID;

    @Column(name = "submitUser", notNull = false)
    public String submitUser;

    @Column(name = "relatedUserID", notNull = false)
    public int relatedUserID;

    @Column(name = "relatedUser", notNull = false)
    public String relatedUser;

    @Column(name = "content")
    public String content;

    @Column(name = "attachmentFile")
    public String attachmentFile;

    /**
     * Kept as text, so the DESC ordering in every query compares strings, not times.
     */
    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    @Column(name = "readUserID")
    public int readUserID;

    @Column(name = "readTime")
    public String readTime;

    /**
     * Returns the query unexecuted so callers can execute it, count it or add clauses to it.
     */
    public static From allQuery() {
        return new Select()
                .from(ContactRecords.class)
                .orderBy("lastUpdateTime DESC");
    }

    public static From unReadQuery() {
        return new Select()
                .from(ContactRecords.class)
                .where("readTime IS NULL OR readTime = ''")
                .orderBy("lastUpdateTime DESC");
    }

    public static From readQuery() {
        return new Select()
                .from(ContactRecords.class)
                .where("readTime IS NOT NULL AND readTime <> ''")
                .orderBy("lastUpdateTime DESC");
    }

    public static List<ContactRecords> getAllRecords() {
        return allQuery().execute();
    }

    public static List<ContactRecords> getUnreadRecords() {
        return unReadQuery().execute();
    }

    public static List<ContactRecords> getReadRecords() {
        return readQuery().execute();
    }

    public static int countReadRecords() {
        return readQuery().count();
    }

    public static int countUnreadRecords() {
        return unReadQuery().count();
    }

    public static ContactRecords findRecord(int recordID) {
        return new Select().from(ContactRecords.class).where("recordID = ?", recordID).executeSingle();
    }

    public static void handleJsonArray(JsonArray jsonArray) {
        ActiveAndroid.beginTransaction();
        try {
            // All rows are deleted first, inside the transaction; if any entry then fails, the
            // rollback restores the previous records instead of leaving a partial list, and the
            // exception is only printed. An empty array leaves the table empty.
            new Delete().from(ContactRecords.class).execute();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                handleJsonObject(jsonObject);
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Always builds a new row rather than updating one with the same recordID, and saves it at
     * once; every field goes through the APIHelper conversions.
     */
    public static ContactRecords handleJsonObject(JsonObject jsonObject) {
        ContactRecords contactRecord = new ContactRecords();
        contactRecord.recordID = APIHelper.jsonInt(jsonObject.get("recordID"));
        contactRecord.submitUserID = APIHelper.jsonInt(jsonObject.get("submitUserID"));
        contactRecord.submitUser = APIHelper.jsonString(jsonObject.get("submitUser"));
        contactRecord.relatedUserID = APIHelper.jsonInt(jsonObject.get("relatedUserID"));
        contactRecord.relatedUser = APIHelper.jsonString(jsonObject.get("relatedUser"));
        contactRecord.content = APIHelper.jsonString(jsonObject.get("content"));
        contactRecord.attachmentFile = APIHelper.jsonString(jsonObject.get("attachmentFile"));
        contactRecord.lastUpdateTime = APIHelper.jsonString(jsonObject.get("lastUpdateTime"));
        contactRecord.readUserID = APIHelper.jsonInt(jsonObject.get("readUserID"));
        contactRecord.readTime = APIHelper.jsonString(jsonObject.get("readTime"));
        contactRecord.save();

        return contactRecord;
    }

    public boolean isRead() {
        return this.readTime != null && !this.readTime.equals("");
    }
}
