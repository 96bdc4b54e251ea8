/*
 * Caches the server's message types in ActiveAndroid, each with localized names, a localized
 * simple-reply label, display and reply flags, and a sort position. handleJsonArray syncs the
 * table to a server array inside one transaction. findMessageType looks up a type by its server
 * ID, and getAllMessageTypes lists the types in display order. getName and getSimpleReplyName pick
 * the text for the current language through LanguageHelper.
 */
package hk.ralteto.schoolinkdev.models.message;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A kind of message (circular, notice, ...) and how its messages are shown and answered, keyed by
 * the server's messageTypeID.
 */
@Table(name = "MessageTypes")
public class MessageTypes extends Model {
    @Column(name = "messageTypeID", unique = true)
    public int messageTypeID;

    @Column(name = "nameEng")
    public String nameEng;

    @Column(name = "nameChi")
    public String nameChi;

    @Column(name = "nameSChi")
    public String nameSChi;

    /**
     * Label of the simple-reply button, e.g. "Acknowledge".
     */
    @Column(name = "simpleReplyNameEng")
    public String simpleReplyNameEng;

    @Column(name = "simpleReplyNameChi")
    public String simpleReplyNameChi;

    @Column(name = "simpleReplyNameSChi")
    public String simpleReplyNameSChi;

    @Column(name = "enablePasswordValidation")
    public boolean enablePasswordValidation;

    @Column(name = "showGroups")
    public boolean showGroups;

    @Column(name = "showSenderName")
    public boolean showSenderName;

    @Column(name = "attachmentField")
    public boolean attachmentField;

    @Column(name = "replyField")
    public boolean replyField;

    @Column(name = "sortOrder")
    public int sortOrder;

    public static MessageTypes findMessageType(int messageTypeID) {
        return new Select().from(MessageTypes.class).where("messageTypeID = ?", messageTypeID).executeSingle();
    }

    public static List<MessageTypes> getAllMessageTypes() {
        // Ties on sortOrder fall back to messageTypeID, so the order stays stable when the server
        // gives equal positions.
        return new Select().from(MessageTypes.class).orderBy("sortOrder ASC, messageTypeID ASC").execute();
    }

    /**
     * Upserts every type by messageTypeID (required) and deletes the types the server no longer
     * sends, in one transaction. Flags are ints where 1 means true.
     */
    public static void handleJsonArray(JsonArray jsonArray) {
        ActiveAndroid.beginTransaction();
        try {
            // Collects every ID seen, so the later delete keeps exactly these types.
            List<Integer> typeIDs = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                // A missing messageTypeID makes get return null and getAsInt throw; the catch then
                // ends the transaction without marking it successful, rolling back every change.
                int messageTypeID = jsonObject.get("messageTypeID").getAsInt();
                typeIDs.add(messageTypeID);

                // Reusing the existing row keeps its ActiveAndroid id, so save updates it instead
                // of inserting a second row for the same messageTypeID.
                MessageTypes type = findMessageType(messageTypeID);
                if (type == null) {
                    type = new MessageTypes();
                    type.messageTypeID = messageTypeID;
                }
                type.nameEng = APIHelper.jsonString(jsonObject.get("nameEng"));
                type.nameChi = APIHelper.jsonString(jsonObject.get("nameChi"));
                type.nameSChi = APIHelper.jsonString(jsonObject.get("nameSChi"));
                type.simpleReplyNameEng = APIHelper.jsonString(jsonObject.get("simpleReplyNameEng"));
                type.simpleReplyNameChi = APIHelper.jsonString(jsonObject.get("simpleReplyNameChi"));
                type.simpleReplyNameSChi = APIHelper.jsonString(jsonObject.get("simpleReplyNameSChi"));
                type.enablePasswordValidation = APIHelper.jsonInt(jsonObject.get("enablePasswordValidation")) == 1;
                type.showGroups = APIHelper.jsonInt(jsonObject.get("showGroups")) == 1;
                type.showSenderName = APIHelper.jsonInt(jsonObject.get("showSenderName")) == 1;
                type.attachmentField = APIHelper.jsonInt(jsonObject.get("attachmentField")) == 1;
                type.replyField = APIHelper.jsonInt(jsonObject.get("replyField")) == 1;
                type.sortOrder = APIHelper.jsonInt(jsonObject.get("sortOrder"));
                type.save();
            }

            // With IDs 3 and 8 the clause becomes messageTypeID NOT IN (?,?) with args [3, 8], one
            // placeholder per ID, so every other type is removed.
            new Delete().from(MessageTypes.class)
                    .where("messageTypeID NOT IN (" + TextUtils.join(",", Collections.nCopies(typeIDs.size(), "?")) + ")", typeIDs.toArray())
                    .execute();
            // Marked only after every save and the delete succeed; endTransaction in finally then
            // commits, or rolls back when an exception skipped this line.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // Errors are logged, not rethrown, so callers cannot tell a failed sync from a
            // successful one.
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public String getName() {
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }

    /**
     * Label for the simple-reply button in the current language.
     */
    public String getSimpleReplyName() {
        return LanguageHelper.pickLocalizedText(simpleReplyNameEng, simpleReplyNameChi, simpleReplyNameSChi);
    }
}
