package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.util.List;

/**
 * A chat message written on this device and not yet confirmed by the server. Its local id is sent
 * as localID; the server copy (ChatMessages) deletes this row when it arrives.
 */
@Table(name = "LocalChatMessages")
public class LocalChatMessages extends Model {
    @Column(name = "userID")
    public int userID;

    @Column(name = "userName")
    public String userName;

    @Column(name = "groupID")
    public int groupID;

    @Column(name = "content")
    public String content;

    /**
     * Local file path, or null without an attachment.
     */
    @Column(name = "attachmentPath")
    public String attachmentPath;

    /**
     * Display name of the attachment; "" without one.
     */
    @Column(name = "attachmentName")
    public String attachmentName;

    /**
     * MIME type guessed from the path, or null.
     */
    @Column(name = "attachmentType")
    public String attachmentType;

    /**
     * The label shown in place of the time while the message is pending.
     */
    @Column(name = "status")
    public String status;

    /**
     * Saves a pending message so it survives until the server confirms it.
     */
    public static LocalChatMessages createMessage(int userID, String userName, int groupID, String content, String filePath, String attachmentName, String status) {
        // Id is assigned by save, which is why the row is stored before anything else uses it.
        LocalChatMessages message = new LocalChatMessages();
        message.userID = userID;
        message.userName = userName;
        message.groupID = groupID;
        message.content = content;
        message.attachmentPath = filePath;
        // A null name becomes "", so this column is never null, while attachmentPath stays null
        // without an attachment.
        message.attachmentName = attachmentName != null ? attachmentName : "";
        // The MIME type is only guessed when there is a path; without one the type is null.
        message.attachmentType = filePath != null ? APIHelper.getMimeType(filePath) : null;
        message.status = status;
        // After this call getId() holds the local id that is sent as localID, so the message must
        // not be sent before it.
        message.save();
        return message;
    }

    /**
     * The group's pending messages, newest first.
     */
    public static List<LocalChatMessages> getGroupMessages(int groupID) {
        // The row has no time column, so the order comes from the auto-increment Id: a later
        // insert has a larger Id.
        return new Select().from(LocalChatMessages.class).where("groupID = ?", groupID).orderBy("Id DESC").execute();
    }
}
