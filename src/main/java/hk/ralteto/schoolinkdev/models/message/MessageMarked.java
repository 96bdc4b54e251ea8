/*
 * Stores per-user message bookmarks as ActiveAndroid rows keyed by message, message type and user.
 * saveMarked writes a row, and the finders read bookmarks for one message, for one type, or for
 * one type across several users.
 */
package hk.ralteto.schoolinkdev.models.message;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Collections;
import java.util.List;

/**
 * A message the user bookmarked on this device; never sent to the server.
 */
@Table(name = "MessageMarked")
public class MessageMarked extends Model {
    @Column(name = "messageID")
    public int messageID;

    @Column(name = "messageTypeID")
    public int messageTypeID;

    @Column(name = "userID")
    public int userID;

    public static List<MessageMarked> getMessageMarked(int messageID, int userID) {
        return new Select().from(MessageMarked.class).where("messageID = ? AND userID = ?", messageID, userID).execute();
    }

    /**
     * Null when the row cannot be saved.
     */
    public static MessageMarked saveMarked(int messageID, int messageTypeID, int userID) {
        MessageMarked marked = new MessageMarked();
        marked.messageID = messageID;
        marked.messageTypeID = messageTypeID;
        marked.userID = userID;
        try {
            marked.save();
            return marked;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<MessageMarked> getAllMessageMarked(int messageTypeID, int userID) {
        return new Select().from(MessageMarked.class).where("messageTypeID = ? AND userID = ?", messageTypeID, userID).execute();
    }

    /**
     * Bookmarks of several users (userIDs lists them as "5,7,9"), one per message.
     */
    public static List<MessageMarked> getAllListDisplayMessageMarked(int messageTypeID, String userIDs) {
        // For "5, 7" the split gives two ids, args becomes [messageTypeID, 5, 7] and the clause
        // reads userID IN (?,?), one placeholder per id; a non-numeric id throws
        // NumberFormatException.
        String[] ids = userIDs.split(",");
        Object[] args = new Object[ids.length + 1];
        args[0] = messageTypeID;
        for (int i = 0; i < ids.length; i++) {
            args[i + 1] = Integer.parseInt(ids[i].trim());
        }
        // Grouping by messageID keeps one row per message when several of the users bookmarked it.
        return new Select().from(MessageMarked.class)
                .where("messageTypeID = ? AND userID IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")", args)
                .groupBy("messageID")
                .execute();
    }
}
